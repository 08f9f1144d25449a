package com.ixvetro.cert;

import com.ixvetro.crypto.AuthenticationException;

/**
 * Finds a certificate by its issuer and serial number and checks it under the
 * {@link CertificateTrustPolicy} that made this verifier.
 */
public interface CertificateVerifier {

    /**
     * Returns the certificate with the given issuer and serial number once it has been found
     * valid, or null when no such certificate is known.
     *
     * @param isn the issuer and serial number of the certificate wanted.
     * @exception AuthenticationException if the certificate is known but not valid.
     */
    public X509 getValidCertificate(IssuerAndSerialNo isn)
	throws AuthenticationException;
}
