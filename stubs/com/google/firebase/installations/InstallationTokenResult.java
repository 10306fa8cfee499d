// Stand-in for Firebase Installations (com.google.firebase.installations, not available here);
// not the real library.
package com.google.firebase.installations;

/**
 * An installation auth token.
 */
public abstract class InstallationTokenResult {

    public abstract String getToken();
}
