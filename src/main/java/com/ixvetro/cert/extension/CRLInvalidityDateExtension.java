package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * CRL entry extension holding the invalidity date of an entry.
 *
 * @see com.ixvetro.cert.X509Extension
 */
public class CRLInvalidityDateExtension extends X509Extension
{
    private static final ASN1ObjectID invalidityDateOID = PKIX.id_ce_invalidityDate;
    /**
     * Null until it is set by a constructor or decoded.
     */
    private Date invalidityDate = null;
	
    /** 
     * Construct an Empty CRLInvalidityDateExtension.
     */
    public CRLInvalidityDateExtension ()
    {
	super (invalidityDateOID);
    }

    /** 
     * Construct an CRLInvalidityDateExtension extension from an InputStream.
     *
     * @param s        InputStream to read extension from.
     * @exception IOException on I/0 error.
     */
    public CRLInvalidityDateExtension (InputStream s) throws IOException
    {
	super (s);
    }

    /**
     * Construct an extension with an invalidity Date
     *
     * @param d   Invalidity Date for an entry.
     */
    public CRLInvalidityDateExtension (Date d)
    {
	// Defaults to non-critical.
	this (d, false);
    }

    /**
     * Construct an extension with an invalidity Date
     *
     * @param invalidityDate   Invalidity Date for an entry.
     * @param critical Whether or not extension is critical.
     */
    public CRLInvalidityDateExtension (Date invalidityDate, boolean critical)
    {
	super (invalidityDateOID, critical);
	this.invalidityDate = invalidityDate;
	setValue (encodeValue ());
    }

    private byte[] encodeValue ()
    {
	// The value is a single date element, with no enclosing SEQUENCE.
	byte[] data = Utils.toBytes (new ASN1Date (invalidityDate, true));
	isDecoded = true;
	return data;
    }

    private void decodeValue ()
    {
	try
	{
	    // Reads the whole value back as one date.
	    invalidityDate = ASN1Date.inputValue 
		((new UnsyncByteArrayInputStream (getValue ())));
	}
	catch (IOException ex)
	{
	    //	Should not get here
	    throw new IllegalStateException (ex.toString ());
	}

	isDecoded = true;
    }

    /**
     * Returns the invalidity Date in the extension.
     */
    public Date getInvalidityDate ()
    {
	// Decodes lazily on first read.
	if (isDecoded != true) decodeValue ();
	return invalidityDate;
    }

    /** 
     * Returns a string representation of the certificate extension.
     */
    public String toString ()
    {
	if (isDecoded != true) decodeValue ();
	return "CRLInvalidityDateExtension {oid = " + 
	    invalidityDateOID.toStringCompact () + ", critical = " + 
	    getCritical () + ", value = " + getInvalidityDate () + 
	    "}";
    }
}
