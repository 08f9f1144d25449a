package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.DigestInfo;
import com.ixvetro.crypto.HMAC;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PKCS5;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Password-integrity PKCS#12 container: version 3, the authenticated safes wrapped as PKCS#7 data,
 * and an optional HMAC section. The encoding and MAC are cached, and invalidateCache clears both.
 */
public class PKCS12 implements ASN1Object {

private byte[] mac;
private BigInteger iterations;
private AlgorithmIdentifier macAlgorithm;
private ASN1Sequence encoded;
private byte[] salt;
private String password;
private Vector authSafes = new Vector();

/**
 * constructs a brand new, empty PKCS12
 */
public PKCS12() {
}

/**
 * reads a pkcs12 from an input stream.
 * @param inStream is the input stream containing the data.
 */
public PKCS12(InputStream inStream) throws IOException {
	this();
	input(inStream);
}

/**
 * reads a pkcs12 from a sequence.
 * @param sequence is the sequence containing the data.
 */
public PKCS12(String password, ASN1Sequence sequence) 
	throws IOException {		
		this();
		setPassword(password);
		input(sequence);		
}

public PKCS12(String password, InputStream inStream) 
	throws IOException {		
		this();
		setPassword(password);
		input(inStream);
}

/**
 * Missing parameters get defaults: SHA-1, 8 random salt bytes and 1024 iterations. The key uses
 * PKCS#12 derivation ID 3, the MAC purpose, and is one digest long, e.g. 20 bytes for SHA-1.
 */
private void computeMac() 
	throws AlgorithmIdentifierException, CipherException {
	//set defaults
	if (macAlgorithm == null)
		macAlgorithm = AlgID.sha_1;
	if (salt == null)
		salt = RandomBitsSource.getDefault().randomBytes(new byte[8]);
	if (iterations == null)
		iterations = BigInteger.valueOf(1024);
	//compute the digest
	MessageDigest mdEigen = MessageDigest.getInstance(macAlgorithm);
	int size = mdEigen.getDigestLength();
	byte[] key = PKCS5.pkcs12PseudoRandomBytes(
		(byte) 3,
		size,
		macAlgorithm,
		password,
		salt,
		iterations.intValue());
	HMAC hmacEigen = new HMAC(macAlgorithm, key);
	// The MAC covers the DER of the safes sequence, the same bytes getSequence puts in the octet
	// string and verify recomputes.
	byte[] data = Utils.toBytes(new ASN1Sequence(authSafes));
	mac = hmacEigen.computeDigest(data);
}
/**
 * gets the internal sequence representation.
 * @return the internal sequences.
 */
private ASN1Sequence getSequence() {
	ASN1Sequence sequence;
	if (this.encoded != null) {
		sequence = this.encoded;
	} else {
		sequence = new ASN1Sequence();
		//add the version number
		sequence.addElement(new ASN1Integer((long)3));
		//get the privacy section
		ASN1Sequence privacySequence = new ASN1Sequence();
		privacySequence.addElement(
			new ASN1ObjectID(
				ASN1Utils.pkcsID,
				7,
				1));
		//ask the contained safe for its bytes
		//base the value of the string
		byte[] safeBytes = Utils.toBytes(new ASN1Sequence(this.authSafes));
		privacySequence.addElement(
			new ASN1GenericConstructed(
				new ASN1OctetString(safeBytes),
				0));
		sequence.addElement(privacySequence);
		//get the MAC section
		ASN1Sequence macSequence = new ASN1Sequence();
		// A MAC read from input is reused as is; only a cleared MAC is recomputed from the current
		// password.
		if (mac == null) {
			try {
				computeMac();
			} catch (AlgorithmIdentifierException exception) {
				throw new StreamableOutputException(exception.toString());
			} catch (CipherException exception) {
				throw new StreamableOutputException(exception.toString());
			}
		}	
		macSequence.addElement(new DigestInfo(macAlgorithm, mac));
		macSequence.addElement(new ASN1OctetString(salt));
		// An iteration count of 1 is left out, matching input, which reads an absent count as 1.
		if (iterations.intValue() != 1) {
			macSequence.addElement(new ASN1Integer(iterations));
		}
		sequence.addElement(macSequence);
		//set the encoded form
		this.encoded = sequence;
	}
	return sequence;
}
/**
 * adds an authenticated safe to the safes contained herewithin.
 * @param as is the authenticated safe to add.
 */
public void addAuthSafe(PKCS12Safe as) {
	authSafes.addElement(as);
	invalidateCache();
}
/**
 * invalidates the cached encoding and mac
 */
void invalidateCache() {
	// The MAC is cleared along with the encoding since it depends on the safes and the password.
	this.encoded = null;
	this.mac = null;
}
/**
 * gets the authenticated safes contained herewithin.
 * @return Vector is the list of authenticated safes.
 */
public Vector getAuthSafes() {
	// Returns the live vector; changing it directly leaves the cached encoding and MAC unchanged.
	return authSafes;
}
/**
 * gets the password associated with this class.  
 * @return String is the password.
 */
public String getPassword() {
	return password;
}
/**
 * reads the sequence representation of this class.
 * @param sequence is the sequence containing the bytes to read.
 */
public void input(ASN1Sequence sequence) 
	throws IOException {	
		input(Utils.toStream(sequence));
}
/**
 * reads the bytes contained in the input stream.
 * @param inStream is the input stream containing the bytes to read.
 */
public void input(InputStream inStream) throws IOException {
	//flush the cache
	invalidateCache();
	authSafes = new Vector();
	//get a sequence stream reader
	ASN1ConstructedInputStream constructed =
		new ASN1SequenceInputStream(inStream);		
	//get and check the version
	int version = ASN1Integer.inputValue(constructed).intValue();
	// Only version 3 is accepted.
	if (version != 3) {
		throw new ASN1FormatException(
			"Expecting version 3, got version " + version);
	}
	//get the privacy section of the file
	ASN1ConstructedInputStream privacy = new ASN1SequenceInputStream(constructed);
	// Only PKCS#7 data (password integrity) is read; signed data (public-key integrity) and any
	// other type throw.
	ASN1ObjectID oid = new ASN1ObjectID(privacy);
	//see which mode --password only or public key
	if (oid.equals(ASN1Utils.pkcsID, 7, 1) ) {
		//password only mode
		//read the data in
		if (privacy.hasMoreData()) {
			//read the safes contained herewithin
			//read the octet string
			ASN1ConstructedInputStream content = new ASN1ConstructedInputStream(privacy, 0);
			byte[] value = ASN1OctetString.inputValue(content);
			content.terminate();
			//add the authenticated safes
			ASN1ConstructedInputStream safes = new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(value));
			// addAuthSafe clears mac for each safe, so the MAC section must be read after the
			// safes, as below, or it would be lost.
			while(safes.hasMoreData()) {
				PKCS12Safe authSafe = new PKCS12Safe(this, new ASN1Sequence(safes));
				addAuthSafe(authSafe);
			}
			safes.terminate();
		}
		privacy.terminate();
	} else if (oid.equals(ASN1Utils.pkcsID, 7, 2)) {		
		//public key mode
		throw new ASN1FormatException("Public-key integrity mode not supported");
	} else {
		throw new ASN1FormatException(
			"Invalid integrity mode OID " + oid.toStringCompact());
	}
	//check if there's a mac part
	if (constructed.hasMoreData()) {
		//get mac information
		ASN1ConstructedInputStream macStream = new ASN1SequenceInputStream(constructed);
		DigestInfo dInfo = new DigestInfo(macStream);
		macAlgorithm = dInfo.getDigestAlgID();
		mac = dInfo.getDigest();
		salt = ASN1OctetString.inputValue(macStream);
		if (macStream.hasMoreData()) {
			iterations = ASN1Integer.inputValue(macStream);
		} else {
			//absent iterations is interpreted as 1
			iterations = BigInteger.valueOf(1);
		}
		macStream.terminate();
	} else {
		//nullify fields
		macAlgorithm = null;
		// With no MAC section all MAC fields are null, so verify returns false and the next
		// encoding computes a fresh MAC with default parameters.
		mac = null;
		salt = null;
		iterations = null;		
	}
	//terminate constructed stream
	constructed.terminate();
}
/**
 * gets the length of the sequence representation.
 * @return int is the length.
 */
