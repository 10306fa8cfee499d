/*
 * Collects device, telephony, network and policy facts for a device-management agent and hands
 * each one back as a string, double or boolean, keyed by a field name. Callers pass a name to
 * getStringValue, getDoubleValue or getBooleanValue, and each one walks a chain of
 * case-insensitive name checks to reach one helper. The helpers read platform services
 * (TelephonyManager, SubscriptionManager, DevicePolicyManager, BluetoothAdapter, WifiManager),
 * Samsung Knox when DataUtil reports it is present, or the shared AppConfig from AppManager. Many
 * helpers change what they read by API level, and several add a "-WP" suffix when DataUtil reports
 * the app as profile owner. Multi-SIM values are joined with " | ", one entry per active
 * subscription.
 */
package com.brarifen.fort.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.service.SocketIOPushService;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.samsung.android.knox.EnterpriseDeviceManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** helper methods related to device info */
public class DeviceInfoUtil {

    /**
     * Only static members, so the class is never instantiated.
     */
    private DeviceInfoUtil() {};

    /**
     * Field names this class recognises; every entry is also a key in VALUE_TYPE_MAP, so a new
     * field needs an entry in both places and a branch in the getter that matches its type.
     */
    public static final String[] SUPPORTED_DEVICE_INFO_PARAMS_ARRAY = {
            "BatteryLevel",
            "OSVersion",
            "ProductName",
            "SerialNumber",
            "WiFiMAC",
            "ModemFirmwareVersion",
            "OSVersion",
            "DeviceName",
            "SubscriberMCC",
            "SubscriberMNC",
            "CurrentMCC",
            "CurrentMNC",
            "DeviceCapacity",
            "AvailableDeviceCapacity",
            "CellularTechnology",
            "BuildVersion",
            "PhoneNumber",
            "ModelName",
            "Model",
            "DataRoamingEnabled",
            "IsRoaming",
            "IMEI",
            "ICCID",
            "SIMCarrierNetwork",
            "PoolingIntervalHours",
            "KnoxContainerStatus",
            "SafeLicenseStatus",
            "KnoxLicenseStatus",
            "BluetoothMAC",
            "KnoxVersion",
            "KnoxReadyForInstallation",
            "VersionFlavor",
            "KnoxContainerOwnerStatus",
            "DeviceEncryptionStatus",
            "SDCardEncryptionStatus",
            "IsJailbroken",
            "IsAndroidForWork",
            "FortInstallSource",
            "ActiveWiFi",
            "LocationServiceStatus",
            "DateTime",
            "BluetoothEnabled",
            "UserDisenrollPassword",
            "BackupServiceEnabled",
            "AllowCrossProfileContactManagement",
            "AllowCrossProfileDataManagement",
            "OSLanguage",
            "PushServer",
            "IsPushServerConnected"
    };

    /**
     * Value kind of a device-info field; the string passed to each constant becomes the tag name
     * that getOpeningTag and getClosingTag wrap in angle brackets.
     */
    public enum ValueType{
        STRING("string"), REAL("real"), INTEGER("integer"), BOOLEAN("");;
        private String _name;

        private ValueType(String name){
            _name = name;
        }
        String getName(){
            return _name;
        }

        /**
         * Builds the opening tag from the stored name, e.g. STRING gives "<string>".
         */
        public String getOpeningTag(){
            return "<" + _name + ">";
        }

        /**
         * Closing counterpart of getOpeningTag, e.g. REAL gives "</real>".
         */
        public String getClosingTag(){
            return "</" + _name + ">";
        }
    }

