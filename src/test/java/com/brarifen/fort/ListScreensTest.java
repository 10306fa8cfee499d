/*
 * Drives the app's list and dialog screens end to end under Robolectric. setUp resets the device,
 * enrols it with a fresh server and makes the app device owner. Most tests then put data on the
 * device through a server command followed by TestDevice.poll, or through the app's Alert calls,
 * and open the screen from the intent the app started or from the content intent of the
 * notification it posted. Helpers read what a list shows by joining the TextView texts of each
 * adapter row, and they click rows and dialog buttons. After each click they idle the main looper
 * so posted work runs before the asserts.
 */
package com.brarifen.fort;

import static com.brarifen.fort.TestDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brarifen.fort.activities.AlertActivity;
import com.brarifen.fort.activities.AppsList;
import com.brarifen.fort.activities.CustomDialog;
import com.brarifen.fort.activities.Home;
import com.brarifen.fort.activities.InstalledProfilesScreen;
import com.brarifen.fort.activities.KioskActivity;
import com.brarifen.fort.activities.Launcher;
import com.brarifen.fort.activities.ManagedMediaList;
import com.brarifen.fort.activities.OpenVpnConfigList;
import com.brarifen.fort.activities.PasswordUpdateRequired;
import com.brarifen.fort.activities.PlayLostModeSoundActivity;
import com.brarifen.fort.activities.WebClipList;
import com.brarifen.fort.domain.xml.XmlParser;
import com.brarifen.fort.service.BootCompletedReceiver;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.test.MockData;
import com.brarifen.fort.util.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import standin.MdmServerStandIn;
import xmlwise.Plist;

