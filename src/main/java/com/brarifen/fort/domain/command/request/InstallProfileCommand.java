package com.brarifen.fort.domain.command.request;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.command.result.InstallProfileResult;
import com.brarifen.fort.domain.helpers.PolicyLifecycleListener;
import com.brarifen.fort.domain.profile.ConfigProfile;
import com.brarifen.fort.domain.profile.Profile;
import com.brarifen.fort.domain.profile.policy.CertificatePolicy;
import com.brarifen.fort.domain.profile.policy.CertificatePolicyType;
import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.domain.xml.Key;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.AccessRights;
import com.brarifen.fort.util.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Installs the configuration profile sent as the "Payload" data (a profile plist): it is stored
 * through ConfigProfileManager, replacing an installed profile with the same identifier, and its
 * policies are applied. Errors the policies report while they are applied go into the result's
 * error chain and make it ERROR, and the profile is then uninstalled with its policies undone; errors
 * reported later (after network calls) are only logged.
 */
public class InstallProfileCommand extends Command {

    /** Only one profile is installed at a time. */
    private static final AtomicBoolean _isInstalling = new AtomicBoolean(false);

    /**
     * @param context not needed: doExecute gets the context to work with (TestUtil passes null)
     */
    public InstallProfileCommand(String id, String deviceId, Map<String, Object> commandParamsMap, Context context) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        final InstallProfileResult result = new InstallProfileResult(id, Status.ERROR, deviceId);
        if (!AccessRights.checkAccessRight(context, Key.AccessRights.ALLOW_INSTALLATION_AND_REMOVAL_OF_CONFIGURATION_PROFILES)) {
            return notAuthorised(result);
        }
        if (!_isInstalling.compareAndSet(false, true)) {
            result.addErrorInChain(CommandError.ONLY_ONE_PROFILE_ALLOWED);
            return result;
        }

        try {
            ConfigProfile profile = parseProfile();
            if (profile == ConfigProfile.EMPTY) {
                result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL, "The profile is missing or malformed"));
                return result;
            }

            String identifier = profile.getIdentifier();
            ConfigProfileManager profileManager = ConfigProfileManager.getInstance(context);
            Profile replaced = profileManager.getConfigProfile(identifier);
            if (profileManager.getProfileIds().contains(identifier)) {
                Logger.i(this, "Replacing installed profile " + identifier);
                profileManager.uninstallProfile(identifier, true);
            }
            profileManager.saveProfile(ConfigProfile.Converters.toXmlForStorage(profile), identifier);

            // Policies that wait for a certificate (Wi-Fi EAP-TLS, VPN, Exchange, renewal) hear from the
            // profile's certificate payloads; each one checks whether the certificate is meant for it.
            for (Policy source : profile.getAllPolicies()) {
                for (Policy listener : profile.getAllPolicies()) {
                    if (source instanceof CertificatePolicyType && listener instanceof CertificatePolicy.OnCertificateReadyListener) {
                        ((CertificatePolicyType) source).addCertificateReadyListener((CertificatePolicy.OnCertificateReadyListener) listener);
                    }
                }
            }

            final AtomicBoolean isApplying = new AtomicBoolean(true);
            for (Policy policy : profile.getAllPolicies()) {
                policy.setOnPolicyLifecycleListener(new PolicyLifecycleListener() {
                    @Override
                    public void finishedSuccess(String policyName) {
                        Logger.d(InstallProfileCommand.this, "Policy applied: " + policyName);
                    }

                    @Override
                    public void finishedError(String policyName, CommandError error) {
                        Logger.e(InstallProfileCommand.this, "Policy failed: " + policyName + ", " + error.getLocalDescription());
                        if (isApplying.get()) {
                            result.addErrorInChain(error);
                        }
                    }
                });
                try {
                    policy.applyPolicy(context);
                } catch (Exception e) {
                    Logger.e(this, "Failed to apply policy " + policy.getIdentifier() + ". Cause: " + e.getMessage(), e);
                    result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL,
                            "Failed to apply policy " + policy.getIdentifier() + ". Cause: " + e.getMessage()));
                }
            }
            isApplying.set(false);
            if (result.hasErrors()) {
                // A refused profile is not kept: what it applied is undone, and the installed
                // profile that it was to replace is put back.
                profileManager.uninstallProfile(identifier, true);
                if (replaced instanceof ConfigProfile) {
                    profileManager.saveProfile(ConfigProfile.Converters.toXmlForStorage((ConfigProfile) replaced), identifier);
                    profileManager.applyAllPolicies(replaced);
                }
            }

            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("profile-list-refresh"));
            result.setStatus(result.hasErrors() ? Status.ERROR : Status.ACKNOWLEDGED);
        } catch (Exception e) {
            Logger.e(this, "Failed to install profile. Cause: " + e.getMessage(), e);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL, "Failed to install profile. Cause: " + e.getMessage()));
        } finally {
            _isInstalling.set(false);
        }
        return result;
    }

    /**
     * The Payload arrives as plist data (byte[]); a string is taken as the plist itself.
     * ConfigProfile.EMPTY when it is missing or not a valid profile.
     */
    private ConfigProfile parseProfile() {
        Object payload = getCommandParamsMap().get(Key.PAYLOAD);
        String profileXml = null;
        if (payload instanceof byte[]) {
            profileXml = new String((byte[]) payload, StandardCharsets.UTF_8);
        } else if (payload instanceof String) {
            profileXml = (String) payload;
        }
        if (profileXml == null || !profileXml.contains("<?xml version")) {
            return ConfigProfile.EMPTY;
        }
        return ConfigProfile.Converters.fromXml(profileXml);
    }
}
