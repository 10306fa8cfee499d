package com.brarifen.fort.service.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.helpers.PolicyLifecycleListener;
import com.brarifen.fort.domain.profile.AbstractProfile;
import com.brarifen.fort.domain.profile.ConfigProfile;
import com.brarifen.fort.domain.profile.InitialDeviceProfile;
import com.brarifen.fort.domain.profile.Profile;
import com.brarifen.fort.domain.profile.policy.PasswordPolicy;
import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.domain.profile.policy.ServerPollingPolicy;
import com.brarifen.fort.domain.xml.XmlParser;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Store of the installed configuration profiles: the plist XML of each profile is kept in its own
 * SharedPreferences file, keyed by the profile identifier. The enrollment profile comes back as an
 * InitialDeviceProfile, every other one as a ConfigProfile.
 */
public class ConfigProfileManager {

    public static final String CONFIG_PROFILES_PREFERENCES = "brariFenConfigProfiles";

    private static ConfigProfileManager _instance;

    private final Context _context;
    /** Profiles whose policies are being reverted right now; guards against re-entry. */
    private final Set<String> _profilesBeingUninstalled = new HashSet<>();

    private ConfigProfileManager(Context context) {
        _context = context;
    }

    /**
     * The application context of the first call is kept.
     */
    public static synchronized ConfigProfileManager getInstance(Context context) {
        if (_instance == null) {
            Context appContext = context.getApplicationContext();
            _instance = new ConfigProfileManager(appContext != null ? appContext : context);
        }
        return _instance;
    }

    /**
     * Stores a profile as plist XML under its identifier, replacing one with the same identifier.
     */
    public void saveProfile(String profileXml, String identifier) {
        if (identifier == null || profileXml == null) {
            Logger.e(this, "Profile not saved, identifier or content missing");
            return;
        }
        if (!getProfilePrefs().edit().putString(identifier, profileXml).commit()) {
            Logger.e(this, "Could not save profile " + identifier);
        }
    }

    /**
     * A copy: callers may uninstall profiles while iterating it.
     */
    public Set<String> getProfileIds() {
        return new HashSet<>(getProfilePrefs().getAll().keySet());
    }

    /**
     * Profile.EMPTY when no valid profile is stored under the identifier.
     */
    public Profile getConfigProfile(String identifier) {
        String profileXml = getProfilePrefs().getString(identifier, null);
        if (profileXml == null || profileXml.isEmpty()) {
            return Profile.EMPTY;
        }

        try {
            Map<String, Object> profileMap = XmlParser.parsePlistXml(profileXml);
            if (!AbstractProfile.Tools.isValidProfileMap(profileMap)) {
                Logger.w(this, "Stored profile is not valid: " + identifier);
                return Profile.EMPTY;
            }
            if (InitialDeviceProfile.Tools.isValidInitialProfilePropertyMap(profileMap)) {
                return InitialDeviceProfile.Converters.fromMap(profileMap);
            }
            return ConfigProfile.Converters.fromMap(profileMap);
        } catch (Exception e) {
            Logger.e(this, "Could not read stored profile " + identifier + ". Cause: " + e.getMessage(), e);
            return Profile.EMPTY;
        }
    }

    public List<Profile> getAllConfigProfiles() {
        List<Profile> profiles = new ArrayList<>();
        for (String identifier : getProfileIds()) {
            Profile profile = getConfigProfile(identifier);
            if (profile != Profile.EMPTY) {
                profiles.add(profile);
            }
        }
        return profiles;
    }

    /**
     * Applies every policy of the enrollment profile, or of a profile put back; a failing policy
     * is logged and does not stop the others.
     */
    public void applyAllPolicies(Profile profile) {
        for (Policy policy : profile.getAllPolicies()) {
            applyPolicy(policy);
        }
    }

    /**
     * Re-applies the server polling policy of every installed profile.
     */
    public void applyAllServerPoolingPolicies() {
        for (Profile profile : getAllConfigProfiles()) {
            for (Policy policy : profile.getAllPolicies()) {
                if (policy instanceof ServerPollingPolicy) {
                    applyPolicy(policy);
                }
            }
        }
    }

    /**
     * Removes a profile. With revertPolicies its policies are undone on the device first (while
     * the profile is still listed, so policies that merge across profiles can leave it out);
     * without, it is only dropped from the store.
     */
    public void uninstallProfile(String identifier, boolean revertPolicies) {
        synchronized (_profilesBeingUninstalled) {
            if (!_profilesBeingUninstalled.add(identifier)) {
                return;
            }
        }
        try {
            if (revertPolicies) {
                Profile profile = getConfigProfile(identifier);
                Logger.i(this, "Uninstalling policies of profile " + identifier);
                profile.uninstallAllPolicies(_context);
            }
            getProfilePrefs().edit().remove(identifier).commit();
            Logger.i(this, "Profile removed: " + identifier);
        } finally {
            synchronized (_profilesBeingUninstalled) {
                _profilesBeingUninstalled.remove(identifier);
            }
        }
    }

    /**
     * The profiles whose policies are being undone right now; they stay stored until that ends.
     */
    public Set<String> getProfilesBeingUninstalled() {
        synchronized (_profilesBeingUninstalled) {
            return new HashSet<>(_profilesBeingUninstalled);
        }
    }

    public void uninstallAllProfiles(boolean revertPolicies) {
        for (String identifier : getProfileIds()) {
            try {
                uninstallProfile(identifier, revertPolicies);
            } catch (Exception e) {
                Logger.e(this, "Failed to uninstall profile " + identifier + ". Cause: " + e.getMessage(), e);
            }
        }
    }

    /**
     * True when an installed profile carries a password policy for the device.
     */
    public boolean isPasscodePolicySetOnDevice() {
        for (Profile profile : getAllConfigProfiles()) {
            for (Policy policy : profile.getAllPolicies()) {
                if (policy instanceof PasswordPolicy) {
                    return true;
                }
            }
        }
        return false;
    }

    private void applyPolicy(final Policy policy) {
        if (policy == null || policy == Policy.EMPTY) {
            return;
        }
        policy.setOnPolicyLifecycleListener(new PolicyLifecycleListener() {
            @Override
            public void finishedSuccess(String policyName) {
                Logger.d(ConfigProfileManager.this, "Policy applied: " + policyName);
            }

            @Override
            public void finishedError(String policyName, CommandError error) {
                Logger.e(ConfigProfileManager.this, "Policy failed: " + policyName + ", " + error.convertToKeyMap());
            }
        });
        try {
            policy.applyPolicy(_context);
        } catch (Exception e) {
            Logger.e(this, "Failed to apply policy " + policy.getIdentifier() + ". Cause: " + e.getMessage(), e);
        }
    }

    /**
     * Follows the configuration store: device-protected storage once DataUtil reports this file
     * migrated.
     */
    private SharedPreferences getProfilePrefs() {
        Context storageContext = _context;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N
                && DataUtil.getMigrationPrefsState(_context, CONFIG_PROFILES_PREFERENCES)) {
            storageContext = _context.createDeviceProtectedStorageContext();
        }
        return storageContext.getSharedPreferences(CONFIG_PROFILES_PREFERENCES, Context.MODE_PRIVATE);
    }
}
