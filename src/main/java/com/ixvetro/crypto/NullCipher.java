/*
 * Implements a Cipher whose encryption and decryption copy input bytes to output unchanged, one
 * byte per block. Each encrypt and decrypt path first calls the base class's direction check, then
 * copies with System.arraycopy or a single-byte assignment. initialize keeps a clone of the key as
 * both the encryption and the decryption key, though the key never affects output. It has no
 * algorithm identifier: getAlgID returns null and setAlgID always throws.
 */
package com.ixvetro.crypto;

/**
 *  NullCipher passes data through unchanged.
 */

public final class NullCipher extends Cipher {

    public String algName() { return "NullCipher"; }

    /**
     * A block size of 1 lets any length be processed without padding; blockSize and getBlockSize
     * both report it.
     */
    public int blockSize() { return 1; }

    public void decrypt(byte[] bits, int offset, int length,
                        byte[] outbits, int outoffset)
            throws CipherException {

        assertDecryption();
        // Copies exactly length bytes into the caller's buffer; arraycopy throws if either range
        // runs past its array.
        System.arraycopy(bits, offset, outbits, outoffset, length);
    }

    public byte[] decrypt(byte[] bits, int offset, int length,
			  boolean finalblock) throws CipherException {
        byte [] outbits;

        assertDecryption();
        // finalblock is ignored; the result is always a fresh array of exactly length bytes, so a
        // length of 0 gives an empty array.
        outbits = new byte[length];
        System.arraycopy(bits, offset, outbits, 0, length);
        return outbits;
    }

    public void decryptOp(byte[] bits, int bitsoffset,
                          byte[] outbits, int outoffset)
            throws CipherException {
        assertDecryption();
        // The single-byte operation matches the block size of 1.
        outbits[outoffset] = bits[bitsoffset];
    }

    public void encrypt(byte[] bits, int offset, int length, 
			byte[] outbits, int outoffset) throws CipherException { 
	assertEncryption();
	System.arraycopy(bits, offset, outbits, outoffset, length);
    }

    public byte[] encrypt(byte[] bits, int offset, int length, 
			  boolean finalblock) throws CipherException {
        byte [] outbits;

        assertEncryption();

        outbits = new byte[length];
        System.arraycopy(bits, offset, outbits, 0, length);
        return outbits;
    }

    public void encryptOp(byte[] bits, int bitsoffset,
                          byte[] outbits, int outoffset)
            throws CipherException {
        assertEncryption();
        outbits[outoffset] = bits[bitsoffset];
    }

    /**
     * Erase the cipher.
     */
    public void erase() {
        super.erase();
    }

    public AlgorithmIdentifier getAlgID() { return null; }

    public int getBlockSize() { return 1; }

    public void initialize(AlgorithmIdentifier algid, Key key)
            throws AlgorithmIdentifierException,
            InvalidKeyException,
            CipherException {
        // Clears earlier state through the base erase before the new key is stored.
        super.erase();
        // A null key is allowed and leaves both keys null; otherwise a clone is kept rather than
        // the caller's object.
        if (key != null)
            this.key = (Key)key.clone();
        else
            this.key = null;

        // The same key object serves both directions.
        encryptionKey = this.key;
        decryptionKey = this.key;

        releaseOp();
        rbs = null;
    }

    public void setAlgID(AlgorithmIdentifier algid)
            throws AlgorithmIdentifierException {

        // Always throws, so the null identifier returned by getAlgID cannot be replaced.
        throw new AlgorithmIdentifierException("Method 'setAlgID' not valid" +
	    " for NullCipher");
    }
}
