/*
 * Queues each device-control command on the MDM server, runs the command loop once through
 * TestDevice.poll, and checks both the status the app answers and the effect on Robolectric's
 * system services. RebootingDevicePolicyManager, registered through @Config, records reboot calls
 * and keeps the lock-screen text, which tests read back through Shadow.extract or the manager
 * itself. setUp enrolls with a new server and fetches the policy and keyguard managers. Each test
 * then grants only what it needs: an active admin, device owner, or the passcode reset token, so
 * that the refusal test can step through them one at a time.
 */
package com.brarifen.fort;

import static com.brarifen.fort.TestDevice.admin;
import static com.brarifen.fort.TestDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.brarifen.fort.activities.PlayLostModeSoundActivity;
import com.brarifen.fort.activities.enrollment.EnrollInitialScreen_v3;
import com.brarifen.fort.domain.xml.Key;
import com.brarifen.fort.util.DataUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.MdmServerStandIn;

/**
 * The device-control commands (lock, clear passcode, restart, lock-screen text, lost-mode sound,
 * organization change, encryption) queued on the MDM server stand-in and run by the command loop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceControlCommandsTest.RebootingDevicePolicyManager.class)
public class DeviceControlCommandsTest {

    /** The system's side of reboot and the lock-screen owner info, which Robolectric leaves out. */
    @Implements(DevicePolicyManager.class)
    public static class RebootingDevicePolicyManager extends ShadowDevicePolicyManager {
        /**
         * Package-private so tests can read it after Shadow.extract; it holds one entry for each
         * reboot call, in call order.
         */
        final List<ComponentName> reboots = new ArrayList<>();
        private CharSequence lockScreenInfo;

        @Implementation
        protected void reboot(ComponentName admin) {
            reboots.add(admin);
        }

        @Implementation
        protected void setDeviceOwnerLockScreenInfo(ComponentName admin, CharSequence info) {
            lockScreenInfo = info;
        }

        @Implementation
        protected CharSequence getDeviceOwnerLockScreenInfo() {
            return lockScreenInfo;
        }
    }

    private MdmServerStandIn server;
    private String udid;
    private DevicePolicyManager dpm;
    private KeyguardManager keyguard;

    @Before
    public void setUp() throws Exception {
        server = TestDevice.resetWithServer();
        udid = TestDevice.UDID;
        TestDevice.enrolledWith(server);
        dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        keyguard = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Queues one command, runs the command loop once and returns the command's result. */
    private Map<String, Object> run(String requestType, Map<String, Object> params) throws Exception {
        // Returns the whole result map, for tests that pass parameters or read more than the
        // status.
        String uuid = server.queue(udid, requestType, params);
        assertTrue(TestDevice.poll());
        return server.result(uuid);
    }

    private Object status(String requestType) throws Exception {
        // Runs one command with no parameters and returns its status.
        return statuses(requestType).get(0);
    }

    /** Queues the commands, runs the command loop once and returns their result statuses in order. */
    private List<Object> statuses(String... requestTypes) throws Exception {
        List<String> uuids = new ArrayList<>();
        for (String type : requestTypes) {
            // Queued with null parameters; results are read back in the order the types were
            // given.
            uuids.add(server.queue(udid, type, null));
        }
        assertTrue(TestDevice.poll());
        List<Object> statuses = new ArrayList<>();
        for (String uuid : uuids) {
            statuses.add(server.result(uuid).get("Status"));
        }
        return statuses;
    }

    /** The device-admin activation the user grants. */
    private void adminActive() {
        // Marks admin() as an active device admin in the shadow.
        shadowOf(dpm).setActiveAdmin(admin());
    }

    @Test
    public void deviceLockLocksTheScreen() throws Exception {
        adminActive();
        assertEquals("Acknowledged", status("DeviceLock"));
        assertTrue(keyguard.isDeviceLocked());
    }

    @Test
    public void clearPasscodeRemovesThePasscodeWithTheResetTokenOnly() throws Exception {
        TestDevice.deviceOwner();
        // With a passcode set and no reset token, the first ClearPasscode must fail and leave the
        // passcode in place.
        shadowOf(keyguard).setIsDeviceSecure(true); // the user's passcode
        assertEquals("Error", status("ClearPasscode"));
        assertTrue(keyguard.isDeviceSecure());

        DataUtil.checkAndSetClearPassToken(app(), true); // as the check-in at enrollment does
        // Both the app's stored token flag and an active reset token in the shadow are in place
        // before the second attempt.
        shadowOf(dpm).activateResetToken(admin()); // the user's next unlock
        assertEquals("Acknowledged", status("ClearPasscode"));
        assertFalse(keyguard.isDeviceSecure());
        // The password the app set last is the empty one, which matches isDeviceSecure turning
        // false.
        assertEquals("", shadowOf(dpm).getLastSetPassword());
    }

    @Test
    public void restartDeviceRebootsTheDeviceOwnerAfterAnswering() throws Exception {
        TestDevice.deviceOwner();
        assertEquals("Acknowledged", status("RestartDevice"));
        RebootingDevicePolicyManager system = Shadow.extract(dpm);
        // The reboot is recorded only after the main looper is idled, so the Acknowledged status
        // is sent before the reboot happens; exactly one reboot with admin() is expected.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(Collections.singletonList(admin()), system.reboots);
    }

    @Test
    public void lockScreenTextIsSetAndAnEmptyOneClearsIt() throws Exception {
        TestDevice.deviceOwner();
        assertEquals("Acknowledged", run("LockScreenText",
                Collections.singletonMap(Key.TEXT, "Found? Call +385 1 234 567")).get("Status"));
        assertEquals("Found? Call +385 1 234 567", String.valueOf(dpm.getDeviceOwnerLockScreenInfo()));

        // status() sends no parameters, so no text is given, and the stored info must then read
        // back as null.
        assertEquals("Acknowledged", status("LockScreenText"));
        assertNull(dpm.getDeviceOwnerLockScreenInfo());
    }

    @Test
    public void playLostModeSoundOpensItsScreenWhichSoundsTheAlarm() throws Exception {
        // No admin is granted first: this command is expected to be acknowledged without one.
        assertEquals("Acknowledged", status("PlayLostModeSound"));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(PlayLostModeSoundActivity.class.getName(), started.getComponent().getClassName());

        // The device's alarm sound and its camera with a torch.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo());
        CameraManager cameras = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Activity screen = Robolectric.buildActivity(PlayLostModeSoundActivity.class, started).setup().get();
        // The screen stays open while the phone vibrates and the torch of camera "0" is on.
        assertFalse(screen.isFinishing());
        assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void organizationChangeNotifiesAndHomeRemovesTheNotificationOnceEnrolled() throws Exception {
        assertEquals("Acknowledged", run("ChangeOrganizationTo",
                Collections.singletonMap(Key.Enrollment.ORGANIZATION_URL, "https://new.example.com/enroll")).get("Status"));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notification = notifications.getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's tap intent opens EnrollInitialScreen_v3 with the new URL as the
        // "enrollment_url" extra.
        assertEquals(EnrollInitialScreen_v3.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://new.example.com/enroll", tap.getStringExtra("enrollment_url"));

        // Launching home once enrolled must remove the notification.
        TestDevice.launch();
        assertEquals(0, notifications.size());
    }

    @Test
    public void encryptDeviceRequiresEncryptionAndOpensTheSystemScreen() throws Exception {
        adminActive();
        // Encryption is reported inactive before the command runs.
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        assertEquals("Acknowledged", status("EncryptDevice"));
        assertTrue(dpm.getStorageEncryption(admin()));
        assertEquals(DevicePolicyManager.ACTION_START_ENCRYPTION, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void theCommandsRefuseWithoutActiveAdminDeviceOwnerOrAccessRight() throws Exception {
        // With no active admin, all five commands answer the same error, in queue order.
        assertEquals(Collections.nCopies(5, "ErrorDeviceAdminNotActive"),
                statuses("DeviceLock", "ClearPasscode", "RestartDevice", "LockScreenText", "EncryptDevice"));

        adminActive();
        // With an active admin that is not device owner, these three answer
        // ErrorAndroidEnterpriseOnly instead.
        assertEquals(Collections.nCopies(3, "ErrorAndroidEnterpriseOnly"),
                statuses("ClearPasscode", "RestartDevice", "LockScreenText"));
        RebootingDevicePolicyManager system = Shadow.extract(dpm);
        // After idling the main looper no reboot may have been recorded, so the refused
        // RestartDevice did not reboot later either.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(system.reboots.isEmpty());

        TestDevice.deviceOwner();
        // Device owner, with the ALLOW_DEVICE_LOCK_AND_PASSCODE_REMOVAL bit cleared from the
        // access rights.
        TestDevice.enrolledWith(server).setAccessRights(8191 & ~Key.AccessRights.ALLOW_DEVICE_LOCK_AND_PASSCODE_REMOVAL);
        String lock = server.queue(udid, "DeviceLock", null);
        String clear = server.queue(udid, "ClearPasscode", null);
        assertTrue(TestDevice.poll());
        // Each refusal is a plain Error whose first ErrorChain entry has the MCMDMErrorDomain
        // domain; the device must stay unlocked.
        for (String uuid : new String[] {lock, clear}) {
            assertEquals("Error", server.result(uuid).get("Status"));
            assertEquals("MCMDMErrorDomain", ((Map<?, ?>) ((List<?>) server.result(uuid).get("ErrorChain")).get(0)).get("ErrorDomain"));
        }
        assertFalse(keyguard.isDeviceLocked());
    }
}
