/*
 * Lists the managed applications named in the app config, plus this app's own package, as either a
 * grid or a list; tapping an item launches that app, or opens an install screen if the app is
 * missing. onCreate builds the package list, drops entries that have no launcher, registers a
 * local receiver and shows the view mode used last. The receiver rebuilds the list on each
 * "managed-apps-refresh" broadcast. The grid/list choice is kept in a static flag that the options
 * menu switches. onStart and onStop mark the screen active in the app config, onResume pins a
 * shortcut after two seconds, and a long press anywhere closes the screen.
 */
package com.brarifen.fort.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.R;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.ManagedContentAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class AppsList extends Activity
{
    /**
     * Shortcut id passed when the apps shortcut is pinned in onResume.
     */
    public static String BRARIFEN_APPS ="promdmapps";
    /**
     * Package names behind both adapters; an item's position in either view indexes directly into
     * this list.
     */
    List<String> _managedApplicationsArrayList;
    ConfigProfileManager _configProfileManager;
    /**
     * Static, so a new instance in the same process reuses the last chosen layout; it is false
     * (grid) until list mode is picked.
     */
    private static boolean _isListView;


    /**
     * Sent as the id extra to the install screen.
     */
    String id_2;

    GridView _gridview;
    ListView _listview;


    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        public void onLongPress(MotionEvent e) {
            finish();
        }
    });

    /**
     * On each refresh this rebuilds the list from the config, drops packages without a launcher
     * and rebinds the current view; unlike onCreate, it does not append this app's own package.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("managed-apps-refresh")) {
                final String[] installedManagedApplicationsList = AppManager.getInstance(context).getAppConfig().getInstalledManagedApplicationsList();
                // The list is wrapped in an ArrayList because Arrays.asList alone is fixed-size,
                // and hideAppsWithNoLauncher removes entries from it.
                _managedApplicationsArrayList = new ArrayList<String>(Arrays.asList(installedManagedApplicationsList));
                hideAppsWithNoLauncher(getApplicationContext());
                if (_isListView) {
                    setListView();
                }
                else
                {
                    setGridView();
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.managed_content_view);


        try
        {
            Objects.requireNonNull(getActionBar()).setIcon(new
                    ColorDrawable(getResources().getColor(android.R.color.transparent)));
            getActionBar().setTitle(DataUtil.getEnterpriseName(this) + " " + getResources().getString(R.string.apps));

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);


        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.box));


        DataUtil.setEnterpriseLogoIfExists(this);


        _gridview = (GridView)findViewById(R.id.grid_view);
        _listview = (ListView)findViewById(R.id.list_view);
        final String[] installedManagedApplicationsList = AppManager.getInstance(this).getAppConfig().getInstalledManagedApplicationsList();
        _managedApplicationsArrayList = new ArrayList<String>(Arrays.asList(installedManagedApplicationsList));

        // This app's package is appended only if the config list lacks it, so it never appears
        // twice.
        if (!_managedApplicationsArrayList.contains(this.getPackageName()))
        {
            _managedApplicationsArrayList.add(this.getPackageName());
        }

        hideAppsWithNoLauncher(getApplicationContext());

        _configProfileManager = ConfigProfileManager.getInstance(this);

        // Registered here and unregistered in onDestroy, so refreshes arrive for the whole life of
        // the activity, even while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("managed-apps-refresh"));

        // Restores the mode held in the static flag, which is grid on first use.
        if (_isListView)
        {
            setListView();
        }
        else
        {
            setGridView();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        // As in the alert screen, pinning runs two seconds after every resume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                DataUtil.pinShortcut(getApplicationContext(), AppsList.class, BRARIFEN_APPS, getResources().getString(R.string.apps));

            }
        }, 2000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.folder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Picking a menu item rebuilds the adapter even when that mode is already showing.
        if (id == R.id.action_grid)
        {
            setGridView();
            return true;
        }
        else if (id == R.id.action_list)
        {
            setListView();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The flag is set before rebinding, so later refreshes and new instances stay in list mode.
     */
    private void setListView()
    {
        _isListView=true;
        _gridview.setVisibility(View.INVISIBLE);
        _listview.setVisibility(View.VISIBLE);
        setList();
    }

    private void setGridView()
    {
        _isListView=false;
        _listview.setVisibility(View.INVISIBLE);
        _gridview.setVisibility(View.VISIBLE);
        setGrid();
    }

    /**
     * Together with onStop, this keeps the config's app-list-active flag true only while the
     * screen is started.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        AppManager.getInstance(this).getAppConfig().setAppListActive(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppManager.getInstance(this).getAppConfig().setAppListActive(false);
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    protected void setList()
    {
        // The third adapter argument is false here and true for the grid. A new adapter is built
        // on each call, so it reflects the current package list.
        _listview.setAdapter(new ManagedContentAdapter(this,_managedApplicationsArrayList,false));

        _listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // launches or installs the selected application
                try {
                    startOnItemIntent(position);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });
    }

    protected void setGrid()
    {

        _gridview.setAdapter(new ManagedContentAdapter(this, _managedApplicationsArrayList,true));

        _gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // launches or installs the selected application
                try {
                    startOnItemIntent(position);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });
    }

    /**
     * The position maps straight into the package list. An installed package is started through
     * its launch intent; any other package goes to the install screen.
     */
    private void startOnItemIntent(int position){

        String pack = _managedApplicationsArrayList.get(position);
        if (isPackageInstalled(pack))
        {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(_managedApplicationsArrayList.get(position));
            startActivity(launchIntent);
        }
        else
        {
            installFromGooglePlay(pack);
        }
    }

    /**
     * Entries are removed in place during the loop. After a removal the index steps back, so the
     * element that moved into slot i is still checked. For example, with [a, b, c] where a and b
     * have no launcher: a is removed at i=0, b is then checked at i=0 and removed, and c is kept.
     */
    private void hideAppsWithNoLauncher(Context context)
    {
        for (int i = 0; i < _managedApplicationsArrayList.size(); i++)
        {
            if (!DataUtil.hasLauncher(_managedApplicationsArrayList.get(i), context))
            {
                _managedApplicationsArrayList.remove(i);
                i--;
            }

        }
    }

    /**
     * A package counts as installed when PackageManager finds package info for the name; only
     * NameNotFoundException is treated as not installed.
     */
    private boolean isPackageInstalled(String packagename)
    {
        PackageManager pm = this.getPackageManager();
        try
        {
            pm.getPackageInfo(packagename, 0);
            return true;

        } catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
    /**
     * The install activity gets the package name under both packageName and deviceId, plus id_2 as
     * id; FLAG_ACTIVITY_NEW_TASK is set on the intent.
     */
    private void installFromGooglePlay(String packageName){
        Intent intent = new Intent(this, InstallApplicationFromStore.class);
        intent.putExtra("packageName", packageName);
        intent.putExtra("id", id_2);
        intent.putExtra("deviceId", packageName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    /**
     * Every event reaches the long-press detector first, and normal dispatch continues either way.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }


}
