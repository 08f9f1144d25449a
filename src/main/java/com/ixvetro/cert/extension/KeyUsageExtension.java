package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 *  Represents an X.509 Key Usage extension.
 */
public class KeyUsageExtension extends X509Extension {
	/**
	 * This usage indicates correctness of the signature about the
	 * signed data, regardless the implication the signer takes upon
	 * the signed data.
	 */
	public static final int DIGITAL_SIGNATURE = 0;
	/**
	 * This usage determines whether the signature may be used to
	 * prevent signer from denying to have signed the data.
	 */
	public static final int NON_REPUDIATION = 1;
	/**
	 * This usage indicates that the certificate contains a key
	 * which is to be used to encrypt keys, such as might be employed
	 * for key transport.
	 */
	public static final int KEY_ENCIPHERMENT = 2;
	/**
	 * This usage indicates that the certificate contains a key
	 * which is to be used to encrypt user data, such as might be
	 * employed during public key exchange.
	 */
	public static final int DATA_ENCIPHERMENT = 3;
	/**
	 * This usage indicates that the certificate contains a key
	 * which is to be used for key agreement, such as is done during
	 * Diffie-Hellman key exchange.
	 */
	public static final int KEY_AGREEMENT = 4;
	/**
	 * This usage indicates that the certificate contains a key
	 * which is to be used to verify signatures on public key
	 * certificates.
	 */
	public static final int KEY_CERT_SIGN = 5;
	/**
	 * This usage indicates that the certificate contains a key
	 * which is to be used to verify signatures on certificate
	 * revocation lists.
	 */
	public static final int CRL_SIGN = 6;
	/**
	 * This is a qualified usage of keyAgreement.  This usage
	 * indicates that the certificate contains a key which, in
	 * combination with the KEY_AGREEMENT usage bit, may be used
	 * only to perform encryption during key agreement.
	 */
	public static final int ENCIPHER_ONLY = 7;
	/**
	 * This is a qualified usage of keyAgreement.  This usage
	 * indicates that the certificate contains a key which, in
	 * combination with the KEY_AGREEMENT usage bit, may be used
	 * only to perform decryption during key agreement.
	 */
	public static final int DECIPHER_ONLY = 8;

	/**
	 * Display names indexed by bit position. Their order must match the constants above.
	 */
	private static final String[] usageNames = {
		"DIGITAL SIGNATURE",
                "NON REPUDIATION",
                "KEY ENCIPHERMENT",
                "DATA ENCIPHERMENT",
                "KEY AGREEMENT",
                "KEY CERT_SIGN",
                "CRL SIGN",
                "ENCIPHER ONLY",
                "DECIPHER ONLY"};

	/**
	 * Its length, 9, fixes the default size of usageFlags and the size markUsageFlag grows the
	 * array to.
	 */
	private static final int[] usageIndexes = {
		DIGITAL_SIGNATURE,
		NON_REPUDIATION,
		KEY_ENCIPHERMENT,
		DATA_ENCIPHERMENT,
		KEY_AGREEMENT,
		KEY_CERT_SIGN,
		CRL_SIGN,
		ENCIPHER_ONLY,
		DECIPHER_ONLY};

	private static final ASN1ObjectID keyUsageOid =
			PKIX.id_ce_keyUsage;

	/**
	 * Index i holds bit i of the KeyUsage BIT STRING.
	 */
	private boolean[] usageFlags =
			new boolean[KeyUsageExtension.usageIndexes.length];

	/**
	 * Creates the basic KeyUsageExtension object.
	 */
	public KeyUsageExtension() {
		super(keyUsageOid);
	}

	/**
     * Constructs an extension from its encoding.
     * @param in The {@link InputStream} of the encoding.
     * @throws IOException If extension data cannot be read from
     * <code>in</code>.
	 */
	public KeyUsageExtension(InputStream in) throws IOException {
		super(in);
	}

	/**
     * Creates a KeyUsageExtension.
     * @param critical <code>true</code> if the extension is
     * critical.
	 */
	public KeyUsageExtension(boolean critical) {
		super(keyUsageOid, critical);
		// With no usages set, this encodes a 9-bit string with every bit clear.
		setValue(encodeValue());
	}

	/**
	 *  Creates a KeyUsageExtension with specified usages and
	 *  criticality.
	 *  @param usages An int[] of the usages.
	 *  @param critical <code>true</code> if the extension shall be
	 *  critical.
	 */
	public KeyUsageExtension(int[] usages, boolean critical) {
		super(keyUsageOid, critical);
		// setUsageFlags also encodes the value, so none is set here separately.
		setUsageFlags(usages);
	}

