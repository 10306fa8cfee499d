// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.container;

/**
 * Configuration of a Knox container.
 */
public class ContainerConfigurationPolicy {

    public boolean resetContainerPassword() {
        throw new SecurityException("ContainerConfigurationPolicy requires an active Knox licence");
    }
}
