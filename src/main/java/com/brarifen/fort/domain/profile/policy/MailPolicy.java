/*
 * Adds, replaces or removes one email account in the restrictions of the Samsung email app through
 * DevicePolicyManager, as device or profile owner. Both entry points read the existing
 * restrictions first. The legacy account list is matched by email address, the Exchange (EAS) list
 * is copied unchanged, and the whole bundle is written back. The legacy list is read with one
 * extra empty slot at the end, which applyPolicy uses as the append position and undo skips.
 */
package com.brarifen.fort.domain.profile.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Managed mail account policy, applied as application restrictions of the Samsung email app.
 * <p/>
 * example: <br/>
 * <p/>
 * <pre>
 * <dict>
 * <key>EmailAccountType</key>
 * <string>EmailTypeIMAP</string>
 * <key>EmailAccountName</key>
 * <string>John Smith</string>
 * <key>EmailAccountDescription</key>
 * <string>John Smith's Work Email</string>
 * <key>EmailAddress</key>
 * <string>mail@example.com</string>
 * <key>IncomingMailServerHostName</key>
 * <string>mail.example.com</string>
 * <key>IncomingMailServerPortNumber</key>
 * <integer>993</integer>
 * <key>IncomingMailServerUseSSL</key>
 * <true/>
 * <key>IncomingMailServerAuthentication</key>
 * <string>EmailAuthPassword</string>
 * <key>IncomingMailServerUsername</key>
 * <string>mail@example.com</string>
 * <key>IncomingPassword</key>
 * <string>abc</string>
 * <key>OutgoingMailServerHostName</key>
 * <string>mail.example.com</string>
 * <key>OutgoingMailServerPortNumber</key>
 * <integer>587</integer>
 * <key>OutgoingMailServerUseSSL</key>
 * <true/>
 * <key>OutgoingMailServerAuthentication</key>
 * <string>EmailAuthPassword</string>
 * <key>OutgoingMailServerUsername</key>
 * <string>mail@example.com</string>
 * <key>OutgoingPassword</key>
 * <string>abc</string>
 * <key>PayloadDescription</key>
 * <string>Configures email account.</string>
 * <key>PayloadDisplayName</key>
 * <string>Email (IMAP)</string>
 * <key>PayloadIdentifier</key>
 * <string>com.example.company.emailconfig.X</string>
 * <key>PayloadOrganization</key>
 * <string>Example, Inc.</string>
 * <key>PayloadType</key>
 * <string>com.apple.mail.managed</string>
 * <key>PayloadUUID</key>
 * <string>FB080E1A-7290-4C1C-B290-EC42D351982C</string>
 * <key>PayloadVersion</key>
 * <integer>1</integer>
 * <key>AllowMailDrop</key>
 * <true/>
 * </dict>
 * </pre>
 */
public class MailPolicy extends AbstractPolicy {

    public static final String TYPE_MAIL_POLICY = "com.apple.mail.managed";

    public static final MailPolicy EMPTY = new MailPolicy(new HashMap<String, Object>());

    /**
     * Package whose application restrictions hold the accounts. applyPolicy fails when it is not
     * installed, while undo treats that as success.
     */
    private static final String MAIL_PACKAGE = "com.samsung.android.email.provider";
    /**
     * Set by each entry point before anything else reads it.
     */
    private Context mContext;

    public MailPolicy(Map<String, Object> propertyMap) {
        super(propertyMap);
    }

    /**
     * A missing mail app or missing owner rights count as success, since no restriction written by
     * this policy can exist then.
     */
    @Override
    public void undoPolicyAndRevertDeviceToDefaults(Context context) {
            mContext = context;

            if(!DataUtil.isAppInstalled(mContext, MAIL_PACKAGE)) {
                finishedSuccess(getIdentifier());
                return;
            }

            if(!DataUtil.isDeviceOwner(mContext) && !DataUtil.isProfileOwner(mContext)) {
                finishedSuccess(getIdentifier());
                return;
            }

            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) mContext
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName deviceAdmin = new ComponentName(mContext, BrariFenDeviceAdminReceiver.class);

