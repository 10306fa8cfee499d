/*
 * Checks device admin rights, then reads the storage encryption status from DevicePolicyManager
 * and picks an outcome from it: ERROR when encryption is unsupported, or, for inactive storage,
 * sets the encryption policy and starts the system encryption screen. Any exception from these
 * calls turns the result into ERROR with the exception message.
 */
package com.brarifen.fort.domain.command.request;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.util.Logger;

import java.util.Map;

/**
 * Requires encryption of the device storage (EncryptDevice). When the storage is not yet
 * encrypted, the system encryption screen is opened for the user.
 */
public class EncryptDeviceCommand extends Command {

    public EncryptDeviceCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    /**
     * Storage that is already encrypted (or being encrypted) is ACKNOWLEDGED without change.
     */
    @Override
    protected CommandResult doExecute(Context context) {
        //Check if MDM has correct device admin rights
        if (!isAdminStatusActive(context)) {
            // Returned before any DevicePolicyManager policy call, which would throw a
            // SecurityException for an app that is not an active admin.
            return new CommandResult(this.id, Status.ERROR_DEVICE_ADMIN_NOT_ACTIVE, deviceId);
        }

        Logger.i(this, "Encrypt device command received");
        // Starts as ACKNOWLEDGED; only the unsupported branch and the catch downgrade it, so every
        // other status, such as active or activating, is acknowledged.
        CommandResult commandResult = new CommandResult(this.id, Status.ACKNOWLEDGED, deviceId);
        try {
            DevicePolicyManager dpm = getDevicePolicyManager(context);
            int encryptionStatus = dpm.getStorageEncryptionStatus();
            Logger.d(this, "Current storage encryption status: " + encryptionStatus);

            if (encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED) {
                commandResult.setStatus(Status.ERROR);
                commandResult.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL,
                        "Could not execute command, cause: storage encryption not supported on device."));
            } else if (encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
                // The policy is set before the screen opens; FLAG_ACTIVITY_NEW_TASK below is
                // needed because the context may not be an Activity.
                dpm.setStorageEncryption(getComponentName(context), true);
                Intent intent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // If setStorageEncryption succeeded but startActivity threw, the policy stays set
            // while the result reports ERROR.
            Logger.e(this, "Exception processing command, cause: " + e.getMessage(), e);
            commandResult.setStatus(Status.ERROR);
            commandResult.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL,
                    "Could not execute command, cause: " + e.getMessage()));
        }
        return commandResult;
    }
}
