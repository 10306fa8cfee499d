/*
 * Clears every managed media entry after the app-management access right is granted. doExecute
 * reads the managed media list from AppConfig. For each map entry, it deletes the file that
 * InstallMediaCommand.getMediaFile resolves from the entry's id and kind, then removes the stored
 * metadata by PersistentID. A failed delete is only logged. The result is ACKNOWLEDGED even when
 * the list is empty or absent.
 */
package com.brarifen.fort.domain.command.request;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.xml.Key;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.AccessRights;
import com.brarifen.fort.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Deletes every managed media file and its metadata.
 */
public class RemoveAllMediaCommand extends Command {

    public RemoveAllMediaCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        if (!AccessRights.checkAccessRight(context, Key.AccessRights.ALLOW_APP_MANAGEMENT)) {
            return notAuthorised(new CommandResult(id, Status.ERROR, deviceId));
        }

        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        // The stored value may be absent or not a List. In either case the loop runs over an empty
        // list and nothing is removed.
        Object books = appConfig.getInstalledMediaList().get(Key.Application.MANAGED_MEDIA_LIST);
        // a copy: removeInstalledMedia rewrites the stored list
        List<?> mediaList = books instanceof List ? new ArrayList<>((List<?>) books) : new ArrayList<>();
        for (Object book : mediaList) {
            // Entries that are not maps hold no id or kind, so they are left alone.
            if (!(book instanceof Map)) {
                continue;
            }
            Object persistentId = ((Map<?, ?>) book).get(Key.Media.PERSISTENT_ID);
            File mediaFile = InstallMediaCommand.getMediaFile(context, persistentId, ((Map<?, ?>) book).get(Key.Media.KIND));
            // A missing file is not an error: the entry's metadata is still removed below.
            if (mediaFile != null && mediaFile.exists() && !mediaFile.delete()) {
                Logger.w(this, "Could not delete " + mediaFile);
            }
            // Metadata removal is keyed by PersistentID, so an entry without one keeps its stored
            // record.
            if (persistentId != null) {
                appConfig.removeInstalledMedia(persistentId.toString());
            }
        }
        // The refresh broadcast is sent once, after the whole loop, not once per item.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("managed-media-refresh"));
        return new CommandResult(id, Status.ACKNOWLEDGED, deviceId);
    }
}
