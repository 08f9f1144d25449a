package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC2ParameterSpec;

/**
 * The RC2 block cipher (RFC 2268) in CBC mode, with the effective key bits
 * of its RC2AlgorithmIdentifier; the JDK computes the blocks. Without
 * parameters the effective key bits are the key's length in bits.
 */
public final class RC2 extends JDKBlockCipher {

    // 0 until an identifier gives them
    private int effectiveKeyBits;

    public RC2() {
        super("RC2", 8, null, AlgID.RC2_CBC);
    }

    AlgorithmParameterSpec engineParams() {
        return (effectiveKeyBits == 0) ? null : new RC2ParameterSpec(effectiveKeyBits);
    }

    void applyAlgID(AlgorithmIdentifier alg) throws AlgorithmIdentifierException {
        if (!alg.getOID().equals(AlgID.RC2_CBC.getOID()))
            throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier " + alg
                    + " for RC2");
        RC2AlgorithmIdentifier rc2 = null;
        if (alg instanceof RC2AlgorithmIdentifier)
            rc2 = (RC2AlgorithmIdentifier)alg;
        else if (alg.getParameters() != null && !(alg.getParameters() instanceof ASN1Null))
            rc2 = RC2AlgorithmIdentifier.decode(alg);
        effectiveKeyBits = (rc2 == null) ? 0 : rc2.getEffectiveKeyLength();
        setupCBC((rc2 == null) ? null : rc2.getIV());
        if (key != null) {
            try {
                loadKey();
            } catch (InvalidKeyException e) {
                throw new AlgorithmIdentifierException(e.getMessage());
            }
        }
    }

    public AlgorithmIdentifier getAlgID() {
        if (mode == 0)
            return null;
        int bits = effectiveKeyBits;
        if (bits == 0 && key != null)
            bits = key.getBitLength();
        return new RC2AlgorithmIdentifier(getIV(), bits);
    }
}
