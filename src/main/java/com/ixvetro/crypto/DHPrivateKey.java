/*
 * Holds a Diffie-Hellman private value x together with its DHParams and reads and writes it as a
 * PKCS#8 PrivateKeyInfo. Encoding goes through toASN1Sequence, which builds the sequence once with
 * CryptoUtils.privateKeyInfo and caches it in pki. Every change to x or params (initialize,
 * setParams, erase) clears that cache so the next output rebuilds it. Decoding runs the other way:
 * input checks the version, then passes the algorithm identifier and the decoded octet string
 * contents to initialize, which sets params and x.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
** a PKCS #8 DH private key
** <pre><code>
**	    Version ::= INTEGER
**
**		PrivateKeyAlgorithmIdentifier ::= AlgorithmIdentifier
**
**		PrivateKey ::= OCTET STRING
**
**		PrivateKeyInfo ::= SEQUENCE {
**		  version Version,
**		  privateKeyAlgorithm PrivateKeyAlgorithmIdentifier,
**		  privateKey PrivateKey
**		}
**
**      AlgorithmIdentifier ::= SEQUENCE {
**          algorithm        OBJECT IDENTIFIER,
**          parameters       ANY DEFINED BY algorithm OPTIONAL}
**
**		DHPrivateKey ::= INTEGER -- private value x, held in the OCTET STRING
**		Version ::= 0   -- PKCS#8 Version=0  
**	</code></pre>
*/

public class DHPrivateKey extends DHKey implements PrivateKey {
	/**
	 * Shared DH object identifier; getAlgID emits it and initialize rejects any other.
	 */
	private static final ASN1ObjectID algOID = AlgID.dh.getOID();
	/**
	 * Cached PrivateKeyInfo encoding; null means it must be rebuilt before length or output.
	 */
	private ASN1Sequence pki;
	private BigInteger x;

	public DHPrivateKey() {}

	/**
	 * Reads the key from the file's bytes through the stream constructor.
	 */
	public DHPrivateKey(File f) throws IOException {
		this(new FileInputStream(f));
	}

	public DHPrivateKey(InputStream i) throws IOException {
		super(i);
	}

	public DHPrivateKey(BigInteger x, DHParams params) {
		super(params);
		this.x = x;
	}

	/**
	 * Builds the encoding only on first use, so repeated length and output calls share one
	 * sequence until a setter clears pki.
	 */
	private ASN1Sequence toASN1Sequence() {
		if (pki == null) {
			pki = CryptoUtils.privateKeyInfo(this);
		}
		return pki;
	}

	/**
	 * Deep copy: pki and params are serialized and parsed again, and x is rebuilt from its
	 * two's-complement bytes, so the clone shares no mutable ASN.1 objects. Serialization failures
	 * surface as StreamableOutputException.
	 */
	public Object clone() {
		DHPrivateKey c = new DHPrivateKey();

		try {
			if (pki != null) {
				c.pki = new ASN1Sequence(Utils.toStream(pki));
			}
		} catch (IOException e) {
			throw new StreamableOutputException("Error writing key contents to stream");
		}
		try {
			if (params != null) {
				c.params = new DHParams(Utils.toStream(params));
			}
		} catch (IOException e) {
			throw new StreamableOutputException("Error writing key DH parameters to stream");
		}
		if (x != null) {
			c.x = new BigInteger(x.toByteArray());
		}
		return c;
	}

	/**
	 * Drops the references to params, x and the cached encoding.
	 */
	public void erase() {
		params = null;
		x = null;
		pki = null;
	}

	public AlgorithmIdentifier getAlgID() {
		return new AlgorithmIdentifier(algOID, params);
	}

	/**
	 * Wraps x in a new ASN.1 INTEGER on each call; this is the value held inside the PKCS#8 octet
	 * string.
	 */
	public ASN1Object getContents() {
		return new ASN1Integer(x);
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public BigInteger getX() {
		return x;
	}

	/**
	 * The OID is checked first, so a wrong algorithm leaves the key untouched. Parameters that are
	 * already DHParams are used as they are. Any other parameter object must be an ASN1Sequence
	 * and is re-parsed into DHParams. Absent parameters keep the current params. Contents must be
	 * an ASN1Integer.
	 */
	public void initialize(AlgorithmIdentifier algid, ASN1Object contents) throws AlgorithmIdentifierException, InvalidInputException {
		if (!algOID.equals(algid.getOID())) {
			throw new AlgorithmIdentifierException("Wrong algorithm identifier for Diffier-Hellman key");
		}
		try {
			ASN1Object o = algid.getParameters();
			if (o != null) {
				if (o instanceof DHParams) {
					params = (DHParams)o;
				} else {
					params = new DHParams(Utils.toStream((ASN1Sequence)o));
				}
			}
		} catch (IOException e) {
			throw new AlgorithmIdentifierException("Invalid DH parameters.");
		} catch (ClassCastException e) {
			throw new AlgorithmIdentifierException("Invalid DH parameters.");
		}
		try {
			x = ((ASN1Integer)contents).getValue();
		} catch (ClassCastException e) {
			throw new InvalidInputException("Contents invalid.");
		}
		// Invalidates the cached encoding so it reflects the new params and x.
		pki = null;
	}

	/**
	 * Element 0 must be the integer 0, element 1 the algorithm identifier sequence, and element 2
	 * an octet string whose bytes are decoded as the inner ASN.1 object. Wrong element types and
	 * identifier errors are reported as InvalidInputException.
	 */
	public void input(InputStream i) throws IOException {
		try {
			ASN1Sequence s = new ASN1Sequence(i);
			ASN1Integer version = (ASN1Integer)s.elementAt(0);
			if (!version.equals(0)) {
				throw new VersionException(version.getValue(), 0);
			}
			initialize(new AlgorithmIdentifier((ASN1Sequence)s.elementAt(1)),
				ASN1Utils.inputASN1Object(((ASN1OctetString)s.elementAt(2)).getValue()));
		} catch (AlgorithmIdentifierException e) {
			throw new InvalidInputException(e.toString());
		} catch (ClassCastException e) {
			throw new InvalidInputException(e.toString());
		}
	}

	/**
	 * Size of the encoded PrivateKeyInfo, building the cache first if needed.
	 */
	public int length() {
		return toASN1Sequence().length();
	}

	public void output(OutputStream o) throws IOException {
		toASN1Sequence().output(o);
	}

	/**
	 * Requires P, Q and G all present and clears pki; a null params argument fails with
	 * NullPointerException on the first check.
	 */
	public void setParams(DHParams params) {
		if (params.getP() == null || params.getQ() == null || params.getG() == null) {
			throw new IllegalArgumentException("Missing P or Q or G in the params");
		}
		this.params = params;
		pki = null;
	}


	/**
	 * Prints the parameters but masks x.
	 */
	public String toString() {
		return (
			new StringBuffer().append("params = {").append(params)
				.append("}, x = ").append("<private>").append("}").toString()
			);
	}
}
