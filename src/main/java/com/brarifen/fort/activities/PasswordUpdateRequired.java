/*
 * Holds the user on a screen until the device password meets policy. When an update is needed on
 * Android 6.0 or later and the app is not profile owner, onCreate pins the app with lock task mode
 * if the package is permitted. The UI is recomputed on every resume: while the password is
 * insufficient it starts safe kiosk mode and offers a button to the system new-password screen;
 * once it is sufficient, a done button appears instead. Done stops safe kiosk mode, broadcasts
 * PASSWORD_UPDATE_SUCCESS locally, restarts command processing and finishes. The local receiver
 * for that action leaves lock task mode, may start the kiosk activity, and finishes.
 */
package com.brarifen.fort.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.R;
import com.brarifen.fort.domain.command.request.ClearPasswordCommand;
import com.brarifen.fort.service.BootCompletedReceiver;
import com.brarifen.fort.service.CommandExecutorService;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.DeviceInfoUtil;
import com.brarifen.fort.util.Logger;

import java.util.Locale;

public class PasswordUpdateRequired extends Activity{

    private BroadcastReceiver _passwordUpdateCompletedReceiver;
    private LocalBroadcastManager _broadcastManager;
    private DevicePolicyManager _devicePolicyManager;
    private TextView _passwordInstructions;
    private ImageButton _actionButton;
    private ImageButton _doneButton;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_password_required);

        _devicePolicyManager = (DevicePolicyManager)getSystemService(DEVICE_POLICY_SERVICE);
        _broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.box));

        DataUtil.setEnterpriseLogoIfExists(this);

        // All three conditions must hold before lock task is tried; startLockTask runs only when
        // the system permits it for this package, otherwise the screen stays unpinned.
        if(isPasscodeUpdateNeeded(this) && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !DataUtil.isProfileOwner(this)) {
            DevicePolicyManager myManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (myManager.isLockTaskPermitted(getPackageName())) {
                startLockTask();
            }
        }

        initPasswordUpdatedBroadcastReceiver();
        initUiComponents();

        DataUtil.migrateAllSharedPreferences(this);
    }

    private void initPasswordUpdatedBroadcastReceiver() {
        // Registered in onCreate and unregistered in onDestroy, so it only acts while this
        // instance exists.
        IntentFilter intentFilter = new IntentFilter("com.brarifen.fort.intent.action.PASSWORD_UPDATE_SUCCESS");
        _passwordUpdateCompletedReceiver = new PasswordUpdateCompletedReceiver();
        _broadcastManager.registerReceiver(_passwordUpdateCompletedReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-checking on resume is what switches the screen to the done state after the user
        // returns from the system password settings.
        updateUIcomponents();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        Logger.d(this, "Destroying PasswordUpdateRequired");
        if (_broadcastManager != null && _passwordUpdateCompletedReceiver != null) {
            _broadcastManager.unregisterReceiver(_passwordUpdateCompletedReceiver);
        }
    }

    private void initUiComponents() {
        _passwordInstructions = (TextView) findViewById(R.id.password_status_instructions);
        _actionButton = (ImageButton) findViewById(R.id.btn_update_password);
        _doneButton = (ImageButton) findViewById(R.id.doneBtnBasicPass);

        String language = Locale.getDefault().getLanguage();

        // Only Croatian ("hr") swaps in localized button images; other languages keep the layout's
        // defaults.
        if (language.equals("hr")) {
            final Drawable buttonUpdate = ContextCompat.getDrawable(getApplicationContext(), R.drawable.zavrsi);
            final Drawable buttonPassword = ContextCompat.getDrawable(getApplicationContext(), R.drawable.azuriraj_lozinku);
            _doneButton.setBackground(buttonUpdate);
            _actionButton.setBackground(buttonPassword);
        }
        updateUIcomponents();
    }

    private void updateUIcomponents() {
        if (isPasscodeUpdateNeeded(this)) {
            renderUiOnPasswordInsufficient();
        } else {
            renderUiOnPasswordSufficient();
        }
    }

    private void renderUiOnPasswordSufficient() {
        _passwordInstructions.setText(R.string.password_meets_requirements);
        _actionButton.setVisibility(View.GONE);
        _doneButton.setVisibility(View.VISIBLE);
        _doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDonePressed();
            }
        });
    }

    /**
     * Safe kiosk mode is stopped before the success broadcast and before command processing
     * restarts, then the screen closes.
     */
    private void onDonePressed() {
        ClearPasswordCommand.stopSafeKioskMode(this);

        Intent passwordUpdatedIntent = new Intent("com.brarifen.fort.intent.action.PASSWORD_UPDATE_SUCCESS");
        _broadcastManager.sendBroadcast(passwordUpdatedIntent);
        startProcessingCommands();
        finish();
    }

    private void startProcessingCommands() {
        CommandExecutorService commandExecutorService =
                CommandExecutorService.getInstance(
                        this,
                        DeviceInfoUtil.getDeviceId(this));
        commandExecutorService.startProcessingCommands(null);
    }

    private void renderUiOnPasswordInsufficient() {
        // Runs on every resume while the password is still insufficient, so startSafeKioskMode may
        // be called repeatedly.
        ClearPasswordCommand.startSafeKioskMode(this);
        _passwordInstructions.setText(R.string.enter_new_pass_instructions);
        _actionButton.setVisibility(View.VISIBLE);
        _doneButton.setVisibility(View.GONE);
         _actionButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 launchPasswordSettingsScreen();
             }
         });
    }

    private void launchPasswordSettingsScreen() {
        // No result is read from this screen; the outcome is picked up by the check in onResume.
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        startActivity(intent);
    }

    private class PasswordUpdateCompletedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // stopLockTask is called only if the app is currently in lock task mode.
            if(DeviceInfoUtil.isAppInLockTaskMode(context))
            {
                stopLockTask();
            }

            BootCompletedReceiver.startKioskActivityIfNedded(context, AppManager.getInstance(context));
            finish();
        }
    }

    /**
     * Returns true when the active password is insufficient, or on Android 8.0+ when the app is
     * device or profile owner, a passcode policy is set, and the device is not secure. Example:
     * Android 8.0, device owner, policy set, device not secure, password reported sufficient gives
     * an inner result of false, so this returns true. A missing policy manager or an exception
     * counts as a sufficient password.
     */
    public static boolean isPasscodeUpdateNeeded(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isActivePasswordSufficient = true;

        if (dpm != null) {
            try
            {
                isActivePasswordSufficient = dpm.isActivePasswordSufficient();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                isActivePasswordSufficient = true;
            }
        }
        ConfigProfileManager configProfileManager = ConfigProfileManager.getInstance(context);
        boolean isPasscodeSet = configProfileManager.isPasscodePolicySetOnDevice();

        return !(isActivePasswordSufficient &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                 (
                  !(DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)) ||  // not managed device
                  !isPasscodeSet ||  // no passcode policy on device
                  DataUtil.isDeviceSecure(context)  // device already secured
                 )));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and app-switch are reported as handled, so they do nothing; other keys return false
        // without going through the default Activity handling.
        return (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_APP_SWITCH);
    }
}
