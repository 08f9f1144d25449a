package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.utils.Utils;

import java.math.BigInteger;

public final class RSApkcs1 extends Cipher {
    private static final int OAEP_METHOD = 0;
    private static final int PKCS1_METHOD = 1;
    private MessageDigest digest;
    private byte label[];
    private MaskGenerator maskGenerator;
    private int encoding;

    public RSApkcs1() {
        label = null;
        encoding = 1;
    }

    public RSApkcs1(AlgorithmIdentifier algorithmidentifier) throws AlgorithmIdentifierException {
        label = null;
        encoding = 1;
        configure(algorithmidentifier);
    }

    private byte[] oaepEncode(byte abyte0[], int i) throws CipherException {
        if (digest == null)
            throw new CipherException("The OAEP encoding method requires a MessageDigest instance. The MessageDigest of this instance has not been configured");
        if (maskGenerator == null)
            throw new CipherException("The OAEP encoding method requires a MaskGenerator instance. The MaskGenerator of this instance has not been configured");
        int j = digest.getDigestLength();
        int k = abyte0.length;
        if (k > (i - j * 2) - 1)
            throw new CipherException("Message too long");
        digest.init();
        if (label != null)
            digest.update(label);
        digest.computeCurrent();
        byte abyte1[] = new byte[i - j];
        System.arraycopy(digest.getDigestBits(), 0, abyte1, 0, j);
        abyte1[abyte1.length - k - 1] = 1;
        System.arraycopy(abyte0, 0, abyte1, abyte1.length - k, k);
        byte abyte2[] = new byte[j];
        getRandomBitsSource().randomBytes(abyte2);
        byte abyte3[] = null;
        byte abyte4[] = null;
        try {
            abyte3 = Utils.xor(abyte1, maskGenerator.mask(abyte2, abyte1.length));
            abyte4 = Utils.xor(abyte2, maskGenerator.mask(abyte3, j));
        }
        catch (MaskException maskexception) {
            throw new CipherException(maskexception.getMessage());
        }
        byte abyte5[] = new byte[i];
        System.arraycopy(abyte4, 0, abyte5, 0, j);
        System.arraycopy(abyte3, 0, abyte5, j, abyte3.length);
        return abyte5;
    }

    private byte[] pkcs1Pad(byte abyte0[], int i) throws CipherException {
        int j = abyte0.length;
        int k = i - j;
        if (k < 10)
            throw new CipherException("Message too long");
        byte abyte1[] = new byte[i];
        if (((RSAKey)getEncryptionKey()).isPublic()) {
            RandomBitsSource randombitssource = getRandomBitsSource();
            abyte1[0] = 2;
            for (int l = 1; l < k - 1; l++) {
                byte byte0;
                for (byte0 = randombitssource.randomByte(); byte0 == 0; byte0 = randombitssource.randomByte());
                abyte1[l] = byte0;
            }
        } else {
            abyte1[0] = 1;
            for (int i1 = 1; i1 < k - 1; i1++)
                abyte1[i1] = -1;
        }
        abyte1[k - 1] = 0;
        System.arraycopy(abyte0, 0, abyte1, k, j);
        return abyte1;
    }

    private byte[] oaepDecode(byte abyte0[]) throws CipherException {
        int i = abyte0.length;
        if (digest == null)
            throw new CipherException("The OAEP encoding method requires a MessageDigest instance. The MessageDigest of this instance has been explicitly set to null");
        if (maskGenerator == null)
            throw new CipherException("The OAEP encoding method requires a MaskGenerator instance. The MaskGenerator of this instance has been explicitly set to null");
        int j = digest.getDigestLength();
        if (i < 2 * j + 1)
            throw new CipherException("Decoding error");
        byte abyte1[] = new byte[j];
        System.arraycopy(abyte0, 0, abyte1, 0, j);
        int k = i - j;
        byte abyte2[] = new byte[k];
        System.arraycopy(abyte0, j, abyte2, 0, k);
        byte abyte3[] = null;
        byte abyte4[] = null;
        try {
            abyte3 = Utils.xor(abyte1, maskGenerator.mask(abyte2, j));
            abyte4 = Utils.xor(abyte2, maskGenerator.mask(abyte3, k));
        }
        catch (MaskException maskexception) {
            maskexception.printStackTrace();
            throw new CipherException(maskexception.getMessage());
        }
        byte abyte5[] = new byte[j];
        System.arraycopy(abyte4, 0, abyte5, 0, j);
        digest.init();
        if (label != null)
            digest.update(label);
        digest.computeCurrent();
        if (!Utils.areEqual(abyte5, digest.getDigestBits()))
            throw new CipherException("Decoding error");
        for (; j < k && abyte4[j] == 0; j++);
        if (j == k || abyte4[j] != 1)
            throw new CipherException("Decoding error");
        byte abyte6[] = new byte[(k - j) - 1];
        System.arraycopy(abyte4, j + 1, abyte6, 0, abyte6.length);
        return abyte6;
    }

