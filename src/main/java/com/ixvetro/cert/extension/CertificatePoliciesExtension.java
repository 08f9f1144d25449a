package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509PolicyInformation;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Represents an X.509 Certificate Policies extension.
 */
public class CertificatePoliciesExtension extends X509Extension {

	/**
	 * Holds the list of PolicyInformation entries. It stays null until a constructor or
	 * addCertificatePolicy supplies a list, or until decodeValue parses the encoded value.
	 */
	private static final ASN1ObjectID policiesOid =
			PKIX.id_ce_certificatePolicies;

	private Vector policies;

	public CertificatePoliciesExtension() {
		super(policiesOid);
	}

	public CertificatePoliciesExtension(X509PolicyInformation pi) {
		this(pi, false);
	}

	public CertificatePoliciesExtension(X509PolicyInformation pi,
										boolean critical) {
		super(policiesOid, critical);
		policies = new Vector();
		policies.addElement(pi);
		setValue(encodeValue());
	}

	public CertificatePoliciesExtension(InputStream in) throws IOException {
		super(in);
	}

	public CertificatePoliciesExtension(Vector piVector) {
		this(piVector, false);
	}

	public CertificatePoliciesExtension(Vector piVector, boolean critical) {
		super(policiesOid, critical);
		// The caller's Vector is encoded as given. Later changes to it are not encoded, since
		// addCertificatePolicy decodes the value first.
		policies = piVector;
		setValue(encodeValue());
	}

	// Create extension contents.
	private byte[] encodeValue() {
		// Setting isDecoded makes the getters use policies directly instead of parsing the value
		// just written.
		byte[] ret = Utils.toBytes(new ASN1Sequence(policies));
		isDecoded = true;
		return ret;
	}

	/**
	 * Parses the value as a SEQUENCE of PolicyInformation. An empty sequence is rejected. Read
	 * failures surface as IllegalStateException because the getters declare no IOException.
	 */
	private void decodeValue() {
		try {
			UnsyncByteArrayInputStream bais =
					new UnsyncByteArrayInputStream(getValue());
			ASN1ConstructedInputStream seq =
					new ASN1SequenceInputStream(bais);
			policies = new Vector();
			while (seq.hasMoreData()) {
				policies.addElement(new X509PolicyInformation(seq));
			}
			seq.terminate();
			if (policies.size() == 0)
				throw new ASN1FormatException("Malformed extension contents");
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
		isDecoded = true;
	}

	/*
	 *  PUBLIC METHODS.
	 */

	/**
	 * Adds an {@link X509PolicyInformation} object to the current extension.
	 * @param pi The X509PolicyInformation
	 */
	public void addCertificatePolicy(X509PolicyInformation pi) {
		if (!isDecoded && getValue() != null) decodeValue();
		if (policies == null)
			policies = new Vector();
		policies.addElement(pi);
		// Re-encodes after each add so getValue() keeps matching the list.
		setValue(encodeValue());
	}

	/**
	 * Returns all the Certificate policies contained in this extension.
	 * @return A <code>Vector</code> of
	 * {@link X509PolicyInformation} objects.
	 */
	public Vector getCertificatePolicies() {
		if (!isDecoded) decodeValue();
		return policies;
	}

	/**
	 * Returns a <code>String</code> representation of this extension.
	 * @return a <code>String</code> representation of this extension.
	 */
	public String toString() {
		boolean items = false;
		if (!isDecoded) decodeValue();
		StringBuffer ret = new StringBuffer("certificatePoliciesExtension {" +
				"oid = " + policiesOid.toStringCompact() + ", " +
				"critical = " + getCritical() + ", value = [");
		if (getCertificatePolicies() != null) {
			ret.append("certificatePolicies = {");
			int entries = getCertificatePolicies().size();
			for (int i = 0; i < entries; i++) {
				if (items != false)
					ret.append(", ");
				items = true;
				ret.append(((X509PolicyInformation)
						getCertificatePolicies().elementAt(i)).toString());
			}
			ret.append("}");
		}
		ret.append("]}");
		return ret.toString();
	}
}
