/*
 * Turns the restriction settings of every Knox configuration profile into one set of Knox
 * container restrictions and applies that set to the device. The settings cover camera,
 * microphone, recording, screen capture, Google account auto-sync, settings changes, share list,
 * untrusted-CA app installs and moving files between container and owner. applyPolicy and
 * undoPolicyAndRevertDeviceToDefaults both store the context, call parseRestrictionProfiles, and
 * then read each merged value through the matching allow* helper. The merge is
 * most-restrictive-wins: one explicit false in any matching policy disables that feature. The
 * per-feature lists are scratch state that each parse clears and refills, so a merge result is
 * only valid right after a parse.
 */
package com.brarifen.fort.domain.profile.knox;

import android.content.Context;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.profile.Profile;
import com.brarifen.fort.domain.profile.policy.AbstractPolicy;
import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.container.RCPPolicy;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KnoxRestrictionsPolicy extends AbstractPolicy {

    /**
     * Payload type string used in two places: parseRestrictionProfiles uses it to pick restriction
     * policies out of profiles, and Tools uses it to recognise payload maps.
     */
    private static final String TYPE_KNOX_RESTRICTIONS_POLICY = "com.apple.applicationaccess";

    /**
     * With an empty property map, every is*Allowed getter returns null, so this instance adds no
     * value to any merge.
     */
    public static final KnoxRestrictionsPolicy EMPTY = new KnoxRestrictionsPolicy(new HashMap<String, Object>());
    /**
     * Set by applyPolicy or undo before parsing, because parseRestrictionProfiles gets the
     * ConfigProfileManager through this context.
     */
    private Context _context;
    /**
     * Each list holds only the explicit values found for one feature across the matching policies;
     * a policy without the key adds nothing. The feature stays allowed unless some entry is false.
     */
    private List<Boolean> allowedCamera = new ArrayList<>();
    private List<Boolean> allowedMicrophone = new ArrayList<>();
    private List<Boolean> allowedAudioRecording = new ArrayList<>();
    private List<Boolean> allowedVideoRecording = new ArrayList<>();
    private List<Boolean> allowedScreenCapture = new ArrayList<>();
    private List<Boolean> allowedAutoSyncForGoogleAccounts = new ArrayList<>();
    private List<Boolean> allowedMoveFilesToOwner = new ArrayList<>();
    private List<Boolean> allowedMoveFilesToContainer = new ArrayList<>();
    private List<Boolean> allowedSettings = new ArrayList<>();
    private List<Boolean> allowedDisplayShareViaList = new ArrayList<>();
    private List<Boolean> allowedInstallNonTrustedCAApps = new ArrayList<>();


    public KnoxRestrictionsPolicy(Map<String, Object> propertyMap) {
        super(propertyMap);
    }

    @Override
    public void applyPolicy(Context context) {
        // Without an active container nothing is parsed or changed; the caller is told through
        // finishedError in the Knox error domain.
        if (!DataUtil.isKnoxContainerActive(context)) {
            Logger.e(this, "Adding KnoxRestrictionPolicies failed. Cause: Knox not present on device");
            finishedError(getIdentifier(), CommandError
                    .createGeneralError(CommandError.DOMAIN_KNOX,
                            "Knox workspace not present on device"));
            return;
        }
        // Must be assigned before parseRestrictionProfiles, which reads profiles through this
        // context.
        _context = context;
        // Passing true keeps any policy with this policy's identifier in the merge, so its own
        // values count.
        this.parseRestrictionProfiles(true);
        // Example: three Knox profiles set allowCamera to true, false and nothing, so
        // allowedCamera is [true, false]. The list contains false, so allowCamera is false and the
        // camera is disabled below.
        boolean allowCamera = this.allowCamera();
        boolean allowMicrophone = this.allowMicrophone();
        boolean allowScreenCapture = this.allowScreenCapture();
        boolean allowVideoRecording = this.allowVideoRecording();
        boolean allowAudioRecording = this.allowAudioRecording();
        boolean allowAutoSyncForGoogleAccounts = this.allowAutoSyncForGoogleAccounts();
        boolean allowMoveFilesToContainer = this.allowMoveFilesToContainer();
        boolean allowMoveFilesToOwner = this.allowMoveFilesToOwner();
        boolean allowSettings = this.allowSettings();
        boolean allowInstallNonTrustedCAApps = this.allowInstallNonTrustedCAApps();
        boolean allowDisplayShareViaList = this.allowDisplayShareViaLIst();
        // Any Throwable from the Knox calls is reported as a restrictions-domain error. Settings
        // sent before the failing call are not rolled back.
        try {
            AppManager appManager = AppManager.getInstance(context);
            AppConfig appConfig = appManager.getAppConfig();
            // The container is chosen by the id stored in the app configuration, so that id must
            // already be set.
            KnoxContainerManager containerManager = EnterpriseKnoxManager.getInstance(context)
                    .getKnoxContainerManager(appConfig.getKnoxContainerId());
            CertificatePolicy certPolicy = containerManager.getCertificatePolicy();
            RestrictionPolicy restrictionPolicy = containerManager.getRestrictionPolicy();
            RCPPolicy rcpPolicy = containerManager.getRCPPolicy();
            if (allowAutoSyncForGoogleAccounts) {
                restrictionPolicy.allowGoogleAccountsAutoSync(true);
            } else {
                restrictionPolicy.allowGoogleAccountsAutoSync(false);
            }

            if (allowAudioRecording) {
                restrictionPolicy.allowAudioRecord(true);
            } else {
                restrictionPolicy.allowAudioRecord(false);
            }

            if (allowVideoRecording) {
                restrictionPolicy.allowVideoRecord(true);
            } else {
                restrictionPolicy.allowVideoRecord(false);
            }

            if (allowMicrophone) {
                restrictionPolicy.setMicrophoneState(true);
            } else {
                restrictionPolicy.setMicrophoneState(false);
            }

            if (allowScreenCapture) {
                restrictionPolicy.setScreenCapture(true);
            } else {
                restrictionPolicy.setScreenCapture(false);
            }

            if (allowCamera) {
                restrictionPolicy.setCameraState(true);
            } else {
                restrictionPolicy.setCameraState(false);
            }

            if (allowSettings){
                restrictionPolicy.allowSettingsChanges(true);
            }else{
                restrictionPolicy.allowSettingsChanges(false);
            }

            // The flag is inverted here: allowing untrusted-CA installs means turning the install
            // block off.
            if (allowInstallNonTrustedCAApps){
                certPolicy.setNonTrustedAppInstallBlock(false);
            }else{
                certPolicy.setNonTrustedAppInstallBlock(true);
            }

            if (allowDisplayShareViaList){
                restrictionPolicy.allowShareList(true);
            }else{
                restrictionPolicy.allowShareList(false);
            }

            // The two file-move settings are sent only when a container configuration exists;
            // otherwise they keep whatever state the container already has.
            if (DataUtil.isKnoxContainerConfigurationPresent()) {
                if (allowMoveFilesToContainer) {
                    rcpPolicy.allowMoveFilesToContainer(true);
                } else {
                    rcpPolicy.allowMoveFilesToContainer(false);
                }
                if (allowMoveFilesToOwner) {
                    rcpPolicy.allowMoveFilesToOwner(true);
                } else {
                    rcpPolicy.allowMoveFilesToOwner(false);
                }
            }

            // Success is reported only after every Knox call above has returned without throwing.
            finishedSuccess(getIdentifier());

        } catch (Throwable ex) {
            Logger.e(this, "Adding KnoxRestrictionsPolicy failed. Cause: " + ex.getMessage(), ex);
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_RESTRICTIONS,
                    ex.getMessage()));
        }
    }

    /**
     * Recomputes the merged restrictions without this policy, so restrictions from other Knox
     * profiles stay in force. Example: if only this policy disabled screen capture,
     * allowedScreenCapture is empty after the parse, allowScreenCapture returns true, and capture
     * is enabled again.
     */
    @Override
    public void undoPolicyAndRevertDeviceToDefaults(Context context) {
        if (!DataUtil.isKnoxPresent()) {
            Logger.e(this, "Undoing KnoxRestrictionPolicies failed. Cause: Knox not present on device");
            finishedError(getIdentifier(), CommandError
                    .createGeneralError(CommandError.DOMAIN_KNOX,
                            "Knox workspace not present on device"));
            return;
        }
        _context = context;
        // Passing false skips every policy whose identifier equals this one, so the removed policy
        // no longer votes.
        this.parseRestrictionProfiles(false);
        boolean allowCamera = this.allowCamera();
        boolean allowMicrophone = this.allowMicrophone();
        boolean allowScreenCapture = this.allowScreenCapture();
        boolean allowVideoRecording = this.allowVideoRecording();
        boolean allowAudioRecording = this.allowAudioRecording();
        boolean allowAutoSyncForGoogleAccounts = this.allowAutoSyncForGoogleAccounts();
        boolean allowMoveFilesToContainer = this.allowMoveFilesToContainer();
        boolean allowMoveFilesToOwner = this.allowMoveFilesToOwner();
        boolean allowSettings = this.allowSettings();
        boolean allowInstallNonTrustedCAApps = this.allowInstallNonTrustedCAApps();
        boolean allowDisplayShareViaList = this.allowDisplayShareViaLIst();
        try {
            AppManager appManager = AppManager.getInstance(context);
            AppConfig appConfig = appManager.getAppConfig();
            KnoxContainerManager containerManager = EnterpriseKnoxManager.getInstance(context)
                    .getKnoxContainerManager(appConfig.getKnoxContainerId());
            CertificatePolicy certPolicy = containerManager.getCertificatePolicy();
            RestrictionPolicy restrictionPolicy = containerManager.getRestrictionPolicy();
            RCPPolicy rcpPolicy = containerManager.getRCPPolicy();
            if (allowAutoSyncForGoogleAccounts) {
                restrictionPolicy.allowGoogleAccountsAutoSync(true);
            } else {
                restrictionPolicy.allowGoogleAccountsAutoSync(false);
            }

            if (allowAudioRecording) {
                restrictionPolicy.allowAudioRecord(true);
            } else {
                restrictionPolicy.allowAudioRecord(false);
            }

            if (allowVideoRecording) {
                restrictionPolicy.allowVideoRecord(true);
            } else {
                restrictionPolicy.allowVideoRecord(false);
            }

            if (allowMicrophone) {
                restrictionPolicy.setMicrophoneState(true);
            } else {
                restrictionPolicy.setMicrophoneState(false);
            }

            if (allowScreenCapture) {
                restrictionPolicy.setScreenCapture(true);
            } else {
                restrictionPolicy.setScreenCapture(false);
            }

            if (allowCamera) {
                restrictionPolicy.setCameraState(true);
            } else {
                restrictionPolicy.setCameraState(false);
            }

            if (allowSettings){
                restrictionPolicy.allowSettingsChanges(true);
            }else{
                restrictionPolicy.allowSettingsChanges(false);
            }

            if (allowInstallNonTrustedCAApps){
                certPolicy.setNonTrustedAppInstallBlock(false);
            }else{
                certPolicy.setNonTrustedAppInstallBlock(true);
            }

            if (allowDisplayShareViaList){
                restrictionPolicy.allowShareList(true);
            }else{
                restrictionPolicy.allowShareList(false);
            }

            if (DataUtil.isKnoxContainerConfigurationPresent()) {
                if (allowMoveFilesToContainer) {
                    rcpPolicy.allowMoveFilesToContainer(true);
                } else {
                    rcpPolicy.allowMoveFilesToContainer(false);
                }
                if (allowMoveFilesToOwner) {
                    rcpPolicy.allowMoveFilesToOwner(true);
                } else {
                    rcpPolicy.allowMoveFilesToOwner(false);
                }
            }

            finishedSuccess(getIdentifier());

        } catch (Throwable ex) {
            Logger.e(this, "Adding KnoxRestrictionsPolicy failed. Cause: " + ex.getMessage(), ex);
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_RESTRICTIONS,
                    ex.getMessage()));
        }
    }

    @Override
    public Policy.InstallationMode getInstallMode() {
        // Reports SINGLE_INDEPENDENT as this policy's installation mode.
        return Policy.InstallationMode.SINGLE_INDEPENDENT;
    }

    /**
     * Helper method to parse through config profiles and determine
     * which profiles contain restrictions policies that we should consider.
     *
     * @param applying true for applying, false for deleting
     */
    private void parseRestrictionProfiles(boolean applying) {
        // Reads every stored configuration profile; only Knox profiles with a non-null policy list
        // take part.
        ConfigProfileManager profileManager
                = ConfigProfileManager.getInstance(_context);

        // Clearing first keeps results from an earlier parse out of this one; without it, an old
        // false would keep a feature disabled after its policy was removed.
        allowedCamera.clear();
        allowedMicrophone.clear();
        allowedAudioRecording.clear();
        allowedVideoRecording.clear();
        allowedScreenCapture.clear();
        allowedAutoSyncForGoogleAccounts.clear();
        allowedMoveFilesToOwner.clear();
        allowedMoveFilesToContainer.clear();
        allowedSettings.clear();
        allowedDisplayShareViaList.clear();
        allowedInstallNonTrustedCAApps.clear();

        for (Profile configProfile : profileManager.getAllConfigProfiles()) {
            if (!configProfile.isKnoxProfile()) {
                continue;
            }
            if (configProfile.getAllPolicies() == null) continue;
            //Check each policy of a particular profile for a restriction policy
            for (Policy policy : configProfile.getAllPolicies()) {

                // Only undo skips this policy's own identifier; during apply it is counted like
                // any other.
                if (policy.getIdentifier().equals(this.getIdentifier())
                        && !applying) continue;

                // Policies are filtered by type before the cast, so the cast relies on every
                // policy of this type being a KnoxRestrictionsPolicy.
                if (!policy.getType().equals
                        (TYPE_KNOX_RESTRICTIONS_POLICY)) continue;
                KnoxRestrictionsPolicy restrictionPolicy
                        = (KnoxRestrictionsPolicy) policy;

                // The private getters are called on the other instance, so each value comes from
                // that policy's own property map.
                Boolean cameraAllowed = restrictionPolicy.isCameraAllowed();
                Boolean micAllowed = restrictionPolicy.isMicrophoneAllowed();
                Boolean screenCaptureAllowed = restrictionPolicy.isScreenCaptureAllowed();
                Boolean videoRecordingAllowed = restrictionPolicy.isVideoRecordingAllowed();
                Boolean audioRecordingAllowed = restrictionPolicy.isAudioRecordingAllowed();
                Boolean autoSyncGoogleAccountsAllowed =
                        restrictionPolicy.isAutoSyncGoogleAccountsAllowed();
                Boolean moveFilesToContainerAllowed = restrictionPolicy.isMoveFilesToContainerAllowed();
                Boolean moveFilesToOwnerAllowed = restrictionPolicy.isMoveFilesToOwnerAllowed();
                Boolean settingsAllowed = restrictionPolicy.isSettingsAllowed();
                Boolean displayShareViaListAllowed = restrictionPolicy.isDisplayShareViaListAllowed();
                Boolean installNonTrustedCAAppsAllowed = restrictionPolicy.isInstallNonTrustedCAAppsAllowed();

                //Now we take each restriction prop and add to list to be checked on later
                if (micAllowed != null)
                    allowedMicrophone.add(micAllowed);

                // A null value means the key is absent from that payload, so that policy casts no
                // vote for the feature.
                if (screenCaptureAllowed != null)
                    allowedScreenCapture.add(screenCaptureAllowed);

                if (videoRecordingAllowed != null)
                    allowedVideoRecording.add(videoRecordingAllowed);

                if (audioRecordingAllowed != null)
                    allowedAudioRecording.add(audioRecordingAllowed);

                if (cameraAllowed != null)
                    allowedCamera.add(cameraAllowed);

                if (autoSyncGoogleAccountsAllowed != null)
                    allowedAutoSyncForGoogleAccounts.add(autoSyncGoogleAccountsAllowed);

                if (moveFilesToContainerAllowed != null)
                    allowedMoveFilesToContainer.add(moveFilesToContainerAllowed);

                if (moveFilesToOwnerAllowed != null)
                    allowedMoveFilesToOwner.add(moveFilesToOwnerAllowed);

                if (settingsAllowed != null)
                    allowedSettings.add(settingsAllowed);

                if (displayShareViaListAllowed != null)
                    allowedDisplayShareViaList.add(displayShareViaListAllowed);

                if (installNonTrustedCAAppsAllowed != null)
                    allowedInstallNonTrustedCAApps.add(installNonTrustedCAAppsAllowed);

            }
        }
    }

    /**
     * Each getter returns null when its key is missing and throws ClassCastException if the stored
     * value is not a Boolean.
     */
    private Boolean isCameraAllowed() {
        return (Boolean) propertyMap
                .get("allowCamera");
    }

    private Boolean isMicrophoneAllowed() {
        return (Boolean) propertyMap
                .get("allowMicrophone");
    }

    private Boolean isAudioRecordingAllowed() {
        return (Boolean) propertyMap
                .get("allowAudioRecording");
    }

    private Boolean isVideoRecordingAllowed() {
        return (Boolean) propertyMap
                .get("allowVideoRecording");
    }

    private Boolean isScreenCaptureAllowed() {
        return (Boolean) propertyMap
                .get("allowScreenCapture");
    }

    private Boolean isAutoSyncGoogleAccountsAllowed() {
        // The map key word order differs from the method name: allowGoogleAccountsAutoSync.
        return (Boolean) propertyMap.get("allowGoogleAccountsAutoSync");
    }

    private Boolean isMoveFilesToContainerAllowed(){
        return (Boolean) propertyMap.get("allowMoveFilesToContainer");
    }

    private Boolean isMoveFilesToOwnerAllowed(){
        return (Boolean) propertyMap.get("allowMoveFilesToOwner");
    }

    private Boolean isInstallNonTrustedCAAppsAllowed(){
        return (Boolean) propertyMap.get("allowInstallNonTrustedCAApps");
    }

    private Boolean isDisplayShareViaListAllowed(){
        return (Boolean) propertyMap.get("allowDisplayShareViaList");
    }

    private Boolean isSettingsAllowed() {
        return (Boolean) propertyMap.get("allowSettings");
    }

    /**
     * Every allow* helper follows the same rule: an empty list gives true and any false entry
     * gives false, e.g. [true, true] gives true and [true, false] gives false.
     */
    private Boolean allowAudioRecording() {
        return !allowedAudioRecording.contains(false);
    }

    private Boolean allowVideoRecording() {
        return !allowedVideoRecording.contains(false);
    }

    private Boolean allowScreenCapture() {
        return !allowedScreenCapture.contains(false);
    }

    private Boolean allowMicrophone() {
        return !allowedMicrophone.contains(false);
    }

    private Boolean allowAutoSyncForGoogleAccounts() {
        return !allowedAutoSyncForGoogleAccounts.contains(false);
    }

    private Boolean allowMoveFilesToContainer(){
        return !allowedMoveFilesToContainer.contains(false);
    }

    private Boolean allowMoveFilesToOwner(){
        return !allowedMoveFilesToOwner.contains(false);
    }

    private Boolean allowCamera() {
        return !allowedCamera.contains(false);
    }

    private Boolean allowSettings() {
        return !allowedSettings.contains(false);
    }

    private Boolean allowDisplayShareViaLIst() {
        return !allowedDisplayShareViaList.contains(false);
    }

    private Boolean allowInstallNonTrustedCAApps() {
        return !allowedInstallNonTrustedCAApps.contains(false);
    }


    /**
     * Lets callers recognise a restrictions payload map before constructing this class. The type
     * match ignores case, and a null type gives false.
     */
    public static class Tools {
        public static boolean isKnoxRestrictionsPolicyMap(Map<String, Object> payloadMap) {
            String type = AbstractPolicy.getPayloadType(payloadMap);
            return type != null
                    && type.equalsIgnoreCase(TYPE_KNOX_RESTRICTIONS_POLICY);
        }

    }

}
