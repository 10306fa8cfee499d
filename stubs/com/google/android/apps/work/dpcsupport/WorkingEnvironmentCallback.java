// Stand-in for Google's dpcsupport library (not available here); not the real library.
package com.google.android.apps.work.dpcsupport;

/**
 * Result of AndroidForWorkAccountSupport.ensureWorkingEnvironment().
 */
public abstract class WorkingEnvironmentCallback {

    public enum Error {
        PLAY_SERVICES_UNAVAILABLE
    }

    public abstract void onSuccess();

    public abstract void onFailure(Error error);
}
