package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;

/**
 * Cipher is the base of the library's encryption engines (block ciphers,
 * stream ciphers and RSA).
 * <p>
 * An engine is set up either with initialize(), or with getInstance(algID)
 * followed by setKey(). Before each encryption or decryption the engine checks
 * that it holds a key for that direction. Once one direction has been used,
 * the other is refused until the engine is set up again (a new key, IV, mode,
 * padding or algorithm identifier), since a CBC chain used in one direction
 * must not be carried over into the other.
 * <p>
 * Mode 0 is ECB and mode 1 is CBC; engines that have no modes ignore it.
 */
public abstract class Cipher {

    private static final int NO_OP = 0;
    private static final int ENCRYPTING = 1;
    private static final int DECRYPTING = 2;

    // the direction in use since the last releaseOp()
    private int operation = NO_OP;

    private int padding = Padding.NONE.getValue();

    /**
     * The cipher's own copy of the key last set.
     */
    protected Key key;

    /**
     * The keys for each direction; null when the cipher cannot go that way.
     */
    protected Key encryptionKey;
    protected Key decryptionKey;

    /**
     * The block mode: 0 for ECB, 1 for CBC.
     */
    protected int mode;

    /**
     * The random source for IVs and padding; null means the default one.
     */
    protected RandomBitsSource rbs;

    protected Cipher() {}

    /**
     * Looks up the class mapped to the OID under the "cipher" kind, creates it
     * with its no-argument constructor, then gives it the identifier.
     * @exception AlgorithmIdentifierException If no engine serves the identifier
     */
    public static Cipher getInstance(AlgorithmIdentifier alg)
            throws AlgorithmIdentifierException {
        Cipher cipher = newInstance(alg);
        cipher.setAlgID(alg);
        return cipher;
    }

