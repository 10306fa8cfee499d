package com.brarifen.fort.communication.responses;

import com.brarifen.fort.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Server answer to a certificate signing request: the signed certificate (Base64 DER, PEM markers
 * allowed) and the Base64 certificates of its chain.
 */
public class GetCertificateResponse {

    // JSON key names, shared with the server side
    public static final String KEY_CERT = "cert";
    public static final String KEY_USER_CHAIN = "user_chain";

    /**
     * Returned for an answer without a certificate; callers test for it with equals.
     */
    public static final GetCertificateResponse EMPTY = new GetCertificateResponse();

    @SerializedName(KEY_CERT)
    private String _cert = "";

    @SerializedName(KEY_USER_CHAIN)
    private List<String> _userChain = new ArrayList<>();

    private GetCertificateResponse() {
    }

    public String getCert() {
        return _cert;
    }

    public List<String> getUserChain() {
        return _userChain;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GetCertificateResponse that = (GetCertificateResponse) o;
        return Objects.equals(_cert, that._cert) && Objects.equals(_userChain, that._userChain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_cert, _userChain);
    }

    public static class Converters {

        /**
         * Empty or malformed JSON, or JSON without a certificate, gives EMPTY. A missing chain
         * becomes an empty list.
         */
        public static GetCertificateResponse fromJson(String json) {
            GetCertificateResponse response;
            try {
                response = new Gson().fromJson(json, GetCertificateResponse.class);
            } catch (JsonParseException e) {
                Logger.e(GetCertificateResponse.class, "Error parsing certificate response JSON", e);
                return EMPTY;
            }
            if (response == null || response._cert == null || response._cert.isEmpty()) {
                return EMPTY;
            }
            if (response._userChain == null) {
                response._userChain = new ArrayList<>();
            }
            return response;
        }
    }
}
