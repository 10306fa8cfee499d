/*
 * Unlocks the Knox container through KnoxService and mirrors the lock command. Device owner,
 * profile owner and Android 10 or later each end the command early with an ERROR result. A false
 * return from unlockContainer or a KnoxException then turns the ACKNOWLEDGED result into ERROR.
 */
package com.brarifen.fort.knox.command;

import android.content.Context;
import android.os.Build;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.request.Command;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.exception.KnoxException;
import com.brarifen.fort.knox.KnoxService;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.util.Map;

/**
 * Its only work is the unlock call; the Knox presence and version checks come from
 * KnoxCommand.basicValidation.
 */
public class UnlockContainerCommand extends KnoxCommand {

    public UnlockContainerCommand(String uuid, String deviceId, Map<String, Object> commandParamsMap) {
        super(uuid, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        Logger.i(this, "UnlockContainerCommand recieved");

        // ACKNOWLEDGED remains only when every guard passes and unlockContainer returns true.
        CommandResult result = new CommandResult(id, Command.Status.ACKNOWLEDGED, deviceId);

        // Knox command is not working in Android Enterprise modes
        if (DataUtil.isDeviceOwner(context)) {
            // Each guard returns at once, so only the first failing check's error is chained.
            result.setStatus(Command.Status.ERROR);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: Device owner mode is set on the device."));
            return result;

        }

        if (DataUtil.isProfileOwner(context)){
            result.setStatus(Command.Status.ERROR);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: Profile owner mode is set on the device."));
            return result;
        }

        //Knox API no longer supported for OS>=10
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result.setStatus(Command.Status.ERROR);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: Not supported for OS >= 10."));
            return result;
        }


        try {
            // No containerExists check is made first, so the outcome without a container depends
            // on KnoxService alone.
            boolean success = KnoxService.getInstance(context).unlockContainer();
            if (!success) {
                result.setStatus(Command.Status.ERROR);
                result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not perform Knox action, cause: Knox API call failed."));
            }
        } catch (KnoxException k) {
            // The KnoxException message is chained as-is; other exception types are not caught and
            // propagate to the caller.
            result.setStatus(Command.Status.ERROR);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, k.getMessage()));
        }
        return result;
    }
}
