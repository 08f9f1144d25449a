package com.ixvetro.ASN1;

import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Class for ASN.1 BIT STRING objects.
 */
public class ASN1BitString implements ASN1TaggedObject {

	private ASN1Header header;

	private byte[] data;

	/**
	 * Count of low-order bits in the last byte that carry no value, 0 to 7. It is always 0 when
	 * data is empty.
	 */
	private int unusedBits;

	/**
	 * Constructs an empty BIT STRING.
	 */
	public ASN1BitString() {
		this(new byte[0], 0);
	}

	/**
	 * Constructs a BIT STRING with the given bit length.
	 */
	public ASN1BitString(int bits) {
		int nBytes;

		if (bits == 0) {
			nBytes = 0;
		} else {
			/*
			 * Round up to whole bytes.
			 */
			nBytes = (bits - 1) / 8 + 1;
		}
		// For example, 10 bits need 2 bytes, leaving 16 - 10 = 6 unused bits.
		initialize(new byte[nBytes], nBytes * 8 - bits);
	}

	/**
	 * Reads a BIT STRING from the input stream.
	 */
	public ASN1BitString(InputStream is) throws IOException {
		input(is);
	}

	/**
	 * Constructs a BIT STRING from a BigInteger.
	 */
	public ASN1BitString(BigInteger bigInt) {
		this(bigInt.bitLength());

		int nBits = bitLength();
		// Numeric bit i goes to string index i, so the number's lowest bit lands in the top bit of
		// data[0]. intValue() undoes this order.
		for (int i = 0; i < nBits; i++) {
			if (bigInt.testBit(i)) {
				setBit(i);
			}
		}
	}

	/**
	 * Constructs a BIT STRING using the given byte array.
	 */
	public ASN1BitString(byte[] data) {
		initialize(data, 0);
	}

	/**
	 * Constructs a BIT STRING using the given byte array and number of unused
	 * bits.
	 */
	public ASN1BitString(byte[] data, int unused) {
		initialize(data, unused);
	}

	/**
	 * Writes a single identifier octet, so the tag must fit the five tag bits. The length counts
	 * the leading zero unused-bits octet.
	 */
	private static void writeTagged(OutputStream os, byte[] data, int tag,
			int tagClass) throws IOException {
		os.write(tagClass + tag);
		ASN1Utils.outputLengthBytes(os, data.length + 1);
		os.write(0);
		os.write(data);
	}

	/**
	 * An empty array forces unused to 0; otherwise a count outside 0..7 throws. The array is kept,
	 * not copied, and the body length adds one for the unused-bits octet.
	 */
	private void initialize(byte[] data, int unused) {
		if (data.length == 0) {
			unused = 0;
		}
		if ((unused < 0) || (unused > 7)) {
			throw new IllegalArgumentException();
		}

		this.data = data;
		this.unusedBits = unused;
		header = new ASN1Header(ASN1.BIT_STRING, 0, 0, data.length + 1);
	}

	/**
	 * Returns only the bytes; the unused-bit count is dropped.
	 */
	public static byte[] inputValue(InputStream is) throws IOException {
		return new ASN1BitString(is).getValue();
	}

	public static void outputValue(OutputStream os, byte[] data)
			throws IOException {
		writeTagged(os, data, ASN1.BIT_STRING, ASN1.UNIVERSAL);
	}

	public static void outputValueWithTag(OutputStream os, byte[] data, int tag)
			throws IOException {
		writeTagged(os, data, tag, ASN1.CONTEXT_SPECIFIC);
	}

	/**
	 * Returns the number of meaningful bits in this <code>ASN1BitString</code>.
	 */
	public int bitLength() {
		return data.length * 8 - unusedBits;
	}

	/**
	 * Clears the bit at the given index.
	 */
	public void clearBit(int i) {
		if ((i < 0) || (i >= (data.length * 8 - unusedBits))) {
			throw new ArithmeticException("Bit index out of bounds");
		}
		// Index 0 is the most significant bit of data[0], so i = 10 clears mask 0x20 in data[1].
		// Indices at or past bitLength() throw.
		data[i / 8] = (byte) (data[i / 8] & ~(1 << (7 - (i % 8))));
	}

	public ASN1Header getHeader() {
		return header;
	}

