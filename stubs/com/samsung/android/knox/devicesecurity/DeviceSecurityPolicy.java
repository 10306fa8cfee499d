// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.devicesecurity;

import android.content.ComponentName;

/**
 * Storage encryption rules.
 */
public class DeviceSecurityPolicy {

    private static final String NO_LICENCE = "DeviceSecurityPolicy requires an active Knox licence";

    public boolean getRequireStorageCardEncryption(ComponentName admin) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setRequireStorageCardEncryption(ComponentName admin, boolean require) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setExternalStorageEncryption(boolean encrypt) {
        throw new SecurityException(NO_LICENCE);
    }
}
