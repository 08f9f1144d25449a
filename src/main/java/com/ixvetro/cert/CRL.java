/*
 * Builds, signs, parses and checks an X.509 certificate revocation list. A caller either assembles
 * one from an issuer name, a signing key, dates, revoked entries and extensions, or parses one
 * with input. For parsing, an issuer certificate can first fix the expected issuer and the
 * verification key. Output goes through buildSignedSequence, which builds the to-be-signed part
 * with buildTbsList and signs it on demand through getSigBytes; the results are cached in tbsList,
 * sigBytes and signedCache. Setters that change signed content call invalidate, so the next output
 * rebuilds and re-signs, which then needs a signing key. Revoked entries live in a map keyed by
 * serial number, plus a vector of serials that fixes their encoding order.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
  * An X.509 CRL object - defaults to version 1
  */

public class CRL implements ASN1Object {

    /**
     * Needed only when the CRL must be signed: buildTbsList derives a default algorithm from it
     * and sign signs with it.
     */
    private PrivateKey signingKey;
    /**
     * Used only by verifySignature; setPublicKey does not invalidate because the key is not part
     * of the encoding.
     */
    private PublicKey publicKey;
    private X500Name issuer;
    private X509 issuerCertificate;

    /**
     * Cached TBSCertList; after input it holds the parsed sequence, so an unchanged parsed CRL is
     * written back with its parsed content and signature.
     */
    private ASN1Sequence tbsList = null;
    private AlgorithmIdentifier sigAlgID = null;
    /**
     * Null means no signature is held, and getSigBytes will sign.
     */
    private byte[] sigBytes = null;
    /**
     * Defaults to the time of construction.
     */
    private Date thisUpdate = new Date();
    private Date nextUpdate = null;  // Optional
    private Hashtable revokedMap = null;  // Contents are RevokedCertificate objects.
    /**
     * Kept in step with revokedMap: each map key appears here exactly once, and this order, not
     * hash order, is the encoding order.
     */
    private Vector revokedSerials = null; // BigIntegers, in order as added
    private X509ExtensionSet extensions = null;
    
    /**
     * Complete signed sequence; cleared by invalidate and after every sign.
     */
    private ASN1Sequence signedCache = null;


    public CRL() {
    }

    public CRL(ASN1Sequence crlSeq) throws IOException {
	inputSequence(crlSeq);
    }

    public CRL(X500Name name, PrivateKey who) {
	setIssuer(name);
	setPrivateKey(who);
    }

    /**
     * A days value of zero or less keeps thisUpdate at construction time and leaves nextUpdate
     * null.
     */
    public CRL(X500Name name, PrivateKey who, int days) {
	this(name, who);
	if (days > 0) {
	    setDates(days); 
	}
    }

    public CRL(X500Name name, PrivateKey who, Date thisDate, Date nextDate,
	       Vector revokeList) {
	this(name, who);
	setDates(thisDate, nextDate);
	setRevokedCertificates(revokeList);
    }

    /**
     * Takes the issuer name and verification key from the certificate, so a later input must name
     * the same issuer and verifySignature checks against that key.
     */
    public CRL(X509 issuerCert) {
	setIssuer(issuerCert.getSubject());
	setPublicKey(issuerCert.getPublicKey());
    }

    public CRL(X509 issuerCert, ASN1Sequence crlSeq) throws IOException {
	this(issuerCert);
	inputSequence(crlSeq);
    }


    public CRL(X509 issuerCert, File input) 
    throws FileNotFoundException, IOException { 
	this(issuerCert);
	FileInputStream fis = new FileInputStream(input);
	input(fis);
	fis.close();
    }

    public CRL(X509 issuerCert, InputStream input) throws IOException {
	this(issuerCert);
	input(input);
    }

    public CRL(X509 issuerCert, URL source) throws IOException {
	this(issuerCert);
	InputStream input = source.openStream();
	input(input);
	input.close();
    }
	
    public CRL(File input) throws IOException {
	this();
	FileInputStream fis = new FileInputStream(input);
	try {
	    input(fis);
	} finally {
	    fis.close();
	}
    }

    public CRL(InputStream input) throws IOException {
	this();
	input(input);
    }

    public CRL(URL source) throws IOException {
	this();
	InputStream input = source.openStream();
	try {
	    input(input);
	} finally {
	    input.close();
	}
    }


    /**
     * Re-reads the sequence from its own encoding so that input is the single parser for every
     * source.
     */
    private void inputSequence(ASN1Sequence crlSeq) throws IOException {
	InputStream source = Utils.toStream(crlSeq);
	input(source);
    }

