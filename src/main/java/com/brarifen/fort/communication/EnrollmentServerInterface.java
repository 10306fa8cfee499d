package com.brarifen.fort.communication;

import android.content.Context;

import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DeviceInfoUtil;
import com.brarifen.fort.util.Logger;

import eu.alritra.framework.HttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and sends the enrollment requests: the initial email request, certificate signing
 * requests and device details. All of them go through the shared ServerInterface and its currently
 * active client.
 */
public class EnrollmentServerInterface {
    public static final String DEVELOPMENT_HOST_DROIDMDM = ("droidmdm");

    // Host name prefixes used to build the auto configuration urls
    public static final String PRODUCTION_HOST_MDM = "mdm";
    public static final String PRODUCTION_HOST_BRARIFEN = "brarifen";
    public static final String PRODUCTION_HOST_CLOUD = "cloud";

    private static EnrollmentServerInterface _instance;
    private final ServerInterface _serverInterface;

    /**
     * Credentials default to an empty string and are reset to it. They are never null unless a
     * setter is given null.
     */
    private String _username = "";
    private String _password = "";

    private EnrollmentServerInterface(Context context) {
        _serverInterface = ServerInterface.getInstance(context);
    }

    public static EnrollmentServerInterface getInstance(Context context) {
        if (_instance == null) {
            _instance = new EnrollmentServerInterface(context.getApplicationContext());
        }
        return _instance;
    }

    public void setUsername(String username) {
        _username = username;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public String getUsername() {
        return _username;
    }

    public String getPassword() {
        return _password;
    }

    public void clearUsernameAndPassword() {
        _username = "";
        _password = "";
    }

    /**
     * Sends to a single URL. If the JSON cannot be built, the error is only logged and the
     * listener is never called.
     */
    public void sendInitialEnrollRequest(String email, String enrollUrl, HttpClient.StringResponseListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            String jsonRequest = json.toString();
            _serverInterface.executePostRequest(jsonRequest, enrollUrl, ServerInterface.ContentType.JSON, listener);
        } catch (JSONException e) {
            Logger.e(this, "Error creating JSONFile", e);
        }
    }