    /**
     * As getInstance(alg), then initializes the engine with the key.
     * @exception AlgorithmIdentifierException If no engine serves the identifier
     * @exception InvalidKeyException If the engine refuses the key
     * @exception CipherException If the engine cannot be set up
     */
    public static Cipher getInstance(AlgorithmIdentifier alg, Key key)
            throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
        Cipher cipher = newInstance(alg);
        cipher.initialize(alg, key);
        return cipher;
    }

    private static Cipher newInstance(AlgorithmIdentifier alg)
            throws AlgorithmIdentifierException {
        Class cls = OIDManager.getOIDManager().getMapping(alg.getOID(), "cipher");
        if (cls == null)
            throw new AlgorithmIdentifierException("No class found for "
                    + alg.getOID());
        try {
            return (Cipher)cls.newInstance();
        } catch (IllegalAccessException iae) {
            throw new AlgorithmIdentifierException("Unable to instantiate "
                    + cls + ":" + iae.toString());
        } catch (InstantiationException ie) {
            throw new AlgorithmIdentifierException("Unable to instantiate "
                    + cls + ":" + ie.toString());
        } catch (ClassCastException cce) {
            throw new AlgorithmIdentifierException("Class does not implement Cipher.");
        }
    }

    /**
     * The name of the algorithm.
     */
    public abstract String algName();

    /**
     * The identifier of the algorithm as the engine is set up.
     */
    public abstract AlgorithmIdentifier getAlgID();

    /**
     * Sets the mode and parameters (such as the IV) from the identifier.
     */
    public abstract void setAlgID(AlgorithmIdentifier alg)
        throws AlgorithmIdentifierException;

    /**
     * Binds the engine to an identifier and a key for both directions.
     */
    public abstract void initialize(AlgorithmIdentifier alg, Key key)
        throws AlgorithmIdentifierException, InvalidKeyException, CipherException;

    /**
     * Number of bytes the engine works on at a time.
     */
    public abstract int blockSize();

    public abstract int getBlockSize();

    /**
     * Encrypts one block (or byte) at a time, with no chaining.
     */
    public abstract void encryptOp(byte[] in, int inOffset, byte[] out, int outOffset)
        throws CipherException;

    /**
     * Decrypts one block (or byte) at a time, with no chaining.
     */
    public abstract void decryptOp(byte[] in, int inOffset, byte[] out, int outOffset)
        throws CipherException;

    public abstract void encrypt(byte[] in, int inOffset, int inCount,
                                 byte[] out, int outOffset)
        throws CipherException;

    public abstract void decrypt(byte[] in, int inOffset, int inCount,
                                 byte[] out, int outOffset)
        throws CipherException;

    /**
     * Encrypts the range; if padding is true the engine applies its padding.
     */
    public abstract byte[] encrypt(byte[] in, int inOffset, int inCount, boolean padding)
        throws CipherException;

    /**
     * Decrypts the range; if padding is true the engine removes its padding.
     */
    public abstract byte[] decrypt(byte[] in, int inOffset, int inCount, boolean padding)
        throws CipherException;

    /**
     * Encrypts all of the data, padded.
     */
    public byte[] encrypt(byte[] data) throws CipherException {
        return encrypt(data, 0, data.length, true);
    }

    /**
     * Decrypts all of the data and removes the padding.
     */
    public byte[] decrypt(byte[] data) throws CipherException {
        return decrypt(data, 0, data.length, true);
    }

    public byte[] encrypt(byte[] data, boolean padding) throws CipherException {
        return encrypt(data, 0, data.length, padding);
    }

    public byte[] decrypt(byte[] data, boolean padding) throws CipherException {
        return decrypt(data, 0, data.length, padding);
    }

    /**
     * Sets a copy of the key for both directions.
     * @exception InvalidKeyException If the key is null
     */
    public void setKey(SymmetricKey key) throws InvalidKeyException {
        if (key == null)
            throw new InvalidKeyException("Key cannot be null");
        this.key = (Key)key.clone();
        encryptionKey = this.key;
        decryptionKey = this.key;
        releaseOp();
    }

    /**
     * Sets a copy of the key for encryption.
     * @exception InvalidKeyException If the key is null
     */
    public void setEncryptionKey(Key key) throws InvalidKeyException {
        if (key == null)
            throw new InvalidKeyException("Key cannot be null");
        this.key = (Key)key.clone();
        encryptionKey = this.key;
        releaseOp();
    }

    /**
     * Sets a copy of the key for decryption.
     * @exception InvalidKeyException If the key is null
     */
    public void setDecryptionKey(Key key) throws InvalidKeyException {
        if (key == null)
            throw new InvalidKeyException("Key cannot be null");
        this.key = (Key)key.clone();
        decryptionKey = this.key;
        releaseOp();
    }

    public Key getEncryptionKey() {
        return encryptionKey;
    }

    public Key getDecryptionKey() {
        return decryptionKey;
    }

    /**
     * The key as a SymmetricKey, or null when there is none or it is not symmetric.
     */
    public SymmetricKey getKey() {
        return (key instanceof SymmetricKey) ? (SymmetricKey)key : null;
    }

    /**
     * The random source set, or the default one.
     */
    public RandomBitsSource getRandomBitsSource() {
        return (rbs != null) ? rbs : RandomBitsSource.getDefault();
    }

    /**
     * Same as getRandomBitsSource().
     */
    public RandomBitsSource getRandomSource() {
        return getRandomBitsSource();
    }

    /**
     * Sets the random source; null selects the default one.
     */
    public void setRandomBitsSource(RandomBitsSource rbs) {
        this.rbs = rbs;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        releaseOp();
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
        releaseOp();
    }

    /**
     * The initialization vector, or null if the engine uses none.
     */
    public byte[] getIV() {
        return null;
    }

    public void setIV(byte[] iv) throws CipherException {
        releaseOp();
    }

    /**
     * Lets the next operation go in either direction.
     */
    protected void releaseOp() {
        operation = NO_OP;
    }

    /**
     * Checks that the engine can encrypt now.
     * @exception CipherException If there is no encryption key, or a decryption is under way
     */
    protected void assertEncryption() throws CipherException {
        if (encryptionKey == null)
            throw new CipherException("Cipher not initialized for encryption");
        if (operation == DECRYPTING)
            throw new CipherException("Cipher is in use for decryption");
        operation = ENCRYPTING;
    }

    /**
     * Checks that the engine can decrypt now.
     * @exception CipherException If there is no decryption key, or an encryption is under way
     */
    protected void assertDecryption() throws CipherException {
        if (decryptionKey == null)
            throw new CipherException("Cipher not initialized for decryption");
        if (operation == ENCRYPTING)
            throw new CipherException("Cipher is in use for encryption");
        operation = DECRYPTING;
    }

    /**
     * Wipes the keys; the engine must be set up again before use.
     */
    public void erase() {
        releaseOp();
        clearState();
    }

    /**
     * Erases and drops the keys and the random source.
     */
    protected void clearState() {
        if (key != null)
            key.erase();
        if (encryptionKey != null && encryptionKey != key)
            encryptionKey.erase();
        if (decryptionKey != null && decryptionKey != key && decryptionKey != encryptionKey)
            decryptionKey.erase();
        key = null;
        encryptionKey = null;
        decryptionKey = null;
        rbs = null;
    }
}
