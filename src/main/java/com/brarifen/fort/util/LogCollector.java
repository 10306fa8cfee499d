/*
 * Keeps a bounded in-memory cache of formatted log lines and posts it as one newline-joined body
 * to a log server. Entries are added, and sends happen, only while the send-debug-logs mode is
 * enabled in AppConfig, and that flag is checked on every call. The public cache methods are
 * synchronized on the class, which serialises access to the shared list and to the shared
 * SimpleDateFormat.
 */
package com.brarifen.fort.util;

import android.util.Log;

import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;

import eu.alritra.framework.HttpClient;
import eu.alritra.framework.HttpMetaResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import okhttp3.Request;

public class LogCollector {
    private static HttpClient httpClient;
    private static LinkedList<String> logCache;
    private static SimpleDateFormat formatter;
    private static String appVersion;
    private static String deviceId;

    private static final String SERVER_LOG_URL = "https://logserver.example:3080";
    /**
     * Once the cache holds more than this many entries, the oldest is dropped, so it never keeps
     * more than 1001 lines.
     */
    private static final int COLLECTOR_LOG_SIZE = 1001;
    
    static{
        formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        logCache = new LinkedList<>();
        httpClient = new HttpClient();
    }

    public static synchronized void addLogEntry(String tag, int priority, String message) {
        AppConfig appConfig = AppManager.getInstance().getAppConfig();
        if(appConfig.getEnableSendDebugLogsToServerMode()) {
            String formattedDateTime = formatter.format(new Date());
            // Each line holds the time, the numeric priority, the tag left-aligned in a
            // 35-character field and then the message; longer tags are not cut.
            String logEntry = String.format(Locale.US, "%s %d %-35s %s", formattedDateTime, priority, tag, message);
            logCache.offerLast(logEntry);
            if(logCache.size() > COLLECTOR_LOG_SIZE) {
                logCache.removeFirst();
            }
        }
    }

    public static synchronized void addLogEntry(String tag, int priority, String message, Throwable throwable) {
        addLogEntry(tag, priority, message + "\n" + Log.getStackTraceString(throwable));
    }

    public static synchronized void sendLogsToServer() {
        AppConfig appConfig = AppManager.getInstance().getAppConfig();
        if(appConfig.getEnableSendDebugLogsToServerMode()) {
            // The cache is not cleared after sending, so later sends include the same entries
            // again until they are pushed out by newer ones.
            String logCollection = prepareLogForSendingToServer(); // prepare lines for sending

            String configUrl = appConfig.getServerLogUrl();
            // An empty configured URL falls back to the built-in default.
            String serverLogUrl = configUrl.isEmpty() ? SERVER_LOG_URL : configUrl;

            // setAppVersion and setDeviceId have to be called before this point for the query to
            // carry their values.
            String requestUrl = serverLogUrl +
                    "?appVersion=" + appVersion +
                    "&deviceId=" + deviceId;

            Request req = HttpClient.HttpRequest.createPost(requestUrl, logCollection);
            // The listener only writes the returned status code to logcat.
            httpClient.executeRequest(req, new HttpClient.HttpResponseListener() {
                @Override
                public void onResponse(HttpMetaResponse response) {
                    Log.d("LogCollector", "Logs sent, server returned status code: " + response.getStatusCode());
                }
            });
        }
    }

    public static void setAppVersion(String appVersion) {
        LogCollector.appVersion = appVersion;
    }

    public static void setDeviceId(String deviceId) {
        LogCollector.deviceId = deviceId;
    }

    private static String prepareLogForSendingToServer() {
        StringBuilder temp = new StringBuilder();

        for (String logMsg : logCache) { // join cached log records into one large string
            temp.append(logMsg).append("\n");
        }
        return temp.toString();
    }
}
