package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;

/**
   <P>An interface to signature algorithms. Applications which use 
   signatures or which recognize different signature algorithms should 
   use this class, rather than using signature classes directly.</P>

   <P>To use signatures, first obtain a Signature object via 
   getInstance(). Then set a key using setPublicKey() for verification 
   or setPrivateKey() for signing. Use setDocument() to set the thing 
   to be signed or revalidated. Calling sign() to sign or verify() to 
   revalidate will generate or revalidate a signature and then return.
   Use setHash() or setBytes() to provide the hash or signatureBytes 
   which are needed to validate.</P>

   <P>Signatures are named by algID. This ID must be mapped to a class
   by the OIDManager.</P>

   @see com.ixvetro.utils.OIDManager */
public abstract class Signature {
  /** The bytes which were signed. */
  protected byte[] document;

  /** Signature bytes to encode or decode.  They could be just the 
     encrypted hash with no padding or have something like PKCS#1 
     padding. */
  protected byte[] signatureBytes;

  protected Signature() {
  }
  
  /** Create a signature instance given an algorithm ID.  Does not seed
     any random number sources that the underlying algorithm might 
     need. */
  public static Signature getInstance(AlgorithmIdentifier algID) 
    throws AlgorithmIdentifierException {
    // Signature classes are looked up under the "signature" category, keyed by the OID of the
    // signature algorithm.
    Class classInfo = OIDManager.getOIDManager().getMapping(algID.getOID(), "signature");
    if (classInfo == null)
      throw new AlgorithmIdentifierException("No class found for " +
					     algID.getOID());
    Signature signature = null;
    try {
      // The mapped class needs an accessible no-argument constructor. A class that is not a
      // Signature is reported as AlgorithmIdentifierException, not ClassCastException.
      signature = (Signature) classInfo.newInstance();
    } catch (IllegalAccessException e) {
      throw new AlgorithmIdentifierException("Unable to instantiate " +
					     classInfo + ":" + e.toString());
    } catch (InstantiationException e) {
      throw new AlgorithmIdentifierException("Unable to instantiate " +
					     classInfo + ":" + e.toString());
    } catch (ClassCastException e) {
      throw new AlgorithmIdentifierException("Class does not implement Signature.");
    }
    
    // Any AlgorithmIdentifierException thrown by the subclass while taking the ID reaches the
    // caller unchanged.
    signature.setAlgID(algID);
    return signature;
  }

  /** Generate an instance for a private key. */
  public static Signature getInstance(PrivateKey pk)
    throws SignatureException {
    // Here the lookup is keyed by the key's own algorithm OID under "useSignature", so the key
    // type chooses the signature class.
    Class classInfo = OIDManager.getOIDManager().getMapping(pk.getAlgID().getOID(),
                                                                   "useSignature");
    if (classInfo == null) {
      throw new SignatureException("Cannot find a signature algorithm " +
				   "for this key with " + pk.getAlgID().getOID());
    } else {
      try {
	Signature signature = (Signature) classInfo.newInstance();
	// A subclass that rejects the key throws InvalidKeyException, which is rethrown below as
	// SignatureException.
	signature.setPrivateKey(pk);
	return signature;
      } catch (IllegalAccessException e) {
	throw new SignatureException("Unable to instantiate " +
				     classInfo + ":" + e.toString());
      } catch (InstantiationException e) {
	throw new SignatureException("Unable to instantiate " +
				     classInfo + ":" + e.toString());
      } catch (ClassCastException e) {
	throw new SignatureException(e.toString());
      } catch (InvalidKeyException e) {
	throw new SignatureException(e.toString());
      }
    }
  }

  /** Generate an instance for a public key. */
  public static Signature getInstance(PublicKey pk)
    throws AuthenticationException {
    // Same lookup as for private keys, but failures are reported as AuthenticationException
    // because this path is for verification.
    Class classInfo = OIDManager.getOIDManager().getMapping(pk.getAlgID().getOID(),
                                                                   "useSignature");
    if (classInfo == null) {
      throw new AuthenticationException("Can not find a signature algorithm " +
					"for this key with " +
					pk.getAlgID().getOID());
    } else {
      try {
	Signature signature = (Signature) classInfo.newInstance();
	signature.setPublicKey(pk);
	return signature;
      } catch (IllegalAccessException e) {
	throw new AuthenticationException("Unable to instantiate " +
					  classInfo + ":" + e.toString());
      } catch (InstantiationException e) {
	throw new AuthenticationException("Unable to instantiate " +
					  classInfo + ":" + e.toString());
      } catch (ClassCastException e) {
	throw new AuthenticationException(e.toString());
      } catch (InvalidKeyException e) {
	throw new AuthenticationException(e.toString());
      }
    }
  }

  /** The name of the algorithm as taken from the AlgID.  This may be
      different than the name in an AlgorithmIdentifier object. */
  public abstract String algName();

  /** Get the ID of this signature algorithm. */
  public abstract AlgorithmIdentifier getAlgID();

  /** Synonym for getSigBytes(). */
  public byte[] getBytes() { return getSigBytes(); }

  /** The algorithm used to encrypt the hash.  Not supported by this
      class. */
  public AlgorithmIdentifier getDigestEncryptionAlgID() {
    // Always throws here; only subclasses that override this return an ID.
    throw new IllegalStateException("Method not valid for " +
				    this.getClass().getName());
  }

  /** Get the thing to be signed or validated. */
  public byte[] getDocument() {
    // The stored array itself is returned, not a copy.
    return document;
  }

  /** Get the bytes of the signature. */
  public byte[] getSigBytes() {
    // A copy is returned so callers cannot alter the stored signature. Throws NullPointerException
    // if no signature bytes were set.
    return (byte[])signatureBytes.clone();
  }

  /** Set the algorithm ID of this signature algorithm. */
  public abstract void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException;

  /** Synonym for setSigBytes(). */
  public void setBytes(byte[] sigBytes) { setSigBytes(sigBytes); }

  /** Provide the bytes which are going to be signed or revalidated.
      Calling this method will clear the hash bytes set by setHash(). */
  public void setDocument(byte[] bytesToSign) {
    // Clears any earlier hash first, so sign() or verify() cannot use a hash left from a previous
    // document.
    setHash(null);
    document = bytesToSign;
  }

  /** Provide a hash value for later signature generation or
      validation. */
  public abstract void setHash(byte[] hashBytes);

  /** Change the private key for signing. */
  public abstract void setPrivateKey(PrivateKey pk) throws InvalidKeyException;

  /** Change the public key for verification. */
  public abstract void setPublicKey(PublicKey pk) throws InvalidKeyException;

  /** Specify a source of random bits which the signing algorithm may 
      use to create a signature. */
  public void setRandomBitsSource(RandomBitsSource rbSource) {
  }

  /** Provide arbitrary-sized signature bytes which are needed for 
      revalidation. */
  public void setSigBytes(byte[] sigBytes) {
    // The array is kept by reference, so later changes by the caller are seen here.
    signatureBytes = sigBytes;
  }

  /** Generate a signature, i.e., sign bytes set with setDocument(). */
  public abstract byte[] sign() throws SignatureException;

  /** Validate a signature given a hash value and signature bytes. */
  public abstract boolean verify() throws AuthenticationException;
} // class Signature
