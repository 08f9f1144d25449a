package com.ixvetro.crypto;

/**
 * The SHA-1 and SHA-2 message digests (FIPS 180-4), computed by the JDK.
 * A new SHA computes SHA-1; setAlgID() selects SHA-256, SHA-384 or SHA-512.
 * The OIW "sha" identifier is taken as SHA-1.
 */
public class SHA extends JDKDigest {

    public SHA() {
        super("SHA-1", 64);
        this.algID = AlgID.sha_1;
    }

    public Object clone() {
        return copyInto(new SHA());
    }

    /**
     * The identifier of the variant computed: AlgID.sha_1, AlgID.sha,
     * AlgID.sha_256, AlgID.sha_384 or AlgID.sha_512.
     */
    public AlgorithmIdentifier getAlgID() {
        return algID;
    }

    /**
     * Selects the variant, from a fresh state.
     * @exception AlgorithmIdentifierException If the identifier is not one of the SHA family
     */
    public void setAlgID(AlgorithmIdentifier alg) throws AlgorithmIdentifierException {
        if (alg.getOID().equals(AlgID.sha_1.getOID())) {
            select("SHA-1", 64);
            this.algID = AlgID.sha_1;
        } else if (alg.getOID().equals(AlgID.sha.getOID())) {
            select("SHA-1", 64);
            this.algID = AlgID.sha;
        } else if (alg.getOID().equals(AlgID.sha_256.getOID())) {
            select("SHA-256", 64);
            this.algID = AlgID.sha_256;
        } else if (alg.getOID().equals(AlgID.sha_384.getOID())) {
            select("SHA-384", 128);
            this.algID = AlgID.sha_384;
        } else if (alg.getOID().equals(AlgID.sha_512.getOID())) {
            select("SHA-512", 128);
            this.algID = AlgID.sha_512;
        } else {
            throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier "
                    + alg + " for SHA");
        }
    }
}