    /**
     * Lookup from field name to ValueType, filled once in an instance initializer of an anonymous
     * HashMap subclass; lookups are case-sensitive, unlike the equalsIgnoreCase checks in the
     * getters.
     */
    public static final Map<String, ValueType> VALUE_TYPE_MAP = new HashMap<String, ValueType>(){{
        put("DeviceName", ValueType.STRING);
        put("OSVersion", ValueType.STRING);
        put("BuildVersion", ValueType.STRING);
        put("ModelName", ValueType.STRING);
        put("Model", ValueType.STRING);
        put("ProductName", ValueType.STRING);
        put("SerialNumber", ValueType.STRING);
        put("DeviceCapacity", ValueType.REAL);
        put("AvailableDeviceCapacity", ValueType.REAL);
        put("BatteryLevel", ValueType.REAL);
        put("CellularTechnology", ValueType.INTEGER);
        put("IMEI", ValueType.STRING);
        put("MEID", ValueType.STRING);
        put("ModemFirmwareVersion", ValueType.STRING);
        put("ICCID", ValueType.STRING);
        put("BluetoothMAC", ValueType.STRING);
        put("WiFiMAC", ValueType.STRING);
        put("CurrentCarrierNetwork", ValueType.STRING);
        put("SIMCarrierNetwork", ValueType.STRING);
        put("SubscriberCarrier-Network", ValueType.STRING);
        put("CarrierSettingsVersion", ValueType.STRING);
        put("PhoneNumber", ValueType.STRING);
        put("VoiceRoamingEnabled", ValueType.STRING);
        put("DataRoamingEnabled", ValueType.BOOLEAN);
        put("IsRoaming", ValueType.BOOLEAN);
        put("SubscriberMCC", ValueType.STRING);
        put("SubscriberMNC", ValueType.STRING);
        put("CurrentMCC", ValueType.STRING);
        put("CurrentMNC", ValueType.STRING);
        put("PoolingIntervalHours", ValueType.INTEGER);
        put("KnoxContainerStatus", ValueType.STRING);
        put("SafeLicenseStatus", ValueType.STRING);
        put("KnoxLicenseStatus", ValueType.STRING);
        put("KnoxVersion", ValueType.STRING);
        put("KnoxReadyForInstallation", ValueType.BOOLEAN);
        put("VersionFlavor", ValueType.STRING);
        put("KnoxContainerOwnerStatus", ValueType.STRING);
        put("DeviceEncryptionStatus", ValueType.STRING);
        put("SDCardEncryptionStatus", ValueType.STRING);
        put("IsJailbroken", ValueType.BOOLEAN);
        put("IsAndroidForWork", ValueType.BOOLEAN);
        put("FortInstallSource", ValueType.STRING);
        put("ActiveWiFi", ValueType.STRING);
        put("LocationServiceStatus", ValueType.STRING);
        put("DateTime", ValueType.STRING);
        put("BluetoothEnabled", ValueType.BOOLEAN);
        put("UserDisenrollPassword", ValueType.STRING);
        put("BackupServiceEnabled", ValueType.BOOLEAN);
        put("AllowCrossProfileContactManagement", ValueType.BOOLEAN);
        put("AllowCrossProfileDataManagement", ValueType.BOOLEAN);
        put("OSLanguage", ValueType.STRING);
        put("PushServer", ValueType.STRING);
        put("IsPushServerConnected", ValueType.BOOLEAN);
    }};

