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
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
* The X509 class models an X.509 certificate binding a subject
* distinguished name with a public key.
*
* <p>
* A certificate can be initialized from an encoded certificate
* by calling <code>input</code>, or with the
* <code>X509(InputStream)</code>, <code>X509(URL)</code>,
* <code>X509(File)</code> and <code>X509(byte[])</code>
* constructors. It can also be built from values: the default constructor
* leaves the fields unset, and they can be set with the <code>set</code>
* methods. Most applications will want to use one of the simpler
* initializing constructors.
* <p>
* When building a certificate from values, it needs to be signed.
* This is done by setting the fields of the certificate,
* calling <code>setIssuerPrivateKey</code> (optionally with the signature
* algorithm ID, or together with <code>setSigAlgID</code>) and then
* <code>sign</code> or <code>sign(RandomBitsSource)</code>.
* The algorithm ID must be provided unless it can be determined from the
* issuer's private key; otherwise signing throws an exception.
*/

public class X509 extends com.ixvetro.cert.Certificate
                                 implements ASN1Object, Externalizable {
  
    private X509ExtensionSet extensions=null;

    /* Internal formats. */
    
    /** Has this certificate been fully decoded? **/
    protected  boolean isDecoded = false;
    
    /** Internal associated sigAlgID. **/
    private AlgorithmIdentifier sigAlgID;
    
    /** Internal associated sigBytes. **/
    private byte[] sigBytes;
    
    /** This certificate's to-be-signed part as a sequence **/
    private ASN1Sequence toBeSigned;

    /** This certificate as a fully signed sequence **/
    private ASN1Sequence signedSequence = null;
    
    private transient MessageDigest fingerprintDigest = null;
    
    private CRL issuerCRL;
    private X509 issuerCertificate;
    private X500Name issuer;

    private PrivateKey issuerPrivateKey;

    private BigInteger serialNo;

    private Date notBeforeDate;

    private Date notAfterDate;

    public X509 () {
    }
 
    /**
    * Constructs a certificate from a certificate request.
    * The current date and time is taken as the
    * start of the certificate's validity interval, which extends to
    * <code>validity</code> days thereafter. The signature algorithm ID must
    * have been set, or it must be determinable from the issuer's private key
    * otherwise an exception will be thrown. 
    *
    * @param request the request for this certificate
    * @param issuerCertificate issuer's certificate
    * @param issuerPrivateKey issuer's private key
    * @param serialNo serial number
    * @param validity length of validity interval
    */

    public X509 (CertificateRequest request, 
                 X509 issuerCertificate, PrivateKey issuerPrivateKey, 
                 BigInteger serialNo, int validity) throws SignatureException { 
        this();
        holder = request.getSubject(); //keyed to subject
        key = request.getPublicKey();
        setIssuerCertificate(issuerCertificate);
        issuer = (X500Name) issuerCertificate.getHolder();
        this.issuerPrivateKey = issuerPrivateKey;
        this.serialNo = serialNo;
        setValidity(validity);
        sign ();
    }
  
    /**
    * Constructs a certificate from an SPKAC.
    * The current date and time is taken as the
    * start of the certificate's validity interval, which extends to
    * <code>validity</code> days thereafter. The signature algorithm ID must
    * have been set, or it must be determinable from the issuer's private key
    * otherwise an exception will be thrown. 
    *
    * @param subject subject's DN
    * @param spkac SPKAC holding the subject's public key
    * @param issuerCertificate issuer's certificate
    * @param issuerPrivateKey issuer's private key
    * @param serialNo serial number
    * @param validity length of validity interval
    */

    public X509 (X500Name subject, SPKAC spkac,
                 X509 issuerCertificate, PrivateKey issuerPrivateKey, 
                 BigInteger serialNo, int validity) throws SignatureException { 
        this();
        holder = subject; //keyed to holder
        key = spkac.getPublicKey();
        setIssuerCertificate (issuerCertificate);
        issuer = (X500Name) issuerCertificate.getHolder();
        this.issuerPrivateKey = issuerPrivateKey;
        this.serialNo = serialNo;
        setValidity(validity);
        sign ();
    }

    /**
    * Constructs a certificate from elements given.
    * The current date and time is taken as the
    * start of the certificate's validity interval, which extends to
    * <code>validity</code> days thereafter. The signature algorithm ID must
    * have been set, or it must be determinable from the issuer's private key
    * otherwise an exception will be thrown. 
    *
    * @param holder holder's distinguished name
    * @param subjectPublicKey subject's public key
    * @param issuer issuer's distinguished name
    * @param issuerPrivateKey issuer's private key
    * @param serialNo serial number
    * @param validity length of validity interval
    */

    public X509 (X500Name holder, PublicKey subjectPublicKey, X500Name issuer, 
                 PrivateKey issuerPrivateKey, BigInteger serialNo, 
                 int validity) throws SignatureException {    
        this();
        this.holder = holder;
        key = subjectPublicKey;
        this.issuer = issuer;
        this.issuerPrivateKey = issuerPrivateKey;
        this.serialNo = serialNo;
        setValidity(validity);
        sign ();
    }


    /**
    * Constructs a certificate from elements given
    * The signature algorithm ID must
    * have been set, or it must be determinable from the issuer's private key
    * otherwise an exception will be thrown. 
    *
    * @param subject subject's distinguished name
    * @param subjectPublicKey subject's public key
    * @param issuer issuer's distinguished name
    * @param issuerPrivateKey issuer's private key
    * @param serialNo serial number
    * @param notBeforeDate start of validity interval
    * @param notAfterDate end of validity interval
    */

    public X509 (X500Name subject, PublicKey subjectPublicKey, X500Name issuer, 
                 PrivateKey issuerPrivateKey, BigInteger serialNo, 
                 Date notBeforeDate, Date notAfterDate) throws SignatureException {
        this();
        this.holder = subject;
        key = subjectPublicKey;
        this.issuer = issuer;
        this.issuerPrivateKey = issuerPrivateKey;
        this.serialNo = serialNo;
        this.notBeforeDate = notBeforeDate;
        this.notAfterDate = notAfterDate;
        sign ();
    }

    /** Constructs a certificate from a file containing an encoded certificate.
    *
    * @param file a file containing an encoded certificate
    *
    * @exception IOException if file contains invalid certificate
    */

    public X509 (File file) throws IOException    {
        super ();
        InputStream in = new FileInputStream(file);
        input(in);
        in.close();
    }

    /** Constructs a certificate from an input stream.
    * @param in stream to read from
    *
    * @exception IOException if file contains invalid certificate
    *
    */

    public X509 (InputStream in) throws IOException {
        super();
        input(in);
    }

    /** Constructs a certificate from data at a URL.
    * @param url URL with encoded certificate
    * @exception IOException if certificate not found or URL invalid
    */

    public X509 (URL url) throws IOException {
        super();
        InputStream in = url.openStream();
        input(in);
        in.close();
    }

    /** Constructs a certificate from an array of bytes.
    * @param buf array of bytes with encoded certificate
    * @exception IOException if certificate not found or buffer invalid
    */

    public X509 (byte[] buf) throws IOException {
        this(new UnsyncByteArrayInputStream(buf));
    }

    //tests whether encodings are byte-for-byte identical
    private boolean encodingEquals (X509 x) {
        if (!isDecoded) decode();
        return Utils.areEqual(Utils.toBytes(this), Utils.toBytes(x));
    }
    
    private void resetCaches () {
        clearSignedCache();
        toBeSigned  = null;
        sigBytes = null;
    }
    
    /** Does this certificate's issuer permit issuing certificates.
    * Issuing is refused if the issuer certificate has a BasicConstraints
    * extension with cA false, or a critical KeyUsage extension
    * without the keyCertSign flag.
    * @return true if the issuer certificate permits issuing certificates.
    * @see com.ixvetro.cert.extension.BasicConstraintsExtension
    * @see com.ixvetro.cert.extension.KeyUsageExtension
    */

    private boolean issuerMayIssue () {
        if (!isDecoded) decode();

        boolean ans = true;
        BasicConstraintsExtension bc =
            (BasicConstraintsExtension) 
            issuerCertificate.getExtension(PKIX.id_ce_basicConstraints);
            if (bc!=null && !bc.getCA()) {
                    ans =  false;
            } else { //else test keyUsage
                KeyUsageExtension ku =
                    (KeyUsageExtension) 
                    issuerCertificate.getExtension(PKIX.id_ce_keyUsage);
                if (ku!=null 
                    && ku.getCritical()
                    && !ku.hasUsageFlag(KeyUsageExtension.KEY_CERT_SIGN))
                        ans = false;
            }
            return ans;
    
    }

    private ASN1Sequence buildSignedSequence ()
        throws SignatureException {
        if (signedSequence == null) {
            ASN1Sequence s = new ASN1Sequence();
            s.addElement(buildToBeSigned());
            s.addElement(sigAlgID);
            s.addElement(new ASN1BitString(getSigBytes()));
            signedSequence = s;
        } 
        return signedSequence;
    }
    
    private void clearSignedCache () {
        signedSequence = null;
    }
    
    private ASN1Sequence buildToBeSigned()
        throws SignatureException {
        if (!isDecoded) decode();
        
        if (toBeSigned == null) {
            ASN1Sequence s = new ASN1Sequence();
            
            if (extensions!=null && extensions.size()>0) //v3 version field
                s.addElement(new ASN1GenericConstructed(new ASN1Integer(2L), 0));
            s.addElement(new ASN1Integer(serialNo));

        //If we haven't set the sigAlgID, check if there's
        //a signing private key that has an algID
        if (sigAlgID==null)
             if (issuerPrivateKey != null)
                 sigAlgID = Signature.getInstance(issuerPrivateKey).getAlgID();
        
            if (sigAlgID == null) {
                throw new SignatureException("Cannot build to-be-signed certificate, no signature algorithm set");
            }
            
            s.addElement(sigAlgID);
  
            s.addElement(issuer);
        
            ASN1Sequence validity = new ASN1Sequence();
        
        //see if dates need to be generalized
            Calendar c = Calendar.getInstance();
            c.setTime(notBeforeDate);
            Calendar ca = Calendar.getInstance();
            ca.setTime(notAfterDate);
        
            validity.addElement(new ASN1Date(notBeforeDate,
                                             c.get(Calendar.YEAR) > 2049));
            validity.addElement(new ASN1Date(notAfterDate,
                                             ca.get(Calendar.YEAR) > 2049));
            s.addElement(validity);
            s.addElement((X500Name)holder);
            s.addElement(CryptoUtils.subjectPublicKeyInfo(key));
            
            if (extensions!=null && extensions.size()>0)
                s.addElement(new ASN1GenericConstructed(extensions, 3));
            
            toBeSigned = s;
        }
        return toBeSigned;
    }

    /** Computes the unique ID for a certificate given distinguished name
    * and serial number.
    * @param dn distinguished name as an X500Name
    * @param serialNo serial number
    * @param digestAlg message digest algorithm to use
    * @return unique ID as byte[]
    */
    
    static public byte[] getCertID (X500Name dn, BigInteger serialNo, MessageDigest
                                    digestAlg) {
        digestAlg.init();
        digestAlg.updateASCII(dn.toString());
        digestAlg.updateASCII(serialNo.toString());
        digestAlg.computeCurrent();
        return digestAlg.getDigestBits();
    }

    public void addExtension (X509Extension x) {
        if (!isDecoded) decode();
        if (extensions == null) extensions = new X509ExtensionSet();
        extensions.addExtension(x);
        resetCaches();
    }

    protected void decode() {
        isDecoded = true;
    }
    
    public boolean equals(Object o) {
        if (!isDecoded) decode();
        if (o != null && o instanceof X509)
            return encodingEquals((X509)o);
        return false;
    }

    public X509Attributes getAttributes() {
        if (!isDecoded) decode();
        return X509Attributes.fromExtensionSet(
            extensions == null ? new X509ExtensionSet() : extensions, 0);
    }
    
    /** Gets the unique ID for this certificate from its issuer
    * and serial number.
    * @param digestAlg message digest algorithm to use
    * @return unique ID for this certificate as byte[]
    */
    
    public byte[] getCertID (MessageDigest digestAlg) {
        if (!isDecoded) decode();
        return getCertID(issuer, serialNo, digestAlg);
    }

    /** 
    * Get the ASN.1 encoding of this certificate.
    * @return this certificate in ASN.1 encoding as a byte[].
    */

    public byte[] getEncoded () {
        try {
            return Utils.toBytes(buildSignedSequence());
        } catch (SignatureException e) {
            throw new StreamableOutputException(e.toString());
        }
    }

    /** Get a particular extension.
    * @param oid object id of extension sought
    * @return extension, or <code>null</code> if no such extension found.
    */
    public X509Extension getExtension (ASN1ObjectID oid) {
        if (!isDecoded) decode();
        return extensions!=null
            ? extensions.getExtension(oid)
            : null;
    }

    /** Gets the extension set associated with this certificate
    * @return extension set. 
    */  
    
    public X509ExtensionSet getExtensionSet() {
        if (!isDecoded) decode();
        return extensions;
    }
    
    /**  Gets list of extensions in this certificate.
    * @return Vector of extensions.
    */ 
    
    public Vector getExtensions () {
        if (!isDecoded) decode();
        return extensions!=null
            ? extensions.getExtensions()
            : null;
    }
  
    public byte[] getFingerprint () {
        if (!isDecoded) decode();
        try {
            
          if (fingerprintDigest == null) //created on first use
              fingerprintDigest = MessageDigest.getInstance(AlgID.md5);
            return fingerprintDigest.computeDigest(Utils.toBytes(buildSignedSequence()));
        } catch (AlgorithmIdentifierException e) {
              throw new IllegalStateException("MD5 class not found. " + e.toString());
        } 
        catch (SignatureException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** Returns this certificate's holder's distinguished name.
    * @return the holder's distinguished name.
    */ 

    public Entity getHolder(){
        if (!isDecoded) decode();
        return holder;
    }
    
    /** Returns this certificate's issuer's distinguished name.
    * @return the issuer's distinguished name.
    */ 
    
    public X500Name getIssuer(){
        if (!isDecoded) decode();
        return issuer;
    }
    
    public PublicKey getKey() {
        return getPublicKey();
    }
    
    /**
    * Returns the expiration date for this certificate.
    * @return the certificates expiration date.
    */
    public Date getNotAfterDate () {
        if (!isDecoded) decode();
        return notAfterDate; 
    }
    
    /**
    * Returns the effective date for this certificate.
    *
    * @return the certificate's effective date.
    */
    public Date getNotBeforeDate () {
        if (!isDecoded) decode();
        return notBeforeDate; 
    }
    
    /**
    * Returns the public key contained in this certificate.
    *
    * @return the subject's public key.
    */
    public PublicKey getPublicKey() {
        if (!isDecoded) decode();
        return key; 
    }
    
    /** Returns this certificate's serial number.
    * @return serial number.
    */
    
    public BigInteger getSerialNo() {
        if (!isDecoded) decode();
        return serialNo; 
    }

    public ASN1ObjectID getSigAlgOID() {
        try {
            buildToBeSigned();
        } catch (SignatureException e) {
              throw new IllegalStateException(e.toString());
        } 
        if (sigAlgID == null) {
            throw new IllegalStateException("Signature algorithm not defined");
        } 
        return sigAlgID.getOID();
    }

    
    public String getSigAlgString() {
        return getSigAlgOID().toStringCompact();
    }
    

    /**
    * Returns the binary signature of this certificate,
    * signing it first if no signature is present.
    *
    * @return the certificate's binary signature
    */
    public byte[] getSigBytes()
        throws SignatureException {
        if (!isDecoded) decode();
        if (sigBytes == null) sign();
        return sigBytes;
    }

    /** Gets the certificate subject's distinguished name.
    * @return the subject's distinguished name.
    */ 
    public X500Name getSubject(){
        if (!isDecoded) decode();
        return (X500Name)holder;
    }

    public boolean hasUnrecognizedCriticalExtension() {
        if (!isDecoded) decode();
        boolean critical = false;
        X509ExtensionSet es = getExtensionSet();
        if (es != null) {
            critical = es.hasUnrecognizedCriticalExtension();
        }
        return critical;
    }
    
    public int hashCode() {
        if (!isDecoded) decode();
        return new String(Utils.toBytes(this)).hashCode();
    }    
    
    public void initialize(InputStream in) throws IOException {
        input(in);
    }
    
    /** Input an ASN1Sequence.    */
    public void input(ASN1Sequence s) throws IOException   {
        InputStream in = Utils.toStream(s);
        input(in);
    }

    /** Input data from a stream.
    *
    * @param in stream to read from.
    *
    * @exception IOException if encoded data is invalid.
    *
    * @see #output
    */
    public void input
    (InputStream in) throws IOException {
        ASN1ConstructedInputStream
            dataStream = new ASN1SequenceInputStream(in);
        
        //keep the to-be-signed part as read so it can be verified
        //and re-encoded unchanged
        toBeSigned = new ASN1Sequence(dataStream);

        //read outer algorithm identifier
        sigAlgID = new AlgorithmIdentifier (dataStream);

        //get signature bits
        sigBytes = ASN1BitString.inputValue(dataStream);

        dataStream.terminate();
      
        ASN1ConstructedInputStream tbsStream =
            new ASN1SequenceInputStream(Utils.toStream(toBeSigned));
                  
        if (tbsStream.getCurrentTag() == 0) { 
              //version number if present
              ASN1ConstructedInputStream innerStream = new ASN1ConstructedInputStream(tbsStream);
              ASN1Integer.inputValue(innerStream);
              innerStream.terminate();
        }

        serialNo = ASN1Integer.inputValue (tbsStream);
       
        //check with outer signature algorithm
        AlgorithmIdentifier checkSigAlgID = new AlgorithmIdentifier(tbsStream);
        if (!checkSigAlgID.equals(sigAlgID)) {
            throw
                new IOException("Inconsistent signature algorithm IDs");
        }

        //If X509 has been initialized with an issuer DN
        //make sure it equals the one decoded.
        X500Name checkIssuer = new X500Name(tbsStream);
        if (issuer == null) { //no initialized issuer ID, assimilate data
            issuer = checkIssuer;
        } else if (!issuer.equals(checkIssuer)) {
          //initialized with variant issuer DN, must be inconsistent
            throw new IOException("Expected issuer {"+issuer+"}, got issuer {"+
                                  checkIssuer+"}");
        }
        ASN1ConstructedInputStream innerStream = new ASN1SequenceInputStream(tbsStream);
        notBeforeDate = ASN1Date.inputValue(innerStream);
        notAfterDate = ASN1Date.inputValue(innerStream);
        innerStream.terminate();
        
        holder = new X500Name(tbsStream);

        key = CryptoUtils.inputSPKI (tbsStream);
        
        //skip issuer unique ID if present
        if (tbsStream.getCurrentTag() == 1 ) { 
            tbsStream.setCurrentTag(3);
            ASN1BitString.inputValue (tbsStream);
        }
        if (tbsStream.getCurrentTag() == 2) { //skip subject unique ID
            tbsStream.setCurrentTag(3);
            ASN1BitString.inputValue (tbsStream);
        }
        if (tbsStream.getCurrentTag() == 3) { //extensions
            innerStream = new ASN1ConstructedInputStream(tbsStream);
            extensions = new X509ExtensionSet(innerStream);
            innerStream.terminate();
        } else {
            extensions = null;
        }
        tbsStream.terminate();
        
        //drop any cached signed encoding
        clearSignedCache();
    }
                
    /**
    * Gets the ASN.1 encoded output length in bytes.
    * @return the length in bytes of the ASN.1 encoding.
    */
    public int length () {
        try {
            return buildSignedSequence().length();
        } catch (SignatureException e) {
            throw new StreamableOutputException(e.toString());
        }
    }

    /** Output data to a stream.
    *
    * @param out stream to write to.
    *
    * @exception IOException on IO error.
    *
    * @see #input
    */
    public void output (OutputStream out) throws IOException {
        try {
            buildSignedSequence().output(out);
        } catch (SignatureException e) {
            throw new OutputGenerationException(e.toString());
        }
    }

    public void readExternal(ObjectInput s) throws java.io.IOException, ClassNotFoundException {
        byte[] buf;
        try {
          buf = (byte[])s.readObject();
        } catch (ClassCastException e) {
            throw new InvalidInputException (e);
        }
        input(new UnsyncByteArrayInputStream(buf));
    }
    
    public void save(OutputStream out) throws java.io.IOException {
        output (out);
    }
  
    public void setAttributes(X509Attributes a) {
        if (!isDecoded) decode();
        X509ExtensionSet es = extensions; //allow for appending
        extensions = X509Attributes.toExtensionSet(a);
        if (es != null)
            for (Enumeration i = es.getExtensions().elements();
                i.hasMoreElements();
                ) extensions.addExtension((X509Extension)i.nextElement());
        resetCaches();
    }
   
    /**
    * Sets this certificates extensions.
    * This method sets the X.509 v3 certificate extensions
    * to the given extension set.
    *
    * @param ext the extension set to be set for
    * this certificate.
    */
    public void setExtensions (X509ExtensionSet ext) {
        extensions = ext;
        resetCaches();
    }

    /**
    * Sets this certificates extensions.
    * This method sets this certificate's extensions to the provided vector.
    * @param ext the vector of extensions to be set as this certificate's extenions.
    */
    public void setExtensions (Vector ext) {
        setExtensions (new X509ExtensionSet(ext));
    }

    /** Sets this certificates holder's distinguished name.
    * @param n the distinguished name to set.
    */ 
    
    public void setHolder(X500Name n) {
        holder = n;
        resetCaches();
    }

    /** Sets this certificates issuer's distinguished name.
    * @param n the distinguished name to set.
    */ 
    
    public void setIssuer(X500Name n) {
        issuer = n;
        if (issuerCRL != null && !issuer.equals(issuerCRL.getIssuer()))
            throw new IllegalStateException("Certificate issuer does not match CRL issuer");
        resetCaches();
    }

    /** Sets the CRL of this certificate's issuer.
    * This binding is discovered or set explicitly
    * before attempting verification.
    * @param issuerCRL an X.509 revocation list
    * @see #setIssuerCertificate
    */
    public void setIssuerCRL (CRL issuerCRL) {
        if (!isDecoded) decode();
        this.issuerCRL = issuerCRL;
        if (issuer != null && !issuer.equals(issuerCRL.getIssuer()))
            throw new IllegalStateException("CRL issuer does not match certificate issuer");
    }

    /**
    * Set the certificate for the issuer. This binding is discovered
    * or set explicitly before attempting signature verification,
    * else an <code> IllegalStateException</code>.
    * Also sets this certificate's issuer's DN to that of the certificate
    * if none is set yet.
    *
    * @param issuerCertificate the issuer's certificate.
    * @see #setIssuerCRL
    */
    public void setIssuerCertificate (X509 issuerCertificate) {
        this.issuerCertificate = issuerCertificate;
        if (issuer == null) setIssuer(issuerCertificate.getSubject());
    }

    public void setIssuerPrivateKey (PrivateKey ik) {
        setIssuerPrivateKey(ik, null);
    }

    public void setIssuerPrivateKey (PrivateKey issuerPrivateKey, AlgorithmIdentifier sigAlgID) {
        this.issuerPrivateKey = issuerPrivateKey;
        setSigAlgID(sigAlgID);
    }

    public void setKey (PublicKey pk) {
        setPublicKey(pk);
    }

    /**
    * Sets the expiry date of this certificate.
    *
    * @param date certificate's expiry.
    */
    public void setNotAfterDate (Date date) {
        notAfterDate = date;
        resetCaches();
    }

    /** Sets the issue date for this certificate.
    *
    * @param date certificate's issue date.
    */
    public void setNotBeforeDate (Date date) {
        notBeforeDate = date; 
        resetCaches();
    }

    /**
    * Sets the public key for this certificate.
    * @param pk the certificate's public key.
    */
    public void setPublicKey (PublicKey pk) {
        key = pk; 
        resetCaches();
    }

    /**
    * Sets the serial number for this certificate.
    * @param serialNo the certificate's serial number.
    */
    public void setSerialNo (BigInteger serialNo) {
        this.serialNo = serialNo; 
        resetCaches();
    }

    /** Sets the signature algorithm for this certificate.
    * @param ai algorithm identifier.
    */

    public void setSigAlgID (AlgorithmIdentifier ai) {
        sigAlgID = ai;
        resetCaches();
    }

    /** Sets this certificate's subject's distinguished name.
    * @param subjectDN the distinguished name to set.
    */ 
    
    public void setSubject(X500Name subjectDN) {
        holder = subjectDN;
        resetCaches();
    }

    /** Sets this certificate's validity interval, given number of days
    * starting from now.
    * @param nDays the certificate's validity period in days.
    */
     
    public void setValidity (int nDays) {
        notBeforeDate = new Date();
        notAfterDate = Utils.daysFrom(notBeforeDate, nDays);
        resetCaches();
    }
  
    
    /**
    * Signs this certificate, i.e. creates the appropriate signature bytes
    * with the issuer's private key.
    */    
    public void sign() throws SignatureException {
        sign(RandomBitsSource.getDefault());
    }
    
    /**
    * Signs this certificate, i.e. creates the appropriate signature bytes
    * with the issuer's private key, using the given
    * <code>RandomBitsSource</code>.
    *
    * @param rng random bits source.
    */    
    public void sign(RandomBitsSource rng) throws SignatureException {
        if (!isDecoded) decode();
        ASN1Sequence s;
      
        if (issuerPrivateKey == null)
            throw new SignatureException("Cannot sign certificate, no issuer private key set");
      
        s = buildToBeSigned();
        try {
            Signature sig = Signature.getInstance(issuerPrivateKey);
            if (sigAlgID == null) {
                throw new SignatureException("Cannot sign certificate, no signature algorithm set");
            }
            sig.setAlgID(sigAlgID);
            sig.setRandomBitsSource(rng);

            sig.setDocument(Utils.toBytes(s));
            sigBytes = sig.sign();
        } catch (AlgorithmIdentifierException e) {
            throw new SignatureException(e.toString());
        } 
        clearSignedCache(); //sig bytes reset as a result
    }

    public String toString () {
        if (!isDecoded) decode();
        String s = "";
        s = s + "{ fingerprint = "+Utils.toHexString(getFingerprint());
        s = s + ", notBefore = "+notBeforeDate;
        s = s + ", notAfter = "+notAfterDate;
        s = s + ", holder = "+holder;
        s = s + ", issuer = "+issuer;
        s = s + ", serialNo = "+serialNo;
        s = s + ", sigAlgOID = "+this.getSigAlgString();
        s = s + ", key = "+key;
        if (extensions != null && extensions.size()>0) {
            s = s + ", extensions = {";
            Enumeration e = extensions.getExtensions().elements();
            
            boolean started=false;
            while (e.hasMoreElements()) {
                if (started)
                    s = s + ", ";
                s =s + (X509Extension) e.nextElement();
                started=true;
            }
            s =s + " }";
        }
        s = s + " }"; // end of certificate
        return s;
    }
    
 
    /** Check that certificate is valid.
    * Here this means:
    * 
    * <OL>
    *
    * <LI> Certificate has no unrecognized critical extensions. 
    *
    * <LI> Certificate is at a valid date.
    *
    * <LI> If issuer-certificate is set, the issuer may issue certificates,
    * its subject matches this certificate's issuer and the certificate
    * signature verifies.
    *
    * <LI> If issuer-CRL is set, the certificate is not revoked.
    *
    * </OL> 
    * 
    * @return true if certificates verifies, and false otherwise.
    *
    * @exception AuthenticationException if exception verifying digital signature.
    */

    public boolean verify ()
        throws AuthenticationException {

        if (!isDecoded) decode();
        if (!hasUnrecognizedCriticalExtension()) {
            if (verifyCertDate()) {
                if (issuerCertificate == null
                    || (issuerMayIssue() && 
                        issuer.equals(issuerCertificate.getSubject()) &&
                        verifyCertSignature())) {
                  return (issuerCRL==null) || verifyCertCRL();
              }
          }
        }
        return false;
    }

    /** Check that certificate is not revoked by the issuer CRL.
    * @return true if the certificate is not revoked.
    * @exception IllegalStateException if CRL is not set.
    */

    public boolean verifyCertCRL(){
        if (!isDecoded) decode();
        if (issuerCRL == null) {
            throw new IllegalStateException("Issuer CRL not set");
        } 
        return !issuerCRL.isRevoked(serialNo);
    }
      
    /** Check that certificate is at a valid date.
    * @return true if certificates at a valid date, and false otherwise.
    */

    public boolean verifyCertDate() {
        if (!isDecoded) decode();
        Date now = new Date();
        return !(now.before(notBeforeDate) || now.after(notAfterDate));
    }

    /** Check that certificate verifies.
    * @exception AuthenticationException if exception verifying digital signature.
    * @return true if certificates verifies.
    */

    public boolean verifyCertSignature()
        throws AuthenticationException
    {
        if (!isDecoded) decode();
        if (issuerCertificate == null)
            throw new IllegalStateException("Issuer certificate not set");
        try {
            Signature sig = Signature.getInstance(new AlgorithmIdentifier(getSigAlgOID()));
            sig.setPublicKey(issuerCertificate.getPublicKey());
            sig.setDocument(Utils.toBytes(buildToBeSigned()));
            sig.setSigBytes(getSigBytes());
            return sig.verify();
        } catch (AuthenticationException e) {                
        } catch (AlgorithmIdentifierException e) {
            throw new AuthenticationException(e.toString());
        } catch (InvalidKeyException e) {
            throw new AuthenticationException(e.toString());
        } catch (StreamableOutputException e) {
            throw new AuthenticationException(e.toString());
        }
        catch (SignatureException e) {
            throw new AuthenticationException(e.toString());
        } 
        return false;
    }
    
    /**
    * Verifies that data has been signed by this certificate's subject.
    *
    * @param toBeSigned data to verify signature against
    * @param signature digital signature to verify
    *
    * @exception AuthenticationException if exception verifying digital signature.
    * @return true if digital signature verifies, false otherwise.
    */
    public boolean verifySignature (byte[] toBeSigned, byte[] signature) 
        throws AuthenticationException {
        if (!isDecoded) decode();
        return CryptoUtils.verifySignature(key, toBeSigned, signature);
    }
  
    /**
    * Verifies that data has been signed by this certificate's subject
    * given a signature algorithm ID.
    *
    * @param toBeSigned data to verify signature against
    * @param signature digital signature to verify
    * @param sigAlg algorithm identifier
    *
    * @exception AuthenticationException if exception verifying digital signature.
    * @return true if digital signature verifies, false otherwise.
    */
    public boolean verifySignature (byte[] toBeSigned, byte[] signature,
                                    AlgorithmIdentifier sigAlg)
        throws AuthenticationException {
        if (!isDecoded) decode();
        try {
            Signature s = Signature.getInstance(sigAlg);
            s.setPublicKey(key);
            s.setDocument(toBeSigned);
            s.setSigBytes(signature);
            return s.verify();
        } catch (AlgorithmIdentifierException e) {
            throw new AuthenticationException(e.toString());
        } catch (InvalidKeyException e) {
            throw new AuthenticationException(e.toString());
        }
    }
    
    public void writeExternal(ObjectOutput s) throws IOException {
        s.writeObject(Utils.toBytes(this));
    }
    
}
