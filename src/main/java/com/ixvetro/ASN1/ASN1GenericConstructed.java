package com.ixvetro.ASN1;

import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Class for generic ASN.1 constructed encoding types.
 */
public class ASN1GenericConstructed implements ASN1TaggedObject,
		ASN1Constructed {

	/**
	 * List of ASN.1 object elements. The type is ASN1Object.
	 */
	private Vector elementList = new Vector();

	/**
	 * We keep track of the contents length here. This is to be used when
	 * calculating the required body length we need when encoding.
	 */
	private int contentLength = 0;

	/**
	 * The header of this object. This is cleared when there is a change in the
	 * contents. This is calculated in the get.
	 */
	private ASN1Header cachedHeader = null;

	/**
	 * The encoding method to use. 0 outputs the elements in insertion order;
	 * any other value outputs them sorted by <code>ASN1Set</code>.
	 */
	private int encodingType = 0;

	/**
	 * Cached sorted array of elements. Cleared on <code>addElement</code>
	 * and <code>input</code>.
	 */
	private ASN1Object[] cachedElements = null;

	/**
	 * Tag and class of this type.
	 */
	private int tag, tagClass;

	/**
	 * Creates an empty ASN.1 object of the given tag and the
	 * <code>CONTEXT_SPECIFIC</code> tag class.
	 */
	public ASN1GenericConstructed(int tag) {
		this(tag, ASN1.CONTEXT_SPECIFIC);
	}

	/**
	 * Creates an empty ASN.1 object of the given tag and tag class.
	 */
	public ASN1GenericConstructed(int tag, int tagClass) {
		this.tag = tag;
		this.tagClass = tagClass;
	}

	/**
	 * Creates an ASN.1 object of the given tag embedded in the
	 * <code>ASN1Object</code> and the <code>CONTEXT_SPECIFIC</code> tag
	 * class.
	 */
	public ASN1GenericConstructed(ASN1Object o, int tag) {
		this(o, tag, ASN1.CONTEXT_SPECIFIC);
	}

	/**
	 * Creates an ASN.1 object of the given tag and tag class embedded in the
	 * <code>ASN1Object</code>.
	 */
	public ASN1GenericConstructed(ASN1Object o, int tag, int tagClass) {
		this(tag, tagClass);
		addElement(o);
	}

	/**
	 * Reads an ASN.1 object from an <code>InputStream</code>.
	 */
	public ASN1GenericConstructed(InputStream is) throws IOException {
		input(is);
	}

	/**
	 * Creates an <code>ASN1GenericConstructed</code> object from a
	 * <code>Vector</code> of <code>ASN1Object</code>. The elements are
	 * not copied to the new object-thus care must be taken not to alter the
	 * contents of the list after creating the object.
	 */
	public ASN1GenericConstructed(Vector v, int tag) {
		this(v, tag, ASN1.CONTEXT_SPECIFIC);
	}

	/**
	 * Creates an <code>ASN1GenericConstructed</code> object from a
	 * <code>Vector</code> of <code>ASN1Object</code> with a given tag and
	 * tag class. The elements are not copied to the new object-thus care must
	 * be taken not to alter the contents of the list after creating the object.
	 */
	public ASN1GenericConstructed(Vector v, int tag, int tagClass) {
		this(tag, tagClass);
		// The vector is shared, and contentLength is summed only here, so elements added to it
		// later are missing from the encoded length.
		elementList = v;
		contentLength = 0;
		int nElements = elementList.size();
		for (int i = 0; i < nElements; i++) {
			contentLength += ((ASN1Object) elementList.elementAt(i)).length();
		}
	}

	/**
	 * Reads an ASN.1 object from a byte array.
	 */
	public ASN1GenericConstructed(byte[] b) throws IOException {
		input(new UnsyncByteArrayInputStream(b));
	}

	/**
	 * Creates on first use, caches and then returns the sorted element array.
	 */
	private ASN1Object[] getElementArray() {
		if (cachedElements == null) {
			// The sort depends on encodingType and is reused until addElement or input clears it.
			cachedElements = ASN1Set.toSortedArray(elementList, encodingType);
		}
		return cachedElements;
	}

	/**
	 * Outputs the <code>Vector</code> of <code>ASN1Object</code> objects
	 * with the given tag and the <code>CONTEXT_SPECIFIC</code> tag class.
	 */
	public static void outputValue(OutputStream os, Vector v, int tag)
			throws IOException {
		outputValue(os, v, tag, ASN1.CONTEXT_SPECIFIC);
	}

	/**
	 * Outputs the <code>Vector</code> of <code>ASN1Object</code> objects
	 * with the given tag and tag class.
	 */
	public static void outputValue(OutputStream os, Vector v, int tag,
			int tagClass) throws IOException {
		// Always writes a definite length and the constructed bit, keeps vector order, and uses a
		// single identifier octet, so the tag must fit the five tag bits.
		int nElements = v.size();
		int contentLength = 0;
		for (int i = 0; i < nElements; i++) {
			contentLength += ((ASN1Object) v.elementAt(i)).length();
		}
		os.write(tagClass + ASN1.CONSTRUCTED + tag);
		ASN1Utils.outputLengthBytes(os, contentLength);
		int size = v.size();
		for (int i = 0; i < size; i++) {
			((ASN1Object) v.elementAt(i)).output(os);
		}
	}

	/**
	 * Appends the <code>ASN1Object</code> object to the <code>Vector</code>
	 * representation of this object.
	 */
	public void addElement(ASN1Object o) {
		elementList.addElement(o);
		// Each element's length is taken now; an element changed after adding leaves contentLength
		// stale.
		contentLength += o.length();
		// Clearing the header forces the next getHeader() to use the new contentLength.
		cachedHeader = null;
		cachedElements = null;
	}

	/**
	 * Returns the ASN.1 element at index <code>i</code>.
	 */
	public ASN1Object elementAt(int i) {
		return (ASN1Object) elementList.elementAt(i);
	}

	/**
	 * {@inheritDoc}
	 */
	public Vector elements() {
		return elementList;
	}

	/**
	 * Returns the first element.
	 */
	public ASN1Object firstElement() {
		// On an empty list Vector throws NoSuchElementException; the same holds for lastElement.
		return (ASN1Object) elementList.firstElement();
	}

	public int getEncodingType() {
		return encodingType;
	}

	public ASN1Header getHeader() {
		if (cachedHeader == null) {
			// Always definite length, even when the object was read from an indefinite encoding,
			// so re-output can differ from the input bytes.
			cachedHeader = new ASN1Header(tag, tagClass,
					ASN1.CONSTRUCTED_DEFINITE, contentLength);
		}
		return cachedHeader;
	}

	/**
	 * Returns the tag of this object.
	 */
	public int getTag() {
		return tag;
	}

	/**
	 * Returns the tag class of this object.
	 */
	public int getTagClass() {
		return tagClass;
	}

	public void input(InputStream is) throws IOException {
		ASN1Header h = new ASN1Header(is);
		// Any tag and class is accepted; only primitive form is rejected.
		if (h.getEncodingMethod() == ASN1.PRIMITIVE) {
			throw new ASN1FormatException("Constructed encoding expected.");
		}
		ASN1ConstructedInputStream cis = new ASN1ConstructedInputStream(is, h);
		// Tag and class come from the input, overriding any set by a constructor.
		tag = h.getTag();
		tagClass = h.getTagClass();
		elementList = new Vector();
		contentLength = 0;
		while (cis.hasMoreData()) {
			Streamable next = ASN1Utils.inputASN1Object(cis);
			elementList.addElement(next);
			contentLength += next.length();
		}
		// Checks that the definite length was used up, or consumes the end-of-contents octets.
		cis.terminate();
		cachedHeader = null;
		cachedElements = null;
	}

	/**
	 * Returns the last element.
	 */
	public ASN1Object lastElement() {
		return (ASN1Object) elementList.lastElement();
	}

	/**
	 * {@inheritDoc}
	 */
	public int length() {
		return getHeader().totalLength();
	}

	public void output(OutputStream os) throws IOException {
		getHeader().output(os);

		/*
		 * Output elements, sorted if required.
		 */
		if (encodingType == 0) {
			int size = elementList.size();
			for (int i = 0; i < size; i++) {
				((ASN1Object) elementList.elementAt(i)).output(os);
			}
		} else {
			ASN1Object[] sortedElements = getElementArray();
			for (int i = 0; i < sortedElements.length; i++) {
				sortedElements[i].output(os);
			}
		}

	}

	/**
	 * Sets the encoding type for this object; 0 keeps insertion order.
	 */
	public void setEncodingType(int encodingType) {
		// Reordering keeps the body length, so the cached header stays valid.
		this.encodingType = encodingType;
	}

	/**
	 * {@inheritDoc}
	 */
	public int size() {
		return elementList.size();
	}

	/**
	 * Returns this <code>ASN1GenericConstructed</code> type as an
	 * <code>ASN1Sequence</code>. The contents array is not copied, any
	 * changes in the <code>ASN1GenericConstructed</code> object with be
	 * reflected in the resulting sequence.
	 */
	public ASN1Sequence toSequence() {
		// The sequence shares elementList, so changes on either side show in both.
		return new ASN1Sequence(elementList);
	}

	/**
	 * Returns a <code>String</code> representation of this
	 * <code>ASN1GenericConstructed</code> object.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("GENERIC CONSTRUCTED [");
		switch (tagClass) {
		case ASN1.UNIVERSAL:
			buf.append("UNIVERSAL");
			break;
		case ASN1.APPLICATION:
			buf.append("APPLICATION");
			break;
		case ASN1.CONTEXT_SPECIFIC:
			buf.append("CONTEXT SPECIFIC");
			break;
		case ASN1.PRIVATE:
			buf.append("PRIVATE");
			break;
		default:
			// Unknown classes are shown as their number.
			buf.append(tagClass);
			break;
		}
		buf.append(' ');
		buf.append(tag);
		buf.append("] ");
		buf.append(Utils.toString(elementList));
		return buf.toString();
	}
}
