package com.ixvetro.math;

import com.ixvetro.crypto.RandomBitsSource;

import java.math.BigInteger;

/**
 * Probable prime tests and generation for key generation.
 */
public final class Prime {

    // a composite passes as prime with probability at most 2^-100
    private static final int CERTAINTY = 100;

    private Prime() {}

    /**
     * Draws random odd numbers of exactly bitLength bits from rbs until one
     * is a probable prime.
     * @exception IllegalArgumentException If bitLength is less than 2
     */
    public static BigInteger generatePrime(int bitLength, RandomBitsSource rbs) {
        if (bitLength < 2)
            throw new IllegalArgumentException("Invalid prime length " + bitLength);
        BigInteger candidate;
        do {
            candidate = rbs.randomBigInteger(bitLength).setBit(bitLength - 1).setBit(0);
        } while (!isProbablePrime(candidate, CERTAINTY, rbs));
        return candidate;
    }

    /**
     * Tests n for primality; a composite passes with probability at most
     * 2^-certainty. The JDK's test (Miller-Rabin, and Lucas for large n) does
     * the work with its own random bases, so rbs is not drawn from.
     */
    public static boolean isProbablePrime(BigInteger n, int certainty, RandomBitsSource rbs) {
        return n.isProbablePrime(certainty);
    }
}
