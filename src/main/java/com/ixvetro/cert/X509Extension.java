/*
 * Represents one certificate extension as an object ID, a criticality flag and the raw bytes of
 * its value, read and written as an ASN.1 sequence. The instance input methods refill this object,
 * while the static inputInstance looks the ID up in OIDManager and may build a registered subclass
 * instead. The encoded sequence is built lazily and cached, and each path that changes the flag,
 * value or parsed fields clears that cache so length and output match the fields.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class X509Extension implements ASN1Object {

    public static final ASN1ObjectID id_netscape_ce = PKIX.id_netscape_ce;
    public static final ASN1ObjectID id_netscape_ce_type = PKIX.id_netscape_ce_type;
    public static final ASN1ObjectID id_set_ce = PKIX.id_set_ce;
    public static final ASN1ObjectID id_set_ce_type = PKIX.id_set_ce_type;
    /**
     * Reset to false whenever the raw value is replaced, so code reading it sees the new value as
     * not yet decoded.
     */
    protected boolean isDecoded = false;
    private ASN1ObjectID oid;
    private boolean critical;
    private byte[] value;
    /**
     * Encoding shared by length and output; null means buildSequence must rebuild it.
     */
    private ASN1Sequence cachedSequence = null;

    protected X509Extension(ASN1ObjectID oid) {
	this(oid, false);
    }

    protected X509Extension(ASN1ObjectID oid, boolean crit) {
	this.oid = oid;
	critical = crit;
    }

    public X509Extension() {}

    public X509Extension(ASN1Sequence seq) throws IOException {
	input(seq);
    }

    public X509Extension(InputStream in) throws IOException {
	input(in);
    }

    public X509Extension(ASN1ObjectID oid, byte[] value) {
	this(oid, false, value);
    }
    public X509Extension(ASN1ObjectID oid, boolean crit, byte[] value) {
	this.oid = oid;
	critical = crit;
	this.value = value;
    }

    public X509Extension(ASN1ObjectID oid, ASN1Object value) {
	this(oid, false, value);
    }

    public X509Extension(ASN1ObjectID oid, boolean crit, ASN1Object value) {
	// Stores the object's encoded bytes as the value through the byte-array constructor.
	this(oid, crit, Utils.toBytes(value));
    }

    public static X509Extension inputInstance(InputStream in)
	throws IOException {
	ASN1ConstructedInputStream aseq = new ASN1SequenceInputStream(in);
	ASN1ObjectID oid = new ASN1ObjectID(aseq);
	boolean critical = false;
	byte[] value;
	X509Extension result = null;
	// The critical flag is optional: it is read only when the next element has tag 1, otherwise it
	// stays false.
	if (aseq.getCurrentTag() == 1) {
	    critical = ASN1Boolean.inputValue(aseq);
	}
	value = ASN1OctetString.inputValue(aseq);
	aseq.terminate();
	String extClass =
	    OIDManager.getOIDManager().getProperty(oid, "extension");
	// With no "extension" class registered for the ID, a plain extension holds the bytes;
	// otherwise the named class is created through its no-argument constructor and given the flag
	// and value, and any reflection failure, including a class that is not an X509Extension, is
	// rethrown as IOException.
	if (extClass == null) {
	    result = new X509Extension(oid, critical, value);
	} else {
	    try {
		result = (X509Extension) Class.forName(extClass).newInstance();
		result.setCritical(critical);
		result.setValue(value);
	    } catch (IllegalAccessException ex) {
		throw new IOException(ex.toString());
	    } catch (InstantiationException ex) {
		throw new IOException(ex.toString());
	    } catch (ClassNotFoundException ex) {
		throw new IOException(ex.toString());
	    } catch (ClassCastException ex) {
		throw new IOException(ex.toString());
	    }
	}
	return result;
    }

    private ASN1Sequence buildSequence() {
	ASN1Sequence result;
	if (cachedSequence != null) {
	    result = cachedSequence;
	} else {
	    ASN1Sequence seq = new ASN1Sequence();
	    seq.addElement(oid);
	    // A false flag is left out of the encoding, so a sequence read without the boolean writes
	    // back without it.
	    if (critical) {
		seq.addElement(new ASN1Boolean(critical));
	    }
	    seq.addElement(new ASN1OctetString(value));
	    cachedSequence = seq;
	    result = cachedSequence;
	}
	return result;
    }

    private void clearCache() {
	cachedSequence = null;
    }

    public boolean getCritical() {
	return critical;
    }

    public ASN1Object getASN1Value() throws IOException {
	// Parses the stored bytes anew on each call.
	return ASN1Utils.inputASN1Object(new UnsyncByteArrayInputStream(value));
    }

    public ASN1ObjectID getID() {
	return getType();
    }

    public ASN1ObjectID getType() {
	return oid;
    }

    public byte[] getValue() {
	return value;
    }

    public void input(ASN1Sequence seq) throws IOException {
	input(Utils.toStream(seq));
    }

    public void input(InputStream in) throws IOException {
	// Cleared first so output reflects the newly read fields rather than the previous ones.
	clearCache();
	isDecoded = false;
	ASN1ConstructedInputStream aseq = new ASN1SequenceInputStream(in);
	oid = new ASN1ObjectID(aseq);
	if (aseq.getCurrentTag() == 1) {
	    critical = ASN1Boolean.inputValue(aseq);
	} else {
	    critical = false;
	}
	value = ASN1OctetString.inputValue(aseq);
	aseq.terminate();
    }

    public boolean isRecognized() {
	// Same lookup as inputInstance, so true means inputInstance would build a registered class for
	// this ID.
	String extClass =
	    OIDManager.getOIDManager().getProperty(getType(), "extension");
	return extClass != null;
    }

    public int length() {
	return buildSequence().length();
    }

    public void output(OutputStream out) throws IOException {
	buildSequence().output(out);
    }

    protected void setCritical(boolean critical) {
	this.critical = critical;
	clearCache();
    }

    protected void setValue(byte[] value) {
	this.value = value;
	clearCache();
	isDecoded = false;
    }

    public String toString() {
	return "oid = " + oid
	+ ", critical = " + critical
	+ ", value = " + Utils.toHexString(value);
    }

}