    /**
     * Built once and cached until invalidate; elements are added as version, signature, issuer,
     * thisUpdate, nextUpdate, revokedCertificates, crlExtensions.
     */
    private ASN1Sequence buildTbsList() { 
	if (tbsList == null) {
	    ASN1Sequence tbsSeq = new ASN1Sequence();

	    // Sniff for version changes here
	    Enumeration en;
	    // The version INTEGER 1 (v2) is written only when the CRL or at least one entry carries
	    // extensions; otherwise it is omitted, meaning v1. For example, no CRL extensions but one
	    // entry with any extension still gives version 1.
	    if (extensions != null && extensions.size() > 0) {
		tbsSeq.addElement(new ASN1Integer(1L));
	    } else if (revokedMap != null && revokedMap.size() > 0) {
		en = revokedSerials.elements();
		while (en.hasMoreElements()) {
		    RevokedCertificate rc = (RevokedCertificate) 
			revokedMap.get(en.nextElement());
		    if (rc.getExtensions() != null && rc.getExtensions().size() > 0) {
			tbsSeq.addElement(new ASN1Integer(1L));
			break;
		    }
		}
	    }

	    // Without an explicit algorithm the signing key's default is used and stored in sigAlgID,
	    // so the inner and outer algorithm identifiers and the signature agree; a missing signing
	    // key surfaces as IllegalStateException.
	    if (sigAlgID == null) {
		try {
		    Signature s = Signature.getInstance(signingKey);
		    sigAlgID = s.getAlgID();
		} catch (SignatureException se) {
		    throw new IllegalStateException(se.toString());
		} catch (NullPointerException npe) {
		    throw new IllegalStateException("Issuer signing key must be set befor output");
		}
	    }
	    tbsSeq.addElement(sigAlgID);

	    tbsSeq.addElement(issuer);

	    // Years after 2049 use GeneralizedTime
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(thisUpdate);
	    // For example, a thisUpdate in 2050 passes true and gets GeneralizedTime, while 2049
	    // passes false.
	    tbsSeq.addElement(new ASN1Date(thisUpdate, cal.get(Calendar.YEAR) > 2049));

	    if (nextUpdate != null) {
		cal = Calendar.getInstance();
		cal.setTime(nextUpdate);
		tbsSeq.addElement(new ASN1Date(nextUpdate, cal.get(Calendar.YEAR) > 2049));
	    }

	    // An empty or absent map omits the revokedCertificates field entirely.
	    if (revokedMap != null && revokedMap.size() > 0) {
		ASN1Sequence ucSeq = new ASN1Sequence();
		en = revokedSerials.elements();
		while (en.hasMoreElements()) {
		    ucSeq.addElement((RevokedCertificate) 
				     revokedMap.get(en.nextElement()));
		}
		tbsSeq.addElement(ucSeq);
	    }
	
	    if (extensions != null && extensions.size() > 0) {
		// Extensions are wrapped in a constructed context tag [0].
		tbsSeq.addElement(new ASN1GenericConstructed(extensions, 0));
	    }
	    tbsList = tbsSeq;
	}
	return tbsList;
    }

    private void clearSignedCache() {
	signedCache = null;
    }

    /**
     * buildTbsList must run before sigAlgID is added, because it may fill sigAlgID from the
     * signing key; getSigBytes signs if no signature is held.
     */
    private ASN1Sequence buildSignedSequence() throws SignatureException {
	if (signedCache == null) {
	    ASN1Sequence t = new ASN1Sequence();
	    t.addElement(buildTbsList());
	    t.addElement(sigAlgID);
	    t.addElement(new ASN1BitString(getSigBytes()));
	    signedCache = t;
	}
	return signedCache;
    }

    /**
     * Equality compares complete encodings with the signature bytes included, so equal contents
     * with different signatures are unequal.
     */
    private boolean sameEncoding(CRL other) {
	byte[] mine = Utils.toBytes(this);
	byte[] his = Utils.toBytes(other);
	return Utils.areEqual(mine, his);
    }

    /**
     * Drops every cached product including the signature, so any later output must sign again.
     */
    private void invalidate() {
	clearSignedCache();
	tbsList = null;
	sigBytes = null;
    }