    /**
     * Resolves a string field by testing deviceInfoField against each known name in turn, ignoring
     * case; the first match calls its helper or reads AppConfig, and a name with no branch leaves
     * value as the empty string.
     */
    public static String getStringValue(String deviceInfoField, Context context){
        String value = "";
        // Fetched before dispatch because several branches read licence, container, flavour and
        // push settings from the same AppConfig.
        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        if(deviceInfoField.equalsIgnoreCase("OSVersion")){
             value = getOsVersion();
        }else if(deviceInfoField.equalsIgnoreCase("ProductName")){
            value = Build.DEVICE;
        }else if(deviceInfoField.equalsIgnoreCase("SerialNumber")){
            value = getSerialNumber(context);
        } else if(deviceInfoField.equalsIgnoreCase("WiFiMAC")){
            value = getWiFiMacAddress(context);
        } else if(deviceInfoField.equalsIgnoreCase("BluetoothMAC")){
            value = getBluetoothMacAddress();
        }else if(deviceInfoField.equalsIgnoreCase("ModemFirmwareVersion")){
            value = getBasebandVersion();
        }else if(deviceInfoField.equalsIgnoreCase("IMEI")){
            value = getImei(context);
        }else if(deviceInfoField.equalsIgnoreCase("ICCID")){
            value = getICCID(context);
        }else if(deviceInfoField.equalsIgnoreCase("SIMCarrierNetwork")){
            value = getSimCarrierName(context);
        }else if(deviceInfoField.equalsIgnoreCase("ModelName")){
            value = getModelName();
        }else if(deviceInfoField.equalsIgnoreCase("Model")){
            value = getModelNumber();
        } else if(deviceInfoField.equalsIgnoreCase("PhoneNumber")){
            value = getPhoneNumber(context);
        }else if(deviceInfoField.equalsIgnoreCase("BuildVersion")){
            value = getBuildVersion();
        }else if(deviceInfoField.equalsIgnoreCase("CurrentMCC")){
            value = getCurrentMCC(context);
        }else if(deviceInfoField.equalsIgnoreCase("CurrentMNC")){
            value = getCurrentMNC(context);
        }else if(deviceInfoField.equalsIgnoreCase("SubscriberMCC")){
            value = getSubscriberMCC(context);
        }else if(deviceInfoField.equalsIgnoreCase("SubscriberMNC")){
            value = getSubscriberMNC(context);
        }else if(deviceInfoField.equalsIgnoreCase("SafeLicenseStatus")){
            value = appConfig.getSafeLicenceStatus();
        }else if(deviceInfoField.equalsIgnoreCase("KnoxLicenseStatus")){
            value = appConfig.getKnoxLicenceStatus();
        }else if(deviceInfoField.equalsIgnoreCase("KnoxContainerStatus")){
            value = appConfig.getKnoxContainerStatus();
        }else if(deviceInfoField.equalsIgnoreCase("KnoxVersion")){
            value = appConfig.getKnoxVersion();
        }else if(deviceInfoField.equalsIgnoreCase("VersionFlavor")){
            // The flavour flag in AppConfig picks between the two fixed labels.
            if(appConfig.isFortFlavor()){
                value = "BRARIFEN_FORT";
            }else {
                value = "BRARIFEN";
            }
        }else if(deviceInfoField.equalsIgnoreCase("KnoxContainerOwnerStatus")){
            value = appConfig.isKnoxContainerOwnerStatus();
        }else if(deviceInfoField.equalsIgnoreCase("DeviceEncryptionStatus")){
           value = getDeviceEncryptionStatus(context);
        }else if(deviceInfoField.equalsIgnoreCase("SDCardEncryptionStatus")){
           value = getSdCardEncryptionStatus(context);
        }else if(deviceInfoField.equalsIgnoreCase("DeviceName")){
           value = getDeviceName();
        }else if(deviceInfoField.equalsIgnoreCase("FortInstallSource")){
            value = getInstallSource(context);
         }else if(deviceInfoField.equalsIgnoreCase("ActiveWiFi")){
            value = getActiveWiFi(context);
        } else if(deviceInfoField.equalsIgnoreCase("LocationServiceStatus")){
            value = getLocationServiceStatus(context);
        } else if(deviceInfoField.equalsIgnoreCase("DateTime")){
            value = getDateTime();
        } else if(deviceInfoField.equalsIgnoreCase("UserDisenrollPassword")){
            value = getUserDisenrollPassword(context);
        } else if (deviceInfoField.equalsIgnoreCase("OSLanguage")) {
            value = getOSLanguage(context);
        } else if (deviceInfoField.equalsIgnoreCase("PushServer")) {
            value = getPushServer(context);
        }
        // Normalises every missing result, whether a helper returned null, an empty string or the
        // name matched no branch, to the single marker "NotAvailable".
        if(value == null || value.isEmpty()){
            value = "NotAvailable";
        }
        return value;
    }

    /**
     * Picks a serial source by branch order: Knox inventory first for an unmanaged device with
     * Samsung SAFE on Q or later, then Build.getSerial for a profile owner above R, then
     * Build.getSerial on O or later, else Build.SERIAL. A profile owner's serial always carries
     * "-WP". May return null, which getStringValue turns into "NotAvailable".
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static String getSerialNumber(Context context) {
        String serial = null;
        if(DataUtil.isSamsungSafePresent() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && !DataUtil.isDeviceOwner(context) && !DataUtil.isProfileOwner(context)) {
            serial = EnterpriseDeviceManager.getInstance(context).getDeviceInventory().getSerialNumber();
            // An empty, null or all-zero Knox serial falls back to the ANDROID_ID from
            // getDeviceId.
            if(serial == null || serial.isEmpty() || serial.equals("00000000000")){
                serial = getDeviceId(context);
            }
        } else if(DataUtil.isProfileOwner(context) && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) {
            // Any exception from getSerial is swallowed so the profile-owner path still yields an
            // id below.
            try {
                serial = android.os.Build.getSerial();
            } catch(Exception e) {
                e.printStackTrace();
            }

            // Without a readable serial the ANDROID_ID stands in, still suffixed, e.g.
            // "abc123-WP".
            if(serial == null) {
                serial = getDeviceId(context) + "-WP";
            } else {
                serial = serial + "-WP";
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only SecurityException is caught here; if thrown, serial stays null.
            try {
                if (DataUtil.isProfileOwner(context)) {
                    serial = android.os.Build.getSerial() + "-WP";
                } else {
                    serial = android.os.Build.getSerial();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else {
            if (DataUtil.isProfileOwner(context)) {
                serial = Build.SERIAL + "-WP";
            } else {
                serial = Build.SERIAL;
            }
        }
        return serial;
    }

    /**
     * Resolves a numeric field; names without a branch return 0.0 rather than a marker.
     */
    public static Double getDoubleValue(String deviceInfoField, Context context){
        Double value = 0.0;
        if(deviceInfoField.equalsIgnoreCase("DeviceCapacity")){
            value = StorageInfoUtil.getTotalStorageCapacity();
        }else if(deviceInfoField.equalsIgnoreCase("AvailableDeviceCapacity")){
            value = StorageInfoUtil.getAvailableStorageCapacity();
        }else if(deviceInfoField.equalsIgnoreCase("BatteryLevel")){
            value = getBatteryLevel(context);
        }
        return value;
    }

