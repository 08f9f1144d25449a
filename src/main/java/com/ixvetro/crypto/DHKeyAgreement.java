package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

import java.math.BigInteger;

/**
 * Diffie-Hellman key agreement over X9.42 domain parameters (RFC 2631):
 * with one's own DHPrivateKey x and the other party's DHPublicKey y, the
 * shared secret is ZZ = y^x mod p, as many bytes as p.
 */
public class DHKeyAgreement extends KeyAgreement {

    private DHPrivateKey privateKey;
    private DHPublicKey otherKey;

    public DHKeyAgreement() {}

    public String algName() {
        return "Diffie-Hellman";
    }

    /**
     * @exception KeyAgreementException If a key is missing or the two keys have different parameters
     */
    public byte[] generateSecret() throws KeyAgreementException {
        if (privateKey == null || otherKey == null)
            throw new KeyAgreementException("Both the private key and the other party's "
                    + "public key must be set");
        BigInteger p = privateKey.getParams().getP();
        if (otherKey.getParams() != null && !p.equals(otherKey.getParams().getP()))
            throw new KeyAgreementException("The keys have different DH parameters");
        if (otherKey.getY().compareTo(BigInteger.valueOf(2)) < 0
                || otherKey.getY().compareTo(p.subtract(BigInteger.valueOf(2))) > 0)
            throw new KeyAgreementException("The other party's public value is out of range");
        byte[] secret = new byte[Utils.length(p)];
        Utils.toByteArray(otherKey.getY().modPow(privateKey.getX(), p), secret, 0,
                          secret.length);
        return secret;
    }

    public AlgorithmIdentifier getAlgID() {
        return AlgID.dh;
    }

    /**
     * Returns one's own public key, g^x mod p, to hand to the other party;
     * null until the private key is set.
     */
    public PublicKey getPublicKey() {
        if (privateKey == null)
            return null;
        DHParams params = privateKey.getParams();
        return new DHPublicKey(params.getG().modPow(privateKey.getX(), params.getP()), params);
    }

    /**
     * @exception AlgorithmIdentifierException If the identifier is not dh
     */
    public void setAlgID(AlgorithmIdentifier ai) throws AlgorithmIdentifierException {
        if (!ai.getOID().equals(AlgID.dh.getOID()))
            throw new AlgorithmIdentifierException("Unknown DH key agreement identifier " + ai);
    }

    /**
     * @exception InvalidKeyException If the key is not a DHPrivateKey with parameters
     */
    public void setPrivateKey(PrivateKey pkey) throws InvalidKeyException {
        if (!(pkey instanceof DHPrivateKey) || ((DHPrivateKey)pkey).getParams() == null)
            throw new InvalidKeyException("Key must be a DHPrivateKey with DH parameters");
        privateKey = (DHPrivateKey)pkey;
    }

    /**
     * Sets the other party's public key.
     * @exception InvalidKeyException If the key is not a DHPublicKey
     */
    public void setPublicKey(PublicKey pkey) throws InvalidKeyException {
        if (!(pkey instanceof DHPublicKey))
            throw new InvalidKeyException("Key must be a DHPublicKey");
        otherKey = (DHPublicKey)pkey;
    }
}
