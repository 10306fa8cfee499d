/*
 * Applies a server-sent polling interval. After the device-admin check, it reads the interval from
 * the command parameters, stores it in the app configuration and reschedules periodic server
 * polling.
 */
package com.brarifen.fort.domain.command.request;

import android.content.Context;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.Logger;

import java.util.Map;

public class ServerPoolingCommand extends Command
{
    public ServerPoolingCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        // Without active device admin, nothing is read or changed, and the command fails with its
        // own status.
        if (!isAdminStatusActive(context))
            return new CommandResult(this.id, Status.ERROR_DEVICE_ADMIN_NOT_ACTIVE, this.deviceId);
        Logger.i(this, "Server pooling command received");
        Map<String, Object> params = getCommandParamsMap();
        // The parameter must arrive as an Integer; any other type fails the cast.
        Integer serverPoolingInterval = (Integer)params.get("PoolingInterval");
        // Zero is accepted as a valid interval; only negative values take the error path below.
        if (serverPoolingInterval >= 0) {
            AppManager appManager = AppManager.getInstance(context);
            AppConfig appConfig = appManager.getAppConfig();

            // A failed save is only logged. Scheduling and the acknowledgement still happen, so
            // the server sees success even when the value was not persisted.
            if (!appConfig.setServerPoolingIntervalInMinutes(serverPoolingInterval))
                Logger.w(this, "Could not save server pooling interval to config store. Cause: API call failed");

            appManager.schedulePeriodicServerPooling();
            return new CommandResult(this.id, Status.ACKNOWLEDGED, this.deviceId);
        }
        CommandResult result = new CommandResult(this.id, Status.ERROR, this.deviceId);
        result.addErrorInChain(CommandError.createGeneralError(
                CommandError.DOMAIN_GENERAL, "Invalid interval in command"));
        return result;
    }
}
