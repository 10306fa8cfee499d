/*
 * Shows the apps allowed in kiosk mode as a grid or a list and launches the one tapped. onCreate
 * styles the action bar, finds both views and loads, into a static list, the property maps of
 * every app-lock policy across all profiles. Each onResume rebuilds the kiosk app list from the
 * app configuration. If kiosk mode is active it enters lock task mode and applies keep-screen-on;
 * otherwise it leaves lock task mode and finishes. It then redraws the last chosen layout. The
 * menu switches between grid and list, and both views draw from one list, so a tapped position
 * indexes it directly.
 */
package com.brarifen.fort.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.brarifen.fort.R;
import com.brarifen.fort.domain.profile.Profile;
import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.ManagedContentAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class KioskActivity extends Activity {

    GridView _gridview;
    ListView _listview;
    /**
     * Static, so the maps loaded in onCreate outlive this instance. Each call to
     * getAllLockDownPropertyMaps replaces the whole list rather than adding to it.
     */
    static ArrayList<Map<String, Object>> _lockDownPropertyMaps;
    private final static String APP = "App";
    private final static String KEEP_SCREEN_ON = "keepScreenOn";
    AppManager _appManager;
    ConfigProfileManager _configProfileManager;
    Set<String> _kioskAppsSet;
    ArrayList<String> _kioskAppsList;
    /**
     * Static, so the chosen layout survives recreation of the activity within the same process;
     * here it starts as grid.
     */
    private static boolean _isListView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.managed_content_view);

        // A failure while styling the action bar is only logged and does not stop setup at this
        // point.
        try {
            Objects.requireNonNull(getActionBar()).setIcon(new ColorDrawable(
                    getResources().getColor(android.R.color.transparent)));
            getActionBar().setTitle(DataUtil.getEnterpriseName(this)+" "+ getResources().getString(R.string.apps));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.box));
        DataUtil.setEnterpriseLogoIfExists(this);

        _gridview = (GridView) findViewById(R.id.grid_view);
        _listview = (ListView) findViewById(R.id.list_view);

        _appManager = AppManager.getInstance(this);
        _configProfileManager = ConfigProfileManager.getInstance(this);

        // Loaded on each creation; isKeepScreenOn in onResume reads this static list, so this call
        // has to come first.
        getAllLockDownPropertyMaps(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume so that changes to the kiosk identifiers made while paused show
        // up; the list's order is the set's iteration order.
        this._kioskAppsSet = this._appManager.getAppConfig().getKioskIdentifiers();
        this._kioskAppsList = new ArrayList<>();
        this._kioskAppsList.addAll(_kioskAppsSet);
        if (this._appManager.getAppConfig().getIsKioskActive()) {
            startLockTask();
            if (isKeepScreenOn()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // Kiosk mode is off, so the pinned task is released and this screen closes.
            stopLockTask();
            finish();
        }
        // Restores whichever layout was last chosen. setListView and setGridView each set the
        // flag, hide the other view and attach a fresh adapter.
        if (_isListView) setListView();
        else setGridView();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.folder, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_grid) {
            setGridView();
            return true;
        } else if (id == R.id.action_list) {
            setListView();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setListView() {
        _isListView = true;
        _gridview.setVisibility(View.INVISIBLE);
        _listview.setVisibility(View.VISIBLE);
        setList();
    }

    private void setGridView() {
        _isListView = false;
        _listview.setVisibility(View.INVISIBLE);
        _gridview.setVisibility(View.VISIBLE);
        setGrid();
    }


    protected void setList() {
        // The adapter gets the same list that startOnItemIntent indexes, so a tapped position maps
        // straight to its package name. The third argument is false here and true in setGrid.
        _listview.setAdapter(new ManagedContentAdapter(this, _kioskAppsList, false));
        _listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A failed launch is only logged instead of propagating out of the click handler.
                try {
                    startOnItemIntent(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void setGrid() {
        _gridview.setAdapter(new ManagedContentAdapter(this, _kioskAppsList, true));
        _gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    startOnItemIntent(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Two checks give two messages. One covers a package that is not installed. The other covers
     * an installed package whose launch intent comes back null, for example one with no launcher
     * activity.
     */
    private void startOnItemIntent(int i) {
        if (isPackageInstalled(_kioskAppsList.get(i))) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(_kioskAppsList.get(i));
            if (launchIntent != null) {
                startActivity(launchIntent);
            } else {
                Toast.makeText(this, "App cannot be launched", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "App not installed", Toast.LENGTH_LONG).show();
        }
    }

    private void hideAppsWithNoLauncher(Context context){
        for(int i=0; i<_kioskAppsList.size();i++){
            if(!DataUtil.hasLauncher(_kioskAppsList.get(i), context)){
                _kioskAppsList.remove(i);
                i--;
            }
        }
    }

    /**
     * Asks the package manager for the package's info with no flags. NameNotFoundException means
     * the package is absent, and any other result counts as installed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Gathers the app-lock property maps from every profile in profile order, then assigns the
     * finished list to the static field in one step.
     */
    public static void getAllLockDownPropertyMaps(Context context) {
        ArrayList<Profile> profiles = (ArrayList<Profile>) WebClipList.getProfileList(context);
        ArrayList<Map<String, Object>> lockDownPropertyMaps = new ArrayList<>();
        for (Profile p : profiles) {
            lockDownPropertyMaps.addAll(getLockDownPolicies(p));
        }
        _lockDownPropertyMaps = lockDownPropertyMaps;
    }


    private static List<Map<String, Object>> getLockDownPolicies(Profile p) {

        List<Map<String, Object>> lockDownPropertyMaps = new ArrayList<>();
        for (Policy pol : p.getAllPolicies()) {
            // Only policies whose type equals the app-lock type string are kept, in the order
            // getAllPolicies returns them.
            if (pol.getType().equals("com.apple.app.lock")) lockDownPropertyMaps.add(pol.getPropertyMap());
        }

        return lockDownPropertyMaps;
    }

    /**
     * Returns true at the first policy whose App entry is a map with keepScreenOn set to true. A
     * missing key or a false value is skipped, and so is an entry of the wrong type, which has its
     * exception logged. Example: maps [{App:{keepScreenOn:false}}, {App:{keepScreenOn:true}}] fail
     * on the first and return true on the second.
     */
    private boolean isKeepScreenOn() {
        for (Map<String, Object> map : _lockDownPropertyMaps) {
            if (map.containsKey(APP)) {
                try {
                    Map<String, Object> appMap = (Map) map.get(APP);
                    if (appMap.containsKey(KEEP_SCREEN_ON) && (Boolean) appMap.get(KEEP_SCREEN_ON)) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        }
        return false;
    }
}
