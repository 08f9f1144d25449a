/*
 * Encrypts and decrypts byte arrays with a password under eight password-based schemes, and reads
 * and writes the scheme's ASN.1 parameters. The mode picks one of two paths. MD2_DES and MD5_DES
 * derive a DES-CBC key and IV by repeated MD2 or MD5 hashing. The SHA_* modes derive key and IV
 * with pkcs12PseudoRandomBytes and then build RC4, RC2 or triple-DES ciphers. Salt, iteration
 * count and mode are shared by derivation and encoding; a missing salt is generated on encryption
 * or encoding, and the encoded parameters are cached until salt, count or mode change.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * Mode, salt and count are serialized, while the password and the cached encoding are transient. A
 * deserialized instance therefore needs setPassword before it can encrypt or decrypt.
 */
public class PKCS5 implements ASN1Object, Serializable
{

    /**
     * Defaults to SHA_3DES with no password, no salt and 1024 iterations; the salt is created
     * later, when encryption or encoding first needs one.
     */
    public PKCS5()
    {
        this(SHA_3DES);
    }

    /**
     * Leaves password and salt null; setMode still rejects any mode outside MD2_DES to SHA_40RC2.
     */
    public PKCS5(int mode)
    {
        this((String)null, (byte[])null, DEFAULT_ITER_COUNT, mode);
    }

    /**
     * setMode must run before generateSalt, because the salt length is chosen from the current
     * mode.
     */
    public PKCS5(int mode, int count, RandomBitsSource random)
    {
        setMode(mode);
        setCount(count);
        setSalt(generateSalt(random));
    }

    public PKCS5(int mode, RandomBitsSource random)
    {
        this(mode, DEFAULT_ITER_COUNT, random);
    }

    public PKCS5(RandomBitsSource random)
    {
        this(SHA_3DES, random);
    }

    /**
     * Delegating first generates the salt eagerly from random; the password is then stored as
     * given.
     */
    public PKCS5(String password, int mode, int count, RandomBitsSource random)
    {
        this(mode, count, random);
        this.password = password;
    }

    public PKCS5(String password, int mode, RandomBitsSource random)
    {
        this(mode, random);
        this.password = password;
    }

    public PKCS5(String password, RandomBitsSource random)
    {
        this(random);
        this.password = password;
    }

    /**
     * The salt is taken as given, even null, in which case encryption or encoding creates one.
     */
    public PKCS5(String password, byte salt[], int mode)
    {
        this(password, salt, DEFAULT_ITER_COUNT, mode);
    }

    public PKCS5(String password, byte salt[], int count, int mode)
    {
        this.password = password;
        this.salt = salt;
        this.count = count;
        setMode(mode);
    }

    /**
     * Byte passwords default to MD5_DES, one of the two DES paths.
     */
    public PKCS5(byte password[], byte salt[], int count)
    {
        this(password, salt, count, MD5_DES);
    }

    public PKCS5(byte password[], byte salt[], int count, int mode)
    {
        // The bytes become a String one char per byte, see setPassword(byte[]).
        setPassword(password);
        setSalt(salt);
        setCount(count);
        setMode(mode);
    }

    /**
     * Every mode accepted by setMode maps to DEFAULT_SALT_LEN, so random is asked to fill an
     * 8-byte buffer; a mode outside the switch would request zero bytes.
     */
    private byte[] generateSalt(RandomBitsSource random)
    {
        int saltLength = 0;
        switch(mode)
        {
        case MD2_DES: 
        case MD5_DES:
        case SHA_128RC4:
        case SHA_40RC4:
        case SHA_3DES:
        case SHA_2DES:
        case SHA_128RC2:
        case SHA_40RC2:
            saltLength = DEFAULT_SALT_LEN;
            break;
        }
        return random.randomBytes(new byte[saltLength]);
    }

