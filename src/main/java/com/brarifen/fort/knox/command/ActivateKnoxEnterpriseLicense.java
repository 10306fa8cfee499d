/*
 * Activates the Knox enterprise license from a command payload. The raw payload bytes are
 * decrypted through DataUtil into the key that is passed to the license manager. The
 * still-encrypted bytes are stored Base64 encoded in AppConfig, where the deactivate and remove
 * commands read the key back. The result starts as ACKNOWLEDGED and is switched to ERROR, with a
 * chained Knox-domain error, when the payload is empty or any step throws.
 */
package com.brarifen.fort.knox.command;

import android.content.Context;
import android.util.Base64;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.request.Command;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.util.Map;

/**
 * Responsible for activating the Knox Enterprise License on the device.
 */
public class ActivateKnoxEnterpriseLicense extends KnoxCommand {

    /**
     * Only keeps the command id, target device and parameter map; all the work happens in
     * doExecute.
     */
    public ActivateKnoxEnterpriseLicense(String uuid, String deviceId, Map<String, Object> commandParamsMap) {
        super(uuid, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        Logger.i(this, "ActivateKnoxEnterpriseLicense recieved");
        // ACKNOWLEDGED is the success outcome, and every failure path below overwrites it with
        // ERROR.
        CommandResult result = new CommandResult(id, Command.Status.ACKNOWLEDGED, deviceId);
        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();

        try {
            KnoxEnterpriseLicenseManager knoxManager = KnoxEnterpriseLicenseManager.getInstance(context);
            byte[] data = (byte[]) (getCommandParamsMap().get("EncryptedPayloadContent"));
            // The payload arrives encrypted; decrypt it to get the plain license key
            String apiKey  = DataUtil.decryptString(Base64.decode(Base64.encodeToString(data, Base64.NO_WRAP), Base64.NO_WRAP));
            if(data != null && data.length > 0) {
                // Store the encrypted key, Base64 encoded
                appConfig.setKnoxApiKey(Base64.encodeToString(data, Base64.NO_WRAP));

                knoxManager.activateLicense(apiKey);
                Logger.d(this, "Knox API key saved");
            } else{
                result.setStatus(Command.Status.ERROR);
                result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Failed to extract Knox API key from command."));
            }

        } catch (Exception e){
            // Any exception ends here and is reported as ERROR rather than rethrown, including a
            // ClassCastException when the parameter is not a byte array.
            Logger.e(this, "Exception processing Knox command, cause: "+e.getMessage(), e);
            result.setStatus(Command.Status.ERROR);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: "+e.getMessage()));
        }


        return result;
    }
}
