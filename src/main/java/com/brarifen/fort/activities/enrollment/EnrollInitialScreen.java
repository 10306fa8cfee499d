package com.brarifen.fort.activities.enrollment;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.brarifen.fort.R;
import com.brarifen.fort.communication.EnrollmentServerInterface;
import com.brarifen.fort.communication.ServerInterface;
import com.brarifen.fort.communication.responses.GetDeviceIdentityConfigResponse;
import com.brarifen.fort.communication.responses.GetEnrollmentsResponse;
import com.brarifen.fort.service.CertificateManager;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DeviceInfoUtil;
import com.brarifen.fort.util.Logger;
import com.brarifen.fort.util.Toaster;

import eu.alritra.framework.HttpClient;

import java.util.Locale;
import java.util.Objects;

/**
 * Legacy enrollment with email and credentials: the email is sent to the auto configuration
 * servers of its domain, which answer with the list of enrollments. Before the choice the device
 * gets its identity: the device details go to the answer's device identity URL, a fresh device key
 * pair and CSR are made as EnrollmentWebView makes them and the CSR is sent with the credentials.
 * The user then picks an enrollment in EnrollmentSelectConfigProfile; the credentials stay in
 * EnrollmentServerInterface for the profile request with basic authentication (EnrollTermsOfService),
 * whose profile carries the certificate for the device key pair.
 */
public class EnrollInitialScreen extends EnrollActivity {

    private EnrollmentServerInterface _enrollmentServerInterface;
    private String _enrollmentsJson;

