package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * An Attribute is a type with a set of values:
 * <pre>
 * Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }
 * </pre>
 * It is the element of an {@link AttributeSet}, as used by PKCS #10 requests.
 */
public class Attribute implements ASN1Object {

    private ASN1ObjectID type = null;
    private Vector values = new Vector();
    private ASN1Sequence cachedSequence;

    /**
     * Constructs an Attribute with a single value.
     *
     * @param type Type of the attribute.
     * @param value Its value.
     */
    public Attribute(ASN1ObjectID type, ASN1Object value) {
	this.type = type;
	values.addElement(value);
    }

    /**
     * Constructs an Attribute with a list of values.
     *
     * @param type Type of the attribute.
     * @param values Vector of ASN1Object values.
     */
    public Attribute(ASN1ObjectID type, Vector values) {
	this.type = type;
	this.values = values;
    }

    /**
     * Parses an Attribute from an input source.
     *
     * @param source Input source.
     * @exception IOException An IO Error occured or the data does not conform to ASN1 format.
     */
    public Attribute(InputStream source) throws IOException { input(source); }

    /* builds internal cached sequence */
    private ASN1Sequence buildSequence() {
	if (cachedSequence == null) {
	    ASN1Set set = new ASN1Set();
	    for (int i = 0; i < values.size(); i++)
		set.addElement((ASN1Object)values.elementAt(i));
	    ASN1Sequence tmp = new ASN1Sequence();
	    tmp.addElement(type);
	    tmp.addElement(set);
	    cachedSequence = tmp;
	}
	return cachedSequence;
    }

    /* resets the cache to force subsequent buildSequence calls to regenerate the ASN1Sequence */
    private void resetCache() { cachedSequence = null; }

    /**
     * Adds a value to this Attribute.
     *
     * @param value The value to add.
     */
    public void addValue(ASN1Object value) {
	values.addElement(value);
	resetCache();
    }

    /**
     * Returns the type of this Attribute.
     *
     * @return The attribute type.
     */
    public ASN1ObjectID getType() { return type; }

    /**
     * Returns the values of this Attribute.
     *
     * @return Vector of ASN1Object values.
     */
    public Vector getValues() { return values; }

    /**
     * Reads an Attribute from an input source, replacing the type and values held.
     * Each value is read as a complete ASN.1 object.
     *
     * @param source Input source.
     * @exception IOException An IO Error occured or the data does not conform to ASN1 format.
     */
    @Override
    public void input(InputStream source) throws IOException {
	ASN1ConstructedInputStream s = new ASN1SequenceInputStream(source);
	type = new ASN1ObjectID(s);
	values = new Vector();
	ASN1ConstructedInputStream set = new ASN1SetInputStream(s);
	while (set.hasMoreData())
	    values.addElement(ASN1Utils.inputASN1Object(set));
	set.terminate();
	s.terminate();
	resetCache();
    }

    /**
     * Returns the DER length of the Attribute.
     *
     * @return Length of this Object represented in DER.
     */
    @Override
    public int length() {
	return buildSequence().length();
    }

    /**
     * Writes the DER representation of this Attribute to an output source.
     *
     * @param os Output source.
     * @exception IOException IO Error occurred.
     */
    @Override
    public void output(OutputStream os) throws IOException {
	buildSequence().output(os);
    }

    /**
     * Returns the type and values of this Attribute.
     */
    @Override
    public String toString() {
	return "type = " + type + ", values = " + values;
    }

} // Attribute
