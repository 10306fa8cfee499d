// Stand-in for the socket.io push server (not available here): a local socket.io server (netty-socketio) on
// 127.0.0.1 that SocketIOPushService connects to (the device's PushServer URL). A run sends the device a "poll"
// push (the device then runs its command loop with the MDM server) or an "alert" push (shown as a notification).
// It is not a rebuild of the real server: no TLS, no authentication, state in memory only.
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Local push server stand-in, speaking Socket.IO v2 / Engine.IO v3 (what the device's socket.io-client 1.0.x speaks).
 * <ul>
 * <li>The device identifies itself by the handshake query parameter {@value #QUERY_UDID}.</li>
 * <li>{@link #poll(String)} sends event {@value #EVENT_POLL} without data.</li>
 * <li>{@link #alert(String, String, String)} sends event {@value #EVENT_ALERT} with {@code {"message": .., "link": ..}}
 * (link only when given).</li>
 * </ul>
 * Setting (system property, read by the no-argument constructor): {@code standin.pushPort} (0 = a free port).
 * The URL to give the device as PushServer is {@link #url()} (no path: a path would be taken as a socket.io
 * namespace).
 */
public class PushServerStandIn {

    public static final String EVENT_POLL = "poll";
    public static final String EVENT_ALERT = "alert";
    public static final String QUERY_UDID = "udid";

    private final int _requestedPort;
    private int _port;
    private SocketIOServer _server;

    /** Port from the system property {@code standin.pushPort}. */
    public PushServerStandIn() {
        this(Integer.getInteger("standin.pushPort", 0));
    }

    /** @param port port on 127.0.0.1, 0 for a free port */
    public PushServerStandIn(int port) {
        _requestedPort = port;
    }

    /**
     * Runs the stand-in until the process is killed and prints its URL. Reads commands from standard input:
     * {@code poll [udid]}, {@code alert <message>}, {@code count}.
     */
    public static void main(String[] args) throws Exception {
        PushServerStandIn server = new PushServerStandIn();
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Push server stand-in running at " + server.url()
                + " (stdin: 'poll [udid]', 'alert <message>', 'count')");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("poll") || line.startsWith("poll ")) {
                String udid = line.length() > 4 ? line.substring(5).trim() : "";
                System.out.println("poll sent to " + server.poll(udid.isEmpty() ? null : udid) + " device(s)");
            } else if (line.startsWith("alert ")) {
                System.out.println("alert sent to " + server.alert(null, line.substring(6).trim()) + " device(s)");
            } else if (line.equals("count")) {
                System.out.println(server.connectedCount() + " device(s) connected");
            }
        }
        Thread.currentThread().join();
    }

    /** Binds the port (a free one when 0 was asked for: netty-socketio needs a concrete port) and starts serving. */
    public synchronized void start() throws IOException {
        if (_server != null) {
            return;
        }
        _port = _requestedPort != 0 ? _requestedPort : freePort();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(_port);
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer server = new SocketIOServer(config);
        server.addConnectListener(client -> System.out.println("[push stand-in] device connected: " + udidOf(client)));
        server.addDisconnectListener(client -> System.out.println("[push stand-in] device disconnected: " + udidOf(client)));
        server.start();
        _server = server;
    }

    public synchronized void stop() {
        if (_server != null) {
            _server.stop();
            _server = null;
        }
    }

    /** The bound port (after start), else the configured one. */
    public synchronized int getPort() {
        return _server != null ? _port : _requestedPort;
    }

    /** {@code http://127.0.0.1:<port>}, the device's PushServer. */
    public String url() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Number of connected devices. */
    public int connectedCount() {
        SocketIOServer server = _server;
        return server == null ? 0 : server.getAllClients().size();
    }

    /**
     * Asks the device to poll the MDM server.
     *
     * @param udidOrNull device UDID, or null for every connected device
     * @return the number of devices the push went to
     */
    public int poll(String udidOrNull) {
        return send(udidOrNull, EVENT_POLL);
    }

    /** An alert without link; see {@link #alert(String, String, String)}. */
    public int alert(String udidOrNull, String message) {
        return alert(udidOrNull, message, null);
    }

    /**
     * Sends an alert message that the device shows as a notification.
     *
     * @param udidOrNull device UDID, or null for every connected device
     * @param link       URL the alert opens, or null
     * @return the number of devices the push went to
     */
    public int alert(String udidOrNull, String message, String link) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("message", message);
        if (link != null) {
            data.put("link", link);
        }
        return send(udidOrNull, EVENT_ALERT, data);
    }

    private int send(String udidOrNull, String event, Object... data) {
        SocketIOServer server = _server;
        if (server == null) {
            return 0;
        }
        int count = 0;
        for (SocketIOClient client : server.getAllClients()) {
            if (udidOrNull == null || udidOrNull.equals(udidOf(client))) {
                client.sendEvent(event, data);
                count++;
            }
        }
        return count;
    }

    private static String udidOf(SocketIOClient client) {
        return client.getHandshakeData().getSingleUrlParam(QUERY_UDID);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
