package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  Represents an X.509 Issuer Alternative Name extension.
 */
public class IssuerAltNameExtension extends X509Extension {

	private static final ASN1ObjectID issuerAltNameOid =
			PKIX.id_ce_issuerAltName;

	/**
	 * Starts empty so addIssuerAltName can append on an instance made without names.
	 */
	private Vector names = new Vector();

	/**
	 * Creates a IssuerAlternativeName
	 */
	public IssuerAltNameExtension() {
		super(issuerAltNameOid);
	}

	/**
	 * Creates a IssuerAlternativeName with associated
	 * {@link GeneralName}
	 * @param name A {@link GeneralName} object
	 */
	public IssuerAltNameExtension(GeneralName name) {
		this(name, false);
	}

	/**
	 * Creates a IssuerAlternativeName with associated
	 * {@link GeneralName} and defines the extension as critical
	 * or not
	 * @param name A {@link GeneralName} object
	 * @param critical The criticity of the extension
	 */
	public IssuerAltNameExtension(GeneralName name, boolean critical) {
		super(issuerAltNameOid, critical);
		names.addElement(name);
		setValue(encodeValue());
	}

	/**
	 * Constructs an IssuerAlternativeName from its encoding.
	 * @param in An {@link InputStream}
	 * @throws IOException if the IssuerAlternativeName cannot be read
	 */
	public IssuerAltNameExtension(InputStream in) throws IOException {
		super(in);
	}

	/**
	 * Creates a IssuerAlternativeName with one or more
	 * {@link GeneralName} objects in the extension
	 * @param nameVector A vector of {@link GeneralName}
	 * objects
	 */
	public IssuerAltNameExtension(Vector nameVector) {
		this(nameVector, false);
	}


	/**
	 * Creates a IssuerAlternativeName with one or more
	 * {@link GeneralName} objects and defines the extension as
	 * critical or not
	 * @param nameVector A vector of {@link GeneralName}
	 * objects
	 * @param critical Defines whether the extension is critical or
	 * not
	 */
	public IssuerAltNameExtension(Vector nameVector, boolean critical) {
		super(issuerAltNameOid, critical);
		// The caller's Vector is encoded as given. Later changes to it are not encoded, since
		// addIssuerAltName decodes the value first.
		names = nameVector;
		setValue(encodeValue());
	}

	// Create extension contents.
	private byte[] encodeValue() {
		// Setting isDecoded keeps the getters from re-parsing the value just written.
		byte[] ret = Utils.toBytes(new ASN1Sequence(names));
		isDecoded = true;
		return ret;
	}

	/**
	 * Parses a SEQUENCE of GeneralName, and at least one name is required. Read failures become
	 * IllegalStateException because the public getters declare no IOException.
	 */
	private void decodeValue() {
		try {
			ByteArrayInputStream bais =
					new ByteArrayInputStream(getValue());
			ASN1ConstructedInputStream seq =
					new ASN1SequenceInputStream(bais);
			names = new Vector();

			while (seq.hasMoreData()) {
				names.addElement(new GeneralName(seq));
			}
			seq.terminate();
			if (names.size() == 0)
				throw new ASN1FormatException("No GeneralName defined for extension");
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
		isDecoded = true;
	}

	/*
	 *  PUBLIC METHODS.
	 */

	/**
	 * Adds a {@link GeneralName} name to this extension
	 * @param name The {@link GeneralName} name
	 */
	public void addIssuerAltName(GeneralName name) {
		if (!isDecoded && getValue() != null) decodeValue();
		names.addElement(name);
		// Re-encodes after each add so getValue() keeps matching the names list.
		setValue(encodeValue());
	}

	/**
	 * Returns all {@link GeneralName} of the extension as an
	 * <code>Enumeration</code>.
	 * @return an <code>Enumeration</code> of {@link GeneralName}
	 * objects
	 */
	public Enumeration issuerAltName() {
		if (!isDecoded) decodeValue();
		// The enumeration walks the internal Vector itself.
		return names.elements();
	}

	/**
	 * Returns a ASCII <code>String</code>representation of this
	 * extension.
	 * @return A <code>String</code> representation of this
	 * extension.
	 */
	public String toString() {
		if (!isDecoded)
			decodeValue();

		boolean items = false;

		StringBuffer ret = new StringBuffer("issuerAltNameExtension {" + "oid = " +
				issuerAltNameOid.toStringCompact() + ", " +
				"critical = " + getCritical() + ", value = [");

		if (names != null) {
			ret.append("issuerAltNames = {");
			int entries = names.size();
			for (int i=0;i<entries;i++) {
				if (items)
					ret.append(", ");
				items=true;
				ret.append(((GeneralName)names.elementAt(i)).toString());
			}
			ret.append("}");
		}

		ret.append("]}");
		return ret.toString();
	}
}