public int length() {
	return getSequence().length();
}
/**
 * writes the bytes of this class to the output stream.
 * @param outStream is the the output stream to write to.
 */
public void output(OutputStream outStream) throws IOException {
	getSequence().output(outStream);
}
/**
 * sets the authenticated safes for this class.
 * @param v is the vector of authenticated safes.
 */
public void setAuthSafes(Vector v) {
	// The vector is kept by reference, not copied.
	authSafes = v;
	invalidateCache();
}
/**
 * sets the password for this class.
 * @param pwd is the new password.
 */
public void setPassword(String pwd) {
	// Only a change from one non-null password to a different value clears the cache; setting the
	// first password keeps a MAC read from input.
	if ((this.password != null) && (!this.password.equals(pwd))) {
		this.invalidateCache();
	}
	this.password = pwd;
}
/**
 * gets a string representation of this class.
 * @return String
 */
public String toString() {
	StringBuffer string = new StringBuffer();
	string.append('{');
	// first becomes true once an element is written, so the separator precedes every element but
	// the first.
	boolean first = false;
	Enumeration elements = authSafes.elements();
	while(elements.hasMoreElements()) {
		if (first) {
			string.append(", ");
		}
		string.append('[');
		string.append(elements.nextElement().toString());
		string.append(']');
		first = true;
	}
	string.append('}');
	return string.toString();
}
/**
 * verifies the mac of this pkcs12 with the password.
 */
public boolean verify() throws AuthenticationException {
	// Recomputes the HMAC as computeMac does, with the stored algorithm, salt and iteration count,
	// and compares it with the stored MAC.
	try {
		//without a stored mac there is nothing to verify against
		if (mac == null)
			return false;
		//compute the digest
		MessageDigest mdEigen = 
			MessageDigest.getInstance(macAlgorithm);
		int size = mdEigen.getDigestLength();
		byte[] key = PKCS5.pkcs12PseudoRandomBytes(
			(byte) 3,
			size,
			macAlgorithm,
			password,
			salt,
			iterations.intValue());
		HMAC hmacEigen = new HMAC(macAlgorithm, key);
		byte[] data = Utils.toBytes(new ASN1Sequence(authSafes));
		byte[] computedMac = hmacEigen.computeDigest(data);
		return Utils.areEqual(mac, computedMac);
	} catch (CipherException exception) {
		throw new AuthenticationException(exception.toString());
	} catch (AlgorithmIdentifierException exception) {
		throw new AuthenticationException(exception.toString());
	}
}
}
