/*
 * Drives device-owner enrollment end to end under Robolectric: each test clicks through the real
 * enrollment activities while MdmServerStandIn and EnrollmentStandIn, both created fresh in setUp,
 * answer over local connections. The helper next() finds the activity the app started and builds
 * it from that intent, so each step follows from the previous screen's own start request.
 * loginThroughTheWebView plays the web page by posting the login form itself and handing the
 * /enroll/ link it finds to the WebView's client. Results are read back from the AppManager,
 * AppConfig and CertificateManager singletons and from the results the server recorded. The legacy
 * test also changes the JVM-wide ProxySelector and trust-store property, and tearDown restores
 * both from values captured when the test instance was built.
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
import android.app.ActivityManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.PersistableBundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.brarifen.fort.activities.Home;
import com.brarifen.fort.activities.PasswordUpdateRequired;
import com.brarifen.fort.activities.enrollment.EnrollFinal;
import com.brarifen.fort.activities.enrollment.EnrollInitialScreen;
import com.brarifen.fort.activities.enrollment.EnrollInitialScreen_v3;
import com.brarifen.fort.activities.enrollment.EnrollTermsOfService;
import com.brarifen.fort.activities.enrollment.EnrollmentSelectConfigProfile;
import com.brarifen.fort.activities.enrollment.EnrollmentWebView;
import com.brarifen.fort.service.CertificateManager;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;

import com.google.zxing.client.android.Intents;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.HashMap;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.EnrollmentStandIn;
import standin.MdmServerStandIn;

/**
 * Enrollment through the real screens against the server stand-ins, the app started as device owner. The tests do
 * the host's part only: clicks, the scanner's result, the login page's navigation to its /enroll/ URL, and the network
 * and trust store that bring the legacy autoconfig hosts to the stand-in. E-mail discovery is not run: DnsUtil asks
 * the network's DNS servers on port 53, which a test can't bind; the configuration-URL path stands for it.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    /**
     * Tests queue commands on it per udid and read each result back by the UUID that queue
     * returns.
     */
    private MdmServerStandIn server;
    /**
     * Built on server; it is started in setUp and stopped in tearDown, and it issued the identity
     * certificate that assertEnrolledWithTheStandIn compares against.
     */
    private EnrollmentStandIn enrollment;
    private String udid;
    /**
     * Captured when the instance is built, before any test replaces the default, so tearDown and
     * the custom selector's fallback both reach the JVM's original selector.
     */
    private final ProxySelector systemProxySelector = ProxySelector.getDefault();
    /**
     * May be null when the property was never set; tearDown then clears the property instead of
     * setting it back.
     */
    private final String systemTrustStore = System.getProperty("javax.net.ssl.trustStore");
    /**
     * Only autoconfigOverHttps opens it; in every other test it stays null, hence the null check
     * in tearDown.
     */
    private ServerSocket tunnel;

    @Before
    public void setUp() throws Exception {
        // Resets shared device state; the provisioning test expects AppManager.getInstance() to
        // still be null after the whole of this setup.
        TestDevice.reset();
        // A static field keeps its value between tests in the same JVM, so it is cleared here;
        // otherwise a value set by an earlier QR test would carry over.
        EnrollTermsOfService._isQrEnrollment = false; // a fresh app process
        // The server is built before the enrollment object because EnrollmentStandIn takes it as
        // its first argument.
        server = new MdmServerStandIn(0, null);
        enrollment = new EnrollmentStandIn(server, -1);
        enrollment.start();
        udid = TestDevice.UDID;
        // Every test here runs with the app as device owner; the home screen's enroll button is
        // expected to open the v3 form in that state.
        TestDevice.deviceOwner();
    }

    @After
    public void tearDown() throws Exception {
        enrollment.stop();
        // The proxy selector and trust-store property are process-wide and outlive this instance,
        // so they are put back before the next test runs.
        ProxySelector.setDefault(systemProxySelector);
        if (systemTrustStore == null) {
            System.clearProperty("javax.net.ssl.trustStore");
        } else {
            System.setProperty("javax.net.ssl.trustStore", systemTrustStore);
        }
        // Closing the server socket makes the acceptor's blocking accept throw, which ends its
        // loop.
        if (tunnel != null) {
            tunnel.close();
        }
    }

    @Test
    public void enrollmentWithAConfigurationUrlEndsCheckedInAndAnswersAQueuedCommand() throws Exception {
        // The full configuration-URL path: form, login page, terms, final screen, then Home.
        loginThroughTheWebView(enrollmentScreen(), "jane@example.com");
        next(EnrollTermsOfService.class).findViewById(R.id.btn_accept).performClick();
        next(EnrollFinal.class).findViewById(R.id.btn_done).performClick();

        assertEquals(View.VISIBLE, next(Home.class).findViewById(R.id.buttonsLayout).getVisibility());
        assertEnrolledWithTheStandIn();
        // Check-in must have enqueued the unique work named ServerPooling; an empty list means no
        // poll job exists.
        assertFalse(WorkManager.getInstance(app()).getWorkInfosForUniqueWork("ServerPooling").get().isEmpty());
        // A command queued after enrollment is fetched by one poll and must come back
        // Acknowledged, proving the stored URLs and identity work for the command channel.
        String uuid = server.queue(udid, "ProfileList", Collections.emptyMap());
        assertTrue(TestDevice.poll());
        assertEquals("Acknowledged", server.result(uuid).get("Status"));
    }

    @Test
    public void removingTheEnrollmentProfileChecksOutAndForgetsTheServersConfiguration() throws Exception {
        loginThroughTheWebView(enrollmentScreen(), "jane@example.com");
        next(EnrollTermsOfService.class).findViewById(R.id.btn_accept).performClick();
        // Waits up to 60 s for check-in without pressing the final screen's done button.
        assertTrue(TestDevice.await(() -> AppManager.getInstance(app()).isCheckedIn(), 60000));
        // The passcode screen moves the preference files to device-protected storage.
        Robolectric.buildActivity(PasswordUpdateRequired.class).setup();
        // An installed package for the first Settings command's ApplicationConfiguration to
        // target.
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.acme.scanner";
        shadowOf(app().getPackageManager()).installPackage(scanner);
        Map<String, Object> scannerConfig = new HashMap<>();
        scannerConfig.put("Item", "ApplicationConfiguration");
        scannerConfig.put("Identifier", "com.acme.scanner");
        scannerConfig.put("Configuration", Collections.singletonMap("ShopId", "S-17"));
        server.queue(udid, "Settings", Collections.singletonMap("Settings", Collections.singletonList(scannerConfig)));
        // The second Settings entry targets the app itself and sets a push server, so the test can
        // check later that removal empties it.
        Map<String, Object> agent = new HashMap<>();
        agent.put("Item", "ApplicationConfiguration");
        agent.put("Identifier", app().getPackageName());
        agent.put("Configuration", Collections.singletonMap("PushServer", "http://127.0.0.1:1"));
        server.queue(udid, "Settings", Collections.singletonMap("Settings", Collections.singletonList(agent)));
        // Queued last, after both Settings commands, so one poll applies the configurations before
        // the removal runs.
        server.queue(udid, "RemoveProfile", Collections.singletonMap("Identifier", "com.brarifen.standin.enrollment"));
        // the server URL goes with the enrollment, so the loop ends without sending that result
        assertFalse(TestDevice.poll());

        // Checked out on the server, the enrollment flag cleared, and the push server set two
        // commands earlier now reads back as an empty string.
        assertTrue(server.isCheckedOut(udid));
        assertFalse(AppManager.getInstance(app()).isEnrollmentCompleted());
        assertEquals("", AppManager.getInstance(app()).getAppConfig().getPushServer());
        // what the managed app reads of its configuration through the provider is gone too
        Robolectric.setupContentProvider(SharedPreferencesProvider.class, "com.brarifen.fort.SharedPreferencesProvider");
        try (Cursor cursor = app().getContentResolver().query(Uri.parse("content://com.brarifen.fort.SharedPreferencesProvider"),
                new String[] {"value"}, "ManagedApplicationPrefsConfigKey.com.acme.scanner", null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("", cursor.getString(0));
        }
    }

    @Test
    public void anonymousQrEnrollmentGoesStraightToTheEnrollCallAndPollsWhenCheckedIn() throws Exception {
        // Queued before enrollment starts, so the first poll after check-in picks it up without
        // any further call from the test.
        String uuid = server.queue(udid, "ProfileList", Collections.emptyMap());
        Activity initial = enrollmentScreen();
        // The QR button starts the scanner for a result; the test answers that request itself.
        initial.findViewById(R.id.qr_enrollment).performClick();
        // The scanned text is a provisioning admin-extras JSON object holding the anonymous
        // enrollment URL, with ade true and lock false.
        String qr = new JSONObject().put("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", new JSONObject()
                .put("enrollment_url", enrollment.anonymousEnrollmentUrl()).put("ade", true).put("lock", false)).toString();
        // Replying to the exact intent the activity started keeps its request code, so the
        // activity handles it as the scanner's answer.
        shadowOf(initial).receiveResult(shadowOf(initial).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, qr));

        // No clicks follow: the app itself moves to Home, the web view and the terms screen, and
        // each next() only confirms that start.
        next(Home.class);
        next(EnrollmentWebView.class);
        next(EnrollTermsOfService.class);
        // Polling starts on its own after check-in; a stored result for the command queued first
        // is the proof.
        assertTrue(TestDevice.await(() -> server.result(uuid) != null, 60000));
        assertEnrolledWithTheStandIn();
    }

    @Test
    public void provisioningWithTheLockInAFreshProcessPinsHomeUntilEnrollmentCompletes() throws Exception {
        assertNull(AppManager.getInstance()); // nothing of the app has run yet
        PersistableBundle extras = new PersistableBundle();
        extras.putString("enrollment_url", enrollment.anonymousEnrollmentUrl());
        extras.putBoolean("ade", true);
        extras.putBoolean("lock", true);
        // Delivers the provisioning-complete broadcast to this app's admin receiver, with the
        // extras in a PersistableBundle as the platform passes them.
        app().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setComponent(TestDevice.admin())
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
        // The condition is never true, so await runs its full 200 ms, giving the receiver's work
        // time to finish.
        TestDevice.await(() -> false, 200);
        // The receiver has created AppManager and stored the URL from the extras as the QR
        // enrollment URL.
        assertEquals(enrollment.anonymousEnrollmentUrl(), AppManager.getInstance(app()).getAppConfig().getQrCodeEnrollmentUrl());

        ActivityManager activities = app().getSystemService(ActivityManager.class);
        // With lock set, launching Home already puts the task into lock-task mode before any
        // enrollment screen appears.
        TestDevice.launch();
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activities.getLockTaskModeState());
        next(EnrollmentWebView.class);
        next(EnrollTermsOfService.class);
        // No test action unlocks the task; lock-task mode must end on its own once enrollment
        // completes, within 60 s.
        assertTrue(TestDevice.await(() -> activities.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE, 60000));
        assertEnrolledWithTheStandIn();
    }

    @Test
    public void aServerErrorResetsEnrollmentToAnEmptyForm() throws Exception {
        Activity initial = enrollmentScreen();
        // Two failures in turn, each armed for the next request only: a 401 on the enrollment
        // call, then a 500 on CSR signing.
        Runnable[] failures = {() -> enrollment.failNextEnrollment(401), () -> enrollment.failNextCsr(500)};
        // Toast prefixes paired by index with failures: the first a literal, the second the app's
        // internal-server-error string.
        String[] messages = {"Communication error", app().getString(R.string.enroll_internal_server_error)};
        for (int i = 0; i < failures.length; i++) {
            failures[i].run();
            // The same form serves both rounds, so the second round also shows the form stayed
            // usable after the first failure.
            Activity webView = loginThroughTheWebView(initial, "jane@example.com");

            // Each failure must close the web view, show its toast, empty the e-mail field and
            // leave the form itself open.
            assertTrue(TestDevice.await(webView::isFinishing, 60000));
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(messages[i]));
            assertEquals("", ((EditText) initial.findViewById(R.id.email_edit_text)).getText().toString());
            assertFalse(initial.isFinishing());
        }
        // Neither failed attempt may have marked enrollment as completed.
        assertFalse(AppManager.getInstance(app()).isEnrollmentCompleted());
    }

    @Test
    public void legacyEnrollmentFromHomesMenuEndsCheckedInWithTheDevicesOwnKeyAndWrongCredentialsReset() throws Exception {
        autoconfigOverHttps("standin.example");
        // The legacy form is reached from Home's options menu, not from its enroll button.
        shadowOf(TestDevice.launch()).clickMenuItem(R.id.legacy_enrollment);
        Activity initial = next(EnrollInitialScreen.class);
        EditText email = initial.findViewById(R.id.email_edit_text);
        // First a wrong password, then the right one, typed into the same form.
        for (String password : new String[]{"wrong", "password"}) {
            email.setText("jane@standin.example");
            ((EditText) initial.findViewById(R.id.username_edit_text)).setText("user");
            ((EditText) initial.findViewById(R.id.password_edit_text)).setText(password);
            initial.findViewById(R.id.btn_next).performClick();
            if (password.equals("wrong")) {
                // A refused login empties the e-mail field; waiting for that shows the background
                // request has finished.
                assertTrue(TestDevice.await(() -> email.getText().length() == 0, 60000));
                assertEquals(app().getString(R.string.enroll_error_unauthorized_request), ShadowToast.getTextOfLatestToast());
                assertFalse(initial.isFinishing());
            }
        }

        // The server offers two enrollment profiles and the second radio button is picked.
        Activity choice = next(EnrollmentSelectConfigProfile.class);
        RadioGroup enrollments = choice.findViewById(R.id.enroll_profile_radio_group);
        assertEquals(2, enrollments.getChildCount());
        enrollments.getChildAt(1).performClick();
        choice.findViewById(R.id.btn_enroll).performClick();

        Activity terms = next(EnrollTermsOfService.class);
        // The accept button is waited for, up to 20 s, before it is clicked.
        assertTrue(TestDevice.await(() -> terms.findViewById(R.id.btn_accept).getVisibility() == View.VISIBLE, 20000));
        // The consent text names the chosen profile in parentheses.
        assertTrue(((TextView) terms.findViewById(R.id.consent_message_text)).getText().toString().contains("(enrollment guests)"));
        terms.findViewById(R.id.btn_accept).performClick();
        next(EnrollFinal.class);
        assertEnrolledWithTheStandIn();
        // The enrollment made through the legacy form must answer commands just like the
        // configuration-URL one.
        String uuid = server.queue(udid, "ProfileList", Collections.emptyMap());
        assertTrue(TestDevice.poll());
        assertEquals("Acknowledged", server.result(uuid).get("Status"));
    }

    @Test
    public void theCsrCommonNameIsTheAlternativeNameWhenTheServerGivesOne() throws Exception {
        CertificateManager certificates = CertificateManager.getInstance(app());
        // Only the CSR subject is compared, so any key pair serves.
        KeyPair keys = certificates.generateKeyPair("RSA", 1024);
        // With a non-empty alternative name the CN is that name; with an empty string or null it
        // falls back to the e-mail, so both are checked.
        assertEquals("CN=" + udid, csrSubject(certificates.createCertificateSigningRequest(keys, "jane@example.com", udid, "c")));
        assertEquals("CN=jane@example.com", csrSubject(certificates.createCertificateSigningRequest(keys, "jane@example.com", "", "c")));
        assertEquals("CN=jane@example.com", csrSubject(certificates.createCertificateSigningRequest(keys, "jane@example.com", null, "c")));
    }

    @Test
    public void anIdentityCertificateForAnotherSubjectOrOutOfDateIsRefused() throws Exception {
        // The stored common name is the e-mail, yet every check below passes or fails on the udid
        // given to isValidIdentity.
        AppManager.getInstance(app()).getAppConfig().setCertificateCommonName("jane@example.com");
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        long day = 24 * 3600 * 1000L;
        long now = System.currentTimeMillis();
        // An upper-cased udid still passes, so the CN comparison ignores case.
        assertTrue(isValidIdentity("CN=" + udid.toUpperCase(), now - day, now + day));
        // An extra O component makes the subject differ from a bare CN.
        assertFalse(isValidIdentity("CN=" + udid + ",O=Stand-in", now - day, now + day));
        assertFalse(isValidIdentity("CN=someone-else", now - day, now + day));
        // A validity that ended a day ago is refused even with the right CN.
        assertFalse(isValidIdentity("CN=" + udid, now - 2 * day, now - day));
    }

    /** Checked in with the stand-in's URLs and the identity certificate it issued stored and loaded. */
    private void assertEnrolledWithTheStandIn() throws Exception {
        AppConfig config = AppManager.getInstance(app()).getAppConfig();
        assertTrue(AppManager.getInstance(app()).isCheckedIn());
        assertEquals(server.serverUrl(), config.getServerUrl());
        assertEquals(server.checkInUrl(), config.getCheckInUrl());
        // A null keystore here would mean no identity certificate was stored.
        KeyStore identity = CertificateManager.getInstance(app()).getDeviceIdCertificate();
        assertNotNull(identity);
        // The entry stored under the CSR common name as alias must equal the certificate the
        // server issued for this udid.
        assertEquals(enrollment.issuedCertificate(udid), identity.getCertificate(config.getCSRCommonName()));
        // The issued certificate carries the device's own public key, so the server signed the key
        // the device generated.
        assertEquals(CertificateManager.getInstance(app()).getDeviceKeyPair().getPublic(), enrollment.issuedCertificate(udid).getPublicKey());
    }

    private static String csrSubject(String pem) throws IOException {
        // Strips the PEM header and footer; the MIME decoder then skips the line breaks left in
        // the body, which the basic decoder would reject.
        String base64 = pem.replace("-----BEGIN CERTIFICATE REQUEST-----", "").replace("-----END CERTIFICATE REQUEST-----", "");
        // getSubject().toString() yields the name as "CN=...", the form the tests compare against.
        return new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(base64)).getSubject().toString();
    }

    /** The identity check enrollment makes before storing: a certificate for this subject, expected CN the udid. */
    private boolean isValidIdentity(String subject, long notBefore, long notAfter) throws Exception {
        // The same key pair signs the certificate and goes into the keystore with it.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Serial 1 and the given validity window; the subject and dates are the only parts that
        // vary between calls.
        byte[] cert = new JcaX509v3CertificateBuilder(new X500Name("CN=Issuer"), BigInteger.ONE, new Date(notBefore),
                new Date(notAfter), new X500Name(subject), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        CertificateManager certificates = CertificateManager.getInstance(app());
        KeyStore keyStore = certificates.createPkcs12CertificateKeystore(keys, cert, "password", "jane@example.com",
                Collections.emptyList());
        // Checked against udid as the expected common name.
        return certificates.isValidCertificate(keyStore, udid);
    }

    /** Home's enroll button, as the device owner sees it: the enrollment form. */
    private Activity enrollmentScreen() throws Exception {
        // Each call launches a fresh Home; on a device-owner Home this button opens the v3 form.
        TestDevice.launch().findViewById(R.id.btn_do_enrollment).performClick();
        return next(EnrollInitialScreen_v3.class);
    }

    /**
     * Fills the form with the e-mail and the stand-in's configuration URL, then does the web page's part: the login
     * page's navigation to its /enroll/ URL reaches the WebView's client.
     */
    private Activity loginThroughTheWebView(Activity initial, String email) throws Exception {
        ((EditText) initial.findViewById(R.id.email_edit_text)).setText(email);
        ((CheckBox) initial.findViewById(R.id.checkBox_autoconfiguration)).setChecked(false);
        ((EditText) initial.findViewById(R.id.enter_config_url_edit_text)).setText(enrollment.enrollmentUrl());
        // With autoconfiguration unchecked, Next uses the typed configuration URL instead of
        // e-mail discovery.
        initial.findViewById(R.id.btn_next).performClick();

        // Waits up to 60 s for the web-view screen to be started.
        Activity webViewScreen = next(EnrollmentWebView.class);
        WebView webView = webViewScreen.findViewById(R.id.webView);
        // Calling the client's shouldOverrideUrlLoading is what the WebView would do when the page
        // navigates to the /enroll/ URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, enrollUrlAfterLogin(email));
        return webViewScreen;
    }

    /** The screen of that class the app started (others it started meanwhile are dropped), launched as the system would. */
    private Activity next(Class<? extends Activity> expected) throws InterruptedException {
        // The lambda can't assign a local, so the match is kept in this holder.
        AtomicReference<Intent> found = new AtomicReference<>();
        assertTrue("no " + expected.getSimpleName() + " started", TestDevice.await(() -> {
            // Drains every started intent on each check: non-matching ones are dropped for good,
            // and if several match, the last one wins.
            for (Intent started; (started = shadowOf(app()).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null && expected.getName().equals(started.getComponent().getClassName())) {
                    found.set(started);
                }
            }
            return found.get() != null;
        }, 60000));
        // Built with the intent that was found, so the activity sees the extras its caller put on
        // it.
        return Robolectric.buildActivity(expected, found.get()).setup().get();
    }

    /**
     * The network's part for the legacy autoconfig hosts ({@code https://mdm.<domain>/...}, port 443): a proxy
     * tunnels them to the stand-in's HTTPS listener, and the stand-in's CA is in the trust store.
     */
    private void autoconfigOverHttps(String domain) throws Exception {
        // Starts the HTTPS listener for the mdm.<domain> name and returns its port, which the
        // tunnel connects to.
        int httpsPort = enrollment.startHttps("mdm." + domain);
        // The CA goes into a temporary JKS file stored with an empty password, named by the
        // trust-store property below.
        File trustStore = File.createTempFile("standin-ca", ".jks");
        trustStore.deleteOnExit();
        KeyStore trusted = KeyStore.getInstance("JKS", "SUN");
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", enrollment.caCertificate());
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, new char[0]);
        }
        // Process-wide; tearDown restores or clears it.
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());

        // Port 0 picks any free port; binding to loopback keeps the proxy reachable from this host
        // only.
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            // Loops until tearDown closes the socket; accept then throws and the catch ends this
            // pass.
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    InputStream in = client.getInputStream();
                    for (int end = 0; end < 4; ) { // CONNECT request up to its empty line
                        int b = in.read();
                        // end counts consecutive CR or LF bytes; four in a row is the blank line
                        // after the headers, and end of stream (b < 0) forces 4. Example:
                        // "x\r\n\r\n" gives 0, 1, 2, 3, 4.
                        end = b < 0 ? 4 : (b == '\r' || b == '\n') ? end + 1 : 0;
                    }
                    // The 200 reply tells the client the tunnel is open; the TLS handshake then
                    // passes through unchanged.
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    Socket target = new Socket(InetAddress.getLoopbackAddress(), httpsPort);
                    // Two pipe threads copy one direction each; whatever follows the CONNECT
                    // headers on the client stream goes to the HTTPS listener.
                    pipe(in, target.getOutputStream());
                    pipe(target.getInputStream(), client.getOutputStream());
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // A daemon, so a blocked accept never keeps the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
        // An HTTP proxy makes HttpURLConnection open https URLs with CONNECT, which the acceptor
        // above answers.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, tunnel.getLocalSocketAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return uri.getHost().endsWith("." + domain) ? Collections.singletonList(proxy) : systemProxySelector.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private static void pipe(InputStream from, OutputStream to) {
        Thread thread = new Thread(() -> {
            try {
                // Closing the target after end of stream passes the close on, so the other side
                // sees the connection finish.
                from.transferTo(to);
                to.close();
            } catch (IOException e) {
                // connection closed
            }
        });
        // A daemon, so an open connection never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** The browser's part: posts the e-mail to the login page and reads the /enroll/ URL the page navigates to. */
    private String enrollUrlAfterLogin(String email) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(enrollment.enrollmentUrl()).openConnection();
        // setDoOutput turns the request into a POST carrying the form body written below.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode(email, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        String page;
        try (InputStream in = connection.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Takes the first href that contains /enroll/; if none is found, the page itself is the
        // failure message.
        Matcher link = Pattern.compile("href=\"([^\"]*/enroll/[^\"]*)\"").matcher(page);
        assertTrue(page, link.find());
        // Resolved against the enrollment URL, so a relative link becomes absolute.
        return new URL(new URL(enrollment.enrollmentUrl()), link.group(1)).toString();
    }
}
