package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
 * The <code>RSAMDSignature</code> class generates or verifies a signature using the
 * combination of RSA and some message digest (currently, MD2, MD5, or SHA-1).
 */
public final class RSAMDSignature extends Signature
{
    /**
     * A <code>ASN1ObjectID</code> for the (raw) RSA key algorithm.
     */
    public static final ASN1ObjectID rsaKeyOID = new ASN1ObjectID(ASN1Utils.pkcsID, 1, 1);
    /**
     * A <code>ASN1ObjectID</code> for the raw RSA
     * key algorithm with an MD2 hash.
     */
    public static final ASN1ObjectID rsaMD2SigOID = new ASN1ObjectID(ASN1Utils.pkcsID, 1, 2);
    /**
     * A <code>ASN1ObjectID</code> for the raw RSA
     * key algorithm with an MD5 hash.
     */
    public static final ASN1ObjectID rsaMD5SigOID = new ASN1ObjectID(ASN1Utils.pkcsID, 1, 4);
    /**
     * A <code>ASN1ObjectID</code> for the raw RSA
     * key algorithm with a SHA-1 hash.
     */
    public static final ASN1ObjectID rsaSHASigOID = new ASN1ObjectID(ASN1Utils.pkcsID, 1, 5);
    /**
     * A <code>ASN1ObjectID</code> for the raw RSA key algorithm with a SHA-1 hash,
     * under the OIW algorithm arc.
     */
    public static final ASN1ObjectID rsaSHASigOldOID = new ASN1ObjectID(ASN1Utils.oiwAlgID, 29);

    private static AlgorithmIdentifier defaultAlgID = AlgID.md5;

    /**
     * A <code>RandomBitsSource</code> for randomization of signatures.
     */
    private RandomBitsSource randomBitsSource;

    /**
     * Optional pre-computed hash, set by <code>setHash</code>.
     */
    private byte[] hash = null;

    /**
     * Algorithm identifier for the message digest used for this signature.
     */
    private AlgorithmIdentifier messageDigestAlgID;

    /**
     * An <code>RSAPrivateKey</code> for generating this signature.
     */
    private RSAPrivateKey privateKey;

    /**
     * An <code>RSAPublicKey</code> for verifying this signature.
     */
    private RSAPublicKey publicKey;

    /**
     * Creates an empty signature.
     * Will default to MD5.
     */
    public RSAMDSignature()
    {
        messageDigestAlgID = defaultAlgID;
    }

    /**
     * Creates a signature using the given private key and using MD5
     * as the message digest algorithm.
     * @param key  The private key for this signature.
     */
    public RSAMDSignature(RSAPrivateKey key)
    {
        this(key, defaultAlgID);
    }

    /**
     * Creates a signature using the given RSA private key and message digest algorithm.
     * @param key  The private key.
     * @param id  Identifier for the message digest algorithm.
     */
    public RSAMDSignature(RSAPrivateKey key, AlgorithmIdentifier id)
    {
        privateKey = key;
        setMessageDigestAlgID(id);
    }

    /**
     * Creates a signature using an RSA private key and using MD5
     * as the message digest algorithm.  This constructor will
     * sign the document.
     * @param key  The private key.
     * @param document  The document to be (immediately) signed.
     */
    public RSAMDSignature(RSAPrivateKey key, byte[] document) throws SignatureException
    {
        this(key, defaultAlgID, document);
    }

    /**
     * Creates a signature using an RSA private key and message digest algorithm.
     * This constructor will sign the document.
     * @param key  The private key.
     * @param id  Identifier for the message digest algorithm.
     * @param document  The document to be (immediately) signed.
     */
    public RSAMDSignature(RSAPrivateKey key, AlgorithmIdentifier id, byte[] document)
        throws SignatureException
    {
        this(key, id);
        setDocument(document);
        sign();
    }

    /**
     * Creates a signature using the given public key and MD5
     * as the message digest algorithm.
     * @param key  The public key for this signature.
     */
    public RSAMDSignature(RSAPublicKey key)
    {
        this(key, defaultAlgID);
    }

    /**
     * Creates a signature using the given public key and message digest algorithm.
     * @param key  The public key.
     * @param id  Algorithm identifier for the message digest.
     */
    public RSAMDSignature(RSAPublicKey key, ASN1ObjectID id)
    {
        this(key, new AlgorithmIdentifier(id));
    }

    /**
     * Creates a signature using the given public key and message digest algorithm.
     * @param publicKey  The public key.
     * @param algID      Algorithm identifier for the message digest.
     */
    public RSAMDSignature(RSAPublicKey publicKey, AlgorithmIdentifier algID)
    {
        this.publicKey = publicKey;
        setMessageDigestAlgID(algID);
    }

