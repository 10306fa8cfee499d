/*
 * Drives profile, application and media commands end to end under Robolectric. Each test queues
 * commands for the enrolled device on an MdmServerStandIn, runs one poll of the device's command
 * loop through run, and checks the recorded results against device policy, AppConfig, files and
 * the screens that list them. setUp resets TestDevice, starts a server whose /media/ context
 * serves a single file, and enrolls the device with it before any test queues; tearDown stops that
 * server. Commands queued together are run in one poll, and a later ProfileList or
 * ManagedMediaList in the same batch already sees what the earlier commands did.
 */
package com.brarifen.fort;

import static com.brarifen.fort.TestDevice.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.UserManager;
import android.widget.ListView;

import com.brarifen.fort.activities.InstallApplicationFromStore;
import com.brarifen.fort.activities.InstalledProfilesScreen;
import com.brarifen.fort.activities.ManagedMediaList;
import com.brarifen.fort.domain.command.request.InstallMediaCommand;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.MdmServerStandIn;
import xmlwise.Plist;

/**
 * The profile, application and media commands, queued on the MDM server stand-in and run by the
 * command loop; their effect on the device policy, the app's stores and its screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileAppMediaCommandsTest {

    /**
     * Body served for /media/guide.pdf; the media test compares the downloaded file byte for byte
     * with these bytes.
     */
    private static final byte[] MEDIA = "%PDF-1.4 tiny".getBytes(StandardCharsets.US_ASCII);

    /**
     * A new server for each test, stopped in tearDown.
     */
    private MdmServerStandIn server;
    private String udid;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() throws Exception {
        // Runs first, so the server, the enrollment and the device owner state of each test start
        // from TestDevice's reset state.
        TestDevice.reset();
        server = new MdmServerStandIn(0, null);
        // the server's file store: /media/guide.pdf, anything else is not found
        server.createContext("/media/", exchange -> {
            // Only this exact path is found; for any other path, -1 as the response length tells
            // the HttpExchange that no body follows, and the status is 404.
            boolean found = exchange.getRequestURI().getPath().equals("/media/guide.pdf");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? MEDIA.length : -1);
            // Closing the body stream completes the exchange; on 404 the write is of zero bytes.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? MEDIA : new byte[0]);
            }
        });
        // Must be running before the enrollment below and before any TestDevice.poll fetches
        // commands from it.
        server.start();
        udid = TestDevice.UDID;
        dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Points the device at this server, so each poll fetches the commands queued here.
        TestDevice.enrolledWith(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Queues the commands in order, runs one command loop and returns their results in order. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> run(Object[]... commands) throws Exception {
        // Each command array holds the request type followed by key/value pairs; for
        // {"RemoveProfile", "Identifier", "x"} the loop runs once with k = 1 and gives params
        // {Identifier=x}, so pairs must be complete.
        String[] uuids = new String[commands.length];
        for (int i = 0; i < commands.length; i++) {
            Map<String, Object> params = new HashMap<>();
            for (int k = 1; k < commands[i].length; k += 2) {
                params.put((String) commands[i][k], commands[i][k + 1]);
            }
            // The queue call returns the command UUID that the result is later looked up by.
            uuids[i] = server.queue(udid, (String) commands[i][0], params);
        }
        // One poll must run every command queued above; a failed poll stops the test before any
        // result is read.
        assertTrue(TestDevice.poll());
        // A generic array cannot be created directly, hence the raw Map array and the unchecked
        // suppression.
        Map<String, Object>[] results = new Map[commands.length];
        for (int i = 0; i < commands.length; i++) {
            results[i] = server.result(uuids[i]);
            // A missing result fails with the request type in the message.
            assertNotNull(commands[i][0] + " got no result", results[i]);
        }
        return Arrays.asList(results);
    }

    /**
     * Returns its varargs array as is, so call sites read as command(type, key, value, ...).
     */
    private static Object[] command(Object... requestTypeAndParams) {
        return requestTypeAndParams;
    }

    /**
     * Every payload gets the full header; the UUID derives from the identifier, e.g.
     * com.test.passcode gives com.test.passcode-uuid. Extra keys are put last and can overwrite a
     * header key.
     */
    private static Map<String, Object> payload(String type, String identifier, Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        map.put("PayloadType", type);
        map.put("PayloadIdentifier", identifier);
        map.put("PayloadUUID", identifier + "-uuid");
        map.put("PayloadVersion", 1);
        map.put("PayloadDisplayName", identifier);
        map.put("PayloadOrganization", "Test Org");
        for (int k = 0; k < keysAndValues.length; k += 2) {
            map.put((String) keysAndValues[k], keysAndValues[k + 1]);
        }
        return map;
    }

    /** A profile plist as the server sends it in InstallProfile's Payload data. */
    @SafeVarargs
    private static byte[] profile(String identifier, Map<String, Object>... payloads) {
        // The outer dict is itself a payload of type Configuration whose PayloadContent lists the
        // inner payloads; its identifier is the one RemoveProfile and ProfileList use.
        Map<String, Object> profile = payload("Configuration", identifier);
        profile.put("PayloadContent", Arrays.asList(payloads));
        return Plist.toXml(profile).getBytes(StandardCharsets.UTF_8);
    }

    private static List<?> profileList(Map<String, Object> result) {
        return (List<?>) result.get("ProfileList");
    }

    /**
     * Reads the adapter's item rather than the row view, as text.
     */
    private static String shownItem(ListView list, int position) {
        return String.valueOf(list.getAdapter().getItem(position));
    }

    @Test
    public void installProfileAppliesRestrictionsAndPasscodeListsItAndRemoveProfileUndoesIt() throws Exception {
        // Restrictions and passcode rules are checked through DevicePolicyManager, with the app
        // made device owner first.
        TestDevice.deviceOwner();
        UserManager users = (UserManager) app().getSystemService(Context.USER_SERVICE);
        // A restrictions payload turning off the camera and factory reset, and a passcode payload
        // with history 3 and 5 failed attempts before wipe; both are checked against dpm below.
        byte[] plist = profile("com.test.profile",
                payload("com.apple.applicationaccess", "com.test.restrictions", "allowCamera", false, "allowFactoryReset", false),
                payload("com.apple.mobiledevice.passwordpolicy", "com.test.passcode", "passwordComplexity", "medium",
                        "maxFailedAttempts", 5, "pinHistory", 3));

        List<Map<String, Object>> installed = run(command("InstallProfile", "Payload", plist), command("ProfileList"));
        // The whole result is the failure message, so an error chain is visible if the install
        // fails.
        assertEquals(installed.get(0).toString(), "Acknowledged", installed.get(0).get("Status"));
        assertTrue(dpm.getCameraDisabled(TestDevice.admin()));
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertEquals(3, dpm.getPasswordHistoryLength(TestDevice.admin()));
        assertEquals(5, dpm.getMaximumFailedPasswordsForWipe(TestDevice.admin()));
        Map<?, ?> listed = (Map<?, ?>) profileList(installed.get(1)).get(0);
        assertEquals("com.test.profile", listed.get("PayloadIdentifier"));
        // The listed profile carries both inner payloads.
        assertEquals(2, ((List<?>) listed.get("PayloadContent")).size());

        // The screen is built after the install, so its first item is the profile.
        ActivityController<InstalledProfilesScreen> screen = Robolectric.buildActivity(InstalledProfilesScreen.class).setup();
        ListView shown = screen.get().findViewById(R.id.list_of_profiles);
        assertEquals("com.test.profile", shownItem(shown, 0));

        // Removal must bring each setting back to the platform default: camera allowed, no
        // restriction, password history and wipe count 0.
        List<Map<String, Object>> removed = run(command("RemoveProfile", "Identifier", "com.test.profile"), command("ProfileList"));
        assertEquals("Acknowledged", removed.get(0).get("Status"));
        assertFalse(dpm.getCameraDisabled(TestDevice.admin()));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertEquals(0, dpm.getPasswordHistoryLength(TestDevice.admin()));
        assertEquals(0, dpm.getMaximumFailedPasswordsForWipe(TestDevice.admin()));
        assertTrue(profileList(removed.get(1)).isEmpty());
        // The screen is not rebuilt; draining the main looper lets its list refresh, so the
        // placeholder text replaces the profile.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("There are no profiles installed at the moment", shownItem(shown, 0));
    }

    @Test
    public void aMalformedProfileOrAnUnknownIdentifierIsAnError() throws Exception {
        TestDevice.deviceOwner();
        // A Configuration dict without PayloadType: valid plist, but not a usable profile.
        Map<String, Object> noType = payload("Configuration", "com.test.bad");
        noType.remove("PayloadType");
        List<Map<String, Object>> results = run(
                command("InstallProfile", "Payload", "not a plist".getBytes(StandardCharsets.UTF_8)),
                command("InstallProfile", "Payload", Plist.toXml(noType).getBytes(StandardCharsets.UTF_8)),
                command("RemoveProfile", "Identifier", "com.test.unknown"),
                command("ProfileList"),
                command("RemoveApplication", "Identifier", "com.example.unknown"));
        // The first three commands (unparseable data, missing type, unknown profile) each give
        // Error with a non-empty ErrorChain; the failed installs leave ProfileList empty.
        for (Map<String, Object> error : results.subList(0, 3)) {
            assertEquals("Error", error.get("Status"));
            assertFalse(((List<?>) error.get("ErrorChain")).isEmpty());
        }
        assertTrue(profileList(results.get(3)).isEmpty());
        // An unknown app gets its own status instead of an error chain.
        assertEquals("ErrorNoApplicationOnDevice", results.get(4).get("Status"));
    }

    @Test
    public void installApplicationManagesAnInstalledAppAndRemoveApplicationEndsIt() throws Exception {
        TestDevice.deviceOwner();
        // The package is put into the shadow package manager first, so InstallApplication finds it
        // installed and answers Managed instead of prompting.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        shadowOf(app().getPackageManager()).installPackage(notes);

        List<Map<String, Object>> results = run(
                command("InstallApplication", "Identifier", "com.example.notes", "ManagementFlags", 1),
                command("ManagedApplicationList"));
        assertEquals("Acknowledged", results.get(0).get("Status"));
        assertEquals("Managed", results.get(0).get("State"));
        Map<?, ?> notesInfo = (Map<?, ?>) ((Map<?, ?>) results.get(1).get("ManagedApplicationList")).get("com.example.notes");
        // ManagementFlags given in InstallApplication comes back unchanged in
        // ManagedApplicationList.
        assertEquals(1, notesInfo.get("ManagementFlags"));

        results = run(command("RemoveApplication", "Identifier", "com.example.notes"), command("ManagedApplicationList"));
        assertEquals("Acknowledged", results.get(0).get("Status"));
        // After removal the app has no entry in the managed list.
        assertNull(((Map<?, ?>) results.get(1).get("ManagedApplicationList")).get("com.example.notes"));
    }

    @Test
    public void installApplicationOfAMissingAppAsksTheUserToInstallItFromTheStore() throws Exception {
        // Without deviceOwner and without the package installed, the command answers with state
        // Prompting and marks the app as pending in AppConfig.
        List<Map<String, Object>> results = run(
                command("InstallApplication", "Identifier", "com.example.maps", "ManagementFlags", 4));
        assertEquals("Prompting", results.get(0).get("State"));
        AppConfig config = AppManager.getInstance(app()).getAppConfig();
        assertTrue(config.getAppPendingManagedStatus("com.example.maps"));

        // The prompt is the next activity the app started, and its intent is reused to build the
        // screen.
        Intent prompt = shadowOf(app()).getNextStartedActivity();
        assertEquals(InstallApplicationFromStore.class.getName(), prompt.getComponent().getClassName());
        ActivityController<InstallApplicationFromStore> screen = Robolectric.buildActivity(InstallApplicationFromStore.class, prompt).setup();
        // The button opens the store page for the identifier carried by the intent.
        screen.get().findViewById(R.id.install_application_from_store_btn).performClick();
        assertEquals("market://details?id=com.example.maps",
                String.valueOf(shadowOf(screen.get()).getNextStartedActivity().getData()));

        // Once the package is installed, resuming the screen clears the pending mark and finishes
        // it, so the check happens on resume.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        shadowOf(app().getPackageManager()).installPackage(maps);
        screen.pause().resume();
        assertFalse(config.getAppPendingManagedStatus("com.example.maps"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void installMediaDownloadsToTheDocumentsFolderIsListedShownAndRemoveMediaDeletesIt() throws Exception {
        // Both installs download the same URL; their PersistentIDs keep the files apart.
        String url = server.baseUrl() + "/media/guide.pdf";
        List<Map<String, Object>> results = run(
                command("InstallMedia", "MediaURL", url, "PersistentID", "42", "Kind", "pdf", "Title", "Guide"),
                command("InstallMedia", "MediaURL", url, "PersistentID", "43", "Kind", "pdf", "Title", "Manual"),
                command("ManagedMediaList"));
        assertEquals("Acknowledged", results.get(0).get("Status"));
        // The stored name is PersistentID + "." + Kind, here 42.pdf in the app's media folder.
        File file = new File(InstallMediaCommand.getStorageLocation(app()), "42.pdf");
        assertArrayEquals(MEDIA, Files.readAllBytes(file.toPath()));
        List<?> books = (List<?>) results.get(2).get("Books");
        assertEquals(2, books.size());
        assertEquals("Managed", ((Map<?, ?>) books.get(0)).get("State"));

        ActivityController<ManagedMediaList> screen = Robolectric.buildActivity(ManagedMediaList.class).setup();
        ListView shown = screen.get().findViewById(R.id.list_view);
        assertEquals(2, shown.getAdapter().getCount());
        // Items show as Title + "." + Kind; the list order is not asserted, so either position may
        // hold Guide.pdf.
        assertTrue(Arrays.asList(shownItem(shown, 0), shownItem(shown, 1)).contains("Guide.pdf"));

        // Removing 42 deletes its file and leaves one book; the open screen updates once the main
        // looper is idled.
        results = run(command("RemoveMedia", "PersistentID", "42"), command("ManagedMediaList"));
        assertEquals("Acknowledged", results.get(0).get("Status"));
        assertFalse(file.exists());
        assertEquals(1, ((List<?>) results.get(1).get("Books")).size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown.getAdapter().getCount());
        assertEquals("Manual.pdf", shownItem(shown, 0));

        // RemoveAllMedia deletes the remaining file 43.pdf, and the screen, with nothing left to
        // show, finishes.
        results = run(command("RemoveAllMedia"), command("ManagedMediaList"));
        assertEquals("Acknowledged", results.get(0).get("Status"));
        assertFalse(new File(InstallMediaCommand.getStorageLocation(app()), "43.pdf").exists());
        assertTrue(((List<?>) results.get(1).get("Books")).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aMediaUrlThatFailsOrAnUnknownMediaIsAnErrorAndLeavesNoFile() throws Exception {
        // The missing path gets a 404 from the server's file store, and PersistentID 99 was never
        // installed.
        List<Map<String, Object>> results = run(
                command("InstallMedia", "MediaURL", server.baseUrl() + "/media/missing.pdf", "PersistentID", "7", "Kind", "pdf"),
                command("RemoveMedia", "PersistentID", "99"),
                command("ManagedMediaList"));
        for (Map<String, Object> error : results.subList(0, 2)) {
            assertEquals("Error", error.get("Status"));
            assertFalse(((List<?>) error.get("ErrorChain")).isEmpty());
        }
        File folder = InstallMediaCommand.getStorageLocation(app());
        // Neither the final file nor a .part file is left after the failed download.
        assertFalse(new File(folder, "7.pdf").exists() || new File(folder, "7.pdf.part").exists());
        // The failed install adds no book.
        assertTrue(((List<?>) results.get(2).get("Books")).isEmpty());
    }
}
