package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The AttributeTypeAndValueList class functions much in the same way as AttributeSet, but
 * stores an ordered list of AttributeTypeAndValue items.
 * <p>
 * The AttributeTypeAndValueList class specifically maps AttributeTypeAndValue objects to
 * a unique ASN1ObjectID key.
 *
 * @see AttributeTypeAndValue
 */
public class AttributeTypeAndValueList implements ASN1Object, java.lang.Cloneable {

    
    private Vector valueList = new Vector();
    private Hashtable typeIndex = new Hashtable();
    private transient ASN1Sequence cachedSequence;

    /**
     * Constructs an empty AttributeTypeAndValueList.
     */
    public AttributeTypeAndValueList() { }

    /**
     * Constructs a new AttributeTypeAndValueList by parsing data
     * from an input source.
     *
     * @param source Input source.
     * @exception IOException IO Error occured or input source does not conform to ASN1 format.
     */
    public AttributeTypeAndValueList(InputStream source) throws IOException { input(source); }

    // resets cache after a change in the object graph
    private void resetCache() { cachedSequence = null; }

    /**
     * Adds an AttributeTypeAndValue item to the list.  This is an overloaded method which 
     * allows the AttributeTypeAndValue to be instantiated by specifying the type and value as
     * separate entities.
     *
     * @param type The type of the data contained in value.
     * @param value The data contained by this item.
     * @return The overwritten item, null if no such item exists.
     */
    public AttributeTypeAndValue addAttribute(ASN1ObjectID type, ASN1Object value) {
	return addAttribute(new AttributeTypeAndValue(type, value));
    }

    /**
     * Adds an AttributeTypeAndValue to the AttributeTypeAndValueList.  If an 
     * item with the same AttributeTypeAndValue.getType() value exists in the list,
     * the old value will be removed, overwritten, and returned by this method.
     *
     * @param value The item to be added.
     * @return The old value, null if no old exists.
     */
    public AttributeTypeAndValue addAttribute(AttributeTypeAndValue value) {

	// The index holds the item that is currently listed for each type, so the same object is
	// removed from the list below.
	AttributeTypeAndValue rv = (AttributeTypeAndValue)typeIndex.get(value.getType());
	
	// A replaced type moves to the end of the list: with [a, b, c], adding a new b gives [a, c,
	// b].
	if (rv != null) 
	    valueList.removeElement(rv);
	valueList.addElement(value);
	// Both the list and the index must be updated together, because getAttribute reads the index
	// while the encoding reads the list.
	typeIndex.put(value.getType(), value);
	resetCache();
	return rv;
    }

    /**
     * The encoding follows list order, so the order in which items were added or parsed is kept on
     * output.
     */
    ASN1Sequence toASN1Sequence() {

	if (cachedSequence == null) {
	    cachedSequence = new ASN1Sequence(valueList);
	}
        return cachedSequence;
    }

    /**
     * Returns a shallow copy of this list.  The list contents are not themselves cloned.
     *
     * @return A shallow copy of this AttributeTypeAndValueList.
     */
    @Override
    public Object clone() {
	try {
	    AttributeTypeAndValueList newObj = 
		(AttributeTypeAndValueList)super.clone();
	    // The list and index are copied so that adding to the copy leaves this list unchanged,
	    // while the AttributeTypeAndValue items themselves are shared.
	    newObj.valueList = (Vector)valueList.clone();
	    newObj.typeIndex = (Hashtable)typeIndex.clone();
	    return newObj;
	} catch (CloneNotSupportedException e) {
	    // This class implements Cloneable, so super.clone does not throw here.
	    throw new InternalError(e.toString()); 
	}
    }

    /**
     * Returns the AttributeTypeAndValue item at location index.
     *
     * @param index List index.
     * @throws ArrayIndexOutOfBoundsException Will be thrown if index is invalid.
     */
    public AttributeTypeAndValue elementAt(int index) { return (AttributeTypeAndValue)valueList.elementAt(index);  }
    
    /**
     * Returns the Vector of AttributeTypeAndValue items stored within the list.
     *
     * @return A Vector of AttributeTypeAndValue items.
     */
    public Vector elements() { return valueList; }

