/*
 * Builds, parses, signs and verifies a PKCS#7 signedData structure carrying certificates, CRLs and
 * at most one RSA signer. Signing stores the signer's issuer, serial number, digest algorithm and
 * signature bytes, which buildSequence encodes lazily and caches. After parsing, the parsed
 * sequence itself is the cache, so output repeats the input until a new certificate, CRL or
 * signature clears it. Verification is detached: the caller supplies the key through setSigner or
 * setPublicKey, then the signed document through setDocument, then calls verify. When
 * authenticated attributes were parsed, the signature covers their encoding, and the document is
 * checked by comparing its digest with the messageDigest attribute.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Vector;

public class PKCS7 implements ASN1Object {
    /**
     * Base arc for the content types; the code appends a final component, for example 2 for the
     * signedData type that input requires.
     */
    protected static final int[] pkcs7 = { 1, 2, 840, 113549, 1, 7 };
    
    private ASN1Sequence cachedSequence;
    /**
     * Holds the encoding of the parsed authenticated attributes, not the document. When it is
     * non-null, setPublicKey, setDocument and verify take the attribute path.
     */
    private byte[] content;
    /**
     * Digest of the document, computed by setDocument on the attribute path and compared in
     * verify.
     */
    private byte[] computedDigest;
    private Vector certificates;
    private Vector crls;

    private X500Name issuer;
    private BigInteger serialNo;
    private AlgorithmIdentifier digestAlg;
    /**
     * Value of the messageDigest attribute taken from the parsed authenticated attributes.
     */
    private byte[] messageDigestAttr;
    private byte[] signatureBytes;
    private RSAPublicKey publicKey;
    private Signature signature;
					
    public PKCS7() {
    }

    public PKCS7(ASN1Sequence seq) throws IOException {
	input(seq);
    }

    public PKCS7(CRL crl) {
	crls = new Vector();
	crls.addElement(crl);
    }
    
    public PKCS7(X509 certificate) {
	certificates = new Vector();
	certificates.addElement(certificate);
    }
    
    public PKCS7(X509 signer, 
	  RSAPrivateKey privateKey, 
	  byte[] document) 
    throws SignatureException {
	this();
	sign(signer, privateKey, document);
    }
    
    public PKCS7(InputStream in) throws IOException {
	input(in);
    }

    public PKCS7(Vector certificates, Vector crls) {
	this.certificates = certificates;
	this.crls = crls;
    }

    /**
     * Encodes version 1, an empty digestAlgorithms set and a contentInfo carrying only its type.
     * Certificates and CRLs go in [0] and [1] only when non-null. signerInfos is an empty set
     * until a signature exists.
     */
    private ASN1Sequence buildSequence() {
	ASN1Sequence r;
	
	if (cachedSequence != null) r = cachedSequence;
	else {
	    r = new ASN1Sequence();
	    
	    // contentType
	    r.addElement(new ASN1ObjectID(pkcs7, 2));

	    // content
	    ASN1Sequence signedData = new ASN1Sequence();

	    // version
	    signedData.addElement(new ASN1Integer(1L));

	    // digestAlgorithms
	    signedData.addElement(new ASN1Set());

	    // contentInfo
	    ASN1Sequence contentInfo = new ASN1Sequence();
	    contentInfo.addElement(new ASN1ObjectID(pkcs7, 1));
	    signedData.addElement(contentInfo);

	    if (certificates != null)
		signedData.addElement(new ASN1GenericConstructed(certificates, 
								 0));
	    if (crls != null) 
		signedData.addElement(new ASN1GenericConstructed(crls, 1));
	    
	    if (signature == null) 
		signedData.addElement(new ASN1Set());
	    else {
		// signerInfos. We currently only support one signature
		ASN1Sequence signerInfo = new ASN1Sequence();

		// version
		signerInfo.addElement(new ASN1Integer(1L));

		// IssuerAndSerialNumber
		ASN1Sequence issuerAndSerial = new ASN1Sequence();
		issuerAndSerial.addElement(issuer);
		issuerAndSerial.addElement(new ASN1Integer(serialNo));
		signerInfo.addElement(issuerAndSerial);

		// digestAlgorithm
		signerInfo.addElement(digestAlg);

		// authenticatedAttributes is not written

		// digestEncryptionAlgorithm
		signerInfo.addElement(AlgID.rsaEncryption);

		// encryptedDigest
		signerInfo.addElement(new ASN1OctetString(signatureBytes));
	    
		// The set holds exactly one signerInfo: version, issuerAndSerial, digestAlgorithm,
		// digestEncryptionAlgorithm and encryptedDigest, in that order.
		ASN1Set signerInfos = new ASN1Set(signerInfo);

		signedData.addElement(signerInfos);
	    }

	    r.addElement(new ASN1GenericConstructed(signedData, 0));

	    cachedSequence = r;
	}
	
	return r;
    }

    /**
     * Maps an RSA signature algorithm to its digest; for example, sha_1WithRSAEncryption gives
     * sha_1. Any other OID throws IllegalStateException.
     */
    private static AlgorithmIdentifier digestAlgFor(AlgorithmIdentifier an) {
	
	if (an.getOID().equals(AlgID.md2WithRSAEncryption.getOID()))
	    return AlgID.md2;
	else if (an.getOID().equals(AlgID.md5WithRSAEncryption.getOID())) 
	    return AlgID.md5;
	else if (an.getOID().equals(AlgID.sha_1WithRSAEncryption.getOID())) 
	    return AlgID.sha_1;
	else throw new IllegalStateException("Unsupported signature algorithm identifier");
    }

    /**
     * Inverse of digestAlgFor. It also accepts AlgID.sha, which maps to sha_1WithRSAEncryption
     * like sha_1.
     */
    private static AlgorithmIdentifier signatureAlgFor(AlgorithmIdentifier dg) {
	if (dg.getOID().equals(AlgID.md2.getOID())) 
	    return AlgID.md2WithRSAEncryption;
	else if (dg.getOID().equals(AlgID.md5.getOID())) 
	    return AlgID.md5WithRSAEncryption;
	else if (dg.getOID().equals(AlgID.sha_1.getOID()) ||
		 dg.getOID().equals(AlgID.sha.getOID())) 
	    return AlgID.sha_1WithRSAEncryption;
	else throw new IllegalStateException("Unsupported message digest algorithm identifier");
    }
    
    public void addCRL(CRL crl) {
	if (crls == null) crls = new Vector();
	crls.addElement(crl);
	// Dropping the cache makes the next encoding include the new CRL, even after input has set the
	// cache to the parsed sequence.
	cachedSequence = null;
    }

    public void addCertificate(X509 cert) {
	if (certificates == null) certificates = new Vector();
	certificates.addElement(cert);
	cachedSequence = null;
    }

    public Vector getCRLs() {
	return crls;
    }

    public Vector getCertificates() {
	return certificates;
    }

    public byte[] getEncoded() {
	return buildSequence().getEncoded();
    }

    public X500Name getIssuer() {
	return issuer;
    }

    public BigInteger getSerialNo() {
	return serialNo;
    }

    public void input(ASN1Sequence seq) throws IOException {
	try {
	    // Storing the input as the cache makes output re-emit the parsed sequence instead of
	    // re-encoding from fields that parsing fills only in part.
	    cachedSequence = seq;
	    ASN1ObjectID contentType = (ASN1ObjectID)seq.elementAt(0);
	    if (! contentType.equals(pkcs7, 2)) 
		throw new IOException("contentType has to be signedData");

	    if (seq.elements().size() < 2) throw new IOException("No content");

	    ASN1GenericConstructed cons = 
		(ASN1GenericConstructed)seq.elementAt(1);
	    ASN1Sequence signedData = (ASN1Sequence)cons.elementAt(0);

	    certificates = null;
	    crls = null;
	    // signedData elements 0 to 2 are version, digestAlgorithms and contentInfo. Optional
	    // tagged certificates and CRLs follow, up to the first SET, which is taken as signerInfos.
	    // For example, with certificates only, index 3 is [0] and index 4 is the set, so the loop
	    // ends at 4. If no SET follows, elementAt runs past the end and the result is
	    // ASN1FormatException.
	    int index = 3;

	    while (! (signedData.elementAt(index) instanceof ASN1Set)) {
		cons = (ASN1GenericConstructed)signedData.elementAt(index);
		
		switch (cons.getTag()) {
		case 0:
		    certificates = new Vector();
		    int size = cons.size();
		    for (int i=0; i<size; i++) {
			certificates.addElement(
			    new X509(Utils.toStream(cons.elementAt(i))));
		    }
		    break;
		case 1:
		    crls = new Vector();
		    size = cons.size();
		    for (int i=0; i<size; i++) {
			crls.addElement(
			    new CRL(Utils.toStream(cons.elementAt(i))));
		    }
		    break;
		// Other tags are skipped. A repeated [0] or [1] replaces the earlier list.
		default: 
			 break;
		}
		index++;
	    }
	    ASN1Set signerInfos = (ASN1Set)signedData.elementAt(index);

	    if (signerInfos.elements().size() > 0) {
		// We currently only support one signature
		ASN1Sequence signerInfo = 
		    (ASN1Sequence)signerInfos.elementAt(0);

		// ignore version
		ASN1Sequence isn = 
		    (ASN1Sequence)signerInfo.elementAt(1);
		ASN1Sequence issuerSeq = 
		    (ASN1Sequence)isn.elementAt(0);
		issuer = new X500Name(issuerSeq);
		serialNo = ((ASN1Integer)isn.elementAt(1)).getValue();

		digestAlg = 
		    new AlgorithmIdentifier(Utils.toStream((ASN1Sequence)signerInfo.
				      elementAt(2)));
		// Index 3 of signerInfo is either the tagged authenticated attributes or already the
		// digest encryption algorithm, so index tracks where the remaining fields start.
		index = 3;

		if (signerInfo.elementAt(index) instanceof 
		    ASN1GenericConstructed) {
		    // The tagged contents are re-wrapped as a SET, so the encoding stored in content,
		    // which setPublicKey feeds to the signature, carries the SET tag instead of the
		    // context tag.
		    ASN1Set authenticatedAttributes = 
			new ASN1Set(((ASN1GenericConstructed)
			    signerInfo.elementAt(index)).elements());
		    content = Utils.toBytes(authenticatedAttributes);
		    index++;

		    messageDigestAttr = null;
		    Vector v = authenticatedAttributes.elements();
		    int size = v.size();
		    for (int i = 0; i<size; i++) {
			ASN1Sequence attr = (ASN1Sequence)v.elementAt(i);

			ASN1ObjectID id = (ASN1ObjectID)attr.elementAt(0);
			// If several messageDigest attributes appear, the first value of the last one is kept.
			if (id.equals(ASN1Utils.pkcsID, 9, 4)) {
			    ASN1Set valueSet = 
				(ASN1Set)attr.elementAt(1);
			    ASN1OctetString od = 
				(ASN1OctetString)valueSet.elementAt(0);
			    messageDigestAttr = od.getValue();
			}
		    }

		    if (messageDigestAttr == null) 
		      throw new IOException("No message digest found in authenticatedAttributes");
		}
		
		ASN1ObjectID dea = 
		    (ASN1ObjectID)((ASN1Sequence)signerInfo.elementAt(index++)).elementAt(0);

		// Only rsaEncryption is accepted; any other OID aborts parsing with IOException.
		if (! dea.equals(AlgID.rsaEncryption.getOID())) 
		    throw new IOException(
			"Unsupported encryption algorithm "+dea);

		ASN1OctetString od = 
		    (ASN1OctetString)signerInfo.elementAt(index++);
		signatureBytes = od.getValue();

		// ignore unauthenticatedAttributes
	    }
	    
	} catch (ClassCastException e) {
	    throw new ASN1FormatException(e.toString());
	} catch (IndexOutOfBoundsException e) {
	    throw new ASN1FormatException(e.toString());
	}
    }

    @Override
    public void input(InputStream in) throws IOException {
	input(new ASN1Sequence(in));
    }

    @Override
    public int length() {
	return buildSequence().length();
    }

    @Override
    public void output(OutputStream out) throws IOException {
	buildSequence().output(out);
    }

    /**
     * Requires the public key to be set first. Without authenticated attributes, the document
     * itself goes into a new Signature together with the stored signature bytes. With attributes,
     * only the document's digest under digestAlg is computed, since setPublicKey has already bound
     * the signature to content.
     */
    public void setDocument(byte[] doc) {
	if (this.publicKey == null) 
	    throw new IllegalStateException("The public key is not set");

	if (content == null) {
	    try {
		signature = 
		    Signature.
		    getInstance(signatureAlgFor(digestAlg));
		signature.setPublicKey(publicKey);
	    } catch (AlgorithmIdentifierException e) {
		throw new IllegalStateException(e.toString());
	    } catch (InvalidKeyException e) {
		throw new IllegalStateException(e.toString());
	    }
	    signature.setDocument(doc);
	    signature.setSigBytes(signatureBytes);
	} else {
	    try {
		MessageDigest md = MessageDigest.getInstance(digestAlg);
		
		md.update(doc);
		md.computeCurrent();
		computedDigest = md.digestBits;
	    } catch (AlgorithmIdentifierException e) {
		throw new IllegalStateException(e.toString());
	    }
	}
    }
    
