package com.brarifen.fort.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.brarifen.fort.activities.PasswordUpdateRequired;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.Logger;

/**
 * Periodic password check scheduled by AppManager.schedulePeriodicPasswordCheck: while the device
 * password does not meet the installed policy, the PasswordUpdateRequired screen is shown.
 */
public class PasswordCheckWorker extends Worker {

    public PasswordCheckWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // WorkManager may start this first in a fresh process: the app manager comes before any log.
        AppManager.getInstance(context);
        if (PasswordUpdateRequired.isPasscodeUpdateNeeded(context)) {
            Logger.i(this, "Password does not meet the requirements, asking for a new one");
            Intent intent = new Intent(context, PasswordUpdateRequired.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return Result.success();
    }
}