    private EditText _email;
    private EditText _username;
    private EditText _password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enroll_initial_screen);

        ActionBar actionBar = getActionBar();
        Objects.requireNonNull(actionBar).setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.box));

        _enrollmentServerInterface = EnrollmentServerInterface.getInstance(this);

        initAllUiComponents();
    }

    /**
     * A reset from a later screen (e.g. wrong credentials) returns here with an empty form.
     */
    @Override
    protected void onResetEnrollment() {
        clearAllFields();
    }

    private void clearAllFields() {
        _email.setText("");
        _username.setText("");
        _password.setText("");
    }

    private void initAllUiComponents() {
        _email = findViewById(R.id.email_edit_text);
        _username = findViewById(R.id.username_edit_text);
        _password = findViewById(R.id.password_edit_text);

        ImageButton cancelButton = findViewById(R.id.btn_cancel);
        ImageButton nextButton = findViewById(R.id.btn_next);

        if (Locale.getDefault().getLanguage().equals("hr")) {
            Drawable cancel = ContextCompat.getDrawable(getApplicationContext(), R.drawable.odustani);
            Drawable next = ContextCompat.getDrawable(getApplicationContext(), R.drawable.dalje);
            cancelButton.setBackground(cancel);
            nextButton.setBackground(next);
        }
    }

    public void onCancelBtnPressed(View view) {
        finish();
    }

    public void onNextBtnPressed(View view) {
        String email = _email.getText().toString().trim();
        if (!isEmailOK(email)) {
            Toaster.toast(getString(R.string.email_missing_or_invalid_value), this);
        } else if (_username.getText().toString().isEmpty()) {
            Toaster.toast(getString(R.string.username_missing), this);
        } else if (_password.getText().toString().isEmpty()) {
            Toaster.toast(getString(R.string.password_missing), this);
        } else {
            showLoadingDialog();
            _enrollmentServerInterface.sendInitialEnrollmentRequestToAutoConfigUrl(email, new AutoConfigResponseListener());
        }
    }

    private void getDeviceIdentityConfiguration(String enrollmentsJson) {
        GetEnrollmentsResponse enrollments = GetEnrollmentsResponse.Converters.fromJson(enrollmentsJson);
        _enrollmentsJson = enrollmentsJson;
        // The credentials are kept for the CSR and the basic authentication of the profile request.
        _enrollmentServerInterface.setUsername(_username.getText().toString());
        _enrollmentServerInterface.setPassword(_password.getText().toString());
        AppManager.getInstance(this).getAppConfig().setCertificateServerURL(enrollments.getCertificateServerUrl());

        showLoadingDialog();
        _enrollmentServerInterface.getDeviceIdentityConfiguration(enrollments.getDeviceIdentityUrl(), this,
                new DeviceIdentityConfigResponseListener());
    }

    /**
     * Runs on a plain thread, as key pair generation does in EnrollmentWebView.
     */
    private void sendCertSigningRequest(GetDeviceIdentityConfigResponse deviceIdentityConfig) {
        try {
            EnrollmentWebView.generateDeviceKeyPair(CertificateManager.getInstance(this), deviceIdentityConfig);
            String certSigningRequest = EnrollmentWebView.createCertificateSigningRequest(this, deviceIdentityConfig);
            _enrollmentServerInterface.sendCertSigningRequest(certSigningRequest, DeviceInfoUtil.getDeviceId(this),
                    AppManager.getInstance(this).getAppConfig().getCertificateServerURL(), _enrollmentServerInterface.getUsername(),
                    _enrollmentServerInterface.getPassword(), new CsrResponseListener());
        } catch (Exception e) {
            Logger.e(this, "Generating device keypair or CSR failed", e);
            runOnUiThread(() -> onGeneralEnrollmentError(R.string.enroll_error_generate_keypair));
        }
    }

    private void goToSelectConfigProfileScreen() {
        Intent intent = new Intent(this, EnrollmentSelectConfigProfile.class);
        intent.putExtra(GetEnrollmentsResponse.class.getName(), _enrollmentsJson);
        startActivity(intent);
    }

    private static boolean isResponseSuccess(String responseBody, int status, Exception e) {
        return status == ServerInterface.STATUS_OK && e == null && responseBody != null && !responseBody.isEmpty();
    }

    private static boolean isEmailOK(String email) {
        int atIndex = email.indexOf("@");
        String domain = atIndex != -1 ? email.substring(atIndex + 1) : "";
        return !email.isEmpty() && domain.contains(".");
    }

    /**
     * Gets the last answer of the auto configuration cascade. A failure leaves the form open, as
     * nothing has been stored yet.
     */
    private class AutoConfigResponseListener extends HttpClient.StringResponseListener {
        @Override
        public void onResponse(String responseBody, int status, Exception e) {
            hideLoadingDialog();
            if (isResponseSuccess(responseBody, status, e)
                    && !GetEnrollmentsResponse.Converters.fromJson(responseBody).equals(GetEnrollmentsResponse.EMPTY)) {
                getDeviceIdentityConfiguration(responseBody);
            } else {
                Logger.e(this, "Auto configuration failed, status: " + status, e);
                Toaster.longToast(EnrollInitialScreen.this, getString(R.string.autoconfiguration_error));
            }
        }
    }

    /**
     * A failure resets the enrollment (EnrollActivity), which also forgets the kept credentials.
     */
    private class DeviceIdentityConfigResponseListener extends HttpClient.StringResponseListener {
        @Override
        public void onResponse(String responseBody, int status, Exception e) {
            if (isResponseSuccess(responseBody, status, e)) {
                new Thread(() -> sendCertSigningRequest(GetDeviceIdentityConfigResponse.Converters.fromJson(responseBody))).start();
            } else {
                onEnrollmentServerResponseError(responseBody, status, e);
            }
        }
    }

    /**
     * Wrong credentials (401) reset the enrollment, as any other failure does.
     */
    private class CsrResponseListener extends HttpClient.StringResponseListener {
        @Override
        public void onResponse(String responseBody, int status, Exception e) {
            if (isResponseSuccess(responseBody, status, e)) {
                hideLoadingDialog();
                goToSelectConfigProfileScreen();
            } else {
                Logger.e(this, "Certificate signing request failed, status: " + status, e);
                onEnrollmentServerResponseError(responseBody, status, e);
            }
        }
    }
}
