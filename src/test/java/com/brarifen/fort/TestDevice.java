package com.brarifen.fort;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.service.CommandExecutorService;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.MdmServerStandIn;

/**
 * The host's part of a test run: a fresh app state per test (singletons survive between the tests
 * of one Robolectric sandbox), the ANDROID_ID that Android sets, a network with internet access, the
 * device-owner role the system grants, WorkManager as its startup provider would set it up, and
 * waiting while the main looper runs.
 */
final class TestDevice {

    private static final String[] SINGLETONS = {
            "com.brarifen.fort.service.CertificateManager", "com.brarifen.fort.service.CommandExecutorService",
            "com.brarifen.fort.service.configuration.ConfigProfileManager",
            "com.brarifen.fort.service.appmanager.AppConfigRepository",
            "com.brarifen.fort.service.appmanager.AppManager", "com.brarifen.fort.service.appmanager.AppConfig",
            "com.brarifen.fort.knox.KnoxService", "com.brarifen.fort.communication.CommandServerInterface",
            "com.brarifen.fort.communication.ServerInterface",
            "com.brarifen.fort.communication.EnrollmentServerInterface",
            "com.brarifen.fort.communication.CertificateServerInterface",
            "com.brarifen.fort.domain.command.CommandFactory",
    };

    /** The ANDROID_ID that reset() gives the device. */
    static final String UDID = "a1b2c3d4e5f60718";

    private TestDevice() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the previous test's singletons and gives WorkManager a fresh instance. */
    static WorkManager reset() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        CommandExecutorService._isCommandProcessingActive = false;
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, UDID);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        Configuration cfg = new Configuration.Builder().build();
        Trackers.setInstance(null);
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), cfg, new WorkManagerTaskExecutor(cfg.getTaskExecutor())));
        return WorkManager.getInstance(app());
    }

    /** A fresh app state and the MDM server stand-in running. */
    static MdmServerStandIn resetWithServer() throws Exception {
        reset();
        MdmServerStandIn server = new MdmServerStandIn(0, null);
        server.start();
        return server;
    }

    /** What the launcher does when the app's own icon is tapped: starts the MAIN/LAUNCHER activity under the app's label. */
    static Activity launch() throws Exception {
        PackageManager pm = app().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        String label = app().getApplicationInfo().loadLabel(pm).toString();
        ActivityInfo icon = pm.queryIntentActivities(launcher, 0).stream().map(entry -> entry.activityInfo)
                .filter(entry -> entry.loadLabel(pm).toString().equals(label)).findFirst().get();
        launcher.setClassName(icon.packageName, icon.name);
        Class<? extends Activity> main = Class.forName(icon.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(main, launcher).setup().get();
    }

    static ComponentName admin() {
        return new ComponentName(app(), BrariFenDeviceAdminReceiver.class);
    }

    /** What the system does when the app is provisioned as device owner. */
    static ShadowDevicePolicyManager deviceOwner() {
        ShadowDevicePolicyManager dpm = shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE));
        dpm.setActiveAdmin(admin());
        dpm.setDeviceOwner(admin());
        return dpm;
    }

    /** The state that enrollment against the stand-in leaves: its URLs, all access rights, checked in. */
    static AppConfig enrolledWith(MdmServerStandIn server) {
        AppConfig config = AppManager.getInstance(app()).getAppConfig();
        config.setServerUrl(server.serverUrl());
        config.setCheckInUrl(server.checkInUrl());
        config.setAccessRights(8191);
        config.setEnrollmentCompleted(true);
        config.setIsCheckedIn(true);
        return config;
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** One run of the command loop, as "Contact server" starts it; its outcome or null on timeout. */
    static Boolean poll() throws InterruptedException {
        AtomicReference<Object> outcome = new AtomicReference<>();
        AppManager.getInstance(app()).poolServer(outcome::set);
        await(() -> outcome.get() != null, 20000);
        return (Boolean) outcome.get();
    }
}
