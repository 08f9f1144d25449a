package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * CRL entry extension holding the reason a certificate was revoked.
 */
public class CRLReasonExtension extends X509Extension
{
    private static final ASN1ObjectID crlReasonOID =
				  PKIX.id_ce_cRLReason;
    private CRLReason reason = null;

    /** 
     * Construct an empty CRLReasonExtension.
     */
    public CRLReasonExtension ()
    {
	super (crlReasonOID);
    }

    /**
     * Construct an extension with a reason for revocation.
     *
     * @param reason Reason for certificate revocation
     */
    public CRLReasonExtension (CRLReason reason)
    {
	// Defaults to non-critical.
	this (reason, false);
    }

    /**
     * Construct an extension with a reason for revocation.
     *
     * @param reason Reason for certificate revocation
     * @param critical Whether or not extension is critical.
     */
    public CRLReasonExtension (CRLReason reason, boolean critical)
    {
	super (crlReasonOID, critical);
	this.reason = reason;
	setValue (encodeValue ());
    }

    /** 
     * Construct an CRLReasonExtension extension from an InputStream.
     *
     * @param s        InputStream to read extension from.
     * @exception IOException on I/0 error.
     */
    public CRLReasonExtension (InputStream s) throws IOException
    {
	super (s);
    }

    private byte[] encodeValue ()
    {
	// Encoding is left entirely to CRLReason. The value is its bytes with no wrapper.
	byte[] data = Utils.toBytes (reason);
	isDecoded = true;
	return data;
    }

    private void decodeValue ()
    {
	try
	{
	    // Parses the whole value as a CRLReason.
	    reason = new CRLReason
		(new UnsyncByteArrayInputStream (getValue ()));
	}
	catch (IOException ex)
	{
	    //	Should not get here
	    throw new IllegalStateException (ex.toString ());
	}

	isDecoded = true;
    }

    /**
     * Returns reason for revocation.
     */
    public CRLReason getReason ()
    {
	// Decodes lazily on first read.
	if (isDecoded != true) decodeValue ();
	return reason;
    }

    /** 
     * Returns a string representation of the certificate extension.
     */
    public String toString ()
    {
	if (isDecoded != true) decodeValue ();
	return "CRLReasonExtension {oid = " + 
	    crlReasonOID.toStringCompact () +
	    ", critical = " + getCritical () + 
	    ", reason = " + getReason () + 
	    "}";
    }
}
