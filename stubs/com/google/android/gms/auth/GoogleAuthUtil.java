// Stand-in for Google Play services auth (com.google.android.gms.auth, not available here);
// not the real library. Removing an account takes it off the device through AccountManager.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Google account helpers.
 */
public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static void removeAccount(Context context, Account account) {
        AccountManager.get(context).removeAccountExplicitly(account);
    }
}