    private void configure(AlgorithmIdentifier algorithmidentifier) throws AlgorithmIdentifierException {
        if (algorithmidentifier.getOID().equals(AlgID.rsaEncryption.getOID())) {
            if (algorithmidentifier.getParameters() == null || (algorithmidentifier.getParameters() instanceof ASN1Null)) {
                encoding = 1;
            } else {
                throw new AlgorithmIdentifierException("The rsaEncryption OID must be accompanied by NULL parameters");
            }
        } else if (algorithmidentifier.getOID().equals(OAEPAlgorithmIdentifier.oaepID)) {
            OAEPAlgorithmIdentifier oaepalgorithmidentifier;
            if (algorithmidentifier instanceof OAEPAlgorithmIdentifier)
                oaepalgorithmidentifier = (OAEPAlgorithmIdentifier)algorithmidentifier;
            else
                oaepalgorithmidentifier = new OAEPAlgorithmIdentifier(algorithmidentifier.getParameters());
            AlgorithmIdentifier algorithmidentifier1 = oaepalgorithmidentifier.getPSourceFunc();
            if (!algorithmidentifier1.getOID().equals(OAEPAlgorithmIdentifier.pSpecifiedID))
                throw new AlgorithmIdentifierException("Only pSpecified AlgIDs are supported for OAEP encoding");
            ASN1Object asn1object = algorithmidentifier1.getParameters();
            if (asn1object instanceof ASN1OctetString) {
                label = ((ASN1OctetString)asn1object).getValue();
            } else {
                throw new AlgorithmIdentifierException("pSourceFunc parameters must be an instance of ASN1OctetString");
            }
            digest = MessageDigest.getInstance(oaepalgorithmidentifier.getHashFunc());
            maskGenerator = MaskGenerator.getInstance(oaepalgorithmidentifier.getMaskGenFunc());
            encoding = 0;
        } else {
            throw new AlgorithmIdentifierException((new StringBuffer()).append("Unsupported AlgorithmIdentifier: ").append(algorithmidentifier).toString());
        }
    }

    private byte[] pkcs1Unpad(byte abyte0[]) throws CipherException {
        int i = abyte0.length;
        if (i < 10 || abyte0[0] != 2 && abyte0[0] != 1)
            throw new CipherException("Decoding error");
        if (abyte0[0] == 1 && !((RSAKey)getDecryptionKey()).isPublic())
            throw new CipherException("Decoding error");
        if (abyte0[0] == 2 && ((RSAKey)getDecryptionKey()).isPublic())
            throw new CipherException("Decoding error");
        int j = 1;
        if (abyte0[0] == 1) {
            for (; j < i && abyte0[j] != 0; j++)
                if ((abyte0[j] & 0xff) != 255)
                    throw new CipherException("Decoding error");

        } else {
            for (; j < i && abyte0[j] != 0; j++);
        }
        if (j == i || j < 9)
            throw new CipherException("Decoding error");
        byte abyte1[] = new byte[(i - j) - 1];
        System.arraycopy(abyte0, j + 1, abyte1, 0, abyte1.length);
        return abyte1;
    }

    public String algName() {
        String s;
        switch(encoding) {
        case 0:
            s = "RSAES-OAEP";
            break;

        case 1:
            s = "RSAES-PKCS1-v1_5";
            break;

        default:
            s = (new StringBuffer()).append("Unknown encoding method: ").append(encoding).toString();
            break;
        }
        return s;
    }

    public int blockSize() {
        return 0;
    }

    public void decrypt(byte abyte0[], int i, int j, byte abyte1[], int k) throws CipherException {
        assertDecryption();
        byte abyte2[] = decrypt(abyte0, i, j, true);
        System.arraycopy(abyte2, 0, abyte1, k, abyte2.length);
    }

