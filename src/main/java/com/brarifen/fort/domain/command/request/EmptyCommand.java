package com.brarifen.fort.domain.command.request;

import android.content.Context;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;

import java.util.HashMap;

/**
 * Placeholder for a command type that CommandFactory has no class for. It carries neither a
 * CommandUUID nor a device id and always answers ERROR_NOT_IMPLEMENTED.
 */
public class EmptyCommand extends Command {

    public EmptyCommand() {
        super("", "", new HashMap<String, Object>());
    }

    @Override
    protected CommandResult doExecute(Context context) {
        CommandResult result = new CommandResult(this.id, Status.ERROR_NOT_IMPLEMENTED, this.deviceId);
        result.addErrorInChain(CommandError.COMMAND_NOT_IMPLEMENTED);
        return result;
    }
}
