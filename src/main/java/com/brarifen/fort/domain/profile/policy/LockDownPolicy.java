/*
 * Applies or removes a kiosk lock for the app named by the "Identifier" entry of the payload's
 * "App" dictionary. Each entry point first picks a path. The Samsung Knox kiosk path is used when
 * the Knox classes load, the app is not profile owner and the Knox API level is below 34.
 * Otherwise the Android lock task path runs, which needs device or profile owner. Both paths share
 * the kiosk identifier set and the kiosk-active flag kept in the AppManager app config. The lock
 * task package list is rebuilt from that set plus this app's package and the task-lock whitelist,
 * and each path reports through finishedSuccess or finishedError.
 */
package com.brarifen.fort.domain.profile.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.brarifen.fort.activities.KioskActivity;
import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.kiosk.KioskSetting;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Kiosk (lock down) policy. Uses Samsung Knox kiosk mode on older Knox devices
 * and Android Enterprise lock task mode otherwise.
 */
public class LockDownPolicy extends AbstractPolicy {

    /**
     * Special identifier that names no app: applying it clears every saved kiosk id and turns
     * kiosk off, instead of adding an app.
     */
    public static final String KIOSK_UNLOCK = "kiosk.unlock";

    /**
     * Payload type that Tools compares case-insensitively.
     */
    public static final String TYPE_LOCKDOWN_POLICY = "com.apple.app.lock";

    public static final LockDownPolicy EMPTY = new LockDownPolicy(new HashMap<String, Object>());

    /**
     * Set at the start of applyPolicy and undoPolicyAndRevertDeviceToDefaults; the private helpers
     * read it, so they only work after one of those entry points has run.
     */
    private Context _context;

    public LockDownPolicy(Map<String, Object> propertyMap) {
        super(propertyMap);
    }