    /**
     * A serial already present is replaced and moved to the end of the order; for example, serials
     * 5, 7 followed by 5 again leave the order 7, 5.
     */
    public void addCertificate(RevokedCertificate revokeCert) {
	if (revokedMap == null) {
	    revokedMap = new Hashtable();
	    revokedSerials = new Vector();
	}
	if (revokedMap.put(revokeCert.getSerialNo(), revokeCert) != null) {
	    revokedSerials.removeElement(revokeCert.getSerialNo());
	}
	revokedSerials.addElement(revokeCert.getSerialNo());
	invalidate();
    }

    public void addCertificate(BigInteger serial) {
	// The revocation date defaults to the current time.
	addCertificate(serial, new Date());
    }

    public void addCertificate(BigInteger serial, Date date) {
	addCertificate(new RevokedCertificate(serial, date));
    }

    public void addExtension(X509Extension ext) {
	if (extensions == null) {
	    extensions = new X509ExtensionSet();
	}
	extensions.addExtension(ext);
	invalidate();
    }

    @Override
    public boolean equals(Object o) {
	if (o == null || !(o instanceof CRL)) {
	    return false;
	}
	return sameEncoding((CRL) o);
    }

    public Date getDate() {
	return thisUpdate;
    }	

    public byte[] getEncoded() {
	try {
	    return Utils.toBytes(buildSignedSequence());
	} catch (SignatureException e) {
	    throw new StreamableOutputException(e.toString()); 
	}
   }

    public X509Extension getExtension(ASN1ObjectID extnid) {
	X509Extension e = null;
	if (extensions != null) {
	    e = extensions.getExtension(extnid);
	}
	return e;
    }    
    
    public X509ExtensionSet getExtensionSet() {
	return extensions;
    }

    public Vector getExtensions() {
	return (extensions == null ? null : extensions.getExtensions());
    }

    public X500Name getIssuer() {
	return issuer ;
    }

    public Date getNextDate() {
	return nextUpdate;
    }	

    public RevokedCertificate getRevokedCertificate(BigInteger reqSerialNo) {
	return (revokedMap == null 
		? null 
		: (RevokedCertificate) revokedMap.get(reqSerialNo));
    }

    /**
     * Returns a fresh Vector in serial insertion order, or null when no entries were added and the
     * parsed list had none.
     */
    public Vector getRevokedCertificates() {
	if (revokedMap != null) {
	    Vector v = new Vector();
	    Enumeration en = revokedSerials.elements();
	    while (en.hasMoreElements()) {
		v.addElement(revokedMap.get(en.nextElement()));
	    }
	    return v;
	} else {
	    return null;
	}
    }

    /**
     * Signs lazily the first time a signature is needed after any change.
     */
    public byte[] getSigBytes()  throws SignatureException {
	if (sigBytes == null) {
	    sign();
	}
	return sigBytes;
    }

    /**
     * CRL-level extensions are checked first, then each entry's extensions in serial order; the
     * first unrecognized critical extension answers true.
     */
    public boolean hasUnrecognizedCriticalExtension() {
	RevokedCertificate rc = null;
	BigInteger serNo = null;

	if (extensions != null && extensions.hasUnrecognizedCriticalExtension()) {
	    return true;
	} else if (revokedMap != null) {
	    for (Enumeration en = revokedSerialNos(); en.hasMoreElements(); ) {
		serNo = (BigInteger) en.nextElement();
		rc = getRevokedCertificate(serNo);
		if (rc != null) {
		    X509ExtensionSet exten = rc.getExtensionSet();
		    if (exten != null && exten.hasUnrecognizedCriticalExtension()) {
			return true;
		    }
		}
	    }
	}
	return false;
    }



    // ASN1Object overrides

