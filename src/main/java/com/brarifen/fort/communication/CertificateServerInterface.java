/*
 * Sends a device's certificate signing request to a caller-given URL as a JSON POST. The request
 * text and device id go into an object with "csr" and "udid" keys. That object is handed to the
 * shared ServerInterface singleton, which picks the current HTTP client and reports the outcome
 * through the listener.
 */
package com.brarifen.fort.communication;

import android.content.Context;

import com.brarifen.fort.util.Logger;

import eu.alritra.framework.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateServerInterface {
    private static CertificateServerInterface _instance;
    private final ServerInterface _serverInterface;

    private CertificateServerInterface(Context context) {
        _serverInterface = ServerInterface.getInstance(context);
    }

    /**
     * Built once from the application context, so the kept ServerInterface never holds a caller's
     * shorter-lived context.
     */
    public static CertificateServerInterface getInstance(Context context) {
        if (_instance == null) {
            _instance = new CertificateServerInterface(context.getApplicationContext());
        }
        return _instance;
    }

    public void sendCertSigningRequest(String certSigningRequest, String udid, String certSignUrl, HttpClient.StringResponseListener listener) {
        JSONObject json = createCertificateSignRequestJson(certSigningRequest, udid);
        _serverInterface.executePostRequest(json.toString(), certSignUrl, ServerInterface.ContentType.JSON, listener);
    }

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
}
