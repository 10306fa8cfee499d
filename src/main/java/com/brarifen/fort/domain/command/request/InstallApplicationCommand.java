/*
 * Checks the app-management access right, reads the package name and management flags from the
 * command's "Command" dictionary and records the flags in AppConfig for that package. An installed
 * package has its pending mark cleared; any other package gets one, and the store prompt screen is
 * started. In both cases a local "managed-apps-refresh" broadcast tells listeners to reload, and
 * the command is acknowledged with the state it reached. getAppVersionCode is a separate static
 * helper that looks a package up in PackageManager.
 */
package com.brarifen.fort.domain.command.request;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.activities.InstallApplicationFromStore;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.command.result.InstallApplicationResult;
import com.brarifen.fort.domain.xml.Key;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.AccessRights;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.util.Map;

/**
 * Makes the app named by "Identifier" a managed app, with the "ManagementFlags" sent. An app that
 * is already installed is reported Managed. There is no store to install from here, so any other
 * app is left pending and the user is asked to install it from the store (InstallApplicationFromStore);
 * the result reports it Prompting.
 */
public class InstallApplicationCommand extends Command {

    /**
     * Installation states sent back in InstallApplicationResult, beside Key.Application.FAILED for
     * refusals.
     */
    private static final String STATE_MANAGED = "Managed";
    private static final String STATE_PROMPTING = "Prompting";

    public InstallApplicationCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        if (!AccessRights.checkAccessRight(context, Key.AccessRights.ALLOW_APP_MANAGEMENT)) {
            return notAuthorised(new InstallApplicationResult(id, Status.ERROR, deviceId, Key.Application.FAILED, null));
        }

        Map<String, Object> params = getCommandParamsMap();
        Object packageName = params.get(Key.Application.IDENTIFIER);
        // Rejects a missing, empty or non-string identifier, e.g. an Integer 42, before anything
        // is written to AppConfig.
        if (!(packageName instanceof String) || ((String) packageName).isEmpty()) {
            CommandResult result = new InstallApplicationResult(id, Status.ERROR, deviceId, Key.Application.FAILED, null);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL, "No application identifier"));
            return result;
        }
        String pkg = (String) packageName;
        Object flags = params.get(Key.Application.MANAGEMENT_FLAGS);
        // Any Number is accepted and cut to int; a missing or non-numeric value means 0, e.g. 5L
        // gives 5 and the string "5" gives 0.
        int managementFlags = flags instanceof Number ? ((Number) flags).intValue() : 0;
        Logger.i(this, "Install application " + pkg + ", flags: " + managementFlags + ", source: " + params.get(Key.Application.SOURCE));

        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        // Written before the installed check, so both branches keep the flags; only the pending
        // mark tells them apart.
        appConfig.setAppManagedStatus(pkg, managementFlags);

        String state;
        if (DataUtil.isAppInstalled(context, pkg)) {
            // Clears a mark left by an earlier command for the same package that was pending and
            // is now installed.
            appConfig.removeAppPendingManagedStatus(pkg);
            state = STATE_MANAGED;
        } else {
            appConfig.setAppPendingManagedStatus(pkg);
            state = STATE_PROMPTING;
            // A failure to open the prompt is only logged inside, so the result still reports
            // Prompting.
            promptInstallFromStore(context, pkg);
        }
        // Sent after AppConfig is updated, so receivers read the new state.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("managed-apps-refresh"));

        return new InstallApplicationResult(id, Status.ACKNOWLEDGED, deviceId, state, null);
    }

    private void promptInstallFromStore(Context context, String pkg) {
        try {
            Intent intent = new Intent(context, InstallApplicationFromStore.class);
            // The extras carry the package, this command's UUID and the device id to the prompt
            // screen.
            intent.putExtra("packageName", pkg);
            intent.putExtra("id", id);
            intent.putExtra("deviceId", deviceId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.e(this, "Could not open the store install screen for " + pkg + ". Cause: " + e.getMessage(), e);
        }
    }

    /**
     * The version code of an installed package, 0 when it is not installed.
     */
    public static long getAppVersionCode(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // getLongVersionCode exists from API 28 (P); older releases only have the int
            // versionCode, widened to long here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
