/*
 * Sends the application list under one of two keys, chosen by a flag given at construction. It
 * uses InstalledApplicationPermissions when permissions were requested and
 * InstalledApplicationList otherwise, and the same list goes out either way.
 */
package com.brarifen.fort.domain.command.result;

import com.brarifen.fort.domain.command.request.Command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetInstalledApplicationListResult extends CommandResult {

    /**
     * The constructor overwrites this default empty list, so the field holds exactly what the
     * caller passed.
     */
    private List<Map<String, Object>> _installedApplicationInfos = new ArrayList<>();
    private boolean _requestPermissions;

    public GetInstalledApplicationListResult(String commandId, Command.Status status, String deviceId,
                                             List<Map<String, Object>> installedApplicationInfos,
                                             boolean requestPermissions) {
        super(commandId, status, deviceId);
        this._installedApplicationInfos = installedApplicationInfos;
        this._requestPermissions = requestPermissions;
    }

    @Override
    public Map<String, Object> getResultDetails() {
        // Only the key differs between the branches, e.g. requestPermissions true yields
        // {InstalledApplicationPermissions = [...]}.
        if (_requestPermissions) {
            Map<String, Object> result = new HashMap<>();
            result.put("InstalledApplicationPermissions", _installedApplicationInfos);
            return result;
        } else {
            Map<String, Object> result = new HashMap<>();
            result.put("InstalledApplicationList", _installedApplicationInfos);
            return result;
        }
    }
}
