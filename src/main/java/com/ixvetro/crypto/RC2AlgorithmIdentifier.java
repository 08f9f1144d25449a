package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;

import javax.crypto.spec.RC2ParameterSpec;

/**
 * Algorithm identifier of RC2 in CBC mode (RFC 2268 section 6, RFC 8018 B.2.3):
 * <PRE>
 * RC2-CBC-Parameter ::= SEQUENCE {
 *                         rc2ParameterVersion INTEGER,
 *                         iv OCTET STRING }
 * </PRE>
 * where the version encodes the effective key bits (40 bits as 160,
 * 128 bits as 58, 256 bits or more as themselves). The JDK's RC2 parameters
 * do the encoding.
 */
public class RC2AlgorithmIdentifier extends CBCAlgorithmIdentifier {

    private int effectiveKeyBits;

    /**
     * Constructs the identifier from an 8-byte IV and the effective key bits.
     */
    public RC2AlgorithmIdentifier(byte[] iv, int effectiveKeyBits) {
        super(AlgID.RC2_CBC.getOID(), encode(iv, effectiveKeyBits), iv);
        this.effectiveKeyBits = effectiveKeyBits;
    }

    private RC2AlgorithmIdentifier(ASN1Object params, RC2ParameterSpec spec) {
        super(AlgID.RC2_CBC.getOID(), params, spec.getIV());
        this.effectiveKeyBits = spec.getEffectiveKeyBits();
    }

    /**
     * Decodes the RC2-CBC-Parameter of an RC2 identifier.
     * @exception AlgorithmIdentifierException If the parameters are absent or malformed
     */
    static RC2AlgorithmIdentifier decode(AlgorithmIdentifier alg)
            throws AlgorithmIdentifierException {
        ASN1Object params = alg.getParameters();
        if (params == null || params instanceof ASN1Null)
            throw new AlgorithmIdentifierException("RC2 parameters missing");
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("RC2");
            ap.init(Utils.toBytes(params));
            return new RC2AlgorithmIdentifier(params,
                    ap.getParameterSpec(RC2ParameterSpec.class));
        } catch (GeneralSecurityException e) {
            throw new AlgorithmIdentifierException(e.toString());
        } catch (IOException e) {
            throw new AlgorithmIdentifierException(e.toString());
        }
    }

    private static ASN1Object encode(byte[] iv, int effectiveKeyBits) {
        if (iv == null)
            return null;
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("RC2");
            ap.init(new RC2ParameterSpec(effectiveKeyBits, iv));
            // the JDK gives a bare IV (OCTET STRING) when the effective key bits are 0
            return ASN1Utils.inputASN1Object(ap.getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.toString());
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    /**
     * Returns the effective key length in bits.
     */
    public int getEffectiveKeyLength() {
        return effectiveKeyBits;
    }
}
