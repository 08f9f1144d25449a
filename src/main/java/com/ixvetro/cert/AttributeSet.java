package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The AttributeSet class represents a set of Attributes.  The AttributeSet class provides
 * methods to manipulate Attributes without binding the design limits of this class to the
 * design limits of the specific class that uses Attributes.
 * <p>
 * An AttributeSet maps ASN1ObjectID keys to Attribute objects.  An AttributeSet object
 * implies no pre-defined attributes.
 * 
 * @see Attribute
 */
public class AttributeSet implements ASN1Object, java.lang.Cloneable {

    /* Maps attribute types to Attribute objects. */
    private Hashtable attributes;

    /*
     * Stored cached version of ASN1Set so that several calls (ex: several calls to length)
     * don't have to generate the set several times.
     */
    private ASN1Set cachedSet;

    /**
     * Constructs an empty set of Attributes.
     */
    public AttributeSet() { attributes = new Hashtable(); }

    /**
     * Parses input data into an AttributeSet object.
     *
     * @param source Data source.
     * @exception IOException IO Error occurred or input data doesn't conform to Attributes ASN1 format.
     */
    public AttributeSet(InputStream source) throws IOException { input(source); }

    // resets cache after a change in the object graph
    private void resetCache() { cachedSet = null; }

    /**
     * Adds an Attribute with the specified type and value.  If an Attribute of the
     * specified type already exists, it is replaced and returned.
     *
     * @param type The new Attribute's type.
     * @param value Single attribute value represented by an ASN1Object.
     * @return The attribute replaced by the added attribute, null if none.
     */
    public Attribute addAttribute(ASN1ObjectID type, ASN1Object value) 
    { return addAttribute(new Attribute(type, value)); }
    
    /**
     * Adds an Attribute with the specified vector list of values.  If any Attribute
     * already has the same type, the old attribute will be overwritten.
     *
     * @param type The new Attribute's type.
     * @param value list of ASN1Objects
     * @return The attribute replaced by the added attribute, null if none.
     */
    public Attribute addAttribute(ASN1ObjectID type, Vector value) 
    { return addAttribute(new Attribute(type, value));  }
    
    /**
     * Adds the specified attribute to this AttributeSet.  If any Attribute
     * already has the same type, it will be replaced.
     *
     * @param value The attribute to be added
     * @return The attribute replaced by the added attribute, null if none.
     */
    public Attribute addAttribute(Attribute value) {
	resetCache();
	// Attributes are keyed by their own type, so an attribute whose type matches an existing one
	// replaces it, and the set never holds two entries of one type.
	return (Attribute)attributes.put(value.getType(), value);
    }

    /**
     * Adds a value to the Attribute with the specified type.  If the Attribute
     * has not yet been added to this AttributeSet, this call is equivalent
     * to addAttribute(type, value).
     *
     * @param type Adds value to Attribute with this type.
     * @param value value to be added to the Attribute
     */
    public void addAttributeValue(ASN1ObjectID type, ASN1Object value) {
	// An existing attribute gains the value in place and keeps its position, while a missing one
	// is created with this single value.
	resetCache();
	Attribute oldAttr = getAttribute(type);
	if (oldAttr != null)
	    oldAttr.addValue(value);
	else addAttribute(type, value);
    }
    
    /**
     * Performs a shallow copy of this AttributeSet.  This implementation relies on
     * the call to Hashtable's clone() to perform the shallow copy.
     *
     * @return The cloned AttributeSet object.
     */
    @Override
    public Object clone() {
	// The new set shares the Attribute objects with this one, so adding a value to a shared
	// Attribute shows in both sets; only the table is separate.
	AttributeSet s = new AttributeSet();
	s.attributes = (Hashtable)attributes.clone();
	return s;
    }

    /**
     * Returns the value associated with the specified Object identifier.
     *
     * @param type The Object identifier used to identify this Attribute.
     * @return The Attribute, or null if a mapping for the specified type does not exist.
     */
    public Attribute getAttribute(ASN1ObjectID type) { 
	// Hashtable throws NullPointerException for a null type, so a null type is rejected rather
	// than reported as absent.
	return hasAttribute(type) ? (Attribute)attributes.get(type) : null;
    }

