// Stand-in for the MDM server's enrollment side (not available here): login page, /enroll/ answer, CSR signing with a
// CA generated at start, enrollment profile, autoconfig, legacy profile fetch and a DNS TXT answer (protocol.md §3, §7).
// It is not a rebuild of the real server: TLS only for the legacy autoconfig hosts, state in memory only; it adds its
// paths to an MdmServerStandIn.
package standin;

import com.brarifen.fort.communication.responses.GetCertificateResponse;
import com.brarifen.fort.communication.responses.GetDeviceIdentityConfigResponse;
import com.brarifen.fort.communication.responses.GetEnrollmentsResponse;
import com.brarifen.fort.communication.responses.InitialEnrollResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1String;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import xmlwise.Plist;

/**
 * Enrollment side of the local server stand-in, registered on an {@link MdmServerStandIn}.
 * <ul>
 * <li>{@value #ENROLLMENT_PATH} (login page, {@link #enrollmentUrl()}): GET shows a form that POSTs {@code email};
 * a POST with {@code email=..} sets a session cookie and navigates the page to {@value #ENROLL_PATH}{@code <token>}.</li>
 * <li>{@value #ENROLL_PATH}{@code <token>?udid=..} (GET): the JSON enrollment answer (CSR URL, CA certificate, key type,
 * common/alternative name, challenge, empty emm_token); remembers the pending enrollment of that udid. Any token is
 * accepted ({@link #anonymousEnrollmentUrl()} for the QR "ade" flow).</li>
 * <li>{@value #CSR_PATH} (POST {@code {"csr": PEM, "udid"}}): before enrollment of the udid, checks signature, challenge
 * and subject {@code CN=<expected>} (401 otherwise) and answers the enrollment profile plist with a certificate from the
 * stand-in CA; after enrollment answers {@code {cert, user_chain}} for any well signed CSR (protocol.md §7). A CSR with
 * Basic auth (legacy enrollment) gets 401 for other credentials.</li>
 * <li>{@value #AUTOCONFIG_PATH}, {@value #DEVICE_AUTOCONFIG_PATH} (POST {@code {"email"}}): two enrollments pointing at
 * {@value #PROFILE_PATH}{@code ?enrollment=<name>}, the device identity URL and the CSR URL.</li>
 * <li>{@value #DEVICE_IDENTITY_PATH} (POST {@code {udid, serial, version, imei?}}): the {@value #ENROLL_PATH} JSON
 * without a login.</li>
 * <li>{@value #PROFILE_PATH} (POST {@code {udid, serial, version, imei?}} with Basic auth): the enrollment profile plist,
 * its consent naming the chosen enrollment, with the certificate issued for the device's CSR; 401 for other
 * credentials.</li>
 * <li>{@link #startHttps}: the two autoconfig paths also over HTTPS, with a server certificate from the stand-in CA
 * for the given host names (the legacy autoconfig URLs are {@code https://mdm.<domain>/...}).</li>
 * <li>DNS on UDP 127.0.0.1: TXT {@code promdmdirect.<domain>} and {@code promdmservice.<domain>} answer
 * {@link #enrollmentUrl()}.</li>
 * </ul>
 * Settings (system properties, read by the constructor): {@code standin.dnsPort} (0 = any free port, -1 = no DNS),
 * {@code standin.user}, {@code standin.password} (the account of the legacy CSR and profile fetch, default user/password).
 */
public class EnrollmentStandIn {

    public static final String ENROLLMENT_PATH = "/enrollment";
    public static final String ENROLL_PATH = "/enroll/";
    public static final String CSR_PATH = "/csr";
    public static final String AUTOCONFIG_PATH = "/autoconfig";
    public static final String DEVICE_AUTOCONFIG_PATH = "/device/autoconfig";
    public static final String PROFILE_PATH = "/profile";
    public static final String DEVICE_IDENTITY_PATH = "/deviceidentity";
    public static final String DNS_DIRECT = "promdmdirect";
    public static final String DNS_SERVICE = "promdmservice";
    public static final String SESSION_COOKIE = "standin_session";
    public static final String KEY_TYPE = "RSA";
    public static final int ACCESS_RIGHTS = 8191;

    private static final String PLIST_CONTENT_TYPE = "application/xml; charset=UTF-8";
    private static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8";
    private static final String TEXT_CONTENT_TYPE = "text/plain; charset=UTF-8";
    private static final String PROFILE_IDENTIFIER = "com.brarifen.standin.enrollment";
    private static final long YEAR_MILLIS = 365L * 24 * 3600 * 1000;

