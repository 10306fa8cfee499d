/*
 * Runs the management agent's home screen. onCreate picks a layout by orientation, binds the
 * buttons and warns when the device certificate is near expiry. When no push token is stored it
 * fetches one from Firebase Installations, and before enrollment it may hand straight off to a
 * QR-code enrollment screen. onResume runs again on every return and walks an ordered chain:
 * location lock, device-admin activation, the passcode requirement, enrollment versus checked-in
 * buttons, and a self-rescheduling loop that waits for licence activation. The account options
 * menu ties menu ids to account policies through two maps, and the fields _currentAcc, removeAcc
 * and safeTimestamp carry state from a request to its later asynchronous result.
 */
package com.brarifen.fort.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.installations.FirebaseInstallations;
import com.brarifen.fort.LoadingDialog;
import com.brarifen.fort.R;
import com.brarifen.fort.activities.enrollment.EnrollInitialScreen;
import com.brarifen.fort.activities.enrollment.EnrollInitialScreen_v3;
import com.brarifen.fort.activities.enrollment.EnrollmentWebView;
import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.domain.LicenceStatus;
import com.brarifen.fort.domain.command.request.ClearPasswordCommand;
import com.brarifen.fort.domain.command.request.OrganizationChangeCommand;
import com.brarifen.fort.domain.profile.policy.AndroidAccountPolicy;
import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.knox.KnoxService;
import com.brarifen.fort.service.CommandExecutorService;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.AccessRights;
import com.brarifen.fort.util.Callback;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.DeviceInfoUtil;
import com.brarifen.fort.util.LogCollector;
import com.brarifen.fort.util.Logger;
import com.brarifen.fort.util.Toaster;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Home extends Activity {
    /**
     * Request codes for startActivityForResult. onActivityResult tests each one in its own
     * if-statement, so they must stay distinct; REQUEST_PROVISION_MANAGED_PROFILE comes from
     * createAndroidProfile and the two passcode codes come from the account check methods.
     */
    private static final int ADMIN_ACTIVATION_REQUEST = 1;
    private static final int REQUEST_PROVISION_MANAGED_PROFILE = 2;
    private static final int REQUEST_PROVISION_DEVICE_OWNER = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 4;
    private static final int REQUEST_PASSCODE_ADDACCOUNT = 5;
    private static final int REQUEST_PASSCODE_REMOVEACCOUNT = 6;

    /**
     * Opened in an external browser by the privacy-policy button; a missing browser is caught and
     * reported with a toast.
     */
    private static final String PRIVACY_POLICY_URL = "https://privacy.example/policy/";

    /**
     * Most view fields are filled by setButtonsAction, but _infoTextView, _enrollmentButton,
     * _doneBasicButton and _versionLabel are only set in initUIComponents. Any method that touches
     * them (enableEnrollment, disableEnrollment, showButtons, updateButtonVisibility) therefore
     * has to run after initUIComponents.
     */
    private TextView _infoTextView;
    private ImageButton _contactServerButton;
    private ImageButton _deviceInfoButton;
    private ImageButton _installedCertsButton;
    private ImageButton _mdmRightsButton;
    private ImageButton _privacyPolicyButton;
    private ImageButton _reRegisterFcmButton;
    private ImageButton _viewProfilesButton;
    private ImageButton _enrollmentButton;
    private ImageButton _doneBasicButton;
    private Button _activateKnoxButton;
    private ImageButton _createWorkProfileButton;
    private ImageButton _selfServiceButton;
    private TextView _versionLabel;

    /**
     * ANDROID_ID read once in onCreate. It is logged as "not-available" when null and put in the
     * body of onSendEmailPressed's message.
     */
    private String _deviceId;
    private String _registrationId;
    /**
     * Stays null until the first onResume that finds device admin inactive. After that, its being
     * non-null makes the next onResume launch admin activation or provisioning instead of showing
     * the welcome dialog again.
     */
    private AlertDialog welcomeDialog;

    /**
     * Keyed by menu item id. The add entries take ids 0 to a-1 and the remove entries take a to
     * a+r-1, so together the two maps cover one unbroken range. The TreeMap keeps iteration in key
     * order. Both maps are rebuilt on every onPrepareOptionsMenu, and onOptionsItemSelected and
     * accountAdded read the state from the last rebuild.
     */
    Map<Integer, AndroidAccountPolicy> _menuAddAndroidAccounts = new TreeMap<>();
    Map<Integer, AndroidAccountPolicy> _menuRemoveAndroidAccounts = new TreeMap<>();

    /**
     * Wall-clock ms at which onResume last started a licence activation. While it is less than
     * 20000 ms old, onResume keeps polling every 250 ms. Zero ends the wait, because
     * currentTimeMillis minus 0 is far above 20000.
     */
    private long safeTimestamp = 0;
    /**
     * Flips on every activation attempt in onResume. The first attempt uses activateSafeLicence,
     * the second activateSafeLegacyLicence, the third activateSafeLicence again, and so on.
     */
    private boolean _klmActivationApi = true;
    private AppConfig _appConfig;
    private AppManager _appManager;
    /**
     * The policy picked from the menu. It is kept across the confirm-credential screen so
     * onActivityResult can resume the add or remove, and accountAdded uses it to apply the domain
     * or user restriction.
     */
    AndroidAccountPolicy _currentAcc;
    /**
     * Set just before AccountManager.removeAccount on API P and above, so accountRemoved knows
     * which stored mapping to drop once removal succeeds.
     */
    AndroidAccountPolicy removeAcc;

    /**
     * Set only by prepareQrEnrollment while enrollment is incomplete and otherwise left null.
     * Every read of _qrEnrollmentUrl in onCreate first checks that enrollment is not completed,
     * and && short-circuits before equals is reached.
     */
    String _qrEnrollmentUrl;
    boolean _isAnonymousEnrollment;

    /**
     * Static, so one loading dialog is shared by all instances; showLoadingDialog will not stack a
     * second dialog while one is showing.
     */
    private static LoadingDialog _loadingDialog;

    private LocalBroadcastManager _localBroadcastManager;

    /**
     * Re-runs updateButtonVisibility on a local "managed-media-refresh" broadcast. It is
     * registered at the end of onCreate, after the views it needs are bound, and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver mediaMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("managed-media-refresh")) {
                updateButtonVisibility();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both layouts must contain every view id looked up later, because findViewById results
        // are cast and used without null checks.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.home);
        } else {
            setContentView(R.layout.home_landscape);
        }

        // The AppManager singleton and its AppConfig are used by nearly every method below, so
        // they must be set before setButtonsAction, checkCertificateExpiration and the enrollment
        // logic run.
        _localBroadcastManager = LocalBroadcastManager.getInstance(this);
        _appManager = AppManager.getInstance(this);
        _appConfig = _appManager.getAppConfig();
        _deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // setButtonsAction has to come first: it assigns _selfServiceButton, which showButtons
        // later dereferences. hideButtons only hides the outer container and does not touch the
        // individual buttons.
        setButtonsAction();
        hideButtons();

        // Shows only a warning dialog and never blocks, so its place before the action bar setup
        // only decides when the dialog appears.
        checkCertificateExpiration();

        // Replaces the default title bar with the action_bar layout and the box background;
        // DataUtil.setEnterpriseLogoIfExists is called only after this custom view is in place.
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(R.layout.action_bar);
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.box));
        DataUtil.setEnterpriseLogoIfExists(this);

        // Enrolled as profile owner but no push token stored: forces a token refresh on a plain
        // background thread. The returned task is discarded, so nothing here stores the resulting
        // token.
        if (_appManager.isEnrollmentCompleted() && _appConfig.getFCMTokenFromFortPrefs().equals(AppManager.NO_PUSH_TOKEN)) {
            if(DataUtil.isProfileOwner(this)){
                new Thread() {
                    @Override
                    public void run() {
                        FirebaseInstallations.getInstance().getToken(true);
                    }
                }.start();
            }
        }

        // In work-profile-only mode this block is skipped, so none of QR enrollment, the check-in
        // toast or the token fetch happens there.
        if (!isOnlyWorkProfileCreationMode()){
            prepareQrEnrollment();
            Intent intent = getIntent();
            if (intent.hasExtra("checkIn")) {
                Toaster.toast(intent.getStringExtra("checkIn"), this);
            }

            // No token yet, with Play Services present (see isRegisteredOnFCM): fetches one
            // asynchronously. Only a successful task reaches the body, which stores the token and
            // then either starts QR enrollment or runs initUIComponents again. A failed task does
            // nothing at all. initUIComponents at the end of onCreate runs right away either way,
            // so it can run twice.
            if (!isRegisteredOnFCM()) {
                FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener(task -> {
                    // If getResult or getToken throws, the exception is only printed, nothing is
                    // stored, and control still goes on to the enrollment decision below.
                    String registrationId = "";
                    if (task.isSuccessful()) {
                        try {
                            registrationId = task.getResult().getToken();
                            _appConfig.setFCMTokenToFortPrefs(registrationId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //start enrollment
                        if (!_appManager.isEnrollmentCompleted() && !_qrEnrollmentUrl.equals("")) {
                            // Anonymous enrollment opens the web view with ade=true and keeps this
                            // activity in the back stack. Regular enrollment opens
                            // EnrollInitialScreen_v3 in a freshly cleared task.
                            if (_isAnonymousEnrollment) {
                                startAnonymousQrCodeEnrollment();
                            } else {
                                startRegularQrCodeEnrollment();
                            }
                        } else {
                            initUIComponents();
                        }
                    }
                });
            } else if (!_appManager.isEnrollmentCompleted() && !_qrEnrollmentUrl.equals("")) {
                // A token is already stored, so QR enrollment starts at once with no network round
                // trip.
                if (_isAnonymousEnrollment) {
                    startAnonymousQrCodeEnrollment();
                } else {
                    startRegularQrCodeEnrollment();
                }
            }
        }

        // Always runs here, so the view fields exist before the first onResume whatever happens to
        // the token request.
        initUIComponents();
        Logger.d(this, String.format("Device udid: %s", (null == _deviceId ? "not-available" : _deviceId)));

        // Registered last so that a broadcast can only reach updateButtonVisibility once
        // initUIComponents has bound the views that method changes.
        _localBroadcastManager.registerReceiver(mediaMessageReceiver, new IntentFilter("managed-media-refresh"));
    }

    /**
     * Does nothing until enrollment is complete. Days left is compared against fixed thresholds:
     * above 30 shows nothing; 15 to 30 shows the count and the expiration text; 1 to 14 adds the
     * contact-admin line after a line separator; 0 or less shows the expired message.
     */
    private void checkCertificateExpiration() {
        if (!_appManager.isEnrollmentCompleted()) return;
        long device_cert_expiration = DataUtil.getNumberOfDayUntilDeviceIdCertExpiration(this);
        // Example: 10 days gives "10 " + device_cert_expiration + line separator +
        // contact_your_admin. 20 days gives only "20 " + device_cert_expiration. -3 gives
        // device_cert_expired.
        if (device_cert_expiration <= 30) {
            String msg = "";
            if (device_cert_expiration <= 14 && device_cert_expiration > 0){
                msg = device_cert_expiration + " " + getResources().getString(R.string.device_cert_expiration) + System.getProperty("line.separator") + getResources().getString(R.string.contact_your_admin);
            }else if(device_cert_expiration <= 0){
                msg = getResources().getString(R.string.device_cert_expired);
            }else{
                msg = device_cert_expiration + " " + getResources().getString(R.string.device_cert_expiration);
            }

            new AlertDialog.Builder(this, R.style.CustomThemeDialog)
                    .setTitle(getResources().getString(R.string.warning))
                    .setMessage(msg)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * Hides only the container. The children keep their own visibility, so showing the container
     * again brings back whatever state they last had.
     */
    private void hideButtons() {
        View buttonsLayout = findViewById(R.id.buttonsLayout);
        buttonsLayout.setVisibility(View.GONE);
    }

    /**
     * Besides the container, it forces the self-service and basic-done buttons visible. It relies
     * on setButtonsAction and initUIComponents having assigned both fields.
     */
    private void showButtons() {
        View buttonsLayout = findViewById(R.id.buttonsLayout);
        buttonsLayout.setVisibility(View.VISIBLE);
        _selfServiceButton.setVisibility(View.VISIBLE);
        _doneBasicButton.setVisibility(View.VISIBLE);
    }

    /**
     * Binds each main-screen button and attaches its click handler. _createWorkProfileButton is
     * bound here and bound again to the same id in initUIComponents, so both refer to the same
     * view.
     */
    private void setButtonsAction() {
        _contactServerButton = (ImageButton) findViewById(R.id.contactServerBtn);
        _deviceInfoButton = (ImageButton) findViewById(R.id.deviceInformationBtn);
        _installedCertsButton = (ImageButton) findViewById(R.id.installedCertBtn);
        _mdmRightsButton = (ImageButton) findViewById(R.id.mdmRightsBtn);
        _privacyPolicyButton = (ImageButton) findViewById(R.id.privacyPolicyBtn);
        _reRegisterFcmButton = (ImageButton) findViewById(R.id.reRegisterFcmBtn);
        _viewProfilesButton = (ImageButton) findViewById(R.id.viewProfilesBtn);
        _selfServiceButton = (ImageButton) findViewById(R.id.doneBtn);
        _createWorkProfileButton = (ImageButton) findViewById(R.id.create_workspace);
        // Opens the work-profile confirmation, which createAndroidProfile skips for a device owner
        // above API 29.
        _createWorkProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAndroidProfile();
            }
        });

        // Manual sync. If the app is not checked in, its state is reset first, and the poll still
        // goes ahead afterwards. Without network only a toast is shown.
        _contactServerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.d(this, "Polling server...");
                if (!_appManager.isCheckedIn()) {
                    Toaster.toast(R.string.not_checked_id, getApplicationContext());
                    Logger.d(this, "Not checked in, reseting app to initial state just in case.");
                    _appManager.resetAppToInitialState(false, false, AppManager.CheckOutTopic.GENERAL_CHECKOUT);
                }
                try {
                    if (DataUtil.isNetworkAvailable(getApplicationContext())) {
                        // unblock timer for sync if it was blocked
                        CommandExecutorService._isCommandProcessingActive = false;
                        // The Handler is created inside the click handler on the UI thread, so
                        // handleMessage also runs there. That makes it the one place the worker's
                        // result can dismiss the dialog and show a toast. The worker passes a
                        // single boolean under the key "success".
                        final Handler handler = new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                boolean result = message.getData().getBoolean("success");
                                hideLoadingDialog();
                                if (result) {
                                    Toaster.toast(R.string.poll_server_success, Home.this);
                                } else {
                                    Toaster.toast(R.string.poll_server_error, Home.this);
                                }
                                return true;
                            }
                        });
                        showLoadingDialog(R.string.polling_server);
                        // poolServer runs off the UI thread. A Throwable from the call still sends
                        // false, so the loading dialog is always dismissed on that path.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _appManager.poolServer(new Callback() {
                                        @Override
                                        public void handleMessage(final Object value) {
                                            boolean success = (Boolean) value;
                                            sendMsg(success);
                                        }
                                    });
                                } catch (Throwable e) {
                                    sendMsg(false);
                                    Logger.e(this, "Thread  exception " + e);
                                }

                            }

                            // Builds a Message with the result in its Bundle and hands it to the
                            // UI-thread handler; it is the worker's only link back to the UI.
                            private void sendMsg(final boolean result) {
                                Message message = handler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("success", result);
                                message.setData(bundle);
                                handler.sendMessage(message);
                            }
                        }).start();
                        // Runs immediately after the worker starts and before the poll result
                        // arrives, so it reflects the state from before the poll.
                        updateButtonVisibility();
                    } else {
                        Toaster.toast(R.string.no_network_connection, getApplicationContext());
                    }
                } catch (Exception e) {
                    Logger.e(this, "Could not pool server. Cause: " + e.getMessage(), e);
                    Toaster.toast(R.string.poll_server_error, getApplicationContext());
                }
            }
        });
        // DataUtil.displayApiInfo receives the activity itself, not the application context, as
        // the Context it works with.
        _deviceInfoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DataUtil.displayApiInfo(Home.this);
            }
        });
        _installedCertsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), InstalledCertificatesScreen.class));
            }
        });
        _mdmRightsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AccessRights.displayAccessRightsInfo(Home.this);
            }
        });
        _privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An ACTION_VIEW intent on the policy page. Any exception from startActivity,
                // including the case where no browser is installed, falls into the toast.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL));
                try {
                    startActivity(browserIntent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "No Activity found to handle Intent", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Needs Play Services, else it only toasts. After confirmation and with network available,
        // a worker requests a forced token. On success it stores the token and checks in. A
        // successful check-in sets both the checked-in and re-register flags to true; a failed one
        // sets only the re-register flag to false.
        _reRegisterFcmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (DataUtil.isGooglePlayServicesAvailable(Home.this)) {
                    new AlertDialog.Builder(Home.this, R.style.CustomThemeDialog)
                            .setTitle(R.string.brarifen_notifications)
                            .setMessage(R.string.re_register_fcm_dialog)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    if (DataUtil.isNetworkAvailable(getApplicationContext())) {
                                        // The dialog is requested here and again at the top of the
                                        // worker; showLoadingDialog returns early when one is
                                        // already showing, so only one appears.
                                        showLoadingDialog(R.string.re_register_fcm);
                                        Thread background = new Thread() {
                                            public void run() {
                                                showLoadingDialog(R.string.re_register_fcm);
                                                try {
                                                    FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener(task -> {
                                                        if (task.isSuccessful()){
                                                            _appConfig.setFCMTokenToFortPrefs(task.getResult().getToken());
                                                            _appManager.checkIn(success -> {
                                                                if (success) {
                                                                    _appConfig.setIsCheckedIn(true);
                                                                    _appConfig.setReregisterFcm(true);
                                                                    Toaster.toast("CheckIn - successful", Home.this);
                                                                } else {
                                                                    Toaster.toast("CheckIn - failed!\n Please Re-register fcm again.", Home.this);
                                                                    _appConfig.setReregisterFcm(false);
                                                                }
                                                            });
                                                        }
                                                    });
                                                    // The loading dialog is dismissed after a fixed 5
                                                    // seconds, whether or not the token and check-in
                                                    // callbacks have finished. An interrupt cuts the
                                                    // wait short and the dialog is hidden sooner.
                                                    Thread.sleep(5000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                hideLoadingDialog();
                                            }
                                        };

                                        background.start();

                                    } else {
                                        Toaster.toast(R.string.connect_to_network_fcm, getApplicationContext());
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                // Declining only closes the dialog; no token is requested.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(R.drawable.icon)
                            .show();
                } else {
                    Toaster.toast("No Google Play Services!", Home.this);
                }
            }
        });
        // Opens the installed-profiles list, the same screen onViewProfilesPressed opens outside
        // work-profile-only mode.
        _viewProfilesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), InstalledProfilesScreen.class));
            }
        });
        // Builds the self-service address by cutting the server URL at the last "connect" and
        // appending "selfservice". Everything after that occurrence is dropped, so
        // ".../connect/v2" also becomes ".../selfservice". If "connect" is missing (-1) or sits at
        // index 0, the click does nothing.
        _selfServiceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String serverUrl = AppManager.getInstance(Home.this).getAppConfig().getServerUrl();
                int indexOfConnect = serverUrl.lastIndexOf("connect");
                if (indexOfConnect > 0) {
                    String link = serverUrl.substring(0, indexOfConnect);
                    link += "selfservice";
                    Intent instance = new Intent(Home.this, SelfServiceActivity.class);
                    instance.putExtra("selfServiceUrl", link);
                    try {
                        startActivity(instance);
                    } catch (Exception ignored) {
                        Toast.makeText(getApplicationContext(), "No Activity found to handle Intent", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Grants the app its own permissions first, then opens the enrollment web view with the stored
     * URL. No task flags are set, so Home stays beneath it.
     */
    private void startAnonymousQrCodeEnrollment(){
        BrariFenDeviceAdminReceiver.checkAndGrantPermissionsToSelf(this);
        Intent intent = new Intent(this, EnrollmentWebView.class);
        intent.putExtra("enrollment_url", _qrEnrollmentUrl);
        intent.putExtra("ade", true);
        startActivity(intent);
    }

    /**
     * Same permission step as the anonymous path, but the new, cleared task leaves no Home to
     * return to via Back.
     */
    private void startRegularQrCodeEnrollment(){
        BrariFenDeviceAdminReceiver.checkAndGrantPermissionsToSelf(this);
        Intent intent = new Intent(this, EnrollInitialScreen_v3.class);
        intent.putExtra("enrollment_url", _qrEnrollmentUrl);
        intent.putExtra("ade", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Before enrollment, it loads the QR URL and anonymity flag and applies the enrollment lock.
     * Lock task starts only if the package is permitted, and a lock left over from earlier is
     * stopped when the lock flag is off. Any lock-task exception is only printed. After
     * enrollment, a profile owner clears the stored QR URL, so the onResume licence branch, which
     * requires an empty URL, can run.
     */
    private void prepareQrEnrollment() {
        if (!_appManager.isEnrollmentCompleted()) {
            _qrEnrollmentUrl = _appConfig.getQrCodeEnrollmentUrl();
            _isAnonymousEnrollment = _appConfig.getAnonymousEnrollment();
            boolean enrollmentLock = _appConfig.getEnrollmentLock();
            try {
                if (enrollmentLock) {
                    DevicePolicyManager myDevicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
                    if (myDevicePolicyManager.isLockTaskPermitted(this.getPackageName())) {
                        startLockTask();
                    }
                } else if (DeviceInfoUtil.isAppInLockTaskMode(this)) {
                    stopLockTask();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (DataUtil.isProfileOwner(this)) {
            _appConfig.setQrCodeEnrollmentUrl("");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // refreshRemoveAndroidAccountItems must follow refreshAddAndroidAccountItems, because it
        // numbers its keys from the add map's size.
        if (!isOnlyWorkProfileCreationMode()) {
            handleWorkProfileMenuItemVisibility(menu);
            refreshAddAndroidAccountItems();
            refreshRemoveAndroidAccountItems();
            // Account menu items use ids 0 to n-1, where n is the combined size of both maps.
            // The items of the previous preparation, ids 0 up however many there were, are
            // removed first, so they are not added twice. Example: 2 add entries and 1 remove
            // entry give ids 0 and 1 for "add" and id 2 for "remove".
            for (int i = 0; menu.findItem(i) != null; i++) {
                menu.removeItem(i);
            }
            // Because the keys are consecutive across both maps, each id in the range is in
            // exactly one of them. Unlike the add entries, the remove entries are not lower-cased.
            for (int i = 0; i < _menuAddAndroidAccounts.size() + _menuRemoveAndroidAccounts.size(); i++) {
                if (_menuAddAndroidAccounts.containsKey(i)) {
                    menu.add(0, i, 0, getResources().getString(R.string.add) + " \"" + _menuAddAndroidAccounts.get(i).getName().toLowerCase() + "\" " + getResources().getString(R.string.account));
                } else if (_menuRemoveAndroidAccounts.containsKey(i)) {
                    menu.add(0, i, 0, getResources().getString(R.string.remove) + " \"" + _menuRemoveAndroidAccounts.get(i).getName().toLowerCase() + "\" " + getResources().getString(R.string.account));
                }
            }
        }else{
            // In work-profile-only mode only sync_now is hidden; account items are neither rebuilt
            // nor removed.
            hideMenuItems(menu);
        }
        return true;
    }

    /**
     * Assumes sync_now exists in the inflated menu; findItem would otherwise return null.
     */
    private void hideMenuItems(Menu menu){
        menu.findItem(R.id.sync_now).setVisible(false);
    }

    /**
     * Collects, across every profile, the account-type policies with no stored account name yet,
     * numbering them 0, 1, 2 in profile and policy order. The cast relies on the type string
     * "com.brarifen.android-account" always marking an AndroidAccountPolicy.
     */
    private void refreshAddAndroidAccountItems() {
        _menuAddAndroidAccounts.clear();
        int key = 0;
        ConfigProfileManager cfgProfileManager = ConfigProfileManager.getInstance(this);
        for (String id : cfgProfileManager.getProfileIds()) {
            List<Policy> policies = cfgProfileManager.getConfigProfile(id).getAllPolicies();
            for (int i = 0; i < policies.size(); i++) {
                if (policies.get(i).getType().equals("com.brarifen.android-account") && _appManager.getAppConfig().getAndroidAccount(policies.get(i).getIdentifier()) == null) {
                    _menuAddAndroidAccounts.put(key, (AndroidAccountPolicy) policies.get(i));
                    key++;
                }
            }
        }
    }

    /**
     * Mirrors the add scan but keeps only policies that already have a stored account. Example:
     * policies A (unstored), B (stored), C (unstored) give add {0:A, 1:C} and remove {2:B}.
     */
    private void refreshRemoveAndroidAccountItems() {
        _menuRemoveAndroidAccounts.clear();
        int key = _menuAddAndroidAccounts.size();
        ConfigProfileManager cfgProfileManager = ConfigProfileManager.getInstance(this);
        for (String id : cfgProfileManager.getProfileIds()) {
            List<Policy> policies = cfgProfileManager.getConfigProfile(id).getAllPolicies();
            for (int i = 0; i < policies.size(); i++) {
                if (policies.get(i).getType().equals("com.brarifen.android-account") && _appManager.getAppConfig().getAndroidAccount(policies.get(i).getIdentifier()) != null) {
                    _menuRemoveAndroidAccounts.put(key, (AndroidAccountPolicy) policies.get(i));
                    key++;
                }
            }
        }
    }

    /**
     * The base menu is always inflated. The home menu is added only while the app is in lock-task
     * mode and not yet enrolled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        if (DeviceInfoUtil.isAppInLockTaskMode(this) && !_appManager.isEnrollmentCompleted()) {
            getMenuInflater().inflate(R.menu.home, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Restarts Home in a cleared task. The method does not return here, so the item id still
        // goes through the checks below.
        if (item.getItemId() == R.id.action_home) {
            Intent restartHome = new Intent(this, Home.class);
            restartHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(restartHome);
        }
        // Any id below the combined map size counts as an account item; if it is not in the add
        // map it is read from the remove map.
        if (item.getItemId() < _menuAddAndroidAccounts.size() + _menuRemoveAndroidAccounts.size()) {
            if (_menuAddAndroidAccounts.containsKey(item.getItemId()))
                addAccountCheck(_menuAddAndroidAccounts.get(item.getItemId()));
            else
                removeAccountCheck(_menuRemoveAndroidAccounts.get(item.getItemId()));
            return true;
        }
        int itemId = item.getItemId();
        if (itemId == R.id.sync_now) {
            // Reuses the sync button's handler, with its network check and loading dialog, rather
            // than duplicating them.
            _contactServerButton.performClick();
            return true;
        }
        if (itemId == R.id.legacy_enrollment) {
            Intent enrollmentIntent = new Intent(this, EnrollInitialScreen.class);
            startActivity(enrollmentIntent);
            return true;
        }
        if (itemId == R.id.create_work_profile) {
            createAndroidProfile();
            return true;
        }
        // Both Knox items go through onInstallKnoxPressed, which decides from
        // isKnoxActivationStep2 whether to activate the licence or create the container.
        if (itemId == R.id.install_knox_licence || itemId == R.id.install_knox_container) {
            onInstallKnoxPressed();
            return true;
        }
        return false;
    }

    /**
     * With a secure lock screen, the user first confirms the device credential. The result comes
     * back as REQUEST_PASSCODE_ADDACCOUNT and onActivityResult calls addAccount(_currentAcc),
     * which is why the policy is stored in a field. Without a secure lock the account is added at
     * once.
     */
    public void addAccountCheck(AndroidAccountPolicy ap) {
        _currentAcc = ap;
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (km.isKeyguardSecure()) {
            Intent authIntent = km.createConfirmDeviceCredentialIntent(getString(R.string.enter_passcode), getString(R.string.enter_passcode));
            startActivityForResult(authIntent, REQUEST_PASSCODE_ADDACCOUNT);
        } else {
            addAccount(ap);
        }
    }

    /**
     * Same gate as addAccountCheck. The confirmed result, REQUEST_PASSCODE_REMOVEACCOUNT,
     * continues with removeAccount(_currentAcc), and a cancel shows the removal-failed toast.
     */
    public void removeAccountCheck(AndroidAccountPolicy ap) {
        _currentAcc = ap;
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (km.isKeyguardSecure()) {
            Intent authIntent = km.createConfirmDeviceCredentialIntent(getString(R.string.enter_passcode), getString(R.string.enter_passcode));
            startActivityForResult(authIntent, REQUEST_PASSCODE_REMOVEACCOUNT);
        } else {
            removeAccount(ap);
        }
    }

    public void addAccount(AndroidAccountPolicy ap) {
        AccountManager manager = AccountManager.get(this);
        Bundle options = new Bundle();
        _currentAcc = ap;
        if (ap.getAccountType().equals("domain_restricted"))
            options.putString("authAccount", "@" + ap.getData());
        else if (ap.getAccountType().equals("user_restricted"))
            options.putString("authAccount", ap.getData());
        manager.addAccount("com.google", null, null, options, this, accountAdded, null);
    }

    /**
     * Finds the device account whose name matches the one stored for this policy. If nothing is
     * stored, no account matches and nothing happens, not even a toast. Below API P, removal and
     * clearing the stored mapping run on a worker thread and results come back through
     * runOnUiThread. From P on, AccountManager.removeAccount is used and accountRemoved finishes
     * the job.
     */
    public void removeAccount(final AndroidAccountPolicy policy) {
        Logger.d(this, "Removing account!");
        AccountManager manager = AccountManager.get(this);
        String accName = _appManager.getAppConfig().getAndroidAccount(policy.getIdentifier());
        Account[] accountList = manager.getAccounts();
        for (final Account acc : accountList) {
            if (acc.name.equals(accName)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    final Home ctx = this;
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AndroidAccountPolicy.removePlayAccount(acc, ctx, true);
                                _appManager.getAppConfig().removeAndroidAccount(policy.getIdentifier());
                                ctx.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toaster.toast(R.string.account_successful_remove, ctx);
                                    }
                                });
                            }
                            catch (Exception e) {
                                ctx.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toaster.toast(R.string.error_remove_failed, ctx);
                                    }
                                });
                            }
                        }
                    });
                    t.start();
                } else {
                    removeAcc = policy;
                    manager.removeAccount(acc, this, accountRemoved, null);
                }
            }
        }
    }

    /**
     * Removes every device account with this exact name. removePlayAccount gets true when exactly
     * one com.google account exists and false otherwise.
     */
    public void removeAccountByEmail(String email) {
        getDevicePolicyManager(getApplicationContext());
        getComponentName(getApplicationContext());
        AccountManager manager = AccountManager.get(this);
        Account[] accountList = (manager.getAccountsByType("com.google"));
        if (accountList.length == 1) {
            accountList = manager.getAccounts();
            for (Account acc : accountList) {
                if (acc.name.equals(email)) {
                    AndroidAccountPolicy.removePlayAccount(acc, this, true);
                }
            }
        } else {
            accountList = manager.getAccounts();
            for (Account acc : accountList) {
                if (acc.name.equals(email)) {
                    AndroidAccountPolicy.removePlayAccount(acc, this, false);
                }
            }
        }
    }

    /**
     * Clears the stored mapping only when the result's "booleanResult" is true. A false result
     * clears nothing and shows no toast. An exception, such as a cancelled operation, shows the
     * removal-failed toast.
     */
    AccountManagerCallback accountRemoved = new AccountManagerCallback() {
        public void run(AccountManagerFuture future) {
            try {
                if (((Bundle) future.getResult()).getBoolean("booleanResult", false)) {
                    _appManager.getAppConfig().removeAndroidAccount(removeAcc.getIdentifier());
                    Toaster.toast(R.string.account_successful_remove, Home.this);
                }
            } catch (Exception e) {
                Log.d("AddAcc", "Error:" + e.getMessage());
                Toaster.toast(R.string.error_remove_failed, Home.this);
            }
        }
    };

    AccountManagerCallback<Bundle> accountAdded = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                String id = future.getResult().getString("authAccount");
                Logger.d(Home.this, "Created account:" + id);
                Boolean exists = false;
                for (Map.Entry<Integer, AndroidAccountPolicy> entry : _menuRemoveAndroidAccounts.entrySet()) {
                    AndroidAccountPolicy ap = entry.getValue();
                    if (_appManager.getAppConfig().getAndroidAccount(ap.getIdentifier()).equals(id))
                        exists = true;
                }
                if (!exists) {
                    if (_currentAcc.getAccountType().equals("domain_restricted")) {
                        if (!id.endsWith("@" + _currentAcc.getData())) {
                            removeAccountByEmail(id);
                            Toaster.toast(R.string.account_unsuccessful_add, Home.this);
                            return;
                        }
                    }
                    if (_currentAcc.getAccountType().equals("user_restricted")) {
                        if (!id.equals(_currentAcc.getData())) {
                            removeAccountByEmail(id);
                            Toaster.toast(R.string.account_unsuccessful_add, Home.this);
                            return;
                        }
                    }
                    _appManager.getAppConfig().setAndroidAccount(_currentAcc.getIdentifier(), id);
                    Toaster.toast(R.string.account_successful_add, Home.this);
                } else
                    Toaster.toast(R.string.account_unsuccessful_add, Home.this);
            } catch (Exception e) {
                Logger.d(Home.this, "Error adding account.");
                Toaster.toast(R.string.error_remove_failed, Home.this);
            }
        }
    };

    /**
     * Re-evaluated on every return to the screen. Several branches end in return, which cuts the
     * chain short, and later steps are reached only once earlier ones are satisfied.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs before any other check so that a required but disabled location service can lock
        // the screen first.
        checkLocationService();
        if (isOnlyWorkProfileCreationMode()){
            _infoTextView.setText(R.string.android_enterprise_info_text);
            _infoTextView.setVisibility(View.VISIBLE);
            _createWorkProfileButton.setVisibility(View.VISIBLE);
            // Launched with is_setup_wizard in work-profile-only mode: device provisioning starts
            // straight away.
            if (getIntent().hasExtra("is_setup_wizard")) {
                launchProvisionManagedDevice();
            }
        } else {
            _createWorkProfileButton.setVisibility(View.INVISIBLE);
            removeNotifications();
            alertDialogShow();
            updateButtonVisibility();

            // First pass: a non-cancelable welcome dialog is shown and onResume returns. Its
            // button calls onResume again, and that second pass finds welcomeDialog set and opens
            // provisioning (setup wizard) or device-admin activation.
            if (!isAdminStatusActive(this)) {
                if (welcomeDialog == null) {
                    welcomeDialog = new AlertDialog.Builder(this, R.style.CustomThemeDialog)
                            .setTitle(R.string.brarifen_welcome)
                            .setMessage(getString(R.string.welcome_message))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    onResume();
                                }
                            })
                            .setIcon(R.drawable.icon).show();
                    return;
                } else {
                    if (getIntent().hasExtra("is_setup_wizard")) {
                        launchProvisionManagedDevice();
                    } else {
                        launchDeviceAdminSettings();
                    }
                    return;
                }
            } else {
                // With admin active, the app's own package is passed to
                // DataUtil.appToForceStopBlackList.
                DataUtil.appToForceStopBlackList(this, "com.brarifen.fort");
            }

            // A pending passcode update starts safe kiosk mode and opens the instructions screen,
            // then stops here. Otherwise kiosk mode is stopped and checks continue.
            if (!PasswordUpdateRequired.isPasscodeUpdateNeeded(this)) {
                ClearPasswordCommand.stopSafeKioskMode(this);
            } else {
                ClearPasswordCommand.startSafeKioskMode(this);
                launchPasswordInstructions();
                return;
            }
            // No push token yet while Play Services are available: only the enrollment-ready text
            // is shown, with the Android id and a "-WP" suffix on a personal work profile, and
            // both the enrollment and basic-done buttons are hidden.
            if ( _appConfig.getFCMTokenFromFortPrefs().equals(AppManager.NO_PUSH_TOKEN) && DataUtil.isGooglePlayServicesAvailable(this)) {
                if (DataUtil.isPersonalWorkProfile(this)) {
                    String text = getResources().getString(R.string.enrollment_ready) + System.getProperty("line.separator") +
                            "AndroidID: " + DeviceInfoUtil.getDeviceId(this) + "-WP";
                    _infoTextView.setText(text);
                } else {
                    _infoTextView.setText(R.string.enrollment_ready);
                }
                _enrollmentButton.setVisibility(View.INVISIBLE);
                _doneBasicButton.setVisibility(View.INVISIBLE);

            } else if (!_appManager.isEnrollmentCompleted()) {
                enableEnrollment();
                hideButtons();
            } else {
                disableEnrollment();
                showButtons();
            }

            final AppConfig appConfig = _appManager.getAppConfig();
            // Waiting for a licence activation started less than 20 s ago. Every 250 ms it checks
            // whether the licence is unlocked or a licence change newer than safeTimestamp was
            // recorded; either case sets safeTimestamp to 0, and the next pass leaves the loop. If
            // neither happens, the loop ends by itself after about 80 passes, when 20 s have
            // passed.
            if (System.currentTimeMillis() - safeTimestamp < 20000) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Logger.d(this, "Waiting for licence activation...");
                        if (DataUtil.isSamsungSafeUnlocked(Home.this)) {
                            safeTimestamp = 0; // to stop showing loading dialog
                        } else if (appConfig.getLastLicenceChangeTimestamp() > safeTimestamp) {
                            safeTimestamp = 0; // to stop showing loading dialog
                        }
                        onResume(); // recall self after short delay
                    }
                }, 250);
                return;
            }

            // Reached only after the wait has ended, so a dialog opened for the activation is
            // dismissed here.
            hideLoadingDialog();

            String lastLicenceStatus = appConfig.getSafeLicenceStatus();

            // When the licence API is present, an activation is attempted unless the API is
            // unlocked and the stored status equals ACTIVATED's description. An unlocked API with
            // any other status still goes on to activate.
            if (DataUtil.isSamsungSafePresent()) {
                if (DataUtil.isSamsungSafeUnlocked(this)) {
                    // unlocked, nothing to do
                    if (LicenceStatus.ACTIVATED.getDescription().equals(lastLicenceStatus)) {
                        return;
                    } else {
                        Logger.d(this, "Licence status: " + lastLicenceStatus);
                    }
                }

                // Activation is attempted only when no QR enrollment URL is stored.
                if(_appConfig.getQrCodeEnrollmentUrl().equals("")) {
                    Logger.d(this, "Samsung SAFE API is present and locked, need to unlock it first");

                    try {
                        KnoxService knoxService = KnoxService.getInstance(this);
                        // Stamped before activation starts, so the delayed onResume below falls
                        // into the 20-second wait loop.
                        safeTimestamp = System.currentTimeMillis();
                        // Without network only a toast is shown; the activation call is still
                        // made.
                        if (!DataUtil.isNetworkAvailable(this)) {
                            Toaster.toast(R.string.no_network_connection, this);
                        }
                        showLoadingDialog(R.string.safe_waiting);

                        // alternate between the two licence activation methods
                        if (_klmActivationApi) {
                            knoxService.activateSafeLicence(appConfig);
                            _klmActivationApi = false;
                        } else {
                            knoxService.activateSafeLegacyLicence();
                            _klmActivationApi = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Re-enters onResume after 1 s. By then safeTimestamp is fresh and the 250 ms
                    // polling loop takes over.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            onResume(); // recall self after short delay
                        }
                    }, 1000);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; LocalBroadcastManager.getInstance returns the same
        // per-process manager.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaMessageReceiver);
        super.onDestroy();
    }

    /**
     * Shows the "alert" extra of the launch intent. The extra is never removed here, so each
     * onResume with the same intent shows it again.
     */
    private void alertDialogShow() {
        final Intent intent = getIntent();
        if (intent.hasExtra("alert")) {
            String text = intent.getStringExtra("alert");
            new AlertDialog.Builder(this, R.style.CustomThemeDialog)
                    .setTitle(R.string.brarifen_notifications)
                    .setMessage(text)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    })
                    .setIcon(R.drawable.icon)
                    .show();
        }
    }

    /**
     * Binds the views used by the enrollment and button-state methods. For a default language of
     * "hr" it swaps in localized button images, then sets the version label (with " (debug)" in
     * debug mode) and, when configured, reveals the debug button.
     */
    private void initUIComponents() {
        _infoTextView = (TextView) findViewById(R.id.info_text);
        _enrollmentButton = (ImageButton) findViewById(R.id.btn_do_enrollment);
        _doneBasicButton = (ImageButton) findViewById(R.id.doneBtnBasic);
        _versionLabel = (TextView) findViewById(R.id.verison_label);
        _createWorkProfileButton = (ImageButton) findViewById(R.id.create_workspace);
        if (Locale.getDefault().getLanguage().equals("hr")) {
            Drawable drawableDone = ContextCompat.getDrawable(getApplicationContext(), R.drawable.zavrsi);
            Drawable drawableActivate = ContextCompat.getDrawable(getApplicationContext(), R.drawable.prijavi);
            Drawable drawableWorkspace = ContextCompat.getDrawable(getApplicationContext(), R.drawable.kreiraj_obrisi_wp);
            _doneBasicButton.setBackground(drawableDone);
            _enrollmentButton.setBackground(drawableActivate);
            _createWorkProfileButton.setBackground(drawableWorkspace);

        }
        // Example: version name 2.1 in debug mode gives "version: 2.1 (debug)".
        String vlText = "version: " + _appManager.getAppVersionName();

        if (_appConfig.getDebugMode()) {
            vlText += " (debug)";
        }

        _versionLabel.setText(vlText);

        if (_appConfig.getDebugButtonsVisibility()) {
            Button debugBtns = (Button) findViewById(R.id.debug_button);
            debugBtns.setVisibility(View.VISIBLE);
        }

        updateButtonVisibility();
    }

    /**
     * Toggles the debug menu between VISIBLE and GONE. Its public void (View) signature is the
     * form an XML android:onClick handler requires.
     */
    public void onDebugButtonClick(View view) {
        LinearLayout linear = (LinearLayout) Home.this.findViewById(R.id.debug_btn_menu);
        if (linear.getVisibility() != View.VISIBLE) {
            linear.setVisibility(View.VISIBLE);
        } else {
            linear.setVisibility(View.GONE);
        }
    }

    /**
     * Enrolled, or not yet registered for push: enrollment is hidden and the organization-change
     * notification removed. Otherwise the VPN button is hidden and enrollment offered. A
     * checked-in app then overrides this with the main buttons and hides the info text.
     */
    private void updateButtonVisibility() {
        Button openVpnBtn = (Button) Home.this.findViewById(R.id.btn_openvpn);

        if (_appManager.isEnrollmentCompleted() || !isRegisteredOnFCM()) {
            disableEnrollment();
            OrganizationChangeCommand.removeOrganizationChangeNotification(this);
        } else {
            openVpnBtn.setVisibility(View.INVISIBLE);
            enableEnrollment();
        }

        if (_appManager.isCheckedIn()) {
            disableEnrollment();
            _infoTextView.setText(R.string.check_in);
            _infoTextView.setVisibility(View.GONE);
            showButtons();
            try {
                // The VPN button is visible only for a non-empty saved list. A null list leaves
                // its visibility unchanged, and any lookup or cast exception is only printed.
                ArrayList vpnPolicyArrayList = (ArrayList) _appManager.getAppConfig().getSavedOpenVpnList().get("openVpnList");
                if (vpnPolicyArrayList != null) {
                    if (vpnPolicyArrayList.size() > 0) {
                        openVpnBtn.setVisibility(View.VISIBLE);
                    } else {
                        openVpnBtn.setVisibility(View.INVISIBLE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            AppConfig _appConfig = _appManager.getAppConfig();
            // The Knox readiness flag is kept only while Knox is present and supported, the flag
            // is set, and no container exists; in every other case it is cleared.
            if (DataUtil.isKnoxPresentAndSupported() && _appConfig.isKnoxReadyForActivation() && !KnoxService.getInstance(this).containerExists()) {
                openVpnBtn.getVisibility();
            } else {
                _appConfig.setKnoxreadyForActivation(false);
            }
        }
    }

    /**
     * Puts the button above the view with buttonID. RelativeLayout params only apply if the
     * button's parent is a RelativeLayout.
     */
    private void setButtonPosition(Button button, int buttonID) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, buttonID);
        button.setLayoutParams(params);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Shows nothing new while a dialog is up, so a second request with a different message keeps
     * the first message.
     */
    private void showLoadingDialog(int loadingMsgId) {
        if (isLoadingDialogShowing()) {
            return;
        }
        _loadingDialog = LoadingDialog.show(this, getResources().getString(loadingMsgId));
    }

    private void hideLoadingDialog() {
        if (isLoadingDialogShowing()) {
            _loadingDialog.dismiss();
        }
    }

    /**
     * The null check covers the time before any dialog has been shown.
     */
    protected boolean isLoadingDialogShowing() {
        return _loadingDialog != null && _loadingDialog.isShowing();
    }

    private void launchPasswordInstructions() {
        Intent intent = new Intent(this, PasswordUpdateRequired.class);
        startActivity(intent);
    }

    /**
     * Hides the enrollment button while keeping its space, and shows the done button in its place.
     */
    private void disableEnrollment() {
        _enrollmentButton.setVisibility(View.INVISIBLE);
        _doneBasicButton.setVisibility(View.VISIBLE);
    }

    public void onMediaBtnPressed(View v) {

        Intent intent = new Intent(this, ManagedMediaList.class);
        startActivity(intent);
    }

    public void onOpenVpnBtnPressed(View v) {
        Intent intent = new Intent(this, OpenVpnConfigList.class);
        startActivity(intent);
    }

    /**
     * Grants requested permissions to the app before enrollment starts, then opens
     * EnrollInitialScreen_v3 with no task flags, unlike the QR path.
     */
    public void onEnrollmentBtnPressed(View v) {
        BrariFenDeviceAdminReceiver.autoGrantRequestedPermissionsToSelf(this);

        Intent intent = new Intent(this, EnrollInitialScreen_v3.class);
        startActivity(intent);
    }

    /**
     * Without Play Services this always returns true, so having no push token never blocks the
     * enrollment buttons. Otherwise it returns false only when the stored token equals
     * NO_PUSH_TOKEN.
     */
    private boolean isRegisteredOnFCM() {
        if (!DataUtil.isGooglePlayServicesAvailable(this)) return true;

        String registrationId = _appManager.getAppConfig().getFCMTokenFromFortPrefs();
        if (registrationId.equals(AppManager.NO_PUSH_TOKEN)) {
            return false;
        }
        return true;
    }

    /**
     * Emails the device id and push token. A null or empty token prints "-unavailable-". The
     * recipient list is empty, so the mail app opens with no addressee.
     */
    public void onSendEmailPressed(View v) {
        _registrationId = _appConfig.getFCMTokenFromFortPrefs();
        StringBuilder sb = new StringBuilder();
        sb.append("UDID:\n");
        sb.append(_deviceId);
        sb.append("\n\nRegistration ID:\n");
        sb.append((_registrationId == null || _registrationId.equals("") ? "-unavailable-" : _registrationId));
        List<String> recipients = new ArrayList<String>();
        sendEmail("Google Cloud Messaging details", sb.toString(), recipients);
    }

    /**
     * Returns RESULT_OK to any caller that started Home for a result, and closes the screen.
     */
    public void onDonePressed(View v) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Two steps. Step 1 marks activation in progress and activates the licence with the stored
     * key. Once the step-2 flag is set, the same action shows a size warning, and Install clears
     * the in-progress flag and creates the container.
     */
    public void onInstallKnoxPressed() {
        final AppConfig appConfig = _appManager.getAppConfig();
        final KnoxService knoxService = KnoxService.getInstance(this);
        if (appConfig.isKnoxActivationStep2()) { // show alert dialog and activate knox api container
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomThemeDialog);
            builder.setMessage(R.string.large_install_warning);
            builder.setTitle(R.string.large_install_title);
            builder.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    appConfig.setKnoxActivationInProgress(false);
                    try {
                        knoxService.createContainer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            appConfig.setKnoxActivationInProgress(true);
            String key = appConfig.getKnoxApiKey();
            Logger.d(this, "Trying to activate knox licence");
            knoxService.activateKnoxLicence(key);
        }
    }

    /**
     * The toast appears right after the call returns, whatever the outcome of sending the logs.
     */
    public void sendLogsToServer(View v) {
        LogCollector.sendLogsToServer();
        Toaster.toast("Logs are sent to server", this);
    }

    /**
     * In work-profile-only mode this button creates a work profile instead of listing profiles.
     */
    public void onViewProfilesPressed(View v) {
        if (isOnlyWorkProfileCreationMode()) {
            createAndroidProfile();
        } else {
            Intent intent = new Intent(this, InstalledProfilesScreen.class);
            startActivity(intent);
        }
    }

    /**
     * Opens the system screen for activating this app's device-admin receiver. The result,
     * ADMIN_ACTIVATION_REQUEST, starts the permission requests on API 23 and above.
     */
    private void launchDeviceAdminSettings() {
        ComponentName mDeviceAdminReceiver = new ComponentName(this, BrariFenDeviceAdminReceiver.class);
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminReceiver);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "This is the explanation of the admin policy");
        startActivityForResult(intent, ADMIN_ACTIVATION_REQUEST);
    }

    /**
     * Requests full device provisioning with this app's receiver as admin and encryption skipped.
     * Whatever the result, onActivityResult passes it to the caller and finishes Home.
     */
    private void launchProvisionManagedDevice() {
        ComponentName deviceAdmin = new ComponentName(this, BrariFenDeviceAdminReceiver.class);
        Intent managedDeviceIntent;
        managedDeviceIntent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE);
        managedDeviceIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, true);
        managedDeviceIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, deviceAdmin);
        startActivityForResult(managedDeviceIntent, REQUEST_PROVISION_DEVICE_OWNER);
    }

    /**
     * Offered after a work profile is provisioned on a device this app does not own. Only when the
     * device is neither owned nor enrolled does Yes act: with admin still active it asks, by
     * toast, for admin to be removed first, otherwise it opens the uninstall screen for this
     * package.
     */
    private void deleteFortDialog() {
        new AlertDialog.Builder(this, R.style.CustomThemeDialog)
                .setTitle(R.string.delete_application)
                .setMessage(R.string.delete_fort_msg)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!DataUtil.isDeviceOwner(getApplicationContext()) && !_appManager.isEnrollmentCompleted()) {
                            if (isAdminStatusActive(getApplicationContext())) {
                                Toaster.longToast(getApplicationContext(), R.string.delete_fort_admin_msg);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_DELETE);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(android.net.Uri.parse("package:" + Home.this.getPackageName()));
                                startActivity(intent);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(R.drawable.icon).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ADMIN_ACTIVATION_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.i(this, "Administration enabled!");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPerms();
                    requestWriteSettingsPerms();
                }
            } else {
                Toaster.toast("Administration enable FAILED!", this);
                Logger.i(this, "Administration enable FAILED!");
            }
        }

        // Provisioning ends this screen whatever the result, and the result code is passed on
        // unchanged.
        if (requestCode == REQUEST_PROVISION_DEVICE_OWNER) {
            Logger.i(this, "Provisioning result: " + resultCode);
            setResult(resultCode);
            finish();
        }

        // Re-opens the write-settings screen for as long as permission is not granted, so backing
        // out of it brings it straight back.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION && !Settings.System.canWrite(this)) {
            requestWriteSettingsPerms();
        }

        if (requestCode == REQUEST_PASSCODE_ADDACCOUNT) {
            if (resultCode == RESULT_OK) {
                addAccount(_currentAcc);
            } else {
                Toaster.toast(R.string.account_unsuccessful_add, Home.this);
            }
        }

        if (requestCode == REQUEST_PASSCODE_REMOVEACCOUNT) {
            if (resultCode == RESULT_OK) {
                removeAccount(_currentAcc);
            } else {
                Toaster.toast(R.string.error_remove_failed, Home.this);
            }
        }
        // Only a successful managed-profile provisioning on a device this app does not own leads
        // to the delete offer.
        if (requestCode == REQUEST_PROVISION_MANAGED_PROFILE) {
            if (resultCode == RESULT_OK) {
                if (!DataUtil.isDeviceOwner(this)) {
                    deleteFortDialog();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing once permission is held. Otherwise it opens the per-package write-settings
     * screen, and the result comes back under REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPerms() {
        if (!Settings.System.canWrite(this)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
        }
    }

    //Android 6:
    private void requestPerms() {
        List<String> list = BrariFenDeviceAdminReceiver.getRuntimePermissions(this.getPackageManager(), this.getPackageName());
        BrariFenDeviceAdminReceiver.getRuntimePermissions(this.getPackageManager(), this.getPackageName());
        int i = 0;

        // Copies the list into an array in list order for requestPermissions. Request code 0 is
        // not checked in onRequestPermissionsResult, which handles any code.
        String[] str = new String[list.size()];
        for (String s : list) {
            str[i] = s;
            i++;
        }
        requestPermissions(str, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array, as after an interrupted request or for an empty list, is a
        // cancellation. A denial asks for the whole list again, unless the user chose not to be
        // asked again.
        boolean requestAgain = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED && shouldShowRequestPermissionRationale(permissions[i]))
                requestAgain = true;
        }
        if (requestAgain)
            requestPerms();
    }

    /**
     * True only while this app's receiver is an active device admin.
     */
    private boolean isAdminStatusActive(Context context) {
        DevicePolicyManager mDPM = getDevicePolicyManager(context);
        return mDPM.isAdminActive(getComponentName(context));
    }

    /**
     * ACTION_SENDTO with a mailto URI means only email apps match. The chooser runs in a new task,
     * and a missing email app returns false after a toast.
     */
    private boolean sendEmail(String subject, String body, List<String> recipients) {
        Uri uri = generateRecepientsUri(recipients);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            Intent clientIntent = Intent.createChooser(intent, "Send Email");
            clientIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(clientIntent);

        } catch (ActivityNotFoundException ex) {
            Toaster.toast("No e-mail app found", this);
            return false;
        }

        return true;
    }

    /**
     * Joins recipients with commas into the mailto body. Example: ["a@x", "b@x"] gives "a@x,b@x";
     * an empty list gives an empty recipient part.
     */
    private static Uri generateRecepientsUri(List<String> recipients) {
        StringBuilder builder = new StringBuilder();
        for (String recipient : recipients) {
            if (recipients.indexOf(recipient) > 0) builder.append(",");
            builder.append(recipient);
        }

        return Uri.fromParts("mailto", builder.toString(), null);
    }

    private ComponentName getComponentName(Context context) {
        return new ComponentName(context, BrariFenDeviceAdminReceiver.class);
    }

    private DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Shows the enrollment prompt and button and refreshes the menu through invalidateOptionsMenu,
     * which runs onPrepareOptionsMenu again. In work-profile-only mode it only hides the
     * enrollment button.
     */
    private void enableEnrollment() {
        if (!isOnlyWorkProfileCreationMode()) {
            _infoTextView.setText(getString(R.string.enroll_ready_press_enrollment));
            _enrollmentButton.setVisibility(View.VISIBLE);
            _doneBasicButton.setVisibility(View.GONE);
            invalidateOptionsMenu();
        }
        else{
            _enrollmentButton.setVisibility(View.INVISIBLE);
        }
    }

    // debug method for testing knox container
    public void debugTestKnox(View v) {
        // Index 0 creates a container and reports the boolean, which stays false if creation
        // throws. Index 1 removes, and indexes 2 and 3 lock and unlock and show their results.
        // Index 4 only closes, because the dialog is already dismissed before the switch.
        final KnoxService ks = KnoxService.getInstance(v.getContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose command");
        String[] items = {"Test ADD container", "Test REMOVE container", "Test LOCK container", "Test UNLOCK container", "Close dialog"};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        boolean result = false;
                        try {
                            result = ks.createContainer();
                        } catch (Exception e) {
                            Logger.e(this, "Failed to create container, cause: " + e.getMessage(), e);
                        }
                        Toaster.toast("Container creation started: " + result, Home.this);
                        break;
                    case 1:
                        ks.removeContainer();
                        Toaster.toast("Test REMOVE container", Home.this);
                        break;
                    case 2:
                        Toaster.toast("Test LOCK container: " + ks.lockContainer(), Home.this);
                        break;
                    case 3:
                        Toaster.toast("Test UNLOCK container: " + ks.unlockContainer(), Home.this);
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Cancels this app's notifications posted with ids 1, 2 and 3.
     */
    private void removeNotifications() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1);
        mNotificationManager.cancel(2);
        mNotificationManager.cancel(3);
    }

    private void createAndroidProfile() {
        // A device owner on API above 29 only gets a message. Otherwise, after confirmation, the
        // provisioning intent names the admin by package below API 23 and by component from 23 on.
        // It is started only if some activity resolves it, and the result comes back as
        // REQUEST_PROVISION_MANAGED_PROFILE.
        if (DataUtil.isDeviceOwner(this) && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            Toaster.longToast(this, R.string.create_wp_msg_for_os_11);
        } else {
            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomThemeDialog))
                    .setTitle(R.string.create_work_profile)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent provisionIntent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
                            Context context = getApplicationContext();
                            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                provisionIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
                                        context.getPackageName());
                            } else {
                                provisionIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                                        new ComponentName(context.getPackageName(), BrariFenDeviceAdminReceiver.class.getName()));
                            }
                            // ensure that there is a provisioning app available before trying to provision
                            if (provisionIntent.resolveActivity(context.getPackageManager()) != null) {
                                startActivityForResult(provisionIntent, REQUEST_PROVISION_MANAGED_PROFILE);
                            } else {
                                Toast.makeText(context, "Device provisioning cannot be done", Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(R.drawable.icon_new_fort).show();
        }
    }

    /**
     * True when not enrolled, neither device nor profile owner, and on API 29 or higher. onCreate,
     * onResume, the menu and several buttons branch on it.
     */
    private boolean isOnlyWorkProfileCreationMode(){
        boolean res = !_appManager.isEnrollmentCompleted()
                && !DataUtil.isDeviceOwner(this)
                && !DataUtil.isProfileOwner(this)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        return res;
    }

    /**
     * Work-profile creation is offered only if provisioning is allowed. When the licence API is
     * present, a device owner or an unenrolled device may create one. Otherwise only an unenrolled
     * device that is neither owner may. After check-in, while Knox is ready and has no container,
     * exactly one Knox item shows: the container item in step 2, the licence item before it.
     */
    private void handleWorkProfileMenuItemVisibility(Menu menu){
        if(DataUtil.isWorkspaceProvisioningAllowed(this)){
            if (DataUtil.isSamsungSafePresent()) {
                menu.findItem(R.id.create_work_profile).setVisible(DataUtil.isDeviceOwner(this) || !_appManager.isEnrollmentCompleted());
            }else{
                menu.findItem(R.id.create_work_profile).setVisible(!DataUtil.isDeviceOwner(this) && !DataUtil.isProfileOwner(this) && !_appManager.isEnrollmentCompleted());
            }
        }else {
            menu.findItem(R.id.create_work_profile).setVisible(false);
        }

        final AppConfig _appConfig = _appManager.getAppConfig();

        if (_appManager.isCheckedIn() && DataUtil.isKnoxPresentAndSupported() && _appConfig.isKnoxReadyForActivation() && !KnoxService.getInstance(this).containerExists()) {
            if (_appConfig.isKnoxActivationStep2()) {
                menu.findItem(R.id.install_knox_container).setVisible(true);
                menu.findItem(R.id.install_knox_licence).setVisible(false);
            } else {
                menu.findItem(R.id.install_knox_container).setVisible(false);
                menu.findItem(R.id.install_knox_licence).setVisible(true);
            }
        }
    }

    /**
     * Acts only when launched with the "LocationServiceStatus" extra. If location is required but
     * off, the screen is locked and location settings open 4 s later with no history entry. In
     * every other case lock task is stopped.
     */
    private void checkLocationService(){
        if (getIntent().hasExtra("LocationServiceStatus")){
            if (_appConfig.isLocationServiceNeeded() && !DataUtil.isLocationEnabled(this)){
                startLockTask();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        Home.this.startActivity(intent);
                    }
                }, 4000);
            } else if(_appConfig.isLocationServiceNeeded() && DataUtil.isLocationEnabled(this)){
                stopLockTask();
            }else if (!_appConfig.isLocationServiceNeeded()){
                stopLockTask();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the enrollment lock is set, Back is consumed and the screen stays.
        if (!_appConfig.getEnrollmentLock()){
            super.onBackPressed();
        }
    }
}
