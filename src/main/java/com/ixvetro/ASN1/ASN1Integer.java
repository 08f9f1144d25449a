package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * ASN1Integer
 * see ITU-T Rec. X.680 (1997 E) for a definition of ASN.1 BER encoding.
 */
public class ASN1Integer implements ASN1TaggedObject {

    /**
     * the header buffer.
     */
    private ASN1Header header;

    /**
     * the biginteger value of the integer.
     */
    private BigInteger value;

    /**
     * Construct an ASN1Integer object from a long.
     */
    public ASN1Integer(long value) {
        this(BigInteger.valueOf(value));
    }

    /**
     * Construct an ASN1Integer object from an InputStream.
     * If the input stream had other bytes following the object, they will remain unread.
     */
    public ASN1Integer(InputStream stream) throws IOException {
        setValue(inputValue(stream));
    }

    /**
     * Construct an ASN1Integer object from a biginteger value.
     */
    public ASN1Integer(BigInteger value) {
        setValue(value);
    }

    /**
     * Get the length (in bytes) of the contents of an integer to be coded
     * under BER.
     */
    private static int encodedLength(BigInteger value) {
        // Since bitLength excludes the sign bit, one more octet always leaves room for it: 0 and
        // 127 take 1 octet, 128 takes 2 (00 80), and -128 takes 1 (80).
        return (value.bitLength() / 8) + 1; // same length as toByteArray()
    }

    /**
     * This method doesn't write the tag!
     */
    private static void writeContents(OutputStream stream, BigInteger value) throws IOException {
        stream.write(value.toByteArray());
    }

    /**
     * Write an integer to an output stream, given a tag and a tag class.
     */
    private static void writeWithTag(OutputStream stream, BigInteger value, int tag, int tagClass) throws IOException {
        // Tag class and tag are added into one identifier octet, so the tag must be below 31; no
        // high-tag-number form is written here.
        stream.write(tagClass + tag);
        ASN1Utils.outputLengthBytes(stream, encodedLength(value));
        writeContents(stream, value);

    }

    /**
     * Set the value of the integer, and compute the corresponding values fo the header.
     */
    private void setValue(BigInteger value) {
        this.value = value;
        // The header is rebuilt for every value so length() stays consistent with the contents
        // written.
        header = new ASN1Header(2, 0, 0, encodedLength(value)); // INTEGER, universal, primitive
    }

    /**
     * Input an integer from an InputStream.
     */
    public static BigInteger inputValue(InputStream in) throws IOException {
        ASN1Header header;
        header = new ASN1Header(in);
        header.checkTagClass(0); // universal
        header.checkTag(2); // INTEGER
        header.checkEncodingMethod(0); // primitive
        byte[] content = header.readBody(in);
        // Content is read as big-endian two's complement; empty content makes BigInteger throw
        // NumberFormatException.
        return new BigInteger(content);
    }

    /**
     * Output an integer to a stream.
     *
     * @param stream the stream to be written to.
     * @param value  the value to be written.
     */
    public static void outputValue(OutputStream stream, int value) throws IOException {
        outputValue(stream, BigInteger.valueOf(value));
    }

    /**
     * Output an integer to a stream.
     *
     * @param stream the stream to be written to.
     * @param value  the value to be written.
     */
    public static void outputValue(OutputStream stream, BigInteger value) throws IOException {
        writeWithTag(stream, value, 2, 0); // INTEGER, tag class = universal
    }

    /**
     * Output an integer to a stream with the supplied tag by default in the
     * CONTEXT_SPECIFIC class
     *
     * @param stream the stream to be written to.
     * @param value  the value to be written.
     * @param tag    the tag associated with this integer.
     */
    public static void outputValueWithTag(OutputStream stream, BigInteger value, int tag) throws IOException {
        writeWithTag(stream, value, tag, 128); // context-specific
    }

    /**
     * Simple integer comparison.
     */
    public boolean equals(int v) {
        // The bit length check stops values outside int range from matching after intValue keeps
        // only their low 32 bits, for example 2^32 + 5 against 5.
        return (value.bitLength() <= 31) && value.intValue() == v;
    }

    /**
     * Get the header of the integer.
     */
    public ASN1Header getHeader() {
        return header;
    }

    /**
     * Get the value of the integer.
     */
    public BigInteger getValue() {
        return value;
    }

    /**
     * Input an integer from an InputStream.
     */
    public void input(InputStream in) throws IOException {
        setValue(inputValue(in));
    }

    public int intValue() {
        // Keeps only the low 32 bits of larger values.
        return value.intValue();
    }

    /**
     * Get the length (in bytes) of the integer.
     */
    public int length() {
        return header.totalLength();
    }

    public long longValue() {
        // Keeps only the low 64 bits of larger values.
        return value.longValue();
    }

    /**
     * Output an integer to a stream.
     */
    public void output(OutputStream stream) throws IOException {
        header.output(stream);
        writeContents(stream, value);
    }

    /**
     * String representation of an integer.
     */
    public String toString() {
        return "INTEGER " + value.toString();
    }
}
