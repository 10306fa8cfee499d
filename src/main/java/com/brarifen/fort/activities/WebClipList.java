/*
 * Shows the managed web clips found in installed configuration profiles as a list or a grid, and
 * opens a clip's URL when it is tapped. getAllWebClipsPropertyMaps walks profiles whose
 * isKnoxProfile is false and whose display name passes isValidProfileName, and collects the
 * property map of each matching web clip policy into _webclipsList. Both adapters read that list,
 * and item clicks index into it by position. A local "webclip-refresh" broadcast rebuilds the list
 * and redraws the current mode, while the static _isListView flag keeps the chosen mode across
 * instances.
 */
package com.brarifen.fort.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import com.brarifen.fort.domain.profile.Profile;
import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.ManagedContentAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class WebClipList extends Activity {

    /**
     * Shortcut id passed to DataUtil.pinShortcut together with WebClipList.class on each resume.
     */
    public static String BRARIFEN_WEBCLIP = "promdmwebclip";

    GridView _gridview;
    ListView _listview;

    /**
     * Current clip property maps, in adapter order. It must be replaced before setList or setGrid
     * runs, because clicks look up by the adapter position.
     */
    ArrayList<Map<String,Object>> _webclipsList;

    String id_2;

    /**
     * Static, so the mode last chosen in this process is reused when the activity is created
     * again. It starts as list mode.
     */
    private static boolean _isListView = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.managed_content_view);

        // Only the icon and title setup is guarded, so a failure there is printed and onCreate
        // goes on.
        try{
            Objects.requireNonNull(getActionBar()).setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            getActionBar().setTitle(DataUtil.getEnterpriseName(this) + " " + getResources().getString(R.string.web_clips));
        }catch(Exception ex){
            ex.printStackTrace();
        }
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.box));

        DataUtil.setEnterpriseLogoIfExists(this);

        _gridview = (GridView) findViewById(R.id.grid_view);
        _listview = (ListView) findViewById(R.id.list_view);

        // Loaded before the receiver is registered and before either view gets an adapter.
        _webclipsList = getAllWebClipsPropertyMaps(this);

        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("webclip-refresh"));

        // The list is made visible first in every case; setGridView hides it again when grid mode
        // is current.
        _listview.setVisibility(View.VISIBLE);
        if(_isListView){
            setListView();
        }else{
            setGridView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume and runs 2000 ms later on the main thread's looper, so each
        // return to this screen requests the shortcut again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DataUtil.pinShortcut(WebClipList.this.getApplicationContext(), WebClipList.class, BRARIFEN_WEBCLIP, getResources().getString(R.string.web_clips));
            }
        }, 2000);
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

        // Both options rebuild the adapter from the current _webclipsList and update the static
        // mode flag.
        if (id == R.id.action_grid) {
            setGridView();
            return true;
        }
        if (id == R.id.action_list) {
            setListView();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setListView(){
        _isListView = true;
        _gridview.setVisibility(View.INVISIBLE);
        _listview.setVisibility(View.VISIBLE);
        setList();
    }

    private void setGridView(){
        _isListView = false;
        _listview.setVisibility(View.INVISIBLE);
        _gridview.setVisibility(View.VISIBLE);
        setGrid();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds from the profiles using the application context, then reapplies the current
            // mode, which creates a fresh adapter over the new list.
            if (intent.getAction().equals("webclip-refresh")) {
                _webclipsList = WebClipList.getAllWebClipsPropertyMaps(getApplicationContext());
                if(_isListView){
                    setListView();
                }else{
                    setGridView();
                }
            }

        }
    };

    // A long press anywhere closes the list
    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            finish();
        }
    });

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    protected void setList() {
        // The list passes false and setGrid passes true; that flag is the only difference between
        // the two setups.
        _listview.setAdapter(new ManagedContentAdapter(this,_webclipsList, false));
        _listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                startOnItemIntent(position);
            }
        });
    }

    protected void setGrid() {
        _gridview.setAdapter(new ManagedContentAdapter(this,_webclipsList, true));
        _gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                startOnItemIntent(position);
            }
        });
    }

    private void startOnItemIntent(int position){
        // The position comes from the adapter, which was built over this same list.
        Map<String, Object> webclip = _webclipsList.get(position);
        String url = getUrl(webclip);
        // Any failure to parse or start the view intent, for example when no app handles the URL,
        // is printed and the tap does nothing.
        try{
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Profiles are added in the iteration order of the id set. Profiles where isKnoxProfile is
     * true or whose name is rejected are skipped.
     */
    public static List<Profile> getProfileList(Context context) {
        final ConfigProfileManager configProfileManager = ConfigProfileManager.getInstance(context);
        final Set<String> profileIds = configProfileManager.getProfileIds();
        final List<Profile> profileList = new ArrayList<Profile>();

        for (String profileId : profileIds) {
            final Profile profile = configProfileManager.getConfigProfile(profileId);
            boolean isKnox = profile.isKnoxProfile();
            String pName = profile.getDisplayName();
            if(!isKnox && isValidProfileName(pName)){
                profileList.add(profile);
            }
        }
        return profileList;
    }

    /**
     * Keeps only the property maps of matching policies, in getAllPolicies order.
     */
    private static List<Map<String, Object>> getWebClipPolicies(Profile profile) {
        final List<Map<String, Object>> policies = new ArrayList<Map<String, Object>>();
        for (Policy policy : profile.getAllPolicies()) {
            if (isWebClipPolicy(policy)) {
                policies.add(policy.getPropertyMap());
            }
        }
        return policies;
    }

    public static boolean isWebClipPolicy(Policy policy) {
        String policyType = policy.getType();
        // Case-insensitive comparison; a null type never matches.
        return (policyType != null && policyType.equalsIgnoreCase("com.apple.webClip.managed"));
    }

    private static boolean isValidProfileName(String profileName) {
        // Rejects null, an empty string and the text "null" in any case. For example, "NULL" is
        // rejected but " " is accepted.
        return profileName != null && !profileName.isEmpty() && !profileName.equalsIgnoreCase("null");
    }

    private String getUrl(Map<String, Object> policy) {
        // Reads the "URL" entry; a missing key yields null.
        return (String) policy.get("URL");
    }

    /**
     * Concatenates the clips profile by profile. For example, profiles with 2, 0 and 1 clips give
     * a list of 3. The casts hold because both helpers build ArrayLists.
     */
    public static ArrayList<Map<String,Object>> getAllWebClipsPropertyMaps(Context context) {
        final ArrayList<Profile> profileList = (ArrayList<Profile>) getProfileList(context);
        final ArrayList<Map<String, Object>> allRestrictionsList = new ArrayList<Map<String, Object>>();
        for (Profile profile : profileList) {
            final ArrayList<Map<String, Object>> errorPropertyList = (ArrayList<Map<String, Object>>) getWebClipPolicies(profile);
            allRestrictionsList.addAll(errorPropertyList);
        }
        return allRestrictionsList;
    }

}
