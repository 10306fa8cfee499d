// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.container;

/**
 * Remote content provider (data sharing) rules between a Knox container and the owner space.
 */
public class RCPPolicy {

    private static final String NO_LICENCE = "RCPPolicy requires an active Knox licence";

    public void allowMoveFilesToContainer(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public void allowMoveFilesToOwner(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }
}
