/*
 * Sends the setting values passed at construction, nested under a single Settings key.
 */
package com.brarifen.fort.domain.command.result;

import com.brarifen.fort.domain.command.request.Command;

import java.util.HashMap;
import java.util.Map;

public class SettingsResult extends CommandResult {

    private Map<String, Object> _settingValues = new HashMap<>();

    public SettingsResult(String commandId, Command.Status status, String deviceId,
                          Map<String, Object> settingValues) {
        super(commandId, status, deviceId);
        // The map is stored by reference, so entries the caller adds before toXmlPlist runs are
        // included in the reply.
        this._settingValues = settingValues;
    }

    @Override
    public Map<String, Object> getResultDetails() {
        Map<String, Object> result = new HashMap<>();
        result.put("Settings", _settingValues);
        return result;
    }
}
