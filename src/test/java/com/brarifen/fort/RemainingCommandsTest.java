/*
 * Drives MDM commands end to end under Robolectric: each test queues commands on MdmServerStandIn
 * for the enrolled device's UDID, runs one round of the command loop with TestDevice.poll(), then
 * looks up each command's result by the UUID that queuing returned. Checks read the result's
 * Status, its ErrorChain or its payload keys, and then the effect on the device: policy manager
 * state, package manager entries, stored AppConfig values, started services, broadcasts and
 * screens. setUp resets, enrolls and clears the captured wallpaper before every test, and tearDown
 * stops the server. Commands run only inside poll(), so shadow state set after queuing but before
 * polling still applies to them.
 */
package com.brarifen.fort;

import static com.brarifen.fort.TestDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;
import android.widget.ListView;

import androidx.work.WorkInfo;

import com.brarifen.fort.activities.Home;
import com.brarifen.fort.activities.InstalledCertificatesScreen;
import com.brarifen.fort.domain.xml.XmlParser;
import com.brarifen.fort.activities.PasswordUpdateRequired;
import com.brarifen.fort.service.CertificateManager;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.test.MockData;
import com.brarifen.fort.test.TestUtil;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

import standin.MdmServerStandIn;

/**
 * The commands not covered elsewhere, each queued on the MDM server stand-in and run through the
 * command loop as "Contact server" starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemainingCommandsTest.HostWallpaperService.class)
public class RemainingCommandsTest {

    /**
     * The system's wallpaper service. Robolectric 4.18.1's own WallpaperManager shadow names SDK 36
     * classes and cannot load on SDK 35 (robolectric/robolectric#11520), so this one only keeps the
     * bitmap it is given.
     */
    @Implements(WallpaperManager.class)
    public static class HostWallpaperService {
        /**
         * The last bitmap handed to setBitmap. It is static so tests can read it without reaching
         * the shadow instance, and setUp nulls it so a null here means no wallpaper was applied in
         * the current test.
         */
        static Bitmap homeScreen;

        /**
         * Stands in for WallpaperManager.setBitmap(Bitmap) while the tests run, so a Wallpaper
         * setting counts as applied exactly when this records its argument.
         */
        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            homeScreen = bitmap;
        }
    }

    /**
     * Created fresh for each test by setUp and stopped by tearDown.
     */
    private MdmServerStandIn server;
    /**
     * The device identifier that every queued command targets and that results are filed under.
     */
    private String udid;
    /**
     * The agent's stored configuration after enrollment; tests read it to check effects and write
     * it to set up preconditions such as access rights or message signing.
     */
    private AppConfig config;

    @Before
    public void setUp() throws Exception {
        // Must come before enrolledWith, because enrollment is made against the server this
        // returns.
        server = TestDevice.resetWithServer();
        udid = TestDevice.UDID;
        config = TestDevice.enrolledWith(server);
        // Clears any bitmap captured by an earlier test, because the field is static.
        HostWallpaperService.homeScreen = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads keysAndValues as alternating key and value, e.g. queue("ServerPooling",
     * "PoolingInterval", 45) sends {PoolingInterval=45}. LinkedHashMap keeps the order given. An
     * odd count throws ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
     * ClassCastException. Returns the command UUID from server.queue.
     */
    private String queue(String requestType, Object... keysAndValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return server.queue(udid, requestType, params);
    }

    /**
     * Wraps one setting dictionary in a Settings command, e.g. queueSetting("Bluetooth",
     * "Enabled", true) sends Settings=[{Item=Bluetooth, Enabled=true}]. Extra pairs are read the
     * same way queue reads them.
     */
    private String queueSetting(String item, Object... keysAndValues) {
        Map<String, Object> setting = new HashMap<>();
        setting.put("Item", item);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            setting.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return queue("Settings", "Settings", Collections.singletonList(setting));
    }

    /**
     * Fails the test, naming the UUID, when the server holds no result for it, for example when
     * the command was queued after the last poll.
     */
    private Map<String, Object> result(String uuid) {
        Map<String, Object> result = server.result(uuid);
        assertNotNull("no result for " + uuid, result);
        return result;
    }

    private String status(String uuid) {
        return (String) result(uuid).get("Status");
    }

    /**
     * Returns the LocalizedDescription of the first ErrorChain entry. A result with no chain makes
     * this throw rather than return null, so it is used only for commands expected to fail.
     */
    @SuppressWarnings("unchecked")
    private String firstError(String uuid) {
        List<Map<String, Object>> chain = (List<Map<String, Object>>) result(uuid).get("ErrorChain");
        return (String) chain.get(0).get("LocalizedDescription");
    }

    /**
     * The answers of a DeviceInformation command, keyed by query name.
     */
    private Map<?, ?> queryResponses(String uuid) {
        return (Map<?, ?>) result(uuid).get("QueryResponses");
    }

    /** An app installed on the device: its package, APK file and label, and a launcher entry if it has one. */
    private static void installApp(String packageName, boolean launchable, String... permissions) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.2";
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The label is the text after the last dot, e.g. "com.example.mail" gives "mail". A name
        // with no dot gives lastIndexOf -1, so the whole name is used.
        info.applicationInfo.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
        // A real three-byte file backs sourceDir and publicSourceDir, so code that opens the APK
        // path finds a file. deleteOnExit removes it when the JVM ends.
        File apk = File.createTempFile(packageName, ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app().getPackageManager()).installPackage(info);
        // Only launchable apps get a launcher entry. The installed-list test installs one app with
        // this entry and one without, and expects only the first in the cached list.
        if (launchable) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = packageName;
            resolve.activityInfo.name = packageName + ".Main";
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, resolve);
        }
    }

    /**
     * A 4x4 ARGB image encoded as PNG bytes. The quality argument does not change lossless PNG
     * output. Used as the Wallpaper setting's Image.
     */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void settingsItemsChangeWhatDeviceInformationReports() throws Exception {
        // Several of these items are refused without the owner role, e.g. BackupService answers
        // ErrorAndroidEnterpriseOnly in the test without it.
        TestDevice.deviceOwner();
        String bluetooth = queueSetting("Bluetooth", "Enabled", true);
        String name = queue("SetDeviceName", "Name", "Front desk");
        String backup = queueSetting("BackupService", "Enabled", false);
        String contacts = queueSetting("AllowCrossProfileContactManagement", "Enabled", false);
        String data = queueSetting("AllowCrossProfileDataManagement", "Enabled", true);
        String location = queueSetting("LocationService", "Enabled", true);
        // The Image bytes and the Where value go to the command exactly as given.
        String wallpaper = queueSetting("Wallpaper", "Image", png(), "Where", 2);
        // Queued after the settings, so in the same poll its answers reflect them. NoSuchQuery
        // checks that an unknown query is answered with NotAvailable instead of failing the
        // command.
        String info = queue("DeviceInformation", "Queries", Arrays.asList("BluetoothEnabled", "DeviceName",
                "BackupServiceEnabled", "AllowCrossProfileContactManagement", "AllowCrossProfileDataManagement",
                "LocationServiceStatus", "NoSuchQuery"));
        // Granted after queuing but before poll(), which is still in time because commands run
        // only during the poll.
        shadowOf(app()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);

        assertTrue(TestDevice.poll());
        for (String uuid : Arrays.asList(bluetooth, name, backup, contacts, data, location)) {
            // The message prints the whole result map, so a mismatch shows the error chain.
            assertEquals(server.result(uuid).toString(), "Acknowledged", status(uuid));
        }
        // A Wallpaper setting is judged from the per-item Settings map in its result, not from a
        // top-level Status.
        assertEquals(Collections.singletonMap("Wallpaper", "Acknowledged"), result(wallpaper).get("Settings"));
        assertNotNull(HostWallpaperService.homeScreen);

        Map<?, ?> answers = queryResponses(info);
        assertEquals(true, answers.get("BluetoothEnabled"));
        assertEquals("Front desk", answers.get("DeviceName"));
        assertEquals(false, answers.get("BackupServiceEnabled"));
        assertEquals(false, answers.get("AllowCrossProfileContactManagement"));
        assertEquals(true, answers.get("AllowCrossProfileDataManagement"));
        assertEquals("ACTIVE", answers.get("LocationServiceStatus"));
        assertEquals("NotAvailable", answers.get("NoSuchQuery"));
        // Turning the location service on also marks it as needed in the stored configuration.
        assertTrue(config.isLocationServiceNeeded());
    }

    @Test
    public void applicationConfigurationForTheAgentAndForAManagedApp() throws Exception {
        TestDevice.deviceOwner();
        // Not launchable; a package entry is enough for configuration to reach it.
        installApp("com.example.mail", false);
        Map<String, Object> mail = new HashMap<>();
        mail.put("Server", "mail.example");
        // With this key present the configuration goes to the policy manager's application
        // restrictions. The check below shows the key itself is not copied there.
        mail.put("applicationRestrictions", true);
        // Configuration for the agent's own package changes its stored organization display name.
        String own = queueSetting("ApplicationConfiguration", "Identifier", app().getPackageName(),
                "Configuration", Collections.singletonMap("DisplayName", "ACME"));
        String restrictions = queueSetting("ApplicationConfiguration", "Identifier", "com.example.mail", "Configuration", mail);
        // Without the restrictions key, the configuration reaches the app by starting its service,
        // package name plus ".BrarifenService", with the configuration text in the Configuration
        // extra.
        String service = queueSetting("ApplicationConfiguration", "Identifier", "com.example.mail",
                "Configuration", Collections.singletonMap("Server", "imap.example"));
        // No package of this name is installed, so the result is ErrorNoApplicationOnDevice.
        String missing = queueSetting("ApplicationConfiguration", "Identifier", "com.example.none",
                "Configuration", Collections.singletonMap("Server", "x"));

        assertTrue(TestDevice.poll());
        assertEquals("Acknowledged", status(own));
        assertEquals("ACME", config.getOrganizationDisplayName());
        assertEquals("Acknowledged", status(restrictions));
        DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        Bundle applied = dpm.getApplicationRestrictions(TestDevice.admin(), "com.example.mail");
        assertEquals("mail.example", applied.getString("Server"));
        assertFalse(applied.containsKey("applicationRestrictions"));
        assertEquals("Acknowledged", status(service));
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals("com.example.mail.BrarifenService", started.getComponent().getClassName());
        assertTrue(started.getStringExtra("Configuration").contains("imap.example"));
        assertEquals("ErrorNoApplicationOnDevice", status(missing));
    }

    @Test
    public void pollIntervalIsStoredAndScheduledAndRefusedWhenNegative() throws Exception {
        TestDevice.deviceOwner();
        String accepted = queue("ServerPooling", "PoolingInterval", 45);
        // A negative interval is refused and must leave the accepted 45 minutes stored and
        // scheduled.
        String negative = queue("ServerPooling", "PoolingInterval", -5);

        assertTrue(TestDevice.poll());
        assertEquals("Acknowledged", status(accepted));
        assertEquals(45, config.getServerPoolingIntervalInMinutes());
        // Exactly one entry is expected under the unique work name after the accepted interval.
        List<WorkInfo> work = androidx.work.WorkManager.getInstance(app()).getWorkInfosForUniqueWork("ServerPooling").get();
        assertEquals(1, work.size());
        assertEquals("Invalid interval in command", firstError(negative));
        assertEquals(45, config.getServerPoolingIntervalInMinutes());
    }

    @Test
    public void securityInfoCertificateListAndTheCertificatesScreenShowThePasscodeAndTheDeviceIdentity() throws Exception {
        // The first poll runs with no passcode and no identity installed.
        String without = queue("SecurityInfo");
        String noCertificates = queue("CertificateList");
        assertTrue(TestDevice.poll());
        // With none installed, tapping the screen's placeholder row does nothing.
        shadowOf((ListView) Robolectric.buildActivity(InstalledCertificatesScreen.class).setup().get()
                .findViewById(R.id.list_of_certificates)).performItemClick(0);
        // Both passcode signals are set only after the first poll, so the two SecurityInfo results
        // differ.
        shadowOf((android.app.KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE)).setActivePasswordSufficient(true);
        String with = queue("SecurityInfo");
        // Installed after CertificateList is queued but before the poll that runs it, which is
        // when the list is read.
        X509Certificate identity = deviceIdentity();
        String certificates = queue("CertificateList");
        assertTrue(TestDevice.poll());

        Map<?, ?> none = (Map<?, ?>) result(without).get("SecurityInfo");
        assertEquals(false, none.get("PasscodePresent"));
        Map<?, ?> set = (Map<?, ?>) result(with).get("SecurityInfo");
        assertEquals(true, set.get("PasscodePresent"));
        assertEquals(true, set.get("PasscodeCompliant"));
        // With no certificates the list is present and empty, not missing.
        assertEquals(Collections.emptyList(), result(noCertificates).get("CertificateList"));
        List<?> listed = (List<?>) result(certificates).get("CertificateList");
        assertEquals(1, listed.size());
        Map<?, ?> entry = (Map<?, ?>) listed.get(0);
        assertEquals(udid, entry.get("CommonName"));
        assertEquals(true, entry.get("IsIdentity"));
        // Data carries the DER encoding of the installed identity certificate.
        assertTrue(Arrays.equals(identity.getEncoded(), (byte[]) entry.get("Data")));

        // The same certificate on Home's installed-certificates screen.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The button only starts the screen; it is built from the intent that Home started.
        home.findViewById(R.id.installedCertBtn).performClick();
        InstalledCertificatesScreen screen = Robolectric.buildActivity(InstalledCertificatesScreen.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.list_of_certificates);
        assertEquals(udid, list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        // Runs pending main-thread work so the details dialog opened by the click exists before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Certificate " + udid, shadowOf(details).getTitle().toString());
        assertTrue(shadowOf(details).getMessage().toString().contains("- SubjectDN: CN=" + udid));
    }

    @Test
    public void installedApplicationListsWithAndWithoutPermissions() throws Exception {
        // As profile owner the lists come from the package manager, not from Knox.
        shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE)).setProfileOwner(TestDevice.admin());
        installApp("com.example.notes", true, android.Manifest.permission.CAMERA);
        installApp("com.example.helper", false);
        // A check-in refreshes the cached list that the plain command reports.
        com.brarifen.fort.service.appmanager.AppManager.getInstance(app()).checkIn(ok -> { });
        // Waits up to 10000 ms for the cached list to contain the launchable app.
        assertTrue(TestDevice.await(() -> String.valueOf(config.getInstalledApplicationDataList()).contains("com.example.notes"), 10000));

        String cached = queue("InstalledApplicationList");
        // FullList false still includes the launchable app, as checked below.
        String permissions = queue("GetInstalledApplicationPermissions", "FullList", false);
        String full = queue("GetFullInstalledApplications");
        assertTrue(TestDevice.poll());

        assertTrue(identifiers(cached, "InstalledApplicationList").contains("com.example.notes"));
        assertFalse(identifiers(cached, "InstalledApplicationList").contains("com.example.helper"));
        // Only the launchable app's entry is checked; it must list exactly the CAMERA permission
        // it requested.
        for (Map<String, Object> listed : apps(permissions, "InstalledApplicationPermissions")) {
            if (listed.get("Identifier").equals("com.example.notes")) {
                assertEquals(Arrays.asList(android.Manifest.permission.CAMERA), listed.get("Permissions"));
            }
        }
        assertTrue(identifiers(permissions, "InstalledApplicationPermissions").contains("com.example.notes"));
        // The full list also includes the app with no launcher entry.
        assertTrue(identifiers(full, "InstalledApplicationList").containsAll(Arrays.asList("com.example.notes", "com.example.helper")));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> apps(String uuid, String key) {
        return (List<Map<String, Object>>) result(uuid).get(key);
    }

    /**
     * Collects the Identifier of each entry in the order the result lists them.
     */
    private List<Object> identifiers(String uuid, String key) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> app : apps(uuid, key)) {
            ids.add(app.get("Identifier"));
        }
        return ids;
    }

    @Test
    public void forgetWifiNetworkRemovesTheSavedNetwork() throws Exception {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration office = new WifiConfiguration();
        // Saved networks keep the SSID in quotes, while the command names it without quotes.
        office.SSID = "\"Office\"";
        wifi.addNetwork(office);
        String forget = queue("ForgetWifiNetwork", "SSID", "Office");
        // With no SSID the command fails with status Error.
        String empty = queue("ForgetWifiNetwork");

        assertTrue(TestDevice.poll());
        assertEquals("Acknowledged", status(forget));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals("Error", status(empty));
    }

    @Test
    public void emmIdentificationEndsAtTheWorkAccountRefusal() throws Exception {
        TestDevice.deviceOwner();
        // Reaches the step that adds the work account, which fails here.
        String owner = queue("GetEmmIdentification", "emm_token", "token-1");
        assertTrue(TestDevice.poll());
        // Google's servers add the work account; the DPC-support stand-in cannot.
        assertEquals("WorkAccountAddedCallback onFailure: EXCEPTION_ADDING_ACCOUNT", firstError(owner));
    }

    @Test
    public void eraseDeviceRequestsTheWipeAndChecksOutUnlessFactoryResetIsDisallowed() throws Exception {
        ShadowDevicePolicyManager dpm = TestDevice.deviceOwner();
        UserManager users = (UserManager) app().getSystemService(Context.USER_SERVICE);
        // The factory-reset restriction on the current user makes the first erase fail before
        // anything is wiped.
        shadowOf(users).setUserRestriction(android.os.Process.myUserHandle(), UserManager.DISALLOW_FACTORY_RESET, true);
        String restricted = queue("EraseDevice");
        assertTrue(TestDevice.poll());
        assertTrue(firstError(restricted).startsWith("Erasing the device is not allowed"));

        // Lifting the restriction lets the second erase through.
        shadowOf(users).setUserRestriction(android.os.Process.myUserHandle(), UserManager.DISALLOW_FACTORY_RESET, false);
        String erase = queue("EraseDevice");

        assertTrue(TestDevice.poll());
        assertEquals("Acknowledged", status(erase));
        // After acknowledging, the device has checked out from the server.
        assertTrue(server.isCheckedOut(udid));
        // The wipe is posted 5 s after the answer.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Waits up to 5000 ms for exactly one wipe, which also confirms the refused erase did not
        // wipe.
        assertTrue(TestDevice.await(() -> dpm.getWipeCalledTimes() == 1, 5000));
    }

    /**
     * The device identity that enrollment leaves (EnrollTermsOfService stores it the same way),
     * with a self-signed certificate; returns the certificate for the server's side.
     */
    private X509Certificate deviceIdentity() throws Exception {
        CertificateManager certificates = CertificateManager.getInstance(app());
        // A 2048-bit RSA key pair made by the agent's own CertificateManager.
        KeyPair keyPair = certificates.generateKeyPair("RSA", 2048);
        X500Name subject = new X500Name("CN=" + udid);
        // Self-signed because issuer and subject are the same name. Serial 1, valid from 60 s ago
        // to 86400000 ms (24 h) ahead, so it is already valid when checked.
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L),
                subject, keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        // Set first, because the keystore is built, stored and loaded with the password read back
        // from config.
        config.setKeystorePassword("keystore-pass");
        config.setCertificateCommonName(udid);
        KeyStore keyStore = certificates.createPkcs12CertificateKeystore(keyPair, holder.getEncoded(),
                config.getKeystorePassword(), config.getCSRCommonName(), new ArrayList<>());
        // The test stops here if the keystore could not be stored.
        assertTrue(certificates.storeDeviceIdCertificateKeystore(app(), keyStore, config.getKeystorePassword()));
        // Marks the identity as installed before it is loaded.
        AppManager.getInstance(app()).setIsDeviceCertificateInstalled(true);
        certificates.loadDeviceIdCertificate(config.getKeystorePassword());
        // Returned so the test can verify signatures made with this identity and encrypt payloads
        // to it.
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    /** What the server sends as EncryptedPayloadContent: CMS enveloped data for the device identity. */
    private static byte[] encryptFor(X509Certificate device, String text) throws Exception {
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        // The content key is wrapped for the public key in the device certificate, so only the
        // stored identity can open it.
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(device));
        // Encrypts the UTF-8 text with AES-128-CBC and returns the DER-encoded enveloped data.
        return generator.generate(new CMSProcessableByteArray(text.getBytes(StandardCharsets.UTF_8)),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
    }

    @Test
    public void resultsCarryADetachedSignatureOfTheirBodyOnlyWhenTheServerAsksForOne() throws Exception {
        X509Certificate device = deviceIdentity();
        // With signing off the result is sent unsigned, and its signature part comes back as an
        // empty string.
        config.setSignMessage(false); // what the stand-in's enrollment profile leaves
        String unsigned = queue("ProfileList");
        assertTrue(TestDevice.poll());
        // Element 1 is the signature and element 0 the body text.
        assertEquals("", server.signedResult(unsigned)[1]);

        config.setSignMessage(true);
        String signed = queue("ProfileList");
        assertTrue(TestDevice.poll());
        String[] bodyAndSignature = server.signedResult(signed);
        // The signature is detached: the body text is supplied as the signed content and the
        // base64-decoded signature provides the signer information.
        CMSSignedData signature = new CMSSignedData(new CMSProcessableByteArray(
                bodyAndSignature[0].getBytes(StandardCharsets.UTF_8)), java.util.Base64.getDecoder().decode(bodyAndSignature[1]));
        SignerInformation signer = signature.getSignerInfos().getSigners().iterator().next();
        // The result must verify against the public key of the identity installed above.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(device)));
    }

    @Test
    public void anEncryptedProfileIsDecryptedWithTheDeviceIdentityAndApplied() throws Exception {
        TestDevice.deviceOwner();
        Map<String, Object> restrictions = new HashMap<>();
        restrictions.put("PayloadType", "com.apple.applicationaccess");
        restrictions.put("PayloadIdentifier", "com.test.encrypted.restrictions");
        restrictions.put("PayloadUUID", "encrypted-restrictions");
        restrictions.put("PayloadVersion", 1);
        restrictions.put("allowCamera", false);
        Map<String, Object> profile = new HashMap<>();
        profile.put("PayloadType", "Configuration");
        profile.put("PayloadIdentifier", "com.test.encrypted");
        profile.put("PayloadUUID", "encrypted");
        profile.put("PayloadVersion", 1);
        profile.put("PayloadDisplayName", "Encrypted");
        profile.put("PayloadOrganization", "Test Org");
        // The inner payloads are a plist list holding one restrictions payload, encrypted to the
        // device identity, so the profile can only be applied after decryption.
        profile.put("EncryptedPayloadContent",
                encryptFor(deviceIdentity(), Plist.toPlist(Collections.singletonList(restrictions))));
        // The whole profile is sent as the XML plist's UTF-8 bytes.
        String install = queue("InstallProfile", "Payload", Plist.toXml(profile).getBytes(StandardCharsets.UTF_8));

        assertTrue(TestDevice.poll());
        assertEquals("Acknowledged", status(install));
        // allowCamera false in the decrypted payload shows up as the camera being disabled for the
        // admin.
        assertTrue(app().getSystemService(DevicePolicyManager.class).getCameraDisabled(TestDevice.admin()));
    }

    @Test
    public void knoxLicenceContainerAndRoamingCommandsOnASamsungDeviceEndAtTheLicenceRefusal() throws Exception {
        // The manufacturer value sends these commands down the Knox path instead of refusing them
        // for lack of Knox, as in the test without it.
        ShadowBuild.setManufacturer("samsung");
        // One encrypted payload is reused for the activation and all five container commands.
        byte[] key = encryptFor(deviceIdentity(), "KLM-0000-TEST");
        String activate = queue("ActivateKnoxEnterpriseLicense", "EncryptedPayloadContent", key);
        String deactivate = queue("DeactivateKnoxEnterpriseLicense");
        String status = queue("DeviceInformation", "Queries", Arrays.asList("KnoxLicenseStatus", "SafeLicenseStatus"));
        List<String> containerCommands = new ArrayList<>();
        for (String type : Arrays.asList("EnableKnox", "LockKnox", "UnlockKnox", "RemoveKnoxContainer", "ResetKnoxPassword")) {
            containerCommands.add(queue(type, "EncryptedPayloadContent", key));
        }
        // Three bytes that are not enveloped data cannot be decrypted, so the command ends with
        // status Error.
        String undecryptable = queue("ActivateKnoxEnterpriseLicense", "EncryptedPayloadContent", new byte[] {1, 2, 3});
        String roaming = queueSetting("DataRoaming", "Enabled", true);
        String voice = queueSetting("VoiceRoaming", "Enabled", false);
        // An active admin is set before the poll, so the SD card commands get as far as the
        // licence check.
        shadowOf(app().getSystemService(DevicePolicyManager.class)).setActiveAdmin(TestDevice.admin());
        String encryptCard = queue("EncryptSdCard");
        String decryptCard = queue("DecryptSdCard");

        assertTrue(TestDevice.poll());
        assertEquals("Acknowledged", status(activate));
        // The decrypted key is stored even though activation is then refused, as the broadcast
        // below shows.
        assertEquals("KLM-0000-TEST", config.getKnoxApiKey());
        // Looks for the licence status broadcast. If none was sent, refusal is null and the next
        // line throws.
        Intent refusal = shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS".equals(i.getAction()))
                .findFirst().orElse(null);
        // The test expects error code 201 in the broadcast.
        assertEquals(201, refusal.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 0));
        assertEquals("Could not execute command, cause: Knox Enterprise license is not active.", firstError(deactivate));
        assertEquals("NotAvailable", queryResponses(status).get("KnoxLicenseStatus"));
        assertEquals("NotAvailable", queryResponses(status).get("SafeLicenseStatus"));
        for (String uuid : containerCommands) {
            // Each of the five container commands is refused the same way.
            assertEquals("Could not execute command, cause: Not supported for OS >= 10.", firstError(uuid));
        }
        assertEquals("Error", status(undecryptable));
        // The Knox roaming policy refuses without a licence.
        assertEquals("Error", status(roaming));
        assertEquals("Error", status(voice));
        // SD card encryption goes through Samsung's device security policy, refused without a licence
        assertTrue(firstError(encryptCard).endsWith("requires an active Knox licence"));
        assertTrue(firstError(decryptCard).endsWith("requires an active Knox licence"));
    }

    @Test
    public void aManagedAppReadsItsConfigurationAndItsFeedbackIsReported() throws Exception {
        installApp("com.example.mail", true);
        // The flag value 1 is echoed back in the managed list entry.
        String install = queue("InstallApplication", "Identifier", "com.example.mail", "ManagementFlags", 1);
        String configure = queueSetting("ApplicationConfiguration", "Identifier", "com.example.mail",
                "Configuration", Collections.singletonMap("Server", "imap.example"));
        String managed = queue("ManagedApplicationList");
        assertTrue(TestDevice.poll());
        assertEquals("Acknowledged", status(install));
        assertEquals("Acknowledged", status(configure));
        Map<?, ?> mailEntry = (Map<?, ?>) ((Map<?, ?>) result(managed).get("ManagedApplicationList")).get("com.example.mail");
        assertEquals(1, mailEntry.get("ManagementFlags"));
        assertEquals("Managed", mailEntry.get("Status"));

        // The password screen moves the preferences to device-protected storage; the provider follows them there.
        Robolectric.buildActivity(PasswordUpdateRequired.class).setup();
        // The managed app's side: it reads its configuration and writes feedback through the provider.
        Robolectric.setupContentProvider(SharedPreferencesProvider.class, "com.brarifen.fort.SharedPreferencesProvider");
        ContentResolver resolver = app().getContentResolver();
        Uri provider = Uri.parse("content://com.brarifen.fort.SharedPreferencesProvider");
        // The selection is the preference key, the config key prefix plus the package name; the
        // value column holds the configuration text.
        try (Cursor cursor = resolver.query(provider, new String[] {"value"},
                "ManagedApplicationPrefsConfigKey.com.example.mail", null, null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(0).contains("imap.example"));
        }
        ContentValues feedback = new ContentValues();
        feedback.put("ManagedApplicationPrefsFeedbackKey.com.example.mail", "{\"Synced\":12}");
        // Feedback is written under its key with the package name as the selection, and read back
        // unchanged.
        resolver.update(provider, feedback, "com.example.mail", null);
        try (Cursor cursor = resolver.query(provider, new String[] {"value"},
                "ManagedApplicationPrefsFeedbackKey.com.example.mail", null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("{\"Synced\":12}", cursor.getString(0));
        }
        ContentValues kept = new ContentValues();
        kept.put("ManagedApplicationPrefsFeedbackKeyStatic.com.example.mail", "{\"Account\":\"a@example\"}");
        // Written under the static feedback key, which reporting does not delete.
        resolver.update(provider, kept, "com.example.mail", new String[0]);

        // The same request twice: the first reports the feedback and the second shows it was
        // removed.
        String first = queue("ManagedApplicationFeedback", "Identifiers", Collections.singletonList("com.example.mail"));
        String again = queue("ManagedApplicationFeedback", "Identifiers", Collections.singletonList("com.example.mail"));
        // With DeleteFeedback false, the static feedback is reported.
        String stat = queue("ManagedApplicationFeedback", "Identifiers", Collections.singletonList("com.example.mail"),
                "DeleteFeedback", false);
        // Asking for the agent's own package returns device feedback instead of stored app
        // feedback.
        String agent = queue("ManagedApplicationFeedback", "Identifiers", Collections.singletonList(app().getPackageName()));
        String missing = queue("ManagedApplicationFeedback", "Identifiers", Collections.singletonList("com.example.none"));
        assertTrue(TestDevice.poll());

        // The stored JSON text comes back parsed into a map.
        assertEquals(Collections.singletonMap("Synced", 12), feedbackOf(first).get("Feedback"));
        // Reported feedback is deleted; the static one stays.
        assertNull(feedbackOf(again).get("Feedback"));
        assertEquals(Collections.singletonMap("Account", "a@example"), feedbackOf(stat).get("Feedback"));
        assertTrue(((Map<?, ?>) feedbackOf(agent).get("Feedback")).containsKey("IsJailbroken"));
        assertEquals("ErrorNoApplicationOnDevice", status(missing));
        // An unknown app gets an error status and an empty feedback list, not a missing key.
        assertEquals(Collections.emptyList(), result(missing).get("ManagedApplicationFeedback"));
    }

    /**
     * Each feedback command here names one identifier, so exactly one entry is expected.
     */
    private Map<?, ?> feedbackOf(String uuid) {
        List<?> entries = (List<?>) result(uuid).get("ManagedApplicationFeedback");
        assertEquals(1, entries.size());
        return (Map<?, ?>) entries.get(0);
    }


    @Test
    public void commandsRefuseWithoutTheirAccessRight() throws Exception {
        ShadowDevicePolicyManager dpm = TestDevice.deviceOwner();
        // No access rights at all, so every command that checks a right is refused.
        config.setAccessRights(0);
        List<String> refused = Arrays.asList(queue("DeviceInformation", "Queries", Collections.singletonList("Model")),
                queue("SecurityInfo"), queue("InstalledApplicationList"), queue("GetInstalledApplicationPermissions"),
                queue("GetFullInstalledApplications"), queue("EraseDevice"),
                queue("ManagedApplicationFeedback", "Identifiers", Collections.singletonList(app().getPackageName())),
                queueSetting("Wallpaper", "Image", png(), "Where", 2));
        // ApplicationConfiguration is refused with the status ErrorCommandIsNotAllowed instead of
        // the authorization error text.
        String appConfig = queueSetting("ApplicationConfiguration", "Identifier", app().getPackageName(),
                "Configuration", Collections.singletonMap("DisplayName", "ACME"));

        assertTrue(TestDevice.poll());
        for (String uuid : refused) {
            assertEquals("The MDM server is not authorised to perform this operation.", firstError(uuid));
        }
        assertEquals("ErrorCommandIsNotAllowed", status(appConfig));
        // The refused erase and wallpaper commands leave no effect behind.
        assertEquals(0, dpm.getWipeCalledTimes());
        assertNull(HostWallpaperService.homeScreen);
    }

    @Test
    public void commandsRefusedOnADeviceWithoutOwnerRoleBluetoothOrKnox() throws Exception {
        // No owner role, no Bluetooth and no Knox are set up, so each command hits a different
        // refusal.
        String backup = queueSetting("BackupService", "Enabled", true);
        String emm = queue("GetEmmIdentification", "emm_token", "token-1");
        String interval = queue("ServerPooling", "PoolingInterval", 45);
        String erase = queue("EraseDevice");
        String name = queue("SetDeviceName", "Name", "Front desk");
        String knox = queue("ActivateKnoxEnterpriseLicense", "EncryptedPayloadContent", new byte[] {1});

        assertTrue(TestDevice.poll());
        assertEquals("ErrorAndroidEnterpriseOnly", status(backup));
        assertEquals("ErrorAndroidEnterpriseOnly", status(emm));
        // Polling interval and erase need an active device admin and answer
        // ErrorDeviceAdminNotActive.
        assertEquals("ErrorDeviceAdminNotActive", status(interval));
        assertEquals("ErrorDeviceAdminNotActive", status(erase));
        assertTrue(firstError(name).startsWith("Bluetooth STATE_ON needed"));
        assertEquals("Could not execute command, cause: Knox not present on device", firstError(knox));
    }

    @Test
    public void theDebugHelpersCommandsRun() throws Exception {
        // TestUtil's erase, refused without an active admin.
        TestUtil.wipeDeviceCommand(udid, app());
        ShadowDevicePolicyManager dpm = TestDevice.deviceOwner();
        assertEquals(0, dpm.getWipeCalledTimes());
        // MockData's canned commands, handed out by the server.
        server.queue(udid, XmlParser.parsePlistXml(MockData.testDeviceInfoXML));
        server.queue(udid, XmlParser.parsePlistXml(MockData.installProfileXml));
        assertTrue(TestDevice.poll());
        // These UUIDs are expected to be the ones in the two MockData commands.
        assertEquals("Acknowledged", status("d994cdcf-1e82-471d-9d18-fbcc87e77724"));
        assertEquals("Acknowledged", status("8c6e3c9b-cedf-44e2-9d85-7a694b980a6a"));

        // TestUtil's other entry points, each running its command on the device.
        ConfigProfileManager profiles = ConfigProfileManager.getInstance(app());
        // Removes the profile first, so the containment check below shows installProfileCommand
        // added it again.
        profiles.uninstallProfile("net.promdm.profile1", true);
        TestUtil.installProfileCommand(udid, app());
        assertTrue(profiles.getProfileIds().contains("net.promdm.profile1"));
        TestUtil.installProfileParser(udid, app());
        TestUtil.listProfilesCommand(udid, app());
        TestUtil.removeProfileCommand(udid, app());
        TestUtil.deviceInfoCommand(udid, app());
        TestUtil.listCertificatesCommand(udid, app());
        TestUtil.testEncryptDeviceCommand(udid, app());
        TestUtil.testEncryptSdCardCommand(udid, app());
        TestUtil.testDecryptSdCardCommand(udid, app());
        TestUtil.testKnoxResetPasswordCommand(udid, app());
        TestUtil.resetPasswordCommand(udid, app());
        TestUtil.testExchangePolicy(app());
        TestUtil.addDeviceCert(app());
        TestUtil.removeDeviceCert(app());
        // Listing Exchange accounts needs the Knox licence.
        try {
            TestUtil.newTest(app());
            throw new AssertionError("Exchange accounts listed without a Knox licence");
        } catch (SecurityException refused) {
            assertTrue(refused.getMessage().contains("licence"));
        }
    }
}
