/*
 * Switches device restrictions on and off through the Knox enterprise APIs, driven by an eight-bit
 * mask: camera, microphone, audio volume, vibration, Wi-Fi SSID whitelist, NFC, and outgoing and
 * incoming calls. applySettings opens the preference file first and then calls one private setter
 * per bit. Several setters store the device's current values and an "applied" flag in that file
 * before restricting, and read them back when lifting the restriction. The static methods stand
 * alone: they protect the geofence app itself and show or cancel an ongoing NFC notification.
 */
package com.brarifen.fort.util;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.brarifen.fort.R;
import com.brarifen.fort.domain.profile.policy.WiFiPolicy;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GeofenceSettings {

    /**
     * Obtained once in the constructor; every instance setter takes its policy objects from it.
     */
    EnterpriseDeviceManager _edm;
    /**
     * Together with _editor, assigned only in applySettings, so the private setters that read or
     * write preferences depend on applySettings having run first on this instance.
     */
    SharedPreferences _preferences;
    SharedPreferences.Editor _editor;
    private Context _context;

    /**
     * Package name that prepareGeofenceApp protects and grants location to.
     */
    public static String GEOFENCE_IDENTIFIER = "com.brarifen.geofence";

    /**
     * Preference keys: the ACTIVE_* flags record that a restriction is in force and its original
     * values are saved, and the other keys hold those saved values.
     */
    public static final String ACTIVE_NFC = "ActiveNfc";
    public static final String NFC_STATUS = "NfcStatus";
    public static final String ACTIVE_MEDIA = "ActiveMedia";
    public static final String STREAM_MEDIA = "StreamMedia";
    public static final String STREAM_RING = "StreamRing";
    public static final String STREAM_SYSTEM = "StreamSystem";
    public static final String STREAM_NOTIFICATION = "StreamNotification";
    public static final String STREAM_VOICE_CALL = "StreamVoiceCall";
    public static final String ACTIVE_VIBRATION = "ActiveVibration";
    public static final String VIBRATION_CALL= "VibrationCall";
    public static final String VIBRATION_NOTIFICATION= "VibrationNotification";
    public static final String VIBRATION_SYSTEM= "VibrationSystem";
    public static final String ACTIVE_PERMISSION_RESTRICTION = "ActivePermissionRestriction";

    public static final String GEOFENCE_PREFS = "Geofenceprefs";

    public GeofenceSettings(Context context) {
        _context = context;
        _edm = EnterpriseDeviceManager.getInstance(context);
    }

    /**
     * Applies the settings according to the mask.
     * @param settingFlag mask of the settings we want to apply
     */
    public void applySettings(int settingFlag) {
        // Set up before the Knox check so the shared preference objects exist for every setter
        // this method calls.
        _preferences = _context.getSharedPreferences(GEOFENCE_PREFS, Context.MODE_PRIVATE);
        _editor = _preferences.edit();

        // Without the Knox classes the method returns with no policy or preference changes.
        if(!DataUtil.isEDMClassPresent(_context.getClass().getClassLoader()))
            return;

        char[] bits;

        // -1 lifts every restriction and also re-allows Wi-Fi and GPS state changes, which no mask
        // value does.
        if (settingFlag == -1) {
            setCameraState(true);
            setMicrophoneState(true);
            enableAudio(true);
            enableVibration(true);
            setWifiSsidsToWhiteList(true);
            allowNFCStateChange(true);
            setRemoveGeofenceAppSettings(_context);
            allowOutgoingCall(true);
            allowIncomingCall(true);
        } else {
            // A mask of 0 becomes eight '0' characters, so every setter below is called with true
            // and all eight restrictions are lifted.
            if (settingFlag != 0) {
                bits = getBinaryCharArray(settingFlag);
            } else {
                bits = new char[]{'0','0','0','0','0','0','0', '0'};
            }
            // bits[0] is the highest of eight bits: 128 gives "10000000" and disables the camera,
            // while 5 gives "00000101" and sets bits[5] (NFC) and bits[7] (incoming calls).
            if (bits[0] == '1') {
                setCameraState(false);
            } else {
                setCameraState(true);
            }
            if (bits[1] == '1') {
                setMicrophoneState(false);
            } else {
                setMicrophoneState(true);
            }
            if (bits[2] == '1') {
                enableAudio(false);
            } else {
                enableAudio(true);
            }
            if (bits[3] == '1') {
                enableVibration(false);
            } else {
                enableVibration(true);
            }
            if (bits[4] == '1') {
                setWifiSsidsToWhiteList(false);
            } else {
                setWifiSsidsToWhiteList(true);
            }
            if (bits[5] == '1') {
                allowNFCStateChange(false);
            } else {
                allowNFCStateChange(true);
            }
            if (bits[6] == '1') {
                allowOutgoingCall(false);
            } else {
                allowOutgoingCall(true);
            }
            if (bits[7] == '1') {
                allowIncomingCall(false);
            } else {
                allowIncomingCall(true);
            }
        }
    }

    /**
     * Pads the binary text of the mask with leading zeros to eight characters, so index 0 is the
     * 128 bit and index 7 is the 1 bit; text of eight or more characters is returned as is, and
     * the caller reads only its first eight.
     */
    private char[] getBinaryCharArray(int settingMask) {
        String binaryArray = Integer.toBinaryString(settingMask); //Creates a binary array from the settings mask
        // A one-digit result can only be "1" here, because the caller handles 0 on its own, so the
        // padded form is written out directly.
        if (binaryArray.length() == 1){
            binaryArray = "00000001";
        } else if(binaryArray.length() == 2) {
            binaryArray = "000000" + binaryArray;
        } else if(binaryArray.length() == 3) {
            binaryArray = "00000" + binaryArray;
        } else if(binaryArray.length() == 4) {
            binaryArray = "0000" + binaryArray;
        } else if(binaryArray.length() == 5) {
            binaryArray = "000" + binaryArray;
        } else if(binaryArray.length() == 6) {
            binaryArray = "00" + binaryArray;
        } else if(binaryArray.length() == 7) {
            binaryArray = "0" + binaryArray;
        }

        return binaryArray.toCharArray();
    }

    /**
     * Sets the Microphone usage according to the value of the parameter passed.
     * @param enable boolean value that sets microphone usage.
     */
    private void setMicrophoneState(boolean enable) {
        // A SecurityException from the Knox call is printed and the permission step still runs, so
        // the RECORD_AUDIO state can change even when the microphone policy could not.
        RestrictionPolicy restrictionPolicy = _edm.getRestrictionPolicy();
        try {
            restrictionPolicy.setMicrophoneState(enable);
        } catch (SecurityException e){
            e.printStackTrace();
        }
        // Defaults to true, meaning RECORD_AUDIO has not been denied by this class; the flag makes
        // each direction act only once, so repeated calls do not walk every installed package
        // again.
        boolean activePermissionRestriction = getBooleanFromPrefs(_preferences, ACTIVE_PERMISSION_RESTRICTION, true);

        if (enable) {
            if (!activePermissionRestriction) {
                // 1 = grant
                changeAppsPermissionState(_context, Manifest.permission.RECORD_AUDIO, 1);
                saveBooleanToPrefs(_editor, ACTIVE_PERMISSION_RESTRICTION, true);
            }

        } else {
            if (activePermissionRestriction) {
                // 2 = deny
                changeAppsPermissionState(_context, Manifest.permission.RECORD_AUDIO, 2);
                saveBooleanToPrefs(_editor, ACTIVE_PERMISSION_RESTRICTION, false);
            }
        }
    }

    /**
     * Sets the Camera usage according to the value of the parameter passed.
     * @param enable boolean value that sets camera usage.
     */
    private void setCameraState(boolean enable) {
        RestrictionPolicy restrictionPolicy = _edm.getRestrictionPolicy();
        try {
            restrictionPolicy.setCameraState(enable);
        }catch (SecurityException e){
            e.printStackTrace();
        }
    }

    /**
     * Enables and disables the Audio according to the value of the parameter passed.
     * @param enable boolean value that sets audio usage.
     */
    private void enableAudio(boolean enable) {
        // Mutes or restores the ring, system and notification streams, using ACTIVE_MEDIA to tell
        // whether saved volumes exist.
        AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        boolean activeMedia = getBooleanFromPrefs(_preferences, ACTIVE_MEDIA, false);
        if(enable){
            // Restoring happens only after a mute by this class; otherwise the call changes
            // nothing.
            if (activeMedia) {
                //Retrieve volume status
                int voiceCallVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                int notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                int systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);

                // Only a stream still at 0 gets its saved level back, so a volume raised meanwhile
                // is kept; a missing saved value gives 0.
                if (voiceCallVolume == 0) {
                    int ringVolume = getIntFromPrefs(_preferences, STREAM_RING, 0);
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
                    } catch(SecurityException e) {
                        e.printStackTrace();
                    }
                }
                if (systemVolume == 0) {
                    int streamVolume = getIntFromPrefs(_preferences, STREAM_SYSTEM, 0);
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, streamVolume, 0);
                    } catch(SecurityException e) {
                        e.printStackTrace();
                    }
                }
                if (notificationVolume == 0) {
                    int streamVolume = getIntFromPrefs(_preferences, STREAM_NOTIFICATION, 0);
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, streamVolume, 0);
                    } catch(SecurityException e) {
                        e.printStackTrace();
                    }
                }
                saveBooleanToPrefs(_editor, ACTIVE_MEDIA, false);
            }
        } else {
            // The flag guards the save, so a second mute does not overwrite the saved volumes with
            // the zeros set by the first.
            if (!activeMedia) {
                int ringMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                int systemMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                int notificationMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

                // The flag and volumes are committed before muting, so they stay saved even if
                // setStreamVolume then throws.
                saveBooleanToPrefs(_editor, ACTIVE_MEDIA, true);
                saveIntToPrefs(_editor, STREAM_RING, ringMediaVolume);
                saveIntToPrefs(_editor, STREAM_SYSTEM, systemMediaVolume);
                saveIntToPrefs(_editor, STREAM_NOTIFICATION, notificationMediaVolume);

                try {
                    // Flags of 0 change the volume without showing the volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0); //Disable Streaming Volume
                    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0); //Disable Streaming Volume
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0); //Disable Streaming Volume
                } catch(SecurityException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Enables or disables vibration for calls, notifications and system feedback.
     * @param enable true restores the saved vibration intensities, false saves them and sets them to zero.
     */
    private void enableVibration(boolean enable) {
        // Same save-then-zero and restore-if-zero pattern as enableAudio, applied to the three
        // vibration intensities through the Knox SystemManager.
        SystemManager systemManager = CustomDeviceManager.getInstance().getSystemManager();
        boolean activeVibration = getBooleanFromPrefs(_preferences, ACTIVE_VIBRATION, false);
        // Vibration types: 0 = voice call, 1 = notification, 2 = system
        if(enable){
            if (activeVibration) {
                // Below Knox API level 19 nothing is restored and ACTIVE_VIBRATION stays true, so
                // a later call at a supported level can still restore.
                if (EnterpriseDeviceManager.getAPILevel() >= 19) {
                    //Retrieve the actual value.
                    int voiceCallVibrationE = systemManager.getVibrationIntensity(0);
                    int notificationVibrationD = systemManager.getVibrationIntensity(1);
                    int systemVibrationS = systemManager.getVibrationIntensity(2);

                    if(voiceCallVibrationE == 0) {
                        // A missing saved intensity falls back to 3 rather than 0, so restoring
                        // never leaves vibration off for want of data.
                        int voiceCallVibration = getIntFromPrefs(_preferences, VIBRATION_CALL, 3);
                        try {
                            systemManager.setVibrationIntensity(0, voiceCallVibration);
                        } catch(SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                    if(notificationVibrationD == 0) {
                        int notificationVibration = getIntFromPrefs(_preferences, VIBRATION_NOTIFICATION, 3);
                        try {
                            systemManager.setVibrationIntensity(1, notificationVibration);
                        } catch(SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                    if(systemVibrationS == 0) {
                        int systemVibration = getIntFromPrefs(_preferences, VIBRATION_SYSTEM, 3);
                        try {
                            systemManager.setVibrationIntensity(2, systemVibration);
                        } catch(SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                    saveBooleanToPrefs(_editor, ACTIVE_VIBRATION, false);
                }
            }
        }else{
            // Below API level 19 the flag is not set, so nothing counts as saved and a later
            // enable call does nothing.
            if(!activeVibration) {
                if (EnterpriseDeviceManager.getAPILevel() >= 19) {
                    //Save the actual value
                    int voiceCallVibrationE = systemManager.getVibrationIntensity(0);
                    int notificationVibrationD = systemManager.getVibrationIntensity(1);
                    int systemVibrationS = systemManager.getVibrationIntensity(2);

                    saveBooleanToPrefs(_editor, ACTIVE_VIBRATION, true);
                    saveIntToPrefs(_editor, VIBRATION_CALL, voiceCallVibrationE);
                    saveIntToPrefs(_editor, VIBRATION_NOTIFICATION, notificationVibrationD);
                    saveIntToPrefs(_editor, VIBRATION_SYSTEM, systemVibrationS);

                    try {
                        systemManager.setVibrationIntensity(0, 0);
                        systemManager.setVibrationIntensity(1, 0);
                        systemManager.setVibrationIntensity(2, 0);
                    } catch(SecurityException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Enable and disable the use of the NFC on the device.
     * @param enable boolean value that enables, disables and locks the NFC options.
     */
    private void allowNFCStateChange(boolean enable) {
        // Restricting NFC here records whether it was on, forces it on and locks the switch;
        // lifting the restriction unlocks it and reapplies the recorded on/off state.
        boolean activeNfc = getBooleanFromPrefs(_preferences, ACTIVE_NFC, false);
        try {
            NfcPolicy nfcPolicy = _edm.getNfcPolicy();
            if (!enable) {
                if (!activeNfc) {
                    // The previous state is stored before startNFC(true) changes it.
                    saveBooleanToPrefs(_editor, NFC_STATUS, nfcPolicy.isNFCStarted());
                    nfcPolicy.startNFC(true);
                    nfcPolicy.allowNFCStateChange(false);

                    saveBooleanToPrefs(_editor, ACTIVE_NFC, true);
                }
            } else {
                if (activeNfc) {
                    nfcPolicy.allowNFCStateChange(true);
                    // The lock is lifted before the recorded state is set; if NFC_STATUS was never
                    // stored, the current state is used, so NFC stays as it is.
                    nfcPolicy.startNFC(getBooleanFromPrefs(_preferences, NFC_STATUS, nfcPolicy.isNFCStarted()));
                    saveBooleanToPrefs(_editor, ACTIVE_NFC, false);
                }
            }
        } catch (SecurityException e){
            e.printStackTrace();
        }
    }

    /**
     * Clears the Wi-Fi SSID list when enable is true; otherwise whitelists the stored SSIDs
     * and activates the SSID restriction.
     * @param enable boolean value that sets Wi-Fi SSID use.
     */
    private void setWifiSsidsToWhiteList(boolean enable) {
        // Unlike the other setters, this keeps no preference state: the SSID set comes from
        // WiFiPolicy each time.
        WifiPolicy wifiPolicy = _edm.getWifiPolicy();
        try {
            Set<String> ssidList = WiFiPolicy.getSsidSet(_context);
            if (enable) {
                wifiPolicy.clearWifiSsidsFromList();
            } else {
                // With no stored SSIDs the restriction branch does nothing, leaving whatever
                // whitelist and restriction state the device already has.
                if (!ssidList.isEmpty()){
                    wifiPolicy.addWifiSsidsToWhiteList(new ArrayList<String>(ssidList), true);
                    wifiPolicy.activateWifiSsidRestriction(true);
                }
            }
        } catch(SecurityException e){
            e.printStackTrace();
        }
    }

    /**
     * Disable or enable the outgoing calls with the enable parameter value.
     * @param enable boolean value which disable or enable the outgoing calls.
     */
    private void allowOutgoingCall(boolean enable) {
        PhoneRestrictionPolicy phoneRestrictionPolicy = _edm.getPhoneRestrictionPolicy();
        try {
            // The ".*" pattern matches every number, so all outgoing calls are blocked; the
            // incoming setter below uses the same pattern.
            if (!enable)
                phoneRestrictionPolicy.addOutgoingCallRestriction(".*");
            else
                phoneRestrictionPolicy.removeOutgoingCallRestriction();
        } catch(SecurityException e){
            e.printStackTrace();
        }
    }

    /**
     * Disable or enable the incoming calls with the enable parameter value.
     * @param enable boolean value which disable or enable the incoming calls.
     */
    private void allowIncomingCall(boolean enable) {
        PhoneRestrictionPolicy phoneRestrictionPolicy = _edm.getPhoneRestrictionPolicy();
        try {
            if (!enable)
                phoneRestrictionPolicy.addIncomingCallRestriction(".*");
            else
                phoneRestrictionPolicy.removeIncomingCallRestriction();
        } catch(SecurityException e){
            e.printStackTrace();
        }
    }

    /**
     * Prepares the Geofence application with the blacklist and runtime permission policies.
     * @param context interface to access global application information.
     */
    public static void prepareGeofenceApp(Context context){
        // Static and independent of applySettings; it does nothing unless the Knox classes are
        // present.
        if(!DataUtil.isEDMClassPresent(context.getClass().getClassLoader()))
            return;

        DataUtil.appToForceStopBlackList(context, GEOFENCE_IDENTIFIER);

        List<String> appList = new ArrayList<>();
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();
        appList.add(GEOFENCE_IDENTIFIER);

        // A SecurityException here skips the remaining blacklist calls in this block, but the
        // permission grant, notification removal and battery exemption below still run.
        try{
            applicationPolicy.setApplicationUninstallationDisabled(GEOFENCE_IDENTIFIER);
            applicationPolicy.addPackagesToForceStopBlackList(appList);
            applicationPolicy.addPackagesToClearDataBlackList(appList);
            applicationPolicy.addPackagesToNotificationBlackList(appList);
        } catch(SecurityException e) {
            e.printStackTrace();
        }
        List<String> permission = new ArrayList<>();
        permission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        AppIdentity appIdentity = new AppIdentity(GEOFENCE_IDENTIFIER, null);

        // The runtime permission API is only called at Knox API level 19 or above, with 1 granting
        // fine location.
        if(EnterpriseDeviceManager.getAPILevel() >= 19) {
            try {
                // 1 = grant
                applicationPolicy.applyRuntimePermissions(appIdentity, permission, 1);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        // Cancels any "NFC ZONE" notification left from an earlier run.
        removeNFCNotification(context);
        //Exempt the Geofence application from battery optimization
        DataUtil.addAppToBatteryOptimizationWhiteList(context, GEOFENCE_IDENTIFIER);
    }

    /**
     * Allows Wi-Fi and GPS state changes again.
     * @param context interface to access global application information.
     */
    private void setRemoveGeofenceAppSettings(Context context) {
        // Repeats the Knox check and gets its own EnterpriseDeviceManager from the argument,
        // without using the instance fields.
        if(!DataUtil.isEDMClassPresent(context.getClass().getClassLoader()))
            return;
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        WifiPolicy wifiPolicy = edm.getWifiPolicy();
        LocationPolicy locationPolicy = edm.getLocationPolicy();
        try {
            wifiPolicy.setWifiStateChangeAllowed(true);
            locationPolicy.setGPSStateChangeAllowed(true);
        }catch (SecurityException e){
            e.printStackTrace();
        }
    }

    /**
     * commit writes synchronously, so each saved value is on disk before the caller goes on to
     * change device state.
     */
    private void saveIntToPrefs(SharedPreferences.Editor editor, String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    private int getIntFromPrefs(SharedPreferences preferences, String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    /**
     * Same synchronous commit as saveIntToPrefs; because _editor is shared, each commit also
     * writes anything put before it.
     */
    private void saveBooleanToPrefs(SharedPreferences.Editor editor, String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    private boolean getBooleanFromPrefs(SharedPreferences preferences, String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    /**
     * Shows the ongoing "NFC ZONE" notification.
     * @param context interface to access global application information.
     */
    public static void startNFCNotification(Context context) {
        // Builds an ongoing notification, which the user cannot swipe away, on channel "NFC".
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "NFC");
        notificationBuilder.setContentTitle("NFC ZONE").setContentText("ACTIVE")
                .setSmallIcon(R.drawable.icon)
                .setOngoing(true);

        // On Android O and later the "NFC" channel is created before posting; creating an existing
        // channel again is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("NFC",
                    "NFC", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (notificationManager != null) {
            // removeNFCNotification cancels the same id, so the two values must stay equal.
            notificationManager.notify(11111111, notificationBuilder.build());
        }
    }

    /**
     * Removes the "NFC ZONE" notification.
     * @param context interface to access global application information.
     */
    public static void removeNFCNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancelling when no such notification is showing has no effect.
            notificationManager.cancel(11111111);
        }
    }

    /**
     * Changes the state of a runtime permission for every installed application that requests it.
     * @param context interface to access global application information.
     * @param permissionType permission type.
     * @param grantStatus permission policy state to apply.
     */
    private void changeAppsPermissionState(Context context, String permissionType, int grantStatus) {
        // Applies grantStatus to one permission for every installed package whose manifest
        // requests it; the caller passes 1 to grant or 2 to deny.
        try {
            List<String> permission = new ArrayList<>();
            permission.add(permissionType);
            final PackageManager packageManager = context.getPackageManager();

            ApplicationPolicy applicationPolicy = _edm.getApplicationPolicy();

            // GET_PERMISSIONS is needed so requestedPermissions is filled in for each package.
            final List<PackageInfo> pInfo = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            final int installedPackages = pInfo.size();

            for (int index = 0; index < installedPackages; index++) {
                final PackageInfo packageInfo = pInfo.get(index);
                // Packages that request no permissions have a null array and are skipped.
                if (packageInfo.requestedPermissions == null) {
                    continue;
                }
                for (final String requestedPermission : packageInfo.requestedPermissions) {
                    //Check if the permission is required by the application.
                    if(TextUtils.equals(requestedPermission, permissionType)) {
                        // Example: with grantStatus 2 a matching app gets one deny call; with 1 it
                        // gets a grant and then 0, so the grant is applied and the policy state is
                        // left at default.
                        AppIdentity appIdentity = new AppIdentity(packageInfo.packageName, null);
                        if(EnterpriseDeviceManager.getAPILevel() >= 19) {
                            applicationPolicy.applyRuntimePermissions(appIdentity, permission, grantStatus);
                            // After a grant, reset the policy state to default (0)
                            if (grantStatus == 1) {
                                applicationPolicy.applyRuntimePermissions(appIdentity, permission, 0);
                            }
                        }
                    }
                }
            }
        } catch (Exception e ){
            // Any exception ends the whole loop, so packages after the failing one keep their
            // previous permission state.
            e.printStackTrace();
        }
    }
}
