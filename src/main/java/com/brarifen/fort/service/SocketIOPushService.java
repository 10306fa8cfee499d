package com.brarifen.fort.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.Alert;
import com.brarifen.fort.util.Callback;
import com.brarifen.fort.util.DeviceInfoUtil;
import com.brarifen.fort.util.Logger;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;

/**
 * Push channel besides FCM: keeps a socket.io connection to the push server stored as PushServer in
 * the app config. Started by AppConfigHelper when a configuration names a push server (and by
 * BootCompletedReceiver after a reboot); nothing stops it but the system.
 * <ul>
 * <li>The device identifies itself with its UDID in the handshake query parameter {@value #QUERY_UDID}.</li>
 * <li>Event {@value #EVENT_POLL}: runs the command loop with the MDM server (AppManager.poolServer).</li>
 * <li>Event {@value #EVENT_ALERT}: {@code {"message": .., "link": ..}} (link optional) or a plain message
 * string; shown as a notification that opens AlertActivity.</li>
 * </ul>
 * The socket reconnects by itself after a lost connection.
 */
public class SocketIOPushService extends Service {

    public static final String EVENT_POLL = "poll";
    public static final String EVENT_ALERT = "alert";
    public static final String QUERY_UDID = "udid";

    private static final String ALERT_MESSAGE = "message";
    private static final String ALERT_LINK = "link";

    /**
     * Static because the device info reads the connection state without a service instance. Only
     * one instance of a service runs at a time.
     */
    private static volatile Socket _socket;
    private String _pushServerUrl;

    /**
     * True while the socket of the running service is connected to the push server.
     */
    public static boolean isSocketConnected() {
        Socket socket = _socket;
        return socket != null && socket.connected();
    }

    /**
     * Reads the push server URL on every start: connects to it, or reconnects when it has changed.
     * Without a push server the service stops itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String pushServer = AppManager.getInstance(this).getAppConfig().getPushServer();
        if (pushServer == null || pushServer.isEmpty()) {
            Logger.i(this, "No push server configured, push service stopped");
            disconnect();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (_socket == null || !pushServer.equals(_pushServerUrl)) {
            disconnect();
            connect(pushServer);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void connect(String pushServer) {
        final Context context = getApplicationContext();
        try {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            options.reconnection = true;
            String deviceId = DeviceInfoUtil.getDeviceId(context);
            options.query = QUERY_UDID + "=" + URLEncoder.encode(deviceId == null ? "" : deviceId, "UTF-8");

            Socket socket = IO.socket(pushServer, options);
            socket.on(Socket.EVENT_CONNECT, args -> Logger.i(this, "Connected to push server " + pushServer));
            socket.on(Socket.EVENT_DISCONNECT, args -> Logger.i(this, "Disconnected from push server"
                    + (args.length > 0 ? ", reason: " + args[0] : "")));
            socket.on(Socket.EVENT_CONNECT_ERROR, args -> Logger.w(this, "Push server connection failed"
                    + (args.length > 0 ? ", cause: " + args[0] : "")));
            socket.on(EVENT_POLL, args -> poll(context));
            socket.on(EVENT_ALERT, args -> alert(context, args.length > 0 ? args[0] : null));

            _pushServerUrl = pushServer;
            _socket = socket;
            socket.connect();
        } catch (Exception e) {
            Logger.e(this, "Could not connect to push server " + pushServer + ". Cause: " + e.getMessage(), e);
        }
    }

    private void disconnect() {
        Socket socket = _socket;
        _socket = null;
        _pushServerUrl = null;
        if (socket != null) {
            socket.off();
            socket.disconnect();
        }
    }

    private void poll(Context context) {
        Logger.i(this, "Push server asks for a server poll");
        AppManager.getInstance(context).poolServer(new Callback() {
            @Override
            public void handleMessage(Object result) {
                Logger.d(SocketIOPushService.this, "Server poll after push finished, success: " + result);
            }
        });
    }

    private void alert(Context context, Object payload) {
        String message = null;
        String link = null;
        if (payload instanceof JSONObject) {
            JSONObject json = (JSONObject) payload;
            message = json.isNull(ALERT_MESSAGE) ? null : json.optString(ALERT_MESSAGE);
            link = json.isNull(ALERT_LINK) ? null : json.optString(ALERT_LINK);
        } else if (payload != null) {
            message = payload.toString();
        }
        if (message == null || message.isEmpty()) {
            Logger.w(this, "Push alert without message ignored");
            return;
        }
        if (link != null && link.isEmpty()) {
            link = null;
        }
        String time = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
        Alert.pushNotificationAlert(context, Settings.System.DEFAULT_NOTIFICATION_URI, message, link, time);
    }
}
