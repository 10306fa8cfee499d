/*
 * Installs and removes one Exchange ActiveSync mail account described by a payload property map,
 * choosing a mail client by the TargetMailClient value and by whether this app is device or
 * profile owner. It uses either managed app restrictions written through DevicePolicyManager, or
 * the Knox ExchangeAccountPolicy API when its classes are present. Without a payload certificate,
 * applyPolicy configures the account directly. With one, applyPolicy only stores the context, and
 * the work runs later in onCertificateReady, which reads the stored mContext. Every path ends in
 * finishedSuccess or finishedError with the policy identifier, except the ones that hand off to
 * the ExchangePolicyHelper activity.
 */
package com.brarifen.fort.domain.profile.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;

import com.brarifen.fort.R;
import com.brarifen.fort.activities.ExchangePolicyHelper;
import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.Alert;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as a certificate listener so certificate-based setup can wait until the referenced
 * certificate is available and delivered to onCertificateReady.
 */
public class ExchangePolicy extends AbstractPolicy implements CertificatePolicy.OnCertificateReadyListener {
    /**
     * Payload type string matched case-insensitively by the Tools helpers to recognise payload
     * maps and policies of this kind.
     */
    public static final String TYPE_EXCHANGE_POLICY = "com.apple.eas.account";
    /**
     * Shared instance over an empty map, so every getter on it yields null, false or 0.
     */
    public static final ExchangePolicy EMPTY = new ExchangePolicy(new HashMap<String, Object>());
    /**
     * Sync-window codes from 0 to 5 returned by getMailNumberOfPastDaysToSyncConstant and passed
     * on as the Samsung sync lookback or eas_period_email value.
     */
    private static int ALL = 0;
    private static int ONE_DAY = 1;
    private static int THREE_DAYS = 2;
    private static int ONE_WEEK = 3;
    private static int TWO_WEEKS = 4;
    private static int ONE_MONTH = 5;
    private boolean fromCert = false;
    /**
     * Set by applyPolicy and undoPolicyAndRevertDeviceToDefaults, then read by every configuration
     * helper, so onCertificateReady depends on one of them having run first on this instance.
     */
    private Context mContext;

    public ExchangePolicy(Map<String, Object> contents) {
        super(contents);
    }

