/*
 * Single-method contract for registering certificate-ready listeners on a policy.
 */
package com.brarifen.fort.domain.profile.policy;

public interface CertificatePolicyType {
    void addCertificateReadyListener(CertificatePolicy.OnCertificateReadyListener onCertificateReadyListener);
}
