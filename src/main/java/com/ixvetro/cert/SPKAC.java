package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class handles the objects for SPKAC
 * (SignedPublicKeyAndChallenge).
 * <P>
 * ASN:
 *      SignedPublicKeyAndChallenge ::= SEQUENCE {
 *              publicKeyAndChallenge,
 *              signatureAlgorithm AlgorithmIdentifier,
 *              signature BIT STRING }
 *
 *      publicKeyAndChallenge ::= SEQUENCE {
 *              spki SubjectPublicKeyInfo,
 *              challenge IA5STRING }
 *
 * <P>For specifications of this class see ASN1Object.
 */
public class SPKAC
	implements ASN1Object
{
	/*
	 *  constructors and destructors
	 */
	/**
	 * Empty constructor.
	 */
	public SPKAC()
	{
	}

	/**
	 * Constructor that uses a default source of randomness.
	 */
	public SPKAC(KeyPair pair)
	{
		this(pair, RandomBitsSource.getDefault());
	}
	
	/**
	 * Constructor that uses the given source of randomness.
	 * Note that this constructor does not create or modify the
	 * keys. It just uses the given KeyPair object.
	 */
	public SPKAC(KeyPair pair, RandomBitsSource s)
	{
		this("", pair, s);
	}

	/**
	 * Constructor that creates from InputStream
	 */
	public SPKAC(InputStream is)
		throws IOException
	{
		this();
		input(is);
	}

	/**
	 * Constructor with the given challenge
	 */
	public SPKAC(String chal)
	{
		challenge = chal;
	}

	/**
	 * Constructor with the given challenge and key pair
	 */
	public SPKAC(String chal, KeyPair pair)
	{
		this(chal, pair, RandomBitsSource.getDefault());
	}

	/**
	 * Constructor with the given challenge, key pair and source
	 * of randomness
	 */
	public SPKAC(String chal, KeyPair pair, RandomBitsSource r)
	{
		// Both halves are kept: the public key goes into the signed data and the private key signs
		// it.
		publicKey = pair.getPublic();
		privateKey = pair.getPrivate();
		challenge = chal;
		randomSource = r;
	}

	/**
	 * Constructor with given challenge
	 */
	public SPKAC(String chal, InputStream is)
		throws IOException
	{
		this(chal);
		input(is);
	}

	/**
	 * Constructor with given challenge (from a base64 encoded string)
	 */
	public SPKAC(String chal, String b64)
		throws IOException
	{
		this(chal);
		input(b64);
	}

	/*
	 *  internal methods
	 */
	/**
	 * Creates the signed ASN1Sequence to represent this object.
	 */
	private ASN1Sequence signSequence()
	{
		ASN1Sequence s = null;
		// The signed sequence is made once and reused, so length() and output() agree even if a
		// second signing with fresh randomness would give different bytes.
		if(signedSequence!=null)
			s = signedSequence;
		else
		{
			s = new ASN1Sequence();
			s.addElement(CryptoUtils.subjectPublicKeyInfo
				(publicKey));
			// 22 is the IA5String tag
			s.addElement(new ASN1String(challenge, 22));

			try {
				signedSequence = CryptoUtils.signASN1(s,
					privateKey, randomSource);
			}
			catch (SignatureException e)
	                {
	                        // signSequence declares no checked exceptions, so a signing failure
	                        // reaches length() and output() as this unchecked exception.
	                        throw new StreamableOutputException(e.toString());
	                }
			s = signedSequence;
		}
		return s;
	}

	/**
	 * Parse a sequence as parameter. 
	 */
	void parseSequence(ASN1Sequence s)
		throws IOException
	{
		// Keeping the received sequence lets output() re-emit it as read, without any private key.
		signedSequence = s; // save for later

		// read the key before checking the challenge
		//
		String c;
		// A wrong element type shows up as ClassCastException and is reported as a format error.
		try {
			ASN1Sequence sub = (ASN1Sequence)s.elementAt(0);
			publicKey = CryptoUtils.inputSPKI((ASN1Sequence) 
				sub.elementAt(0));
			c = ((ASN1String)sub.elementAt(1)).getValue();
		}
		catch(ClassCastException e)
		{
			throw new ASN1FormatException(e.toString());
		}

		// With no expected challenge, the one in the data is adopted; otherwise the two must match
		// exactly.
		if(challenge==null)
			challenge = c;
		else if(!challenge.equals(c))
			throw new IOException("Challenge does not equal "+
				"the expected value");

		// The signature is checked with the key carried in the same structure, and only after the
		// challenge test.
		if(!CryptoUtils.verifySignedASN1(s, publicKey))
			throw new IOException("Invalid signature");
	}

	/*
	 *  accessors
	 */
	/**
	 * Returns the challenge.
	 */
	public String getChallenge()
	{
		return challenge;
	}

	/**
	 * Returns the public key.
	 */
	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	/*
	 *  ASN1Object interfaces
	 */
	/**
	 * Input via an InputStream
	 */
	public void input(InputStream is)
		throws IOException
	{
		ASN1Sequence s = new ASN1Sequence(is);
		parseSequence(s);	// parse base
	}

	/**
	 * Decodes the base64 text to DER and parses it like input(InputStream), including the
	 * challenge check.
	 */
	public void input(String base64) 
		throws IOException
	{
		InputStream is = new UnsyncByteArrayInputStream(
			Utils.fromBase64(base64));
		input(is);
	}

	/**
	 * Get the size of the resultant object
	 */
	public int length()
	{
		return signSequence().length();
	}

	/**
	 * Output via an OutputStream
	 */
	public void output(OutputStream os)
		throws IOException
	{
		signSequence().output(os);
	}

	/*
	 *  other methods/functions
	 */
	/**
	 * Returns a base64 encoded form of this object. Since
	 * the internal encoding is ASN1, it can be included
	 * within other data types such as PKCS10.
	 */
	public String toBase64()
		throws IOException
	{
		// length() signs first, so the buffer has exactly the size that output() then writes from
		// the cached sequence.
		FixedByteArrayOutputStream bos = 
			new FixedByteArrayOutputStream(length());
		output(bos);
		return Utils.toBase64(bos.getBytes());
	}

	/*
	 *  data
	 */
	private String challenge;	// the challenge
	private PublicKey publicKey;
	private PrivateKey privateKey;
	private transient RandomBitsSource randomSource;
	private ASN1Sequence signedSequence;	// the signed copy
}
