/*
 * Sets or clears the lock screen message after checking only that the app is an active device
 * admin. getText turns a missing or non-string parameter into an empty string, and doExecute then
 * takes the first route that applies: the platform device-owner call, then the Knox lockscreen
 * overlay. When neither route applies, it reports ERROR_ANDROID_ENTERPRISE_ONLY. An exception on
 * either route becomes an ERROR result with a general error.
 */
package com.brarifen.fort.domain.command.request;

import android.content.Context;
import android.os.Build;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.xml.Key;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.Map;

/**
 * Shows the "Text" parameter on the lock screen (LockScreenText); an absent or empty text clears
 * it. A device owner (Android 7.0+) sets it through the platform, otherwise Samsung SAFE is used.
 */
public class LockScreenTextCommand extends Command {

    public LockScreenTextCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        //Check if MDM has correct device admin rights
        if (!isAdminStatusActive(context)) {
            return new CommandResult(this.id, Status.ERROR_DEVICE_ADMIN_NOT_ACTIVE, deviceId);
        }

        // getText never returns null, so text.isEmpty() below cannot throw.
        String text = getText();
        Logger.i(this, "Setting lock screen text: " + text);
        try {
            // Both device owner and the API level are required. A device owner on a release older
            // than 7.0 falls through to the Knox check.
            if (DataUtil.isDeviceOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // null clears the text
                getDevicePolicyManager(context).setDeviceOwnerLockScreenInfo(getComponentName(context),
                        text.isEmpty() ? null : text);
            } else if (DataUtil.isSamsungSafePresent()) {
                // On this route the text is passed as it is, so an empty string goes through as an
                // empty string and is not mapped to null.
                EnterpriseDeviceManager.getInstance(context).getLockscreenOverlay().changeLockScreenString(text);
            } else {
                // When neither route is available, the result carries this dedicated status and no
                // error chain.
                return new CommandResult(this.id, Status.ERROR_ANDROID_ENTERPRISE_ONLY, deviceId);
            }
        } catch (Exception e) {
            Logger.e(this, "Could not set lock screen text, cause: " + e.getMessage(), e);
            CommandResult commandResult = new CommandResult(this.id, Status.ERROR, deviceId);
            commandResult.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL,
                    "Could not execute command, cause: " + e.getMessage()));
            return commandResult;
        }
        return new CommandResult(this.id, Status.ACKNOWLEDGED, deviceId);
    }

    /**
     * Any non-string value, for example a number, is treated the same as a missing one and yields
     * "".
     */
    private String getText() {
        Object text = getCommandParamsMap().get(Key.TEXT);
        return text instanceof String ? (String) text : "";
    }
}
