/*
 * Turns a password-policy payload's property map into device password rules through
 * DevicePolicyManager for this app's admin component, and removes them again. applyPolicy and
 * undoPolicyAndRevertDeviceToDefaults each first store the context, policy manager and admin
 * component in fields that every private helper reads, so no helper may run before one of those
 * entry points. On SDK levels above UPSIDE_DOWN_CAKE with a recognised passwordComplexity word, a
 * single complexity level replaces the older quality, length, alphanumeric and symbol rules.
 * Otherwise those legacy rules are applied one by one. Most apply helpers read the device's
 * current value and write only when the payload asks for something stricter, and a missing key
 * reads as -1 or null and makes its helper do nothing.
 */
package com.brarifen.fort.domain.profile.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * All password related parameters of the Profile are grouped in the Password Policy.
 */
public class PasswordPolicy extends AbstractPolicy {
    /**
     * Payload type that Tools compares against, ignoring case.
     */
    public static final String      TYPE_PASSWORD_POLICY                = "com.apple.mobiledevice.passwordpolicy";
    /**
     * Grace added on top of the inactivity timeout when the payload has no maxGracePeriod;
     * applyMaxInactivityTime turns it into 60000 ms.
     */
    public static final int         DEFAULT_GRACE_SECONDS               = 60;
    public static final int         ANDROID_OS_MINIMUM_PIN_LENGTH       = 4;
    /**
     * Assigned at the start of apply and undo, and every helper below calls through it, so it
     * stays null until one of those has run.
     */
    private DevicePolicyManager     _policyManager;
    private Context                 _context;
    private ComponentName           _adminComponent;

    /**
     * Shared instance built from an empty map, so every getter reports its key as missing.
     */
    public static final PasswordPolicy EMPTY                                = new PasswordPolicy(new HashMap<String, Object>());

    public boolean allowSimple;
    public boolean forcePIN;

    public PasswordPolicy(Map<String, Object> incomingParams) { super(incomingParams); }

    public static class Tools {
        /**
         * Used for quick assertion if Password policy payload type is set as com.apple.mobiledevice.passwordpolicy
         */
        public static boolean isPasswordPolicyMap(Map<String, Object> propertyList) {
            String payloadType = getPayloadType(propertyList);

            // A null payload type is treated as "not a password policy" instead of failing.
            if (payloadType == null) {
                return false;
            } else {
                return payloadType.equalsIgnoreCase(TYPE_PASSWORD_POLICY);
            }
        }

        /**
         * Performs the same case-insensitive test as isPasswordPolicyMap, but on the type of a
         * Policy that has already been built.
         */
        public static boolean isPasswordPolicy(Policy payload) {
            String payloadType = payload.getType();

            if (payloadType == null) {
                return false;
            } else {
                return payloadType.equalsIgnoreCase(TYPE_PASSWORD_POLICY);
            }
        }
    }

