/*
 * Deactivates the Knox enterprise license using the key stored in AppConfig. It does anything only
 * when KnoxService reports an active license; otherwise the result is ERROR. When the license is
 * active but no key is stored, the error text depends on profile owner state, telling whether the
 * activation came from inside or outside the Workspace. A stored key is handed to the license
 * manager, and any exception there becomes an ERROR result.
 */
package com.brarifen.fort.knox.command;

import android.content.Context;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.request.Command;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.knox.KnoxService;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.util.Map;

/**
 * Responsible for de-activating the Knox Enterprise License on the device.
 */
public class DeactivateKnoxEnterpriseLicense extends KnoxCommand {

    public DeactivateKnoxEnterpriseLicense(String uuid, String deviceId, Map<String, Object> commandParamsMap) {
        super(uuid, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        Logger.i(this, "DeactivateKnoxEnterpriseLicense recieved");
        // ACKNOWLEDGED stays as the outcome only when deActivateLicense returns without throwing.
        CommandResult result = new CommandResult(id, Command.Status.ACKNOWLEDGED, deviceId);
        if (KnoxService.isKnoxLicenseActive())
        {

            try {
                // The stored value is the one written by the activate or create command, and it is
                // passed to deActivateLicense as read, with no decryption here.
                String apiKey = AppManager.getInstance(context).getAppConfig().getKnoxApiKey();
                if (apiKey != null) {
                    KnoxEnterpriseLicenseManager knoxManager = KnoxEnterpriseLicenseManager.getInstance(context);
                    knoxManager.deActivateLicense(apiKey);
                } else{
                    // The status is set once, before the message is chosen, so both null-key
                    // branches report ERROR.
                    result.setStatus(Command.Status.ERROR);
                    // if user is Profile Owner then its Knox enterprise activation is outside of Workspace
                    if (DataUtil.isProfileOwner(context))
                    {
                        result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: " +
                                "The Knox license is activated outside the Workspace"));
                    }
                    else
                    {
                        result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: " +
                                "The Knox license is activated from the Workspace"));

                    }
                }

            } catch (Exception e){
                // Exceptions from reading the config or from the license manager are logged and
                // reported, not rethrown.
                Logger.e(this, "Exception processing Knox command, cause: " + e.getMessage(), e);
                result.setStatus(Command.Status.ERROR);
                result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: " + e.getMessage()));
            }
        }
        else
        {
            // The license-state check comes before any config read, so an inactive license never
            // touches the stored key.
            result.setStatus(Command.Status.ERROR);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: " +
                    "Knox Enterprise license is not active."));

        }
        return result;
    }
}
