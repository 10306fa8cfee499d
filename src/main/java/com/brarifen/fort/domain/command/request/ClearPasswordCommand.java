package com.brarifen.fort.domain.command.request;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.xml.Key;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.AccessRights;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.kiosk.KioskSetting;

import java.util.Base64;
import java.util.Map;

/**
 * Removes the device passcode (ClearPasscode) with the reset-password token that
 * DataUtil.checkAndSetClearPassToken keeps in AppConfig. Also holds the Samsung SAFE kiosk mode
 * that Home and PasswordUpdateRequired keep on while a new password is required.
 */
public class ClearPasswordCommand extends Command {

    private static final String TAG = "ClearPasswordCommand";

    /**
     * The context argument is not kept: doExecute uses the one execute() receives.
     */
    public ClearPasswordCommand(String id, String deviceId, Map<String, Object> commandParamsMap, Context context) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        //Check if MDM has correct device admin rights
        if (!isAdminStatusActive(context)) {
            return new CommandResult(this.id, Status.ERROR_DEVICE_ADMIN_NOT_ACTIVE, deviceId);
        }

        //perform access right check
        if (!AccessRights.checkAccessRight(context, Key.AccessRights.ALLOW_DEVICE_LOCK_AND_PASSCODE_REMOVAL)) {
            return notAuthorised(new CommandResult(this.id, Status.ERROR, deviceId));
        }

        // Only a device or profile owner can hold a reset-password token.
        if (!(DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context))) {
            return new CommandResult(this.id, Status.ERROR_ANDROID_ENTERPRISE_ONLY, deviceId);
        }

        String storedToken = AppManager.getInstance(context).getAppConfig().getPasswordResetToken();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || storedToken == null || storedToken.isEmpty()) {
            return sendErrorMsg(CommandError.DOMAIN_GENERAL, "Could not execute command, cause: no password reset token on device.");
        }

        Logger.i(this, "Clearing the device passcode");
        try {
            byte[] token = Base64.getDecoder().decode(storedToken);
            // An empty password clears the passcode. false: the token is not active (the user has
            // not unlocked the device since it was set) or a password policy needs a passcode.
            boolean cleared = getDevicePolicyManager(context).resetPasswordWithToken(getComponentName(context), "", token, 0);
            if (!cleared) {
                return sendErrorMsg(CommandError.DOMAIN_GENERAL,
                        "Could not clear the passcode: the reset token is not active or a password policy requires a passcode.");
            }
        } catch (Exception e) {
            Logger.e(this, "Could not clear the passcode, cause: " + e.getMessage(), e);
            return sendErrorMsg(CommandError.DOMAIN_GENERAL, "Could not execute command, cause: " + e.getMessage());
        }
        return new CommandResult(this.id, Status.ACKNOWLEDGED, deviceId);
    }

    /**
     * On a Samsung SAFE device, blocks home, recent apps, multi-window and status-bar expansion
     * while a new password is required. Settings stay reachable, so the password can be set.
     */
    public static void startSafeKioskMode(Activity activity) {
        setSafeKioskMode(activity, true);
    }

    /**
     * Undoes startSafeKioskMode. Home calls it on every resume once the password is sufficient.
     */
    public static void stopSafeKioskMode(Activity activity) {
        setSafeKioskMode(activity, false);
    }

    /**
     * Does nothing without SAFE, or while the lock-down kiosk (LockDownPolicy) owns kiosk mode.
     * A Knox failure, e.g. no active licence, is only logged.
     */
    private static void setSafeKioskMode(Activity activity, boolean enable) {
        if (!DataUtil.isSamsungSafePresent() || AppManager.getInstance(activity).getAppConfig().getIsKioskActive()) {
            return;
        }
        try {
            KioskMode kioskMode = EnterpriseDeviceManager.getInstance(activity).getKioskMode();
            KioskSetting kioskSetting = new KioskSetting();
            kioskSetting.settingsChanges = true;
            kioskSetting.statusBar = true;
            kioskSetting.navigationBar = true;
            kioskSetting.systemBar = false;
            kioskSetting.homeKey = !enable;
            kioskSetting.taskManager = !enable;
            kioskSetting.multiWindow = !enable;
            kioskSetting.statusBarExpansion = !enable;
            kioskSetting.clearAllNotifications = !enable;
            kioskSetting.airCommand = !enable;
            kioskSetting.airView = !enable;
            kioskSetting.smartClip = !enable;
            if (enable) {
                kioskMode.enableKioskMode(kioskSetting);
            } else {
                kioskMode.disableKioskMode(kioskSetting);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Could not " + (enable ? "start" : "stop") + " SAFE kiosk mode, cause: " + e.getMessage(), e);
        }
    }

    private CommandResult sendErrorMsg(String domain, String errMsg) {
        CommandResult commandResult = new CommandResult(this.id, Status.ERROR, deviceId);
        commandResult.addErrorInChain(CommandError.createGeneralError(domain, errMsg));
        return commandResult;
    }
}
