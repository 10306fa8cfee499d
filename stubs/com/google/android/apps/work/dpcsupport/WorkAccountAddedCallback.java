// Stand-in for Google's dpcsupport library (not available here); not the real library.
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

/**
 * Result of AndroidForWorkAccountSupport.addAndroidForWorkAccount().
 */
public abstract class WorkAccountAddedCallback {

    public enum Error {
        EXCEPTION_ADDING_ACCOUNT
    }

    public abstract void onAccountReady(Account account, String deviceHint);

    public abstract void onFailure(Error error);
}
