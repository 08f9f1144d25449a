package com.ixvetro.ASN1;

import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class <code>ASN1Header</code> contains the header that all data elements exhibit.
 * See  ITU-T Rec. X.690 (1997 E) specifications for a definition of ASN.1 BER encoding.
 */
public class ASN1Header implements Streamable, ASN1 {

    /**
     * the data field tag. The tag without the tag class.
     */
    private int tag;

    /**
     * the data field length, if known.
     */
    private int bodyLength;

    /**
     * the tag class. Possible values are UNIVERSAL, APPLICATION, CONTEXT_SPECIFIC, and PRIVATE.
     */
    private int tagClass;

    /**
     * the encoding method. Possible values are  PRIMITIVE, CONSTRUCTED, and UNKNOWN.
     */
    private int encodingMethod;

    /**
     * Construct an <code>ASN1Header</code> object from no information.
     */
    public ASN1Header() {
    }

    /**
     * Construct an <code>ASN1Header</code> object from a tag and a tag class.
     *
     * @param tag      The tag as an integer.
     * @param tagClass The tag class as an integer.
     */
    public ASN1Header(int tag, int tagClass) {
        // Encoding method 2 marks indefinite length. writeLength then emits the single 0x80 octet,
        // and lengthFieldLength counts one octet because -1 is below 0x80.
        this(tag, tagClass, 2, -1); // unknown encoding method and length
    }

    /**
     * Construct an <code>ASN1Header</code> object from a tag, tag class,
     * encoding method, and data length. If the object has a data size of 0,
     * then a length of 0 is appropriate.
     * If the object has an unknown data size, then tell the constructor
     * that the body length is unknown.
     *
     * @param tag            The tag as an integer.
     * @param tagClass       The tag class as an integer.
     * @param encodingMethod The encoding method as an integer.
     * @param bodyLength     The full length of the data identified by the header, in bytes.
     */
    public ASN1Header(int tag, int tagClass, int encodingMethod, int bodyLength) {
        this.tag = tag;
        this.tagClass = tagClass;
        this.encodingMethod = encodingMethod;
        this.bodyLength = bodyLength;
    }

    /**
     * Read an ASN1Header structure from an input stream.
     *
     * @param stream Where the header is read from.
     * @throws IOException If there's an error while reading from the stream.
     */
    public ASN1Header(InputStream stream) throws IOException {
        input(stream);
    }

    /**
     * Write the identifier octets of the header to the provided stream.
     *
     * @param s The stream where the field is written to.
     * @throws IOException in case of a low-level IO exception.
     */
    void writeIdentifier(OutputStream s) throws IOException {
        // Tags 0 to 30 fit in the low five bits; 31 there signals that the tag follows in base
        // 128. For example, tag 5, context-specific, primitive gives the single octet 0x85.
        int identifier = (tag < 31) ? tag : 31; // 31 is bit pattern 11111
        // tagClass is held already shifted (0, 0x40, 0x80 or 0xc0), so it is OR-ed in without
        // shifting.
        identifier |= tagClass;
        // Both constructed (1) and indefinite (2) set the bit, since X.690 allows the indefinite
        // length form only for constructed encodings.
        if (encodingMethod != 0) // not primitive
            identifier |= 0x20; // constructed bit
        s.write(identifier);
        // This threshold must match tagFieldLength, which counts these extra octets.
        if (tag >= 31) {
            ASN1Utils.outputBase128(tag, s);
        }
    }

    /**
     * Read the length bytes from the stream into the header.
     * Note that if the resulting length is too big, it might result in an
     * overflow.
     *
     * @param stream The stream to read bytes from.
     * @throws IOException in case of IO error.
     */
    void readLength(InputStream stream) throws IOException {
        int c = Utils.inputByte(stream) & 0xff;
        if (c < 0x80) // short form.
            bodyLength = c;
        else {
            // This overrides the method readIdentifier set, so readIdentifier must run first. A
            // length of -1 marks the size as unknown.
            if (c == 0x80) { // indefinite form.
                encodingMethod = 2;
                bodyLength = -1;
            } else { // long form.
                int lengthyBytes = c & 0x7f;
                // At most four length octets are accepted so the value fits a 32-bit int; a count
                // octet of 0xff (127 octets) is rejected here too.
                if (lengthyBytes > 4) {
                    throw new ASN1FormatException("Length is too big: takes " + lengthyBytes + " bytes");
                }
                bodyLength = 0;
                for (int i = 0; i < lengthyBytes; i += 1) {
                    bodyLength = (bodyLength << 8) | (Utils.inputByte(stream) & 0xff);
                }
                // Four octets with the top bit set wrap negative. For example, 84 80 00 00 00
                // gives 2147483648, which is reported unsigned.
                if (bodyLength < 0) {
                    throw new ASN1FormatException("Length is too big: " + (bodyLength & 0xffffffffL));
                }
            }
        }
    }

