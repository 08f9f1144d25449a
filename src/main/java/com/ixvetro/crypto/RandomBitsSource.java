/*
 * Base for random byte generators: subclasses supply single bytes, seeding and clearing, and this
 * class builds byte arrays and bounded BigIntegers on top of randomByte. A process-wide default
 * instance is created lazily under a lock and can be replaced.
 */
package com.ixvetro.crypto;

import java.math.BigInteger;

public abstract class RandomBitsSource {
    private static RandomBitsSource defaultRandomBitsSource;
    private static final Object lock = new Object();

    protected RandomBitsSource() {
    }

    /**
     * Creates an MD5RandomBitsSource on first use; setting the default to null makes the next call
     * create a new one.
     */
    public static RandomBitsSource getDefault() {
        synchronized (lock) {
            if (defaultRandomBitsSource == null)
                defaultRandomBitsSource = new MD5RandomBitsSource(true);
        }
        return defaultRandomBitsSource;
    }

    public static void setDefault(RandomBitsSource source) {
        synchronized (lock) {
            defaultRandomBitsSource = source;
        }
    }

    public abstract void clear();

    /**
     * Draws ceil(bitLength/8) bytes and masks the top byte so the result is below 2^bitLength.
     * Example: 12 bits draws 2 bytes and keeps the low 4 bits of the first. Zero bits gives zero.
     */
    public BigInteger randomBigInteger(int bitLength) {
        if (bitLength < 0)
            throw new IllegalArgumentException((new StringBuffer()).append("Invalid length ").append(bitLength).toString());
        byte bytes[] = new byte[bitLength % 8 == 0 ? bitLength / 8 : bitLength / 8 + 1];
        randomBytes(bytes);
        if (bitLength % 8 != 0)
            bytes[0] &= (1 << bitLength % 8) - 1;
        return new BigInteger(1, bytes);
    }

    public abstract byte randomByte();

    public byte[] randomBytes(byte bytes[]) {
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = randomByte();

        return bytes;
    }

    public void seed() {
        seed(EntropySource.getDefault());
    }

    public abstract void seed(EntropySource source);

    public abstract void seed(byte seedBytes[]);

}
