/*
 * Base class for Knox commands that adds Knox checks to the generic command's pre-execution
 * validation. basicValidation returns null to mean the command may run, or returns a ready ERROR
 * result. The Knox checks run only when the parent validation passed, and the subclasses'
 * doExecute methods add their own per-command guards.
 */
package com.brarifen.fort.knox.command;

import android.content.Context;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.request.Command;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.util.Map;

/**
 * Contains common logic for all Knox-related commands
 */
public abstract class KnoxCommand extends Command {


    protected KnoxCommand(String uuid, String deviceId, Map<String, Object> commandParamsMap) {
        super(uuid, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult basicValidation(Context context){
        // A non-null parent result is returned unchanged, so its error takes priority over the
        // Knox checks.
        CommandResult result = super.basicValidation(context);
        Logger.d(this, "Performing Knox command validation");

        if (result == null){
            AppManager.getInstance(context).getAppConfig();
            // Presence is checked before version, so a device without Knox reports only the
            // not-present error.
            if(!DataUtil.isKnoxPresent())
            {
                result = new CommandResult(id, Command.Status.ERROR, deviceId);
                result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: Knox not present on device"));

            }
            else if (!DataUtil.isKnoxVersionSupported())
            {
                result = new CommandResult(id, Command.Status.ERROR, deviceId);
                result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: Knox version on device is not supported"));
            }
        }
        // Null here means both Knox checks passed and execution may proceed.
        return result;
    }

}
