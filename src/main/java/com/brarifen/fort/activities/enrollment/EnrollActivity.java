/*
 * Base activity for enrollment screens that supplies a loading dialog, error handling, clearing of
 * enrollment state and two local broadcasts. resetEnrollment and setEnrollmentCompleted send
 * actions that every live instance hears through the receiver registered in onCreate. Each
 * instance then runs onResetEnrollment or onEnrollmentCompleted, so one screen can close or settle
 * all open enrollment screens at once. Server and general errors hide the dialog, show a toast,
 * wipe enrollment data and broadcast a reset.
 */
package com.brarifen.fort.activities.enrollment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.LoadingDialog;
import com.brarifen.fort.R;
import com.brarifen.fort.activities.Home;
import com.brarifen.fort.communication.EnrollmentServerInterface;
import com.brarifen.fort.service.CertificateManager;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.DeviceInfoUtil;
import com.brarifen.fort.util.Logger;
import com.brarifen.fort.util.Toaster;

public class EnrollActivity extends Activity {

    private ConfigProfileManager _configProfileManager;
    private AppManager _appManager;
    private EnrollmentServerInterface _enrollmentServerInterface;

    private BroadcastReceiver _resetEnrollmentBroadcastReceiver;
    private LocalBroadcastManager _localBroadcastManager;

    /**
     * Static, so one dialog reference is shared by every enrollment screen. The show methods skip
     * when any dialog is showing, even one opened by another screen.
     */
    private static LoadingDialog _loadingDialog;

    /**
     * Filled from R.string.Loading on the first no-argument show and reused after that.
     */
    private String _loadingMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _appManager = AppManager.getInstance(this);
        _configProfileManager = ConfigProfileManager.getInstance(this);
        _enrollmentServerInterface = EnrollmentServerInterface.getInstance(this);
        _localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set before subclasses call setContentView, since they do so after super.onCreate.
        setRequestedOrientation(DataUtil.getScreenOrientation(this));

