/*
 * Final enrollment screen. After the base setup it shows its layout under a custom action bar and
 * swaps the Done button image when the language is Croatian. On Done it tries a server poll, then
 * opens Home as a new task and finishes. Reset and completion broadcasts are handled as in
 * EnrollActivity.
 */
package com.brarifen.fort.activities.enrollment;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.brarifen.fort.R;
import com.brarifen.fort.activities.Home;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DeviceInfoUtil;
import com.brarifen.fort.util.Logger;

import java.util.Locale;
import java.util.Objects;

public class EnrollFinal extends EnrollActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.enrollment_final);
        ActionBar actionBar = getActionBar();
        Objects.requireNonNull(actionBar).setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.box));

        String deviceLocale = Locale.getDefault().getLanguage();
        // getLanguage gives the lowercase language code, so only "hr" gets the alternate button
        // drawable.
        if(deviceLocale.equals("hr")){
            ImageButton btn_done = (ImageButton) findViewById(R.id.btn_done);
            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.zavrsi);
            btn_done.setBackground(drawable);
        }
    }
    public void onDoneBtnPressed(View view) {
        try{
            // A failed poll is only logged; navigation to Home still happens.
            AppManager.getInstance(this).poolServer();
        }catch(Exception ex){
            Logger.e(this,"Could not pool server. Cause: " + ex.getMessage(), ex);
        }
        final Intent homeScreenIntent = new Intent(this, Home.class);
        // These flags make Home the root of a fresh task, and finish closes this screen.
        homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(homeScreenIntent);
        finish();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if(DeviceInfoUtil.isAppInLockTaskMode(this)){
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.home, menu);
        }
        return true;
    }
}
