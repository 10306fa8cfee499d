// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.devicesecurity;

/**
 * Knox password rules beyond the DevicePolicyManager ones.
 */
public class PasswordPolicy {

    private static final String NO_LICENCE = "PasswordPolicy requires an active Knox licence";

    public void enforcePwdChange() {
        throw new SecurityException(NO_LICENCE);
    }
}
