package com.brarifen.fort;

import static com.brarifen.fort.TestDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarifen.fort.activities.Home;
import com.brarifen.fort.activities.SelfServiceActivity;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.MdmServerStandIn;

/**
 * Home's jobs from its buttons, menu and first start, against the MDM server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private MdmServerStandIn server;
    private String udid;
    private AppConfig config;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        server = new MdmServerStandIn(0, null);
        server.start();
        udid = Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ANDROID_ID);
        config = TestDevice.enrolledWith(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Home launch() {
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    private static AlertDialog latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A device with Google Play services, whose presence Home checks before push registration. */
    private static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(gms);
    }

    /** The platform's dangerous permissions among those the app requests (Robolectric defines none). */
    private static void definePlatformPermissions(String... names) {
        for (String name : names) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(app().getPackageManager()).addPermissionInfo(info);
        }
    }

    @Test
    public void firstStartWelcomesThenAsksForDeviceAdminAndThePermissions() throws Exception {
        definePlatformPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // Write-settings access is off until the user allows it.
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.strOpToOp(AppOpsManager.OPSTR_WRITE_SETTINGS),
                android.os.Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
        Home home = launch();
        AlertDialog welcome = latestDialog();
        assertEquals(app().getString(R.string.brarifen_welcome), shadowOf(welcome).getTitle().toString());

        clickPositive(welcome);
        ShadowActivity.IntentForResult adminRequest = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminRequest.intent.getAction());
        assertEquals(TestDevice.admin(), adminRequest.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The user declines: Home says so.
        shadowOf(home).receiveResult(adminRequest.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Administration enable FAILED!", ShadowToast.getTextOfLatestToast());

        // The user activates the admin: the runtime permissions and write-settings access are asked for.
        shadowOf((DevicePolicyManager) app().getSystemService(DevicePolicyManager.class)).setActiveAdmin(TestDevice.admin());
        shadowOf(home).receiveResult(adminRequest.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest permissions = shadowOf(home).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA),
                Arrays.asList(permissions.requestedPermissions));
        Intent writeSettings = null;
        Intent permissionDialog = null;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
            writeSettings = Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(next.intent.getAction()) ? next.intent : writeSettings;
            permissionDialog = PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction()) ? next.intent : permissionDialog;
        }
        assertEquals("package:" + app().getPackageName(), writeSettings.getDataString());

        // The system's permission dialog answers that one was denied: Home asks again.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        shadowOf(home).receiveResult(permissionDialog, Activity.RESULT_OK, answer);
        assertNotSame(permissions, shadowOf(home).getLastRequestedPermission());
    }

    @Test
    public void reRegisterNotificationsTakesAPushTokenAndChecksIn() throws Exception {
        TestDevice.deviceOwner();
        installPlayServices();
        Home home = launch();
        String token = config.getFCMTokenFromFortPrefs();
        assertNotEquals(AppManager.NO_PUSH_TOKEN, token);

        home.findViewById(R.id.reRegisterFcmBtn).performClick();
        clickPositive(latestDialog());
        assertTrue(TestDevice.await(() -> "CheckIn - successful".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(config.getReregisterFcm());
        assertEquals(token, server.lastCheckIn(udid).get("RegistrationID"));
    }

    @Test
    public void deviceInfoAndMdmRightsDialogsPrivacyLinkAndEmail() throws Exception {
        TestDevice.deviceOwner();
        config.setAccessRights(8 | 16);
        Home home = launch();

        home.findViewById(R.id.deviceInformationBtn).performClick();
        assertEquals(app().getString(R.string.device_info), shadowOf(latestDialog()).getTitle().toString());
        assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("Android 15 (API 35)"));

        home.findViewById(R.id.mdmRightsBtn).performClick();
        String rights = shadowOf(latestDialog()).getMessage().toString();
        assertTrue(rights.contains("- Device erase") && rights.contains("- List device information"));
        assertTrue(!rights.contains("- List installed application"));

        home.findViewById(R.id.privacyPolicyBtn).performClick();
        Intent privacy = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://privacy.example/policy/", privacy.getDataString());

        home.onSendEmailPressed(home.findViewById(R.id.btn_send_gcm_reg_id));
        Intent email = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(udid));
    }

    @Test
    public void selfServiceOpensTheServersSelfServicePage() throws Exception {
        TestDevice.deviceOwner();
        Home home = launch();
        home.findViewById(R.id.doneBtn).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        String page = server.baseUrl() + MdmServerStandIn.SELF_SERVICE_PATH;
        assertEquals(page, started.getStringExtra("selfServiceUrl"));

        SelfServiceActivity selfService = Robolectric.buildActivity(SelfServiceActivity.class, started).setup().get();
        WebView web = selfService.findViewById(R.id.webView);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // The web view's part: fetch the page and follow its links.
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        String html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(200, connection.getResponseCode());
        WebViewClient client = shadowOf(web).getWebViewClient();
        String devices = server.baseUrl() + "/selfservice/devices";
        assertTrue(html.contains("/selfservice/devices") && html.contains("/selfservice/start"));
        client.shouldOverrideUrlLoading(web, devices);
        assertEquals(devices, shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, server.baseUrl() + "/selfservice/start");
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void workProfileCreationAsksTheProvisioningAppThenOffersUninstall() throws Exception {
        config.setEnrollmentCompleted(false);
        config.setIsCheckedIn(false);
        Home home = launch();
        home.findViewById(R.id.create_workspace).performClick();
        clickPositive(latestDialog());
        assertEquals("Device provisioning cannot be done", ShadowToast.getTextOfLatestToast());

        // A device with the system's provisioning app.
        Intent provisioning = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        ResolveInfo provisioner = new ResolveInfo();
        provisioner.activityInfo = new ActivityInfo();
        provisioner.activityInfo.packageName = "com.android.managedprovisioning";
        provisioner.activityInfo.name = "com.android.managedprovisioning.ProvisioningActivity";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(provisioning, provisioner);
        home.findViewById(R.id.create_workspace).performClick();
        clickPositive(latestDialog());
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, request.intent.getAction());
        assertEquals(TestDevice.admin(), request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));

        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(app().getString(R.string.delete_fort_msg), shadowOf(latestDialog()).getMessage().toString());
        clickPositive(latestDialog());
        assertEquals(Intent.ACTION_DELETE, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void aDeviceOwnerIsToldItCannotCreateAWorkProfile() throws Exception {
        TestDevice.deviceOwner();
        Home home = launch();
        shadowOf(home).clickMenuItem(R.id.create_work_profile);
        assertEquals(app().getString(R.string.create_wp_msg_for_os_11), ShadowToast.getTextOfLatestToast());
    }
}
