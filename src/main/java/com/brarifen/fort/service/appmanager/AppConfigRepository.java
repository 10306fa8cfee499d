/*
 * Keeps the device agent's persistent settings in one private SharedPreferences file and exposes a
 * typed getter and setter for each setting, with a default applied when a key was never written.
 * Every read and write goes through getConfigPrefs, which picks device-protected or credential
 * storage depending on API level, migration state and whether the user is unlocked. Writes go
 * through small save helpers that commit synchronously and report success. Some settings are
 * composite values kept under one key: a plist of installed media, a JSON or plist record of
 * cellular traffic samples, JSON arrays of shortcuts and failed password attempts, and string sets
 * for app lists, APN ids and "ssid:networkId" Wi-Fi entries. Per-package entries use prefixed
 * dynamic keys such as "managed_" and "pending_managed_", which the list methods find again by
 * scanning every key in the file.
 */
package com.brarifen.fort.service.appmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.UserManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.brarifen.fort.domain.command.request.InstallMediaCommand;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * App Config Repository is a persistent storage for the configuration information of the
 * application.
 * This information is stored in the SharedPreferences, specific to this App.
 */
public class AppConfigRepository {

    // region BrariFen config preferences
    public static final String PRO_MDM_CONFIG_PREFERENCES = "brariFenConfiguration";
    /**
     * The string values of these constants are the stored key names, so changing one makes values
     * already saved under the old name invisible to this class.
     */
    private static final String APP_VERSION = "AppVersion";
    public static final String PUSH_SERVER = "PushServer";
    public static final String SET_PUSH_SERVER = "SetPushServer";
    public static final String IS_CHECKED_IN = "isCheckedIn";
    public static final String IS_ENROLLMENT_COMPLETED = "isEnrollmentCompleted";
    private static final String NOTIFICATIONS = "Notifications";
    public static final String SERVER_URL = "serverUrl";
    public static final String CHECKIN_URL = "checkinUrl";
    // Specifies if we accept a CheckoutWhenRemoved command
    public static final String CHECKOUT_WHEN_REMOVED = "checkoutWhenRemoved";
    // Specifies if we will sign every acknowledge message/command or not
    public static final String SIGN_MESSAGE = "signMessage";
    // The password for keystore for client certificates
    public static final String KEYSTORE_PASSWORD = "keystorePass";
    // Domain of the current organization
    public static final String DOMAIN = "Domain";
    public static final String ACCESS_RIGHTS = "accessRights";
    private static final String FCM_TOKEN = "FcmToken";
    public static final String IDENTITY_PROVIDER = "IdentityProvider";
    private static final String ANONYMOUS_ENROLLMENT = "AnonymousEnrollment";
    private static final String QR_CODE_ENROLLMENT_URL = "QrCodeEnrollmentUrl";
    // The serial number of the Root certificate
    private static final String ROOT_CA_SERIAL = "RootCaSerial";
    private static final String ENROLLMENT_LOCK = "EnrollmentLock";
    private static final String IS_KIOSK_ACTIVE = "isKioskActive";
    private static final String KIOSK_IDENTIFIERS = "KioskIdentifiers";
    private static final String WIFI_IDS = "WiFiIds";
    private static final String LAST_CONNECT = "LastConnect";
    public final static String USERNAME = "username";
    public final static String PASSWORD = "password";
    // Cross profile data management permission
    public static final String IS_CROSS_PROFILE_DATA_MANAGEMENT_ALLOWED = "isCrossProfileDataManagementAllowed";
    public static final String ENABLE_SYSTEM_APPS = "EnableSystemApps";
    public static final String DISABLE_ALL_LOCK_TASK_SYSTEM_UI_FEATURES = "DisableAllLockTaskSystemUIFeatures";
    public static final String ENABLE_SYSTEM_APP = "EnableSystemApp";
    private static final String APPS_LIST_ACTIVE = "AppsListActive";
    public static final String BLACKLISTED_APPS = "BlacklistedApps";
    public static final String WHITELISTED_APPS = "whitelistedApps";
    public static final String DISPLAY_NAME = "DisplayName";
    public static final String HELP_DESK_PHONE = "HelpDeskPhone";
    private static final String FCM_RE_REGISTER = "FcmReregister";
    public static final String LOCATION_SERVICE_STATUS = "LocationServiceStatus";
    // Server Pooling Interval
    private static final String SERVER_POOLING_INTERVAL = "ServerPoolingInterval";
    private static final String APN_IDS = "APNIds";
    private static final String ENROLLMENT_TIME = "EnrollmentTime";
    private static final String ENROLLMENT_URL = "EnrollmentUrl";
    public static final String DELETE_NOTIFICATIONS = "DeleteNotifications";
    private static final String KNOX_API_KEY = "KnoxApiKey";
    public static final String USER_DISENROLL_PASSWORD = "UserDisenrollPassword";
    public static final String EMM_ID = "EMMId";
    public static final String DEBUG = "Debug";
    public static final String DEBUG_BUTTONS_VISIBLE = "DebugButtonsVisible";
    private static final String CERTIFICATE_SERVER_URL = "CertificateServerURL";
    private static final String KNOX_READY_FOR_ACTIVATION = "KnoxReady";
    private static final String OTA_UPGRADE = "OtaOsUpgradeEnabled";
    public static final String SET_LANGUAGE = "SetLanguage";
    private static final String GMAILENABLED = "GmailAppEnabled";
    public static final String TASK_LOCK_WHITELIST = "TaskLockWhitelist";
    private static final String FORT_FLAVOR = "FortFlavor";
    private static final String PASSWORD_RESET_TOKEN = "PasswordResetToken";
    private static final String FORT_TRANSITION = "FortTransition";
    private static final String CERT_COMMON_NAME = "CertCommonName";
    private static final String CERT_ALTERNATIVE_NAME = "CertAlternativeName";
    private static final String KNOX_CONTAINER_STATUS = "KnoxContainerStatus";
    private static final String LAST_FORT_UPGRADE_COMMAND_ID = "LastFortUpgradeCommandId";
    private static final String SAFE_LICENCE_STATUS = "SafeLicenceStatus";
    private static final String KNOX_LICENCE_STATUS = "KnoxLicenceStatus";
    private static final String KNOX_STEP2 = "KnoxStep2";
    private static final String KNOX_CONTAINER_ID = "KnoxContainerId";
    public static final String SEND_DEBUG_LOGS_TO_SERVER = "SendDebugLogsToServer";
    public static final String ENABLE_SENDING_DEBUG_LOGS_TO_SERVER = "EnableSendingDebugLogsToServer";
    private static final String KNOX_ACTIVE = "KnoxActive";
    public static final String IS_DEVICE_CERTIFICATE_STORED = "isDeviceCertificateStored";
    public static final String GCM_REGISTRATION_ID = "GCMRegistrationId";
    public static final String IS_DEVICE_CERTIFICATE_NOTIFICATION_NEEDED = "isDeviceCertificateNotificationNeeded";
    public static final String SERVER_LOG_URL = "ServerLogUrl";
    public static final String INSTALLED_APP_DATA_LIST = "InstalledAppDataList";
    public static final String FAILED_PASSWORD_ATTEMPT = "FailedPasswordAttempt";
    // endregion

