package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Diffie-Hellman parameters
 * 
 */
public class DHParams implements ASN1Object {

    private static final BigInteger one = BigInteger.valueOf(1);
    private static final BigInteger two = BigInteger.valueOf(2);
    private ASN1Sequence encodedSequence;

    /**
     * Values P, q and g are the modulus, sub-group size, and generator
     * respectively.
     */
    private BigInteger p, g, q;

    /**
     * Optional cofactor j, usually (p-1)/q.
     */
    private BigInteger j;

    /**
     * seed is present for parameter validation only,
     */
    private byte[] seed;

    /**
     * pGenCounter, the counter at which p was found, is present only for
     * parameter validation purpose.
     */
    private int pGenCounter;

    /**
     * Construct the Diffie-Hellman domain parameters from an encoding.
     */
    public DHParams(InputStream in) throws IOException {
        input(in);
    }

    /**
     * Construct the domain parameters from p, g and q.
     */
    public DHParams(BigInteger p, BigInteger g, BigInteger q) {
        this.p = p;
        this.g = g;
        this.q = q;
    }

    /**
     * The cofactor is supplied, usually, it is (p-1)/q.
     */
    public DHParams(BigInteger p, BigInteger g, BigInteger q, BigInteger j) {
        this(p, g, q);
        this.j = j;
    }

    /**
     * The cofactor is supplied, usually, it is (p-1)/q. The validation
     * parameters (seed and pGenCounter) are present.
     */
    public DHParams(BigInteger p, BigInteger g, BigInteger q, BigInteger j,
            byte[] seed, int pGenCounter) {
        this(p, g, q, seed, pGenCounter); /* Dispatch here. */
        this.j = j;
    }

    /**
     * The validation parameters (seed and pGenCouner) are present.
     */
    public DHParams(BigInteger p, BigInteger g, BigInteger q, byte[] seed,
            int pGenCounter) {
        this(p, g, q);
        this.seed = seed;
        this.pGenCounter = pGenCounter;
    }

    /*
     * Build an ASN.1 sequence.
     */
    private ASN1Sequence buildSequence() {
        if (encodedSequence == null) {
            ASN1Sequence r = new ASN1Sequence();
            r.addElement(new ASN1Integer(p));
            r.addElement(new ASN1Integer(g));
            r.addElement(new ASN1Integer(q));
            if (j != null)
                r.addElement(new ASN1Integer(j));
            if (seed != null) {
                ASN1Sequence s = new ASN1Sequence();
                s.addElement(new ASN1BitString(seed));
                s.addElement(new ASN1Integer(pGenCounter));
                r.addElement(s);
            }
            encodedSequence = r;
        }
        return encodedSequence;
    }

    /**
     * Validate the domain parameters by regenerating q and p from the seed and
     * pGenCounter, checking that both are prime and equal to the supplied
     * ones, that the cofactor (if present) matches and that g generates the
     * subgroup of order q. The parameters, pbitLen and qbitLen, are the bit
     * sizes of p and q.
     */
    public static boolean isValidParams(DHParams params, int pbitLen, int qbitLen) {

        if (pbitLen % 256 != 0 || pbitLen < 1024 || qbitLen < 160)
            throw new IllegalArgumentException(
                    "Invalid parameters bit length: " + "L=" + pbitLen + ", m="
                            + qbitLen);

        byte[] aSeed = params.getSeed();
        int aPgenCounter = params.getPGenCounter();

        if (aSeed == null)
            throw new IllegalArgumentException("Missing validation parameters");

        /* the counter must lie within the search bound. */
        int n = pbitLen / 1024;
        if (n * 1024 < pbitLen)
            n++;
        if (aPgenCounter >= n * 4096 || aPgenCounter < 0)
            return false;

        BigInteger p = params.getP();
        BigInteger q = params.getQ();
        BigInteger j = params.getJ();

        /* check the cofactor, if any. */
        if (j != null) {
            if (j.compareTo(two) < 0) {
                return false;
            }
            if (p.compareTo(j.multiply(q).add(one)) != 0) {
                return false;
            }
        }

        /* regenerate q from the seed. */
        MessageDigest hash; /* SHA-1 working variables. */
        try {
            hash = MessageDigest.getInstance(AlgID.sha_1);
        } catch (AlgorithmIdentifierException e) {
            throw new RuntimeException(e.toString());
        }
        BigInteger q1 = DHParameterGenerator.deriveQ(aSeed, qbitLen, hash);
        if (!q1.isProbablePrime(100)) /* q1 must be prime */
            return false;
        if (q1.compareTo(q) != 0) /* and that q1 equals the alleged q. */
            return false;

        /* regenerate p from the seed. */
        int k = 0;
        BigInteger p1;
        while (true) {
            p1 = DHParameterGenerator.deriveP(q1, aSeed, k, pbitLen, qbitLen,
                    hash);
            if (p1.compareTo(one.shiftLeft(pbitLen - 1)) > 0) {
                if (p1.isProbablePrime(100))
                    break;
            }
            if (++k > aPgenCounter) {
                return false;
            }
        }

        if (k != aPgenCounter)
            return false;

        if (p1.compareTo(p) != 0)
            return false;

        /* check the generator. */
        BigInteger g = params.getG();
        if (g.compareTo(two) < 0)
            return false;
        if (g.compareTo(p1.subtract(two)) > 0)
            return false;

        if (g.modPow(q1, p1).compareTo(one) != 0)
            return false;
        return true;
    }

