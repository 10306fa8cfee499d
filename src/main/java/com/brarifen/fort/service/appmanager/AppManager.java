package com.brarifen.fort.service.appmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.brarifen.fort.C;
import com.brarifen.fort.R;
import com.brarifen.fort.activities.Home;
import com.brarifen.fort.communication.ServerInterface;
import com.brarifen.fort.domain.xml.Key;
import com.brarifen.fort.service.CommandExecutorService;
import com.brarifen.fort.service.PasswordCheckWorker;
import com.brarifen.fort.service.ServerPoolingWorker;
import com.brarifen.fort.service.SocketIOPushService;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.Alert;
import com.brarifen.fort.util.AppConfigHelper;
import com.brarifen.fort.util.Callback;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.DeviceInfoUtil;
import com.brarifen.fort.util.GetInstalledApplicationTask;
import com.brarifen.fort.util.LogCollector;
import com.brarifen.fort.util.Logger;

import eu.alritra.framework.HttpClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import xmlwise.Plist;

/**
 * Central application state: enrollment and check-in flags over AppConfig, the check-in and
 * check-out messages, server polling and the periodic work that drives it.
 */
public class AppManager {

    /**
     * Stored as the push token while none has been obtained.
     */
    public static final String NO_PUSH_TOKEN = "NoPushToken";

    private static final String MESSAGE_TYPE_TOKEN_UPDATE = "TokenUpdate";
    private static final String MESSAGE_TYPE_CHECK_OUT = "CheckOut";
    private static final String SERVER_POOLING_WORK = "ServerPooling";
    private static final String PASSWORD_CHECK_WORK = "PasswordCheck";

    private static AppManager _instance;

    private final Context _context;
    private final AppConfig _appConfig;

    /**
     * Told whether the check-in message was accepted by the server (HTTP 200).
     */
    public interface CheckInResponseListener {
        void onResponse(boolean checkInSuccessful);
    }

    /**
     * Reason sent as the Topic of a check-out message.
     */
    public enum CheckOutTopic {
        GENERAL_CHECKOUT,
        MDM_INITIALIZED_WIPE
    }

    private AppManager(Context context) {
        _context = context;
        _appConfig = AppConfig.getInstance(context);
    }

    /**
     * The application context of the first call is kept for the life of the process.
     */
    public static synchronized AppManager getInstance(Context context) {
        if (_instance == null) {
            Context appContext = context.getApplicationContext();
            _instance = new AppManager(appContext != null ? appContext : context);
            LogCollector.setAppVersion(_instance.getAppVersionName());
            LogCollector.setDeviceId(DeviceInfoUtil.getDeviceId(_instance._context));
        }
        return _instance;
    }

    /**
     * Returns the instance created by getInstance(Context), or null before that.
     */
    public static AppManager getInstance() {
        return _instance;
    }

    public AppConfig getAppConfig() {
        return _appConfig;
    }

    public boolean isEnrollmentCompleted() {
        return _appConfig.getIsEnrollmentCompleted();
    }

    public boolean isCheckedIn() {
        return _appConfig.isCheckedIn();
    }

    public void setIsCheckedIn(boolean isCheckedIn) {
        _appConfig.setIsCheckedIn(isCheckedIn);
    }

    public boolean isDeviceCertificateStored() {
        return _appConfig.getIsDeviceCertificateStored();
    }

    public void setIsDeviceCertificateInstalled(boolean isInstalled) {
        _appConfig.setIsDeviceCertificateStored(isInstalled);
    }

    /**
     * True when a push token other than NO_PUSH_TOKEN is stored, or, as Home counts it, when the
     * device has no Google Play services to register with.
     */
    public boolean isRegisteredToFCM(Context context) {
        if (!DataUtil.isGooglePlayServicesAvailable(context)) return true;
        String token = _appConfig.getFCMTokenFromFortPrefs();
        return token != null && !token.isEmpty() && !token.equals(NO_PUSH_TOKEN);
    }

