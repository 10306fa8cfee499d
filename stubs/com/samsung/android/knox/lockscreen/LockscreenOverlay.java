// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.lockscreen;

/**
 * Lock-screen text and wallpaper.
 */
public class LockscreenOverlay {

    private static final String NO_LICENCE = "LockscreenOverlay requires an active Knox licence";

    public void changeLockScreenString(String text) {
        throw new SecurityException(NO_LICENCE);
    }

    public int setWallpaper(String imagePath) {
        throw new SecurityException(NO_LICENCE);
    }

    public void resetWallpaper() {
        throw new SecurityException(NO_LICENCE);
    }
}
