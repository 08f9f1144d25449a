/*
 * Reads and writes ASN.1 BOOLEAN values, either as an object that holds a value and a fixed header
 * or through static helpers that stream a value directly. The body written is one byte, 0xff for
 * true and 0 for false. On input, only the first body byte is examined, and any nonzero value
 * counts as true.
 */
package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class for ASN.1 BOOLEAN objects.
 */
public class ASN1Boolean implements ASN1TaggedObject {

	private ASN1Header header;

	private boolean value;

	/**
	 * Creates a Boolean type with the value <code>false</code>.
	 */
	public ASN1Boolean() {
		this(false);
	}

	/**
	 * Reads a Boolean type.
	 */
	public ASN1Boolean(InputStream is) throws IOException {
		initialize(inputValue(is));
	}

	/**
	 * Creates a Boolean object with the given value.
	 */
	public ASN1Boolean(boolean value) {
		initialize(value);
	}

	private static void writeBody(OutputStream os, boolean value)
			throws IOException {
		os.write(value ? 0xff : 0);
	}

	private void initialize(boolean value) {
		this.value = value;
		// The body length is fixed at 1 because writeBody emits a single byte, so length() does
		// not depend on the value.
		header = new ASN1Header(ASN1.BOOLEAN, 0, 0, 1);
	}

	private static void writeWithTag(OutputStream os, boolean value, int tag,
			int tagClass) throws IOException {
		// The identifier is the tag class plus the tag with no constructed bit. The length byte 1
		// is written literally because the body never changes size.
		os.write(tagClass + tag);
		os.write(1);
		writeBody(os, value);
	}

	public static boolean inputValue(InputStream is) throws IOException {
		ASN1Header h = new ASN1Header(is);
		h.checkTagClass(ASN1.UNIVERSAL);
		h.checkTag(ASN1.BOOLEAN);
		// Constructed encodings are rejected here, before the first body byte is read.
		h.checkEncodingMethod(ASN1.PRIMITIVE);
		return (h.readBody(is)[0] != 0) ? true : false;
	}

	public static void outputValue(OutputStream os, boolean b)
			throws IOException {
		writeWithTag(os, b, ASN1.BOOLEAN, ASN1.UNIVERSAL);
	}

	public static void outputValueWithTag(OutputStream os, boolean b, int tag)
			throws IOException {
		writeWithTag(os, b, tag, ASN1.CONTEXT_SPECIFIC);
	}

	public ASN1Header getHeader() {
		return header;
	}

	/**
	 * Returns the boolean value contained in this ASN1Boolean type.
	 */
	public boolean getValue() {
		return value;
	}

	public void input(InputStream is) throws IOException {
		initialize(inputValue(is));
	}

	public int length() {
		return header.totalLength();
	}

	public void output(OutputStream os) throws IOException {
		header.output(os);
		writeBody(os, value);
	}
}
