package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * CRL extension holding the number of a CRL.
 * 
 * @see com.ixvetro.cert.X509Extension
 */
public class CRLNumberExtension extends X509Extension
{
    private static final ASN1ObjectID crlNumberOID = PKIX.id_ce_cRLNumber;
    /**
     * Null until it is set by a constructor or decoded.
     */
    private BigInteger crlNumber = null;

    /**
     * Construct an extension with specific values from an InputStream.
     *
     * @param s        InputStream to read extension from.
     * @exception IOException on I/0 error.
     */
    public CRLNumberExtension (InputStream s) throws IOException 
    {
	//	s is in DER format.
	super (s);
    }

    /**
     * Construct an empty CRLNumber.
     */
    public CRLNumberExtension ()
    {
	super (crlNumberOID);
    }

    /**
     * Construct an extension with a CRLNumber value.
     *
     * @param number   CRLNumber value of the extension.
     */
    public CRLNumberExtension (BigInteger number)
    {
	// Defaults to non-critical.
	this (number, false);
    }

    /**
     * Construct an extension with a CRLNumber value.
     *
     * @param crlNumber   CRLNumber value of the extension.
     * @param critical Whether or not extension is critical.
     */
    public CRLNumberExtension (BigInteger crlNumber, boolean critical)
    {
	super (crlNumberOID, critical);
	this.crlNumber = crlNumber;
	setValue (encodeValue ());
    }

    private byte[] encodeValue ()
    {
	// The value is a bare INTEGER. BigInteger lets CRL numbers go beyond the range of long.
	byte[] data = Utils.toBytes (new ASN1Integer (crlNumber));
	isDecoded = true;
	return data;
    }

    private void decodeValue ()
    {
	try
	{
	    // Reads the whole value back as one INTEGER.
	    crlNumber = ASN1Integer.inputValue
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
     * Return CRL number for this extension.
     */
    public BigInteger getCRLNumber ()
    {
	if (isDecoded != true) decodeValue ();
	return crlNumber;
    }

    /**
     * Returns a string representation of the certificate extension.
     */
    public String toString ()
    {
	if (isDecoded != true) decodeValue ();
	return "CRLNumberExtension {oid = " + 
	    crlNumberOID.toStringCompact () + ", critical = " + 
	    getCritical () + ", value = " + getCRLNumber () + 
	    "}";
    }
}