	/**
	 * Returns the number of unused bits.
	 */
	public int getUnused() {
		return unusedBits;
	}

	/**
	 * Returns the byte array value of this BIT STRING.
	 */
	public byte[] getValue() {
		return data;
	}

	public void input(InputStream is) throws IOException {
		ASN1Header hdr;
		hdr = new ASN1Header(is);
		hdr.checkTagClass(ASN1.UNIVERSAL);
		hdr.checkTag(ASN1.BIT_STRING);

		if (hdr.getEncodingMethod() == ASN1.PRIMITIVE) {
			if (hdr.getBodyLength() == 0) {
				throw new ASN1FormatException("Body is empty.");
			}
			// Only the low three bits of the leading octet are kept. A body holding just that
			// octet yields an empty string.
			unusedBits = Utils.inputByte(is) & 0x07;
			initialize(Utils.inputBytes(is, hdr.getBodyLength() - 1),
					unusedBits);

		} else {
			UnsyncByteArrayOutputStream byteStream = new UnsyncByteArrayOutputStream();
			ASN1ConstructedInputStream cis = new ASN1ConstructedInputStream(is,
					hdr);
			int lastUnused = 0;
			while (cis.hasMoreData()) {
				ASN1BitString subPart = new ASN1BitString(cis);
				// Only the final segment may have unused bits; a nonzero count followed by another
				// segment is rejected.
				if (lastUnused != 0) {
					throw new ASN1FormatException(
							"Illegal encoding of bit-string.");
				}
				byteStream.write(subPart.getValue());
				lastUnused = subPart.getUnused();
			}
			cis.terminate();
			initialize(byteStream.toByteArray(), lastUnused);
		}
	}

	/**
	 * Returns an int built from the leading bytes of this BIT STRING, with the
	 * bit order reversed.
	 */
	public int intValue() {
		if (data.length == 0) {
			return 0;
		}

		/*
		 * First put bytes into an int.
		 */
		int intData = 0;
		// Only data[0..2] are read, placed in bits 31..8, with the last byte's unused bits masked
		// off.
		for (int i = 0; i < 3; i++) {
			if (i == (data.length - 1)) {
				/*
				 * Interpret last byte as bit data.
				 */
				intData += ((data[i] & 0xff) & (0xff << unusedBits)) << (8 * (3 - i));
				break;
			} else {
				intData += (data[i] & 0xff) << (8 * (3 - i));
			}
		}

		/*
		 * Now reverse the bits.
		 */
		int nBits = bitLength();
		// For example, data {0x80} with 7 unused bits has bitLength 1; intData becomes 0x80000000
		// and reversing gives 1.
		int reverseData = 0;
		for (int i = 0; i < nBits; i++) {
			reverseData += ((intData & 0x80000000) != 0) ? (1 << i) : 0;
			intData = intData << 1;
		}
		return reverseData;
	}

	public int length() {
		return header.totalLength();
	}

	public void output(OutputStream os) throws IOException {
		header.output(os);
		os.write(unusedBits);
		if (unusedBits == 0) {
			os.write(data);
		} else {
			os.write(data, 0, data.length - 1);
			// Unused trailing bits are written as zero.
			os.write(data[data.length - 1] & (0xff << unusedBits) & 0xff);
		}
	}

	/**
	 * Sets the bit at the give index.
	 */
	public void setBit(int i) {
		if ((i < 0) || (i >= (data.length * 8 - unusedBits))) {
			throw new ArithmeticException("Bit index out of bounds");
		}
		data[i / 8] = (byte) (data[i / 8] | (1 << (7 - (i % 8))));
	}

	/**
	 * Returns the bit value of the bit at the given index.
	 */
	public boolean testBit(int i) {
		if ((i < 0) || (i >= (data.length * 8 - unusedBits))) {
			throw new ArithmeticException("Bit index out of bounds");
		}
		return ((data[i / 8] & (1 << (7 - (i % 8)))) == 0) ? false : true;
	}

	/**
	 * Returns a hex-value String representation of the value in this
	 * <code>ASN1BitString</code>.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("BIT STRING ");
		buf.append(Utils.toHexString(data));
		if (unusedBits != 0) {
			buf.append("(" + unusedBits + " unused)");
		}
		return buf.toString();
	}
}
