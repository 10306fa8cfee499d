/*
 * Stops managing an app and uninstalls it when it is present. doExecute runs the gates in a fixed
 * order: access right, package parameter, managed or installed lookup, then device owner, but only
 * for an installed app. It then asks PackageInstaller to uninstall, clears both managed flags in
 * AppConfig and broadcasts a refresh. The result starts as ERROR and turns ACKNOWLEDGED only after
 * every step has returned normally.
 */
package com.brarifen.fort.domain.command.request;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.xml.Key;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.AccessRights;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.util.Map;

/**
 * Ends the management of the app named by "Identifier" and, when it is installed, uninstalls it,
 * which needs device owner. An app that is neither managed nor installed gives
 * ERROR_NO_APPLICATION_ON_DEVICE. The uninstall is only requested: its outcome is not awaited.
 */
public class RemoveApplicationCommand extends Command {

    public RemoveApplicationCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        CommandResult result = new CommandResult(id, Status.ERROR, deviceId);
        if (!AccessRights.checkAccessRight(context, Key.AccessRights.ALLOW_APP_MANAGEMENT)) {
            return notAuthorised(result);
        }

        Object packageName = getCommandParamsMap().get(Key.Application.IDENTIFIER);
        // A missing, non-string or empty identifier gets the same status as an app that is not on
        // the device.
        if (!(packageName instanceof String) || ((String) packageName).isEmpty()) {
            return new CommandResult(id, Status.ERROR_NO_APPLICATION_ON_DEVICE, deviceId);
        }
        String pkg = (String) packageName;
        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        // An app counts as managed if its stored managed status is anything other than -1, or if a
        // pending managed status is set.
        boolean isManaged = appConfig.getAppManagedStatus(pkg) != -1 || appConfig.getAppPendingManagedStatus(pkg);
        boolean isInstalled = DataUtil.isAppInstalled(context, pkg);
        // For example, an app that is managed but already uninstalled passes this check. It skips
        // the uninstall below and only has its managed state cleared.
        if (!isManaged && !isInstalled) {
            return new CommandResult(id, Status.ERROR_NO_APPLICATION_ON_DEVICE, deviceId);
        }
        // Device owner is only required when there is something to uninstall. Clearing managed
        // state alone needs no device owner.
        if (isInstalled && !DataUtil.isDeviceOwner(context)) {
            return new CommandResult(id, Status.ERROR_ANDROID_ENTERPRISE_ONLY, deviceId);
        }

        try {
            if (isInstalled) {
                Logger.i(this, "Uninstalling " + pkg);
                // FLAG_IMMUTABLE exists only from Android 6.0 (API 23), so older releases pass no
                // flags.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                // The uninstall outcome is delivered as a broadcast limited to this app's own
                // package through setPackage. Request code 0 means every uninstall shares this one
                // PendingIntent.
                PendingIntent statusIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent(context.getPackageName() + ".UNINSTALL_STATUS").setPackage(context.getPackageName()), flags);
                context.getPackageManager().getPackageInstaller().uninstall(pkg, statusIntent.getIntentSender());
            }
            // -1 is the "not managed" value of the managed-app store
            appConfig.setAppManagedStatus(pkg, -1);
            // The pending flag is cleared too, so neither of the two checks above marks the app as
            // managed afterwards.
            appConfig.removeAppPendingManagedStatus(pkg);
            // The refresh broadcast is sent before the uninstall completes, because the uninstall
            // runs asynchronously.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("managed-apps-refresh"));
            result.setStatus(Status.ACKNOWLEDGED);
        } catch (Exception e) {
            Logger.e(this, "Failed to remove application " + pkg + ". Cause: " + e.getMessage(), e);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL,
                    "Failed to remove application " + pkg + ". Cause: " + e.getMessage()));
        }
        return result;
    }
}
