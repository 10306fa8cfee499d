/*
 * Runs the terms-of-service step of device enrollment: it gets the initial device profile, stores
 * the device identity certificate, applies the profile's policies and checks the device in with
 * the server. The profile comes either from a "responseBody" intent extra or from a server request
 * to the URL in the "enroll_profile_url" extra. The static _isQrEnrollment flag decides the path:
 * when false, the consent text is shown and the user must press accept, and when true, certificate
 * storage starts without waiting for the user. StoreDeviceCertificateTask stores the certificate
 * off the UI thread and then drives profile install and check-in, which ends in EnrollFinal or a
 * direct server poll.
 */
package com.brarifen.fort.activities.enrollment;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.brarifen.fort.R;
import com.brarifen.fort.communication.EnrollmentServerInterface;
import com.brarifen.fort.domain.profile.InitialDeviceProfile;
import com.brarifen.fort.service.CertificateManager;
import com.brarifen.fort.service.ServerPoolingWorker;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.brarifen.fort.util.Toaster;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.keystore.CertificateProvisioning;

import eu.alritra.framework.HttpClient;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class EnrollTermsOfService extends EnrollActivity {
    /**
     * Static, so a true value set by one QR enrollment stays true for later instances of this
     * activity in the same process.
     */
    public static boolean _isQrEnrollment = false;

    private String _enrollProfileUrl;

    private CertificateManager _certificateManager;
    private ConfigProfileManager _configProfileManager;
    private AppManager _appManager;
    private EnrollmentServerInterface _enrollmentServerInterface;
    private InitialDeviceProfile _initialDeviceProfile;

    private TextView _consentTextView;
    private ImageButton _acceptButton;

    /**
     * Stores the certificate in the background, then continues on the UI thread with profile
     * install and check-in; any exception in storing counts as failure.
     */
    public class StoreDeviceCertificateTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean status = false;
            try {
                status = storeDeviceIdentityCertificate();
            } catch (Exception e) {
                Logger.e(this, "Could not store device identity certificate, cause: " + e.getMessage());
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            if (status) {
                _appManager.setIsDeviceCertificateInstalled(true);
                installInitialDeviceProfile();
                // Check-in needs an FCM registration unless the app is profile owner; otherwise
                // enrollment stops here with only a log line and the loading dialog stays up.
                if (_appManager.isRegisteredToFCM(EnrollTermsOfService.this) || DataUtil.isProfileOwner(EnrollTermsOfService.this)) {
                    doCheckIn();
                } else {
                    Logger.e(this, "Unable to perform CheckIn. Device not yet registered to google cloud messaging.");
                }
            } else {
                onGeneralEnrollmentError();
                Logger.e(this, "Failed to store client certificate");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enrollment_accept_terms);

        _enrollmentServerInterface = EnrollmentServerInterface.getInstance(this);
        _configProfileManager = ConfigProfileManager.getInstance(this);
        _appManager = AppManager.getInstance(getApplicationContext());
        _certificateManager = CertificateManager.getInstance(this);

        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        ImageButton acceptButton = (ImageButton)findViewById(R.id.btn_accept);

        // For the "hr" language the two buttons get language-specific background images.
        if(Locale.getDefault().getLanguage().equals("hr")) {
            Drawable hrTosBackDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.odustani);
            Drawable hrTosAcceptDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.prihvati);
            backButton.setBackground(hrTosBackDrawable);
            acceptButton.setBackground(hrTosAcceptDrawable);
        }

        ActionBar actionBar = getActionBar();
        Objects.requireNonNull(actionBar).setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.box));

        // Runs before any profile is loaded, so _initialDeviceProfile is still null here and the
        // accept button starts invisible until a profile arrives.
        initUIComponents();

        // Must run before getInitialProfileFromServer, which sends the URL read here.
        getEnrollProfileUrlFromIntent();
        Intent intent = getIntent();

        if (intent.hasExtra("responseBody")) {
            String responseBody = getIntent().getStringExtra("responseBody");
            onGetInitialProfileSuccess(responseBody);
        } else {
            getInitialProfileFromServer();
        }

        // A QR enrollment skips the consent screen; the task starts here only if the profile was
        // already parsed from the "responseBody" extra, and otherwise onGetInitialProfileSuccess
        // starts it after the server replies.
        if (intent.hasExtra("enrollment_url")) {
            _isQrEnrollment = true;
            showLoadingDialog();
            if(_initialDeviceProfile != null) new StoreDeviceCertificateTask().execute();
        }
    }

    private void initUIComponents() {
        _consentTextView = (TextView) findViewById(R.id.consent_message_text);
        _acceptButton = (ImageButton) findViewById(R.id.btn_accept);
        if (_initialDeviceProfile != null && _initialDeviceProfile.getDeviceIdentityCertificate() != null
                && _initialDeviceProfile.getDeviceIdentityCertificate().length > 0) {
            _acceptButton.setVisibility(View.VISIBLE);
        } else {
            _acceptButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 2 are dropped without being passed to the parent class.
        if (requestCode == 2) {
            // ignore this request
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackBtnPressed(View view) {
        finish();
    }

    public void onAcceptBtnPressed(View view) {
        // A device that has already completed enrollment goes straight to the final screen without
        // storing the certificate again.
        if (_appManager.getAppConfig().getIsEnrollmentCompleted()) {
            startActivity(new Intent(this, EnrollFinal.class));
        } else {
            showLoadingDialog();
            if(_initialDeviceProfile != null) new StoreDeviceCertificateTask().execute();
        }
    }

    /**
     * Builds a PKCS12 keystore from the device key pair and the profile's certificate under a
     * fresh random password, checks it, and stores it; the returned value is only the result of
     * that storage, and the later managed-keystore install does not change it.
     */
    private boolean storeDeviceIdentityCertificate() {
        String keystorePassword = randomString();
        AppConfig appConfig = _appManager.getAppConfig();
        // The value read back from the config is the one used from here on, so the keystore and
        // the saved config share the same password.
        appConfig.setKeystorePassword(keystorePassword);
        keystorePassword = appConfig.getKeystorePassword();
        KeyPair keyPair = _certificateManager.getDeviceKeyPair();
        byte[] decodedCertificate = _initialDeviceProfile.getDeviceIdentityCertificate();

        if (decodedCertificate == null || decodedCertificate.length == 0) {
            Logger.w(this, "Server returned empty certificate, exiting.");
            return false;
        }

        KeyStore deviceIdCertificateKeystore;
        deviceIdCertificateKeystore = _certificateManager.createPkcs12CertificateKeystore(keyPair, decodedCertificate,
                keystorePassword, appConfig.getCSRCommonName(), new ArrayList<>());

        // The alias checked below is the CSR alternative name, or the common name when the
        // alternative name is empty.
        String certAlias = appConfig.getCSRAlternativeName();
        if (certAlias.isEmpty()) {
            certAlias = appConfig.getCSRCommonName();
        }
        if (!_certificateManager.isValidCertificate(deviceIdCertificateKeystore, certAlias)) {
            Logger.e(this, "Error - Invalid certificate");
            return false;
        }
        boolean result = _certificateManager.storeDeviceIdCertificateKeystore(this, deviceIdCertificateKeystore,
                keystorePassword);

        // On success the certificate is also loaded using the password from the config.
        if (result) {
            _appManager.setIsDeviceCertificateInstalled(true);
            _certificateManager.loadDeviceIdCertificate(_appManager.getAppConfig().getKeystorePassword());
        }

        //add device certificate in managed keystore
        if (DataUtil.isEDMClassPresent(getClass().getClassLoader())) {
            try {
                Logger.i(this, "Installing device certificate in keystore");

                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(this);
                CertificateProvisioning certificateProvisioning = edm.getCertificateProvisioning();
                //read deviceIdCertificateKeystore as byte array
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The keystore is written out as bytes with the same password, since the install
                // call takes raw PKCS12 data.
                deviceIdCertificateKeystore.store(os, keystorePassword.toCharArray());
                byte[] keystoreData = os.toByteArray();

                if (!certificateProvisioning.installCertificateToKeystore("PKCS12", keystoreData, appConfig.getCSRCommonName(), keystorePassword,
                        1)) {
                    Logger.d(this, "Failed to add device certificate in keystore, cause: API call failed");
                }
            } catch (Exception e) {
                Logger.e(this, "Failed to add device certificate in keystore, cause:" + e.getMessage(), e);
            }
        }
        return result;
    }

    public void getEnrollProfileUrlFromIntent() {
        Intent intent = getIntent();
        _enrollProfileUrl = intent.getStringExtra("enroll_profile_url");
    }

    public void getInitialProfileFromServer() {
        // The interface is fetched again because it holds the username and password sent with the
        // request.
        _enrollmentServerInterface = EnrollmentServerInterface.getInstance(this);
        String username = _enrollmentServerInterface.getUsername();
        String password = _enrollmentServerInterface.getPassword();
        showLoadingDialog();
        _enrollmentServerInterface.getInitialProfileFromServer(username, password, _enrollProfileUrl, this, new GetInitialProfileResponseListener());
    }

    /**
     * A 200 reply with a non-empty body counts as success; a 401 resets enrollment after a
     * credentials toast; any other case, including a 200 with an empty body, goes to the general
     * server error handler.
     */
    private class GetInitialProfileResponseListener extends HttpClient.StringResponseListener {
        @Override
        public void onResponse(String responseBody, int status, Exception e) {
            hideLoadingDialog();
            if (isResponseSuccess(responseBody, status)) {
                onGetInitialProfileSuccess(responseBody);
            } else if (status == 401) {
                Toaster.longToast(EnrollTermsOfService.this, "Incorrect username/password");
                resetEnrollment();
            } else {
                onEnrollmentServerResponseError(responseBody, status, e);
            }
        }
    }

    private void onGetInitialProfileSuccess(String responseBody) {
        // A parse result equal to InitialDeviceProfile.EMPTY is treated as a failed parse.
        _initialDeviceProfile = InitialDeviceProfile.Converters.fromXml(responseBody);
        if (!_initialDeviceProfile.equals(InitialDeviceProfile.EMPTY)) {
            onGetInitialProfileSuccess();
        } else {
            onGeneralEnrollmentError();
            Logger.e(this, "Something went wrong while parsing initial device profile XML");
        }
    }

    /**
     * Called signaling that get initial profile call was successful
     */
    private void onGetInitialProfileSuccess() {
        // When not a QR enrollment, the user must read the consent text and press accept; in QR
        // mode certificate storage starts at once.
        if (!_isQrEnrollment) {
            setConsentText(_initialDeviceProfile);
            _acceptButton.setVisibility(View.VISIBLE);
        } else {
            new StoreDeviceCertificateTask().execute();
        }
    }

    private void installInitialDeviceProfile() {
        // The profile is saved to storage first, then its policies are applied.
        saveProfile(this, _initialDeviceProfile);
        _configProfileManager.applyAllPolicies(_initialDeviceProfile);
    }

    private void saveProfile(Context context, InitialDeviceProfile initialDeviceProfile) {
        String serializedInitialProfileString = InitialDeviceProfile.Converters.toXmlForStorage(initialDeviceProfile);
        ConfigProfileManager profileManager = ConfigProfileManager.getInstance(context);
        profileManager.saveProfile(serializedInitialProfileString, initialDeviceProfile.getIdentifier());
    }

    private void doCheckIn() {
        // The current dialog is replaced by one with the check-in message.
        hideLoadingDialog();
        showLoadingDialog(getString(R.string.loading_check_in));
        _appManager.checkIn(new CheckInResponseListener());
    }

    /**
     * On success, finishes enrollment and after a delay queues a one-time server poll; on failure,
     * reports a general enrollment error.
     */
    private class CheckInResponseListener implements AppManager.CheckInResponseListener {
        @Override
        public void onResponse(boolean checkInSuccessful) {
            hideLoadingDialog();
            if (checkInSuccessful) {
                onCheckInSuccess();
                // 180000 ms is a three-minute delay before the poll job is queued.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
                        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ServerPoolingWorker.class).setConstraints(constraints).build();
                        // The job runs only with a network connection, and REPLACE swaps out any
                        // pending job under the name "EnrollmentPool", so repeated check-ins keep
                        // at most one queued.
                        WorkManager.getInstance().enqueueUniqueWork("EnrollmentPool", ExistingWorkPolicy.REPLACE, request);
                    }
                },180000);
            } else {
                onGeneralEnrollmentError("CheckIn - failed");
                Logger.e(this, "CheckIn - failed");
            }

        }

        /**
         * Marks enrollment complete and schedules periodic polling before leaving the screen, so a
         * later press of accept goes straight to EnrollFinal.
         */
        private void onCheckInSuccess() {
            String checkInSuccess;
            if(Locale.getDefault().getLanguage().equals("hr")) {
                checkInSuccess = "Upisivanje - uspješno";
            } else {
                checkInSuccess = "CheckIn - successful";
            }
            DataUtil.checkAndSetClearPassToken(EnrollTermsOfService.this, true);
            Toaster.toast(checkInSuccess, EnrollTermsOfService.this);
            _appManager.getAppConfig().setEnrollmentCompleted(true);
            _appManager.schedulePeriodicServerPooling();
            // A normal enrollment moves to the final screen; a QR enrollment stays here and polls
            // the server at once, with errors only logged.
            if(!_isQrEnrollment) {
                startActivity(new Intent(EnrollTermsOfService.this, EnrollFinal.class));
            } else {
                try {
                    _appManager.poolServer();
                } catch (Exception e) {
                    Logger.e(this, "Could not pool server. Cause: " + e.getMessage(), e);
                }
            }
            setEnrollmentCompleted();
        }
    }

    private void setConsentText(InitialDeviceProfile initialDeviceProfile) {
        String consentText = initialDeviceProfile.getConsentText();
        _consentTextView.setText(consentText);
    }

    private boolean isResponseSuccess(String responseBody, int statusCode) {
        return statusCode == HttpURLConnection.HTTP_OK && responseBody != null && !responseBody.isEmpty();
    }

    /**
     * Builds the keystore password: 10 characters, each drawn with SecureRandom from 36 symbols
     * (digits and upper-case letters).
     */
    private String randomString() {
        String str = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        SecureRandom rand = new SecureRandom();

        // Create a StringBuilder to store the result
        StringBuilder sb = new StringBuilder(10);

        for (int i = 0; i < 10; i++) {
            // generate a random number between 0 to length-1
            int index = rand.nextInt(str.length());

            // add character one by one in end of sb
            sb.append(str.charAt(index));
        }
        return sb.toString();
    }
}
