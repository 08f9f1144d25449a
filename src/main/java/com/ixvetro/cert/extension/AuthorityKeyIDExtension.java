package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Provides the identifiers for the certificate credentials of a
 * certificate subject that issued a certificate. This is primarily to
 * allow a certificate to be linked to the issuer credentials. This
 * extension can hold an issuer certificate key ID or a set of
 * GeneralNames identifying the issuer and a serial number.
 * 
 * @see com.ixvetro.cert.X509Extension
 */
public class AuthorityKeyIDExtension extends X509Extension
{
    private static final ASN1ObjectID authorityKeyIdOID =
	PKIX.id_ce_authorityKeyIdentifier;
	
    /**
     * Either keyID or the issuer/serial pair, or both, may be present. Null marks an absent field.
     */
    private byte[] keyID = null;
    private Vector authorityCertIssuers = null;
    private BigInteger authorityCertSerialNo = null;

    /** 
     * Constructs an authorityKeyID extension from an InputStream. 
     *
     * @param s InputStream to read extension from.
     * @exception IOException on I/0 error.
     */
    public AuthorityKeyIDExtension (InputStream s) throws IOException
    {
	//	s is in DER format.
	super (s);
    }

    /**
     * Constructs an authorityKeyID extension.
     *
     */
    public AuthorityKeyIDExtension ()
    {
	super (authorityKeyIdOID);
    }

    /**
     * Constructs an authorityKeyID extension.
     *
     * @param name   Identifies issuer certificate credentials
     * @param number Identifies issuer certificate credentials
     */
    public AuthorityKeyIDExtension (GeneralName name, BigInteger number)
    {
	// Defaults to non-critical. The single name becomes a one-element issuer list.
	this (name, number, false);
    }

    /**
     * Constructs an authorityKeyID extension.
     *
     * @param name   Identifies issuer certificate credentials
     * @param number Identifies issuer certificate credentials
     * @param critical Whether or not extension is critical
     */
    public AuthorityKeyIDExtension (GeneralName name, BigInteger number, 
				    boolean critical)
    {
	super (authorityKeyIdOID, critical);

	authorityCertIssuers = new Vector ();
	authorityCertIssuers.addElement (name);
	authorityCertSerialNo = number;

	setValue (encodeValue ());
    }


    /**
     * Constructs an authorityKeyID extension.
     *
     * @param certSpecifier Identifies issuer certificate credentials
     */
    public AuthorityKeyIDExtension (byte[] certSpecifier)
    {
	this (certSpecifier, false);
    }

    /**
     * Constructs an authorityKeyID extension.
     *
     * @param certSpecifier Identifies issuer certificate credentials
     * @param critical   Whether or not extension is critical.
     */
    public AuthorityKeyIDExtension (byte[] certSpecifier, boolean critical)
    {
	super (authorityKeyIdOID, critical);

	keyID = certSpecifier;

	setValue (encodeValue ());
    }


    /**
     * Constructs an authorityKeyID extension.
     *
     * @param authorityCertIssuers Identifies issuer certificate credentials
     * @param authorityCertSerialNo Identifies issuer certificate credentials
     */
    public AuthorityKeyIDExtension (Vector authorityCertIssuers, 
				    BigInteger authorityCertSerialNo)
    {
	this (authorityCertIssuers, authorityCertSerialNo, false);
    }

    /**
     * Constructs an authorityKeyID extension.
     *
     * @param authorityCertIssuers Identifies issuer certificate credentials
     * @param authorityCertSerialNo Identifies issuer certificate credentials
     * @param critical Whether or not extension is critical.
     */
    public AuthorityKeyIDExtension (Vector authorityCertIssuers, 
				    BigInteger authorityCertSerialNo, 
				    boolean critical)
    {
	super (authorityKeyIdOID, critical);

	// The caller's vector is held as given, not copied.
	this.authorityCertIssuers = authorityCertIssuers;
	this.authorityCertSerialNo = authorityCertSerialNo;

	setValue (encodeValue ());
    }


    private byte[] encodeValue ()
    {
	// Fields are added in tag order: [0] keyID, [1] issuers, [2] serial. Absent fields are left
	// out.
	ASN1Sequence seq = new ASN1Sequence ();
	if (keyID != null)
	    seq.addElement (new ASN1GenericPrimitive (keyID, 0));
	// Issuer and serial are written only as a pair. If either is null, both are omitted.
	if (authorityCertIssuers != null && authorityCertSerialNo != null)
	{
	    seq.addElement (new ASN1GenericConstructed 
			    (authorityCertIssuers, 1));
	    seq.addElement (new ASN1GenericPrimitive 
			    (new ASN1Integer (authorityCertSerialNo), 2));
	}

	byte[] data = Utils.toBytes (seq);
	isDecoded = true;

	return data;
    }

