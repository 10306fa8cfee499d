package com.brarifen.fort.domain.command.request;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.xml.Key;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.AccessRights;
import com.brarifen.fort.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads the "MediaURL" file into the managed media folder as "<PersistentID>.<Kind>" (Kind
 * defaults to pdf) and stores the command's other keys as its metadata, which ManagedMediaList and
 * the ManagedMediaList command read. Runs on the command thread, so the download is blocking.
 */
public class InstallMediaCommand extends Command {

    private static final int CONNECT_TIMEOUT_MS = 6000;
    private static final int READ_TIMEOUT_MS = 30000;

    public InstallMediaCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        CommandResult result = new CommandResult(id, Status.ERROR, deviceId);
        if (!AccessRights.checkAccessRight(context, Key.AccessRights.ALLOW_APP_MANAGEMENT)) {
            return notAuthorised(result);
        }

        Map<String, Object> mediaMetadata = new HashMap<>(getCommandParamsMap());
        Object mediaUrl = mediaMetadata.get(Key.Media.MEDIA_URL);
        Object persistentId = mediaMetadata.get(Key.Media.PERSISTENT_ID);
        if (!(mediaMetadata.get(Key.Media.KIND) instanceof String) || ((String) mediaMetadata.get(Key.Media.KIND)).isEmpty()) {
            mediaMetadata.put(Key.Media.KIND, Key.Media.MEDIA_EXT.substring(1));
        }
        File mediaFile = getMediaFile(context, persistentId, mediaMetadata.get(Key.Media.KIND));
        if (!(mediaUrl instanceof String) || mediaFile == null) {
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL, "MediaURL or PersistentID missing or invalid"));
            return result;
        }

        try {
            download((String) mediaUrl, mediaFile);
            AppManager.getInstance(context).getAppConfig().setInstalledMedia(mediaMetadata);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("managed-media-refresh"));
            result.setStatus(Status.ACKNOWLEDGED);
        } catch (Exception e) {
            Logger.e(this, "Failed to install media " + persistentId + ". Cause: " + e.getMessage(), e);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL,
                    "Failed to download " + mediaUrl + ". Cause: " + e.getMessage()));
        }
        return result;
    }

    /**
     * Writes to a ".part" file first, so a failed download leaves no half file under the media
     * name.
     */
    private static void download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        File partFile = new File(target.getParentFile(), target.getName() + ".part");
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status " + status);
            }
            File folder = target.getParentFile();
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Could not create " + folder);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (!partFile.renameTo(target)) {
                throw new IOException("Could not write " + target);
            }
        } finally {
            partFile.delete();
            connection.disconnect();
        }
    }

    /**
     * Where managed media is kept from API 31 on: Documents/BrariFen in the app's external files
     * (internal files when there is no external storage), both shared by the FileProvider.
     */
    public static File getStorageLocation(Context context) {
        File root = context.getExternalFilesDir(Key.Media.MEDIA_ROOT_FOLDER);
        if (root == null) {
            root = new File(context.getFilesDir(), Key.Media.MEDIA_ROOT_FOLDER);
        }
        return new File(root, Key.Media.MEDIA_FOLDER);
    }

    /**
     * The folder the media readers use: Documents/BrariFen on external storage up to API 30.
     */
    static File getMediaFolder(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            return getStorageLocation(context);
        }
        return new File(new File(Environment.getExternalStorageDirectory(), Key.Media.MEDIA_ROOT_FOLDER), Key.Media.MEDIA_FOLDER);
    }

    /**
     * "<PersistentID>.<Kind>" in the media folder; null when a part is missing or holds a path.
     */
    static File getMediaFile(Context context, Object persistentId, Object kind) {
        if (persistentId == null || kind == null) {
            return null;
        }
        String name = persistentId + "." + kind;
        if (persistentId.toString().isEmpty() || name.contains("/") || name.contains(File.separator)) {
            return null;
        }
        return new File(getMediaFolder(context), name);
    }
}
