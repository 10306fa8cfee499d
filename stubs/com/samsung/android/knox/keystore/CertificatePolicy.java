// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No Knox licence is active, so every call throws SecurityException.
package com.samsung.android.knox.keystore;

/**
 * Certificate trust rules.
 */
public class CertificatePolicy {

    public void setNonTrustedAppInstallBlock(boolean block) {
        throw new SecurityException("CertificatePolicy requires an active Knox licence");
    }
}
