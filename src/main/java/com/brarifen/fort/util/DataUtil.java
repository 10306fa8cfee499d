package com.brarifen.fort.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Patterns;
import android.view.Surface;
import android.webkit.URLUtil;

import com.brarifen.fort.R;
import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.domain.profile.policy.WiFiPolicy;
import com.brarifen.fort.knox.KnoxService;
import com.brarifen.fort.service.CertificateManager;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppConfigRepository;
import com.brarifen.fort.service.appmanager.AppManager;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import xmlwise.Plist;

/**
 * Static helpers shared across the app: device/profile ownership, Samsung Knox (SAFE) detection,
 * small UI helpers (action bar, shortcuts, components) and the CMS signing/decryption done with
 * the device identity certificate.
 */
public class DataUtil {

    private static final String TAG = "DataUtil";
    private static final String EDM_CLASS_NAME = "com.samsung.android.knox.EnterpriseDeviceManager";
    private static final String KNOX_CONTAINER_CLASS_NAME = "com.samsung.android.knox.container.KnoxContainerManager";
    /**
     * EDM API level 11 is Knox 2.0, the first version with the KnoxContainerManager API used here.
     */
    private static final int MIN_KNOX_API_LEVEL = 11;
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    /**
     * Device-protected preferences file that records which preference files were moved to
     * device-protected storage (key = preference file name).
     */
    private static final String MIGRATION_STATE_PREFS = "MigrationPrefsState";
    /**
     * The preference files whose readers check getMigrationPrefsState before opening them.
     */
    private static final String[] MIGRATED_PREFS = {
            AppConfigRepository.PRO_MDM_CONFIG_PREFERENCES,
            "ManagedApplicationSharedPreferences",
            WiFiPolicy.SSID_PREFS
    };
    private static final String RANDOM_CHARS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private DataUtil() {
    }