/**
 * When authenticated attributes were parsed, this prepares the Signature over their encoding right
 * away; otherwise setDocument builds it later. Neither path clears the cached encoding.
 */
public void setPublicKey(RSAPublicKey publicKey) {
    this.publicKey = publicKey;
	
    if (content != null) {
	try {
	    signature = 
		Signature.getInstance(signatureAlgFor(digestAlg));
	    signature.setPublicKey(this.publicKey);
	} catch (AlgorithmIdentifierException e) {
	    throw new IllegalStateException(e.toString());
	} catch (InvalidKeyException e) {
	    throw new IllegalStateException(e.toString());
	}
	signature.setDocument(content);
	signature.setSigBytes(signatureBytes);
    }
}

/**
 * Fills issuer and serial number from the certificate when they are unset, and throws
 * RuntimeException if they differ from values already held. A non-RSA public key fails the cast.
 */
public void setSigner(X509 signer) {
    if (issuer == null) issuer = signer.getIssuer();
    else {
	if (! issuer.equals(signer.getIssuer())) {
	    throw new RuntimeException("The issuer is "+issuer+
				", which is not "+signer.getIssuer());
	}
    }
    if (serialNo == null) serialNo = signer.getSerialNo();
    else {
	if (! serialNo.equals(signer.getSerialNo())) {
	    throw new RuntimeException("The serial number is "+serialNo+
				", which is not "+signer.getSerialNo());
	}
    }

    setPublicKey((RSAPublicKey)signer.getPublicKey());
}

