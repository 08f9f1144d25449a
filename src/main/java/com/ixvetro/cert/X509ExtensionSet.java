/*
 * Holds an ordered set of certificate extensions with at most one per object ID, read and written
 * as one ASN.1 sequence. A map from ID to extension serves lookups while a vector keeps the
 * encoding order, and addExtension updates both together. The encoded sequence is cached and
 * dropped when the contents change.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.UnsyncHashtable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class X509ExtensionSet implements ASN1Object {

    private UnsyncHashtable extensionsByType = new UnsyncHashtable();
    /**
     * Encoding order; holds the same extensions as extensionsByType.
     */
    private Vector extensionList = new Vector();
    private ASN1Sequence cachedSequence = null;

    public X509ExtensionSet() {}

    public X509ExtensionSet(InputStream in) throws IOException {
	input(in);
    }

    public X509ExtensionSet(Vector extensions) {
	int xcount = extensions.size();
	for (int i=0;i<xcount;i++) {
	    addExtension((X509Extension) extensions.elementAt(i));
	}
    }

    private ASN1Sequence buildSequence() {
	if (cachedSequence == null) {
	    ASN1Sequence seq = new ASN1Sequence();
	    int xcount = extensionList.size();
	    for (int i=0;i<xcount;i++) {
		seq.addElement((X509Extension) extensionList.elementAt(i));
	    }
	    cachedSequence = seq;
	}
	return cachedSequence;
    }

    private void clearCache() {
	cachedSequence = null;
    }

    /**
     * Replacing an extension of the same ID moves it to the end: with [A, B, C], adding B2 of B's
     * type gives [A, C, B2] and returns B; with no match it returns null.
     */
    public X509Extension addExtension(X509Extension ext) {
	clearCache();
	X509Extension result =
	    (X509Extension) extensionsByType.get(ext.getType());
	if (result != null) {
	    extensionList.removeElement(result);
	}
	extensionList.addElement(ext);
	extensionsByType.put(ext.getType(), ext);
	return result;
    }

    public X509Extension getExtension(ASN1ObjectID oid) {
	return (X509Extension) extensionsByType.get(oid);
    }

    public Vector getExtensions() {
	// A shallow copy, so callers can change the returned vector without touching this set.
	Vector result = new Vector();
	int xcount = extensionList.size();
	for (int i=0;i<xcount;i++) {
	    result.addElement(extensionList.elementAt(i));
	}
	return result;
    }

    public boolean hasExtension(ASN1ObjectID oid) {
	return extensionsByType.containsKey(oid);
    }

    public boolean hasUnrecognizedCriticalExtension() {
	boolean result = false;
	int xcount = extensionList.size();
	// Stops at the first critical extension whose ID has no registered class.
	for (int i=0;i<xcount && !result;i++) {
	    X509Extension ext = (X509Extension) extensionList.elementAt(i);
	    if (ext.getCritical() && !ext.isRecognized()) {
		result = true;
	    }
	}
	return result;
    }

    public void input(InputStream in) throws IOException {
	extensionList.removeAllElements();
	extensionsByType.clear();
	ASN1ConstructedInputStream sin = new ASN1SequenceInputStream(in);
	// Each element goes through inputInstance, so registered IDs yield their subclasses, and a
	// later duplicate ID replaces an earlier one.
	while (sin.hasMoreData()) {
	    addExtension(X509Extension.inputInstance(sin));
	}
	sin.terminate();
	clearCache();
	// An empty sequence is rejected only after the old contents were cleared, leaving the set
	// empty.
	if (size() == 0) {
	    throw new ASN1FormatException
		("Extension set must contain at least 1 extension");
	}
    }

    public int length() {
	return buildSequence().length();
    }

    public void output(OutputStream out) throws IOException {
	buildSequence().output(out);
    }

    public int size() {
	return extensionList.size();
    }

    public String toString() {
	StringBuffer result = new StringBuffer();
	result.append('{');
	int xcount = extensionList.size();
	for (int i=0;i<xcount;i++) {
	    result.append(extensionList.elementAt(i).toString());
	    if (i < xcount - 1) {
		result.append(", ");
	    }
	}
	return result.append('}').toString();
    }

    /**
     * Keys come from the map, not the ordered list.
     */
    public Enumeration types() {
	return extensionsByType.keys();
    }

}
