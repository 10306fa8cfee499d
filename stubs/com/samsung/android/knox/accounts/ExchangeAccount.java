// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
package com.samsung.android.knox.accounts;

/**
 * Settings of an Exchange ActiveSync account to be created with ExchangeAccountPolicy.addNewAccount().
 */
public class ExchangeAccount {

    private final String emailAddress;
    private final String easUser;
    private final String easDomain;
    private final String serverAddress;
    private final String serverPassword;

    public String displayName;
    public String protocolVersion;
    public String signature;
    public String serverPathPrefix;
    public String certificateAlias;
    public byte[] certificateData;
    public String certificatePassword;
    public boolean useSSL;
    public boolean acceptAllCertificates;
    public boolean isDefault;
    public boolean isNotify;
    public boolean emailNotificationVibrateAlways;
    public int syncInterval;
    public int syncLookback;
    public int syncCalendar;
    public int syncContacts;
    public int periodCalendar;
    public int peakStartTime;
    public int peakEndTime;
    public int peakDays;
    public int offPeak;
    public int roamingSchedule;
    public int retrivalSize;

    public ExchangeAccount(String emailAddress, String easUser, String easDomain, String serverAddress,
            String serverPassword) {
        this.emailAddress = emailAddress;
        this.easUser = easUser;
        this.easDomain = easDomain;
        this.serverAddress = serverAddress;
        this.serverPassword = serverPassword;
    }
}
