/*
 * Turns the boolean restriction keys and the app and URL lists of restrictions-policy payloads
 * into device settings, through the platform DevicePolicyManager and, when
 * DataUtil.isEDMClassPresent reports true, the Knox policy objects. Both applyPolicy and
 * undoPolicyAndRevertDeviceToDefaults first call parseRestrictionProfiles, which gathers each
 * key's values from the stored non-Knox profiles into per-key lists. They then read merged values
 * in which any single false wins. Undo leaves its own policy out of that gathering, so the device
 * falls back to what the other stored policies still demand, or to fully allowed when none remain.
 * App lists are enforced either through Knox black and white lists or through package suspension;
 * the stored sets live in AppManager's app config, and a static package receiver keeps suspension
 * current as packages arrive. The _context, adminComponent and policyManager fields are set at the
 * start of apply and undo and must be in place before the private helpers run.
 */
package com.brarifen.fort.domain.profile.policy;

import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;

import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.profile.Profile;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads its own keys from propertyMap, and reads the policies found in stored profiles the same
 * way through their private getters, which Java permits because they are instances of this same
 * class.
 */
public class RestrictionsPolicy extends AbstractPolicy {
    /**
     * Payload type that marks a map or a stored policy as a restrictions policy; Tools compares it
     * ignoring case, while parseRestrictionProfiles uses exact equals.
     */
    public static final String TYPE_RESTRICTIONS_POLICY = "com.apple.applicationaccess";
    /**
     * One list per restriction key, each holding the values that the gathered policies set for
     * that key, in the order profiles and policies are visited. A policy that leaves a key out
     * adds nothing, so an empty list means no policy restricts that key and the matching allow
     * method returns true.
     */
    private final List<Boolean> allowedBrowser = new ArrayList<>();
    private final List<Boolean> allowedCamera = new ArrayList<>();
    private final List<Boolean> allowedAppInstallation = new ArrayList<>();
    private final List<Boolean> allowedSettings = new ArrayList<>();
    private final List<Boolean> allowedYoutube = new ArrayList<>();
    private final List<Boolean> allowedAddUser = new ArrayList<>();
    private final List<Boolean> allowedBluetoothModification = new ArrayList<>();
    private final List<Boolean> allowedWifiConfig = new ArrayList<>();
    private final List<Boolean> allowedGmail = new ArrayList<>();
    private final List<Boolean> allowedBootInSafeMode = new ArrayList<>();
    private final List<Boolean> allowedGPlay = new ArrayList<>();
    private final List<Boolean> allowedQuickSettings = new ArrayList<>();
    private final List<Boolean> allowedUnknownSources = new ArrayList<>();
    private final List<Boolean> allowedAccountsModification = new ArrayList<>();
    private final List<Boolean> allowedMicrophone = new ArrayList<>();
    private final List<Boolean> allowedAudioRecording = new ArrayList<>();
    private final List<Boolean> allowedVideoRecording = new ArrayList<>();
    private final List<Boolean> allowedScreenCapture = new ArrayList<>();
    private final List<Boolean> allowedAutoSyncForGoogleAccounts = new ArrayList<>();
    private final List<Boolean> allowedAdministratorRemoval = new ArrayList<>();
    private final List<Boolean> allowedDisplayShareViaList = new ArrayList<>();
    private final List<Boolean> allowedInstallNonTrustedCAApps = new ArrayList<>();
    private final List<Boolean> allowedDeveloperOptions = new ArrayList<>();
    private final List<Boolean> allowedVoiceCalls = new ArrayList<>();
    private final List<Boolean> allowedCrossProfileCopyPaste = new ArrayList<>();
    private final List<Boolean> allowedPersonalApps = new ArrayList<>();
    private final List<Boolean> allowedFactoryReset = new ArrayList<>();
    private final List<Boolean> allowedUSBFileTransfer = new ArrayList<>();
    private final List<Boolean> allowedMountPhysicalMedia = new ArrayList<>();
    private final List<Boolean> allowedOutgoingBeam = new ArrayList<>();
    private final List<Boolean> allowedConfigCellBroadcasts = new ArrayList<>();
    private final List<Boolean> allowedConfigMobileNetworks = new ArrayList<>();
    private final List<Boolean> allowedNetworkReset = new ArrayList<>();
    private final List<Boolean> allowedDataRoaming = new ArrayList<>();
    private final List<Boolean> allowedOutgoingCalls = new ArrayList<>();
    private final List<Boolean> allowedSMS = new ArrayList<>();
    private final List<Boolean> allowedConfigTethering = new ArrayList<>();
    private final List<Boolean> allowedConfigBluetooth = new ArrayList<>();
    private final List<Boolean> allowedSamsungAccountModifications = new ArrayList<>();
    private final List<Boolean> allowedGoogleAccountModifications = new ArrayList<>();
    private final List<Boolean> allowedDisablingApplicationVerification = new ArrayList<>();
    private final List<Boolean> allowedKeyguardWidgetsAll = new ArrayList<>();
    private final List<Boolean> allowedKeyguardSecureCamera = new ArrayList<>();
    private final List<Boolean> allowedKeyguardSecureNotifications = new ArrayList<>();
    private final List<Boolean> allowedKeyguardTrustAgents = new ArrayList<>();
    private final List<Boolean> allowedKeyguardUnredactedNotifications = new ArrayList<>();
    private final List<Boolean> allowedKeyguardFingerprint = new ArrayList<>();
    private final List<Boolean> allowedKeyguardFace = new ArrayList<>();
    private final List<Boolean> allowedKeyguardIris = new ArrayList<>();
    private final List<Boolean> allowedKeyguardShortcutsAll = new ArrayList<>();
    private final List<Boolean> allowedShareLocation = new ArrayList<>();

    /**
     * Context of the current apply or undo call; parseRestrictionProfiles needs it for
     * ConfigProfileManager, and undo passes it to EnterpriseDeviceManager.getInstance.
     */
    private Context _context;
    /**
     * Admin component and policy manager used by every DevicePolicyManager call in the helpers
     * below; getComponentName and getDevicePolicyManager fill them at the start of apply and undo,
     * and until then both fields hold null.
     */
    ComponentName adminComponent;
    DevicePolicyManager policyManager;

    /**
     * Static instance built at class load from an empty map; being shared, any state that apply or
     * undo leaves on it, such as the gathered lists, is shared as well.
     */
    public static final RestrictionsPolicy EMPTY = new RestrictionsPolicy(new HashMap<>());

    public static class Tools {
        /**
         * Returns true only when the payload type read by getPayloadType equals
         * TYPE_RESTRICTIONS_POLICY ignoring case; a map with no type gives false rather than an
         * exception.
         */
        public static boolean isRestrictionsPolicyMap(Map<String, Object> map) {
            String type = getPayloadType(map);

            if (type != null) {
                return type.equalsIgnoreCase(TYPE_RESTRICTIONS_POLICY);
            } else {
                return false;
            }
        }
    }

    /**
     * Hands the payload map to AbstractPolicy; the restriction keys are read later through
     * propertyMap by the private getters, not copied into fields here.
     */
    public RestrictionsPolicy(Map<String, Object> map) {
        super(map);
    }

