/*
 * Adapts a JDK block cipher to BlockCipher's per-block hooks, while BlockCipher does the chaining
 * and padding. applyAlgID and setMode choose ECB (mode 0) or CBC (mode 1) and the IV, and loadKey
 * builds one encrypting and one decrypting JDK engine from the key bytes. encryptBlock and
 * decryptBlock each feed exactly one block to those engines. Subclasses can override engineParams
 * and engineKeyLength to shape the engines. A key must be set before any block is processed, since
 * the engines are null until loadKey runs and again after erase.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.CryptoUtils;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * A BlockCipher whose single blocks are computed by a javax.crypto cipher of
 * the JDK in ECB mode; chaining and padding are BlockCipher's.
 */
abstract class JDKBlockCipher extends BlockCipher {

    /**
     * Serves as both the SecretKeySpec algorithm and the transformation prefix, so "RC2" yields
     * "RC2/ECB/NoPadding".
     */
    private final String jdkName;
    /**
     * When null, no identifier selects ECB, and getAlgID returns null in mode 0.
     */
    private final ASN1ObjectID ecbOID;
    private final ASN1ObjectID cbcOID;
    /**
     * Two engines are kept because a JDK Cipher is initialized for one direction only.
     */
    private javax.crypto.Cipher encEngine;
    private javax.crypto.Cipher decEngine;

    /**
     * @param jdkName The JDK's name of the algorithm
     * @param ecb The ECB identifier, or null if the algorithm has none
     * @param cbc The CBC identifier
     */
    JDKBlockCipher(String jdkName, int blockSize, AlgorithmIdentifier ecb,
                   AlgorithmIdentifier cbc) {
        super(blockSize);
        this.jdkName = jdkName;
        this.ecbOID = (ecb == null) ? null : ecb.getOID();
        this.cbcOID = cbc.getOID();
    }

    /**
     * Parameters for the JDK engine besides the key, or null for none.
     */
    AlgorithmParameterSpec engineParams() {
        return null;
    }

    /**
     * How many of the key's bytes the JDK engine takes.
     */
    int engineKeyLength(int length) {
        return length;
    }

