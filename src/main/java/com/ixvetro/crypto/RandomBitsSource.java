package com.ixvetro.crypto;

import java.math.BigInteger;

public abstract class RandomBitsSource {
    private static RandomBitsSource defaultRandomBitsSource;
    private static final Object lock = new Object();

    protected RandomBitsSource() {
    }

    public static RandomBitsSource getDefault() {
        synchronized (lock) {
            if (defaultRandomBitsSource == null)
                defaultRandomBitsSource = new MD5RandomBitsSource(true);
        }
        return defaultRandomBitsSource;
    }

    public static void setDefault(RandomBitsSource randombitssource) {
        synchronized (lock) {
            defaultRandomBitsSource = randombitssource;
        }
    }

    public abstract void clear();

    public BigInteger randomBigInteger(int i) {
        if (i < 0)
            throw new IllegalArgumentException((new StringBuffer()).append("Invalid length ").append(i).toString());
        byte abyte0[] = new byte[i % 8 == 0 ? i / 8 : i / 8 + 1];
        randomBytes(abyte0);
        if (i % 8 != 0)
            abyte0[0] &= (1 << i % 8) - 1;
        return new BigInteger(1, abyte0);
    }

    public abstract byte randomByte();

    public byte[] randomBytes(byte abyte0[]) {
        for (int i = 0; i < abyte0.length; i++)
            abyte0[i] = randomByte();

        return abyte0;
    }

    public void seed() {
        seed(EntropySource.getDefault());
    }

    public abstract void seed(EntropySource entropysource);

    public abstract void seed(byte abyte0[]);

}
