package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;

import java.math.BigInteger;

/**
 * Thise class generates a key pair for a Diffie-Hellman cyrptographic
 * algorithm.
 */
public class DHKeyPairGenerator extends KeyPairGenerator {
    private static final ASN1ObjectID dhOID = AlgID.dh.getOID();;
    private DHParams params;
    private boolean initialized = false;

    /* Lazy loading of ASN1Null class */
    static Class asn1NullClass;

    /**
     * Load a class by name, turning a missing class into a
     * NoClassDefFoundError.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Generate a key pair.
     * 
     * @return a key pair
     * @see class Key, class KeyPair
     */
    public KeyPair generateKeyPair() {
        if (!initialized)
            throw new IllegalStateException("The generator is not initialized.");

        BigInteger p = params.getP();
        BigInteger q = params.getQ();
        BigInteger g = params.getG();

        BigInteger x;
        BigInteger one = BigInteger.valueOf(1);
        do {
            x = rbs.randomBigInteger(q.bitLength());
        } while (x.compareTo(one) <= 0 || x.compareTo(q) >= 0);

        BigInteger y = g.modPow(x, p);
        return new KeyPair(new DHPublicKey(y, params), new DHPrivateKey(x,
                params));
    }

    /**
     * Returns the standard algorithm name for this key pair generator.
     * 
     * @return the string "Diffie-Hellman"
     */
    public String getAlgorithm() {
        return "Diffie-Hellman";
    }

    /**
     * Initialize the key pair generator with freshly generated parameters of
     * the given sizes.
     * 
     * @param primebitLen
     *            the size (in bits) of the prime p
     * @param subgroupbitLen
     *            the size (in bits) of the subgroup order q
     * @param rbs
     *            the source of randomness
     */
    public void initialize(int primebitLen, int subgroupbitLen,
            RandomBitsSource rbs) {
        DHParameterGenerator paramgen = new DHParameterGenerator();
        paramgen.initialize(primebitLen, subgroupbitLen, rbs);
        DHParams params = paramgen.generateParameters();
        initialize(params, rbs);
    }

    /**
     * Initialize the parameter generator for 160-bit subgroup size.
     * 
     * @param primeBitLength
     *            the size of the prime key to be generated
     * @param rbs
     *            the source of randomness
     */
    public void initialize(int primeBitLength, RandomBitsSource rbs) {
        initialize(primeBitLength, 160, rbs);
    }

    /**
     * Set the params and the random bit source.
     * 
     * @param params
     *            the parameters of the key
     * @param rbs
     *            the random bits source
     */
    public void initialize(DHParams params, RandomBitsSource rbs) {
        this.params = params;
        this.setRandomBitsSource(rbs);
        initialized = true;
    }

    /**
     * Set this key pair generator to use the DH algorithm identified by the
     * given algorithm identifier. Parameters carried by the identifier, unless
     * they are an ASN.1 NULL, become the parameters of this generator.
     * 
     * @param aID
     *            the algorithm identifier
     * @exception AlgorithmIdentifierException
     *                thrown if the algorithm identifier cannot be accepted
     */
    public void setAlgID(AlgorithmIdentifier aID)
            throws AlgorithmIdentifierException {
        if (!aID.getOID().equals(dhOID)) {
            throw new AlgorithmIdentifierException(
                    "Unknown DH key algorithm identifier");
        }

        ASN1Object params = aID.getParameters();
        if (params != null) {
            Class cls = params.getClass();

            Class nullClass = null;
            if (asn1NullClass == null) {
                nullClass = loadClass("com.ixvetro.ASN1.ASN1Null");
                asn1NullClass = nullClass;
            } else {
                nullClass = asn1NullClass;
            }
            if (cls != nullClass) {
                this.params = (DHParams) params;
            }
        }
    }
}
