// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.net.wifi;

import java.util.List;

/**
 * Wi-Fi profiles and restrictions.
 */
public class WifiPolicy {

    private static final String NO_LICENCE = "WifiPolicy requires an active Knox licence";

    public boolean setWifiProfile(WifiAdminProfile profile) {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean getAllowUserPolicyChanges() {
        throw new SecurityException(NO_LICENCE);
    }

    public void setAllowUserPolicyChanges(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setAllowUserProfiles(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setWifiStateChangeAllowed(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public void activateWifiSsidRestriction(boolean activate) {
        throw new SecurityException(NO_LICENCE);
    }

    public void addWifiSsidsToWhiteList(List<String> ssids, boolean defaultBlackList) {
        throw new SecurityException(NO_LICENCE);
    }

    public void clearWifiSsidsFromList() {
        throw new SecurityException(NO_LICENCE);
    }
}
