/*
 * Pairs an issuer name with a certificate serial number and encodes them as an ASN.1 SEQUENCE of
 * the name followed by an INTEGER. The sequence is built lazily and cached. input decodes the same
 * two fields in that order and clears the cache. equals and hashCode both work from the encoded
 * bytes, so two instances match exactly when their encodings match.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public final class IssuerAndSerialNo implements ASN1Object {

	private ASN1Sequence encoded;
	private X500Name issuer;
	private BigInteger serialNo;
	
public IssuerAndSerialNo(
	X500Name issuer,
	BigInteger serialNo) {
	this.issuer = issuer;
	this.serialNo = serialNo;
}
/**
 * Takes the issuer and serial number from the certificate, so cert must not be null.
 */
public IssuerAndSerialNo(
	X509 cert) {
	this(cert.getIssuer(), cert.getSerialNo());
}
public IssuerAndSerialNo(
	InputStream inStream) throws IOException {
	input(inStream);
}
private void invalidateCache() {
	this.encoded = null;
}
/**
 * Only input clears this cache, and there are no setters, so a sequence built here stays current
 * until the next input call.
 */
private ASN1Sequence getSequence() {
	if (this.encoded == null) {
		ASN1Sequence sequence = new ASN1Sequence();
		sequence = new ASN1Sequence();
		sequence.addElement(this.issuer);
		sequence.addElement(new ASN1Integer(this.serialNo));
		this.encoded = sequence;
	}
	return this.encoded;
}
public boolean equals(Object object) {
	//see if things are equal
	boolean result = false;
	if (object != null) {
		//see if same class
		if (object instanceof IssuerAndSerialNo) {
			//convert into this class
			IssuerAndSerialNo iss = (IssuerAndSerialNo)object;
			//test equality
			result = (
				Utils.areEqual(
					getEncoded(),
					iss.getEncoded()));
		}
	}
	return result;
}
public byte[] getEncoded() {
	return Utils.toBytes(this);
}
public X500Name getIssuer() {
	return this.issuer;
}
public BigInteger getSerialNo() {
	return serialNo;
}
/**
 * Derived from the same encoded bytes as equals, so equal objects always get equal hash codes.
 */
public int hashCode() {
	String string = new String(this.getEncoded());
	return string.hashCode();
}
/**
 * Fields are read in encoding order, issuer first and then the serial number, matching the order
 * getSequence writes them.
 */
public void input(
	InputStream inStream) throws IOException {
	//get a sequence stream reader
	ASN1ConstructedInputStream constructed =
		new ASN1SequenceInputStream(inStream);
	//get the issuer
	issuer = new X500Name(constructed);
	//and the serial number
	serialNo = ASN1Integer.inputValue(constructed);
	//terminate the reader
	constructed.terminate();
	//invalidate cache
	invalidateCache();
}
public int length() {
	return getSequence().length();
}
public void output(
	OutputStream outStream)
	throws IOException {
	//write the sequence representing this pair
	getSequence().output(outStream);
}
/**
 * A missing issuer or serial number is shown as the text null, e.g. {issuer = null, serialNo =
 * 42}.
 */
public String toString() {
	String issString = null;
	String serialNoString = null;
	if (this.issuer != null) {
		issString = issuer.toString();
	}
	else {
		issString = "null";
	}
	if (this.serialNo != null) {
		serialNoString = serialNo.toString();
	}
	else {
		serialNoString = "null";
	}
	return '{' + "issuer = " + issString + ", serialNo = " + serialNoString + '}';
}
}
