package com.brarifen.fort.domain.command.request;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.util.Map;

/**
 * Reboots the device (RestartDevice). Only a device owner may do this, from Android 7.0 on.
 */
public class RestartDeviceCommand extends Command {

    private final static int REBOOT_DELAY_MS = 5 * 1000;

    public RestartDeviceCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    /**
     * ACKNOWLEDGED is returned before the reboot: it is posted to the main looper 5 s later, so the
     * result can still be sent and the server does not send the command again after the restart.
     */
    @Override
    protected CommandResult doExecute(final Context context) {
        //Check if MDM has correct device admin rights
        if (!isAdminStatusActive(context)) {
            return new CommandResult(this.id, Status.ERROR_DEVICE_ADMIN_NOT_ACTIVE, deviceId);
        }
        if (!DataUtil.isDeviceOwner(context)) {
            return new CommandResult(this.id, Status.ERROR_ANDROID_ENTERPRISE_ONLY, deviceId);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            CommandResult commandResult = new CommandResult(this.id, Status.ERROR, deviceId);
            commandResult.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL,
                    "Could not execute command, cause: restart needs Android 7.0 or later."));
            return commandResult;
        }

        Logger.i(this, "Restarting the device in " + REBOOT_DELAY_MS + " ms");
        final ComponentName admin = getComponentName(context);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    getDevicePolicyManager(context).reboot(admin);
                } catch (Exception e) {
                    // IllegalStateException during an ongoing call; the command is already answered.
                    Logger.e(RestartDeviceCommand.this, "Could not restart the device, cause: " + e.getMessage(), e);
                }
            }
        }, REBOOT_DELAY_MS);
        return new CommandResult(this.id, Status.ACKNOWLEDGED, deviceId);
    }
}
