/*
 * Reports the EMM identifier as an emmId entry nested inside a QueryResponses dictionary, the same
 * wrapping the device-info reply uses.
 */
package com.brarifen.fort.domain.command.result;

import com.brarifen.fort.domain.command.request.Command;

import java.util.HashMap;
import java.util.Map;

public class GetEMMIdentificationResult extends CommandResult {

    private String _emmId;

    public GetEMMIdentificationResult(String commandId, Command.Status status, String deviceId,
                                      String emmId) {
        super(commandId, status, deviceId);

        this._emmId = emmId;
    }

    @Override
    public Map<String, Object> getResultDetails() {
        // A new nested map is built on each call, e.g. emmId "abc" gives QueryResponses = {emmId =
        // "abc"}.
        Map<String, Object> emmIdentification = new HashMap<>();
        emmIdentification.put("emmId", _emmId);

        Map<String, Object> result = new HashMap<>();
        result.put("QueryResponses", emmIdentification);
        return result;
    }
}
