// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// Hands out container managers; with no licence nothing on them can be used (see KnoxContainerManager).
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.keystore.CertificatePolicy;

/**
 * Entry point of the Knox container (workspace) APIs.
 */
public class EnterpriseKnoxManager {

    private EnterpriseKnoxManager() {
    }

    public static EnterpriseKnoxManager getInstance(Context context) {
        return new EnterpriseKnoxManager();
    }

    public CertificatePolicy getCertificatePolicy() {
        return new CertificatePolicy();
    }

    public KnoxContainerManager getKnoxContainerManager(int containerId) {
        return new KnoxContainerManager();
    }
}
