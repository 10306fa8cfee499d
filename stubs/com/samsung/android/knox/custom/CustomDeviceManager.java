// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
package com.samsung.android.knox.custom;

/**
 * Entry point of the Knox Customization APIs.
 */
public class CustomDeviceManager {

    private static final CustomDeviceManager INSTANCE = new CustomDeviceManager();

    private CustomDeviceManager() {
    }

    public static CustomDeviceManager getInstance() {
        return INSTANCE;
    }

    public SystemManager getSystemManager() {
        return new SystemManager();
    }
}
