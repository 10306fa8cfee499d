/*
 * Installs configuration profiles of one or several payload types on a device-owner device, checks
 * what each payload applies, and checks what RemoveProfile undoes: passcode policy, Wi-Fi
 * networks, certificates, accounts, app restrictions, lock task packages, APNs and files. Each
 * test builds payload dicts with payload and wraps them with profileXml into one profile with the
 * fixed identifier PROFILE_ID. It then queues InstallProfile or RemoveProfile through run, which
 * polls once and returns the result, and outcome flattens that result into one comparable string.
 * Certificate tests first register the device by hand with EnrollmentStandIn so that its CSR
 * endpoint can issue certificates. Effects that arrive after the acknowledgement are awaited with
 * TestDevice.await, and timed steps with an advanced shadow clock.
 */
package com.brarifen.fort;

import static com.brarifen.fort.TestDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.telephony.data.ApnSetting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ListView;

import com.brarifen.fort.activities.Home;
import com.brarifen.fort.activities.KioskActivity;
import com.brarifen.fort.activities.OpenVpnConfigList;
import com.brarifen.fort.activities.PasswordUpdateRequired;
import com.brarifen.fort.activities.WebClipList;

import com.brarifen.fort.domain.helpers.WiFiManager;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.service.configuration.ConfigProfileManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.time.Duration;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import standin.EnrollmentStandIn;
import standin.MdmServerStandIn;
import xmlwise.Plist;

