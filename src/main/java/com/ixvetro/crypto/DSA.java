package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;

/**
** DSA signatures with SHA-1.<br>
** This implementation supports both raw digest signing (see <code>setHash</code>)
** and plain signing (which computes the SHA-1 digest of the document and then
** signs the result).
** <pre><code>
**            DSA signs the SHA-1 message digest using a
**            pair of DSA keys. The signature consists of an
**            integer pair, (r, s)
**
**            DSA-Signature-Value ::= SEQUENCE {
**                    r       INTEGER,
**                    s       INTEGER }
** </code></pre>
**/
public final class DSA extends Signature {
	public static final ASN1ObjectID dsaKeyOID		= AlgID.dsa.getOID();
	public static final ASN1ObjectID dsaKeyOldOID	= AlgID.dsaOld.getOID();
	public static final ASN1ObjectID dsaSigOID		= AlgID.dsaWithSHA1.getOID();		// default
	public static final ASN1ObjectID dsaSigOldOID	= AlgID.dsaWithSHA.getOID();
	public static final ASN1ObjectID dsaSigOldOID2	= AlgID.dsaWithSHA1Old.getOID();

	private ASN1ObjectID sigAlgOID = dsaSigOID;
	private DSAPublicKey publicKey;
	private DSAPrivateKey privateKey;
	private MessageDigest sha1Digest;
	private byte[] hash;
	private RandomBitsSource randomSource;

/**
** Constructs an uninitialized DSA algorithm.
*/
	public DSA() {}

/**
** Signs the specified document with the specified private key.
**
** @param key the private key
** @param source the random bits source
** @param buf the document
** @exception SignatureException error while performing the signature process
*/
	public DSA(DSAPrivateKey key, RandomBitsSource source, byte[] buf) throws SignatureException {
		this(null, key, source, buf);
	}

/**
** Signs the specified document with the specified private key.
**
** @param key the private key
** @param buf the document
** @exception SignatureException error while performing the signature process
*/
	public DSA(DSAPrivateKey key, byte[] buf) throws SignatureException {
		this(key, RandomBitsSource.getDefault(), buf);
	}

/**
** Initializes for signature verification.
**
** @param key the public key
**
** @see #setDocument
** @see #setSigBytes
*/
	public DSA(DSAPublicKey key) {
		this();
		publicKey = key;
	}

/**
** Initializes for signing and verifying.
**
** @param pub the public key
** @param pvt the private key
*/
	public DSA(DSAPublicKey pub, DSAPrivateKey pvt) {
		this(pub, pvt, RandomBitsSource.getDefault());
	}

/*
** Initializes for signing and verifying (or signing only).
**
** @param pub the public key
** @param pvt the private key
** @param r the random bits source
*/
	public DSA(DSAPublicKey pub, DSAPrivateKey pvt, RandomBitsSource r) {
		this();
		publicKey = pub;
		privateKey = pvt;
		randomSource = r;
	}

/**
** Signs the specified document with the specified key pair.
**
** @param pub the public key
** @param pvt the private key
** @param r the random bits source
** @param buf the document
** @exception SignatureException error while performing the signature process
*/
	public DSA(DSAPublicKey pub, DSAPrivateKey pvt, RandomBitsSource r, byte[] buf) throws SignatureException {
		this(pub, pvt, r);
		setDocument(buf);
		sign();
	}

/**
** Signs the specified document with the specified key pair.
**
** @param pub the public key
** @param pvt the private key
** @param buf the document
** @exception SignatureException error while performing the signature process
*/
	public DSA(DSAPublicKey pub, DSAPrivateKey pvt, byte[] buf) throws SignatureException {
		this(pub, pvt, RandomBitsSource.getDefault(), buf);
	}

/**
** Verifies the signature on the specified document with the specifed public key.<br>
** Uses defaults: SHA1/DSA
**
** @param pub the public key
** @param sig the signature
** @param buf the document
** @see #setDocument
** @see #setSigBytes
*/
	public DSA(DSAPublicKey pub, byte[] sig, byte[] buf) {
		this(pub);
		setSigBytes(sig);
		setDocument(buf);
	}

/**
** Returns the name of this algorithm.
*/
	public String algName() { return "DSA"; }

/**
** Returns the signature algorithm identifier, default, the one
** associated with DSAWithSHA1.
*/
	public AlgorithmIdentifier getAlgID() {
		return new AlgorithmIdentifier(sigAlgOID, false);
	}

/**
** Returns the algorithm identifier used in the digest signature
** process, which is always the DSA with SHA-1 identifier.
*/
	public AlgorithmIdentifier getDigestEncryptionAlgID() {
		return AlgID.dsaWithSHA1;
	}

/**
** Sets the algorithm identifier for this signature.
*/
	public void setAlgID(AlgorithmIdentifier algid) throws AlgorithmIdentifierException {
		sigAlgOID = algid.getOID();
	}

/**
** Sets the hash value for this signature.
**
** @param buf the hash value
*/
	public void setHash(byte[] buf) {
		hash = buf;
		document = null;
	}

/**
** Sets the private key for signing.
** 
** @param key the private key
** @exception InvalidKeyException the key is not a DSA private key
*/
	public void setPrivateKey(PrivateKey key) throws InvalidKeyException {
		if (!(key instanceof DSAPrivateKey)) {
			throw new InvalidKeyException();
		}
		privateKey = (DSAPrivateKey)key;
	}

/**
** Sets the public key for signature verification.
** 
** @param key the public key
** @exception InvalidKeyException the key is not a DSA public key
*/
	public void setPublicKey(PublicKey key) throws InvalidKeyException {
		if (!(key instanceof DSAPublicKey)) {
			throw new InvalidKeyException();
		}
		publicKey = (DSAPublicKey)key;
	}

/**
** Sets the random bits source to be used during the signature process.<br>
** @param source random bits source
*/
	public void setRandomBitsSource(RandomBitsSource source) {
		randomSource = source;
	}

/*
** x = private key, y = g^x mod p = public key
** h = SHA-1(m) where m = message, unless a hash was set
**
**			choose k with 1<k<q (k is used only once)
**			r = (g^k mod p) mod q
**			s = (k^-1)(h + xr) mod q
**
** (r,s) = signature.
*/
/**
** Performs the signature process.
**
** @return signature bytes
** @exception SignatureException error while performing the signature process
*/
	public byte[] sign() throws SignatureException {
		if (randomSource == null) {
			randomSource = RandomBitsSource.getDefault();
		}
		DSAParams params = privateKey.getParams();

		BigInteger p = params.getP();
		BigInteger q = params.getQ();
		BigInteger g = params.getG();
		BigInteger x = privateKey.getX();

		byte[] localHash;
		if (!(hash == null)) {
			localHash = hash;
		} else {
			if (sha1Digest == null) {
				try {
					sha1Digest = MessageDigest.getInstance(AlgID.sha_1);
				} catch (AlgorithmIdentifierException e) {
					throw new RuntimeException("SHA1 class not found. " + e.toString());
				}
			}
			if (!(getDocument()== null)) {
				sha1Digest.init();
				sha1Digest.update(getDocument());
			}
			sha1Digest.computeCurrent();
			localHash = sha1Digest.digestBits;
		}
		BigInteger hashBI = new BigInteger(1, localHash);		// convert to BigIntger, this is h

		BigInteger one= BigInteger.valueOf(1);
		int qLength = q.bitLength();

		BigInteger K;
		do {
			K = randomSource.randomBigInteger(qLength);			// get a random k from RNG
		} while ((K.compareTo(one) <= 0) || (K.compareTo(q) >= 0));	// make sure 1<k<q (not including limits)

		BigInteger Kinv = K.modInverse(q);						// compute Kinv of K
		BigInteger R = (g.modPow(K, p)).mod(q);					// compute r
		BigInteger S = ((hashBI.add(x.multiply(R))).mod(q)).multiply(Kinv).mod(q);		// compute s

		ASN1Sequence contents = new ASN1Sequence();
		contents.addElement(new ASN1Integer(R));
		contents.addElement(new ASN1Integer(S));

    	setSigBytes(Utils.toBytes(contents));
		return getSigBytes();
	}

/**
** Verifies the signature using the public key that initialized this DSA.
**
** @return whether the signature is valid
** @exception AuthenticationException error while performing the verification process
**
** @see #setDocument
** @see #setSigBytes
*/

/*
**      w = s^(-1) mod q
**      u1 = {[H(M')]w} mod q
**      u2 = (r')w mod q
**      v = {[(g)^(u1)(y)^(u2)] mod p} mod q
**
**	    if v = r', then it is verified
*/

