/*
 * Gives the app one shared entry point for its configuration. Nearly every accessor forwards to
 * the AppConfigRepository obtained once in the constructor, so values last as long as the
 * repository keeps them. Some setters turn null into an empty string or into
 * AppManager.NO_PUSH_TOKEN before saving, and getCheckInUrl falls back to the server URL. The Knox
 * and Safe status getters query the device through Knox APIs and DataUtil on each call instead of
 * reading stored values, and they turn failures into the string "NotAvailable". Two fields, the
 * activation-in-progress flag and the licence change timestamp, live only in this object's memory.
 */
package com.brarifen.fort.service.appmanager;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.brarifen.fort.domain.ContainerStatus;
import com.brarifen.fort.domain.LicenceStatus;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton facade over AppConfigRepository, which is created lazily by the package-private
 * getInstance.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AppConfig {

    // Starts at 0 and is never handed to the repository, so it holds a value only for the life of
    // this instance.
    private long lastLicenceChangeTimestamp = 0L;
    private Context _context;
    // Memory-only counterpart of the persisted step-2 flag; it is read and written only by
    // isKnoxActivationInProgress and setKnoxActivationInProgress.
    private boolean knoxActivationInPogress = false;
    // Backing store for almost every accessor below; it is fetched once here and never replaced.
    private AppConfigRepository _configRepository;
    // Single shared instance, created on the first getInstance call.
    private static AppConfig _instance;

    // Private, so callers go through getInstance and every caller shares the same repository and
    // in-memory flags.
    private AppConfig(Context context) {
        _context = context;
        _configRepository =
                AppConfigRepository.getInstance(context);
    }

    // The Context from the first call is kept; later calls return the existing instance and ignore
    // their Context argument.
    static AppConfig getInstance(Context context) {
        if(_instance == null){
            _instance = new AppConfig(context);
        }
        return _instance;
    }


    public boolean isFortFlavor() {return _configRepository.isFortFlavor();}

    public void setFortFlavor(boolean isFortFlavor) {_configRepository.setFortFlavor(isFortFlavor);}

    // Unlike isKnoxActivationStep2, this flag is not persisted, so a new instance starts with it
    // false.
    public boolean isKnoxActivationInProgress() {return knoxActivationInPogress;}
    public void setKnoxActivationInProgress(boolean _knoxActivationInPogress) {this.knoxActivationInPogress = _knoxActivationInPogress;}


    // Persisted through the repository, so it survives where the in-memory activation flag does
    // not.
    public boolean isKnoxActivationStep2() { return _configRepository.isKnoxActivationStep2(); }

    public void setKnoxActivationStep2(boolean isKnoxActivationStep2) { _configRepository.setKnoxActivationStep2(isKnoxActivationStep2); }

    public long getLastLicenceChangeTimestamp() {return lastLicenceChangeTimestamp;}

    public void setLastLicenceChangeTimestamp(long _lastLicenceChangeTimestamp){this.lastLicenceChangeTimestamp =_lastLicenceChangeTimestamp;}


    public void setLastConnect(long lastConnect) {
        _configRepository.saveLastConnect(lastConnect);
    }

       public long getLastConnect() {
        return _configRepository.getLastConnect();
    }

    public void setEnrollemntTime(long timestamp) {
        _configRepository.saveEnrollmentTime(timestamp);
    }

    public long getEnrollmentTime() {
        return _configRepository.getEnrollmentTime();
    }

    public void setEnrollemntUrl(String url) {
        _configRepository.saveEnrollmentUrl(url);
    }

    public String getEnrollmentUrl() {
        return _configRepository.getEnrollmentUrl();
    }

    // A null password is saved as an empty string, so the repository never receives null from this
    // setter.
    public void setKeystorePassword(String password) {
        _configRepository.saveKeystorePassword(password == null ? "" : password);
    }

    public String getKeystorePassword() {
        return _configRepository.getKeystorePassword();
    }

    // Null is normalised to an empty string before saving; removeNotifications is the separate
    // path for deleting the entry.
    public void setNotifications(String notifications) {
        _configRepository.saveNotifications(notifications == null ? "" : notifications);
    }

    public String getNotifications() {
        return _configRepository.getNotifications();
    }

    public void removeNotifications() { _configRepository.removeNotifications(); }

    // Null becomes an empty string, which getCheckInUrl treats as unset.
    public void setCheckInUrl(String url) {
        _configRepository.saveCheckinUrl(url == null ? "" : url);
    }

    public String getCheckInUrl() {
        // Falls back to the server URL when the stored value is null or empty. For example, after
        // setCheckInUrl(null) saves "", this returns whatever setServerUrl last stored, so
        // check-ins follow the server URL until a non-empty check-in URL is set.
        String checkInUrl = _configRepository.getCheckinUrl();
        return checkInUrl == null || checkInUrl.isEmpty() ? _configRepository.getServerUrl() : checkInUrl;
    }

    public void setAccessRights(int rights) {
        _configRepository.saveAccessRights(rights);
    }

    public int getAccessRights() {
        return _configRepository.getAccessRights();
    }

    // Null is saved as an empty string, which is also what getCheckInUrl would return as its
    // fallback.
    public void setServerUrl(String url) {
        _configRepository.saveServerUrl(url == null ? "" : url);
    }

    public String getServerUrl() {
        return _configRepository.getServerUrl();
    }

    // Stored separately from setDomainName/getDomainName, which use their own repository entries.
    public void setDomain(String domain) {
        _configRepository.saveDomain(domain);
    }

    public String getDomain() {
        return _configRepository.getDomain();
    }

    public void setDoCheckoutWhenRemoved(boolean doCheckoutWhenRemoved) {
        _configRepository.saveDoCheckoutWhenRemoved(doCheckoutWhenRemoved);
    }

    public boolean getDoCheckOutWhenRemoved() {
        return _configRepository.getDoCheckoutWhenRemoved();
    }

    // The argument is named signDebug but is stored as the sign-message flag read by
    // getSignMessage.
    public void setSignMessage(boolean signDebug) {
        _configRepository.saveSignMessage(signDebug);
    }

    public boolean getSignMessage() {
        return _configRepository.getSignMessage();
    }



    // Null is replaced by AppManager.NO_PUSH_TOKEN, so this path never saves a null token.
    public void setFCMTokenToFortPrefs(String fcmToken) {
        if (fcmToken == null)
            fcmToken = AppManager.NO_PUSH_TOKEN;
        _configRepository.saveFCMToken(fcmToken);
    }

    public String getFCMTokenFromFortPrefs() {
        return _configRepository.getFCMToken();
    }

    // Returns the stored token only when Google Play Services is available and the stored token is
    // non-empty. In every other case it returns AppManager.NO_PUSH_TOKEN.
    public String getFCMRegistrationToken() {
        // Checked first, so a saved token is ignored entirely on devices without Play Services.
        if(!DataUtil.isGooglePlayServicesAvailable(_context))
            return AppManager.NO_PUSH_TOKEN;

        String prefToken = getFCMTokenFromFortPrefs();
        // Covers a token that was never stored or was stored empty; a NO_PUSH_TOKEN saved by
        // setFCMTokenToFortPrefs passes this check and is returned as is.
        if (prefToken != null && !prefToken.isEmpty())
            return prefToken;
        return AppManager.NO_PUSH_TOKEN;
    }


    public boolean getIsEnrollmentCompleted() {
        return _configRepository.getIsEnrollmentCompleted();
    }

    public boolean setEnrollmentCompleted(boolean completed) {
        return _configRepository.setEnrollmentCompleted(completed);
    }

    public boolean setIsCheckedIn(boolean isCheckedIn) {
        return _configRepository.setIsCheckedIn(isCheckedIn);
    }

    public boolean isCheckedIn() {
        return _configRepository.getIsCheckedIn();
    }

    public boolean setIsDeviceCertificateStored(boolean isStored) {
        return _configRepository.setIsDeviceCertificateStored(isStored);
    }

    public boolean getIsDeviceCertificateStored() {
        return _configRepository.getIsDeviceCertificateStored();
    }

    // Stores the value that getCSRCommonName reads back; the getter's name differs but the
    // repository entry is the same.
    public boolean setCertificateCommonName(String cn) {
        return _configRepository.setCertCommonName(cn);
    }

    public String getCSRCommonName() {
        return _configRepository.getCertCommonName();
    }

    // Paired with getCSRAlternativeName, which reads this value back.
    public boolean setCertificateAlternativeName(String an) {
        return _configRepository.setCertificateAlternativeName(an);
    }

    public String getCSRAlternativeName() {
        return _configRepository.getCertificateAlternativeName();
    }

    public boolean setCertificateServerURL(String url) {
        return _configRepository.saveCertificateServerURL(url);
    }

    public String getCertificateServerURL() {
        return _configRepository.getCertificateServerURL();
    }





    // Regular and Knox managed statuses are kept in separate repository entries, so a package can
    // have a different status in each.
    public boolean setAppManagedStatus(String pkg, int status) {
        return _configRepository.saveAppManagedStatus(pkg, status);
    }

    // Knox-side twin of setAppManagedStatus, read back by getKnoxAppManagedStatus.
    public boolean setAppKnoxManagedStatus(String pkg, int status) {
        return _configRepository.saveKnoxAppManagedStatus(pkg, status);
    }

    public int getAppManagedStatus(String pkg) {
        return _configRepository.getAppManagedStatus(pkg);
    }

    public int getKnoxAppManagedStatus(String pkg) {
        return _configRepository.getKnoxAppManagedStatus(pkg);
    }

    // The pending marker is independent of the managed status and is cleared only through
    // removeAppPendingManagedStatus.
    public boolean setAppPendingManagedStatus(String pkg) {
        return _configRepository.saveAppPendingManagedStatus(pkg);
    }

    public boolean getAppPendingManagedStatus(String pkg) {
        return _configRepository.getAppPendingManagedStatus(pkg);
    }

    public void removeAppPendingManagedStatus(String pkg) {
        _configRepository.removeAppPendingManagedStatus(pkg);
    }

    public void setEmailAddedViaMdm(String email) {
        _configRepository.setEmailAddedViaMdm(email);
    }

    public boolean getEmailAddedViaMdm(String email) {
        return _configRepository.getEmailAddedViaMdm(email);
    }

    public void removeEmailAddedViaMdm(String email) {
        _configRepository.removeEmailAddedViaMdm(email);
    }

    public boolean setServerPoolingIntervalInMinutes(int minutes) {
        return _configRepository.saveServerPoolingInterval(minutes);
    }

    public int getServerPoolingIntervalInMinutes() {
        return _configRepository.getServerPoolingInterval();
    }


    public boolean setAppVersion(int version) {
        return _configRepository.saveAppVersion(version);
    }

    public int getAppVersion() {
        return _configRepository.getAppVersion();
    }


    public boolean setKnoxContainerId(int id) {
        return _configRepository.setKnoxContainerId(id);
    }

    public int getKnoxContainerId() {
        return _configRepository.getKnoxContainerId();
    }


    public boolean setKnoxActive(boolean isActive) {
        return _configRepository.setKnoxActive(isActive);
    }

    public boolean isKnoxActive() {
        return _configRepository.isKnoxActive();
    }

    // The stored value is read back by getKnoxLicenceStatus only when the Knox EDM API level is
    // -1; otherwise that getter probes the device.
    public boolean setKnoxLicenceStatus(String status) {
        return _configRepository.saveKnoxLicenceStatus(status);
    }

    // Reports the Knox licence by attempting a licensed SystemManager call and using success or
    // failure as the answer. On success it returns the description of LicenceStatus code 0. Any
    // exception yields "NotAvailable". Only when the EDM API level is -1 does it return the status
    // saved through setKnoxLicenceStatus.
    public String getKnoxLicenceStatus() {

        String licenceStatus = "NotAvailable";
        // A level of -1 sends control to the stored-status branch, because there is no device API
        // to probe.
        int knoxEdmApiLevel = EnterpriseDeviceManager.getAPILevel();
        if (knoxEdmApiLevel != -1) {
            SystemManager sysmgr = null;
            try {
                sysmgr = (CustomDeviceManager.getInstance()).getSystemManager();
                // Probe a licensed call; it throws when the licence is not active
                if(knoxEdmApiLevel > 19) {
                    sysmgr.getMacAddress();
                    licenceStatus = LicenceStatus.fromCode(0).getDescription();
                } else {
                    // This probe sets the toast state to enabled each time it succeeds, so calling
                    // the getter on these API levels changes a device setting.
                    sysmgr.setToastEnabledState(true);
                    licenceStatus = LicenceStatus.fromCode(0).getDescription();
                }

            } catch (Exception e) {
                // Any failure, including a licence that is not active, is reported as
                // "NotAvailable" and is not logged.
                licenceStatus = "NotAvailable";
            }
        } else
            licenceStatus = _configRepository.getKnoxLicenceStatus();

        return licenceStatus;
    }

    // The saved value is not read by getSafeLicenceStatus, which queries DataUtil directly.
    public boolean setSafeLicenceStatus(String status) {
        return _configRepository.saveSafeLicenceStatus(status);
    }

    // Resolves to LicenceStatus code 0 only when Samsung Safe is present and unlocked. A missing
    // Safe and a locked Safe both map to code -1, so the initial "NotAvailable" is replaced on
    // every path.
    public String getSafeLicenceStatus() {
        String result = "NotAvailable";
        if(DataUtil.isSamsungSafePresent()) {
            if (DataUtil.isSamsungSafeUnlocked(_context))
                result =  LicenceStatus.fromCode(0).getDescription();
            else
                result = LicenceStatus.fromCode(-1).getDescription();
        } else {
            result = LicenceStatus.fromCode(-1).getDescription();
        }
        return result;
    }

    public boolean isKnoxReadyForActivation() {
        return _configRepository.isKnoxReadyForActivation();
    }

    public boolean setKnoxreadyForActivation(boolean ready) {
        return _configRepository.setKnoxreadyForActivation(ready);
    }





    // Returns the Knox container state as a ContainerStatus description, or "NotAvailable" when
    // Knox is absent or unsupported, no container configuration exists, or any Knox call throws.
    public String getKnoxContainerStatus() {
        String status = "NotAvailable";

        if(!DataUtil.isKnoxPresentAndSupported())
            return status;
        try {

            // Without a container configuration, the default "NotAvailable" is returned with no
            // Knox call and no log entry.
            if(DataUtil.isKnoxContainerConfigurationPresent()) {
                EnterpriseKnoxManager knoxManager = EnterpriseKnoxManager.getInstance(_context);
                // Uses the id saved by setKnoxContainerId, so the status describes whichever
                // container id was last stored.
                KnoxContainerManager containerManager = knoxManager.getKnoxContainerManager(getKnoxContainerId());
                int knoxStatus = containerManager.getStatus();
                status = ContainerStatus.fromCode(knoxStatus).getDescription();
            }
        } catch(Exception knoxEx) {
            // Failures are logged with their stack trace before being turned into "NotAvailable".
            Logger.e(this, knoxEx.getMessage(), knoxEx);
            status = "NotAvailable";
        }


        return status;
    }




    // Despite the "is" prefix, returns a string: "OWNER" when Knox lists at least one container,
    // "NOT_OWNER" when it lists none, and "NotAvailable" when Knox is unsupported or the query
    // throws.
    public String isKnoxContainerOwnerStatus() {
        String status = "NotAvailable";

        if(!DataUtil.isKnoxPresentAndSupported())
            return status;
        try {

            // Any container on the device counts, not only the one whose id is stored by
            // setKnoxContainerId.
            if (KnoxContainerManager.getContainers().size() == 0) {
                status = "NOT_OWNER";
            } else {
                status = "OWNER";
            }

        } catch(Exception knoxEx) {
            Logger.e(this, knoxEx.getMessage(), knoxEx);
            status = "NotAvailable";
        }


        return status;
    }








    // Only needs Knox to be present, unlike the container methods, which also require it to be
    // supported.
    public String getKnoxVersion() {
        String knoxVersion = "NotAvailable";

        if(!DataUtil.isKnoxPresent())
            return knoxVersion;
        int knoxEdmApiLevel = EnterpriseDeviceManager.getAPILevel();
        if(knoxEdmApiLevel != -1) {
            // For example, an EDM API level of 25 gives "KNOX_API_LEVEL_25".
            knoxVersion = "KNOX_API_LEVEL_" + knoxEdmApiLevel;
        } else
            knoxVersion = "NotAvailable";
        return knoxVersion;
    }

    // The stored key is expected to be Base64 text (NO_WRAP) of encrypted bytes, which
    // DataUtil.decryptString turns back into the plain key. An empty stored value gives null. If
    // the repository returns null, the isEmpty call throws, the catch block handles it, and the
    // method also returns null.
    public String getKnoxApiKey() {
        String key = null;
        try {
            String encryptedKey = _configRepository.getKnoxApiKey();
            if (!encryptedKey.isEmpty()){
                key = DataUtil.decryptString(Base64.decode(encryptedKey, Base64.NO_WRAP));
            }
        } catch (Exception e) {
            // The failure is written both to the Android log under the tag "TEST" and to the app
            // Logger.
            Log.e("TEST", e.getMessage(), e);
            Logger.e(this, "Could not derypt knox licence key. Cause: " + e, e);
        }
        return key;
    }

    // Saved exactly as given, so getKnoxApiKey can decode it only if it is already Base64 text of
    // encrypted bytes.
    public boolean setKnoxApiKey(String knoxApiKey) {
        return _configRepository.saveKnoxApiKey(knoxApiKey);
    }

    // Reads the value saved by setRootCaCertificateSerialNumber; the two methods have different
    // names but use the same root CA serial entry.
    public String getRootCertificateSerialNumber() {
        return _configRepository.getRootCaSerial();
    }

    public void setRootCaCertificateSerialNumber(String serial) {
        _configRepository.saveRootCaSerial(serial);
    }

    public String[] getInstalledManagedApplicationsList() {
        return _configRepository.getInstalledManagedApplicationsList();
    }

    public String[] getInstalledManagedKnoxApplicationsList() {
        return _configRepository.getInstalledManagedKnoxApplicationsList();
    }

    // Clears the Knox app list kept by the repository; the regular managed list is left untouched.
    public void deleteKnoxAppList() {
        _configRepository.deleteKnoxAppList();
    }

    public void setInstalledMedia(Map<String, Object> file) {
        _configRepository.setInstalledMedia(file);
    }

    public void removeInstalledMedia(String id) {
        _configRepository.removeInstalledMedia(id);
    }

    public Map<String, Object> getInstalledMediaList() {
        return _configRepository.getInstalledMediaList();
    }

    public Map<String, Object> getSavedOpenVpnList() {
        return _configRepository.getSavedOpenVpnList();
    }

    // Each call hands one sample, with its timestamp and received and sent byte counts, to the
    // repository; getTraffic reads the accumulated data back and clearTraffic empties it.
    public void setTrafficSample(Date timestamp, long bytesReceived, long bytesSend) {
        _configRepository.setTrafficSample(timestamp, bytesReceived, bytesSend);
    }

    public Map<String, Object> getTraffic() {
        return _configRepository.getTraffic();
    }

    public void clearTraffic() {
        _configRepository.clearTraffic();
    }

    // These flags use Boolean wrappers and pass them through unchanged, so the values are boxed as
    // given.
    public Boolean setGmailEnabled(Boolean isEnabled) {
        return _configRepository.setGmailEnabled(isEnabled);
    }

    public Boolean getGmailEnabled() {
        return _configRepository.getGmailEnabled();
    }

    public Boolean setReregisterFcm(Boolean isEnabled) {
        return _configRepository.setReregisterFcm(isEnabled);
    }

    public Boolean getReregisterFcm() {
        return _configRepository.getReregisterFcm();
    }

    public Boolean setAppListActive(Boolean isEnabled) {
        return _configRepository.setAppListActive(isEnabled);
    }

    public Boolean getAppListActive() {
        return _configRepository.getAppListActive();
    }

    public List<String> getAppShortcuts() {
        return _configRepository.getAppShortcuts();
    }

    public void addAppShortcut(String pkg) {
        _configRepository.addAppShortcut(pkg);
    }

    public void removeAppShortcut(String pkg) {
        _configRepository.removeAppShortcut(pkg);
    }

    public boolean setPasswordResetToken(String token) {
        return _configRepository.setPasswordResetToken(token);
    }

    public String getPasswordResetToken() {
        return _configRepository.getPasswordResetToken();
    }

    public Boolean setOtaOsUpgradeEnabled(Boolean isEnabled) {
        return _configRepository.setOtaOsUpgradeEnabled(isEnabled);
    }

    public Boolean getOtaOsUpgradeEnabled() {
       return _configRepository.getOtaOsUpgradeEnabled();
    }

    public boolean setIsCertNotificationNeeded(boolean isEnabled) {
        return _configRepository.setIsCertNotificationNeeded(isEnabled);
    }

    public boolean getIsCertNotificationNeeded() {
        return _configRepository.getIsCertNotificationNeeded();
    }

    public boolean setIsKioskActive(boolean isActive) {
        return _configRepository.setIsKioskActive(isActive);
    }

    public boolean getIsKioskActive() {
        return _configRepository.getIsKioskActive();
    }

    // Replaces the stored Wi-Fi id set with the one given; removeWiFiId removes a single entry.
    public boolean setWiFiIds(Set<String> ids) {
        return _configRepository.saveWiFiIds(ids);
    }

    // The SSID-to-id lookup happens entirely in the repository.
    public int getWifiIdBySsid(String ssid) {
        return _configRepository.getWifiIdBySsid(ssid);
    }

    public Set<String> getWiFiIds() {
        return _configRepository.getWiFiIds();
    }

    public void removeWiFiId(String id) {
        _configRepository.removeWiFiId(id);
    }

    // APN ids follow the same save, read and remove-one pattern as the Wi-Fi ids.
    public boolean saveAPNIds(Set<String> ids) {
        return _configRepository.saveAPNIds(ids);
    }

    public Set<String> getAPNIds() {
        return _configRepository.getAPNIds();
    }

    public void removeAPNId(String id) {
        _configRepository.removeAPNId(id);
    }

    // The whitelist, blacklist and task-lock whitelist are separate sets, each with its own
    // remove-one method.
    public boolean saveWhitelistedApps(Set<String> appIdList) {
        return _configRepository.saveWhitelistedApps(appIdList);
    }

    public Set<String> getWhitelistedApps() {
        return _configRepository.getWhitelistedApps();
    }

    public void removeAppFromWhitelist(String appId) {
        _configRepository.removeWhitelistedApp(appId);
    }

    public boolean saveBlacklistedApps(Set<String> appIdList) {
        return _configRepository.saveBlacklistedApps(appIdList);
    }

    public Set<String> getBlacklistedApps() {
        return _configRepository.getBlacklistedApps();
    }

    public void removeAppFromBlacklist(String appId) {
        _configRepository.removeBlacklistedApp(appId);
    }

    public boolean saveTaskLockWhitelist(Set<String> appIdList) {
        return _configRepository.saveTaskLockWhitelist(appIdList);
    }

    public Set<String> getTaskLockWhitelist() {
        return _configRepository.getTaskLockWhitelist();
    }

    public void removeAppFromTaskLockWhitelist(String appId) {
        _configRepository.removeTaskLockWhitelist(appId);
    }

    // The argument is named wallpaperList but is stored as the kiosk identifier set that
    // getKioskIdentifiers returns.
    public boolean saveKioskIdentifiers(Set<String> wallpaperList) {
        return _configRepository.saveKioskIdentifiers(wallpaperList);
    }

    public Set<String> getKioskIdentifiers() {
        return _configRepository.getKioskIdentifiers();
    }

    // Persisted through the repository, like the other enrollment flags.
    public boolean setEnrollmentLock(boolean isLocked) {
        return _configRepository.saveEnrollmentLock(isLocked);
    }

    public boolean getEnrollmentLock() {
        return _configRepository.getEnrollmentLock();
    }

    public void setQrCodeEnrollmentUrl(String url) {
        _configRepository.saveQrCodeEnrollmentUrl(url);
    }

    public String getQrCodeEnrollmentUrl() {
        return _configRepository.getQrCodeEnrollmentUrl();
    }

    public boolean setAnonymousEnrollment(boolean isAnonymous) {
        return _configRepository.saveAnonymousEnrollment(isAnonymous);
    }

    public boolean getAnonymousEnrollment() {
        return _configRepository.getAnonymousEnrollment();
    }

    public void setIdentityProvider(String idp) {
        _configRepository.saveIdentityProvider(idp);
    }

    public String getIdentityProvider() {
        return _configRepository.getIdentityProvider();
    }

    // Account data is kept per key; removeAndroidAccount deletes the entry for one key.
    public void setAndroidAccount(String key, String data) {
        _configRepository.setAndroidAccount(key, data);
    }

    public String getAndroidAccount(String key) {
        return _configRepository.getAndroidAccount(key);
    }

    public void removeAndroidAccount(String key) {
        _configRepository.removeAndroidAccount(key);
    }

    public void setLastFortUpgradeCommandId(String id) {
        _configRepository.saveLastFortUpgradeCommandId(id);
    }

    public String getLastFortUpgradeCommandId() {
        return _configRepository.getLastFortUpgradeCommandId();
    }

    public void setOrganizationDisplayName(String displayName) {
        _configRepository.saveOrganizationDisplayName(displayName);
    }

    public String getOrganizationDisplayName() {
        return _configRepository.getOrganizationDisplayName();
    }

    public void setDomainName(String name) {
        _configRepository.saveDomainName(name);
    }

    public String getDomainName() {
        return _configRepository.getDomainName();
    }

    public void setHelpDeskPhone(String phone) {
        _configRepository.saveHelpDeskPhone(phone);
    }

    public String getHelpDeskPhone() {
        return _configRepository.getHelpDeskPhone();
    }

    public void setUsername(String username) {
        _configRepository.saveUsername(username);
    }

    public String getUsername() {
        return _configRepository.getUsername();
    }

    // Passed through without the null-to-empty handling that setKeystorePassword applies.
    public void setPassword(String password){
        _configRepository.savePassword(password);
    }

    public String getPassword() {
        return _configRepository.getPassword();
    }

    public void setIsLocationServiceNeeded(boolean isNeeded) {
        _configRepository.saveIsLocationServiceNeeded(isNeeded);
    }

    public boolean isLocationServiceNeeded() {
        return _configRepository.isLocationServiceNeeded();
    }

    public void setDeleteNotifications(boolean deleteNotifications) {
        _configRepository.saveDeleteNotifications(deleteNotifications);
    }

    public boolean getDeleteNotifications() {
        return _configRepository.getDeleteNotifications();
    }

    // Also forwarded as given, with no null handling.
    public void setUserDisenrollPassword(String password) {
        _configRepository.saveUserDisenrollPassword(password);
    }

    public String getUserDisenrollPassword() {
        return _configRepository.getUserDisenrollPassword();
    }

    public void setEMMId(String id) {
        _configRepository.saveEMMId(id);
    }

    public String getEMMId() {
        return _configRepository.getEMMId();
    }

    public void setIsCrossProfileDataManagementAllowed(boolean isAllowed) {
        _configRepository.saveIsCrossProfileDataManagementAllowed(isAllowed);
    }

    public boolean getIsCrossProfileDataManagementAllowed() {
        return _configRepository.getIsCrossProfileDataManagementAllowed();
    }

    public void setPushServer(String url) {
        _configRepository.savePushServer(url);
    }

    public String getPushServer() {
        return _configRepository.getPushServer();
    }

    // Saves the given string; getFailedPasswordAttempt returns the repository's string form, and
    // clearFailedPasswordAttempts resets it.
    public void setFailedPasswordAttempt(String command) {
        _configRepository.saveFailedPasswordAttempt(command);
    }

    public String getFailedPasswordAttempt() {
        return _configRepository.getFailedPasswordAttemptString();
    }

    public void clearFailedPasswordAttempts(){
        _configRepository.clearFailedPasswordAttempts();
    }

    // The debug mode, debug button visibility, log upload mode and log server URL are four
    // independent persisted settings.
    public void setDebugMode(boolean enabled) { _configRepository.saveDebugMode(enabled); }

    public boolean getDebugMode() { return _configRepository.getDebugMode(); }

    public void setDebugButtonsVisibility(boolean enabled) { _configRepository.saveDebugButtonsVisibility(enabled); }

    public boolean getDebugButtonsVisibility() { return _configRepository.getDebugButtonsVisibility(); }

    public void setEnableSendDebugLogsToServerMode(boolean enabled) { _configRepository.saveEnableSendDebugLogsToServerMode(enabled); }

    public boolean getEnableSendDebugLogsToServerMode() { return _configRepository.getEnableSendDebugLogsToServerMode(); }

    public void setServerLogUrl(String serverUrl) { _configRepository.saveServerLogUrl(serverUrl); }

    public String getServerLogUrl() { return _configRepository.getServerLogUrl(); }

    // Kept as one opaque string; any structure inside it is handled by whoever writes and reads
    // it.
    public void setInstalledApplicationDataList(String timeWithAppDataList) { _configRepository.saveInstalledApplicationDataList(timeWithAppDataList); }

    public String getInstalledApplicationDataList() { return _configRepository.getInstalledApplicationDataList(); }
}
