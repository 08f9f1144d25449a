/*
 * Wraps a Date as either an ASN.1 UTCTime or a GeneralizedTime value, and a single flag chooses
 * both the tag and a fixed body length of 13 or 15 bytes. Writing formats the date through Utils
 * and emits it as UTF-8. Reading accepts either tag, joins constructed encodings by reading their
 * segments recursively, and parses the text according to the tag it found. The flag and the header
 * are set together only in initialize, so changing the flag rebuilds the header.
 */
package com.ixvetro.ASN1;

import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Date;

/**
 * Class for parsing and writing ASN.1 GeneralizedTime and UTCTime types.
 */
public class ASN1Date implements ASN1TaggedObject {

	private ASN1Header header;

	private boolean useGeneralizedTime;

	private Date date;

	/**
	 * Creates an <code>ASN1Date</code> object using the current date and time.
	 */
	public ASN1Date() {
		this(new Date());
	}

	/**
	 * Creates an <code>ASN1Date</code> object from an ASN.1
	 * <code>InputStream</code>.
	 */
	public ASN1Date(InputStream is) throws IOException {
		input(is);
	}

	/**
	 * Creates an <code>ASN1Date</code> object from a <code>Date</code>
	 * object. Uses the UTCTime encoding.
	 */
	public ASN1Date(Date date) {
		this(date, false); // false = UTCTime
	}

	/**
	 * Creates an <code>ASN1Date</code> object from a <code>Date</code>
	 * object and user specified encoding.
	 */
	public ASN1Date(Date date, boolean useGeneralizedTime) {
		initialize(date, useGeneralizedTime);
	}

	private void initialize(Date date, boolean useGeneralizedTime) {
		this.date = date;
		this.useGeneralizedTime = useGeneralizedTime;
		// The body length is fixed here rather than measured from the formatted text, so the
		// formatter must produce exactly 13 or 15 bytes for the header to match the output.
		header = new ASN1Header(useGeneralizedTime ? ASN1.GENERALIZED_TIME
				: ASN1.UTCTIME, 0, 0, useGeneralizedTime ? 15 : 13);
	}

	private static byte[] readContents(InputStream is, ASN1Header hdr,
			int expectedTag) throws IOException {
		// A null header means this is a nested segment of a constructed encoding. Its own header
		// is read and must be UNIVERSAL with the expected tag.
		if (hdr == null) {
			hdr = new ASN1Header(is);
			hdr.checkTagClass(ASN1.UNIVERSAL);
			hdr.checkTag(expectedTag);
		}
		if (hdr.getEncodingMethod() != ASN1.PRIMITIVE) {
			/*
			 * Allow constructed encoding.
			 */
			UnsyncByteArrayOutputStream os = new UnsyncByteArrayOutputStream();
			// Each segment is read recursively through cis and the bytes are concatenated.
			// terminate then requires the definite length to be used up, or the two
			// end-of-contents octets to be present.
			ASN1ConstructedInputStream cis = new ASN1ConstructedInputStream(is,
					hdr);
			while (cis.hasMoreData()) {
				os.write(readContents(cis, null, expectedTag));
			}
			cis.terminate();
			return os.toByteArray();

		}
		return hdr.readBody(is);
	}

	private static void writeDate(OutputStream os, Date date,
			boolean useGeneralized) throws IOException {
		os.write(Utils.toUTF8(Utils.formatDate(date, useGeneralized)));
	}

	private static void writeDateWithTag(OutputStream os, Date date,
			boolean useGeneralized, int tag, int tagClass) throws IOException {
		os.write(tagClass + tag);
		// The length goes out as one byte, which holds the fixed 13 or 15. No constructed bit is
		// added to the identifier.
		os.write(useGeneralized ? 15 : 13);
		writeDate(os, date, useGeneralized);
	}

	public static Date inputValue(InputStream is) throws IOException {
		ASN1Header hdr = new ASN1Header(is);
		hdr.checkTagClass(ASN1.UNIVERSAL);
		int tag = hdr.getTag();
		if ((tag != ASN1.UTCTIME) && (tag != ASN1.GENERALIZED_TIME)) {
			throw new ASN1FormatException("Got tag " + tag + " instead of "
					+ ASN1.UTCTIME + " or " + ASN1.GENERALIZED_TIME + ".");
		}
		// The outer tag was already checked above, so OCTET_STRING applies only to the nested
		// segments of a constructed encoding.
		String dateStr = Utils.fromUTF8(readContents(is, hdr, ASN1.OCTET_STRING));
		return Utils.parseDate(dateStr, (tag == ASN1.GENERALIZED_TIME));
	}

	public static void outputValue(OutputStream os, Date date)
			throws IOException {
		outputValue(os, date, false); // Use UTCTime
	}

	public static void outputValue(OutputStream os, Date date,
			boolean useGeneralized) throws IOException {
		writeDateWithTag(os, date, useGeneralized, useGeneralized ? ASN1.GENERALIZED_TIME
				: ASN1.UTCTIME, ASN1.UNIVERSAL);
	}

	public static void outputValueWithTag(OutputStream os, Date date, int tag)
			throws IOException {
		outputValueWithTag(os, date, false, tag);
	}

	public static void outputValueWithTag(OutputStream os, Date date,
			boolean useGeneralized, int tag) throws IOException {
		writeDateWithTag(os, date, useGeneralized, tag, ASN1.CONTEXT_SPECIFIC);
	}

	public ASN1Header getHeader() {
		return header;
	}

	/**
	 * Returns <code>true</code> if this object uses GeneralizedTime.
	 */
	public boolean getUseGeneralizedTime() {
		return useGeneralizedTime;
	}

	/**
	 * Returns the <code>Date</code> value stored in this
	 * <code>ASN1Date</code> object.
	 */
	public Date getValue() {
		return date;
	}

	public void input(InputStream is) throws IOException {
		// The first identifier byte is peeked to learn the tag, then pushed back so that
		// inputValue can read the full header. The PushbackInputStream wrapper supplies room for
		// that one byte.
		if (!(is instanceof PushbackInputStream)) {
			is = new PushbackInputStream(is);
		}
		int header1 = Utils.inputByte(is) & 0xff;
		((PushbackInputStream) is).unread(header1);
		int tag = ASN1Utils.getTag(header1);
		// The flag follows the tag that was read, so writing the object out again keeps the same
		// time type.
		initialize(inputValue(is), (tag == ASN1.GENERALIZED_TIME));
	}

	public int length() {
		return header.totalLength();
	}

	public void output(OutputStream os) throws IOException {
		header.output(os);
		writeDate(os, date, useGeneralizedTime);
	}

	public void setUseGeneralizedTime(boolean useGeneralizedTime) {
		// Rebuild the header so its tag and length match the new encoding.
		initialize(date, useGeneralizedTime);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(useGeneralizedTime ? "GeneralizedTime " : "UTCTime ");
		buf.append(date.toString());
		return buf.toString();
	}
}