    // region Repository dedicated constructors and fields
    private static AppConfigRepository _instance;
    /**
     * The context is kept for the whole life of the singleton and is used for every preferences
     * lookup, for storage-context creation and for the media storage location.
     */
    private Context _context;

    private AppConfigRepository(Context context) {
        _context = context;
    }

    /**
     * Only the context passed on the first call is kept. Later calls return the same instance and
     * ignore their argument, so every caller shares one view of the stored settings.
     */
    static AppConfigRepository getInstance(Context context) {
        if (_instance == null) {
            _instance = new AppConfigRepository(context);
        }
        return _instance;
    }
    // endregion

    // region Get new Server config
    public boolean isFortFlavor() {
        // The flags below read false until they are first written, so a fresh install starts with
        // every Knox step and the Fort flavor switched off.
        return getConfigPrefs().getBoolean(FORT_FLAVOR, false);
    }

    public boolean setFortFlavor(boolean isFortFlavor) {
        return saveBoolean(FORT_FLAVOR, isFortFlavor);
    }
    public boolean isKnoxReadyForActivation() {
        return getConfigPrefs().getBoolean(KNOX_READY_FOR_ACTIVATION, false);
    }

    public boolean setKnoxreadyForActivation(boolean isKnoxreadyForActivation) {
        return saveBoolean(KNOX_READY_FOR_ACTIVATION, isKnoxreadyForActivation);
    }

    public boolean isKnoxActivationStep2() {
        return getConfigPrefs().getBoolean(KNOX_STEP2, false);
    }

    public boolean setKnoxActivationStep2(boolean isInKnoxActivationStep2) {
        return saveBoolean(KNOX_STEP2, isInKnoxActivationStep2);
    }

    public boolean isKnoxActive() {
        return getConfigPrefs().getBoolean(KNOX_ACTIVE, false);
    }

    public boolean setKnoxActive(boolean isKnoxActive) {
        return saveBoolean(KNOX_ACTIVE, isKnoxActive);
    }

    public boolean saveKnoxLicenceStatus(String status) {
        return saveString(KNOX_LICENCE_STATUS, status);
    }

    public String getKnoxLicenceStatus() {
        // "NotAvailable" is returned until a status has been saved, which lets callers tell "never
        // reported" apart from any real status string.
        return getConfigPrefs().getString(KNOX_LICENCE_STATUS, "NotAvailable");
    }

    public boolean saveSafeLicenceStatus(String status) {
        return saveString(SAFE_LICENCE_STATUS, status);
    }

    public String getSafeLicenceStatus() {
        return getConfigPrefs().getString(SAFE_LICENCE_STATUS, "NotAvailable");
    }
    public boolean saveKnoxContainerStatus(String status) {
        return saveString(KNOX_CONTAINER_STATUS, status);
    }

    public String getKnoxContainerStatus() {
        return getConfigPrefs().getString(KNOX_CONTAINER_STATUS, "NotAvailable");
    }

    public boolean saveKnoxApiKey(String apiKey) {
        return saveString(KNOX_API_KEY, apiKey);
    }

    public String getKnoxApiKey() {
        // An empty string stands for "no key stored", because nothing is saved under this key
        // until saveKnoxApiKey is called.
        return getConfigPrefs().getString(KNOX_API_KEY, "");
    }

    public boolean saveServerPoolingInterval(int poolingInterval) {
        return saveInt(SERVER_POOLING_INTERVAL, poolingInterval);
    }

    public int getServerPoolingInterval() {
        // -1 marks an interval that was never received; any real interval is written through
        // saveServerPoolingInterval.
        return getConfigPrefs().getInt(SERVER_POOLING_INTERVAL, -1);
    }

    public boolean saveLastConnect(long lastConnect) {
        return saveLong(LAST_CONNECT, lastConnect);
    }

    public long getLastConnect() {
        // 0 is returned when no connection time was ever saved, so callers that compare it with
        // the current time see the gap as very large.
        return getConfigPrefs().getLong(LAST_CONNECT, 0);
    }

    public boolean saveEnrollmentTime(long enrollmentTime) {
        return saveLong(ENROLLMENT_TIME, enrollmentTime);
    }

    public long getEnrollmentTime() {
        return getConfigPrefs().getLong(ENROLLMENT_TIME, 0);
    }

    public boolean saveEnrollmentUrl(String url) {
        return saveString(ENROLLMENT_URL, url);
    }

    public String getEnrollmentUrl() {
        // Uses the same "NotAvailable" placeholder as the licence and container statuses when no
        // enrollment URL has been stored.
        return getConfigPrefs().getString(ENROLLMENT_URL, "NotAvailable");
    }

    public boolean setKnoxContainerId(int id) {
        return saveInt(KNOX_CONTAINER_ID, id);
    }

    public int getKnoxContainerId() {
        // -1 is returned when no container id was ever stored.
        return getConfigPrefs().getInt(KNOX_CONTAINER_ID, -1);
    }

    public boolean saveAppVersion(int appVersion) {
        return saveInt(APP_VERSION, appVersion);
    }

    public int getAppVersion() {
        // Returns 0 when no version was saved, which is below any stored version.
        return getConfigPrefs().getInt(APP_VERSION, 0);
    }

    public boolean saveCheckinUrl(String checkinUrl) {
        return saveString(CHECKIN_URL, checkinUrl);
    }

    // endregion Get new Server config

    // region ServerUrl
    public String getServerUrl() {
        return getConfigPrefs().getString(SERVER_URL, "");
    }

    public boolean saveServerUrl(String serverUrl) {
        return saveString(SERVER_URL, serverUrl);
    }

    // endregion ServerUrl
    public boolean saveDomain(String domain) {
        return saveString(DOMAIN, domain);
    }

