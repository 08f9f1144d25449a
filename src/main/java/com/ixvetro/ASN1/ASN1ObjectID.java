package com.ixvetro.ASN1;

import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * Class <code>ASN1ObjectID</code> contains a sequence of non-negative integers
 * representing an object identifier.
 * See  ITU-T Rec. X.680 (1997 E) for a definition of ASN.1 BER encoding.
 */
public class ASN1ObjectID implements ASN1TaggedObject {

    /**
     * the encoded buffer value of the ObjectID.
     */
    private byte[] encodedValue;

    /**
     * the header of the object.
     */
    private ASN1Header header;

    /**
     * the hash code of the object.
     */
    private int hash;

    /**
     * the integer array representing the object.
     */
    private int[] value;

    /**
     * Construct an ASN1ObjectID object from a base object identifier and an arc.
     */
    public ASN1ObjectID(ASN1ObjectID base, int arc) {
        // The base's arcs are copied into a new array; the base is not changed.
        this(base.getValue(), arc);
    }

    /**
     * Construct an ASN1ObjectID object from a base object identifier and more arcs.
     */
    public ASN1ObjectID(ASN1ObjectID base, int[] moreArcs) {
        this(base.getValue(), moreArcs);
    }

    /**
     * Construct an ASN1ObjectID object from an InputStream.
     * If the input stream had more bytes following the object, they will remain unread.
     *
     * @throws IOException in case of input error.
     */
    public ASN1ObjectID(InputStream stream) throws IOException {
        input(stream);
    }

    /**
     * Construct an ASN1ObjectID object from a String,
     * where the various components are separated by dots.
     */
    public ASN1ObjectID(String s) {
        // StringTokenizer skips empty tokens, so leading, trailing or doubled dots are ignored:
        // "1..2." parses as 1.2.
        StringTokenizer st = new StringTokenizer(s, ".");
        int[] tmp = new int[st.countTokens()];
        try {
            for (int i = 0, length = tmp.length; i < length; i++) {
                tmp[i] = Integer.parseInt(st.nextToken());
            }
        } catch (NumberFormatException e) {
            // Parse failures are rethrown unchecked as InvalidFormatException.
            throw new InvalidFormatException(e.toString());
        }
        // At least two arcs are needed, since encodeArcs reads value[0] and value[1]
        // unconditionally.
        setValue(tmp);
    }

    /**
     * Construct an ASN1ObjectID object from a table of integers.
     */
    public ASN1ObjectID(int[] value) {
        // The array is kept, not copied, and getValue returns it; changing it later leaves
        // encodedValue, the header and the hash out of step.
        setValue(value);
    }

    /**
     * Construct an ASN1ObjectID object from a table of integers, plus one more integer.
     */
    public ASN1ObjectID(int[] base, int arc) {
        this(base, new int[]{arc});
    }

    /**
     * Construct an ASN1ObjectID object from a table of integers, plus two more integers.
     */
    public ASN1ObjectID(int[] base, int arc1, int arc2) {
        this(base, new int[]{arc1, arc2});
    }

    /**
     * Construct an ASN1ObjectID object from a table of integers, plus three more integers.
     */
    public ASN1ObjectID(int[] base, int arc1, int arc2, int arc3) {
        this(base, new int[]{arc1, arc2, arc3});
    }

    /**
     * Construct an ASN1ObjectID object from a table of integers, plus four more integers.
     */
    public ASN1ObjectID(int[] base, int arc1, int arc2, int arc3, int arc4) {
        this(base, new int[]{arc1, arc2, arc3, arc4});
    }

    /**
     * Construct an ASN1ObjectID object from two tables of integers.
     */
    public ASN1ObjectID(int[] base, int[] moreArcs) {
        int[] result = new int[base.length + moreArcs.length];
        System.arraycopy(base, 0, result, 0, base.length);
        System.arraycopy(moreArcs, 0, result, base.length, moreArcs.length);
        setValue(result);
    }

    /**
     * Read the body of an ObjectID from the supplied stream.
     *
     * @throws IOException in case of input error.
     */
    private static byte[] readContents(InputStream stream) throws IOException {
        ASN1Header header = new ASN1Header(stream);
        header.checkTagClass(0); // universal
        header.checkTag(6); // OBJECT IDENTIFIER
        header.checkEncodingMethod(0); // primitive
        return header.readBody(stream);
    }

    /**
     * Initialize the various fields of the object, given an array of integers.
     * Because this method is called from a constructor, it cannot be overriden.
     * @param value the value as an array of integers from which the object is built.
     */
    private void setValue(int[] value) {
        // encodedValue, the header length and the hash must all be recomputed together whenever
        // the arcs change.
        this.value = value;
        this.encodedValue = encodeArcs(value);
        header = new ASN1Header(6, 0, 0, encodedValue.length); // OBJECT IDENTIFIER, universal, primitive
        // -1 means the hash has not been computed yet.
        hash = -1;
    }

