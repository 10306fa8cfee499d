// Stand-in for Google Play services auth (com.google.android.gms.auth, not available here);
// not the real library. There is no Google sign-in here, so removing an account does nothing.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

/**
 * Google account helpers.
 */
public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static void removeAccount(Context context, Account account) {
    }
}
