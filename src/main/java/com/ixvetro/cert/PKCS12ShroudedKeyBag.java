/*
 * Holds a PKCS#12 bag whose value is a PKCS#8 private key, and resolves the password needed to
 * read or write that key. A password set on the bag takes precedence; otherwise the owning safe's
 * password is used. buildSequence asks the key for its ASN.1 contents and retries once with that
 * password if the first attempt throws. The bag encoding is cached until invalidate runs.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PKCS12ShroudedKeyBag extends PKCS12Bag {
    private ASN1Sequence cachedSequence;
    private PKCS12Safe safe;
    private PrivateKeyPKCS8 pkcs8Key;
    private String password;
    
    public PKCS12ShroudedKeyBag(PKCS12Safe safe) {
	this.safe = safe;
    }
    
    public PKCS12ShroudedKeyBag(PKCS12Safe safe, ASN1Sequence seq) 
    throws IOException {
	this(safe);
	input(seq);
    }

    public PKCS12ShroudedKeyBag(PKCS12Safe safe, PrivateKeyPKCS8 pkcs8Key) {
	this(safe);
	this.pkcs8Key = pkcs8Key;
    }
    
    public PKCS12ShroudedKeyBag(PKCS12Safe safe, InputStream in) 
    throws IOException {
	this(safe);
	input(in);
    }
    
    private ASN1Sequence buildSequence() {
	ASN1Sequence r;

	if (cachedSequence != null) r = cachedSequence;
	else {
	    ASN1Sequence s;
	    // StreamableOutputException is unchecked here, since buildSequence declares nothing. If
	    // the retry also throws, the exception propagates out of length or output.
	    try {
		s = (ASN1Sequence)pkcs8Key.getContents();
	    } catch (StreamableOutputException e) {
		pkcs8Key.setPassword(getPassword());
		s = (ASN1Sequence)pkcs8Key.getContents();
	    }

	    r = new ASN1Sequence();
	    
	    // bagId
	    r.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 2));

	    // bagValue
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
    
    public PrivateKeyPKCS8 getPKCS8() {
	return pkcs8Key;
    }

    public String getPassword() {
	// The bag-level password wins over the safe's. The result is null when neither is set.
	if (password != null) return password;
	else if (safe != null) return safe.getPassword();
	else return null;
    }
    
    public PrivateKey getPrivateKey() {
	PrivateKey r;
	if (pkcs8Key == null) r = null;
	else {
	    // The resolved password is pushed into the key on every call, so a later change on the bag
	    // or the safe is picked up.
	    pkcs8Key.setPassword(getPassword());
	    r = pkcs8Key.getKey();
	}
	
	return r;
    }
    
    public void input(ASN1Sequence seq) throws IOException {
	// bagValue
	ASN1GenericConstructed cons = 
	    (ASN1GenericConstructed)seq.elementAt(1);
	ASN1Sequence s = (ASN1Sequence)cons.elementAt(0);
	pkcs8Key = new PrivateKeyPKCS8(s);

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
	try {
	    buildSequence().output(out);
	} catch (StreamableOutputException e) {
	    // Rewraps the unchecked exception so that callers see only IOException.
	    throw new IOException(e.toString());
	}
    }
    
    public void setPKCS8(PrivateKeyPKCS8 pkcs8Key) {
	this.pkcs8Key = pkcs8Key;
	invalidate();
    }

    public void setPassword(String password) {
	this.password = password;
	// The cache is cleared because the next encoding may re-run getContents with the new password.
	invalidate();
    }
    
    @Override
    public String toString() {
	String r = "";

	if (friendlyName != null) 
	    r += "friendlyName = \""+friendlyName+"\", ";
	if (localKeyID != null) 
	    r += "localKeyID = "+Utils.toHexString(localKeyID)+", ";
	r += pkcs8Key.toString();

	return r;
    }
}
