// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.net.apn;

/**
 * Access point name management.
 */
public class ApnSettingsPolicy {

    private static final String NO_LICENCE = "ApnSettingsPolicy requires an active Knox licence";

    public long createApnSettings(ApnSettings apnSettings) {
        throw new SecurityException(NO_LICENCE);
    }

    public void deleteApn(long apnId) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setPreferredApn(long apnId) {
        throw new SecurityException(NO_LICENCE);
    }
}
