// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.nfc;

/**
 * NFC state and restrictions.
 */
public class NfcPolicy {

    private static final String NO_LICENCE = "NfcPolicy requires an active Knox licence";

    public boolean isNFCStarted() {
        throw new SecurityException(NO_LICENCE);
    }

    public void startNFC(boolean start) {
        throw new SecurityException(NO_LICENCE);
    }

    public void allowNFCStateChange(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }
}