    /**
     * Retrun the generator of this group, sometimes know as g.
     * 
     * @return the generator of this group, sometimes know as g.
     */
    public BigInteger getG() {
        return g;
    }

    /**
     * Return the offset j that might be supplied with the parameters.
     * 
     * @return offset j, or null if it is not supplied and known.
     */
    public BigInteger getJ() {
        return j;
    }

    /**
     * Return the prime, sometimes known as p;
     * 
     * @return the prime, sometimes known as p;
     */
    public BigInteger getP() {
        return p;
    }

    /**
     * Return the pGenCounter, which is used in parameter validation.
     * 
     * @return the pGenCounter if it is supplied and known or 0 otherwise.
     */
    public int getPGenCounter() {
        return pGenCounter;
    }

    /**
     * Return q, the order of the subgroup generated by g, a prime factor of
     * p-1.
     * 
     * @return q, the order of the subgroup.
     */
    public BigInteger getQ() {
        return q;
    }

    /**
     * Return the seed that is used in parameter validation, it can be used in
     * this, or any other, implementation, of parameter generator.
     * 
     * @return a copy of the seed or null, when it is unknown or not supplied.
     */
    public byte[] getSeed() {
        return seed == null ? null : (byte[]) seed.clone();
    }

    /**
     * Input and set the algorithm parameters.
     * 
     * @param in
     *            the stream with the value.
     */
    public void input(InputStream in) throws IOException {
        ASN1ConstructedInputStream r = new ASN1SequenceInputStream(in);
        p = ASN1Integer.inputValue(r);
        g = ASN1Integer.inputValue(r);
        q = ASN1Integer.inputValue(r);
        if (r.hasMoreData() && r.getCurrentTag() == 2) { /* ASN.1 INTEGER tag */
            j = ASN1Integer.inputValue(r);
        } else {
            j = null;
        }
        if (r.hasMoreData()) {
            ASN1ConstructedInputStream s = new ASN1SequenceInputStream(r);
            seed = ASN1BitString.inputValue(s);
            pGenCounter = new ASN1Integer(s).intValue();
            s.terminate();
        } else {
            seed = null;
            pGenCounter = 0;
        }
        r.terminate();
    }

    /**
     * Return the length, in bytes, of this object when encoded in ASN.1 form.
     * 
     * @return the length, in bytes, of this object when encoded in DER or BER.
     */
    public int length() {
        return buildSequence().length();
    }

    /**
     * Encode this object to <code>out</code> per ASN.1.
     * 
     * @param out
     *            the ouptut stream to receive the ASN.1 encoding of this key.
     */
    public void output(OutputStream out) throws IOException {
        buildSequence().output(out);
    }

    /**
     * Return a string representation of this object.
     * 
     * @return a string representation of this object.
     */
    public String toString() {
        StringBuffer r = new StringBuffer();
        r.append("{p = ");
        r.append(p);
        r.append(", g = ");
        r.append(g);
        r.append(", q = ");
        r.append(q);
        if (j != null) {
            r.append(", j = ");
            r.append(j);
        }
        if (seed != null) {
            r.append(",\nseed = ");
            r.append(Utils.toHexString(seed));
            r.append(", pgenCounter = ");
            r.append(pGenCounter + " }");
        }
        return r.toString();
    }
}
