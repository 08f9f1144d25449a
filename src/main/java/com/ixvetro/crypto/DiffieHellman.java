/*
 * Runs one side of a Diffie-Hellman exchange using a prime p, a generator g, a random secret
 * exponent x and the public value g^x mod p. initialize either generates p and g or takes them
 * from the caller, then in both cases draws x. myValue gives the value to send, and getKey raises
 * the peer's value to x. getInstance looks up the class name registered for the dhKeyAgreement OID
 * in OIDManager and instantiates it reflectively, so a subclass can override the protected
 * generation steps. myValue and getKey need initialize to have run first.
 */
package com.ixvetro.crypto;

import com.ixvetro.math.Prime;
import com.ixvetro.utils.OIDManager;

import java.math.BigInteger;

/**
 * Diffie-Hellman implementation.
 */
public class DiffieHellman {

	private static final BigInteger ONE = BigInteger.valueOf(1);

	protected BigInteger p;
	protected BigInteger g;
	protected BigInteger x;
	protected BigInteger gx;

	public DiffieHellman() {
	}

	/**
	 * Constructs a DiffieHellman object and initializes it.
	 */
	public DiffieHellman(RandomBitsSource rand, int bits)
	      throws IllegalArgumentException {
		this();
		initialize(rand, bits);
	}

	public DiffieHellman(BigInteger p, BigInteger g, RandomBitsSource rand) {
		this();
		initialize(p, g, rand);
	}

	public static DiffieHellman getInstance()
	throws AlgorithmIdentifierException {
		String name;
		OIDManager om;

		om = OIDManager.getOIDManager();
		name = om.getProperty(AlgID.dhKeyAgreement.getOID(), "cipher");
		if (name == null) {
			throw new AlgorithmIdentifierException(
				   "DiffieHellman algID not found");
		}
		try {
			// The named class needs an accessible no-argument constructor; a class that is not a
			// DiffieHellman fails the cast and is reported as AlgorithmIdentifierException.
			return (DiffieHellman) Class.forName(name).newInstance();
		} catch (IllegalAccessException e) {
			throw new AlgorithmIdentifierException(
				   "Unable to instantiate " + name + ":" + e);
		} catch (InstantiationException e) {
			throw new AlgorithmIdentifierException(
				   "Unable to instantiate " + name + ":" + e);
		} catch (ClassNotFoundException e) {
			throw new AlgorithmIdentifierException("Class " + name
				   + " not found.");
		} catch (ClassCastException e) {
			throw new AlgorithmIdentifierException(
				"Class does not implement Cipher.");
		}
	}

	public static DiffieHellman getInstance(RandomBitsSource rand, int bits)
	    throws IllegalArgumentException, AlgorithmIdentifierException {
		DiffieHellman dh;
		dh = getInstance();
		dh.initialize(rand, bits);
		return dh;
	}

	public static DiffieHellman getInstance(BigInteger p, BigInteger g,
						RandomBitsSource rand)
	    throws AlgorithmIdentifierException {
		DiffieHellman dh;
		dh = getInstance();
		dh.initialize(p, g, rand);
		return dh;
	}

	protected void generatePandG(RandomBitsSource rand, int bits) {

		// Generate something of the form 2q + 1, where q is prime.
		do {
			// With q from Prime.generatePrime(bits, rand), p = 2q + 1, and candidates repeat until
			// p also passes a probable-prime test with certainty 100; for example q = 11 gives p =
			// 23.
			p = Prime.generatePrime(bits, rand).shiftLeft(1).add(
				 ONE);
		} while (!p.isProbablePrime(100));

		// 4 = 2^2 is a square mod p, so for p = 2q + 1 it lies in the subgroup of order q; with p
		// = 23, 4^11 mod 23 = 1, so 4 has order 11.
		g = BigInteger.valueOf(4);
	}

	protected void generateValues(RandomBitsSource rand) {
		/*
		 * Generate a random number x such that 1 < x < p, and let
		 * gx = g^x mod p.
		 */
		for (;;) {
			// Random x
			x = rand.randomBigInteger(p.bitLength());
			// x is drawn with p's bit length and redrawn until 1 < x < p; draws that give gx = 1
			// are also rejected.
			if (x.compareTo(ONE) > 0 && x.compareTo(p) < 0) {
				gx = g.modPow(x, p);
				if (!gx.equals(ONE))
					return;
			}
		}
	}

	public BigInteger getGen() {
		return g;
	}

	/**
	 * otherX is the peer's myValue, so both sides arrive at g^(xy) mod p.
	 */
	public BigInteger getKey(BigInteger otherX) {
		return otherX.modPow(x, p);
	}

	public BigInteger getPrime() {
		return p;
	}

	public void initialize(RandomBitsSource rand, int bits) {
		generatePandG(rand, bits);
		generateValues(rand);
	}

	/**
	 * The caller's p and g are stored as given; only x and gx are generated.
	 */
	public void initialize(BigInteger p, BigInteger g, RandomBitsSource rand) {
		this.p = p;
		this.g = g;
		generateValues(rand);
	}

	public BigInteger myValue() {
		return gx;
	}
	
	/**
	 * The output includes the secret exponent x.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("p = ");
		
		sb.append(p).append(", g = ").append(g);
		sb.append(", x = ").append(x).append(", gx = ");
		sb.append(gx);

		return sb.toString();
	}
}
