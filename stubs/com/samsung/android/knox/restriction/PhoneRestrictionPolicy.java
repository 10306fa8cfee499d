// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.restriction;

/**
 * Incoming and outgoing call restrictions.
 */
public class PhoneRestrictionPolicy {

    private static final String NO_LICENCE = "PhoneRestrictionPolicy requires an active Knox licence";

    public void addIncomingCallRestriction(String pattern) {
        throw new SecurityException(NO_LICENCE);
    }

    public void addOutgoingCallRestriction(String pattern) {
        throw new SecurityException(NO_LICENCE);
    }

    public void removeIncomingCallRestriction() {
        throw new SecurityException(NO_LICENCE);
    }

    public void removeOutgoingCallRestriction() {
        throw new SecurityException(NO_LICENCE);
    }
}
