package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Representation of a public key.  Public key semantics such as
 * getAlgID only make sense after the public key is initialized.
 */
public class DSAPublicKey implements PublicKey, ASN1Object, Externalizable
{

	/**
	 * Cached encoding. input keeps the parsed sequence here; the setters and erase clear it so
	 * outputASN1 rebuilds it.
	 */
	private ASN1Sequence contents;
	private ASN1ObjectID algOID;
	private DSAParams params;
	private BigInteger y;

	/* Creates an empty public key. */
	public DSAPublicKey()
	{
		algOID = DSA.dsaKeyOID;
	}

	/* Creates a public key using a given ASN.1 encoded sequence.
	 * @throws IOException if the sequence has invalid syntax. */
	public DSAPublicKey(ASN1Sequence i) throws IOException
	{
		algOID = DSA.dsaKeyOID;
		input(i);
	}

	/* Creates a public key using DER encoded bits from a given
	 * input stream source. */
	public DSAPublicKey(InputStream i) throws IOException
	{
		algOID = DSA.dsaKeyOID;
		input(i);
	}

	/* Creates a public key given the raw y value and the 
	 * domain parameters. */
	public DSAPublicKey(BigInteger y, DSAParams params)
	{
		algOID = DSA.dsaKeyOID;
		this.y = y;
		this.params = params;
	}

	/* Creates a public key using DER encoded bits. */
	public DSAPublicKey(byte[] keyBits) throws IOException
	{
		this(new UnsyncByteArrayInputStream(keyBits));
	}

	/**
	 * Deep copy made by re-encoding each part, so the copy shares no ASN.1 objects with this key.
	 * An IOException is rethrown as StreamableOutputException.
	 */
	public Object clone()
	{
		DSAPublicKey newkey = new DSAPublicKey();

		try {
			if (algOID != null)
				newkey.algOID
					= new ASN1ObjectID(Utils.toStream(algOID));
		} catch (IOException e) {
			throw new StreamableOutputException("Error "
			   + "writing algorithm identifier to stream");
		}
		try {
			if (contents != null)
				newkey.contents
					= new ASN1Sequence(Utils.toStream(contents));
		} catch (IOException e) {
			throw new StreamableOutputException("Error "
			   + "writing key contents to stream");
		}
		try {
			if (params != null)
				newkey.params
					= new DSAParams(Utils.toStream(params));
		} catch (IOException e) {
			throw new StreamableOutputException("Error "
			   + "writing key DSA parameters to stream");
		}
		if (y != null)
			newkey.y = new BigInteger(y.toByteArray());

		return newkey;
	}
	public void erase()
	{
		params = null;
		y = null;
		contents = null;
	}

	public void finalize()
	{
		erase();
	}

	/** Return the algorithm identifier */
	public AlgorithmIdentifier getAlgID()
	{
		return new AlgorithmIdentifier(algOID, params);
	}

	/** Return a name for the key's algorithm */
	public String getAlgorithm()
	{
		return "DSA";
	}

	/** Return the bit length of the prime parameter p */
	public int getBitLength()
	{
		if (params == null || params.getP() == null)
			return 0;
		else
			return params.getP().bitLength();
	}


	/** Return the contents of the key. */
	public ASN1Object getContents()
	{
		return new ASN1Integer(y);
	}

	public byte[] getEncoded()
	{
		return Utils.toBytes(this);
	}

	public String getFormat()
	{
		return "X.509";
	}

	/** Return the key algorithm OID. */
	public ASN1ObjectID getKeyAlgOID()
	{
		return algOID;
	}

	/** Return the DSA parameters of this key. */
	public DSAParams getParams()
	{
		return params;
	}

	/** Get the raw y value of this key. */
	public BigInteger getY()
	{
		return y;
	}

	/** Initialize the key with an algid and decoded key bits.
	 * @throws AlgorithmIdentifierException if the DSA parameters
	 * of the algid are invalid or missing.
	 * @throws InvalidInputException if the contents are not an
	 * integer */
	public void initialize(AlgorithmIdentifier algID, ASN1Object contents)
		throws AlgorithmIdentifierException, InvalidInputException
	{
		algOID = algID.getOID();
		try {
			params = new DSAParams((ASN1Sequence)
					       algID.getParameters());
		} catch (IOException e) {
			throw new AlgorithmIdentifierException(
					"Invalid DSA parameters.");
		} catch (ClassCastException e) {
			throw new AlgorithmIdentifierException(
					"Invalid DSA parameters.");
		}
		if (params == null)
			throw new AlgorithmIdentifierException(
					"DSA parameters missing.");
		try {
			y = ((ASN1Integer) contents).getValue();
			return;
		} catch (ClassCastException e) {
			throw new InvalidInputException(
					"Contents invalid.");
		}
	}

	/**
	 * Layout: a sequence holding the algorithm sequence (OID, params) and a bit string whose bytes
	 * are the DER encoding of integer y. The input sequence becomes the cached encoding, so output
	 * re-emits it unchanged.
	 */
	public void input(ASN1Sequence i)
		throws IOException
	{
		contents = i;
		try {
			ASN1Sequence algIDSequence
			    = (ASN1Sequence) i.elementAt(0);
			algOID = (ASN1ObjectID) algIDSequence.elementAt(0);
			params = new DSAParams((ASN1Sequence)
					       algIDSequence.elementAt(1));
			ASN1BitString ykeybits = (ASN1BitString)
						 i.elementAt(1);
			y = ASN1Integer.inputValue(
				new UnsyncByteArrayInputStream(
					ykeybits.getValue()));
		} catch (ClassCastException e) {
			throw new ASN1FormatException(e.toString());
		}
	}
    
	public void input(InputStream i)
		throws IOException
	{
		input(new ASN1Sequence(i));
	}

	public int length()
	{
		return outputASN1().length();
	}

	public void output(OutputStream os) throws IOException
	{
		outputASN1().output(os);
	}

	/**
	 * Mirrors input: y is DER-encoded and then wrapped in a bit string. The result is cached in
	 * contents.
	 */
	public ASN1Sequence outputASN1()
	{
		ASN1Sequence n;

		if (contents != null) {
			n = contents;
		} else {
			n = new ASN1Sequence();
			ASN1Sequence algID = new ASN1Sequence();
			algID.addElement(algOID);
			algID.addElement(params);
			n.addElement(algID);
			n.addElement(new ASN1BitString(Utils.toBytes(
				new ASN1Integer(y))));
			contents = n;
		}
		return n;
	}
	
	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		byte[] keyBits;
		
		try {
			keyBits = (byte[]) in.readObject();
		} catch (ClassCastException e) {
			throw new InvalidInputException(e);
		}
		input(new UnsyncByteArrayInputStream(keyBits));
	}

	/**
	 * Clearing contents forces the next output to be rebuilt with the new OID.
	 */
	public void setKeyAlgOID(ASN1ObjectID algOID)
	{
		this.algOID = algOID;
		contents = null;
	}
	/**
	 * Clearing contents forces the next output to be rebuilt with the new parameters.
	 */
	public void setParams(DSAParams params)
	{
		this.params = params;
		contents = null;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("y = ");
		sb.append(y).append(", params = {").append(params).append("}");
		return sb.toString();
	}

	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		out.writeObject(Utils.toBytes(this));
	}
}
