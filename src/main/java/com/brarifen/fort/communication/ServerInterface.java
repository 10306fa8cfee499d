package com.brarifen.fort.communication;

import android.content.Context;

import com.brarifen.fort.domain.command.request.InstallApplicationCommand;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;

import eu.alritra.framework.ClientCertifiedHttpClient;
import eu.alritra.framework.HttpClient;

import java.security.KeyStore;

import okhttp3.Request;

/**
 * Shared holder of the HTTP clients. All requests go through the plain client unless client
 * certificate mode is enabled.
 */
public class ServerInterface {

    public static final String CONTENT_TYPE = "Content-Type";
    public static final int STATUS_BAD_REQUEST = 400;
    public static final int STATUS_UNAUTHORIZED_REQUEST = 401;
    public static final int STATUS_OK = 200;
    public static final int STATUS_INTERNAL_SERVER_ERROR = 500;
    public static final int STATUS_REQUEST_TIMEOUT = 408;
    private static ServerInterface _instance;

    private String _customUserAgent;
    private ClientCertifiedHttpClient _certifiedHttpClient;
    private HttpClient _httpClient;

    private boolean _useClientCertificate = false;

    /**
     * The user agent is built once and reused by every client created later, including after
     * reloadHttpClient.
     */
    private ServerInterface(Context context) {
        String appVersion = AppManager.getInstance(context).getAppVersionName();
        _customUserAgent = getCustomUserAgent(appVersion, context);
        _httpClient = new HttpClient(_customUserAgent);
    }

    /**
     * Lazy and unsynchronized. The application context is stored so no Activity is kept.
     */
    public static ServerInterface getInstance(Context context) {
        if (_instance == null) {
            _instance = new ServerInterface(context.getApplicationContext());
        }
        return _instance;
    }

    /* Public request calls */

    public void executePutRequest(String xmlBody, String url, HttpClient.StringResponseListener listener) {
        // No content type means the PUT gets no Content-Type header.
        executePutRequest(xmlBody, url, null, listener);
    }

    public void executePutRequest(String xmlBody, String url, ContentType contentType, HttpClient.StringResponseListener listener) {
        // Create put request
        Request request = HttpClient.HttpRequest.createPut(url, xmlBody);

        // Add headers to the request
        if (contentType != null) {
            request = request.newBuilder()
                    .addHeader(CONTENT_TYPE, contentType.getHttpHeaderValue())
                    .build();
        }

        // Execute request
        getHttpClient().executeRequest(request, listener);
    }

    /**
     * The client is chosen at send time, so enabling or disabling certification affects the next
     * request.
     */
    private HttpClient getHttpClient() {
        if (_useClientCertificate) {
            return _certifiedHttpClient;
        } else {
            return _httpClient;
        }
    }

    /**
     * Reset the http client to force the http client to update the truststore with installed system certificates at the moment.
     */
    public void reloadHttpClient() {
        _httpClient = new HttpClient(_customUserAgent);
    }

    public void executePostRequest(String jsonBody, String enrollUrl, ContentType contentType, HttpClient.StringResponseListener listener) {
        executePostRequest(jsonBody, enrollUrl, contentType, null, null, listener);
    }

    public void executePostRequest(String jsonBody, String enrollUrl, ContentType contentType, String username, String password, HttpClient.StringResponseListener listener) {
        HttpClient httpClient = getHttpClient();

        executePostRequest(httpClient, jsonBody, enrollUrl, contentType, username, password, listener);
    }

    /**
     * Creates a request with httpHandler from given parameters and executes it. If username and password is given a basic authentication header will be added.
     * @see Request
     * @see HttpClient
     *
     * @param httpClient  Which client should be used to execute the given request
     * @param jsonBody   The body of the request
     * @param url    the url the request should be executed to
     * @param contentType The contenttype header value
     * @param username    User email (Nullable)
     * @param password    User password (Nullable)
     * @param listener    Callback function which will be called after sending request
     */
    private void executePostRequest(HttpClient httpClient, String jsonBody, String url, ContentType contentType, String username, String password, HttpClient.StringResponseListener listener) {
        Request request = HttpClient.HttpRequest.createPost(url, jsonBody);
        // Any given content type adds a Content-Type header. A null content type posts without
        // one.
        if (contentType != null) {
            request = request.newBuilder()
                    .addHeader(CONTENT_TYPE, contentType.getHttpHeaderValue())
                    .build();
        }

        // The chosen client is shared, so authentication is set or cleared on every post and
        // credentials from an earlier call are not carried over. Both values must be non-null; one
        // alone counts as none.
        if ((username != null) && (password != null)) {
            httpClient.setBasicAuthentication(username, password);
        } else {
            httpClient.clearBasicAuthentication();
        }

        httpClient.executeRequest(request, listener);
    }

