package com.brarifen.fort.communication.responses;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

/**
 * First answer of the enrollment server (the JSON of the "/enroll/" request): the URL the
 * certificate signing request goes to next and the server's root CA certificate (Base64 DER).
 */
public class InitialEnrollResponse {

    // JSON key names, shared with the server side
    public static final String KEY_NEXT_URL = "next_url";
    public static final String KEY_CERTIFICATE = "certificate";

    @SerializedName(KEY_NEXT_URL)
    private String _urlForNextRequest;

    @SerializedName(KEY_CERTIFICATE)
    private String _certificateBase64String;

    private InitialEnrollResponse() {
    }

    public String getUrlForNextRequest() {
        return _urlForNextRequest;
    }

    public String getCertificateBase64String() {
        return _certificateBase64String;
    }

    public static class Converters {

        /**
         * Throws JsonParseException when the text is empty, is not a JSON object or lacks one of
         * the two values: the caller treats any exception as a failed enrollment and resets it.
         */
        public static InitialEnrollResponse fromJson(String json) {
            InitialEnrollResponse response = new Gson().fromJson(json, InitialEnrollResponse.class);
            if (response == null || response._urlForNextRequest == null || response._certificateBase64String == null) {
                throw new JsonParseException("Initial enroll response is empty or incomplete");
            }
            return response;
        }
    }
}
