package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 *  Represents an X.509 Extended Key Usage extension: a SEQUENCE of at least one
 *  KeyPurposeId (OBJECT IDENTIFIER) naming what the certified key may be used for.
 */
public class ExtKeyUsageExtension extends X509Extension {

	private static final ASN1ObjectID extKeyUsageOid =
			PKIX.id_ce_extKeyUsage;

	private Vector purposes = new Vector();

	/**
	 * Creates an ExtendedKeyUsage without key purposes.
	 */
	public ExtKeyUsageExtension() {
		super(extKeyUsageOid);
	}

	/**
	 * Creates a non-critical ExtendedKeyUsage with one key purpose.
	 * @param purpose The key purpose OID
	 */
	public ExtKeyUsageExtension(ASN1ObjectID purpose) {
		this(purpose, false);
	}

	/**
	 * Creates an ExtendedKeyUsage with one key purpose.
	 * @param purpose The key purpose OID
	 * @param critical The criticity of the extension
	 */
	public ExtKeyUsageExtension(ASN1ObjectID purpose, boolean critical) {
		super(extKeyUsageOid, critical);
		addKeyPurpose(purpose);
	}

	/**
	 * Constructs an ExtendedKeyUsage from its encoding.
	 * @param in An {@link InputStream}
	 * @throws IOException if the extension cannot be read
	 */
	public ExtKeyUsageExtension(InputStream in) throws IOException {
		super(in);
	}

	/**
	 * Creates a non-critical ExtendedKeyUsage.
	 * @param purposeVector A vector of key purpose OIDs
	 */
	public ExtKeyUsageExtension(Vector purposeVector) {
		this(purposeVector, false);
	}

	/**
	 * Creates an ExtendedKeyUsage.
	 * @param purposeVector A vector of key purpose OIDs
	 * @param critical The criticity of the extension
	 */
	public ExtKeyUsageExtension(Vector purposeVector, boolean critical) {
		super(extKeyUsageOid, critical);
		for (int i = 0; i < purposeVector.size(); i++)
			purposes.addElement(purposeVector.elementAt(i));
		setValue(Utils.toBytes(new ASN1Sequence(purposes)));
	}

	/**
	 * Parses a SEQUENCE of OBJECT IDENTIFIER, and at least one is required. Read failures
	 * become IllegalStateException because the public getters declare no IOException.
	 */
	private void decodeValue() {
		// An extension made without purposes has no value yet.
		if (getValue() != null) {
			try {
				ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(
						new UnsyncByteArrayInputStream(getValue()));
				purposes = new Vector();
				while (seq.hasMoreData())
					purposes.addElement(new ASN1ObjectID(seq));
				seq.terminate();
				if (purposes.size() == 0)
					throw new ASN1FormatException("No KeyPurposeId defined for extension");
			} catch (IOException e) {
				throw new IllegalStateException(e.toString());
			}
		}
		isDecoded = true;
	}

	/**
	 * Adds a key purpose to this extension.
	 * @param purpose The key purpose OID
	 */
	public void addKeyPurpose(ASN1ObjectID purpose) {
		// A parsed value is decoded first, so its purposes are kept.
		if (!isDecoded) decodeValue();
		purposes.addElement(purpose);
		setValue(Utils.toBytes(new ASN1Sequence(purposes)));
		isDecoded = true;
	}

	/**
	 * Returns the key purpose OIDs of this extension.
	 * @return a <code>Vector</code> of ASN1ObjectID
	 */
	public Vector getKeyPurposes() {
		if (!isDecoded) decodeValue();
		return purposes;
	}

	/**
	 * Returns a <code>String</code> representation of this extension.
	 */
	public String toString() {
		if (!isDecoded) decodeValue();
		StringBuffer ret = new StringBuffer("extKeyUsageExtension {oid = "
				+ extKeyUsageOid.toStringCompact() + ", critical = " + getCritical()
				+ ", value = [keyPurposes = {");
		for (int i = 0; i < purposes.size(); i++) {
			if (i > 0)
				ret.append(", ");
			ret.append(((ASN1ObjectID)purposes.elementAt(i)).toStringCompact());
		}
		ret.append("}]}");
		return ret.toString();
	}
}
