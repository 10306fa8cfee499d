/*
 * Runs the app's unattended paths against a local MDM server and, where a test needs one, a push
 * server: scheduled WorkManager work, the push service, the boot broadcast, check-in filling the
 * installed-apps list, and the debug-log upload. setUp resets the device, starts a new server and
 * enrolls with it. Each test then queues commands for the device's UDID with server.queue and
 * reads each answer back by its UUID with server.result. Push tests go through connectPush, which
 * delivers the push server's URL in a polled Settings command before it expects the push service
 * to start. Outcomes that arrive later are waited for with TestDevice.await and a timeout.
 */
package com.brarifen.fort;

import static com.brarifen.fort.TestDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.brarifen.fort.activities.AlertActivity;
import com.brarifen.fort.activities.KioskActivity;
import com.brarifen.fort.service.ServerPoolingWorker;
import com.brarifen.fort.service.SocketIOPushService;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.MdmServerStandIn;
import standin.PushServerStandIn;

/**
 * The parts that run without the user: periodic polling, the push channel, the start after boot,
 * the installed-apps list and the log upload.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPartsTest {

    private MdmServerStandIn server;
    /**
     * Stays null unless a test starts a push server; tearDown checks for null so tests without
     * push still tear down.
     */
    private PushServerStandIn push;
    private WorkManager workManager;
    /**
     * Set only once a test has built the push service through Robolectric; tearDown destroys it
     * before it stops the push server and then the MDM server.
     */
    private ServiceController<SocketIOPushService> pushService;
    private String udid;

    @Before
    public void setUp() throws Exception {
        // The reset comes first, so the server and enrollment below are set up on the state it
        // leaves; the returned WorkManager is the one pollingWork queries.
        workManager = TestDevice.reset();
        server = new MdmServerStandIn(0, null);
        server.start();
        udid = TestDevice.UDID;
        // Points the app at this server; every command queued for udid relies on this enrollment.
        TestDevice.enrolledWith(server);
    }

    @After
    public void tearDown() {
        if (pushService != null) {
            pushService.destroy();
        }
        if (push != null) {
            push.stop();
        }
        server.stop();
    }

    /** Queues a Settings command that configures this app itself (ApplicationConfiguration). */
    private String queueOwnConfiguration(Map<String, Object> configuration) {
        // A LinkedHashMap keeps Item, Identifier and Configuration in the order they are written;
        // Identifier is the app's own package name, so the setting is aimed at this app.
        Map<String, Object> setting = new LinkedHashMap<>();
        setting.put("Item", "ApplicationConfiguration");
        setting.put("Identifier", app().getPackageName());
        setting.put("Configuration", configuration);
        // The command's single parameter, "Settings", is a list holding just this one setting; the
        // returned UUID is the key for reading its result later.
        return server.queue(udid, "Settings", Collections.singletonMap("Settings", Collections.singletonList(setting)));
    }

    /** The server names the push server; the host creates the service the app asked for; it connects. */
    private void connectPush() throws Exception {
        // The push server is started before the Settings command is queued, because its url() is
        // the value sent as PushServer.
        push = new PushServerStandIn(0);
        push.start();
        String uuid = queueOwnConfiguration(Collections.singletonMap("PushServer", push.url()));
        // One poll runs the command loop, which fetches and applies the Settings command; only
        // after it is acknowledged is the started service looked for.
        assertTrue(TestDevice.poll());
        assertEquals("Acknowledged", server.result(uuid).get("Status"));
        startedPushServiceConnects();
    }

    /** The host creates the push service that the app asked for; it connects to the push server. */
    private void startedPushServiceConnects() throws Exception {
        // Robolectric records startService calls instead of running them, so the service is taken
        // from that record and built by hand with the same intent.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(SocketIOPushService.class.getName(), started.getComponent().getClassName());
        // create() runs onCreate, then startCommand(0, 1) runs onStartCommand with flags 0 and
        // start id 1, as the system would.
        pushService = Robolectric.buildService(SocketIOPushService.class, started).create().startCommand(0, 1);
        // Both sides must agree: the service reports a connected socket and the push server counts
        // exactly one connection, so a second connection would also fail the wait.
        assertTrue(TestDevice.await(() -> SocketIOPushService.isSocketConnected() && push.connectedCount() == 1, 20000));
    }

    /** The scheduled polling work (WorkManager tags work with its worker's class name), or null. */
    private WorkInfo pollingWork() {
        try {
            // get() blocks on the future; any exception becomes an AssertionError, so lambdas
            // passed to await can call this without declaring throws.
            List<WorkInfo> infos = workManager.getWorkInfosByTag(ServerPoolingWorker.class.getName()).get();
            // Only the first matching WorkInfo is looked at; null means nothing is scheduled,
            // which the boot test checks with assertNotNull.
            return infos.isEmpty() ? null : infos.get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void scheduledPollingRunsAQueuedCommand() throws Exception {
        // Nothing calls TestDevice.poll in this test, so the answer can only come from the
        // scheduled work running the command loop.
        String uuid = server.queue(udid, "DeviceInformation", Collections.singletonMap("Queries", Arrays.asList("OSVersion")));
        AppManager.getInstance(app()).schedulePeriodicServerPooling();

        // Ran once and succeeded: back to ENQUEUED for the next period without a retry counted.
        assertTrue(TestDevice.await(() -> server.result(uuid) != null && pollingWork().getState() == WorkInfo.State.ENQUEUED
                && pollingWork().getRunAttemptCount() == 0, 20000));
        // The result was already non-null in the wait; here its status must be Acknowledged.
        assertEquals("Acknowledged", server.result(uuid).get("Status"));
    }

    @Test
    public void aPoolingIntervalOfZeroStopsPollingAndANegativeOneIsRefused() throws Exception {
        // The device is made device owner before the polling work is scheduled and the commands
        // are queued.
        TestDevice.deviceOwner();
        AppManager.getInstance(app()).schedulePeriodicServerPooling();
        // Both commands are queued before the single poll, so one run of the loop handles them in
        // queue order: 0 first, then -5.
        String stop = server.queue(udid, "ServerPooling", Collections.singletonMap("PoolingInterval", 0));
        String negative = server.queue(udid, "ServerPooling", Collections.singletonMap("PoolingInterval", -5));

        assertTrue(TestDevice.poll());
        assertEquals("Acknowledged", server.result(stop).get("Status"));
        // The cancellation is waited for rather than checked right after the poll.
        assertTrue(TestDevice.await(() -> pollingWork().getState() == WorkInfo.State.CANCELLED, 5000));
        assertEquals("Error", server.result(negative).get("Status"));
        // The interval is still 0, the value the first command set, which shows the refused -5
        // changed nothing.
        assertEquals(0, AppManager.getInstance(app()).getAppConfig().getServerPoolingIntervalInMinutes());
    }

    @Test
    public void aPushMakesTheDeviceAnswerAQueuedCommand() throws Exception {
        connectPush();
        // No TestDevice.poll follows, so the command can only be fetched because of the push; the
        // IsPushServerConnected query makes the answer report the live connection.
        String uuid = server.queue(udid, "DeviceInformation",
                Collections.singletonMap("Queries", Collections.singletonList("IsPushServerConnected")));

        assertEquals(1, push.poll(udid));
        assertTrue(TestDevice.await(() -> server.result(uuid) != null, 20000));
        // assertEquals(true, ...) compares the boxed Boolean in QueryResponses with Boolean.TRUE.
        assertEquals(true, ((Map<?, ?>) server.result(uuid).get("QueryResponses")).get("IsPushServerConnected"));
    }

    @Test
    public void anAlertPushShowsANotificationThatOpensAlertActivity() throws Exception {
        connectPush();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        assertEquals(1, push.alert(udid, "Update tonight"));
        assertTrue(TestDevice.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 20000));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The PendingIntent's saved intent is what a tap would send; building AlertActivity from
        // it shows the alert text reaches the screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AlertActivity.class.getName(), tap.getComponent().getClassName());
        Activity alert = Robolectric.buildActivity(AlertActivity.class, tap).setup().get();
        assertTrue(((TextView) alert.findViewById(R.id.tv_alerts)).getText().toString().contains("Update tonight"));
    }

    @Test
    public void afterBootPollingIsScheduledThePushServerReconnectsAndKioskRestartsWhenItWasOn() throws Exception {
        TestDevice.deviceOwner();
        push = new PushServerStandIn(0);
        push.start();
        // The push URL is written straight into AppConfig and not delivered by a Settings command,
        // so only the boot broadcast can be what starts the push service here.
        AppManager.getInstance(app()).getAppConfig().setPushServer(push.url());
        // setPackage limits delivery to this app's receivers; the same intent is sent a second
        // time further down.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName());
        app().sendBroadcast(boot);
        // The condition is never true, so this just waits out the timeout to let the broadcast be
        // handled; the false result is ignored.
        TestDevice.await(() -> false, 200);
        assertNotNull(pollingWork());
        // On the first boot the kiosk flag is off, so no activity may have been started.
        assertNull(shadowOf(app()).getNextStartedActivity());
        startedPushServiceConnects();

        // Only the kiosk flag changes before the second broadcast, so a KioskActivity start must
        // come from that flag.
        AppManager.getInstance(app()).getAppConfig().setIsKioskActive(true);
        app().sendBroadcast(boot);
        TestDevice.await(() -> false, 200);
        Intent kiosk = shadowOf(app()).getNextStartedActivity();
        assertNotNull(kiosk);
        assertEquals(KioskActivity.class.getName(), kiosk.getComponent().getClassName());
    }

    @Test
    public void afterCheckInTheInstalledAppsListComesBackFilled() throws Exception {
        // In a work profile the list comes from the PackageManager (the unlicensed Knox stand-in lists none).
        shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE)).setProfileOwner(TestDevice.admin());
        AppConfig config = AppManager.getInstance(app()).getAppConfig();
        // The flag is cleared so that checkIn has to go to the server again.
        config.setIsCheckedIn(false);
        // Stays null until checkIn calls back, so the wait below can tell "no answer yet" from a
        // false answer.
        AtomicReference<Boolean> checkedIn = new AtomicReference<>();
        AppManager.getInstance(app()).checkIn(checkedIn::set);
        // The wait needs both a true callback and a non-empty list, since the list may be filled
        // after the callback.
        assertTrue(TestDevice.await(() -> Boolean.TRUE.equals(checkedIn.get())
                && !config.getInstalledApplicationDataList().isEmpty(), 20000));

        String uuid = server.queue(udid, "InstalledApplicationList", Collections.emptyMap());
        assertTrue(TestDevice.poll());
        List<?> apps = (List<?>) server.result(uuid).get("InstalledApplicationList");
        // Only the first entry is checked: it must be this app's own package.
        assertEquals(app().getPackageName(), ((Map<?, ?>) apps.get(0)).get("Identifier"));
    }

    @Test
    public void aLogUploadReachesTheConfiguredServerLogUrl() throws Exception {
        Map<String, String> upload = new HashMap<>();
        // The handler keeps the raw query and body of the upload; both it and the wait below go
        // through synchronized (upload).
        server.createContext("/logs", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            synchronized (upload) {
                upload.put("query", exchange.getRequestURI().getRawQuery());
                upload.put("body", body.toString(StandardCharsets.UTF_8));
            }
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // The first Settings command turns sending on and names the /logs URL that the handler
        // above serves.
        Map<String, Object> debug = new LinkedHashMap<>();
        debug.put("EnableSendingDebugLogsToServer", true);
        debug.put("ServerLogUrl", server.baseUrl() + "/logs");
        queueOwnConfiguration(debug);
        // an error logged with its exception: the failed download's stack trace is in the upload
        server.queue(udid, "InstallMedia", Map.of("MediaURL", server.baseUrl() + "/media/missing.pdf", "PersistentID", "7"));
        queueOwnConfiguration(Collections.singletonMap("SendDebugLogsToServer", true));
        assertTrue(TestDevice.poll());

        assertTrue(TestDevice.await(() -> {
            synchronized (upload) {
                return upload.containsKey("query");
            }
        }, 20000));
        String version = AppManager.getInstance(app()).getAppVersionName();
        // The version is checked to be non-empty, so the exact query match below cannot pass with
        // a blank value.
        assertFalse(version.isEmpty());
        // The query must hold exactly appVersion and then deviceId, with no other parameters.
        assertEquals("appVersion=" + version + "&deviceId=" + udid, upload.get("query"));
        assertTrue(upload.get("body").contains("at com.brarifen.fort.domain.command.request.InstallMediaCommand.download("));
    }
}
