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

public class PKCS5 implements ASN1Object, Serializable
{

    public PKCS5()
    {
        this(3);
    }

    public PKCS5(int i)
    {
        this((String)null, (byte[])null, 1024, i);
    }

    public PKCS5(int i, int j, RandomBitsSource randombitssource)
    {
        setMode(i);
        setCount(j);
        setSalt(generateSalt(randombitssource));
    }

    public PKCS5(int i, RandomBitsSource randombitssource)
    {
        this(i, 1024, randombitssource);
    }

    public PKCS5(RandomBitsSource randombitssource)
    {
        this(3, randombitssource);
    }

    public PKCS5(String s, int i, int j, RandomBitsSource randombitssource)
    {
        this(i, j, randombitssource);
        password = s;
    }

    public PKCS5(String s, int i, RandomBitsSource randombitssource)
    {
        this(i, randombitssource);
        password = s;
    }

    public PKCS5(String s, RandomBitsSource randombitssource)
    {
        this(randombitssource);
        password = s;
    }

    public PKCS5(String s, byte abyte0[], int i)
    {
        this(s, abyte0, 1024, i);
    }

    public PKCS5(String s, byte abyte0[], int i, int j)
    {
        password = s;
        salt = abyte0;
        count = i;
        setMode(j);
    }

    public PKCS5(byte abyte0[], byte abyte1[], int i)
    {
        this(abyte0, abyte1, i, 0);
    }

    public PKCS5(byte abyte0[], byte abyte1[], int i, int j)
    {
        setPassword(abyte0);
        setSalt(abyte1);
        setCount(i);
        setMode(j);
    }

    private byte[] generateSalt(RandomBitsSource randombitssource)
    {
        int i = 0;
        switch(mode)
        {
        case -1: 
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            i = 8;
            break;
        }
        return randombitssource.randomBytes(new byte[i]);
    }

