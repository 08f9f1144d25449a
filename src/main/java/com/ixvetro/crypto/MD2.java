package com.ixvetro.crypto;

/**
 * The MD2 message digest (RFC 1319), computed by the JDK.
 */
public final class MD2 extends JDKDigest {

    public MD2() {
        super("MD2", 16);
        this.algID = AlgID.md2;
    }

    public Object clone() {
        return copyInto(new MD2());
    }

    public AlgorithmIdentifier getAlgID() {
        return AlgID.md2;
    }
}