    /** What an /enroll/ answer promised a device: the CSR must carry this CN and challenge. */
    private static final class Pending {
        final String commonName;
        final String challenge;
        final String email;

        Pending(String commonName, String challenge, String email) {
            this.commonName = commonName;
            this.challenge = challenge;
            this.email = email;
        }
    }

    private final MdmServerStandIn _server;
    private final SecureRandom _random = new SecureRandom();
    private final KeyPair _caKeys;
    private final X509CertificateHolder _caCert;

    /** Login sessions: token -> email. */
    private final Map<String, String> _sessions = new ConcurrentHashMap<>();
    private final Map<String, Pending> _pending = new ConcurrentHashMap<>();
    private final Set<String> _enrolled = ConcurrentHashMap.newKeySet();
    private final Map<String, X509CertificateHolder> _issued = new ConcurrentHashMap<>();
    private final AtomicInteger _csrCount = new AtomicInteger();
    /** Context path -> HTTP status the next request on it gets. */
    private final Map<String, Integer> _failNext = new ConcurrentHashMap<>();
    /** DNS prefix -> TXT value; a present null means "no record". Absent prefixes answer the enrollment URL. */
    private final Map<String, String> _txtOverrides = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile String _user;
    private volatile String _password;

    private final int _requestedDnsPort;
    private DatagramSocket _dnsSocket;
    private HttpsServer _httpsServer;

    /** Settings from the system properties {@code standin.dnsPort}, {@code standin.user}, {@code standin.password}. */
    public EnrollmentStandIn(MdmServerStandIn server) throws GeneralSecurityException {
        this(server, Integer.getInteger("standin.dnsPort", 0));
    }

