/*
 * Models one certificate policy entry: a policy ID plus an optional vector of qualifiers, each an
 * ASN.1 sequence of a qualifier ID and its value. addCPSPointer and addUserNotice both go through
 * addPolicyQualifier, which checks the anyPolicy rule and clears the cached encoding. The
 * qualifiers vector stays null until a qualifier is added or read, and while null the encoding
 * holds only the ID.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class X509PolicyInformation implements ASN1Object {

    private ASN1ObjectID policyId;
    private Vector policyQualifiers;
    private ASN1Sequence cachedSequence;

    public X509PolicyInformation() {}

    public X509PolicyInformation(InputStream in) throws IOException {
	input(in);
    }

    public X509PolicyInformation(ASN1ObjectID policyId) {
	this.policyId = policyId;
    }

    /**
     * Keeps the caller's vector itself rather than a copy.
     */
    public X509PolicyInformation(ASN1ObjectID policyId, Vector qualifiers) {
	this.policyId = policyId;
	policyQualifiers = qualifiers;
    }

    private void clearCache() {
	cachedSequence = null;
    }

    private ASN1Sequence buildSequence() {
	if (cachedSequence == null) {
	    ASN1Sequence seq = new ASN1Sequence();
	    seq.addElement(policyId);
	    if (policyQualifiers != null) {
		// A non-null but empty vector still writes an empty qualifier sequence.
		seq.addElement(new ASN1Sequence(policyQualifiers));
	    }
	    cachedSequence = seq;
	}
	return cachedSequence;
    }

    public void addCPSPointer(String uri) {
	// 22 is the IA5String tag
	addPolicyQualifier(PKIX.id_qt_cps, new ASN1String(uri, 22));
    }

    public void addPolicyQualifier(ASN1ObjectID id, ASN1Object value) {
	// Needs policyId to be set, since equals is called on it; for anyPolicy only the CPS and
	// user-notice qualifier IDs pass.
	if (policyId.equals(PKIX.anyPolicy)
	    && !id.equals(PKIX.id_qt_cps)
	    && !id.equals(PKIX.id_qt_unotice)) {
	    throw new IllegalArgumentException
		("Illegal qualifier type for anyPolicy policy");
	}
	ASN1Sequence pq = new ASN1Sequence();
	pq.addElement(id);
	pq.addElement(value);
	if (policyQualifiers == null) {
	    policyQualifiers = new Vector();
	}
	policyQualifiers.addElement(pq);
	clearCache();
    }

    public void addUserNotice(String organization,
	int[] notices,
	String text) {
	// XOR is true when exactly one is null, so an organization without notice numbers, or the
	// reverse, is rejected.
	if ((organization == null) ^ (notices == null)) {
	    throw new IllegalArgumentException
		("Both or neither of organization and noticeNumbers must be present");
	}
	// Without a notice reference the text is the only content, so it must be given.
	if (organization == null && text == null) {
	    throw new IllegalArgumentException
		("No user notice content given");
	}
	ASN1Sequence term = new ASN1Sequence();
	// The notice reference is the organization string and a sequence with one integer per notice
	// number, placed before the text.
	if (organization != null) {
	    ASN1Sequence noticeRef = new ASN1Sequence();
	    noticeRef.addElement(new ASN1String(organization));
	    ASN1Sequence nos = new ASN1Sequence();
	    int ncount = notices.length;
	    for (int i=0;i<ncount;i++) {
		nos.addElement(new ASN1Integer(notices[i]));
	    }
	    noticeRef.addElement(nos);
	    term.addElement(noticeRef);
	}
	if (text != null) {
	    term.addElement(new ASN1String(text));
	}
	addPolicyQualifier(PKIX.id_qt_unotice, term);
    }

    public ASN1ObjectID getID() {
	return policyId;
    }

    public Vector getPolicyQualifiers() {
	return policyQualifiers;
    }

    public void input(InputStream in) throws IOException {
	ASN1ConstructedInputStream aseq = new ASN1SequenceInputStream(in);
	policyId = new ASN1ObjectID(aseq);
	// The qualifier sequence is optional; when absent the field returns to null so no empty
	// sequence is written.
	if (aseq.hasMoreData()) {
	    ASN1Sequence qseq = new ASN1Sequence(aseq);
	    policyQualifiers = qseq.elements();
	} else {
	    policyQualifiers = null;
	}
	aseq.terminate();
	clearCache();
    }

    public int length() {
	return buildSequence().length();
    }

    public void output(OutputStream out) throws IOException {
	buildSequence().output(out);
    }

    public String toString() {
	StringBuffer result = new StringBuffer();
	result.append("id = " + policyId);
	if (policyQualifiers != null) {
	    result.append(", policyQualifiers = "
		+ Utils.toHexString(
		Utils.toBytes(new ASN1Sequence(policyQualifiers))));
	}
	return result.toString();
    }

}
