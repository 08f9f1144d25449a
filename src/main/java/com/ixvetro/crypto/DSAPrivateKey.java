/*
 * Represents a DSA private key x with its domain parameters, read and written as a structure of
 * version 0, an algorithm identifier sequence (OID and parameters), and an octet string holding
 * the DER integer x. input parses the outer sequence and hands the identifier and unwrapped
 * contents to initialize. initialize takes the parameters from the identifier or, in an older
 * layout, from the first three integers of the contents. outputASN1 builds the encoding once and
 * caches it; setKeyAlgOID, setParams and erase clear that cache. Java serialization and getEncoded
 * both pass through this encoding.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/** Representation of a private DSA key.  Public key semantics such
  * as getAlgID only make sense after the private key is initialized.
 */

public class DSAPrivateKey implements PrivateKey, ASN1Object, Externalizable
{
	/**
	 * Cached encoding of the whole key, null until outputASN1 builds it; input does not set it, so
	 * a parsed key is re-encoded on its first output.
	 */
	private ASN1Sequence contents;
	private ASN1ObjectID algOID;
	private DSAParams params;
	private BigInteger x;

	public DSAPrivateKey()
	{
		algOID = DSA.dsaKeyOID;
	}

	public DSAPrivateKey(ASN1Sequence i) throws IOException
	{
		algOID = DSA.dsaKeyOID;
		input(i);
	}

	public DSAPrivateKey(File f) throws IOException
	{
		this(new FileInputStream(f));
	}

	public DSAPrivateKey(InputStream i) throws IOException
	{
		algOID = DSA.dsaKeyOID;
		input(i);
	}

	public DSAPrivateKey(BigInteger x, DSAParams params)
	{
		algOID = DSA.dsaKeyOID;
		this.x = x;
		this.params = params;
	}

	public DSAPrivateKey(byte[] keyBits) throws IOException
	{
		this(new UnsyncByteArrayInputStream(keyBits));
	}

	/**
	 * Each non-null field is rebuilt by streaming it out and parsing it back rather than by
	 * sharing the reference; a write failure becomes a StreamableOutputException.
	 */
	public Object clone()
	{
		DSAPrivateKey newkey = new DSAPrivateKey();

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
		if (x != null)
			newkey.x = new BigInteger(x.toByteArray());

		return newkey;
	}


	/**
	 * Clears x, the parameters and the cached encoding; algOID is kept.
	 */
	public void erase()
	{
		params = null;
		x = null;
		contents = null;
	}

	public void finalize()
	{
		erase();
	}

	public AlgorithmIdentifier getAlgID()
	{
		return new AlgorithmIdentifier(algOID, params);
	}

	public String getAlgorithm()
	{
		return "DSA";
	}

	/**
	 * Key size comes from p, so a 1024-bit p gives 1024, and a key without parameters reports 0.
	 */
	public int getBitLength()
	{
		if (params == null || params.getP() == null)
			return 0;
		else
			return params.getP().bitLength();
	}

	public ASN1Object getContents()
	{
		return new ASN1Integer(x);
	}

	public byte[] getEncoded()
	{
		return Utils.toBytes(this);
	}

	public String getFormat()
	{
		return "PKCS#8";
	}

	public ASN1ObjectID getKeyAlgOID()
	{
		return algOID;
	}

	public DSAParams getParams()
	{
		return params;
	}

	public BigInteger getX()
	{
		return x;
	}

