/*
 * Tests the home screen, check-in and single runs of the command loop against a server returned by
 * TestDevice.resetWithServer. TestDevice.poll runs the loop once; the tests expect true when the
 * run succeeds and false when the app is not checked in or the server is down.
 */
package com.brarifen.fort;

import static com.brarifen.fort.TestDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.MdmServerStandIn;

/**
 * The app's start, check-in and the command loop against the MDM server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandLoopTest {

    private MdmServerStandIn server;
    private String udid;

    @Before
    public void setUp() throws Exception {
        server = TestDevice.resetWithServer();
        udid = TestDevice.UDID;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void homeStartsOnWorkProfileCreationOrAsDeviceOwnerOnEnrollment() throws Exception {
        Activity fresh = TestDevice.launch();
        // Before the device is owned, the create-workspace button shows and the enrollment button
        // is invisible.
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.create_workspace).getVisibility());
        assertEquals(View.INVISIBLE, fresh.findViewById(R.id.btn_do_enrollment).getVisibility());

        TestDevice.deviceOwner();
        Activity owned = TestDevice.launch();
        // As device owner, the enrollment button shows and the whole buttonsLayout is GONE.
        assertEquals(View.VISIBLE, owned.findViewById(R.id.btn_do_enrollment).getVisibility());
        assertEquals(View.GONE, owned.findViewById(R.id.buttonsLayout).getVisibility());
    }

    @Test
    public void checkInAgainstTheStandInSetsTheCheckedInState() throws Exception {
        // enrolledWith returns the AppConfig; clearing the checked-in flag makes checkIn contact
        // the server.
        AppConfig config = TestDevice.enrolledWith(server);
        config.setIsCheckedIn(false);
        // null until the callback runs, which is what the wait below checks.
        AtomicReference<Boolean> answer = new AtomicReference<>();
        AppManager.getInstance(app()).checkIn(answer::set);

        assertTrue(TestDevice.await(() -> answer.get() != null, 10000));
        assertTrue(answer.get());
        assertTrue(AppManager.getInstance(app()).isCheckedIn());
        // The server keeps the last check-in message for the UDID; it must be a TokenUpdate.
        assertEquals("TokenUpdate", server.lastCheckIn(udid).get("MessageType"));
    }

    @Test
    public void contactServerAnswersAQueuedDeviceInformation() throws Exception {
        TestDevice.enrolledWith(server);
        String uuid = server.queue(udid, "DeviceInformation",
                Collections.singletonMap("Queries", Arrays.asList("OSVersion", "Model")));
        Activity home = TestDevice.launch();
        // The click on its own must reach the server; no TestDevice.poll is called here.
        home.findViewById(R.id.contactServerBtn).performClick();

        assertTrue(TestDevice.await(() -> server.result(uuid) != null, 20000));
        Map<String, Object> result = server.result(uuid);
        assertEquals("Acknowledged", result.get("Status"));
        Map<?, ?> answers = (Map<?, ?>) result.get("QueryResponses");
        assertNotNull(answers.get("OSVersion"));
        assertNotNull(answers.get("Model"));
    }

    @Test
    public void syncNowInTheMenuContactsTheServer() throws Exception {
        TestDevice.enrolledWith(server);
        String uuid = server.queue(udid, "ProfileList", Collections.emptyMap());
        shadowOf(TestDevice.launch()).clickMenuItem(R.id.sync_now);

        assertTrue(TestDevice.await(() -> server.result(uuid) != null, 20000));
    }

    @Test
    public void anUnknownRequestTypeIsAnsweredNotImplementedAndTheLoopGoesOn() throws Exception {
        TestDevice.enrolledWith(server);
        // The unknown type is queued first, and the ProfileList command after it must still be
        // acknowledged in the same poll.
        String unknown = server.queue(udid, "NoSuchRequest", Collections.emptyMap());
        String next = server.queue(udid, "ProfileList", Collections.emptyMap());

        assertTrue(TestDevice.poll());
        assertEquals("ErrorNotImplemented", server.result(unknown).get("Status"));
        assertEquals("Acknowledged", server.result(next).get("Status"));
    }

    @Test
    public void theLoopFailsWhenNotCheckedInOrTheServerIsDown() throws Exception {
        TestDevice.enrolledWith(server).setIsCheckedIn(false);
        // Not checked in: the loop run reports failure.
        assertFalse(TestDevice.poll());

        // enrolledWith restores a checked-in enrollment, so the second failure comes only from the
        // stopped server.
        TestDevice.enrolledWith(server);
        server.stop();
        assertFalse(TestDevice.poll());
    }
}
