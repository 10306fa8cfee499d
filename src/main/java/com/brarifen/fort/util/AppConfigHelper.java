/*
 * Applies device-management configuration, received as JSON, either to this app or to another
 * managed app. setApplicationConfiguration is the entry point. When the target package is this
 * app's own, setFortConfiguration picks one settings group by the first key it finds and writes it
 * to AppConfig or the DevicePolicyManager. Otherwise the JSON becomes application restrictions or
 * is sent to the target's service through an Intent, and the app may then be launched. When
 * DataUtil reports Samsung Knox, app start and time zone go through Knox policies, and
 * saveConfigToPrefs stores one configuration per package in preferences whose storage depends on
 * API level and a migration flag.
 */
package com.brarifen.fort.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;

import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.service.SocketIOPushService;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigHelper {

    /**
     * Does nothing unless "startActivity" is present and true. A value that getBoolean cannot read
     * as a boolean throws JSONException to the caller. A package with no launch intent is skipped
     * without error.
     */
    public static void startManagedAppActivity(Context context, JSONObject jsonObject, String appPackage) throws JSONException {
        if (jsonObject != null && jsonObject.has("startActivity") && jsonObject.getBoolean("startActivity")) {
            if (DataUtil.isSamsungSafePresent()) {
                EnterpriseDeviceManager manager = EnterpriseDeviceManager.getInstance(context);
                ApplicationPolicy applicationPolicy = manager.getApplicationPolicy();
                applicationPolicy.startApp(appPackage, null);
            } else {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPackage);
                if (intent != null) {
                    // The context may not be an Activity, and starting an activity from a
                    // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Expects the shape {"Command":{"Settings":[{"Configuration":{...}}]}}. Only a missing
     * "Command" gives null. A missing deeper key or an empty Settings array throws JSONException,
     * and a value of the wrong JSON type throws ClassCastException.
     */
    public static JSONObject getAppConfiguration(JSONObject receivedJsonObject) throws JSONException {
        if (receivedJsonObject.has("Command")) {
            return (JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) receivedJsonObject.get("Command")).get("Settings")).get(0)).get("Configuration");
        }
        return null;
    }

    /**
     * Returns true only for a non-null object whose key holds true. A missing key gives false, and
     * a non-boolean value is logged through the caught JSONException and also gives false.
     */
    public static boolean hasKey(JSONObject jsonObject, String key) {
        try {
            return jsonObject != null && (jsonObject.has(key) && jsonObject.getBoolean(key));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Silently does nothing unless the flag is true and this app is device owner or profile owner.
     * The call replaces the target app's whole restriction set with this bundle.
     */
    public static void setApplicationRestrictions(Context context, JSONObject jsonObject, String appPackage) throws Exception {
        if (jsonObject != null) {
            if (jsonObject.has("applicationRestrictions") && jsonObject.getBoolean("applicationRestrictions")) {
                if (DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)) {
                    // convertJsonToBundle drops the "startActivity" and "applicationRestrictions"
                    // control flags, so only the settings themselves reach the app.
                    Bundle applicationRestrictionsBundle = convertJsonToBundle(jsonObject);
                    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName adminComponentName = new ComponentName(context, BrariFenDeviceAdminReceiver.class);
                    devicePolicyManager.setApplicationRestrictions(adminComponentName, appPackage, applicationRestrictionsBundle);
                }
            }
        }
    }

    /**
     * Each package gets its own entry under "ManagedApplicationPrefsConfigKey.<package>".
     * "Identifier" is overwritten on every call, so it holds only the last package saved. apply()
     * writes asynchronously.
     */
    public static void saveConfigToPrefs(Context context, String appPackage, JSONObject jsonObject) {
        SharedPreferences configPrefs = getManagedAppsSharedPreferences(context);
        SharedPreferences.Editor editor = configPrefs.edit();
        editor.putString("ManagedApplicationPrefsConfigKey." + appPackage, jsonObject.toString());
        editor.putString("Identifier", appPackage);
        editor.apply();
    }

    /**
     * On API 25 and above, once the migration flag is set, device-protected storage is used, which
     * is readable before the first unlock. Without the flag, credential storage is used only while
     * the user is unlocked. If neither applies, the method returns null, so callers must expect
     * null.
     */
    public static SharedPreferences getManagedAppsSharedPreferences(Context context) {
        SharedPreferences managedAppsSharedPreferences = null;
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N) { //N_MR1 and above
            if (DataUtil.getMigrationPrefsState(context, "ManagedApplicationSharedPreferences")) {
                managedAppsSharedPreferences = context.createDeviceProtectedStorageContext().getSharedPreferences("ManagedApplicationSharedPreferences", Context.MODE_PRIVATE);
            } else if (context.getSystemService(UserManager.class).isUserUnlocked()) {
                managedAppsSharedPreferences = context.getSharedPreferences("ManagedApplicationSharedPreferences", Context.MODE_PRIVATE);
            }
        } else { //N and below
            managedAppsSharedPreferences = context.getSharedPreferences("ManagedApplicationSharedPreferences", Context.MODE_PRIVATE);
        }

        return managedAppsSharedPreferences;
    }

    /**
     * Targets an explicit component named after the package, e.g. "com.a.b" gives
     * "com.a.b.BrarifenService". The whole configuration travels as one JSON string extra.
     */
    public static Intent getAppBrarifenServiceIntent(String appPackage, JSONObject jsonObject) {
        Intent appBrarifenServiceIntent = new Intent();
        appBrarifenServiceIntent.setComponent(new ComponentName(appPackage, appPackage + ".BrarifenService"));
        appBrarifenServiceIntent.putExtra("Configuration", jsonObject.toString());
        return appBrarifenServiceIntent;
    }

    /**
     * The restrictions flag takes priority over service delivery: with it, the intent is never
     * sent. The launch check runs afterwards in both cases. Configuration for this app's own
     * package never reaches restrictions, the service intent or the launch step.
     */
    public static void setApplicationConfiguration(Context context, JSONObject jsonObject, Intent intent, String appPackage) throws Exception {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponentName = new ComponentName(context.getApplicationContext(), BrariFenDeviceAdminReceiver.class);
        if (appPackage.equals(context.getOpPackageName())) {
            setFortConfiguration(context, jsonObject, devicePolicyManager, adminComponentName);
        } else {
            // From API 26, services started from the background must use startForegroundService;
            // older levels use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (hasKey(jsonObject, "applicationRestrictions")) setApplicationRestrictions(context, jsonObject, appPackage);
                else context.startForegroundService(intent);
            } else {
                if (hasKey(jsonObject, "applicationRestrictions")) setApplicationRestrictions(context, jsonObject, appPackage);
                else context.startService(intent);
            }
            if (hasKey(jsonObject, "startActivity")) startManagedAppActivity(context, jsonObject, appPackage);
        }
    }

    /**
     * Exactly one group is applied per call, chosen by the first key that matches in this order.
     * For example, {"TimeZoneName":"Europe/Paris","DisplayName":"X"} sets only the time zone and
     * ignores DisplayName. An object with none of these keys changes nothing.
     */
    private static void setFortConfiguration(Context context, JSONObject jsonObject, DevicePolicyManager devicePolicyManager, ComponentName adminComponentName) {
        if (jsonObject.has(TIME_ZONE_NAME)) {
            setTimeZone(context, jsonObject, devicePolicyManager, adminComponentName);
        } else if (jsonObject.has("DisplayName")) {
            setOrganizationInfo(context, jsonObject);
        } else if (jsonObject.has("DeleteNotifications")) {
            setDeleteNotifications(context, jsonObject);
        } else if (jsonObject.has("DisableAllLockTaskSystemUIFeatures")) {
            disableAllLockTaskSystemUIFeatures(context, jsonObject, devicePolicyManager, adminComponentName);
        } else if (jsonObject.has("PushServer")) {
            setPushServer(context, jsonObject);
            // After the address is stored, the user is asked to exempt this app from battery
            // optimization, and the push service is started to use the new server.
            context.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            context.startService(new Intent(context, SocketIOPushService.class));
        } else if (jsonObject.has("EnableSystemApps") || jsonObject.has("EnableSystemApp")) {
            enableSystemApps(context, jsonObject, devicePolicyManager, adminComponentName);
        } else if (jsonObject.has("Debug") || jsonObject.has("DebugButtonsVisible") || jsonObject.has("EnableSendingDebugLogsToServer") || jsonObject.has("SendDebugLogsToServer") || jsonObject.has("ServerLogUrl")) {
            setDebugConfiguration(context, jsonObject);
        } else if (jsonObject.has("SetLanguage")) {
            setLanguage(context, jsonObject, devicePolicyManager, adminComponentName);
        } else if (jsonObject.has(DELEGATED_SCOPES)) {
            try {
                // Only JSON errors are caught here. A malformed "DelegatedScopes" value is logged
                // and leaves the scopes unchanged.
                setDelegatedScopes(context, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static void setLanguage(Context context, JSONObject jsonObject, DevicePolicyManager devicePolicyManager, ComponentName adminComponentName) {
        try {
            jsonObject.getString("SetLanguage");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Knox takes precedence over the owner path. On Knox, date and time changes are enabled and
     * automatic time is switched off before the zone is set. LockTimeZone then re-locks changes
     * when true, so {"TimeZoneName":"Europe/Paris","LockTimeZone":true} ends with the zone set and
     * changes disabled. Without LockTimeZone, changes stay enabled.
     */
    private static void setTimeZone(Context context, JSONObject jsonObject, DevicePolicyManager devicePolicyManager, ComponentName adminComponentName) {
        if (DataUtil.isSamsungSafePresent()) {
                EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
                DateTimePolicy dateTimePolicy = enterpriseDeviceManager.getDateTimePolicy();
                try {
                    dateTimePolicy.setDateTimeChangeEnabled(true);
                    dateTimePolicy.setAutomaticTime(false);
                    dateTimePolicy.setTimeZone(jsonObject.getString(TIME_ZONE_NAME));
                    if (jsonObject.has(LOCK_TIME_ZONE)) {
                        dateTimePolicy.setDateTimeChangeEnabled(!jsonObject.getBoolean(LOCK_TIME_ZONE));
                    }
                } catch (SecurityException | JSONException e) {
                    e.printStackTrace();
                }
        } else if (DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)) {
            try {
                if (jsonObject.has(LOCK_TIME_ZONE)) {
                    // On the owner path, LockTimeZone maps to requiring automatic time rather than
                    // blocking changes.
                    devicePolicyManager.setAutoTimeRequired(adminComponentName, jsonObject.getBoolean(LOCK_TIME_ZONE));
                }
                devicePolicyManager.setTimeZone(adminComponentName, jsonObject.getString(TIME_ZONE_NAME));
            } catch (Exception | NoSuchMethodError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns "" when the key is absent. A non-String value throws ClassCastException.
     */
    public static String getAppIdentifier(Map<String, Object> jsonMap) {
        if (jsonMap.containsKey("Identifier")) {
            return (String) jsonMap.get("Identifier");
        }
        return "";
    }

    /**
     * Converts recursively: nested objects become nested Bundles, and the two control flags are
     * skipped at every level. Any other value type, such as JSONArray or JSONObject.NULL, is
     * stored as its class name string (for example "JSONArray"), not its contents. A JSONException
     * partway through returns the keys converted so far.
     */
    public static Bundle convertJsonToBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        try {
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = json.get(key);
                // Values are dispatched by simple class name. The org.json parser yields Integer,
                // Long or Double depending on the number's size and form, which decides which
                // Bundle setter is used.
                String type = value.getClass().getSimpleName();
                if (!key.equals("startActivity") && !key.equals("applicationRestrictions")) {
                    switch (type) {
                        case "String":
                            bundle.putString(key, (String) value);
                            break;
                        case "Integer":
                            bundle.putInt(key, (int) value);
                            break;
                        case "Long":
                            bundle.putLong(key, (Long) value);
                            break;
                        case "Boolean":
                            bundle.putBoolean(key, (Boolean) value);
                            break;
                        case "JSONObject":
                            bundle.putBundle(key, convertJsonToBundle((JSONObject) value));
                            break;
                        case "Float":
                            bundle.putFloat(key, (Float) value);
                            break;
                        case "Double":
                            bundle.putDouble(key, (Double) value);
                            break;
                        default:
                            bundle.putString(key, type);
                    }
                }
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Copies every key with its value unchanged. An empty bundle gives an empty map, and null
     * extras throw NullPointerException at keySet().
     */
    public static Map<String, Object> bundleToMap(Bundle extras) {
        Map<String, Object> map = new HashMap<String, Object>();

        Set<String> keySet = extras.keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            map.put(key, extras.get(key));
        }

        return map;
    }

    /**
     * Each field is written only when its key is present. If a read fails, the remaining keys are
     * skipped but fields already written stay changed.
     */
    private static void setOrganizationInfo(Context context, JSONObject jsonObject) {
        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        try {
            if (jsonObject.has("DisplayName")) appConfig.setOrganizationDisplayName(jsonObject.getString("DisplayName"));
            if (jsonObject.has("Domain")) appConfig.setDomainName(jsonObject.getString("Domain"));
            if (jsonObject.has("HelpDeskPhone")) appConfig.setHelpDeskPhone(jsonObject.getString("HelpDeskPhone"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setDebugConfiguration(Context context, JSONObject jsonObject) {
        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        try {
            if (jsonObject.has("Debug")) appConfig.setDebugMode(jsonObject.getBoolean("Debug"));
            if (jsonObject.has("DebugButtonsVisible")) appConfig.setDebugButtonsVisibility(jsonObject.getBoolean("DebugButtonsVisible"));
            if (jsonObject.has("EnableSendingDebugLogsToServer")) appConfig.setEnableSendDebugLogsToServerMode(jsonObject.getBoolean("EnableSendingDebugLogsToServer"));
            // The mere presence of the key triggers an upload; its value is ignored.
            if (jsonObject.has("SendDebugLogsToServer")) LogCollector.sendLogsToServer();
            if (jsonObject.has("ServerLogUrl")) {
                String serverLogUrl = jsonObject.getString("ServerLogUrl");
                // An invalid URL clears the stored value instead of keeping the previous one.
                if (DataUtil.isValidUrl(serverLogUrl)) {
                    appConfig.setServerLogUrl(serverLogUrl);
                } else {
                    appConfig.setServerLogUrl("");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both keys may appear in one object and both are applied. A single package is enabled and
     * unhidden only when DataUtil confirms it is a system app; any other package is silently
     * ignored.
     */
    private static void enableSystemApps(Context context, JSONObject jsonObject, DevicePolicyManager devicePolicyManager, ComponentName adminComponentName) {
        try {
            if (jsonObject.has("EnableSystemApps")) {
                if (jsonObject.getBoolean("EnableSystemApps")) {
                    DataUtil.enableAllSystemApps(context);
                }
            }
            if (jsonObject.has("EnableSystemApp")) {
                String systemAppPackage = jsonObject.getString("EnableSystemApp");
                if (DataUtil.isSystemApp(context, systemAppPackage)) {
                    devicePolicyManager.enableSystemApp(adminComponentName, systemAppPackage);
                    devicePolicyManager.setApplicationHidden(adminComponentName, systemAppPackage, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets all three organization fields to empty strings, mirroring the fields that
     * setOrganizationInfo writes.
     */
    public static void deleteOrganizationInfo(Context context) {
        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        try {
            appConfig.setOrganizationDisplayName("");
            appConfig.setDomainName("");
            appConfig.setHelpDeskPhone("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setDeleteNotifications(Context context, JSONObject jsonObject) {
        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        try {
            if (jsonObject.has("DeleteNotifications")) appConfig.setDeleteNotifications(jsonObject.getBoolean("DeleteNotifications"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true maps to LOCK_TASK_FEATURE_NONE, so no system UI is shown during lock task. false allows
     * the listed system UI features, including home, overview, notifications, global actions and
     * keyguard.
     */
    private static void disableAllLockTaskSystemUIFeatures(Context context, JSONObject jsonObject, DevicePolicyManager devicePolicyManager, ComponentName adminComponentName) {
        try {
            if (jsonObject.has("DisableAllLockTaskSystemUIFeatures")) {
                if (jsonObject.getBoolean("DisableAllLockTaskSystemUIFeatures")) {
                    devicePolicyManager.setLockTaskFeatures(adminComponentName, DevicePolicyManager.LOCK_TASK_FEATURE_NONE);
                } else {
                    devicePolicyManager.setLockTaskFeatures(adminComponentName, DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO | DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS
                            | DevicePolicyManager.LOCK_TASK_FEATURE_HOME | DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW | DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
                            | DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD | DevicePolicyManager.LOCK_TASK_FEATURE_BLOCK_ACTIVITY_START_IN_TASK);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every entry, including "Identifier". A null preferences object, as when the user is
     * still locked, ends in an exception that the catch logs.
     */
    public static void deleteManagedAppsPrefs(Context context) {
        try {
            SharedPreferences configPrefs = getManagedAppsSharedPreferences(context);
            configPrefs.edit().clear().apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the address exactly as given. Unlike ServerLogUrl, it is not validated.
     */
    private static void setPushServer(Context context, JSONObject jsonObject) {
        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        try {
            if (jsonObject.has("PushServer")) {
                appConfig.setPushServer(jsonObject.getString("PushServer"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the stored push server by writing an empty string.
     */
    public static void deletePushServer(Context context) {
        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        try {
            appConfig.setPushServer("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects {"DelegatedScopes":{"Package":"<pkg>","Scopes":["<scope>",...]}}. The package's
     * delegated scopes are replaced only when this app is device owner or profile owner; otherwise
     * the parsed list is discarded. An empty Scopes array yields an empty list.
     */
    public static void setDelegatedScopes(Context context, JSONObject jsonObject) throws JSONException {
        String pkg = jsonObject.getJSONObject(DELEGATED_SCOPES).getString("Package");
        JSONArray scopesJsonArray = (JSONArray) jsonObject.getJSONObject(DELEGATED_SCOPES).get("Scopes");
        List<String> scopesList = new ArrayList<>();
        for (int i = 0; i < scopesJsonArray.length(); i++) {
            scopesList.add(scopesJsonArray.getString(i));
        }
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponentName = new ComponentName(context, BrariFenDeviceAdminReceiver.class);
        if (DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)) {
            devicePolicyManager.setDelegatedScopes(adminComponentName, pkg, scopesList);
        }
    }

    /**
     * JSON keys shared by the dispatcher, the time-zone handler and the delegated-scopes handler.
     */
    private static final String TIME_ZONE_NAME = "TimeZoneName";
    private static final String LOCK_TIME_ZONE = "LockTimeZone";
    private static final String DELEGATED_SCOPES = "DelegatedScopes";

}
