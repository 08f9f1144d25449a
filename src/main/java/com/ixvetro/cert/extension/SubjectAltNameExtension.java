package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.GeneralNames;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  Represents an X.509 Subject Alternative Name extension. Its value is a
 *  GeneralNames, a SEQUENCE of at least one {@link GeneralName}.
 */
public class SubjectAltNameExtension extends X509Extension {

	private static final ASN1ObjectID subjectAltNameOid =
			PKIX.id_ce_subjectAltName;

	private GeneralNames names = new GeneralNames();

	/**
	 * Creates a SubjectAlternativeName without names.
	 */
	public SubjectAltNameExtension() {
		super(subjectAltNameOid);
	}

	/**
	 * Creates a non-critical SubjectAlternativeName with one {@link GeneralName}.
	 * @param name A {@link GeneralName} object
	 */
	public SubjectAltNameExtension(GeneralName name) {
		this(name, false);
	}

	/**
	 * Creates a SubjectAlternativeName with one {@link GeneralName}.
	 * @param name A {@link GeneralName} object
	 * @param critical The criticity of the extension
	 */
	public SubjectAltNameExtension(GeneralName name, boolean critical) {
		super(subjectAltNameOid, critical);
		addSubjectAltName(name);
	}

	/**
	 * Constructs a SubjectAlternativeName from its encoding.
	 * @param in An {@link InputStream}
	 * @throws IOException if the extension cannot be read
	 */
	public SubjectAltNameExtension(InputStream in) throws IOException {
		super(in);
	}

	/**
	 * Creates a non-critical SubjectAlternativeName.
	 * @param nameVector A vector of {@link GeneralName} objects
	 */
	public SubjectAltNameExtension(Vector nameVector) {
		this(nameVector, false);
	}

	/**
	 * Creates a SubjectAlternativeName.
	 * @param nameVector A vector of {@link GeneralName} objects
	 * @param critical The criticity of the extension
	 */
	public SubjectAltNameExtension(Vector nameVector, boolean critical) {
		super(subjectAltNameOid, critical);
		names.addGeneralNames(nameVector);
		setValue(Utils.toBytes(names));
	}

	/**
	 * Parses the value; an empty GeneralNames is refused. Read failures become
	 * IllegalStateException because the public getters declare no IOException.
	 */
	private void decodeValue() {
		// An extension made without names has no value yet.
		if (getValue() != null) {
			try {
				names = new GeneralNames(new UnsyncByteArrayInputStream(getValue()));
			} catch (IOException e) {
				throw new IllegalStateException(e.toString());
			}
		}
		isDecoded = true;
	}

	/**
	 * Adds a {@link GeneralName} to this extension.
	 * @param name The {@link GeneralName}
	 */
	public void addSubjectAltName(GeneralName name) {
		// A parsed value is decoded first, so its names are kept.
		if (!isDecoded) decodeValue();
		names.addGeneralName(name);
		setValue(Utils.toBytes(names));
		isDecoded = true;
	}

	/**
	 * Returns the {@link GeneralName} objects of the extension.
	 * @return an <code>Enumeration</code> of {@link GeneralName} objects
	 */
	public Enumeration subjectAltName() {
		if (!isDecoded) decodeValue();
		return names.generalNames();
	}

	/**
	 * Returns a <code>String</code> representation of this extension.
	 */
	public String toString() {
		if (!isDecoded) decodeValue();
		StringBuffer ret = new StringBuffer("subjectAltNameExtension {oid = "
				+ subjectAltNameOid.toStringCompact() + ", critical = " + getCritical()
				+ ", value = [subjectAltNames = {");
		for (int i = 0; i < names.size(); i++) {
			if (i > 0)
				ret.append(", ");
			ret.append(names.generalNameAt(i));
		}
		ret.append("}]}");
		return ret.toString();
	}
}
