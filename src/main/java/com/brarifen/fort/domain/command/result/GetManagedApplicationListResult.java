/*
 * Reports managed applications under ManagedApplicationList, as a dictionary whose values are
 * per-application attribute dictionaries keyed by the outer map's keys.
 */
package com.brarifen.fort.domain.command.result;

import com.brarifen.fort.domain.command.request.Command;

import java.util.HashMap;
import java.util.Map;

public class GetManagedApplicationListResult extends CommandResult {

    /**
     * The constructor argument replaces this, so the initial empty map never reaches the output.
     */
    private Map<String, Map<String, Object>> _managedApplicationInfos = new HashMap<>();

    public GetManagedApplicationListResult(String commandId, Command.Status status, String deviceId,
                                           Map<String, Map<String, Object>> managedApplicationInfos) {
        super(commandId, status, deviceId);
        this._managedApplicationInfos = managedApplicationInfos;
    }

    @Override
    public Map<String, Object> getResultDetails() {
        Map<String, Object> result = new HashMap<>();
        result.put("ManagedApplicationList", _managedApplicationInfos);
        return result;
    }
}
