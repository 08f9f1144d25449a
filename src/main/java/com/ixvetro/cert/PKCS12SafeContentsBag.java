/*
 * Represents a PKCS#12 bag whose value is a nested sequence of other bags, held in a Vector that
 * the constructors, addBag, setBags or parsing fill. The encoded form is built lazily by
 * buildSequence and cached. Every mutator calls invalidate, which drops that cache and tells the
 * owning safe to drop its own, so the enclosing structure is re-encoded on the next length or
 * output call.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class PKCS12SafeContentsBag extends PKCS12Bag {
    private ASN1Sequence cachedSequence;
    private PKCS12Safe safe;
    private Vector bags;
    
    public PKCS12SafeContentsBag(PKCS12Safe safe) {
	this.safe = safe;
    }

    public PKCS12SafeContentsBag(PKCS12Safe safe, ASN1Sequence seq) 
    throws IOException {
	this(safe);
	input(seq);
    }

    public PKCS12SafeContentsBag(PKCS12Safe safe, InputStream in) 
    throws IOException {
	this(safe);
	input(in);
    }

    public PKCS12SafeContentsBag(PKCS12Safe safe, Vector bags) {
	this(safe);
	this.bags = bags;
    }

    /**
     * Returns the cached encoding when present. Otherwise it builds the bagId, the nested bags
     * wrapped in an explicit [0] tag and any attributes, then caches the result.
     */
    private ASN1Sequence buildSequence() {
	ASN1Sequence r;

	if (cachedSequence != null) r = cachedSequence;
	else {
	    r = new ASN1Sequence();
	    
	    // bagId
	    r.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 6));

	    // bagValue
	    ASN1Sequence s = new ASN1Sequence(bags);
	    r.addElement(new ASN1GenericConstructed(s, 0));

	    // bagAttributes
	    ASN1Set attr = outputAttrsASN1();
	    if (attr != null) r.addElement(attr);

	    cachedSequence = r;
	}
	
	return r;
    }
    
    @Override
    void invalidate() {
	this.cachedSequence = null;

	if (safe != null) safe.invalidate();
    }
    
    public void addBag(PKCS12Bag bag) {
	if (bags == null) bags = new Vector();
	bags.addElement(bag);
	invalidate();
    }
    
    /**
     * Returns the live Vector. Adding to it directly skips invalidate, so a cached encoding is not
     * cleared.
     */
    public Vector getBags() {
	return bags;
    }

    public void input(ASN1Sequence seq) throws IOException {
	try {
	    // bagValue
	    ASN1GenericConstructed cons = 
		(ASN1GenericConstructed)seq.elementAt(1);
	    ASN1Sequence s = (ASN1Sequence)cons.elementAt(0);
	    
	    // The bags vector is replaced only after the bagValue has been located. Any cast or index
	    // failure surfaces as ASN1FormatException.
	    bags = new Vector();
	    int n = s.size();
	    for (int i=0; i<n; i++) {
		// Nested bags are parsed with null as the first argument instead of this bag's safe.
		PKCS12Bag bag = parseBag(null, (ASN1Sequence)s.elementAt(i));
		bags.addElement(bag);
	    }
	} catch (ClassCastException e) {
	    throw new ASN1FormatException(e.toString());
	} catch (IndexOutOfBoundsException e) {
	    throw new ASN1FormatException(e.toString());
	}
	// Clears this bag's cache and the safe's cache, so the next output re-encodes the parsed bags.
	invalidate();
    }
    
    @Override
    public void input(InputStream in) throws IOException {
	ASN1Sequence seq = new ASN1Sequence(in);
	input(seq);
    }
    
    @Override
    public int length() {
	return buildSequence().length();
    }
    
    @Override
    public void output(OutputStream out) throws IOException {
	buildSequence().output(out);
    }
    
    public void setBags(Vector bags) {
	this.bags = bags;
	invalidate();
    }
    
    @Override
    public String toString() {
	StringBuffer b = new StringBuffer();
	if (friendlyName != null) 
	    b.append("friendlyName = \""+friendlyName+"\", ");
	if (localKeyID != null) 
	    b.append("localKeyID = "+Utils.toHexString(localKeyID)+", ");
	b.append("bags = {");
	int size = bags.size();
	for (int i=0; i<size; i++) {
	    Object bag = bags.elementAt(i);
	    b.append(bag.toString());
	    if (i != (size-1)) b.append(", ");
	}
	b.append('}');
	return b.toString();
    }
}