    /**
     * versionName of this package, or "" when it cannot be read.
     */
    public String getAppVersionName() {
        try {
            PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            return packageInfo.versionName == null ? "" : packageInfo.versionName;
        } catch (Exception e) {
            Logger.e(this, "Could not read app version name. Cause: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Sends the TokenUpdate check-in message to the check-in URL. The listener is called once, on
     * the main thread; success (HTTP 200) marks the app as checked in and refreshes the cached list
     * of installed applications that GetInstalledApplicationList reports.
     */
    public void checkIn(final CheckInResponseListener listener) {
        String checkInUrl = _appConfig.getCheckInUrl();
        if (checkInUrl == null || checkInUrl.isEmpty()) {
            Logger.e(this, "CheckIn not possible, no check-in URL configured");
            notifyCheckInFailed(listener);
            return;
        }

        String message = createCheckInMessage(MESSAGE_TYPE_TOKEN_UPDATE, _context.getPackageName());
        try {
            ServerInterface.getInstance(_context).executePutRequest(message, checkInUrl,
                    ServerInterface.ContentType.PRO_MDM_CHECKIN, new HttpClient.StringResponseListener() {
                        @Override
                        public void onResponse(String data, int code, Exception error) {
                            boolean success = error == null && code == ServerInterface.STATUS_OK;
                            if (success) {
                                setIsCheckedIn(true);
                                new GetInstalledApplicationTask(_context, false, false).execute();
                            } else {
                                Logger.e(AppManager.this, "CheckIn failed. Status: " + code
                                        + (error != null ? ", cause: " + error.getMessage() : ""));
                            }
                            listener.onResponse(success);
                        }
                    });
        } catch (Exception e) {
            Logger.e(this, "Could not send CheckIn. Cause: " + e.getMessage(), e);
            notifyCheckInFailed(listener);
        }
    }

    /**
     * Listeners touch the UI, so a failure found before sending is also reported on the main thread.
     */
    private void notifyCheckInFailed(final CheckInResponseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(false);
            }
        });
    }

    /**
     * Returns the app to the not-enrolled state: optionally sends a check-out message with the
     * given topic and uninstalls all configuration profiles (reverting their policies, and dropping
     * the agent's configuration from the server), then clears the enrollment and check-in flags and
     * stops server polling and password checks.
     */
    public void resetAppToInitialState(boolean sendCheckOut, boolean uninstallProfiles, CheckOutTopic topic) {
        Logger.i(this, "Resetting app to initial state. CheckOut: " + sendCheckOut + ", uninstall profiles: "
                + uninstallProfiles + ", topic: " + topic);

        if (sendCheckOut) {
            checkOut(topic);
        }

        if (uninstallProfiles) {
            try {
                ConfigProfileManager.getInstance(_context).uninstallAllProfiles(true);
            } catch (Exception e) {
                Logger.w(this, "Failed to uninstall all profiles. Cause: " + e.getMessage());
            }
            // the agent's own configuration from the server goes with its profiles
            AppConfigHelper.deleteOrganizationInfo(_context);
            AppConfigHelper.deleteManagedAppsPrefs(_context);
            AppConfigHelper.deletePushServer(_context);
            _context.stopService(new Intent(_context, SocketIOPushService.class));
        }

        _appConfig.setEnrollmentCompleted(false);
        setIsCheckedIn(false);

        try {
            WorkManager workManager = WorkManager.getInstance(_context);
            workManager.cancelUniqueWork(SERVER_POOLING_WORK);
            workManager.cancelUniqueWork(PASSWORD_CHECK_WORK);
        } catch (Exception e) {
            Logger.w(this, "Could not cancel periodic work. Cause: " + e.getMessage());
        }

        CommandExecutorService.getInstance(_context, DeviceInfoUtil.getDeviceId(_context)).resetConfiguration();
    }

    public void poolServer() {
        poolServer(null);
    }

    /**
     * Runs the command loop with the server; the callback (may be null) gets a Boolean success.
     */
    public void poolServer(Callback callback) {
        CommandExecutorService.getInstance(_context, DeviceInfoUtil.getDeviceId(_context))
                .startProcessingCommands(callback);
    }

