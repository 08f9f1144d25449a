package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.CRLDistPoint;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This extension identifies from where CRLs may be obtained and the 
 * reasons for which CRLs, and delta revocation lists, can be used.
 * 
 * @see com.ixvetro.cert.X509Extension
 */
public class CRLDistPointExtension extends X509Extension
{
    private static final ASN1ObjectID crlDistPointOID = PKIX.id_ce_cRLDistributionPoints;
    /**
     * Encoded as a SEQUENCE of CRLDistPoint. It is re-encoded on every addition.
     */
    private Vector distPoints = new Vector ();

    /**
     * Construct an empty CRLExtension.
     *
     */
    public CRLDistPointExtension ()
    {
	super (crlDistPointOID);
    }

    /**
     * Construct a CRLDistPoint extension.
     *
     */
    public CRLDistPointExtension (CRLDistPoint p)
    {
	// Defaults to non-critical.
	this (p, false);
    }


    /**
     * Construct a CRLDistPoint extension.
     *
     */
    public CRLDistPointExtension (CRLDistPoint p, boolean critical)
    {
	super (crlDistPointOID, critical);
	// Adding the point also encodes the value.
	addCRLDistPoint (p);
    }

    /** 
     * Construct a CRLDistPoint extension from an InputStream.
     *
     * @param s        InputStream to read extension from.
     * @exception IOException on I/0 error.
     */
    public CRLDistPointExtension (InputStream s) throws IOException
    {
	//	s is in DER format.
	super (s);
    }

    private void decodeValue ()
    {
	try
	{
	    InputStream n = new UnsyncByteArrayInputStream (getValue ());
	  
	    ASN1ConstructedInputStream seqin = 
	      new ASN1SequenceInputStream (n);
	  
	    // Clears and reuses the existing vector, so a decode does not append to earlier entries.
	    if (distPoints == null)
		distPoints = new Vector ();
	    else
		distPoints.removeAllElements ();
	    while (seqin.hasMoreData ())
		distPoints.addElement (new CRLDistPoint (seqin));
	    seqin.terminate ();

	    // A value with no distribution points is rejected.
	    if (distPoints.size () == 0)
		throw new ASN1FormatException ("Malformed extension contents");
	}
	catch (IOException ex)
	{
	    //	Should not get here
	    throw new IllegalStateException (ex.toString ());
	}

	isDecoded = true;
    }

    private byte[] encodeValue ()
    {
	byte[] data = Utils.toBytes (new ASN1Sequence (distPoints));
	isDecoded = true;
	return data;
    }

    /**
     * Adds a CRL distribution point. 
     */
    public void addCRLDistPoint (CRLDistPoint p)
    {
	if (isDecoded != true && getValue () != null) decodeValue ();
	distPoints.addElement (p);
	setValue (encodeValue ());
    }

    /** 
     * Returns a Vector of CRL distribution point information.
     */
    public Vector getCRLDistPoints ()
    {
	if (isDecoded != true) decodeValue ();
	// The returned vector is the field itself. Changes made through it are not re-encoded;
	// addCRLDistPoint does re-encode.
	return distPoints;
    }


    /** 
     * Returns a String representation of the extension.
     */
    public String toString ()
    {
	if (isDecoded != true) decodeValue ();

	StringBuffer buf = new StringBuffer 
	    ("crlDistPointExtension { oid = " + 
	     crlDistPointOID.toStringCompact ());
	buf.append (", critical = " + getCritical ());
	buf.append (", value = [");
	boolean first = true;
	if (getCRLDistPoints () != null)
	{
	    buf.append ("CRLDistributionPoints = { ");
	    for (int i = 0, sz = getCRLDistPoints ().size (); i < sz; i++)
	    {
		if (first != true) buf.append (", ");
		buf.append (((CRLDistPoint) getCRLDistPoints ().elementAt (i)).toString ());
		first = false;
	    }
	    buf.append (" }");
	}

	buf.append ("] }");
	return buf.toString ();
    }
}
