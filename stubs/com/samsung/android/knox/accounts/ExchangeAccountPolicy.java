// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.accounts;

/**
 * Exchange ActiveSync account management.
 */
public class ExchangeAccountPolicy {

    private static final String NO_LICENCE = "ExchangeAccountPolicy requires an active Knox licence";

    public long addNewAccount(ExchangeAccount account) {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean deleteAccount(long accountId) {
        throw new SecurityException(NO_LICENCE);
    }

    public long getAccountId(String easDomain, String easUser, String activeSyncHost) {
        throw new SecurityException(NO_LICENCE);
    }

    public Account[] getAllEASAccounts() {
        throw new SecurityException(NO_LICENCE);
    }

    public void sendAccountsChangedBroadcast() {
        throw new SecurityException(NO_LICENCE);
    }
}