    /**
     * Sets the mode, and for CBC the IV (given, kept, or random) and PKCS5 padding.
     */
    void applyAlgID(AlgorithmIdentifier alg) throws AlgorithmIdentifierException {
        // A null ecbOID skips this test, so only the CBC identifier is accepted.
        if (ecbOID != null && alg.getOID().equals(ecbOID))
            mode = 0;
        else if (alg.getOID().equals(cbcOID))
            setupCBC(CryptoUtils.getIV(alg));
        else
            throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier " + alg
                    + " for " + jdkName);
    }

    /**
     * The IV is taken from the first of these that is available: the given IV, the IV already
     * held, then blockSize random bytes (8 bytes for an 8-byte block).
     */
    final void setupCBC(byte[] newIV) {
        mode = 1;
        byte[] chosen = newIV;
        if (chosen == null)
            chosen = getIV();
        if (chosen == null)
            chosen = getRandomBitsSource().randomBytes(new byte[blockSize]);
        try {
            // Rethrown unchecked because setMode, which calls this method, declares no checked
            // exception.
            setIV(chosen);
        } catch (CipherException ce) {
            throw new IllegalStateException("couldn't set cipher IV:  " + ce.toString());
        }
        // Any padding chosen earlier is replaced; initialize sets its own padding after this call.
        paddingID = Padding.PKCS5;
    }

    /**
     * Builds the JDK engines from the key and engineParams().
     */
    final void loadKey() throws InvalidKeyException {
        try {
            byte[] bytes = ((SymmetricKey)key).getBytes();
            // Only the first engineKeyLength bytes of the key reach the JDK.
            SecretKeySpec spec = new SecretKeySpec(bytes, 0, engineKeyLength(bytes.length), jdkName);
            AlgorithmParameterSpec params = engineParams();
            // With NoPadding in ECB, each full-block update returns its output block at once, so
            // no input stays buffered between calls.
            encEngine = javax.crypto.Cipher.getInstance(jdkName + "/ECB/NoPadding");
            decEngine = javax.crypto.Cipher.getInstance(jdkName + "/ECB/NoPadding");
            if (params == null) {
                encEngine.init(javax.crypto.Cipher.ENCRYPT_MODE, spec);
                decEngine.init(javax.crypto.Cipher.DECRYPT_MODE, spec);
            } else {
                encEngine.init(javax.crypto.Cipher.ENCRYPT_MODE, spec, params);
                decEngine.init(javax.crypto.Cipher.DECRYPT_MODE, spec, params);
            }
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(jdkName + " key not accepted: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            // SecretKeySpec reports an empty key or a bad length with IllegalArgumentException, so
            // this is reported as a key error as well.
            throw new InvalidKeyException(jdkName + " key not accepted: " + e.getMessage());
        }
    }

    public String algName() {
        return jdkName;
    }

    public AlgorithmIdentifier getAlgID() {
        if (mode == 0)
            return (ecbOID == null) ? null : new AlgorithmIdentifier(ecbOID, false);
        // The CBC identifier carries whatever IV is current, including a random one.
        return new CBCAlgorithmIdentifier(cbcOID, getIV());
    }

    public void setAlgID(AlgorithmIdentifier alg) throws AlgorithmIdentifierException {
        applyAlgID(alg);
        releaseOp();
    }

    public void initialize(AlgorithmIdentifier alg, Key key)
            throws AlgorithmIdentifierException, InvalidKeyException {
        if (!(key instanceof SymmetricKey))
            throw new InvalidKeyException("The key is not an instance of SymmetricKey");
        try {
            initialize(alg, (SymmetricKey)key, Padding.NONE);
        } catch (CipherException ce) {
            throw new AlgorithmIdentifierException(ce.getMessage());
        }
    }

    public void initialize(AlgorithmIdentifier alg, SymmetricKey key, Padding.ID padID)
            throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
        if (key == null)
            throw new InvalidKeyException("Key cannot be null");
        if (padID == null)
            throw new CipherException("The paddingID parameter cannot be null");
        // The old IV is cleared first, so a CBC identifier without an IV gets a fresh random IV
        // rather than the previous one.
        rbs = null;
        setIV(null);
        applyAlgID(alg);
        setKey(key);
        // Set last because setupCBC forces PKCS5; the two-argument initialize therefore ends with
        // Padding.NONE even in CBC.
        paddingID = padID;
    }

    public void setKey(SymmetricKey key) throws InvalidKeyException {
        super.setKey(key);
        // The engines are rebuilt only after the superclass has stored the key that loadKey reads.
        loadKey();
        resetChain();
    }

    public void setEncryptionKey(Key key) throws InvalidKeyException {
        if (!(key instanceof SymmetricKey))
            throw new InvalidKeyException("Key must be an instance of a SymmetricKey to be "
                    + "used with the " + jdkName + " cipher");
        super.setEncryptionKey(key);
        loadKey();
        resetChain();
    }

    public void setDecryptionKey(Key key) throws InvalidKeyException {
        if (!(key instanceof SymmetricKey))
            throw new InvalidKeyException("Key must be an instance of a SymmetricKey to be "
                    + "used with the " + jdkName + " cipher");
        super.setDecryptionKey(key);
        loadKey();
        resetChain();
    }

    public void setMode(int newMode) {
        if (newMode == 0)
            mode = 0;
        else if (newMode == 1)
            setupCBC(null);
        else
            throw new IllegalArgumentException("The value, " + newMode
                    + ", is not recognized as a valid block mode");
        releaseOp();
        resetChain();
    }

    protected void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset)
            throws CipherException {
        try {
            // Writes blockSize bytes at outOffset; an output array that is too short surfaces as a
            // CipherException.
            encEngine.update(in, inOffset, blockSize, out, outOffset);
        } catch (ShortBufferException e) {
            throw new CipherException(e.toString());
        }
    }

    protected void decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset)
            throws CipherException {
        try {
            decEngine.update(in, inOffset, blockSize, out, outOffset);
        } catch (ShortBufferException e) {
            throw new CipherException(e.toString());
        }
    }

    public void encryptOp(byte[] in, int inOffset, byte[] out, int outOffset)
            throws CipherException {
        // Checks the direction before the engine runs, then does a single ECB block with no
        // chaining.
        assertEncryption();
        encryptBlock(in, inOffset, out, outOffset);
    }

    public void decryptOp(byte[] in, int inOffset, byte[] out, int outOffset)
            throws CipherException {
        assertDecryption();
        decryptBlock(in, inOffset, out, outOffset);
    }

    public void erase() {
        super.erase();
        // Once the engines are dropped, a key must be set again before the next block operation.
        encEngine = null;
        decEngine = null;
    }
}