    @Override
    public void applyPolicy(Context context) {
        try {
            _context = context;
            _policyManager = getDevicePolicyManager(context);
            _adminComponent = getComponentName(context);
            // A missing key reads as an empty string and an unknown word maps to -1, and both send
            // this device down the legacy branch.
            int resultComplexity = mapPasswordComplexityStringToInt(getRequiredPasswordComplexity());
            // Complexity is used only above UPSIDE_DOWN_CAKE and only for a recognised word. For
            // example, "high" takes this branch on such a device, while the same payload on an
            // older release gets the legacy rules.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE && resultComplexity != -1) {
                applyRequiredPasswordComplexity(resultComplexity);
                applyMaxFailedAttempts();

                // Writing the system screen timeout needs write-settings permission, so the whole
                // inactivity rule is skipped when that permission is not granted.
                if (android.provider.Settings.System.canWrite(context)) {
                    applyMaxInactivityTime();
                }

                applyPinHistory();
            } else {
                // Each quality helper only raises the current quality. Running force PIN, simple
                // password, alphanumeric and complex characters in turn therefore ends at the
                // strictest quality any of them asks for.
                applyForcePin();
                applyAllowSimplePassword();
                applyMaxFailedAttempts();

                // Settings.System.canWrite exists only from M on, which is why this branch has the
                // extra version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.provider.Settings.System.canWrite(context)) {
                    applyMaxInactivityTime();
                }

                applyMinPasswordLength();
                applyRequireAlphanumeric();
                applyPinHistory();
                applyMinPasswordComplexChars();
            }          
            DataUtil.checkAndSetClearPassToken(_context, false);
            // Reached only after every rule has been written; the periodic check is scheduled with
            // the argument 15 before success is reported. An exception anywhere above skips both
            // steps and reports a general error instead.
            AppManager.getInstance(_context).schedulePeriodicPasswordCheck(15);
            finishedSuccess(getIdentifier());
        } catch (Exception ex) {
            Logger.e(this, "Adding PasswordPolicy failed. Cause: " + ex.getMessage(), ex);
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, ex.getMessage()));
        }
    }

    @Override
    public InstallationMode getInstallMode() {
        // Several password policies may be installed side by side, which matches the apply helpers
        // keeping the stricter of the current and new values rather than overwriting.
        return InstallationMode.MULTIPLE_PARALLEL;
    }

    @Override
    public void undoPolicyAndRevertDeviceToDefaults(Context context) {
        _context = context;
        _policyManager = getDevicePolicyManager(context);
        _adminComponent = getComponentName(context);

        try {
            // Uses the same test as applyPolicy, so undo takes the branch that apply took for this
            // payload on the same device.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE && mapPasswordComplexityStringToInt(getRequiredPasswordComplexity()) != -1) {
                // Complexity NONE clears the requirement that the complexity path set.
                applyRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_NONE);
                resetMaxFailedAttempts();
                resetMaxInactivityTime();
                resetPinHistory();
            } else {
                resetForcePin();
                resetSimplePassword();
                resetMaxFailedAttempts();
                resetMaxInactivityTime();
                resetMinPasswordLength();
                resetRequireAlphanumeric();
                resetPinHistory();
                resetMinPasswordComplexChars();
                _policyManager.setPasswordQuality(_adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            }
        } catch (Exception ex) {
            Logger.e(this, "Removing password policy failed. Cause: " + ex.getMessage(), ex);
        }
    }

    /******* BEGIN Existing policy helper methods *****/

    private void applyForcePin() {
        Boolean forceComplex = getForcePin();
        int minQuality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;

        // A missing forcePIN key leaves the quality untouched.
        if (forceComplex == null) {
            return;
        }

        // true asks for at least NUMERIC. false leaves UNSPECIFIED, which can never pass the check
        // below, so false changes nothing.
        if (getForcePin() == true) {
            minQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
        }

        // Android quality constants rise with strictness, so writing only a larger value keeps any
        // stricter quality already set. For example, ALPHANUMERIC stays when force PIN asks for
        // NUMERIC.
        if (minQuality > _policyManager.getPasswordQuality(_adminComponent)) {
            _policyManager.setPasswordQuality(_adminComponent, minQuality);
        }
    }

    /**
     * Clears both the quality and the minimum length, so it also undoes what
     * applyMinPasswordLength set.
     */
    private void resetForcePin() {
        _policyManager.setPasswordQuality(_adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        _policyManager.setPasswordMinimumLength(_adminComponent, 0);
    }

    private void applyAllowSimplePassword() {
        // A missing allowSimple key means no quality change at all.
        if (getAllowSimple() == null) {
            return;
        }

        boolean simplePassword = true;

        if (getAllowSimple() != null) {
            simplePassword = getAllowSimple().booleanValue();
        }

        int passwordQualityFlag = _policyManager.getPasswordQuality(_adminComponent);
        int minimumQualityFlag;

        // When simple passwords are allowed, a numeric PIN is still required. When they are not,
        // NUMERIC_COMPLEX is required, which also rejects repeating or ordered digit sequences.
        if (simplePassword) {
            minimumQualityFlag = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
        } else {
            minimumQualityFlag = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX;
        }

        if (minimumQualityFlag > passwordQualityFlag) {
            _policyManager.setPasswordQuality(_adminComponent, minimumQualityFlag);
        }
    }

    private void resetSimplePassword(){
        _policyManager.setPasswordQuality(_adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
    }

    private void applyMaxFailedAttempts() {
        // -1 is getIntValue's default for a missing key and means no wipe limit is requested.
        if (getMaxFailedAttempts() == -1) {
            return;
        }

        // A current value of 0 means no limit is set. Example: current 10 and new 5 writes 5;
        // current 10 and new 15 leaves 10; current 0 and new 15 writes 15.
        int oldMaxAttempts = _policyManager.getMaximumFailedPasswordsForWipe(_adminComponent);
        int newMaxFailedPasswordAttempts = getMaxFailedAttempts();

        if(oldMaxAttempts == 0) { //if there's no previous max count then just write the new one
            _policyManager.setMaximumFailedPasswordsForWipe(_adminComponent, newMaxFailedPasswordAttempts);
        } else if (newMaxFailedPasswordAttempts < oldMaxAttempts){ //if there is an old one then use the smaller number
            _policyManager.setMaximumFailedPasswordsForWipe(_adminComponent, newMaxFailedPasswordAttempts);
        }
    }

    private void resetMaxFailedAttempts() {
        // 0 removes the wipe-after-failed-attempts limit.
        _policyManager.setMaximumFailedPasswordsForWipe(_adminComponent, 0);
    }

    private void applyMaxInactivityTime() {
        Logger.d(this, "applyMaxInactivityTime() invoked");

        if (getMaxInactivity() == -1) {
            return;
        }

        // maxInactivity is in minutes, and maxGracePeriod is passed through the same
        // minutes-to-milliseconds helper below.
        int newMaxInactivityInMinutes = getMaxInactivity();
        int newTimeoutInMs = getMiliseconds(newMaxInactivityInMinutes);
        int maxGraceInMs = DEFAULT_GRACE_SECONDS * 1000;

        if (getMaxGracePeriod() != null) {
                maxGraceInMs = getMiliseconds(getMaxGracePeriod());
        }

        Logger.d(this, "newTimeoutInMs=" + newTimeoutInMs);
        Logger.d(this, "maxGraceInMs=" + maxGraceInMs);

        long currentMaxTtl = _policyManager.getMaximumTimeToLock(_adminComponent);
        // Example: maxInactivity 5 with no grace gives 300000 + 60000 = 360000 ms as the lock
        // limit, while the screen timeout itself is set to 300000.
        long newMaxTtl = newTimeoutInMs + maxGraceInMs;

        Logger.d(this, "currentMaxTTL " + currentMaxTtl);

        // A positive current limit that is no larger than the new one is already as strict, so
        // neither the screen timeout nor the lock limit changes. A current value of 0 means no
        // limit and is always replaced.
        if ( currentMaxTtl > 0  &&  currentMaxTtl <= newMaxTtl ) {
            Logger.d(this, "Not applying timeout, current TTL is smaller then new one. current TTL="+currentMaxTtl+"; newTimeoutInMs="+newMaxTtl);
        } else{
            // The result of the settings write is only logged; the lock limit is set whatever it
            // returns.
            boolean setTime = Settings.System.putInt(_context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, newTimeoutInMs);
            Logger.d(this, "Trying to set new current timeout... " + setTime);
            _policyManager.setMaximumTimeToLock(_adminComponent, newMaxTtl);
            Logger.d(this, "Setting maximum time to lock... " + newMaxTtl);
        }
    }

    private void resetMaxInactivityTime() {
        // 0 removes the maximum time to lock. The system screen timeout written during apply is
        // left as it is.
        _policyManager.setMaximumTimeToLock(_adminComponent,0);
    }

    private void applyMinPasswordLength() {
        if (getMinLength() == -1) {
            return;
        }

        int newMinLength = getMinLength();
        int oldMinLength = _policyManager.getPasswordMinimumLength(_adminComponent);

        // Raise only: for example, current 6 and new 4 keeps 6. A missing key (-1) has already
        // returned above.
        if (newMinLength > oldMinLength) {
            _policyManager.setPasswordMinimumLength(_adminComponent, newMinLength);
        }
    }

    private void resetMinPasswordLength() {
        _policyManager.setPasswordMinimumLength(_adminComponent, 0);
    }

    private void applyRequireAlphanumeric() {
        Boolean pinRequireAlphanumeric = getBooleanValue(Key.REQUIRE_ALPHANUMERIC);

        if (pinRequireAlphanumeric == null) {
            return;
        }

        int passwordQualityFlag = _policyManager.getPasswordQuality(_adminComponent);
        int minimumQualityFlag;

        // true asks for ALPHANUMERIC. false maps to UNSPECIFIED, which never exceeds the current
        // quality, so false writes nothing.
        if (pinRequireAlphanumeric.booleanValue()) {
            minimumQualityFlag = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        } else {
            minimumQualityFlag = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        }

        if (minimumQualityFlag > passwordQualityFlag) {
            _policyManager.setPasswordQuality(_adminComponent, minimumQualityFlag);
        }
    }

    private void resetRequireAlphanumeric() {
        _policyManager.setPasswordQuality(_adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
    }

    private void applyPinHistory() {
        Integer pinHistory = getIntValue(Key.PIN_HISTORY);

        // -1 means the key is missing. Below, a history is written only when it is longer than the
        // current one.
        if (pinHistory == -1) {
            return;
        }

        int passwordHistoryLength = _policyManager.getPasswordHistoryLength(_adminComponent);

        if (pinHistory > passwordHistoryLength) {
            _policyManager.setPasswordHistoryLength(_adminComponent, pinHistory);
        }
    }

    private void resetPinHistory() {
        _policyManager.setPasswordHistoryLength(_adminComponent, 0);
    }

    private void applyMinPasswordComplexChars() {
        if (getMinComplexChars() == -1) {
            return;
        }

        int minComplexChars = getMinComplexChars();

        // Writes only when the new symbol count is at least the current one. Symbol minimums apply
        // under COMPLEX quality, so a positive count sets that quality first. Example: current 2
        // and new 3 sets COMPLEX and 3 symbols; new 0 with current 0 writes 0 symbols and leaves
        // the quality alone.
        if (minComplexChars >= _policyManager.getPasswordMinimumSymbols(_adminComponent)) {
            if (minComplexChars > 0) {
                _policyManager.setPasswordQuality(_adminComponent, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
            }

            _policyManager.setPasswordMinimumSymbols(_adminComponent, minComplexChars);
        }
    }

    /**
     * Maps the payload word, ignoring case, to a DevicePolicyManager complexity level; for
     * example, "Medium" becomes PASSWORD_COMPLEXITY_MEDIUM. Null, empty or any other word gives
     * -1, which callers read as "use the legacy rules".
     */
    private int mapPasswordComplexityStringToInt(String passwordComplexity) {
        if(passwordComplexity == null || passwordComplexity.isEmpty()) {
            return -1;
        }
        switch (passwordComplexity.toLowerCase()) {
            case "none":
                return DevicePolicyManager.PASSWORD_COMPLEXITY_NONE;
            case "low":
                return DevicePolicyManager.PASSWORD_COMPLEXITY_LOW;
            case "medium":
                return DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM;
            case "high":
                return DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH;
            default:
                return -1;
        }
    }

    private void applyRequiredPasswordComplexity(int resultComplexity) {
        // Unlike the other setters, this one takes no admin component.
        _policyManager.setRequiredPasswordComplexity(resultComplexity);
    }

    private void resetMinPasswordComplexChars() {
        _policyManager.setPasswordMinimumSymbols(_adminComponent, 0);
    }


    /**
     * Returns null when the key is absent, and a value that is not a Boolean fails the cast.
     */
    public Boolean getAllowSimple() {
        return (Boolean) propertyMap.get(Key.ALLOW_SIMPLE);
    }

    private Boolean getForcePin() {
        return getBooleanValue(Key.FORCE_PIN);
    }

    private Integer getMaxFailedAttempts() {
        return getIntValue(Key.MAX_FAILED_ATTEMPTS);
    }

    /**
     * Read directly so that absence gives null rather than -1, which lets applyMaxInactivityTime
     * fall back to the default grace.
     */
    private Integer getMaxGracePeriod() {
        return (Integer) propertyMap.get(Key.MAX_GRACE_PERIOD);
    }

    private Integer getMaxInactivity() {
        return getIntValue(Key.MAX_INACTIVITY);
    }

    private Integer getMinComplexChars() {
        return getIntValue(Key.MIN_COMPLEX_CHARS);
    }

    private String getRequiredPasswordComplexity() {
        return getStringValue(Key.PASSWORD_COMPLEXITY);
    }

    private Integer getMinLength() {
        return getIntValue(Key.MIN_LENGTH);
    }

    /**
     * Missing keys yield -1, the "not set" marker that each int-based helper checks.
     */
    private Integer getIntValue(String key) {
        return (Integer) propertyMap.getOrDefault(key, -1);
    }

    private Boolean getBooleanValue(String key) {
        return (Boolean) propertyMap.get(key);
    }
    
    /**
     * A missing key yields an empty string, which mapPasswordComplexityStringToInt turns into -1.
     */
    private String getStringValue(String key){
        return (String) propertyMap.getOrDefault(key, "");
    }

    /**
     * Converts minutes to milliseconds, so 5 becomes 300000. The int result overflows for inputs
     * above about 35791 minutes.
     */
    private int getMiliseconds(int timeout) {
        return timeout*60*1000;
    }
    /******* END Existing policy helper methods *****/

    private static class Key {
        private static final String ALLOW_SIMPLE          = "allowSimple";
        private static final String FORCE_PIN             = "forcePIN";
        private static final String MAX_FAILED_ATTEMPTS   = "maxFailedAttempts";
        private static final String MAX_GRACE_PERIOD      = "maxGracePeriod";
        private static final String MAX_INACTIVITY        = "maxInactivity";
        private static final String MIN_COMPLEX_CHARS     = "minComplexChars";
        private static final String MIN_LENGTH            = "minLength";
        private static final String PASSWORD_COMPLEXITY   = "passwordComplexity";
        private static final String PIN_HISTORY           = "pinHistory";
        private static final String REQUIRE_ALPHANUMERIC  = "requireAlphanumeric";
    }

}