    /**
     * Get the number of bytes required to code the length value for the body.
     *
     * @return the number of bytes required to code the length value.
     */
    int lengthFieldLength() {
        int length;
        // Short form takes one octet for lengths below 128; long form adds the octets from
        // lengthBase256 after a count octet. This must agree with what outputLengthBytes writes,
        // or length() and totalLength() go wrong.
        if (bodyLength < 0x80)
            length = 0;
        else
            length = ASN1Utils.lengthBase256(bodyLength);
        length += 1;
        return length;
    }

    /**
     * Determine if the header has an appropriate encoding method.
     * This feature is needed by methods that read  objects of a specific type
     * from a stream. they have to determine if the current header follows
     * the format that they expect to see.
     *
     * @param type The type of the encoding method to check, as an integer.
     * @throws ASN1FormatException if the header's encoding method differs.
     */
    public void checkEncodingMethod(int type) throws ASN1FormatException {
        // Indefinite-length elements hold 2 here, so they fail a check for 1 as well as for 0.
        if (encodingMethod != type)
            throw new ASN1FormatException("Got encoding method " + encodingMethodToString(encodingMethod) +
                    " instead of " + encodingMethodToString(type) + ".");
    }

    /**
     * Determine if the native tag of the header equals an expected tag.
     * This feature is needed by methods that read a particular object
     * from a stream. they have to determine if the current header follows
     * the format that they expect to see.
     *
     * @param tag The tag to check, as an integer.
     * @throws ASN1FormatException if the header's tag isn't properly checked.
     */
    public void checkTag(int tag) throws ASN1FormatException {
        if (this.tag != tag)
            throw new ASN1FormatException("Got tag " + this.tag + " instead of " + tag + ".");
    }

    /**
     * Determine if the tag class of the header equals the expected tag class.
     * This feature is needed by methods that read a particular object
     * from a stream. they have to determine if the current header follows
     * the format that they expect to see.
     *
     * @param tagClass The expected tag class as an integer.
     * @throws ASN1FormatException if the header's tag class isn't properly checked.
     */
    public void checkTagClass(int tagClass) throws ASN1FormatException {
        if (this.tagClass != tagClass)
            throw new ASN1FormatException("Got tag class " + tagClassToString(this.tagClass) +
                    " instead of " + tagClassToString(tagClass) + ".");
    }

    /**
     * Write the length octets of the header to an output stream.
     *
     * @param s The stream where the field is written to.
     * @throws IOException in case of a low-level IO exception.
     */
    void writeLength(OutputStream s) throws IOException {
        if (encodingMethod == 2) // unknown length: indefinite form
            s.write(0x80);
        else
            ASN1Utils.outputLengthBytes(s, bodyLength);
    }

    /**
     * Get the number of bytes required to code the tag value.
     *
     * @return the number of bytes required to code the tag value.
     */
    int tagFieldLength() {
        int length;
        // Must agree with the threshold of 31 in writeIdentifier.
        if (tag < 31)
            length = 0;
        else
            length = ASN1Utils.lengthBase128(tag);
        length += 1; //account for the type identifier octet
        return length;
    }

    /**
     * Get a string describing an encoding method, as an integer.
     *
     * @param m The encoding method.
     * @return the string describing the encoding method.
     */
    public String encodingMethodToString(int m) {
        String[] types = {
                "primitive",
                "constructed",
                "constructed"
        };
        // Indexed directly by method 0 to 2; 2 also reads as constructed because indefinite length
        // implies it. Any other value throws ArrayIndexOutOfBoundsException.
        return types[m];
    }

    /**
     * Read the tag and encoding method bytes from the stream into the header.
     * Note that if the resulting tag is too big, it might result in an
     * overflow.
     *
     * @param stream The stream to read bytes from.
     * @throws IOException in case of an IO error.
     */
    void readIdentifier(InputStream stream) throws IOException {
        int c = Utils.inputByte(stream) & 0xff;
        tagClass = c & 0xc0; // extract tag class (11000000 binary)
        // This yields only 0 or 1; readLength may change it to 2.
        encodingMethod = (c & 0x20) == 0 ? 0 : 1; // primitive : constructed
        tag = (c & 0x1f); // extract tag data (00011111 binary)
        if (tag == 0x1f) { // larger tags are coded on more bytes, with the most significant bits first.
            tag = ASN1Utils.inputBase128(stream);
        }
    }

