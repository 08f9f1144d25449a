package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * This extension indicates whether the associated certificate's
 * subject is a CA and what length of certificate path, if any, may be
 * followed if this is a CA certificate.
 * 
 * @see com.ixvetro.cert.X509Extension
 */
public class BasicConstraintsExtension extends X509Extension
{
    private static final ASN1ObjectID basicConstraintsOID
	= PKIX.id_ce_basicConstraints;

    /**
     * These defaults stand when decoding a value that omits them: cA false and no path length.
     */
    private boolean certificateAuthority = false;
    private BigInteger pathLength = null;

    /**
     * Construct an empty basicConstraint extension.
     *
     */
    public BasicConstraintsExtension ()
    {
	super (basicConstraintsOID);
    }

    /** 
     * Construct extension from an InputStream.
     *
     * @param s        InputStream to read extension from.
     * @exception IOException on I/0 error.
     */
    public BasicConstraintsExtension (InputStream s) throws IOException
    {
	//	s is in DER format.
	super (s);
    }

    /**
     * Construct a basic constraint for a certificate, identifying a CA
     * certificate. Implies that the certificate's subject is a CA.
     *
     * @param pathLen Maximum length of certificate path.
     */ 
    public BasicConstraintsExtension (BigInteger pathLen)
    {
	// Defaults to critical, unlike most extensions in this package.
	this (pathLen, true);
    }

    /**
     * Construct a basic constraint for a certificate, identifying a CA
     * certificate. Implies that the certificate's subject is a CA.
     *
     * @param pathLen Maximum length of certificate path.
     * @param critical Whether or not extension is critical.
     */ 
    public BasicConstraintsExtension (BigInteger pathLen, boolean critical)
    {
	super (basicConstraintsOID, critical);
	// A path length is only meaningful for a CA, so cA is forced true.
	certificateAuthority = true;
	pathLength = pathLen;
	setValue (encodeValue ());
    }

    /**
     * Construct a basic constraint for a certificate that identifies
     * whether the certificate's subject is a CA. 
     *
     * @param certificateAuthority Whether or not the certificate is a CA.
     */ 
    public BasicConstraintsExtension (boolean certificateAuthority)
    {
	// Also critical by default. No path length is set.
	this (certificateAuthority, true);
    }

    /**
     * Construct a basic constraint for a certificate that identifies
     * whether the certificate's subject is a CA. 
     *
     * @param certificateAuthority Whether or not the certificate is a CA.
     * @param critical Whether or not extension is critical.
     */ 
    public BasicConstraintsExtension (boolean certificateAuthority, 
				      boolean critical)
    {
	super (basicConstraintsOID, critical);
	this.certificateAuthority = certificateAuthority;
	setValue (encodeValue ());
    }

    private byte[] encodeValue ()
    {
	ASN1Sequence s = new ASN1Sequence ();
	// cA is written only when true, so a non-CA value encodes as an empty SEQUENCE.
	if (certificateAuthority) s.addElement (new ASN1Boolean (true));
	if (pathLength != null) s.addElement (new ASN1Integer (pathLength));

	byte[] data = Utils.toBytes (s);
	isDecoded = true;

	return data;
    }

    private void decodeValue ()
    {
	try
	{
	    InputStream in = new UnsyncByteArrayInputStream (getValue ());

	    ASN1ConstructedInputStream seqin = new ASN1SequenceInputStream (in);
	    
	    // BOOLEAN (universal tag 1)
	    if (seqin.hasMoreData () && seqin.getCurrentTag () == 1)
	    {
		// cA is optional, so it is read only when the next element carries the BOOLEAN tag.
		certificateAuthority = ASN1Boolean.inputValue (seqin);
	    }

	    if (seqin.hasMoreData ())
	    {
		// Any element left after the optional BOOLEAN is taken as the path length, which is
		// accepted only when cA is true.
		if (certificateAuthority != true)
		    throw new ASN1FormatException ("Malformed extension contents");
		pathLength = ASN1Integer.inputValue (seqin);
	    }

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
     * Returns whether certificate is that of a certificate authority.
     */
    public boolean getCA ()
    {
	if (isDecoded != true)
	    decodeValue ();
	return certificateAuthority;
    }

    /** 
     * Returns the path length of the a certificate. Returns null if
     * path length was not set.
     */
    public BigInteger getPathLen ()
    {
	if (isDecoded != true)
	    decodeValue ();
	return pathLength;
    }

    /**
     * Returns a verbose description of the Extension. This should
     * not be used in a verification of contents.
     */
    public String toString ()
    {
	if (isDecoded != true)
	    decodeValue ();

	String buf = "basicConstraintsExtension {" + 
	    "oid = " + basicConstraintsOID.toStringCompact () + 
	    ", critical = " + getCritical () + 
	    ", value = [ CA = " + getCA () + 
	    ((getPathLen () != null) ? 
	     (", pathLen = " + getPathLen () ) : "") + 
	    "]}";

	return buf;
    }
}
