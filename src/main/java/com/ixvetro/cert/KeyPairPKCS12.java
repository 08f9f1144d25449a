package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PKCS5;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.utils.InvalidInputException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A PKCS12 holding one private key and its certificate chain. In the chain, element 0 is the
 * certificate for the key and later elements lead toward the root.
 */
public class KeyPairPKCS12 extends PKCS12 {

private Vector certificateChain = null;
/** 
 * Constructs an empty PKCS12.  This constructor seldom needs to be used. 
 * For a PKCS12 that contains a key pair, consider using one of the
 * other constructors.
 */
public KeyPairPKCS12() {
}
/** 
 * Constructors an PKCS12 that contains a key pair (private key and
 * its associated chain of certificates).
 */
public KeyPairPKCS12(PrivateKeyPKCS8 keyPKCS8, Vector certificateChain, int pbeAlgorithm) {
	this(keyPKCS8, certificateChain, pbeAlgorithm, null);
}
/** 
 * Constructors an PKCS12 that contains a key pair (private key and
 * its associated chain of certificates).
 */
public KeyPairPKCS12(
	PrivateKeyPKCS8 keyPKCS8, 
	Vector certificateChain, 
	int pbeAlgorithm,
	String friendlyName) {
		// The local key ID is the SHA-1 digest of the first certificate's encoding. It is set on
		// both the key bag and that certificate's bag so a reader can pair them.
		byte[] localKeyID = null;
		if (certificateChain != null && certificateChain.size() > 0) {
			//compute the SHA1 digest of the encoded certificate
			X509 cert = (X509)certificateChain.elementAt(0);
			MessageDigest sha1 = null;
			try {
				sha1 = MessageDigest.getInstance(AlgID.sha_1);
			}
			catch (AlgorithmIdentifierException exception) {
				throw new RuntimeException("SHA1 class not found. " + exception.toString());
			}
			byte[] certEncoded = cert.getEncoded();
			localKeyID = sha1.computeDigest(certEncoded);
		}
		//add the private key
		if (keyPKCS8 != null) {
			//add the private key safe
			PKCS12Safe privateKeySafe = new PKCS12Safe(this, PKCS5.NONE);
			// The key gets its own safe, added before the certificate safe, so authSafes holds the
			// key safe first.
			PKCS12Bag shroudedKeyBag = new PKCS12ShroudedKeyBag(privateKeySafe, keyPKCS8);
			if (localKeyID != null) shroudedKeyBag.setLocalKeyID(localKeyID);
			if (friendlyName != null) shroudedKeyBag.setFriendlyName(friendlyName);
			privateKeySafe.addBag(shroudedKeyBag);
			this.addAuthSafe(privateKeySafe);
		}
		//add the certificate chain
		if (certificateChain != null && certificateChain.size() > 0) {
			PKCS12Safe safe = new PKCS12Safe(this, pbeAlgorithm);
			//add the other certificates in the chain as bags
			//the cert at element 0 is the last one added
			//work our way up the chain
			int len = certificateChain.size();
			// Certificates after element 0 are added in reverse order, so the key's own
			// certificate is always the last bag in the safe.
			for (int i = len - 1; i > 0; i --) {
				PKCS12Bag certBag = new PKCS12CertBag(safe, (X509)certificateChain.elementAt(i));
				safe.addBag(certBag);
			}
			//add the bag and key ID
			X509 cert = (X509)certificateChain.elementAt(0);
			PKCS12Bag certBag = new PKCS12CertBag(safe, cert);
			//not necessary to have any keys
			if (localKeyID != null) certBag.setLocalKeyID(localKeyID);
			if (friendlyName != null) certBag.setFriendlyName(friendlyName);
			safe.addBag(certBag);
			this.addAuthSafe(safe);
		}
}
/**
 * Reads a pkcs12 from a sequence, using the given password
 */
public KeyPairPKCS12(String password, ASN1Sequence sequence) throws IOException {
	super(password, sequence);
	//build chain
	buildCertificateChain();
}
/** 
 * Constructors an PKCS12 that contains a key pair (private key and
 * its associated chain of certificates).
 * <p>
 * This constructor calls the other form without a friendly name.
 */
public KeyPairPKCS12(
	String password,
	PrivateKeyPKCS8 keyPKCS8, 
	Vector certificateChain, 
	int pbeAlgorithm) {
		this(password, keyPKCS8, certificateChain, pbeAlgorithm, null);
}
/** 
 * Constructors an PKCS12 that contains a key pair (private key and
 * its associated chain of certificates).
 * <p>
 * This constructor calls the other form, and <code> setPassword </code>
 */
public KeyPairPKCS12(
	String password,
	PrivateKeyPKCS8 keyPKCS8, 
	Vector certificateChain, 
	int pbeAlgorithm, 
	String friendlyName) {
		// The chain constructor adds safes, which clears any MAC, before the password is set; the
		// MAC is then computed with this password on first encoding.
		this(keyPKCS8, certificateChain, pbeAlgorithm, friendlyName);
		setPassword(password);
}
/** 
 * Reads a pkcs12 from an input stream
 */
public KeyPairPKCS12(String password, InputStream inStream) throws IOException {
	super(password, inStream);
	//build chain
	buildCertificateChain();
}
/**
 * builds the certificate chain, if not built already
 */
private void buildCertificateChain() throws InvalidInputException {
	//check chain not built
	if (this.certificateChain == null) {
		// subjectLookup is keyed by each certificate's issuer DN and issuerLookup by its subject
		// DN. Only certificates that are not self-issued go into them, so each issuer may sign
		// only one certificate and each subject may appear only once.
		Hashtable subjectLookup = new Hashtable();
		Hashtable issuerLookup = new Hashtable();
		int certCount = 0;
		Vector orderedCerts = new Vector();
		Hashtable searched = new Hashtable();
		Vector authSafes = this.getAuthSafes();
		int len = authSafes.size();
		for (int i = 0; i < len; i ++) {
			PKCS12Safe authSafe = (PKCS12Safe) authSafes.elementAt(i);
			Vector bags = authSafe.getBags();
			int safeBagLen = bags.size();
			for (int j = 0; j < safeBagLen; j ++) {
				PKCS12Bag bag = (PKCS12Bag) bags.elementAt(j);
				if (bag instanceof PKCS12CertBag) {
					X509 cert = ((PKCS12CertBag) bag).getCert();
					X500Name issuerDN = cert.getIssuer();
					X500Name subjectDN = cert.getSubject();
					// A certificate whose issuer equals its subject is taken as the root and seeds
					// orderedCerts.
					if (issuerDN.equals(subjectDN)) {
						//self-cert
						orderedCerts.addElement(cert);
						searched.put(cert, cert);
					} else {
						//not self-cert
						Object oldCert = subjectLookup.put(issuerDN, cert);
						if (oldCert != null) {
							throw new InvalidInputException(
								"Multiple certificates with same issuer");
						}
						oldCert = issuerLookup.put(subjectDN, cert);
						if (oldCert != null) {
							throw new InvalidInputException(
								"Multiple certificates with same subject");
						}
					}
					certCount ++;
				}
			}
		}
		//now build the chain
		//special case: if no-self cert, try finding the single cycle
		if (orderedCerts.size() == 0 && subjectLookup.size() > 0) {
			Enumeration keys = subjectLookup.keys();
			X509 cert = (X509) subjectLookup.get(
				(X500Name) keys.nextElement());
			if (cert != null) {
				orderedCerts.addElement(cert);
				searched.put(cert, cert);
			}
		} else if (orderedCerts.size() > 1) {
			throw new InvalidInputException(
				"Certificate chain contains more than 1 self-signed cert");
		}
		if(orderedCerts.size() == 1) {
			//have 1 cert. Search backward on subject, and forward on Issuer
			X509 currCert = (X509) orderedCerts.elementAt(0);
			// First walk: find the certificate whose subject is the current issuer and append it,
			// moving toward the root. From a self-issued seed this finds nothing, since such
			// certificates are not in issuerLookup.
			X500Name currIssuer = currCert.getIssuer();
			X509 testCert = (X509) issuerLookup.get(currIssuer);
			while (testCert != null) {
				// searched ends the walk with an exception when issuer links form a ring instead
				// of looping forever.
				Object oldCert = searched.put(testCert, testCert);
				if (oldCert != null) {
					throw new InvalidInputException(
						"Certificate chain contains a cycle");
				}
				orderedCerts.addElement(testCert);
				currIssuer = testCert.getIssuer();
				testCert = (X509) issuerLookup.get(currIssuer);
			}
			// Second walk: find the certificate issued by the current subject and insert it at the
			// front, moving toward the leaf. Example: root R issues C, C issues leaf L, giving [L,
			// C, R].
			X500Name currSubject = currCert.getSubject();
			testCert = (X509) subjectLookup.get(currSubject);
			while (testCert != null) {
				Object oldCert = searched.put(testCert, testCert);
				if (oldCert != null) {
					throw new InvalidInputException(
						"Certificate chain contains a cycle");
				}
				orderedCerts.insertElementAt(testCert, 0);
				currSubject = testCert.getSubject();
				testCert = (X509) subjectLookup.get(currSubject);
			}
			// Every certificate must be reached from the seed; an unconnected branch makes the
			// counts differ.
			if (orderedCerts.size() != certCount) {
				throw new InvalidInputException(
					"Certificate chain cannot be ordered");
			}
		}
		// With no certificate bags the chain is an empty vector, not null.
		this.certificateChain = orderedCerts;
	}
}
/**
 * finds the first shrouded key bag in the authSafes
 */
private PKCS12ShroudedKeyBag findShroudedKeyBag() {
	Vector authSafes = this.getAuthSafes();
	int len = authSafes.size();
	for (int i = 0; i < len; i ++) {
		PKCS12Safe authSafe = (PKCS12Safe) authSafes.elementAt(i);
		Vector bags = authSafe.getBags();
		int bagLen = bags.size();
		for (int j = 0; j < bagLen; j ++) {
			PKCS12Bag bag = (PKCS12Bag) bags.elementAt(j);
			if (bag instanceof PKCS12ShroudedKeyBag) {
				return (PKCS12ShroudedKeyBag) bag;
			}
		}
	}
	return null;
}
/**
 * gets the first cert of the chain, or null if the chain is empty
 */
public X509 getBottomCert() {
	Vector chain = getCertificateChain();
	return (chain.size() == 0 ? null : (X509) chain.firstElement());
}
/**
 * gets the certificate chain for the key
 */
public Vector getCertificateChain() {
	try {
		buildCertificateChain();
	}
	catch (InvalidInputException exception) {
		throw new RuntimeException("Certificate chain cannot be built. " + exception.toString());
	}
	return this.certificateChain;
}
/** 
 * gets the private key with the password as set by this class
 */
public PrivateKey getPrivateKey() {
	PKCS12ShroudedKeyBag shroudedKeyBag = findShroudedKeyBag();
	return (shroudedKeyBag != null ? shroudedKeyBag.getPrivateKey() : null);
}
/**
 * gets the key with the specified password
 * This method does not have to match the password used in the constructor
 * @param password the password used to decrypt the key.
 * @return null if no key is found
 */
public PrivateKey getPrivateKey(String password) {
	// The given password is set on the PKCS8 object from the bag before getKey decrypts it.
	PrivateKeyPKCS8 keyPKCS8 = this.getPrivateKeyPKCS8();
	PrivateKey key;
	if (keyPKCS8 != null) {
		keyPKCS8.setPassword(password);
		key = keyPKCS8.getKey();
	} else {
		key = null;
	}
	return key;
}
 
/**
 * gets the PKCS8 form of the private key.
 * @return null if no key is found
 */
public PrivateKeyPKCS8 getPrivateKeyPKCS8() {
	PKCS12ShroudedKeyBag shroudedKeyBag = findShroudedKeyBag();
	return (shroudedKeyBag != null ? shroudedKeyBag.getPKCS8() : null);
}
/**
 * reads a keypair from an ASN1Sequence representation of this class.
 * @param sequence the sequence representing this class.
 */
public void input(ASN1Sequence sequence) throws IOException {
	super.input(sequence);
	// The chain must be cleared first because buildCertificateChain does nothing while a chain
	// exists.
	this.certificateChain = null;
	this.buildCertificateChain();
}
/**
 * reads a keypair from an input stream.
 * <p>
 * This method calls the super (PKCS12) class's input() method.
 * Next, it builds the certificate chain.
 * @param inStream the input stream containing the pkcs12.
 */
public void input(InputStream inStream) throws IOException {
	super.input(inStream);
	// Cleared for the same reason as in the sequence form.
	this.certificateChain = null;
	this.buildCertificateChain();
}
}
