/*
 * Implements RSA encryption and decryption of single messages with either PKCS#1 v1.5 block
 * padding or OAEP, chosen by the AlgorithmIdentifier passed to configure. encrypt pads the message
 * to one byte less than the modulus length, runs the raw RSA operation and left-pads the result to
 * the full modulus length; decrypt checks length and range, runs RSA, then strips the padding with
 * the matching decoder. The key given to initialize is cloned and used for both directions. OAEP
 * needs the digest, mask generator and label that configure sets up from the OAEP parameters.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.utils.Utils;

import java.math.BigInteger;

public final class RSApkcs1 extends Cipher {
    private static final int OAEP_METHOD = 0;
    private static final int PKCS1_METHOD = 1;
    /**
     * Hash used for the OAEP label hash; set only when configure selects OAEP.
     */
    private MessageDigest digest;
    /**
     * OAEP label from the pSpecified parameters; when null the label hash is computed over no
     * data.
     */
    private byte label[];
    private MaskGenerator maskGenerator;
    /**
     * Either OAEP_METHOD or PKCS1_METHOD; decides which encoder and decoder encrypt and decrypt
     * call.
     */
    private int encoding;

    public RSApkcs1() {
        label = null;
        encoding = PKCS1_METHOD;
    }

    public RSApkcs1(AlgorithmIdentifier alg) throws AlgorithmIdentifierException {
        label = null;
        encoding = PKCS1_METHOD;
        configure(alg);
    }

    /**
     * Builds the OAEP block without its leading zero byte: maskedSeed (hLen bytes) followed by
     * maskedDb. DB is the label hash, zero padding, a 0x01 byte and the message. Example: emLength
     * 127 and hLen 20 allow at most 127 - 40 - 1 = 86 message bytes; DB is then 107 bytes with the
     * 0x01 at index 107 - mLen - 1.
     */
    private byte[] oaepEncode(byte message[], int emLength) throws CipherException {
        if (digest == null)
            throw new CipherException("The OAEP encoding method requires a MessageDigest instance. The MessageDigest of this instance has not been configured");
        if (maskGenerator == null)
            throw new CipherException("The OAEP encoding method requires a MaskGenerator instance. The MaskGenerator of this instance has not been configured");
        int hLen = digest.getDigestLength();
        int mLen = message.length;
        if (mLen > (emLength - hLen * 2) - 1)
            throw new CipherException("Message too long");
        digest.init();
        if (label != null)
            digest.update(label);
        digest.computeCurrent();
        // New byte arrays start zeroed, so the bytes between the label hash and the 0x01 marker
        // are already the zero padding.
        byte db[] = new byte[emLength - hLen];
        System.arraycopy(digest.getDigestBits(), 0, db, 0, hLen);
        db[db.length - mLen - 1] = 1;
        System.arraycopy(message, 0, db, db.length - mLen, mLen);
        byte seed[] = new byte[hLen];
        // Fresh random seed per call; DB is masked with a mask derived from it, and the seed is
        // then masked with a mask of the masked DB.
        getRandomBitsSource().randomBytes(seed);
        byte maskedDb[] = null;
        byte maskedSeed[] = null;
        try {
            maskedDb = Utils.xor(db, maskGenerator.mask(seed, db.length));
            maskedSeed = Utils.xor(seed, maskGenerator.mask(maskedDb, hLen));
        }
        catch (MaskException e) {
            throw new CipherException(e.getMessage());
        }
        byte em[] = new byte[emLength];
        System.arraycopy(maskedSeed, 0, em, 0, hLen);
        System.arraycopy(maskedDb, 0, em, hLen, maskedDb.length);
        return em;
    }

    /**
     * Builds a type 1 or type 2 block without its leading zero byte: type byte, padding, zero
     * separator, data. dataOffset must be at least 10 so there are at least 8 padding bytes.
     * Example: blockLength 127 with 100 data bytes gives dataOffset 27, padding at indexes 1 to
     * 25, the zero at 26 and data from 27.
     */
    private byte[] pkcs1Pad(byte data[], int blockLength) throws CipherException {
        int dataLength = data.length;
        int dataOffset = blockLength - dataLength;
        if (dataOffset < 10)
            throw new CipherException("Message too long");
        byte block[] = new byte[blockLength];
        // A public key gets type 2 with random padding; a private key gets type 1 with 0xFF
        // padding.
        if (((RSAKey)getEncryptionKey()).isPublic()) {
            RandomBitsSource random = getRandomBitsSource();
            block[0] = 2;
            for (int i = 1; i < dataOffset - 1; i++) {
                byte padByte;
                // Redraws until nonzero, because a zero would be taken as the separator when
                // unpadding.
                for (padByte = random.randomByte(); padByte == 0; padByte = random.randomByte());
                block[i] = padByte;
            }
        } else {
            block[0] = 1;
            for (int i = 1; i < dataOffset - 1; i++)
                block[i] = -1;
        }
        block[dataOffset - 1] = 0;
        System.arraycopy(data, 0, block, dataOffset, dataLength);
        return block;
    }

    /**
     * Reverses oaepEncode. i is the encoded length, j starts as the hash length and k is the DB
     * length. The seed is unmasked first from maskedDb, then DB from the seed; DB's leading hash
     * must match the label hash, and after it only zero bytes may appear before a 0x01, whose
     * following bytes are the message.
     */
    private byte[] oaepDecode(byte em[]) throws CipherException {
        int i = em.length;
        if (digest == null)
            throw new CipherException("The OAEP encoding method requires a MessageDigest instance. The MessageDigest of this instance has been explicitly set to null");
        if (maskGenerator == null)
            throw new CipherException("The OAEP encoding method requires a MaskGenerator instance. The MaskGenerator of this instance has been explicitly set to null");
        int j = digest.getDigestLength();
        if (i < 2 * j + 1)
            throw new CipherException("Decoding error");
        byte maskedSeed[] = new byte[j];
        System.arraycopy(em, 0, maskedSeed, 0, j);
        int k = i - j;
        byte maskedDb[] = new byte[k];
        System.arraycopy(em, j, maskedDb, 0, k);
        byte seed[] = null;
        byte db[] = null;
        try {
            seed = Utils.xor(maskedSeed, maskGenerator.mask(maskedDb, j));
            db = Utils.xor(maskedDb, maskGenerator.mask(seed, k));
        }
        catch (MaskException e) {
            e.printStackTrace();
            throw new CipherException(e.getMessage());
        }
        byte lHash[] = new byte[j];
        System.arraycopy(db, 0, lHash, 0, j);
        digest.init();
        if (label != null)
            digest.update(label);
        digest.computeCurrent();
        if (!Utils.areEqual(lHash, digest.getDigestBits()))
            throw new CipherException("Decoding error");
        // j now scans from the end of the label hash over the zero padding and stops at the first
        // nonzero byte or at the end of DB.
        for (; j < k && db[j] == 0; j++);
        if (j == k || db[j] != 1)
            throw new CipherException("Decoding error");
        byte message[] = new byte[(k - j) - 1];
        System.arraycopy(db, j + 1, message, 0, message.length);
        return message;
    }

    private void configure(AlgorithmIdentifier alg) throws AlgorithmIdentifierException {
        if (alg.getOID().equals(AlgID.rsaEncryption.getOID())) {
            if (alg.getParameters() == null || (alg.getParameters() instanceof ASN1Null)) {
                encoding = PKCS1_METHOD;
            } else {
                throw new AlgorithmIdentifierException("The rsaEncryption OID must be accompanied by NULL parameters");
            }
        } else if (alg.getOID().equals(OAEPAlgorithmIdentifier.oaepID)) {
            OAEPAlgorithmIdentifier oaepAlg;
            if (alg instanceof OAEPAlgorithmIdentifier)
                oaepAlg = (OAEPAlgorithmIdentifier)alg;
            else
                oaepAlg = new OAEPAlgorithmIdentifier(alg.getParameters());
            AlgorithmIdentifier pSourceFunc = oaepAlg.getPSourceFunc();
            if (!pSourceFunc.getOID().equals(OAEPAlgorithmIdentifier.pSpecifiedID))
                throw new AlgorithmIdentifierException("Only pSpecified AlgIDs are supported for OAEP encoding");
            ASN1Object pSourceParams = pSourceFunc.getParameters();
            if (pSourceParams instanceof ASN1OctetString) {
                label = ((ASN1OctetString)pSourceParams).getValue();
            } else {
                throw new AlgorithmIdentifierException("pSourceFunc parameters must be an instance of ASN1OctetString");
            }
            digest = MessageDigest.getInstance(oaepAlg.getHashFunc());
            maskGenerator = MaskGenerator.getInstance(oaepAlg.getMaskGenFunc());
            encoding = OAEP_METHOD;
        } else {
            throw new AlgorithmIdentifierException((new StringBuffer()).append("Unsupported AlgorithmIdentifier: ").append(alg).toString());
        }
    }

    /**
     * Reverses pkcs1Pad. Type 1 blocks are accepted only with a public decryption key and type 2
     * only with a private one, matching how pkcs1Pad picks the type. The scan looks for the zero
     * separator; type 1 padding must be all 0xFF.
     */
    private byte[] pkcs1Unpad(byte block[]) throws CipherException {
        int i = block.length;
        if (i < 10 || block[0] != 2 && block[0] != 1)
            throw new CipherException("Decoding error");
        if (block[0] == 1 && !((RSAKey)getDecryptionKey()).isPublic())
            throw new CipherException("Decoding error");
        if (block[0] == 2 && ((RSAKey)getDecryptionKey()).isPublic())
            throw new CipherException("Decoding error");
        int j = 1;
        if (block[0] == 1) {
            for (; j < i && block[j] != 0; j++)
                if ((block[j] & 0xff) != 255)
                    throw new CipherException("Decoding error");

        } else {
            for (; j < i && block[j] != 0; j++);
        }
        // Rejects a missing separator, or j below 9, meaning fewer than 8 padding bytes. Example:
        // a separator at index 26 of a 127-byte block yields 127 - 26 - 1 = 100 data bytes.
        if (j == i || j < 9)
            throw new CipherException("Decoding error");
        byte data[] = new byte[(i - j) - 1];
        System.arraycopy(block, j + 1, data, 0, data.length);
        return data;
    }

    public String algName() {
        String name;
        switch(encoding) {
        case OAEP_METHOD:
            name = "RSAES-OAEP";
            break;

        case PKCS1_METHOD:
            name = "RSAES-PKCS1-v1_5";
            break;

        default:
            name = (new StringBuffer()).append("Unknown encoding method: ").append(encoding).toString();
            break;
        }
        return name;
    }

    public int blockSize() {
        return 0;
    }

    /**
     * The caller's array needs room for the decoded message, whose length is only known after
     * decoding.
     */
    public void decrypt(byte in[], int inOffset, int inCount, byte out[], int outOffset) throws CipherException {
        assertDecryption();
        byte result[] = decrypt(in, inOffset, inCount, true);
        System.arraycopy(result, 0, out, outOffset, result.length);
    }

    /**
     * Decrypts exactly one block. The input must be exactly k bytes, k being the modulus byte
     * length, and as an unsigned number below the modulus. The RSA result must fit in k - 1 bytes,
     * matching the encoders that drop the leading zero, and is left-padded with zeros to k - 1
     * bytes before decoding.
     */
    public byte[] decrypt(byte in[], int inOffset, int inCount, boolean padding) throws CipherException {
        assertDecryption();
        RSAKey rsakey = (RSAKey)getDecryptionKey();
        BigInteger modulus = rsakey.getModulus();
        int k = Utils.length(modulus);
        byte encrypted[] = in;
        // Copies only when a sub-range is given; otherwise the caller's array is used directly.
        if (inOffset != 0 || inCount != encrypted.length) {
            encrypted = new byte[inCount];
            System.arraycopy(in, inOffset, encrypted, 0, inCount);
        }
        if (encrypted.length != k)
            throw new CipherException("Decryption error");
        BigInteger c = new BigInteger(1, encrypted);
        if (c.compareTo(modulus) >= 0)
            throw new CipherException("Decryption error");
        RSA rsa = new RSA();
        rsa.setKey(rsakey);
        BigInteger m = rsa.performOp(c);
        // 256^(k-1) is the smallest value needing k bytes, so anything at or above it cannot be an
        // encoded block.
        if (m.compareTo(BigInteger.valueOf(256L).pow(k - 1)) >= 0)
            throw new CipherException("Decryption error");
        byte mBytes[] = Utils.toByteArray(m);
        byte em[] = new byte[k - 1];
        System.arraycopy(mBytes, 0, em, em.length - mBytes.length, mBytes.length);
        // Every decoding failure is reported with the same message, so callers cannot tell which
        // check failed.
        try {
            switch(encoding) {
            case OAEP_METHOD:
                return oaepDecode(em);

            case PKCS1_METHOD:
                return pkcs1Unpad(em);
            }
            throw new CipherException("Unknown encoding method");
        }
        catch (CipherException e) {
            throw new CipherException("Decryption error");
        }
    }

    public void decryptOp(byte in[], int inOffset, byte out[], int outOffset) throws CipherException {
        throw new CipherException("decryptOp illegally used with PKCS1");
    }

    public void encrypt(byte in[], int inOffset, int inCount, byte out[], int outOffset) throws CipherException {
        assertEncryption();
        byte result[] = encrypt(in, inOffset, inCount, true);
        System.arraycopy(result, 0, out, outOffset, result.length);
    }

    /**
     * Encodes the message into k - 1 bytes with the configured method, applies RSA to it as an
     * unsigned number, and left-pads the result to exactly k bytes, since the byte form of the
     * result drops leading zeros. Example: a 128-byte modulus gives 127-byte blocks and 128-byte
     * ciphertext.
     */
    public byte[] encrypt(byte in[], int inOffset, int inCount, boolean padding) throws CipherException {
        assertEncryption();
        RSAKey rsakey = (RSAKey)getEncryptionKey();
        BigInteger modulus = rsakey.getModulus();
        int k = Utils.length(modulus);
        byte em[] = new byte[k - 1];
        byte message[] = in;
        if (inOffset != 0 || inCount != message.length) {
            message = new byte[inCount];
            System.arraycopy(in, inOffset, message, 0, inCount);
        }
        try {
            switch(encoding) {
            case OAEP_METHOD:
                em = oaepEncode(message, k - 1);
                break;

            case PKCS1_METHOD:
                em = pkcs1Pad(message, k - 1);
                break;

            default:
                throw new CipherException((new StringBuffer()).append("Unknown encoding method: ").append(encoding).toString());
            }
        }
        catch (CipherException e) {
            throw new CipherException("Message too long");
        }
        RSA rsa = new RSA();
        rsa.setKey(rsakey);
        byte c[] = Utils.toByteArray(rsa.performOp(new BigInteger(1, em)));
        byte result[] = new byte[k];
        System.arraycopy(c, 0, result, result.length - c.length, c.length);
        return result;
    }

    public void encryptOp(byte in[], int inOffset, byte out[], int outOffset) throws CipherException {
        throw new CipherException("encryptOp illegally used with PKCS1");
    }

    /**
     * Zeroes the label contents, resets the digest and clears the mask generator before dropping
     * them, and returns to PKCS#1 v1.5.
     */
    public void erase() {
        super.erase();
        encoding = PKCS1_METHOD;
        if (label != null)
            Utils.setArray(label, (byte)0);
        if (digest != null) {
            digest.init();
            digest = null;
        }
        if (maskGenerator != null) {
            maskGenerator.clear();
            maskGenerator = null;
        }
    }

    /**
     * For OAEP a new identifier is built on each call from the current digest, mask generator and
     * label.
     */
    public AlgorithmIdentifier getAlgID() {
        return encoding != OAEP_METHOD ? AlgID.rsaEncryption : new OAEPAlgorithmIdentifier(digest.getAlgID(), maskGenerator.getAlgID(), new AlgorithmIdentifier(OAEPAlgorithmIdentifier.pSpecifiedID, new ASN1OctetString(label)));
    }

    public int getBlockSize() {
        return 0;
    }

    /**
     * Only RSA keys are accepted. configure runs before any state changes, so an unsupported
     * identifier leaves the previous key in place. The clone serves as both encryption and
     * decryption key, and the random source is reset to null.
     */
    public void initialize(AlgorithmIdentifier alg, Key key) throws AlgorithmIdentifierException, InvalidKeyException {
        if (key == null)
            throw new InvalidKeyException("Key cannot be null");
        if ((key instanceof RSAPublicKey) || (key instanceof RSAPrivateKey)) {
            configure(alg);
            super.erase();
            this.key = (Key)key.clone();
            decryptionKey = this.key;
            encryptionKey = this.key;
            releaseOp();
            rbs = null;
        } else {
            throw new InvalidKeyException("Key must be an instance of RSAPublicKey or RSAPrivateKey");
        }
    }

    /**
     * Same as the two-argument form, but keeps the supplied random source for padding and seeds.
     */
    public void initialize(AlgorithmIdentifier alg, Key key, RandomBitsSource random) throws AlgorithmIdentifierException, InvalidKeyException {
        if (key == null)
            throw new InvalidKeyException("Key cannot be null");
        if ((key instanceof RSAPublicKey) || (key instanceof RSAPrivateKey)) {
            configure(alg);
            super.erase();
            this.key = (Key)key.clone();
            decryptionKey = this.key;
            encryptionKey = this.key;
            releaseOp();
            rbs = random;
        } else {
            throw new InvalidKeyException("Key must be an instance of RSAPublicKey or RSAPrivateKey");
        }
    }

    /**
     * Changes the padding method without touching the key.
     */
    public void setAlgID(AlgorithmIdentifier alg) throws AlgorithmIdentifierException {
        configure(alg);
        releaseOp();
    }

    public void setDecryptionKey(Key key) throws InvalidKeyException {
        if ((key instanceof RSAPublicKey) || (key instanceof RSAPrivateKey))
            super.setDecryptionKey(key);
        else
            throw new InvalidKeyException("Key must be an instance of RSAPublicKey or RSAPrivateKey");
    }

    public void setEncryptionKey(Key key) throws InvalidKeyException {
        if ((key instanceof RSAPublicKey) || (key instanceof RSAPrivateKey))
            super.setEncryptionKey(key);
        else
            throw new InvalidKeyException("Key must be an instance of RSAPublicKey or RSAPrivateKey");
    }

    /**
     * Symmetric keys are always rejected.
     */
    public void setKey(SymmetricKey symmetrickey) throws InvalidKeyException {
        throw new InvalidKeyException("Key must be an instance of an RSAKey to beused with the RSApkcs1 Cipher");
    }
}