    public void executeGetRequest(String getUrl, HttpClient.StringResponseListener stringResponseListener) {
        HttpClient httpClient = getHttpClient();
        executeGetRequest(getUrl, stringResponseListener, httpClient);
    }

    /**
     * Creates a request with httpHandler from given parameters and executes it.
     * @see Request
     * @see HttpClient
     *
     * @param getUrl the url the request should be executed to
     * @param listener Callback function which will be called after sending request
     */
    private void executeGetRequest(String getUrl, HttpClient.StringResponseListener listener, HttpClient _httpClient) {
        Request request = HttpClient.HttpRequest.createGet(getUrl);
        _httpClient.executeRequest(request, listener);
    }

    /**
     * Assigns a new ClientCertifiedHttpClient with the new certificate for future requests
     *
     * @param certificate The keystore holding the client certificate
     */
    public void enableClientCertification(KeyStore certificate, String keystorePw) {
        // Only the first call takes effect. A later certificate is ignored until
        // disableClientCertification clears the client. A null certificate or password leaves the
        // mode unchanged.
        if ((_certifiedHttpClient == null) && (certificate != null) && (keystorePw != null)) {
            _certifiedHttpClient = new ClientCertifiedHttpClient(certificate, keystorePw, _customUserAgent);
            _useClientCertificate = true;
        }
    }

    /**
     * @return True if client certificate settings are provided
     */
    public boolean isClientCertificationEnabled() {
        return _useClientCertificate;
    }

    /**
     * Disable the use of client certificate.
     */
    public void disableClientCertification() {
        // Afterwards requests fall back to the plain client, and a new certificate can be enabled.
        _useClientCertificate = false;
        _certifiedHttpClient = null;
    }

    protected String getCustomUserAgent(String appVersion, Context context) {
        String samsungSpecificInfo = "0";
        // EnterpriseDeviceManager is only touched when its class is reported present. Otherwise
        // the SAFE part stays "0".
        if (DataUtil.isEDMClassPresent(getClass().getClassLoader())) {
            int knoxApiLevel = EnterpriseDeviceManager.getAPILevel();
            samsungSpecificInfo = "KNOX_API_LEVEL_" + knoxApiLevel;
        }

        String fortFlavorUserAgentKeyword = AppManager.getInstance(context).getAppConfig().isFortFlavor() ?
                " BrariFenFort/" :
                " BrariFen/";

        String containerVersion = String.valueOf(InstallApplicationCommand.getAppVersionCode(context, context.getPackageName()));
        // http.agent must be set, because new StringBuilder(String) throws on null.
        String defaultUserAgent = System.getProperty("http.agent");

        // For example, version "1.0", build 7 and Knox level 5 give "<http.agent>
        // BrariFen/1.0;Build/7;SAFE/KNOX_API_LEVEL_5". The Fort flavor uses " BrariFenFort/" instead.
        StringBuilder contactMdmStringBuilder = new StringBuilder(defaultUserAgent)
                .append(fortFlavorUserAgentKeyword)
                .append(appVersion)
                .append(";Build/").append(containerVersion)
                .append(";SAFE/").append(samsungSpecificInfo);

        return contactMdmStringBuilder.toString();
    }

    public enum ContentType {
        JSON("application/json"),
        PLAIN_TEXT("text/plain"),
        PRO_MDM_CHECKIN("application/x-brarifen-checkin");

        private final String _headerValue;

        ContentType(String contentType) {
            _headerValue = contentType;
        }

        public String getHttpHeaderValue() {
            return _headerValue;
        }
    }
}
