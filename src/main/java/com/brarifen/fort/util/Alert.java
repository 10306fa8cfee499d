/*
 * Posts system notifications for alerts, VPN configuration files and a license-activation prompt.
 * The two push methods hop onto the main thread with a Handler and hand off to buildNotification.
 * buildNotification creates the channel on Android 8 and later, then issues the notification with
 * an optional tap intent. pushNotificationAlert also appends each message to a running log kept in
 * the app config and passes the whole log to the alert screen. Channel holds the strings used as
 * both channel id and channel name.
 */
package com.brarifen.fort.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.brarifen.fort.R;
import com.brarifen.fort.activities.AlertActivity;
import com.brarifen.fort.activities.Home;
import com.brarifen.fort.activities.OpenVpnConfigList;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;

public class Alert {

    /**
     * Posting to the main looper lets this be called from any thread. The work runs later, so the
     * method returns before the log is updated or the notification appears.
     */
    public static void pushNotificationAlert(Context context, Uri soundUri, String message, String link, String time){

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                AppConfig conf= AppManager.getInstance(context).getAppConfig();
                String notif=conf.getNotifications();


                StringBuilder sb=new StringBuilder();
                if(link==null){
                    // Appends one line to the stored log. With log "- 09:00:    Hi\n", time
                    // "10:00", message "Bye" and link "x", the new log ends with "- 10:00:    Bye
                    // x\n".
                    sb.append(notif+"- "+time+":    "+message+"\n");
                }else {
                    sb.append(notif+"- "+time+":    "+message+" "+link+"\n");
                }
                conf.setNotifications(sb.toString());
                Intent intent = new Intent(context, AlertActivity.class);
                intent.putExtra("alerts", sb.toString());
                intent.putExtra("alert", message);
                intent.putExtra("link", link);
                // These flags start AlertActivity in a fresh task and clear any existing one. The
                // extras carry the full log, the latest message and the link.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                Alert.buildNotification(context, intent, message, soundUri, Channel.NOTIFICATIONS, R.drawable.folder);
                DataUtil.enableComponent(context, AlertActivity.class);
            }
        });
    }

    /**
     * Tapping the notification opens OpenVpnConfigList with the file passed as the "ovpnFile"
     * extra. No log entry is written here.
     */
    public static void pushVpnAlert(Context context, Uri soundUri, String message, String ovpnFile){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, OpenVpnConfigList.class);
                intent.putExtra("ovpnFile", ovpnFile);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

               Alert.buildNotification(context, intent, message, soundUri, Channel.VPN, R.drawable.icon);
            }
        });
    }

    /**
     * A null intent gives a notification with no tap action. The id is the current time in
     * milliseconds truncated to int. It serves as both the notification id and the PendingIntent
     * request code, so separate calls normally add new notifications with their own pending
     * intents instead of replacing earlier ones.
     */
    public static void buildNotification(Context context, Intent intent, String message, Uri soundUri, String channelName, int icon) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = (int) System.currentTimeMillis();
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelName);
        mBuilder.setContentTitle(context.getResources().getString(R.string.brarifen_notifications))
                .setLargeIcon(largeIcon)
                .setContentText(message)
                .setSound(soundUri)
                .setSmallIcon(icon)
                .setAutoCancel(true);
        if(intent != null) {
            // Apps targeting Android 12 or later must state mutability when creating a
            // PendingIntent, which is why FLAG_IMMUTABLE is set.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(pendingIntent).build();
        }
        // Channels exist only on API 26 and later. Creating a channel that already exists keeps
        // the existing one and its importance, so calling this before each notify is allowed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    channelName, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(mChannel);
        }
        notificationManager.notify(id, mBuilder.build());
    }

    /**
     * Acts only when DataUtil reports the component present and not unlocked. It uses the fixed id
     * 987654321 for both the notification and the request code, so repeated calls replace one
     * prompt instead of stacking copies. Tapping the prompt opens Home in a fresh task.
     */
    public static void pushSafeLicenseActivationNotificationIfNeeded(Context context){
        if (DataUtil.isSamsungSafePresent() && !DataUtil.isSamsungSafeUnlocked(context)){
            Intent intent = new Intent(context, Home.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 987654321, intent, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, Channel.SAFE_LICENSE_ALERT);
            mBuilder.setContentTitle(context.getResources().getString(R.string.knox_licence_activation))
                    .setLargeIcon(largeIcon)
                    .setContentText(context.getResources().getString(R.string.knox_notification_click))
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setSmallIcon(R.drawable.icon)
                    .setAutoCancel(true);
            mBuilder.setContentIntent(pendingIntent).build();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Importance is HIGH here and DEFAULT in buildNotification. A channel's importance
                // is fixed once it is created, so changing these values does not alter channels
                // already on a device.
                NotificationChannel mChannel = new NotificationChannel(
                        Channel.SAFE_LICENSE_ALERT,
                        Channel.SAFE_LICENSE_ALERT,
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(mChannel);
            }
            notificationManager.notify(987654321, mBuilder.build());
        }
    }

    /**
     * Each name is used as both the channel id and the user-visible channel name. Renaming a
     * constant therefore creates a new channel on devices and leaves the old one in place.
     */
    public class Channel {

        public static final String FILES = "Files";
        public static final String URL = "URL";
        public static final String MAIL_ACCOUNT = "Mail Account";
        public static final String CERT_INSTALL = "Certificate Install";
        public static final String DISENROLL = "Disenroll";
        public static final String VPN = "VPN";
        public static final String NOTIFICATIONS = "Notifications";
        public static final String PASSWORD_UPDATE = "Password Update";
        public static final String MANAGED_APPS = "Managed Apps";
        public static final String SAFE_LICENSE_ALERT = "Safe License Alert";
    }
}
