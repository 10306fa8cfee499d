// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.container;

import android.content.ComponentName;

/**
 * DevicePolicyManager-style password rules of a Knox container.
 */
public class BasePasswordPolicy {

    private static final String NO_LICENCE = "BasePasswordPolicy requires an active Knox licence";

    /**
     * In this stub every getter and setter throws SecurityException whatever its arguments, so no
     * value is ever read or stored; the Knox SDK throws it only when the caller lacks the licence
     * permission.
     */
    public int getMaximumFailedPasswordsForWipe(ComponentName admin) {
        throw new SecurityException(NO_LICENCE);
    }

    public long getMaximumTimeToLock(ComponentName admin) {
        throw new SecurityException(NO_LICENCE);
    }

    public long getPasswordExpirationTimeout(ComponentName admin) {
        throw new SecurityException(NO_LICENCE);
    }

    public int getPasswordHistoryLength(ComponentName admin) {
        throw new SecurityException(NO_LICENCE);
    }

    public int getPasswordMinimumLength(ComponentName admin) {
        throw new SecurityException(NO_LICENCE);
    }

    public int getPasswordMinimumSymbols(ComponentName admin) {
        throw new SecurityException(NO_LICENCE);
    }

    public int getPasswordQuality(ComponentName admin) {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean isActivePasswordSufficient() {
        throw new SecurityException(NO_LICENCE);
    }

    public void setMaximumFailedPasswordsForWipe(ComponentName admin, int num) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setMaximumTimeToLock(ComponentName admin, long timeMs) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setPasswordExpirationTimeout(ComponentName admin, long timeout) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setPasswordHistoryLength(ComponentName admin, int length) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setPasswordMinimumLength(ComponentName admin, int length) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setPasswordMinimumSymbols(ComponentName admin, int length) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setPasswordQuality(ComponentName admin, int quality) {
        throw new SecurityException(NO_LICENCE);
    }
}
