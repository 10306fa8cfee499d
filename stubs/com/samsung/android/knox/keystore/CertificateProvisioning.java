// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.keystore;

import java.util.List;

/**
 * Installing, listing and removing certificates in the Knox keystores.
 */
public class CertificateProvisioning {

    private static final String NO_LICENCE = "CertificateProvisioning requires an active Knox licence";

    public int getCredentialStorageStatus() {
        throw new SecurityException(NO_LICENCE);
    }

    public void unlockCredentialStorage(String password) {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean installCertificateToKeystore(String type, byte[] value, String name, String password,
            int keystore) {
        throw new SecurityException(NO_LICENCE);
    }

    public List<CertificateInfo> getCertificatesFromKeystore(int keystore) {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean deleteCertificateFromKeystore(CertificateInfo certificate, int keystore) {
        throw new SecurityException(NO_LICENCE);
    }
}
