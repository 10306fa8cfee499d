/*
 * Turns an Exchange account payload, held as a property map, into an account inside a Knox
 * container, and removes that account again. applyPolicy validates the map and adds a
 * password-based account directly. When the payload names a certificate, the add is left to
 * onCertificateReady, which uses the delivered keystore bytes. Both paths first look up an
 * existing account by domain, user and host; if one is found, this serialized policy goes to a
 * helper activity that asks the user before replacing it. A successful add records a marker in
 * AppConfig, and undoPolicyAndRevertDeviceToDefaults deletes only accounts that carry that marker.
 */
package com.brarifen.fort.domain.profile.knox;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brarifen.fort.activities.ExchangePolicyHelper;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.profile.policy.AbstractPolicy;
import com.brarifen.fort.domain.profile.policy.CertificatePolicy;
import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializable so the whole policy can travel as an Intent extra to the confirmation activity; the
 * listener interface lets the certificate flow call onCertificateReady once the keystore is
 * available.
 */
public class KnoxExchangePolicy extends AbstractPolicy implements CertificatePolicy.OnCertificateReadyListener, Serializable  {
    private static final long serialVersionUID = 232416840825127018L;

    /**
     * Tools compares payload types against this string ignoring case.
     */
    public static final String TYPE_EXCHANGE_POLICY = "com.apple.eas.account";

    /**
     * Built from an empty map, so its getters give null for strings, false for booleans and 0 for
     * ints.
     */
    public static final KnoxExchangePolicy EMPTY = new KnoxExchangePolicy(new HashMap<>());

    /**
     * Transient, so it is null after the policy is deserialized from an Intent;
     * doAddExcangeAccount reads it through AppManager, so setContext must be called first in that
     * case.
     */
    private transient Context mContext;

    /**
     * Codes produced by getMailNumberOfPastDaysToSyncConstant and written to
     * ExchangeAccount.syncLookback.
     */
    private static int ALL = 0;
    private static int ONE_DAY = 1;
    private static int THREE_DAYS = 2;
    private static int ONE_WEEK = 3;
    private static int TWO_WEEKS = 4;
    private static int ONE_MONTH = 5;

    public KnoxExchangePolicy(Map<String, Object> propertyList) {
        super(propertyList);
    }

    @Override
    public void undoPolicyAndRevertDeviceToDefaults(Context context) {
        mContext = context;
        Logger.d(this, "undoPolicyAndRevertDeviceToDefaults()");
        if (!DataUtil.isKnoxPresent()) {
            Logger.i(this, "Knox API not present, cannot do undoPolicyAndRevertDeviceToDefaults()");
            return;
        }

        String emailAddress = getUserName();
        emailAddress = parseUserName(emailAddress);
        String domain = getDomain();
        if (domain == null || domain.equals("")){
            domain = parseDomain(getUserName());
        }
        String serverAddress = getHost();

        try {
            final EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance(mContext);
            ExchangeAccountPolicy eap = null;
            if (DataUtil.isKnoxContainerConfigurationPresent()) {
                eap = ekm.getKnoxContainerManager(AppManager.getInstance(mContext).getAppConfig().getKnoxContainerId()).getExchangeAccountPolicy();
            }
            long accountIdOld = eap.getAccountId(domain, emailAddress, serverAddress);
            // The key is user + domain + host concatenated, the same key doAddExcangeAccount
            // stores. Accounts without the marker, such as ones added by hand, are left in place.
            if(AppManager.getInstance(context).getAppConfig().getEmailAddedViaMdm(emailAddress + domain + serverAddress)) {
            boolean success = eap.deleteAccount(accountIdOld);
            Logger.d(this, "Removing Knox exchange profile... " + success);
            if (success) {
                // The marker is removed only after a successful delete, so a failed delete keeps
                // it and a later undo can try again.
                eap.sendAccountsChangedBroadcast();
                AppManager.getInstance(context).getAppConfig().removeEmailAddedViaMdm(emailAddress + domain + serverAddress);
            } else {
                Logger.e(this, "Removing Exchange account failed. Cause: KNOX API function returned false");
            }
            } else {
                Logger.w(this, "This account is not added via MDM, skipping.");
            }

        } catch (Exception e) {
            // Failures here are only logged; undo reports no result to the caller.
            Logger.e(this, "Removing ExchangePolicy failed. Cause: " + e.getMessage(), e);
        }
    }

