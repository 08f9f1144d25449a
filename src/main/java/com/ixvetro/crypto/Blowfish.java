package com.ixvetro.crypto;

/**
 * The Blowfish block cipher (64-bit blocks, keys of 1 to 56 bytes) in ECB or
 * CBC mode; the JDK computes the blocks.
 */
public final class Blowfish extends JDKBlockCipher {

    public Blowfish() {
        super("Blowfish", 8, AlgID.blowfishECB, AlgID.blowfishCBC);
    }
}