    private byte[] decryptPkcs12(byte abyte0[])
        throws CipherException
    {
        Cipher cipher = null;
        AlgorithmIdentifier algorithmidentifier = null;
        int i = 0;
        int j = 0;
        switch(mode)
        {
        case 1:
            algorithmidentifier = AlgID.sha_1;
            j = 16;
            i = 0;
            break;

        case 2:
            algorithmidentifier = AlgID.sha_1;
            j = 5;
            i = 0;
            break;

        case 3:
            algorithmidentifier = AlgID.sha_1;
            j = 24;
            i = 8;
            break;

        case 4:
            algorithmidentifier = AlgID.sha_1;
            j = 16;
            i = 8;
            break;

        case 5:
            algorithmidentifier = AlgID.sha_1;
            j = 16;
            i = 8;
            break;

        case 6:
            algorithmidentifier = AlgID.sha_1;
            j = 5;
            i = 8;
            break;
        }
        if(password == null)
            throw new CipherException("Decryption password not set");
        byte abyte1[] = pkcs12PseudoRandomBytes((byte)1, j, algorithmidentifier, password, salt, count);
        byte abyte2[] = null;
        if(i != 0)
            abyte2 = pkcs12PseudoRandomBytes((byte)2, i, algorithmidentifier, password, salt, count);
        try
        {
            switch(mode)
            {
            case 1:
            case 2:
                cipher = Cipher.getInstance(AlgID.RC4);
                break;

            case 3:
                cipher = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC.getOID(), new ASN1OctetString(abyte2)));
                break;

            case 4:
                // two-key triple DES: the first key is reused as the third
                byte abyte3[] = new byte[24];
                System.arraycopy(abyte1, 0, abyte3, 0, 16);
                System.arraycopy(abyte1, 0, abyte3, 16, 8);
                cipher = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC.getOID(), new ASN1OctetString(abyte2)));
                abyte1 = abyte3;
                break;

            case 5:
            case 6:
                cipher = Cipher.getInstance(new RC2AlgorithmIdentifier(abyte2, abyte1.length * 8));
                break;
            }
            cipher.setKey(new SymmetricKey(abyte1));
        }
        catch(AlgorithmIdentifierException algorithmidentifierexception)
        {
            throw new CipherException(algorithmidentifierexception.toString());
        }
        catch(InvalidKeyException invalidkeyexception)
        {
            throw new CipherException(invalidkeyexception.toString());
        }
        return cipher.decrypt(abyte0, true);
    }

    private ASN1Sequence encodeParams()
    {
        if(encodedParams != null)
            return encodedParams;
        if(salt == null)
            salt = generateSalt(RandomBitsSource.getDefault());
        ASN1Sequence asn1sequence = new ASN1Sequence();
        asn1sequence.addElement(new ASN1OctetString(salt));
        asn1sequence.addElement(new ASN1Integer(count));
        encodedParams = asn1sequence;
        return encodedParams;
    }

    private void decodeParams(ASN1Sequence asn1sequence)
        throws IOException
    {
        encodedParams = asn1sequence;
        try
        {
            salt = ((ASN1OctetString)asn1sequence.elementAt(0)).getValue();
            count = ((ASN1Integer)asn1sequence.elementAt(1)).getValue().intValue();
        }
        catch(ClassCastException classcastexception)
        {
            throw new ASN1FormatException(classcastexception.toString());
        }
        catch(IndexOutOfBoundsException indexoutofboundsexception)
        {
            throw new ASN1FormatException(indexoutofboundsexception.toString());
        }
    }

    private byte[] encryptPbeDes(byte abyte0[])
        throws CipherException
    {
        MessageDigest messagedigest;
        try
        {
            if(mode == 0)
                messagedigest = MessageDigest.getInstance(AlgID.md5);
            else
                messagedigest = MessageDigest.getInstance(AlgID.md2);
        }
        catch(AlgorithmIdentifierException algorithmidentifierexception)
        {
            throw new CipherException(algorithmidentifierexception.toString());
        }
        byte abyte1[] = new byte[16];
        if(password == null)
            throw new CipherException("Encryption password not set");
        byte abyte2[];
        try
        {
            abyte2 = password.getBytes("US-ASCII");
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            abyte2 = password.getBytes();
        }
        messagedigest.update(abyte2);
        if(salt == null)
            salt = generateSalt(RandomBitsSource.getDefault());
        messagedigest.update(salt);
        messagedigest.computeCurrent();
        System.arraycopy(messagedigest.digestBits, 0, abyte1, 0, abyte1.length);
        int i = count - 1;
        for(int j = 0; j < i; j++)
        {
            messagedigest.init();
            messagedigest.update(abyte1);
            messagedigest.computeCurrent();
            System.arraycopy(messagedigest.digestBits, 0, abyte1, 0, abyte1.length);
        }

        // first half of the derived block is the DES key, second half the IV
        byte abyte3[] = new byte[8];
        byte abyte4[] = new byte[8];
        System.arraycopy(abyte1, 0, abyte3, 0, 8);
        System.arraycopy(abyte1, 8, abyte4, 0, 8);
        try
        {
            Cipher cipher = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.desCBC.getOID(), new ASN1OctetString(abyte4)));
            cipher.setKey(new SymmetricKey(abyte3));
            return cipher.encrypt(abyte0, true);
        }
        catch(AlgorithmIdentifierException algorithmidentifierexception1)
        {
            throw new CipherException(algorithmidentifierexception1.toString());
        }
        catch(InvalidKeyException invalidkeyexception)
        {
            throw new CipherException(invalidkeyexception.toString());
        }
    }

    private byte[] decryptPbeDes(byte abyte0[])
        throws CipherException
    {
        MessageDigest messagedigest;
        try
        {
            if(mode == 0)
                messagedigest = MessageDigest.getInstance(AlgID.md5);
            else
                messagedigest = MessageDigest.getInstance(AlgID.md2);
        }
        catch(AlgorithmIdentifierException algorithmidentifierexception)
        {
            throw new CipherException(algorithmidentifierexception.toString());
        }
        if(password == null)
            throw new CipherException("Decryption password not set");
        byte abyte2[];
        boolean flag;
        try
        {
            abyte2 = password.getBytes("US-ASCII");
            flag = false;
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            abyte2 = password.getBytes();
            flag = true;
        }
        byte abyte1[];
        try
        {
            abyte1 = decryptWithDerivedKey(messagedigest, abyte2, salt, count, abyte0);
        }
        catch(CipherException cipherexception)
        {
            // retry with the platform default encoding of the password
            if(flag)
                throw cipherexception;
            Utils.setArray(abyte2, (byte)0);
            abyte1 = decryptWithDerivedKey(messagedigest, password.getBytes(), salt, count, abyte0);
        }
        return abyte1;
    }

    private byte[] decryptWithDerivedKey(MessageDigest messagedigest, byte abyte0[], byte abyte1[], int i, byte abyte2[])
        throws CipherException
    {
        messagedigest.init();
        messagedigest.update(abyte0);
        messagedigest.update(abyte1);
        messagedigest.computeCurrent();
        byte abyte3[] = messagedigest.digestBits;
        int j = i - 1;
        for(int k = 0; k < j; k++)
        {
            messagedigest.init();
            messagedigest.update(abyte3);
            messagedigest.computeCurrent();
            abyte3 = messagedigest.digestBits;
        }

        byte abyte4[] = new byte[8];
        byte abyte5[] = new byte[8];
        System.arraycopy(abyte3, 0, abyte4, 0, 8);
        System.arraycopy(abyte3, 8, abyte5, 0, 8);
        Cipher cipher;
        try
        {
            cipher = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.desCBC.getOID(), new ASN1OctetString(abyte5)));
            cipher.setKey(new SymmetricKey(abyte4));
        }
        catch(AlgorithmIdentifierException algorithmidentifierexception)
        {
            throw new CipherException(algorithmidentifierexception.toString());
        }
        catch(InvalidKeyException invalidkeyexception)
        {
            throw new CipherException(invalidkeyexception.toString());
        }
        return cipher.decrypt(abyte2, true);
    }

    private byte[] encryptPkcs12(byte abyte0[])
        throws CipherException
    {
        Cipher cipher = null;
        AlgorithmIdentifier algorithmidentifier = null;
        int i = 0;
        int j = 0;
        switch(mode)
        {
        case 1:
            algorithmidentifier = AlgID.sha_1;
            j = 16;
            i = 0;
            break;

        case 2:
            algorithmidentifier = AlgID.sha_1;
            j = 5;
            i = 0;
            break;

        case 3:
            algorithmidentifier = AlgID.sha_1;
            j = 24;
            i = 8;
            break;

        case 4:
            algorithmidentifier = AlgID.sha_1;
            j = 16;
            i = 8;
            break;

        case 5:
            algorithmidentifier = AlgID.sha_1;
            j = 16;
            i = 8;
            break;

        case 6:
            algorithmidentifier = AlgID.sha_1;
            j = 5;
            i = 8;
            break;
        }
        if(password == null)
            throw new CipherException("Encryption password not set");
        if(salt == null)
            salt = generateSalt(RandomBitsSource.getDefault());
        byte abyte1[] = pkcs12PseudoRandomBytes((byte)1, j, algorithmidentifier, password, salt, count);
        byte abyte2[] = null;
        if(i != 0)
            abyte2 = pkcs12PseudoRandomBytes((byte)2, i, algorithmidentifier, password, salt, count);
        try
        {
            switch(mode)
            {
            case 1:
            case 2:
                cipher = Cipher.getInstance(AlgID.RC4);
                break;

            case 3:
                cipher = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC.getOID(), new ASN1OctetString(abyte2)));
                break;

            case 4:
                // two-key triple DES: the first key is reused as the third
                byte abyte3[] = new byte[24];
                System.arraycopy(abyte1, 0, abyte3, 0, 16);
                System.arraycopy(abyte1, 0, abyte3, 16, 8);
                cipher = Cipher.getInstance(new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC.getOID(), new ASN1OctetString(abyte2)));
                abyte1 = abyte3;
                break;

            case 5:
            case 6:
                cipher = Cipher.getInstance(new RC2AlgorithmIdentifier(abyte2, abyte1.length * 8));
                break;
            }
            cipher.setKey(new SymmetricKey(abyte1));
        }
        catch(AlgorithmIdentifierException algorithmidentifierexception)
        {
            throw new CipherException(algorithmidentifierexception.toString());
        }
        catch(InvalidKeyException invalidkeyexception)
        {
            throw new CipherException(invalidkeyexception.toString());
        }
        return cipher.encrypt(abyte0, true);
    }

    public static String modeString(int i)
    {
        String as[] = {
            "NONE", "MD2_DES", "MD5_DES", "SHA_128RC4", "SHA_40RC4", "SHA_3DES", "SHA_2DES", "SHA_128RC2", "SHA_40RC2"
        };
        return as[i + 2];
    }

    // PKCS#12 key/IV derivation: byte0 selects the purpose (1 = key, 2 = IV)
    public static byte[] pkcs12PseudoRandomBytes(byte byte0, int i, AlgorithmIdentifier algorithmidentifier, String s, byte abyte0[], int j)
        throws CipherException
    {
        MessageDigest messagedigest;
        try
        {
            messagedigest = MessageDigest.getInstance(algorithmidentifier);
        }
        catch(AlgorithmIdentifierException algorithmidentifierexception)
        {
            throw new CipherException(algorithmidentifierexception.toString());
        }
        int k = messagedigest.getDigestLength();
        byte abyte1[] = new byte[k];
        if(s == null)
            throw new CipherException("Encryption password not set");
        byte abyte5[] = Utils.unicodeToBytes(s);
        byte abyte2[] = new byte[abyte5.length + 2];
        System.arraycopy(abyte5, 0, abyte2, 0, abyte5.length);
        abyte2[abyte2.length - 2] = 0;
        abyte2[abyte2.length - 1] = 0;
        int l = abyte2.length;
        int i1 = abyte0.length;
        byte abyte6[] = new byte[64];
        Utils.setArray(abyte6, byte0);
        int j1 = i1 != 0 ? ((i1 - 1) / 64 + 1) * 64 : 0;
        int k1 = l != 0 ? ((l - 1) / 64 + 1) * 64 : 0;
        byte abyte3[] = new byte[j1 + k1];
        for(int l1 = 0; l1 < j1; l1 += i1)
            System.arraycopy(abyte0, 0, abyte3, l1, Math.min(j1 - l1, i1));

        for(int i2 = j1; i2 < abyte3.length; i2 += l)
            System.arraycopy(abyte2, 0, abyte3, i2, Math.min(abyte3.length - i2, l));

        byte abyte4[] = new byte[i];
        for(int j2 = 0; j2 < i; j2 += k)
        {
            messagedigest.init();
            messagedigest.update(abyte6);
            messagedigest.update(abyte3);
            messagedigest.computeCurrent();
            System.arraycopy(messagedigest.digestBits, 0, abyte1, 0, k);
            int k2 = j - 1;
            for(int l2 = 0; l2 < k2; l2++)
            {
                messagedigest.init();
                messagedigest.update(abyte1);
                messagedigest.computeCurrent();
                System.arraycopy(messagedigest.digestBits, 0, abyte1, 0, k);
            }

            byte abyte7[] = new byte[64];
            for(int i3 = 0; i3 < 64; i3 += k)
                System.arraycopy(messagedigest.digestBits, 0, abyte7, i3, Math.min(64 - i3, k));

            BigInteger biginteger = BigInteger.valueOf(1L);
            BigInteger biginteger1 = (new BigInteger(1, abyte7)).add(biginteger);
            BigInteger biginteger2 = (biginteger.shiftLeft(512)).subtract(biginteger);
            int j3 = abyte3.length;
            for(int k3 = 0; k3 < j3; k3 += 64)
            {
                byte abyte8[] = new byte[64];
                System.arraycopy(abyte3, k3, abyte8, 0, 64);
                Utils.toByteArray((new BigInteger(1, abyte8)).add(biginteger1).and(biginteger2), abyte3, k3, 64);
            }

            System.arraycopy(messagedigest.digestBits, 0, abyte4, j2, Math.min(i - j2, k));
        }

        return abyte4;
    }

    public String algName()
    {
        return "PKCS5";
    }

    public byte[] decrypt(byte abyte0[])
        throws CipherException
    {
        if(mode == -1 || mode == 0)
            return decryptPbeDes(abyte0);
        else
            return decryptPkcs12(abyte0);
    }

    public byte[] encrypt(byte abyte0[])
        throws CipherException
    {
        if(mode == -1 || mode == 0)
            return encryptPbeDes(abyte0);
        else
            return encryptPkcs12(abyte0);
    }

    public int encryptedLength(int i)
    {
        int j = 0;
        switch(mode)
        {
        case -1: 
        case 0:
        case 3:
        case 4:
        case 5:
        case 6:
            j = 8;
            break;

        case 1:
        case 2:
            j = 1;
            break;
        }
        if(j == 1)
        {
            return i;
        } else
        {
            i += j - i % j;
            return i;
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

    public ASN1ObjectID getModeID()
    {
        ASN1ObjectID asn1objectid = null;
        switch(mode)
        {
        case -1: 
            asn1objectid = new ASN1ObjectID(ASN1Utils.pkcsID, 5, 1);
            break;

        case 0:
            asn1objectid = new ASN1ObjectID(ASN1Utils.pkcsID, 5, 3);
            break;

        case 1:
            asn1objectid = new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 1);
            break;

        case 2:
            asn1objectid = new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 2);
            break;

        case 3:
            asn1objectid = new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 3);
            break;

        case 4:
            asn1objectid = new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 4);
            break;

        case 5:
            asn1objectid = new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 5);
            break;

        case 6:
            asn1objectid = new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 6);
            break;
        }
        return asn1objectid;
    }

    public String getPassword()
    {
        return password;
    }

    public byte[] getSalt()
    {
        return salt;
    }

    public void input(InputStream inputstream)
        throws IOException
    {
        decodeParams(new ASN1Sequence(inputstream));
    }

    public void inputAlgID(ASN1Sequence asn1sequence)
        throws IOException
    {
        try
        {
            setMode((ASN1ObjectID)asn1sequence.elementAt(0));
            decodeParams((ASN1Sequence)asn1sequence.elementAt(1));
        }
        catch(ClassCastException classcastexception)
        {
            throw new ASN1FormatException(classcastexception.toString());
        }
        catch(IndexOutOfBoundsException indexoutofboundsexception)
        {
            throw new ASN1FormatException(indexoutofboundsexception.toString());
        }
    }

    public void inputAlgID(InputStream inputstream)
        throws IOException
    {
        inputAlgID(new ASN1Sequence(inputstream));
    }

    public int length()
    {
        return encodeParams().length();
    }

    public void output(OutputStream outputstream)
        throws IOException
    {
        encodeParams().output(outputstream);
    }

    public void outputAlgID(OutputStream outputstream)
        throws IOException
    {
        outputAlgIDASN1().output(outputstream);
    }

    public ASN1Sequence outputAlgIDASN1()
    {
        ASN1Sequence asn1sequence = new ASN1Sequence();
        asn1sequence.addElement(getModeID());
        asn1sequence.addElement(encodeParams());
        return asn1sequence;
    }

    public byte[] pad(byte abyte0[], int i)
        throws CipherException
    {
        if(i < 0 || i > 255)
            throw new CipherException("Block size has to be between 0 and 255");
        byte abyte1[] = new byte[i - abyte0.length % i];
        Utils.setArray(abyte1, (byte)abyte1.length);
        byte abyte2[] = new byte[abyte0.length + abyte1.length];
        System.arraycopy(abyte0, 0, abyte2, 0, abyte0.length);
        System.arraycopy(abyte1, 0, abyte2, abyte0.length, abyte1.length);
        return abyte2;
    }

    public void setCount(int i)
    {
        count = i;
        encodedParams = null;
    }

    public void setMode(int i)
    {
        mode = i;
        if(mode < -1 || mode > 6)
        {
            throw new IllegalArgumentException("Unsupported mode " + i);
        } else
        {
            encodedParams = null;
            return;
        }
    }

    public void setMode(ASN1ObjectID asn1objectid)
        throws IOException
    {
if(asn1objectid.equals(ASN1Utils.pkcsID, 5, 1))
        setMode(-1);
    else
    if(asn1objectid.equals(ASN1Utils.pkcsID, 5, 3))
        setMode(0);
    else
    if(asn1objectid.equals(ASN1Utils.pkcsID, 12, 1, 1))
        setMode(1);
    else
    if(asn1objectid.equals(ASN1Utils.pkcsID, 12, 1, 2))
        setMode(2);
    else
    if(asn1objectid.equals(ASN1Utils.pkcsID, 12, 1, 3))
        setMode(3);
    else
    if(asn1objectid.equals(ASN1Utils.pkcsID, 12, 1, 4))
        setMode(4);
    else
    if(asn1objectid.equals(ASN1Utils.pkcsID, 12, 1, 5))
        setMode(5);
    else
    if(asn1objectid.equals(ASN1Utils.pkcsID, 12, 1, 6))
        setMode(6);
    else
        throw new IOException("Unknown PKCS5/12 algorithm");
    }

    public void setPassword(String s)
    {
        password = s;
    }

    public void setPassword(byte abyte0[])
    {
        StringBuffer stringbuffer = new StringBuffer(abyte0.length);
        for(int i = 0; i < abyte0.length; i++)
            stringbuffer.append((char)(abyte0[i] & 0xff));
        password = stringbuffer.toString();
    }

    public void setSalt(byte abyte0[])
    {
        salt = abyte0;
        encodedParams = null;
    }

    public String toString()
    {
        return "mode = " + modeString(mode) + ", salt = " + Utils.toHexString(salt) + ", count = " + count;
    }

    public byte[] unpad(byte abyte0[])
        throws CipherException
    {
        int i = abyte0[abyte0.length - 1] & 0xff;
        if(i > abyte0.length)
            throw new CipherException("Invalid padding string (or incorrect password)");
        for(int j = abyte0.length - i; j < abyte0.length; j++)
            if(abyte0[j] != i)
                throw new CipherException("Invalid padding string (or incorrect password)");

        byte abyte1[] = new byte[abyte0.length - i];
        System.arraycopy(abyte0, 0, abyte1, 0, abyte1.length);
        return abyte1;
    }

    public static final int MD5_DES = 0;
    public static final int NONE = -2;
    public static final int MD2_DES = -1;
    public static final int SHA_128RC4 = 1;
    public static final int SHA_40RC4 = 2;
    public static final int SHA_3DES = 3;
    public static final int SHA_2DES = 4;
    public static final int SHA_128RC2 = 5;
    public static final int SHA_40RC2 = 6;
    public static final int DEFAULT_SALT_LEN = 8;
    public static final int DEFAULT_ITER_COUNT = 1024;
    private static final long serialVersionUID = -8085377619252104168L;
    private byte salt[];
    private int count;
    private int mode;
    private transient String password;
    private transient ASN1Sequence encodedParams;
}