    /**
     * Uses the same test as applyPolicy to choose between the Knox and lock task paths. Any
     * exception, for example from a missing App dictionary, is logged and reported as a general
     * error.
     */
    @Override
    public void undoPolicyAndRevertDeviceToDefaults(Context context) {
        Logger.d(this, "undoPolicyAndRevertDeviceToDefaults()");
        _context = context;
        try {
            String packageName = (String) getAppDict().get("Identifier");
            int apiLevel = EnterpriseDeviceManager.getAPILevel();
            // Example: a device owner on Knox API level 34 fails the last test and takes the lock
            // task branch.
            if (DataUtil.isEDMClassPresent(getClass().getClassLoader()) && !DataUtil.isProfileOwner(context) && apiLevel < 34) {
                if (packageName.equals(KIOSK_UNLOCK)) {
                    // In the Knox path, applying KIOSK_UNLOCK already removed every kiosk app, so
                    // undoing it has nothing to restore.
                    finishedSuccess(getIdentifier());

                } else {
                    // undoSamsungKioskMode reports success or error itself.
                    undoSamsungKioskMode(packageName);
                }
            } else {
                // Lock task packages and the status bar can only be changed by a device or profile
                // owner.
                if (!DataUtil.isDeviceOwner(context) && !DataUtil.isProfileOwner(context)) {
                    finishedError(getIdentifier(), CommandError.ERROR_SAFE_NOT_PRESENT);
                    return;
                }
                ComponentName componentName = new ComponentName(context, BrariFenDeviceAdminReceiver.class);
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                        .getSystemService(Context.DEVICE_POLICY_SERVICE);
                // Removes this package from the saved set and rebuilds the lock task list from
                // what remains.
                undoAeKioskMode(context, devicePolicyManager, componentName, packageName);
                finishedSuccess(getIdentifier());
            }
        } catch (Exception e) {
            Logger.e(this, "Failed to remove LockDown policy. Cause:" + e.getMessage(), e);
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_GENERAL, e.getMessage()));
        }
    }

    /**
     * Mirrors the undo branch selection; on the Knox path the helper methods report completion, on
     * the lock task path it is reported here after the helpers return.
     */
    @Override
    public void applyPolicy(Context context) {
        _context = context;
        Logger.d(this, "applyPolicy()");
        try {
            String packageName = (String) getAppDict().get("Identifier");
            int apiLevel = EnterpriseDeviceManager.getAPILevel();
            if (DataUtil.isEDMClassPresent(getClass().getClassLoader()) && !DataUtil.isProfileOwner(context) && apiLevel < 34) {
                EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(_context);
                // Knox unlock turns kiosk mode off and wipes all saved ids at once, however many
                // apps were locked.
                if (packageName.equals(KIOSK_UNLOCK)) {
                    disableKioskMode(enterpriseDeviceManager);
                    saveEmptyKioskIdsList(context);
                    finishedSuccess(getIdentifier());
                } else {
                    // Reports its own result, including an error when the app is not installed.
                    applySamsungKioskMode(packageName, enterpriseDeviceManager);
                }
            } else {
                if (!DataUtil.isDeviceOwner(context) && !DataUtil.isProfileOwner(context)) {
                    finishedError(getIdentifier(), CommandError.ERROR_SAFE_NOT_PRESENT);
                    return;
                }
                ComponentName componentName = new ComponentName(context, BrariFenDeviceAdminReceiver.class);
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                        .getSystemService(Context.DEVICE_POLICY_SERVICE);
                // Saving the empty list first makes undoAeKioskMode see no kiosk ids. It then
                // re-enables the status bar for a device owner, clears the active flag and leaves
                // only this app and the whitelist in lock task.
                if (packageName.equals(KIOSK_UNLOCK)) {
                    saveEmptyKioskIdsList(context);
                    undoAeKioskMode(context, devicePolicyManager, componentName, packageName);
                } else {
                    applyAEKioskMode(devicePolicyManager, componentName, packageName);
                }
                finishedSuccess(getIdentifier());
            }
        } catch (Exception e) {
            Logger.e(this, "Adding WebClip policy failed. Cause: " + e.getMessage(), e);
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_GENERAL, e.getMessage()));
        }
    }

    @Override
    public InstallationMode getInstallMode() {
        Logger.d(this, "getInstallMode()");
        return InstallationMode.SINGLE_INDEPENDENT;
    }

    /**
     * AE
     */
    private void applyAEKioskMode(DevicePolicyManager devicePolicyManager,
                                  ComponentName componentName,
                                  String packageName) {
        // The active flag is set before the identifier set and the DevicePolicyManager are
        // touched.
        AppManager appManager = AppManager.getInstance(_context);
        appManager.getAppConfig().setIsKioskActive(true);

        Set<String> kioskIds = appManager.getAppConfig().getKioskIdentifiers();
        // A TreeSet copy, so re-adding an id that is already saved leaves the set unchanged and
        // reapplying the same app is harmless.
        Set<String> newKioskIds = new TreeSet<>(kioskIds);
        newKioskIds.add(packageName);
        // Runtime permissions are granted again to every kiosk app, not only the new one.
        for (String packageRuntime : newKioskIds) {
            applyRuntimePermissions(_context, packageRuntime, devicePolicyManager, componentName);
        }

        // Saved before this app and the whitelist are added, so the stored set holds kiosk apps
        // only.
        appManager.getAppConfig().saveKioskIdentifiers(newKioskIds);

        // Only undoAeKioskMode re-enables it, and only once the kiosk set becomes empty.
        devicePolicyManager.setStatusBarDisabled(componentName, true);

        // Own package and whitelisted packages are also allowed in lock task mode.
        Set<String> packageSet = appManager.getAppConfig().getTaskLockWhitelist();
        // Example: saved {com.a}, new com.b, whitelist {com.w} gives lock task packages {com.a,
        // com.b, com.w, own package}.
        newKioskIds.add(_context.getPackageName());
        newKioskIds.addAll(packageSet);
        devicePolicyManager.setLockTaskPackages(componentName,
                newKioskIds.toArray(new String[0]));

        // Relaunches KioskActivity in a fresh task after the lock task list has been updated.
        startKioskActivity(_context);
    }

    /**
     * A failure is printed and swallowed, so one package whose permissions cannot be read or
     * granted does not stop the kiosk from being applied.
     */
    private void applyRuntimePermissions(Context context, String packageName, DevicePolicyManager devicePolicyManager, ComponentName componentName) {

        try {
            // grant the runtime permissions the kiosk app requests
            Set<String> runtimePermissions = new HashSet<>(BrariFenDeviceAdminReceiver.getRuntimePermissions(context.getPackageManager(), packageName));
            // With the GRANTED state the permission is granted by the admin and the user cannot
            // revoke it.
            for (String permission : runtimePermissions) {
                devicePolicyManager.setPermissionGrantState(componentName,
                        packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the app is device or profile owner. NEW_TASK is needed to start an
     * activity from a non-activity context, and CLEAR_TASK replaces any existing task.
     */
    private void startKioskActivity(Context context) {
        if (DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)) {
            Intent intent = new Intent(context, KioskActivity.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Saves the set only if the package was in it. The lock task list is still rewritten, and
     * KioskActivity restarted, even when nothing was removed or no kiosk apps remain.
     */
    private void undoAeKioskMode(Context context, DevicePolicyManager devicePolicyManager, ComponentName componentName, String packageName) {
        AppManager appManager = AppManager.getInstance(context);
        Set<String> kioskIds = appManager.getAppConfig().getKioskIdentifiers();
        Set<String> packageSet = appManager.getAppConfig().getTaskLockWhitelist();
        Set<String> newKioskIds = new TreeSet<>(kioskIds);
        if (kioskIds.contains(packageName)) {
            newKioskIds.remove(packageName);
            appManager.getAppConfig().saveKioskIdentifiers(newKioskIds);
        }

        if (newKioskIds.isEmpty()) {
            if (DataUtil.isDeviceOwner(_context)) {
                devicePolicyManager.setStatusBarDisabled(componentName, false);
            }
            appManager.getAppConfig().setIsKioskActive(false);
        }

        // Added after the empty check so this app and whitelisted packages never count as kiosk
        // apps.
        newKioskIds.add(_context.getPackageName());
        newKioskIds.addAll(packageSet);
        devicePolicyManager.setLockTaskPackages(componentName,
                newKioskIds.toArray(new String[0]));

        startKioskActivity(context);
    }

    /**
     * SAMSUNG: KNOX
     */
    private void applySamsungKioskMode(String desiredApplicationId, EnterpriseDeviceManager enterpriseDeviceManager) {
        if(desiredApplicationId != null) {
            ApplicationPolicy applicationPolicy = enterpriseDeviceManager.getApplicationPolicy();
            String[] installedApplicationIds = applicationPolicy.getInstalledApplicationsIDList();
            boolean appExists = false;
            // Linear scan of the installed application ids; the loop does not stop at the first
            // match, but the result is the same.
            for (String installedApplicationId : installedApplicationIds) {
                if (installedApplicationId.equals(desiredApplicationId)) {
                    appExists = true;
                }
            }

            if(!appExists) {
                // Nothing on the device has been changed when this error is reported.
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_GENERAL, "Identifier: " + desiredApplicationId + " doesn't exist!"));
                return;
            }

            try {
                enableKioskMode(enterpriseDeviceManager);
                // Blocks the calling thread for 8000 ms between enabling kiosk mode and editing
                // shortcuts; an InterruptedException lands in the catch and is reported as an
                // error.
                Thread.sleep(8000);

                // Deleting before adding means the shortcut is recreated even when one already
                // exists.
                applicationPolicy.deleteHomeShortcut(desiredApplicationId, null);
                applicationPolicy.addHomeShortcut(desiredApplicationId, null);

                AppManager appManager = AppManager.getInstance(_context);
                appManager.getAppConfig().setIsKioskActive(true);

                Set<String> kioskIds = appManager.getAppConfig().getKioskIdentifiers();
                // Order does not matter here, so a HashSet is used rather than the TreeSet of the
                // lock task path.
                Set<String> newKioskIds = new HashSet<>(kioskIds);
                newKioskIds.add(desiredApplicationId);
                appManager.getAppConfig().saveKioskIdentifiers(newKioskIds);

                finishedSuccess(getIdentifier());
            } catch (Exception e) {
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_GENERAL, e.getMessage()));
            }
        }
    }

    private void undoSamsungKioskMode(String desiredApplicationId) {
        if(desiredApplicationId != null) {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(_context);
            ApplicationPolicy applicationPolicy = enterpriseDeviceManager.getApplicationPolicy();

            try {
                AppManager appManager = AppManager.getInstance(_context);
                Set<String> kioskIds = appManager.getAppConfig().getKioskIdentifiers();
                Set<String> newKioskIds = new HashSet<>(kioskIds);
                // Removal and save happen whether or not the id was saved.
                newKioskIds.remove(desiredApplicationId);
                appManager.getAppConfig().saveKioskIdentifiers(newKioskIds);

                // Only with Knox API level 34 or higher and ownership; this list holds the
                // remaining kiosk ids alone, without this app or the whitelist.
                if (EnterpriseDeviceManager.getAPILevel() >= 34
                        && (DataUtil.isDeviceOwner(_context) || DataUtil.isProfileOwner(_context))) {
                    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) _context
                            .getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName componentName = new ComponentName(_context, BrariFenDeviceAdminReceiver.class);

                    devicePolicyManager.setLockTaskPackages(componentName,
                            newKioskIds.toArray(new String[0]));
                    if (newKioskIds.isEmpty()) {
                        if (DataUtil.isDeviceOwner(_context)) {
                            devicePolicyManager.setStatusBarDisabled(componentName, false);
                        }
                        appManager.getAppConfig().setIsKioskActive(false);
                    }
                    startKioskActivity(_context);
                }

                // When the last kiosk app goes, Knox kiosk mode is switched off entirely.
                // Otherwise only the removed app's home shortcut is deleted.
                if (newKioskIds.isEmpty()) {
                    disableKioskMode(enterpriseDeviceManager);
                    appManager.getAppConfig().setIsKioskActive(false);
                } else {
                    applicationPolicy.deleteHomeShortcut(desiredApplicationId, null);
                }
                finishedSuccess(getIdentifier());
            } catch (Exception e) {
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_GENERAL, e.getMessage()));
            }
        }
    }

    /**
     * Locks the lock screen view for two containers, blocks settings changes, and enables Knox
     * kiosk mode with most features off but statusBar left true. Also blocks the recent-apps key
     * and the edge screen.
     */
    private void enableKioskMode(EnterpriseDeviceManager enterpriseDeviceManager) {
        RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
        restrictionPolicy.allowLockScreenView(1, false);

        int containerId = 2;
        restrictionPolicy.allowLockScreenView(containerId, false);
        restrictionPolicy.allowSettingsChanges(false);

        KioskMode kioskMode = enterpriseDeviceManager.getKioskMode();
        KioskSetting kioskSetting = new KioskSetting();

        kioskSetting.settingsChanges = false;
        kioskSetting.statusBarExpansion = false;
        kioskSetting.homeKey = false;
        kioskSetting.airCommand = false;
        kioskSetting.airView = false;
        kioskSetting.multiWindow = false;
        kioskSetting.smartClip = false;
        kioskSetting.taskManager = false;
        kioskSetting.clearAllNotifications = false;
        kioskSetting.navigationBar = false;
        kioskSetting.statusBar = true;
        kioskSetting.systemBar = false;

        // Recent apps key
        List<Integer> integerList = new ArrayList<>();
        // Only the recent-apps key is passed to allowHardwareKeys.
        integerList.add(KeyEvent.KEYCODE_APP_SWITCH);

        int bits = 31;
        kioskMode.allowHardwareKeys(integerList, false);
        kioskMode.allowEdgeScreen(bits, false);

        kioskMode.enableKioskMode(kioskSetting);
    }

    /**
     * Reverses enableKioskMode with the same containers, keys and edge-screen bits, and also
     * re-allows the task manager. It is public and static so it can run without a policy instance.
     */
    public static void disableKioskMode(EnterpriseDeviceManager enterpriseDeviceManager) {
        RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
        restrictionPolicy.allowLockScreenView(1, true);
        int containerId = 2;
        restrictionPolicy.allowLockScreenView(containerId, true);
        restrictionPolicy.allowSettingsChanges(true);

        KioskMode kioskMode = enterpriseDeviceManager.getKioskMode();
        KioskSetting kioskSetting = new KioskSetting();
        kioskSetting.settingsChanges = true;
        kioskSetting.statusBarExpansion = true;
        kioskSetting.homeKey = true;
        kioskSetting.airCommand = true;
        kioskSetting.airView = true;
        kioskSetting.multiWindow = true;
        kioskSetting.smartClip = true;
        kioskSetting.taskManager = true;
        kioskSetting.clearAllNotifications = true;
        kioskSetting.navigationBar = true;
        kioskSetting.statusBar = true;
        kioskSetting.systemBar = false;

        // Recent apps key
        List<Integer> integerList = new ArrayList<>();
        integerList.add(KeyEvent.KEYCODE_APP_SWITCH);
        int bits = 31;
        kioskMode.allowHardwareKeys(integerList, true);
        kioskMode.allowEdgeScreen(bits, true);
        kioskMode.allowTaskManager(true);

        kioskMode.disableKioskMode(kioskSetting);
    }

    /**
     * Unchecked cast: returns null when "App" is absent and throws ClassCastException when it is
     * not a map; callers catch both through their outer try.
     */
    private Map<String, Object> getAppDict() {
        return (Map<String, Object>) this.propertyMap.get("App");
    }

    /**
     * Static helper methods for this Policy.
     */
    public static class Tools {

        /**
         * True only for a non-null payload type equal to TYPE_LOCKDOWN_POLICY, ignoring case.
         */
        public static boolean isLockDownPolicyMap(Map<String, Object> propertyMap) {
            String payloadType = getPayloadType(propertyMap);
            boolean isLockDownPolicyMap = (payloadType != null && payloadType.equalsIgnoreCase(TYPE_LOCKDOWN_POLICY));
            return isLockDownPolicyMap;
        }

        /**
         * Same check as isLockDownPolicyMap, applied to an already built policy's type.
         */
        public static boolean isLockDownPolicy(Policy policy) {
            String policyType = policy.getType();
            boolean isLockDownPolicy = (policyType != null && policyType.equalsIgnoreCase(TYPE_LOCKDOWN_POLICY));
            return isLockDownPolicy;
        }
    }

    /**
     * Overwrites the saved kiosk ids with an empty set; the kiosk-active flag and device state are
     * left as they are.
     */
    public static void saveEmptyKioskIdsList(Context context) {
        AppManager appManager = AppManager.getInstance(context);
        Set<String> noKioskIds = new HashSet<>();
        appManager.getAppConfig().saveKioskIdentifiers(noKioskIds);
    }
}
