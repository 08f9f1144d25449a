/*
 * Holds the legacy certificate-type extension as a BIT STRING. Each bit index is one usage, from
 * SSL client at 0 to object-signing CA at 7, with bit 4 reserved. The flags live in a boolean
 * array indexed by bit number. Every setter decodes any stored value first, changes the array and
 * then re-encodes it with setValue, and encoding sets isDecoded so the array stays the source of
 * truth.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class NetscapeCertTypeExtension extends X509Extension {
    public static final int SSL_CLIENT = 0;
    public static final int SSL_SERVER = 1;
    public static final int SMIME = 2;
    public static final int OBJECT_SIGNING = 3;
    public static final int SSL_CA = 5;
    public static final int SMIME_CA = 6;
    public static final int OBJECT_SIGNING_CA = 7;

    private static final int reservedUsageBit = 4;
    /**
     * Lists index i against bit i, and usageFlagNames gives the label at the same index; toString
     * relies on this pairing.
     */
    private static final int[] usageFlagIds = {SSL_CLIENT, SSL_SERVER, SMIME, OBJECT_SIGNING,
		reservedUsageBit, SSL_CA, SMIME_CA, OBJECT_SIGNING_CA};
    private static final String[] usageFlagNames = {"SSL CLIENT", "SSL SERVER", "SMIME", 
		    "OBJECT SIGNING", "RESERVED", "SSL_CA", "SMIME CA", "OBJECT SIGNING_CA"};

    private static final ASN1ObjectID netscapeCertTypeOid = id_netscape_ce_type;

    /**
     * Starts with all eight known flags cleared. Decoding replaces it with an array whose length
     * is the bit length of the parsed string.
     */
    private boolean[] usageFlags = new boolean[usageFlagIds.length];

    public NetscapeCertTypeExtension() {
        super(netscapeCertTypeOid);
        // No value is encoded yet, but the all-false array is marked current so that setters do
        // not try to decode missing bytes.
        isDecoded = true;
    }

    public NetscapeCertTypeExtension(InputStream in) throws IOException {
	super(in);
    }

    public NetscapeCertTypeExtension(boolean critical) {
	super(netscapeCertTypeOid, critical);

	// Encodes the default array, which gives an eight-bit string with no bits set.
	byte[] value = encodeValue();
	setValue(value);
    }

    public NetscapeCertTypeExtension(int[] usageIds, boolean critical) {
	super(netscapeCertTypeOid, critical);
	isDecoded = true;
	setUsageFlags(usageIds);
    }

    private byte[] encodeValue() {
	// The bit string length equals the array length, so one bit is written per flag, including
	// trailing clear ones.
	ASN1BitString values = new ASN1BitString(usageFlags.length);
	for (int i = 0; i < usageFlags.length; i++) {
	    if (usageFlags[i]) {
		values.setBit(i);
	    }
	}
	byte[] result = Utils.toBytes(values);
	isDecoded = true;
	return result;
    }

    private void decodeValue() {
        try { 
            InputStream data = new UnsyncByteArrayInputStream(getValue());
            ASN1BitString values = new ASN1BitString(data);

	    usageFlags = new boolean[values.bitLength()];
	    int i = 0;
	    try {
		for (i=0; i < usageFlags.length; i++) {
		    usageFlags[i] = values.testBit(i);
		}
	    }catch(ArrayIndexOutOfBoundsException aioobe){
		throw new ASN1FormatException("Unknown cert usage flag: " 
				+ String.valueOf(i));
	    }
        }catch(IOException ioe){
            throw new IllegalStateException(ioe.toString());
        }
	isDecoded = true;
    }

    // grows the flag array to the full set of known flags before setting one
    private void setFlag(int id) {
	if (usageFlags == null || usageFlags.length < usageFlagIds.length) {
	    boolean[] tmp = new boolean[usageFlagIds.length];
	    if (usageFlags != null) {
		System.arraycopy(usageFlags, 0, tmp, 0, usageFlags.length);
	    }
	    usageFlags = tmp;
	}
	usageFlags[id] = true;
    }

    /**
     * Skips decoding because every flag ends up false whatever was stored.
     */
    public void clearAllUsageFlags() {
    	if (this.usageFlags != null) {
	    for (int i = 0, n = this.usageFlags.length; i < n; ++i) {
		this.usageFlags[i] = false;
	    }
            byte[] value = encodeValue();
            setValue(value);
    	}
    }

    public void clearUsageFlag(int id) {
	if (!isDecoded) decodeValue();
	// Ids beyond the decoded length are already clear, so they are ignored.
	if (this.usageFlags != null && id < this.usageFlags.length) {
	    this.usageFlags[id] = false;
	}

        byte[] value = encodeValue();
        setValue(value);
    }

    public boolean hasUsageFlag(int id) {
	if (!isDecoded) decodeValue();

	// Returns false for ids outside the array, for example for bit 5 of a value that was decoded
	// with only two bits.
	return this.usageFlags != null && id < this.usageFlags.length
		? this.usageFlags[id] : false;
    }

    public void setUsageFlag(int id) {
	if (!isDecoded) decodeValue();
	setFlag(id);

	byte[] value = encodeValue();
	setValue(value);
    }

    /**
     * All ids are set before a single re-encode. Ids may repeat, and an id that is already set
     * stays set.
     */
    public void setUsageFlags(int[] ids) {
        if (!isDecoded) decodeValue();
        for (int i = 0, n = ids.length; i < n; ++i) {
	    setFlag(ids[i]);
        }
        byte[] value = encodeValue();
        setValue(value);
    }

    @Override
    public String toString() {
	if (!isDecoded) decodeValue();

	StringBuffer buf = new StringBuffer(
               "netscapeCertTypeExtension {" +
	       "oid = " + netscapeCertTypeOid.toStringCompact() + ", " +
	       "critical = " + getCritical() + ", " +
	       "value = [");

	boolean first = false;
	// Prints the names of the set flags in bit order, separated by ", ", for example "SSL SERVER,
	// SMIME".
	for (int i = 0, n = usageFlagIds.length; i < n; i++) {
	    if (hasUsageFlag(i)) {
		if (first) buf.append(", ");
		first = true;
		buf.append(usageFlagNames[i]);
	    }
	}
	buf.append("]}");
	return buf.toString();
    }
}
