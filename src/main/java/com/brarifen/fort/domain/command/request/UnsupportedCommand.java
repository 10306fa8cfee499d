/*
 * Answers a command that has no handler with an ERROR_NOT_IMPLEMENTED result carrying the matching
 * error, without reading its parameters or touching the device.
 */
package com.brarifen.fort.domain.command.request;

import android.content.Context;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;

import java.util.Map;

public class UnsupportedCommand extends Command
{
	public UnsupportedCommand(String id, String deviceId, Map<String, Object> commandParamsMap)
	{
		super(id, deviceId, commandParamsMap);
	}

	@Override
	protected CommandResult doExecute(Context context)
	{
		CommandResult result = new CommandResult(this.id, Status.ERROR_NOT_IMPLEMENTED, this.deviceId);
		result.addErrorInChain(CommandError.COMMAND_NOT_IMPLEMENTED);
		return result;
	}
}
