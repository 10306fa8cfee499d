/*
 * Turns the asynchronous command loop into a blocking WorkManager run. doWork starts
 * AppManager.poolServer with a callback, then waits on a one-count latch until that callback fires
 * or the timeout passes. The callback's Boolean picks success or retry, and a timeout or interrupt
 * also asks for a retry.
 */
package com.brarifen.fort.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.Callback;
import com.brarifen.fort.util.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Polls the MDM server once: runs one command loop and waits for its end. Enqueued once after
 * enrollment and periodically by AppManager.schedulePeriodicServerPooling.
 */
public class ServerPoolingWorker extends Worker {

    /** Stays below WorkManager's 10 minute limit for one run. */
    private static final long POOL_TIMEOUT_MINUTES = 8;

    public ServerPoolingWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppManager appManager = AppManager.getInstance(getApplicationContext());
        // Without check-in there is nothing to poll, so the run reports success and WorkManager
        // does not retry it.
        if (!appManager.isCheckedIn()) {
            Logger.d(this, "Not checked in, server pooling skipped");
            return Result.success();
        }

        // The callback may run on another thread, so the latch hands its result across to this one
        // before success is read.
        final CountDownLatch finished = new CountDownLatch(1);
        final AtomicBoolean success = new AtomicBoolean(false);
        appManager.poolServer(new Callback() {
            @Override
            public void handleMessage(Object result) {
                // Only Boolean.TRUE counts as success, so null or any other value leaves false.
                success.set(Boolean.TRUE.equals(result));
                finished.countDown();
            }
        });

        try {
            if (!finished.await(POOL_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                Logger.w(this, "Server pooling did not finish in time");
                return Result.retry();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            return Result.retry();
        }
        return success.get() ? Result.success() : Result.retry();
    }
}
