package com.ixvetro.crypto;

import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

/**
 * <code>DES_EDE</code> is a cipher that performs triple DES encryption and
 * decryption algorithm on 64 bit blocks of text using three 64 bit keys. This
 * cipher is also known as the DESede cipher.
 * 
 */
public final class DES_EDE extends BlockCipher {
    private static final int blockBytes = 8;
    private int encSchedule1[];
    private int decSchedule1[];
    private int encSchedule2[];
    private int decSchedule2[];
    private int encSchedule3[];
    private int decSchedule3[];
    private byte stage1Block[];
    private byte stage2Block[];
    private int workArea[];

    /**
     * Same as DES_EDE(int aMode) with mode 0 (ECB).
     */
    public DES_EDE() {
        this(0);
    }

    /**
     * Construct the cipher object.
     * 
     * @param aMode
     *            the mode to use in the cipher, 0 (ECB) or 1 (CBC)
     */
    public DES_EDE(int aMode) {
        super(blockBytes);
        applyMode(aMode);
        workArea = new int[2];
    }

    /**
     * Setup up the IV array. If the AlgorithmIdentifier provided an IV, use it,
     * if there is a IV already set for the cipher (without an
     * AlgorithmIdentifier), use the same IV, otherwise randomize one. The
     * padding is switched to PKCS #5.
     */
    private void setupIV(byte aID[]) {
        byte myID[] = getIV();
        String errMsg = "couldn't reset cipher IV";
        if (aID != null) {
            myID = aID;
            errMsg = "couldn't set IV provided with algID";
        } else if (myID != null)
            errMsg = "couldn't reset cipher IV";
        else if (myID == null) {
            myID = getRandomBitsSource().randomBytes(new byte[blockSize]);
            errMsg = "couldn't randomize cipher IV";
        }

        try {
            setIV(myID);
        } catch (CipherException badIV) {
            throw new IllegalStateException(errMsg + ":  " + badIV.toString());
        }

        paddingID = Padding.PKCS5;
    }

    /**
     * Set mode of this cipher to aMode and update the cipher algorithm id
     * accordingly. Note, the IV (if needed) is setup as well.
     * 
     * @param aMode
     *            the new mode, 0 (ECB) or 1 (CBC).
     */
    private void applyMode(int aMode) {
        if (aMode == 0)
            mode = aMode;
        else if (aMode == 1) {
            mode = aMode;
            setupIV(null);
        } else
            throw new IllegalArgumentException("invalid cipher mode " + aMode);
    }

