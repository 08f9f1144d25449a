/*
 * Represents a PKCS#12 bag carrying an arbitrary secret as a type identifier plus an ASN.1 value.
 * Parsing pulls the pair out of the explicit [0] bagValue wrapper. Encoding rebuilds it lazily in
 * buildSequence, wrapping the value in a second [0] tag. The result is cached until a setter or
 * input calls invalidate, which also clears the owning safe's cache.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PKCS12SecretBag extends PKCS12Bag {
    private ASN1Sequence cachedSequence;
    private PKCS12Safe safe;
    private ASN1ObjectID secretType;
    private ASN1Object secretValue;
    
    public PKCS12SecretBag(PKCS12Safe safe) {
	this.safe = safe;
    }

    public PKCS12SecretBag(PKCS12Safe safe, 
		    ASN1ObjectID secretType, 
		    ASN1Object secretValue) {
	this(safe);
	
	this.secretType = secretType;
	this.secretValue = secretValue;
    }

    public PKCS12SecretBag(PKCS12Safe safe, ASN1Sequence seq) 
    throws IOException {
	this(safe);
	input(seq);
    }
    
    public PKCS12SecretBag(PKCS12Safe safe, InputStream in) 
    throws IOException {
	this(safe);
	input(in);
    }

    /**
     * The type and value are added as they stand, even if null. Attributes come from
     * outputAttrsASN1 and are appended only when non-null.
     */
    private ASN1Sequence buildSequence() {
	ASN1Sequence r;

	if (cachedSequence != null) r = cachedSequence;
	else {
	    r = new ASN1Sequence();
	    
	    // bagId
	    r.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 5));

	    // bagValue
	    ASN1Sequence s = new ASN1Sequence();
	    s.addElement(secretType);
	    s.addElement(new ASN1GenericConstructed(secretValue, 0));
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
    
    public ASN1ObjectID getSecretType() {
	return secretType;
    }
    
    public ASN1Object getSecretValue() {
	return secretValue;
    }

    public void input(ASN1Sequence seq) throws IOException {
	// Because the cache is cleared before parsing, a failed parse still leaves no stale encoding.
	// Fields assigned before the failure keep their new values, for example secretType when the
	// cast on the next lines fails.
	invalidate();
	try {
	    // bagValue
	    ASN1GenericConstructed cons = 
		(ASN1GenericConstructed)seq.elementAt(1);
	    ASN1Sequence s = (ASN1Sequence)cons.elementAt(0);
	    secretType = (ASN1ObjectID)s.elementAt(0);
	    cons = (ASN1GenericConstructed)s.elementAt(1);
	    secretValue = cons.elementAt(0);

	} catch (ClassCastException e) {
	    throw new ASN1FormatException(e.toString());
	} catch (IndexOutOfBoundsException e) {
	    throw new ASN1FormatException(e.toString());
	}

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
    
    public void setSecretType(ASN1ObjectID secretType) {
	this.secretType = secretType;
	invalidate();
    }
    
    public void setSecretValue(ASN1Object secretValue) {
	this.secretValue = secretValue;
	invalidate();
    }
    
    @Override
    public String toString() {
	StringBuffer b = new StringBuffer();
	if (friendlyName != null) 
	    b.append("friendlyName = \""+friendlyName+"\", ");
	if (localKeyID != null) 
	    b.append("localKeyID = "+Utils.toHexString(localKeyID)+", ");
	// A null type or value prints as "null" through string concatenation.
	b.append("type = "+secretType+", ");
	b.append("value = "+secretValue);
	return b.toString();
    }
}
