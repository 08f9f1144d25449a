/*
 * Holds the DSA domain values p, q and g, plus an optional seed and counter, and converts them to
 * and from an ASN.1 sequence of three integers. Reading a sequence stores it as the cached
 * encoding and extracts its first three elements. Writing reuses that cache, or builds it once
 * from the three values. Fields are set only by the constructors and input, and the cache is never
 * cleared once built.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Representation of DSA parameters.
 */

public class DSAParams implements ASN1Object {
    /**
     * Cached encoding, set either by input or by the first outputASN1 call, then returned as-is by
     * length and output.
     */
    private ASN1Sequence sequence;
    private BigInteger prime;
    private BigInteger subprime;
    private BigInteger generator;
    private byte[] seed;
    private int counter;

    public DSAParams() {}

    public DSAParams(ASN1Sequence input) throws IOException {
	input(input);
    }

    public DSAParams(InputStream in) throws IOException {
	input(in);
    }

    public DSAParams(BigInteger prime, BigInteger subprime,
		     BigInteger generator) {
	this.prime = prime;
	this.subprime = subprime;
	this.generator = generator;
    }

    public DSAParams(BigInteger prime, BigInteger subprime,
		     BigInteger generator, byte[] seed, int counter) {
	this.prime = prime;
	this.subprime = subprime;
	this.generator = generator;
	this.seed = seed;
	this.counter = counter;

    }
    
    /** Counter value used to generate DSA parameters, if available. */

    public int getCounter() {
	return counter;
    }

    public BigInteger getG() {
	return generator;
    }
    
    public BigInteger getP() {
	return prime;
    }

    public BigInteger getQ() {
	return subprime;
    }

    /** Seed used to generate DSA parameters, if available. */

    public byte[] getSeed() {
	return seed;
    }

    public void input(ASN1Sequence input) throws IOException {
	sequence = input;
	// Seed and counter are not part of the three-integer encoding, so a parsed object has no seed,
	// and counter keeps its prior value (0 for a fresh object).
	seed = null;
	try {
	    prime = ((ASN1Integer) input.elementAt(0)).getValue();
	    subprime = ((ASN1Integer) input.elementAt(1)).getValue();
	    generator = ((ASN1Integer) input.elementAt(2)).getValue();
 	} catch (ClassCastException e) {
	    throw new ASN1FormatException(e.toString());
	} catch (IndexOutOfBoundsException e) {
	    throw new ASN1FormatException(e.toString());
	}
    }
    
    public void input(InputStream in)
	throws IOException {
	input(new ASN1Sequence(in));
    }

    public int length() {
	return outputASN1().length();
    }

    public void output(OutputStream out) throws IOException {
	outputASN1().output(out);
    }

    /**
     * Only p, q and g are encoded; seed and counter never appear in the output.
     */
    public ASN1Sequence outputASN1() {
	ASN1Sequence outsequence;

	if (sequence != null) {
	    outsequence = sequence;
	} else {
	    outsequence = new ASN1Sequence();
	    outsequence.addElement(new ASN1Integer(prime));
	    outsequence.addElement(new ASN1Integer(subprime));
	    outsequence.addElement(new ASN1Integer(generator));
	    sequence = outsequence;
	}
	return outsequence;
    }

    public String toString() {
	StringBuffer sb = new StringBuffer("p = ");
	
	sb.append(prime).append(", q = ").append(subprime);
	sb.append(", g = ").append(generator);
	// Seed and counter are printed only when a seed exists, for example after the five-argument
	// constructor with a non-null seed.
	if (seed != null) {
	    sb.append(",\nseed = ").append(Utils.toHexString(seed));
	    sb.append(", counter = ").append(counter);
	}

	return sb.toString();
    }

}