/**
 * The list screens, each opened the way the app opens it, with data put on the device the way
 * the app puts it there (a command or profile from the MDM server stand-in, or the call the app
 * makes when a push or policy arrives).
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * Created in setUp for each test and stopped in tearDown; commands are queued on it for udid
     * and their results read back by uuid.
     */
    private MdmServerStandIn server;
    private String udid;
    private AppConfig config;

    @Before
    public void setUp() throws Exception {
        // The server from resetWithServer is the one enrolledWith enrols against, and deviceOwner
        // runs after enrolment; the returned AppConfig is read by the alert and kiosk tests.
        server = TestDevice.resetWithServer();
        udid = TestDevice.UDID;
        config = TestDevice.enrolledWith(server);
        TestDevice.deviceOwner();
    }

    @After
    public void tearDown() {
        // @After runs after failing tests too, so every server started in setUp is stopped.
        server.stop();
    }

    /**
     * Builds whichever activity class the intent's component names, so the screen is the one the
     * app chose to start; the intent must carry an explicit component. setup() runs the lifecycle
     * through resume, and the unchecked cast lets the caller pick T, with a wrong T failing as a
     * ClassCastException at the caller.
     */
    private static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
        return activity;
    }

    /** What each row of a list shows: the texts of its views. */
    private static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        // A list with no adapter yields an empty list instead of failing.
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Passing null as convertView makes the adapter build a fresh row view; trim drops the
            // trailing space that texts leaves, e.g. a row holding "Test Profile" and
            // "net.promdm.profile1" reads "Test Profile net.promdm.profile1".
            rows.add(texts(adapter.getView(i, null, list)).trim());
        }
        return rows;
    }

    /**
     * Walks the view tree depth first, appending each TextView's text plus one space; Button and
     * EditText are TextViews, so their labels count too, and an empty text still adds a space.
     */
    private static String texts(View view) {
        StringBuilder shown = new StringBuilder();
        if (view instanceof TextView) {
            shown.append(((TextView) view).getText()).append(' ');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return shown.toString();
    }

    private static void click(AdapterView<?> list, int position) {
        // populateItems makes the list create its child views, so getChildAt(position) returns the
        // row instead of null; the position doubles as the row id.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
        // Idling runs what the click posted, such as a dialog or a started activity, before the
        // caller checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressOk(AlertDialog dialog) {
        // The positive button exists only once the dialog is shown; idling afterwards lets the
        // click's work finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent behind the notification the user taps. */
    private static Intent tapNotification(String text) {
        // The first notification whose EXTRA_TEXT equals text wins; a null text matches a
        // notification that has no text, as the VPN alert posts. It throws AssertionError when
        // none matches.
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            CharSequence content = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (text == null ? content == null : text.contentEquals(String.valueOf(content))) {
                // The saved intent of the content PendingIntent is what the system would start on
                // a tap.
                return shadowOf(notification.contentIntent).getSavedIntent();
            }
        }
        throw new AssertionError("no notification " + text);
    }

    /**
     * Wraps one payload in a Configuration profile, sends it as UTF-8 plist XML in an
     * InstallProfile command, polls once and returns the command's Status.
     */
    private String installProfile(Map<String, Object> payload) throws Exception {
        Map<String, Object> profile = new HashMap<>();
        profile.put("PayloadType", "Configuration");
        profile.put("PayloadVersion", 1);
        // The profile identifier is the payload's plus ".profile", e.g.
        // "com.example.broken.profile", which the web clip test looks up.
        profile.put("PayloadIdentifier", payload.get("PayloadIdentifier") + ".profile");
        // The remainder of a long by 10^12 has a magnitude below 10^12, so Math.abs stays
        // non-negative and the suffix has at most twelve digits.
        profile.put("PayloadUUID", "0F0F0F0F-0000-4000-8000-" + Math.abs(payload.hashCode() % 1000000000000L));
        profile.put("PayloadDisplayName", "Profile " + payload.get("PayloadIdentifier"));
        profile.put("PayloadOrganization", "Example");
        profile.put("PayloadContent", Collections.singletonList(payload));
        String uuid = server.queue(udid, "InstallProfile",
                Collections.singletonMap("Payload", Plist.toXml(profile).getBytes(StandardCharsets.UTF_8)));
        // The result is read only after poll reports true, so the device has handled the queued
        // command.
        assertTrue(TestDevice.poll());
        return (String) server.result(uuid).get("Status");
    }

    /**
     * keysAndValues alternates String key and value; an odd count throws
     * ArrayIndexOutOfBoundsException, and a later key overwrites an earlier one, including the
     * defaults set here.
     */
    private static Map<String, Object> payload(String type, String identifier, Object... keysAndValues) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("PayloadType", type);
        payload.put("PayloadVersion", 1);
        payload.put("PayloadIdentifier", identifier);
        // The UUID suffix comes from the identifier's hash, so the same identifier always gives
        // the same UUID.
        payload.put("PayloadUUID", "1E1E1E1E-0000-4000-8000-" + Math.abs(identifier.hashCode()));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            payload.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return payload;
    }

    /** An app installed on the device, with its launcher entry. */
    private static void installApp(String packageName) {
        // Every package gets the label "Notes", which the app and kiosk tests expect as the row
        // text.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(app().getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        // The launcher entry answers only MAIN/LAUNCHER intents scoped to this package, with
        // activity packageName + ".Main", so launching the row starts that package.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    @Test
    public void installedProfilesListsTheServersProfileShowsItsPoliciesAndDeletesIt() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.viewProfilesBtn).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        // The same intent is opened twice: first before anything is installed, to see the empty
        // message, and later after the install.
        InstalledProfilesScreen empty = open(opened);
        assertEquals(Collections.singletonList("There are no profiles installed at the moment"),
                rows(empty.findViewById(R.id.list_of_profiles)));

        // queue also accepts a parsed plist command here, in place of a name and arguments.
        String install = server.queue(udid, XmlParser.parsePlistXml(MockData.installProfileXml));
        assertTrue(TestDevice.poll());
        assertEquals("Acknowledged", server.result(install).get("Status"));
        InstalledProfilesScreen screen = open(opened);
        AdapterView<?> list = screen.findViewById(R.id.list_of_profiles);
        assertEquals(Collections.singletonList("Test Profile net.promdm.profile1"), rows(list));
        click(list, 0);
        // Tapping a profile row shows its policies in a dialog.
        AlertDialog policies = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Policies: ", shadowOf(policies).getTitle().toString());
        assertEquals("- Configures security-related items\n", shadowOf(policies).getMessage().toString());

        // a long press offers to delete the profile
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("There are no profiles installed at the moment"),
                rows(screen.findViewById(R.id.list_of_profiles)));
    }

    @Test
    public void webClipOfAProfileIsOfferedByNotificationAndOpensItsUrl() throws Exception {
        // Icon is required: the clip with PNG bytes is acknowledged, while the next one without an
        // icon gets Error.
        assertEquals("Acknowledged", installProfile(payload("com.apple.webClip.managed", "com.example.clip",
                "Label", "Intranet", "URL", "https://intranet.example/", "Icon", png())));
        // a clip without an icon is refused, and its profile is not kept
        assertEquals("Error", installProfile(payload("com.apple.webClip.managed", "com.example.broken",
                "Label", "Broken", "URL", "https://broken.example/")));
        assertFalse(ConfigProfileManager.getInstance(app()).getProfileIds().contains("com.example.broken.profile"));
        // The notification text is the new_url string, then ": " and the clip's Label.
        Intent tapped = tapNotification(app().getString(R.string.new_url) + ": Intranet");
        WebClipList clips = open(tapped);
        AdapterView<?> list = clips.findViewById(R.id.list_view);
        assertEquals(Collections.singletonList("Intranet"), rows(list));
        click(list, 0);
        // Tapping the clip starts an ACTION_VIEW intent for the clip's URL.
        Intent view = shadowOf(clips).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://intranet.example/", view.getDataString());
    }

    private static byte[] png() {
        // A 4x4 ARGB bitmap compressed as PNG; the format is lossless, so the quality argument of
        // 100 has no effect.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void mediaFromTheServerIsListedFromHomeAndTheLauncher() throws Exception {
        // Answers any path under /files/ with the same short body, sending its exact length as the
        // content length.
        server.createContext("/files/", exchange -> {
            byte[] pdf = "%PDF-1.4 handbook".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, pdf.length);
            exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        Map<String, Object> media = new HashMap<>();
        // The media URL points back at the context just created on the same server.
        media.put("MediaURL", server.baseUrl() + "/files/handbook.pdf");
        media.put("PersistentID", "handbook");
        media.put("Kind", "pdf");
        media.put("Title", "Handbook");
        String install = server.queue(udid, "InstallMedia", media);
        assertTrue(TestDevice.poll());
        assertEquals("Acknowledged", server.result(install).get("Status"));

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The click handler is called directly with the media button as its view.
        home.onMediaBtnPressed(home.findViewById(R.id.btn_media));
        ManagedMediaList files = open(shadowOf(home).getNextStartedActivity());
        // The expected row is the Title, a dot and the Kind.
        assertEquals(Collections.singletonList("Handbook.pdf"), rows(files.findViewById(R.id.list_view)));

        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.btn_media).getVisibility());
    }

    @Test
    public void managedAppsAreListedAndLaunchedFromAppsListAndTheLauncher() throws Exception {
        // The package is installed before the InstallApplication command is queued for it.
        installApp("com.example.notes");
        String install = server.queue(udid, "InstallApplication",
                Collections.singletonMap("Identifier", "com.example.notes"));
        assertTrue(TestDevice.poll());
        assertEquals("Acknowledged", server.result(install).get("Status"));

        // AppsList has its own launcher entry; the Launcher is a home screen.
        List<ResolveInfo> entries = app().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName()), 0);
        assertTrue(entries.stream().anyMatch(entry -> entry.activityInfo.name.equals(AppsList.class.getName())));
        // Resolving MAIN/HOME must land on Launcher, so the app serves as the home screen.
        assertEquals(Launcher.class.getName(), app().getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0).activityInfo.name);
        AppsList apps = Robolectric.buildActivity(AppsList.class).setup().get();
        AdapterView<?> grid = apps.findViewById(R.id.grid_view);
        // contains instead of equality, since the grid may list other apps as well.
        assertTrue(rows(grid).toString(), rows(grid).contains("Notes"));

        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        AdapterView<?> launchable = launcher.findViewById(R.id.listView);
        assertTrue(rows(launchable).toString(), rows(launchable).get(0).contains("Notes"));
        click(launchable, 0);
        assertEquals("com.example.notes", shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());
        // The open launcher drops an app the server removes.
        server.queue(udid, "RemoveApplication", Collections.singletonMap("Identifier", "com.example.notes"));
        assertTrue(TestDevice.poll());
        assertEquals(Collections.emptyList(), rows(launchable));
    }

    @Test
    public void alertsArriveAsNotificationsAreKeptAsHistoryAndCanBeDeleted() throws Exception {
        // Two alerts are posted with the looper idled after each; only the second carries a link.
        Alert.pushNotificationAlert(app(), null, "Office closed", null, "17.12.2026 08:00");
        shadowOf(Looper.getMainLooper()).idle();
        Alert.pushNotificationAlert(app(), null, "Read the memo", "https://intranet.example/memo", "17.12.2026 09:00");
        shadowOf(Looper.getMainLooper()).idle();

        // Opening from the second notification shows a dialog with that alert's message; OK then
        // opens its link.
        AlertActivity alerts = open(tapNotification("Read the memo"));
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Read the memo", shadowOf(latest).getMessage().toString());
        pressOk(latest);
        assertEquals("https://intranet.example/memo", shadowOf(alerts).getNextStartedActivity().getDataString());
        TextView history = alerts.findViewById(R.id.tv_alerts);
        // Each stored alert becomes one line: "- ", its time, a colon and four spaces, its
        // message, a space and the link when there is one, then a newline, in the order posted.
        assertEquals("- 17.12.2026 08:00:    Office closed\n- 17.12.2026 09:00:    Read the memo https://intranet.example/memo\n",
                history.getText().toString());

        assertEquals(View.VISIBLE, alerts.findViewById(R.id.btn_delete).getVisibility());
        // Confirming the delete clears both the shown history and the notifications stored in
        // AppConfig; deleting again with nothing stored only shows the no_notifications toast.
        alerts.delete(alerts.findViewById(R.id.btn_delete));
        pressOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", history.getText().toString());
        assertEquals("", config.getNotifications());
        alerts.delete(alerts.findViewById(R.id.btn_delete));
        assertEquals(app().getString(R.string.no_notifications), ShadowToast.getTextOfLatestToast());

        // An alert without a link is acknowledged once as well.
        AlertActivity unlinked = open(tapNotification("Office closed"));
        pressOk(ShadowAlertDialog.getLatestAlertDialog());
        // After OK, the activity's intent no longer holds the "alert" extra, so the same alert is
        // not shown again.
        assertFalse(unlinked.getIntent().hasExtra("alert"));
    }

    @Test
    public void openVpnConfigsAreListedAndOfferedToTheVpnClient() throws Exception {
        // What the VPN policy leaves: the .ovpn file and its notification.
        File folder = new File(new File(Environment.getExternalStorageDirectory(), "Documents"), "OpenVpnConfig");
        assertTrue(folder.mkdirs() || folder.isDirectory());
        Files.write(new File(folder, "Office.ovpn").toPath(), "client\nremote vpn.example 1194\n".getBytes(StandardCharsets.UTF_8));
        // The VPN alert's notification carries no text, which is why it is found with
        // tapNotification(null).
        Alert.pushVpnAlert(app(), null, null, "Office.ovpn");
        shadowOf(Looper.getMainLooper()).idle();

        OpenVpnConfigList configs = open(tapNotification(null));
        assertEquals(Collections.singletonList("Office.ovpn"), rows(configs.findViewById(R.id.listView1)));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you wanna try to open Office.ovpn with openVPN client?", shadowOf(offer).getMessage().toString());
        pressOk(offer);
        Intent client = shadowOf(configs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, client.getAction());
        assertEquals("*/ovpn", client.getType());
    }

    @Test
    public void customDialogShowsTheTitleAndTextItIsGiven() throws Exception {
        // The text is HTML: the dialog shows it without the tags, as the message assertion below
        // expects.
        Intent intent = new Intent(app(), CustomDialog.class).putExtra("title", "Notice").putExtra("text", "<b>Update</b> tonight");
        // other apps start it
        assertTrue(app().getPackageManager().getActivityInfo(intent.getComponent(), 0).exported);
        CustomDialog dialog = open(intent);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", shadowOf(shown).getTitle().toString());
        assertEquals("Update tonight", shadowOf(shown).getMessage().toString());
        pressOk(shown);
        // Pressing OK finishes the activity.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void passwordUpdateRequiredGuidesToANewPasswordUntilItMeetsTheProfile() throws Exception {
        // The profile from MockData makes Home start PasswordUpdateRequired as soon as it is set
        // up.
        String install = server.queue(udid, XmlParser.parsePlistXml(MockData.installProfileXml));
        assertTrue(TestDevice.poll());
        assertEquals("Acknowledged", server.result(install).get("Status"));
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(PasswordUpdateRequired.class.getName(), opened.getComponent().getClassName());

        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<PasswordUpdateRequired> controller = Robolectric.buildActivity(PasswordUpdateRequired.class, opened).setup();
        PasswordUpdateRequired screen = controller.get();
        TextView instructions = screen.findViewById(R.id.password_status_instructions);
        assertEquals(app().getString(R.string.enter_new_pass_instructions), instructions.getText().toString());
        screen.findViewById(R.id.btn_update_password).performClick();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(screen).getNextStartedActivity().getAction());

        // The user sets a password that meets the profile, then comes back.
        shadowOf(app().getSystemService(DevicePolicyManager.class)).setActivePasswordSufficient(true);
        shadowOf(app().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        controller.pause().resume();
        assertEquals(app().getString(R.string.password_meets_requirements), instructions.getText().toString());
        // The done button finishes the screen once the password meets the profile.
        screen.findViewById(R.id.doneBtnBasicPass).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void kioskActivityListsTheKioskAppsAndLaunchesThem() throws Exception {
        installApp("com.example.notes");
        // What the app-lock policy stores before it starts the kiosk screen.
        config.saveKioskIdentifiers(new TreeSet<>(Collections.singletonList("com.example.notes")));
        config.setIsKioskActive(true);
        BootCompletedReceiver.startKioskActivityIfNedded(app(), AppManager.getInstance(app()));
        KioskActivity kiosk = open(shadowOf(app()).getNextStartedActivity());
        AdapterView<?> grid = kiosk.findViewById(R.id.grid_view);
        assertEquals(Collections.singletonList("Notes"), rows(grid));
        // The one kiosk row launches the kiosk package.
        click(grid, 0);
        assertEquals("com.example.notes", shadowOf(kiosk).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void playLostModeSoundRingsUntilStopped() throws Exception {
        // A phone with a camera (its torch flashes) and an alarm tone.
        shadowOf(app().getSystemService(CameraManager.class)).addCamera("0",
                ShadowCameraCharacteristics.newCameraCharacteristics());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        String play = server.queue(udid, "PlayLostModeSound", Collections.emptyMap());
        assertTrue(TestDevice.poll());
        assertEquals("Acknowledged", server.result(play).get("Status"));

        // The command starts the ringing screen from the application context, with the vibrator
        // running and the torch on.
        PlayLostModeSoundActivity ringing = open(shadowOf(app()).getNextStartedActivity());
        assertTrue(shadowOf(app().getSystemService(Vibrator.class)).isVibrating());
        assertTrue(shadowOf(app().getSystemService(CameraManager.class)).getTorchMode("0"));
        // btn_find turns the torch off and starts Home.
        ringing.findViewById(R.id.btn_find).performClick();
        assertFalse(shadowOf(app().getSystemService(CameraManager.class)).getTorchMode("0"));
        assertEquals(Home.class.getName(), shadowOf(ringing).getNextStartedActivity().getComponent().getClassName());
    }
}
