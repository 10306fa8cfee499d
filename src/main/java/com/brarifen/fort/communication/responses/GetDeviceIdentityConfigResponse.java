package com.brarifen.fort.communication.responses;

import com.brarifen.fort.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

/**
 * Server description of the device identity key and certificate signing request: key algorithm,
 * common and alternative name, challenge password, and the EMM token. It is read from the same
 * enrollment JSON as InitialEnrollResponse.
 */
public class GetDeviceIdentityConfigResponse {

    // JSON key names, shared with the server side
    public static final String KEY_KEY_TYPE = "key_type";
    public static final String KEY_COMMON_NAME = "common_name";
    public static final String KEY_ALTERNATIVE_NAME = "alternative_name";
    public static final String KEY_CHALLENGE = "challenge";
    public static final String KEY_EMM_TOKEN = "emm_token";

    @SerializedName(KEY_KEY_TYPE)
    private String _keyType;

    @SerializedName(KEY_COMMON_NAME)
    private String _commonName;

    @SerializedName(KEY_ALTERNATIVE_NAME)
    private String _alternativeName;

    @SerializedName(KEY_CHALLENGE)
    private String _challenge;

    @SerializedName(KEY_EMM_TOKEN)
    private String _emmToken;

    private GetDeviceIdentityConfigResponse() {
    }

    public String getKeyType() {
        return _keyType;
    }

    public String getCommonName() {
        return _commonName;
    }

    public String getAlternativeName() {
        return _alternativeName;
    }

    public String getChallenge() {
        return _challenge;
    }

    public String getEMMToken() {
        return _emmToken;
    }

    public static class Converters {

        /**
         * Never throws: the caller runs it on a plain thread. Empty or malformed JSON gives a
         * response whose values are all null, so the key pair generation fails and the caller
         * reports its enrollment error.
         */
        public static GetDeviceIdentityConfigResponse fromJson(String json) {
            GetDeviceIdentityConfigResponse response = null;
            try {
                response = new Gson().fromJson(json, GetDeviceIdentityConfigResponse.class);
            } catch (JsonParseException e) {
                Logger.e(GetDeviceIdentityConfigResponse.class, "Error parsing device identity config JSON", e);
            }
            return response != null ? response : new GetDeviceIdentityConfigResponse();
        }
    }
}
