/*
 * Describes an error reported back for a command: a numeric code, a domain string, a localized
 * message and an optional US English message. Ready-made shared instances cover common failures,
 * two factories build code-100 errors for a given domain, and convertToKeyMap flattens an error
 * into a string-keyed map.
 */
package com.brarifen.fort.domain.command;

import java.util.HashMap;
import java.util.Map;

public class CommandError {

    /**
     * Not final: the preset errors below read these values once when the class loads, so a later
     * reassignment affects only errors created afterwards.
     */
    public static String DOMAIN_KNOX = "Knox";
    public static String DOMAIN_SAFE = "SAFE";
    public static String DOMAIN_MCMDM = "MCMDMErrorDomain";
    public static String DOMAIN_GENERAL = "General";

    public static String DOMAIN_APN = "APN";
    public static String DOMAIN_CERTIFICATE = "Certificate";
    public static String DOMAIN_EMAIL = "Email";
    public static String DOMAIN_RESTRICTIONS = "Restrictions";
    public static String DOMAIN_VPN = "VPN";
    public static String DOMAIN_WIFI = "Wifi";

    public static int GENERAL_ERROR = 100;
    public static int NOT_IMPLEMENTED = 501;

    /**
     * Each preset is a single shared object with public setters, so a setter call on it changes
     * what every other holder sees; every preset leaves the US English text null.
     */
    public static CommandError ERROR_SAFE_NOT_PRESENT = new CommandError(
            GENERAL_ERROR,
            DOMAIN_SAFE,
            "Samsung SAFE API not present on device",
            null
    );

    public static CommandError ERROR_KNOX_NOT_PRESENT = new CommandError(
            GENERAL_ERROR,
            DOMAIN_KNOX,
            "Samsung KNOX Container is not present on the device",
            null
    );

    public static CommandError COMMAND_NOT_IMPLEMENTED = new CommandError(
            NOT_IMPLEMENTED,
            DOMAIN_GENERAL,
            "Command not implemented",
            null
    );

    public static CommandError ONLY_ONE_PROFILE_ALLOWED = new CommandError(
            GENERAL_ERROR,
            DOMAIN_GENERAL,
            "Only one profile can be applied at a time",
            null);

    public static CommandError createGeneralError(String domain, String message) {
        return new CommandError(GENERAL_ERROR, domain, message, null);
    }

    /**
     * Builds exactly what createGeneralError builds: code GENERAL_ERROR (100), the given domain
     * and message, and no US English text.
     */
    public static CommandError createSafeApiError(String domain, String message) {
        return new CommandError(GENERAL_ERROR, domain, message, null);
    }

    private int errorCode;
    private String errorDomain;
    private String localDescription;
    private String usDescription;

    private CommandError(int errorCode, String errorDomain, String localDescription, String usDescription) {
        this.errorCode = errorCode;
        this.errorDomain = errorDomain;
        this.localDescription = localDescription;
        this.usDescription = usDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDomain() {
        return errorDomain;
    }

    public void setErrorDomain(String errorDomain) {
        this.errorDomain = errorDomain;
    }

    public String getLocalDescription() {
        return localDescription;
    }

    public void setLocalDescription(String localDescription) {
        this.localDescription = localDescription;
    }

    public String getUSDescription() {
        return usDescription;
    }

    public void setUSDescription(String usDescription) {
        this.usDescription = usDescription;
    }

    /**
     * Always writes the first three keys, even when a value is null, but adds USEnglishDescription
     * only when it is set. Example: COMMAND_NOT_IMPLEMENTED yields ErrorCode 501, ErrorDomain
     * "General" and LocalizedDescription "Command not implemented", with no fourth key.
     */
    public Map<String, Object> convertToKeyMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ErrorCode", errorCode);
        map.put("ErrorDomain", errorDomain);
        map.put("LocalizedDescription", localDescription);
        if (usDescription != null) {
            map.put("USEnglishDescription", usDescription);
        }
        return map;
    }
}
