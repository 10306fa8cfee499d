/*
 * Lets the user pick one of several enrollment profiles and passes its URL on to the
 * terms-of-service step. The profile list arrives as JSON in an intent extra keyed by the
 * GetEnrollmentsResponse class name, and each entry becomes a radio button showing its title and
 * description. Clicking a button records that entry's enroll URL and reveals the enroll button,
 * which starts EnrollTermsOfService with the URL in the "enroll_profile_url" extra.
 */
package com.brarifen.fort.activities.enrollment;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brarifen.fort.R;
import com.brarifen.fort.communication.responses.GetEnrollmentsResponse;
import com.brarifen.fort.domain.helpers.EnrollmentInfo;
import com.brarifen.fort.util.Toaster;

import java.util.List;
import java.util.Objects;

public class EnrollmentSelectConfigProfile extends EnrollActivity {

    private List<EnrollmentInfo> _enrollmentProfileList;

    private ImageButton _enrollButton;

    /**
     * Set only by a radio button click, which also reveals the enroll button, so a URL has been
     * chosen by the time the button can be pressed.
     */
    private String _selectedEnrollProfileUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enroll_choose_profile);

        _enrollmentProfileList = getEnrollmentsFromIntent();
        initUComponents();

        ActionBar actionBar = getActionBar();
        Objects.requireNonNull(actionBar).setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.box));
    }

    private void initUComponents() {
        _enrollButton = (ImageButton) findViewById(R.id.btn_enroll);
        _enrollButton.setVisibility(View.INVISIBLE);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.enroll_profile_radio_group);
        // Each button has its own listener holding its entry's URL, so the last click decides the
        // URL sent on.
        for (EnrollmentInfo enrollInfo : _enrollmentProfileList) {
            RadioButton button = new RadioButton(this);
            button.setText(enrollInfo.getTitle() + "\n" + enrollInfo.getDescription());
            button.setPadding(80, 15, 0, 15);
            button.setOnClickListener(new OnProfileRadioButtonClickListener(enrollInfo.getEnrollUrl()));
            radioGroup.addView(button, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    private void makeEnrollButtonVisible() {
        _enrollButton.setVisibility(View.VISIBLE);
    }

    private List<EnrollmentInfo> getEnrollmentsFromIntent() {
        String enrollmentsJson = getIntent().getStringExtra(GetEnrollmentsResponse.class.getName());
        GetEnrollmentsResponse getEnrollmentsResponse = GetEnrollmentsResponse.Converters.fromJson(enrollmentsJson);
        // finish() does not stop this method; the list from the response is still returned and
        // used to build the buttons.
        if (getEnrollmentsResponse.equals(GetEnrollmentsResponse.EMPTY)) {
            Toaster.toast(R.string.something_went_wrong, this);
            finish();
        }
        return getEnrollmentsResponse.getEnrollmentList();
    }

    public void onBackBtnPressed(View view) {
        finish();
    }

    public void onEnrollBtnPressed(View view) {
        Intent intent = new Intent(this, EnrollTermsOfService.class);
        intent.putExtra("enroll_profile_url", _selectedEnrollProfileUrl);
        startActivity(intent);

    }

    private class OnProfileRadioButtonClickListener implements View.OnClickListener {

        private final String _enrollUrl;

        public OnProfileRadioButtonClickListener(String enrollUrl) {
            _enrollUrl = enrollUrl;
        }

        @Override
        public void onClick(View v) {
            makeEnrollButtonVisible();
            _selectedEnrollProfileUrl = _enrollUrl;
        }

    }
}
