// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.deviceinventory;

/**
 * Device hardware and software information.
 */
public class DeviceInventory {

    public String getSerialNumber() {
        throw new SecurityException("DeviceInventory requires an active Knox licence");
    }
}
