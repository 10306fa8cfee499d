/*
 * Sends the caller's list of profile dictionaries under ProfileList, with one map per list entry.
 */
package com.brarifen.fort.domain.command.result;

import com.brarifen.fort.domain.command.request.Command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListProfilesResult extends CommandResult {

    /**
     * The constructor replaces this initial empty list with its argument, stored without copying.
     */
    private List<Map<String, Object>> _profileList = new ArrayList<>();

    public ListProfilesResult(String commandId, Command.Status status, String deviceId,
                              List<Map<String, Object>> profileList) {
        super(commandId, status, deviceId);
        this._profileList = profileList;
    }

    @Override
    public Map<String, Object> getResultDetails() {
        Map<String, Object> result = new HashMap<>();
        result.put("ProfileList", _profileList);
        return result;
    }
}
