package com.ixvetro.ASN1;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class for doing read-operations on the body of ASN.1 data in constructed
 * form. An <code>ASN1FormatException</code> is thrown if the data is not in
 * constructed form or its contents are malformed.
 */
public class ASN1ConstructedInputStream extends FilterInputStream {

	/**
	 * -1 means indefinite length, ended by two zero end-of-contents octets; otherwise this is the
	 * number of body bytes.
	 */
	private int bodyLength;

	/**
	 * Body bytes handed out so far. pushBack subtracts one, so a peeked byte is counted only once.
	 */
	private int bytesRead = 0;

	/**
	 * One-byte pushback buffer; -1 when empty.
	 */
	private int pushedByte = -1;

	/**
	 * Parses an ASN.1 constructed encoding of any tag in the
	 * <code>ASN1.CONTEXT_SPECIFIC</code> tag class. Throws a
	 * <code>ASN1FormatException</code> if the header is not of constructed
	 * encoding.
	 */
	public ASN1ConstructedInputStream(InputStream is) throws IOException {
		super(is);
		// The header is read from the wrapped stream, so its octets are not counted in bytesRead.
		ASN1Header hdr = new ASN1Header(in);
		hdr.checkTagClass(ASN1.CONTEXT_SPECIFIC);
		if (hdr.getEncodingMethod() == ASN1.PRIMITIVE) {
			throw new ASN1FormatException("Constructed encoding expected");
		}
		setBodyLength(hdr);
	}

	/**
	 * Parses an ASN.1 constructed encoding with the given tag in
	 * <code>ASN1.CONTEXT_SPECIFIC</code> tag class.
	 */
	public ASN1ConstructedInputStream(InputStream is, int tag)
			throws IOException {
		this(is, tag, ASN1.CONTEXT_SPECIFIC);
	}

	/**
	 * Parses an ASN.1 constructed encoding from the given tag and tag class.
	 */
	public ASN1ConstructedInputStream(InputStream is, int tag, int tagClass)
			throws IOException {
		super(is);
		ASN1Header hdr = new ASN1Header(in);
		hdr.checkTag(tag);
		hdr.checkTagClass(tagClass);
		if (hdr.getEncodingMethod() == ASN1.PRIMITIVE) {
			throw new ASN1FormatException("Constructed encoding expected");
		}
		setBodyLength(hdr);
	}

	/**
	 * Constructs an <code>ASN1ConstructedInputStream</code> from a pre-parsed
	 * header.
	 */
	public ASN1ConstructedInputStream(InputStream is, ASN1Header hdr) {
		// The header must already have been consumed from is; only its body length is used.
		super(is);
		setBodyLength(hdr);
	}

	private void setBodyLength(ASN1Header h) {
		bodyLength = h.getBodyLength();
	}

	/**
	 * Holds a single byte; a second push before it is read throws IllegalStateException.
	 */
	private void pushBack(int v) {
		if (pushedByte != -1) {
			throw new IllegalStateException("Pushback buffer is full.");
		}
		pushedByte = v & 0xff;
		bytesRead--;
	}

	/**
	 * Returns the current number of bytes available for reading.
	 * 
	 * @return The number of bytes known to be available in this input stream.
	 * @exception IOException
	 *                If an error occurred while getting the number of available
	 *                bytes.
	 */
	public int available() throws IOException {
		return ((pushedByte != -1) ? 1 : 0) + super.available();
	}

	/**
	 * Returns the first byte of the current parsed object without reading it,
	 * or -1 if there is no data left.
	 */
	public int getCurrentIDByte() throws IOException {
		int v = -1;
		v = read();
		if (v != -1) {
			pushBack(v);
		}
		return v;
	}

	/**
	 * Returns the tag of the current parsed object without reading it, or -1 if
	 * there is no data left.
	 */
	public int getCurrentTag() throws IOException {
		int v = -1;
		v = read();
		if (v != -1) {
			pushBack(v);
			// Keeps only the low five bits, so a high-tag-number identifier gives 31.
			v = v & ASN1.TAG;
		}
		return v;
	}

	/**
	 * Indicates (without reading) whether there is more input data.
	 */
	public boolean hasMoreData() throws IOException {
		boolean more = true; // Assume we have more...
		if (bodyLength >= 0) { // If not indefinite
			if (bytesRead >= bodyLength) {
				more = false;
			}
		} else {
			// Indefinite length: a zero next byte is taken as the start of end-of-contents and
			// left unread. End of the underlying stream here is a format error.
			int v = read();
			if (v == -1) {
				throw new ASN1FormatException("End of input.");
			}
			unread(v);
			if (v == 0) {
				more = false;
			}
		}
		return more;
	}