	// Encodes the usage flags as a bit string.
	private byte[] encodeValue() {
		// The bit string is as long as the array: 9 bits by default, or the decoded length after
		// parsing.
		ASN1BitString ret = new ASN1BitString(usageFlags.length);
		for (int i = 0; i < usageFlags.length; i++)
			if (usageFlags[i])
				ret.setBit(i);
		byte[] retBytes = Utils.toBytes(ret);
		isDecoded = true;
		return retBytes;
	}

	private void decodeValue() {
		try {
			UnsyncByteArrayInputStream buf =
					new UnsyncByteArrayInputStream(getValue());
			ASN1BitString usages = new ASN1BitString(buf);
			// The array takes the encoded bit length. A 3-bit string leaves it at length 3 until
			// markUsageFlag grows it back to 9.
			usageFlags = new boolean[usages.bitLength()];
			int i = 0;

			try {
				for (; i < usageFlags.length; i++) {
					usageFlags[i] = usages.testBit(i);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new ASN1FormatException("Unknown key usage flag: " + i);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
		isDecoded = true;
	}

	/**
	 * Grows the array to 9 entries while keeping the bits already set. A bitNum outside 0..8
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private void markUsageFlag(int bitNum) {
		if (usageFlags == null ||
				usageFlags.length < usageIndexes.length) {
			boolean[] newUsageFlags = new boolean[usageIndexes.length];
			if (usageFlags != null)
				System.arraycopy(usageFlags, 0, newUsageFlags, 0,
						usageFlags.length);
			usageFlags = newUsageFlags;
		}
		usageFlags[bitNum] = true;
	}

	/**
	 * Turns off all usage flags in this extension.
	 */
	public void clearAllUsageFlags() {
		if (usageFlags != null) {
			for (int i = 0, length = usageFlags.length; i < length; i++)
				usageFlags[i] = false;
			setValue(encodeValue());
		}
	}

	/**
	 * Turns off a specific usage flag, if it is already on.
	 * @param usage The usage flag to be deleted.
	 */
	public void clearUsageFlag(int usage) {
		if (!isDecoded && getValue() != null) decodeValue();
		int bitNum = usage;
		// Positions past the array end are already off, so nothing changes for them.
		if (usageFlags != null && bitNum < usageFlags.length)
			usageFlags[bitNum] = false;
		setValue(encodeValue());
	}

	/**
	 * Tests if a specific usage flag is on.
	 * @param usage The key usage flag to test.
	 * @return <code>true</code> if the specified key usage flag is on.
	 */
	public boolean hasUsageFlag(int usage) {
		if (!isDecoded) decodeValue();
		int flagPosition = usage;
		boolean ret = false;
		// Positions past a shorter decoded array read as false.
		if (usageFlags != null && flagPosition < usageFlags.length)
			ret = usageFlags[flagPosition];
		return ret;
	}

	/**
	 * Turns on a specific usage flag.
	 * @param usage The usage flag to be set.
	 */
	public void setUsageFlag(int usage) {
		if (!isDecoded && getValue() != null) decodeValue();
		markUsageFlag(usage);
		setValue(encodeValue());
	}

	/**
	 * Turns on specific usage flags.
	 * @param usages Array of flags to be set.
	 */
	public void setUsageFlags(int[] usages) {
		if (!isDecoded && getValue() != null) decodeValue();
		for (int i = 0; i < usages.length; i++)
			markUsageFlag(usages[i]);
		setValue(encodeValue());
	}

	/**
	 * Returns a <code>String</code> representation of this extension.
	 * @return a <code>String</code> representation of this extension.
	 */
	public String toString() {
		if (!isDecoded) decodeValue();
		StringBuffer ret = new StringBuffer("keyUsageExtension {" +
				"oid = " + keyUsageOid.toStringCompact() + ", " +
				"critical = " + getCritical() + ", value = [");
		boolean items = false;
		// Checks all 9 positions. hasUsageFlag returns false for any past the array end.
		for (int i = 0; i < usageIndexes.length; i++) {
			if (hasUsageFlag(i)) {
				if (items)
					ret.append(", ");
				items = true;
				ret.append(usageNames[i]);
			}
		}
		ret.append("]}");
		return ret.toString();
	}

}