        registerResetEnrollmentBroadcastReceiver();
    }

    private void registerResetEnrollmentBroadcastReceiver() {
        _resetEnrollmentBroadcastReceiver = new ResetEnrollmentBroadcastReceiver();

        IntentFilter resetEnrollmentIntentFilter = new IntentFilter("com.brarifen.fort.intent.action.RESET_ENROLLMENT");
        // One receiver handles both the reset and the completion actions.
        resetEnrollmentIntentFilter.addAction("com.brarifen.fort.intent.action.COMPLETED_ENROLLMENT");

        _localBroadcastManager.registerReceiver(_resetEnrollmentBroadcastReceiver, resetEnrollmentIntentFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The home menu is inflated only in lock task mode; otherwise the menu stays empty.
        if(DeviceInfoUtil.isAppInLockTaskMode(this)){
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.home, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item leaves lock task mode and starts Home as the root of a new task,
        // clearing the existing one.
        stopLockTask();
        final Intent intent = new Intent(this, Home.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Only the dialog this screen showed goes with it; one another screen showed stays.
        if (_loadingDialog != null && _loadingDialog.getOwnerActivity() == this) {
            if (_loadingDialog.isShowing()) {
                _loadingDialog.dismiss();
            }
            _loadingDialog = null;
        }
        super.onDestroy();
        // The receiver is registered in onCreate, so each instance removes its own here.
        _localBroadcastManager.unregisterReceiver(_resetEnrollmentBroadcastReceiver);
    }

    protected void showLoadingDialog() {
        // An existing visible dialog is kept and its message is not replaced.
        if(isLoadingDialogShowing()){
            return;
        }
        if(_loadingMsg == null){
            _loadingMsg = getResources().getString(R.string.Loading);
        }
        _loadingDialog = LoadingDialog.show(this, _loadingMsg);
    }
    protected void showLoadingDialog(final String message) {
        if(isLoadingDialogShowing()){
            return;
        }
        _loadingDialog = LoadingDialog.show(this, message);
    }
    protected void hideLoadingDialog() {
        if(isLoadingDialogShowing()){
            _loadingDialog.dismiss();
        }
    }

    protected boolean isLoadingDialogShowing() {
        return _loadingDialog != null && _loadingDialog.isShowing();
    }

    protected void onEnrollmentServerResponseError(String responseMessage, int responseCode, Exception exception) {
        hideLoadingDialog();
        // Codes 401, 408 and 500 get their own toast followed by the same clear and reset. Any
        // other code, such as 404, takes the general error path.
        if (responseCode == 401) {
            Toaster.longToast(this, getString(R.string.enroll_error_unauthorized_request));
            clearAllEnrollmentData();
            resetEnrollment();
        } else if (responseCode == 408) {
            Toaster.longToast(this, getString(R.string.enroll_error_network_timeout));
            clearAllEnrollmentData();
            resetEnrollment();
        } else if (responseCode == 500) {
            Toaster.longToast(this, getString(R.string.enroll_internal_server_error));
            clearAllEnrollmentData();
            resetEnrollment();
        } else {
            onGeneralEnrollmentError();
        }
    }

    protected void onGeneralEnrollmentError() {
        onGeneralEnrollmentError(R.string.enroll_error_general);
    }

    /**
     * Resolves the string id and delegates to the String overload, which does the work.
     */
    protected void onGeneralEnrollmentError(final int msgStringId) {
        onGeneralEnrollmentError(getString(msgStringId));
    }

    protected void onGeneralEnrollmentError(final String message) {
        // The dialog is hidden first so the toast is not covered.
        hideLoadingDialog();
        Toaster.longToast(this, message);
        clearAllEnrollmentData();
        resetEnrollment();
    }

    /**
     * The broadcast also reaches this instance, so each registered enrollment screen runs
     * onResetEnrollment and finishes.
     */
    public void resetEnrollment() {
        sendResetEnrollmentBroadcast();
    }

    private void sendResetEnrollmentBroadcast() {
        _localBroadcastManager.sendBroadcast(new Intent("com.brarifen.fort.intent.action.RESET_ENROLLMENT"));
    }

    /**
     * Every registered enrollment screen, this one included, runs onEnrollmentCompleted.
     */
    public void setEnrollmentCompleted() {
        sendEnrollmentCompletedBroadcast();
    }

    private void sendEnrollmentCompletedBroadcast() {
        _localBroadcastManager.sendBroadcast(new Intent("com.brarifen.fort.intent.action.COMPLETED_ENROLLMENT"));
    }

    protected void clearAllEnrollmentData() {
        AppConfig appConfig = _appManager.getAppConfig();
        CertificateManager certificateManager = CertificateManager.getInstance(this);

        // Flags are set to false and the stored URL and identity provider to empty strings.
        appConfig.setEnrollmentCompleted(false);
        appConfig.setIsCheckedIn(false);
        appConfig.setQrCodeEnrollmentUrl("");
        appConfig.setAnonymousEnrollment(false);
        appConfig.setIdentityProvider("");

        _enrollmentServerInterface.clearUsernameAndPassword();
        // Profile removal and keystore deletion have separate try blocks, so a failure in one is
        // logged and the other still runs. The two keystore deletions share a block, so if the
        // device keystore throws, the user keystore is skipped.
        try {
            _configProfileManager.uninstallAllProfiles(false);
        } catch (Exception e) {
            Logger.w(this, "Failed to uninstall all profiles. Cause: " + e.getMessage());
        }

        try {
            certificateManager.deleteDeviceIdCertificateKeystore(this);
            certificateManager.deleteUserCertificateKeystore(this);
        } catch (Exception e) {
            Logger.w(this, "Failed to delete device certificate. Cause: " + e.getMessage());
        }
    }

    protected void onResetEnrollment() {
        // Leaves lock task only when the app is device or profile owner, the enrollment lock is
        // off and lock task mode is active. finish runs either way.
        if ((DataUtil.isDeviceOwner(this) || DataUtil.isProfileOwner(this)) &&
                !AppManager.getInstance(this).getAppConfig().getEnrollmentLock() &&
                DeviceInfoUtil.isAppInLockTaskMode(this)) {
            stopLockTask();
        }

        finish();
    }

    protected void onEnrollmentCompleted() {
        _enrollmentServerInterface.clearUsernameAndPassword();

        // For device or profile owners, clears the enrollment lock and the QR, anonymous and
        // identity provider settings, then leaves lock task mode if it is active.
        if (DataUtil.isDeviceOwner(this) || DataUtil.isProfileOwner(this)) {
            final AppConfig appConfig = AppManager.getInstance(this).getAppConfig();
            appConfig.setEnrollmentLock(false);
            appConfig.setQrCodeEnrollmentUrl("");
            appConfig.setAnonymousEnrollment(false);
            appConfig.setIdentityProvider("");

            if(DeviceInfoUtil.isAppInLockTaskMode(this)){
                stopLockTask();
            }
        }

        // A profile owner's screen stays open; the others close.
        if (!DataUtil.isProfileOwner(this)) {
            finish();
        }
    }

    private class ResetEnrollmentBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.brarifen.fort.intent.action.RESET_ENROLLMENT")) {
                onResetEnrollment();
            }
            else if (intent.getAction().equals("com.brarifen.fort.intent.action.COMPLETED_ENROLLMENT")) {
                onEnrollmentCompleted();
            }
        }
    }
}