    @Override
    public void input(InputStream input) throws IOException {
	// Clears caches first so values from an earlier state cannot mix with the new input.
	invalidate();
	ASN1ConstructedInputStream aci = new ASN1SequenceInputStream(input);

	// The outer SEQUENCE holds tbsCertList, signatureAlgorithm and signatureValue; the tbs part is
	// kept whole and parsed again below.
	tbsList = new ASN1Sequence(aci);
	sigAlgID = new AlgorithmIdentifier(aci);
	sigBytes = ASN1BitString.inputValue(aci);
	aci.terminate();

	ASN1ConstructedInputStream inner = new ASN1SequenceInputStream(Utils.toStream(tbsList));
	// Optional INTEGER version
	if (inner.getCurrentTag() == 2) {
	    ASN1Integer.inputValue(inner);    // Version is read but not checked
	}
	AlgorithmIdentifier inId = new AlgorithmIdentifier(inner); 
	// The algorithm inside the signed part must match the outer one.
	if (!inId.equals(sigAlgID)) {
	    throw new IOException("Inconsistent signature algorithm IDs");
	}
	X500Name inName = new X500Name(inner);
	// With no expected issuer the parsed name is adopted; otherwise any different name rejects the
	// input.
	if (issuer == null) {
	    issuer = inName;
	} else if (!issuer.equals(inName)) {
	    throw new IOException("Expected issuer {" +  issuer
			       + "}, got issuer {" + inName + "}");
	}
	// thisUpdate is mandatory; a following tag of 23 or 24 marks the optional nextUpdate.
	thisUpdate = ASN1Date.inputValue(inner);
	// UTCTime or GeneralizedTime
	if (inner.getCurrentTag() == 23
	    || inner.getCurrentTag() == 24) {
	    nextUpdate = ASN1Date.inputValue(inner);
	} else {
	    nextUpdate = null;
	}

	// Revoked certificate SEQUENCE
	if (inner.getCurrentTag() == 16) {
	    // Tag 16 is the universal SEQUENCE of revoked entries; duplicate serials are handled as in
	    // addCertificate, with the later entry moved to the end of the order.
	    ASN1ConstructedInputStream iter = new ASN1SequenceInputStream(inner);
	    revokedMap = new Hashtable();
	    revokedSerials = new Vector();
	    while (iter.hasMoreData()) {
		RevokedCertificate rc = new RevokedCertificate(iter);
		if (revokedMap.put(rc.getSerialNo(), rc) != null) {
		    revokedSerials.removeElement(rc.getSerialNo());
		}
		revokedSerials.addElement(rc.getSerialNo());
	    }
	    iter.terminate();
	} else {
	    revokedMap = null;
	    revokedSerials = null;
	}
	// Context tag [0] carries the CRL extensions; without it the field is reset to null.
	if (inner.getCurrentTag() == 0) {
	    ASN1ConstructedInputStream exSeq = new ASN1ConstructedInputStream(inner);
	    extensions = new X509ExtensionSet(exSeq);
	    exSeq.terminate();
	} else {
	    extensions = null;
	}
	inner.terminate();
    }

    public boolean isRevoked(BigInteger reqSerialNo) {
	return getRevokedCertificate(reqSerialNo) != null;
    }

    /**
     * Forces building and, if needed, signing of the full sequence; a signing failure is rethrown
     * as StreamableOutputException.
     */
    @Override
    public int length() {
	try {
	    return buildSignedSequence().length();
	} catch (SignatureException e) {
	    throw new StreamableOutputException(e.toString()); 
	}
    }

    @Override
    public void output(OutputStream outtie) throws IOException {
	try {
	    buildSignedSequence().output(outtie);
	} catch (SignatureException e) {
	    throw new OutputGenerationException(e.toString());
	}
    }

    public ASN1Sequence outputASN1() throws IOException {
	try {
	    return buildSignedSequence();
	} catch (SignatureException e) {
	    throw new OutputGenerationException(e.toString());
	}
    }

    public Date revocationDate(BigInteger reqSerialNo) {
	RevokedCertificate rc = getRevokedCertificate(reqSerialNo);
	if (rc != null) {
	    return rc.getRevocationDate();
	} else {
	    return null;
	}
    }   

    /**
     * Never returns null: with no entries an empty enumeration is returned.
     */
    public Enumeration revokedSerialNos() {
	return (revokedSerials != null 
		? revokedSerials.elements() 
		: new Vector().elements());
    }

    /**
     * Extensions derived from attrs come first and any existing extensions are appended after
     * them, then the merged set replaces extensions and invalidates.
     */
    public void setAttributes(X509Attributes attrs) {
	X509ExtensionSet exs = this.extensions;
	X509ExtensionSet attrSet = X509Attributes.toExtensionSet(attrs);

	if (exs != null) {
	    Vector extv = exs.getExtensions();
	    int max = extv.size();
	    for (int i = 0; i < max; i++) {
		attrSet.addExtension((X509Extension) extv.elementAt(i));
	    }
	}
	setExtensions(attrSet);
    }

    public void setDate(Date date) {
	thisUpdate = date;
	invalidate();	
    }

    /**
     * Sets thisUpdate to now and nextUpdate to the date Utils.daysFromNow gives for days.
     */
    public void setDates(int days) {
	setDates(new Date(), Utils.daysFromNow(days));
    }	

    public void setDates(Date thisDate, Date nextDate) {
	thisUpdate = thisDate;
	this.nextUpdate = nextDate;
	invalidate();
    }

    public void setExtensions(X509ExtensionSet extens) {
	extensions = extens;
	invalidate();
    }

