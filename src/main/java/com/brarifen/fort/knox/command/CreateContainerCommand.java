/*
 * Handles a container-creation command in one of three ways, after refusing device owner, profile
 * owner and Android 10 or later with an early ERROR result. If a container already exists, it
 * deactivates the license under the stored key, stores the new payload, waits, and then activates
 * with the newly decrypted key. Otherwise it creates no container itself. Instead it records state
 * in AppConfig (the stored key and the ready-for-activation and step-two flags) and raises a
 * Knox-ready notification. Failures in the Knox steps turn the ACKNOWLEDGED result into ERROR.
 */
package com.brarifen.fort.knox.command;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.request.Command;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.knox.KnoxService;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.util.Map;

/**
 * Responsible for creating Knox container on the Knox-ready device.
 */
public class CreateContainerCommand extends KnoxCommand {

    public CreateContainerCommand(String uuid, String deviceId, Map<String, Object> commandParamsMap) {
        super(uuid, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        Logger.i(this, "CreateContainerCommand recieved");
        CommandResult result = new CommandResult(id, Command.Status.ACKNOWLEDGED, deviceId);

        // Knox Container cannot be created in Device Owner mode
        if (DataUtil.isDeviceOwner(context)) {
            // Each guard returns at once, so only the first failing check's error is chained into
            // the result.
            result.setStatus(Command.Status.ERROR);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: Device owner mode is set on the device."));
            return result;
        }

        if (DataUtil.isProfileOwner(context)){
            result.setStatus(Command.Status.ERROR);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: Profile owner mode is set on the device."));
            return result;
        }

        //Knox API no longer supported for OS>=10
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result.setStatus(Command.Status.ERROR);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: Not supported for OS >= 10."));
            return result;
        }

        try {
            AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
            if (KnoxService.getInstance(context).containerExists()) {
                // Knox Deactivate step 2
                String apiKey = appConfig.getKnoxApiKey();
                KnoxEnterpriseLicenseManager knoxManager = KnoxEnterpriseLicenseManager.getInstance(context);
                try{
                    // A failed deactivation is only printed, not reported, so the new key is still
                    // stored and activated afterwards.
                    knoxManager.deActivateLicense(apiKey);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                // Knox Activate step 1
                byte[] data = (byte[]) (getCommandParamsMap().get("EncryptedPayloadContent"));
                // This uses the same decrypt path as ActivateKnoxEnterpriseLicense; the next line
                // stores the encrypted bytes, not this decrypted text.
                String apiKeyText  = DataUtil.decryptString(Base64.decode(Base64.encodeToString(data, Base64.NO_WRAP), Base64.NO_WRAP));
                appConfig.setKnoxApiKey(Base64.encodeToString(data, Base64.NO_WRAP));

                // Waits 15,000 ms between storing the new key and activating it. An interrupt
                // during this sleep throws InterruptedException, which the outer catch turns into
                // an ERROR result.
                Thread.sleep(15000);

                // Knox Activate step 2
                knoxManager.activateLicense(apiKeyText);
            } else {
                AppManager appManager = AppManager.getInstance(context);
                // With no active license, only the payload key is stored and step two is cleared.
                // With a license already active, step two is set directly and no payload is read.
                if (!KnoxService.isKnoxLicenseActive()) {
                    // Knox container creation 1st step - get license key, which will be used to activate it in Knox
                    byte[] data = (byte[]) (getCommandParamsMap().get("EncryptedPayloadContent"));
                    if(data != null && data.length > 0){
                        appConfig.setKnoxApiKey(Base64.encodeToString(data, Base64.NO_WRAP));
                        //Save knox ready state.
                        appConfig.setKnoxreadyForActivation(true);
                        appConfig.setKnoxActivationStep2(false);//first step
                        appManager.createKnoxReadyNotification();
                        Logger.d(this, "Knox API key saved");
                    } else {
                        // Here a null or empty payload is checked before any use, so it yields the
                        // extraction error instead of an exception.
                        result.setStatus(Command.Status.ERROR);
                        result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Failed to extract Knox API key from command."));
                    }

                } else {
                    appConfig.setKnoxreadyForActivation(true);
                    appConfig.setKnoxActivationStep2(true);//second step, license is already present
                    appManager.createKnoxReadyNotification();
                }
            }

        } catch (Exception e){
            // Exceptions from the existence check, decryption, sleep or activation all end here as
            // ERROR with the exception's message.
            Logger.e(this, "Exception processing Knox command, cause: "+e.getMessage(), e);
            result.setStatus(Command.Status.ERROR);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Could not execute command, cause: "+e.getMessage()));
        }
        return result;
    }
}
