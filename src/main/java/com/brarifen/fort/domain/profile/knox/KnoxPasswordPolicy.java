/*
 * Applies password rules from a property map to the password policy of a Samsung Knox container,
 * and can later reset them. applyPolicy checks that Knox is active, then picks the container: the
 * configured container id when a container configuration is present, otherwise container 1. It
 * then runs the apply steps, each of which reads the current setting and only writes a stricter or
 * previously unset value. Finally it forces a password change if the active password no longer
 * meets the rules, and reports the outcome through finishedSuccess or finishedError.
 * undoPolicyAndRevertDeviceToDefaults resolves the container the same way and runs the reset
 * steps. Tools checks whether a map or policy carries this payload type.
 */
package com.brarifen.fort.domain.profile.knox;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.format.DateUtils;

import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.profile.policy.AbstractPolicy;
import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;

import java.util.HashMap;
import java.util.Map;

/**
 * Every private apply and reset helper reads the four instance fields below, so the fields must be
 * filled by applyPolicy or undoPolicyAndRevertDeviceToDefaults before any helper is called.
 */
public class KnoxPasswordPolicy extends AbstractPolicy {
    /**
     * Both Tools checks compare against this payload type ignoring case.
     */
    public static final String TYPE_PASSWORD_POLICY = "com.apple.mobiledevice.passwordpolicy";

    public static final KnoxPasswordPolicy EMPTY = new KnoxPasswordPolicy(new HashMap<>());

    /**
     * These handles and the admin component are null until one of the two entry methods resolves a
     * container; each call replaces them.
     */
    private PasswordPolicy passwordPolicy;
    private BasePasswordPolicy basePasswordPolicy;
    private Context _context;
    private ComponentName _adminComponent;

    public KnoxPasswordPolicy(Map<String, Object> parameterMap) {
        super(parameterMap);
    }

