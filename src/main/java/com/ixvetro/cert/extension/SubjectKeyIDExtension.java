/*
 * Wraps the subject key identifier extension, whose value is a single OCTET STRING that carries
 * the raw key identifier bytes. The array-taking constructors encode at once. Parsed instances
 * decode lazily on the first getter or toString call, and encoding or decoding sets isDecoded so
 * the bytes are not parsed again.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class SubjectKeyIDExtension extends X509Extension {

    private static final ASN1ObjectID subjectKeyIdentifierOid = PKIX.id_ce_subjectKeyIdentifier;

    /**
     * Holds the caller's array itself, and the getter hands back that same array.
     */
    private byte[] subjectKeyID = null;

    public SubjectKeyIDExtension() {
        super(subjectKeyIdentifierOid);
    }

    public SubjectKeyIDExtension(InputStream in) throws IOException {
	super(in);
    }

    public SubjectKeyIDExtension(byte[] keyIdentifier) {
        // Marks the extension non-critical by default.
        this(keyIdentifier, false);
    }

    public SubjectKeyIDExtension(byte[] keyIdentifier, boolean critical) {
	super(subjectKeyIdentifierOid, critical);

	this.subjectKeyID = keyIdentifier;

	byte[] value = encodeValue();
	setValue(value);
    }

    private byte[] encodeValue() {
        ASN1OctetString values = new ASN1OctetString(this.subjectKeyID);
	byte[] result = Utils.toBytes(values);
	isDecoded = true;
	return result;
    }

    private void decodeValue() {
        try { 
            InputStream data = new UnsyncByteArrayInputStream(getValue());
            // Replaces the field with the content bytes of the parsed OCTET STRING. Read failures
            // are rethrown as IllegalStateException.
            this.subjectKeyID = ASN1OctetString.inputValue(data);
        }catch(IOException ioe){
            throw new IllegalStateException(ioe.toString());
        }
	isDecoded = true;
    }

    public byte[] getSubjectKeyID(){
        if (!isDecoded) decodeValue();
        return this.subjectKeyID;
    }

    @Override
    public String toString() {
	if (!isDecoded) decodeValue();

	return "subjectKeyIDExtension {" +
	       "oid = " + subjectKeyIdentifierOid.toStringCompact() + ", " +
	       "critical = " + getCritical() + ", " +
	       "value = " + (getSubjectKeyID() != null 
                            ? Utils.toHexString(getSubjectKeyID())
                            : "") +
               "}";

    }
}
