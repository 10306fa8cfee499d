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
import com.brarifen.fort.communication.responses.GetEnrollmentsResponse;
import com.brarifen.fort.util.Logger;
import com.brarifen.fort.util.Toaster;

import eu.alritra.framework.HttpClient;

import java.util.Locale;
import java.util.Objects;

/**
 * Legacy enrollment with email and credentials: the email is sent to the auto configuration
 * servers of its domain, which answer with the list of enrollments. The user picks one in
 * EnrollmentSelectConfigProfile; the credentials stay in EnrollmentServerInterface for the profile
 * request with basic authentication (EnrollTermsOfService).
 */
public class EnrollInitialScreen extends EnrollActivity {

    private EnrollmentServerInterface _enrollmentServerInterface;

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

    private void goToSelectConfigProfileScreen(String enrollmentsJson) {
        // The credentials are kept for the basic authentication of the profile request.
        _enrollmentServerInterface.setUsername(_username.getText().toString());
        _enrollmentServerInterface.setPassword(_password.getText().toString());

        Intent intent = new Intent(this, EnrollmentSelectConfigProfile.class);
        intent.putExtra(GetEnrollmentsResponse.class.getName(), enrollmentsJson);
        startActivity(intent);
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
            if (status == ServerInterface.STATUS_OK && e == null && responseBody != null && !responseBody.isEmpty()
                    && !GetEnrollmentsResponse.Converters.fromJson(responseBody).equals(GetEnrollmentsResponse.EMPTY)) {
                goToSelectConfigProfileScreen(responseBody);
            } else {
                Logger.e(this, "Auto configuration failed, status: " + status, e);
                Toaster.longToast(EnrollInitialScreen.this, getString(R.string.autoconfiguration_error));
            }
        }
    }
}