    /**
     * Creates a signature using the given public/private keypair, and using MD5
     * as the message digest algorithm.
     * @param publicKey  The public key for this signature.
     * @param privateKey  The private key for this signature.
     */
    public RSAMDSignature(RSAPublicKey publicKey, RSAPrivateKey privateKey)
    {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        setMessageDigestAlgID(defaultAlgID);
    }

    /**
     * Creates a signature using the given public/private keypair and MD5
     * as the message digest algorithm, and signs the given document immediately.
     * @param publicKey  The public key.
     * @param privateKey  The private key.
     * @param document  The document to be (immediately) signed.
     */
    public RSAMDSignature(RSAPublicKey publicKey, RSAPrivateKey privateKey, byte[] document)
        throws SignatureException
    {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        setMessageDigestAlgID(defaultAlgID);
        setDocument(document);
        sign();
    }

    /**
     * Creates a signature from a public key, signature bytes and document,
     * using MD5 as the message digest algorithm.
     * @param key  Public key for this signature
     * @param sigBytes  The actual bytes of this signature.
     * @param document  The document that this is a signature on.
     */
    public RSAMDSignature(RSAPublicKey key, byte[] sigBytes, byte[] document)
    {
        this(key);
        setSigBytes(sigBytes);
        setDocument(document);
    }

    /**
     * Returns the name of this signature algorithm.
     */
    @Override
    public String algName()
    {
        String name;

        if(messageDigestAlgID.equals(AlgID.md2))
        {
            name = "RSA/MD2";
        }
        else if(messageDigestAlgID.equals(AlgID.md5))
        {
            name = "RSA/MD5";
        }
        else if(messageDigestAlgID.equals(AlgID.sha_1))
        {
            name = "RSA/SHA";
        }
        else
            throw new IllegalStateException("No appropriate algorithm identifier.");
        return name;
    }

    /**
     * Returns an <code>ASN1ObjectID</code> to identify the algorithm specified by
     * this <code>Signature</code> class.
     */
    public ASN1ObjectID algorithmOID()
    {
        return getAlgID().getOID();
    }

    /**
     * Returns an AlgorithmIdentifier in the form of an
     * md5WithRSAEncryption AlgorithmIdentifier, md2WithRSAEncryption AlgorithmIdentifier
     * or sha_1WithRSAEncryption AlgorithmIdentifier, depending on the message digest
     * algorithm used.
     */
    @Override
    public AlgorithmIdentifier getAlgID()
    {
        AlgorithmIdentifier algID;

        if(messageDigestAlgID.equals(AlgID.md2))
        {
            algID = AlgID.md2WithRSAEncryption;
        }
        else if(messageDigestAlgID.equals(AlgID.md5))
        {
            algID = AlgID.md5WithRSAEncryption;
        }
        else if(messageDigestAlgID.equals(AlgID.sha_1))
        {
            algID = AlgID.sha_1WithRSAEncryption;
        }
        else
            throw new IllegalStateException("No appropriate algorithm identifier.");
        return algID;
    }

    /**
     * Returns the RSA algorithm identifier.
     */
    @Override
    public AlgorithmIdentifier getDigestEncryptionAlgID()
    {
        return AlgID.rsaEncryption;
    }

    /**
     * Gets the digest algorithm used in this signature.
     */
    public AlgorithmIdentifier getMessageDigestAlgID()
    {
        return messageDigestAlgID;
    }

    /**
     * Sets the message digest algorithm to use in this signature from an
     * RSA signature algorithm identifier.
     * @param algID  An AlgorithmIdentifier for an RSA signature algorithm.
     * @exception AlgorithmIdentifierException  If the identifier is not a supported RSA signature algorithm.
     */
    @Override
    public void setAlgID(AlgorithmIdentifier algID)
        throws AlgorithmIdentifierException
    {
        if(algID.equals(AlgID.md2WithRSAEncryption))
        {
            messageDigestAlgID = AlgID.md2;
        }
        else if(algID.equals(AlgID.md5WithRSAEncryption))
        {
            messageDigestAlgID = AlgID.md5;
        }
        else if(algID.equals(AlgID.sha_1WithRSAEncryption))
        {
            messageDigestAlgID = AlgID.sha_1;
        }
        else
            throw new AlgorithmIdentifierException("Invalid AlgorithmIdentifier for RSAMDSignature");
    }

    /**
     * Sets the digest for this signature.  This method also invalidates the
     * document.  This method should only be used when the document is not
     * available, but the hash of the document
     * is available.
     */
    @Override
    public void setHash(byte[] hash)
    {
        this.hash = hash;
        document = null;
    }

    /**
     * Sets the message digest algorithm to use in this signature.
     * @param msgDigestAlgID  An AlgorithmIdentifier for a message digest algorithm.
     */
    public void setMessageDigestAlgID(AlgorithmIdentifier msgDigestAlgID)
    {
        this.messageDigestAlgID = msgDigestAlgID;
    }

