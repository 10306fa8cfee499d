package com.brarifen.fort.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarifen.fort.activities.KioskActivity;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

/**
 * After a reboot: an enrolled device gets its periodic server poll scheduled again and reconnects to
 * its push server when one is stored; kiosk mode comes back when it was on.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        AppManager appManager = AppManager.getInstance(context);
        if (appManager.isEnrollmentCompleted()) {
            appManager.schedulePeriodicServerPooling();
            if (!appManager.getAppConfig().getPushServer().isEmpty()) {
                context.startService(new Intent(context, SocketIOPushService.class));
            }
        } else {
            Logger.d(this, "Enrollment not completed, server pooling not scheduled after boot");
        }
        startKioskActivityIfNedded(context, appManager);
    }

    /**
     * Starts KioskActivity in a new task while the app config marks kiosk mode active; the activity
     * pins itself with lock task mode. As in LockDownPolicy, only a device or profile owner starts
     * it (Knox kiosk mode on older Samsung devices needs no activity).
     */
    public static void startKioskActivityIfNedded(Context context, AppManager appManager) {
        if (!appManager.getAppConfig().getIsKioskActive()) {
            return;
        }
        if (!DataUtil.isDeviceOwner(context) && !DataUtil.isProfileOwner(context)) {
            Logger.d(BootCompletedReceiver.class.getSimpleName(), "Kiosk mode active but app is not device or profile owner, kiosk activity not started");
            return;
        }
        Intent intent = new Intent(context, KioskActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
