package com.brarifen.fort;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.EnrollmentStandIn;
import standin.MdmServerStandIn;
import standin.PushServerStandIn;

/**
 * The app's start in its host, Robolectric (README): starts the server stand-ins on 127.0.0.1,
 * does the host's part (WorkManager's startup, the launcher intent; with -Dfort.deviceOwner=true
 * the device-owner role that provisioning grants), launches the MAIN/LAUNCHER activity under the app's label
 * and prints what the screen shows. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestDevice.reset();
        MdmServerStandIn server = new MdmServerStandIn();
        EnrollmentStandIn enrollment = new EnrollmentStandIn(server);
        PushServerStandIn push = new PushServerStandIn();
        enrollment.start();
        push.start();
        System.out.println("MDM server stand-in: " + server.serverUrl() + ", enrollment URL: "
                + enrollment.enrollmentUrl() + ", push server: " + push.url());
        if (Boolean.getBoolean("fort.deviceOwner")) {
            TestDevice.deviceOwner();
        }

        Activity activity = TestDevice.launch();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            print(dialog.getWindow().getDecorView());
        }
        enrollment.stop();
        push.stop();
    }

    /** Visible texts, and the buttons by their description or id. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view.isClickable() ? "[button] " : "") + ((TextView) view).getText());
        } else if (view.isClickable() && view.getId() != View.NO_ID) {
            CharSequence label = view.getContentDescription();
            System.out.println("[button] " + (label != null ? label : view.getResources().getResourceEntryName(view.getId())));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
