// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.datetime;

/**
 * Date, time and time-zone settings.
 */
public class DateTimePolicy {

    private static final String NO_LICENCE = "DateTimePolicy requires an active Knox licence";

    public void setAutomaticTime(boolean enable) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setDateTimeChangeEnabled(boolean enable) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setTimeZone(String timeZoneId) {
        throw new SecurityException(NO_LICENCE);
    }
}