    /**
     * (Re)schedules the periodic poll with the stored interval in minutes, the default when none is
     * stored (-1). An interval of 0 stops periodic polling.
     */
    public void schedulePeriodicServerPooling() {
        int intervalMinutes = _appConfig.getServerPoolingIntervalInMinutes();
        if (intervalMinutes < 0) {
            intervalMinutes = C.serverPoolingDefaultIntervalMinutes(_context);
        }

        try {
            WorkManager workManager = WorkManager.getInstance(_context);
            if (intervalMinutes == 0) {
                Logger.i(this, "Server pooling interval is 0, periodic server pooling stopped");
                workManager.cancelUniqueWork(SERVER_POOLING_WORK);
                return;
            }

            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(ServerPoolingWorker.class, intervalMinutes, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .build();
            workManager.enqueueUniquePeriodicWork(SERVER_POOLING_WORK, ExistingPeriodicWorkPolicy.REPLACE, request);
            Logger.i(this, "Periodic server pooling scheduled every " + intervalMinutes + " minutes");
        } catch (Exception e) {
            Logger.e(this, "Could not schedule periodic server pooling. Cause: " + e.getMessage(), e);
        }
    }

    /**
     * Checks the device password every given number of minutes (WorkManager runs periodic work at
     * most every 15 minutes) and asks for a new one while it does not meet the policy.
     */
    public void schedulePeriodicPasswordCheck(int minutes) {
        try {
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(PasswordCheckWorker.class, minutes, TimeUnit.MINUTES)
                    .build();
            WorkManager.getInstance(_context)
                    .enqueueUniquePeriodicWork(PASSWORD_CHECK_WORK, ExistingPeriodicWorkPolicy.REPLACE, request);
        } catch (Exception e) {
            Logger.e(this, "Could not schedule periodic password check. Cause: " + e.getMessage(), e);
        }
    }

    /**
     * Tells the user that the Knox licence and container are ready to be activated; a tap opens Home,
     * whose menu offers the activation.
     */
    public void createKnoxReadyNotification() {
        Intent intent = new Intent(_context, Home.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Alert.buildNotification(_context, intent, _context.getString(R.string.knox_notification_click),
                Settings.System.DEFAULT_NOTIFICATION_URI, Alert.Channel.NOTIFICATIONS, R.drawable.icon);
    }

    /**
     * Tells the user that the SD card is to be encrypted; a tap opens the security settings.
     */
    public void createEncryptSDCardNotification() {
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Alert.buildNotification(_context, intent, _context.getString(R.string.sd_card_encrypt),
                Settings.System.DEFAULT_NOTIFICATION_URI, Alert.Channel.NOTIFICATIONS, R.drawable.icon);
    }

    /**
     * Drops the stored Knox container profiles without reverting their policies (the container
     * they applied to is gone).
     */
    public void deleteAllKnoxPoliciesFromLocalStore() {
        ConfigProfileManager profileManager = ConfigProfileManager.getInstance(_context);
        for (String profileId : profileManager.getProfileIds()) {
            if (profileManager.getConfigProfile(profileId).isKnoxProfile()) {
                profileManager.uninstallProfile(profileId, false);
            }
        }
    }

    /**
     * Sends the CheckOut message; the outcome is only logged.
     */
    private void checkOut(CheckOutTopic topic) {
        String checkOutUrl = _appConfig.getCheckInUrl();
        if (checkOutUrl == null || checkOutUrl.isEmpty()) {
            Logger.w(this, "CheckOut not sent, no check-in URL configured");
            return;
        }

        String message = createCheckInMessage(MESSAGE_TYPE_CHECK_OUT, topic.name());
        try {
            ServerInterface.getInstance(_context).executePutRequest(message, checkOutUrl,
                    ServerInterface.ContentType.PRO_MDM_CHECKIN, new HttpClient.StringResponseListener() {
                        @Override
                        public void onResponse(String data, int code, Exception error) {
                            if (error == null && code == ServerInterface.STATUS_OK) {
                                Logger.i(AppManager.this, "CheckOut successful");
                            } else {
                                Logger.w(AppManager.this, "CheckOut failed. Status: " + code
                                        + (error != null ? ", cause: " + error.getMessage() : ""));
                            }
                        }
                    });
        } catch (Exception e) {
            Logger.e(this, "Could not send CheckOut. Cause: " + e.getMessage(), e);
        }
    }

    /**
     * Plist body of a check-in or check-out message.
     */
    private String createCheckInMessage(String messageType, String topic) {
        String deviceId = DeviceInfoUtil.getDeviceId(_context);
        String pushToken = _appConfig.getFCMTokenFromFortPrefs();
        Map<String, Object> message = new HashMap<>();
        message.put(Key.MESSAGE_TYPE, messageType);
        message.put(Key.TOPIC, topic);
        // Plist values must not be null
        message.put(Key.UDID, deviceId == null ? "" : deviceId);
        message.put(Key.ANDROID_ID, deviceId == null ? "" : deviceId);
        message.put(Key.REGISTRATION_ID, pushToken == null ? NO_PUSH_TOKEN : pushToken);
        return Plist.toXml(message);
    }
}
