/*
 * Posts a notification that leads the user into enrollment with a new organization URL. doExecute
 * validates the OrganizationURL parameter and builds an intent for the enrollment screen carrying
 * that URL. It wraps the intent in a PendingIntent and posts it under the fixed notification id.
 * removeOrganizationChangeNotification cancels that same id from an activity. The command is
 * acknowledged once the notification is posted, without waiting for the user to enroll.
 */
package com.brarifen.fort.domain.command.request;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.brarifen.fort.R;
import com.brarifen.fort.activities.enrollment.EnrollInitialScreen_v3;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.xml.Key;
import com.brarifen.fort.util.Alert;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.util.Map;

/**
 * Tells the user that the device is to move to another organization (ChangeOrganizationTo). A tap
 * on the notification opens enrollment with the "OrganizationURL" parameter as enrollment URL;
 * Home removes the notification once enrollment is completed.
 */
public class OrganizationChangeCommand extends Command {

    /**
     * Fixed, so that there is only ever one such notification and Home can remove it.
     */
    private static final int ORGANIZATION_CHANGE_NOTIFICATION_ID = 987654322;

    public OrganizationChangeCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        Object organizationUrl = getCommandParamsMap().get(Key.Enrollment.ORGANIZATION_URL);
        // A missing value, a non-string, or a string that DataUtil.isValidUrl rejects all end the
        // command with ERROR before anything is shown to the user.
        if (!(organizationUrl instanceof String) || !DataUtil.isValidUrl((String) organizationUrl)) {
            CommandResult commandResult = new CommandResult(this.id, Status.ERROR, deviceId);
            commandResult.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL,
                    "Could not execute command, cause: missing or invalid " + Key.Enrollment.ORGANIZATION_URL));
            return commandResult;
        }
        Logger.i(this, "Organization change to " + organizationUrl);

        // Same extras as Home's regular QR code enrollment.
        Intent intent = new Intent(context, EnrollInitialScreen_v3.class);
        // The enrollment screen reads the URL from this extra. The "ade" extra is set to false.
        intent.putExtra("enrollment_url", (String) organizationUrl);
        intent.putExtra("ade", false);
        // NEW_TASK is needed to start an activity from a non-activity context. Adding CLEAR_TASK
        // makes the enrollment screen begin a fresh task with nothing stacked under it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id doubles as the request code. With FLAG_UPDATE_CURRENT, a repeated
        // command replaces the extras of the existing PendingIntent, so the newest URL is the one
        // opened.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, ORGANIZATION_CHANGE_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The builder posts on the NOTIFICATIONS channel, which must exist on Android 8.0 and
        // later for the notification to appear. It is created below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Alert.Channel.NOTIFICATIONS);
        builder.setContentTitle(context.getString(R.string.brarifen_notifications))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .setContentText("Your device is moving to a new organization. Tap to enroll.")
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Channels only exist from Android 8.0. Creating a channel that already exists does not
        // reset the settings the user chose for it, so this can run on every command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(
                    Alert.Channel.NOTIFICATIONS, Alert.Channel.NOTIFICATIONS, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Posting under the same id replaces an earlier organization-change notification instead
        // of adding a second one. setAutoCancel above removes it when it is tapped.
        notificationManager.notify(ORGANIZATION_CHANGE_NOTIFICATION_ID, builder.build());

        return new CommandResult(this.id, Status.ACKNOWLEDGED, deviceId);
    }

    /**
     * If getSystemService returns no NotificationManager, the cancel is simply skipped.
     */
    public static void removeOrganizationChangeNotification(Activity activity) {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(ORGANIZATION_CHANGE_NOTIFICATION_ID);
        }
    }
}
