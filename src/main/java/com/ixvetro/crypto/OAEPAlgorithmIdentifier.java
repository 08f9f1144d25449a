/*
 * Represents the OAEP padding algorithm identifier, holding the hash, mask generation and p-source
 * identifiers both in fields and in the base class's ASN.1 parameter sequence. The explicit-field
 * constructor encodes them with buildParameters, which leaves out any that equal the defaults
 * (SHA-1, MGF1 with SHA-1, pSpecified with an empty octet string). The ASN.1 and stream paths
 * decode the other way through parseParameters, which restores the omitted defaults. Parsing reads
 * getParameters, so it must run after the base class has stored the parameters.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**

 * Algorithm identifier for OAEP padding.
 */
public class OAEPAlgorithmIdentifier extends AlgorithmIdentifier {

    private AlgorithmIdentifier hashFunc;
    private AlgorithmIdentifier maskGenFunc;
    private AlgorithmIdentifier pSourceFunc;

    /**
     * oaepID names this padding scheme; pSpecifiedID names the p-source function used in the
     * default.
     */
    static final ASN1ObjectID
    oaepID = new ASN1ObjectID(ASN1Utils.pkcsID, 1, 7),
	pSpecifiedID = new ASN1ObjectID(ASN1Utils.pkcsID, 1, 9);
    /**
     * Default p-source is pSpecified with an empty octet string; buildParameters compares against
     * it with equals.
     */
    static final AlgorithmIdentifier
    defaultPSourceAlgID = new AlgorithmIdentifier(pSpecifiedID, new ASN1OctetString(new byte[0]));

    /**
       Constructs OAEPAlgorithmIdentifier with default values:
        hashFunc        sha1
        maskGenFunc     mgf1SHA1
        pSourceFunc     pSpecified   emptyString
    */
    public OAEPAlgorithmIdentifier() {
	// All three defaults are passed, so buildParameters encodes an empty sequence.
	this(AlgID.sha1, AlgID.mgf1WithSHA1, defaultPSourceAlgID);
    }

    /**
     * Constructs OAEPAlgorithmIdentifier from an ASN.1 object.
     */
    public OAEPAlgorithmIdentifier(ASN1Object o)
	throws AlgorithmIdentifierException {
	// super stores oaepID and the parameters first so parseParameters can read them through
	// getParameters.
	super(oaepID, o);
	parseParameters();
    }

    /**
     * Constructs oaepPadding from explicit fields
     */
    public OAEPAlgorithmIdentifier (AlgorithmIdentifier hashFunc,
				    AlgorithmIdentifier maskGenFunc,
				    AlgorithmIdentifier pSourceFunc) {
	// The parameters must exist in the super call, so buildParameters is static and runs before
	// the fields are assigned.
	super(oaepID, buildParameters(hashFunc, maskGenFunc, pSourceFunc));
	this.hashFunc    = hashFunc;
	this.maskGenFunc = maskGenFunc;
	this.pSourceFunc = pSourceFunc;
    }

    /**
     * Constructs OAEPAlgorithmIdentifier from an input stream.
     */
    public OAEPAlgorithmIdentifier(InputStream in) throws IOException {
	// The fields stay null until input has read the stream and parsed its parameters.
	input(in);
    }

    private static ASN1Object
    buildParameters(AlgorithmIdentifier hashFunc,
		    AlgorithmIdentifier maskGenFunc,
		    AlgorithmIdentifier pSourceFunc) {
	// Present elements are wrapped in context tags 0, 1 and 2 in that order; arguments must be
	// non-null because equals is called on each.
	ASN1Sequence seq = new ASN1Sequence();
	if(!hashFunc.equals(AlgID.sha1))
	    seq.addElement(new ASN1GenericConstructed(hashFunc, 0));
	if(!maskGenFunc.equals(AlgID.mgf1WithSHA1))
	    seq.addElement(new ASN1GenericConstructed(maskGenFunc, 1));
	if(!pSourceFunc.equals(defaultPSourceAlgID))
	    seq.addElement(new ASN1GenericConstructed(pSourceFunc, 2));
	return seq;
    }

