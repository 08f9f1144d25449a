package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

import java.math.BigInteger;

/**
 * Parameter generator for a Diffie-Hellman key pair. Generates a parameter set
 * suitable for Diffie-Hellman key agreement.
 */
public class DHParameterGenerator {
    private static final BigInteger zero = BigInteger.valueOf(0);
    private static final BigInteger one = BigInteger.valueOf(1);
    private RandomBitsSource random;
    private int pBits;
    private int qBits;
    boolean initialized = false;

    /*
     * Derive a candidate p of L bits from q, the seed and the counter. The
     * hash should be a SHA1 hash.
     */
    static BigInteger deriveP(BigInteger q, byte[] seed, int counter, int L,
            int m, MessageDigest hash) {
        BigInteger b, w, x = zero;
        BigInteger y;
        int g = m / 160; /* g:= [m/160] */
        if (g * 160 < m)
            g++;
        int n = L / 160; /* n:= [L/160] */
        if (n * 160 < L)
            n++;

        BigInteger s = new BigInteger(seed);

        b = BigInteger.valueOf(2 * g);
        b = s.add(b);
        b = b.add(BigInteger.valueOf(n * counter));
        for (int i = 0; i < n; i++) {
            hash.init();
            hash.update(((b.add(BigInteger.valueOf(i))).toByteArray()));
            hash.computeCurrent();
            y = new BigInteger(1, hash.getDigestBits()).shiftLeft(i * 160);
            x = x.add(y);
        }

        w = x.mod(one.shiftLeft(L));
        if (!w.testBit(L - 1)) /* make w exactly L bits long */
            w = w.flipBit(L - 1);
        b = w.subtract(w.mod(q.shiftLeft(1)));
        b = b.add(one); /* b = w - (w mod (2 * q)) + 1 */
        return b;
    }

    /*
     * Derive an odd candidate q of bitLength bits from the seed.
     */
    static BigInteger deriveQ(byte[] seed, int bitLength, MessageDigest hash) {
        BigInteger c, U;
        BigInteger V = zero;
        /* number of 160-bit hash blocks needed */
        int g = bitLength / 160;
        if (g * 160 < bitLength)
            g++;

        BigInteger y = new BigInteger(seed);
        for (int n = 0; n < g; n++) {
            hash.init();
            hash.update(((y.add(BigInteger.valueOf(n))).toByteArray()));
            hash.computeCurrent(); /* h0 = hash(y + n) */
            byte[] h0 = hash.getDigestBits();

            hash.init();
            hash.update(((y.add(BigInteger.valueOf(n + g))).toByteArray()));
            hash.computeCurrent(); /* h1 = hash(y + n + g) */
            byte[] h1 = hash.getDigestBits();

            byte[] h2 = Utils.xor(h0, h1); /* h2 = h0 xor h1 */
            c = new BigInteger(1, h2);
            V = V.add(c.shiftLeft(n * 160)); /* V += c << (160 * n) */
        }

        U = V.mod(one.shiftLeft(bitLength)); /* U < 2^bitLength */
        if (!U.testBit(0)) /* U is odd */
            U = U.flipBit(0);
        if (!U.testBit(bitLength - 1)) /* U has bitLength bits */
            U = U.flipBit(bitLength - 1);
        return U;
    }

    /**
     * Generate a random set of Diffie-Hellman domain parameters.
     * 
     * @return a random Diffie-Hellman domain parameter set
     */
    public DHParams generateParameters() {
        if (!initialized)
            throw new IllegalStateException("The generator is not initialized.");

        int i, n;

        java.math.BigInteger p, q, j;

        MessageDigest hash; /* SHA-1 working variables. */
        try {
            hash = MessageDigest.getInstance(AlgID.sha_1);
        } catch (AlgorithmIdentifierException e) {
            throw new RuntimeException("SHA1 class not found. " + e.toString());
        }

        /* Find a prime q from a random seed of qBits / 8 + 1 bytes. */
        byte[] seed = new byte[qBits / 8 + 1];

        do {
            seed = random.randomBytes(seed);

            q = deriveQ(seed, qBits, hash);

        } while (!q.isProbablePrime(100));

        /* n:= [L/1024] bounds the number of candidates tried for p. */
        n = pBits / 1024;
        if (n * 1024 < pBits)
            n++;

        i = 0;
        while (true) {
            p = deriveP(q, seed, i, pBits, qBits, hash);

            if (p.compareTo(one.shiftLeft(pBits - 1)) > 0) {
                if (p.isProbablePrime(100))
                    break; /* Take P parameter and break. */
            }
            i++;
            if (i >= 4096 * n) {
                throw new RuntimeException("Failed in generating primes");
            }
        }

        j = p.subtract(one).divide(q);

        BigInteger h = BigInteger.valueOf(2);
        BigInteger g1;
        while (true) {
            g1 = h.modPow(j, p); /* g1 = h^j mod p */
            if (g1.compareTo(one) > 0) {
                break;
            } /* increment h if testing fails */
            h = h.add(one);
        }

        return new DHParams(p, g1, q, j, seed, i);
    }

    /**
     * Returns the standard algorithm name for this algorithm parameter
     * generator.
     * 
     * @return the string "Diffie-Hellman"
     */
    public String getAlgorithm() {
        return "Diffie-Hellman";
    }

    /**
     * Initialize the parameter generator for a certain size and subgroup size
     * using a default RandomBitsSource.
     * 
     * @param primebitLen
     *            the size (in bits) of the Diffie-Hellman prime to be generated
     * @param subgroupbitLen
     *            the size (in bits) of the prime factor of p-1 to be generated
     */
    public void initialize(int primebitLen, int subgroupbitLen) {
        initialize(primebitLen, subgroupbitLen, RandomBitsSource.getDefault());
    }

    /**
     * Initialize the parameter generator for a certain size and subgroup size
     * using a random bit source.
     * 
     * @param primebitLen
     *            the size (in bits) of the Diffie-Hellman prime to be generated
     * @param subgroupbitLen
     *            the size (in bits) of the prime factor of p-1 to be generated
     */
    public void initialize(int primebitLen, int subgroupbitLen,
            RandomBitsSource rbs) {
        if (primebitLen % 256 != 0 || primebitLen < 1024)
            throw new IllegalArgumentException("L=" + primebitLen
                    + " is not a mutiple of 256 of a factor not less than 4");
        pBits = primebitLen;
        if (subgroupbitLen < 160)
            throw new IllegalArgumentException("m=" + subgroupbitLen
                    + " is smaller than 160");
        qBits = subgroupbitLen;
        this.random = rbs;
        initialized = true;
    }
}
