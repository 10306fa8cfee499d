// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.restriction;

/**
 * Device feature restrictions (camera, microphone, screen capture, settings, ...).
 */
public class RestrictionPolicy {

    private static final String NO_LICENCE = "RestrictionPolicy requires an active Knox licence";

    /**
     * Each method in this stub throws SecurityException and ignores its argument, unlike the Knox
     * SDK, which applies the restriction once the caller holds the licence permission.
     */
    public void allowAudioRecord(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public void allowVideoRecord(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public void allowDeveloperMode(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public void allowGoogleAccountsAutoSync(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public void allowLockScreenView(int view, boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean allowOTAUpgrade(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public void allowSettingsChanges(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public void allowShareList(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setAllowNonMarketApps(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setCameraState(boolean enable) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setMicrophoneState(boolean enable) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setScreenCapture(boolean enable) {
        throw new SecurityException(NO_LICENCE);
    }
}
