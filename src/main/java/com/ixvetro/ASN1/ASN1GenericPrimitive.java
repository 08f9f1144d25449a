package com.ixvetro.ASN1;

import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* Class <code>ASN1GenericPrimitive</code> is a generic ASN1 primitive object.
* As such, it contains a header and a memory block buffer.
* See  ITU-T Rec. X.690 (1997 E) specifications for a definition of ASN.1 BER encoding.
*/
public class ASN1GenericPrimitive implements ASN1TaggedObject {

/**
* the body buffer.
*/
	private byte[] body;

/**
* the header object.
*/
	private ASN1Header header;

/**
* Construct a <code>ASN1GenericPrimitive</code> object from an object
* using the context-specific tag class.
* @param obj the object to be used as the body of the constructed primitive.
* @param tag the tag for the constructed object.
*/
	public ASN1GenericPrimitive (ASN1Object obj, int tag) {
		// Tag class values are kept in their identifier-octet bit position, so 128 (0x80) is
		// context-specific.
		this (obj, tag, 128); // context-specific
	}

/**
* Construct a <code>ASN1GenericPrimitive</code> object from an object.
* @param obj the object to be used as the body of the constructed primitive.
* @param tag the tag for the constructed object.
* @param tagClass the tag class.
*/
	public ASN1GenericPrimitive (ASN1Object obj, int tag, int tagClass) {
		// The object is encoded in full, and its own header is parsed and dropped; only its body
		// is kept, under the new tag and class.
		UnsyncByteArrayInputStream stream = new UnsyncByteArrayInputStream (Utils.toBytes (obj));
		try {
			ASN1Header objHeader = new ASN1Header (stream);
			initialize (objHeader.readBody(stream), tag, tagClass);
		} catch (IOException e) {
			// Any IOException here comes from parsing obj's own in-memory encoding. It is rethrown
			// unchecked because this constructor declares no IOException.
			throw new StreamableInputException (e.toString());
		}
	}

/**
* Construct a <code>ASN1GenericPrimitive</code> object from an <code>InputStream</code>.
* If the input stream had other bytes following the object, they will remain unread.
* @param stream the stream containing the primitive.
* @throws IOException in case of a low-level IO exception.
*/
	public ASN1GenericPrimitive (InputStream stream) throws IOException {
		input (stream);
	}

/**
* Construct a <code>ASN1GenericPrimitive</code> object from an <code>InputStream</code>,
* and check that it has the expected tag.
* The tag class defaults to ASN1_CLASS_CONTEXT_SPECIFIC.
* If the input stream had other bytes following the object, they will remain unread.
* @param stream the stream containing the primitive.
* @throws IOException in case of a low-level IO exception.
* @throws ASN1FormatException if tag is different than expected.
*/
	public ASN1GenericPrimitive (InputStream stream, int tag) throws IOException {
		this (stream, tag, 128); // context-specific
	}

/**
* Construct a <code>ASN1GenericPrimitive</code> object from an <code>InputStream</code>,
* and check that it has the expected tag and tag class.
* If the input stream had other bytes following the object, they will remain unread.
* @param stream the stream containing the primitive.
* @throws IOException in case of a low-level IO exception.
* @throws ASN1FormatException if tag or tag class are different than expected.
*/
	public ASN1GenericPrimitive (InputStream stream, int tag, int tagClass) throws IOException {
		input (stream);
		// The element is read before the checks, so on a tag or class mismatch its bytes have
		// already been consumed from the stream.
		header.checkTag (tag);
		header.checkTagClass (tagClass);
	}

/**
* Construct a <code>ASN1GenericPrimitive</code> object containing the provided buffer.
* The tag class defaults to ASN1_CLASS_CONTEXT_SPECIFIC.
* @param bytes the buffer representing the body of the constructed primitive.
* @param tag the tag for the constructed object.
*/
	public ASN1GenericPrimitive (byte[] bytes, int tag) {
		this (bytes, tag, 128); // context-specific
	}

/**
* Construct a <code>ASN1GenericPrimitive</code> object containing the provided buffer.
* @param bytes the buffer representing the body of the constructed primitive.
* @param tag the tag for the constructed object.
* @param tagClass the tag class.
*/
	public ASN1GenericPrimitive (byte[] bytes, int tag, int tagClass) {
		initialize (bytes, tag, tagClass);
	}

// To avoid calling overridable methods from constructor
	private void initialize (byte[] bytes, int tag, int tagClass) {
		// The array is kept, not copied: getBody returns it and output writes it, so later changes
		// to it show in both. A null array fails on the next line.
		body = bytes;
		header = new ASN1Header (tag, tagClass, 0, body.length); // primitive encoding
	}

/**
* Get the buffer representing the body of the primitive.
* @return the buffer representing the body of the primitive.
*/
	public byte[] getBody () {
		return body;
	}

/**
* Get the header of the primitive.
* @return the header of the primitive.
*/
	public ASN1Header getHeader () {
		return header;
	}

/**
* Get the tag, without the class.
* @return the tag without the class, as an integer.
*/
	public int getTag () {
		return header.getTag ();
	}

/**
* Get the tag class.
* @return the tag class as an integer.
*/
	public int getTagClass () {
		return header.getTagClass ();
	}

/**
* Input an object from an <code>InputStream</code>.
* Make sure exactly the object is input from the stream,
* informally, leave the stream "just behind".
* @param stream the stream containing the object.
* @throws IOException IO exception during processing.
*/
	public void input (InputStream stream) throws IOException {
		ASN1Header objHeader = new ASN1Header (stream);
		// Constructed elements are rejected. So are indefinite-length ones, since readLength sets
		// their encoding method to 2.
		objHeader.checkEncodingMethod (0); // primitive
		initialize (objHeader.readBody(stream), objHeader.getTag(), objHeader.getTagClass ());
	}

/** 
* Get the total length of the object when output in binary format.
* This includes the header length plus the body length.
* @return the total length of the object in bytes.
*/
	public int length () {
		return header.totalLength ();
	}

/**
* Output the object to an <code>OutputStream</code>.
* @param stream the stream where the object is to be written.
* @throws IOException IO exception during processing.
*/
	public void output (OutputStream stream) throws IOException {
		header.output (stream);
		stream.write (body);
	}

/**
* Get an ASN1Object constructed from this primitive with the specified tag.
* The tag class defaults to ASN1_CLASS_UNIVERSAL.
* The body of the primitive is copied into the new object.
* @param tag the tag of the desired object.
* @return the resulting object.
* @throws IOException in case of an IO error during conversion.
*/
	public ASN1Object withTag (int tag) throws IOException {
		// Unlike the constructors, this defaults to the universal class (0).
		return withTag (tag, 0); // universal
	}

/**
* Get an ASN1Object constructed from this primitive with the specified tag
* and tag class.
* The body of the primitive is copied into the new object.
* @param tag the tag of the desired object.
* @param tagClass the tag class of the desired object.
* @return the resulting object.
* @throws IOException in case of an IO error during conversion.
*/
	public ASN1Object withTag (int tag, int tagClass) throws IOException {
		// The new header keeps the primitive, definite-length form, and the buffer is sized to
		// exactly header plus body.
		ASN1Header newHeader = new ASN1Header (tag, tagClass, 0, body.length);
		FixedByteArrayOutputStream wrappedStream = new FixedByteArrayOutputStream (newHeader.length() + body.length);
		newHeader.output (wrappedStream);
		wrappedStream.write (body);
// parse the re-tagged encoding back into an object
		return ASN1Utils.inputASN1Object (new UnsyncByteArrayInputStream (wrappedStream.getBytes()));
	}
}
