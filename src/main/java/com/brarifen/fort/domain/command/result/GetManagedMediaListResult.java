/*
 * Uses the caller's media map itself as the details, so its keys sit at the top level of the reply
 * rather than under a wrapping key.
 */
package com.brarifen.fort.domain.command.result;

import com.brarifen.fort.domain.command.request.Command;

import java.util.HashMap;
import java.util.Map;

public class GetManagedMediaListResult extends CommandResult {

    private Map<String, Object> _managedMediaInfos = new HashMap<>();

    public GetManagedMediaListResult(String commandId, Command.Status status, String deviceId,
                                     Map<String, Object> managedMediaInfos) {
        super(commandId, status, deviceId);
        this._managedMediaInfos = managedMediaInfos;
    }

    @Override
    public Map<String, Object> getResultDetails() {
        // toXmlPlist merges these keys after the base fields, so an entry named Status or UDID
        // here overrides them.
        return _managedMediaInfos;
    }
}