    /**
     * Removal mirrors installation: an explicit non-default client selects its own cleanup, and
     * otherwise the availability of the Knox classes and device or profile ownership decide
     * between restriction-based and Knox-based removal.
     */
    @Override
    public void undoPolicyAndRevertDeviceToDefaults(Context context) {
        this.mContext = context;

        Logger.d(this, "undoPolicyAndRevertDeviceToDefaults()");

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = new ComponentName(context, BrariFenDeviceAdminReceiver.class);

        // Domain and user are derived the same way as during install, so the Knox account lookup
        // and the added-via-MDM marker key match what was stored then.
        String user = parseUserName(this.getUserName());
        String domain = this.getDomain();
        String email = this.getEmailAddress();

        if (domain == null || domain.equals("")) {
            domain = parseDomain(this.getUserName());
        }

        String server = this.getHost();

        String mailClient = this.getTargetMailClient();

        // For "gmail" and "outlook", only the restrictions or app data are cleared; the domain and
        // user are not needed. For "samsung", only the matching entry is dropped from the Samsung
        // restriction list.
        if (mailClient != null && !mailClient.equals("default")) {
            if (mailClient.equals("gmail")) {
                removeGmailConfiguration(devicePolicyManager, deviceAdmin);
            } else if (mailClient.equals("outlook")) {
                removeOutlookMailAccount(devicePolicyManager, deviceAdmin);
            } else if (mailClient.equals("samsung")) {
                removeAESamsungAccount(devicePolicyManager, deviceAdmin, domain, user);
            }
        } else {
            // Without the Knox classes, the only route is managed restrictions, and only as owner:
            // the Samsung email app entry is dropped if that app is installed, otherwise the Gmail
            // restrictions are wiped.
            if (!DataUtil.isEDMClassPresent(this.getClass().getClassLoader())) {
                if (DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)) {
                    if (DataUtil.isAppInstalled(this.mContext, "com.samsung.android.email.provider")) {
                        removeAESamsungAccount(devicePolicyManager, deviceAdmin, domain, user);
                    } else {
                        try {
                            devicePolicyManager.setApplicationRestrictions(deviceAdmin, "com.google.android.gm", new Bundle());
                        } catch (Exception ex) {
                            Logger.e(this, "Removing gmail exchange profile exception " + ex.getMessage());
                        }
                    }

                }
                // The logged message and early return also run after a successful owner-side
                // cleanup. No finished callback is issued on this path.
                Logger.i(this, "SAFE API not present, cannot do undoPolicyAndRevertDeviceToDefaults()");
                return;
            }


            // As owner with Knox present, both the restriction entry and any Knox-created account
            // are removed, since either route may have installed it.
            if (DataUtil.isDeviceOwner(this.mContext) || DataUtil.isProfileOwner(this.mContext)) {
                try {
                    removeAESamsungAccount(devicePolicyManager, deviceAdmin, domain, user);
                    if (DataUtil.isEDMClassPresent(this.getClass().getClassLoader())) {
                        removeSamsungAccount(context, domain, user, server, email);
                    } else {
                        finishedSuccess(getIdentifier());
                    }
                } catch (Exception ex) {
                    Logger.e(this, "Removing exchange profile exception " + ex.getMessage());
                }
            } else {
                // A non-owner can only have added the account through the Knox API, so only that
                // removal is attempted.
                removeSamsungAccount(context, domain, user, server, email);
            }
        }
    }

    /**
     * Handles only the username and password case. When PayloadCertificateUUID is set, this method
     * just captures the context, and the account is configured in onCertificateReady.
     */
    @Override
    public void applyPolicy(Context context) {
        // Requires at least one route: the Knox classes for the Knox API, or device or profile
        // ownership for managed restrictions. Otherwise the policy fails at once.
        if (!DataUtil.isEDMClassPresent(this.getClass().getClassLoader()) && !DataUtil.isDeviceOwner(context) && !DataUtil.isProfileOwner(context)) {
            Logger.i(this, "Samsung SDK or AFW not present, cannot do applyPolicy(..)");
            finishedError(getIdentifier(), CommandError.ERROR_SAFE_NOT_PRESENT);
            return;
        }

        this.mContext = context;

        String displayName = getDisplayName();
        String email = getEmailAddress();

        String user = parseUserName(this.getUserName());
        String domain = this.getDomain();
        if (domain == null || domain.equals("")) {
            domain = parseDomain(this.getUserName());
        }
        String server = this.getHost();
        // A missing password becomes the empty string, because both the ExchangeAccount and the
        // eas_password restriction are given a string value.
        String password = this.getPassword() != null ? this.getPassword() : "";
        Boolean ssl = this.getSSL();

        Logger.d(this, "Adding account from username/password");
        Integer numberOfDaysToSync = this.getNumberOfDaysToSync();
        Boolean calendars = this.getCalendarsEnabled();
        Boolean calendarsOverrideableEnabled = this.getCalendarsUserOverridableEnabled();
        Boolean contacts = this.getContactsEnabled();
        Boolean contactsOverrideableEnabled = this.getContactsUserOverridableEnabled();
        Boolean addAccountEnabled = this.getAddAccountEnabled();
        Boolean oAth = this.getOAthEnabled();

        String mailClient = this.getTargetMailClient();

        if (this.getPayloadCertificateUUID() == null) {
            try {
                // Throws on missing fields, and the catch below turns the message into a
                // DOMAIN_EMAIL error, so no client configuration is attempted.
                validatePolicy();

                if (mailClient != null && !mailClient.equals("default")) {
                    // The Gmail restriction set built here carries only a certificate alias and no
                    // password, so this client is accepted only on the certificate path.
                    if (mailClient.equals("gmail")) {
                        Logger.e(this, "Adding ExchangePolicy failed. Cause: no support for username and password authentication");
                        finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, "Adding ExchangePolicy failed. Cause: no support for username and password authentication"));
                    } else if (mailClient.equals("outlook")) {
                        setOutlookMailClientConfiguration(email, domain, displayName, null, server, user, calendars, calendarsOverrideableEnabled, contacts, contactsOverrideableEnabled);
                    } else if (mailClient.equals("samsung")) {
                        setSamsungMailConfiguration(email, domain, displayName, server, user, ssl, numberOfDaysToSync, password, addAccountEnabled, oAth);
                    }
                } else {
                    // The default client goes to the Samsung email app but passes null for
                    // AllowAddAccount, so the allow_add_account restriction is never written in
                    // this case.
                    setSamsungMailConfiguration(email, domain, displayName, server, user, ssl, numberOfDaysToSync, password, null, oAth);
                }
            } catch (Exception e) {
                Logger.e(this, "Adding ExchangePolicy failed. Cause: " + e.getMessage(), e);
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, e.getMessage()));
            }
        }
    }

    /**
     * Each Exchange payload is installed on its own, independent of other policies.
     */
    @Override
    public Policy.InstallationMode getInstallMode() {
        return Policy.InstallationMode.SINGLE_INDEPENDENT;
    }

    /**
     * Called before any configuration. A domain counts as present if it is either set explicitly
     * or can be parsed out of the user name. For example, "CORP\jdoe" with no Domain passes, but
     * "jdoe" with no Domain fails.
     */
    private void validatePolicy() {
        if (TextUtils.isEmpty(this.getUserName())) {
            throw new RuntimeException("Username is empty");
        }

        if (TextUtils.isEmpty(this.getEmailAddress())) {
            throw new RuntimeException("Email is empty");
        }

        String domain = this.getDomain();
        if (TextUtils.isEmpty(parseDomain(this.getUserName())) && TextUtils.isEmpty(domain)) {
            throw new RuntimeException("Domain is empty");
        }
    }

    /**
     * A value of another type makes the cast fail; the exception is printed and null is returned,
     * because the return in finally replaces any exception.
     */
    private String getStringValue(String key) {
        String val = null;
        try {
            val = (String) this.propertyMap.get(key);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            return val;
        }
    }

    /**
     * An absent key gives false, but a non-Boolean value throws ClassCastException to the caller.
     */
    private boolean getBooleanValue(String key) {
        boolean val = false;
        Boolean bVal = (Boolean) this.propertyMap.get(key);
        if (bVal != null) {
            val = bVal;
        }
        return val;
    }

    /**
     * Keeps null for an absent key, unlike getBooleanValue, so callers can tell "not set" from
     * false. A wrongly typed value also gives null.
     */
    private Boolean getBoolean(String key) {
        Boolean val = null;
        try {
            val = (Boolean) this.propertyMap.get(key);

        } catch (Exception e) {

        } finally {
            return val;
        }
    }

    /**
     * An absent key gives 0, which getNumberOfDaysToSync maps to ALL.
     */
    private int getIntValue(String key) {
        int val = 0;
        Integer bVal = (Integer) this.propertyMap.get(key);
        if (bVal != null) {
            val = bVal;
        }
        return val;
    }

    private String getEmailAddress() {
        return getStringValue("EmailAddress");
    }

    private String getHost() {
        return getStringValue("Host");
    }

    private Boolean getSSL() {
        return getBooleanValue("SSL");
    }

    private String getUserName() {
        return getStringValue("UserName");
    }

    private String getDomain() {
        return getStringValue("Domain");
    }

    private String getPassword() {
        return getStringValue("Password");
    }

    /**
     * Converts a day count into one of the six sync-window codes rather than passing the raw
     * number on.
     */
    private Integer getNumberOfDaysToSync() {
        int numOfPastDays = getIntValue("MailNumberOfPastDaysToSync");
        return getMailNumberOfPastDaysToSyncConstant(numOfPastDays);
    }

    private String getCertificateName() {
        return getStringValue("CertificateName");
    }

    private Boolean getPreventMove() {
        return getBooleanValue("PreventMove");
    }

    private Boolean getPreventAppSheet() {
        return getBooleanValue("PreventAppSheet");
    }

    public String getPayloadCertificateUUID() {
        return getStringValue("PayloadCertificateUUID");
    }

    private Boolean getSMIMEEnabled() {
        return getBooleanValue("SMIMEEnabled");
    }

    private String getSMIMESigningCertificateUUID() {
        return getStringValue("SMIMESigningCertificateUUID");
    }

    private String getSMIMEEncryptionCertificateUUID() {
        return getStringValue("SMIMEEncryptionCertificateUUID");
    }

    private String getTargetMailClient() {
        return getStringValue("TargetMailClient");
    }

    /**
     * Maps "modern_auth" to "ModernAuth", any other present value to "BasicAuth", and an absent
     * value to "". The Outlook setup then writes "BasicAuth" for the empty case.
     */
    private String getOutlookAuthenticationType() {
        String type = getStringValue("AuthTypeOutlook");
        if (type != null) {
            if (type.equals("modern_auth")) {
                return "ModernAuth";
            } else {
                return "BasicAuth";
            }
        } else {
            return "";
        }
    }

    private Boolean getContactsEnabled() {
        return getBooleanValue("EnableContacts");
    }

    private Boolean getContactsUserOverridableEnabled() {
        return getBooleanValue("EnableContactsUserOverridable");
    }

    private Boolean getCalendarsEnabled() {
        return getBooleanValue("EnableCalendars");
    }

    private Boolean getCalendarsUserOverridableEnabled() {
        return getBooleanValue("EnableCalendarsUserOverridable");
    }

    /**
     * Read with getBoolean so that an absent AllowAddAccount stays null and the Samsung
     * restriction is left unset.
     */
    private Boolean getAddAccountEnabled() {
        return getBoolean("AllowAddAccount");
    }

    private Boolean getOAthEnabled() {
        return getBooleanValue("OAuth");
    }

    /**
     * Buckets days into ranges. For example, 0 gives ALL (0), 2 gives ONE_DAY (1), 10 gives
     * ONE_WEEK (3) and 20 gives TWO_WEEKS (4). 27 or more, and any negative count, fall to the
     * else branch and give ONE_MONTH (5).
     */
    private int getMailNumberOfPastDaysToSyncConstant(int val) {
        Integer retVal = 0;
        if (val == 0) {
            retVal = ALL;
        } else if (val > 0 && val < 3) {
            retVal = ONE_DAY;
        } else if (val >= 3 && val < 7) {
            retVal = THREE_DAYS;
        } else if (val >= 7 && val < 13) {
            retVal = ONE_WEEK;
        } else if (val >= 13 && val < 27) {
            retVal = TWO_WEEKS;
        } else {
            retVal = ONE_MONTH;
        }
        return retVal.intValue();
    }

    /**
     * Drops everything up to the first backslash, so "CORP\jdoe" becomes "jdoe". Names without a
     * backslash, such as "jdoe@corp", are returned unchanged, and null stays null.
     */
    private String parseUserName(String userName) {
        if (userName != null && userName.contains("\\")) {
            int idx = userName.indexOf("\\");
            return userName.substring(idx + 1);
        }

        return userName;
    }

    /**
     * "CORP\jdoe" gives "CORP" and "jdoe@corp" gives "corp". A leading backslash ("\jdoe") is not
     * taken as a domain and falls to the "@" check, and anything else gives "" rather than null.
     */
    private String parseDomain(String userName) {
        if (userName != null && userName.contains("\\") && userName.indexOf("\\") > 0) {
            return userName.substring(0, userName.indexOf("\\"));
        } else if (userName != null && userName.contains("@")) {
            int idx = userName.indexOf("@");
            return userName.substring(idx + 1);
        } else {
            return "";
        }
    }

    /**
     * Returns the current Exchange list plus one empty trailing slot. The install path fills that
     * slot with the new account, and the removal path skips it. With no existing list, or on any
     * failure, the result is a one-element array holding only that slot.
     */
    private Bundle[] getExistingExchangeConfigs(DevicePolicyManager devicePolicyManager, ComponentName deviceAdmin) {
        try {
            Bundle bundle = devicePolicyManager.getApplicationRestrictions(deviceAdmin, "com.samsung.android.email.provider");
            Parcelable[] existingEasConfigs = bundle.getParcelableArray("eas_email_configuration_list");
            if (existingEasConfigs != null) {
                // Arrays.copyOf pads with null, so two stored configs become a length-3 Bundle
                // array whose last element is null.
                return Arrays.copyOf(existingEasConfigs, existingEasConfigs.length + 1, Bundle[].class);
            } else {
                return new Bundle[1];
            }
        } catch (Exception e) {
            return new Bundle[1];
        }
    }

    /**
     * Returns an exact copy of the legacy list, or null when there is none or reading fails.
     * Callers write the key back only when the result is non-null.
     */
    private Bundle[] getExistingMailConfigs(DevicePolicyManager devicePolicyManager, ComponentName deviceAdmin) {
        try {
            Bundle bundle = devicePolicyManager.getApplicationRestrictions(deviceAdmin, "com.samsung.android.email.provider");
            Parcelable[] existingMailConfigs = bundle.getParcelableArray("legacy_email_configuration_list");
            if (existingMailConfigs != null) {
                return Arrays.copyOf(existingMailConfigs, existingMailConfigs.length, Bundle[].class);
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Removes only accounts this app recorded as added via MDM. The Knox account is found by
     * domain, user and server, or, failing that, by email address among all EAS accounts.
     */
    private void removeSamsungAccount(Context context, String domain, String username, String server, String emailAddress) {
        try {
            ExchangeAccountPolicy accPolicy = EnterpriseDeviceManager.getInstance(context).getExchangeAccountPolicy();
            long accountID = accPolicy.getAccountId(domain, username, server);
            // -1 means the Knox lookup found no match. The email scan keeps the last matching
            // account, and if none matches the id stays -1.
            if (accountID == -1) {
                Account[] all = accPolicy.getAllEASAccounts();
                if (all != null) {
                    for (Account account : all) {
                        if (account.emailAddress.equals(emailAddress))
                            accountID = account.id;
                    }
                }
                Logger.d(this, "Exchange account found by email address: " + accountID);
            }
            // With the empty separator, the key is simply username + domain + server. For example,
            // "jdoe", "CORP" and "srv1" give "jdoeCORPsrv1", the same concatenation the add paths
            // store with setEmailAddedViaMdm.
            String separator = "";
            String EmailCheck = username + separator + domain + separator + server;
            if (AppManager.getInstance(context).getAppConfig().getEmailAddedViaMdm(EmailCheck)) {

                boolean success = accPolicy.deleteAccount(accountID);
                Logger.d(this, "Removing exchange profile... " + success);
                if (success) {
                    // The MDM marker is cleared only after a successful delete, so a failed delete
                    // can be retried on a later removal.
                    accPolicy.sendAccountsChangedBroadcast();
                    AppManager.getInstance(context).getAppConfig().removeEmailAddedViaMdm(EmailCheck);
                } else {
                    Logger.e(this, "Removing Exchange account failed. Cause: SAFE API function returned false");
                }

            } else {
                Logger.w(this, "This account is not added via MDM, skipping.");
            }
        } catch (SecurityException e) {
            Logger.e(this, "Removing ExchangePolicy failed. Cause: " + e.getMessage(), e);
        }
    }

    /**
     * Rebuilds the Samsung email app restrictions without the entries whose eas_user_name equals
     * the given user name. The domain argument is not used for matching.
     */
    private void removeAESamsungAccount(DevicePolicyManager devicePolicyManager, ComponentName deviceAdmin, String domain, String username) {
        Bundle[] existingExchangeConfigs = getExistingExchangeConfigs(devicePolicyManager, deviceAdmin);
        Bundle[] existingMailConfigs = getExistingMailConfigs(devicePolicyManager, deviceAdmin);

        try {
            // Update the list of Exchange accounts.
            Bundle appRestrictions = new Bundle();
            // The array always has at least the trailing empty slot from
            // getExistingExchangeConfigs, so this test always passes. The loop stops one short of
            // the end to skip that null slot.
            if (existingExchangeConfigs.length > 0) {
                List<Bundle> newBundleList = new ArrayList<>();

                for (int i = 0; i < (existingExchangeConfigs.length - 1); i++) {
                    if (!username.equals(existingExchangeConfigs[i].getString("eas_user_name"))) {
                        newBundleList.add(existingExchangeConfigs[i]);
                    }
                }

                // If every entry matched, the list key is left out of the new bundle entirely
                // rather than stored as an empty array.
                if (!newBundleList.isEmpty()) {
                    appRestrictions.putParcelableArray("eas_email_configuration_list", newBundleList.toArray(new Bundle[newBundleList.size()]));
                }
            }

            // Re-add any previous legacy email configurations that might be there.
            if (existingMailConfigs != null) {
                appRestrictions.putParcelableArray("legacy_email_configuration_list", existingMailConfigs);
            }

            // setApplicationRestrictions replaces the whole restriction bundle for the package,
            // which is why the kept Exchange entries and the legacy list are put back in before
            // this call.
            devicePolicyManager.setApplicationRestrictions(deviceAdmin, "com.samsung.android.email.provider", appRestrictions);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one Exchange entry to the Samsung email app's managed restrictions. This needs the
     * app installed and this app as device or profile owner, and each failed precondition gives
     * its own DOMAIN_EMAIL error.
     */
    private void setSamsungAEMailClientConfiguration(String address, String domain, String acccountDisplayName, String acidCert, String server, String username, Boolean ssl, int numOfPastDays, String password, Boolean allowAddAccount, boolean oAuth) {
        if (DataUtil.isAppInstalled(this.mContext, "com.samsung.android.email.provider")) {
            if (DataUtil.isDeviceOwner(this.mContext) || DataUtil.isProfileOwner(this.mContext)) {
                try {
                    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) this.mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName deviceAdmin = new ComponentName(this.mContext, BrariFenDeviceAdminReceiver.class);
                    Bundle[] existingExchangeConfigs = getExistingExchangeConfigs(devicePolicyManager, deviceAdmin);
                    Bundle[] existingMailConfigs = getExistingMailConfigs(devicePolicyManager, deviceAdmin);

                    // Update the app restrictions with the additional configuration to add.
                    Bundle appRestrictions = new Bundle();

                    // AllowAddAccount is written only when the payload set it, so an absent value
                    // leaves the app's own default in place.
                    if (allowAddAccount != null) {
                        appRestrictions.putBoolean("allow_add_account", allowAddAccount);
                    }

                    Bundle tmp = new Bundle();

                    tmp.putString("eas_email_address", address);
                    tmp.putString("eas_domain", domain);
                    tmp.putString("eas_account_name", acccountDisplayName);
                    // OAuth adds the eas_oauth_type entry; with it false, the key is left out.
                    if (oAuth) {
                        tmp.putString("eas_oauth_type", "1");
                    }

                    String naAlias = null;

                    // A certificate alias is added only on the certificate path. The username and
                    // password path passes null and relies on eas_password.
                    if (acidCert != null) {
                        naAlias = acidCert;
                        tmp.putString("eas_cba_certificate_alias", naAlias);
                    }

                    tmp.putBoolean("eas_trust_all", false);
                    tmp.putString("eas_server_name", server);
                    tmp.putString("eas_user_name", username);
                    tmp.putBoolean("eas_use_ssl", ssl);
                    tmp.putString("eas_period_email", String.valueOf(numOfPastDays));
                    tmp.putString("eas_password", password);

                    // Fills the empty slot reserved by getExistingExchangeConfigs. For example,
                    // with two stored entries, the new one goes to index 2 and earlier entries
                    // stay in place.
                    existingExchangeConfigs[existingExchangeConfigs.length - 1] = tmp;

                    appRestrictions.putParcelableArray("eas_email_configuration_list", existingExchangeConfigs);

                    // Re-add any previous email configurations that might be there.
                    if (existingMailConfigs != null) {
                        // Re-added because the whole bundle is replaced below, which would
                        // otherwise drop the legacy list.
                        appRestrictions.putParcelableArray("legacy_email_configuration_list", existingMailConfigs);
                    }

                    devicePolicyManager.setApplicationRestrictions(deviceAdmin, "com.samsung.android.email.provider", appRestrictions);

                    // Do some logging stuff.
                    Logger.i(this, "Exchange Account added: " + address);

                    // Mark it as done.
                    finishedSuccess(getIdentifier());
                } catch (Exception e) {
                    Logger.e(this, "Adding new account failed, cause: " + e.getMessage());
                    finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, e.getMessage()));
                }
            } else {
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, "The policy is for Android enterprise/Samsung devices only."));
            }
        } else {
            this.finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, "The com.samsung.android.email.provider application is not installed on the device"));
        }
    }

    /**
     * Certificate variant of the Samsung setup. An owner uses the restriction route with the
     * alias, and the byte data is not passed there. Otherwise the Knox API route is used, where
     * the certificate is attached either as raw data or as an alias.
     */
    private void setSamsungCertificateMailConfiguration(String address, String domain, String acccountDisplayName, String acidCert, String server, String username, Boolean ssl, int numOfPastDays, String password, byte[] data, Boolean allowAddAccount, boolean oAuth) {
        if (DataUtil.isDeviceOwner(this.mContext) || DataUtil.isProfileOwner(this.mContext)) {
            setSamsungAEMailClientConfiguration(address, domain, acccountDisplayName, acidCert, server, username, ssl, numOfPastDays, password, allowAddAccount, oAuth);
            return;
        }


        if (DataUtil.isEDMClassPresent(this.getClass().getClassLoader())) {
            ExchangeAccountPolicy accPolicy = EnterpriseDeviceManager.getInstance(this.mContext).getExchangeAccountPolicy();
            // A result of -1 means no account exists for this domain, user and server, so a new
            // one is created. Any other id sends the update to ExchangePolicyHelper.
            long accountID = accPolicy.getAccountId(domain, username, server);

            if (accountID == -1) {
                // The app's stored keystore password, if non-empty, is set as the certificate
                // password on the new account.
                String accountPassword = AppManager.getInstance(this.mContext).getAppConfig().getKeystorePassword();

                ExchangeAccount account = new ExchangeAccount(address, username, domain, server, password);
                account.displayName = acccountDisplayName;
                account.syncLookback = numOfPastDays;
                account.syncInterval = 5;
                account.isDefault = false;
                account.protocolVersion = "12.0";
                account.signature = "";

                account.emailNotificationVibrateAlways = false;
                account.useSSL = ssl;

                account.acceptAllCertificates = false;
                account.serverPathPrefix = "";

                account.peakStartTime = 480;
                account.peakEndTime = 1020;
                account.peakDays = 62;
                account.periodCalendar = 4;
                account.offPeak = -2;
                account.roamingSchedule = 0;

                account.retrivalSize = 3;
                account.isNotify = true;

                account.syncContacts = 1;
                account.syncCalendar = 1;

                // Below Android N the raw certificate bytes are attached; from N onwards only the
                // alias of the installed certificate is given.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    account.certificateData = data;
                } else {
                    account.certificateAlias = acidCert;
                }

                if (accountPassword != null && !accountPassword.equals("")) {
                    account.certificatePassword = accountPassword;
                }

                // addNewAccount returns a negative value on failure. The id is assigned inline so
                // the success log shows the new account id.
                if ((accountID = accPolicy.addNewAccount(account)) >= 0) {
                    accPolicy.sendAccountsChangedBroadcast();
                    Logger.i(this, "Account created: " + accountID);
                    // Records the username + domain + server key that removeSamsungAccount checks
                    // before it deletes anything.
                    AppManager.getInstance(this.mContext).getAppConfig().setEmailAddedViaMdm(username + domain + server);
                    finishedSuccess(getIdentifier());
                } else {
                    Logger.e(this, "Adding new account failed");
                    finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, "Adding new account failed"));
                }
            } else {
                // For an existing account, the work is handed to the ExchangePolicyHelper activity
                // with the account details, the old id and the keystore bytes. This method reports
                // no result on this path; only the policy identifier is passed along.
                Intent intent = new Intent(this.mContext, ExchangePolicyHelper.class);
                intent.putExtra("displayName", acccountDisplayName);
                intent.putExtra("emailAddress", address);
                intent.putExtra("easUser", username);
                intent.putExtra("easDomain", domain);
                intent.putExtra("serverAddress", server);
                intent.putExtra("serverPassword", password);
                intent.putExtra("ssl", ssl);
                intent.putExtra("numDaysToSync", numOfPastDays);
                intent.putExtra("accountIdOld", accountID);
                intent.putExtra("fromCert", true);
                intent.putExtra("p12Keystore", data);
                intent.putExtra("identifier", getIdentifier());
                // NEW_TASK is needed because the activity is started from a context that may not
                // be an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        } else {
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, "The policy is for Samsung devices only."));
        }

    }

    /**
     * Username and password variant of the Samsung setup. It requires the Samsung email app, then
     * prefers the restriction route as owner and falls back to the Knox API when its classes are
     * present.
     */
    private void setSamsungMailConfiguration(String address, String domain, String acccountDisplayName, String server, String username, Boolean ssl, int numOfPastDays, String password, Boolean allowAddAccount, boolean oAuth) {
        if (DataUtil.isAppInstalled(this.mContext, "com.samsung.android.email.provider")) {
            ExchangeAccountPolicy accPolicy = EnterpriseDeviceManager.getInstance(this.mContext).getExchangeAccountPolicy();

            if (DataUtil.isDeviceOwner(this.mContext) || DataUtil.isProfileOwner(this.mContext)) {
                try {
                    // The helper reports its own success or failure, so this catch only covers
                    // exceptions that escape it.
                    setSamsungAEMailClientConfiguration(address, domain, acccountDisplayName, null, server, username, ssl, numOfPastDays, password, allowAddAccount, oAuth);
                } catch (Exception e) {
                    Logger.e(this, "Adding new account failed, cause: " + e.getMessage());
                    finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, e.getMessage()));
                }
            } else if (DataUtil.isEDMClassPresent(this.getClass().getClassLoader())) {
                // Same existence check as in the certificate variant: -1 creates a new account,
                // and any other id goes to ExchangePolicyHelper with fromCert false.
                long accountID = accPolicy.getAccountId(domain, username, server);
                // The password is masked in this debug line while the other account fields are
                // logged as given.
                Logger.d(this, "Account to add: displayName=" + acccountDisplayName + "; emailAddress=" + address + "; easUser=" + username + "; easDomain=" + domain + "; serverAddress=" + server + "; serverPassword=***" + "; ssl=" + ssl + "; numDaysToSync=" + numOfPastDays);

                if (accountID == -1) {
                    try {
                        Logger.d(this, "Adding new account");

                        final ExchangeAccount account = new ExchangeAccount(address, username, domain, server, password);
                        account.displayName = acccountDisplayName;
                        account.syncLookback = numOfPastDays;
                        account.syncInterval = 5;
                        account.isDefault = false;
                        account.protocolVersion = "12.0";
                        account.signature = "";

                        account.emailNotificationVibrateAlways = true;
                        account.useSSL = ssl;

                        account.acceptAllCertificates = false;
                        account.serverPathPrefix = "";

                        long accountId = accPolicy.addNewAccount(account);
                        if (accountId >= 0) {
                            accPolicy.sendAccountsChangedBroadcast();
                            Logger.i(this, "Account created!: " + accountId);
                            // Marker key stored after success so a later undo can recognise and
                            // delete this account.
                            AppManager.getInstance(this.mContext).getAppConfig().setEmailAddedViaMdm(username + domain + server);
                            finishedSuccess(getIdentifier());
                        } else {
                            Logger.e(this, "Adding new account failed");
                            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, "Adding new account failed"));
                        }
                    } catch (Exception e) {
                        String errorMsg = "Adding new account failed. Cause: " + e.getMessage();
                        Logger.e(this, errorMsg, e);
                        finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, errorMsg));
                    }
                } else {
                    // Unlike the certificate variant, no p12Keystore extra is sent, because this
                    // path has no certificate data.
                    Logger.d(this, "Account already exist, accountIdOld=" + accountID);
                    Intent intent = new Intent(this.mContext, ExchangePolicyHelper.class);
                    intent.putExtra("displayName", acccountDisplayName);
                    intent.putExtra("emailAddress", address);
                    intent.putExtra("easUser", username);
                    intent.putExtra("easDomain", domain);
                    intent.putExtra("serverAddress", server);
                    intent.putExtra("serverPassword", password);
                    intent.putExtra("ssl", ssl);
                    intent.putExtra("numDaysToSync", numOfPastDays);
                    intent.putExtra("accountIdOld", accountID);
                    intent.putExtra("fromCert", false);
                    intent.putExtra("identifier", getIdentifier());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            } else {
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, "The policy is for Samsung devices only."));
            }
        } else {
            this.finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, "The com.samsung.android.email.provider application is not installed on the device."));
        }
    }

    /**
     * Writes a single Outlook email profile as the Outlook package's managed restrictions and
     * posts a notification that opens the app. Requirements and error messages mirror the Samsung
     * restriction route.
     */
    private void setOutlookMailClientConfiguration(String email, String domain, String accountDisplayName, String certificateAlias, String server, String username, Boolean syncCalendars, Boolean changeCalendarSync, Boolean syncContacts, Boolean changeContactSync) {
        if (DataUtil.isAppInstalled(this.mContext, "com.microsoft.office.outlook")) {
            if (DataUtil.isDeviceOwner(this.mContext) || DataUtil.isProfileOwner(this.mContext)) {
                try {
                    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) this.mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName deviceAdmin = new ComponentName(this.mContext, BrariFenDeviceAdminReceiver.class);

                    String oAuthType = getOutlookAuthenticationType();

                    // Update the app restrictions with the additional configuration to add.
                    Bundle appRestrictions = new Bundle();

                    appRestrictions.putString("com.microsoft.outlook.EmailProfile.EmailAddress", email);
                    appRestrictions.putString("com.microsoft.outlook.EmailProfile.AccountDomain", domain);
                    appRestrictions.putString("com.microsoft.outlook.EmailProfile.EmailAccountName", accountDisplayName);
                    // An empty type from getOutlookAuthenticationType means AuthTypeOutlook was
                    // absent, and BasicAuth is used then.
                    if (!oAuthType.equals("")) {
                        appRestrictions.putString("com.microsoft.outlook.EmailProfile.AccountType", oAuthType);
                    } else {
                        appRestrictions.putString("com.microsoft.outlook.EmailProfile.AccountType", "BasicAuth");
                    }
                    appRestrictions.putString("com.microsoft.outlook.EmailProfile.ServerHostName", server);
                    appRestrictions.putString("com.microsoft.outlook.EmailProfile.EmailUPN", username);

                    // A non-null alias, which only the certificate path supplies, selects
                    // certificate server authentication. The alias value itself is not written.
                    if (certificateAlias != null) {
                        appRestrictions.putString("com.microsoft.outlook.EmailProfile.ServerAuthentication", "Certificates");
                    } else {
                        appRestrictions.putString("com.microsoft.outlook.EmailProfile.ServerAuthentication", "Username and Password");
                    }

                    // The calendar and contact flags come from getBooleanValue, so absent payload
                    // keys are written as false instead of being omitted.
                    appRestrictions.putBoolean("com.microsoft.outlook.Calendar.NativeSyncEnabled", syncCalendars);
                    appRestrictions.putBoolean("com.microsoft.outlook.Calendar.NativeSyncEnabled.UserChangeAllowed", changeCalendarSync);

                    appRestrictions.putBoolean("com.microsoft.outlook.Contacts.LocalSyncEnabled", syncContacts);
                    appRestrictions.putBoolean("com.microsoft.outlook.Contacts.LocalSyncEnabled.UserChangeAllowed", changeContactSync);

                    devicePolicyManager.setApplicationRestrictions(deviceAdmin, "com.microsoft.office.outlook", appRestrictions);

                    // getLaunchIntentForPackage can return null; the intent is passed on to
                    // Alert.buildNotification as is.
                    Intent mailAppIntent = this.mContext.getPackageManager().getLaunchIntentForPackage("com.microsoft.office.outlook");
                    Alert.buildNotification(this.mContext, mailAppIntent, "New email account", Settings.System.DEFAULT_NOTIFICATION_URI, "Mail Account", R.drawable.icon);

                    // Do some logging stuff.
                    Logger.i(this, "Exchange Account added: " + email);

                    // Mark it as done.
                    finishedSuccess(getIdentifier());
                } catch (Exception e) {
                    Logger.e(this, "Adding new account failed, cause: " + e.getMessage());
                    finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, e.getMessage()));
                }
            } else {
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, "The policy is for Android enterprise/Samsung devices only."));
            }
        } else {
            this.finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, "The com.microsoft.office.outlook application is not installed on the device"));
        }
    }

    /**
     * Removal wipes all Outlook app data instead of editing restrictions. This runs only on
     * Android P and later and does nothing on older versions; the completion callback is empty.
     */
    private void removeOutlookMailAccount(DevicePolicyManager devicePolicyManager, ComponentName deviceAdmin) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    devicePolicyManager.clearApplicationUserData(deviceAdmin, "com.microsoft.office.outlook", mContext.getMainExecutor(), (s, b) -> {
                        // Callback code to be executed when the user data has been cleared
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used only on certificate paths. It sets the Gmail app restrictions with the certificate
     * alias and no password, and then notifies the user as the Outlook path does.
     */
    private void setGmailConfiguration(String email, String certificateAlias, String server, String username, Boolean ssl) {
        if (DataUtil.isAppInstalled(this.mContext, "com.google.android.gm")) {
            if (DataUtil.isDeviceOwner(this.mContext) || DataUtil.isProfileOwner(this.mContext)) {
                try {
                    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) this.mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName deviceAdmin = new ComponentName(this.mContext, BrariFenDeviceAdminReceiver.class);

                    Bundle appRestrictions = new Bundle();

                    appRestrictions.putString("email_address", email);
                    appRestrictions.putString("exchange_login_certificate_alias", certificateAlias);
                    appRestrictions.putString("exchange_host", server);
                    appRestrictions.putString("exchange_username", username);
                    appRestrictions.putBoolean("exchange_trust_all_certificates", false);
                    appRestrictions.putBoolean("exchange_ssl_required", ssl);

                    // Replaces any previous Gmail restrictions, so only one Exchange profile is
                    // kept there.
                    devicePolicyManager.setApplicationRestrictions(deviceAdmin, "com.google.android.gm", appRestrictions);

                    Intent mailAppIntent = this.mContext.getPackageManager().getLaunchIntentForPackage("com.google.android.gm");

                    Alert.buildNotification(this.mContext, mailAppIntent, "New email account", Settings.System.DEFAULT_NOTIFICATION_URI, "Mail Account", R.drawable.icon);

                    // Do some logging stuff.
                    Logger.i(this, "Exchange Account added to GMail: " + email);

                    // Mark it as done.
                    finishedSuccess(getIdentifier());
                } catch (Exception e) {
                    Logger.e(this, "Adding new account failed, cause: " + e.getMessage());
                    finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, e.getMessage()));
                }
            } else {
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, "The policy is for Android enterprise/Samsung devices only."));
            }
        } else {
            this.finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, "The com.google.android.gm application is not installed on the device"));
        }
    }

    /**
     * Writing an empty bundle clears all managed restrictions for the Gmail package.
     */
    private void removeGmailConfiguration(DevicePolicyManager devicePolicyManager, ComponentName deviceAdmin) {
        try {
            devicePolicyManager.setApplicationRestrictions(deviceAdmin, "com.google.android.gm", new Bundle());
        } catch (Exception ex) {
            Logger.e(this, "Removing gmail exchange profile exception " + ex.getMessage());
        }
    }

    /**
     * Callback for the certificate path. It acts only when this policy names a
     * PayloadCertificateUUID, which is the case applyPolicy skipped. The friendlyName argument is
     * not used.
     */
    @Override
    public void onCertificateReady(String certificateAlias, String friendlyName, byte[] certificate) {
        String mailClient = this.getTargetMailClient();

        if (this.getPayloadCertificateUUID() != null) {
            Logger.d(this, "Adding account from certificate");

            // A null certificate fails the policy before any client is configured.
            if (certificate == null) {
                //set this command failed
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_EMAIL, "Certificate not recieved."));
            } else {
                String displayName = this.getDisplayName();
                String email = this.getEmailAddress();

                String user = parseUserName(this.getUserName());
                String domain = this.getDomain();

                if (domain == null || domain.equals("")) {
                    domain = parseDomain(this.getUserName());
                }
                String server = this.getHost();
                String password = this.getPassword() != null ? this.getPassword() : "";
                Boolean ssl = this.getSSL();
                // Fields are read again from the property map the same way as in applyPolicy, so
                // both paths derive identical user, domain and sync values.
                Integer numberOfDaysToSync = this.getNumberOfDaysToSync();


                Boolean calendars = this.getCalendarsEnabled();
                Boolean calendarsOverrideableEnabled = this.getCalendarsUserOverridableEnabled();
                Boolean contacts = this.getContactsEnabled();
                Boolean contactsOverrideableEnabled = this.getContactsUserOverridableEnabled();
                Boolean addAccountEnabled = this.getAddAccountEnabled();
                Boolean oAth = this.getOAthEnabled();


                // Each explicit client gets its certificate-capable setup. An unrecognised value
                // matches no branch.
                if (mailClient != null && !mailClient.equals("default")) {
                    if (mailClient.equals("gmail")) {
                        setGmailConfiguration(email, certificateAlias, server, user, ssl);
                    } else if (mailClient.equals("outlook")) {
                        setOutlookMailClientConfiguration(email, domain, displayName, certificateAlias, server, user, calendars, calendarsOverrideableEnabled, contacts, contactsOverrideableEnabled);
                    } else if (mailClient.equals("samsung")) {
                        setSamsungCertificateMailConfiguration(email, domain, displayName, certificateAlias, server, user, ssl, numberOfDaysToSync, password, certificate, addAccountEnabled, oAth);
                    }
                } else {
                    // Without the Knox classes, an owner uses the Samsung email app if it is
                    // installed and otherwise falls back to Gmail. A non-owner gets no
                    // configuration and no result here.
                    if (!DataUtil.isEDMClassPresent(this.getClass().getClassLoader())) {
                        if (DataUtil.isDeviceOwner(this.mContext) || DataUtil.isProfileOwner(this.mContext)) {
                            if (DataUtil.isAppInstalled(this.mContext, "com.samsung.android.email.provider")) {
                                setSamsungAEMailClientConfiguration(email, domain, displayName, certificateAlias, server, user, ssl, numberOfDaysToSync, password, addAccountEnabled, oAth);
                            } else {
                                setGmailConfiguration(email, certificateAlias, server, user, ssl);
                            }
                        }
                    } else {
                        // With the Knox classes present, setSamsungCertificateMailConfiguration
                        // itself still prefers the restriction route when this app is owner.
                        setSamsungCertificateMailConfiguration(email, domain, displayName, certificateAlias, server, user, ssl, numberOfDaysToSync, password, certificate, addAccountEnabled, oAth);
                    }
                }
            }
        }
    }

    /**
     * Static helpers that recognise Exchange payloads before a policy object exists, or for an
     * already built policy.
     */
    public static class Tools {
        public static boolean isExchangePolicyMap(Map<String, Object> payloadMap) {
            String type = AbstractPolicy.getPayloadType(payloadMap);
            // The comparison ignores case, and a missing payload type counts as not matching.
            return type != null && type.equalsIgnoreCase(TYPE_EXCHANGE_POLICY);
        }

        public static boolean isExchangePolicy(Policy policy) {
            String type = policy.getType();
            return type != null && type.equalsIgnoreCase(TYPE_EXCHANGE_POLICY);
        }

    }

}
