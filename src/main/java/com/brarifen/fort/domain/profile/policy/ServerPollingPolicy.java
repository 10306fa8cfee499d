/*
 * Applies and reverts one device-management payload whose settings come from the inherited
 * property map. The payload covers the server polling interval, Samsung Knox OTA, lock-screen and
 * SafeSearch settings, and, when the agent is device or profile owner, the lock-task packages,
 * system update policy, lock-screen info, Chrome restrictions and a persistent preferred activity.
 * applyPolicy reads each setting through the private getters, writes shared values into the
 * AppManager app config, and reports through finishedSuccess or finishedError.
 * undoPolicyAndRevertDeviceToDefaults reverses most of these settings, and subtracts this
 * payload's entries from the stored task-lock whitelist that applyPolicy merged into. Tools
 * recognises this payload type from either a raw map or a Policy.
 */
package com.brarifen.fort.domain.profile.policy;

import android.app.admin.DevicePolicyManager;
import android.app.admin.FreezePeriod;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.time.MonthDay;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Policy which defines how often should device contact server directly to poll for new commands.
 */

public class ServerPollingPolicy extends AbstractPolicy {

    /**
     * Payload type string that both Tools checks compare case-insensitively.
     */
    public static final String TYPE_SERVER_POLL_POLICY = "com.brarifen.agent";

    /**
     * Shared instance with no properties: the Boolean getters return false and the value getters
     * return null.
     */
    public static final ServerPollingPolicy EMPTY = new ServerPollingPolicy(new HashMap<String, Object>());

    public ServerPollingPolicy(Map<String, Object> map) {
        super(map);
    }