    /**
     * Resolves a boolean field with the same case-insensitive chain; names without a branch return
     * false.
     */
    public static boolean getBooleanValue(String deviceInfoField, Context context){
        boolean value = false;
        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        if(deviceInfoField.equalsIgnoreCase("DataRoamingEnabled")){
            value = isDataRoamingEnabled(context);
        }else if(deviceInfoField.equalsIgnoreCase("IsRoaming")){
            value = isRoaming(context);
        }else if(deviceInfoField.equalsIgnoreCase("KnoxReadyForInstallation")){
            value = appConfig.isKnoxReadyForActivation();
        }else if(deviceInfoField.equalsIgnoreCase("IsJailbroken")){
            value = isDeviceRooted();
        }
        else if(deviceInfoField.equalsIgnoreCase("IsAndroidForWork")){
            value = isAndroidForWork(context);
        } else if(deviceInfoField.equalsIgnoreCase("BluetoothEnabled")){
           value = isBluetoothEnabled();
        } else if(deviceInfoField.equalsIgnoreCase("BackupServiceEnabled")){
            value = isBackupServiceEnabled(context);
        } else if(deviceInfoField.equalsIgnoreCase("AllowCrossProfileContactManagement")){
            value = getIsCrossProfileContactManagementAllowed(context);
        } else if (deviceInfoField.equalsIgnoreCase("AllowCrossProfileDataManagement")) {
            value = appConfig.getIsCrossProfileDataManagementAllowed();
        } else if (deviceInfoField.equalsIgnoreCase("IsPushServerConnected")){
            // Reads connection state from the push service's static flag, not from AppConfig.
            value = SocketIOPushService.isSocketConnected();
        }
        return value;
    }
    /**
     * Joins manufacturer and model with a space, e.g. "Maker" and "X1" give "Maker X1".
     */
    public static String getModelName(){
        return new StringBuilder(Build.MANUFACTURER).append(" ").append(Build.MODEL).toString();
    }
    public static String getModelNumber(){
        return Build.PRODUCT;
    }
    /**
     * Reads the MCC from the resource configuration, which reports 0 when none is set, so this
     * returns "0" in that case.
     */
    public static String getSubscriberMCC(Context context){
        return String.valueOf(context.getResources().getConfiguration().mcc);
    }
    public static String getSubscriberMNC(Context context){
        return String.valueOf(context.getResources().getConfiguration().mnc);
    }
    /**
     * Before M, splits the single network operator code; from M on, lists the MCC of every active
     * subscription joined by " | ", e.g. "310 | 234". Returns null when there is no subscription
     * list or it is empty.
     */
    public static String getCurrentMCC(Context context){
        String currentMcc = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            currentMcc = parseMCC(getTelephonyManager(context).getNetworkOperator());
        } else {
            List<SubscriptionInfo> subscriptionInfoList = getActiveSubscriptionInfoList(context);
            // The null check in the loop condition makes a missing list behave like an empty one.
            for (int i = 0; subscriptionInfoList != null && i < subscriptionInfoList.size(); ++i) {
                SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(i);
                String simMcc = String.valueOf(subscriptionInfo.getMcc());
                if (currentMcc == null) {
                    currentMcc = simMcc;
                } else {
                    currentMcc += " | " + simMcc;
                }
            }
        }
        return currentMcc;
    }

    /**
     * Mirrors getCurrentMCC but takes each subscription's MNC, e.g. "260 | 15".
     */
    public static String getCurrentMNC(Context context){
        String currentMnc = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            currentMnc =  parseMNC(getTelephonyManager(context).getNetworkOperator());
        } else {
            List<SubscriptionInfo> subscriptionInfoList = getActiveSubscriptionInfoList(context);
            for (int i = 0; subscriptionInfoList != null && i < subscriptionInfoList.size(); ++i) {
                SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(i);
                String simMnc = String.valueOf(subscriptionInfo.getMnc());
                if (currentMnc == null) {
                    currentMnc = simMnc;
                } else {
                    currentMnc += " | " + simMnc;
                }
            }
        }
        return currentMnc;
    }

    /**
     * Takes the first three characters of an operator code, e.g. "310260" gives "310"; a non-empty
     * input is expected to have at least three characters.
     */
    private static String parseMCC(String subscriberId){
        String mcc = "";
        if(subscriberId != null && !subscriberId.isEmpty()) {
            mcc = subscriberId.substring(0, 3);
        }
        return mcc;
    }

    /**
     * Takes everything after the third character, e.g. "310260" gives "260"; null or empty gives
     * "".
     */
    private static String parseMNC(String subscriberId){
        String mnc = "";
        if(subscriberId != null && !subscriberId.isEmpty()) {
            mnc = subscriberId.substring(3);
        }
        return mnc;
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
     * intent without subscribing to updates.
     */
    public static Double getBatteryLevel(Context context){
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Returns a fraction, not a percentage: level 45 on scale 100 gives 0.45.
        return level / (double) scale;
    }

    /**
     * Counts only AC and USB as plugged; any other plug type, or the -1 default, gives false.
     */
    public static boolean isPluggedIn(Context context){
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return (status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB);
    }

    /**
     * True while Wi-Fi is connected or still connecting.
     */
    public static boolean isOnWifi(Context context){
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnectedOrConnecting();
    }

    /**
     * Before M, returns the current network operator name; from M on, joins the carrier names of
     * all active subscriptions with " | ", or null when there are none.
     */
    public static String getSimCarrierName(Context context){

        String carrierName = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            carrierName = getTelephonyManager(context).getNetworkOperatorName();
        } else {
            List<SubscriptionInfo> subscriptionInfoList = getActiveSubscriptionInfoList(context);
            for (int i = 0; subscriptionInfoList != null && i < subscriptionInfoList.size(); ++i) {
                SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(i);
                String simCarrierName = subscriptionInfo.getCarrierName().toString();
                if (carrierName == null) {
                    carrierName = simCarrierName;
                } else {
                    carrierName += " | " + simCarrierName;
                }
            }
        }
        // Logs the result under the "SimInfo" tag, printing "null" when nothing was found.
        Log.d("SimInfo", String.valueOf(carrierName));
        return carrierName;
    }

    /**
     * Before M, reads the SIM serial from TelephonyManager and filters it; from M on, joins each
     * active subscription's ICCID with " | ", e.g. "8901 | 8944", or returns null.
     */
    public static String getICCID(Context context){
        String iCCID = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String regexNumberOnly = "[^\\d.]"; // keeps only digits, dropping e.g. a trailing "F"
            TelephonyManager telephonyManager = getTelephonyManager(context);
            iCCID = telephonyManager.getSimSerialNumber().replaceAll(regexNumberOnly, "");
        } else {
            List<SubscriptionInfo> subscriptionInfoList = getActiveSubscriptionInfoList(context);
            for (int i = 0; subscriptionInfoList != null && i < subscriptionInfoList.size(); ++i) {
                SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(i);
                String simCardID = subscriptionInfo.getIccId();
                if (iCCID == null) {
                    iCCID = simCardID;
                } else {
                    iCCID += " | " + simCardID;
                }
            }
        }

        return iCCID;
    }

    /**
     * Uses three API bands: getDeviceId before M, getDeviceId(slot) per active subscription before
     * O, and getImei(slot) from O on; a null subscription list falls back to the single-slot call.
     */
    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.M)
    public static String getImei(Context context) {
        String imei = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            imei = getTelephonyManager(context).getDeviceId();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            List<SubscriptionInfo> subscriptionInfoList = getActiveSubscriptionInfoList(context);
            if (subscriptionInfoList == null) {
                imei = getTelephonyManager(context).getDeviceId();
                if (DataUtil.isProfileOwner(context)) {
                    imei += "-WP";
                }
            } else {
                // Each pass appends the next slot's id and, for a profile owner, suffixes that
                // entry, so two SIMs give "A-WP | B-WP".
                for (int i = 0; i < subscriptionInfoList.size(); ++i) {
                    SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(i);
                    int simSlotIndex = subscriptionInfo.getSimSlotIndex();
                    String dualSimImei = getTelephonyManager(context).getDeviceId(simSlotIndex);
                    if (imei != null) {
                        dualSimImei = imei + " | " + dualSimImei;
                    }
                    if (DataUtil.isProfileOwner(context)) {
                        dualSimImei += "-WP";
                    }
                    imei = dualSimImei;
                }
            }
        } else {
            List<SubscriptionInfo> subscriptionInfoList = getActiveSubscriptionInfoList(context);
            if (subscriptionInfoList == null) {
                imei = getTelephonyManager(context).getImei();
                if (DataUtil.isProfileOwner(context)) {
                    imei += "-WP";
                }
            }
            else {
                // Same accumulation as the pre-O loop, but through getImei(slot).
                for (int i = 0; i < subscriptionInfoList.size(); ++i) {
                    SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(i);
                    int simSlotIndex = subscriptionInfo.getSimSlotIndex();
                    String dualSimImei = getTelephonyManager(context).getImei(simSlotIndex);
                    if (imei != null) {
                        dualSimImei = imei + " | " + dualSimImei;
                    }
                    if (DataUtil.isProfileOwner(context)) {
                        dualSimImei += "-WP";
                    }
                    imei = dualSimImei;
                }
            }
        }
        // An empty subscription list leaves imei null, which becomes "NotAvailable" here as well
        // as in getStringValue.
        if(imei == null){
            imei = "NotAvailable";
        }
        return imei;
    }

    /**
     * Reports whether the device is roaming on its current network, which differs from whether
     * data roaming is allowed.
     */
    public static boolean isRoaming(Context context){
        TelephonyManager telephonyManager = getTelephonyManager(context);
        return telephonyManager.isNetworkRoaming();
    }

    /**
     * Reads the "data_roaming" secure setting, where 1 means allowed; a missing setting is logged
     * and gives false.
     */
    public static boolean isDataRoamingEnabled(Context context){
        ContentResolver contentResolver = context.getContentResolver();
        boolean isDataRoamingEnabled = false;
        try {
            isDataRoamingEnabled =  Settings.Secure.getInt(contentResolver, "data_roaming") == 1;
        } catch (Settings.SettingNotFoundException e){
            e.printStackTrace();
        }
        return isDataRoamingEnabled;
    }

    /**
     * Maps each DevicePolicyManager storage-encryption constant to a fixed label; any other value
     * stays "NotAvailable".
     */
    public static String getDeviceEncryptionStatus(Context context){
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        int encryptionStatus = devicePolicyManager.getStorageEncryptionStatus();
        String encryptionStatusStr = "NotAvailable";
        if(encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED){
            encryptionStatusStr = "UNSUPPORTED";
        } else if(encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING){
            encryptionStatusStr = "ENCRYPTION_IN_PROGRESS";
        } else if(encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE){
            encryptionStatusStr  = "ACTIVE";
        }else if(encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE){
            encryptionStatusStr  = "INACTIVE";
        }else if(encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER){
            encryptionStatusStr  = "ACTIVE_PER_USER";
        }else if(encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY){
            encryptionStatusStr  = "ACTIVE_DEFAULT_KEY";
        }
        return encryptionStatusStr;
    }

    /**
     * Reports whether the Knox security policy for this app's admin component requires
     * storage-card encryption, not whether the card is actually encrypted; without Samsung SAFE it
     * returns "NotAvailable".
     */
    public static String getSdCardEncryptionStatus(Context _context){
        String sdCardEncryptionStatus = "NotAvailable";
        if(DataUtil.isSamsungSafePresent()) {
            ComponentName componentName = new ComponentName(_context, BrariFenDeviceAdminReceiver.class);
            boolean isEncryptRequested = EnterpriseDeviceManager.getInstance(_context).getDeviceSecurityPolicy()
                    .getRequireStorageCardEncryption(componentName);
            if (isEncryptRequested) {
                sdCardEncryptionStatus = "ENCRYPTION_REQUESTED";
            } else {
                sdCardEncryptionStatus = "ENCRYPTION_NOT_REQUESTED";
            }
        }
        return sdCardEncryptionStatus;
    }

    public static String getOsVersion(){
        return Build.VERSION.RELEASE;
    }

    public static String getBasebandVersion(){
        return Build.getRadioVersion();
    }

    /**
     * From M on, reads the hardware address of the interface named "wlan0"; before M, asks
     * WifiManager for the connection's address.
     */
    public static String getWiFiMacAddress(Context context){
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface networkInterface : interfaces) {
                    if (!networkInterface.getName().equalsIgnoreCase("wlan0")) continue;
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    // An interface without a hardware address returns "" at once, which
                    // getStringValue reports as "NotAvailable".
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder res1 = new StringBuilder();
                    // Formats each byte as two upper-case hex digits plus a colon, e.g. bytes 0x0A
                    // 0x1B give "0A:1B:".
                    for (byte b : macBytes) {
                        res1.append(String.format("%02X:", b));
                    }

                    if (res1.length() > 0) {
                        // Drops the trailing colon left by the loop, so "0A:1B:" becomes "0A:1B".
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            } catch (Exception e) {
            }
            // Returned when no "wlan0" interface exists or enumeration throws, since the empty
            // catch falls through to here.
            return "02:00:00:00:00:00";
        }
        else {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            return wifiInf.getMacAddress();
        }
    }

    /**
     * Returns "" when there is no Bluetooth adapter; from M on, a reflection failure also leaves
     * "".
     */
    public static String getBluetoothMacAddress(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String bluetoothMacAddress = "";
        if (mBluetoothAdapter == null) {
            return bluetoothMacAddress;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // reads the address through the adapter's hidden service object
            try {
                Field mServiceField = mBluetoothAdapter.getClass().getDeclaredField("mService");
                mServiceField.setAccessible(true);

                // The private field can be null, in which case the address stays "".
                Object btManagerService = mServiceField.get(mBluetoothAdapter);

                if (btManagerService != null) {
                    bluetoothMacAddress = (String) btManagerService.getClass().getMethod("getAddress").invoke(btManagerService);
                }
            } catch (NoSuchFieldException e) {

            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        } else {
            bluetoothMacAddress = mBluetoothAdapter.getAddress();
        }

        return bluetoothMacAddress;
    }

    /**
     * Uses the Bluetooth adapter's name as the device name; null when the device has no adapter.
     */
    public static String getDeviceName(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null ? bluetoothAdapter.getName() : null;
    }

    public static String getPhoneNumber(Context context){
        String phoneNumber = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TelephonyManager telephonyManager = getTelephonyManager(context);
            phoneNumber = telephonyManager.getLine1Number();
        } else {
            List<SubscriptionInfo> subscriptionInfoList = getActiveSubscriptionInfoList(context);
            for (int i = 0; subscriptionInfoList != null && i < subscriptionInfoList.size(); ++i) {
                SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(i);
                String simPhoneNumber = subscriptionInfo.getNumber();
                if (phoneNumber == null) {
                    phoneNumber = simPhoneNumber;
                } else {
                    phoneNumber += " | " + simPhoneNumber;
                }
            }
        }
        // Logs the result under the "SimInfo" tag, printing "null" when nothing was found.
        Log.d("SimInfo", String.valueOf(phoneNumber));
        return phoneNumber;
    }

    public static String getBuildVersion(){
        return Build.DISPLAY;
    }

    /**
     * Returns a TelephonyManager phone-type constant as an Integer.
     */
    public static Integer getCellularTechnolgyType(Context context){
        TelephonyManager telephonyManager = getTelephonyManager(context);
        return telephonyManager.getPhoneType();
    }

    private static TelephonyManager getTelephonyManager(Context context){
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static List<SubscriptionInfo> getActiveSubscriptionInfoList(Context context) {
        List<SubscriptionInfo> subscriptionInfoList = null;
        try {
            SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
            subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return subscriptionInfoList;
    }

    /**
     * Exact, case-sensitive membership test against the caller's list, unlike the case-insensitive
     * getters.
     */
    public static boolean isSupportedDeviceInfo(String deviceInfoKey, List<String> deviceInfoList){
        return deviceInfoList.contains(deviceInfoKey);
    }

    /**
     * Returns the ANDROID_ID secure setting; getSerialNumber uses it when no hardware serial can
     * be read.
     */
    public static String getDeviceId(Context context){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reports root when any of the listed su binaries or Superuser.apk exists, or when starting
     * "su" does not throw; otherwise falls back to build tags containing "test-keys".
     */
    public static boolean isDeviceRooted() {
        String buildTags = android.os.Build.TAGS;

        String paths[] = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su"};

        boolean canCreateFileExec = false;

        for (String fileName : paths) {
            File file = new File(fileName);
            if (file.exists()) {
                canCreateFileExec = true;
            }
        }

        boolean canExecShell = false;

        // Starting "su" without an IOException is enough to set the flag; the process is destroyed
        // and its streams closed at once rather than read.
        try {
            Process process = Runtime.getRuntime().exec("su");
            canExecShell = true;
            process.destroy();
            process.getOutputStream().close();
            process.getInputStream().close();
            process.getErrorStream().close();
            process.waitFor();
        } catch (IOException e) {
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
        }

        boolean exists = (new File("/system/app/Superuser.apk")).exists();

        if (canCreateFileExec || canExecShell || exists) {
            return true;
        }

        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * Formats local time as "yyyy-MM-dd HH:mm:ss" in the default locale and appends the calendar's
     * zone ID, e.g. "... 14:05:09 UTC".
     */
    public static String getDateTime(){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return simpleDateFormat.format(calendar.getTime()) + " " + calendar.getTimeZone().getID();
    }

    /**
     * From P on, asks LocationManager whether location is enabled; earlier, reads LOCATION_MODE,
     * defaulting to off. Any non-zero mode is reported as "ACTIVE".
     */
    public static String getLocationServiceStatus(Context context) {
        int gpsState = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsIsOn = locationManager.isLocationEnabled();
            gpsState = gpsIsOn ? 1 : 0;
        } else {
            gpsState = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        }

        if (gpsState == 0) {
            return "INACTIVE";
        } else {
            return "ACTIVE";
        }
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        }
        return false;
    }


    /**
     * Defaults to true; only a device or profile owner on O or later queries the real state
     * through this app's admin component.
     */
    public static boolean isBackupServiceEnabled(Context context){
        boolean isBackupServiceEnabled = true;
        if(DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName componentName = new ComponentName(context, BrariFenDeviceAdminReceiver.class);
                 isBackupServiceEnabled = devicePolicyManager.isBackupServiceEnabled(componentName);
            }
        }
        return isBackupServiceEnabled;
    }

    /**
     * True exactly when DataUtil reports the app as device owner or profile owner.
     */
    public static boolean isAndroidForWork(Context context){
        boolean isAndroidForWork = false;
        if (DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)) {
            isAndroidForWork = true;
        }
        return isAndroidForWork;
    }

    /**
     * From M on, any lock-task state other than NONE counts, so both locked and pinned modes
     * return true; earlier versions use the boolean API.
     */
    public static boolean isAppInLockTaskMode(Context context) {
        boolean isAppInLockTaskMode = false;
        ActivityManager em = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            isAppInLockTaskMode = em.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        } else {
            isAppInLockTaskMode = em.isInLockTaskMode();
        }

        return isAppInLockTaskMode;
    }

    /**
     * Returns the package name of whatever installed this app, or "UnknownSource" when that name
     * is empty, null or lookup throws.
     */
    public static String getInstallSource(Context context){
        try {
            String s = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (!TextUtils.isEmpty(s)) {
                return s;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "UnknownSource";
    }

    /**
     * Returns the connected SSID with its surrounding quotes removed, e.g. "\"Office\"" becomes
     * Office; an exception yields null.
     */
    public static String getActiveWiFi(Context context){
        String networkActiveName = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            networkActiveName = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return networkActiveName;
    }

    /**
     * Generates the password lazily: a null, empty or invalid stored value is replaced by an
     * 11-character random string saved to AppConfig, so later calls return the same one. Any
     * exception yields null.
     */
    public static String getUserDisenrollPassword(Context context) {
        String res = null;
        try {

            AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
            String userDisenrollPassword = appConfig.getUserDisenrollPassword();
            if(userDisenrollPassword == null || userDisenrollPassword.equals("") || !containsOnlyValidUserDisenrollChars(userDisenrollPassword)) {
                userDisenrollPassword = DataUtil.getRandomString(11);
                appConfig.setUserDisenrollPassword(userDisenrollPassword);
            }
            res = userDisenrollPassword;
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Accepts one or more characters from the set, so an empty string fails; lowercase "l" and
     * uppercase "I" are not in it, while "!", "*" and "?" are.
     */
    public static boolean containsOnlyValidUserDisenrollChars(String str){
        String regex = "^[abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNOPQRSTUVWXYZ0123456789!*?]+$";
        return str.matches(regex);
    }

    /**
     * Only a profile owner on N or later can report true, as the inverse of the cross-profile
     * contacts-search restriction; any exception gives false.
     */
    public static boolean getIsCrossProfileContactManagementAllowed(Context context) {
        boolean isAllowed = false;
        if (DataUtil.isProfileOwner(context) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            boolean isDisabled = true;
            try {
                ComponentName componentName = new ComponentName(context, BrariFenDeviceAdminReceiver.class);
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                isDisabled = devicePolicyManager.getCrossProfileContactsSearchDisabled(componentName);
                isAllowed = !isDisabled;
            } catch (Exception ex) {
                ex.printStackTrace();
                isAllowed = false;
            }
        }
        return isAllowed;
    }

    /**
     * Returns the configuration locale's language name rendered in the default locale, e.g.
     * "English".
     */
    public static String getOSLanguage(Context context){
        String OSLanguage = null;
        OSLanguage = context.getResources().getConfiguration().locale.getDisplayLanguage();
        return OSLanguage;
    }

    /**
     * Turns an empty stored push server into null so getStringValue reports it as "NotAvailable".
     */
    public static String getPushServer(Context context) {
        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        String pushServer = appConfig.getPushServer();

        if (pushServer == null || pushServer.isEmpty()) {
            return null;
        }

        return pushServer;

    }
}