    public byte[] decrypt(byte abyte0[], int i, int j, boolean flag) throws CipherException {
        assertDecryption();
        RSAKey rsakey = (RSAKey)getDecryptionKey();
        BigInteger biginteger = rsakey.getModulus();
        int k = Utils.length(biginteger);
        byte abyte1[] = abyte0;
        if (i != 0 || j != abyte1.length) {
            abyte1 = new byte[j];
            System.arraycopy(abyte0, i, abyte1, 0, j);
        }
        if (abyte1.length != k)
            throw new CipherException("Decryption error");
        BigInteger biginteger1 = new BigInteger(1, abyte1);
        if (biginteger1.compareTo(biginteger) >= 0)
            throw new CipherException("Decryption error");
        RSA rsa = new RSA();
        rsa.setKey(rsakey);
        BigInteger biginteger2 = rsa.performOp(biginteger1);
        if (biginteger2.compareTo(BigInteger.valueOf(256L).pow(k - 1)) >= 0)
            throw new CipherException("Decryption error");
        byte abyte2[] = Utils.toByteArray(biginteger2);
        byte abyte3[] = new byte[k - 1];
        System.arraycopy(abyte2, 0, abyte3, abyte3.length - abyte2.length, abyte2.length);
        try {
            switch(encoding) {
            case 0:
                return oaepDecode(abyte3);

            case 1:
                return pkcs1Unpad(abyte3);
            }
            throw new CipherException("Unknown encoding method");
        }
        catch (CipherException cipherexception) {
            throw new CipherException("Decryption error");
        }
    }

    public void decryptOp(byte abyte0[], int i, byte abyte1[], int j) throws CipherException {
        throw new CipherException("decryptOp illegally used with PKCS1");
    }

    public void encrypt(byte abyte0[], int i, int j, byte abyte1[], int k) throws CipherException {
        assertEncryption();
        byte abyte2[] = encrypt(abyte0, i, j, true);
        System.arraycopy(abyte2, 0, abyte1, k, abyte2.length);
    }

    public byte[] encrypt(byte abyte0[], int i, int j, boolean flag) throws CipherException {
        assertEncryption();
        RSAKey rsakey = (RSAKey)getEncryptionKey();
        BigInteger biginteger = rsakey.getModulus();
        int k = Utils.length(biginteger);
        byte abyte1[] = new byte[k - 1];
        byte abyte2[] = abyte0;
        if (i != 0 || j != abyte2.length) {
            abyte2 = new byte[j];
            System.arraycopy(abyte0, i, abyte2, 0, j);
        }
        try {
            switch(encoding) {
            case 0:
                abyte1 = oaepEncode(abyte2, k - 1);
                break;

            case 1:
                abyte1 = pkcs1Pad(abyte2, k - 1);
                break;

            default:
                throw new CipherException((new StringBuffer()).append("Unknown encoding method: ").append(encoding).toString());
            }
        }
        catch (CipherException cipherexception1) {
            throw new CipherException("Message too long");
        }
        RSA rsa = new RSA();
        rsa.setKey(rsakey);
        byte abyte3[] = Utils.toByteArray(rsa.performOp(new BigInteger(1, abyte1)));
        byte abyte4[] = new byte[k];
        System.arraycopy(abyte3, 0, abyte4, abyte4.length - abyte3.length, abyte3.length);
        return abyte4;
    }

    public void encryptOp(byte abyte0[], int i, byte abyte1[], int j) throws CipherException {
        throw new CipherException("encryptOp illegally used with PKCS1");
    }

    public void erase() {
        super.erase();
        encoding = 1;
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

    public AlgorithmIdentifier getAlgID() {
        return encoding != 0 ? ((AlgorithmIdentifier) (AlgID.rsaEncryption)) : ((AlgorithmIdentifier) (new OAEPAlgorithmIdentifier(digest.getAlgID(), maskGenerator.getAlgID(), new AlgorithmIdentifier(OAEPAlgorithmIdentifier.pSpecifiedID, new ASN1OctetString(label)))));
    }

    public int getBlockSize() {
        return 0;
    }

    public void initialize(AlgorithmIdentifier algorithmidentifier, Key key) throws AlgorithmIdentifierException, InvalidKeyException {
        if (key == null)
            throw new InvalidKeyException("Key cannot be null");
        if ((key instanceof RSAPublicKey) || (key instanceof RSAPrivateKey)) {
            configure(algorithmidentifier);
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

    public void initialize(AlgorithmIdentifier algorithmidentifier, Key key, RandomBitsSource randombitssource) throws AlgorithmIdentifierException, InvalidKeyException {
        if (key == null)
            throw new InvalidKeyException("Key cannot be null");
        if ((key instanceof RSAPublicKey) || (key instanceof RSAPrivateKey)) {
            configure(algorithmidentifier);
            super.erase();
            this.key = (Key)key.clone();
            decryptionKey = this.key;
            encryptionKey = this.key;
            releaseOp();
            rbs = randombitssource;
        } else {
            throw new InvalidKeyException("Key must be an instance of RSAPublicKey or RSAPrivateKey");
        }
    }

    public void setAlgID(AlgorithmIdentifier algorithmidentifier) throws AlgorithmIdentifierException {
        configure(algorithmidentifier);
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

    public void setKey(SymmetricKey symmetrickey) throws InvalidKeyException {
        throw new InvalidKeyException("Key must be an instance of an RSAKey to beused with the RSApkcs1 Cipher");
    }
}
