package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * CRL entry extension holding a hold instruction code.
 * 
 * @see com.ixvetro.cert.X509Extension
 */
public class CRLHoldInstructionExtension extends X509Extension
{
    private static final ASN1ObjectID crlHoldInstructionOID = PKIX.id_ce_holdInstructionCode;
    /**
     * Null until it is set by a constructor or decoded.
     */
    private ASN1ObjectID holdInstruction = null;
	
    /** 
     * Construct an empty CRLHoldInstructionExtension.
     */
    public CRLHoldInstructionExtension ()
    {
	super (crlHoldInstructionOID);
    }

    /** 
     * Construct a CRLHoldInstructionExtension extension from an InputStream.
     *
     * @param s        InputStream to read extension from.
     * @exception IOException on I/0 error.
     */
    public CRLHoldInstructionExtension (InputStream s) throws IOException
    {
	super (s);
    }

    /** 
     * Construct a CRLHoldInstructionExtension from a hold instruction code.
     *
     * @param holdInstruction Hold instruction code of the extension.
     */
    public CRLHoldInstructionExtension (ASN1ObjectID holdInstruction)
    {
	// Defaults to non-critical.
	this (holdInstruction, false);
    }

    /** 
     * Construct a CRLHoldInstructionExtension from a hold instruction code.
     *
     * @param holdInstruction Hold instruction code of the extension.
     * @param critical Whether or not exension is critical.
     */
    public CRLHoldInstructionExtension (ASN1ObjectID 
					holdInstruction,
					boolean critical)
    {
	super (crlHoldInstructionOID, critical);
	this.holdInstruction = holdInstruction;
	setValue (encodeValue ());
    }

    private byte[] encodeValue ()
    {
	// The value is the bare OBJECT IDENTIFIER encoding, with no enclosing SEQUENCE.
	byte[] data = Utils.toBytes (holdInstruction);
	isDecoded = true;
	return data;
    }

    private void decodeValue ()
    {
	try
	{
	    // The whole value is parsed as one OBJECT IDENTIFIER.
	    holdInstruction = new ASN1ObjectID 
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
     * Returns the hold instruction described in the extension.
     */
    public ASN1ObjectID getHoldInstruction ()
    {
	// Decodes lazily on first read.
	if (isDecoded != true) decodeValue ();
	return holdInstruction;
    }

    /** 
     * Returns a String representation of the extension.
     */
    public String toString ()
    {
	if (isDecoded != true) decodeValue ();
	return "CRLHoldInstructionExtension {oid = " + 
	    crlHoldInstructionOID.toStringCompact () + 
	    ", critical = " + getCritical () + 
	    ", value = " + getHoldInstruction () + 
	    "}";
    }
}