    public void setExtensions(Vector v) {
	setExtensions(new X509ExtensionSet(v));
    }

    public void setIssuer(X500Name issuer) {
	this.issuer = issuer;
	invalidate();
    }

    /**
     * Fills issuer only when none is set, and does so without invalidate; the certificate's public
     * key becomes the verification key.
     */
    public void setIssuerCertificate(X509 cert) {
	issuerCertificate = cert;
	if (this.issuer == null) {
	    this.issuer = cert.getSubject();
	}
	setPublicKey(cert.getPublicKey());
    }

    public void setPrivateKey(PrivateKey who) {
	setPrivateKey(who, null);
    }

    /**
     * A null algID lets buildTbsList choose the key's default algorithm at the next build.
     */
    public void setPrivateKey(PrivateKey who, AlgorithmIdentifier algID) {
	signingKey = who;
	setSigAlgID(algID);
    }	

    public void setPublicKey(PublicKey pkey) {
	this.publicKey = pkey;
    }	

    /**
     * Replaces all entries; a null or empty list changes nothing, leaving current entries and
     * caches in place.
     */
    public void setRevokedCertificates(Vector revokeList) {
	if (revokeList != null && revokeList.size() > 0) {
	    revokedMap = new Hashtable();
	    revokedSerials = new Vector();

	    for (Enumeration en = revokeList.elements(); en.hasMoreElements();) {
		RevokedCertificate rc = (RevokedCertificate) en.nextElement();
		if (revokedMap.put(rc.getSerialNo(), rc) != null) {
		    revokedSerials.removeElement(rc.getSerialNo());
		}
		revokedSerials.addElement(rc.getSerialNo());
	    }
	    invalidate();
	}
    }

    public void setSigAlgID(AlgorithmIdentifier algID) {
	sigAlgID = algID;
	invalidate();
    }
    
    public void sign() throws SignatureException {
	sign(RandomBitsSource.getDefault());
    }

    /**
     * Signs the encoded TBSCertList with sigAlgID, which buildTbsList has filled by this point.
     * Algorithm and key errors become SignatureException, and signedCache is cleared in every case
     * so the next output uses the new signature.
     */
    public void sign(RandomBitsSource rs) throws SignatureException {
	ASN1Sequence tl = buildTbsList();

	try { 
	    Signature sx = Signature.getInstance(sigAlgID);
	    sx.setPrivateKey(signingKey);
	    sx.setRandomBitsSource(rs);
	    sx.setDocument(Utils.toBytes(tl));
	    sigBytes = sx.sign(); 

	}  catch (AlgorithmIdentifierException ae) {
	    throw new SignatureException(ae.toString());
	} catch (InvalidKeyException ike) {
	    throw new SignatureException(ike.toString());
	} finally {
	    clearSignedCache();
	}
    }

    @Override
    public String toString() {
	String val = "issuer = " + issuer + ", thisUpdate = " + thisUpdate;
	if (nextUpdate != null) {
	    val += ", nextUpdate = " + nextUpdate;
	}
	val += ", revokedCertificates = {";
	Enumeration en = revokedSerialNos();
	while (en.hasMoreElements()) {
	    RevokedCertificate rc = (RevokedCertificate) revokedMap.get(en.nextElement());
	    val +=  "(" + rc + ")";
	    if (en.hasMoreElements()) {
		val += ", ";
	    }
	}
	val += "}";
	if (extensions != null && extensions.size() > 0) {
	    val += ", extensions = " + extensions;
	}
	return val;
    }
    
    /**
     * Short-circuits in order: critical-extension check, then date window, then signature.
     */
    public boolean verify() throws AuthenticationException {
	return (hasUnrecognizedCriticalExtension() == false 
		&& verifyDate() && verifySignature());
    }

    /**
     * Valid from thisUpdate through nextUpdate with both ends included; a null nextUpdate means no
     * upper bound. Example: thisUpdate on day 1, nextUpdate on day 8 and now on day 9 gives false.
     */
    public boolean verifyDate() {
	Date now = new Date();
	return !(now.before(thisUpdate)
		 || (nextUpdate != null && now.after(nextUpdate)));
    }

    /**
     * Checks the signed sequence against publicKey; for a parsed CRL this is the parsed signature,
     * while an unsigned built CRL is signed first by getSigBytes.
     */
    public boolean verifySignature() throws AuthenticationException {
	try {
	    return CryptoUtils.verifySignedASN1(buildSignedSequence(), 
						publicKey);
	} catch (SignatureException se) {
	    throw new AuthenticationException(se.toString());
	}
    }
}