    /**
     * Works like encryptPkcs12 in reverse, except that no salt is generated here. The salt must
     * come from a constructor, setSalt or decoded parameters, because a fresh salt would derive a
     * different key than the one used to encrypt.
     */
    private byte[] decryptPkcs12(byte data[])
        throws CipherException
    {
        Cipher cipher = null;
        AlgorithmIdentifier digestAlg = null;
        int ivLength = 0;
        int keyLength = 0;
        // Key lengths are in bytes: 16 and 5 give the 128- and 40-bit variants, 24 is three-key
        // DES and 16 two-key DES. RC4 is a stream cipher and takes no IV.
        switch(mode)
        {
        case SHA_128RC4:
            digestAlg = AlgID.sha_1;
            keyLength = 16;
            ivLength = 0;
            break;

        case SHA_40RC4:
            digestAlg = AlgID.sha_1;
            keyLength = 5;
            ivLength = 0;
            break;

        case SHA_3DES:
            digestAlg = AlgID.sha_1;
            keyLength = 24;
            ivLength = 8;
            break;

        case SHA_2DES:
            digestAlg = AlgID.sha_1;
            keyLength = 16;
            ivLength = 8;
            break;

        case SHA_128RC2:
            digestAlg = AlgID.sha_1;
            keyLength = 16;
            ivLength = 8;
            break;

        case SHA_40RC2:
            digestAlg = AlgID.sha_1;
            keyLength = 5;
            ivLength = 8;
            break;
        }
        if(password == null)
            throw new CipherException("Decryption password not set");
        // Purpose byte 1 derives the key and 2 the IV from the same inputs; for RC4, ivLength is 0
        // and iv stays null.
        byte key[] = pkcs12PseudoRandomBytes((byte)1, keyLength, digestAlg, password, salt, count);
        byte iv[] = null;
        if(ivLength != 0)
            iv = pkcs12PseudoRandomBytes((byte)2, ivLength, digestAlg, password, salt, count);
        try
        {
            switch(mode)
            {
            case SHA_128RC4:
            case SHA_40RC4:
                cipher = Cipher.getInstance(AlgID.RC4);
                break;

            case SHA_3DES:
                cipher = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC.getOID(), new ASN1OctetString(iv)));
                break;

            case SHA_2DES:
                // two-key triple DES: the first key is reused as the third
                byte tripleDesKey[] = new byte[24];
                System.arraycopy(key, 0, tripleDesKey, 0, 16);
                System.arraycopy(key, 0, tripleDesKey, 16, 8);
                cipher = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC.getOID(), new ASN1OctetString(iv)));
                key = tripleDesKey;
                break;

            case SHA_128RC2:
            case SHA_40RC2:
                // The RC2 key size in bits follows the derived key: 16 bytes give 128, 5 bytes
                // give 40.
                cipher = Cipher.getInstance(new RC2AlgorithmIdentifier(iv, key.length * 8));
                break;
            }
            cipher.setKey(new SymmetricKey(key));
        }
        catch(AlgorithmIdentifierException e)
        {
            throw new CipherException(e.toString());
        }
        catch(InvalidKeyException e)
        {
            throw new CipherException(e.toString());
        }
        return cipher.decrypt(data, true);
    }

    /**
     * Returns the cached sequence when present. Otherwise it builds SEQUENCE { salt OCTET STRING,
     * count INTEGER }, first creating an 8-byte salt if none is set. The result is cached until
     * setSalt, setCount or setMode clear it.
     */
    private ASN1Sequence encodeParams()
    {
        if(encodedParams != null)
            return encodedParams;
        if(salt == null)
            salt = generateSalt(RandomBitsSource.getDefault());
        ASN1Sequence params = new ASN1Sequence();
        params.addElement(new ASN1OctetString(salt));
        params.addElement(new ASN1Integer(count));
        encodedParams = params;
        return encodedParams;
    }

    /**
     * Keeps the sequence as the cache, so output writes back exactly what was read.
     * ClassCastException and IndexOutOfBoundsException from reading the elements are rethrown as
     * ASN1FormatException.
     */
    private void decodeParams(ASN1Sequence params)
        throws IOException
    {
        encodedParams = params;
        try
        {
            salt = ((ASN1OctetString)params.elementAt(0)).getValue();
            count = ((ASN1Integer)params.elementAt(1)).getValue().intValue();
        }
        catch(ClassCastException e)
        {
            throw new ASN1FormatException(e.toString());
        }
        catch(IndexOutOfBoundsException e)
        {
            throw new ASN1FormatException(e.toString());
        }
    }

    /**
     * Derives 16 bytes as the hash of password followed by salt, then rehashes them count - 1
     * times and splits the result into DES key and IV. With count 1024 that is 1024 digest
     * computations; with count 1, only the first.
     */
    private byte[] encryptPbeDes(byte data[])
        throws CipherException
    {
        MessageDigest digest;
        try
        {
            if(mode == MD5_DES)
                digest = MessageDigest.getInstance(AlgID.md5);
            else
                digest = MessageDigest.getInstance(AlgID.md2);
        }
        catch(AlgorithmIdentifierException e)
        {
            throw new CipherException(e.toString());
        }
        byte derived[] = new byte[16];
        if(password == null)
            throw new CipherException("Encryption password not set");
        byte passwordBytes[];
        try
        {
            // ASCII bytes are preferred; the platform default encoding is used only if the charset
            // lookup fails, and decryptPbeDes tries the same two encodings.
            passwordBytes = password.getBytes("US-ASCII");
        }
        catch(UnsupportedEncodingException e)
        {
            passwordBytes = password.getBytes();
        }
        digest.update(passwordBytes);
        // A salt created here stays in the field, so it must be read back through getSalt or
        // output for later decryption.
        if(salt == null)
            salt = generateSalt(RandomBitsSource.getDefault());
        digest.update(salt);
        digest.computeCurrent();
        // MD2 and MD5 both produce 16 bytes, which fills derived exactly; each rehash works on
        // these 16 bytes.
        System.arraycopy(digest.digestBits, 0, derived, 0, derived.length);
        int rounds = count - 1;
        for(int j = 0; j < rounds; j++)
        {
            digest.init();
            digest.update(derived);
            digest.computeCurrent();
            System.arraycopy(digest.digestBits, 0, derived, 0, derived.length);
        }

        // first half of the derived block is the DES key, second half the IV
        byte desKey[] = new byte[8];
        byte iv[] = new byte[8];
        System.arraycopy(derived, 0, desKey, 0, 8);
        System.arraycopy(derived, 8, iv, 0, 8);
        try
        {
            Cipher cipher = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.desCBC.getOID(), new ASN1OctetString(iv)));
            cipher.setKey(new SymmetricKey(desKey));
            return cipher.encrypt(data, true);
        }
        catch(AlgorithmIdentifierException e)
        {
            throw new CipherException(e.toString());
        }
        catch(InvalidKeyException e)
        {
            throw new CipherException(e.toString());
        }
    }

    /**
     * Tries the US-ASCII form of the password first. If that decryption throws CipherException, it
     * repeats the attempt with the platform default encoding.
     */
    private byte[] decryptPbeDes(byte data[])
        throws CipherException
    {
        MessageDigest digest;
        try
        {
            if(mode == MD5_DES)
                digest = MessageDigest.getInstance(AlgID.md5);
            else
                digest = MessageDigest.getInstance(AlgID.md2);
        }
        catch(AlgorithmIdentifierException e)
        {
            throw new CipherException(e.toString());
        }
        if(password == null)
            throw new CipherException("Decryption password not set");
        byte passwordBytes[];
        // Records whether the first attempt already used the default encoding, in which case a
        // retry would repeat identical bytes.
        boolean platformEncoded;
        try
        {
            passwordBytes = password.getBytes("US-ASCII");
            platformEncoded = false;
        }
        catch(UnsupportedEncodingException e)
        {
            passwordBytes = password.getBytes();
            platformEncoded = true;
        }
        byte result[];
        try
        {
            result = decryptWithDerivedKey(digest, passwordBytes, salt, count, data);
        }
        catch(CipherException e)
        {
            // retry with the platform default encoding of the password
            if(platformEncoded)
                throw e;
            // The ASCII bytes are overwritten with zeros before the second attempt.
            Utils.setArray(passwordBytes, (byte)0);
            result = decryptWithDerivedKey(digest, password.getBytes(), salt, count, data);
        }
        return result;
    }

    /**
     * Calls init first, so the same digest object can serve both attempts in decryptPbeDes.
     * Derivation matches encryptPbeDes: a hash of password and salt, then iterationCount - 1
     * rehashes, with the first 8 bytes as DES key and the next 8 as IV.
     */
    private byte[] decryptWithDerivedKey(MessageDigest digest, byte passwordBytes[], byte saltBytes[], int iterationCount, byte data[])
        throws CipherException
    {
        digest.init();
        digest.update(passwordBytes);
        digest.update(saltBytes);
        digest.computeCurrent();
        byte derived[] = digest.digestBits;
        int rounds = iterationCount - 1;
        for(int k = 0; k < rounds; k++)
        {
            digest.init();
            digest.update(derived);
            digest.computeCurrent();
            derived = digest.digestBits;
        }

        byte desKey[] = new byte[8];
        byte iv[] = new byte[8];
        System.arraycopy(derived, 0, desKey, 0, 8);
        System.arraycopy(derived, 8, iv, 0, 8);
        Cipher cipher;
        try
        {
            cipher = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.desCBC.getOID(), new ASN1OctetString(iv)));
            cipher.setKey(new SymmetricKey(desKey));
        }
        catch(AlgorithmIdentifierException e)
        {
            throw new CipherException(e.toString());
        }
        catch(InvalidKeyException e)
        {
            throw new CipherException(e.toString());
        }
        return cipher.decrypt(data, true);
    }

    /**
     * Chooses SHA-1 and the key and IV lengths from the mode, derives both with
     * pkcs12PseudoRandomBytes, then builds the cipher. A salt still missing at this point is
     * generated and stored, so it can be encoded alongside the ciphertext.
     */
    private byte[] encryptPkcs12(byte data[])
        throws CipherException
    {
        Cipher cipher = null;
        AlgorithmIdentifier digestAlg = null;
        int ivLength = 0;
        int keyLength = 0;
        switch(mode)
        {
        case SHA_128RC4:
            digestAlg = AlgID.sha_1;
            keyLength = 16;
            ivLength = 0;
            break;

        case SHA_40RC4:
            digestAlg = AlgID.sha_1;
            keyLength = 5;
            ivLength = 0;
            break;

        case SHA_3DES:
            digestAlg = AlgID.sha_1;
            keyLength = 24;
            ivLength = 8;
            break;

        case SHA_2DES:
            digestAlg = AlgID.sha_1;
            keyLength = 16;
            ivLength = 8;
            break;

        case SHA_128RC2:
            digestAlg = AlgID.sha_1;
            keyLength = 16;
            ivLength = 8;
            break;

        case SHA_40RC2:
            digestAlg = AlgID.sha_1;
            keyLength = 5;
            ivLength = 8;
            break;
        }
        if(password == null)
            throw new CipherException("Encryption password not set");
        if(salt == null)
            salt = generateSalt(RandomBitsSource.getDefault());
        byte key[] = pkcs12PseudoRandomBytes((byte)1, keyLength, digestAlg, password, salt, count);
        byte iv[] = null;
        if(ivLength != 0)
            iv = pkcs12PseudoRandomBytes((byte)2, ivLength, digestAlg, password, salt, count);
        try
        {
            switch(mode)
            {
            case SHA_128RC4:
            case SHA_40RC4:
                cipher = Cipher.getInstance(AlgID.RC4);
                break;

            case SHA_3DES:
                cipher = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC.getOID(), new ASN1OctetString(iv)));
                break;

            case SHA_2DES:
                // two-key triple DES: the first key is reused as the third
                byte tripleDesKey[] = new byte[24];
                System.arraycopy(key, 0, tripleDesKey, 0, 16);
                System.arraycopy(key, 0, tripleDesKey, 16, 8);
                cipher = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC.getOID(), new ASN1OctetString(iv)));
                key = tripleDesKey;
                break;

            case SHA_128RC2:
            case SHA_40RC2:
                cipher = Cipher.getInstance(new RC2AlgorithmIdentifier(iv, key.length * 8));
                break;
            }
            cipher.setKey(new SymmetricKey(key));
        }
        catch(AlgorithmIdentifierException e)
        {
            throw new CipherException(e.toString());
        }
        catch(InvalidKeyException e)
        {
            throw new CipherException(e.toString());
        }
        return cipher.encrypt(data, true);
    }

    /**
     * Shifts the mode by 2 so NONE (-2) lands on index 0; for SHA_3DES (3) the index is 5, giving
     * "SHA_3DES".
     */
    public static String modeString(int mode)
    {
        String names[] = {
            "NONE", "MD2_DES", "MD5_DES", "SHA_128RC4", "SHA_40RC4", "SHA_3DES", "SHA_2DES", "SHA_128RC2", "SHA_40RC2"
        };
        return names[mode + 2];
    }

    // PKCS#12 key/IV derivation: id selects the purpose (1 = key, 2 = IV)
    public static byte[] pkcs12PseudoRandomBytes(byte id, int length, AlgorithmIdentifier digestAlg, String password, byte salt[], int iterations)
        throws CipherException
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance(digestAlg);
        }
        catch(AlgorithmIdentifierException e)
        {
            throw new CipherException(e.toString());
        }
        // u is the digest length, 20 for SHA-1; each pass of the outer loop yields up to u output
        // bytes.
        int u = digest.getDigestLength();
        byte a[] = new byte[u];
        if(password == null)
            throw new CipherException("Encryption password not set");
        // The password is converted by Utils.unicodeToBytes and given two trailing zero bytes
        // before use.
        byte unicodePassword[] = Utils.unicodeToBytes(password);
        byte passwordBytes[] = new byte[unicodePassword.length + 2];
        System.arraycopy(unicodePassword, 0, passwordBytes, 0, unicodePassword.length);
        passwordBytes[passwordBytes.length - 2] = 0;
        passwordBytes[passwordBytes.length - 1] = 0;
        int passwordLength = passwordBytes.length;
        int saltLength = salt.length;
        // D is 64 bytes all equal to id, so the key (1) and IV (2) derivations hash different
        // prefixes.
        byte d[] = new byte[64];
        Utils.setArray(d, id);
        // Salt and password lengths are rounded up to multiples of 64. An 8-byte salt gives 64 and
        // a 70-byte password gives 128, while an empty salt contributes nothing.
        int sLength = saltLength != 0 ? ((saltLength - 1) / 64 + 1) * 64 : 0;
        int pLength = passwordLength != 0 ? ((passwordLength - 1) / 64 + 1) * 64 : 0;
        byte iBlock[] = new byte[sLength + pLength];
        // Repeats the salt to fill its area, so an 8-byte salt is copied eight times; the min cuts
        // the last copy when the length does not divide the area.
        for(int pos = 0; pos < sLength; pos += saltLength)
            System.arraycopy(salt, 0, iBlock, pos, Math.min(sLength - pos, saltLength));

        // The password area is filled the same way: a 10-byte password is copied at 0, 10, ..., 60
        // of that area, and the last copy is cut to 4 bytes.
        for(int pos = sLength; pos < iBlock.length; pos += passwordLength)
            System.arraycopy(passwordBytes, 0, iBlock, pos, Math.min(iBlock.length - pos, passwordLength));

        byte result[] = new byte[length];
        // Each pass hashes D followed by I, then rehashes iterations - 1 times. With length 24 and
        // u = 20 there are two passes, and the second supplies 4 bytes.
        for(int offset = 0; offset < length; offset += u)
        {
            digest.init();
            digest.update(d);
            digest.update(iBlock);
            digest.computeCurrent();
            System.arraycopy(digest.digestBits, 0, a, 0, u);
            int rounds = iterations - 1;
            for(int round = 0; round < rounds; round++)
            {
                digest.init();
                digest.update(a);
                digest.computeCurrent();
                System.arraycopy(digest.digestBits, 0, a, 0, u);
            }

            // B repeats the final digest to 64 bytes: with u = 20 the copies start at 0, 20, 40
            // and 60, and the last is cut to 4 bytes.
            byte b[] = new byte[64];
            for(int pos = 0; pos < 64; pos += u)
                System.arraycopy(digest.digestBits, 0, b, pos, Math.min(64 - pos, u));

            BigInteger one = BigInteger.valueOf(1L);
            BigInteger bPlusOne = (new BigInteger(1, b)).add(one);
            BigInteger mask = (one.shiftLeft(512)).subtract(one);
            int iLength = iBlock.length;
            for(int pos = 0; pos < iLength; pos += 64)
            {
                byte ij[] = new byte[64];
                System.arraycopy(iBlock, pos, ij, 0, 64);
                Utils.toByteArray((new BigInteger(1, ij)).add(bPlusOne).and(mask), iBlock, pos, 64);
            }

            // digestBits still holds the final rehash here, the same bytes as a.
            System.arraycopy(digest.digestBits, 0, result, offset, Math.min(length - offset, u));
        }

        return result;
    }

    public String algName()
    {
        return "PKCS5";
    }

    /**
     * MD2_DES and MD5_DES take the DES path; every other mode accepted by setMode uses PKCS#12
     * derivation.
     */
    public byte[] decrypt(byte data[])
        throws CipherException
    {
        if(mode == MD2_DES || mode == MD5_DES)
            return decryptPbeDes(data);
        else
            return decryptPkcs12(data);
    }

    public byte[] encrypt(byte data[])
        throws CipherException
    {
        if(mode == MD2_DES || mode == MD5_DES)
            return encryptPbeDes(data);
        else
            return encryptPkcs12(data);
    }

    /**
     * Block modes always add 1 to 8 bytes of padding: 13 bytes become 16, and 16 become 24,
     * because a full block is added when the length is already aligned. RC4 output keeps the input
     * length.
     */
    public int encryptedLength(int length)
    {
        int blockSize = 0;
        switch(mode)
        {
        case MD2_DES: 
        case MD5_DES:
        case SHA_3DES:
        case SHA_2DES:
        case SHA_128RC2:
        case SHA_40RC2:
            blockSize = 8;
            break;

        case SHA_128RC4:
        case SHA_40RC4:
            blockSize = 1;
            break;
        }
        if(blockSize == 1)
        {
            return length;
        } else
        {
            length += blockSize - length % blockSize;
            return length;
        }
    }

    public int getCount()
    {
        return count;
    }

    public int getMode()
    {
        return mode;
    }

    /**
     * Maps each mode to its arc under ASN1Utils.pkcsID, the inverse of setMode(ASN1ObjectID); a
     * mode outside the switch yields null.
     */
    public ASN1ObjectID getModeID()
    {
        ASN1ObjectID oid = null;
        switch(mode)
        {
        case MD2_DES: 
            oid = new ASN1ObjectID(ASN1Utils.pkcsID, 5, 1);
            break;

        case MD5_DES:
            oid = new ASN1ObjectID(ASN1Utils.pkcsID, 5, 3);
            break;

        case SHA_128RC4:
            oid = new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 1);
            break;

        case SHA_40RC4:
            oid = new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 2);
            break;

        case SHA_3DES:
            oid = new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 3);
            break;

        case SHA_2DES:
            oid = new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 4);
            break;

        case SHA_128RC2:
            oid = new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 5);
            break;

        case SHA_40RC2:
            oid = new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 6);
            break;
        }
        return oid;
    }

    public String getPassword()
    {
        return password;
    }

    public byte[] getSalt()
    {
        return salt;
    }

    /**
     * Reads only the parameter sequence; the mode stays as it was.
     */
    public void input(InputStream in)
        throws IOException
    {
        decodeParams(new ASN1Sequence(in));
    }

    /**
     * Expects SEQUENCE { OID, parameters } as written by outputAlgIDASN1. An unknown OID raises
     * IOException from setMode before the parameters are read.
     */
    public void inputAlgID(ASN1Sequence algID)
        throws IOException
    {
        try
        {
            setMode((ASN1ObjectID)algID.elementAt(0));
            decodeParams((ASN1Sequence)algID.elementAt(1));
        }
        catch(ClassCastException e)
        {
            throw new ASN1FormatException(e.toString());
        }
        catch(IndexOutOfBoundsException e)
        {
            throw new ASN1FormatException(e.toString());
        }
    }

    public void inputAlgID(InputStream in)
        throws IOException
    {
        inputAlgID(new ASN1Sequence(in));
    }

    /**
     * Encoding the parameters here may create and store a salt as a side effect.
     */
    public int length()
    {
        return encodeParams().length();
    }

    public void output(OutputStream out)
        throws IOException
    {
        encodeParams().output(out);
    }

    public void outputAlgID(OutputStream out)
        throws IOException
    {
        outputAlgIDASN1().output(out);
    }

    /**
     * Builds a new outer sequence on each call but reuses the cached parameter sequence.
     */
    public ASN1Sequence outputAlgIDASN1()
    {
        ASN1Sequence algID = new ASN1Sequence();
        algID.addElement(getModeID());
        algID.addElement(encodeParams());
        return algID;
    }

    /**
     * Adds between 1 and blockSize bytes, each equal to the pad length: 5 bytes with block size 8
     * get three bytes of 3, and 8 bytes get eight bytes of 8. The 255 limit keeps the pad length
     * within one byte.
     */
    public byte[] pad(byte data[], int blockSize)
        throws CipherException
    {
        if(blockSize < 0 || blockSize > 255)
            throw new CipherException("Block size has to be between 0 and 255");
        byte padding[] = new byte[blockSize - data.length % blockSize];
        Utils.setArray(padding, (byte)padding.length);
        byte padded[] = new byte[data.length + padding.length];
        System.arraycopy(data, 0, padded, 0, data.length);
        System.arraycopy(padding, 0, padded, data.length, padding.length);
        return padded;
    }

    /**
     * Clears the cache so the next encoding carries the new count.
     */
    public void setCount(int newCount)
    {
        count = newCount;
        encodedParams = null;
    }

    /**
     * Accepts only MD2_DES through SHA_40RC2, the eight supported modes; NONE and anything else
     * throw IllegalArgumentException.
     */
    public void setMode(int newMode)
    {
        mode = newMode;
        if(mode < MD2_DES || mode > SHA_40RC2)
        {
            throw new IllegalArgumentException("Unsupported mode " + newMode);
        } else
        {
            encodedParams = null;
            return;
        }
    }

    public void setMode(ASN1ObjectID oid)
        throws IOException
    {
// Checks pkcsID arcs 5.1, 5.3 and 12.1.1 to 12.1.6 in turn; any other OID throws IOException.
if(oid.equals(ASN1Utils.pkcsID, 5, 1))
        setMode(MD2_DES);
    else
    if(oid.equals(ASN1Utils.pkcsID, 5, 3))
        setMode(MD5_DES);
    else
    if(oid.equals(ASN1Utils.pkcsID, 12, 1, 1))
        setMode(SHA_128RC4);
    else
    if(oid.equals(ASN1Utils.pkcsID, 12, 1, 2))
        setMode(SHA_40RC4);
    else
    if(oid.equals(ASN1Utils.pkcsID, 12, 1, 3))
        setMode(SHA_3DES);
    else
    if(oid.equals(ASN1Utils.pkcsID, 12, 1, 4))
        setMode(SHA_2DES);
    else
    if(oid.equals(ASN1Utils.pkcsID, 12, 1, 5))
        setMode(SHA_128RC2);
    else
    if(oid.equals(ASN1Utils.pkcsID, 12, 1, 6))
        setMode(SHA_40RC2);
    else
        throw new IOException("Unknown PKCS5/12 algorithm");
    }

    /**
     * The password is not part of the encoded parameters, so the cache is left alone.
     */
    public void setPassword(String newPassword)
    {
        password = newPassword;
    }

    /**
     * Each byte becomes the char with the same unsigned value, 0 to 255, so 0xE9 becomes U+00E9.
     */
    public void setPassword(byte passwordBytes[])
    {
        StringBuffer sb = new StringBuffer(passwordBytes.length);
        for(int i = 0; i < passwordBytes.length; i++)
            sb.append((char)(passwordBytes[i] & 0xff));
        password = sb.toString();
    }

    /**
     * Drops the cached encoding so the next output carries the new salt.
     */
    public void setSalt(byte newSalt[])
    {
        salt = newSalt;
        encodedParams = null;
    }

    public String toString()
    {
        return "mode = " + modeString(mode) + ", salt = " + Utils.toHexString(salt) + ", count = " + count;
    }

    /**
     * Reads the last byte as the pad length and requires each of the last padLength bytes to hold
     * that value, so data ending 03 03 03 loses three bytes. A mismatch or a length beyond the
     * data raises CipherException.
     */
    public byte[] unpad(byte data[])
        throws CipherException
    {
        int padLength = data[data.length - 1] & 0xff;
        if(padLength > data.length)
            throw new CipherException("Invalid padding string (or incorrect password)");
        for(int j = data.length - padLength; j < data.length; j++)
            if(data[j] != padLength)
                throw new CipherException("Invalid padding string (or incorrect password)");

        byte unpadded[] = new byte[data.length - padLength];
        System.arraycopy(data, 0, unpadded, 0, unpadded.length);
        return unpadded;
    }

    /**
     * Mode codes run without gaps from NONE (-2) to SHA_40RC2 (6), which modeString's offset and
     * setMode's range check rely on.
     */
    public static final int MD5_DES = 0;
    public static final int NONE = -2;
    public static final int MD2_DES = -1;
    public static final int SHA_128RC4 = 1;
    public static final int SHA_40RC4 = 2;
    public static final int SHA_3DES = 3;
    public static final int SHA_2DES = 4;
    public static final int SHA_128RC2 = 5;
    public static final int SHA_40RC2 = 6;
    /**
     * Salt length in bytes and default iteration count, used by the constructors and generateSalt.
     */
    public static final int DEFAULT_SALT_LEN = 8;
    public static final int DEFAULT_ITER_COUNT = 1024;
    private static final long serialVersionUID = -8085377619252104168L;
    private byte salt[];
    private int count;
    private int mode;
    private transient String password;
    /**
     * Cached parameter encoding; null means encodeParams must rebuild it.
     */
    private transient ASN1Sequence encodedParams;
}
