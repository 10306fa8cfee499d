// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.restriction;

/**
 * Roaming rules.
 */
public class RoamingPolicy {

    private static final String NO_LICENCE = "RoamingPolicy requires an active Knox licence";

    public void setRoamingData(boolean enable) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setRoamingVoiceCalls(boolean enable) {
        throw new SecurityException(NO_LICENCE);
    }
}
