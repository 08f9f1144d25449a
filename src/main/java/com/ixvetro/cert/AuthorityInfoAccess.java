package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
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
 * The AuthorityInfoAccess class represents an X.509 extension which indicates how
 * to access Certificate Authority (CA) information and services for the issuer 
 * of the X.509 certificate in which this AuthorityInfoAccess object is an 
 * extension.
 */

public class AuthorityInfoAccess implements ASN1Object {

    /**
     * Each access method maps to a Vector of GeneralName locations, kept in the order they were
     * added.
     */
    private Hashtable accessDescriptionsByMethod = new Hashtable();
    // Each element is an Object[] { ASN1ObjectID, GeneralName } pair, kept in the order added.
    private Vector accessDescriptionsInOrder = new Vector();
    private ASN1Sequence cachedSequence = null;

    /**
     * Constructs an empty AuthorityInfoAccess object.  AccessDescriptions should be added
     * by calling addAccessDescription.
     */
    public AuthorityInfoAccess() {
	super();
    }

    /**
     * Parses input data to create a new AuthorityInfoAccess object.
     * A zero-length AuthorityInfoAccess is rejected with an ASN1FormatException.
     *
     * @param source the input data.
     * @exception ASN1FormatException zero-length AuthorityInfoAccess.
     * @exception IOException IO error occurred or input data violates ASN1 format.
     */
    public AuthorityInfoAccess(InputStream source) throws IOException {
	super();
	input(source);
    }

    // resets internal cache after a modification to the object graph
    private void resetCache() { 
	cachedSequence = null;  
    }

    // builds ASN1Sequence representation of this instance
    private ASN1Sequence toASN1Sequence() {

	// Entries are written in the order they were added, so parsed input keeps its original order.
	if (cachedSequence == null) {
	    ASN1Sequence tmpSeq = new ASN1Sequence();
	    for (Enumeration e = accessDescriptionsInOrder.elements(); e.hasMoreElements();) {
		Object[] pair = (Object[])e.nextElement();
		ASN1Sequence accessDesc = new ASN1Sequence();
		accessDesc.addElement((ASN1ObjectID)pair[0]);
		accessDesc.addElement((GeneralName)pair[1]);
		tmpSeq.addElement(accessDesc);
	    }
	    cachedSequence = tmpSeq;
	}
	return cachedSequence;
    }

    /**
     * Returns an Enumeration of all access methods stored in this
     * instance.
     *
     * @return Enumeration of access methods.
     */
    public Enumeration accessMethods() {
	return accessDescriptionsByMethod.keys();
    }

    /**
     * Adds the specified access description to this instance.
     *
     * @param accessMethod new access method.
     * @param accessLocation method's associated access location.
     */
    public void addAccessDescription(ASN1ObjectID accessMethod, GeneralName accessLocation) {
	// A repeated method adds another location instead of replacing the earlier one.
	Vector vLoc = (Vector)accessDescriptionsByMethod.get(accessMethod);
	if (vLoc == null)
	    vLoc = new Vector();
	vLoc.addElement(accessLocation);
	// The put is needed only when a new Vector was created; for an existing one it stores the same
	// Vector again.
	accessDescriptionsByMethod.put(accessMethod, vLoc);
	accessDescriptionsInOrder.addElement(new Object[] { accessMethod, accessLocation });
	resetCache();
    }

    /**
     * Returns a Vector of accessLocation values or null if the specified
     * access method doesn't exist within this instance or has no locations.
     *
     * @param accessMethod access method whose value is to be returned.
     * @return vector of GeneralName access descriptions.
     */
    public Vector getAccessDescriptions(ASN1ObjectID accessMethod) {
	Vector v = (Vector)accessDescriptionsByMethod.get(accessMethod);
	// The stored Vector itself is returned, and an empty one is reported the same as an absent
	// method.
	return (v == null) || (v.size() <= 0) ? null : v;
    }

    /**
     * Returns true if the specified access method is contained within
     * this instance.
     *
     * @param accessMethod access method to be queried.
     * @return true if the method exists, false otherwise.
     */
    public boolean hasAccessMethod(ASN1ObjectID accessMethod) {
	return getAccessDescriptions(accessMethod) != null;
    }

    /**
     * Reads AuthorityInfoAccess data from an input source and populates
     * the object graph with this data.  Any data previously contained
     * by this instance is lost.
     * <p>
     * A zero-length AuthorityInfoAccess is rejected with an ASN1FormatException.
     *
     * @param source the input data.
     * @exception ASN1FormatException zero-length AuthorityInfoAccess.
     * @exception IOException IO error occurred or input data violates ASN1 format.
     */
    @Override
    public void input(InputStream source) throws IOException {
	// The cache is cleared before parsing so that a failed parse cannot leave an encoding built
	// from the old contents.
	resetCache();
	accessDescriptionsByMethod = new Hashtable();
	accessDescriptionsInOrder = new Vector();
	ASN1ConstructedInputStream s = new ASN1SequenceInputStream(source);
	while (s.hasMoreData()) {
	    // Each AccessDescription is its own inner sequence holding a method identifier followed by
	    // one GeneralName.
	    ASN1ConstructedInputStream info = new ASN1SequenceInputStream(s);
	    addAccessDescription(new ASN1ObjectID(info), new GeneralName(info));
	    info.terminate();
	}
	s.terminate();

	// This check runs only after the whole sequence has been read; when it throws, the instance is
	// left empty.
	if (accessDescriptionsByMethod.size() == 0)
	    throw new ASN1FormatException("Sequence must contain at least 1 access description");
    }

    /**
     * Returns the DER length of this instance.
     *
     * @return DER length of this instance.
     */
    @Override
    public int length() {
	return toASN1Sequence().length();
    }

    /**
     * Returns the number of access methods contained within this
     * instance.
     *
     * @return access method count.
     */
    public int methodCount() {
	return accessDescriptionsByMethod.size();
    }

    /**
     * Writes the DER representation of this instance to an 
     * output device.
     *
     * @param dest output device.
     * @exception IOException IO Error occured.
     */
    @Override
    public void output(OutputStream dest) throws IOException {
	toASN1Sequence().output(dest);
    }

    /**
     * Returns a string representation of the instance.
     *
     * @return string representation.
     */
    @Override
    public String toString() {
	// Methods are shown in compact form, one "{method,location}" pair per location.
	String val = "AuthorityAccessInfo {";
	for (Enumeration e = accessMethods(); e.hasMoreElements();) {
	    ASN1ObjectID accessMethod = (ASN1ObjectID)e.nextElement();
	    Vector v = getAccessDescriptions(accessMethod);
	    if (v != null) {
		for (Enumeration f = v.elements(); f.hasMoreElements();) {
		    val += " {" + accessMethod.toStringCompact() + "," + (GeneralName)f.nextElement() + "}";
		}
	    }
	}
	return val + " }";
    }
} // AuthorityInfoAccess
