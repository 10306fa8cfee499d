/*
 * Removes the Knox container and then deactivates the license. After the device owner, profile
 * owner and Android 10 guards, it clears the ready-for-activation flag, asks KnoxService to remove
 * the container, and on success deletes the locally stored Knox policies and the Knox app list.
 * License deactivation with the stored key runs only if removal succeeded. A failure there is
 * reported as ERROR, but the removal is not undone.
 */
package com.brarifen.fort.knox.command;

import android.content.Context;
import android.os.Build;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.request.Command;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.exception.KnoxException;
import com.brarifen.fort.knox.KnoxService;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.util.Map;

/**
 * Responsible for removing the existing Knox Container from the device.
 */
public class RemoveContainerCommand extends KnoxCommand {

    public RemoveContainerCommand(String uuid, String deviceId, Map<String, Object> commandParamsMap) {
        super(uuid, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        Logger.i(this, "RemoveContainerCommand recieved");
        CommandResult result = new CommandResult(id, Command.Status.ACKNOWLEDGED, deviceId);

        // Knox command is not working in Android Enterprise modes
        if (DataUtil.isDeviceOwner(context)) {
            result.setStatus(Command.Status.ERROR);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: Device owner mode is set on the device."));
            return result;

        }
        if (DataUtil.isProfileOwner(context)){
            result.setStatus(Command.Status.ERROR);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: Profile owner mode is set on the device."));
            return result;
        }

        // Android 10 is API level Q; from that level on, the command is refused like the other
        // container commands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result.setStatus(Command.Status.ERROR);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: Not supported for OS >= 10."));
            return result;
        }


        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();

        try {
            KnoxService knoxService = KnoxService.getInstance(context);
            // The flag is cleared before the removal call, so it stays false even when removal
            // then fails or throws.
            appConfig.setKnoxreadyForActivation( false);
            boolean success = knoxService.removeContainer();

            // A false result returns at once, so the local policies and the app list are kept and
            // the license stays active.
            if (!success) {
                result.setStatus(Command.Status.ERROR);
                result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not perform Knox action, cause: Knox API call failed."));
                return result;
            }

            // The container is gone, so drop the locally stored Knox policies and app list
            AppManager.getInstance(context).deleteAllKnoxPoliciesFromLocalStore();
            // Both deletions run only after a successful removal and before the license is
            // deactivated.
            appConfig.deleteKnoxAppList();

        } catch (KnoxException k) {
            // KnoxException returns at once and skips license deactivation; other exceptions from
            // this block are not caught here.
            result.setStatus(Command.Status.ERROR);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, k.getMessage()));
            return result;
        }

        try {
            // This is reached only after a successful removal; the key is the stored value written
            // by the activate or create command.
            String apiKey = appConfig.getKnoxApiKey();
            KnoxEnterpriseLicenseManager knoxManager = KnoxEnterpriseLicenseManager.getInstance(context);
            knoxManager.deActivateLicense(apiKey);
        } catch (Exception e){
            // The result becomes ERROR even though the container and local data are already
            // removed; only the message shows that deactivation was the failing step.
            result.setStatus(Command.Status.ERROR);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, e.getMessage()));
            Logger.e(this, "Could not deActivateLicense, cause: "+e.getMessage(), e);
        }

        return result;
    }
}