    /**
     * Sets the private key for this signature.
     */
    @Override
    public void setPrivateKey(PrivateKey key)
        throws InvalidKeyException
    {
        if(!(key instanceof RSAPrivateKey)) throw new InvalidKeyException();
        privateKey = (RSAPrivateKey)key;
    }

    /**
     * Sets the public key for this signature.
     */
    @Override
    public void setPublicKey(PublicKey key)
        throws InvalidKeyException
    {
        if(!(key instanceof RSAPublicKey)) throw new InvalidKeyException();
        publicKey = (RSAPublicKey)key;
    }

    /**
     * Sets the source of random bits to be used in the generation of
     * signatures.
     * @param rbs  A random bits source for use in signature generation.
     */
    @Override
    public void setRandomBitsSource(RandomBitsSource rbs)
    {
        this.randomBitsSource = rbs;
    }

    /**
     * Generates this signature.  The value returned here
     * is also set to be the signature bytes for this signature.
     * @return  The signature.
     * @exception SignatureException  This <code>Signature</code>
     * object is improperly set.
     */
    @Override
    public byte[] sign() throws SignatureException
    {
        try
        {
            MessageDigest md;
            DigestInfo info;
            byte[] bytes;
            Cipher cipher;

            if(hash != null)
            {
                bytes = hash;
            }
            else
            {
                md = MessageDigest.getInstance(messageDigestAlgID);
                md.computeDigest(getDocument());
                info = new DigestInfo(md.getAlgID(), md.digestBits);
                bytes = Utils.toBytes(info);
            }
            cipher = Cipher.getInstance(AlgID.rsaEncryption, privateKey);
            cipher.setRandomBitsSource(randomBitsSource);
            setSigBytes(cipher.encrypt(bytes));
            cipher.erase();  // delete state
        }
        catch(AlgorithmIdentifierException e)
        {
            throw new SignatureException(e.toString());
        }
        catch(CipherException e)
        {
            throw new SignatureException(e.toString());
        }
        catch(InvalidKeyException e)
        {
            throw new SignatureException(e.toString());
        }
        return getSigBytes();
    }

    /**
     * Verifies this signature.  Returns true if the hash computed
     * is equal to the decrypted signature value, otherwise false.
     * @exception AuthenticationException  If any of various exceptional conditions arise,
     * not including a value of false returned by verify.
     */
    @Override
    public boolean verify() throws AuthenticationException
    {
        try
        {
            byte [] decryptedBytes;
            byte [] computedDigest;
            boolean result;

            Cipher cipher = Cipher.getInstance(AlgID.rsaEncryption, publicKey);
            if(hash != null)
            {
                computedDigest = hash;
                decryptedBytes = cipher.decrypt(getSigBytes());
            }
            else
            {
                MessageDigest messageDigest;

                messageDigest = MessageDigest.getInstance(messageDigestAlgID);
                messageDigest.update(getDocument());
                messageDigest.computeCurrent();
                computedDigest = messageDigest.digestBits;
                decryptedBytes = cipher.decrypt(getSigBytes());
                UnsyncByteArrayInputStream byteArrayInputStream = new UnsyncByteArrayInputStream(decryptedBytes);
                DigestInfo decrypted = new DigestInfo(byteArrayInputStream);
                if(!decrypted.getDigestAlgID().equals(messageDigestAlgID))
                    throw new AuthenticationException("Signature has unexpected MD type");
                decryptedBytes = decrypted.getDigest();
            }
            cipher.erase();  // delete state
            result = Utils.areEqual(computedDigest, decryptedBytes);
            if(!result && hash != null)
            {
                // The hash may be a DigestInfo encoding; compare the contained digests
                try
                {
                    DigestInfo computed = new DigestInfo(new UnsyncByteArrayInputStream(hash));
                    DigestInfo decrypted = new DigestInfo(new UnsyncByteArrayInputStream(decryptedBytes));
                    result = computed.getDigestAlgID().equals(decrypted.getDigestAlgID());
                    if(result)
                        result = Utils.areEqual(computed.getDigest(), decrypted.getDigest());
                }
                catch(IOException ignored)
                {
                    result = false;
                }
            }
            return result;
        }
        catch(AlgorithmIdentifierException e)
        {
            throw new AuthenticationException(e.toString());
        }
        catch(ClassCastException e)
        {
            throw new AuthenticationException(e.toString());
        }
        catch(CipherException e)
        {
            throw new AuthenticationException(e.toString());
        }
        catch(InvalidKeyException e)
        {
            throw new AuthenticationException(e.toString());
        }
        catch(IOException e)
        {
            throw new AuthenticationException(e.toString());
        }
    }
}