    /**
     * Returns a vector of values contained by the Attribute of the specified type,
     * or null if no such Attribute exists within this AttributeSet.
     *
     * @return Contained values.
     * @param type The object type of the values contained within this Attribute.
     */
    public Vector getAttributeValues(ASN1ObjectID type) {
	Attribute attr = getAttribute(type);
	return (attr != null) ? attr.getValues() : null;
    }
    
    /**
     * Returns true if an Attribute with the specified type exists in the AttributeSet.
     *
     * @param type The object type used to index the Attribute in question.
     * @return True if the Attribute exists within this AttributeSet.
     */
    public boolean hasAttribute(ASN1ObjectID type) { 
	return attributes.containsKey(type);
    }
    
    /**
     * Reads the contents of an AttributeSet in from an input source.  Any
     * Attributes contained in this AttributeSet are discarded and replaced
     * with the Attributes read from the input source.
     *
     * @param is Input source.
     * @exception IOException An IO Error occured or Attributes in the input source does not conform to ASN1 format.
     */
    @Override
    public void input(InputStream is) throws IOException {
	// The old table is replaced before parsing, so if an Attribute fails to parse, this set keeps
	// only the attributes read up to that point.
	attributes = new Hashtable();
	ASN1ConstructedInputStream s = new ASN1SetInputStream(is);
	while (s.hasMoreData()) {
	    Attribute p = new Attribute(s);
	    // If the input repeats a type, the later attribute replaces the earlier one, so size() can
	    // be smaller than the number of encoded attributes.
	    attributes.put(p.getType(), p);
	}
	s.terminate();
	// The cache is cleared after the table holds the parsed attributes, so the next length or
	// output is built from them.
	resetCache();
    }
    
    /**
     * Returns true if the AttributeSet contains no attribues.
     *
     * @return True if the AttributeSet is empty.
     */
    public boolean isEmpty() { 
	return attributes.isEmpty();  
    }

    /**
     * Returns the DER length of the AttributeSet.
     *
     * @return Length of this Object represented in DER.
     */
    @Override
    public int length() {
	return toASN1Set().length();
    }

    /**
     * Writes the DER representation of this AttributeSet to an output source.
     *
     * @param os Output source.
     * @exception IOException IO Error occurred.
     */
    @Override
    public void output(OutputStream os) throws IOException { 
	toASN1Set().output(os);  
    }

    /**
     * Returns number of attributes in the AttributeSet.
     *
     * @return The size of the AttributeSet.
     */
    public int size() { 
	return attributes.size(); 
    }
    
    /**
     * Returns an ASN1Set representing the AttributeSet.  The elements are
     * added in the order returned by types().
     *
     * @return An ASN1Set representing the AttributeSet.
     */
    public ASN1Set toASN1Set() {
	if (cachedSet == null) {
	    ASN1Set rv = new ASN1Set();
	    for (Enumeration e = types(); e.hasMoreElements();)
		rv.addElement((Attribute)attributes.get((ASN1ObjectID)e.nextElement()));
	    cachedSet = rv;
	}
	return cachedSet;
    }

    /**
     * Returns a string representation of this Attributes object.
     *
     * @return String representation of this object.
     */
    @Override
    public String toString() {
	// Only the types are listed, not the values, for example "{ a, b }"; an empty set gives "{ }".
	String rv = "{";
	for (Enumeration e = types(); e.hasMoreElements();) {
	    rv += " " + e.nextElement();
	    if (e.hasMoreElements())
		rv += ",";
	}
	rv += " }";
	return rv;
    }
    
    /**
     * Returns an Enumeration of the Attribute types contained in the 
     * AttributeSet.  
     *
     * @return Enumeration of Attribute types.
     */
    public Enumeration types() {
	// The order is whatever Hashtable yields and need not match the order in which attributes were
	// added.
	return attributes.keys();
    }

} // AttributeSet
