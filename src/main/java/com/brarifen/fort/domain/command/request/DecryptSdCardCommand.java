package com.brarifen.fort.domain.command.request;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.brarifen.fort.R;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.Alert;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;

import java.util.Map;

/**
 * Decrypts the SD card storage: the reverse of EncryptSdCardCommand (Samsung SAFE only).
 */
public class DecryptSdCardCommand extends Command {

    public DecryptSdCardCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    /**
     * As in EncryptSdCardCommand, a missing SAFE API or a Knox exception turns into an ERROR result.
     */
    @Override
    protected CommandResult doExecute(Context context) {
        //Check if MDM has correct device admin rights
        if (!isAdminStatusActive(context)) {
            return new CommandResult(this.id, Status.ERROR_DEVICE_ADMIN_NOT_ACTIVE, deviceId);
        }

        Logger.i(this, "Decrypt SD card command received");
        CommandResult commandResult = new CommandResult(this.id, Status.ACKNOWLEDGED, deviceId);

        try {
            ComponentName mAdminReceiver = getComponentName(context);
            if (DataUtil.isSamsungSafePresent()) {
                DeviceSecurityPolicy deviceSecurityPolicy = EnterpriseDeviceManager.getInstance(context).getDeviceSecurityPolicy();
                // The requirement is lifted first; otherwise the card would be encrypted again.
                deviceSecurityPolicy.setRequireStorageCardEncryption(mAdminReceiver, false);
                //Start the decryption
                deviceSecurityPolicy.setExternalStorageEncryption(false);

                // Tapping the notification opens the security settings, as for encryption.
                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Alert.buildNotification(context, intent, context.getString(R.string.sd_card_decrypt_title),
                        Settings.System.DEFAULT_NOTIFICATION_URI, Alert.Channel.NOTIFICATIONS, R.drawable.icon);
            } else {
                commandResult.setStatus(Status.ERROR);
                commandResult.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL,
                        "Could not execute command, cause: SD card decryption not supported on device."));
            }
        } catch (Exception e) {
            Logger.e(this, "Exception processing command, cause: " + e.getMessage(), e);
            commandResult.setStatus(Status.ERROR);
            commandResult.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL,
                    "Could not execute command, cause: " + e.getMessage()));
        }

        if (AppManager.getInstance(context).getAppConfig().getDebugMode()) Logger.d(this, commandResult.toXmlPlist());

        return commandResult;
    }
}
