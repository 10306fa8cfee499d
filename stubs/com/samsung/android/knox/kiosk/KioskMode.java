// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.kiosk;

import java.util.List;

/**
 * Kiosk mode and the hardware keys and screens it blocks.
 */
public class KioskMode {

    private static final String NO_LICENCE = "KioskMode requires an active Knox licence";

    public void enableKioskMode(KioskSetting setting) {
        throw new SecurityException(NO_LICENCE);
    }

    public void disableKioskMode(KioskSetting setting) {
        throw new SecurityException(NO_LICENCE);
    }

    public void allowEdgeScreen(int edgeFunctions, boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public void allowHardwareKeys(List<Integer> hwKeyIds, boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public void allowTaskManager(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }
}
