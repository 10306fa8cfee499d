/*
 * Locks the screen through the DevicePolicyManager once two gates pass: the app must be an active
 * device admin, then the device-lock access right must be granted. Each gate returns its own
 * status. Any exception from lockNow becomes an ERROR result with a general error in its chain.
 */
package com.brarifen.fort.domain.command.request;

import android.content.Context;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.xml.Key;
import com.brarifen.fort.util.AccessRights;
import com.brarifen.fort.util.Logger;

import java.util.Map;

/**
 * Locks the screen at once (DeviceLock). The device passcode, if any, is needed to unlock it.
 */
public class LockDeviceCommand extends Command {

    public LockDeviceCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        //Check if MDM has correct device admin rights
        if (!isAdminStatusActive(context)) {
            // The admin check comes first because lockNow needs an active device admin. This
            // status is distinct from the ERROR that a missing access right produces below.
            return new CommandResult(this.id, Status.ERROR_DEVICE_ADMIN_NOT_ACTIVE, deviceId);
        }

        //perform access right check
        if (!AccessRights.checkAccessRight(context, Key.AccessRights.ALLOW_DEVICE_LOCK_AND_PASSCODE_REMOVAL)) {
            return notAuthorised(new CommandResult(this.id, Status.ERROR, deviceId));
        }

        Logger.i(this, "Locking the device");
        try {
            // lockNow takes effect at once. A SecurityException or any other failure is turned
            // into a result below instead of escaping doExecute.
            getDevicePolicyManager(context).lockNow();
        } catch (Exception e) {
            Logger.e(this, "Could not lock the device, cause: " + e.getMessage(), e);
            return sendErrorMsg(CommandError.DOMAIN_GENERAL, "Could not execute command, cause: " + e.getMessage());
        }
        return new CommandResult(this.id, Status.ACKNOWLEDGED, deviceId);
    }

    /**
     * Wraps the message in a general error under the given domain and chains it onto a fresh ERROR
     * result for this command.
     */
    private CommandResult sendErrorMsg(String domain, String errMsg) {
        CommandResult commandResult = new CommandResult(this.id, Status.ERROR, deviceId);
        commandResult.addErrorInChain(CommandError.createGeneralError(domain, errMsg));
        return commandResult;
    }
}
