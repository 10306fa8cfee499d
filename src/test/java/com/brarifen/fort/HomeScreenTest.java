/*
 * Tests Home on a device that is already enrolled: setUp resets the device with a fresh
 * MdmServerStandIn and stores that enrollment in AppConfig, which each test then changes or reads
 * before and after launching Home. Dialogs, started intents, toasts and broadcasts are observed
 * through Robolectric shadows, and the system's answers (activity results, permission results,
 * accounts) are fed back by hand. Configuration changes that must come from the server are queued
 * as commands and applied by one TestDevice.poll before Home is launched or its menu is prepared
 * again. The helpers here only build Home, open its menu, press dialog buttons and add packages or
 * permissions to the package manager.
 */
package com.brarifen.fort;

import static com.brarifen.fort.TestDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brarifen.fort.activities.Home;
import com.brarifen.fort.activities.SelfServiceActivity;
import com.brarifen.fort.activities.enrollment.EnrollInitialScreen;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.MdmServerStandIn;
import xmlwise.Plist;

/**
 * Home's jobs from its buttons, menu and first start, against the MDM server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Stopped in tearDown; tests may add their own handlers to it with createContext.
     */
    private MdmServerStandIn server;
    private String udid;
    /**
     * The AppConfig that enrolledWith returns; tests set flags on it before launching Home and
     * read Home's effects back from it.
     */
    private AppConfig config;

    @Before
    public void setUp() throws Exception {
        server = TestDevice.resetWithServer();
        udid = TestDevice.UDID;
        config = TestDevice.enrolledWith(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Home launch() {
        // setup runs create, start and resume, so any dialog Home shows on first start is already
        // up when launch returns.
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    /** A device without password requirements says its password is sufficient (Robolectric says no). */
    private static void passwordSufficient() {
        shadowOf(app().getSystemService(DevicePolicyManager.class)).setActivePasswordSufficient(true);
    }

    /** The options menu as the action bar builds it when the user opens it. */
    private static Menu openMenu(Home home) {
        // Both calls, in the order the framework makes them, so visibility set while preparing is
        // already in place on the returned menu.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static AlertDialog latestDialog() {
        // Fails at once when no dialog was shown, rather than with a NullPointerException later.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work the click posts has run before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A device with Google Play services, whose presence Home checks before push registration. */
    private static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Only the package entry is added; nothing of it runs.
        shadowOf(app().getPackageManager()).installPackage(gms);
    }

    /** The platform's dangerous permissions among those the app requests (Robolectric defines none). */
    private static void definePlatformPermissions(String... names) {
        for (String name : names) {
            // Marked dangerous so they count among the runtime permissions the app requests.
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(app().getPackageManager()).addPermissionInfo(info);
        }
    }

    @Test
    public void firstStartWelcomesThenAsksForDeviceAdminAndThePermissions() throws Exception {
        // Only these two are defined, so the permission request is expected to list exactly them.
        definePlatformPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // Write-settings access is off until the user allows it.
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.strOpToOp(AppOpsManager.OPSTR_WRITE_SETTINGS),
                android.os.Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
        // On first start Home shows its welcome dialog while launching.
        Home home = launch();
        AlertDialog welcome = latestDialog();
        assertEquals(app().getString(R.string.brarifen_welcome), shadowOf(welcome).getTitle().toString());

        clickPositive(welcome);
        // Accepting the welcome asks for device admin for this app's own receiver.
        ShadowActivity.IntentForResult adminRequest = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminRequest.intent.getAction());
        assertEquals(TestDevice.admin(), adminRequest.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The user declines: Home says so.
        shadowOf(home).receiveResult(adminRequest.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Administration enable FAILED!", ShadowToast.getTextOfLatestToast());

        // The user activates the admin: the runtime permissions and write-settings access are asked for.
        shadowOf((DevicePolicyManager) app().getSystemService(DevicePolicyManager.class)).setActiveAdmin(TestDevice.admin());
        // The admin is made active before the OK result arrives, so the device's state matches the
        // answer.
        shadowOf(home).receiveResult(adminRequest.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest permissions = shadowOf(home).getLastRequestedPermission();
        // Compared as lists, so the order matters as well as the contents.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA),
                Arrays.asList(permissions.requestedPermissions));
        Intent writeSettings = null;
        Intent permissionDialog = null;
        // Drains every started-for-result intent and keeps the last of each action, since both the
        // write-settings screen and the permission dialog are started.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
            writeSettings = Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(next.intent.getAction()) ? next.intent : writeSettings;
            permissionDialog = PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction()) ? next.intent : permissionDialog;
        }
        // The write-settings screen is opened for this app's own package URI.
        assertEquals("package:" + app().getPackageName(), writeSettings.getDataString());

        // The system's permission dialog answers that one was denied: Home asks again.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Answering the permission dialog's own intent delivers the grant results to Home, with
        // camera denied.
        shadowOf(home).receiveResult(permissionDialog, Activity.RESULT_OK, answer);
        // A new request object shows Home asked again after a denial that still allows a
        // rationale.
        assertNotSame(permissions, shadowOf(home).getLastRequestedPermission());

        // Denied with "don't ask again", or cancelled: Home does not ask once more.
        permissions = shadowOf(home).getLastRequestedPermission();
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // Rationale false means don't ask again and empty arrays mean a cancelled request; after
        // both, the last request must be the same object.
        home.onRequestPermissionsResult(0, permissions.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        home.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertSame(permissions, shadowOf(home).getLastRequestedPermission());
    }

    @Test
    public void reRegisterNotificationsTakesAPushTokenAndChecksIn() throws Exception {
        TestDevice.deviceOwner();
        // With that package present, Home registers for push on launch and a token is stored.
        installPlayServices();
        Home home = launch();
        String token = config.getFCMTokenFromFortPrefs();
        // A real token, not NO_PUSH_TOKEN, exists before re-registering.
        assertNotEquals(AppManager.NO_PUSH_TOKEN, token);

        home.findViewById(R.id.reRegisterFcmBtn).performClick();
        clickPositive(latestDialog());
        // Waits up to 10 s for the toast that the check-in done in the background shows.
        assertTrue(TestDevice.await(() -> "CheckIn - successful".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The flag is set, the token has changed, and the server's last check-in carries the new
        // token as RegistrationID.
        assertTrue(config.getReregisterFcm());
        assertNotEquals(token, config.getFCMTokenFromFortPrefs());
        assertEquals(config.getFCMTokenFromFortPrefs(), server.lastCheckIn(udid).get("RegistrationID"));
    }

    @Test
    public void deviceInfoAndMdmRightsDialogsPrivacyLinkAndEmail() throws Exception {
        TestDevice.deviceOwner();
        installPlayServices();
        // 8 | 16 = 24; the asserts below show which rights the dialog lists for these two bits and
        // one it leaves out.
        config.setAccessRights(8 | 16);
        Home home = launch();

        home.findViewById(R.id.deviceInformationBtn).performClick();
        assertEquals(app().getString(R.string.device_info), shadowOf(latestDialog()).getTitle().toString());
        assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("Android 15 (API 35)"));

        home.findViewById(R.id.mdmRightsBtn).performClick();
        String rights = shadowOf(latestDialog()).getMessage().toString();
        // Each right is listed as a line starting with "- ".
        assertTrue(rights.contains("- Device erase") && rights.contains("- List device information"));
        assertTrue(!rights.contains("- List installed application"));

        home.findViewById(R.id.privacyPolicyBtn).performClick();
        Intent privacy = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://privacy.example/policy/", privacy.getDataString());

        // Called directly with the button view, as its onClick would be; the started chooser wraps
        // the real intent in EXTRA_INTENT.
        home.onSendEmailPressed(home.findViewById(R.id.btn_send_gcm_reg_id));
        Intent email = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(udid));
        // The mail body ends with a label line followed by the current push token.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("Registration ID:\n" + config.getFCMTokenFromFortPrefs()));
    }

    @Test
    public void selfServiceOpensTheServersSelfServicePage() throws Exception {
        TestDevice.deviceOwner();
        Home home = launch();
        // The done button opens self-service, with the page URL passed as the selfServiceUrl
        // extra.
        home.findViewById(R.id.doneBtn).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        String page = server.baseUrl() + MdmServerStandIn.SELF_SERVICE_PATH;
        assertEquals(page, started.getStringExtra("selfServiceUrl"));

        SelfServiceActivity selfService = Robolectric.buildActivity(SelfServiceActivity.class, started).setup().get();
        WebView web = selfService.findViewById(R.id.webView);
        // The activity loads that URL when it is created.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // The web view's part: fetch the page and follow its links.
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        String html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(200, connection.getResponseCode());
        WebViewClient client = shadowOf(web).getWebViewClient();
        String devices = server.baseUrl() + "/selfservice/devices";
        assertTrue(html.contains("/selfservice/devices") && html.contains("/selfservice/start"));
        // A link inside the self-service area loads in the web view as is, while
        // /selfservice/start sends it back to the start page's URL.
        client.shouldOverrideUrlLoading(web, devices);
        assertEquals(devices, shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, server.baseUrl() + "/selfservice/start");
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void workProfileCreationAsksTheProvisioningAppThenOffersUninstall() throws Exception {
        // Both flags cleared before launch, so Home starts as on a device that is neither enrolled
        // nor checked in.
        config.setEnrollmentCompleted(false);
        config.setIsCheckedIn(false);
        Home home = launch();
        home.findViewById(R.id.create_workspace).performClick();
        clickPositive(latestDialog());
        // With nothing to resolve the provisioning intent, Home shows a toast instead of starting
        // it.
        assertEquals("Device provisioning cannot be done", ShadowToast.getTextOfLatestToast());

        // A device with the system's provisioning app.
        Intent provisioning = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        ResolveInfo provisioner = new ResolveInfo();
        provisioner.activityInfo = new ActivityInfo();
        provisioner.activityInfo.packageName = "com.android.managedprovisioning";
        provisioner.activityInfo.name = "com.android.managedprovisioning.ProvisioningActivity";
        // Registers an activity for the intent so Home finds a provisioner on the second try.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(provisioning, provisioner);
        home.findViewById(R.id.create_workspace).performClick();
        clickPositive(latestDialog());
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, request.intent.getAction());
        // The request names this app's admin receiver as the admin of the new profile.
        assertEquals(TestDevice.admin(), request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));

        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);
        // On OK Home offers to remove itself, and accepting starts the system's uninstall with
        // ACTION_DELETE.
        assertEquals(app().getString(R.string.delete_fort_msg), shadowOf(latestDialog()).getMessage().toString());
        clickPositive(latestDialog());
        assertEquals(Intent.ACTION_DELETE, shadowOf(home).getNextStartedActivity().getAction());
    }

    private static boolean showsText(View view, String text) {
        // contentEquals compares characters, so any CharSequence the view holds, styled or not,
        // can match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Depth-first through every child of a ViewGroup; returns at the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The Knox licence status broadcasts the licence server stand-ins sent so far. */
    private static long licenceBroadcasts(String action) {
        // Counts every broadcast with this action recorded since the test began.
        return shadowOf(app()).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    @Test
    public void debugPanelSetByTheServerRunsTheKnoxTestToTheLicenceRefusalAndSendsTheLogs() throws Exception {
        TestDevice.deviceOwner();
        // Home's manufacturer checks see "samsung" from here on.
        ShadowBuild.setManufacturer("samsung");
        List<String> uploads = new CopyOnWriteArrayList<>();
        // Records each upload as request URI plus body, answering 200 with no body (length -1).
        server.createContext("/logs", exchange -> {
            uploads.add(exchange.getRequestURI() + "\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // The debug switches and log URL reach the app as its own ApplicationConfiguration inside
        // a Settings command, applied by the poll.
        Map<String, Object> debug = new HashMap<>();
        debug.put("DebugButtonsVisible", true);
        debug.put("EnableSendingDebugLogsToServer", true);
        debug.put("ServerLogUrl", server.baseUrl() + "/logs");
        Map<String, Object> setting = new HashMap<>();
        setting.put("Item", "ApplicationConfiguration");
        setting.put("Identifier", app().getPackageName());
        setting.put("Configuration", debug);
        server.queue(udid, "Settings", Collections.singletonMap("Settings", Collections.singletonList(setting)));
        assertTrue(TestDevice.poll());

        Home home = launch();
        // The debug button shows the debug menu with its own buttons.
        home.findViewById(R.id.debug_button).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.debug_btn_menu).getVisibility());
        home.findViewById(R.id.knox_btn).performClick();
        // The first item of the dialog starts container creation, which reports false here.
        shadowOf(latestDialog()).clickOnItem(0);
        assertEquals("Container creation started: false", ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.sendlogs_btn).performClick();
        assertEquals("Logs are sent to server", ShadowToast.getTextOfLatestToast());
        assertTrue(TestDevice.await(() -> !uploads.isEmpty(), 10000));
        // The upload's query carries appVersion first, then deviceId.
        assertTrue(uploads.get(0).startsWith("/logs?appVersion=1.0&deviceId=" + udid));
        // The attempt reached the Knox SDK (the refusal itself is logged with its exception, which
        // the log collector does not keep).
        assertTrue(uploads.get(0).contains("Knox v2.0 container craetion starting"));
    }

    @Test
    public void menuOffersLegacyEnrollmentAndTheKnoxItemsThatEndAtTheLicenceRefusal() throws Exception {
        TestDevice.deviceOwner();
        ShadowBuild.setManufacturer("samsung");
        // What an EnableKnox command leaves on a device that can take a container.
        config.setKnoxreadyForActivation(true);
        Home home = launch();
        Menu menu = openMenu(home);
        // The licence item is shown and the container item stays hidden until step 2 is set.
        assertTrue(menu.findItem(R.id.install_knox_licence).isVisible());
        assertTrue(!menu.findItem(R.id.install_knox_container).isVisible());

        long refusals = licenceBroadcasts("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        shadowOf(home).clickMenuItem(R.id.install_knox_licence);
        // One more licence status broadcast: the licence attempt was answered.
        assertEquals(refusals + 1, licenceBroadcasts("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The refused licence does not lead to step 2.
        assertTrue(!config.isKnoxActivationStep2());

        // Step 2 set by hand, since the refused licence never sets it.
        config.setKnoxActivationStep2(true);
        menu = openMenu(home);
        assertTrue(menu.findItem(R.id.install_knox_container).isVisible());
        shadowOf(home).clickMenuItem(R.id.install_knox_container);
        AlertDialog large = latestDialog();
        assertEquals(app().getString(R.string.large_install_title), shadowOf(large).getTitle().toString());
        clickPositive(large);
        // Accepting the large-install dialog leaves no activation in progress.
        assertTrue(!config.isKnoxActivationInProgress());

        shadowOf(home).clickMenuItem(R.id.legacy_enrollment);
        // The legacy item starts the legacy enrollment form.
        assertEquals(EnrollInitialScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuAddsAndRemovesTheAccountOfAnInstalledProfile() throws Exception {
        TestDevice.deviceOwner();
        passwordSufficient();
        Map<String, Object> account = new HashMap<>();
        account.put("PayloadType", "com.brarifen.android-account");
        account.put("PayloadVersion", 1);
        account.put("PayloadIdentifier", "com.example.account.work");
        account.put("PayloadUUID", "5A0E3C1D-0000-4000-8000-000000000001");
        account.put("Name", "Work");
        account.put("RestrictionType", "domain_restricted");
        account.put("RestrictionData", "example.com");
        account.put("RemoveOnPayloadRemoval", true);
        Map<String, Object> profile = new HashMap<>();
        profile.put("PayloadType", "Configuration");
        profile.put("PayloadVersion", 1);
        profile.put("PayloadIdentifier", "com.example.account");
        profile.put("PayloadDisplayName", "Accounts");
        profile.put("PayloadOrganization", "Example");
        profile.put("PayloadUUID", "5A0E3C1D-0000-4000-8000-000000000002");
        profile.put("PayloadContent", Collections.singletonList(account));
        // The profile travels as plist XML bytes in the Payload field.
        String install = server.queue(udid, "InstallProfile",
                Collections.singletonMap("Payload", Plist.toXml(profile).getBytes(StandardCharsets.UTF_8)));
        assertTrue(TestDevice.poll());
        assertEquals("Acknowledged", server.result(install).get("Status"));

        Home home = launch();
        Menu menu = openMenu(home);
        MenuItem add = menu.findItem(0);
        // The title uses the payload's Name lower-cased: "Work" becomes "work".
        assertEquals("Add \"work\" account", add.getTitle().toString());
        ShadowAccountManager accounts = shadowOf(AccountManager.get(app()));
        // An authenticator for that account type, so AccountManager accepts the add request.
        accounts.addAuthenticator("com.google");
        home.onOptionsItemSelected(add);
        // Google's sign-in screen takes it from here, with the domain filled in.
        assertEquals("@example.com", accounts.peekNextAddAccountOptions().getString("authAccount"));
        // An account outside the domain is refused and taken off the device.
        accounts.addAccount(new Account("bob@other.example", "com.google"));
        // Up to 5 s for the app to remove the out-of-domain account.
        assertTrue(TestDevice.await(() -> AccountManager.get(app()).getAccounts().length == 0, 5000));
        assertEquals(app().getString(R.string.account_unsuccessful_add), ShadowToast.getTextOfLatestToast());
        // The add item is chosen once more after the refusal.
        home.onOptionsItemSelected(openMenu(home).findItem(0));

        // Once signed in (the account is on the device and stored for the payload), the item removes it.
        accounts.addAccount(new Account("ann@example.com", "com.google"));
        // Storing an account for the payload identifier is what turns the item into Remove.
        config.setAndroidAccount("com.example.account.work", "ann@example.com");
        menu = openMenu(home);
        MenuItem remove = menu.findItem(0);
        assertEquals("Remove \"work\" account", remove.getTitle().toString());
        home.onOptionsItemSelected(remove);
        // Removal clears the stored account for the payload and the account on the device.
        assertTrue(TestDevice.await(() -> config.getAndroidAccount("com.example.account.work") == null, 5000));
        assertEquals(0, AccountManager.get(app()).getAccounts().length);
        assertEquals(app().getString(R.string.account_successful_remove), ShadowToast.getTextOfLatestToast());

        // Once the profile is gone, the menu prepared again has no account item left.
        server.queue(udid, "RemoveProfile", Collections.singletonMap("Identifier", "com.example.account"));
        assertTrue(TestDevice.poll());
        // Only prepare runs again on the same menu; no item with id 0 is left.
        home.onPrepareOptionsMenu(menu);
        assertNull(menu.findItem(0));
    }

    /** Home and the licence receiver time the wait with System.currentTimeMillis: on the host's clock here. */
    @Test
    @Config(instrumentedPackages = {"com.brarifen.fort.activities", "com.brarifen.fort.knox"})
    public void onASamsungDeviceHomeWaitsForTheSafeLicenceUntilTheRefusalIsStored() throws Exception {
        TestDevice.deviceOwner();
        passwordSufficient();
        ShadowBuild.setManufacturer("samsung");
        String knoxStatus = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
        String safeStatus = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
        SharedPreferences stored = app().getSharedPreferences("brariFenConfiguration", Context.MODE_PRIVATE);
        // Aligns the shadow clock with the host's current time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis())); // the host's clock shows today

        launch();
        // The latest dialog of any kind must be Home's waiting dialog.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertTrue(showsText(waiting.getWindow().getDecorView(), app().getString(R.string.safe_waiting)));
        // The first attempt (KLM) is refused; that answer is not the SAFE status Home waits for.
        assertEquals(1, licenceBroadcasts(knoxStatus));
        assertNull(stored.getString("SafeLicenceStatus", null));

        // After 20 s Home tries the legacy licence: its refusal is stored and ends the wait at once.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        // One legacy status broadcast; its refusal is stored under SafeLicenceStatus and the
        // change time is recorded.
        assertEquals(1, licenceBroadcasts(safeStatus));
        assertEquals("ERROR_INVALID_LICENSE", stored.getString("SafeLicenceStatus", null));
        assertTrue(config.getLastLicenceChangeTimestamp() > 0);
        // One more second of main-looper time brings a second status broadcast of the first kind,
        // so the first attempt runs again after the wait ends.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, licenceBroadcasts(knoxStatus));
    }
}