	public boolean verify() throws AuthenticationException {
		try {
			DSAParams params = publicKey.getParams();

			BigInteger p = params.getP();
			BigInteger q = params.getQ();
			BigInteger g = params.getG();
			BigInteger y = publicKey.getY();

			ASN1Sequence contents = new ASN1Sequence(new UnsyncByteArrayInputStream(getSigBytes()));

			if (contents.size() != 2) {
				throw new AuthenticationException("Invalid signature format");
			}

			BigInteger R, S;
			try {
				R = ((ASN1Integer)contents.elementAt(0)).getValue();
				S = ((ASN1Integer)contents.elementAt(1)).getValue();
			} catch (ClassCastException e) {
				throw new AuthenticationException("Invalid signature format");
			}

			// "the verifier MUST check that 0<R<q and 0<S<q"
			if (
				R.signum() <= 0 ||
				R.compareTo(q) >= 0 ||
				S.signum() <= 0 ||
				S.compareTo(q) >= 0
			) 
				throw new AuthenticationException("Invalid signature format");

			byte[] localHash;
			if (!(hash == null)) {
				localHash = hash;
			} else {
				if (sha1Digest == null) {		// reuse objects
					try {
						sha1Digest = MessageDigest.getInstance(AlgID.sha_1);
					} catch (com.ixvetro.crypto.AlgorithmIdentifierException e) {
						throw new RuntimeException("SHA1 class not found. " + e.toString());
					}
				}
				if (!(getDocument()== null)) {
					sha1Digest.init();
					sha1Digest.update(getDocument());
				}
				sha1Digest.computeCurrent();
				localHash = sha1Digest.digestBits;
			}

			BigInteger hashBI = new BigInteger(1, localHash);

			BigInteger Sinv = S.modInverse(q);							// compute w
			BigInteger u1 = ((Sinv.multiply(hashBI)).mod(q));			// compute u1
			BigInteger u2 = ((Sinv.multiply(R)).mod(q));				// compute u2
			BigInteger sigPrime = (((g.modPow(u1, p)).multiply(y.modPow(u2, p))).mod(p)).mod(q);	// compute v

			return sigPrime.equals(R);								// see if it is.
		} catch (IOException e) {
			throw new AuthenticationException(e.toString());
		}
	}
}
