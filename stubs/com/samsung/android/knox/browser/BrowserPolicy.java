// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.browser;

import android.net.Uri;

/**
 * Browser settings and bookmarks (inside a Knox container).
 */
public class BrowserPolicy {

    private static final String NO_LICENCE = "BrowserPolicy requires an active Knox licence";

    public boolean addWebBookmarkByteBuffer(Uri url, String title, byte[] favicon) {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean deleteWebBookmark(Uri url, String title) {
        throw new SecurityException(NO_LICENCE);
    }
}
