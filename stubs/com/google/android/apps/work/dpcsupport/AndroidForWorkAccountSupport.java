// Stand-in for Google's dpcsupport library (com.google.android.apps.work.dpcsupport, not
// available here); not the real library. The working environment is always ready and there are
// never work accounts to remove, but no work account can be added (that needs Google's servers).
// Callbacks run at once on the calling thread.
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;

/**
 * Sets up the Google Play environment and the managed Google Play (Android for Work) account
 * for a device policy controller.
 */
public class AndroidForWorkAccountSupport {

    public AndroidForWorkAccountSupport(Context context, ComponentName admin) {
    }

    public void ensureWorkingEnvironment(WorkingEnvironmentCallback callback) {
        callback.onSuccess();
    }

    public void removeAllAndroidForWorkAccounts(WorkAccountsRemovedCallback callback) {
        callback.onSuccess();
    }

    public void addAndroidForWorkAccount(String token, WorkAccountAddedCallback callback) {
        callback.onFailure(WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT);
    }
}
