// Stand-in for Google's dpcsupport library (not available here); not the real library.
package com.google.android.apps.work.dpcsupport;

/**
 * Result of AndroidForWorkAccountSupport.removeAllAndroidForWorkAccounts().
 */
public abstract class WorkAccountsRemovedCallback {

    public enum Error {
        EXCEPTION_REMOVING_ACCOUNT
    }

    public abstract void onSuccess();

    public abstract void onFailure(Error error);
}
