package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The AttributeTypeAndValue class is used to store the X.509 identification of an object (ex: 
 * countryName).  As there are many different methods for identifying objects, AttributeTypeAndValue 
 * simply contains a generic object used to identify and hold values of common objects.
 */
public class AttributeTypeAndValue implements ASN1Object {

    private ASN1ObjectID type = null;
    private ASN1Object value = null;
    private ASN1Sequence cachedSequence;

    /**
     * Constructs a new AttributeTypeAndValue without a type or value.
     */
    public AttributeTypeAndValue() { }

    /**
     * Constructs a new AttributeTypeAndValue.
     *
     * @param type Type of data contained in value.
     * @param value The value associated with this AttributeTypeAndValue object.
     */
    public AttributeTypeAndValue(ASN1ObjectID type, ASN1Object value) {
	this.type = type;
	this.value = value;
    }

    /**
     * Parses an input source and attempts to parse the input source 
     * into an AttributeTypeAndValue object.
     *
     * @param source Input source.
     * @exception IOException An IO Error occured while parsing the input source or the parsed data does not conform to ASN1 format.
     */
    public AttributeTypeAndValue(InputStream source) throws IOException { input(source); }

    
    /* builds internal cached sequence */
    private ASN1Sequence buildSequence() {
        // The sequence holds the type first and then the value, in that fixed order; once built it
        // is reused until input or setValue clears it.
        if (cachedSequence == null) {
	    ASN1Sequence tmp = new ASN1Sequence();
	    tmp.addElement(type);
	    tmp.addElement(value);
	    cachedSequence = tmp;
	}
	return cachedSequence;
    }
    
    /* resets the cache to force subsequent buildSequence calls to regenerate the ASN1Sequence */
    private void resetCache() { cachedSequence = null; }

    /**
     * Returns the Object representing the type of data contained in value or null if no such type
     * exists.
     *
     * @return Type of data contained in value, null if no such type exists.
     */
    public ASN1ObjectID getType() { return type; }

    /**
     * Returns the data contained by this AttributeTypeAndValue object or null if no
     * data object exists.
     *
     * @return The data contained by this AttributeTypeAndValue object.
     */
    public ASN1Object getValue() { return value; }

    /**
     * Reads an AttributeTypeAndValue from an input source.  Any AttributeTypeAndValue currently associated
     * with this AttributeTypeAndValue is discarded and replaced with the AttributeTypeAndValue read from the
     * input source.
     *
     * @param source Input source.
     * @exception IOException An IO Error occured or value read from source did not conform to ASN1 format.
     */
    @Override
    public void input(InputStream source) throws IOException {
	ASN1ConstructedInputStream s = new ASN1SequenceInputStream(source);
	// The type must come first in the input, so a sequence that does not start with an object
	// identifier fails here before the value is read.
	type = new ASN1ObjectID(s);
	// The value may be any ASN.1 object, so no check is made that it suits the type.
	value = ASN1Utils.inputASN1Object(s);
	s.terminate();
	// The fields are replaced before the cache is cleared, so the cleared cache is rebuilt from
	// the parsed pair.
	resetCache();
    }

    /**
     * Returns the DER length of the AttributeTypeAndValue.
     *
     * @return Length of this Object represented in DER.
     */
    @Override
    public int length() {
        return this.buildSequence().length();
    }

    /**
     * Writes the DER representation of this AttributeTypeAndValue to an output source.
     *
     * @param os Output source.
     * @exception IOException IO Error occurred.
     */
    @Override
    public void output(OutputStream os) throws IOException {
	this.buildSequence().output(os);
    }

    /**
     * Sets the value associated with this AttributeTypeAndValue object to value.  
     * Already associated value is discarded.
     *
     * @param value Associated value.
     */
    public void setValue(ASN1Object value) { 
	// The type cannot be changed after construction; only the value can be, and every change must
	// clear the cache so length and output follow it.
	this.value = value;  
	resetCache();
    }

} // AttributeTypeAndValue
