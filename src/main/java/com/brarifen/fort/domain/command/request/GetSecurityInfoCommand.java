/*
 * Reports two security flags once access right 1024 is granted: passcodeUpdateRequired and whether
 * a passcode is present. Without that right it returns an ERROR result with a general MDM-domain
 * error.
 */
package com.brarifen.fort.domain.command.request;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import com.brarifen.fort.activities.PasswordUpdateRequired;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.command.result.GetSecurityInfoResult;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.AccessRights;

import java.util.Map;

public class GetSecurityInfoCommand extends Command {
    public GetSecurityInfoCommand(String id, String deviceId, Map<String, Object> cmdParamsMap) {
        super(id, deviceId, cmdParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context mContext) {
        if (!AccessRights.checkAccessRight(mContext, 1024)) {
            CommandResult commandResult = new CommandResult(this.id, Command.Status.ERROR, this.deviceId);
            commandResult.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_MCMDM, "The MDM server is not authorised to perform this operation."));
            return commandResult;
        }

        // passcodeUpdateRequired is true exactly when isPasscodeUpdateNeeded returns false. The
        // periodic check with argument 5 is scheduled only when isPasscodeUpdateNeeded returns
        // true.
        boolean passcodeUpdateRequired = !PasswordUpdateRequired.isPasscodeUpdateNeeded(mContext);
        if (!passcodeUpdateRequired) {
            AppManager.getInstance(mContext).schedulePeriodicPasswordCheck(5);
        }
        // Below API 23 (M), hasPasscode simply mirrors passcodeUpdateRequired, because
        // KeyguardManager.isDeviceSecure is not available there.
        boolean hasPasscode = passcodeUpdateRequired;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            hasPasscode = isPasscodePresent(mContext);
        }
        return new GetSecurityInfoResult(id, Command.Status.ACKNOWLEDGED, deviceId, passcodeUpdateRequired, hasPasscode);
    }

    /**
     * Any exception from the keyguard lookup, including a null service, is logged and reported as
     * no passcode.
     */
    private boolean isPasscodePresent(Context mContext) {
        try {
            KeyguardManager keysManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            return keysManager.isDeviceSecure();  // for API >= 23, check only if screenLock was set, not complexity or length
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

}
