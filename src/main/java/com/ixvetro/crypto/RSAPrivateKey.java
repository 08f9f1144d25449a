package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * A class representing a PKCS #1 RSAPrivateKey with implementation of formatting
 * and unformatting.
 * <p>
 * The integers <code>p</code> and <code>q</code> are known as the <i>first</i>
 * and <i>second factors</i>, respectively, of the modulus.  The integers
 * <code>dP</code> and <code>dQ</code> are known as the <i>first</i> and
 * <i>second factor's exponent</i>, respectively.  The integer <code>qInv</code>
 * is known as the <i>CRT coefficient</i>.
 * <p>
 * The two factors, the two factors' exponents, and the CRT coefficient are
 * modified if necessary so that P is larger than Q.
 * <p>
 * This class also allows
 * retrieval of its public key (see <code>getPublicKey</code>).
 */
public class RSAPrivateKey extends RSAKey
    implements PrivateKey, Externalizable
{
    private AlgorithmIdentifier algID = null;
    private ASN1Sequence keyContents = null;
    private BigInteger publicExponent;
    private BigInteger prime1;
    private BigInteger prime2;
    private BigInteger exponent1;
    private BigInteger exponent2;
    private BigInteger coefficient;
    private ASN1Sequence pki = null;

    /**
     * Creates an empty RSAPrivateKey.
     */
    public RSAPrivateKey()
    {
    }

    /**
     * Creates the RSAPrivateKey from a file, either as a PKCS #8 PrivateKeyInfo
     * or as a raw PKCS #1 RSAPrivateKey.
     * @exception FileNotFoundException  Thrown if <code>file</code> does not exist.
     * @exception IOException  Thrown if an I/O error occurs.
     */
    public RSAPrivateKey(File file)
        throws FileNotFoundException, IOException
    {
        super();
        FileInputStream stream = new FileInputStream(file);
        try
        {
            input(stream);
        }
        finally
        {
            stream.close();
        }
    }

    /**
     * Creates the RSAPrivateKey from an InputStream.
     * @param stream  The InputStream for this key.
     */
    public RSAPrivateKey(InputStream stream) throws IOException
    {
        super();
        input(stream);
    }

    /**
     * Creates an RSAPrivateKey from the given modulus and private exponent.
     * @param modulus  The key's modulus.
     * @param exponent  The key's exponent.
     */
    public RSAPrivateKey(BigInteger modulus, BigInteger exponent)
    {
        super(modulus, exponent);
    }

    /**
     * Creates an RSAPrivateKey from the specified values.
     * @param modulus  The key's modulus.
     * @param exponent  The key's private exponent.
     * @param publicExponent  The key's public exponent.
     * @param prime1  The first factor of the modulus.
     * @param prime2  The second factor of the modulus.
     * @param exponent1  The first factor's exponent.
     * @param exponent2  The second factor's exponent.
     * @param coefficient  The CRT coefficient.
     */
    public RSAPrivateKey(BigInteger modulus, BigInteger exponent, BigInteger publicExponent,
                         BigInteger prime1, BigInteger prime2, BigInteger exponent1,
                         BigInteger exponent2, BigInteger coefficient)
    {
        super(modulus, exponent);
        this.publicExponent = publicExponent;
        this.prime1 = prime1;
        this.prime2 = prime2;
        this.exponent1 = exponent1;
        this.exponent2 = exponent2;
        this.coefficient = coefficient;
        getContents();  // For side effect of making sure keys are OK.
        checkPandQ();
    }

    /**
     * Creates an RSAPrivateKey from a byte array.
     * @param bytes  The byte array from which this key will be formed.
     */
    public RSAPrivateKey(byte[] bytes) throws IOException
    {
        super();
        input(new UnsyncByteArrayInputStream(bytes));
    }

    /**
     * Checks to see if P is larger than Q, and if not, swaps the order
     * of the factors so that P is larger than Q.  Also
     * swaps the order of the factors' exponents and
     * recomputes the CRT coefficient.
     */
    private void checkPandQ()
    {
        BigInteger tmp;

        if(prime1.compareTo(prime2) < 0)
        {
            tmp = prime1;
            prime1 = prime2;
            prime2 = tmp;
            tmp = exponent1;
            exponent1 = exponent2;
            exponent2 = tmp;
            coefficient = prime2.modInverse(prime1);
        }
    }

    private void clearOutputCache()
    {
        pki = null;
    }

    /**
     * Initializes from the contents of an ASN1Object holding a PKCS #1
     * RSAPrivateKey sequence.  Only version 0 is accepted.
     */
    private void initialize(ASN1Object object) throws InvalidInputException
    {
        ASN1Sequence sequence;

        try
        {
            sequence = (ASN1Sequence)object;
            ASN1Integer version = (ASN1Integer)sequence.elementAt(0);
            if(!version.equals(0))
                throw new VersionException(version.getValue(), 0);
            modulus = ((ASN1Integer)sequence.elementAt(1)).getValue();
            publicExponent = ((ASN1Integer)sequence.elementAt(2)).getValue();
            exponent = ((ASN1Integer)sequence.elementAt(3)).getValue();
            prime1 = ((ASN1Integer)sequence.elementAt(4)).getValue();
            prime2 = ((ASN1Integer)sequence.elementAt(5)).getValue();
            exponent1 = ((ASN1Integer)sequence.elementAt(6)).getValue();
            exponent2 = ((ASN1Integer)sequence.elementAt(7)).getValue();
            coefficient = ((ASN1Integer)sequence.elementAt(8)).getValue();
        }

        catch(VersionException v)
        {
            throw new InvalidInputException(v.toString());
        }
        catch(ClassCastException c)
        {
            throw new InvalidInputException(c.toString());
        }
        catch(ArrayIndexOutOfBoundsException a)
        {
            throw new InvalidInputException(a.toString());
        }
        keyContents = sequence;
        algID = null;
        clearOutputCache();
        checkPandQ();
    }

    /**
     * Converts this key to an ASN1Sequence which itself represents
     * the PKCS #8 envelope for this key.
     * @return  The sequence.
     */
    private ASN1Sequence toASN1Sequence()
    {
        if(pki == null)
            pki = CryptoUtils.privateKeyInfo(this);
        return pki;
    }

    /**
     * Returns a copy of this RSAPrivateKey.
     * Ensures that all cached values are deep cloned.
     */
    @Override
    public Object clone() {
        RSAPrivateKey copy = new RSAPrivateKey();

        try {
            if(algID != null) copy.algID = new AlgorithmIdentifier(Utils.toStream(algID));
        } catch(IOException e) {
            throw new StreamableOutputException("Error writing algorithm identifier to stream");
        }
        try {
            if(keyContents != null) copy.keyContents = new ASN1Sequence(Utils.toStream(keyContents));
        } catch(IOException e) {
            throw new StreamableOutputException("Error writing key contents to stream");
        }
        try {
            if(pki != null) copy.pki = new ASN1Sequence(Utils.toStream(pki));
        } catch(IOException e) {
            throw new StreamableOutputException("Error writing private key info to stream");
        }
        if(publicExponent != null) copy.publicExponent = new BigInteger(publicExponent.toByteArray());
        if(prime1 != null) copy.prime1 = new BigInteger(prime1.toByteArray());
        if(prime2 != null) copy.prime2 = new BigInteger(prime2.toByteArray());
        if(exponent1 != null) copy.exponent1 = new BigInteger(exponent1.toByteArray());
        if(exponent2 != null) copy.exponent2 = new BigInteger(exponent2.toByteArray());
        if(coefficient != null) copy.coefficient = new BigInteger(coefficient.toByteArray());
        if(modulus != null) copy.modulus = new BigInteger(modulus.toByteArray());
        if(exponent != null) copy.exponent = new BigInteger(exponent.toByteArray());

        return copy;
    }

    /**
     * Erases this <CODE>RSAPrivateKey</CODE>.
     */
    @Override
    public void erase() {
        super.erase();
        keyContents = null;
        publicExponent = null;
        prime1 = null;
        prime2 = null;
        exponent1 = null;
        exponent2 = null;
        coefficient = null;
        clearOutputCache();
    }

    @Override
    public void finalize() { erase(); }

    /**
     * Return an AlgorithmIdentifier for RSA keys:  rsaEncryption.
     */
    @Override
    public AlgorithmIdentifier getAlgID()
    {
        if(algID == null)
            algID = AlgID.rsaEncryption;
        return algID;
    }

    /**
     * Returns the contents of the RSAPrivateKey as an ASN1Sequence.
     * This is not in PKCS #8 format, but is the contents of the
     * ASN.1 encoding of an RSAPrivateKey without the PKCS #8 envelope.
     */
    @Override
    public ASN1Object getContents()
    {
        if(keyContents == null)
        {
            ASN1Sequence result = new ASN1Sequence();

            try
            {
                result.addElement(new ASN1Integer(0L));
                result.addElement(new ASN1Integer(modulus));
                result.addElement(new ASN1Integer(publicExponent));
                result.addElement(new ASN1Integer(exponent));
                result.addElement(new ASN1Integer(prime1));
                result.addElement(new ASN1Integer(prime2));
                result.addElement(new ASN1Integer(exponent1));
                result.addElement(new ASN1Integer(exponent2));
                result.addElement(new ASN1Integer(coefficient));
            }
            catch(NullPointerException e)
            {
                throw new IllegalStateException("CRT representation required for ASN.1 output");
            }
            keyContents = result;
        }
        return keyContents;
    }

    /**
     * Gets an BigInteger containing a CRT coefficient.
     */
    public BigInteger getCrtCoefficient()
    {
        return coefficient;
    }

    /**
     * Gets a String identifying the format used for this key.
     * For RSAPrivateKeys, this is "PKCS#8".
     */
    @Override
    public String getFormat()
    {
        return "PKCS#8";
    }

    /**
     * Gets a BigInteger containing a prime exponent.
     */
    public BigInteger getPrimeExponentP()
    {
        return exponent1;
    }

    /**
     * Gets a BigInteger containing a prime exponent.
     */
    public BigInteger getPrimeExponentQ()
    {
        return exponent2;
    }

    /**
     * Gets a BigInteger containing a modulus factor.
     */
    public BigInteger getPrimeP()
    {
        return prime1;
    }

    /**
     * Gets a BigInteger containing a modulus factor.
     */
    public BigInteger getPrimeQ()
    {
        return prime2;
    }

    /**
     * Returns the public exponent, if known.
     */
    public BigInteger getPublicExponent()
    {
        return publicExponent;
    }

    /**
     * Returns an RSAPublicKey having the same modulus and public exponent
     * as this key.
     */
    public RSAPublicKey getPublicKey()
    {
        return new RSAPublicKey(modulus, publicExponent);
    }

    /**
     * Initializes the contents of this key from content contained in an
     * ASN.1 sequence and an AlgorithmIdentifier conforming to PKCS #1.
     */
    @Override
    public void initialize(AlgorithmIdentifier algID, ASN1Object contents)
        throws AlgorithmIdentifierException, InvalidInputException
    {
        ASN1Object t;

        t = algID.getParameters();
        if((t != null) && !(t instanceof ASN1Null))
            throw new AlgorithmIdentifierException();
        initialize(contents);
        this.algID = algID;
    }

    /**
     * Inputs the RSAPrivateKey from an InputStream, either as a PKCS #8
     * PrivateKeyInfo or as a raw PKCS #1 RSAPrivateKey.
     */
    @Override
    public void input(InputStream input)
        throws IOException
    {
        try
        {
            ASN1Sequence sequence;

            sequence = new ASN1Sequence(input);
            if(sequence.size() == 3 || sequence.size() == 4)
            {
                ASN1Integer integer;
                ASN1OctetString octetString;
                AlgorithmIdentifier algid;
                ASN1Object object;

                integer = (ASN1Integer)sequence.elementAt(0);
                if(!integer.equals(0))
                    throw new VersionException(integer.getValue(), 0);
                algid = new AlgorithmIdentifier((ASN1Sequence)sequence.elementAt(1));
                octetString = (ASN1OctetString)sequence.elementAt(2);
                object = ASN1Utils.inputASN1Object(octetString.getValue());
                initialize(algid, object);
            }
            else if(sequence.size() == 9)  // Raw PKCS #1 RSAPrivateKey without the PKCS #8 envelope.
            {
                initialize(sequence);
            }
            else
                throw new ASN1FormatException("Sequence has wrong number of components.");
        }
        catch(AlgorithmIdentifierException a)
        {
            throw new InvalidInputException(a.toString());
        }
        catch(ClassCastException c)
        {
            throw new InvalidInputException(c.toString());
        }
    }

    /**
     * Returns false.
     */
    @Override
    public boolean isPublic()
    {
        return false;
    }

    /**
     * Returns the length of the DER representation of the
     * RSAPrivateKey.
     */
    @Override
    public int length()
    {
        return toASN1Sequence().length();
    }

    /**
     * Outputs the RSAPrivateKey to an OutputStream.
     */
    @Override
    public void output(OutputStream output)
        throws IOException
    {
        toASN1Sequence().output(output);
    }

    /**
     * Reads this object from a stream.
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        byte[] bytes;

        try
        {
            bytes = (byte[])input.readObject();
        }
        catch(ClassCastException e)
        {
            throw new InvalidInputException(e);
        }
        input(new UnsyncByteArrayInputStream(bytes));
    }

    /**
     * Sets the modulus to <code>modulus</code> and the private exponent to
     * <code>exponent</code>, and clears the cached encodings.
     * @param modulus  Modulus for the key.
     * @param exponent  Exponent for the key.
     */
    @Override
    public void setModulusExponent(BigInteger modulus, BigInteger exponent)
    {
        super.setModulusExponent(modulus, exponent);
        keyContents = null;
        clearOutputCache();
    }

    /**
     * Returns the key's modulus as a string; the private exponent is not included.
     * @return  A string representation of this key.
     */
    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("{ modulus = ");
        buf.append(modulus);
        buf.append(", ");
        buf.append("exponent = ");
        buf.append("<private>");
        buf.append(" }");
        return buf.toString();
    }

    /**
     * Writes this object to a stream.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(Utils.toBytes(this));
    }
}
