/*
 * Prompts the user to install the app named by the "packageName" extra, which onCreate stores in a
 * field that onResume and openStorePage read. The button opens the store page, preferring a
 * market: link and falling back to the web page. Each time the screen resumes, it checks whether
 * the package is now installed. If it is, the screen clears the app's pending managed status,
 * sends a local "managed-apps-refresh" broadcast and closes.
 */
package com.brarifen.fort.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.R;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.util.Locale;
import java.util.Objects;

/**
 * Asks the user to install a managed app that is not installed yet: the button opens the app's
 * store page. The Intent extra "packageName" names the app. Once the app is installed the screen
 * clears its pending state and closes.
 */
public class InstallApplicationFromStore extends Activity {

    /**
     * Stays null when the extra is missing, and the activity then finishes.
     */
    private String _packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.install_application_from_store);

        ActionBar actionBar = getActionBar();
        // Fails fast if the theme provides no action bar, since the following calls depend on one.
        Objects.requireNonNull(actionBar).setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.box));
        DataUtil.setEnterpriseLogoIfExists(this);

        _packageName = getIntent().getStringExtra("packageName");
        // Without a package name there is nothing to name or install, so the screen closes before
        // any view is filled.
        if (_packageName == null) {
            finish();
            return;
        }

        TextView instructions = (TextView) findViewById(R.id.install_application_from_store_instructions);
        // The app's display name is inserted into the formatted instruction string.
        instructions.setText(getString(R.string.install_application_text, DataUtil.getAppName(_packageName, this)));

        ImageButton installButton = (ImageButton) findViewById(R.id.install_application_from_store_btn);
        // For Croatian the button image is replaced with a localized drawable, and other languages
        // keep the layout's image.
        if (Locale.getDefault().getLanguage().equals("hr")) {
            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.instaliraj_aplikaciju);
            installButton.setBackground(drawable);
        }
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStorePage();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the store also triggers onResume, so an install done there is detected as
        // soon as the user comes back.
        if (_packageName != null && DataUtil.isAppInstalled(this, _packageName)) {
            AppManager.getInstance(this).getAppConfig().removeAppPendingManagedStatus(_packageName);
            // A local broadcast reaches only receivers inside this app that are registered for
            // this action.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("managed-apps-refresh"));
            finish();
        }
    }

    /**
     * The store app's page, or the Play web page when no app handles market: links.
     */
    private void openStorePage() {
        try {
            // Only a store app handles market: links, so when none is present
            // ActivityNotFoundException leads to the web URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + _packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + _packageName)));
            } catch (ActivityNotFoundException ex) {
                // When neither link can be opened, the failure is only logged and the screen stays
                // open.
                Logger.e(this, "No app can open the store page of " + _packageName, ex);
            }
        }
    }
}