    /**
     * Get the encoded length of the object's body.
     *
     * @return the encoded length of the object's body.
     */
    public int getBodyLength() {
        return bodyLength;
    }

    /**
     * Get the encoding method of the object.
     *
     * @return the encoding method of the object.
     */
    public int getEncodingMethod() {
        return encodingMethod;
    }

    /**
     * Get the native tag of the object.
     * It doesn't include the tag class.
     *
     * @return the native tag of the object as an integer.
     */
    public int getTag() {
        return tag;
    }

    /**
     * Get the tag class of the object.
     *
     * @return the tag class of the object as an integer.
     */
    public int getTagClass() {
        return tagClass;
    }

    /**
     * Get the byte array from the header followed by the body of the object.
     *
     * @param input The stream where the body of the object is read from.
     * @return the resulting byte array.
     * @throws IOException in case of an IO error reading from the input stream.
     */
    public byte[] headerAndBody(InputStream input) throws IOException {
        byte[] body = readBody(input);
        int eoc = (encodingMethod == 2) ? 2 : 0; // end-of-contents octets for indefinite length
        FixedByteArrayOutputStream bytes = new FixedByteArrayOutputStream(length() + body.length + eoc);
        output(bytes);
        bytes.write(body);
        bytes.write(new byte[eoc]);
        return bytes.toByteArray();
    }

    /**
     * Input an object from an <code>InputStream</code>.
     * Make sure exactly the object is input from the stream,
     * informally, leave the stream "just behind".
     *
     * @param stream the stream containing the object.
     * @throws IOException IO exception during processing.
     */
    public void input(InputStream stream) throws IOException {
        // Identifier first: readLength may replace the encoding method set by readIdentifier.
        readIdentifier(stream);
        readLength(stream);
    }

    /**
     * Get the length of the header in bytes.
     * This length only takes the header into account.
     * It doesn't include the maximum encoded length of the object body:
     * totalLength() must be used for that purpose.
     *
     * @return The length of the header in bytes.
     * @see #totalLength
     */
    public int length() {
        return tagFieldLength() + lengthFieldLength();
    }

    /**
     * Output the object to an <code>OutputStream</code>.
     *
     * @param stream the stream where the object is to be written.
     * @throws IOException IO exception during processing.
     */
    public void output(OutputStream stream) throws IOException {
        writeIdentifier(stream);
        writeLength(stream);
    }

    /**
     * Read the data of the object from the specified stream,
     * according to the interpretation of the header
     *
     * @param stream the stream to read the data from,
     *               starting immediately following the header.
     * @return the data found in the stream according to the header directions.
     * @throws IOException in case of an IO error reading from the stream.
     */
    public byte[] readBody(InputStream stream) throws IOException {
        // Each inner element's header is copied and its body read by its own length;
        // definite-length constructed elements are copied whole without descending. Depth counts
        // inner indefinite elements so that only the outer end-of-contents stops the loop.
        if (encodingMethod == 2) { // indefinite length: read until end-of-contents
            UnsyncByteArrayOutputStream o = new UnsyncByteArrayOutputStream();
            int depth = 0; // nested indefinite-length elements still open
            while (true) {
                ASN1Header header = new ASN1Header();
                header.input(stream);
                // An end-of-contents marker is the two octets 00 00: universal class, tag 0,
                // length 0. The outer marker is not copied to the result.
                if ((header.tagClass == 0) && (header.tag == 0) && (header.bodyLength == 0)) {
                    if (depth == 0)
                        break;
                    depth -= 1;
                    o.write(new byte[2]);
                    continue;
                }
                header.output(o);
                if (header.encodingMethod == 2)
                    depth += 1;
                else
                    o.write(readBytes(stream, header.bodyLength));
            }
            return o.toByteArray();
        } else {
            return readBytes(stream, bodyLength);
        }
    }

