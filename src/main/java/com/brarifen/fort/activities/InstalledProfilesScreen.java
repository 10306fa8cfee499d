/*
 * Shows the display names of installed configuration profiles held by ConfigProfileManager.
 * Tapping a row shows the profile's policy descriptions, and a long press offers to uninstall it.
 * Rows carry only names, so each action maps the name back to a profile ID by scanning all IDs.
 * After an uninstall, a local "profile-list-refresh" broadcast reaches the receiver registered in
 * onCreate, which rebuilds the list; onDestroy unregisters it.
 */
package com.brarifen.fort.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.R;
import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.DataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class InstalledProfilesScreen extends Activity {

    private ListView _listView;

    ConfigProfileManager _configProfileManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_list);

        // Must be set before initUIComponents and the listeners use it.
        _configProfileManager = ConfigProfileManager.getInstance(this);

        // Registered before any uninstall dialog can broadcast, so the refresh is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mProfileListReceiver,
                new IntentFilter("profile-list-refresh"));

        initUIComponents();

        onListClick(_listView);
        deleteProfile(_listView);

        // top panel
        ActionBar bar = getActionBar();

        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setDisplayShowCustomEnabled(true);

        // set the custom view
        bar.setCustomView(R.layout.action_bar);
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.box));

        DataUtil.setEnterpriseLogoIfExists(this);

        if(Locale.getDefault().getLanguage().equals("hr")) {
            ImageButton button = findViewById(R.id.btn_done);
            button.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.zavrsi));
        }

    }

    private void initUIComponents() {
        // list view
        _listView = findViewById(R.id.list_of_profiles);

        List<String> checkListNames = getProfileNames();

        List<String> checkList = new ArrayList<>();

        ArrayAdapter<String> arr = null;
        // The placeholder row matches no profile name, so getProfileId returns null for it.
        if(checkListNames.isEmpty()) {
            if(Locale.getDefault().getLanguage().equals("hr"))
                checkList.add("Trenutno nema postavljenih profila");
            else
            checkList.add("There are no profiles installed at the moment");
            arr = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, checkList);
        } else {
            for(String name : checkListNames) {
                checkList.add(name);
                arr = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, checkList);
            }
        }
        _listView.setAdapter(arr);
    }


    private void onListClick(final ListView list) {
        // One builder is shared across taps and emptied after each dialog, so text from one
        // profile does not carry into the next.
        final StringBuilder stringBuilder = new StringBuilder();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int index, long id) {
                String itemValue = (String) list.getItemAtPosition(index);

                String ID = getProfileId(itemValue);
                if(ID == null)
                    return;
                for(Policy policy : _configProfileManager.getConfigProfile(ID).getAllPolicies()){
                    stringBuilder.append("- " + policy.getDescription() + "\n");
                }

                buildProfileDescriptionDialog(stringBuilder.toString());
                stringBuilder.delete(0, stringBuilder.length());
            }
        });
    }

    private void deleteProfile (final ListView list) {
        // The one-element array gives the anonymous listener somewhere to store the ID it
        // resolves.
        final String[] ID = new String[1];
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int index, long id) {
                String itemValue = (String) list.getItemAtPosition(index);
                ID[0] = getProfileId(itemValue);

                buildProfileUninstallDialog(itemValue, ID[0]);

                // Returning true consumes the long press, so no ordinary click is also delivered.
                return true;
            }

        });
    }

    /**
     * Profiles whose display name fails isValidProfileName get no row.
     */
    private List<String> getProfileNames() {
        Set<String> profileIDs = _configProfileManager.getProfileIds();
        List<String> profileNames = new ArrayList<>();
        for(String profileID : profileIDs) {
            String profileName = _configProfileManager.getConfigProfile(profileID).getDisplayName();
            if(isValidProfileName(profileName))
                profileNames.add(profileName);
        }
        return profileNames;
    }

    /**
     * Returns the first profile ID, in set iteration order, whose display name equals the given
     * name; if two profiles share a name, only that first one is found.
     */
    private String getProfileId(String name) {
        Set<String> profileIDs = _configProfileManager.getProfileIds();
        for(String profileID : profileIDs) {
            String profileName = _configProfileManager.getConfigProfile(profileID).getDisplayName();
            if(name.equals(profileName))
                return profileID;
        }
        return null;
    }

    private boolean isValidProfileName(String name) {
        // Rejects null, empty and the literal text "null" in any case, so "NULL" gives false.
        return name != null && !name.isEmpty() && !name.equalsIgnoreCase("null");
    }

    private void buildProfileUninstallDialog(String profileName, final String id) {

        final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this, R.style.CustomThemeDialog);

        deleteDialog.setTitle("Delete profile " + profileName);

        deleteDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id1) {
                // A long press on the placeholder passes a null id, and then Yes uninstalls
                // nothing.
                if(id != null){
                    _configProfileManager.uninstallProfile(id, true);
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("profile-list-refresh"));
                }
            }
        });
        deleteDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = deleteDialog.create();
        alert.show();
    }

    private BroadcastReceiver mProfileListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the names and the adapter; the click listeners stay attached to the same
            // ListView.
            if (intent.getAction().equals("profile-list-refresh")) {
                initUIComponents();
            }
        }
    };


    private void buildProfileDescriptionDialog(String policies) {
        final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this, R.style.CustomThemeDialog);

        deleteDialog.setTitle("Policies: ");

        deleteDialog.setMessage(policies);

        deleteDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = deleteDialog.create();
        alert.show();
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the registration in onCreate, so the receiver does not
        // outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mProfileListReceiver);
        super.onDestroy();
    }

    public void onDonePressed(View view) {
        finish();
    }
}
