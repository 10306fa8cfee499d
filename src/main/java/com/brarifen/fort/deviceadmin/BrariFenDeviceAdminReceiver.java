package com.brarifen.fort.deviceadmin;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.PersistableBundle;

import com.brarifen.fort.domain.xml.Key;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's device admin component (device owner / profile owner once provisioned), plus helpers
 * that grant runtime permissions through DevicePolicyManager.
 */
public class BrariFenDeviceAdminReceiver extends DeviceAdminReceiver {

    private static final String TAG = "BrariFenDeviceAdminReceiver";

    /**
     * Called after managed provisioning (QR code / managed device or work profile). The admin
     * extras bundle carries the same keys as the QR code read by EnrollInitialScreen_v3
     * ("enrollment_url", "ade", "lock", optional "identity_provider") and is stored the same way; with
     * the lock set, a device owner's app is permitted in lock task mode.
     * A work profile is enabled here, as the platform requires from its profile owner.
     */
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        super.onProfileProvisioningComplete(context, intent);
        // The system may start this receiver first in a fresh process: the app manager comes before any log.
        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        Logger.d(TAG, "Provisioning complete");

        PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        if (extras != null && extras.containsKey(Key.Enrollment.ENROLLMENT_URL)) {
            if (extras.containsKey(Key.Enrollment.IDENTITY_PROVIDER))
                appConfig.setIdentityProvider(extras.getString(Key.Enrollment.IDENTITY_PROVIDER));

            appConfig.setQrCodeEnrollmentUrl(extras.getString(Key.Enrollment.ENROLLMENT_URL));
            appConfig.setAnonymousEnrollment(getBoolean(extras, Key.Enrollment.ADE));
            appConfig.setEnrollmentLock(getBoolean(extras, Key.Enrollment.LOCK));
            if (appConfig.getEnrollmentLock()) {
                permitLockTaskToSelf(context);
            }
        } else {
            Logger.d(TAG, "No enrollment data in the provisioning admin extras");
        }

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm.isProfileOwnerApp(context.getPackageName())) {
            dpm.setProfileEnabled(getComponentName(context));
        }
    }

    /**
     * The enrollment lock pins Home in lock task mode (Home.prepareQrEnrollment), which a device
     * owner permits for its own app here; the packages already permitted stay.
     */
    public static void permitLockTaskToSelf(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (!dpm.isDeviceOwnerApp(context.getPackageName())) {
            return;
        }
        Set<String> packages = new LinkedHashSet<>(Arrays.asList(dpm.getLockTaskPackages(getComponentName(context))));
        packages.add(context.getPackageName());
        dpm.setLockTaskPackages(getComponentName(context), packages.toArray(new String[0]));
    }

    /**
     * The runtime ("dangerous") permissions that the package requests in its manifest. Empty when
     * the package is not installed or requests none.
     */
    public static List<String> getRuntimePermissions(PackageManager packageManager, String packageName) {
        List<String> runtimePermissions = new ArrayList<>();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions == null) {
                return runtimePermissions;
            }
            for (String permission : packageInfo.requestedPermissions) {
                try {
                    PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
                    if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                        runtimePermissions.add(permission);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // a permission nobody on the device defines cannot be granted
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Package not found: " + packageName, e);
        }
        return runtimePermissions;
    }

    /**
     * As device or profile owner, grants this app those of its runtime permissions that it does
     * not hold yet.
     */
    public static void checkAndGrantPermissionsToSelf(Activity activity) {
        grantPermissionsToSelf(activity, true);
    }

    /**
     * As device or profile owner, grants this app all the runtime permissions it requests.
     */
    public static void autoGrantRequestedPermissionsToSelf(Activity activity) {
        grantPermissionsToSelf(activity, false);
    }

    private static void grantPermissionsToSelf(Activity activity, boolean onlyMissing) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        String packageName = activity.getPackageName();
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (!dpm.isDeviceOwnerApp(packageName) && !dpm.isProfileOwnerApp(packageName)) {
            Logger.d(TAG, "Not device or profile owner, permissions not granted");
            return;
        }

        ComponentName admin = getComponentName(activity);
        for (String permission : getRuntimePermissions(activity.getPackageManager(), packageName)) {
            if (onlyMissing && activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            try {
                if (!dpm.setPermissionGrantState(admin, packageName, permission,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)) {
                    Logger.d(TAG, "Permission not granted: " + permission);
                }
            } catch (Exception e) {
                Logger.e(TAG, "Could not grant permission " + permission, e);
            }
        }
    }

    private static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), BrariFenDeviceAdminReceiver.class);
    }

    /**
     * Admin extras may hold a boolean or its text ("true"/"false").
     */
    private static boolean getBoolean(PersistableBundle bundle, String key) {
        Object value = bundle.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.parseBoolean(String.valueOf(value));
    }
}