    /**
     * Send an initial enrollment request with email and multiple automatic server configuration urls.
     *
     * @param email         The user email which is needed to tell the id manager to which company the device wants to register.
     * @param autoConfigUrls A list of server urls which should get the enroll request in the given order.
     * @param listener      Callback function which will be called after sending request
     */
    public void sendInitialEnrollRequest(String email, List<String> autoConfigUrls, HttpClient.StringResponseListener listener) {
        // autoConfigUrls must not be empty, because index 0 is read directly. The same body is
        // reused for every URL in the cascade.
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            String jsonRequest = json.toString();

            // The listener counts this first request as attempt 1, so it is built before the
            // request to index 0 is sent.
            InitialAutoConfigEnrollResponseListener cascadeListener = new InitialAutoConfigEnrollResponseListener(autoConfigUrls, listener, jsonRequest);

            // Execute request on the first url of the list.
            // This listener guarantees that the request is sent to all urls from the list until the first success response
            _serverInterface.executePostRequest(jsonRequest, autoConfigUrls.get(0), ServerInterface.ContentType.JSON, cascadeListener);
        } catch (JSONException e) {
            // As in the single URL variant, a JSON error leaves the listener uncalled.
            Logger.e(this, "Error creating JSONFile", e);
        }
    }

    /**
     * Reset http client from the server interface to force the http client to update the truststore with installed system certificates at the moment.
     */
    public void reloadCertificatesFromSystemTrustStore() {
        // Only the plain client is replaced. While client certificate mode is active, requests
        // still use the certified client.
        _serverInterface.reloadHttpClient();
    }

    /**
     * Tries to send initial enrollment request to multiple default auto configuration servers.
     * The request is sent to servers in the order mdm.{email domain}/autoconfig . mdm.{email domain}/device/autoconfig . brarifen.{email domain}/autoconfig . brarifen.{email domain}/device/autoconfig . cloud.{email domain}/autoconfig . cloud.{email domain}/device/autoconfig
     *
     * @param email   The user email which is needed to tell the auto configuration manager to which company the device wants to register.
     * @param listener  Callback function which will be called after sending request
     */
    public void sendInitialEnrollmentRequestToAutoConfigUrl(String email, HttpClient.StringResponseListener listener) {
        // Get email domain to which the device want to register
        String emailDomain = getEmailDomain(email);

        // An email without "@", or ending in "@", yields an empty domain. The listener then gets
        // 400 at once and no request is sent.
        if (!emailDomain.isEmpty()) {
            // Create a list of url which are relevant for initial enrollment
            List<String> autoConfigUrlList = getAutoConfigUrlList(emailDomain);

            // Tries to send initial enrollment request to one of the auto config urls
            this.sendInitialEnrollRequest(email, autoConfigUrlList, listener);
        } else {
            // Valid email domain is required to create autoconfig urls -> we cant send a request if email domain is invalid
            listener.onResponse("Invalid email", ServerInterface.STATUS_BAD_REQUEST, new Exception());
        }
    }

    /**
     * Parsing email domain from email address
     *
     * @param email The email address which should be parsed
     * @return The domain name which was found in the address, otherwise an empty String
     */
    private String getEmailDomain(String email) {
        String emailDomain = "";
        int atIndex = email.indexOf("@");
        if (atIndex != -1) {
            atIndex = atIndex + 1;
            emailDomain = email.substring(atIndex);
        }
        return emailDomain;
    }

    /**
     * Creates a list of urls for the auto configuration manager.
     *
     * @param domain The domain name to which we want to register
     * @return a list of urls which should get the initial enrollment in the given order
     */
    private List<String> getAutoConfigUrlList(String domain) {
        List<String> autoConfigUrlList = new ArrayList<>();

        autoConfigUrlList.add(createAutoConfigUrl(PRODUCTION_HOST_MDM, domain, ""));
        autoConfigUrlList.add(createAutoConfigUrl(PRODUCTION_HOST_MDM, domain, "device"));

        autoConfigUrlList.add(createAutoConfigUrl(PRODUCTION_HOST_BRARIFEN, domain, ""));
        autoConfigUrlList.add(createAutoConfigUrl(PRODUCTION_HOST_BRARIFEN, domain, "device"));

        autoConfigUrlList.add(createAutoConfigUrl(PRODUCTION_HOST_CLOUD, domain, ""));
        autoConfigUrlList.add(createAutoConfigUrl(PRODUCTION_HOST_CLOUD, domain, "device"));

        return autoConfigUrlList;
    }

    /**
     * Builds a auto configuration url  based on the given parameters
     *
     * @param hostname The first part of the resulting url is usually a server hostname.
     * @param domain   The second part of the resulting url is usually a domain name.
     * @param uri      The optional path segment placed before "autoconfig", e.g. "device"
     * @return The configuration url in the form "https://{hostname}.{domain}/{uri}/autoconfig" as string
     */
    private String createAutoConfigUrl(String hostname, String domain, String uri) {
        StringBuilder url = new StringBuilder();

        // Append HTTPS scheme
        url.append("https://");

        // Append the required arguments in the order: "{hostname}.{domain}/{uri}/autoconfig"
        url.append(hostname);
        url.append(".");
        url.append(domain);
        url.append("/");
        // A null or empty uri adds no segment, so no double slash appears before "autoconfig".
        if (uri != null && uri.length() > 0) {
            url.append(uri);
            url.append("/");
        }
        url.append("autoconfig");

        return url.toString();
    }

    public void sendCertSigningRequest(String certSigningRequest, String udid, String certSignUrl, HttpClient.StringResponseListener listener) {
        JSONObject json = createCertificateSignRequestJson(certSigningRequest, udid);
        _serverInterface.executePostRequest(json.toString(), certSignUrl, ServerInterface.ContentType.JSON, listener);
    }

    /**
     * With credentials, the shared client gets basic authentication for this request.
     */
    public void sendCertSigningRequest(String certSigningRequest, String udid, String certSignUrl, String username, String password, HttpClient.StringResponseListener listener) {
        JSONObject json = createCertificateSignRequestJson(certSigningRequest, udid);
        _serverInterface.executePostRequest(json.toString(), certSignUrl, ServerInterface.ContentType.JSON, username, password, listener);
    }

    public void getDeviceIdentityConfiguration(String deviceDetailUrl, Context context, HttpClient.StringResponseListener listener) {
        JSONObject json = createDeviceDetailsJson(context);
        _serverInterface.executePostRequest(json.toString(), deviceDetailUrl, ServerInterface.ContentType.JSON, listener);
    }

    public void getInitialProfileFromServer(String username, String password, String deviceDetailUrl, Context context, HttpClient.StringResponseListener listener) {
        JSONObject json = createDeviceDetailsJson(context);
        _serverInterface.executePostRequest(json.toString(), deviceDetailUrl, ServerInterface.ContentType.JSON, username, password, listener);
    }

    /**
     * On a JSONException an empty object is returned, so the CSR request is still sent with body
     * "{}".
     */
    private JSONObject createCertificateSignRequestJson(String certSigningRequest, String udid) {
        JSONObject json;
        try {
            json = new JSONObject();

            json.put("csr", certSigningRequest);
            json.put("udid", udid);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(this, "Error creating json for send device details request", e);
            json = new JSONObject();
        }
        return json;
    }

    /**
     * imei is added only when it is non-null and non-empty, so devices without one send only the
     * other three keys. On a JSONException an empty object is returned.
     */
    private JSONObject createDeviceDetailsJson(Context context) {
        String udid = DeviceInfoUtil.getDeviceId(context);
        String serialNumber = DeviceInfoUtil.getSerialNumber(context);
        String osVersion = DeviceInfoUtil.getOsVersion();
        String imei = DeviceInfoUtil.getImei(context);

        JSONObject json;
        try {
            json = new JSONObject();
            json.put("udid", udid);
            json.put("serial", serialNumber);
            json.put("version", osVersion);

            if (imei != null && !imei.isEmpty()) {
                json.put("imei", imei);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(this, "Error creating json for send device details request", e);
            json = new JSONObject();
        }
        return json;
    }

    /**
     * This class is used to send initial enrollment request to multiple autoconfiguration manager.
     * The initial enrollment request is sent to the managers in the given order from _autoConfigUrlList and continues to send requests if the response isn't http status code 200 or if an exception occured until for every url in the list a request is sent or one request succeed.
     */
    private class InitialAutoConfigEnrollResponseListener extends HttpClient.StringResponseListener {

        // Contains the server urls where a request is send
        private final List<String> _autoConfigUrlList;

        // Listener which will be called if any server answers.
        private final HttpClient.StringResponseListener _externalListener;

        // Contains the body of the initial enrollment request, which will be send for every url
        private final String _body;

        // Counts the attempts of sending requests to autoconfiguration managers.
        private int retryAttempt;

        // Maximum possible outgoing requests
        private int _maxRetries;

        // The server url of the request from this listener
        private String serverUrl;

        // Timestamp of the request send for this listener
        private long enrollTime;

        /**
         * retryAttempt starts at 1 because the caller already sent the request to index 0. It also
         * serves as the index of the next URL to try.
         */
        private InitialAutoConfigEnrollResponseListener(List<String> autoConfigUrlList, HttpClient.StringResponseListener listener, String jsonBody) {
            _autoConfigUrlList = autoConfigUrlList;
            _externalListener = listener;
            _body = jsonBody;
            retryAttempt = 1;
            _maxRetries = autoConfigUrlList.size();
            serverUrl = autoConfigUrlList.get(0);
            enrollTime = System.currentTimeMillis();
        }

        /**
         * Stops when a response is 200 with no exception, or when retryAttempt equals the list
         * size, meaning every URL got a request. With six URLs, responses 1 to 5 trigger retries
         * to indices 1 to 5, and the sixth response is passed on whatever its status. Only the
         * final response reaches the external listener.
         */
        @Override
        public void onResponse(String data, int statusCode, Exception e) {
            // We resend HTTP requests to urls of the given url list until for every url a request is sent or until a success response comes back.
            if (!(retryAttempt == _maxRetries || (statusCode == ServerInterface.STATUS_OK && e == null))) {
                // Getting server url with ascending index.
                serverUrl = _autoConfigUrlList.get(retryAttempt);

                // Getting the current timestamp
                enrollTime = System.currentTimeMillis();

                // Increments the attempt counter
                retryAttempt++;

                // Resend request
                _serverInterface.executePostRequest(_body, serverUrl, ServerInterface.ContentType.JSON, this);
            } else {
                // Send result to external listener
                this._externalListener.onResponse(data, statusCode, e);

                AppConfig appConfig = AppManager.getInstance().getAppConfig();

                // No attempts for resending requests are left
                appConfig.setEnrollemntUrl(serverUrl);
                // Runs after the external listener has been called and stores the URL and time
                // recorded at the last request sent.
                appConfig.setEnrollemntTime(enrollTime);
            }
        }
    }
}
