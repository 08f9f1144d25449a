/*
 * Holds a Diffie-Hellman public value y with its DHParams and reads and writes it as an X.509
 * SubjectPublicKeyInfo. The two-element sequence pairs the algorithm identifier with a bit string
 * whose bytes hold the encoded INTEGER y. toASN1Sequence caches that sequence in spki. Both
 * initialize and setParams reset spki so the next output or length reflects the new state.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
** an X.509 DH public key
** <pre><code>
**    PublicKeyAlgorithmIdentifier ::= AlgorithmIdentifier
**
**    PublicKey ::= BIT STRING
**
**    SubjectPublicKeyInfo ::= SEQUENCE {
**     algorithm               PublicKeyAlgorithmIdentifier,
**     publicKey               PublicKey
**    }
**
**      AlgorithmIdentifier ::= SEQUENCE {
**          algorithm        OBJECT IDENTIFIER,
**          parameters       ANY DEFINED BY algorithm OPTIONAL}
**
**		DHPublicKey ::= INTEGER -- public value y, held in the BIT STRING
**  </code></pre>
*/

public class DHPublicKey extends DHKey implements PublicKey {
	/**
	 * The only OID initialize accepts; also emitted by getAlgID.
	 */
	private static final ASN1ObjectID algOID = AlgID.dh.getOID();
	/**
	 * Cached SubjectPublicKeyInfo; rebuilt on demand when null.
	 */
	private ASN1Sequence spki;
	private BigInteger y;

	public DHPublicKey() {}

	public DHPublicKey(InputStream i) throws IOException {
		super(i);
	}

	public DHPublicKey(BigInteger y, DHParams params) {
		super(params);
		this.y = y;
	}

	/**
	 * Lazily builds the encoding through CryptoUtils.subjectPublicKeyInfo and reuses it
	 * afterwards.
	 */
	private ASN1Sequence toASN1Sequence() {
		if (spki == null) {
			spki = CryptoUtils.subjectPublicKeyInfo(this);
		}
		return spki;
	}

	/**
	 * Copies the cached encoding and params by serializing and parsing them again, and copies y
	 * through its byte form. The clone is therefore independent of this key's objects.
	 */
	public Object clone() {
		DHPublicKey c = new DHPublicKey();

		try {
			if (spki != null) {
				c.spki = new ASN1Sequence(Utils.toStream(spki));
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
		if (y != null) {
			c.y = new BigInteger(y.toByteArray());
		}
		return c;
	}

	/**
	 * Clears params and y only.
	 */
	public void erase() {
		params = null;
		y = null;
	}

	public AlgorithmIdentifier getAlgID() {
		return new AlgorithmIdentifier(algOID, params);
	}

	public ASN1Object getContents() {
		return new ASN1Integer(y);
	}

	public String getFormat() {
		return "X.509";
	}

	public BigInteger getY() {
		return y;
	}

	/**
	 * Same rules as the private key: the OID must match, params are taken as DHParams or re-parsed
	 * from an ASN1Sequence, null parameters keep the current ones, and contents must be an
	 * ASN1Integer.
	 */
	public void initialize(AlgorithmIdentifier algid, ASN1Object contents) throws AlgorithmIdentifierException, InvalidInputException {
		if (!algOID.equals(algid.getOID())) {
			throw new AlgorithmIdentifierException("Wrong algorithm identifier for Diffier-Hellman key.");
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
			y = ((ASN1Integer)contents).getValue();
		} catch (ClassCastException e) {
			throw new InvalidInputException("Contents invalid.");
		}
		// Forces the encoding to be rebuilt from the new y and params.
		spki = null;
	}

	/**
	 * Unlike PKCS#8 there is no version: element 0 is the algorithm identifier and element 1 a bit
	 * string whose value bytes are decoded as the INTEGER y.
	 */
	public void input(InputStream i) throws IOException {
		ASN1Sequence s = new ASN1Sequence(i);
		try {
			initialize(new AlgorithmIdentifier((ASN1Sequence)s.elementAt(0)),
				ASN1Utils.inputASN1Object(((ASN1BitString)s.elementAt(1)).getValue()));
		} catch (AlgorithmIdentifierException e) {
			throw new InvalidInputException(e.toString());
		} catch (ClassCastException e) {
			throw new InvalidInputException(e.toString());
		}
	}

	/**
	 * Encoded length of the SubjectPublicKeyInfo, built if not yet cached.
	 */
	public int length() {
		return toASN1Sequence().length();
	}
	
	public void output(OutputStream o) throws IOException {
		toASN1Sequence().output(o);
	}

	/**
	 * Rejects params lacking P, Q or G and drops the cached encoding.
	 */
	public void setParams(DHParams params) {
		if (params.getP() == null || params.getQ() == null || params.getG() == null) {
			throw new IllegalArgumentException("Missing P or Q or G in the params");
		}
		this.params = params;
		spki = null;
	}

	/**
	 * y is public, so it is printed in full.
	 */
	public String toString() {
		return (
			new StringBuffer().append("{params = ").append(params)
				.append(", y = ").append(y).append("}").toString()
			);
	}
}