    public boolean saveFCMToken(String token) {
        return saveString(FCM_TOKEN, token);
    }

    public String getFCMToken() {
        // When no token has been saved, this returns AppManager.NO_PUSH_TOKEN instead of an empty
        // string, so callers compare against that constant.
        return getConfigPrefs().getString(FCM_TOKEN, AppManager.NO_PUSH_TOKEN);
    }

    public String getDomain() {
        return getConfigPrefs().getString(DOMAIN, "");
    }

    // region Check-In URL
    public String getCheckinUrl() {
        return getConfigPrefs().getString(CHECKIN_URL, "");
    } // endregion Check-In URL


    // region ACCESS_RIGHTS
    public boolean saveAccessRights(int accessRights) {
        return saveInt(ACCESS_RIGHTS, accessRights);
    }

    public int getAccessRights() {
        return getConfigPrefs().getInt(ACCESS_RIGHTS, 0);
    }

    // endregion ACCESS_RIGHTS

    // region CHECKOUT_WHEN_REMOVED
    public boolean saveDoCheckoutWhenRemoved(boolean checkoutWhenRemoved) {
        return saveBoolean(CHECKOUT_WHEN_REMOVED, checkoutWhenRemoved);
    }

    public boolean getDoCheckoutWhenRemoved() {
        // Defaults to true, so a CheckoutWhenRemoved command is accepted until the server
        // explicitly turns it off.
        return getConfigPrefs().getBoolean(CHECKOUT_WHEN_REMOVED, true);
    }

    // endregion CHECKOUT_WHEN_REMOVED

    // region SIGN_MESSAGE - Decide whether to sign message before transmit it.
    public boolean saveSignMessage(boolean signMessage) {
        return saveBoolean(SIGN_MESSAGE, signMessage);
    }

    public boolean getSignMessage() {
        // Defaults to true: messages are signed unless signing has been switched off and saved.
        return getConfigPrefs().getBoolean(SIGN_MESSAGE, true);
    }

    // endregion SIGN_MESSAGE

    // region Keystore password
    public boolean saveKeystorePassword(String keystorePassword) {
        return saveString(KEYSTORE_PASSWORD, keystorePassword);
    }

    public String getKeystorePassword() {
        return getConfigPrefs().getString(KEYSTORE_PASSWORD, "");
    }

    // endregion Keystore password

    // region Notifications
    public boolean saveNotifications(String nJsonString) {
        return saveString(NOTIFICATIONS, nJsonString);
    }

    public String getNotifications() {
        return getConfigPrefs().getString(NOTIFICATIONS, "");
    }

    public void removeNotifications() {
        // Uses apply, so the removal is written in the background and the method gives no success
        // result, unlike the save helpers, which commit.
        getConfigPrefs().edit().remove(NOTIFICATIONS).apply();
    }

    // endregion Notifications