    /**
     * Write the contents of an object identifier to an output stream.
     *
     * @param value the array of the object's integer components.
     */
    private static void writeContents(OutputStream stream, int[] value) throws IOException {
        // The first two arcs share one base-128 subidentifier, 40 * first + second. For example,
        // 1.2 gives 42 (0x2A) and 2.100 gives 180 (0x81 0x34).
        ASN1Utils.outputBase128((value[0] * 40) + value[1], stream); // put the first two arcs.
        for (int i = 2, length = value.length; i < length; i++) {
            ASN1Utils.outputBase128(value[i], stream);
        }
    }

    /**
     * Get the length of the contents of object identifier, in bytes.
     */
    private static int contentLength(int[] value) {
        // This count must match the bytes writeContents and encodeArcs produce. For example,
        // 1.2.840 takes 1 + 2 = 3 octets, since 840 needs two base-128 digits.
        int i = ASN1Utils.lengthBase128(value[0] * 40 + value[1]); // the first two arcs share one subidentifier.
        for (int j = 2, length = value.length; j < length; j++) {
            i += ASN1Utils.lengthBase128(value[j]);
        }
        return i;
    }

    /**
     * Decode an object identifier of a byte array into an integer array.
     *
     * @param value the byte representation of the object.
     * @return the integer table representing the object.
     * @throws IOException in case of input error.
     */
    private static int[] decodeArcs(byte[] value) throws IOException {
        // The array is grown by doubling when full and trimmed to the exact count at the end.
        int[] arcs = new int[10]; // heuristic: there probably are less than 10 arcs...
        int arcCount = 2;
        UnsyncByteArrayInputStream stream = new UnsyncByteArrayInputStream(value);
        int c = ASN1Utils.inputBase128(stream);
        // Below 80 the first arc is 0 or 1 and the second is 0 to 39, so 42 decodes to 1.2. From
        // 80 up the first arc is 2 and the rest is the second, so 85 decodes to 2.5.
        if (c < 80) {
            arcs[0] = c / 40;
            arcs[1] = c % 40;
        } else {
            arcs[0] = 2;
            c -= 80;
            arcs[1] = c;
        }
        // available() counts the bytes left in the in-memory array, so every remaining byte is
        // decoded as base-128 arcs.
        while (stream.available() > 0) {
            if (arcCount >= arcs.length) {
                int[] a = new int[arcs.length * 2];
                System.arraycopy(arcs, 0, a, 0, arcs.length);
                arcs = a;
            }
            arcs[arcCount++] = ASN1Utils.inputBase128(stream);
        }
        // The result length must equal the arc count, since toString, suffix and encoding all walk
        // value.length.
        if (arcCount < arcs.length) {
            int[] a = new int[arcCount];
            System.arraycopy(arcs, 0, a, 0, arcCount);
            arcs = a;
        }
        return arcs;
    }

    /**
     * Encode an object identifier as an integer array into a byte array.
     *
     * @param value the integer representation of the object.
     * @return the byte representation of the object.
     */
    private static byte[] encodeArcs(int[] value) {
        byte[] result = new byte[contentLength(value)];
        // Same packing as writeContents, so output and getEncodedValue give the same bytes.
        int partialLength = 0;
        for (int i = 1, length = value.length; i < length; i++) {
            byte[] a = ASN1Utils.toBytesBase128(i == 1 ? value[0] * 40 + value[1] : value[i]);
            System.arraycopy(a, 0, result, partialLength, a.length);
            partialLength += a.length;
        }
        return result;
    }

    /**
     * Write an object identifier to an output stream, given a tag and a tag class.
     */
    private static void writeWithTag(OutputStream stream, int[] value, int tag, int tagClass) throws IOException {
        // Tag class and tag share one identifier octet, so the tag must be below 31.
        stream.write(tag + tagClass);
        ASN1Utils.outputLengthBytes(stream, contentLength(value));
        writeContents(stream, value);
    }

    /**
     * Read the integer array which represent the object from an input stream.
     *
     * @param stream the stream from which the object is input.
     * @return the integer array representing the object.
     * @throws IOException in case of an input error.
     */
    public static int[] inputValue(InputStream stream) throws IOException {
        return decodeArcs(readContents(stream));
    }

    /**
     * Output an object ID to a stream.
     *
     * @param stream the stream to be written to.
     * @param value  the array of the object's integer components.
     */
    public static void outputValue(OutputStream stream, int[] value) throws IOException {
        writeWithTag(stream, value, 6, 0); // OBJECT IDENTIFIER, tag class = universal
    }

