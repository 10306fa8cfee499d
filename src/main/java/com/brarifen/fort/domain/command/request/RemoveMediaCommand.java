/*
 * Removes one managed media item after the app-management access check. doExecute looks up the
 * PersistentID with findMedia, which scans the stored managed media list and compares ids as
 * strings. When the item is found, it deletes the file that InstallMediaCommand.getMediaFile
 * resolves from the id and kind, removes the metadata and broadcasts a refresh. A file that cannot
 * be deleted is only logged, and the result is still ACKNOWLEDGED.
 */
package com.brarifen.fort.domain.command.request;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.xml.Key;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.AccessRights;
import com.brarifen.fort.util.Logger;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Deletes the managed media file named by "PersistentID" and its metadata. An unknown id gives an
 * ERROR result.
 */
public class RemoveMediaCommand extends Command {

    public RemoveMediaCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        CommandResult result = new CommandResult(id, Status.ERROR, deviceId);
        if (!AccessRights.checkAccessRight(context, Key.AccessRights.ALLOW_APP_MANAGEMENT)) {
            return notAuthorised(result);
        }

        Object persistentId = getCommandParamsMap().get(Key.Media.PERSISTENT_ID);
        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        // A null id skips the lookup and goes straight to the error below. In that case the
        // message reads "PersistentID null".
        Map<?, ?> media = persistentId == null ? null : findMedia(appConfig, persistentId.toString());
        if (media == null) {
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL, "No managed media with PersistentID " + persistentId));
            return result;
        }

        // The kind comes from the stored entry, not from the command parameters, so the file path
        // matches the one used when the media was stored.
        File mediaFile = InstallMediaCommand.getMediaFile(context, persistentId, media.get(Key.Media.KIND));
        if (mediaFile != null && mediaFile.exists() && !mediaFile.delete()) {
            Logger.w(this, "Could not delete " + mediaFile);
        }
        // The metadata is removed even when the file was already gone or could not be deleted.
        appConfig.removeInstalledMedia(persistentId.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("managed-media-refresh"));
        result.setStatus(Status.ACKNOWLEDGED);
        return result;
    }

    private static Map<?, ?> findMedia(AppConfig appConfig, String persistentId) {
        Object books = appConfig.getInstalledMediaList().get(Key.Application.MANAGED_MEDIA_LIST);
        if (books instanceof List) {
            for (Object book : (List<?>) books) {
                // Both sides are compared as strings, so a stored id of 42 as a number matches the
                // parameter "42". The first matching entry is the one returned.
                if (book instanceof Map && persistentId.equals(String.valueOf(((Map<?, ?>) book).get(Key.Media.PERSISTENT_ID)))) {
                    return (Map<?, ?>) book;
                }
            }
        }
        return null;
    }
}
