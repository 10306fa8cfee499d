/*
 * Reports passcode state as a SecurityInfo dictionary with three boolean entries.
 */
package com.brarifen.fort.domain.command.result;

import com.brarifen.fort.domain.command.request.Command;

import java.util.HashMap;
import java.util.Map;

public class GetSecurityInfoResult extends CommandResult {

    private boolean _isPasscodePresent;
    private boolean _isPasswordSufficient;

    /**
     * The parameters take password-sufficient first and passcode-present second, the reverse of
     * the field order, and the compiler will not catch swapped booleans at a call site.
     */
    public GetSecurityInfoResult(String commandId, Command.Status status, String deviceId,
                                 boolean isPasswordSufficient, boolean isPasscodePresent) {
        super(commandId, status, deviceId);
        _isPasswordSufficient = isPasswordSufficient;
        _isPasscodePresent = isPasscodePresent;
    }

    @Override
    public Map<String, Object> getResultDetails() {
        Map<String, Object> passwordInfo = new HashMap<>();
        passwordInfo.put("PasscodePresent", _isPasscodePresent);
        passwordInfo.put("PasscodeCompliant", _isPasswordSufficient);
        // Both compliance keys take the same sufficiency flag, e.g. true makes PasscodeCompliant
        // and PasscodeCompliantWithProfiles both true.
        passwordInfo.put("PasscodeCompliantWithProfiles", _isPasswordSufficient);

        Map<String, Object> result = new HashMap<>();
        result.put("SecurityInfo", passwordInfo);

        return result;
    }
}