	/**
	 * Tells whether this stream supports the <code>mark</code> and
	 * <code>reset</code> methods. This stream doesn't.
	 * 
	 * @return <code>false</code>, indicating that this class does not support
	 *         the <code>mark</code> and <code>reset</code> methods.
	 * 
	 * @see java.io.FilterInputStream#reset()
	 * @see java.io.FilterInputStream#mark(int readlimit)
	 */
	public boolean markSupported() {
		return false;
	}

	/**
	 * Returns the next byte of data, or -1 if the end of the body is reached.
	 * Returns a pushed-back byte first, if any; otherwise reads the next byte
	 * of the body and counts it. Throws an <code>ASN1FormatException</code> if
	 * the underlying stream ends before the body does.
	 * 
	 * @return The next byte, or -1 if the end of the body is reached.
	 * @exception IOException
	 *                If an I/O error has occurred.
	 */
	public int read() throws IOException {
		int v = -1;
		if (pushedByte == -1) {
			// Past the end of a definite body, returns -1 without touching the wrapped stream, so
			// following data stays unread.
			if ((bodyLength != -1) && (bytesRead >= bodyLength)) {
				return -1;
			} else {
				v = super.read();
				if (v == -1) {
					throw new ASN1FormatException("End of input.");
				}
				bytesRead++;
			}
		} else {
			v = pushedByte;
			pushedByte = -1;
			bytesRead++;
		}
		return v;
	}

	/**
	 * Reads up to <code>len</code> bytes of data into an array of bytes,
	 * starting with a pushed-back byte if there is one. The number of bytes
	 * actually read is returned.
	 * 
	 * If <code>len</code> is zero, then no bytes are read and <code>0</code>
	 * is returned. Throws an <code>ASN1FormatException</code> if reading
	 * <code>len</code> bytes would exceed a definite body length.
	 * 
	 * @param b
	 *            the buffer into which the data is read.
	 * @param off
	 *            the start offset of the data.
	 * @param len
	 *            the maximum number of bytes read.
	 * @return the total number of bytes read into the buffer.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int v = 0;
		if (len != 0) {
			// The whole request must fit in the remaining definite body; it throws instead of
			// returning fewer bytes.
			if ((bodyLength != -1) && ((bytesRead + len) > bodyLength)) {
				throw new ASN1FormatException("Contents length exceeded.");
			}
			if (pushedByte != -1) {
				b[off] = (byte) pushedByte;
				pushedByte = -1;
				v = 1;
			}
			v += super.read(b, off + v, len - v);
			bytesRead += v;
		}
		return v;
	}

	/**
	 * Sets the tag of the currently read object, keeping only its constructed
	 * bit from the original identifier byte. An EOFException is thrown if
	 * there is no more data.
	 */
	public void setCurrentTag(int t) throws IOException {
		int v = read();
		if (v == -1) {
			throw new EOFException();
		} else {
			// Keeps the constructed bit and replaces the rest; an original 0xa3 with t = 4 gives
			// 0x24.
			pushBack((v & ASN1.CONSTRUCTED) + t);
		}
	}

	/**
	 * Terminates the current ASN.1 object by checking for end-of-contents
	 * octets. Throws an ASN1FormatException if the contents length is not
	 * exhausted.
	 */
	public void terminate() throws IOException {
		terminate(false);
	}

	/**
	 * Terminates the current ASN.1 object by checking for end-of-contents
	 * octets. Throws an ASN1FormatException if the contents length is not
	 * exhausted.
	 * 
	 * @param exhaust
	 *            If <code>true</code>, skips to end before checking.
	 */
	public void terminate(boolean exhaust) throws IOException {
		if (exhaust) {
			// Skips the remaining elements by parsing and discarding them.
			while (hasMoreData()) {
				ASN1Utils.inputASN1Object(this);
			}
		}
		if (bodyLength >= 0) {
			// Definite length: body bytes still unread at this point are an error.
			if (bytesRead < bodyLength) {
				throw new ASN1FormatException(
						"End of constructed encoding expected.");
			}
		} else {
			// Indefinite length: both end-of-contents octets must follow, and they are consumed.
			if (read() != 0) {
				throw new ASN1FormatException(
						"First end-of-contents octet expected.");
			}
			if (read() != 0) {
				throw new ASN1FormatException(
						"Second end-of-contents octet expected.");
			}
		}
	}

	/**
	 * Pushes back a byte of data onto the constructed input stream.
	 * 
	 * @param v
	 *            the <code>int</code> value whose low-order byte is pushed
	 *            onto the pushback buffer.
	 * @exception IllegalStateException
	 *                if there is already a byte in the pushback buffer.
	 */
	public void unread(int v) {
		pushBack(v);
	}
}