    /**
     * Reverts this policy by recomputing every restriction from the other stored restrictions
     * policies and applying that result. Example: if this policy disallowed the camera and no
     * other stored policy sets allowCamera, allowedCamera stays empty, allowCamera() returns true
     * and setCameraDisabled(admin, false) turns the camera back on. Single failing steps are
     * printed and the method goes on; anything that escapes is logged through Logger. Unlike
     * applyPolicy, it reports neither finishedSuccess nor finishedError.
     */
    @Override
    public void undoPolicyAndRevertDeviceToDefaults(Context context) {
        try {
            _context = context;
            // false keeps this policy's own values out of the lists, so only the remaining stored
            // policies shape the result.
            parseRestrictionProfiles(false);
            _context = context;
            adminComponent = getComponentName(context);
            policyManager = getDevicePolicyManager(context);

            // The camera goes through setCameraDisabled before any ownership check, so it is
            // attempted for every admin type; a failure is printed and does not stop the rest.
            boolean allowCamera = allowCamera();
            try {
                policyManager.setCameraDisabled(adminComponent, !allowCamera);
            } catch (Exception e) {
                e.printStackTrace();
            }

            boolean allowWifiConfig = allowWifiConfig();
            boolean allowAddUser = allowAddUser();
            boolean allowAppInstallation = allowAppInstallation();
            boolean allowGmail = allowGmail();
            boolean allowBootInSafeMode = allowBootInSafeMode();
            boolean allowGPlay = allowGPlay();
            boolean allowQuickSettings = allowQuickSettings();
            boolean allowBrowser = allowBrowser();
            boolean allowYoutube = allowYoutube();
            boolean allowUnknownSources = allowUnknownSources();
            boolean allowAccountsModification = allowAccountsModification();
            boolean allowDevelopersOptions = allowDevelopersOptions();
            boolean allowScreenCapture = allowScreenCapture();
            boolean allowCrossProfileCopyPaste = allowCrossProfileCopyPaste();
            boolean allowPersonalApps = allowPersonalApps();
            boolean allowFactoryReset = allowFactoryReset();
            boolean allowUSBFileTransfer = allowUSBFileTransfer();
            boolean allowMountPhysicalMedia = allowMountPhysicalMedia();
            boolean allowOutgoingBeam = allowOutgoingBeam();
            boolean allowConfigCellBroadcasts = allowConfigCellBroadcasts();
            boolean allowConfigMobileNetworks = allowConfigMobileNetworks();
            boolean allowNetworkReset = allowNetworkReset();
            boolean allowDataRoaming = allowDataRoaming();
            boolean allowOutgoingCalls = allowOutgoingCalls();
            boolean allowSMS = allowSMS();
            boolean allowConfigTethering = allowConfigTethering();
            boolean allowConfigBluetooth = allowConfigBluetooth();
            boolean allowSamsungAccountModifications = allowSamsungAccountModifications();
            boolean allowGoogleAccountModifications = allowGoogleAccountModifications();
            boolean allowDisablingApplicationVerification = allowDisablingApplicationVerification();
            boolean allowShareLocation = allowShareLocation();
            // App and URL lists come from this policy's own map only, not from the gathered lists,
            // so undo removes exactly the entries this policy listed.
            ArrayList<String> blacklistedApps = getBlacklistedApps();
            ArrayList<String> whitelistedApps = getWhitelistedApps();
            ArrayList<String> blackListedUrls = getBlacklistedUrls();
            ArrayList<String> whiteListedUrls = getWhitelistedUrls();

            // With the Knox classes reachable, a profile owner undoes its app lists through
            // package suspension and any other admin through Knox lists; without them, the else
            // branch uses suspension in every case.
            if (DataUtil.isEDMClassPresent(this.getClass().getClassLoader())) {
                if (DataUtil.isProfileOwner(context)) {
                    removeAeBlackAndWhiteAppsList(context, blacklistedApps, whitelistedApps);
                } else {
                    removeSafeBlackAndWhiteAppsList(context, blacklistedApps, whitelistedApps);
                }

                // The Knox restriction calls below run only when the admin is not profile owner; a
                // profile owner is handled by the DevicePolicyManager section after the ownership
                // check.
                if(!DataUtil.isProfileOwner(context)) {
                    boolean allowSettings = allowSettings();
                    boolean allowMicrophone = allowMicrophone();
                    boolean allowVideoRecording = allowVideoRecording();
                    boolean allowAudioRecording = allowAudioRecording();
                    boolean allowAutoSyncForGoogleAccounts = allowAutoSyncForGoogleAccounts();
                    boolean allowAdministratorRemoval = allowAdministratorRemoval();
                    boolean allowInstallNonTrustedCAApps = allowInstallNonTrustedCAApps();
                    boolean allowDisplayShareViaList = allowDisplayShareViaList();
                    boolean allowVoiceCalls = allowVoiceCalls();
                    boolean allowBluetoothModification = allowBluetoothModification();

                    EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(_context);
                    ApplicationPolicy appPolicy = edm.getApplicationPolicy();
                    RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
                    PhoneRestrictionPolicy phoneRestrictionPolicy = edm.getPhoneRestrictionPolicy();
                    CertificatePolicy certPolicy = EnterpriseKnoxManager.getInstance(context).getCertificatePolicy();
                    WifiPolicy wifiPolicy = edm.getWifiPolicy();

                    // The Knox API level gates two blocks: the calls up to level 35 inclusive, and
                    // the market toggle up to level 33 inclusive. Example: at level 34 the first
                    // block runs but the market toggle is skipped, while auto-sync, share list,
                    // settings, calls and Bluetooth pairing run at any level.
                    int apiLevel = EnterpriseDeviceManager.getAPILevel();

                    if (apiLevel <= 35) {
                        // These six calls share one try, so an exception from setAdminRemovable
                        // skips the recording, microphone, screen capture and camera calls after
                        // it.
                        try {
                            edm.setAdminRemovable(allowAdministratorRemoval);
                            restrictionPolicy.allowAudioRecord(allowAudioRecording);
                            restrictionPolicy.allowVideoRecord(allowVideoRecording);
                            restrictionPolicy.setMicrophoneState(allowMicrophone);
                            restrictionPolicy.setScreenCapture(allowScreenCapture);
                            restrictionPolicy.setCameraState(allowCamera);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Inverted sense: allowing apps with non-trusted CA certificates means
                            // the install block is turned off.
                            certPolicy.setNonTrustedAppInstallBlock(!allowInstallNonTrustedCAApps);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            restrictionPolicy.allowDeveloperMode(allowDevelopersOptions);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Both Wi-Fi calls follow the one merged allowWifiConfig value, which
                            // also drives DISALLOW_CONFIG_WIFI later on.
                            wifiPolicy.setAllowUserPolicyChanges(allowWifiConfig);
                            wifiPolicy.setAllowUserProfiles(allowWifiConfig);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            MultiUserManager userManager = edm.getMultiUserManager();
                            // User creation and multiple users are both driven by the single
                            // merged allowAddUser value.
                            userManager.allowUserCreation(allowAddUser);
                            userManager.allowMultipleUsers(allowAddUser);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Inside this branch the admin is never profile owner, so the test reduces
                        // to not being device owner. The unknown-sources value then sets
                        // non-market apps, and the market block below may set the same setting
                        // again from allowAppInstallation, the later call deciding the final
                        // value.
                        if(!DataUtil.isDeviceOwner(context) && !DataUtil.isProfileOwner(context)) {
                            try {
                                restrictionPolicy.setAllowNonMarketApps(allowUnknownSources);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // All of these calls share one try, so a failure in auto-sync skips the share
                    // list, settings and call restrictions; applyPolicy gives each its own try
                    // instead.
                    try {
                        restrictionPolicy.allowGoogleAccountsAutoSync(allowAutoSyncForGoogleAccounts);
                        restrictionPolicy.allowShareList(allowDisplayShareViaList);
                        restrictionPolicy.allowSettingsChanges(allowSettings);

                        if (allowVoiceCalls) {
                            phoneRestrictionPolicy.removeIncomingCallRestriction();
                            phoneRestrictionPolicy.removeOutgoingCallRestriction();
                        } else {
                            // The pattern .* matches any number string, so all incoming and all
                            // outgoing calls are restricted; the allowed case removes both
                            // restrictions outright.
                            phoneRestrictionPolicy.addIncomingCallRestriction(".*");
                            phoneRestrictionPolicy.addOutgoingCallRestriction(".*");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (apiLevel <= 33) {
                        try {
                            // Market and non-market installs follow the single
                            // allowAppInstallation value together: both on or both off.
                            if (allowAppInstallation) {
                                appPolicy.enableAndroidMarket();
                                restrictionPolicy.setAllowNonMarketApps(true);
                            } else {
                                appPolicy.disableAndroidMarket();
                                restrictionPolicy.setAllowNonMarketApps(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The pairing state is set straight from the merged bluetooth-modification
                    // value. Only SecurityException is caught here, so any other exception goes to
                    // the outer catch and skips everything after it.
                    BluetoothPolicy bluetoothPolicy = edm.getBluetoothPolicy();
                    try {
                        bluetoothPolicy.setPairingState(allowBluetoothModification);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Without the Knox classes, the suspension path runs whatever the owner type.
                removeAeBlackAndWhiteAppsList(context, blacklistedApps, whitelistedApps);
            }
            // the remaining restrictions need device or profile owner rights
            if (!DataUtil.isDeviceOwner(context) && !DataUtil.isProfileOwner(context)) {
                return;
            }
            // Cross-profile copy-paste and personal-app suspension apply only to a profile owner;
            // setPersonalAppsSuspended also needs SDK level R or later.
            if(DataUtil.isProfileOwner(context)) {
                if (!allowCrossProfileCopyPaste) {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);
                } else {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        policyManager.setPersonalAppsSuspended(adminComponent, !allowPersonalApps);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The copy-paste, Wi-Fi and add-user calls sit outside any inner try, so an exception
            // from one of them leaves through the outer catch and skips every later restriction.
            if (!allowWifiConfig) {
                policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_WIFI);
            } else {
                policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_WIFI);
            }
            // The add-user restriction is set only when the admin is not profile owner.
            if (!DataUtil.isProfileOwner(context)) {
                if (!allowAddUser) {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_ADD_USER);
                } else {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_ADD_USER);
                }
            }

            try {
                // Apps are toggled by package name through enableApp and disableApp: the
                // GmailAppEnabled value drives com.google.android.gm, allowiTunes drives
                // com.android.vending, allowYouTube drives com.google.android.youtube and
                // allowSafari drives com.android.chrome.
                if (allowGmail) {
                    enableApp("com.google.android.gm");
                } else {
                    disableApp("com.google.android.gm");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(!DataUtil.isProfileOwner(context)) {
                //not available on profiles
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //API Level 23 (Android 6.0)
                    if (allowBootInSafeMode) {
                        policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_SAFE_BOOT);
                    } else {
                        policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_SAFE_BOOT);
                    }
                }
            }

            try {
                if (allowGPlay) {
                    enableApp("com.android.vending");
                } else {
                    disableApp("com.android.vending");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The quick-settings value drives the whole status bar: disallowing quick settings
                // disables the status bar.
                policyManager.setStatusBarDisabled(adminComponent, !allowQuickSettings);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (allowYoutube) {
                    enableApp("com.google.android.youtube");
                } else {
                    disableApp("com.google.android.youtube");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (allowBrowser) {
                    enableApp("com.android.chrome");
                } else {
                    disableApp("com.android.chrome");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each block from here follows one pattern: allowed clears the UserManager restriction
            // and disallowed adds it. Each sits in its own try, so a failing one is printed and
            // the next still runs.
            try {
                if (allowUnknownSources) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (allowAccountsModification) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_MODIFY_ACCOUNTS);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_MODIFY_ACCOUNTS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (allowDevelopersOptions) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_DEBUGGING_FEATURES);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_DEBUGGING_FEATURES);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Screen capture is set here through DevicePolicyManager as well as through Knox
                // setScreenCapture above, when that Knox call ran.
                policyManager.setScreenCaptureDisabled(adminComponent, !allowScreenCapture);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (allowFactoryReset) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_FACTORY_RESET);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_FACTORY_RESET);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (allowUSBFileTransfer) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_USB_FILE_TRANSFER);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_USB_FILE_TRANSFER);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (allowMountPhysicalMedia) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //API Level 22 (Android 5.1)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (allowOutgoingBeam) {
                        policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_BEAM);
                    } else {
                        policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_BEAM);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (allowConfigCellBroadcasts) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_CELL_BROADCASTS);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_CELL_BROADCASTS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (allowConfigMobileNetworks) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //API Level 23 (Android 6.0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (allowNetworkReset) {
                        policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_NETWORK_RESET);
                    } else {
                        policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_NETWORK_RESET);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //API Level 24 (Android 7.0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (allowDataRoaming) {
                        policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_DATA_ROAMING);
                    } else {
                        policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_DATA_ROAMING);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(allowOutgoingCalls) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_CALLS);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_CALLS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(allowSMS) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_SMS);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_SMS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(allowConfigTethering) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_TETHERING);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_TETHERING);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(allowConfigBluetooth) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_BLUETOOTH);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_BLUETOOTH);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Account management is switched per account type: the string com.osp.app.signin
                // follows allowSamsungAccountModifications and com.google follows
                // allowGoogleAccountModifications; a false value disables management of that type.
                policyManager.setAccountManagementDisabled(adminComponent, "com.osp.app.signin", !allowSamsungAccountModifications);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                policyManager.setAccountManagementDisabled(adminComponent, "com.google", !allowGoogleAccountModifications);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Inverted sense: allowing verification to be disabled clears ENSURE_VERIFY_APPS,
                // and disallowing it adds that restriction.
                if (allowDisablingApplicationVerification) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.ENSURE_VERIFY_APPS);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.ENSURE_VERIFY_APPS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (allowShareLocation) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_SHARE_LOCATION);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_SHARE_LOCATION);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Each bit is paired with the allow value next to it and passed to
                // applyKeyguardRestrictionsMap, which changes only that bit. The face, iris and
                // shortcuts bits are added only on SDK P and UPSIDE_DOWN_CAKE or later, so on
                // older releases those bits keep whatever value they had.
                Map<Integer, Boolean> flags = new HashMap<>();
                flags.put(0x00000001, allowKeyguardWidgetsAll());
                flags.put(0x00000002, allowKeyguardSecureCamera());
                flags.put(0x00000004, allowKeyguardSecureNotifications());
                flags.put(0x00000010, allowKeyguardTrustAgents());
                flags.put(0x00000008, allowKeyguardUnredactedNotifications());
                flags.put(0x00000020, allowKeyguardFingerprint());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    flags.put(0x00000080, allowKeyguardFace());
                    flags.put(0x00000100, allowKeyguardIris());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    flags.put(0x00000200, allowKeyguardShortcutsAll());
                }
                applyKeyguardRestrictionsMap(flags, policyManager, adminComponent);

                // URL clearing shares this try, so an exception in the keyguard step skips it.
                clearUrlRestrictions(blackListedUrls, whiteListedUrls);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Logger.e(this, "Removing RestrictionsPolicy failed. Cause: " + e.getMessage(), e);
        }
    }

    /**
     * Applies the merged restrictions of every stored restrictions policy, this one included when
     * ConfigProfileManager already lists it, and reports the outcome. The flow matches undo with
     * two success points: one where the admin is neither device nor profile owner and the method
     * stops after the camera, app-list and Knox steps, and one at the end. Any Throwable that
     * escapes, such as from an unwrapped addUserRestriction or from the restrictions read in
     * applyUrlRestrictions, goes to finishedError with the exception message.
     */
    @Override
    public void applyPolicy(Context context) {
        try {
            _context = context;
            // true adds this policy's own values, so the result is the strictest of all stored
            // policies. Example: this policy sets allowCamera false and another sets true,
            // allowedCamera holds [false, true], and the camera is disabled.
            parseRestrictionProfiles(true);

            adminComponent = getComponentName(context);
            policyManager = getDevicePolicyManager(context);

            // As in undo, the camera is handled before the ownership checks, so it is tried for
            // every admin type.
            boolean allowCamera = allowCamera();
            try {
                policyManager.setCameraDisabled(adminComponent, !allowCamera);
            } catch (Exception e) {
                e.printStackTrace();
            }

            boolean allowWifiConfig = allowWifiConfig();
            boolean allowAddUser = allowAddUser();
            boolean allowAppInstallation = allowAppInstallation();
            boolean allowGmail = allowGmail();
            boolean allowBootInSafeMode = allowBootInSafeMode();
            boolean allowGPlay = allowGPlay();
            boolean allowQuickSettings = allowQuickSettings();
            boolean allowBrowser = allowBrowser();
            boolean allowYoutube = allowYoutube();
            boolean allowUnknownSources = allowUnknownSources();
            boolean allowAccountsModification = allowAccountsModification();
            boolean allowDevelopersOptions = allowDevelopersOptions();
            boolean allowScreenCapture = allowScreenCapture();
            boolean allowCrossProfileCopyPaste = allowCrossProfileCopyPaste();
            boolean allowPersonalApps = allowPersonalApps();
            boolean allowFactoryreset = allowFactoryReset();
            boolean allowUSBFileTransfer = allowUSBFileTransfer();
            boolean allowMountPhysicalMedia = allowMountPhysicalMedia();
            boolean allowOutgoingBeam = allowOutgoingBeam();
            boolean allowConfigCellBroadcasts = allowConfigCellBroadcasts();
            boolean allowConfigMobileNetworks = allowConfigMobileNetworks();
            boolean allowNetworkReset = allowNetworkReset();
            boolean allowDataRoaming = allowDataRoaming();
            boolean allowOutgoingCalls = allowOutgoingCalls();
            boolean allowSMS = allowSMS();
            boolean allowConfigTethering = allowConfigTethering();
            boolean allowConfigBluetooth = allowConfigBluetooth();
            boolean allowSamsungAccountModifications = allowSamsungAccountModifications();
            boolean allowGoogleAccountModifications = allowGoogleAccountModifications();
            boolean allowDisablingApplicationVerification = allowDisablingApplicationVerification();
            boolean allowShareLocation = allowShareLocation();
            // App and URL lists come only from this policy's map; they are merged with the stored
            // app-config sets inside the app-list helpers, not through parseRestrictionProfiles.
            ArrayList<String> whitelistedApps = getWhitelistedApps();
            ArrayList<String> blacklistedApps = getBlacklistedApps();
            ArrayList<String> whiteListedUrls = getWhitelistedUrls();//list of URL names is allowed
            ArrayList<String> blackListedUrls = getBlacklistedUrls();

            // Same split as in undo: package suspension for a profile owner or when the Knox
            // classes are absent, and Knox lists otherwise.
            if (DataUtil.isEDMClassPresent(this.getClass().getClassLoader())) {
                if (DataUtil.isProfileOwner(context)) {
                    applyAeBlackAndWhiteAppsList(context, blacklistedApps, whitelistedApps);
                } else {
                    applySafeBlackAndWhiteAppsList(context, blacklistedApps, whitelistedApps);
                }

                // The values read inside this block are used only by Knox calls, so they are
                // fetched only on this path.
                if(!DataUtil.isProfileOwner(context)) {
                    boolean allowSettings = allowSettings();
                    boolean allowMicrophone = allowMicrophone();
                    boolean allowVideoRecording = allowVideoRecording();
                    boolean allowAudioRecording = allowAudioRecording();
                    boolean allowAutoSyncForGoogleAccounts = allowAutoSyncForGoogleAccounts();
                    boolean allowAdministratorRemoval = allowAdministratorRemoval();
                    boolean allowInstallNonTrustedCAApps = allowInstallNonTrustedCAApps();
                    boolean allowDisplayShareViaList = allowDisplayShareViaList();
                    boolean allowVoiceCalls = allowVoiceCalls();
                    boolean allowBluetoothModification = allowBluetoothModification();

                    EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
                    ApplicationPolicy appPolicy = edm.getApplicationPolicy();
                    RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
                    PhoneRestrictionPolicy phoneRestrictionPolicy = edm.getPhoneRestrictionPolicy();
                    CertificatePolicy certPolicy = EnterpriseKnoxManager.getInstance(context).getCertificatePolicy();
                    WifiPolicy wifiPolicy = edm.getWifiPolicy();

                    // Same level gates as in undo: the block up to level 35 and the market toggle
                    // up to level 33; the calls between the two run at any level.
                    int apiLevel = EnterpriseDeviceManager.getAPILevel();

                    if (apiLevel <= 35) {
                        try {
                            // These six calls share one try; an exception from setAdminRemovable
                            // skips the recording, microphone, screen capture and camera calls
                            // after it.
                            edm.setAdminRemovable(allowAdministratorRemoval);
                            restrictionPolicy.allowAudioRecord(allowAudioRecording);
                            restrictionPolicy.allowVideoRecord(allowVideoRecording);
                            restrictionPolicy.setMicrophoneState(allowMicrophone);
                            restrictionPolicy.setScreenCapture(allowScreenCapture);
                            restrictionPolicy.setCameraState(allowCamera);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Inverted sense: allowing apps with non-trusted CA certificates turns
                            // the install block off.
                            certPolicy.setNonTrustedAppInstallBlock(!allowInstallNonTrustedCAApps);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            restrictionPolicy.allowDeveloperMode(allowDevelopersOptions);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            wifiPolicy.setAllowUserPolicyChanges(allowWifiConfig);
                            wifiPolicy.setAllowUserProfiles(allowWifiConfig);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            MultiUserManager userManager = edm.getMultiUserManager();
                            userManager.allowUserCreation(allowAddUser);
                            userManager.allowMultipleUsers(allowAddUser);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Within this branch the admin is not profile owner, so only a
                        // non-device-owner reaches setAllowNonMarketApps here; the market block
                        // below may set it again from allowAppInstallation.
                        if(!DataUtil.isDeviceOwner(context) && !DataUtil.isProfileOwner(context)) {
                            try {
                                restrictionPolicy.setAllowNonMarketApps(allowUnknownSources);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Unlike the same calls in undo, each Knox call from here has its own try, so
                    // one failing call does not skip the others.
                    try {
                        restrictionPolicy.allowGoogleAccountsAutoSync(allowAutoSyncForGoogleAccounts);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        restrictionPolicy.allowShareList(allowDisplayShareViaList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        restrictionPolicy.allowSettingsChanges(allowSettings);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (allowVoiceCalls) {
                            phoneRestrictionPolicy.removeIncomingCallRestriction();
                            phoneRestrictionPolicy.removeOutgoingCallRestriction();
                        } else {
                            // The pattern .* matches any number string, so every incoming and
                            // outgoing call is restricted.
                            phoneRestrictionPolicy.addIncomingCallRestriction(".*");
                            phoneRestrictionPolicy.addOutgoingCallRestriction(".*");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (apiLevel <= 33) {
                        try {
                            if (allowAppInstallation) {
                                appPolicy.enableAndroidMarket();
                                restrictionPolicy.setAllowNonMarketApps(true);
                            } else {
                                appPolicy.disableAndroidMarket();
                                restrictionPolicy.setAllowNonMarketApps(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Only SecurityException is caught around setPairingState; any other exception
                    // type reaches the outer catch and ends in finishedError.
                    BluetoothPolicy bluetoothPolicy = edm.getBluetoothPolicy();
                    if (!allowBluetoothModification) {
                        try {
                            bluetoothPolicy.setPairingState(isBluetoothEnabled());
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            bluetoothPolicy.setPairingState(true);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Without the Knox classes, app lists always go through package suspension.
                applyAeBlackAndWhiteAppsList(context, blacklistedApps, whitelistedApps);
            }
            // the remaining restrictions need device or profile owner rights
            if (!DataUtil.isDeviceOwner(context) && !DataUtil.isProfileOwner(context)) {
                // Without owner rights, the method reports success here after only the camera,
                // app-list and Knox steps.
                finishedSuccess(getIdentifier());
                return;
            }
            // Copy-paste and personal-app suspension apply only to a profile owner; personal-app
            // suspension also needs SDK level R or later.
            if(DataUtil.isProfileOwner(context)) {
                if (!allowCrossProfileCopyPaste) {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);
                } else {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        policyManager.setPersonalAppsSuspended(adminComponent, !allowPersonalApps);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // These calls and the copy-paste and add-user ones are not in an inner try, so an
            // exception here reaches the outer catch, reports finishedError and skips every later
            // restriction.
            if (!allowWifiConfig) {
                policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_WIFI);
            } else {
                policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_WIFI);
            }
            if (!DataUtil.isProfileOwner(context)) {
                if (!allowAddUser) {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_ADD_USER);
                } else {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_ADD_USER);
                }
            }
            // disableApp hides the package and blocks its uninstall; enableApp re-enables it as a
            // system app, unhides it and lifts the block.
            try {
                if (allowGmail) {
                    enableApp("com.google.android.gm");
                } else {
                    disableApp("com.google.android.gm");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(!DataUtil.isProfileOwner(context)) {
                //not available on profiles
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //API Level 23 (Android 6.0)
                    if (allowBootInSafeMode) {
                        policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_SAFE_BOOT);
                    } else {
                        policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_SAFE_BOOT);
                    }
                }
            }

            try {
                // Quick settings maps onto the whole status bar: disallowed disables it.
                policyManager.setStatusBarDisabled(adminComponent, !allowQuickSettings);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (allowGPlay) {
                    enableApp("com.android.vending");
                } else {
                    disableApp("com.android.vending");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (allowYoutube) {
                    enableApp("com.google.android.youtube");
                } else {
                    disableApp("com.google.android.youtube");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (allowBrowser) {
                    enableApp("com.android.chrome");
                } else {
                    disableApp("com.android.chrome");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // From here each UserManager restriction sits in its own try: allowed clears it,
                // disallowed adds it, and a failure is printed while the next block still runs.
                if (allowUnknownSources) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (allowAccountsModification) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_MODIFY_ACCOUNTS);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_MODIFY_ACCOUNTS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (allowDevelopersOptions) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_DEBUGGING_FEATURES);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_DEBUGGING_FEATURES);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                policyManager.setScreenCaptureDisabled(adminComponent, !allowScreenCapture);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (allowFactoryreset) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_FACTORY_RESET);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_FACTORY_RESET);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (allowUSBFileTransfer) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_USB_FILE_TRANSFER);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_USB_FILE_TRANSFER);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (allowMountPhysicalMedia) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                //API Level 22 (Android 5.1)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (allowOutgoingBeam) {
                        policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_BEAM);
                    } else {
                        policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_BEAM);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (allowConfigCellBroadcasts) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_CELL_BROADCASTS);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_CELL_BROADCASTS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (allowConfigMobileNetworks) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //API Level 23 (Android 6.0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (allowNetworkReset) {
                        policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_NETWORK_RESET);
                    } else {
                        policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_NETWORK_RESET);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //API Level 24 (Android 7.0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (allowDataRoaming) {
                        policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_DATA_ROAMING);
                    } else {
                        policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_DATA_ROAMING);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(allowOutgoingCalls) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_CALLS);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_CALLS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(allowSMS) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_SMS);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_SMS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(allowConfigTethering) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_TETHERING);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_TETHERING);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(allowConfigBluetooth) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_BLUETOOTH);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_BLUETOOTH);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // One account type per call: com.osp.app.signin follows
                // allowSamsungAccountModifications and com.google follows
                // allowGoogleAccountModifications.
                policyManager.setAccountManagementDisabled(adminComponent, "com.osp.app.signin", !allowSamsungAccountModifications);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                policyManager.setAccountManagementDisabled(adminComponent, "com.google", !allowGoogleAccountModifications);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Inverted sense: allowing verification to be disabled clears ENSURE_VERIFY_APPS.
                if (allowDisablingApplicationVerification) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.ENSURE_VERIFY_APPS);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.ENSURE_VERIFY_APPS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (allowShareLocation) {
                    policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_SHARE_LOCATION);
                } else {
                    policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_SHARE_LOCATION);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Each bit is paired with the allow value beside it; bits added only on newer SDK
                // levels are left untouched on older releases.
                Map<Integer, Boolean> flags = new HashMap<>();
                flags.put(0x00000001, allowKeyguardWidgetsAll());
                flags.put(0x00000002, allowKeyguardSecureCamera());
                flags.put(0x00000004, allowKeyguardSecureNotifications());
                flags.put(0x00000010, allowKeyguardTrustAgents());
                flags.put(0x00000008, allowKeyguardUnredactedNotifications());
                flags.put(0x00000020, allowKeyguardFingerprint());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    flags.put(0x00000080, allowKeyguardFace());
                    flags.put(0x00000100, allowKeyguardIris());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    flags.put(0x00000200, allowKeyguardShortcutsAll());
                }
                applyKeyguardRestrictionsMap(flags, policyManager, adminComponent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Called outside the keyguard try. Its first read of the com.android.chrome
            // restrictions sits outside its own catch, so a failure there ends in finishedError.
            applyUrlRestrictions(blackListedUrls, whiteListedUrls);

            finishedSuccess(getIdentifier());
        } catch (Throwable e) {
            Logger.e(this, "Adding RestrictionsPolicy failed. Cause: " + e.getMessage(), e);
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_RESTRICTIONS, e.getMessage()));
        }
    }

    /**
     * Reports whether the default adapter is on; applyPolicy uses it to pick the pairing state
     * when bluetooth modification is disallowed.
     */
    public boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * Raw payload getters: each casts the value under one key of propertyMap to Boolean and
     * returns null when the key is absent, which parseRestrictionProfiles then skips. A value of
     * another type throws ClassCastException. They are called on every stored policy, not only on
     * this one.
     */
    private Boolean isCameraAllowed() {
        return (Boolean) propertyMap.get("allowCamera");
    }

    private Boolean isAppInstallationAllowed() {
        return (Boolean) propertyMap.get("allowAppInstallation");
    }

    /**
     * Key allowSafari feeds the browser list, whose merged value toggles com.android.chrome.
     */
    private Boolean isBrowserAllowed() {
        return (Boolean) propertyMap.get("allowSafari");
    }

    /**
     * Key allowYouTube; its merged value toggles com.google.android.youtube.
     */
    private Boolean isYoutubeAllowed() {
        return (Boolean) propertyMap.get("allowYouTube");
    }

    private Boolean isSettingsAllowed() {
        return (Boolean) propertyMap.get("allowSettings");
    }

    /**
     * Key allowAddingUsers; the merged value drives the Knox multi-user calls and
     * DISALLOW_ADD_USER.
     */
    private Boolean isAddUserAllowed() { return (Boolean) propertyMap.get("allowAddingUsers"); }

    /**
     * Key allowBluetoothModification, used only for Knox pairing state, separate from
     * allowConfigBluetooth, which drives DISALLOW_CONFIG_BLUETOOTH.
     */
    private Boolean isBluetoothModificationAllowed() { return (Boolean) propertyMap.get("allowBluetoothModification"); }

    /**
     * Key allowWiFiConfig; the merged value drives both the Knox Wi-Fi calls and
     * DISALLOW_CONFIG_WIFI.
     */
    private Boolean isWifiLockAllowed() { return (Boolean) propertyMap.get("allowWiFiConfig"); }

    private Boolean isCrossProfileCopyPasteAllowed() { return (Boolean) propertyMap.get("allowCrossProfileCopyPaste"); }

    private Boolean arePersonalAppsAllowed() { return (Boolean) propertyMap.get("allowPersonalApps"); }

    /**
     * Key GmailAppEnabled, unlike the allow-prefixed keys around it; its merged value toggles
     * com.google.android.gm.
     */
    private Boolean isGmailAllowed() { return (Boolean) propertyMap.get("GmailAppEnabled"); }

    private Boolean isBootInSafeModeAllowed() { return (Boolean) propertyMap.get("allowBootingIntoSafeMode"); }

    /**
     * Key allowiTunes; its merged value toggles com.android.vending.
     */
    private Boolean isGPlayAllowed() { return (Boolean) propertyMap.get("allowiTunes"); }

    /**
     * Key allowQuickSettings; its merged value is applied as setStatusBarDisabled with the
     * opposite value.
     */
    private Boolean isQuickSettingsAllowed() { return (Boolean) propertyMap.get("allowQuickSettings"); }

    private Boolean isUnknownSourcesAllowed() { return (Boolean) propertyMap.get("allowUnknownSources"); }

    private Boolean isAccountsModificationAllowed() { return (Boolean) propertyMap.get("allowAccountsModification"); }

    private Boolean isMicrophoneAllowed() { return (Boolean) propertyMap.get("allowMicrophone"); }

    private Boolean isAudioRecordingAllowed() { return (Boolean) propertyMap.get("allowAudioRecording"); }

    private Boolean isVideoRecordingAllowed() { return (Boolean) propertyMap.get("allowVideoRecording"); }

    private Boolean isScreenCaptureAllowed() { return (Boolean) propertyMap.get("allowScreenCapture"); }

    private Boolean isAutoSyncGoogleAccountsAllowed() { return (Boolean) propertyMap.get("allowGoogleAccountsAutoSync"); }

    private Boolean isAdministratorRemovalAllowed() { return (Boolean) propertyMap.get("allowAdministratorRemoval"); }

    private Boolean isInstallNonTrustedCAAppsAllowed() { return (Boolean) propertyMap.get("allowInstallNonTrustedCAApps"); }

    private Boolean isDisplayShareViaListAllowed() { return (Boolean) propertyMap.get("allowDisplayShareViaList"); }

    private Boolean isDevelopersOptionsAllowed() { return (Boolean) propertyMap.get("allowDevelopersOptions"); }

    private Boolean isVoiceCallsAllowed() { return (Boolean) propertyMap.get("allowVoiceCalls"); }

    private Boolean isFactoryresetAllowed() { return (Boolean) propertyMap.get("allowFactoryReset"); }

    private Boolean isUSBFileTransferAllowed() { return (Boolean) propertyMap.get("allowUSBFileTransfer"); }

    private Boolean isMountPhysicalMediaAllowed() { return (Boolean) propertyMap.get("allowMountPhysicalMedia"); }

    private Boolean isOutgoingBeamAllowed() { return (Boolean) propertyMap.get("allowOutgoingBeam"); }

    private Boolean isConfigCellBroadcastsAllowed() { return (Boolean) propertyMap.get("allowConfigCellBroadcasts"); }

    private Boolean isConfigMobileNetworksAllowed() { return (Boolean) propertyMap.get("allowConfigMobileNetworks"); }

    private Boolean isNetworkResetAllowed() { return (Boolean) propertyMap.get("allowNetworkReset"); }

    private Boolean isDataRoamingAllowed() { return (Boolean) propertyMap.get("allowDataRoaming"); }

    private Boolean isOutgoingCallsAllowed() { return (Boolean) propertyMap.get("allowOutgoingCalls"); }

    private Boolean isSMSAllowed() { return (Boolean) propertyMap.get("allowSMS"); }
    private Boolean isConfigTetheringAllowed() { return (Boolean) propertyMap.get("allowConfigTethering"); }
    private Boolean isConfigBluetoothAllowed() { return (Boolean) propertyMap.get("allowConfigBluetooth"); }
    private Boolean isSamsungAccountModificationAllowed() { return (Boolean) propertyMap.get("allowSamsungAccountModifications"); }
    private Boolean isGoogleAccountModificationAllowed() { return (Boolean) propertyMap.get("allowGoogleAccountModifications"); }
    /**
     * Key allowDisablingApplicationVerification; a merged true clears ENSURE_VERIFY_APPS rather
     * than adding anything.
     */
    private Boolean isDisablingApplicationVerificationAllowed() { return (Boolean) propertyMap.get("allowDisablingApplicationVerification"); }
    /**
     * The keyguard keys from here map one to one onto the bits collected in the flags map in apply
     * and undo.
     */
    private Boolean isKeyguardWidgetsAllAllowed() { return (Boolean) propertyMap.get("allowKeyguardWidgetsAll"); }
    private Boolean isKeyguardSecureCameraAllowed() { return (Boolean) propertyMap.get("allowKeyguardSecureCamera"); }
    private Boolean isKeyguardSecureNotificationsAllowed() { return (Boolean) propertyMap.get("allowKeyguardSecureNotifications"); }
    private Boolean isKeyguardTrustAgentsAllowed() { return (Boolean) propertyMap.get("allowKeyguardTrustAgents"); }
    private Boolean isKeyguardUnredactedNotificationsAllowed() { return (Boolean) propertyMap.get("allowKeyguardUnredactedNotifications"); }
    private Boolean isKeyguardFingerprintAllowed() { return (Boolean) propertyMap.get("allowKeyguardFingerprint"); }
    private Boolean isKeyguardFaceAllowed() { return (Boolean) propertyMap.get("allowKeyguardFace"); }
    private Boolean isKeyguardIrisAllowed() { return (Boolean) propertyMap.get("allowKeyguardIris"); }
    private Boolean isKeyguardShortcutsAllAllowed() { return (Boolean) propertyMap.get("allowKeyguardShortcutsAll"); }
    private Boolean isShareLocationAllowed() { return (Boolean) propertyMap.get("allowShareLocation"); }

    /**
     * Unchecked cast, so the stored list must hold Strings. The result is null when the key is
     * absent, which the app-list helpers check for before using it.
     */
    private ArrayList<String> getBlacklistedApps() {
        return (ArrayList<String>) propertyMap.get("blockedAppBundleIDs");
    }

    private ArrayList<String> getWhitelistedApps() {
        return (ArrayList<String>) propertyMap.get("allowListedAppBundleIDs");
    }

    /**
     * URL lists feed URLBlocklist and URLAllowlist in the com.android.chrome restrictions; null or
     * empty means that key is not written.
     */
    private ArrayList<String> getBlacklistedUrls() {
        return (ArrayList<String>) propertyMap.get("blockedUrlBundleIDs");
    }

    private ArrayList<String> getWhitelistedUrls() {
        return (ArrayList<String>) propertyMap.get("allowListedUrlBundleIDs");
    }

    /**
     * Collects the restriction values of all restrictions policies in non-Knox profiles.
     * The own policy is skipped unless addOwn is set.
     **/
    private void parseRestrictionProfiles(boolean addOwn) {
        // Reads every stored profile on each call and appends to the per-key lists rather than
        // replacing them.
        ConfigProfileManager configProfileManager = ConfigProfileManager.getInstance(_context);
        List<Profile> profiles = configProfileManager.getAllConfigProfiles();

        for (Profile profile : profiles) {
            // Profiles with a null policy list are skipped, as are Knox profiles, so neither
            // contributes any value.
            if (profile.getAllPolicies() != null && !profile.isKnoxProfile()) {
                for (Policy policy : profile.getAllPolicies()) {
                    // Identity is by getIdentifier equality; with addOwn false, any stored policy
                    // with this identifier is left out, even when it is a different object.
                    if (!policy.getIdentifier().equals(getIdentifier()) || addOwn) {
                        // Type is compared with exact equals here, while Tools ignores case. Every
                        // stored policy of this type must be a RestrictionsPolicy instance, or the
                        // cast throws ClassCastException.
                        if (policy.getType().equals(TYPE_RESTRICTIONS_POLICY)) {
                            RestrictionsPolicy restrictionPolicy = (RestrictionsPolicy) policy;
                            Boolean allowAppInstallation = restrictionPolicy.isAppInstallationAllowed();
                            Boolean allowCamera = restrictionPolicy.isCameraAllowed();
                            Boolean allowSafari = restrictionPolicy.isBrowserAllowed();
                            Boolean allowSettings = restrictionPolicy.isSettingsAllowed();
                            Boolean allowYoutube = restrictionPolicy.isYoutubeAllowed();
                            Boolean allowAddingUsers = restrictionPolicy.isAddUserAllowed();
                            Boolean allowBluetoothModification = restrictionPolicy.isBluetoothModificationAllowed();
                            Boolean allowWifiConfig = restrictionPolicy.isWifiLockAllowed();
                            Boolean allowCrossProfileCopyPaste = restrictionPolicy.isCrossProfileCopyPasteAllowed();
                            Boolean allowPersonalApps = restrictionPolicy.arePersonalAppsAllowed();
                            Boolean allowGmail = restrictionPolicy.isGmailAllowed();
                            Boolean allowBootIntoSafeMode = restrictionPolicy.isBootInSafeModeAllowed();
                            Boolean allowGPlay = restrictionPolicy.isGPlayAllowed();
                            Boolean allowQuickSettings = restrictionPolicy.isQuickSettingsAllowed();
                            Boolean allowUnknownSources = restrictionPolicy.isUnknownSourcesAllowed();
                            Boolean allowAccountsModification = restrictionPolicy.isAccountsModificationAllowed();
                            Boolean allowMicrophone = restrictionPolicy.isMicrophoneAllowed();
                            Boolean allowScreenCapture = restrictionPolicy.isScreenCaptureAllowed();
                            Boolean allowVideoRecording = restrictionPolicy.isVideoRecordingAllowed();
                            Boolean allowAudioRecording = restrictionPolicy.isAudioRecordingAllowed();
                            Boolean allowGoogleAccountsAutoSync = restrictionPolicy.isAutoSyncGoogleAccountsAllowed();
                            Boolean allowAdministratorRemoval = restrictionPolicy.isAdministratorRemovalAllowed();
                            Boolean allowDisplayShareViaList = restrictionPolicy.isDisplayShareViaListAllowed();
                            Boolean allowInstallNonTrustedCAApps = restrictionPolicy.isInstallNonTrustedCAAppsAllowed();
                            Boolean allowDevelopersOptions = restrictionPolicy.isDevelopersOptionsAllowed();
                            Boolean allowVoiceCalls = restrictionPolicy.isVoiceCallsAllowed();
                            Boolean allowFactoryReset = restrictionPolicy.isFactoryresetAllowed();
                            Boolean allowUSBFileTransfer = restrictionPolicy.isUSBFileTransferAllowed();
                            Boolean allowMountPhysicalMedia = restrictionPolicy.isMountPhysicalMediaAllowed();
                            Boolean allowOutgoingBeam = restrictionPolicy.isOutgoingBeamAllowed();
                            Boolean allowConfigCellBroadcasts = restrictionPolicy.isConfigCellBroadcastsAllowed();
                            Boolean allowNetworkReset = restrictionPolicy.isNetworkResetAllowed();
                            Boolean allowConfigMobileNetworks = restrictionPolicy.isConfigMobileNetworksAllowed();
                            Boolean allowDataRoaming = restrictionPolicy.isDataRoamingAllowed();
                            Boolean allowOutgoingCalls = restrictionPolicy.isOutgoingCallsAllowed();
                            Boolean allowSMS = restrictionPolicy.isSMSAllowed();
                            Boolean allowConfigTethering = restrictionPolicy.isConfigTetheringAllowed();
                            Boolean allowConfigBluetooth = restrictionPolicy.isConfigBluetoothAllowed();
                            Boolean allowSamsungAccountModifications = restrictionPolicy.isSamsungAccountModificationAllowed();
                            Boolean allowGoogleAccountModifications = restrictionPolicy.isGoogleAccountModificationAllowed();
                            Boolean allowDisablingApplicationVerification = restrictionPolicy.isDisablingApplicationVerificationAllowed();
                            Boolean allowKeyguardWidgetsAll = restrictionPolicy.isKeyguardWidgetsAllAllowed();
                            Boolean allowKeyguardSecureCamera = restrictionPolicy.isKeyguardSecureCameraAllowed();
                            Boolean allowKeyguardSecureNotifications = restrictionPolicy.isKeyguardSecureNotificationsAllowed();
                            Boolean allowKeyguardTrustAgents = restrictionPolicy.isKeyguardTrustAgentsAllowed();
                            Boolean allowKeyguardUnredactedNotifications = restrictionPolicy.isKeyguardUnredactedNotificationsAllowed();
                            Boolean allowKeyguardFingerprint = restrictionPolicy.isKeyguardFingerprintAllowed();
                            Boolean allowKeyguardFace = restrictionPolicy.isKeyguardFaceAllowed();
                            Boolean allowKeyguardIris = restrictionPolicy.isKeyguardIrisAllowed();
                            Boolean allowKeyguardShortcutsAll = restrictionPolicy.isKeyguardShortcutsAllAllowed();
                            Boolean allowShareLocation = restrictionPolicy.isShareLocationAllowed();

                            // A null value means the policy did not set the key; only values that
                            // are set join the list, so an unset key never counts as a
                            // restriction.
                            if (allowMicrophone != null) {
                                allowedMicrophone.add(allowMicrophone);
                            }
                            if (allowScreenCapture != null) {
                                allowedScreenCapture.add(allowScreenCapture);
                            }
                            if (allowVideoRecording != null) {
                                allowedVideoRecording.add(allowVideoRecording);
                            }
                            if (allowAudioRecording != null) {
                                allowedAudioRecording.add(allowAudioRecording);
                            }
                            if (allowGoogleAccountsAutoSync != null) {
                                allowedAutoSyncForGoogleAccounts.add(allowGoogleAccountsAutoSync);
                            }
                            if (allowAppInstallation != null) {
                                allowedAppInstallation.add(allowAppInstallation);
                            }
                            if (allowSafari != null) {
                                allowedBrowser.add(allowSafari);
                            }
                            if (allowCamera != null) {
                                allowedCamera.add(allowCamera);
                            }
                            if (allowSettings != null) {
                                allowedSettings.add(allowSettings);
                            }
                            if (allowYoutube != null) {
                                allowedYoutube.add(allowYoutube);
                            }
                            if (allowAddingUsers != null) {
                                allowedAddUser.add(allowAddingUsers);
                            }
                            if (allowBluetoothModification != null) {
                                allowedBluetoothModification.add(allowBluetoothModification);
                            }
                            if (allowWifiConfig != null) {
                                allowedWifiConfig.add(allowWifiConfig);
                            }
                            if (allowCrossProfileCopyPaste != null) {
                                allowedCrossProfileCopyPaste.add(allowCrossProfileCopyPaste);
                            }
                            if (allowPersonalApps != null) {
                                allowedPersonalApps.add(allowPersonalApps);
                            }
                            if (allowGmail != null) {
                                allowedGmail.add(allowGmail);
                            }
                            if (allowBootIntoSafeMode != null) {
                                allowedBootInSafeMode.add(allowBootIntoSafeMode);
                            }
                            if (allowGPlay != null) {
                                allowedGPlay.add(allowGPlay);
                            }
                            if (allowQuickSettings != null) {
                                allowedQuickSettings.add(allowQuickSettings);
                            }
                            if (allowUnknownSources != null) {
                                allowedUnknownSources.add(allowUnknownSources);
                            }
                            if (allowAccountsModification != null) {
                                allowedAccountsModification.add(allowAccountsModification);
                            }
                            if (allowAdministratorRemoval != null) {
                                allowedAdministratorRemoval.add(allowAdministratorRemoval);
                            }
                            if (allowDisplayShareViaList != null) {
                                allowedDisplayShareViaList.add(allowDisplayShareViaList);
                            }
                            if (allowInstallNonTrustedCAApps != null) {
                                allowedInstallNonTrustedCAApps.add(allowInstallNonTrustedCAApps);
                            }
                            if (allowDevelopersOptions != null) {
                                allowedDeveloperOptions.add(allowDevelopersOptions);
                            }
                            if (allowVoiceCalls != null) {
                                allowedVoiceCalls.add(allowVoiceCalls);
                            }
                            if (allowFactoryReset != null) {
                                allowedFactoryReset.add(allowFactoryReset);
                            }
                            if (allowUSBFileTransfer != null) {
                                allowedUSBFileTransfer.add(allowUSBFileTransfer);
                            }
                            if (allowMountPhysicalMedia != null) {
                                allowedMountPhysicalMedia.add(allowMountPhysicalMedia);
                            }
                            if (allowOutgoingBeam != null) {
                                allowedOutgoingBeam.add(allowOutgoingBeam);
                            }
                            if (allowConfigCellBroadcasts != null) {
                                allowedConfigCellBroadcasts.add(allowConfigCellBroadcasts);
                            }
                            if (allowNetworkReset != null) {
                                allowedNetworkReset.add(allowNetworkReset);
                            }
                            if (allowConfigMobileNetworks != null) {
                                allowedConfigMobileNetworks.add(allowConfigMobileNetworks);
                            }
                            if (allowDataRoaming != null) {
                                allowedDataRoaming.add(allowDataRoaming);
                            }
                            if (allowOutgoingCalls != null) {
                                allowedOutgoingCalls.add(allowOutgoingCalls);
                            }
                            if (allowSMS != null) {
                                allowedSMS.add(allowSMS);
                            }
                            if (allowConfigTethering != null) {
                                allowedConfigTethering.add(allowConfigTethering);
                            }
                            if (allowConfigBluetooth != null) {
                                allowedConfigBluetooth.add(allowConfigBluetooth);
                            }
                            if (allowSamsungAccountModifications != null) {
                                allowedSamsungAccountModifications.add(allowSamsungAccountModifications);
                            }
                            if (allowGoogleAccountModifications != null) {
                                allowedGoogleAccountModifications.add(allowGoogleAccountModifications);
                            }
                            if (allowDisablingApplicationVerification != null) {
                                allowedDisablingApplicationVerification.add(allowDisablingApplicationVerification);
                            }
                            if (allowKeyguardWidgetsAll != null) {
                                allowedKeyguardWidgetsAll.add(allowKeyguardWidgetsAll);
                            }
                            if (allowKeyguardSecureCamera != null) {
                                allowedKeyguardSecureCamera.add(allowKeyguardSecureCamera);
                            }
                            if (allowKeyguardSecureNotifications != null) {
                                allowedKeyguardSecureNotifications.add(allowKeyguardSecureNotifications);
                            }
                            if (allowKeyguardTrustAgents != null) {
                                allowedKeyguardTrustAgents.add(allowKeyguardTrustAgents);
                            }
                            if (allowKeyguardUnredactedNotifications != null) {
                                allowedKeyguardUnredactedNotifications.add(allowKeyguardUnredactedNotifications);
                            }
                            if (allowKeyguardFingerprint != null) {
                                allowedKeyguardFingerprint.add(allowKeyguardFingerprint);
                            }
                            if (allowKeyguardFace != null) {
                                allowedKeyguardFace.add(allowKeyguardFace);
                            }
                            if (allowKeyguardIris != null) {
                                allowedKeyguardIris.add(allowKeyguardIris);
                            }
                            if (allowKeyguardShortcutsAll != null) {
                                allowedKeyguardShortcutsAll.add(allowKeyguardShortcutsAll);
                            }
                            if (allowShareLocation != null) {
                                allowedShareLocation.add(allowShareLocation);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A restriction is allowed unless at least one collected policy disallows it.
     **/
    private Boolean allowAppInstallation() {
        // Example: values [true, true] give true, [true, false] give false, and an empty list
        // gives true.
        return !allowedAppInstallation.contains(Boolean.FALSE);
    }

    @Override
    public InstallationMode getInstallMode() {
        return InstallationMode.SINGLE_INDEPENDENT;
    }

    private Boolean allowBrowser() {
        return !allowedBrowser.contains(Boolean.FALSE);
    }

    /**
     * Read by both apply and undo before the Knox branch, and reused there for the Knox
     * setCameraState call.
     */
    private Boolean allowCamera() {
        return !allowedCamera.contains(Boolean.FALSE);
    }

    private Boolean allowSettings() {
        return !allowedSettings.contains(Boolean.FALSE);
    }

    private Boolean allowYoutube() {
        return !allowedYoutube.contains(Boolean.FALSE);
    }

    /**
     * One merged value drives both the Knox multi-user calls and DISALLOW_ADD_USER.
     */
    private Boolean allowAddUser() {
        return !allowedAddUser.contains(Boolean.FALSE);
    }

    private Boolean allowBluetoothModification() { return !allowedBluetoothModification.contains(Boolean.FALSE); }

    private Boolean allowWifiConfig() { return !allowedWifiConfig.contains(Boolean.FALSE); }

    private Boolean allowCrossProfileCopyPaste() { return !allowedCrossProfileCopyPaste.contains(Boolean.FALSE); }

    private Boolean allowPersonalApps() { return !allowedPersonalApps.contains(Boolean.FALSE); }

    private Boolean allowFactoryReset() { return !allowedFactoryReset.contains(Boolean.FALSE); }

    private Boolean allowUSBFileTransfer() { return !allowedUSBFileTransfer.contains(Boolean.FALSE); }

    private Boolean allowMountPhysicalMedia() { return !allowedMountPhysicalMedia.contains(Boolean.FALSE); }

    private Boolean allowOutgoingBeam() { return !allowedOutgoingBeam.contains(Boolean.FALSE); }

    private Boolean allowConfigCellBroadcasts() { return !allowedConfigCellBroadcasts.contains(Boolean.FALSE); }

    private Boolean allowConfigMobileNetworks() { return !allowedConfigMobileNetworks.contains(Boolean.FALSE); }

    private Boolean allowNetworkReset() { return !allowedNetworkReset.contains(Boolean.FALSE); }

    private Boolean allowDataRoaming() { return !allowedDataRoaming.contains(Boolean.FALSE); }

    private Boolean allowOutgoingCalls() { return !allowedOutgoingCalls.contains(Boolean.FALSE); }

    private Boolean allowSMS() { return !allowedSMS.contains(Boolean.FALSE); }

    private Boolean allowConfigTethering() { return !allowedConfigTethering.contains(Boolean.FALSE); }

    private Boolean allowConfigBluetooth() { return !allowedConfigBluetooth.contains(Boolean.FALSE); }

    private Boolean allowSamsungAccountModifications() { return !allowedSamsungAccountModifications.contains(Boolean.FALSE); }

    private Boolean allowGoogleAccountModifications() { return !allowedGoogleAccountModifications.contains(Boolean.FALSE); }

    private Boolean allowDisablingApplicationVerification() { return !allowedDisablingApplicationVerification.contains(Boolean.FALSE); }

    private Boolean allowKeyguardWidgetsAll() { return !allowedKeyguardWidgetsAll.contains(Boolean.FALSE); }

    private Boolean allowKeyguardSecureCamera() { return !allowedKeyguardSecureCamera.contains(Boolean.FALSE); }

    private Boolean allowKeyguardSecureNotifications() { return !allowedKeyguardSecureNotifications.contains(Boolean.FALSE); }

    private Boolean allowKeyguardTrustAgents() { return !allowedKeyguardTrustAgents.contains(Boolean.FALSE); }

    private Boolean allowKeyguardUnredactedNotifications() { return !allowedKeyguardUnredactedNotifications.contains(Boolean.FALSE); }

    private Boolean allowKeyguardFingerprint() { return !allowedKeyguardFingerprint.contains(Boolean.FALSE); }

    private Boolean allowKeyguardFace() { return !allowedKeyguardFace.contains(Boolean.FALSE); }

    private Boolean allowKeyguardIris() { return !allowedKeyguardIris.contains(Boolean.FALSE); }

    private Boolean allowKeyguardShortcutsAll() { return !allowedKeyguardShortcutsAll.contains(Boolean.FALSE); }

    private Boolean allowGmail() { return !allowedGmail.contains(Boolean.FALSE); }

    private Boolean allowBootInSafeMode() { return !allowedBootInSafeMode.contains(Boolean.FALSE); }

    private Boolean allowGPlay() { return !allowedGPlay.contains(Boolean.FALSE); }

    private Boolean allowQuickSettings() { return !allowedQuickSettings.contains(Boolean.FALSE); }

    private Boolean allowUnknownSources() { return !allowedUnknownSources.contains(Boolean.FALSE); }

    private Boolean allowAccountsModification() { return !allowedAccountsModification.contains(Boolean.FALSE); }

    /**
     * The recording, microphone, auto-sync, admin-removal, share-list, CA-app, settings,
     * voice-call and bluetooth-modification values are read only on the Knox path when the admin
     * is not profile owner; no DevicePolicyManager call uses them.
     */
    private Boolean allowAudioRecording() { return !allowedAudioRecording.contains(Boolean.FALSE); }

    private Boolean allowVideoRecording() { return !allowedVideoRecording.contains(Boolean.FALSE); }

    private Boolean allowScreenCapture() { return !allowedScreenCapture.contains(Boolean.FALSE); }

    private Boolean allowMicrophone() { return !allowedMicrophone.contains(Boolean.FALSE); }

    private Boolean allowAutoSyncForGoogleAccounts() { return !allowedAutoSyncForGoogleAccounts.contains(Boolean.FALSE); }

    private Boolean allowAdministratorRemoval() { return !allowedAdministratorRemoval.contains(Boolean.FALSE); }

    private Boolean allowDisplayShareViaList() { return !allowedDisplayShareViaList.contains(Boolean.FALSE); }

    private Boolean allowInstallNonTrustedCAApps() { return !allowedInstallNonTrustedCAApps.contains(Boolean.FALSE); }

    private Boolean allowDevelopersOptions() { return !allowedDeveloperOptions.contains(Boolean.FALSE); }

    private Boolean allowVoiceCalls() { return !allowedVoiceCalls.contains(Boolean.FALSE); }

    private Boolean allowShareLocation() { return !allowedShareLocation.contains(Boolean.FALSE); }

    /**
     * Hides the package, then blocks its uninstall. setApplicationHidden is outside the inner try,
     * so its exception reaches the caller's try and the uninstall block is skipped, while a
     * failing setUninstallBlocked is only printed.
     */
    private void disableApp(String packageName) {
        policyManager.setApplicationHidden(adminComponent, packageName, true);
        try {
            policyManager.setUninstallBlocked(adminComponent, packageName, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-enables the package as a system app, then unhides it and lifts the uninstall block.
     * enableSystemApp and the unhide are unwrapped, so a failure in either reaches the caller's
     * try and skips the steps after it.
     */
    private void enableApp(String packageName) {
        policyManager.enableSystemApp(adminComponent, packageName);
        policyManager.setApplicationHidden(adminComponent, packageName, false);
        try {
            policyManager.setUninstallBlocked(adminComponent, packageName, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists every installed package, queried with flags 0, that DataUtil.hasLauncher accepts; the
     * whitelist and suspension logic and the static receiver treat this list as the full set of
     * apps that can be blocked.
     */
    public static ArrayList<String> getAppsWithLauncher(Context context) {
        ArrayList<String> systemAppsWithLauncher = new ArrayList<String>();
        List<PackageInfo> appList = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo packageInfo : appList) {
            if (DataUtil.hasLauncher(packageInfo.packageName, context)) {
                systemAppsWithLauncher.add(packageInfo.packageName);
            }
        }
        return systemAppsWithLauncher;
    }

    /**
     * Knox variant of adding app lists. A blacklist is merged with the stored blacklist, added to
     * the Knox blacklist and the prevent-start list, and saved; a whitelist turns every other
     * launcher app into a prevent-start entry. Each branch needs the opposite stored list to be
     * empty, otherwise it reports finishedError and the method moves on to the next branch.
     * Exceptions are printed, not rethrown, so applyPolicy carries on.
     */
    private void applySafeBlackAndWhiteAppsList(Context context, ArrayList<String> blacklistedApps, ArrayList<String> whitelistedApps) {
        AppManager appManager = AppManager.getInstance(context);
        Set<String> cachedBlackListedApps = appManager.getAppConfig().getBlacklistedApps();
        Set<String> cachedWhiteListedApps = appManager.getAppConfig().getWhitelistedApps();
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            ApplicationPolicy appPolicy = edm.getApplicationPolicy();

            if (blacklistedApps != null && !blacklistedApps.isEmpty()) {
                // Only the new packages go into the Knox blacklist, but the prevent-start call
                // gets the merged sorted set. Example: stored {a} and new [b] give blackAppSet {a,
                // b}.
                Set<String> blackAppSet = new TreeSet<>(cachedBlackListedApps);
                blackAppSet.addAll(blacklistedApps);
                ArrayList<String> blackAppList = new ArrayList<>(blackAppSet);
                if (cachedWhiteListedApps == null || cachedWhiteListedApps.isEmpty()) {
                    for(String blackListedAppPackageName : blacklistedApps) {
                        appPolicy.addAppPackageNameToBlackList(blackListedAppPackageName);
                    }

                    appPolicy.addPackagesToPreventStartBlackList(blackAppList);
                    appManager.getAppConfig().saveBlacklistedApps(blackAppSet);
                } else {
                    finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_RESTRICTIONS, "Combining a whitelist and a blacklist is not allowed."));
                }
            }

            if (whitelistedApps != null && !whitelistedApps.isEmpty()) {
                Set<String> whiteAppSet = new TreeSet<>(cachedWhiteListedApps);
                whiteAppSet.addAll(whitelistedApps);

                if (cachedBlackListedApps == null || cachedBlackListedApps.isEmpty()) {
                    for(String whiteListedAppPackageName : whitelistedApps) {
                        appPolicy.addAppPackageNameToWhiteList(whiteListedAppPackageName, true);
                    }
                    // Prevent-start entries for all launcher apps and the package-name lists are
                    // reset first, so the block list is rebuilt from scratch instead of added to.
                    ArrayList<String> appsWithLauncher = getAppsWithLauncher(context);
                    Set<String> blackListApps = new HashSet<>(appsWithLauncher);

                    appPolicy.removePackagesFromPreventStartBlackList(appsWithLauncher);
                    appPolicy.clearAppPackageNameFromList();

                    // Example: launcher apps {a, b, c, this app, com.android.vending} with
                    // whitelist {a} leave {b, c} to block; this app and com.android.vending are
                    // never blocked here.
                    for(String appPackageName : whiteAppSet) {
                        blackListApps.remove(appPackageName);
                    }
                    blackListApps.remove(context.getPackageName());
                    blackListApps.remove("com.android.vending");
                    appPolicy.addPackagesToPreventStartBlackList(new ArrayList<>(blackListApps));

                    appManager.getAppConfig().saveWhitelistedApps(whiteAppSet);
                } else {
                    finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_RESTRICTIONS, "Combining a whitelist and a blacklist is not allowed."));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Suspension variant of adding app lists, used for a profile owner or when the Knox classes
     * are absent. Each branch registers the static package receiver so that new installs follow
     * the stored lists, merges the new list with the stored one, changes suspension, and then
     * makes each package's uninstall block match whether it is now suspended. As in the Knox
     * variant, a branch reports finishedError when the opposite stored list is non-empty, and
     * exceptions are printed.
     */
    private void applyAeBlackAndWhiteAppsList(Context context, ArrayList<String> blacklistedApps, ArrayList<String> whitelistedApps) {
        AppManager appManager = AppManager.getInstance(context);
        Set<String> cachedBlackListedApps = appManager.getAppConfig().getBlacklistedApps();
        Set<String> cachedWhiteListedApps = appManager.getAppConfig().getWhitelistedApps();
        try {
            if (blacklistedApps != null && !blacklistedApps.isEmpty()) {
                if (cachedWhiteListedApps == null || cachedWhiteListedApps.isEmpty()) {
                    registerPackageAddedBroadcastReceiver(context);

                    Set<String> blackAppSet = new TreeSet<>(cachedBlackListedApps);
                    blackAppSet.addAll(blacklistedApps);

                    String[] blackAppArray = blackAppSet.toArray(new String[0]);
                    // Suspends the whole merged set, not only the new entries, so packages
                    // blacklisted earlier stay suspended.
                    policyManager.setPackagesSuspended(adminComponent, blackAppArray, true);
                    for(String packageName : blackAppSet) {
                        try {
                            // The uninstall block mirrors the suspension state as read back, so a
                            // package that did not end up suspended stays removable.
                            // NameNotFoundException for a package that is not installed is
                            // printed, and the loop goes on.
                            policyManager.setUninstallBlocked(adminComponent, packageName, policyManager.isPackageSuspended(adminComponent, packageName));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    appManager.getAppConfig().saveBlacklistedApps(blackAppSet);
                } else {
                    finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_RESTRICTIONS, "Combining a whitelist and a blacklist is not allowed."));
                }
            }

            if (whitelistedApps != null && !whitelistedApps.isEmpty()) {
                if (cachedBlackListedApps == null || cachedBlackListedApps.isEmpty()) {
                    registerPackageAddedBroadcastReceiver(context);

                    Set<String> whiteAppSet = new TreeSet<>(cachedWhiteListedApps);
                    whiteAppSet.addAll(whitelistedApps);

                    ArrayList<String> appsWithLauncher = getAppsWithLauncher(context);
                    String[] appsWithLauncherArray = appsWithLauncher.toArray(new String[0]);

                    // Example: launcher apps {a, b, c} and whitelist {a} give blackAppArray {b,
                    // c}.
                    String[] blackAppArray = appsWithLauncher.stream()
                            .filter(e -> !whiteAppSet.contains(e))
                            .toArray(String[]::new);

                    // Unsuspending every launcher app first frees packages that were blocked under
                    // an older, shorter whitelist; the second call then suspends only what is
                    // still outside the whitelist.
                    policyManager.setPackagesSuspended(adminComponent, appsWithLauncherArray, false);
                    policyManager.setPackagesSuspended(adminComponent, blackAppArray, true);

                    for (String packageName : whiteAppSet) {
                        try {
                            // Whitelisted packages that DataUtil.isSystemApp reports as system
                            // apps are also passed to enableSystemApp; errors are printed per
                            // package, so one failure does not stop the loop.
                            if (DataUtil.isSystemApp(context, packageName)) {
                                policyManager.enableSystemApp(adminComponent, packageName);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            policyManager.setUninstallBlocked(adminComponent, packageName, policyManager.isPackageSuspended(adminComponent, packageName));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    appManager.getAppConfig().saveWhitelistedApps(whiteAppSet);
                } else {
                    finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_RESTRICTIONS, "Combining a whitelist and a blacklist is not allowed."));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Knox variant of undoing app lists. The blacklist branch runs only when this policy's
     * blacklist is non-null, the stored blacklist is non-empty and this policy has no whitelist;
     * the whitelist branch mirrors that. Stored sets shrink by this policy's entries and are saved
     * back.
     */
    private void removeSafeBlackAndWhiteAppsList(Context context, ArrayList<String> blacklistedApps, ArrayList<String> whitelistedApps) {
        AppManager appManager = AppManager.getInstance(context);
        Set<String> cachedBlackListedApps = appManager.getAppConfig().getBlacklistedApps();
        Set<String> cachedWhiteListedApps = appManager.getAppConfig().getWhitelistedApps();
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            ApplicationPolicy appPolicy = edm.getApplicationPolicy();

            if (blacklistedApps != null && !cachedBlackListedApps.isEmpty() && whitelistedApps == null) {
                Set<String> blackAppSet = new TreeSet<>(cachedBlackListedApps);
                for(String blackListedAppPackageName : blacklistedApps) {
                    // Removes this policy's packages from the Knox blacklist and from the
                    // prevent-start list; packages listed by other policies stay in the saved
                    // remainder. Example: stored {a, b} and this policy [b] save {a}.
                    appPolicy.removeAppPackageNameFromBlackList(blackListedAppPackageName);
                    blackAppSet.remove(blackListedAppPackageName);
                }
                appPolicy.removePackagesFromPreventStartBlackList(blacklistedApps);

                appManager.getAppConfig().saveBlacklistedApps(blackAppSet);
            }

            if (whitelistedApps != null && !cachedWhiteListedApps.isEmpty() && blacklistedApps == null) {
                for(String whiteListedAppPackageName : whitelistedApps) {
                    appPolicy.removeAppPackageNameFromWhiteList(whiteListedAppPackageName);
                }
                Set<String> whiteAppSet = new TreeSet<>(cachedWhiteListedApps);
                whiteAppSet.removeAll(whitelistedApps);
                ArrayList<String> appsWithLauncher = getAppsWithLauncher(context);
                Set<String> blackAppSet = new HashSet<>(appsWithLauncher);

                appManager.getAppConfig().saveWhitelistedApps(whiteAppSet);
                // An empty remainder lifts the prevent-start entries of every launcher app and
                // clears the package lists. Otherwise the remainder plus this app stays startable
                // and every other launcher app is added to prevent-start. Example: remainder {a}
                // with launcher apps {a, b, this app} adds {b}.
                if (whiteAppSet.isEmpty()) {
                    appPolicy.removePackagesFromPreventStartBlackList(appsWithLauncher);
                    appPolicy.clearAppPackageNameFromList();
                } else {
                    whiteAppSet.add(context.getPackageName());
                    for(String appPackageName : whiteAppSet) {
                        blackAppSet.remove(appPackageName);
                    }
                    appPolicy.addPackagesToPreventStartBlackList(new ArrayList<>(blackAppSet));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Suspension variant of undoing app lists, with the same run conditions as the Knox variant.
     * It computes the launcher apps once, unsuspends all of them, suspends what the remaining
     * stored list still requires, syncs uninstall blocks with the result and saves the remainder.
     * When a remainder is empty, the package receiver is unregistered.
     */
    private void removeAeBlackAndWhiteAppsList(Context context, ArrayList<String> blacklistedApps, ArrayList<String> whitelistedApps) {
        AppManager appManager = AppManager.getInstance(context);
        Set<String> cachedBlackListedApps = appManager.getAppConfig().getBlacklistedApps();
        Set<String> cachedWhiteListedApps = appManager.getAppConfig().getWhitelistedApps();
        try {
            ArrayList<String> appsWithLauncher = getAppsWithLauncher(context);
            String[] appsWithLauncherArray = appsWithLauncher.toArray(new String[0]);

            if (blacklistedApps != null && !cachedBlackListedApps.isEmpty() && whitelistedApps == null) {
                Set<String> blackAppSet = new TreeSet<>(cachedBlackListedApps);
                for(String appPackageName : blacklistedApps) {
                    blackAppSet.remove(appPackageName);
                }
                String[] blackAppArray = blackAppSet.toArray(new String[0]);

                // Example: stored blacklist {a, b} and this policy [b] leave {a}; every launcher
                // app is unsuspended, then only a is suspended again.
                policyManager.setPackagesSuspended(adminComponent, appsWithLauncherArray, false);
                policyManager.setPackagesSuspended(adminComponent, blackAppArray, true);

                // Every launcher app gets its uninstall block synced here, so the ones just
                // unsuspended become removable again.
                for(String packageName : appsWithLauncher) {
                    try {
                        policyManager.setUninstallBlocked(adminComponent, packageName, policyManager.isPackageSuspended(adminComponent, packageName));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                appManager.getAppConfig().saveBlacklistedApps(blackAppSet);

                if (blackAppSet.isEmpty()) {
                    unregisterPackageAddedBroadcastReceiver(context);
                }
            }

            if (whitelistedApps != null && !cachedWhiteListedApps.isEmpty() && blacklistedApps == null) {
                Set<String> whiteAppSet = new TreeSet<>(cachedWhiteListedApps);
                for(String appPackageName : whitelistedApps) {
                    whiteAppSet.remove(appPackageName);
                }

                // Example: stored whitelist {a, b}, this policy [b] and launcher apps {a, b, c}
                // leave remainder {a} and suspend {b, c}.
                String[] blackAppArray = appsWithLauncher.stream()
                        .filter(e -> !whiteAppSet.contains(e))
                        .toArray(String[]::new);

                // An empty remainder means no whitelist is left, so all launcher apps stay
                // unsuspended and new installs need no handling.
                if (whiteAppSet.isEmpty()) {
                    policyManager.setPackagesSuspended(adminComponent, appsWithLauncherArray, false);
                    unregisterPackageAddedBroadcastReceiver(context);
                } else {
                    policyManager.setPackagesSuspended(adminComponent, appsWithLauncherArray, false);
                    policyManager.setPackagesSuspended(adminComponent, blackAppArray, true);
                }

                // Only packages still on the whitelist get their uninstall block synced in this
                // branch.
                for(String packageName : whiteAppSet) {
                    try {
                        policyManager.setUninstallBlocked(adminComponent, packageName, policyManager.isPackageSuspended(adminComponent, packageName));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                appManager.getAppConfig().saveWhitelistedApps(whiteAppSet);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static receiver shared by all instances and registered on the application context. It reads
     * the stored lists on every broadcast, so it follows whatever the app-list helpers last saved;
     * a stored whitelist takes precedence over a stored blacklist.
     */
    public static BroadcastReceiver packageAddedBroadcastReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String newlyAddedPackageName = null;
                    // Package broadcasts carry a package: URI, so the scheme-specific part is the
                    // package name; example package:com.x gives com.x. With no data, the name
                    // stays null.
                    Uri uri = intent.getData();
                    if (uri != null) {
                        newlyAddedPackageName = uri.getSchemeSpecificPart();
                    }

                    // Being static, it cannot use the instance fields, so it builds its own policy
                    // manager and admin component.
                    DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName adminComponent = new ComponentName(context, BrariFenDeviceAdminReceiver.class);

                    AppManager appManager = AppManager.getInstance(context);
                    Set<String> whitelistedApps = appManager.getAppConfig().getWhitelistedApps();
                    Set<String> blacklistedApps = appManager.getAppConfig().getBlacklistedApps();

                    if (!whitelistedApps.isEmpty()) {
                        for(String packageName : whitelistedApps) {
                            // a whitelisted package needs no suspension update
                            if (newlyAddedPackageName != null && newlyAddedPackageName.equals(packageName)) {
                                return;
                            }
                        }
                        // Any other new package, or a null name, triggers a full recompute: all
                        // launcher apps are unsuspended, then everything outside the whitelist is
                        // suspended again, which catches the new app if it has a launcher.
                        ArrayList<String> appsWithLauncher = getAppsWithLauncher(context);
                        String[] appsWithLauncherArray = appsWithLauncher.toArray(new String[0]);

                        String[] blackAppArray = appsWithLauncher.stream()
                                .filter(e -> !whitelistedApps.contains(e))
                                .toArray(String[]::new);

                        policyManager.setPackagesSuspended(adminComponent, appsWithLauncherArray, false);
                        policyManager.setPackagesSuspended(adminComponent, blackAppArray, true);
                    } else if (!blacklistedApps.isEmpty()){
                        String blacklistedPackageName = null;

                        boolean isBlackListedApp = false;
                        for(String packageName : blacklistedApps) {
                            if (newlyAddedPackageName != null && newlyAddedPackageName.equals(packageName)) {
                                isBlackListedApp = true;
                                blacklistedPackageName = packageName;
                                break;
                            }
                        }

                        // Only a new package that is on the stored blacklist leads to
                        // re-suspending the whole blacklist and syncing uninstall blocks; other
                        // packages are left alone.
                        if (isBlackListedApp) {
                            blacklistedApps.add(blacklistedPackageName);
                            String[] blackAppArray = blacklistedApps.toArray(new String[0]);
                            policyManager.setPackagesSuspended(adminComponent, blackAppArray, true);


                            for(String packageName : blacklistedApps) {
                                try {
                                    policyManager.setUninstallBlocked(adminComponent, packageName, policyManager.isPackageSuspended(adminComponent, packageName));
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            };

    /**
     * Listens for PACKAGE_ADDED and PACKAGE_INSTALL. The package data scheme is needed because
     * these intents carry a package: URI, and a filter with no scheme matches only intents without
     * data. Registration goes through the application context so it is not tied to the caller's
     * lifetime; errors are printed.
     */
    public static void registerPackageAddedBroadcastReceiver(Context context) {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
            intentFilter.addDataScheme("package");
            context.getApplicationContext().registerReceiver(packageAddedBroadcastReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which the
     * catch prints.
     */
    private void unregisterPackageAddedBroadcastReceiver(Context context) {
        try {
            if (packageAddedBroadcastReceiver != null) {
                context.getApplicationContext().unregisterReceiver(packageAddedBroadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears one bit in the disabled keyguard features and keeps the rest: current 0x21 with flag
     * 0x20 gives ~0x20 & 0x21 = 0x01.
     */
    private void removeKeyguardDisableRestriction(DevicePolicyManager policyManager, ComponentName adminComponent, int flag) {
        policyManager.setKeyguardDisabledFeatures(adminComponent, ~flag & policyManager.getKeyguardDisabledFeatures(adminComponent));
    }

    /**
     * Sets one bit and keeps the rest: current 0x01 with flag 0x04 gives 0x05.
     */
    private void addKeyguardDisableRestriction(DevicePolicyManager policyManager, ComponentName adminComponent, int flag) {
        policyManager.setKeyguardDisabledFeatures(adminComponent, flag | policyManager.getKeyguardDisabledFeatures(adminComponent));
    }

    /**
     * Each entry does its own read and write of the features mask, so HashMap iteration order does
     * not change the final mask; allowed entries clear their bit and the others set it.
     */
    private void applyKeyguardRestrictionsMap(Map<Integer, Boolean> flagsMap, DevicePolicyManager policyManager, ComponentName adminComponent) {
        for (Map.Entry<Integer, Boolean> entry : flagsMap.entrySet()) {
            int flag = entry.getKey();
            boolean allowed = entry.getValue();

            if (allowed) {
                removeKeyguardDisableRestriction(policyManager, adminComponent, flag);
            } else {
                addKeyguardDisableRestriction(policyManager, adminComponent, flag);
            }
        }
    }

    /**
     * Writes the URL lists into the managed restrictions of com.android.chrome.
     * setApplicationRestrictions replaces the whole bundle, so only the two keys read back are
     * kept, and getBoolean and getInt give false and 0 when those keys are absent. A list that is
     * null or empty is not written, so it drops any earlier value under that key. Example: allow
     * list [x.test] with no block list yields ForceGoogleSafeSearch, SafeSitesFilterBehavior and
     * URLAllowlist only.
     */
    private void applyUrlRestrictions(ArrayList<String> blackListedUrls, ArrayList<String> whiteListedUrls) {
        Bundle restrictionsBundle = policyManager.getApplicationRestrictions(adminComponent, "com.android.chrome");
        try {
            boolean forceGoogleSafeSearch = restrictionsBundle.getBoolean("ForceGoogleSafeSearch");
            int safeSitesFilterBehavior = restrictionsBundle.getInt("SafeSitesFilterBehavior");

            Bundle settings = new Bundle();
            settings.putBoolean("ForceGoogleSafeSearch", forceGoogleSafeSearch);
            settings.putInt("SafeSitesFilterBehavior", safeSitesFilterBehavior);

            if (blackListedUrls != null && !blackListedUrls.isEmpty()) {
                settings.putStringArray("URLBlocklist", blackListedUrls.toArray(new String[0]));
            }
            if (whiteListedUrls != null && !whiteListedUrls.isEmpty()) {
                settings.putStringArray("URLAllowlist", whiteListedUrls.toArray(new String[0]));
            }
            policyManager.setApplicationRestrictions(adminComponent, "com.android.chrome", settings);
        } catch (Exception e) {
            Logger.e(this, "Exception applyUrlRestrictions: " + e.getMessage());
        }
    }

    /**
     * Runs only when this policy had at least one URL list; && binds tighter than ||, so the test
     * reads as block list non-empty or allow list non-empty. It keeps the two carried keys and
     * writes both lists empty; exceptions are only logged.
     */
    private void clearUrlRestrictions(ArrayList<String> blackListedUrls, ArrayList<String> whiteListedUrls) {
        try {
            if (blackListedUrls != null && !blackListedUrls.isEmpty() || whiteListedUrls != null && !whiteListedUrls.isEmpty()) {
                Bundle restrictionsBundle = policyManager.getApplicationRestrictions(adminComponent, "com.android.chrome");
                boolean forceGoogleSafeSearch = restrictionsBundle.getBoolean("ForceGoogleSafeSearch");
                int safeSitesFilterBehavior = restrictionsBundle.getInt("SafeSitesFilterBehavior");

                Bundle settings = new Bundle();
                settings.putBoolean("ForceGoogleSafeSearch", forceGoogleSafeSearch);
                settings.putInt("SafeSitesFilterBehavior", safeSitesFilterBehavior);
                settings.putStringArray("URLBlocklist", new String[0]);
                settings.putStringArray("URLAllowlist", new String[0]);
                policyManager.setApplicationRestrictions(adminComponent, "com.android.chrome", settings);
            }
        } catch (Exception e) {
            Logger.e(this, "Exception removeFromUrlRestrictions: " + e.getMessage());
        }
    }
}