	/**
	 * The identifier's parameters may already be a DSAParams object or may be a raw sequence; any
	 * failure to read them leaves params null instead of failing, so the branches below decide.
	 */
	public void initialize(AlgorithmIdentifier algID, ASN1Object contents)
		throws AlgorithmIdentifierException, InvalidInputException
	{
		algOID = algID.getOID();
		try {
			ASN1Object o = algID.getParameters();
			
			if (o instanceof DSAParams)
				params = (DSAParams) o;
			else
				params = new DSAParams((ASN1Sequence)
						       algID.getParameters());
		} catch (IOException e) {
			params = null;
		} catch (ClassCastException e) {
			params = null;
		}
		// The older layout carries p, q, g and x in the contents itself. It is used for the dsaOld
		// OID, or for dsaWithSHA1 when the contents sequence has exactly five elements, and only
		// when the identifier gave no usable parameters.
		if ((algOID.equals(AlgID.dsaOld.getOID())
		     || (algOID.equals(AlgID.dsaWithSHA1.getOID())
			 && ((ASN1Sequence) contents).size() == 5))
		    && params == null) {
			ASN1Sequence cdsa = (ASN1Sequence) contents;
			try {
				params = new DSAParams(
					((ASN1Integer) cdsa.elementAt(0))
					 .getValue(),
					((ASN1Integer) cdsa.elementAt(1))
					 .getValue(),
					((ASN1Integer) cdsa.elementAt(2))
					 .getValue());
				// In this layout x is the fourth element; the fifth is not read.
				x = ((ASN1Integer) cdsa.elementAt(3)).getValue();
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new AlgorithmIdentifierException(
						"CDSA contents invalid.");
			} catch (ClassCastException e) {
				throw new AlgorithmIdentifierException(
						"CDSA contents invalid.");
			}
		} else {
			// Otherwise the contents must be a single integer x, and the parameters are mandatory.
			if (params == null)
				throw new AlgorithmIdentifierException(
					"DSA parameters missing.");
			try {
				x = ((ASN1Integer) contents).getValue();
			} catch (ClassCastException e) {
				throw new InvalidInputException(
					"Contents invalid.");
			}
		}
	}

	public void input(ASN1Sequence i)
		throws IOException
	{
		input(Utils.toStream(i));
	}

	public void input(InputStream i)
		throws IOException
	{
		ASN1ConstructedInputStream cin;

		cin = new ASN1SequenceInputStream(i);
		ASN1Integer version;
		AlgorithmIdentifier algID;
		ASN1Object contents;

		version = new ASN1Integer(cin);
		// Only version 0 is accepted; any other value raises VersionException carrying the found
		// and expected values.
		if (!version.equals(0)) {
			throw new VersionException(version.getValue(), 0);
		}
		algID = new AlgorithmIdentifier(cin);
		contents = ASN1Utils.inputASN1Object(cin);
		// Contents wrapped in an octet string are unwrapped and their bytes parsed as a DER
		// object; a bare sequence is taken as-is, and anything else is rejected.
		if (contents instanceof ASN1OctetString) {
			contents = ASN1Utils.inputASN1Object(
					new UnsyncByteArrayInputStream(
					((ASN1OctetString) contents).getValue()));
		} else if (! (contents instanceof ASN1Sequence)) {
			throw new IOException("Invalid private key contents");
		}
		// A trailing constructed element, if present, is read and discarded so that terminate can
		// close the outer sequence.
		if (cin.hasMoreData())
			new ASN1GenericConstructed(cin);
		cin.terminate();
		try {
			// AlgorithmIdentifierException is rethrown as IOException to fit this method's
			// signature.
			initialize(algID, contents);
		} catch (AlgorithmIdentifierException e) {
			throw new IOException(e.toString());
		}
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
	 * Builds version 0, a sequence of the OID and params, then x DER-encoded inside an octet
	 * string, which is the layout input expects; the result stays cached until a setter or erase
	 * clears it.
	 */
	public ASN1Sequence outputASN1()
	{
		ASN1Sequence n;

		if (contents != null) {
			n = contents;
		} else {
			n = new ASN1Sequence();
			n.addElement(new ASN1Integer(0L)); // Version 0
			ASN1Sequence algID = new ASN1Sequence();
			algID.addElement(algOID);
			algID.addElement(params);
			n.addElement(algID);
			n.addElement(new ASN1OctetString(Utils.toBytes(
					new ASN1Integer(x))));
			contents = n;
		}
		return n;
	}

	/**
	 * Expects the byte array that writeExternal wrote and parses it as DER input; any other object
	 * type becomes InvalidInputException.
	 */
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

	public void setKeyAlgOID(ASN1ObjectID algOID)
	{
		this.algOID = algOID;
		contents = null;
	}
	public void setParams(DSAParams params)
	{
		this.params = params;
		contents = null;
	}

	/**
	 * x is never printed; only the parameters appear.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer("x = ");
		sb.append("<private>").append(", params = {").append(params).append("}");
		return sb.toString();
	}

	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		out.writeObject(Utils.toBytes(this));
	}
}
