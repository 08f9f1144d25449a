package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of a document with null contents.
 * See  ITU-T Rec. X.680 (1997 E) for a definition of ASN.1 BER encoding.
 */
public class ASN1Null implements ASN1TaggedObject {

    /**
     * pre computed header.
     */
    private static final ASN1Header header = new ASN1Header(5, 0, 0, 0); // NULL, universal, primitive, empty

    /**
     * Construct an uninitialized object.
     */
    public ASN1Null() {
        super();
    }

    /**
     * Construct an ASN1Null object from an InputStream.
     *
     * @param stream The stream where the object reads data.
     * @throws IOException in case of an IO error.
     */
    public ASN1Null(InputStream stream) throws IOException {
        super();
        input(stream);
    }

    /**
     * Get the header of the object.
     */
    public ASN1Header getHeader() {
        // The same static header is shared by every ASN1Null.
        return header;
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
        // Reading only validates; nothing is stored, since every NULL has the same encoding.
        ASN1Header h = new ASN1Header(stream);
        h.checkTagClass(0); // universal
        h.checkTag(5); // NULL
        h.checkEncodingMethod(0); // primitive
        // A NULL must be primitive with empty contents; any other length is a format error.
        if (h.getBodyLength() != 0)
            throw new ASN1FormatException("NULL object has non-zero length.");
    }

    /**
     * Get the length of the ASN1Null.
     */
    public int length() {
        return header.totalLength();
    }

    /**
     * Output the object to an <code>OutputStream</code>.
     *
     * @param stream the stream where the object is to be written.
     * @throws IOException IO exception during processing.
     */
    public void output(OutputStream stream) throws IOException {
        // The body is empty, so output is always the two octets 05 00, matching a length() of 2.
        header.output(stream);
    }

    /**
     * Convert a ASN1Null to a human-readable string.
     */
    public String toString() {
        return "NULL";
    }
}