            Bundle[] existingMailConfigsBundleArray = getExistingMailConfigs(devicePolicyManager, deviceAdmin);
            Bundle[] existingExchangeConfigsBundleArray = getExistingExchangeConfigs(devicePolicyManager, deviceAdmin);

            try {
                Bundle restrictionBundle = new Bundle();

                // keep every legacy config except the one for this account (last slot is always empty)
                String emailAddress = getEmailAddress();
                // getExistingMailConfigs returns at least one slot, so this is always entered. The
                // loop stops before the trailing empty slot. Example: stored [A, B] is read as [A,
                // B, null], and removing B's address keeps [A].
                if (existingMailConfigsBundleArray.length > 0) {
                    List<Bundle> modifiedBundleList = new ArrayList<>();
                    for (int i = 0; i < existingMailConfigsBundleArray.length - 1; i++) {
                        // A payload without an email address matches nothing, so every entry is
                        // kept.
                        if (emailAddress == null || !emailAddress.equals(existingMailConfigsBundleArray[i].getString("legacy_email_address"))) {
                            modifiedBundleList.add(existingMailConfigsBundleArray[i]);
                        }
                    }

                    // If no account is left, the key is omitted rather than written as an empty
                    // array.
                    if (!modifiedBundleList.isEmpty()) {
                        restrictionBundle.putParcelableArray("legacy_email_configuration_list",
                                modifiedBundleList.toArray(new Bundle[modifiedBundleList.size()]));
                    }
                }

                // Copied back unchanged so rewriting the bundle does not drop the Exchange
                // accounts.
                if (existingExchangeConfigsBundleArray != null) {
                    restrictionBundle.putParcelableArray("eas_email_configuration_list", existingExchangeConfigsBundleArray);
                }

                // The new bundle replaces the app's previous restrictions, so any key that is to
                // stay must be put in it.
                devicePolicyManager.setApplicationRestrictions(deviceAdmin, MAIL_PACKAGE, restrictionBundle);

            } catch(Exception e) {
                Logger.e(this, "Removing account failed, cause: " + e.getMessage());
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, e.getMessage()));
                return;
            }

            finishedSuccess(getIdentifier());
    }

    /**
     * Unlike undo, a missing mail app or missing owner rights are reported as errors. Builds one
     * legacy config from the payload and places it into the existing list.
     */
    @Override
    public void applyPolicy(Context context) {
        mContext = context;
        if(!DataUtil.isAppInstalled(mContext, MAIL_PACKAGE)) {
            finishedError(getIdentifier(), CommandError.createGeneralError(
                    CommandError.DOMAIN_EMAIL,
                    "The " + MAIL_PACKAGE + " application is not installed on the device"
            ));
            return;
        }

        if(!DataUtil.isDeviceOwner(mContext) && !DataUtil.isProfileOwner(mContext)) {
            finishedError(getIdentifier(), CommandError.createGeneralError(
                    CommandError.DOMAIN_EMAIL,
                    "The policy is for Android enterprise devices only."
            ));
            return;
        }

        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) mContext
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName deviceAdmin = new ComponentName(mContext, BrariFenDeviceAdminReceiver.class);
            Bundle[] existingMailConfigsBundleArray = getExistingMailConfigs(devicePolicyManager, deviceAdmin);
            Bundle[] existingExchangeConfigsBundleArray = getExistingExchangeConfigs(devicePolicyManager, deviceAdmin);

            Bundle restrictionBundle = new Bundle();
            // False when AllowAddAccount is absent.
            restrictionBundle.putBoolean("allow_add_account", getAddAccountEnabled());
            Bundle legacyConfig = new Bundle();

            legacyConfig.putString("legacy_email_address", getEmailAddress());
            legacyConfig.putString("legacy_protocol", getEmailAccountType());
            legacyConfig.putString("legacy_account_name", getEmailAccountName());
            // Falls back to the email address when no incoming user name is given.
            legacyConfig.putString("legacy_user_name", getIncomingMailServerUsername() != null ? getIncomingMailServerUsername() : getEmailAddress());

            // OUTGOING
            legacyConfig.putString("legacy_outgoing_user_name", getOutgoingMailServerUsername());
            legacyConfig.putString("legacy_outgoing_password", getOutgoingPassword());

            // INCOMING
            legacyConfig.putString("legacy_password", getIncomingPassword());
            legacyConfig.putString("legacy_receive_host", getIncomingMailServerHostName());
            // A missing port becomes 0 through getIntValue.
            legacyConfig.putInt("legacy_receive_port", getIncomingMailServerPortNumber());

            // OUTGOING
            legacyConfig.putString("legacy_send_host", getOutgoingMailServerHostName());
            // Each SSL flag maps to "ssl" or "none"; a missing flag gives "none".
            legacyConfig.putString("legacy_send_security", getOutgoingMailServerUseSSL() ? "ssl" : "none");
            // INCOMING
            legacyConfig.putString("legacy_receive_security", getIncomingMailServerUseSSL() ? "ssl" : "none");

            legacyConfig.putInt("legacy_send_port", getOutgoingMailServerPortNumber());

            // PUT THE MAIL CONFIG
            int slot = existingMailConfigsBundleArray.length - 1;
            for (int i = 0; i < existingMailConfigsBundleArray.length - 1; i++) {
                if (getEmailAddress() != null && getEmailAddress().equals(existingMailConfigsBundleArray[i].getString("legacy_email_address"))) {
                    slot = i;
                    break;
                }
            }
            existingMailConfigsBundleArray[slot] = legacyConfig;
            // When an entry is replaced in place, the trailing empty slot is dropped so no null
            // entry is written.
            if (slot != existingMailConfigsBundleArray.length - 1) {
                existingMailConfigsBundleArray = Arrays.copyOf(existingMailConfigsBundleArray, existingMailConfigsBundleArray.length - 1);
            }

            if (existingExchangeConfigsBundleArray != null) {
                restrictionBundle.putParcelableArray("eas_email_configuration_list", existingExchangeConfigsBundleArray);
            }

            // Written last, after the array has been trimmed when an entry was replaced.
            restrictionBundle.putParcelableArray("legacy_email_configuration_list", existingMailConfigsBundleArray);
            devicePolicyManager.setApplicationRestrictions(deviceAdmin, MAIL_PACKAGE, restrictionBundle);

            finishedSuccess(getIdentifier());

        } catch (Exception e) {
            Logger.e(this, "Adding new account failed, cause: " + e.getMessage());
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, e.getMessage()));
        }
    }

    /**
     * Returns the existing legacy mail configs with one extra empty slot at the end.
     */
    private Bundle[] getExistingMailConfigs(DevicePolicyManager devicePolicyManager, ComponentName deviceAdmin) {
        // Copies the stored Parcelables into a Bundle array one element longer, leaving the last
        // element null. Example: [A] becomes [A, null]. Any failure, including a missing
        // restrictions bundle or an element that is not a Bundle, yields a single null slot, so
        // callers see no existing accounts.
        try {

            Bundle restrictionsBundle = devicePolicyManager.getApplicationRestrictions(
                    deviceAdmin, MAIL_PACKAGE);

            Parcelable[] mailResult = restrictionsBundle.getParcelableArray("legacy_email_configuration_list");
            if (mailResult != null) {
                Bundle[] bundleResult = Arrays.copyOf(mailResult, mailResult.length + 1, Bundle[].class);
                return bundleResult;
            } else {
                return new Bundle[1];
            }
        } catch (Exception ex) {
            return new Bundle[1];
        }
    }

    /**
     * Returns null when the key is absent or reading fails; callers then leave the EAS key out of
     * the new bundle.
     */
    private Bundle[] getExistingExchangeConfigs(DevicePolicyManager develPolicyManager, ComponentName deviceAdmin) {
        try {
            Bundle restrictionsBundle = develPolicyManager.getApplicationRestrictions(
                    deviceAdmin, MAIL_PACKAGE);

            Parcelable[] parcels = restrictionsBundle.getParcelableArray("eas_email_configuration_list");
            if (parcels != null) {
                // The copy turns the Parcelable array into a Bundle array of the same length.
                return Arrays.copyOf(parcels, parcels.length, Bundle[].class);
            }
        } catch (Exception ex) {}
        return null;
    }

    @Override
    public Policy.InstallationMode getInstallMode() {
        return Policy.InstallationMode.SINGLE_INDEPENDENT;
    }

    /**
     * Get String Utility
     *
     * @param key
     *            Key
     * @return String value
     */
    private String getStringValue(String key) {
        // Returns null when the key is absent; a non-String value throws ClassCastException.
        String ret = null;
        String val = (String) propertyMap.get(key);
        if (val != null) {
            ret = val;
        }
        return ret;
    }

    /**
     * False when the key is absent; a non-Boolean value throws ClassCastException.
     */
    private boolean getBooleanValue(String key) {
        boolean ret = false;
        Boolean val = (Boolean) propertyMap.get(key);
        if (val != null) {
            ret = val.booleanValue();
        }
        return ret;
    }

    /**
     * 0 when the key is absent; a non-Integer value throws ClassCastException.
     */
    private int getIntValue(String key) {
        int ret = 0;
        Integer val = (Integer)propertyMap.get(key);
        if (val != null) {
            ret = val.intValue();
        }
        return ret;
    }

    private String getEmailAccountName() {
        return getStringValue("EmailAccountName");
    }

    /**
     * Any value ending in "IMAP" gives "imap", and everything else, including a missing value,
     * gives "pop3". Example: EmailTypeIMAP gives imap, EmailTypePOP gives pop3.
     */
    private String getEmailAccountType() {
        // EmailTypeIMAP or EmailTypePOP
        String fullName = getStringValue("EmailAccountType");
        if (fullName != null && fullName.endsWith("IMAP")) {
            return "imap";
        }
        return "pop3";
    }

    private String getEmailAccountDescription() {
        return getStringValue("EmailAccountDescription");
    }

    private String getEmailAddress() {
        return getStringValue("EmailAddress");
    }

    private String getIncomingMailServerHostName() {
        return getStringValue("IncomingMailServerHostName");
    }

    private Integer getIncomingMailServerPortNumber() {
        return getIntValue("IncomingMailServerPortNumber");
    }

    private String getIncomingMailServerIMAPPathPrefix() {
        return getStringValue("IncomingMailServerIMAPPathPrefix");
    }

    private String getIncomingMailServerAuthentication() {
        return getStringValue("IncomingMailServerAuthentication");
    }

    private String getIncomingMailServerUsername() {
        return getStringValue("IncomingMailServerUsername");
    }

    private boolean getIncomingMailServerUseSSL() {
        return getBooleanValue("IncomingMailServerUseSSL");
    }

    private String getIncomingPassword() {
        return getStringValue("IncomingPassword");
    }

    private String getOutgoingMailServerHostName() {
        return getStringValue("OutgoingMailServerHostName");
    }

    private Integer getOutgoingMailServerPortNumber() {
        return getIntValue("OutgoingMailServerPortNumber");
    }

    private String getOutgoingMailServerAuthentication() {
        return getStringValue("OutgoingMailServerAuthentication");
    }

    private String getOutgoingMailServerUsername() {
        return getStringValue("OutgoingMailServerUsername");
    }

    private boolean getOutgoingMailServerUseSSL() {
        return getBooleanValue("OutgoingMailServerUseSSL");
    }

    private String getOutgoingPassword() {
        return getStringValue("OutgoingPassword");
    }

    /**
     * Boxes the result of getBooleanValue, so it is never null.
     */
    private Boolean getAddAccountEnabled() {
        return getBooleanValue("AllowAddAccount");
    }

    /**
     * Static helper methods for this Policy.
     */
    public static class Tools {

        /**
         * True only for a non-null payload type equal to TYPE_MAIL_POLICY, ignoring case.
         */
        public static boolean isMailPolicyMap(Map<String, Object> propertyMap) {
            String payloadType = getPayloadType(propertyMap);
            boolean isMailPolicyMap = (payloadType != null && payloadType.equalsIgnoreCase(TYPE_MAIL_POLICY));
            return isMailPolicyMap;
        }

        /**
         * Same comparison as isMailPolicyMap, on an already built policy's type.
         */
        public static boolean isMailPolicy(Policy policy) {
            String policyType = policy.getType();

            boolean isMailPolicy = (policyType != null && policyType.equalsIgnoreCase(TYPE_MAIL_POLICY));
            return isMailPolicy;
        }
    }
}
