package com.ixvetro.cert;

import com.ixvetro.crypto.PublicKey;

/**
 * A certificate binds a holder {@link Entity} to a public key under an issuer's signature.
 * Subclasses such as {@link X509} carry the encoding, the issuer and the signature; this class
 * only holds the two values every certificate has.
 */
public abstract class Certificate {

    /** The entity the certificate is issued to; an X500Name for X.509. */
    protected Entity holder;

    /** The holder's public key. */
    protected PublicKey key;

    protected Certificate() {
    }
}
