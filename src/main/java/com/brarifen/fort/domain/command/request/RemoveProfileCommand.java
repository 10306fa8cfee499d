/*
 * Removes one installed profile after checking the profile-installation access right. doExecute
 * requires Identifier to be a string among ConfigProfileManager's profile ids. It then calls
 * uninstallProfile with true, the same call InstallProfileCommand makes when it replaces a
 * profile, and broadcasts a profile-list refresh. The result starts as ERROR and becomes
 * ACKNOWLEDGED only if uninstallProfile returns normally.
 */
package com.brarifen.fort.domain.command.request;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.xml.Key;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.AccessRights;
import com.brarifen.fort.util.Logger;

import java.util.Map;

/**
 * Removes the installed profile named by the "Identifier" parameter and undoes its policies.
 */
public class RemoveProfileCommand extends Command {

    public RemoveProfileCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        CommandResult result = new CommandResult(id, Status.ERROR, deviceId);
        if (!AccessRights.checkAccessRight(context, Key.AccessRights.ALLOW_INSTALLATION_AND_REMOVAL_OF_CONFIGURATION_PROFILES)) {
            return notAuthorised(result);
        }

        Object identifier = getCommandParamsMap().get(Key.IDENTIFIER);
        ConfigProfileManager profileManager = ConfigProfileManager.getInstance(context);
        // A non-string or unknown identifier ends the command with ERROR before anything is
        // uninstalled. A missing identifier appears as "null" in the message.
        if (!(identifier instanceof String) || !profileManager.getProfileIds().contains(identifier)) {
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL, "Profile not installed: " + identifier));
            return result;
        }

        try {
            // Passing true here matches the uninstall that InstallProfileCommand performs before
            // it replaces a profile.
            profileManager.uninstallProfile((String) identifier, true);
            // The refresh is only sent after a successful uninstall, so a failure below leaves
            // listeners without a reload.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("profile-list-refresh"));
            result.setStatus(Status.ACKNOWLEDGED);
        } catch (Exception e) {
            // Any exception keeps the status ERROR and adds a general error naming the identifier.
            Logger.e(this, "Failed to remove profile " + identifier + ". Cause: " + e.getMessage(), e);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL,
                    "Failed to remove profile " + identifier + ". Cause: " + e.getMessage()));
        }
        return result;
    }
}
