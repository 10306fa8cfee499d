/*
 * Asks the Samsung Knox device security policy to encrypt external storage when the server sends
 * this command. doExecute first requires active device admin rights. Then, only when DataUtil
 * reports SAFE support, it marks storage card encryption as required for this app's admin
 * component, starts encryption and posts a notification through AppManager. Devices without that
 * support get an ERROR result with an explanation. Any exception along the way also turns the
 * result into ERROR, carrying the exception message.
 */
package com.brarifen.fort.domain.command.request;

import android.content.ComponentName;
import android.content.Context;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;

import java.util.Map;

/**
 * Encrypts the SD card storage
 */
public class EncryptSdCardCommand extends Command {

    public EncryptSdCardCommand(String id, String deviceId, Map<String,Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        //Check if MDM has correct device admin rights
        if( !isAdminStatusActive(context) ){
            // Returned before anything is logged or changed, so no policy call is attempted
            // without admin rights.
            return new CommandResult(this.id, Status.ERROR_DEVICE_ADMIN_NOT_ACTIVE, deviceId);
        }

        Logger.i(this, "Encrypt SD card command received");
        // Starts as ACKNOWLEDGED; the failure branches downgrade this same object to ERROR and add
        // an error, rather than building a new result.
        CommandResult commandResult = new CommandResult(this.id, Status.ACKNOWLEDGED, deviceId);

        try {
            AppManager appMgr = AppManager.getInstance(context);
            ComponentName mAdminReceiver = getComponentName(context);
            if (DataUtil.isSamsungSafePresent()) {
                EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
                DeviceSecurityPolicy deviceSecurityPolicy = enterpriseDeviceManager.getDeviceSecurityPolicy();

                //check the current status by doing getRequireStorageCardEncryption()
                Boolean onCurrentStatus = deviceSecurityPolicy.getRequireStorageCardEncryption(mAdminReceiver);
                // The earlier status is only logged; the requirement is set to true whatever it
                // was.
                Logger.d(this, "Current status of SD card encryption request: " + onCurrentStatus);

                // Setting the requirement and starting encryption are separate calls; if the
                // second throws, the requirement stays set and the catch reports ERROR.
                deviceSecurityPolicy.setRequireStorageCardEncryption(mAdminReceiver, true);
                //Start the encryption
                deviceSecurityPolicy.setExternalStorageEncryption(true);
                appMgr.createEncryptSDCardNotification();
            } else {
                commandResult.setStatus(Status.ERROR);
                commandResult.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL,
                        "Could not execute command, cause: SD card encryption not supported on device."));
            }
        } catch (Exception e) {
            Logger.e(this, "Exception processing command, cause: " + e.getMessage(), e);
            commandResult.setStatus(Status.ERROR);
            commandResult.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL,
                    "Could not execute command, cause: " + e.getMessage()));
        }

        // Runs after every branch, so in debug mode error results are dumped as an XML plist too.
        if(AppManager.getInstance(context).getAppConfig().getDebugMode()) Logger.d(this, commandResult.toXmlPlist());

        return commandResult;
    }
}