    /**
     * Returns the AttributeTypeAndValue associated with the specified key, or null if 
     * no such AttributeTypeAndValue mapping exists.
     *
     * @param key The key associated with the AttributeTypeAndValue to be returned.
     * @return The value associated with the specified key.
     */
    public AttributeTypeAndValue getAttribute(ASN1ObjectID key) {
	return hasAttribute(key) ? (AttributeTypeAndValue)typeIndex.get(key) : null;
    }

    /**
     * Returns the ASN1Object contained by the AttributeTypeAndValue associated with the
     * specified key, or null if no such AttributeTypeAndValue mapping exists.
     *
     * @param key The key associated with the AttributeTypeAndValue containing the contained 
     *            object to be returned.
     * @return The object contained by the AttributeTypeAndValue associated with the specified 
     *         key.
     */
    public ASN1Object getAttributeValue (ASN1ObjectID key) {
	AttributeTypeAndValue atav = getAttribute(key);
	return (atav != null) ? atav.getValue() : null;
    }
    
    /**
     * Returns true if an AttributeTypeAndValue mapping for the specified attribute
     * type exists.
     *
     * @param key The AttributeTypeAndValue type to be tested.
     * @return True if a mapping exists for the specified type, otherwise false.
     */
    public boolean hasAttribute(ASN1ObjectID key) { return typeIndex.containsKey(key); }

    /**
     * Parses input source into an AttributeTypeAndValueList.  Any data stored in this
     * item is discarded.
     *
     * @param source Input source.
     * @exception IOException An IO Error occured or input source does not conform to ASN1 format.
     */
    @Override
    public void input(InputStream source) throws IOException {
	// Both structures are cleared before parsing; if an item fails to parse, the items read so far
	// remain.
	valueList.removeAllElements();
	typeIndex.clear();
	ASN1ConstructedInputStream s = new ASN1SequenceInputStream(source);
	while (s.hasMoreData()) {
	    AttributeTypeAndValue atav = new AttributeTypeAndValue(s); 
	    // Repeated types are all kept in the list, so size() and output count every item, but only
	    // the last one is in the index. A later addAttribute of that type removes only that last
	    // one.
	    valueList.addElement(atav);
	    // a later item of the same type replaces the earlier one in the index
	    typeIndex.put(atav.getType(), atav);
	}
	s.terminate();
	resetCache();
    }

    /**
     * Returns true if the AttributeTypeAndValueList contains no items.
     *
     * @return True if there are no items contained in this list.
     */
    public boolean isEmpty() { return valueList.isEmpty(); }

    /**
     * Returns the DER length of this AttributeTypeAndValueList.
     *
     * @return Length of DER representation.
     */
    @Override
    public int length() {
        // The length is taken from the same cached sequence that output writes, so the two stay
        // consistent.
        return this.toASN1Sequence().length();
    }

    /**
     * Writes the DER representation of this AttributeTypeAndValueList object.
     *
     * @param os The output stream.
     * @exception IOException An IO Error occured.
     */
    @Override
    public void output(OutputStream os) throws IOException { this.toASN1Sequence().output(os); }

    /**
     * Returns the number of AttributeTypeAndValue items within this list.
     *
     * @return Size of list. 
     */
    public int size() { return valueList.size(); }

    /**
     * Returns an easily readable String representation of this AttributeTypeAndValueList.
     *
     * @return String representation of the AttributeTypeAndValueList.
     */
    @Override
    public String toString() {
	// Items are listed in list order, for example "{ x, y }"; an empty list gives "{  }".
	StringBuffer buf = new StringBuffer();
	buf.append("{ ");
	int size = valueList.size();
	for (int i = 0; i < size; i++) {
	    buf.append(valueList.elementAt(i));
	    if (i < size - 1) 
		buf.append(", ");
	}
	buf.append(" }");
	return buf.toString();
    }

    /**
     * Returns an Enumeration of the AttributeTypeAndValue mapping keys contained 
     * within this list.
     *
     * @return An Enumeration of contained mapping keys.
     */
    public Enumeration types() { return typeIndex.keys(); }

} // AttributeTypeAndValueList