/**
 * Configuration-profile payloads (protocol.md §6) sent by the MDM server stand-in in an InstallProfile
 * command, applied on a device-owner device, and undone by RemoveProfile.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilePayloadsTest {

    /**
     * Every profile from profileXml carries this identifier, so remove deletes whatever install
     * last put in; the app lock test rewrites it to keep a second profile apart.
     */
    private static final String PROFILE_ID = "test.profile";

    private MdmServerStandIn server;
    private String udid;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        // WiFiManager keeps the first WifiManager it is given: forget the previous test's one
        Field wifiManager = WiFiManager.class.getDeclaredField("platformManager");
        wifiManager.setAccessible(true);
        // The first null is the receiver, as the field is static.
        wifiManager.set(null, null);
        server = new MdmServerStandIn(0, null);
        server.start();
        udid = TestDevice.UDID;
        TestDevice.enrolledWith(server);
        // Every test here runs as device owner, since the payloads are applied and checked through
        // DevicePolicyManager.
        TestDevice.deviceOwner();
        dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A payload dict: the header keys every policy reads, then the given keys and values. */
    private static Map<String, Object> payload(String type, Object... keysAndValues) {
        // LinkedHashMap keeps insertion order, so header keys come first in the plist. Identifier
        // and UUID derive from the type, e.g. type T gives test.T and uuid-T; other payloads
        // reference a payload by that UUID, and two payloads of one type need a UUID set by hand.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("PayloadType", type);
        payload.put("PayloadVersion", 1);
        payload.put("PayloadIdentifier", "test." + type);
        payload.put("PayloadUUID", "uuid-" + type);
        payload.put("PayloadDisplayName", type);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            payload.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return payload;
    }

    /** The result of an InstallProfile command carrying a profile of these payloads (for a Knox container or not). */
    @SafeVarargs
    private final Map<String, Object> install(String targetContainer, Map<String, Object>... payloads) throws Exception {
        return run("InstallProfile", "Payload", profileXml(targetContainer, payloads));
    }

    /** The plist data of a profile of these payloads (for a Knox container or not). */
    @SafeVarargs
    private static byte[] profileXml(String targetContainer, Map<String, Object>... payloads) {
        Map<String, Object> profile = new LinkedHashMap<>();
        // TargetContainer is written only when given; a non-null value sends the profile down the
        // container path.
        if (targetContainer != null) {
            profile.put("TargetContainer", targetContainer);
        }
        profile.put("PayloadType", "Configuration");
        profile.put("PayloadVersion", 1);
        profile.put("PayloadIdentifier", PROFILE_ID);
        profile.put("PayloadUUID", "uuid-profile");
        profile.put("PayloadDisplayName", "Test profile");
        profile.put("PayloadOrganization", "Test");
        profile.put("PayloadContent", Arrays.asList(payloads));
        return Plist.toXml(profile).getBytes(StandardCharsets.UTF_8);
    }

    @SafeVarargs
    private final Map<String, Object> install(Map<String, Object>... payloads) throws Exception {
        // Delegates with no TargetContainer.
        return install((String) null, payloads);
    }

    private Map<String, Object> remove() throws Exception {
        // Removes by PROFILE_ID, undoing the profile last installed under that identifier.
        return run("RemoveProfile", "Identifier", PROFILE_ID);
    }

    private Map<String, Object> run(String requestType, String key, Object value) throws Exception {
        // Queues one command with a single parameter, polls once and reads the recorded result by
        // its UUID.
        String uuid = server.queue(udid, requestType, Collections.singletonMap(key, value));
        assertTrue(TestDevice.poll());
        return server.result(uuid);
    }

    /**
     * The server's side of an earlier enrollment of this device, done by hand on the enrollment stand-in's API
     * (its /enroll/ answer, then a CSR with the challenge), so that its /csr answers certificate payloads' CSRs.
     */
    private EnrollmentStandIn enrolledCertificateServer() throws Exception {
        EnrollmentStandIn enrollment = new EnrollmentStandIn(server, -1);
        // The enroll answer is JSON carrying the challenge that must go into the CSR.
        HttpURLConnection get = (HttpURLConnection) new URL(server.baseUrl() + EnrollmentStandIn.ENROLL_PATH + "t?udid=" + udid).openConnection();
        JSONObject answer = new JSONObject(new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // A fresh RSA key pair used only to sign this CSR, whose subject is the device UDID.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The challenge is added as the PKCS#9 challengePassword attribute; the request is signed
        // with SHA256withRSA and DER-encoded for the Base64 below.
        byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + udid), keys.getPublic())
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString(answer.getString("challenge")))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        HttpURLConnection post = (HttpURLConnection) new URL(enrollment.csrUrl()).openConnection();
        post.setDoOutput(true);
        // The body is JSON with udid and the Base64 CSR; a 200 answer and isEnrolled confirm that
        // the server now knows the device.
        post.getOutputStream().write(new JSONObject().put("udid", udid)
                .put("csr", Base64.getEncoder().encodeToString(csr)).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
        assertTrue(enrollment.isEnrolled(udid));
        // Points the app's certificate requests at this server's CSR URL, so SCEP payloads are
        // answered here.
        AppManager.getInstance(app()).getAppConfig().setCertificateServerURL(enrollment.csrUrl());
        return enrollment;
    }

    /** The CommonNames the device reports in a CertificateList command. */
    private List<Object> certificateNames() throws Exception {
        List<Object> names = new ArrayList<>();
        // Queries is an empty list; only CommonName is kept from each entry, so a removed
        // certificate shows up as a missing name.
        for (Object certificate : (List<?>) run("CertificateList", "Queries", Collections.emptyList()).get("CertificateList")) {
            names.add(((Map<?, ?>) certificate).get("CommonName"));
        }
        return names;
    }

    private static Map<String, Object> scepPayload(String commonName) {
        Map<String, Object> content = new LinkedHashMap<>();
        // Subject is a list of RDNs, each a list of [type, value] pairs, here the single CN.
        content.put("Subject", Collections.singletonList(Collections.singletonList(Arrays.asList("CN", commonName))));
        content.put("Name", "device");
        content.put("Challenge", "secret");
        content.put("Key Type", "RSA");
        content.put("Keysize", 2048);
        // The SCEP settings go under PayloadContent; the UUID other payloads reference is derived
        // from the type, as in payload.
        return payload("com.apple.security.scep", "PayloadContent", content);
    }

    /** A self-signed certificate, a CA one or a leaf. */
    private static X509Certificate certificate(String commonName, KeyPair keys, boolean ca) throws Exception {
        X500Name name = new X500Name("CN=" + commonName);
        // Issuer and subject are the same name, so keys signs its own certificate; nanoTime serves
        // as the serial, and validity runs from 60000 ms (a minute) ago to 3600000 ms (an hour)
        // ahead, so the certificate is valid at the moment it is used.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, keys.getPublic());
        if (ca) {
            // A critical basicConstraints with cA true marks the root; a leaf gets no extension.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    private static int arrayLength(Bundle bundle, String key) {
        Parcelable[] array = bundle.getParcelableArray(key);
        // An absent key counts as an empty array, so a removed list and an emptied one both give
        // 0.
        return array == null ? 0 : array.length;
    }

    /** "Status: domain description; ..." of a command result. */
    private static String outcome(Map<String, Object> result) {
        // Starts with Status and appends each error as "domain description", with ": " before the
        // first and "; " between later ones. For example, Error with Wifi and APN entries gives
        // "Error: Wifi ...; APN ...", and a result without ErrorChain is just its Status, such as
        // Acknowledged.
        StringBuilder text = new StringBuilder(String.valueOf(result.get("Status")));
        Object chain = result.get("ErrorChain");
        if (chain != null) {
            for (Object error : (List<?>) chain) {
                Map<?, ?> map = (Map<?, ?>) error;
                text.append(text.indexOf(":") < 0 ? ": " : "; ").append(map.get("ErrorDomain")).append(' ')
                        .append(map.get("LocalizedDescription"));
            }
        }
        return text.toString();
    }

    @Test
    public void passwordPolicySetsTheQualityAndAsksForANewPasscodeUntilRemoved() throws Exception {
        // forcePIN with requireAlphanumeric gives alphanumeric quality, while minLength and
        // maxFailedAttempts go to dpm as given.
        assertEquals("Acknowledged", outcome(install(payload("com.apple.mobiledevice.passwordpolicy",
                "forcePIN", true, "minLength", 6, "maxFailedAttempts", 5, "requireAlphanumeric", true))));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(TestDevice.admin()));
        assertEquals(6, dpm.getPasswordMinimumLength(TestDevice.admin()));
        assertEquals(5, dpm.getMaximumFailedPasswordsForWipe(TestDevice.admin()));
        // The prompt is started after the command, so started activities are checked through
        // TestDevice.await for one whose class name ends in PasswordUpdateRequired.
        assertTrue(TestDevice.await(() -> {
            android.content.Intent next = shadowOf(app()).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().endsWith("PasswordUpdateRequired");
        }, 10000));

        assertEquals("Acknowledged", outcome(remove()));
        // Removal resets quality to unspecified and minimum length and wipe count to 0.
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, dpm.getPasswordQuality(TestDevice.admin()));
        assertEquals(0, dpm.getPasswordMinimumLength(TestDevice.admin()));
        assertEquals(0, dpm.getMaximumFailedPasswordsForWipe(TestDevice.admin()));
    }

    @Test
    public void scepCertificateComesFromTheServerAndAnEapTlsWifiWaitsForIt() throws Exception {
        // The certificate server must know the device before the SCEP payload sends its CSR.
        EnrollmentStandIn enrollment = enrolledCertificateServer();
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);

        // The Wi-Fi payload names the SCEP payload's UUID as its certificate and accepts EAP type
        // 13 (EAP-TLS), so the network can only be added once the certificate is issued; the
        // command is acknowledged before that happens.
        assertEquals("Acknowledged", outcome(install(scepPayload("wifi user"),
                payload("com.apple.wifi.managed", "SSID_STR", "Corp", "HIDDEN_NETWORK", false, "AutoJoin", false,
                        "PayloadCertificateUUID", "uuid-com.apple.security.scep",
                        "EAPClientConfiguration", Collections.singletonMap("AcceptEAPTypes", Collections.singletonList(13))))));
        // Configured SSIDs are stored in double quotes, hence the quoted "Corp".
        assertTrue(TestDevice.await(() -> wifi.getConfiguredNetworks().stream().anyMatch(n -> "\"Corp\"".equals(n.SSID)), 20000));
        // The issued subject is CN=wifi user; stripping the CN= prefix leaves the CommonName from
        // the payload.
        assertEquals("wifi user", enrollment.issuedCertificate(udid).getSubjectX500Principal().getName().replace("CN=", ""));
        assertTrue(certificateNames().contains("wifi user"));

        // Removal also drops the issued certificate from CertificateList.
        assertEquals("Acknowledged", outcome(remove()));
        assertFalse(certificateNames().contains("wifi user"));
    }

    @Test
    public void openVpnPayloadWritesTheOvpnFileOnceTheCertificateArrivesAndItsNotificationOpensTheList() throws Exception {
        enrolledCertificateServer();
        // The .ovpn file goes under external storage, which must report mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each VendorConfig key becomes a line: NOARGS writes the key alone, other values follow
        // the key after a space, and the escaped \n sequences in ca become line separators inside
        // <ca> tags, as the expected text below shows.
        Map<String, Object> vendorConfig = new LinkedHashMap<>();
        vendorConfig.put("client", "NOARGS");
        vendorConfig.put("remote", "vpn.example 1194");
        vendorConfig.put("ca", "-----BEGIN CERTIFICATE-----\\nMIIB\\n-----END CERTIFICATE-----");
        // The file name is UserDefinedName with its space dropped, Office VPN giving
        // OfficeVPN.ovpn.
        File ovpn = new File(Environment.getExternalStorageDirectory(), "Documents/OpenVpnConfig/OfficeVPN.ovpn");

        assertEquals("Acknowledged", outcome(install(scepPayload("vpn user"), payload("com.apple.vpn.managed",
                "VPNSubType", "net.openvpn.openvpn", "UserDefinedName", "Office VPN", "VendorConfig", vendorConfig))));
        // The file is written only once the SCEP certificate arrives, hence the wait.
        assertTrue(TestDevice.await(ovpn::exists, 20000));
        String sep = System.lineSeparator();
        assertEquals("client" + sep + "remote vpn.example 1194" + sep + "<ca>" + sep + "-----BEGIN CERTIFICATE-----" + sep + "MIIB"
                + sep + "-----END CERTIFICATE-----" + sep + "</ca>" + sep, new String(Files.readAllBytes(ovpn.toPath()), StandardCharsets.UTF_8));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A single notification is posted; its content intent opens OpenVpnConfigList, which lists
        // the one file.
        assertTrue(TestDevice.await(() -> shadowOf(notifications).size() == 1, 5000));
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Activity list = Robolectric.buildActivity(OpenVpnConfigList.class, tap).setup().get();
        assertEquals(1, ((ListView) list.findViewById(R.id.listView1)).getAdapter().getCount());

        assertEquals("Acknowledged", outcome(remove()));
        // Removal deletes the .ovpn file.
        assertFalse(ovpn.exists());
    }

    @Test
    public void rootAndPkcs12CredentialsGoToTheKeystoreAndAnEapTlsWifiUsesThemAsCaAndClientCertificate() throws Exception {
        // The root is a CA certificate with its own key pair; the PKCS12 holds a leaf for pkcs12
        // user with its private key, stored under password pfx, which the pkcs12 payload passes as
        // Password.
        X509Certificate root = certificate("Corp Root", KeyPairGenerator.getInstance("RSA").generateKeyPair(), true);
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        pkcs12.load(null, null);
        pkcs12.setKeyEntry("user", keys.getPrivate(), "pfx".toCharArray(), new Certificate[]{certificate("pkcs12 user", keys, false)});
        ByteArrayOutputStream pfx = new ByteArrayOutputStream();
        pkcs12.store(pfx, "pfx".toCharArray());
        // EAP-TLS with the root payload's UUID as trust anchor; no client certificate is named,
        // yet the network ends up using the pkcs12 leaf.
        Map<String, Object> eap = new LinkedHashMap<>();
        eap.put("AcceptEAPTypes", Collections.singletonList(13));
        eap.put("PayloadCertificateAnchorUUID", Collections.singletonList("uuid-com.apple.security.root"));
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);

        assertEquals("Acknowledged", outcome(install(payload("com.apple.security.root", "PayloadContent", root.getEncoded()),
                payload("com.apple.security.pkcs12", "PayloadContent", pfx.toByteArray(), "Password", "pfx"),
                payload("com.apple.wifi.managed", "SSID_STR", "Corp", "HIDDEN_NETWORK", false, "AutoJoin", false,
                        "EAPClientConfiguration", eap))));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // the pkcs12 payload hands its certificate on 2 s later
        assertTrue(TestDevice.await(() -> !wifi.getConfiguredNetworks().isEmpty(), 10000));
        WifiEnterpriseConfig network = wifi.getConfiguredNetworks().get(0).enterpriseConfig;
        // The network's CA certificate equals the root, and its client certificate is the PKCS12
        // leaf.
        assertEquals(root, network.getCaCertificate());
        assertEquals("CN=pkcs12 user", network.getClientCertificate().getSubjectX500Principal().getName());
        assertTrue(certificateNames().contains("pkcs12 user"));

        assertEquals("Acknowledged", outcome(remove()));
        // Removal drops the credential from CertificateList at once, while the network goes only
        // after the clock moves.
        assertFalse(certificateNames().contains("pkcs12 user"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // the Wi-Fi network goes 3 s later
        assertTrue(TestDevice.await(() -> wifi.getConfiguredNetworks().isEmpty(), 10000));
    }

    @Test
    public void exchangeAndMailAccountsBecomeTheSamsungEmailAppsManagedConfiguration() throws Exception {
        String email = "com.samsung.android.email.provider";
        PackageInfo emailApp = new PackageInfo();
        emailApp.packageName = email;
        // Installed first, so that the package the restrictions are set for is on the device.
        shadowOf(app().getPackageManager()).installPackage(emailApp);

        assertEquals("Acknowledged", outcome(install(
                payload("com.apple.eas.account", "EmailAddress", "alice@corp.example", "UserName", "CORP\\alice",
                        "Host", "eas.corp.example", "Password", "pw", "SSL", true),
                payload("com.apple.mail.managed", "EmailAddress", "bob@corp.example", "EmailAccountType", "EmailTypeIMAP",
                        "IncomingMailServerHostName", "imap.corp.example", "IncomingMailServerPortNumber", 993,
                        "IncomingMailServerUsername", "bob", "IncomingMailServerUseSSL", true))));
        // Both accounts land in the email package's application restrictions as arrays of bundles,
        // one list per account kind.
        Bundle config = dpm.getApplicationRestrictions(TestDevice.admin(), email);
        Bundle exchange = (Bundle) config.getParcelableArray("eas_email_configuration_list")[0];
        assertEquals("alice@corp.example eas.corp.example alice CORP", exchange.getString("eas_email_address") + " "
                + exchange.getString("eas_server_name") + " " + exchange.getString("eas_user_name") + " " + exchange.getString("eas_domain"));
        Bundle mail = (Bundle) config.getParcelableArray("legacy_email_configuration_list")[0];
        // EmailTypeIMAP becomes protocol imap, port 993 is stored as an int,
        // IncomingMailServerUseSSL true gives receive security ssl, and the outgoing security left
        // unset gives none.
        assertEquals("bob@corp.example imap imap.corp.example 993 bob", mail.getString("legacy_email_address") + " "
                + mail.getString("legacy_protocol") + " " + mail.getString("legacy_receive_host") + " " + mail.getInt("legacy_receive_port")
                + " " + mail.getString("legacy_user_name"));
        assertEquals("ssl none", mail.getString("legacy_receive_security") + " " + mail.getString("legacy_send_security"));

        assertEquals("Acknowledged", outcome(remove()));
        config = dpm.getApplicationRestrictions(TestDevice.admin(), email);
        // Removal leaves neither list with an entry; arrayLength counts an absent list as 0.
        assertEquals(0, arrayLength(config, "eas_email_configuration_list") + arrayLength(config, "legacy_email_configuration_list"));
    }

    @Test
    public void renewalPayloadMovesTheDeviceToTheNewServerAndChecksInThere() throws Exception {
        // A second server that the mdm payload moves the device to.
        MdmServerStandIn renewed = new MdmServerStandIn(0, null);
        renewed.start();
        try {
            // Queued directly rather than through install, because the result has to be read from
            // the renewed server.
            String uuid = server.queue(udid, "InstallProfile", Collections.singletonMap("Payload", profileXml(null,
                    payload("com.apple.mdm", "ServerURL", renewed.serverUrl(), "CheckInURL", renewed.checkInUrl(), "AccessRights", 8191))));
            assertTrue(TestDevice.poll());
            // the result goes to the server the device now talks to
            assertEquals("Acknowledged", outcome(renewed.awaitResult(uuid, 5000)));
            // After the move the device checks in at the new check-in URL.
            assertTrue(TestDevice.await(() -> renewed.lastCheckIn(udid) != null, 10000));
            assertEquals(renewed.serverUrl(), AppManager.getInstance(app()).getAppConfig().getServerUrl());

            // Later commands come from the renewed server, and removing the profile does not move
            // the device back.
            uuid = renewed.queue(udid, "RemoveProfile", Collections.singletonMap("Identifier", PROFILE_ID));
            assertTrue(TestDevice.poll());
            assertEquals("Acknowledged", outcome(renewed.result(uuid)));
            assertEquals(renewed.serverUrl(), AppManager.getInstance(app()).getAppConfig().getServerUrl());
        } finally {
            // Stopped even when an assertion fails, since tearDown only stops the first server.
            renewed.stop();
        }
    }

    @Test
    public void webClipNotificationOpensTheWebClipListWhichIsDisabledWhenTheLastClipsAreRemoved() throws Exception {
        // Icon bytes come from the app's own drawable resource.
        byte[] icon = app().getResources().openRawResource(R.drawable.icon).readAllBytes();
        ComponentName webClips = new ComponentName(app(), WebClipList.class);

        Map<String, Object> mail = payload("com.apple.webClip.managed", "URL", "https://mail.example/", "Label", "Mail", "Icon", icon);
        // The second clip of the same type needs its own PayloadUUID, because payload derives the
        // UUID from the type alone.
        mail.put("PayloadUUID", "uuid-mail-clip");
        assertEquals("Acknowledged", outcome(install(payload("com.apple.webClip.managed",
                "URL", "https://intranet.example/", "Label", "Intranet", "Icon", icon), mail)));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are matched by content text, the new_url string plus ": " plus the Label;
        // the Intranet one's content intent opens the clip list holding both clips.
        Notification notification = shadowOf(notifications).getAllNotifications().stream().filter(shown ->
                (app().getString(R.string.new_url) + ": Intranet").contentEquals(shadowOf(shown).getContentText())).findFirst().get();
        Activity list = Robolectric.buildActivity(WebClipList.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertEquals(2, ((ListView) list.findViewById(R.id.list_view)).getAdapter().getCount());
        // The list activity is enabled while clips exist and disabled once the last ones are
        // removed.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager().getComponentEnabledSetting(webClips));

        assertEquals("Acknowledged", outcome(remove()));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app().getPackageManager().getComponentEnabledSetting(webClips));
    }

    @Test
    public void agentPayloadSetsThePollingIntervalLockTaskPackagesAndSafeSearchUntilRemoved() throws Exception {
        AppConfig config = AppManager.getInstance(app()).getAppConfig();
        // PoolingIntervalHours 2 becomes 120 minutes, the whitelist is appended after the app's
        // own package in the lock task list, and SafeSearchEnabled sets a boolean restriction for
        // the browser package.
        assertEquals("Acknowledged", outcome(install(payload("com.brarifen.agent", "PoolingIntervalHours", 2,
                "TaskLockWhitelist", Collections.singletonList("com.example.kiosk"), "SafeSearchEnabled", true))));
        assertEquals(120, config.getServerPoolingIntervalInMinutes());
        assertEquals(Arrays.asList("com.brarifen.fort", "com.example.kiosk"), Arrays.asList(dpm.getLockTaskPackages(TestDevice.admin())));
        assertTrue(dpm.getApplicationRestrictions(TestDevice.admin(), "com.android.chrome").getBoolean("ForceGoogleSafeSearch"));

        assertEquals("Acknowledged", outcome(remove()));
        // Removal restores -1 for the interval, leaves only the app's own package and clears the
        // restriction.
        assertEquals(-1, config.getServerPoolingIntervalInMinutes());
        assertEquals(Collections.singletonList("com.brarifen.fort"), Arrays.asList(dpm.getLockTaskPackages(TestDevice.admin())));
        assertFalse(dpm.getApplicationRestrictions(TestDevice.admin(), "com.android.chrome").getBoolean("ForceGoogleSafeSearch"));

        // A shorter interval already in use is kept, and the rest of the payload still applies.
        config.setServerPoolingIntervalInMinutes(45);
        // 45 is shorter than the 120 minutes the payload asks for, so 45 stays while SafeSearch is
        // still set.
        assertEquals("Acknowledged", outcome(install(payload("com.brarifen.agent", "PoolingIntervalHours", 2, "SafeSearchEnabled", true))));
        assertEquals(45, config.getServerPoolingIntervalInMinutes());
        assertTrue(dpm.getApplicationRestrictions(TestDevice.admin(), "com.android.chrome").getBoolean("ForceGoogleSafeSearch"));
    }

    @Test
    public void appLockStartsTheKioskScreenInLockTaskModeWithTheAppAllowedUntilRemoved() throws Exception {
        // An app lock adds the app to the lock task packages and starts KioskActivity, which runs
        // in lock task mode with a grid of one app.
        assertEquals("Acknowledged", outcome(install(payload("com.apple.app.lock",
                "App", Collections.singletonMap("Identifier", "com.example.kiosk")))));
        assertEquals(Arrays.asList("com.brarifen.fort", "com.example.kiosk"), Arrays.asList(dpm.getLockTaskPackages(TestDevice.admin())));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(KioskActivity.class.getName(), started.getComponent().getClassName());
        Activity kiosk = Robolectric.buildActivity(KioskActivity.class, started).setup().get();
        assertTrue(shadowOf(kiosk).isLockTask());
        assertEquals(1, ((GridView) kiosk.findViewById(R.id.grid_view)).getAdapter().getCount());

        // A kiosk.unlock app lock in another profile releases the kiosk.
        String unlock = new String(profileXml(null, payload("com.apple.app.lock",
                "App", Collections.singletonMap("Identifier", "kiosk.unlock"))), StandardCharsets.UTF_8);
        // The identifier is rewritten to test.unlock, so this profile is stored beside
        // test.profile instead of replacing it.
        assertEquals("Acknowledged", outcome(run("InstallProfile", "Payload",
                unlock.replace(PROFILE_ID, "test.unlock").getBytes(StandardCharsets.UTF_8))));
        // The kiosk screen started after the unlock profile runs without lock task.
        assertFalse(shadowOf(Robolectric.buildActivity(KioskActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get()).isLockTask());

        // Removing test.profile leaves only the app's own package, and the next kiosk launch
        // finishes at once, outside lock task.
        assertEquals("Acknowledged", outcome(remove()));
        assertEquals(Collections.singletonList("com.brarifen.fort"), Arrays.asList(dpm.getLockTaskPackages(TestDevice.admin())));
        Activity unlocked = Robolectric.buildActivity(KioskActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        assertFalse(shadowOf(unlocked).isLockTask());
        assertTrue(unlocked.isFinishing());
    }

    /** The system's store of a device owner's override APNs, which Robolectric's DevicePolicyManager lacks. */
    @Implements(DevicePolicyManager.class)
    public static class ShadowOverrideApns extends ShadowDevicePolicyManager {
        /**
         * Keyed by the id that addOverrideApn hands out, size + 1 at insertion (1 for the first
         * APN); TreeMap keeps getOverrideApns in id order.
         */
        private final Map<Integer, ApnSetting> apns = new TreeMap<>();
        private boolean enabled;

        @Implementation
        protected int addOverrideApn(ComponentName admin, ApnSetting apn) {
            apns.put(apns.size() + 1, apn);
            return apns.size();
        }

        @Implementation
        protected boolean removeOverrideApn(ComponentName admin, int id) {
            // True only if an APN was stored under that id.
            return apns.remove(id) != null;
        }

        @Implementation
        protected List<ApnSetting> getOverrideApns(ComponentName admin) {
            // Returns a copy, so the caller's list is not the store itself.
            return new ArrayList<>(apns.values());
        }

        @Implementation
        protected void setOverrideApnsEnabled(ComponentName admin, boolean enabled) {
            this.enabled = enabled;
        }

        @Implementation
        protected boolean isOverrideApnEnabled(ComponentName admin) {
            return enabled;
        }
    }

    @Test
    @Config(shadows = ShadowOverrideApns.class)
    public void cellularPayloadAddsAnOverrideApnUntilRemoved() throws Exception {
        // APN dict keys as the cellular payload reads them; authType takes the platform constant,
        // and protocol IPV4V6 becomes ApnSetting.PROTOCOL_IPV4V6.
        Map<String, Object> apn = new LinkedHashMap<>();
        apn.put("name", "Corp APN");
        apn.put("apn", "corp.apn");
        apn.put("mmsc", "mms.corp.example");
        apn.put("mmsPort", "8080");
        apn.put("authType", ApnSetting.AUTH_TYPE_PAP);
        apn.put("protocol", "IPV4V6");
        assertEquals("Acknowledged", outcome(install(payload("com.apple.cellular", "APN", Collections.singletonList(apn)))));
        List<ApnSetting> overrides = dpm.getOverrideApns(TestDevice.admin());
        assertEquals(1, overrides.size());
        assertEquals("Corp APN corp.apn " + ApnSetting.PROTOCOL_IPV4V6, overrides.get(0).getEntryName() + " "
                + overrides.get(0).getApnName() + " " + overrides.get(0).getProtocol());
        // Installing also turns the override APNs on.
        assertTrue(dpm.isOverrideApnEnabled(TestDevice.admin()));

        assertEquals("Acknowledged", outcome(remove()));
        // Removal deletes the added APN.
        assertTrue(dpm.getOverrideApns(TestDevice.admin()).isEmpty());
    }

    @Test
    public void androidAccountPayloadOffersTheAccountInHomesMenuAndItsRemovalRemovesTheAccount() throws Exception {
        AccountManager accounts = AccountManager.get(app());
        // The authenticator for the account type is registered so that the add-account flow can
        // run.
        shadowOf(accounts).addAuthenticator("com.google");
        // A 60000 ms (one minute) lock timeout set beforehand, checked again after the removal.
        dpm.setMaximumTimeToLock(TestDevice.admin(), 60000);
        // The app has no permission to write system settings, which the lock timeout does not need.
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
        // With domain_restricted and corp.example as data, the add-account options are pre-filled
        // with @corp.example.
        assertEquals("Acknowledged", outcome(install(payload("com.brarifen.android-account", "Name", "Work",
                "RestrictionType", "domain_restricted", "RestrictionData", "corp.example", "RemoveOnPayloadRemoval", true))));

        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        // The menu title uses Name lowercased, Work giving "work".
        assertEquals(app().getString(R.string.add) + " \"work\" " + app().getString(R.string.account), accountMenuItem(home).getTitle());
        home.onOptionsItemSelected(accountMenuItem(home));
        assertEquals("@corp.example", shadowOf(accounts).getNextAddAccountOptions().getString(AccountManager.KEY_ACCOUNT_NAME));
        shadowOf(accounts).addAccount(new Account("alice@corp.example", "com.google")); // the user signs in
        // Idling the main looper lets Home see the new account, so the item switches to remove.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.remove) + " \"work\" " + app().getString(R.string.account), accountMenuItem(home).getTitle());

        // With RemoveOnPayloadRemoval true, removal deletes the account and starts
        // PasswordUpdateRequired.
        assertEquals("Acknowledged", outcome(remove()));
        assertEquals(0, accounts.getAccounts().length);
        assertEquals(PasswordUpdateRequired.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(60000, dpm.getMaximumTimeToLock(TestDevice.admin())); // lowered for the removal only
    }

    /** The account item of Home's options menu (id 0), as the system builds the menu when the user opens it. */
    private static MenuItem accountMenuItem(Activity home) {
        // An empty RoboMenu filled by create and then prepare, the order the system calls them in;
        // prepare sets the title from the current account state.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        return menu.findItem(0);
    }

    @Test
    public void onASamsungDeviceTheKnoxPathsEndAtTheLicenceRefusalAndNothingIsApplied() throws Exception {
        // With this manufacturer, the Wi-Fi, APN and app lock payloads take a licensed path that
        // refuses them; the chain has one entry per payload, nothing is applied, and the profile
        // is not stored.
        ShadowBuild.setManufacturer("samsung");
        Map<String, Object> apn = new LinkedHashMap<>();
        apn.put("name", "Corp APN");
        apn.put("apn", "corp.apn");
        apn.put("authType", ApnSetting.AUTH_TYPE_PAP);
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);

        Map<String, Object> result = install(
                payload("com.apple.wifi.managed", "SSID_STR", "Corp", "HIDDEN_NETWORK", false, "AutoJoin", false, "EncryptionType", "WPA", "Password", "pw"),
                payload("com.apple.cellular", "APN", Collections.singletonList(apn)),
                payload("com.apple.app.lock", "App", Collections.singletonMap("Identifier", "com.example.kiosk")));
        assertEquals("Error: Wifi Adding Wifi policy failed. Cause: WifiPolicy requires an active Knox licence; "
                + "APN ApnSettingsPolicy requires an active Knox licence; General ApplicationPolicy requires an active Knox licence",
                outcome(result));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals(0, dpm.getLockTaskPackages(TestDevice.admin()).length);
        assertFalse(ConfigProfileManager.getInstance(app()).getProfileIds().contains(PROFILE_ID));

        // no workspace can be made without the licence
        assertEquals("Error: Knox Knox workspace not present on device",
                outcome(install("knox", payload("com.apple.applicationaccess", "allowCamera", false))));
        assertFalse(dpm.getCameraDisabled(TestDevice.admin()));
    }

    @Test
    public void payloadsMissingARequiredKeyOrWithABadValueAreReportedInTheErrorChain() throws Exception {
        // One payload lacks EmailAddress, one lacks URL and one has a negative interval; all three
        // errors are chained in payload order, and the interval stays -1.
        assertEquals("Error: Email Email is empty; General URL is missing; General Polling interval is invalid.",
                outcome(install(payload("com.apple.eas.account", "UserName", "CORP\\alice", "Host", "eas.corp.example"),
                        payload("com.apple.webClip.managed", "Label", "Intranet", "Icon", new byte[]{1}),
                        payload("com.brarifen.agent", "PoolingIntervalHours", -1))));
        assertEquals(-1, AppManager.getInstance(app()).getAppConfig().getServerPoolingIntervalInMinutes());

        // A refused new version of an installed profile leaves the installed one in place.
        assertEquals("Acknowledged", outcome(install(payload("com.brarifen.agent", "PoolingIntervalHours", 2))));
        // The refused new version errors while the installed one keeps its 120 minutes and its
        // profile id.
        assertEquals("Error: General Polling interval is invalid.", outcome(install(payload("com.brarifen.agent", "PoolingIntervalHours", -1))));
        assertEquals(120, AppManager.getInstance(app()).getAppConfig().getServerPoolingIntervalInMinutes());
        assertTrue(ConfigProfileManager.getInstance(app()).getProfileIds().contains(PROFILE_ID));
    }

    @Test
    public void aCertificateTheServerRefusesIsNotInstalledAndTheEapTlsWifiWaitingForItIsNotAdded() throws Exception {
        EnrollmentStandIn enrollment = new EnrollmentStandIn(server, -1); // the device never enrolled there
        AppManager.getInstance(app()).getAppConfig().setCertificateServerURL(enrollment.csrUrl());
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);

        // Acknowledged even though the certificate will be refused; the failure shows only
        // afterwards.
        assertEquals("Acknowledged", outcome(install(scepPayload("wifi user"),
                payload("com.apple.wifi.managed", "SSID_STR", "Corp", "HIDDEN_NETWORK", false, "AutoJoin", false,
                        "EAPClientConfiguration", Collections.singletonMap("AcceptEAPTypes", Collections.singletonList(13))))));
        // Waits for the single CSR the server receives, then checks that no certificate, network
        // or issued record followed.
        assertTrue(TestDevice.await(() -> enrollment.csrCount() == 1, 10000));
        assertFalse(certificateNames().contains("wifi user"));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals(null, enrollment.issuedCertificate(udid));
    }

    @Test
    public void wpaWifiPayloadAddsTheNetworkThroughWifiManagerUntilRemoved() throws Exception {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // With WPA2 and a password, the SSID and key are stored quoted, and HIDDEN_NETWORK true
        // sets hiddenSSID.
        assertEquals("Acknowledged", outcome(install(payload("com.apple.wifi.managed", "SSID_STR", "Office",
                "HIDDEN_NETWORK", true, "AutoJoin", false, "EncryptionType", "WPA2", "Password", "secret"))));
        WifiConfiguration network = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Office\" \"secret\" true", network.SSID + " " + network.preSharedKey + " " + network.hiddenSSID);

        // The removal is acknowledged at once, but the network leaves only after the clock is
        // advanced.
        assertEquals("Acknowledged", outcome(remove()));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // the network goes 3 s later
        assertTrue(TestDevice.await(() -> wifi.getConfiguredNetworks().isEmpty(), 10000));
    }
}
