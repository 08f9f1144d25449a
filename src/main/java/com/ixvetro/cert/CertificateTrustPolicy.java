package com.ixvetro.cert;

import java.util.Vector;

/**
 * A rule deciding which certificates are trusted.
 */
public interface CertificateTrustPolicy {

    /**
     * Returns a verifier that checks certificates under this policy.
     *
     * @param certificates the X509 certificates a path may be built from, or null.
     * @param crls the CRLs of their issuers, or null.
     */
    public CertificateVerifier makeCertificateVerifier(Vector certificates, Vector crls);
}
