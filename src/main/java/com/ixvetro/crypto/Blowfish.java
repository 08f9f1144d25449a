package com.ixvetro.crypto;

/**
 * The Blowfish block cipher (64-bit blocks, keys of 1 to 56 bytes; a longer key
 * counts by its first 56) in ECB or CBC mode; the JDK computes the blocks.
 */
public final class Blowfish extends JDKBlockCipher {

    public Blowfish() {
        super("Blowfish", 8, AlgID.blowfishECB, AlgID.blowfishCBC);
    }

    // Blowfish keys go up to 448 bits: a longer key is used by its first 56 bytes
    int engineKeyLength(int length) {
        return Math.min(length, 56);
    }
}
