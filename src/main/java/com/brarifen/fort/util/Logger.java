/*
 * Static logging front end. Each call builds a tag of the form BrariFen:name and passes it to
 * doLog, which always forwards to LogCollector and writes to logcat only when debug mode is on in
 * AppConfig. The overloads that take an Object use the simple name of its runtime class, so
 * Logger.e(this, ...) inside GetInstalledApplicationTask is tagged
 * BrariFen:GetInstalledApplicationTask.
 */
package com.brarifen.fort.util;

import android.util.Log;

import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;

public class Logger {
	public static final String PRO_MDM_DEBUG_TAG = "BrariFen";
	
	/**
	 * These values 1 to 4 are this class's own priorities, not the android.util.Log constants.
	 * They are the numbers written into LogCollector lines, and the switch in doLog maps them to
	 * logcat calls.
	 */
	private static final int DEBUG = 1;
    private static final int INFO = 2;
    private static final int WARN = 3;
    private static final int ERROR = 4;

    public static void d(String tag, String msg) {
        doLog(tag, DEBUG, msg, null);
    }

    public static void d(Object classInstance, String msg) {
        // For an anonymous class getSimpleName is empty, which leaves the tag as BrariFen: alone.
        String tag = classInstance.getClass().getSimpleName();
        doLog(tag, DEBUG, msg, null);
    }

    public static void d(Object classInstance, String msg, Throwable exception) {
        String tag = classInstance.getClass().getSimpleName();
        doLog(tag, DEBUG, msg, exception);
    }

    public static void i(Object classInstance, String msg) {
        String tag = classInstance.getClass().getSimpleName();
        doLog(tag, INFO, msg, null);
    }

    public static void i(Object classInstance, String msg, Throwable exception) {
        String tag = classInstance.getClass().getSimpleName();
        doLog(tag, INFO, msg, exception);
    }

    public static void w(Object classInstance, String msg) {
        String tag = classInstance.getClass().getSimpleName();
        doLog(tag, WARN, msg, null);
    }

    public static void w(Object classInstance, String msg, Throwable exception) {
        String tag = classInstance.getClass().getSimpleName();
        doLog(tag, WARN, msg, exception);
    }

    public static void e(String tag, String msg) {
        doLog(tag, ERROR, msg, null);
    }

    public static void e(Object classInstance, String msg) {
        String tag = classInstance.getClass().getSimpleName();
        doLog(tag, ERROR, msg, null);
    }

    public static void e(String tag, String msg, Throwable exception) {
        doLog(tag, ERROR, msg, exception);
    }

    public static void e(Object classInstance, String msg, Throwable exception) {
        String tag = classInstance.getClass().getSimpleName();
        doLog(tag, ERROR, msg, exception);
    }

    private static void doLog(String tag, int priority, String msg, Throwable exception) {
        AppConfig config = AppManager.getInstance().getAppConfig();
        String s = PRO_MDM_DEBUG_TAG + ":" + tag;
        // A null message is replaced so that the cache entry and the logcat call always receive a
        // string.
        if(msg == null) msg = "";

        if(exception == null) {
            // LogCollector checks its own enable flag, so entries may be cached while nothing
            // reaches logcat, and the other way round.
            LogCollector.addLogEntry(s, priority, msg);
        } else {
            LogCollector.addLogEntry(s, priority, msg, exception);
        }

        if(config.getDebugMode()) {
            switch (priority) {
                case DEBUG:
                    // android.util.Log accepts a null throwable and then prints no stack trace.
                    Log.d(s, msg, exception);
                    break;
                case INFO:
                    Log.i(s, msg, exception);
                    break;
                case WARN:
                    Log.w(s, msg, exception);
                    break;
                case ERROR:
                    Log.e(s, msg, exception);
                    break;
            }
        }
    }
}
