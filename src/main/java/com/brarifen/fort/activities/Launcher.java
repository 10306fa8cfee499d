/*
 * Home-style screen that lists the installed managed applications, each with label, package name
 * and icon, and launches the one tapped. The list and the media button are refreshed in onCreate,
 * in onResume and whenever a local broadcast with the managed-apps-refresh action arrives. The
 * receiver is registered in onCreate and unregistered in onDestroy. The media button shows only
 * when the installed media list holds at least one book, and onMediaBtnPressed opens the media
 * list screen. The back key is swallowed here.
 */
package com.brarifen.fort.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.R;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.Toaster;

import java.util.ArrayList;

public class Launcher extends Activity {

    /**
     * Backing data for Custom_view. setList clears and refills it, then installs a new adapter so
     * the rows match the refilled list.
     */
    final ArrayList<String> app_list = new ArrayList<>();

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("receiver", "Got message!");
            // Only the "managed-apps-refresh" action is registered, and it updates the media
            // button and the app list.
            if (intent.getAction().equals("managed-apps-refresh")) {
                updateButtonVisibility();
                setList();
            } else if (intent.getAction().equals("managed-apps-refresh")){
                setList();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("managed-apps-refresh"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("managed-apps-refresh"));
        setList();
        updateButtonVisibility();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Refreshes before super.onResume so that an app installed or removed while the screen was
     * paused shows as soon as it returns.
     */
    @Override
    protected void onResume() {
        setList();
        updateButtonVisibility();
        super.onResume();
    }

    void updateButtonVisibility() {
        AppManager appManager = AppManager.getInstance(this);
        // Reads the Books entry of the installed media map as a list. A non-empty list shows the
        // media button; an empty one hides it, and INVISIBLE still keeps its layout space.
        if (((ArrayList) appManager.getAppConfig().getInstalledMediaList().get("Books")).size() > 0) {

            ((Button) findViewById(R.id.btn_media)).setVisibility(View.VISIBLE);
        } else {
            ((Button) findViewById(R.id.btn_media)).setVisibility(View.INVISIBLE);
        }
    }

    void setList() {
        ListView list;
        list = (ListView) findViewById(R.id.listView);
        // Cleared first because app_list is final and reused; without this, each refresh would
        // append the same packages again.
        app_list.clear();
        AppManager appManager = AppManager.getInstance(this);

        for (String s : appManager.getAppConfig().getInstalledManagedApplicationsList()) {
            app_list.add(s);
        }

        list.setAdapter(new Custom_view());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try {
                    // The item is the package name string from app_list, returned by
                    // Custom_view.getItem. Any exception while resolving or launching it is shown
                    // as the App not found toast.
                    String package_name = (String) parent.getItemAtPosition(position);
                    PackageManager pm = getPackageManager();
                    Intent intent = pm.getLaunchIntentForPackage(package_name);
                    startActivity(intent);
                } catch (Exception e) {
                    Toaster.toast("App not found!", getApplicationContext());
                }

            }
        });
    }

    public void onMediaBtnPressed(View v) {
        Intent i = new Intent(this, ManagedMediaList.class);
        startActivity(i);
    }

    /**
     * Left empty and without a call to super, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Adapter over app_list that looks up each package's label and icon on every getView call.
     */
    public class Custom_view extends BaseAdapter {
        @Override
        public int getCount() {
            return app_list.size();
        }

        @Override
        public Object getItem(int position) {
            return app_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works from the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated only when no recycled row is offered. A recycled row still holds the
                // previous app's text and icon, which is why the fields are reset below before the
                // lookup.
                convertView = getLayoutInflater().inflate(R.layout.app_details, null);
            }
            TextView app_name = (TextView) convertView
                    .findViewById(R.id.app_name);
            TextView app_package = (TextView) convertView
                    .findViewById(R.id.app_package);
            ImageView app_icon = (ImageView) convertView
                    .findViewById(R.id.app_icon);

            String package_name = app_list.get(position);
            final PackageManager pm = getPackageManager();
            ApplicationInfo ai;
            // The row is cleared first, so if the package is not found it shows only the package
            // name and no icon.
            app_name.setText("");
            app_package.setText(package_name);
            app_icon.setImageDrawable(null);
            try {
                ai = pm.getApplicationInfo(package_name, 0);
                CharSequence appname = pm.getApplicationLabel(ai);
                app_name.setText(appname);

                app_package.setText(package_name);
                Drawable drawable = pm.getApplicationIcon(package_name);
                app_icon.setImageDrawable(drawable);
            } catch (PackageManager.NameNotFoundException e) {

            }
            return convertView;
        }

    }
}
