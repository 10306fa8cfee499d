// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.custom;

/**
 * Knox Customization system settings.
 */
public class SystemManager {

    private static final String NO_LICENCE = "SystemManager requires an active Knox licence";

    public String getMacAddress() {
        throw new SecurityException(NO_LICENCE);
    }

    public void setToastEnabledState(boolean enabled) {
        throw new SecurityException(NO_LICENCE);
    }

    public int getVibrationIntensity(int type) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setVibrationIntensity(int type, int level) {
        throw new SecurityException(NO_LICENCE);
    }
}