/**
 * The digest algorithm is derived from the requested signature algorithm; for example,
 * md5WithRSAEncryption gives md5. An unsupported algorithm throws IllegalStateException from
 * digestAlgFor. Failures in the algorithm lookup and the key setup become SignatureException.
 */
public void sign(X509 signer, 
		 RSAPrivateKey privateKey, 
		 AlgorithmIdentifier signatureAlg, 
		 byte[] document) 
		 throws SignatureException {
    issuer = signer.getIssuer();
    serialNo = signer.getSerialNo();
    if (! signer.getPublicKey().getAlgorithm().equals("RSA"))
	throw new SignatureException("Only RSA signatures are supported");
    this.publicKey = (RSAPublicKey)signer.getPublicKey();
    digestAlg = digestAlgFor(signatureAlg);
    cachedSequence = null;
    
    try {
	signature = Signature.getInstance(signatureAlg);
    } catch (AlgorithmIdentifierException e) {
	throw new SignatureException(e.toString());
    }
    try {
	signature.setPrivateKey(privateKey);
    } catch (InvalidKeyException e) {
	throw new SignatureException(e.toString());
    }
    
    signature.setDocument(document);
    signature.sign();
    signatureBytes = signature.getSigBytes();
}

    /**
     * Here the Signature is chosen from the private key itself, and digestAlg follows from the
     * algorithm that Signature reports.
     */
    public void sign(X509 signer, 
		     RSAPrivateKey privateKey, 
		     byte[] document) 
    throws SignatureException {
	issuer = signer.getIssuer();
	serialNo = signer.getSerialNo();
	if (! signer.getPublicKey().getAlgorithm().equals("RSA"))
	    throw new SignatureException("Only RSA signatures are supported");
	publicKey = (RSAPublicKey)signer.getPublicKey();
	
	signature = Signature.getInstance(privateKey);
	digestAlg = digestAlgFor(signature.getAlgID());
	cachedSequence = null;
	signature.setDocument(document);
	signature.sign();
	signatureBytes = signature.getSigBytes();
    }

    /**
     * setPublicKey or setSigner must run before this call, followed by setDocument, so that
     * signature is set and, on the attribute path, computedDigest too. With attributes, both the
     * signature over content and the digest match must hold.
     */
    public boolean verify() throws AuthenticationException {
	boolean r;

	if (content == null) {
	    r = signature.verify();
	} else {
	    r = (signature.verify() && 
		 MessageDigest.isEqual(computedDigest,
					messageDigestAttr));
	}

	return r;
    }
}
