/*
 * Resets the Knox container password after the usual device owner, profile owner and Android 10
 * guards. It first asks KnoxService whether a container exists, and calls resetKnoxPassword only
 * then. A missing container, a false return or any exception each turn the ACKNOWLEDGED result
 * into ERROR with its own message.
 */
package com.brarifen.fort.knox.command;

import android.content.Context;
import android.os.Build;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.request.Command;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.knox.KnoxService;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.util.Map;

/**
 * Responsible for resetting the Container password if the user forgot it.
 */
public class ResetKnoxPasswordCommand extends KnoxCommand {

    public ResetKnoxPasswordCommand(String uuid, String deviceId, Map<String, Object> commandParamsMap) {
        super(uuid, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        Logger.i(this, "ResetKnoxPasswordCommand recieved");
        // Each guard below overwrites this status and returns, so at most one guard error is
        // chained.
        CommandResult result = new CommandResult(id, Command.Status.ACKNOWLEDGED, deviceId);


        // Knox command is not working in Android Enterprise modes
        if (DataUtil.isDeviceOwner(context)) {
            // Device owner is checked before profile owner, so a device reporting both gets only
            // the device owner error.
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
            KnoxService service = KnoxService.getInstance(context);
            // The existence check runs first, so the reset API is never called when there is no
            // container.
            if (service.containerExists()) {
                boolean success = service.resetKnoxPassword();
                if (!success) {
                    result.setStatus(Command.Status.ERROR);
                    // A false return from the reset call, not an exception, is what leads to this
                    // generic API-failure message.
                    result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: Knox API call failed."));
                }
            } else{
                //Container does not exist or it is not owned by us
                result.setStatus(Command.Status.ERROR);
                // A failed existence check is reported as ERROR instead of being left
                // ACKNOWLEDGED, so the caller learns that nothing was reset.
                result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: Container does not exist or not owner."));

            }
        } catch (Exception e){
            // Unlike lock and unlock, every exception is caught here, not just KnoxException,
            // including any thrown by containerExists.
            Logger.e(this, "Exception processing Knox command, cause: "+e.getMessage(), e);
            result.setStatus(Command.Status.ERROR);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: "+e.getMessage()));
        }
        return result;
    }
}
