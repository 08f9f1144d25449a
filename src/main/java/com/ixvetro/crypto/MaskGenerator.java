package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
 * The mask generation function MGF1 (RFC 8017 B.2.1), used by OAEP:
 * the mask is Hash(seed || C) for the counters C = 0, 1, ... (four bytes,
 * big-endian), joined and cut to the length asked.
 */
public class MaskGenerator {

    private MessageDigest digest;

    private MaskGenerator(MessageDigest digest) {
        this.digest = digest;
    }

    /**
     * Returns MGF1 with the hash that the identifier's parameters name
     * (SHA-1 when there are none).
     * @exception AlgorithmIdentifierException If the identifier is not id-mgf1 or its hash is unknown
     */
    public static MaskGenerator getInstance(AlgorithmIdentifier alg)
            throws AlgorithmIdentifierException {
        if (!alg.getOID().equals(AlgID.mgf1WithSHA1.getOID()))
            throw new AlgorithmIdentifierException("Unsupported mask generation function "
                    + alg);
        ASN1Object params = alg.getParameters();
        AlgorithmIdentifier hash;
        if (params == null || params instanceof ASN1Null)
            hash = AlgID.sha1;
        else if (params instanceof AlgorithmIdentifier)
            hash = (AlgorithmIdentifier)params;
        else {
            try {
                hash = new AlgorithmIdentifier(Utils.toStream(params));
            } catch (IOException e) {
                throw new AlgorithmIdentifierException("Invalid MGF1 parameters: "
                        + e.getMessage());
            }
        }
        return new MaskGenerator(MessageDigest.getInstance(hash));
    }

    /**
     * Returns the identifier {id-mgf1, hash identifier}.
     */
    public AlgorithmIdentifier getAlgID() {
        return new AlgorithmIdentifier(AlgID.mgf1WithSHA1.getOID(), digest.getAlgID());
    }

    /**
     * Computes a mask of maskLen bytes from the seed.
     * @exception MaskException If the length is negative or the hash has been cleared
     */
    public byte[] mask(byte[] seed, int maskLen) throws MaskException {
        if (digest == null)
            throw new MaskException("The mask generator has been cleared");
        if (maskLen < 0)
            throw new MaskException("Invalid mask length " + maskLen);
        byte[] mask = new byte[maskLen];
        for (int done = 0, counter = 0; done < maskLen; counter++) {
            digest.init();
            digest.update(seed);
            digest.update(counter);
            digest.computeCurrent();
            int n = Math.min(digest.digestBits.length, maskLen - done);
            System.arraycopy(digest.digestBits, 0, mask, done, n);
            done += n;
        }
        return mask;
    }

    /**
     * Wipes the hash state and drops the hash.
     */
    public void clear() {
        if (digest != null) {
            digest.init();
            digest = null;
        }
    }
}
