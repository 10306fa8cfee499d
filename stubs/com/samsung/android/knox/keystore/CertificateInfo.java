// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
package com.samsung.android.knox.keystore;

import java.security.cert.Certificate;

/**
 * A certificate in a Knox keystore, with its alias and keystore.
 */
public class CertificateInfo {

    private Certificate certificate;
    private String alias;
    private int keystore;
    private boolean systemPreloaded;

    public CertificateInfo(Certificate certificate) {
        this.certificate = certificate;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public String getAlias() {
        return alias;
    }

    public int getKeystore() {
        return keystore;
    }

    public boolean getSystemPreloaded() {
        return systemPreloaded;
    }
}
