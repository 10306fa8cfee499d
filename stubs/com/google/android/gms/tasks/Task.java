// Stand-in for Google Play services tasks (com.google.android.gms.tasks, not available here);
// not the real library.
package com.google.android.gms.tasks;

/**
 * The result of an asynchronous operation.
 */
public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
