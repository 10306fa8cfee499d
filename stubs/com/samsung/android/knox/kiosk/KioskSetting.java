// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
package com.samsung.android.knox.kiosk;

/**
 * Which system UI elements stay available in kiosk mode.
 */
public class KioskSetting {

    public boolean airCommand;
    public boolean airView;
    public boolean clearAllNotifications;
    public boolean homeKey;
    public boolean multiWindow;
    public boolean navigationBar;
    public boolean settingsChanges;
    public boolean smartClip;
    public boolean statusBar;
    public boolean statusBarExpansion;
    public boolean systemBar;
    public boolean taskManager;
}
