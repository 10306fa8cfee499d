/*
 * Wraps the queried device values in a single QueryResponses dictionary in the reply.
 */
package com.brarifen.fort.domain.command.result;

import com.brarifen.fort.domain.command.request.Command;

import java.util.HashMap;
import java.util.Map;

public class GetDeviceInfoResult extends CommandResult {

    /**
     * The constructor always overwrites this initial empty map, so a null argument leaves the
     * field null.
     */
    private Map<String, Object> _deviceInfoValues = new HashMap<>();

    public GetDeviceInfoResult(String commandId, Command.Status status, String deviceId,
                               Map<String, Object> deviceInfoValues) {
        super(commandId, status, deviceId);
        this._deviceInfoValues = deviceInfoValues;
    }

    @Override
    public Map<String, Object> getResultDetails() {
        Map<String, Object> result = new HashMap<>();
        result.put("QueryResponses", _deviceInfoValues);
        return result;
    }
}
