package com.brarifen.fort.communication.responses;

import com.brarifen.fort.domain.helpers.EnrollmentInfo;
import com.brarifen.fort.util.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Answer of the auto configuration server: the enrollments the user can choose from. Each entry
 * is read by EnrollmentInfo.Converters (keys "title", "desc", "enroll_url"). The device identity
 * and certificate server URLs serve legacy enrollment's CSR before the choice (EnrollInitialScreen).
 */
public class GetEnrollmentsResponse {

    // JSON key names, shared with the server side
    public static final String KEY_ENROLLMENTS = "enrollments";
    public static final String KEY_DEVICE_IDENTITY_URL = "device_identity_url";
    public static final String KEY_CERTIFICATE_SERVER_URL = "certificate_server_url";

    /**
     * Returned when there is no enrollment to choose; callers test for it with equals.
     */
    public static final GetEnrollmentsResponse EMPTY = new GetEnrollmentsResponse();

    @SerializedName(KEY_ENROLLMENTS)
    private List<EnrollmentInfo> _enrollmentList = new ArrayList<>();

    @SerializedName(KEY_DEVICE_IDENTITY_URL)
    private String _deviceIdentityUrl;

    @SerializedName(KEY_CERTIFICATE_SERVER_URL)
    private String _certificateServerUrl;

    private GetEnrollmentsResponse() {
    }

    public List<EnrollmentInfo> getEnrollmentList() {
        return _enrollmentList;
    }

    public String getDeviceIdentityUrl() {
        return _deviceIdentityUrl;
    }

    public String getCertificateServerUrl() {
        return _certificateServerUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GetEnrollmentsResponse that = (GetEnrollmentsResponse) o;
        return Objects.equals(_enrollmentList, that._enrollmentList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_enrollmentList);
    }

    public static class Converters {

        /**
         * Empty or malformed JSON gives EMPTY, and so does a list in which no entry has all three
         * keys; incomplete entries are left out.
         */
        public static GetEnrollmentsResponse fromJson(String json) {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(EnrollmentInfo.class, new EnrollmentInfoDeserializer())
                    .create();
            GetEnrollmentsResponse response;
            try {
                response = gson.fromJson(json, GetEnrollmentsResponse.class);
            } catch (JsonParseException e) {
                Logger.e(GetEnrollmentsResponse.class, "Error parsing enrollments JSON", e);
                return EMPTY;
            }
            if (response == null || response._enrollmentList == null) {
                return EMPTY;
            }

            List<EnrollmentInfo> enrollments = new ArrayList<>();
            for (EnrollmentInfo enrollmentInfo : response._enrollmentList) {
                if (enrollmentInfo != null && enrollmentInfo != EnrollmentInfo.EMPTY) {
                    enrollments.add(enrollmentInfo);
                }
            }
            if (enrollments.isEmpty()) {
                return EMPTY;
            }
            response._enrollmentList = enrollments;
            return response;
        }
    }

    private static class EnrollmentInfoDeserializer implements JsonDeserializer<EnrollmentInfo> {
        @Override
        public EnrollmentInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return EnrollmentInfo.Converters.fromJson(json.toString());
        }
    }
}
