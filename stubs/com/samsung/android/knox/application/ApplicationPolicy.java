// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.application;

import android.content.ComponentName;
import android.os.Bundle;

import com.samsung.android.knox.AppIdentity;

import java.util.List;

/**
 * Application management (install, block, allow, shortcuts, runtime permissions).
 */
public class ApplicationPolicy {

    /**
     * Each method below throws SecurityException with this message, whatever its arguments, so the
     * stub never installs, blocks or reads anything. The Knox SDK throws SecurityException only
     * when the caller lacks the needed licence or permission; otherwise it carries out the call.
     */
    private static final String NO_LICENCE = "ApplicationPolicy requires an active Knox licence";

    public void addAppPackageNameToBlackList(String packageName) {
        throw new SecurityException(NO_LICENCE);
    }

    public void addAppPackageNameToWhiteList(String packageName, boolean defaultBlackList) {
        throw new SecurityException(NO_LICENCE);
    }

    public void removeAppPackageNameFromBlackList(String packageName) {
        throw new SecurityException(NO_LICENCE);
    }

    public void removeAppPackageNameFromWhiteList(String packageName) {
        throw new SecurityException(NO_LICENCE);
    }

    public void clearAppPackageNameFromList() {
        throw new SecurityException(NO_LICENCE);
    }

    public void addHomeShortcut(String packageName, String homePackageName) {
        throw new SecurityException(NO_LICENCE);
    }

    public void deleteHomeShortcut(String packageName, String homePackageName) {
        throw new SecurityException(NO_LICENCE);
    }

    public void addPackagesToClearDataBlackList(List<String> packageNames) {
        throw new SecurityException(NO_LICENCE);
    }

    public void addPackagesToForceStopBlackList(List<String> packageNames) {
        throw new SecurityException(NO_LICENCE);
    }

    public void addPackagesToNotificationBlackList(List<String> packageNames) {
        throw new SecurityException(NO_LICENCE);
    }

    public void addPackagesToPreventStartBlackList(List<String> packageNames) {
        throw new SecurityException(NO_LICENCE);
    }

    public void removePackagesFromPreventStartBlackList(List<String> packageNames) {
        throw new SecurityException(NO_LICENCE);
    }

    public void applyRuntimePermissions(AppIdentity appIdentity, List<String> permissions, int permState) {
        throw new SecurityException(NO_LICENCE);
    }

    public void disableAndroidMarket() {
        throw new SecurityException(NO_LICENCE);
    }

    public void enableAndroidMarket() {
        throw new SecurityException(NO_LICENCE);
    }

    public String getApplicationName(String packageName) {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean getApplicationStateEnabled(String packageName) {
        throw new SecurityException(NO_LICENCE);
    }

    public long getApplicationTotalSize(String packageName) {
        throw new SecurityException(NO_LICENCE);
    }

    public String getApplicationVersion(String packageName) {
        throw new SecurityException(NO_LICENCE);
    }

    public String[] getInstalledApplicationsIDList() {
        throw new SecurityException(NO_LICENCE);
    }

    public void installApplication(String apkFilePath, boolean installOnSDCard) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setApplicationRestrictions(ComponentName admin, String packageName, Bundle settings) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setApplicationUninstallationDisabled(String packageName) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setDisableApplication(String packageName) {
        throw new SecurityException(NO_LICENCE);
    }

    public void setEnableApplication(String packageName) {
        throw new SecurityException(NO_LICENCE);
    }

    public void startApp(String packageName, String className) {
        throw new SecurityException(NO_LICENCE);
    }
}
