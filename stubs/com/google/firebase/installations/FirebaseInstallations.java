// Stand-in for Firebase Installations (com.google.firebase.installations, not available here);
// not the real library. Firebase's servers are unreachable here, so getToken() completes at once
// with a fresh random token on every call.
package com.google.firebase.installations;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Entry point of the Firebase installation (push registration) service.
 */
public class FirebaseInstallations {

    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    private FirebaseInstallations() {
    }

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        final String token = UUID.randomUUID().toString();
        final InstallationTokenResult result = new InstallationTokenResult() {
            @Override
            public String getToken() {
                return token;
            }
        };
        return new Task<InstallationTokenResult>() {
            @Override
            public boolean isSuccessful() {
                return true;
            }

            @Override
            public InstallationTokenResult getResult() {
                return result;
            }

            @Override
            public Task<InstallationTokenResult> addOnCompleteListener(OnCompleteListener<InstallationTokenResult> listener) {
                listener.onComplete(this);
                return this;
            }
        };
    }
}
