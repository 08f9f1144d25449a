package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;

/**
 * Algorithm identifier of a cipher in CBC mode, whose parameters are the IV:
 * <PRE>
 * { algorithm, OCTET STRING iv }
 * </PRE>
 * (RFC 8018 B.2, RFC 3565). Without an IV the parameters are absent, and a
 * cipher given the identifier makes a random IV.
 */
public class CBCAlgorithmIdentifier extends AlgorithmIdentifier {

    private byte[] iv;

    /**
     * Constructs the identifier from an OID and an IV, which may be null.
     */
    public CBCAlgorithmIdentifier(ASN1ObjectID oid, byte[] iv) {
        super(oid, (iv == null) ? null : new ASN1OctetString(iv));
        this.iv = (iv == null) ? null : (byte[])iv.clone();
    }

    /**
     * Constructs the identifier from the OID of another identifier and an IV.
     */
    public CBCAlgorithmIdentifier(AlgorithmIdentifier alg, byte[] iv) {
        this(alg.getOID(), iv);
    }

    /**
     * Constructs the identifier from an OID and its parameters: an OCTET
     * STRING holding the IV, or null / ASN.1 NULL for none.
     * @exception AlgorithmIdentifierException If the parameters are of any other kind
     */
    public CBCAlgorithmIdentifier(ASN1ObjectID oid, ASN1Object params)
            throws AlgorithmIdentifierException {
        super(oid, params);
        if (params instanceof ASN1OctetString)
            this.iv = ((ASN1OctetString)params).getValue();
        else if (params != null && !(params instanceof ASN1Null))
            throw new AlgorithmIdentifierException("The parameters of " + oid
                    + " are not a CBC initialization vector");
    }

    /**
     * For subclasses whose parameters hold the IV among other values.
     */
    protected CBCAlgorithmIdentifier(ASN1ObjectID oid, ASN1Object params, byte[] iv) {
        super(oid, params);
        this.iv = (iv == null) ? null : (byte[])iv.clone();
    }

    /**
     * Returns a copy of the IV, or null if there is none.
     */
    public byte[] getIV() {
        return (iv == null) ? null : (byte[])iv.clone();
    }
}