    private void
    parseParameters() throws AlgorithmIdentifierException {
	ASN1GenericConstructed gc;
	Vector seq;
	seq = ((ASN1Sequence)getParameters()).elements();
	int n = seq.size(), num;
	// At most three tagged elements are allowed; an empty sequence means every default.
	if(n > 3)
	    throw new AlgorithmIdentifierException("Parameters not formatted correctly");
	if(n == 0) {
	    hashFunc    = AlgID.sha1;
	    maskGenFunc = AlgID.mgf1WithSHA1;
	    pSourceFunc = defaultPSourceAlgID;
	    return;
	}
	int i = 0;
	// Elements are read in tag order, so a tag 0 element must come first.
	gc = (ASN1GenericConstructed)seq.elementAt(0);
	if (gc.getTag() == 0) {
	    Vector v = gc.elements();
	    num = v.size();
	    if (num != 1)
		throw new AlgorithmIdentifierException("Parameters not formatted correctly");
	    // The tagged content may be a generic sequence of an OID and optional parameters, or
	    // already an AlgorithmIdentifier as built by buildParameters; both yield an
	    // AlgorithmIdentifier.
	    if(v.elementAt(0) instanceof ASN1Sequence) {
		ASN1Sequence s = (ASN1Sequence)v.elementAt(0);
		hashFunc = new AlgorithmIdentifier((ASN1ObjectID)s.elementAt(0),
						   (s.elements().size() > 1) ? s.elementAt(1) : null);
	    } else if(v.elementAt(0) instanceof AlgorithmIdentifier) {
		hashFunc = (AlgorithmIdentifier)v.elementAt(0);
	    } else
		throw new AlgorithmIdentifierException("Parameters not formatted correctly");
	    i++;
	    // Example: a sequence holding only a tag 0 element gives n = 1, so i reaches n here and
	    // the other two fields take their defaults.
	    if(i == n) {
		maskGenFunc = AlgID.mgf1WithSHA1;
		pSourceFunc = defaultPSourceAlgID;
		return;
	    }
	    gc = (ASN1GenericConstructed)seq.elementAt(i);
	} else
	    hashFunc = AlgID.sha1;
	// When tag 0 was absent, gc is still the first element and is tested for tag 1 here.
	if (gc.getTag() == 1) {
	    i++;
	    Vector v = gc.elements();
	    num = v.size();
	    if (num != 1)
		throw new AlgorithmIdentifierException("Parameters not formatted correctly");
	    if(v.elementAt(0) instanceof ASN1Sequence) {
		ASN1Sequence s = (ASN1Sequence)v.elementAt(0);
		maskGenFunc = new AlgorithmIdentifier((ASN1ObjectID)s.elementAt(0),
						      (s.elements().size() > 1) ? s.elementAt(1) : null);
	    } else if(v.elementAt(0) instanceof AlgorithmIdentifier) {
		maskGenFunc = (AlgorithmIdentifier)v.elementAt(0);
	    } else
		throw new AlgorithmIdentifierException("Parameters not formatted correctly");
	    if(i == n) {
		pSourceFunc = defaultPSourceAlgID;
		return;
	    }
	    gc = (ASN1GenericConstructed)seq.elementAt(i);
	} else
	    maskGenFunc = AlgID.mgf1WithSHA1;
	// The remaining element must carry tag 2; for tags [1, 0], tag 1 is parsed, the next element
	// has tag 0 and the method throws.
	if(gc.getTag() == 2) {
	    i++;
	    Vector v = gc.elements();
	    num = v.size();
	    if (num != 1)
		throw new AlgorithmIdentifierException("Parameters not formatted correctly");
	    if(v.elementAt(0) instanceof ASN1Sequence) {
		ASN1Sequence s = (ASN1Sequence)v.elementAt(0);
		pSourceFunc = new AlgorithmIdentifier((ASN1ObjectID)s.elementAt(0),
						      (s.elements().size() > 1) ? s.elementAt(1) : null);
	    } else if(v.elementAt(0) instanceof AlgorithmIdentifier) {
		pSourceFunc = (AlgorithmIdentifier)v.elementAt(0);
	    } else
		throw new AlgorithmIdentifierException("Parameters not formatted correctly");
	} else
	    throw new AlgorithmIdentifierException("Parameters not formatted correctly");
    }

    public Object clone() {
	// Each non-null component is cloned and the result is rebuilt through the explicit-field
	// constructor, so its parameters are re-encoded.
	AlgorithmIdentifier h = (hashFunc != null)?(AlgorithmIdentifier)hashFunc.clone():null;
	AlgorithmIdentifier m = (maskGenFunc != null)?(AlgorithmIdentifier)maskGenFunc.clone():null;
	AlgorithmIdentifier p = (pSourceFunc != null)?(AlgorithmIdentifier)pSourceFunc.clone():null;
	return new OAEPAlgorithmIdentifier(h, m, p);
    }

    /**
     * Get the private hash algorithm
     */
    public AlgorithmIdentifier getHashFunc() {

        // Returns a clone, while getPSourceFunc hands back the held object itself.
        return (AlgorithmIdentifier)hashFunc.clone();
    }

    /**
     *  Get the private mask generation
     *  algorithm
     */
    public AlgorithmIdentifier getMaskGenFunc() {

        return (AlgorithmIdentifier)maskGenFunc.clone();
    }


    /**
     * Get the private source algorithm
     */
    public AlgorithmIdentifier getPSourceFunc() {

        return pSourceFunc;
    }

    public void input(InputStream is) throws IOException {
	// The base class reads the OID and parameters first; parse failures are rethrown as
	// IOException carrying the message.
	super.input(is);
	try {
	    parseParameters();
	} catch(AlgorithmIdentifierException e) {
	    throw new IOException("Problem decoding the parameters: "+
				  e.getMessage());
	}
    }
}
