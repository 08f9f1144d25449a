/*
 * Holds one DistributionPoint of a CRL distribution points extension: an optional name, optional
 * reason flags and optional CRL issuer names, of which at least one must be present. The fields
 * come from the constructors and setters or from input. buildEncoding turns them into a SEQUENCE
 * using context tags [0], [1] and [2], caching it in encodedCache until a setter or input calls
 * invalidate. Both length and output go through buildEncoding.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 *  CRLDistPoint
 */

public class CRLDistPoint implements ASN1Object {

    private CRLDistPointName distPointName = null;
    /**
     * Indexed by CRLReason value; a true entry means that reason bit is set.
     */
    private boolean[] reasonFlags;
    /**
     * Counts flags set, not distinct reasons; the bit string is written only while it is above
     * zero.
     */
    private int reasonCount;
    private Vector issuerNames = null;

    private transient ASN1Object encodedCache = null;

    public CRLDistPoint(CRLDistPointName distPoint) {
	distPointName = distPoint;
    }

    public CRLDistPoint(GeneralName crlIssuerName) {
	issuerNames = new Vector();
	issuerNames.addElement(crlIssuerName);
    }
    
    public CRLDistPoint(InputStream in) throws IOException {
	input(in);
    }

    /**
     * Grows the array to CRLReason.LIST.length when it is missing or shorter, copying the existing
     * flags so earlier reasons survive.
     */
    private void setReasonBit(CRLReason aReason) {
	if (reasonFlags == null || reasonFlags.length < CRLReason.LIST.length) {
	    boolean[] newFlags = new boolean[CRLReason.LIST.length];
	    if (reasonFlags != null) {
		System.arraycopy(reasonFlags, 0, newFlags, 0, reasonFlags.length);
	    }
	    reasonFlags = newFlags;
	}
	reasonFlags[aReason.getValue()] = true;
	reasonCount++;
    }

    private void invalidate() {
	encodedCache = null;
    }

    /**
     * Example: flags for reasons with values 1 and 3 give a bit string of reasonFlags.length bits
     * with bits 1 and 3 set, tagged implicitly [1]. The name is wrapped in a constructed [0]
     * because it is itself a CHOICE, and the issuer names form a constructed [2].
     */
    private ASN1Object buildEncoding() {
	if (encodedCache == null) {
	    if (distPointName == null
		&& reasonFlags == null
		&& issuerNames == null) {
		throw new IllegalStateException("Invalid CRLDistPoint, all fields missing");
	    }

	    ASN1Sequence result = new ASN1Sequence();
	    if (distPointName != null) {
		result.addElement(new ASN1GenericConstructed(distPointName, 0X00));
	    }
	    if (reasonFlags != null && reasonCount > 0) {
		ASN1BitString bs = new ASN1BitString(reasonFlags.length);
		for(int i = 0; i < reasonFlags.length; i++) {
		    if (reasonFlags[i]) {
			bs.setBit(i);
		    }
		}
		result.addElement(new ASN1GenericPrimitive(bs, 0X01));
	    }
	    if (issuerNames != null) {
		result.addElement(new ASN1GenericConstructed(issuerNames, 0X02));
	    }   
	    encodedCache = result;
	}
	return encodedCache;
    }

    // API

    public void addCRLIssuerName(GeneralName aName) {
	if (issuerNames == null) {
	    issuerNames = new Vector();
	}
	issuerNames.addElement(aName);
	invalidate();
    }

    public void clearAllReasonFlags() {
	if (reasonFlags != null) {
	    int limit = reasonFlags.length;
	    for (int i = 0; i < limit; i++) {
		reasonFlags[i] = false;
	    }
	    invalidate();
	}
    }

    /**
     * A value beyond the current array is already clear, so it is ignored.
     */
    public void clearReasonFlag(CRLReason aReason) {
	int val = aReason.getValue();
	if (reasonFlags != null && val < reasonFlags.length) {
	    reasonFlags[val] = false;
	}
	invalidate();
    }

    public Vector getCRLIssuerNames() {
	return issuerNames;
    }

    public CRLDistPointName getDistPointName() {
	return distPointName;
    }

    public boolean hasReasonFlag(CRLReason aReason) {
	int val = aReason.getValue();
	if (reasonFlags != null && val < reasonFlags.length) {
	    return reasonFlags[val];
	} else {
	    return false;
	}
    }

    // Overrides of ASN1Object
    
    @Override
    public void input(InputStream inRaw) throws IOException {

	invalidate();
	ASN1ConstructedInputStream in = new ASN1SequenceInputStream(inRaw);

	if (in.hasMoreData()
	    && in.getCurrentTag() == 0X00) {
	    ASN1ConstructedInputStream nameIn = new ASN1ConstructedInputStream(in, 0X00);
	    distPointName = new CRLDistPointName(nameIn);
	    nameIn.terminate();

	} else {
	    distPointName = null;
	}
	if (in.hasMoreData()
	    && in.getCurrentTag() == 0X01) {
	    // The implicit [1] tag is replaced by the universal BIT STRING tag 3 so the standard bit
	    // string parser can read it.
	    in.setCurrentTag(0X03);
	    ASN1BitString reasons = new ASN1BitString(in);
	    reasonFlags = new boolean[reasons.bitLength()];
	    int i = 0;
	    try {
		// Copies every parsed bit into the flag array; an index error during the copy is reported
		// as a format error naming the bit.
		for (; i < reasonFlags.length; i++) {
		    reasonFlags[i] = reasons.testBit(i);
		    reasonCount++;
		}
	    } catch (ArrayIndexOutOfBoundsException aioobe) {
		throw new ASN1FormatException("Unknown reasons flag: " + i);
	    }
	} else {
	    reasonFlags = null;
	    reasonCount = 0;
	}
	if (in.hasMoreData() 
	    && in.getCurrentTag() == 0X02) {
	    // The implicit [2] is read as a universal SEQUENCE (16) of GeneralName values.
	    in.setCurrentTag(0X10);
	    issuerNames = new Vector();
	    ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(in);

	    while (seq.hasMoreData()) {
		GeneralName nm = new GeneralName(seq);
		issuerNames.addElement(nm);
	    }
	    seq.terminate();
	} else {
	    issuerNames = null;
	}
	in.terminate();

	// At least one field must be present, the same rule buildEncoding enforces on output.
	if (distPointName == null 
	    && reasonFlags == null
	    && issuerNames == null) {
	    throw new ASN1FormatException("Empty DRLDistPoint input");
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

    public void setDistPointName(CRLDistPointName distPoint) {
	distPointName = distPoint;
	invalidate();
    }

    public void setReasonFlag(CRLReason aReason) {
	setReasonBit(aReason);
	invalidate();
    }

    public void setReasonFlags(CRLReason[] reasons) {
	for (int i = 0; i < reasons.length; i++) {
	    setReasonBit(reasons[i]);
	}
	invalidate();
    }


}
