/*
 * Works out which enrollment server URL to use and then opens EnrollmentWebView with that URL and
 * a form-encoded email body. The URL can come from a launching intent extra, a scanned QR code, a
 * URL typed by the user, or DNS TXT lookups on a domain. onCreate either starts this right away
 * (an enrollment_url extra, or a device or profile owner launched with an email extra) or shows
 * the form, and the Next button validates the form before starting it.
 * sendInitialRequestToBrariFenServer either opens the next screen directly or runs GetDiscovery in
 * the background, and GetDiscovery's onPostExecute stores the result in the shared AppConfig. A QR
 * scan instead writes provisioning values into AppConfig and restarts Home with the scanned URL.
 */
package com.brarifen.fort.activities.enrollment;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.brarifen.fort.R;
import com.brarifen.fort.activities.Home;
import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.DeviceInfoUtil;
import com.brarifen.fort.util.DnsUtil;
import com.brarifen.fort.util.Logger;
import com.brarifen.fort.util.Toaster;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class EnrollInitialScreen_v3 extends EnrollActivity {

    /**
     * Read from AppConfig in onCreate and assumed non-null, since isEmpty is called on it. A
     * non-empty value takes priority over the email and checkbox choices, both in
     * sendInitialRequestToBrariFenServer and in GetDiscovery.
     */
    String _identityProvider;
    /**
     * Set from the enrollment_url extra, or overwritten in GetDiscovery by the promdmdirect TXT
     * lookup. When it is non-null, goToNextEnrollmentScreen clears the task and onPostExecute
     * skips the dot check on the URL.
     */
    String _qrEnrollmentUrl;
    /**
     * Starts as true, but is read with a default of false when the enrollment_url extra is
     * present. It is forwarded only together with _qrEnrollmentUrl.
     */
    boolean _ade = true;


    private EditText _email;
    private LinearLayout _enterConfigUrlContainer;
    private EditText _customConfigUrl;
    private CheckBox _autoConfigCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enroll_initial_screen_v3);
        // The content stays hidden while resolution runs on its own. It becomes visible only on
        // the plain form path or when GetDiscovery fails, so the form does not flash on screen
        // before the next activity opens.
        findViewById(android.R.id.content).setVisibility(View.INVISIBLE);

        ActionBar actionBar = getActionBar();
        // Throws NullPointerException if the theme provides no action bar.
        Objects.requireNonNull(actionBar).setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.box));

        Intent intent = getIntent();

        _identityProvider = AppManager.getInstance(this).getAppConfig().getIdentityProvider();

        if (intent.hasExtra("enrollment_url")) {
            _qrEnrollmentUrl = getIntent().getStringExtra("enrollment_url");
            _ade = getIntent().getBooleanExtra("ade", false);
            // Must run before the request, because GetDiscovery reads _email, _autoConfigCheckBox
            // and _customConfigUrl, and these are null until they are looked up here.
            initAllUiComponents();
            // A URL ending in "discovery" goes through GetDiscovery; any other URL, when no
            // identity provider is set, is stored and opened as is.
            sendInitialRequestToBrariFenServer(_qrEnrollmentUrl.endsWith("discovery"));
        } else {
            initAllUiComponents();
            // A managed device launched with an email fills in the field and runs discovery, which
            // does DNS lookups on that email's domain.
            if ((DataUtil.isDeviceOwner(this) || DataUtil.isProfileOwner(this)) && getIntent().hasExtra("email")) {
                _email.setText(getIntent().getStringExtra("email"));
                sendInitialRequestToBrariFenServer(true);
            } else {
                findViewById(android.R.id.content).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResetEnrollment() {
        clearAllFields();
    }

    private void clearAllFields() {
        _email.setText("");
        _customConfigUrl.setText("");
        // Re-checking the box fires the listener, which hides the custom URL container again.
        _autoConfigCheckBox.setChecked(true);
    }

    /**
     * initAutoConfigCheckBox must come before initEnterConfigUrl, because the latter reads the
     * checkbox state through isAutoConfigUrlEnabled.
     */
    private void initAllUiComponents() {
        if (DataUtil.isDeviceOwner(this) || DataUtil.isProfileOwner(this))
            findViewById(R.id.qr_enrollment).setVisibility(View.VISIBLE);

        initAutoConfigCheckBox();

        _email = findViewById(R.id.email_edit_text);
        _email.setText("");

        TextView adroidIdId = findViewById(R.id.android_id_label);
        if (DataUtil.isPersonalWorkProfile(this)) {
            adroidIdId.setVisibility(View.VISIBLE);
            // Produces text such as "AndroidID: <id>-WP" on personal devices that have a work
            // profile.
            adroidIdId.setText("AndroidID: "+ DeviceInfoUtil.getDeviceId(this)+"-WP");
        }

        initEnterConfigUrl();

        ImageButton cancelButton = findViewById(R.id.btn_cancel);
        ImageButton nextButton = findViewById(R.id.btn_next);


        // For the Croatian locale, the default button images are replaced with localized
        // drawables.
        if (Locale.getDefault().getLanguage().equals("hr")){
            Drawable cancel = ContextCompat.getDrawable(getApplicationContext(), R.drawable.odustani);
            Drawable next = ContextCompat.getDrawable(getApplicationContext(), R.drawable.dalje);
            cancelButton.setBackground(cancel);
            nextButton.setBackground(next);
        }
    }


    private void initEnterConfigUrl() {
        _enterConfigUrlContainer = findViewById(R.id.enter_config_url_container);
        _customConfigUrl = findViewById(R.id.enter_config_url_edit_text);
        // The checkbox was just set to checked, so the container starts out GONE.
        toggleVisibilityOfAutoConfigEditText(isAutoConfigUrlEnabled());
    }

    private void initAutoConfigCheckBox() {
        _autoConfigCheckBox = findViewById(R.id.checkBox_autoconfiguration);
        _autoConfigCheckBox.setChecked(true);

        // The listener is attached after setChecked(true), so the first check does not call toggle
        // while _enterConfigUrlContainer is still null.
        _autoConfigCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleVisibilityOfAutoConfigEditText(isChecked);
            }
        });
    }

    private void toggleVisibilityOfAutoConfigEditText(boolean isAutoConfigEnabled) {

        if (isAutoConfigEnabled) {
            _enterConfigUrlContainer.setVisibility(View.GONE);
        } else {
            _enterConfigUrlContainer.setVisibility(View.VISIBLE);
        }

    }

    public void onCancelBtnPressed(View view) {
        finish();
    }

    public void onNextBtnPressed(View view) {
        if (allFieldsOK()) {
            AppManager
                    .getInstance(getApplicationContext())
                    .getAppConfig()
                    .setDomain(getEmailDomain(_email.getText().toString()));
            sendInitialRequestToBrariFenServer(true);
        } else {
            // The email is checked before the config URL, so an invalid email is the one reported
            // when both fail.
            if (!Validators.isEmailOK(_email.getText().toString())) {
                Toaster.toast(getString(R.string.email_missing_or_invalid_value), this);
            } else if (!Validators.isConfigUrlValid(isAutoConfigUrlEnabled(), _customConfigUrl.getText().toString())) {
                Toaster.toast(getString(R.string.config_url_missing), this);
            } else {
                Toaster.toast(getString(R.string.please_populate_all_fields), this);
            }
        }
    }

    private boolean isAutoConfigUrlEnabled() {
        return _autoConfigCheckBox.isChecked();
    }

    private boolean allFieldsOK() {
        return Validators.isEmailOK(_email.getText().toString())
                && Validators.isConfigUrlValid(
                isAutoConfigUrlEnabled(),
                _customConfigUrl.getText().toString());
    }

    /**
     * post may be null, as it is on the LDAP path. When a QR or direct URL is known, the flags
     * clear the current task so the user cannot go back to this screen.
     */
    private void goToNextEnrollmentScreen(String url, String post) {

        Intent intent = new Intent(this, EnrollmentWebView.class);
        intent.putExtra("post", post);
        intent.putExtra("url", url);
        intent.putExtra("email", _email.getText().toString());
        if (_qrEnrollmentUrl != null) {
            intent.putExtra("enrollment_url", _qrEnrollmentUrl);
            intent.putExtra("ade", _ade);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        }
        startActivity(intent);
    }


    /**
     * Chooses among three routes. LDAP providers skip discovery and pass _qrEnrollmentUrl, which
     * is null when the user came from the form. Other providers, and auto-configuration, run
     * GetDiscovery. Otherwise _qrEnrollmentUrl and the current time are stored and the next screen
     * opens without any lookup.
     */
    private void sendInitialRequestToBrariFenServer(boolean isAutoConfigUrlEnabled) {

        AppConfig appConfig = AppManager.getInstance().getAppConfig();

        if (!_identityProvider.isEmpty()) {
            if (_identityProvider.equals("ldap") || _identityProvider.equals("open_ldap")) {
                goToNextEnrollmentScreen(_qrEnrollmentUrl, null);
            } else
                new GetDiscovery().execute();
        } else if (isAutoConfigUrlEnabled) {
            new GetDiscovery().execute();
        } else {
            appConfig.setEnrollemntUrl(_qrEnrollmentUrl);
            appConfig.setEnrollemntTime(System.currentTimeMillis());
            goToNextEnrollmentScreen(_qrEnrollmentUrl, null);
        }
    }

    /**
     * Starts a scan on camera 0 that accepts any barcode format; the result comes back through
     * onActivityResult.
     */
    public void onQrEnrollmentBtnPressed(View view) {
        if (DataUtil.isNetworkAvailable(this)) {
            final IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            integrator.setPrompt("Scan");
            integrator.setCameraId(0);
            integrator.setOrientationLocked(false);
            integrator.setBeepEnabled(true);
            integrator.setBarcodeImageEnabled(false);
            integrator.initiateScan();
        } else {
            Toaster.toast(R.string.no_network_connection, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns null for results that did not come from the scanner, and those are passed on to
        // super.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (scanResult != null) {
            if (scanResult.getContents() == null) {
                Logger.e(this, "Cancelled scan");
            } else {
                try {
                    // Home is started in a fresh task with the scanned enrollment_url, taking the
                    // place of the whole current stack.
                    Intent i = getHomeIntent(AppManager.getInstance(this), scanResult);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } catch (JSONException e) {
                    Logger.e(this, "Invalid QR code content", e);
                    Toaster.toast("Invalid QR code.", this);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Expects JSON shaped like {"android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE":
     * {"enrollment_url": "...", "ade": true, "lock": false, "identity_provider": "..."}}, where
     * identity_provider is optional.
     */
    private Intent getHomeIntent(AppManager appManager, IntentResult scanResult) throws JSONException {

        AppConfig appConfig = appManager.getAppConfig();
        String resultContent = scanResult.getContents();

        JSONObject jsonRoot = new JSONObject(resultContent);

        JSONObject provisioning_bundle = jsonRoot.getJSONObject("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE");

        // The three required reads happen before any AppConfig write. A missing key or a wrong
        // type therefore throws JSONException and leaves the config unchanged.
        String enrollmentUrl = provisioning_bundle.getString("enrollment_url");
        boolean ade = provisioning_bundle.getBoolean("ade");
        boolean lock = provisioning_bundle.getBoolean("lock");


        if (provisioning_bundle.has("identity_provider"))
            appConfig.setIdentityProvider(provisioning_bundle.getString("identity_provider"));

        appConfig.setQrCodeEnrollmentUrl(enrollmentUrl);
        appConfig.setAnonymousEnrollment(ade);
        appConfig.setEnrollmentLock(lock);
        if (lock) {
            // A locked enrollment lets this app enter lock task mode through the device admin
            // receiver.
            BrariFenDeviceAdminReceiver.permitLockTaskToSelf(this);
        }

        Intent intent = new Intent(this, Home.class);
        intent.putExtra("enrollment_url", enrollmentUrl);
        return intent;
    }

    private static String getEmailDomain(String email) {
        int atIndex = email.indexOf("@");
        if (atIndex != -1) {
            return email.substring(atIndex + 1);
        }
        return "";
    }

    private static class Validators {

        static boolean isConfigUrlValid(boolean isAutoConfigUrlEnabled, String urlStr) {
            // When auto-configuration is on, any string passes, including null. Otherwise a dot is
            // enough: "example" fails and "example.org" passes.
            return isAutoConfigUrlEnabled || (urlStr != null && urlStr.contains("."));
        }

        static boolean isEmailOK(String email) {
            String domain = getEmailDomain(email);
            return !email.isEmpty() &&
                    domain.contains(".") &&
                    email.contains("@") &&
                    email.contains(".");
        }
    }

    /**
     * doInBackground fills the url and body fields, and onPostExecute reads them on the UI thread
     * to decide whether to continue. It is executed with no arguments.
     */
    class GetDiscovery extends AsyncTask<String, Void, Void> {

        private String url;
        /**
         * Holds a form-encoded "email=..." body without a leading "?", or stays "" when no branch
         * sets it.
         */
        private String body = "";

        @Override
        protected Void doInBackground(String... strings) {
            String email = _email.getText().toString().trim();

            // With an identity provider but no QR URL, url stays null and onPostExecute reports a
            // failure.
            if (!_identityProvider.isEmpty()) {
                if (_qrEnrollmentUrl != null) {
                    url = _qrEnrollmentUrl;
                    URI uri = null;
                    try {
                        uri = new URI(url);
                    } catch (URISyntaxException e) {
                        Logger.e(this, "Invalid enrollment URL", e);
                    }
                    if (uri == null || uri.getHost() == null) {
                        url = null;
                        return null;
                    }
                    String host = Objects.requireNonNull(uri).getHost();

                    // Reduce the host to its last two labels, e.g. "sub.domain.tld" -> "domain.tld"
                    String domain = host.substring(host.lastIndexOf('.') + 1).trim();
                    // For a host like "mdm.school.hr", domain is first "hr", host becomes
                    // "mdm.school", and domain ends up as "school.hr".
                    host = host.replace("." + domain, "");
                    domain = (host.substring(host.lastIndexOf('.') + 1)) + "." + domain;

                    if (_identityProvider.equals("aaiedu")) {
                        try {
                            // The builder produces "?email=test%40school.hr", with "@"
                            // percent-encoded; substring(1) then drops the "?".
                            body = Uri.parse("")
                                    .buildUpon()
                                    .appendQueryParameter("email", "test@" + domain)
                                    .build()
                                    .toString();
                            body = body.substring(1);
                            // For "aaiedu", url is replaced by the promdmservice TXT record of the
                            // derived domain. If the lookup throws, url keeps the QR URL.
                            url = DnsUtil.getTxtRecord(getApplicationContext(), domain, "promdmservice");
                        } catch (Exception e) {
                            Logger.e(this, "Error getting TXT record", e);
                        }
                    }

                }

            } else if (!isAutoConfigUrlEnabled()) {
                // Manual path: the typed config URL is used as is, with the typed email as the
                // body.
                body = Uri
                        .parse("")
                        .buildUpon()
                        .appendQueryParameter("email", email)
                        .build()
                        .toString();
                body = body.substring(1);
                url = _customConfigUrl.getText().toString();
            } else if (_qrEnrollmentUrl != null) {
                // A QR URL with no identity provider posts a placeholder address, "test@" plus the
                // last two labels of the QR host.
                url = _qrEnrollmentUrl;
                URI uri = null;
                try {
                    uri = new URI(url);
                } catch (URISyntaxException e) {
                    Logger.e(this, "Invalid enrollment URL", e);
                }
                if (uri == null || uri.getHost() == null) {
                    url = null;
                    return null;
                }
                String host = Objects.requireNonNull(uri).getHost();

                String domain = host.substring(host.lastIndexOf('.') + 1).trim();
                host = host.replace("." + domain, "");
                domain = (host.substring(host.lastIndexOf('.') + 1)) + "." + domain;

                body = Uri.parse("")
                        .buildUpon()
                        .appendQueryParameter("email", "test@" + domain)
                        .build()
                        .toString();
                body = body.substring(1);
            } else {
                try {
                    body = Uri.parse("")
                            .buildUpon()
                            .appendQueryParameter("email", email)
                            .build()
                            .toString();
                    body = body.substring(1);

                    String emailDomain = getEmailDomain(email);
                    // A non-null result here skips the dot check in onPostExecute and clears the
                    // task in goToNextEnrollmentScreen.
                    _qrEnrollmentUrl = DnsUtil.getTxtRecord(getApplicationContext(), emailDomain, "promdmdirect");
                    url = (_qrEnrollmentUrl != null) ? _qrEnrollmentUrl : DnsUtil.getTxtRecord(getApplicationContext(), emailDomain, "promdmservice");

                } catch (Exception e) {
                    Logger.e(this, "Error getting TXT record", e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void ignored) {
            AppConfig appConfig = AppManager.getInstance().getAppConfig();
            // A usable URL must be set and only needs to contain a "." unless a direct or QR
            // enrollment URL is already set.
            if (url != null && (Validators.isConfigUrlValid(false, url) || _qrEnrollmentUrl != null)) {
                // The chosen URL and the current time are saved before the web view opens.
                appConfig.setEnrollemntUrl(url);
                appConfig.setEnrollemntTime(System.currentTimeMillis());
                goToNextEnrollmentScreen(url, body);
            } else {
                Toaster.toast("Failed to get valid autoconfig URL.", EnrollInitialScreen_v3.this);
                // Showing the form lets the user try again manually after automatic resolution
                // fails.
                findViewById(android.R.id.content).setVisibility(View.VISIBLE);
            }
        }
    }
}
