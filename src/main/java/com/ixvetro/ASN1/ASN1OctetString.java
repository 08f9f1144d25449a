package com.ixvetro.ASN1;

import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class <code>ASN1OctetString</code> contains an octet string.
 * See  ITU-T Rec. X.690 (1997 E) specification for a definition of ASN.1 BER encoding.
 */
public class ASN1OctetString implements ASN1TaggedObject {

    /**
     * the object's header.
     */
    private ASN1Header header;

    /**
     * the values of the octet string.
     */
    private byte[] value;

    /**
     * Construct an ASN1OctetString object from an InputStream.
     * If the input stream had other bytes following the object, they will remain unread.
     */
    public ASN1OctetString(InputStream stream) throws IOException {
        super();
        setValue(inputValue(stream));
    }

    /**
     * Construct an ASN1OctetString object from a byte array.
     */
    public ASN1OctetString(byte[] value) {
        super();
        setValue(value);
    }

    /**
     * Write an octet string to an output stream, given a tag and a tag class.
     */
    private static void writeTagged(OutputStream stream, byte[] value, int tag, int tagClass) throws IOException {
        writeTagged(stream, value, 0, value.length, tag, tagClass);
    }

    /**
     * Write an octet string to an output stream, given an offset, a length, a tag and a tag class.
     */
    private static void writeTagged(OutputStream stream, byte[] value, int offset, int length, int tag, int tagClass) throws IOException {
        // Tag class and tag share one identifier octet, so the tag must be below 31.
        stream.write(tagClass + tag);
        // The length written is the slice length, not value.length.
        ASN1Utils.outputLengthBytes(stream, length);
        stream.write(value, offset, length);
    }

    /**
     * Complete the initialization of the string of octet,
     * given a byte array.
     */
    private void setValue(byte[] value) {
        // The array is kept, not copied; getValue returns it and output writes it.
        this.value = value;
        this.header = makeHeader(value.length);
    }

    /**
     * Read an octet string from an InputStream.
     */
    public static byte[] inputValue(InputStream in) throws IOException {
        ASN1Header header;
        header = new ASN1Header(in);
        header.checkTagClass(0); // universal
        header.checkTag(4); // OCTET STRING
        // In the constructed form each segment is itself read as an OCTET STRING, recursively, and
        // the pieces are concatenated into one flat array.
        if (header.getEncodingMethod() != 0) { // Although not required by DER, we may want to handle the constructed case,
            // for indefinite byte blocks, for example.
            UnsyncByteArrayOutputStream o = new UnsyncByteArrayOutputStream();
            ASN1ConstructedInputStream stream = new ASN1ConstructedInputStream(in, header);
            while (stream.hasMoreData()) {
                // Segments must carry universal tag 4 as well; the recursive call checks this.
                o.write(inputValue(stream));
            }
            // Called only after the last segment, once hasMoreData reports none left.
            stream.terminate();
            return o.toByteArray();
        }
        return header.readBody(in);
    }

    /**
     * Produce a header for the primitive string of octets.
     */
    public static ASN1Header makeHeader(int length) {
        // Always primitive, even for values read from a constructed encoding, so re-output can
        // differ from the input bytes.
        return new ASN1Header(4, 0, 0, length); // OCTET STRING, universal, primitive
    }

    /**
     * Output an octet string to a stream.
     *
     * @param stream the stream to be written to.
     * @param value  the bytes to be written.
     */
    public static void outputValue(OutputStream stream, byte[] value) throws IOException {
        writeTagged(stream, value, 4, 0);
    }

    /**
     * Output an octet string to a stream.
     *
     * @param stream  the stream to be written to.
     * @param value   the bytes to be written.
     * @param offset  the offset in the byte array were the bytes start.
     * @param length  the number of bytes to be output.
     */
    public static void outputValue(OutputStream stream, byte[] value, int offset, int length) throws IOException {
        // The caller must keep offset and length within the array.
        writeTagged(stream, value, offset, length, 4, 0);
    }

    /**
     * Output an octet string to a stream with the supplied tag by default in the
     * CONTEXT_SPECIFIC class
     *
     * @param stream the stream to be written to.
     * @param value  the bytes to be written.
     * @param tag    the tag associated with this octet string.
     */
    public static void outputValueWithTag(OutputStream stream, byte[] value, int tag) throws IOException {
        writeTagged(stream,value, tag, 128);
    }

    /**
     * Output an octet string to a stream with the supplied tag by default in the
     * CONTEXT_SPECIFIC class
     *
     * @param stream the stream to be written to.
     * @param value  the bytes to be written.
     * @param offset the offset in the byte array were the bytes start.
     * @param length the number of bytes to be output.
     * @param tag    the tag associated with this octet string.
     */
    public static void outputValueWithTag(OutputStream stream, byte[] value, int offset, int length, int tag) throws IOException {
        writeTagged(stream, value, offset, length, tag, 128);
    }

    /**
     * Get the header of the octet string.
     */
    public ASN1Header getHeader() {
        return header;
    }

    /**
     * Get the value (and internal representation) of the octet string.
     */
    public byte[] getValue() {
        return value;
    }

    /**
     * Read an object from the supplied input stream.
     *
     * @param stream where the object data is read from.
     * @throws IOException in case of an I/O error.
     */
    public void input(InputStream stream) throws IOException {
        setValue(inputValue(stream));
    }

    /**
     * Compute the total length of the octet string (bytes and header).
     */
    public int length() {
        // Follows the primitive header built in setValue, not the form the value was read in.
        return header.totalLength();
    }

    /**
     * Output the octet string to the supplied output stream.
     *
     * @param s where the object data is written to.
     * @throws IOException in case of an I/O error.
     */
    public void output(OutputStream s) throws IOException {
        header.output(s);
        s.write(value);
    }

    /**
     * Get a String representation of an octet string.
     */
    public String toString() {
        return "OCTET STRING " + Utils.toHexString(value);
    }
}
