/*
 * Profile-install reply with no extra keys, so only the base fields and any error chain are sent.
 */
package com.brarifen.fort.domain.command.result;

import com.brarifen.fort.domain.command.request.Command;

import java.util.HashMap;
import java.util.Map;

public class InstallProfileResult extends CommandResult {

    public InstallProfileResult(String commandId, Command.Status status, String deviceId) {
        super(commandId, status, deviceId);
    }

    /**
     * Returns an empty map, the same as the base class.
     */
    @Override
    public Map<String, Object> getResultDetails() {
        return new HashMap<>();
    }
}
