// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.location;

/**
 * Location provider rules.
 */
public class LocationPolicy {

    public void setGPSStateChangeAllowed(boolean allow) {
        throw new SecurityException("LocationPolicy requires an active Knox licence");
    }
}