    // region Config Preferences Repo
    private SharedPreferences getConfigPrefs() {
        // On API levels above N, storage depends on state. When DataUtil.getMigrationPrefsState
        // reports true for this file, the device-protected copy is used, which can be read before
        // the user unlocks. Otherwise the normal credential-protected file is used, but only once
        // the user is unlocked. On older levels the normal file is always returned.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            if(DataUtil.getMigrationPrefsState(_context, PRO_MDM_CONFIG_PREFERENCES))
                return _context.createDeviceProtectedStorageContext().getSharedPreferences(
                        PRO_MDM_CONFIG_PREFERENCES,
                        Context.MODE_PRIVATE);
            else if (_context.getSystemService(UserManager.class).isUserUnlocked())
                return _context.getSharedPreferences(PRO_MDM_CONFIG_PREFERENCES, Context.MODE_PRIVATE);
            else
                return null;
        }
        else
            return _context.getSharedPreferences(
                    PRO_MDM_CONFIG_PREFERENCES,
                    Context.MODE_PRIVATE);
    }

    /**
     * commit writes to disk before it returns and reports whether the write succeeded, which is
     * why the public setters can return a boolean.
     */
    private boolean saveString(String key, String value) {
        SharedPreferences.Editor sharedPrefsEditor = getConfigPrefs().edit();
        sharedPrefsEditor.putString(key, value);
        return sharedPrefsEditor.commit();
    }

    /**
     * Removes the key rather than writing an empty value, so later reads fall back to their
     * defaults; the removal is applied asynchronously.
     */
    private void removeString(String key) {
        SharedPreferences.Editor sharedPreferencesEditor = getConfigPrefs().edit();
        sharedPreferencesEditor.remove(key);
        sharedPreferencesEditor.apply();
    }

    private boolean saveInt(String key, Integer value) {
        SharedPreferences.Editor sharedPrefsEditor = getConfigPrefs().edit();
        sharedPrefsEditor.putInt(key, value);
        return sharedPrefsEditor.commit();
    }

    private boolean saveBoolean(String key, Boolean value) {
        SharedPreferences.Editor sharedPrefsEditor = getConfigPrefs().edit();
        sharedPrefsEditor.putBoolean(key, value);
        return sharedPrefsEditor.commit();
    }

    private boolean saveFloat(String key, Float value) {
        SharedPreferences.Editor sharedPrefsEditor = getConfigPrefs().edit();
        sharedPrefsEditor.putFloat(key, value);
        return sharedPrefsEditor.commit();
    }

    private boolean saveLong(String key, Long value) {
        SharedPreferences.Editor sharedPrefsEditor = getConfigPrefs().edit();
        sharedPrefsEditor.putLong(key, value);
        return sharedPrefsEditor.commit();
    }

    /**
     * Stores a whole set under one key; each remove… method below builds a new set and saves it
     * through this helper.
     */
    private boolean saveSet(String key, Set<String> value) {
        SharedPreferences.Editor sharedPrefsEditor = getConfigPrefs().edit();
        sharedPrefsEditor.putStringSet(key, value);
        return sharedPrefsEditor.commit();
    }
    // endregion

    // region CompleteEnrollment
    public boolean getIsEnrollmentCompleted() {
        return getConfigPrefs().getBoolean(IS_ENROLLMENT_COMPLETED, false);
    }

    public boolean setEnrollmentCompleted(boolean isEnrollmentCompleted) {
        return saveBoolean(IS_ENROLLMENT_COMPLETED, isEnrollmentCompleted);
    } // endregion

    // region Checkin status
    public boolean setIsCheckedIn(boolean isCheckedIn) {
        return saveBoolean(IS_CHECKED_IN, isCheckedIn);
    }

    public boolean getIsCheckedIn() {
        return getConfigPrefs().getBoolean(IS_CHECKED_IN, false);
    }
    // endregion

    // region DeviceCertificate
    public boolean setIsDeviceCertificateStored(boolean isCertificateInstalled) {
        return saveBoolean(IS_DEVICE_CERTIFICATE_STORED, isCertificateInstalled);
    }

    public boolean getIsDeviceCertificateStored() {
        return getConfigPrefs().getBoolean(IS_DEVICE_CERTIFICATE_STORED, false);
    }

    public boolean setCertCommonName(String name) {
        return saveString(CERT_COMMON_NAME, name);
    }

    public String getCertCommonName() {
        return getConfigPrefs().getString(CERT_COMMON_NAME, "");
    }
    public boolean setCertificateAlternativeName(String name) {
        return saveString(CERT_ALTERNATIVE_NAME, name);
    }

    public String getCertificateAlternativeName() {
        return getConfigPrefs().getString(CERT_ALTERNATIVE_NAME, "");
    }
    public boolean saveCertificateServerURL(String url) {
        return saveString(CERTIFICATE_SERVER_URL, url);
    }
    public String getCertificateServerURL() {
        return getConfigPrefs().getString(CERTIFICATE_SERVER_URL, "");
    }

    // endregion DeviceCertificate

    // region Manage Applications
    public boolean saveAppManagedStatus(String packageName, int appId) {
        // Managed status is stored per package as "managed_<package>" with the server-side app id
        // as its value. The Knox variant uses the separate "managedKnox_" prefix, so the two lists
        // never share a key.
        return saveInt("managed_" + packageName, appId);
    }

    public boolean saveKnoxAppManagedStatus(String packageName, int appId) {
        return saveInt("managedKnox_" + packageName, appId);
    }

    public int getAppManagedStatus(String packageName) {
        // -1 means the package has no managed record; the installed-managed lists below use the
        // same sentinel to skip entries.
        return getConfigPrefs().getInt("managed_" + packageName, -1);
    }

    public int getKnoxAppManagedStatus(String packageName) {
        return getConfigPrefs().getInt("managedKnox_" + packageName, -1);
    }

    public void deleteKnoxAppList() {
        // The list holds only Knox entries whose id is not -1, so entries already set to -1 are
        // left in place by this loop.
        String[] knoxAppList = getInstalledManagedKnoxApplicationsList();
        if (knoxAppList != null && knoxAppList.length > 0)
            for (String packageName : knoxAppList) {
                // Each removal is applied on its own, asynchronously, so the keys may still be
                // present briefly after the method returns.
                getConfigPrefs().edit().remove("managedKnox_" + packageName).apply();
            }
    }

    public boolean saveAppPendingManagedStatus(String packageName) {
        // Pending entries are booleans under "pending_managed_<package>". That prefix does not
        // start with "managed_", so the managed-app scan never reads them as ints.
        return saveBoolean("pending_managed_" + packageName, true);
    }

    public boolean getAppPendingManagedStatus(String packageName) {
        return getConfigPrefs().getBoolean("pending_managed_" + packageName, false);
    }

    public void removeAppPendingManagedStatus(String packageName) {
        // commit here makes the removal synchronous, so a following getAppPendingManagedStatus
        // already sees false.
        getConfigPrefs().edit().remove("pending_managed_" + packageName)
                .commit();
    }

    public void setEmailAddedViaMdm(String emailAddress) {
        // Marks an email account as added by management. Each address gets its own
        // "mail_via_mdm_<address>" key holding true.
        saveBoolean("mail_via_mdm_" + emailAddress, true);
    }

    public boolean getEmailAddedViaMdm(String emailAddress) {
        return getConfigPrefs().getBoolean("mail_via_mdm_" + emailAddress, false);
    }

    public void removeEmailAddedViaMdm(String emailAddress) {
        getConfigPrefs().edit().remove("mail_via_mdm_" + emailAddress).commit();
    }
    // endregion

    public void saveRootCaSerial(String serialNumber) {
        saveString(ROOT_CA_SERIAL, serialNumber);
    }

    public String getRootCaSerial(){
        return getConfigPrefs().getString(ROOT_CA_SERIAL,"");
    }

    /**
     * Scans every key in the file. "managedKnox_" keys are not matched, because the eighth
     * character there is 'K' rather than '_'.
     */
    public String[] getInstalledManagedApplicationsList() {
        List<String> managedAppsList = new ArrayList<>();
        for (String key : getConfigPrefs().getAll().keySet()) {
            // getInt is only reached for keys with the int-valued "managed_" prefix, and entries
            // holding -1 are left out of the result.
            if (key.startsWith("managed_") && getConfigPrefs().getInt(key, -1) != -1) {
                // For the key "managed_com.example.mail", splitting on the prefix gives "" and
                // "com.example.mail", and element 1 is the package name.
                managedAppsList.add(key.split("managed_")[1]);
            }
        }
        return managedAppsList.toArray(new String[0]);
    }

    public String[] getInstalledManagedKnoxApplicationsList() {
        List<String> managedKnoxAppsList = new ArrayList<>();
        for (String key : getConfigPrefs().getAll().keySet()) {
            if (key.startsWith("managedKnox_") && getConfigPrefs().getInt(key, -1) != -1) {
                managedKnoxAppsList.add(key.split("managedKnox_")[1]);
            }
        }
        return managedKnoxAppsList.toArray(new String[0]);
    }

    // endregion Manage Applications

    // region manage Media files
    public void setInstalledMedia(Map<String, Object> mediaMetadata) {
        // Loads the media list first, which already drops entries whose files are missing. Any
        // entry with the same PersistentID is then removed, so re-installing replaces the earlier
        // record instead of duplicating it.
        Map<String, Object> books = getInstalledMediaList();
        ArrayList<Map> bookSet = ((ArrayList) books.get("Books"));
        Iterator<Map> iter = bookSet.iterator();
        while (iter.hasNext()) {
            Map bookFound = iter.next();
            // PersistentID is compared through toString, because the stored map and the incoming
            // metadata may hold it as different object types.
            if (mediaMetadata.get("PersistentID").toString().equals(bookFound.get("PersistentID").toString())) {
                iter.remove();
            }
        }
        // The stored record is tagged "Managed" and the request-only fields MediaURL, RequestType
        // and MediaType are stripped, so only descriptive metadata is persisted.
        mediaMetadata.put("State", "Managed");
        mediaMetadata.remove("MediaURL");
        mediaMetadata.remove("RequestType");
        mediaMetadata.remove("MediaType");
        bookSet.add(mediaMetadata);
        books.put("Books", bookSet);
        // The whole dictionary is serialised back to plist XML and replaces the "MediaContent"
        // value in one write.
        saveString("MediaContent", Plist.toXml(books));
    }

    public void removeInstalledMedia(String PersistentID) {
        // Removing an id that is not present still rewrites the list, which then matches the
        // pruned result of getInstalledMediaList.
        Map<String, Object> books = getInstalledMediaList();
        ArrayList<Map> bookSet = ((ArrayList) books.get("Books"));
        Iterator<Map> iter = bookSet.iterator();
        while (iter.hasNext()) {
            Map bookFound = iter.next();
            if (PersistentID.equals(bookFound.get("PersistentID").toString())) {
                iter.remove();
            }
        }
        books.put("Books", bookSet);
        saveString("MediaContent", Plist.toXml(books));
    }

    public Map<String, Object> getInstalledMediaList() {
        try {
            // When nothing is stored yet, a plist holding an empty "Books" array is parsed, so the
            // cast below always finds a list on a fresh install.
            Map<String, Object> books = Plist.fromXml(getConfigPrefs().getString("MediaContent", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"><plist version=\"1.0\"><dict><key>Books</key><array></array></dict></plist>"));
            File DirPath = new File(new File(Environment.getExternalStorageDirectory(), "Documents"), "BrariFen");
            // From API 31 on, media files are looked up in the location InstallMediaCommand
            // reports instead of Documents/BrariFen on external storage.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
                DirPath = InstallMediaCommand.getStorageLocation(_context);
            ArrayList<Map> bookSet = ((ArrayList) books.get("Books"));

            Log.d("books", bookSet.toString());
            Iterator<Map> iter = bookSet.iterator();
            while (iter.hasNext()) {
                Map productToFound = iter.next();
                // Each entry is expected on disk as "<PersistentID>.<Kind>". For example, an entry
                // with PersistentID "A1" and Kind "epub" is kept only if "A1.epub" exists in the
                // media directory.
                File TempFile = new File(DirPath, productToFound.get("PersistentID") + "." + productToFound.get("Kind"));
                if (!TempFile.exists())
                    iter.remove();
            }
            books.put("Books", bookSet);
            // Writes the pruned list back, so reading the media list also cleans up records whose
            // files were deleted outside the app.
            saveString("MediaContent", Plist.toXml(books));
            return books;

        } catch (XmlParseException e) {
            Logger.d(this, "Error parsing Media XML");
        }
        // Reached only when the stored XML fails to parse; the empty map has no "Books" key.
        return new HashMap<String, Object>();
    }

    public Map<String, Object> getSavedOpenVpnList() {
        // Returns the file names found directly in Documents/OpenVpnConfig on external storage,
        // under the key "openVpnList".
        Map<String, Object> filesFound = new HashMap<>();
        ArrayList<String> files = new ArrayList<>();
        File DirPath = new File(new File(Environment.getExternalStorageDirectory(), "Documents"), "OpenVpnConfig");
        try {
            // listFiles returns null when the directory is missing or cannot be read, and the null
            // check turns that into an empty list instead of an error.
            File[] listFiles = DirPath.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    files.add(file.getName());
                }
            }
            filesFound.put("openVpnList", files);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filesFound;
    }
    // endregion manage Media files

    public synchronized void setTrafficSample(Date sampledAt, long receivedBytes, long transmittedBytes){
     // Appends one sample holding a date and received and transmitted byte counts to the list
     // stored under "CellularDataTraffic", then saves the whole record as JSON. Being synchronized
     // on the instance keeps this read-modify-write from interleaving with getTraffic or another
     // append.
     try {
        Gson gson = new Gson();
        Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
        Map<String, Object> sample = new HashMap<>();
        sample.put("SampledAt", sampledAt);
        sample.put("ReceivedBytes", receivedBytes);
        sample.put("TransmittedBytes", transmittedBytes);
        // An empty stored value starts a new map. Otherwise the stored text is parsed as JSON when
        // isJson accepts it, and as plist XML when it does not.
        String storedJson = getConfigPrefs().getString("CellularDataTraffic", "");
        Map<String, Object> Collections = new HashMap<>();
        // Older samples may still be stored as plist XML
        if(!storedJson.isEmpty())
            Collections =  isJson(storedJson)? gson.fromJson(storedJson, mapType) : convertXmlToMap(storedJson);
        // A missing list is created here, so the first sample after a clear or on a fresh install
        // starts a new list. After this method the stored form is always JSON, even if it was XML
        // before.
        List<Map<String, Object>> trafficData = (List<Map<String, Object>>) Collections.getOrDefault("CellularDataTraffic", new ArrayList<Map<String, Object>>());
        trafficData.add(sample);
        Collections.put("CellularDataTraffic", trafficData);
        // Gson writes the Date in its own string form, so after a read the "SampledAt" values come
        // back as strings and the byte counts as Double.
        saveString("CellularDataTraffic",gson.toJson(Collections));
         }catch (Exception error)
     {
         // Any failure, including a stored value of an unexpected shape, is only logged, and the
         // sample is dropped without changing the stored value.
         Logger.d(this, "Error setting Traffic JSON");
         return;
     }
    }

    /**
     * Returns a copy of the stored traffic record with a guaranteed "CellularDataTraffic" list
     * when the stored text is JSON. It returns an empty map when the text is not JSON or parsing
     * fails.
     */
    public synchronized Map<String, Object> getTraffic() {
        Map<String, Object> trafficList = new HashMap<String, Object>();
        try {
            Gson gson = new Gson();
            Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
            // When no traffic key exists yet, clearTraffic first writes the empty plist record, so
            // the read below always finds a stored value.
            if(!getConfigPrefs().contains("CellularDataTraffic"))
                clearTraffic();
             String storedJson = getConfigPrefs().getString("CellularDataTraffic", "");
            // Only the JSON form is returned here; a value still in plist form gives an empty map
            // until setTrafficSample rewrites it as JSON.
            if(isJson(storedJson)) {
                Map<String, Object> convertedCollections = gson.fromJson(storedJson, mapType);
                ArrayList<Map<String, Object>> trafficData = (ArrayList<Map<String, Object>>) convertedCollections.getOrDefault("CellularDataTraffic", new ArrayList<Map<String, Object>>());
                convertedCollections.put("CellularDataTraffic", trafficData);
                trafficList.putAll(convertedCollections);
                return trafficList;
            }
        } catch (Exception error) {
            Logger.d(this, "Error parsing Traffic data");
        }
        return trafficList;
    }

    /**
     * Parses a legacy plist traffic record into a map and returns an empty map when the XML is
     * malformed, so the caller can still append to it.
     */
    private Map<String, Object> convertXmlToMap(String storedCollections){
        try {
            if(!getConfigPrefs().contains("CellularDataTraffic"))
                clearTraffic();
            return Plist.fromXml(storedCollections);
        } catch (XmlParseException e) {
            Logger.d(this, "Error parsing Traffic XML");
        }
        return new HashMap<String, Object>();
    }

    /**
     * Treats a string as JSON when Gson can parse it into a generic Object without throwing
     * JsonSyntaxException. Other exception types are not caught here and pass to the caller.
     */
    private boolean isJson(String str) {
        try {
            Gson gson = new Gson();
            gson.fromJson(str, Object.class); // Try parsing
            return true; // If no exception, it's valid JSON
        } catch (JsonSyntaxException e) {
            return false; // If exception occurs, it's not JSON
        }
    }

    /**
     * Resets traffic history by storing a plist with an empty "CellularDataTraffic" array, the
     * legacy form that setTrafficSample converts to JSON on its next append.
     */
    public void clearTraffic(){
        saveString("CellularDataTraffic","<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"><plist version=\"1.0\"><dict><key>CellularDataTraffic</key><array></array></dict></plist>");
    }

    public Boolean setGmailEnabled(Boolean enabled) {
        return saveBoolean(GMAILENABLED, enabled);
    }

    public Boolean getGmailEnabled() {
        return getConfigPrefs().getBoolean(GMAILENABLED, false);
    }

    public Boolean setReregisterFcm(Boolean enabled) {
        return saveBoolean(FCM_RE_REGISTER, enabled);
    }

    public Boolean getReregisterFcm() {
        // Defaults to true, so FCM registration is treated as needing a refresh until it is set to
        // false.
        return getConfigPrefs().getBoolean(FCM_RE_REGISTER, true);
    }

    public Boolean setAppListActive(Boolean enabled) {
        return saveBoolean(APPS_LIST_ACTIVE, enabled);
    }

    public Boolean getAppListActive() {
        return getConfigPrefs().getBoolean(APPS_LIST_ACTIVE, false);
    }

    /**
     * Shortcuts are stored as a JSON array of package names under "AppShortcuts", with "[]" used
     * when nothing is stored. A value that does not parse gives an empty list instead of an
     * exception.
     */
    public List<String> getAppShortcuts() {
        List<String> packages = new ArrayList<>();
        String appActivatedShortcut = getConfigPrefs().getString("AppShortcuts", "[]");
        try {
            JSONArray tempArray = new JSONArray(appActivatedShortcut);
            for (int i = 0; i < tempArray.length(); i++) {
                packages.add(tempArray.getString(i).toString());
            }
        } catch (Exception error) {
            return packages;
        }
        return packages;
    }

    public void addAppShortcut(String newPackage) {
        // Reads, edits and rewrites the whole JSON array, so each call costs one full parse and
        // one full save.
        String appActivatedShortcut = getConfigPrefs().getString("AppShortcuts", "[]");
        try {
            JSONArray tempArray = new JSONArray(appActivatedShortcut);
            boolean match = false;
            for (int i = 0; i < tempArray.length(); i++) {
                // The scan compares every element with the new package, and the package is
                // appended only when no element matched, which keeps each name in the array once.
                if (tempArray.get(i).equals(newPackage)) {
                    match = true;
                }
            }
            if (!match)
                tempArray.put(newPackage);
            saveString("AppShortcuts", tempArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeAppShortcut(String newPackage) {
        // Rewrites the array after removing matching entries. A package that is not present leaves
        // the stored text unchanged apart from reserialisation.
        String appActivatedShortcut = getConfigPrefs().getString("AppShortcuts", "[]");
        try {
            JSONArray tempArray = new JSONArray(appActivatedShortcut);
            for (int i = 0; i < tempArray.length(); i++) {
                if (tempArray.get(i).equals(newPackage)) {
                    tempArray.remove(i);
                }
            }
            saveString("AppShortcuts", tempArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public boolean setPasswordResetToken(String token) {
        return saveString(PASSWORD_RESET_TOKEN, token);
    }

    public String getPasswordResetToken() {
        return getConfigPrefs().getString(PASSWORD_RESET_TOKEN, "");
    }
    public Boolean setOtaOsUpgradeEnabled(Boolean enabled) {
        return saveBoolean(OTA_UPGRADE, enabled);
    }

    public Boolean getOtaOsUpgradeEnabled() {
        // Defaults to true, so over-the-air OS upgrades count as enabled until disabled and saved.
        return getConfigPrefs().getBoolean(OTA_UPGRADE, true);
    }
    public boolean setIsCertNotificationNeeded(boolean isNeeded) {
        return saveBoolean(IS_DEVICE_CERTIFICATE_NOTIFICATION_NEEDED, isNeeded);
    }

    public boolean getIsCertNotificationNeeded() {
        // Defaults to true, so the certificate notification is treated as needed until it is
        // explicitly cleared.
        return getConfigPrefs().getBoolean(IS_DEVICE_CERTIFICATE_NOTIFICATION_NEEDED, true);
    }

    public boolean setIsKioskActive(boolean isKioskActive) {
        return saveBoolean(IS_KIOSK_ACTIVE, isKioskActive);
    }

    public boolean getIsKioskActive() {
        return getConfigPrefs().getBoolean(IS_KIOSK_ACTIVE, false);
    }

    public boolean saveAPNIds(Set<String> pptpAPNs) {
        return saveSet(APN_IDS, pptpAPNs);
    }

    public Set<String> getAPNIds() {
        // An empty TreeSet is returned when no APN ids were ever saved, so callers can iterate
        // without a null check.
        return getConfigPrefs().getStringSet(APN_IDS, new TreeSet<String>());
    }

    public void removeAPNId(String apn) {
        // The stored set is copied before editing, because the set that getStringSet returns is
        // not meant to be modified in place. Saving the copy replaces the stored set.
        Set<String> apnIds = getConfigPrefs().getStringSet(APN_IDS, new TreeSet<String>());
        Set<String> filteredApnIds = new TreeSet<>(apnIds);
        filteredApnIds.remove(apn);
        saveAPNIds(filteredApnIds);
    }

    public boolean saveWhitelistedApps(Set<String> packages) {
        return saveSet(WHITELISTED_APPS, packages);
    }

    public Set<String> getWhitelistedApps() {
        return getConfigPrefs().getStringSet(WHITELISTED_APPS, new TreeSet<String>());
    }

    public void removeWhitelistedApp(String packageName) {
        // Same copy-then-save pattern as removeAPNId; removing a package that is not listed still
        // rewrites the same set.
        Set<String> apps = getConfigPrefs().getStringSet(WHITELISTED_APPS, new TreeSet<String>());
        Set<String> filteredApps = new TreeSet<>(apps);
        filteredApps.remove(packageName);
        saveWhitelistedApps(filteredApps);
    }

    public boolean saveBlacklistedApps(Set<String> packages) {
        return saveSet(BLACKLISTED_APPS, packages);
    }

    public Set<String> getBlacklistedApps() {
        return getConfigPrefs().getStringSet(BLACKLISTED_APPS, new TreeSet<String>());
    }

    public void removeBlacklistedApp(String packageName) {
        Set<String> apps = getConfigPrefs().getStringSet(BLACKLISTED_APPS, new TreeSet<String>());
        Set<String> filteredApps = new TreeSet<>(apps);
        filteredApps.remove(packageName);
        saveBlacklistedApps(filteredApps);
    }

    public boolean saveTaskLockWhitelist(Set<String> packages) {
        return saveSet(TASK_LOCK_WHITELIST, packages);
    }

    public Set<String> getTaskLockWhitelist() {
        return getConfigPrefs().getStringSet(TASK_LOCK_WHITELIST, new TreeSet<String>());
    }

    public void removeTaskLockWhitelist(String packageName) {
        Set<String> apps = getConfigPrefs().getStringSet(TASK_LOCK_WHITELIST, new TreeSet<String>());
        Set<String> filteredApps = new TreeSet<>(apps);
        filteredApps.remove(packageName);
        saveTaskLockWhitelist(filteredApps);
    }

    public boolean saveKioskIdentifiers(Set<String> kioskPackagesWithIdentifiers) {
        return saveSet(KIOSK_IDENTIFIERS, kioskPackagesWithIdentifiers);
    }

    public boolean saveWiFiIds(Set<String> wifiWithIdentifiers) {
        return saveSet(WIFI_IDS, wifiWithIdentifiers);
    }

    public Set<String> getWiFiIds() {
        // Wi-Fi and kiosk sets default to an empty HashSet, so unlike the TreeSet-backed lists
        // their iteration order is not sorted.
        return getConfigPrefs().getStringSet(WIFI_IDS, new HashSet<String>());
    }

    /**
     * Entries are stored as "<ssid>:<networkId>". An entry belongs to an SSID when the part before
     * its last colon equals the SSID exactly: "Office:12" belongs to "Office", "Office2:7" does not.
     */
    public static boolean isWifiIdOf(String wifiId, String ssid) {
        int separator = wifiId.lastIndexOf(':');
        return separator > -1 && wifiId.substring(0, separator).equals(ssid);
    }

    public int getWifiIdBySsid(String ssid) {
        try {
            // If several entries match the same SSID, the one returned depends on the set's
            // iteration order.
            Set<String> ssids = getWiFiIds();
            for (String wifiIds : ssids) {
                // For "Office:12", asking for "Office" returns 12. A missing or non-numeric part
                // after the colon gives -1.
                if (isWifiIdOf(wifiIds, ssid)) {
                    return Integer.valueOf(wifiIds.substring(wifiIds.lastIndexOf(':') + 1));
                }
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    /**
     * Removal needs the exact stored entry, for example "Office:12"; passing just "Office" removes
     * nothing.
     */
    public void removeWiFiId(String wifiId) {
        Set<String> wifis = getConfigPrefs().getStringSet(WIFI_IDS, new HashSet<String>());
        Set<String> filteredWifis = new HashSet<>(wifis);
        filteredWifis.remove(wifiId);
        saveWiFiIds(filteredWifis);
    }

    public Set<String> getKioskIdentifiers() {
        return getConfigPrefs().getStringSet(KIOSK_IDENTIFIERS, new HashSet<String>());
    }

    public boolean saveEnrollmentLock(boolean enrollmentLock) {
        return saveBoolean(ENROLLMENT_LOCK, enrollmentLock);
    }

    public boolean getEnrollmentLock() {
        return getConfigPrefs().getBoolean(ENROLLMENT_LOCK, false);
    }

    public void saveQrCodeEnrollmentUrl(String url) {
        saveString(QR_CODE_ENROLLMENT_URL, url);
    }

    public String getQrCodeEnrollmentUrl() {
        return getConfigPrefs().getString(QR_CODE_ENROLLMENT_URL, "");
    }

    public boolean saveAnonymousEnrollment(boolean anonymousEnrollment) {
        return saveBoolean(ANONYMOUS_ENROLLMENT, anonymousEnrollment);
    }

    public boolean getAnonymousEnrollment() {
        return getConfigPrefs().getBoolean(ANONYMOUS_ENROLLMENT, false);
    }

    public void saveIdentityProvider(String identityProvider) {
        saveString(IDENTITY_PROVIDER, identityProvider);
    }

    public String getIdentityProvider() {
        return getConfigPrefs().getString(IDENTITY_PROVIDER, "");
    }

    public void setAndroidAccount(String name, String type) {
        // The account name itself is the key and the account type is its value, so these entries
        // share the key space with every other setting in this file.
        saveString(name, type);
    }

    public String getAndroidAccount(String name) {
        // Returns null rather than an empty string for an unknown account name, which is how
        // callers tell that no account record exists.
        return getConfigPrefs().getString(name, null);
    }

    public void removeAndroidAccount(String name) {
        getConfigPrefs().edit().remove(name).apply();
    }

    public void saveLastFortUpgradeCommandId(String commandId) {
        saveString(LAST_FORT_UPGRADE_COMMAND_ID,commandId);
    }

    public String getLastFortUpgradeCommandId(){
        return getConfigPrefs().getString(LAST_FORT_UPGRADE_COMMAND_ID,"");
    }

    public void saveOrganizationDisplayName(String displayName) {
        saveString(DISPLAY_NAME, displayName);
    }

    public String getOrganizationDisplayName() {
        return getConfigPrefs().getString(DISPLAY_NAME, "");
    }

    public void saveDomainName(String domainName) {
        // Writes the same DOMAIN key as saveDomain, and getDomainName reads that same key, so both
        // pairs see each other's values.
        saveString(DOMAIN, domainName);
    }

    public String getDomainName() {
        return getConfigPrefs().getString(DOMAIN, "");
    }

    public void saveHelpDeskPhone(String helpDeskPhone) {
        saveString(HELP_DESK_PHONE, helpDeskPhone);
    }

    public String getHelpDeskPhone() {
        return getConfigPrefs().getString(HELP_DESK_PHONE, "");
    }

    public void saveUsername(String username) {
        saveString(USERNAME, username);
    }
    public String getUsername() {
        return getConfigPrefs().getString(USERNAME, "");
    }
    /**
     * Username and password are stored as plain string values under the keys "username" and
     * "password", with an empty string when none has been saved.
     */
    public void savePassword(String password){saveString(PASSWORD,password);}
    public String getPassword(){return getConfigPrefs().getString(PASSWORD,"");}

    public boolean saveIsLocationServiceNeeded(boolean isLocationServiceNeeded) {
        return saveBoolean(LOCATION_SERVICE_STATUS, isLocationServiceNeeded);
    }

    public boolean isLocationServiceNeeded() {
        return getConfigPrefs().getBoolean(LOCATION_SERVICE_STATUS, false);
    }

    public void saveDeleteNotifications(boolean deleteNotifications) {
        saveBoolean(DELETE_NOTIFICATIONS, deleteNotifications);
    }

    public boolean getDeleteNotifications() {
        // Defaults to true, so notifications are deleted unless this has been set to false.
        return getConfigPrefs().getBoolean(DELETE_NOTIFICATIONS, true);
    }

    public void saveUserDisenrollPassword(String disenrollPassword) {
        saveString(USER_DISENROLL_PASSWORD, disenrollPassword);
    }

    public String getUserDisenrollPassword() {
        return getConfigPrefs().getString(USER_DISENROLL_PASSWORD, "");
    }

    public void saveEMMId(String EMMId) {
        saveString(EMM_ID, EMMId);
    }

    public String getEMMId() {
        return getConfigPrefs().getString(EMM_ID, "");
    }

    public void saveIsCrossProfileDataManagementAllowed(boolean isCrossProfileDataManagementAllowed) {
        saveBoolean(IS_CROSS_PROFILE_DATA_MANAGEMENT_ALLOWED, isCrossProfileDataManagementAllowed);
    }

    public boolean getIsCrossProfileDataManagementAllowed() {
        return getConfigPrefs().getBoolean(IS_CROSS_PROFILE_DATA_MANAGEMENT_ALLOWED, false);
    }


    public void savePushServer(String pushServer) {
        saveString(PUSH_SERVER, pushServer);
    }

    public String getPushServer() {
        return getConfigPrefs().getString(PUSH_SERVER, "");
    }

    /**
     * Appends a numbered entry to the stored JSON array. The number is one past the current list
     * size: with two stored attempts, the reason "Wrong PIN" is saved as "FailedPasswordAttempt_3:
     * Wrong PIN".
     */
    public void saveFailedPasswordAttempt(String faildPasswordReason) {
        List<String> faildPasswordAttemptList = getFailedPasswordAttempt();
        int faildPasswordAttemptListSize = faildPasswordAttemptList.size();
        faildPasswordAttemptListSize++;
        faildPasswordAttemptList.add("FailedPasswordAttempt_" + faildPasswordAttemptListSize + ": " + faildPasswordReason);
        // The whole list is written back as one JSON array string and replaces the previous value.
        saveString(FAILED_PASSWORD_ATTEMPT, new JSONArray(faildPasswordAttemptList).toString());
    }

    public List<String> getFailedPasswordAttempt() {

        String failedPasswordAttempt = getFailedPasswordAttemptString();
        List<String> failedPasswordAttemptList = new ArrayList<>();
        // A null value means no attempt was recorded yet and gives an empty list. Stored text that
        // fails to parse also gives an empty list, after the stack trace is printed.
        if (failedPasswordAttempt != null) {
            try {
                JSONArray failedPasswordAttemptListJson = new JSONArray(failedPasswordAttempt);
                for (int i = 0; i < failedPasswordAttemptListJson.length(); i++) {
                    failedPasswordAttemptList.add(failedPasswordAttemptListJson.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return failedPasswordAttemptList;
    }

    public String getFailedPasswordAttemptString() {
        // null is the default here, so "never stored" stays distinct from an empty JSON array.
        return getConfigPrefs().getString(FAILED_PASSWORD_ATTEMPT, null);
    }

    public void clearFailedPasswordAttempts() {
        // Removing the key makes the next saved attempt start numbering at 1 again.
        removeString(FAILED_PASSWORD_ATTEMPT);
    }

    public void saveDebugMode(boolean enableLogGcmVal) {
        saveBoolean(DEBUG, enableLogGcmVal);
    }

    public boolean getDebugMode() {
        return getConfigPrefs().getBoolean(DEBUG, false);
    }

    public void saveDebugButtonsVisibility(boolean debugButtonsVisibilityStatus) {
        saveBoolean(DEBUG_BUTTONS_VISIBLE, debugButtonsVisibilityStatus);
    }

    public boolean getDebugButtonsVisibility() {
        return getConfigPrefs().getBoolean(DEBUG_BUTTONS_VISIBLE, false);
    }

    public void saveEnableSendDebugLogsToServerMode(boolean enableSendingDebugLogsToServerVal) {
        saveBoolean(ENABLE_SENDING_DEBUG_LOGS_TO_SERVER, enableSendingDebugLogsToServerVal);
    }

    public boolean getEnableSendDebugLogsToServerMode() {
        return getConfigPrefs().getBoolean(ENABLE_SENDING_DEBUG_LOGS_TO_SERVER, false);
    }

    public void saveServerLogUrl(String url) {
        saveString(SERVER_LOG_URL, url);
    }

    public String getServerLogUrl() {
        return getConfigPrefs().getString(SERVER_LOG_URL, "");
    }

    public void saveInstalledApplicationDataList(String applicationList) {
        // The application list is stored as one opaque string exactly as given; this class neither
        // parses nor checks it.
        saveString(INSTALLED_APP_DATA_LIST, applicationList);
    }

    public String getInstalledApplicationDataList() {
        return getConfigPrefs().getString(INSTALLED_APP_DATA_LIST, "");
    }

}
