package com.ixvetro.crypto;

/**
 * The default random source: a DigestRandomBitsSource over MD5, seeded from
 * the default EntropySource.
 */
public class MD5RandomBitsSource extends DigestRandomBitsSource {

    /**
     * @param seedNow If true, seeds the source at once from EntropySource.getDefault()
     */
    public MD5RandomBitsSource(boolean seedNow) {
        initialize(AlgID.md5);
        if (seedNow)
            seed();
    }
}