    @Override
    public void applyPolicy(Context context) {
        Logger.d(this, "Applying KNOX passcode policy");
        // Without an active Knox container the policy ends with ERROR_KNOX_NOT_PRESENT and no
        // setting is read or written.
        if (!DataUtil.isKnoxContainerActive(context)) {
            Logger.i(this, "Samsung KNOX not present, cannot apply ExchangePolicy");
            finishedError(getIdentifier(), CommandError.ERROR_KNOX_NOT_PRESENT);
            return;
        }
        try {
            this._context = context;
            EnterpriseKnoxManager eKNOX = EnterpriseKnoxManager.getInstance(_context);

            if (DataUtil.isKnoxContainerConfigurationPresent()) {
                //If knox container is present into profile then get container id   and apply the knox policies to container
                int containerId = AppManager.getInstance(context).getAppConfig().getKnoxContainerId();
                KnoxContainerManager containerManager = eKNOX.getKnoxContainerManager(containerId);
                basePasswordPolicy = containerManager.getBasePasswordPolicy();
                passwordPolicy = containerManager.getPasswordPolicy();
            } else {
                //If knox container is not present then apply the knox policies to default container
                KnoxContainerManager containerManager = eKNOX.getKnoxContainerManager(1);
                basePasswordPolicy = containerManager.getBasePasswordPolicy();
                passwordPolicy = containerManager.getPasswordPolicy();
            }
            _adminComponent = new ComponentName(_context, BrariFenDeviceAdminReceiver.class);

            // Quality is touched by three steps in turn (allowSimple, requireAlphanumeric,
            // minComplexChars). Because each step compares against the current quality before
            // writing, a later step never drops below what an earlier step set.
            applyMaxFailedAttempts();
            applyMaxTTL();
            applyAllowSimplePassword();
            applyMaxFailedAttempts();
            applyMinPasswordLength();
            applyRequireAlphanumeric();
            applyPinHistory();
            applyMinPasswordComplexChars();
            applyMaxAge();
            // collectively, are the passwords applied sufficient according to policy
            //If not, forcefully enforce change immediately
            if (!basePasswordPolicy.isActivePasswordSufficient()) {
                passwordPolicy.enforcePwdChange();
            }


            // Success is reported only after every step and the optional forced change have run
            // without throwing.
            finishedSuccess(getIdentifier());

        } catch (Exception e) {
            Logger.e(this, "Adding PasswordPolicy failed. Cause: " + e.getMessage(), e);
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_KNOX, e.getMessage()));
        }
    }


    @Override
    public Policy.InstallationMode getInstallMode() {
        return Policy.InstallationMode.SINGLE_INDEPENDENT;
    }

    @Override
    public void undoPolicyAndRevertDeviceToDefaults(Context context) {
        // This method neither checks that Knox is present nor catches exceptions, so failures
        // propagate to the caller, and no success or error is reported.
        this._context = context;
        EnterpriseKnoxManager eKNOX = EnterpriseKnoxManager.getInstance(_context);

        if (DataUtil.isKnoxContainerConfigurationPresent()) {
            //If knox container is present into profile then get container id   and apply the knox policies to container
            int containerId = AppManager.getInstance(context).getAppConfig().getKnoxContainerId();
            KnoxContainerManager containerManager = eKNOX.getKnoxContainerManager(containerId);
            basePasswordPolicy = containerManager.getBasePasswordPolicy();
            passwordPolicy = containerManager.getPasswordPolicy();
        } else {
            //If knox container is not present then apply the knox policies to default container
            KnoxContainerManager containerManager = eKNOX.getKnoxContainerManager(1);
            basePasswordPolicy = containerManager.getBasePasswordPolicy();
            passwordPolicy = containerManager.getPasswordPolicy();
        }
        _adminComponent = new ComponentName(_context, BrariFenDeviceAdminReceiver.class);

        // Several reset steps write the quality. resetMinPasswordComplexChars sets it to
        // ALPHANUMERIC, then resetSimplePassword and resetRequireAlphanumeric set it to
        // UNSPECIFIED, so the final quality is UNSPECIFIED.
        resetMinPasswordComplexChars();
        resetMinPasswordLength();
        resetPinHistory();
        resetSimplePassword();
        resetMaxFailedAttempts();
        resetMaxTTL();
        resetMaxAge();
        resetRequireAlphanumeric();
    }

    /****************************
     * POLICY SPECIFIC METHODS
     ******************************/
    private void applyAllowSimplePassword() {
        // A missing or false allowSimple counts as false, which asks for alphanumeric quality.
        boolean allowSimple = (getAllowSimple() != null && getAllowSimple()) ?
                true : false;
        int minQuality = basePasswordPolicy.getPasswordQuality(_adminComponent);
        int desiredQuality = (allowSimple) ?
                DevicePolicyManager.PASSWORD_QUALITY_NUMERIC :
                DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        // The quality is only raised. For example, if the current quality is already COMPLEX, a
        // request for NUMERIC leaves it unchanged.
        if (desiredQuality > minQuality) {
            basePasswordPolicy.setPasswordQuality(
                    _adminComponent, desiredQuality);
        }
    }

    private void resetSimplePassword() {
        basePasswordPolicy.setPasswordQuality(_adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
    }

    private void applyMaxFailedAttempts() {
        int allowedAttempts = basePasswordPolicy.getMaximumFailedPasswordsForWipe(_adminComponent);
        // When no value is given, the current count is reused, so the write leaves the setting as
        // it is.
        Integer maxLoginAttempts =
                (getMaxFailedAttempts() != null) ? getMaxFailedAttempts() : allowedAttempts;
        // A current value of 0 means no wipe limit, so any requested value is stricter and is
        // written. Otherwise only a lower count is accepted: with a current count of 10, a request
        // for 5 sets 5, while a request for 15 keeps 10.
        if (allowedAttempts == 0) {
            basePasswordPolicy.setMaximumFailedPasswordsForWipe(
                    _adminComponent, maxLoginAttempts);
        } else if (maxLoginAttempts < allowedAttempts) {
            basePasswordPolicy.setMaximumFailedPasswordsForWipe(
                    _adminComponent, maxLoginAttempts);
        }
    }

    private void resetMaxFailedAttempts() {
        Logger.d(this, "resetMaxFailedAttempts: " + 0);
        // A value of 0 means no wipe limit
        basePasswordPolicy.setMaximumFailedPasswordsForWipe(_adminComponent, 0);
    }

    private void applyMinPasswordLength() {
        // A missing minLength defaults to 6. With a current minimum of 4 the minimum becomes 6;
        // with a current minimum of 8 it stays 8.
        Integer minPasswordLength = (getMinLength() != null) ?
                getMinLength() : 6;
        int allowedLength = basePasswordPolicy.getPasswordMinimumLength(_adminComponent);

        if (minPasswordLength > allowedLength) {
            basePasswordPolicy.setPasswordMinimumLength(_adminComponent, minPasswordLength);
        }
    }

    private void resetMinPasswordLength() {
        basePasswordPolicy.setPasswordMinimumLength(_adminComponent, 0);
    }

    private void applyRequireAlphanumeric() {
        // The step is skipped only when the key is absent. Otherwise the quality is raised to at
        // least alphanumeric.
        Boolean requireAlphanumeric = getBooleanValue("requireAlphanumeric");
        if (requireAlphanumeric == null) {
            return;
        }
        int minQuality = basePasswordPolicy.getPasswordQuality(_adminComponent);
        int desiredQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        if (desiredQuality > minQuality) {
            Logger.d(this, "applyRequireAlphanumeric: " + desiredQuality);
            basePasswordPolicy.setPasswordQuality(_adminComponent, desiredQuality);
        }
    }

    private void resetRequireAlphanumeric() {
        basePasswordPolicy.setPasswordQuality(_adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
    }

    private void applyPinHistory() {
        Integer pinHistory = getIntValue("pinHistory");
        if (pinHistory == null) {
            return;
        }
        int minHistory = basePasswordPolicy.getPasswordHistoryLength(_adminComponent);
        // Only a longer history is written. A request for 3 against a current 5 changes nothing.
        if (pinHistory > minHistory) {
            Logger.d(this, "applyPinHistory: " + pinHistory);
            basePasswordPolicy.setPasswordHistoryLength(_adminComponent, pinHistory);
        }
    }

    private void resetPinHistory() {
        Logger.d(this, "resetPinHistory: " + 0);
        basePasswordPolicy.setPasswordHistoryLength(_adminComponent, 0);
    }

    private void applyMinPasswordComplexChars() {
        if (getMinComplexChars() == null) {
            return;
        }
        int complexChars = getMinComplexChars();
        int minSymbols = basePasswordPolicy.getPasswordMinimumSymbols(_adminComponent);
        int quality = basePasswordPolicy.getPasswordQuality(_adminComponent);
        // Android enforces a minimum symbol count only under PASSWORD_QUALITY_COMPLEX, so the
        // quality is switched to COMPLEX before the count is raised.
        if (complexChars > minSymbols) {
            Logger.d(this, "applyMinPasswordComplexChars: " + complexChars);
            if (quality != DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
                basePasswordPolicy.setPasswordQuality(_adminComponent, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
            }
            basePasswordPolicy.setPasswordMinimumSymbols(_adminComponent, complexChars);
        }
    }

    private void resetMinPasswordComplexChars() {
        Logger.d(this, "resetMinPasswordComplexChars: " + 0);
        basePasswordPolicy.setPasswordMinimumSymbols(_adminComponent, 0);
        // In the undo sequence this ALPHANUMERIC value is overwritten by the later quality resets.
        basePasswordPolicy.setPasswordQuality(_adminComponent, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
    }

    private void applyMaxTTL() {
        if (getMaxInactivity() == null) {
            return;
        }
        long minutes = getMaxInactivity();
        long allowedTime = basePasswordPolicy.getMaximumTimeToLock(_adminComponent);
        // A current value of 0 means no lock timeout is set, so the request always applies.
        // Otherwise only a shorter time is written. Minutes become milliseconds by multiplying by
        // 60000: a request for 5 gives 300000, which replaces a current 600000 but not a current
        // 120000.
        if (allowedTime == 0) {
            long millis = minutes * 60000;
            Logger.d(this, "applyMaxTTL: " + millis);
            basePasswordPolicy.setMaximumTimeToLock(_adminComponent, millis);
        } else if (minutes * 60000 < allowedTime) {
            long millis = minutes * 60000;
            Logger.d(this, "applyMaxTTL: " + millis);
            basePasswordPolicy.setMaximumTimeToLock(_adminComponent, millis);
        }
    }

    private void resetMaxTTL() {
        Logger.d(this, "resetMaxTTL: " + 0);
        basePasswordPolicy.setMaximumTimeToLock(_adminComponent, 0);
    }

    private void applyMaxAge() {
        if (getMaxAge() == null) {
            return;
        }
        // Holding the value as a long makes the day-to-millisecond product use long arithmetic.
        // For example, 30 days times DAY_IN_MILLIS is 2592000000, which would overflow an int.
        long maxAgeL = getMaxAge();
        long currentPasswordExpires = basePasswordPolicy.getPasswordExpirationTimeout(_adminComponent);

        // A timeout of 0 means none is set, so the requested age is applied.
        if (maxAgeL * DateUtils.DAY_IN_MILLIS < currentPasswordExpires || currentPasswordExpires == 0) {
            Logger.d(this, "applyMaxAge: " + maxAgeL);
            basePasswordPolicy.setPasswordExpirationTimeout(_adminComponent, maxAgeL * DateUtils.DAY_IN_MILLIS);
        }
    }

    private void resetMaxAge() {
        Logger.d(this, "resetMaxAge: " + 0);
        basePasswordPolicy.setPasswordExpirationTimeout(_adminComponent, 0);
    }

    /***************************
     * GETTERS
     ***************************/
    public Integer getMaxAge() {
        // The raw map value is cast. A value that is not an Integer throws ClassCastException,
        // which applyPolicy reports as a general error; an absent key returns null.
        return (Integer) propertyMap.get("maxPINAgeInDays");
    }

    public Boolean getAllowSimple() {
        return (Boolean) propertyMap.get("allowSimple");
    }

    private Integer getMaxFailedAttempts() {
        return getIntValue("maxFailedAttempts");
    }

    private Integer getMaxInactivity() {
        return getIntValue("maxInactivity");
    }

    private Integer getMinComplexChars() {
        return getIntValue("minComplexChars");
    }

    private Integer getMinLength() {
        return getIntValue("minLength");
    }


    /**
     * The other integer getters use this shared lookup, so a missing key yields null and a wrong
     * type throws on the cast.
     */
    private Integer getIntValue(String key) {
        return (Integer) propertyMap.get(key);
    }

    private Boolean getBooleanValue(String key) {
        return (Boolean) propertyMap.get(key);
    }

    /**************************
     * HELPER CLASSES
     *****************************/
    public static class Tools {
        /**
         * A missing payload type yields false instead of throwing.
         */
        public static boolean isPasswordPolicyMap(Map<String, Object> parameterMap) {
            String payloadType = getPayloadType(parameterMap);
            return (payloadType != null && payloadType.equalsIgnoreCase(TYPE_PASSWORD_POLICY));
        }

        /**
         * A policy with no type yields false, so only an exact case-insensitive match is
         * recognised as this password policy.
         */
        public static boolean isPasswordPolicy(Policy policy) {
            String type = policy.getType();
            return (type != null && type.equalsIgnoreCase(TYPE_PASSWORD_POLICY));
        }
    }
}
