/*
 * Holds a DistributionPointName CHOICE: either a full name, a list of GeneralName values under
 * context tag [0], or a name relative to the CRL issuer, an X500RDN under implicit tag [1].
 * buildEncoding caches the encoding and prefers fullName whenever it is non-null. input reads
 * either form and clears the other.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Vector;

/**
 * CRLDistPointName
 */

public class CRLDistPointName implements ASN1Object {
    
    private Vector fullName;
    private X500RDN relativeName;
    private transient ASN1Object encodedCache;

    // API
    public CRLDistPointName(GeneralName name) {
	fullName = new Vector();
	fullName.addElement(name);
    }

    public CRLDistPointName(X500RDN name) {
	relativeName = name;
    }

    public CRLDistPointName(InputStream stream) throws IOException {
	input(stream);
    }
    
    public CRLDistPointName(Vector nameSeq) {
	fullName = nameSeq;
    }

    private ASN1Object buildEncoding() {
	if (encodedCache == null) {
	    if (fullName != null) {
		encodedCache = new ASN1GenericConstructed(fullName, 0X00);
	    } else {
		encodedCache = 
		    ASN1Utils.addImplicitTag(relativeName, 0X01);
	    }
	}
	return encodedCache;
    }

    public void addGeneralName(GeneralName name) {
	if (fullName == null) {
	    fullName = new Vector();
	}
	fullName.addElement(name);
	// Clearing the cache makes the next length or output include the added name.
	encodedCache = null;
    }
    
    public Vector getFullName() {
	return fullName;
    }

    public X500RDN getRelativeName() {
	return relativeName;
    }
    
    // Overrides of ASN1Object

    @Override
    public void input(InputStream inRaw) throws IOException {
	PushbackInputStream in = new PushbackInputStream(inRaw);

	// The first byte is the identifier octet; replacing it lets the universal SEQUENCE and SET
	// parsers read the implicitly tagged content. Example: 0xA0 gives tag 0 and is pushed back as
	// 0x20 + 16 = 0x30, while 0xA1 becomes 0x31.
	int first = in.read();
	int tag = ASN1Utils.getTag(first);
	if (tag == 0X00) {
	    // Push back as SEQUENCE, keeping the constructed bit
	    in.unread((first & 0X20) + 16);
	    if (fullName == null) {
		fullName = new Vector();
	    } else {
		fullName.removeAllElements();
	    }
	    ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(in);
	    while (seq.hasMoreData()) {
		GeneralName nm = new GeneralName(seq);
		fullName.addElement(nm);
	    }
	    seq.terminate();
	    relativeName = null;
	} else if (tag == 0X01) {
	    // Push back as SET, keeping the constructed bit
	    in.unread((first & 0X20) + 17);
	    fullName = null;
	    relativeName = new X500RDN(in);
	}

	// Any other tag leaves both fields untouched; an empty full name or no name at all is
	// rejected.
	if ((fullName == null || fullName.size() == 0)
	    && relativeName == null) {
	    throw new ASN1FormatException("No name elements found in CRLDistPointName");
	}
    }

    @Override
    public int length() {
	return buildEncoding().length();
    }
    
    @Override
    public void output(OutputStream out) throws IOException {
	buildEncoding().output(out);
    }
}
