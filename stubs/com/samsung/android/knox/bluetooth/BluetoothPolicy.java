// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.bluetooth;

/**
 * Bluetooth restrictions.
 */
public class BluetoothPolicy {

    public void setPairingState(boolean enable) {
        throw new SecurityException("BluetoothPolicy requires an active Knox licence");
    }
}
