// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.multiuser;

/**
 * Multi-user rules.
 */
public class MultiUserManager {

    private static final String NO_LICENCE = "MultiUserManager requires an active Knox licence";

    public void allowMultipleUsers(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public void allowUserCreation(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }
}
