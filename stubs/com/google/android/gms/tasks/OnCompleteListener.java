// Stand-in for Google Play services tasks (com.google.android.gms.tasks, not available here);
// not the real library.
package com.google.android.gms.tasks;

/**
 * Called when a Task completes.
 */
public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
