package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Represents a Delta CRL Indicator extension of an X.509 CRL.
 */
public class DeltaCRLIndicatorExtension extends X509Extension {

	private static final ASN1ObjectID deltaCRLOid =
			PKIX.id_ce_deltaCRLIndicator;

	private BigInteger baseCRLNumber = null;

	/**
	 * Creates a DeltaCRLIndicatorExtension object.
	 */
	public DeltaCRLIndicatorExtension() {
		super(deltaCRLOid);
	}

	/**
	 * Constructs an extension from its encoding.
	 * @param in The {@link InputStream} of the encoding.
	 * @throws IOException If extension data cannot be read from
	 * <code>in</code>.
	 */
	public DeltaCRLIndicatorExtension(InputStream in) throws IOException {
		super(in);
	}

	/**
	 * Creates a DeltaCRLIndicatorExtension object.
	 * @param baseCRLNumber The CRL Number of the base CRL upon which this CRL
	 * is based.
	 */
	public DeltaCRLIndicatorExtension(BigInteger baseCRLNumber) {
		// This public constructor always marks the extension critical.
		this(baseCRLNumber, true);
	}

	// Called by the public constructor with critical set to true.
	private DeltaCRLIndicatorExtension(BigInteger baseCRLNumber,
									   boolean critical) {
		super(deltaCRLOid, critical);
		this.baseCRLNumber = baseCRLNumber;
		setValue(encodeValue());
	}

	private byte[] encodeValue() {
		// The value is a bare INTEGER holding the base CRL number, with no enclosing SEQUENCE.
		byte[] ret = Utils.toBytes(new ASN1Integer(baseCRLNumber));
		isDecoded = true;
		return ret;
	}

	/**
	 * Reads the INTEGER back from the stored value. Read failures become IllegalStateException
	 * because the callers declare no IOException.
	 */
	private void decodeValue() {
		try {
			UnsyncByteArrayInputStream in =
					new UnsyncByteArrayInputStream(getValue());
			baseCRLNumber = ASN1Integer.inputValue(in);
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
		isDecoded = true;
	}

/*
 *  PUBLIC METHODS.
 */

	/**
	 * Returns the CRL number of the complete CRL on which this incremental
	 * CRL is based.
	 * @return The CRL number of the complete CRL.
	 */
	public BigInteger getBaseCRLNumber() {
		// An instance built from a stream parses its value only on first access.
		if (!isDecoded) decodeValue();
		return baseCRLNumber;
	}

	/**
	 * Returns a <code>String</code> representation of this extension.
	 * @return a <code>String</code> representation of this extension.
	 */
	public String toString() {
		if (!isDecoded) decodeValue();
		StringBuffer ret = new StringBuffer("deltaCRLIndicatorExtension {" +
				"oid = " + deltaCRLOid.toStringCompact() + ", " +
				"critical = " + getCritical() + ", value = " +
				getBaseCRLNumber() + "}");
		return ret.toString();
	}
}