    /**
     * Runs the revert steps in a fixed order. A RuntimeException from any step, such as a failed
     * OTA re-enable, jumps to the outer catch, so the later steps are skipped and the failure is
     * only logged.
     */
    @Override
    public void undoPolicyAndRevertDeviceToDefaults(Context context) {
        Logger.d(this, "undoPolicyAndRevertDeviceToDefaults()");

        try {
            AppManager appManager = AppManager.getInstance(context);
            // -1 is the value this method writes back, so the reschedule runs only when the stored
            // interval actually changes.
            if (appManager.getAppConfig().getServerPoolingIntervalInMinutes() != -1) {
                if (!appManager.getAppConfig().setServerPoolingIntervalInMinutes(-1)) {
                    Logger.w(this, "Failed to save application setting for server polling");
                }

                // Rescheduling still happens even if the save above failed; it then uses whatever
                // interval the config holds.
                appManager.schedulePeriodicServerPooling();
            }

            if (DataUtil.isSamsungSafePresent()) {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
                // OTA is re-enabled only when the config records that a policy disabled it. After
                // a successful re-enable, the other server-polling policies are applied again
                // through ConfigProfileManager.
                if (!appManager.getAppConfig().getOtaOsUpgradeEnabled()) {
                    RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
                    boolean isSuccess = false;
                    try {
                        isSuccess = restrictionPolicy.allowOTAUpgrade(true);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }

                    if (isSuccess == true) {
                        appManager.getAppConfig().setOtaOsUpgradeEnabled(true);
                        ConfigProfileManager profileManager = ConfigProfileManager.getInstance(context);
                        profileManager.applyAllServerPoolingPolicies();
                    } else {
                        // Thrown inside the outer try, so the lock-screen, SafeSearch and
                        // owner-level reverts below do not run.
                        throw new RuntimeException("Could not set allowOTAUpgrade.");
                    }
                }
                // An empty string replaces the label that applyPolicy placed on the Knox
                // lock-screen overlay.
                if (getDeviceLabelAsContactInfoEnabled()) {
                    try {
                        edm.getLockscreenOverlay().changeLockScreenString("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The Knox route is used only when the agent is neither device nor profile owner;
                // owners are handled through DevicePolicyManager further down. The false and 0
                // values undo the true and 1 that applyPolicy sets.
                if (getSafeSearchEnabled() && !(DataUtil.isDeviceOwner(context))
                        && !(DataUtil.isProfileOwner(context))) {
                    ApplicationPolicy appPolicy = edm.getApplicationPolicy();
                    ComponentName admin = new ComponentName(context, BrariFenDeviceAdminReceiver.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ForceGoogleSafeSearch", false);
                    bundle.putInt("SafeSitesFilterBehavior", 0);
                    try {
                        appPolicy.setApplicationRestrictions(admin, "com.android.chrome", bundle);
                        appPolicy.setEnableApplication("com.google.android.googlequicksearchbox");
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)) {
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName admin = new ComponentName(context, BrariFenDeviceAdminReceiver.class);

                try {
                    // The stored whitelist is the union that applyPolicy saved, so this payload's
                    // list (plus the agent package) is subtracted from it.
                    Set<String> whiteList = appManager.getAppConfig().getTaskLockWhitelist();
                    // getLockList includes "com.brarifen.fort", so removeAll drops the agent too.
                    // The next lines add the agent's own package back.
                    whiteList.removeAll(getLockList());
                    // A TreeSet keeps the saved entries sorted and free of duplicates.
                    Set<String> finalWhitelist = new TreeSet<>(whiteList);
                    finalWhitelist.add(context.getPackageName());
                    // Saved before the kiosk identifiers are added, so those identifiers never
                    // enter the stored whitelist and are only merged into the set handed to the
                    // device policy manager.
                    appManager.getAppConfig().saveTaskLockWhitelist(finalWhitelist);

                    finalWhitelist.addAll(appManager.getAppConfig().getKioskIdentifiers());

                    // setLockTaskPackages replaces the whole allowed list, so it must contain
                    // every package that should stay allowed.
                    dpm.setLockTaskPackages(admin, finalWhitelist.toArray(new String[]{}));
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // A null policy clears any system update policy this payload installed;
                        // the call exists from API 23.
                        dpm.setSystemUpdatePolicy(admin, null);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                // Only a device owner can set lock-screen info (API 24+). This call sits outside
                // any inner try, so a SecurityException here skips the remaining steps.
                if (!(DataUtil.isProfileOwner(context)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getDeviceLabelAsContactInfoEnabled()) {
                    dpm.setDeviceOwnerLockScreenInfo(admin, null);
                }

                if (getSafeSearchEnabled()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ForceGoogleSafeSearch", false);
                    bundle.putInt("SafeSitesFilterBehavior", 0);
                    try {
                        dpm.setApplicationRestrictions(admin, "com.android.chrome", bundle);
                        dpm.setApplicationHidden(admin, "com.google.android.googlequicksearchbox", false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // PreferredActivity holds a package name, the same one applyPolicy used as the
                // preferred package.
                if (getPreferredActivity() != null) {
                    dpm.clearPackagePersistentPreferredActivities(admin, getPreferredActivity());
                }
            }

            return;
        } catch (Exception e) {
            // Undo never reports failure to the caller; it only logs.
            Logger.e(this, "Failed to remove ServerPollingPolicy policy. Cause:" + e.getMessage(), e);
            // this is not fatal error, so we ignore it
        }

    }

    /**
     * Applies each setting in order and reports success only when all of them finish. Any
     * RuntimeException goes to finishedError, but the steps that already ran stay in effect.
     */
    @Override
    public void applyPolicy(Context context) {
        Logger.d(this, "applyPolicy()");

        try {
            AppManager appManager = AppManager.getInstance(context);

            // The interval is given in hours and stored in minutes (×60).
            Integer interval = getInterval();
            if (interval != null) {
                // A negative value fails the whole policy. Zero passes and stores 0 minutes.
                if (interval < 0) {
                    throw new RuntimeException("Polling interval is invalid.");
                }

                int CurrentValue = appManager.getAppConfig().getServerPoolingIntervalInMinutes();
                // For example, with 30 minutes stored and a 1-hour policy, 30 < 60, so the shorter
                // existing interval is kept. With 120 stored, or a stored -1 or 0, the value
                // becomes 60.
                if (CurrentValue > 0 && CurrentValue < 60 * interval) {
                    // Only the interval is skipped. The Samsung and device-owner settings below
                    // are still applied.
                    Logger.d(this, "Current value is smaller then one in the policy, skipping. CurrentValue:" + CurrentValue + "; Interval:" + 60 * interval);
                } else {
                    if (!appManager.getAppConfig().setServerPoolingIntervalInMinutes(interval * 60)) {
                        throw new RuntimeException("Could not save server pooling interval to config store. Cause: API call failed");
                    }
                    appManager.schedulePeriodicServerPooling();
                }
            }

            if (DataUtil.isSamsungSafePresent()) {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
                // getSafeOtaUpgradeEnabled returns false when the key is absent, so a payload
                // without OtaOsUpgradeEnabled disables OTA. Only an explicit null value skips this
                // step.
                Boolean allowOtaUpgrades = getSafeOtaUpgradeEnabled();
                if (allowOtaUpgrades != null && allowOtaUpgrades == false) {
                    RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
                    boolean isSuccess = false;
                    try {
                        isSuccess = restrictionPolicy.allowOTAUpgrade(false);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }

                    if (isSuccess == true) {
                        // Recording the disabled state lets undo know it has to re-enable OTA.
                        appManager.getAppConfig().setOtaOsUpgradeEnabled(false);
                    } else {
                        throw new RuntimeException("Could not set allowOTAUpgrade.");
                    }
                }

                if (getDeviceLabelAsContactInfoEnabled()) {
                    String text = getDeviceLabelAsContactInfo();
                    try {
                        // The text is null if DeviceLabelAsContactInfo is missing. Overlay errors
                        // are only printed and do not fail the policy.
                        edm.getLockscreenOverlay().changeLockScreenString(text);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // SafeSearch on Samsung devices where the agent is neither device owner nor profile owner
                if (getSafeSearchEnabled() && !(DataUtil.isDeviceOwner(context))
                        && !(DataUtil.isProfileOwner(context))) {
                    ApplicationPolicy appPolicy = edm.getApplicationPolicy();
                    ComponentName admin = new ComponentName(context, BrariFenDeviceAdminReceiver.class);
                    // ForceGoogleSafeSearch true with SafeSitesFilterBehavior 1 turns on
                    // SafeSearch and safe-sites filtering in Chrome through its managed
                    // restrictions.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ForceGoogleSafeSearch", true);
                    bundle.putInt("SafeSitesFilterBehavior", 1);
                    try {
                        appPolicy.setApplicationRestrictions(admin, "com.android.chrome", bundle);
                        // Undo re-enables this app through setEnableApplication.
                        appPolicy.setDisableApplication("com.google.android.googlequicksearchbox");
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }

                }
            }

            if (DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)) {
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

                ComponentName admin = new ComponentName(context, BrariFenDeviceAdminReceiver.class);
                try {
                    Set<String> whiteList = appManager.getAppConfig().getTaskLockWhitelist();

                    ArrayList<String> lockList = getLockList();
                    lockList.addAll(whiteList);
                    // For example, policy list ["a"] and stored {"b"} give a saved set of {"a",
                    // "b", "com.brarifen.fort"}.
                    Set<String> finalWhitelist = new TreeSet<>(lockList);
                    appManager.getAppConfig().saveTaskLockWhitelist(finalWhitelist);

                    Set<String> kioskIdentifiers = appManager.getAppConfig().getKioskIdentifiers();
                    lockList.addAll(kioskIdentifiers);
                    // Kiosk identifiers go only into the set passed to setLockTaskPackages, not
                    // into the saved whitelist.
                    finalWhitelist.addAll(kioskIdentifiers);

                    dpm.setLockTaskPackages(admin, finalWhitelist.toArray(new String[]{}));

                } catch (SecurityException e) {
                    e.printStackTrace();
                }


                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // getSysUpdatePolicy may return null, which clears any existing system
                        // update policy.
                        dpm.setSystemUpdatePolicy(admin, getSysUpdatePolicy());
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                if (!(DataUtil.isProfileOwner(context)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getDeviceLabelAsContactInfoEnabled()) {
                    String text = getDeviceLabelAsContactInfo();
                    dpm.setDeviceOwnerLockScreenInfo(admin, text);
                }

                if (getSafeSearchEnabled()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ForceGoogleSafeSearch", true);
                    bundle.putInt("SafeSitesFilterBehavior", 1);
                    try {
                        dpm.setApplicationRestrictions(admin, "com.android.chrome", bundle);
                        // The Google search app is hidden here and unhidden by undo.
                        dpm.setApplicationHidden(admin, "com.google.android.googlequicksearchbox", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Both the target package (PreferredActivity) and a filter kind are required. An
                // unrecognised IntentFilter value leaves the filter with only the VIEW action and
                // DEFAULT category, and the probe intent with no data or type.
                if (getPreferredActivity() != null && getIntentFilter() != null) {
                    String filterType = getIntentFilter();
                    String activity = getPreferredActivity();
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
                    // CATEGORY_DEFAULT is needed because the lookup below uses MATCH_DEFAULT_ONLY,
                    // and the persistent preference should match the same kind of implicit intent.
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    if (filterType.equals("imageFilter")) {
                        filter.addDataType("image/*");
                        urlIntent.setType("image/*");
                    } else if (filterType.equals("webFilter")) {
                        filter.addDataScheme("http");
                        filter.addDataScheme("https");
                        // The sample http URL only serves to make browsers match during the
                        // lookup; it is never opened.
                        urlIntent.setData(Uri.parse("http://example.com"));

                    } else if (filterType.equals("videoFilter")) {
                        filter.addDataType("video/*");
                        urlIntent.setType("video/*");
                    } else if (filterType.equals("pdfFilter")) {
                        filter.addDataType("application/pdf");
                        urlIntent.setType("application/pdf");
                    } else if (filterType.equals("txtFilter")) {
                        filter.addDataType("text/plain");
                        urlIntent.setType("text/plain");
                    }
                    // This lookup runs outside the inner try. If the package has no matching
                    // activity, the NoSuchElementException reaches the outer catch and the whole
                    // policy reports an error.
                    String hasActivity = hasActivityForIntentFilterInPackage(context, activity, urlIntent);
                    try {
                        // The component is built from the package name and the activity class name
                        // found in that package.
                        dpm.addPersistentPreferredActivity(admin, filter, new ComponentName(activity, hasActivity));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }


            }

            // Reached only when no step threw; the caught exception's message becomes the general
            // error below.
            finishedSuccess(getIdentifier());
            return;
        } catch (Exception e) {
            Logger.e(this, "Adding ServerPolling policy failed. Cause: " + e.getMessage(), e);
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_GENERAL, e.getMessage()));
        }
    }

    /**
     * Resolves the intent and returns the class name of the first resolved activity whose package
     * equals packageName, or throws NoSuchElementException. The result is an activity class name,
     * not a yes/no answer.
     */
    private String hasActivityForIntentFilterInPackage(Context context, String packageName, Intent action) {

        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, which are the
        // ones implicit VIEW intents reach.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(action,
                PackageManager.MATCH_DEFAULT_ONLY);

        if (activities != null && !activities.isEmpty()) {
            for (ResolveInfo info : activities) {
                if (info.activityInfo != null) {
                    if (info.activityInfo.packageName.equals(packageName)) {
                        return info.activityInfo.name;
                    }
                }

            }
        }

        throw new NoSuchElementException("No activities in the specified package can handle this intent.");
    }

    @Override
    public Policy.InstallationMode getInstallMode() {
        Logger.d(this, "getInstallMode()");

        return Policy.InstallationMode.MULTIPLE_PARALLEL;
    }

    private void validatePolicy() {
        if (getInterval() == null) {
            throw new RuntimeException("PoolingIntervalHours is missing");
        }
    }

    private Integer getInterval() {
        // PoolingIntervalHours must be stored as an Integer; any other type makes the cast throw
        // inside applyPolicy.
        return (Integer) propertyMap.get("PoolingIntervalHours");
    }

    /**
     * Returns a copy of TaskLockWhitelist with the agent package always appended, so callers can
     * change the list without touching propertyMap. With no whitelist property, the result is just
     * the agent package.
     */
    private ArrayList<String> getLockList() {
        ArrayList<String> response;
        if (propertyMap.get("TaskLockWhitelist") != null) {
            response = new ArrayList<>((ArrayList<String>) propertyMap.get("TaskLockWhitelist"));
        } else {
            response = new ArrayList<>();
        }
        if (response != null) {
            response.add("com.brarifen.fort");
        }
        return response;
    }

    private Boolean getSafeOtaUpgradeEnabled() {
        // A missing key yields false, which applyPolicy treats as a request to disable OTA.
        if (propertyMap.containsKey("OtaOsUpgradeEnabled")) {
            return (Boolean) propertyMap.get("OtaOsUpgradeEnabled");
        } else {
            return false;
        }

    }

    private Boolean getDeviceLabelAsContactInfoEnabled() {
        // A key present with a null value returns null, and unboxing it at the call sites throws,
        // which the apply and undo catch blocks handle.
        if (propertyMap.containsKey("DeviceLabelAsContactInfoEnabled")) {
            return (Boolean) propertyMap.get("DeviceLabelAsContactInfoEnabled");
        } else {
            return false;
        }

    }

    private String getDeviceLabelAsContactInfo() {
        return (String) propertyMap.get("DeviceLabelAsContactInfo");
    }

    /**
     * Maps RemoteSoftwareUpdates to an automatic, postpone or windowed install policy, and
     * attaches any parsed freeze periods. A missing or unknown value returns null.
     */
    private SystemUpdatePolicy getSysUpdatePolicy() {
        SystemUpdatePolicy policy;
        ArrayList<FreezePeriod> periods = new ArrayList<>();

        // Freeze periods are parsed before the mode is checked, so they are ignored when no policy
        // is built.
        ArrayList<ArrayList<Integer>> timePeriods = (ArrayList<ArrayList<Integer>>) propertyMap.get("FreezePeriods");
        if (timePeriods != null) {
            periods = getFreezePeriods(timePeriods);
        }

        if (propertyMap.get("RemoteSoftwareUpdates") == null) {
            return null;
        } else if ("automatic".equals(propertyMap.get("RemoteSoftwareUpdates"))) {
            policy = SystemUpdatePolicy.createAutomaticInstallPolicy();
            if (!periods.isEmpty()) {
                policy.setFreezePeriods(periods);
            }
            return policy;
        } else if ("postpone".equals(propertyMap.get("RemoteSoftwareUpdates"))) {
            policy = SystemUpdatePolicy.createPostponeInstallPolicy();
            if (!periods.isEmpty()) {
                policy.setFreezePeriods(periods);
            }
            return policy;
        } else if ("window".equals(propertyMap.get("RemoteSoftwareUpdates"))) {
            // Window bounds are minutes since midnight, as SystemUpdatePolicy expects; for
            // example, 120 and 240 give a 02:00–04:00 window. A missing value fails when the
            // Integer is unboxed.
            policy = SystemUpdatePolicy.createWindowedInstallPolicy(
                    (Integer) propertyMap.get("UpdatesWindowStartTime"),
                    (Integer) propertyMap.get("UpdatesWindowEndTime"));
            if (!periods.isEmpty()) {
                policy.setFreezePeriods(periods);
            }
            return policy;
        } else {
            return null;
        }

    }

    /**
     * Returns an ArrayList of FreezePeriod Objects
     * from an ArrayList of [startMonth, startDay, endMonth, endDay] entries
     */
    private ArrayList<FreezePeriod> getFreezePeriods(ArrayList<ArrayList<Integer>> periods) {
        // Parsing stops at the first bad entry and keeps what came before it. For example,
        // [[12,20,1,5],[13,1,1,2]] yields one period, because month 13 makes MonthDay.of throw.
        ArrayList<FreezePeriod> freezePeriods = new ArrayList<>();
        try {
            for (ArrayList<Integer> timePeriod : periods) {
                freezePeriods.add(new FreezePeriod(MonthDay.of(timePeriod.get(0), timePeriod.get(1)), MonthDay.of(timePeriod.get(2), timePeriod.get(3))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return freezePeriods;
    }

    private Boolean getSafeSearchEnabled() {
        // A missing key yields false, so SafeSearch changes happen only when the key is present
        // and true.
        if (propertyMap.containsKey("SafeSearchEnabled")) {
            return (Boolean) propertyMap.get("SafeSearchEnabled");
        } else {
            return false;
        }

    }

    /**
     * Despite its name, this value is used as a package name: it is the package searched for a
     * matching activity and the package of the preferred component.
     */
    private String getPreferredActivity() {
        return (String) propertyMap.get("PreferredActivity");
    }

    private String getIntentFilter() {
        return (String) propertyMap.get("IntentFilter");
    }

    private String getPreferredPackage() {
        return (String) propertyMap.get("PreferredPackage");
    }


    /**
     * Type checks that let callers pick out server-polling payloads before building a policy.
     */
    public static class Tools {

        public static boolean isServerPollingPolicyMap(Map<String, Object> payloadContent) {
            String payloadType = AbstractPolicy.getPayloadType(payloadContent);
            // A missing payload type gives false instead of throwing.
            return payloadType != null && payloadType.equalsIgnoreCase(TYPE_SERVER_POLL_POLICY);
        }

        public static boolean isServerPollingPolicyMap(Policy policyMap) {
            String policyType = policyMap.getType();
            // Same check as the map overload, for an already built Policy.
            return policyType != null && policyType.equalsIgnoreCase(TYPE_SERVER_POLL_POLICY);
        }
    }
}
