package com.ixvetro.crypto;

import com.ixvetro.math.Prime;

import java.math.BigInteger;

/**
 * A class for generating RSA keys with any modulus length.
 *
 */
public class RSAKeyPairGenerator extends KeyPairGenerator
{
    private int keySize;

    /**
     * Generates  an RSA key pair.
     */
    @Override
    public KeyPair generateKeyPair()
    {
        BigInteger one = BigInteger.valueOf(1L);
        BigInteger publicExponent = BigInteger.valueOf(65537L); // common choice
        BigInteger p, q;
        BigInteger n, phiN;
        BigInteger d, d1, d2, c;
        RSAPrivateKey privateKey;
        RSAPublicKey publicKey;

        if (rbs == null) rbs = RandomBitsSource.getDefault();
        while(true) {
            do {
                p = Prime.generatePrime(keySize/2, rbs);
                q = Prime.generatePrime(keySize - p.bitLength(), rbs);
            } while (p.compareTo(q) == 0); // Regenerate both primes if they are equal
            n = p.multiply(q);
            phiN = p.subtract(one).multiply(q.subtract(one)); // (p - 1) * (q - 1)
            if ((n.bitLength() >= keySize) &&
                (n.gcd(phiN).compareTo(one) == 0) &&
                (phiN.remainder(publicExponent).signum() != 0)) break; // want gcd(phiN, e) = 1
        }
        if (p.compareTo(q) < 0) {
            BigInteger tmp;
            tmp = q;
            q = p;
            p = tmp;
        }
        d = publicExponent.modInverse(phiN); // ASSERT: d * publicExponent = 1 mod phiN
        d1 = d.remainder(p.subtract(one)); // Chinese Remainder Theorem
        d2 = d.remainder(q.subtract(one)); // Chinese Remainder Theorem
        c = q.modInverse(p);
        publicKey = new RSAPublicKey(n, publicExponent);
        privateKey = new RSAPrivateKey(n, d, publicExponent, p, q, d1, d2, c);
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Returns "RSA."
     */
    @Override
    public String getAlgorithm()
    {
        return "RSA";
    }

    /**
     * Initializes this RSAKeyPairGenerator.
     * @param modulusLength  The key size desired.
     * @param randomBitsSource  A random bits source.
     */
    @Override
    public void initialize(int modulusLength, RandomBitsSource randomBitsSource)
    {
        keySize = modulusLength;
        setRandomBitsSource(randomBitsSource);
    }

    /**
     * Checks that the given algorithm identifier is rsaEncryption.
     * @exception AlgorithmIdentifierException  If the identifier is not rsaEncryption.
     */
    @Override
    public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException
    {
        if( ! algID.getOID().equals(AlgID.rsaEncryption.getOID()))
            throw new AlgorithmIdentifierException("Unknown RSA key algorithm identifier");
    }
}
