package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * CRL certificateIssuer extension, holding the GeneralNames of the
 * certificate issuer associated with an entry.
 * 
 * @see com.ixvetro.cert.X509Extension
 */
public class CRLCertificateIssuerExtension extends X509Extension
{
    private static final ASN1ObjectID crlCertificateIssuerOID = 
						   PKIX.id_ce_certificateIssuer;

    /**
     * Starts empty so names can be added after construction. Decoding replaces it.
     */
    private Vector issuerNames = new Vector ();

    /** 
     * Construct an extension with specific values from an InputStream.
     *
     * @param s        InputStream to read extension from.
     * @exception IOException on I/0 error.
     */
    public CRLCertificateIssuerExtension (InputStream s) throws IOException 
    {
	//	s is in DER format.
	super (s);
    }

    /**
     * Construct an empty extension.
     */
    public CRLCertificateIssuerExtension ()
    {
	super (crlCertificateIssuerOID);
    }

    /**
     * Construct a CRL certificateIssuer extension, identifying the 
     * certificate issuer associated with an entry.
     *
     * @param name   Certificate issuer to associate with an entry.
     */
    public CRLCertificateIssuerExtension (GeneralName name)
    {
	// Defaults to critical.
	this (name, true);
    }

    /**
     * Construct a CRL certificateIssuer extension, identifying the 
     * certificate issuer associated with an entry.
     *
     * @param name   Certificate issuer to associate with an entry.
     * @param critical Whether the extension is critical.
     */
    public CRLCertificateIssuerExtension (GeneralName name, boolean critical)
    {
	super (crlCertificateIssuerOID, critical);
	issuerNames.addElement (name);
	setValue (encodeValue ());
    }

    /**
     * Defaults to critical.
     */
    public CRLCertificateIssuerExtension (Vector vector)
    {
	this (vector, true);
    }

    public CRLCertificateIssuerExtension (Vector vector, boolean critical)
    {
	super (crlCertificateIssuerOID, critical);
	// The caller's vector is encoded as given. Later changes to it are not encoded, since
	// addIssuerName decodes the value first.
	issuerNames = vector;
	setValue (encodeValue ());
    }

    private byte[] encodeValue ()
    {
	// Names are encoded as a plain SEQUENCE of GeneralName. An empty list gives an empty SEQUENCE.
	byte[] data = Utils.toBytes (new ASN1Sequence (issuerNames));
	isDecoded = true;

	return data;
    }

    private void decodeValue ()
    {
	try
	{
	    InputStream in = new UnsyncByteArrayInputStream (getValue ());
	    ASN1ConstructedInputStream seqin = new ASN1SequenceInputStream (in);
	    
	    // Uses a fresh vector, so decoding never appends to names held before.
	    issuerNames = new Vector ();
	    while (seqin.hasMoreData ())
	    {
		issuerNames.addElement (new GeneralName (seqin));
	    }

	    seqin.terminate ();

	    // At least one GeneralName is required. An empty sequence is rejected.
	    if (issuerNames.size () == 0)
		throw new ASN1FormatException ("No GeneralName defined for extension");
	}
	catch (IOException ex)
	{
	    //	Should not get here
	    throw new IllegalStateException (ex.toString ());
	}

	isDecoded = true;
    }


    /**
     * Adds a CertificateIssuer to the value of the extension.
     *
     * @param name Certificate issuer to associate with the entry.
     */
    public void addIssuerName (GeneralName name)
    {
	if (isDecoded != true && getValue () != null) decodeValue ();
	issuerNames.addElement (name);
	// Re-encodes the whole list after each addition.
	setValue (encodeValue ());
    }

    /**
     * Returns all the name forms of the certificate issuer that was
     * used.
     */
    public Enumeration certificateIssuer ()
    {
	if (isDecoded != true) decodeValue ();
	return issuerNames.elements ();
    }

    /**
     * Returns a string representation of the extension.
     */
    public String toString ()
    {
	if (isDecoded != true) decodeValue ();

	StringBuffer buf = new StringBuffer 
	    (
	     "CRLCertificateIssuerExtension {" +
	     "oid = " + crlCertificateIssuerOID.toStringCompact ());
	buf.append (", critical = " + getCritical ());
	buf.append (", value = [");
	boolean first = true;

	if (issuerNames != null)
	{
	    buf.append ("certificateIssuers = {");
	    for (int i = 0, sz = issuerNames.size (); i < sz; i++)
	    {
		if (first != true) buf.append (", ");
		buf.append (((GeneralName) issuerNames.elementAt (i)).toString ());
		first = false;
	    }
	    buf.append ("}");
	}
	buf.append ("]}");
	return buf.toString ();
    }
}