    @Override
    public void applyPolicy(Context context) {
        // Kept because onCertificateReady and doAddExcangeAccount run later without a context
        // argument.
        mContext = context;
        // Nothing is attempted without an active container, and the command fails with
        // ERROR_KNOX_NOT_PRESENT.
        if(!DataUtil.isKnoxContainerActive(context)){
            Logger.i(this, "Samsung KNOX not present, cannot apply ExchangePolicy");
            finishedError(getIdentifier(), CommandError.ERROR_KNOX_NOT_PRESENT);
            return;
        }
        try {
            final EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance(mContext);
            ExchangeAccountPolicy eap = null;
            if (DataUtil.isKnoxContainerConfigurationPresent()) {
                eap = ekm.getKnoxContainerManager(AppManager.getInstance(context).getAppConfig().getKnoxContainerId()).getExchangeAccountPolicy();
            }

            // validatePolicy throws a RuntimeException for a missing username, email or domain;
            // the outer catch turns its message into a DOMAIN_KNOX error.
            validatePolicy();
            // Accounts with a certificate are added in onCertificateReady()
            if (getPayloadCertificateUUID() == null) {
                Logger.d(this, "Adding account from username/password");
                // A certificate payload skips this block and gets no finished call here; its
                // result comes from onCertificateReady. The code treats -1 as meaning no matching
                // account exists.
                long accountIdOld = oldAccountId(eap);

                if (accountIdOld == -1) {
                    //Old account does not exist
                    try {
                        Logger.d(this, "Adding new account");
                        // Null filename, password and certificate select the password-only branch
                        // of doAddExcangeAccount.
                        long accountIdNew = doAddExcangeAccount(eap, null, null, null);
                        if (accountIdNew >= 0) {
                            eap.sendAccountsChangedBroadcast();
                            Logger.i(this, "Account created!: " + accountIdNew);
                            finishedSuccess(getIdentifier());
                        } else {
                            Logger.e(this, "Adding new account failed");
                            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Adding new account failed"));
                        }
                    } catch (Exception e) {
                        String message = "Adding new account failed. Cause: " + e.getMessage();
                        Logger.e(this, message, e);
                        finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_KNOX, message));
                    }
                } else {
                    Logger.d(this, "Account already exist, accountIdOld=" + accountIdOld);
                    // No finished call is made on this branch; the outcome is left to the launched
                    // activity, which receives the existing account id and the identifier.
                    Intent helperIntent = new Intent(mContext, ExchangePolicyHelper.class);
                    helperIntent.putExtra("message", "Exchange acount + '" + getUserName()
                            + "' already exists in Knox container. Do you want to delete the old one (in case you choose No, new account will not be installed)?");
                    // The policy is passed serialized; its context is not, being transient.
                    helperIntent.putExtra("policy", this);
                    helperIntent.putExtra("oldAccountId", accountIdOld);
                    helperIntent.putExtra("fromCert", false);
                    helperIntent.putExtra("identifier", getIdentifier());

                    // Starting an activity from a non-Activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    helperIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(helperIntent);
                }
            }
        } catch (Exception e) {
            Logger.e(this, "Adding ExchangePolicy failed. Cause: " + e.getMessage(), e);
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_KNOX, e.getMessage()));
        }
    }

    @Override
    public Policy.InstallationMode getInstallMode() {
        return Policy.InstallationMode.SINGLE_INDEPENDENT;
    }

    @Override
    public void onCertificateReady(String filename, String password, byte[] pin) {
        // Acts only for payloads that name a certificate; for other payloads applyPolicy has
        // already handled the account.
        if (getPayloadCertificateUUID() != null) {
            Logger.d(this, "Adding account from certificate");
            // A null keystore means the certificate never arrived, so the command fails instead of
            // adding an account without it.
            if (pin == null) {
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Certificate not recieved from the server"));
                return;
            }

            if (DataUtil.isEDMClassPresent(getClass().getClassLoader())) {
                try {
                    final EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance(mContext);
                    ExchangeAccountPolicy eap = null;
                    if (DataUtil.isKnoxContainerConfigurationPresent()) {
                        eap = ekm.getKnoxContainerManager(AppManager.getInstance(mContext).getAppConfig().getKnoxContainerId()).getExchangeAccountPolicy();
                    }
                    long accountIdOld = oldAccountId(eap);
                    if (accountIdOld == -1) {
                        //Old account does not exist
                        long accountIdNew = doAddExcangeAccount(eap, filename, password, pin);

                        if (accountIdNew >= 0) {
                            eap.sendAccountsChangedBroadcast();
                            Logger.i(this, "Account created: " + accountIdNew);
                            finishedSuccess(getIdentifier());
                        } else {
                            Logger.e(this, "Adding new account failed");
                            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_KNOX, "Adding new account failed"));

                        }
                    } else {
                        Logger.d(this, "Found old email accout, will first dosplay alert window to user.");
                        // fromCert true and the keystore bytes in p12Keystore let the activity
                        // rebuild the certificate account after deleting the old one.
                        Intent helperIntent = new Intent(mContext, KnoxExchangePolicyHelper.class);
                        helperIntent.putExtra("message", "Exchange acount + '" + getUserName()
                                + "' already exists in Knox container. Do you want to delete the old one (in case you choose No, new account will not be installed)?");
                        helperIntent.putExtra("policy", this);
                        helperIntent.putExtra("oldAccountId", accountIdOld);
                        helperIntent.putExtra("fromCert", true);
                        helperIntent.putExtra("p12Keystore", pin);
                        helperIntent.putExtra("identifier", getIdentifier());

                        helperIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(helperIntent);
                    }
                } catch (Exception e) {
                    String message = "Adding new account failed. Cause: " + e.getMessage();
                    Logger.e(this, message, e);
                    finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_KNOX, message));
                }
            } else {
                finishedError(getIdentifier(), CommandError.ERROR_KNOX_NOT_PRESENT);
            }
        }
    }



    /**
     * Do actual adding of Exchange account
     */
    public long doAddExcangeAccount(ExchangeAccountPolicy eap, String filename, String password, byte[] pin) {
        // Reads mContext, so a context must be set before this runs, including when the call comes
        // from the helper activity.
        AppConfig appConfig = AppManager.getInstance(mContext).getAppConfig();
        String keystorePassword = appConfig.getKeystorePassword();

        String displayName = getDisplayName();
        String emailAddress = getEmailAddress();
        String emailUser = getUserName();
        String emailUsername = parseUserName(emailUser);
        String domain = getDomain();
        // Falls back to the domain embedded in UserName, giving "corp" for user@corp; it gives an
        // empty string if none is embedded.
        if (domain == null || domain.equals("")){
            domain = parseDomain(getUserName());
        }
        String serverAddress = getHost();
        // An empty string stands in when the payload has no Password key.
        String serverPassword = "";

        if (getPassword() != null) {
            serverPassword = getPassword();
        }

        Boolean ssl = getSSL();
        // For example, a MailNumberOfPastDaysToSync of 14 becomes 4 (TWO_WEEKS).
        Integer numDaysToSync = getNumberOfDaysToSync();
        ExchangeAccount ea = null;

        Logger.d(this, "Account to add: displayName=" + displayName + "; emailAddress=" + emailAddress
                + "; easUser=" + emailUsername + "; easDomain=" + domain + "; serverAddress=" + serverAddress + "; serverPassword=***"
                + "; ssl=" + ssl + "; numDaysToSync=" + numDaysToSync);

        long accountIdNew = -1;

        // The certificate branch sets the same base fields as the password branch, plus schedule,
        // sync and certificate fields.
        if (pin != null) {
            ea = new ExchangeAccount(emailAddress, emailUsername, domain, serverAddress, serverPassword);
            ea.displayName = displayName;
            ea.syncLookback = numDaysToSync;
            ea.syncInterval = 5;
            ea.isDefault = false;
            ea.protocolVersion = "12.0";
            ea.signature = "";

            ea.emailNotificationVibrateAlways = true;
            ea.useSSL = ssl;
            ea.acceptAllCertificates = false;
            ea.serverPathPrefix = "";
            ea.peakStartTime = 480;
            ea.peakEndTime = 1020;
            ea.peakDays = 62;
            ea.periodCalendar = 4;
            ea.offPeak = -2;
            ea.roamingSchedule = 1;
            ea.retrivalSize = 3;
            ea.isNotify = true;
            ea.syncContacts = 1;
            ea.syncCalendar = 4;
            ea.certificateData = pin;
            // The certificate password comes from AppConfig's keystore password, not from the
            // password argument.
            ea.certificatePassword = keystorePassword;
            accountIdNew = eap.addNewAccount(ea);
        } else {
            ea = new ExchangeAccount(emailAddress, emailUsername, domain, serverAddress, serverPassword);
            ea.displayName = displayName;
            ea.syncLookback = numDaysToSync;
            ea.syncInterval = 5;
            ea.isDefault = false;
            ea.protocolVersion = "12.0";
            ea.signature = "";
            ea.emailNotificationVibrateAlways = true;
            ea.useSSL = ssl;
            ea.acceptAllCertificates = false;
            ea.serverPathPrefix = "";
            accountIdNew = eap.addNewAccount(ea);
        }
        // The marker key is the parsed user, domain and host, which undo rebuilds the same way to
        // decide whether it may delete the account.
        if (accountIdNew != -1) {
            AppManager.getInstance(mContext).getAppConfig().setEmailAddedViaMdm(emailUsername + domain +serverAddress);
        }

        return accountIdNew;
    }

    /**
     * Uses the same user and domain derivation as doAddExcangeAccount, so re-applying a profile
     * finds the account it created earlier.
     */
    private long oldAccountId(final ExchangeAccountPolicy eap) {
        String serverAddress = getHost();
        String emailUser = getUserName();
        emailUser = parseUserName(emailUser);

        String domain = getDomain();
        if (domain == null || domain.equals("")){
            domain = parseDomain(getUserName());
        }
        long accountIdOld = eap.getAccountId(domain, emailUser, serverAddress);
        return accountIdOld;
    }

    private void validatePolicy() {
        if (TextUtils.isEmpty(getUserName())) {
            throw new RuntimeException("Username is empty");
        }
        if (TextUtils.isEmpty(getStringValue("EmailAddress"))) {
            throw new RuntimeException("Email is empty");
        }

        // A Domain entry is required only when UserName embeds none: user@corp passes without
        // Domain, while plain "user" needs one.
        if(TextUtils.isEmpty(parseDomain(getUserName()))){
            if (TextUtils.isEmpty(getDomain())) {
                throw new RuntimeException("Domain is empty");
            }
        }

    }

    /**
     * Raw map values are cast, so a non-String value under the key throws ClassCastException,
     * which callers' catch blocks report.
     */
    private String getStringValue(String key) {
        final String value = (String) propertyMap.get(key);
        return value == null ? null : value;
    }

    /**
     * A missing key reads as false.
     */
    private boolean getBooleanValue(String key) {
        final Boolean value = (Boolean) propertyMap.get(key);
        return value != null ? value.booleanValue() : false;
    }

    /**
     * A missing key reads as 0, which the sync-days mapping turns into ALL.
     */
    private int getIntValue(String key) {
        final Integer value = (Integer) propertyMap.get(key);
        return value != null ? value.intValue() : 0;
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
    private Integer getNumberOfDaysToSync() {
        return getMailNumberOfPastDaysToSyncConstant(getIntValue("MailNumberOfPastDaysToSync"));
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

    /**
     * The mapping is 0 to ALL, 1–2 to ONE_DAY, 3–6 to THREE_DAYS, 7–12 to ONE_WEEK and 13–26 to
     * TWO_WEEKS. Anything else, including negatives and 27 or more, gives ONE_MONTH; 30 gives 5.
     */
    private int getMailNumberOfPastDaysToSyncConstant(int constant) {
        if (constant == 0) {
            return ALL;
        } else if (constant > 0 && constant < 3) {
            return ONE_DAY;
        } else if (constant >= 3 && constant < 7) {
            return THREE_DAYS;
        } else if (constant >= 7 && constant < 13) {
            return ONE_WEEK;
        } else if (constant >= 13 && constant < 27) {
            return TWO_WEEKS;
        } else {
            return ONE_MONTH;
        }
    }

    private String parseUserName(String userName){
        if(userName != null && userName.contains("\\")){
            userName = userName.substring(userName.indexOf("\\") + 1);
        }
        return userName;
    }

    private String parseDomain(String userName){
        if(userName != null && userName.contains("\\") && userName.indexOf("\\") > 0){
            userName = userName.substring(0,userName.indexOf("\\"));
        } else if(userName != null && userName.contains("@")) {
            userName = userName.substring(userName.indexOf("@") + 1);
        } else{
            userName = "";
        }
        return userName;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public static class Tools {

        /**
         * Checks if given map represents exchange policy.
         * @param propertyList map representing exchange policy.
         */
        public static boolean isExchangePolicyMap(Map<String, Object> propertyList) {
            final String type = getPayloadType(propertyList);
            // A null type gives false rather than throwing.
            return type != null && type.equalsIgnoreCase(TYPE_EXCHANGE_POLICY);
        }

        /**
         * Checks if given policy is exchange policy.
         * @param policy policy to check.
         */
        public static boolean isExchangePolicy(Policy policy) {
            final String type = policy.getType();
            return type != null && type.equalsIgnoreCase(TYPE_EXCHANGE_POLICY);
        }
    }
}