    /**
     * Switch to a mode defined by aID. This method assumes aID is properly for
     * this cipher. This method is called by the initialize methods.
     * 
     * @exception AlgorithmIdentifierException
     *                if there is a problem in parsing aID
     */
    private void applyAlgID(AlgorithmIdentifier aID)
            throws AlgorithmIdentifierException {
        if (aID.getOID().equals(AlgID.DES_EDE3_ECB.getOID()))
            applyMode(0);
        else if (aID.getOID().equals(AlgID.DES_EDE3_CBC.getOID())) {
            applyMode(1);
            byte aIV[] = CryptoUtils.getIV(aID);
            setupIV(aIV);
        } else
            throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier "
                    + aID + " for DES_EDE");
    }

    /**
     * Expand supplied key into three seperate key schedules for encrypting and
     * decrypting in encrypt-decrypt-encrypt triple DES algorithm, aKey is an
     * encoded DES_EDE key. The first 64 bits (byte[0-7]) contain the K1
     * encryption key, byte[8-15] = K2 encrypt, and byte[16-23] = K3 encrypt.
     * If less than 24 bytes encoded, then the last ones are set to the first
     * key. ie byte[0-7].
     */
    private void expandKey(SymmetricKey aKey) throws InvalidKeyException {
        if (aKey.getBytes().length != 24 && aKey.getBytes().length != 16
                && aKey.getBytes().length != 8)
            throw new IllegalArgumentException(
                    "DES-EDE key must be 8, 16 or 24 bytes long.");

        byte key1[] = new byte[8], key2[] = new byte[8], key3[] = new byte[8];
        System.arraycopy(aKey.getBytes(), 0, key1, 0, 8);
        if (aKey.getBytes().length > 8)
            System.arraycopy(aKey.getBytes(), 8, key2, 0, 8);
        else
            System.arraycopy(key1, 0, key2, 0, 8);
        if (aKey.getBytes().length > 16)
            System.arraycopy(aKey.getBytes(), 16, key3, 0, 8);
        else
            System.arraycopy(key1, 0, key3, 0, 8);

        encSchedule1 = new int[32];
        decSchedule1 = new int[32];
        encSchedule2 = new int[32];
        decSchedule2 = new int[32];
        encSchedule3 = new int[32];
        decSchedule3 = new int[32];

        DES.generateSubkeys(key1, encSchedule1, true);
        DES.generateSubkeys(key1, decSchedule1, false);
        DES.generateSubkeys(key2, encSchedule2, true);
        DES.generateSubkeys(key2, decSchedule2, false);
        DES.generateSubkeys(key3, encSchedule3, true);
        DES.generateSubkeys(key3, decSchedule3, false);

        if (stage1Block == null) {
            stage1Block = new byte[8];
            stage2Block = new byte[8];
        }
        Utils.setArray(key1, (byte) 0);
        Utils.setArray(key2, (byte) 0);
        Utils.setArray(key3, (byte) 0);
    }

    /**
     * Return the algorithm name.
     * 
     * @return the string "DES-EDE"
     */
    public String algName() {
        return "DES-EDE";
    }

    /**
     * Provide block decryption with no error checking. Use triple DES to decode
     * aBlock.
     */
    protected void decryptBlock(byte aBlock[], int aPosition, byte outBlock[], int outPosition)
            throws CipherException {
        DES.cryptBlock(aBlock, aPosition, stage1Block, 0, decSchedule3, workArea);
        DES.cryptBlock(stage1Block, 0, stage2Block, 0, encSchedule2, workArea);
        DES.cryptBlock(stage2Block, 0, outBlock, outPosition, decSchedule1,
                workArea);
    }

    /**
     * Decrypt one block after checking that the cipher is set up for
     * decryption.
     */
    public void decryptOp(byte aBlock[], int aPosition, byte outBlock[], int outPosition)
            throws CipherException {
        assertDecryption();
        DES.cryptBlock(aBlock, aPosition, stage1Block, 0, decSchedule3, workArea);
        DES.cryptBlock(stage1Block, 0, stage2Block, 0, encSchedule2, workArea);
        DES.cryptBlock(stage2Block, 0, outBlock, outPosition, decSchedule1,
                workArea);
    }

    /**
     * Encrypt one block with no error checking.
     */
    protected void encryptBlock(byte aBlock[], int aPosition, byte outBlock[], int outPosition)
            throws CipherException {
        DES.cryptBlock(aBlock, aPosition, stage1Block, 0, encSchedule1, workArea);
        DES.cryptBlock(stage1Block, 0, stage2Block, 0, decSchedule2, workArea);
        DES.cryptBlock(stage2Block, 0, outBlock, outPosition, encSchedule3,
                workArea);
    }

    /**
     * Encrypt one block after checking that the cipher is set up for
     * encryption.
     */
    public void encryptOp(byte aBlock[], int aPosition, byte outBlock[], int outPosition)
            throws CipherException {
        assertEncryption();
        DES.cryptBlock(aBlock, aPosition, stage1Block, 0, encSchedule1, workArea);
        DES.cryptBlock(stage1Block, 0, stage2Block, 0, decSchedule2, workArea);
        DES.cryptBlock(stage2Block, 0, outBlock, outPosition, encSchedule3,
                workArea);
    }

    /**
     * Erase key schedules and working blocks.
     */
    public void erase() {
        super.erase();
        Utils.setArray(encSchedule1, 0);
        Utils.setArray(encSchedule2, 0);
        Utils.setArray(encSchedule3, 0);
        Utils.setArray(decSchedule1, 0);
        Utils.setArray(decSchedule2, 0);
        Utils.setArray(decSchedule3, 0);
        Utils.setArray(stage1Block, (byte) 0);
        Utils.setArray(stage2Block, (byte) 0);
    }

    /**
     * Return the algorithm identifier for the current mode.
     */
    public AlgorithmIdentifier getAlgID() {
        AlgorithmIdentifier result;
        if (mode == 0)
            result = new AlgorithmIdentifier(AlgID.DES_EDE3_ECB.getOID());
        else if (mode == 1) {
            result = new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC.getOID(),getIV());
        } else {
            throw new IllegalStateException("unknown mode " + mode);
        }
        return result;
    }

    /**
     * Initialize the cipher with an algorithm identifier and a symmetric key.
     */
    public void initialize(AlgorithmIdentifier alg_id, Key aKey)
            throws AlgorithmIdentifierException, InvalidKeyException {
        if (!(aKey instanceof SymmetricKey)) {
            throw new InvalidKeyException(
                    "The key is not an instance of SymmetricKey");
        }
        if (aKey == null)
            throw new InvalidKeyException("Key cannot be null");
        super.setKey((SymmetricKey)aKey);
        expandKey((SymmetricKey) key);
        releaseOp();
        rbs = null;
        try {
            setIV(null);
        } catch (CipherException e) {
            throw new AlgorithmIdentifierException(e.getMessage());
        }
        applyAlgID(alg_id);
        paddingID = Padding.NONE;
    }

    /**
     * Initialize the cipher with an algorithm identifier, a symmetric key and
     * a padding.
     */
    public void initialize(AlgorithmIdentifier alg_id, SymmetricKey aKey,
            Padding.ID aID) throws AlgorithmIdentifierException,
            InvalidKeyException, CipherException {
        if (aKey == null)
            throw new InvalidKeyException("Key cannot be null");
        if (aID == null)
            throw new CipherException("The paddingID parameter cannot be null");
        super.setKey(aKey);
        expandKey((SymmetricKey) key);
        releaseOp();
        rbs = null;
        setIV(null);
        applyAlgID(alg_id);
        paddingID = aID;
    }

    /**
     * Switch to the mode given by the algorithm identifier.
     */
    public void setAlgID(AlgorithmIdentifier aID)
            throws AlgorithmIdentifierException {
        applyAlgID(aID);
        releaseOp();
    }

    /**
     * Set the decryption key and expand its key schedules.
     */
    public void setDecryptionKey(Key aKey) throws InvalidKeyException {
        super.setDecryptionKey(aKey);
        expandKey((SymmetricKey) key);
        releaseOp();
        resetChain();
    }

    /**
     * Set the encryption key and expand its key schedules.
     */
    public void setEncryptionKey(Key aKey) throws InvalidKeyException {
        if (!(aKey instanceof SymmetricKey))
            throw new InvalidKeyException(
                    "Key must be an instance of a SymmetricKey to be used with the DES_EDE cipher");
        super.setEncryptionKey(aKey);
        expandKey((SymmetricKey) key);
        releaseOp();
        resetChain();
    }

    /**
     * Set the key and expand its key schedules.
     */
    public void setKey(SymmetricKey aKey) throws InvalidKeyException {
        if (!(aKey instanceof SymmetricKey))
            throw new InvalidKeyException(
                    "Key must be an instance of a SymmetricKey to be used with the DES_EDE cipher");
        super.setKey(aKey);
        expandKey((SymmetricKey) key);
        releaseOp();
        resetChain();
    }

    /**
     * Change mode to aNewMode. This will apply the appropriate mode ID to the
     * algorithm ID. aNewMode must equal 0 (ECB) or 1 (CBC).
     */
    public void setMode(int aNewMode) {
        if (aNewMode == 0)
            applyMode(aNewMode);
        else if (aNewMode == 1) {
            applyMode(aNewMode);
        } else {
            throw new IllegalArgumentException("The value, " + aNewMode
                    + ", is not recognized " + "as a valid block mode");
        }
        releaseOp();
        resetChain();
    }

    /**
     * Make this cipher to a more intuitive printout.
     * 
     * @return String representation to print this DES_EDE cipher.
     */
    public String toString() {
        return "DES-EDE" + (mode == 1 ? "-CBC" : "")
                + ((getKey() != null) ? "; key set" : "")
                + "; iv = " + Utils.toHexString(getIV());
    }
}