    /**
     * Read a definite number of bytes from the stream, growing the result
     * only as the bytes actually arrive.
     *
     * @param stream the stream to read the bytes from.
     * @param length the number of bytes to read.
     * @return the bytes read.
     * @throws IOException in case of an IO error reading from the stream.
     */
    private static byte[] readBytes(InputStream stream, int length) throws IOException {
        final int chunkSize = 8192;
        // Up to 8192 bytes are allocated at once. Beyond that the result grows chunk by chunk, so
        // a large declared length cannot force a large allocation before the data is there. A zero
        // length gives an empty array.
        if (length <= chunkSize) {
            byte[] b = new byte[length];
            Utils.inputByteArray(b, stream);
            return b;
        }
        UnsyncByteArrayOutputStream o = new UnsyncByteArrayOutputStream();
        byte[] buf = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunkSize);
            // The last chunk gets a buffer of exactly n bytes, since inputByteArray is given only
            // the array and fills all of it.
            if (n < buf.length)
                buf = new byte[n];
            Utils.inputByteArray(buf, stream);
            o.write(buf, 0, n);
            remaining -= n;
        }
        return o.toByteArray();
    }

    /**
     * Skip the data of the object from the specified stream,
     * according to the interpretation of the header.
     * This methods has to be invoked according to the type specified by the header.
     *
     * @param stream the stream to read the data from,
     *               starting immediately following the header.
     * @throws IOException in case of an IO error reading from the stream.
     */
    public void skipBody(InputStream stream) throws IOException {
        // Mirrors the walk readBody makes over nested indefinite-length elements, discarding bytes
        // instead of collecting them.
        if (encodingMethod == 2) { // indefinite length: skip until end-of-contents
            int depth = 0; // nested indefinite-length elements still open
            while (true) {
                ASN1Header header = new ASN1Header();
                header.input(stream);
                if ((header.tagClass == 0) && (header.tag == 0) && (header.bodyLength == 0)) {
                    if (depth == 0)
                        break;
                    depth -= 1;
                    continue;
                }
                if (header.encodingMethod == 2) {
                    depth += 1;
                } else {
                    for (int i = 0; i < header.bodyLength; i += 1) {
                        Utils.inputByte(stream);
                    }
                }
            }
        } else {
            // A negative body length skips nothing.
            for (int i = 0; i < bodyLength; i += 1) {
                Utils.inputByte(stream);
            }
        }
    }

    /**
     * Get a string describing a tag class, as an integer.
     *
     * @param m The tag class.
     * @return the string that describes the tag class.
     */
    public String tagClassToString(int m) {
        String[] tagClasses = {
                "universal",
                "application",
                "context-specific",
                "private"
        };
        // Expects the shifted class value; the shift by 6 maps 0, 0x40, 0x80 and 0xc0 to indexes 0
        // to 3.
        return tagClasses[m >> 6];
    }

    /**
     * Get a string describing a universal ASN.1 tag, as an integer.
     *
     * @param t The universal tag.
     * @return the string that describes the universal tag.
     */
    public String tagToString(int t) {
        String[] tags = {
                "END OF CONTENTS",
                "BOOLEAN",
                "INTEGER",
                "BIT STRING",
                "OCTET STRING",
                "NULL",
                "OBJECT IDENTIFIER",
                "ObjectDescriptor",
                "EXTERNAL",
                "REAL",
                "ENUMERATED",
                "11",
                "12",
                "13",
                "14",
                "15",
                "SEQUENCE",
                "SET",
                "NumericString",
                "PrintableString",
                "T61String",
                "VideotexString",
                "IA5String",
                "UTCTime",
                "GeneralizedTime",
                "GraphicString",
                "VisibleString",
                "GeneralString",
                "UniversalString",
                "29",
                "BMPString"};
        // Universal tags up to 30 are named, with numbers standing in for the unnamed ones; higher
        // tags are printed in decimal. A negative tag throws.
        if (t < tags.length)
            return tags[t];
        else
            return Integer.toString(t);
    }

    /**
     * Convert the header to a human-readable string.
     *
     * @return the human-readable string describing the header.
     */
    public String toString() {
        String result = "";
        result += tagClassToString(tagClass) + " ";
        // Tag names only apply to the universal class; other classes print the number.
        result += ((tagClass == 0)? tagToString(tag) : Integer.toString(tag)) + " ";
        result += encodingMethodToString(encodingMethod);
        result += " length=";
        result += (encodingMethod == 2) ? "unknown" : Integer.toString(bodyLength);
        return result;
    }

    /**
     * Get the total encoded length of the object, both header and body, in bytes.
     * For "UNKNOWN" header types, the length reported is the sum of the header length
     * with the bodyLength variable, which might not be an accurate length in all cases.
     *
     * @return the total length of the object the header describes, in bytes.
     * @see #length
     */
    public int totalLength() {
        return length() + bodyLength;
    }
}