    private void decodeValue ()
    {
	try
	{
	    InputStream in = new UnsyncByteArrayInputStream (getValue ());

	    ASN1ConstructedInputStream seqin = new ASN1SequenceInputStream (in);
	    
	    // The optional fields carry context tags 0, 1 and 2. Each tag is rewritten to the matching
	    // universal tag before reading, so the standard OCTET STRING, SEQUENCE and INTEGER readers
	    // accept it.
	    int tag = seqin.getCurrentTag ();
	    if (tag == 0)
	    {
		// keyIdentifier, read as OCTET STRING (universal tag 4)
		seqin.setCurrentTag (4);
		keyID = ASN1OctetString.inputValue (seqin);
	    }
	    else
	    {
		keyID = null;
	    }

	    // A key ID with nothing after it means there is no issuer/serial pair. Otherwise [1] and
	    // [2] must both follow, so a value without a key ID has to carry the pair.
	    if (keyID != null && !seqin.hasMoreData ())
	    {
		authorityCertIssuers = null;
		authorityCertSerialNo = null;
	    }
	    else
	    {

		// authorityCertIssuer, read as SEQUENCE (universal tag 16)
		if (seqin.getCurrentTag () != 1)
		    throw new ASN1FormatException ("Malformed extension contents");
		seqin.setCurrentTag (16);
		// Reads issuer GeneralNames until the inner sequence runs out. An empty [1] yields an
		// empty vector, not null.
		ASN1ConstructedInputStream gin = new ASN1SequenceInputStream (seqin);
		authorityCertIssuers = new Vector ();
		while (gin.hasMoreData ())
		    authorityCertIssuers.addElement (new GeneralName (gin));
		// The inner sequence is finished before the serial is read from the outer one, which keeps
		// the outer stream positioned on [2].
		gin.terminate ();

		// authorityCertSerialNumber, read as INTEGER (universal tag 2)
		if (seqin.getCurrentTag () != 2)
		    throw new ASN1FormatException ("Malformed extension contents");
		seqin.setCurrentTag (2);
		authorityCertSerialNo = ASN1Integer.inputValue (seqin);
	    }

	    // Finishes the outer sequence once all expected fields have been read.
	    seqin.terminate ();
	}
	catch (IOException ex)
	{
	    //	Should not get here
	    throw new IllegalStateException (ex.toString ());
	}

	isDecoded = true;
    }

    /** 
     * Returns the issuer of the certificate of which information is 
     * stored in this extension.
     *
     */
    public Enumeration authorityCertIssuer ()
    {
	// Returns null, not an empty enumeration, when no issuer pair was encoded.
	if (isDecoded != true) decodeValue ();

	return (authorityCertIssuers == null) ? 
	    null : authorityCertIssuers.elements ();
    }

    /**
     * Returns the serial number of a certificate of which information
     * is stored in this extension.
     *
     */
    public BigInteger getAuthorityCertSerialNo ()
    {
	if (isDecoded != true) decodeValue ();

	return authorityCertSerialNo;
    }

    /**
     * Returns the key ID of a certificate of which information
     * is stored in this extension.
     *
     */
    public byte[] getAuthorityKeyID ()
    {
	if (isDecoded != true) decodeValue ();
	return keyID;
    }

    /**
     * Returns a verbose description of the Extension. This should
     * not be used in a verification of contents.
     */
    public String toString ()
    {
	if (isDecoded != true) decodeValue ();

	StringBuffer buf = new StringBuffer ("authorityKeyIDExtension " + 
					     "{oid = " + 
					     authorityKeyIdOID.toStringCompact ());
	buf.append (", critical = " + getCritical ());
	buf.append (", value = [");
	boolean first = true;

	if (getAuthorityKeyID () != null)
	{
	    buf.append ("keyID = " + 
			Utils.toHexString (getAuthorityKeyID ()));
	    first = false;
	}
	if (getAuthorityCertSerialNo () != null)
	{
	    if (first != true) buf.append (", ");
	    buf.append ("serialNo = " + getAuthorityCertSerialNo ());
	    first = false;
	}
	// Reads the field directly. The check at the top of this method has already decoded it.
	if (authorityCertIssuers != null)
	{
	    boolean firstIssuer = true;
	    if (first != true) buf.append (", ");
	    buf.append ("issuer = {");
	    for (int i = 0, sz = authorityCertIssuers.size (); i < sz; i++)
	    {
		if (firstIssuer != true) buf.append (", ");
		buf.append (((GeneralName) authorityCertIssuers.elementAt (i)).toString ());
		firstIssuer = false;
	    }
	    buf.append ("}");
	}
	buf.append ("]}");

	return buf.toString ();
    }
}
