package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.CRLDistPointName;
import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents an X.509 CRL Issuing Distribution Point extension. Each field maps to an optional
 * context tag: [0] distribution point name, [1] only user certs, [2] only CA certs, [3] reason
 * flags, [4] indirect CRL. Absent fields read as null or false.
 */
public class IssuingDistPointExtension extends X509Extension {

	private static final ASN1ObjectID issuingDistPointOid =
			PKIX.id_ce_issuingDistributionPoint;

	private CRLDistPointName distPointName = null;
	private boolean userCertsOnly = false;
	private boolean caCertsOnly = false;
	/**
	 * Indexed by CRLReason.getValue(). It is null when no reasons are present.
	 */
	private boolean[] reasonFlags;
	/**
	 * Counts the calls that marked a reason. encodeValue writes the reasons field only when this
	 * count is above zero.
	 */
	private int reasonFlagCount;
	private boolean indirectCRLFlag = false;

	/**
	 * Creates an IssuingDistPointExtension object.
	 */
	public IssuingDistPointExtension() {
		super(issuingDistPointOid);
	}

	/**
	 * Constructs an extension from its encoding.
	 * @param in The {@link InputStream} of the encoding.
	 * @throws IOException If extension data cannot be read from
	 * <code>in</code>.
	 */
	public IssuingDistPointExtension(InputStream in) throws IOException {
		super(in);
	}

	/**
	 *  Creates an IssuingDistPointExtension object with specified
	 *  criticality.
	 * @param critical <code>true</code> if the extension is
	 * critical.
	 */
	public IssuingDistPointExtension(boolean critical) {
		super(issuingDistPointOid, critical);
		setValue(encodeValue());
	}