    /**
     * Output an object ID to a stream with a supplied tag.
     * The tag class is context-specific.
     *
     * @param stream the stream to be written to.
     * @param value  the array of the object's integer components.
     * @param tag    the tag with which the object ID is to be written.
     */
    public static void outputValueWithTag(OutputStream stream, int[] value, int tag) throws IOException {
        writeWithTag(stream, value, tag, 128);
    }

    /**
     * Test the equality of a given object with this object.
     * The equality holds if the supplied object is also an object identifier with the same value.
     */
    public boolean equals(Object obj) {
        boolean result;
        if (this == obj)
            result = true;
        else if ((obj == null) || (getClass() != obj.getClass()))
            result = false;
        else {
            // Comparing encodings is equivalent to comparing arc lists. The getClass check above
            // keeps subclasses from equalling this class.
            byte[] s1 = this.getEncodedValue();
            byte[] s2 = ((ASN1ObjectID) obj).getEncodedValue();
            result = Utils.areEqual(s1,s2);
        }
        return result;
    }

    /**
     * Test the equality of a given prefix + one arc with this object.
     */
    public boolean equals(int[] prefix, int arc) {
        return equals(prefix, new int[]{arc});
    }

    /**
     * Test the equality of a given prefix + two arcs with this object.
     */
    public boolean equals(int[] prefix, int arc1, int arc2) {
        return equals(prefix, new int[]{arc1, arc2});
    }

    /**
     * Test the equality of a given prefix + three arcs with this object.
     */
    public boolean equals(int[] prefix, int arc1, int arc2, int arc3) {
        return equals(prefix, new int[]{arc1, arc2, arc3});
    }

    /**
     * Test the equality of a given prefix + four arcs with this object.
     */
    public boolean equals(int[] prefix, int arc1, int arc2, int arc3, int arc4) {
        return equals(prefix, new int[]{arc1, arc2, arc3, arc4});
    }

    /**
     * Test the equality of a given prefix + some arcs with this object.
     */
    public boolean equals(int[] prefix, int[] moreArcs) {
        // Builds a temporary object so that encodings can be compared.
        return equals(new ASN1ObjectID(prefix, moreArcs));
    }

    /**
     * Get the byte representation of the object ID.
     */
    public byte[] getEncodedValue() {
        return encodedValue;
    }

    /**
     * Get the header object of the object ID.
     */
    public ASN1Header getHeader() {
        return header;
    }

    /**
     * Get the integer table which gives the value of the object.
     */
    public int[] getValue() {
        return value;
    }

    /**
     * The hash code is based on the encoded value.
     */
    public int hashCode() {
        if (hash == -1)
            hash = new String(encodedValue).hashCode();
        return hash;
    }

    /**
     * Input an object from an <code>InputStream</code>.
     * Make sure exactly the object is input from the stream,
     * informally, leave the stream "just behind".
     */
    public void input(InputStream stream) throws IOException {
        setValue(inputValue(stream));
    }

    /**
     * Get the length of the object ID.
     */
    public int length() {
        return header.totalLength();
    }

    /**
     * Output the object to an <code>OutputStream</code>.
     * @param s the stream where the object is to be written.
     * @throws IOException IO exception during processing.
     */
    public void output(OutputStream s) throws IOException {
        header.output(s);
        // Re-encodes from the arcs; the bytes equal encodedValue.
        writeContents(s, getValue());
    }

    /**
     * Extract the suffix of the object ID based on a give prefix.
     * @return the suffix, as an integer array, if the given prefix is a real prefix, otherwise null.
     */
    public int[] suffix(int[] prefix) {
        int[] value = getValue();
        int[] result;
        // A prefix equal to the whole value gives an empty array; a non-prefix gives null.
        if (ASN1Utils.isPrefix(prefix, value)) {
            result = new int[value.length - prefix.length];
            System.arraycopy(value, prefix.length, result, 0, result.length);
        } else
            result = null;
        return result;
    }

    /**
     * String representation of an object id.
     */
    public String toString() {
        int[] value = getValue();
        StringBuffer result = new StringBuffer();
        result.append("OBJECT IDENTIFIER {");
        for (int i = 0, length = value.length; i < length; i++) {
            result.append(value[i]);
            if (i < length-1) // to avoid a trailing separator
                result.append(" ");
        }
        return result.append("}").toString();
    }

    /**
     * Compact string representation of an object id.
     */
    public String toStringCompact() {
        StringBuffer result = new StringBuffer();
        // Dotted form, such as 1.2.840, which the String constructor parses back.
        for (int i = 0, length = value.length; i < length; i++) {
            if (i > 0)
                result.append(".");
            result.append(value[i]);
        }
        return result.toString();
    }
}
