/*
 * Maps integer licence result codes to named constants and back, from ACTIVATED (0) and
 * NOT_AVAILABLE (-1) to error codes between 101 and 703. Constants are created in the static block
 * and gathered into a list that fromCode searches; a match there depends on the code alone, since
 * equals and hashCode ignore the description. A code with no matching constant produces a warning
 * log entry and a fresh instance with a generated description.
 */
package com.brarifen.fort.domain;

import com.brarifen.fort.util.Logger;

import java.util.Arrays;
import java.util.List;

public class LicenceStatus {

    public static final LicenceStatus NOT_AVAILABLE;
    public static final LicenceStatus ACTIVATED;
    public static final LicenceStatus ERROR_NULL_PARAMS;
    public static final LicenceStatus ERROR_UNKNOWN;
    public static final LicenceStatus ERROR_INVALID_LICENSE;
    public static final LicenceStatus ERROR_NO_MORE_REGISTRATION;
    public static final LicenceStatus ERROR_LICENSE_TERMINATED;
    public static final LicenceStatus ERROR_INTERNAL;
    public static final LicenceStatus ERROR_INTERNAL_SERVER;
    public static final LicenceStatus ERROR_NETWORK_DISCONNECTED;
    public static final LicenceStatus ERROR_NETWORK_GENERAL;
    public static final LicenceStatus ERROR_USER_DISAGREES_LICENSE_AGREEMENT;
    public static final LicenceStatus ERROR_LICENSE_DEACTIVATED;
    public static final LicenceStatus ERROR_LICENSE_EXPIRED;
    public static final LicenceStatus ERROR_LICENSE_QUANTITY_EXHAUSTED;
    public static final LicenceStatus ERROR_LICENSE_ACTIVATION_NOT_FOUND;

    static {
        NOT_AVAILABLE = new LicenceStatus(-1, "NotAvailable");
        ACTIVATED = new LicenceStatus(0, "ACTIVATED");
        ERROR_NULL_PARAMS = new LicenceStatus(101, "ERROR_NULL_PARAMS");
        ERROR_UNKNOWN = new LicenceStatus(102, "ERROR_UNKNOWN");
        ERROR_INVALID_LICENSE = new LicenceStatus(201, "ERROR_INVALID_LICENSE");
        ERROR_NO_MORE_REGISTRATION = new LicenceStatus(202, "ERROR_NO_MORE_REGISTRATION");
        ERROR_LICENSE_TERMINATED = new LicenceStatus(203, "ERROR_LICENSE_TERMINATED");
        ERROR_INTERNAL = new LicenceStatus(301, "ERROR_INTERNAL");
        ERROR_INTERNAL_SERVER = new LicenceStatus(401, "ERROR_INTERNAL_SERVER");
        ERROR_NETWORK_DISCONNECTED = new LicenceStatus(501, "ERROR_NETWORK_DISCONNECTED");
        ERROR_NETWORK_GENERAL = new LicenceStatus(502, "ERROR_NETWORK_GENERAL");
        ERROR_USER_DISAGREES_LICENSE_AGREEMENT = new LicenceStatus(601, "ERROR_USER_DISAGREES_LICENSE_AGREEMENT");
        ERROR_LICENSE_DEACTIVATED = new LicenceStatus(700, "ERROR_LICENSE_DEACTIVATED");
        ERROR_LICENSE_EXPIRED = new LicenceStatus(701, "ERROR_LICENSE_EXPIRED");
        ERROR_LICENSE_QUANTITY_EXHAUSTED = new LicenceStatus(702, "ERROR_LICENSE_QUANTITY_EXHAUSTED");
        ERROR_LICENSE_ACTIVATION_NOT_FOUND = new LicenceStatus(703, "ERROR_LICENSE_ACTIVATION_NOT_FOUND");
    }

    /**
     * Built after the static block because static initializers run in textual order. Its order
     * differs from the declarations, which does not change results: every code is distinct, so
     * indexOf finds the same single match wherever a constant sits. A constant left out of this
     * list would make fromCode treat its code as unknown.
     */
    private static List<LicenceStatus> statuses = Arrays.asList(

            NOT_AVAILABLE,
            ACTIVATED,
            ERROR_NULL_PARAMS,
            ERROR_UNKNOWN,
            ERROR_INVALID_LICENSE,
            ERROR_LICENSE_TERMINATED,
            ERROR_INTERNAL,
            ERROR_INTERNAL_SERVER,
            ERROR_NETWORK_DISCONNECTED,
            ERROR_NETWORK_GENERAL,
            ERROR_USER_DISAGREES_LICENSE_AGREEMENT,
            ERROR_LICENSE_DEACTIVATED,
            ERROR_LICENSE_EXPIRED,
            ERROR_LICENSE_QUANTITY_EXHAUSTED,
            ERROR_NO_MORE_REGISTRATION,
            ERROR_LICENSE_ACTIVATION_NOT_FOUND
    );

    public static LicenceStatus fromCode(int code) {
        // Example: fromCode(0) finds ACTIVATED and returns that shared constant, so == against
        // ACTIVATED holds; fromCode(704) matches nothing and returns this probe,
        // "STATUS_RESULT_CODE - 704", which equals no constant. Unknown codes yield a new object
        // on each call, though two of them with the same code are equal.
        LicenceStatus result = new LicenceStatus(code, "STATUS_RESULT_CODE - " + code);

        int index = statuses.indexOf(result);
        if (index != -1) {
            result = statuses.get(index);
        } else {
            Logger.w("LicenceStatus", "Unknown licence status - table update needed. Code:" + code);
        }

        return result;
    }

    private int code;
    private String description;

    private LicenceStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + code;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Comparing exact classes rather than using instanceof means an object of any other class
        // is never equal, even with the same code.
        if (getClass() != obj.getClass()) {
            return false;
        }

        LicenceStatus other = (LicenceStatus) obj;
        if (code != other.code) {
            return false;
        }

        return true;
    }
}