	private void decodeValue () {
		try {
			// An instance made with the no-arg constructor has no value yet, so the defaults are
			// encoded first. They yield an empty SEQUENCE.
			if (getValue() == null)
				setValue(encodeValue());

			UnsyncByteArrayInputStream buf =
					new UnsyncByteArrayInputStream(getValue());
			ASN1ConstructedInputStream seq =
					new ASN1SequenceInputStream(buf);
			// Fields must come in ascending tag order. Each is read only if the next tag matches
			// it, and a missing field gets its default.
			if (seq.hasMoreData() && seq.getCurrentTag() == 0) {
				ASN1ConstructedInputStream distPoint =
						new ASN1ConstructedInputStream(seq, 0);
				distPointName = new CRLDistPointName(distPoint);
				distPoint.terminate();
			} else
				distPointName = null;
			if (seq.hasMoreData() && seq.getCurrentTag() == 1) {
				seq.setCurrentTag(1);
				userCertsOnly = ASN1Boolean.inputValue(seq);
			} else
				userCertsOnly = false;
			if (seq.hasMoreData() && seq.getCurrentTag() == 2) {
				seq.setCurrentTag(1);
				caCertsOnly = ASN1Boolean.inputValue(seq);
			} else
				caCertsOnly = false;
			if (seq.hasMoreData() && seq.getCurrentTag() == 3) {
				seq.setCurrentTag(3);
				ASN1BitString reasons = new ASN1BitString(seq);
				// The array takes the encoded bit length, which may be shorter than
				// CRLReason.LIST. markReasonFlag grows it when needed.
				reasonFlags = new boolean[reasons.bitLength()];
				int i = 0;
				try {
					for (; i < reasonFlags.length ; i++) {
						reasonFlags[i] = reasons.testBit(i);
						reasonFlagCount++;
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					throw new ASN1FormatException(
							"Unknown reasons flag: " + i);
				}
			} else {
				reasonFlags = null;
				reasonFlagCount = 0;
			}
			if (seq.hasMoreData() && seq.getCurrentTag() == 4) {
				seq.setCurrentTag(1);
				indirectCRLFlag = ASN1Boolean.inputValue(seq);
			} else
				indirectCRLFlag = false;
			seq.terminate();
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
		isDecoded = true;
	}

	private void markReasonFlag(CRLReason reason) {
		// Grows the array to CRLReason.LIST.length while keeping the bits already set, so any
		// listed reason can be indexed.
		if (reasonFlags == null || reasonFlags.length < CRLReason.LIST.length) {
			boolean[] newReasonFlags = new boolean[CRLReason.LIST.length];
			if (reasonFlags != null)
				System.arraycopy(reasonFlags, 0, newReasonFlags, 0,
						reasonFlags.length);
			reasonFlags = newReasonFlags;
		}
		reasonFlags[reason.getValue()] = true;
		// Counts every call, even one for a reason already set. Only whether the count is above
		// zero matters.
		reasonFlagCount++;
	}

	private byte[] encodeValue() {
		ASN1Sequence seq = new ASN1Sequence();
		// Boolean fields are written only when true. False is their default, and DER omits default
		// values.
		if (distPointName != null)
			seq.addElement(new ASN1GenericConstructed(distPointName, 0));
		if (userCertsOnly)
			seq.addElement(new ASN1GenericPrimitive(
					new ASN1Boolean(true), 1));
		if (caCertsOnly)
			seq.addElement(new ASN1GenericPrimitive(
					new ASN1Boolean(true), 2));
		// The reasons field is omitted when no reason was ever marked.
		if (reasonFlags != null && reasonFlagCount > 0) {
			ASN1BitString reason = new ASN1BitString(reasonFlags.length);
			for (int i = 0; i < reasonFlags.length; i++)
				if (reasonFlags[i]) reason.setBit(i);
			seq.addElement(new ASN1GenericPrimitive(
					reason, 3));
		}
		if (indirectCRLFlag)
			seq.addElement(new ASN1GenericPrimitive(
					new ASN1Boolean(true), 4));
		byte[] ret = Utils.toBytes(seq);
		isDecoded = true;
		return ret;
	}

	/**
	 * Turns off all reason flags in this extension.
	 */
	public void clearAllReasonFlags() {
		if (!isDecoded) decodeValue();
		if (reasonFlags != null) {
			for (int i = 0, length = reasonFlags.length; i < length; i++)
				reasonFlags[i] = false;
			reasonFlagCount = 0;
			setValue(encodeValue());
		}
	}

	/**
	 * Turns off a specific reason flag, if it is already on.
	 * @param reason The reason code to be deleted.
	 */
	public void clearReasonFlag(CRLReason reason) {
		if (!isDecoded) decodeValue();
		int bitNum = reason.getValue();
		// Reasons beyond the array end are already off, so nothing changes for them.
		if (reasonFlags != null && bitNum < reasonFlags.length)
			reasonFlags[bitNum] = false;
		setValue(encodeValue());
	}

	/**
	 *  Gets the distribution point name.
	 * @return The CRLDistPointName object.
	 */
	public CRLDistPointName getDistPointName() {
		if (!isDecoded) decodeValue();
		return distPointName;
	}

	/**
	 * Tests if a specific reason flag is on.
	 * @param reason The reason code to test.
	 * @return <code>true</code> if the specified reason flag is on.
	 */
	public boolean hasReasonFlag(CRLReason reason) {
		if (!isDecoded) decodeValue();
		int bitNum = reason.getValue();
		boolean ret = false;
		// A reason beyond a shorter decoded array reads as off.
		if (reasonFlags != null && bitNum < reasonFlags.length)
			ret = reasonFlags[bitNum];
		return ret;
	}

	/**
	 * Tests whether the CRL is an indirect CRL.
	 * @return <code>true</code> if the CRL is an indirect CRL.
	 */
	public boolean isIndirectCRL() {
		if (!isDecoded) decodeValue();
		return indirectCRLFlag;
	}

	/**
	 * Tests whether the CRL comes from only CA certificates.
	 * @return <code>true</code> if the CRL comes from only CA certificates.
	 */
	public boolean onlyContainsCACerts() {
		if (!isDecoded) decodeValue();
		return caCertsOnly;
	}

	/**
	 * Tests whether the CRL comes from only user certificates.
	 * @return <code>true</code> if the CRL comes from only user certificates.
	 */
	public boolean onlyContainsUserCerts() {
		if (!isDecoded) decodeValue();
		return userCertsOnly;
	}

	/**
	 * Sets this extension to contain only the given CRL distribution point
	 * name.
	 * @param distPointName A {@link CRLDistPointName} object.
	 */
	public void setDistPointName(CRLDistPointName distPointName) {
		if (!isDecoded) decodeValue();
		this.distPointName = distPointName;
		setValue(encodeValue());
	}

	/**
	 * Sets or clears the "is indirect CRL" flag.
	 * @param enable Specifies whether to set or clear the flag.
	 */
	public void setIsIndirectCRL(boolean enable) {
		if (!isDecoded) decodeValue();
		indirectCRLFlag = enable;
		setValue(encodeValue());
	}

	/**
	 * Sets or clears the "only CA certificates" flag.
	 * @param enable Specifies whether to set or clear the flag.
	 */
	public void setOnlyContainsCACerts(boolean enable) {
		if (!isDecoded) decodeValue();
		caCertsOnly = enable;
		setValue(encodeValue());
	}

	/**
	 * Sets or clears the "only user certificates" flag.
	 * @param enable Specifies whether to set or clear the flag.
	 */
	public void setOnlyContainsUserCerts(boolean enable) {
		if (!isDecoded) decodeValue();
		userCertsOnly = enable;
		setValue(encodeValue());
	}

	/**
	 * Turns on a specific reason flag.
	 * @param reason The reason code to be set.
	 */
	public void setReasonFlag(CRLReason reason) {
		if (!isDecoded) decodeValue();
		markReasonFlag(reason);
		setValue(encodeValue());
	}

	/**
	 * Turns on specific reason flags.
	 * @param reasons Array of reason codes to be set.
	 */
	public void setReasonFlags(CRLReason[] reasons) {
		if (!isDecoded) decodeValue();
		for (int i = 0; i < reasons.length; i++)
			markReasonFlag(reasons[i]);
		setValue(encodeValue());
	}

	/**
	 * Returns a <code>String</code> representation of this extension.
	 * @return a <code>String</code> representation of this extension.
	 */
	public String toString() {
		if (!isDecoded) decodeValue();
		StringBuffer ret =
				new StringBuffer("issuingDistPointExtension {" +
						"oid = " + issuingDistPointOid.toStringCompact() + ", " +
						"critical = " + getCritical() + ", value = [");
		boolean items;

		if (getDistPointName() != null) {
			ret.append("distPointName = " + getDistPointName());
			items = true;
		} else
			items = false;
		if (items)
			ret.append(", ");
		ret.append("onlyContainsUserCerts = " + onlyContainsUserCerts());
		ret.append(", onlyContainsCACerts = " + onlyContainsCACerts());
		ret.append(", onlySomeReasons = {");
		// A null array prints as "null", which keeps it distinct from an empty set of reasons.
		if (reasonFlags != null) {
			items = false;
			for (int i = 0; i < reasonFlags.length; i++) {
				if (reasonFlags[i]) {
					if (items==true)
						ret.append(", ");
					items = true;
					ret.append(CRLReason.LIST[i]);
				}
			}
		} else {
			ret.append("null");
		}
		ret.append("}");
		ret.append(", indirectCRL = " + isIndirectCRL());
		ret.append("]}");

		return ret.toString();
	}

}