    /**
     * Generates the CA (RSA 2048, self-signed) and registers the paths on {@code server}.
     *
     * @param dnsPort UDP port on 127.0.0.1 for the TXT answers, 0 for any free port, -1 for none
     */
    public EnrollmentStandIn(MdmServerStandIn server, int dnsPort) throws GeneralSecurityException {
        _server = server;
        _requestedDnsPort = dnsPort;
        _user = System.getProperty("standin.user", "user");
        _password = System.getProperty("standin.password", "password");
        _caKeys = newRsaKeyPair();
        try {
            X500Name caName = new X500Name("CN=MDM Stand-in Root CA,O=Stand-in");
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caName, serial(), new Date(now - 60_000),
                    new Date(now + 10 * YEAR_MILLIS), caName, _caKeys.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            _caCert = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(_caKeys.getPrivate()));
        } catch (Exception e) {
            throw new GeneralSecurityException("Cannot create the stand-in CA", e);
        }
        server.createContext(ENROLLMENT_PATH, this::handleLoginPage);
        server.createContext(ENROLL_PATH, this::handleEnroll);
        server.createContext(CSR_PATH, this::handleCsr);
        server.createContext(AUTOCONFIG_PATH, this::handleAutoconfig);
        server.createContext(DEVICE_AUTOCONFIG_PATH, this::handleAutoconfig);
        server.createContext(PROFILE_PATH, this::handleProfile);
        server.createContext(DEVICE_IDENTITY_PATH, this::handleDeviceIdentity);
    }

    /** Runs the MDM server stand-in with the enrollment side until the process is killed. */
    public static void main(String[] args) throws Exception {
        MdmServerStandIn server = new MdmServerStandIn();
        EnrollmentStandIn enrollment = new EnrollmentStandIn(server);
        enrollment.start();
        Runtime.getRuntime().addShutdownHook(new Thread(enrollment::stop));
        System.out.println("MDM server stand-in running at " + server.baseUrl() + " (serverUrl " + server.serverUrl()
                + ", enrollment " + enrollment.enrollmentUrl() + ", anonymous " + enrollment.anonymousEnrollmentUrl()
                + ", DNS TXT on 127.0.0.1:" + enrollment.dnsPort() + ")");
        Thread.currentThread().join();
    }

    /** Starts the HTTP server (if not yet) and the DNS loop. */
    public synchronized void start() throws IOException {
        _server.start();
        if (_requestedDnsPort >= 0 && _dnsSocket == null) {
            _dnsSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), _requestedDnsPort));
            DatagramSocket socket = _dnsSocket;
            Thread thread = new Thread(() -> serveDns(socket), "standin-dns");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Stops the DNS loop and the HTTP(S) servers. */
    public synchronized void stop() {
        if (_dnsSocket != null) {
            _dnsSocket.close();
            _dnsSocket = null;
        }
        if (_httpsServer != null) {
            _httpsServer.stop(0);
            _httpsServer = null;
        }
        _server.stop();
    }

    /**
     * Starts an HTTPS listener on 127.0.0.1 (any free port) for the autoconfig paths, with a server certificate from
     * the stand-in CA for these host names (the legacy autoconfig hosts {@code mdm.<domain>}, ...).
     *
     * @return the bound port
     */
    public synchronized int startHttps(String... hostNames) throws Exception {
        KeyPair keys = newRsaKeyPair();
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(_caCert.getSubject(), serial(),
                new Date(now - 60_000), new Date(now + YEAR_MILLIS), new X500Name("CN=" + hostNames[0]), keys.getPublic());
        GeneralName[] names = new GeneralName[hostNames.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = new GeneralName(GeneralName.dNSName, hostNames[i]);
        }
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        X509CertificateHolder cert = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(_caKeys.getPrivate()));
        KeyStore keyStore = KeyStore.getInstance("JKS", "SUN");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keys.getPrivate(), new char[0], new X509Certificate[]{toX509(cert), caCertificate()});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        _httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        _httpsServer.createContext(AUTOCONFIG_PATH, this::handleAutoconfig);
        _httpsServer.createContext(DEVICE_AUTOCONFIG_PATH, this::handleAutoconfig);
        _httpsServer.start();
        return _httpsServer.getAddress().getPort();
    }

    /* Getters and settings for tests */

    /** The login page URL (the discovery TXT value). */
    public String enrollmentUrl() {
        return _server.baseUrl() + ENROLLMENT_PATH;
    }

    /** An /enroll/ URL without login, for the QR "ade" flow's {@code enrollment_url}. */
    public String anonymousEnrollmentUrl() {
        return _server.baseUrl() + ENROLL_PATH + "anonymous";
    }

    /** The CSR endpoint (the device's CertificateServerURL). */
    public String csrUrl() {
        return _server.baseUrl() + CSR_PATH;
    }

    /** The legacy profile URL handed out by autoconfig. */
    public String profileUrl() {
        return _server.baseUrl() + PROFILE_PATH;
    }

    public X509Certificate caCertificate() {
        return toX509(_caCert);
    }

    /** The CA certificate as base64 DER, as sent in the /enroll/ answer. */
    public String caCertificateBase64() {
        return base64(_caCert);
    }

    public boolean isEnrolled(String udid) {
        return _enrolled.contains(udid);
    }

    /** Number of POSTs received on the CSR endpoint. */
    public int csrCount() {
        return _csrCount.get();
    }

    /** The last certificate issued for a udid (enrollment, later CSR or legacy fetch), or null. */
    public X509Certificate issuedCertificate(String udid) {
        X509CertificateHolder holder = _issued.get(udid);
        return holder == null ? null : toX509(holder);
    }

    /** The challenge of the pending enrollment of a udid, or null. */
    public String pendingChallenge(String udid) {
        Pending pending = _pending.get(udid);
        return pending == null ? null : pending.challenge;
    }

    /** The email of the pending enrollment of a udid (from the login session), or null. */
    public String pendingEmail(String udid) {
        Pending pending = _pending.get(udid);
        return pending == null ? null : pending.email;
    }

    /** Makes the next request on a path ({@value #ENROLLMENT_PATH}, {@value #CSR_PATH}, ...) answer this status. */
    public void failNext(String path, int status) {
        _failNext.put(path, status);
    }

    /** The next /enroll/ answer gets this status (e.g. 401, 500). */
    public void failNextEnrollment(int status) {
        failNext(ENROLL_PATH, status);
    }

    /** The next CSR answer gets this status (e.g. 401, 500). */
    public void failNextCsr(int status) {
        failNext(CSR_PATH, status);
    }

    /** The account the legacy profile fetch accepts. */
    public void setAccount(String user, String password) {
        _user = user;
        _password = password;
    }

    /** TXT value for {@code <prefix>.<any domain>}; null removes the record (NXDOMAIN). */
    public void setDnsTxt(String prefix, String valueOrNull) {
        _txtOverrides.put(prefix, valueOrNull);
    }

    /** The bound DNS port (after start), else the configured one. */
    public synchronized int dnsPort() {
        return _dnsSocket != null ? _dnsSocket.getLocalPort() : _requestedDnsPort;
    }

    /* HTTP handlers */

    private boolean injectedFailure(HttpExchange exchange, String path) throws IOException {
        Integer status = _failNext.remove(path);
        if (status == null) {
            return false;
        }
        log("injected " + status + " on " + exchange.getRequestURI());
        MdmServerStandIn.send(exchange, status, TEXT_CONTENT_TYPE, "Stand-in failure " + status);
        return true;
    }

    private void handleLoginPage(HttpExchange exchange) throws IOException {
        String body = MdmServerStandIn.readBody(exchange);
        if (injectedFailure(exchange, ENROLLMENT_PATH)) {
            return;
        }
        String email = MdmServerStandIn.parseQuery(body).get("email");
        String html;
        if (email == null || email.trim().isEmpty()) {
            html = "<form method=\"post\" action=\"" + ENROLLMENT_PATH + "\">"
                    + "<p>Stand-in MDM enrollment. Email: <input type=\"email\" name=\"email\" id=\"email\"></p>"
                    + "<p><input type=\"submit\" value=\"Enroll\"></p></form>";
        } else {
            String token = randomHex(16);
            _sessions.put(token, email.trim());
            String next = ENROLL_PATH + token;
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
            log("login " + email.trim() + " -> " + next);
            html = "<p>Signed in as " + escapeHtml(email.trim()) + ".</p><p><a id=\"continue\" href=\"" + next
                    + "\">Continue</a></p><script>window.location.href = '" + next + "';</script>";
        }
        MdmServerStandIn.send(exchange, 200, "text/html; charset=UTF-8",
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Stand-in enrollment</title></head><body>"
                        + html + "</body></html>");
    }

    private void handleEnroll(HttpExchange exchange) throws IOException {
        MdmServerStandIn.readBody(exchange);
        if (injectedFailure(exchange, ENROLL_PATH)) {
            return;
        }
        String token = exchange.getRequestURI().getPath().substring(ENROLL_PATH.length());
        Map<String, String> query = MdmServerStandIn.parseQuery(exchange.getRequestURI().getRawQuery());
        String udid = query.get("udid");
        if (udid == null || udid.isEmpty()) {
            MdmServerStandIn.send(exchange, 400, TEXT_CONTENT_TYPE, "udid query parameter missing");
            return;
        }
        String email = _sessions.get(token);
        if (email == null) {
            email = _sessions.get(sessionFromCookie(exchange.getRequestHeaders().getFirst("Cookie")));
        }
        sendEnrollAnswer(exchange, token, udid, email);
    }

    /** Legacy enrollment's device identity request: the {@value #ENROLL_PATH} answer for the posted udid, no login. */
    private void handleDeviceIdentity(HttpExchange exchange) throws IOException {
        if (!MdmServerStandIn.isPutOrPost(exchange)) {
            return;
        }
        String body = MdmServerStandIn.readBody(exchange);
        if (injectedFailure(exchange, DEVICE_IDENTITY_PATH)) {
            return;
        }
        try {
            sendEnrollAnswer(exchange, "legacy", new JSONObject(body).getString("udid"), null);
        } catch (JSONException e) {
            MdmServerStandIn.send(exchange, 400, TEXT_CONTENT_TYPE, "Bad device identity request: " + e.getMessage());
        }
    }

    /** The enrollment JSON for a udid (CSR URL, CA, key type, names, challenge); remembers the pending enrollment. */
    private void sendEnrollAnswer(HttpExchange exchange, String token, String udid, String email) throws IOException {
        // The device's CSR CN is the alternative name when it is set (CertificateManager.createCertificateSigningRequest).
        Pending pending = new Pending(udid, randomHex(16), email);
        _pending.put(udid, pending);
        try {
            JSONObject json = new JSONObject();
            json.put(InitialEnrollResponse.KEY_NEXT_URL, csrUrl());
            json.put(InitialEnrollResponse.KEY_CERTIFICATE, caCertificateBase64());
            json.put(GetDeviceIdentityConfigResponse.KEY_KEY_TYPE, KEY_TYPE);
            json.put(GetDeviceIdentityConfigResponse.KEY_COMMON_NAME, email != null ? email : udid);
            json.put(GetDeviceIdentityConfigResponse.KEY_ALTERNATIVE_NAME, pending.commonName);
            json.put(GetDeviceIdentityConfigResponse.KEY_CHALLENGE, pending.challenge);
            json.put(GetDeviceIdentityConfigResponse.KEY_EMM_TOKEN, "");
            log("enroll token=" + token + " udid=" + udid + " email=" + email);
            MdmServerStandIn.send(exchange, 200, JSON_CONTENT_TYPE, json.toString());
        } catch (JSONException e) {
            MdmServerStandIn.send(exchange, 500, TEXT_CONTENT_TYPE, e.getMessage());
        }
    }

    private void handleCsr(HttpExchange exchange) throws IOException {
        if (!MdmServerStandIn.isPutOrPost(exchange)) {
            return;
        }
        String body = MdmServerStandIn.readBody(exchange);
        _csrCount.incrementAndGet();
        if (injectedFailure(exchange, CSR_PATH)
                || (exchange.getRequestHeaders().containsKey("Authorization") && refusedAccount(exchange))) {
            return;
        }
        String udid;
        PKCS10CertificationRequest csr;
        try {
            JSONObject json = new JSONObject(body);
            udid = json.getString("udid");
            csr = parseCsr(json.getString("csr"));
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                throw new GeneralSecurityException("bad CSR signature");
            }
        } catch (Exception e) {
            log("CSR rejected: " + e);
            MdmServerStandIn.send(exchange, 400, TEXT_CONTENT_TYPE, "Bad CSR request: " + e.getMessage());
            return;
        }
        try {
            if (_enrolled.contains(udid)) {
                // A certificate payload's CSR (protocol.md §7): its challenge comes from the payload, not from us.
                X509CertificateHolder cert = issue(udid, csr.getSubject(), csr.getSubjectPublicKeyInfo(), requestedExtensions(csr));
                JSONObject json = new JSONObject();
                json.put(GetCertificateResponse.KEY_CERT, base64(cert));
                json.put(GetCertificateResponse.KEY_USER_CHAIN, new JSONArray().put(caCertificateBase64()));
                log("certificate " + cert.getSubject() + " for enrolled udid=" + udid);
                MdmServerStandIn.send(exchange, 200, JSON_CONTENT_TYPE, json.toString());
                return;
            }
            Pending pending = _pending.get(udid);
            String challenge = attributeString(csr, PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
            if (pending == null || !pending.challenge.equals(challenge) || !isSingleCn(csr.getSubject(), pending.commonName)) {
                log("CSR refused for udid=" + udid + (pending == null ? ": no pending enrollment" : ": challenge or subject"));
                MdmServerStandIn.send(exchange, 401, TEXT_CONTENT_TYPE, "Unknown enrollment or bad challenge");
                return;
            }
            X509CertificateHolder cert = issue(udid, csr.getSubject(), csr.getSubjectPublicKeyInfo(), null);
            _pending.remove(udid);
            _enrolled.add(udid);
            log("enrolled udid=" + udid + " with " + cert.getSubject());
            MdmServerStandIn.send(exchange, 200, PLIST_CONTENT_TYPE, Plist.toXml(enrollmentProfile(cert, null)));
        } catch (Exception e) {
            log("CSR failed: " + e);
            MdmServerStandIn.send(exchange, 500, TEXT_CONTENT_TYPE, "Cannot issue: " + e);
        }
    }

    private void handleAutoconfig(HttpExchange exchange) throws IOException {
        if (!MdmServerStandIn.isPutOrPost(exchange)) {
            return;
        }
        String body = MdmServerStandIn.readBody(exchange);
        if (injectedFailure(exchange, exchange.getHttpContext().getPath())) {
            return;
        }
        try {
            String email = new JSONObject(body).getString("email");
            String domain = email.substring(email.indexOf('@') + 1);
            if (!email.contains("@") || domain.isEmpty()) {
                throw new JSONException("no domain in " + email);
            }
            JSONArray enrollments = new JSONArray();
            for (String name : new String[]{"staff", "guests"}) {
                JSONObject enrollment = new JSONObject();
                enrollment.put("title", "Stand-in MDM (" + domain + "), " + name);
                enrollment.put("desc", "Enrollment of " + email + " with the stand-in server");
                enrollment.put("enroll_url", profileUrl() + "?enrollment=" + name);
                enrollments.put(enrollment);
            }
            JSONObject json = new JSONObject();
            json.put(GetEnrollmentsResponse.KEY_ENROLLMENTS, enrollments);
            json.put(GetEnrollmentsResponse.KEY_DEVICE_IDENTITY_URL, _server.baseUrl() + DEVICE_IDENTITY_PATH);
            json.put(GetEnrollmentsResponse.KEY_CERTIFICATE_SERVER_URL, csrUrl());
            log("autoconfig " + email);
            MdmServerStandIn.send(exchange, 200, JSON_CONTENT_TYPE, json.toString());
        } catch (JSONException e) {
            MdmServerStandIn.send(exchange, 400, TEXT_CONTENT_TYPE, "Bad autoconfig request: " + e.getMessage());
        }
    }

    private void handleProfile(HttpExchange exchange) throws IOException {
        if (!MdmServerStandIn.isPutOrPost(exchange)) {
            return;
        }
        String body = MdmServerStandIn.readBody(exchange);
        if (injectedFailure(exchange, PROFILE_PATH)) {
            return;
        }
        if (refusedAccount(exchange)) {
            return;
        }
        String udid;
        try {
            udid = new JSONObject(body).getString("udid");
        } catch (JSONException e) {
            MdmServerStandIn.send(exchange, 400, TEXT_CONTENT_TYPE, "Bad profile request: " + e.getMessage());
            return;
        }
        // The certificate the credentialed CSR got, for the device's own key.
        X509CertificateHolder cert = _issued.get(udid);
        if (cert == null) {
            MdmServerStandIn.send(exchange, 403, TEXT_CONTENT_TYPE, "No certificate signing request from this device");
            return;
        }
        String enrollment = MdmServerStandIn.parseQuery(exchange.getRequestURI().getRawQuery()).get("enrollment");
        _enrolled.add(udid);
        log("legacy profile " + enrollment + " for udid=" + udid);
        MdmServerStandIn.send(exchange, 200, PLIST_CONTENT_TYPE, Plist.toXml(enrollmentProfile(cert, enrollment)));
    }

    /** Answers 401 unless the request's Basic auth is the legacy account. */
    private boolean refusedAccount(HttpExchange exchange) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((_user + ":" + _password).getBytes(StandardCharsets.UTF_8));
        if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return false;
        }
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in\"");
        MdmServerStandIn.send(exchange, 401, TEXT_CONTENT_TYPE, "Incorrect username/password");
        return true;
    }

    /* Profile and certificates */

    /** The enrollment profile (protocol.md §3.5) carrying a device certificate; its consent names the enrollment if any. */
    private Map<String, Object> enrollmentProfile(X509CertificateHolder deviceCert, String enrollment) throws IOException {
        Map<String, Object> certPayload = payloadHeader("com.brarifen.security.cert", PROFILE_IDENTIFIER + ".identity",
                "Device identity certificate");
        certPayload.put("PayloadContent", deviceCert.getEncoded());

        Map<String, Object> mdmPayload = payloadHeader("com.apple.mdm", PROFILE_IDENTIFIER + ".mdm", "Device management");
        mdmPayload.put("ServerURL", _server.serverUrl());
        mdmPayload.put("CheckInURL", _server.checkInUrl());
        mdmPayload.put("AccessRights", ACCESS_RIGHTS);
        mdmPayload.put("CheckOutWhenRemoved", true);
        mdmPayload.put("SignMessage", false);

        Map<String, Object> profile = payloadHeader("Configuration", PROFILE_IDENTIFIER, "Stand-in MDM enrollment");
        profile.put("ConsentText", Collections.singletonMap("default",
                "This device will be managed by the MDM server stand-in at " + _server.baseUrl()
                        + (enrollment == null ? "" : " (enrollment " + enrollment + ")") + "."));
        profile.put("PayloadContent", new ArrayList<>(Arrays.asList(certPayload, mdmPayload)));
        return profile;
    }

    private static Map<String, Object> payloadHeader(String type, String identifier, String displayName) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("PayloadType", type);
        payload.put("PayloadVersion", 1);
        payload.put("PayloadIdentifier", identifier);
        payload.put("PayloadUUID", UUID.randomUUID().toString().toUpperCase());
        payload.put("PayloadDisplayName", displayName);
        payload.put("PayloadOrganization", "MDM Stand-in");
        return payload;
    }

    /** Signs a certificate with the stand-in CA, valid from now for a year; copies a requested subjectAltName. */
    private X509CertificateHolder issue(String udid, X500Name subject, SubjectPublicKeyInfo key, Extensions requested)
            throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(_caCert.getSubject(), serial(), new Date(now - 60_000),
                new Date(now + YEAR_MILLIS), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        Extension san = requested == null ? null : requested.getExtension(Extension.subjectAlternativeName);
        if (san != null) {
            builder.addExtension(san);
        }
        X509CertificateHolder cert = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(_caKeys.getPrivate()));
        _issued.put(udid, cert);
        return cert;
    }

    private static PKCS10CertificationRequest parseCsr(String pem) throws IOException {
        String base64 = pem.replace("-----BEGIN CERTIFICATE REQUEST-----", "")
                .replace("-----END CERTIFICATE REQUEST-----", "").replaceAll("\\s", "");
        return new PKCS10CertificationRequest(Base64.getDecoder().decode(base64));
    }

    private static String attributeString(PKCS10CertificationRequest csr, ASN1ObjectIdentifier oid) {
        Attribute[] attributes = csr.getAttributes(oid);
        if (attributes.length == 0 || attributes[0].getAttrValues().size() == 0) {
            return null;
        }
        ASN1Encodable value = attributes[0].getAttrValues().getObjectAt(0);
        return value instanceof ASN1String ? ((ASN1String) value).getString() : null;
    }

    private static Extensions requestedExtensions(PKCS10CertificationRequest csr) {
        Attribute[] attributes = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
        return attributes.length == 0 ? null : Extensions.getInstance(attributes[0].getAttrValues().getObjectAt(0));
    }

    /** True when the name is exactly one RDN CN whose value equals {@code cn}, ignoring case (CertificateManager's check). */
    private static boolean isSingleCn(X500Name name, String cn) {
        RDN[] rdns = name.getRDNs();
        return rdns.length == 1 && !rdns[0].isMultiValued() && BCStyle.CN.equals(rdns[0].getFirst().getType())
                && rdns[0].getFirst().getValue() instanceof ASN1String
                && ((ASN1String) rdns[0].getFirst().getValue()).getString().equalsIgnoreCase(cn);
    }

    /* DNS */

    private void serveDns(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] answer = dnsAnswer(new Message(Arrays.copyOf(packet.getData(), packet.getLength()))).toWire(512);
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) {
                    log("DNS query failed: " + e);
                }
            }
        }
    }

    /** TXT {@code promdmdirect.<domain>} / {@code promdmservice.<domain>} -> enrollment URL (or the override). */
    private Message dnsAnswer(Message query) {
        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.AA);
        if (query.getHeader().getFlag(Flags.RD)) {
            response.getHeader().setFlag(Flags.RD);
        }
        Record question = query.getQuestion();
        if (question == null) {
            response.getHeader().setRcode(Rcode.FORMERR);
            return response;
        }
        response.addRecord(question, Section.QUESTION);
        String name = question.getName().toString(true).toLowerCase();
        int dot = name.indexOf('.');
        String prefix = dot > 0 && dot < name.length() - 1 ? name.substring(0, dot) : "";
        String value = null;
        if (DNS_DIRECT.equals(prefix) || DNS_SERVICE.equals(prefix)) {
            value = _txtOverrides.containsKey(prefix) ? _txtOverrides.get(prefix) : enrollmentUrl();
        }
        if (value == null) {
            response.getHeader().setRcode(Rcode.NXDOMAIN);
        } else if (question.getType() == Type.TXT || question.getType() == Type.ANY) {
            response.addRecord(new TXTRecord(question.getName(), DClass.IN, 60, value), Section.ANSWER);
        }
        log("DNS " + Type.string(question.getType()) + " " + name + " -> " + value);
        return response;
    }

    /* Small helpers */

    private static KeyPair newRsaKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private BigInteger serial() {
        return new BigInteger(63, _random).add(BigInteger.ONE);
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        _random.nextBytes(value);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, value));
    }

    private static String sessionFromCookie(String cookieHeader) {
        if (cookieHeader != null) {
            for (String cookie : cookieHeader.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    private static String base64(X509CertificateHolder cert) {
        try {
            return Base64.getEncoder().encodeToString(cert.getEncoded());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509Certificate toX509(X509CertificateHolder holder) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(holder.getEncoded()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static void log(String message) {
        System.out.println("[enroll-standin] " + message);
    }
}