    // region Ownership

    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    public static boolean isProfileOwner(Context context) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        return dpm != null && dpm.isProfileOwnerApp(context.getPackageName());
    }

    /**
     * A work profile on a personal device: this app is the profile owner, not the device owner.
     */
    public static boolean isPersonalWorkProfile(Context context) {
        return isProfileOwner(context) && !isDeviceOwner(context);
    }

    public static boolean isWorkspaceProvisioningAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getDevicePolicyManager(context).isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
    }

    // endregion Ownership

    // region Samsung Knox / SAFE

    /**
     * The Knox EDM API is present on a Samsung device whose EnterpriseDeviceManager class loads.
     */
    public static boolean isEDMClassPresent(ClassLoader classLoader) {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && isClassPresent(EDM_CLASS_NAME, classLoader);
    }

    /**
     * SAFE is the Knox EDM API.
     */
    public static boolean isSamsungSafePresent() {
        return isEDMClassPresent(DataUtil.class.getClassLoader());
    }

    /**
     * Knox is present when SAFE is present and its EDM reports an API level.
     */
    public static boolean isKnoxPresent() {
        return isSamsungSafePresent() && EnterpriseDeviceManager.getAPILevel() != -1;
    }

    public static boolean isKnoxVersionSupported() {
        return isEDMClassPresent(DataUtil.class.getClassLoader())
                && EnterpriseDeviceManager.getAPILevel() >= MIN_KNOX_API_LEVEL;
    }

    public static boolean isKnoxPresentAndSupported() {
        return isKnoxPresent() && isKnoxVersionSupported();
    }

    /**
     * SAFE counts as unlocked when its licence is active (KnoxService probes a licensed call).
     */
    public static boolean isSamsungSafeUnlocked(Context context) {
        return isSamsungSafePresent() && KnoxService.isKnoxLicenseActive();
    }

    /**
     * True when the device supports Knox containers (supported Knox with the container API). It
     * says nothing about an existing container: KnoxService.createContainer is gated on it.
     */
    public static boolean isKnoxContainerConfigurationPresent() {
        return isKnoxPresentAndSupported() && isClassPresent(KNOX_CONTAINER_CLASS_NAME, DataUtil.class.getClassLoader());
    }

    /**
     * True when the container id stored in AppConfig names one of the device's Knox containers.
     */
    public static boolean isKnoxContainerActive(Context context) {
        if (!isKnoxContainerConfigurationPresent()) return false;
        int containerId = AppManager.getInstance(context).getAppConfig().getKnoxContainerId();
        try {
            List<Integer> containers = KnoxContainerManager.getContainers();
            return containerId != -1 && containers != null && containers.contains(containerId);
        } catch (Exception e) {
            Logger.e(TAG, "Could not read Knox containers. Cause: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Keeps the package from being force-stopped by the user, through Knox when SAFE is present.
     */
    public static void appToForceStopBlackList(Context context, String packageName) {
        if (!isSamsungSafePresent()) return;
        try {
            EnterpriseDeviceManager.getInstance(context).getApplicationPolicy()
                    .addPackagesToForceStopBlackList(Collections.singletonList(packageName));
        } catch (SecurityException e) {
            Logger.e(TAG, "Could not add " + packageName + " to force stop blacklist. Cause: " + e.getMessage(), e);
        }
    }

    /**
     * Android offers a device or profile owner no call to exempt another package from battery
     * optimization, and the Knox call is not available here, so this only reports the state.
     */
    public static void addAppToBatteryOptimizationWhiteList(Context context, String packageName) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager != null
                && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
            Logger.d(TAG, "Cannot exempt " + packageName + " from battery optimization");
        }
    }

    // endregion Samsung Knox / SAFE

    // region Device identity crypto

    /**
     * Detached CMS signature of the body with the device identity key, Base64 (NO_WRAP), for the
     * Mdm-Signature header. Empty when there is no identity yet, signing is turned off
     * (SignMessage) or signing fails.
     */
    public static String sign(String body) {
        AppManager appManager = AppManager.getInstance();
        if (appManager == null || !appManager.getAppConfig().getSignMessage()) return "";
        KeyStore keyStore = getDeviceIdKeyStore();
        if (keyStore == null) return "";
        try {
            String password = appManager.getAppConfig().getKeystorePassword();
            byte[] signature = PKCS7.sign(body.getBytes(StandardCharsets.UTF_8), keyStore, password, getDeviceIdAlias(keyStore));
            return Base64.encodeToString(signature, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.e(TAG, "Could not sign message. Cause: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Decrypts an EncryptedPayloadContent (CMS enveloped data for the device identity) into its
     * plist array of payload dictionaries. An undecryptable payload gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> decryptProfilePayload(byte[] encryptedPayloadContent) {
        try {
            String xml = decryptString(encryptedPayloadContent);
            if (!xml.contains("<plist")) xml = "<plist version=\"1.0\">" + xml + "</plist>";
            Object payloads = Plist.objectFromXml(xml);
            if (payloads instanceof List) return (List<Map<String, Object>>) payloads;
            Logger.e(TAG, "Decrypted payload content is not an array");
        } catch (Exception e) {
            Logger.e(TAG, "Could not decrypt payload content. Cause: " + e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    /**
     * Decrypts CMS enveloped data with the device identity key, as UTF-8 text. Throws a
     * RuntimeException when there is no identity or nothing could be decrypted.
     */
    public static String decryptString(byte[] encrypted) {
        KeyStore keyStore = getDeviceIdKeyStore();
        if (keyStore == null) throw new IllegalStateException("Device identity certificate not available");
        try {
            String password = AppManager.getInstance().getAppConfig().getKeystorePassword();
            byte[] plain = PKCS7.decrypt(encrypted, keyStore, password, getDeviceIdAlias(keyStore));
            if (plain.length == 0) throw new IllegalStateException("No recipient could be decrypted");
            return new String(plain, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Could not decrypt, cause: " + e.getMessage(), e);
        }
    }

    /**
     * Days until the device identity certificate expires (0 or less once expired). Long.MAX_VALUE
     * when no certificate is available, so no warning is shown.
     */
    public static long getNumberOfDayUntilDeviceIdCertExpiration(Context context) {
        CertificateManager.getInstance(context); // makes sure the manager exists
        KeyStore keyStore = getDeviceIdKeyStore();
        try {
            X509Certificate cert = keyStore == null ? null : (X509Certificate) keyStore.getCertificate(getDeviceIdAlias(keyStore));
            if (cert == null) return Long.MAX_VALUE;
            return TimeUnit.MILLISECONDS.toDays(cert.getNotAfter().getTime() - System.currentTimeMillis());
        } catch (Exception e) {
            Logger.e(TAG, "Could not read device certificate expiration. Cause: " + e.getMessage(), e);
            return Long.MAX_VALUE;
        }
    }

    /**
     * The loaded device identity keystore, loading it when it is stored but not yet in memory.
     */
    private static KeyStore getDeviceIdKeyStore() {
        CertificateManager certificateManager = CertificateManager.getInstance();
        AppManager appManager = AppManager.getInstance();
        if (certificateManager == null || appManager == null) return null;
        AppConfig appConfig = appManager.getAppConfig();
        if (!certificateManager.isDeviceIdCertificateLoaded() && appConfig.getIsDeviceCertificateStored()) {
            certificateManager.loadDeviceIdCertificate(appConfig.getKeystorePassword());
        }
        return certificateManager.getDeviceIdCertificate();
    }

    /**
     * The identity entry is stored under the CSR common name; otherwise the first key entry.
     */
    private static String getDeviceIdAlias(KeyStore keyStore) throws Exception {
        String alias = AppManager.getInstance().getAppConfig().getCSRCommonName();
        if (alias != null && keyStore.isKeyEntry(alias)) return alias;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String next = aliases.nextElement();
            if (keyStore.isKeyEntry(next)) return next;
        }
        return alias;
    }

    // endregion Device identity crypto

    // region Password reset token and enrollment info

    /**
     * As device or profile owner (API 26+), sets a new password reset token when none is active or
     * none is stored, or always when renew is true (at enrollment, replacing any earlier one). The
     * token is stored in AppConfig as Base64 text, as AndroidAccountPolicy reads it.
     */
    public static void checkAndSetClearPassToken(Context context, boolean renew) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !(isDeviceOwner(context) || isProfileOwner(context))) return;
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        ComponentName admin = new ComponentName(context, BrariFenDeviceAdminReceiver.class);
        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        try {
            String stored = appConfig.getPasswordResetToken();
            if (!renew && stored != null && !stored.isEmpty() && dpm.isResetPasswordTokenActive(admin)) return;
            byte[] token = new byte[32];
            RANDOM.nextBytes(token);
            if (dpm.setResetPasswordToken(admin, token)) {
                appConfig.setPasswordResetToken(java.util.Base64.getEncoder().encodeToString(token));
            } else {
                Logger.e(TAG, "Password reset token was not accepted");
            }
        } catch (Exception e) {
            Logger.e(TAG, "Could not set password reset token. Cause: " + e.getMessage(), e);
        }
    }

    public static void checkAndSetEnrollmentTime(Context context) {
        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        if (appConfig.getEnrollmentTime() == 0L) {
            appConfig.setEnrollemntTime(System.currentTimeMillis());
        }
    }

    /**
     * Keeps a URL stored at discovery; otherwise stores the QR code enrollment URL, or the MDM
     * server URL when there is none.
     */
    public static void checkAndSetEnrollmentUrl(Context context) {
        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        String url = appConfig.getEnrollmentUrl();
        if (url == null || url.isEmpty() || url.equals("NotAvailable")) {
            String qrUrl = appConfig.getQrCodeEnrollmentUrl();
            appConfig.setEnrollemntUrl(qrUrl != null && !qrUrl.isEmpty() ? qrUrl : appConfig.getServerUrl());
        }
    }

    // endregion Password reset token and enrollment info

    // region Device state

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return isAppInstalled(context, GOOGLE_PLAY_SERVICES_PACKAGE);
    }

    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager != null && locationManager.isLocationEnabled();
        }
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    public static boolean isDeviceSecure(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager == null) return false;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? keyguardManager.isDeviceSecure() : keyguardManager.isKeyguardSecure();
    }

    // endregion Device state

    // region Packages and components

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Includes system apps that are uninstalled for this user, so they can be enabled again.
     */
    public static boolean isSystemApp(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasLauncher(String packageName, Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * The application label, or the package name when the package is not installed.
     */
    public static String getAppName(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * As device or profile owner, enables every system app that has a launcher activity.
     */
    public static void enableAllSystemApps(Context context) {
        if (!isDeviceOwner(context) && !isProfileOwner(context)) return;
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            int count = getDevicePolicyManager(context).enableSystemApp(
                    new ComponentName(context, BrariFenDeviceAdminReceiver.class), launcherIntent);
            Logger.d(TAG, "Enabled system apps: " + count);
        } catch (Exception e) {
            Logger.e(TAG, "Could not enable system apps. Cause: " + e.getMessage(), e);
        }
    }

    public static void enableComponent(Context context, Class<? extends Activity> activityClass) {
        setComponentState(context, activityClass, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void disableComponent(Context context, Class<? extends Activity> activityClass) {
        setComponentState(context, activityClass, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private static void setComponentState(Context context, Class<? extends Activity> activityClass, int state) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, activityClass),
                state, PackageManager.DONT_KILL_APP);
    }

    /**
     * Asks the launcher to pin a shortcut (id, label) to the activity, once: a shortcut already
     * pinned is only enabled again (removeShortcut disables it).
     */
    public static void pinShortcut(Context context, Class<? extends Activity> activityClass, String shortcutId, String label) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) return;
        for (ShortcutInfo pinned : shortcutManager.getPinnedShortcuts()) {
            if (pinned.getId().equals(shortcutId)) {
                if (!pinned.isEnabled()) shortcutManager.enableShortcuts(Collections.singletonList(shortcutId));
                return;
            }
        }
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, shortcutId)
                .setShortLabel(label)
                .setIcon(Icon.createWithResource(context, R.drawable.icon))
                .setIntent(new Intent(context, activityClass).setAction(Intent.ACTION_MAIN))
                .build();
        shortcutManager.requestPinShortcut(shortcut, null);
    }

    /**
     * A pinned shortcut cannot be removed by the app, so it is disabled (and any dynamic one with
     * the same id removed).
     */
    public static void removeShortcut(Context context, String shortcutId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) return;
        List<String> ids = Collections.singletonList(shortcutId);
        shortcutManager.removeDynamicShortcuts(ids);
        shortcutManager.disableShortcuts(ids);
    }

    // endregion Packages and components

    // region UI

    /**
     * Shows the Android and, when present, the Knox API level.
     */
    public static void displayApiInfo(Activity activity) {
        String message = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
        if (isKnoxPresent()) {
            message += "\nKnox API level: " + EnterpriseDeviceManager.getAPILevel();
        }
        new AlertDialog.Builder(activity, R.style.CustomThemeDialog)
                .setTitle(R.string.device_info)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The organization display name from AppConfig, or an empty string.
     */
    public static String getEnterpriseName(Context context) {
        String name = AppManager.getInstance(context).getAppConfig().getOrganizationDisplayName();
        return name == null ? "" : name;
    }

    /**
     * Would put the enterprise logo into the action bar's custom view. No payload or setting
     * delivers a logo and AppConfig stores none, so the action_bar layout's default image stays.
     */
    public static void setEnterpriseLogoIfExists(Activity activity) {
    }

    /**
     * The current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value, to lock the screen in
     * it.
     */
    @SuppressWarnings("deprecation")
    public static int getScreenOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean natural = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return natural ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        return natural ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }

    // endregion UI

    // region Shared preferences migration

    /**
     * Whether the named preference file has been moved to device-protected storage.
     */
    public static boolean getMigrationPrefsState(Context context, String prefsName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
        return getMigrationStatePrefs(context).getBoolean(prefsName, false);
    }

    /**
     * Moves the app's preference files to device-protected storage (API 25+, user unlocked), so
     * they can be read before the first unlock, and records each move.
     */
    public static void migrateAllSharedPreferences(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) return;
        if (!context.getSystemService(UserManager.class).isUserUnlocked()) return;
        Context protectedContext = context.createDeviceProtectedStorageContext();
        SharedPreferences state = getMigrationStatePrefs(context);
        for (String prefsName : MIGRATED_PREFS) {
            if (state.getBoolean(prefsName, false)) continue;
            if (protectedContext.moveSharedPreferencesFrom(context, prefsName)) {
                state.edit().putBoolean(prefsName, true).commit();
                Logger.d(TAG, "Moved " + prefsName + " to device protected storage");
            } else {
                Logger.e(TAG, "Could not move " + prefsName + " to device protected storage");
            }
        }
    }

    private static SharedPreferences getMigrationStatePrefs(Context context) {
        return context.createDeviceProtectedStorageContext().getSharedPreferences(MIGRATION_STATE_PREFS, Context.MODE_PRIVATE);
    }

    // endregion Shared preferences migration

    // region Misc

    /**
     * Random letters and digits, without the look-alike "l" and "I".
     */
    public static String getRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    public static boolean isValidUrl(String url) {
        return url != null && URLUtil.isNetworkUrl(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    public static void writeToFile(File file, String content) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(content);
        }
    }

    private static boolean isClassPresent(String className, ClassLoader classLoader) {
        try {
            Class.forName(className, false, classLoader);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private static DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    // endregion Misc
}
