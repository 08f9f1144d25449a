package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A RevokedCertificate holds the crucial information: a serial number
 * of a revoked certificate along with the date it was revoked. 
 * Optional extensions might follow. (PKIX: 5.1)
 * <P>
 * ASN:
 * 	RevokedCertificate ::= SEQUENCE {
 *       		userCertificate        CertificateSerialNumber, -Integer
 *       		revocationDate         ChoiceOfTime, -Time
 *       		crlEntryExtensions     Extensions OPTIONAL
 *                 			-- if present, must be v2
 * }
 */
public class RevokedCertificate
	implements ASN1Object
{

	/*
	 *  constructor and destructor
	 */
	/**
	 * Constructor that allows you to pass in an input stream
	 */
	public RevokedCertificate(java.io.InputStream is) throws java.io.IOException
	{
		// Any previously cached encoding is dropped first, so a later output() reflects the parsed
		// values.
		input(is);
	}

	/**
	 * Constructor that allows you to pass in the information
	 * (with no extensions)
	 */
	public RevokedCertificate(BigInteger sno, Date d)
	{
                serialNo = sno;
                revocationDate = d;
	}


	/**
	 * Constructor that allows you to pass in the information
	 * (with an optional extension set)
	 */
	public RevokedCertificate(BigInteger sno, Date d, 
		X509ExtensionSet exts)
	{
                this(sno, d);
                // An empty set counts as no extensions, so extensionSet stays null and the
                // encoding has only two elements.
                if(exts!=null && exts.size()>0)
                        extensionSet = exts;
	}

	/**
	 * Constructor for people who prefer Vectors...
	 * (with an optional extension set)
	 */
	public RevokedCertificate(BigInteger sno, Date d, 
		Vector v)
	{
                this(sno, d);
		if(v!=null && v.size()>0)
                	extensionSet = new X509ExtensionSet(v);
	}

        /*
	 * Integrity functions
	 */
	private void clearCache()
	{
		encodedSequence=null;
	}

        /**
         * Creates the ASN1Sequence to represent this object.
         * If one already exists, it just returns.
         */
        private ASN1Sequence buildSequence()
        {
                // The encoding is built once and reused by length() and output(), so both describe
                // the same bytes; input() and addExtension() drop it, through clearCache().
                if(encodedSequence==null)
                {
                        ASN1Sequence s = new ASN1Sequence();
                        s.addElement(new ASN1Integer(getSerialNo()));
                        s.addElement(new ASN1Date(getRevocationDate()));
                        // An empty extension set is left out entirely; the constructors and
                        // toString() apply the same test.
                        if(extensionSet!=null && extensionSet.size()>0)
                                s.addElement(extensionSet);
                        encodedSequence = s;
		}
                return encodedSequence;
        }

        /*
         * Data accessors
         */
	/**
	 * Adds an extension to the list. Creates one as necessary
	 */
	public void addExtension(X509Extension e)
	{
		// The set is created on first use; until then getExtensionSet() returns null.
		if(extensionSet==null)
			extensionSet = new X509ExtensionSet();
		extensionSet.addExtension(e);
		clearCache();
	}
	
	/**
	 * What types of extensions do we have?
	 */
	public Enumeration extensionTypes()
	{
		if(extensionSet!=null)
			return extensionSet.types();
		// Null rather than an empty enumeration when there are no extensions.
		return null;
	}
	
	/**
	 * Return extension of type x if possible
	 */
	public X509Extension getExtension(ASN1ObjectID x)
	{
		if(extensionSet!=null)
			return extensionSet.getExtension(x);
		return null;
	}

 	/**
 	 * Returns the optional extension. Might return null.
	 */
 	public X509ExtensionSet getExtensionSet()
	{
		return extensionSet;
	}

	/**
	 * Convenience method to return the raw elements. Returns
	 * null if there is no extension set.
	 */
	public Vector getExtensions()
	{
		if(extensionSet!=null)
			return extensionSet.getExtensions();
		return null;
	}

	/**
	 * Returns the date this certificate was revoked.
	 */
	public Date getRevocationDate()
	{
		return revocationDate;
	}

	/**
	 * Returns the serial number of this certificate. This should
	 * uniquely identify an X.509 certificate.
	 */
	public BigInteger getSerialNo()
	{
		return serialNo;
	}

	/*
	 *  ASN1Object interfaces
	 */
	/**
	 * Input from an InputStream
	 */
	public void input(InputStream is) 
		throws IOException
	{
		// Clear all cached components
		clearCache();

		// Elements are read in their fixed order: serial number, then date, then the optional
		// extensions.
		ASN1ConstructedInputStream ais = 
			new ASN1SequenceInputStream(is);
		ASN1Integer i = new ASN1Integer(ais);
		serialNo = i.getValue();
		ASN1Date d = new ASN1Date(ais);
		revocationDate = d.getValue();
		// Extensions are optional, so any data after the date is read as the extension set;
		// otherwise a set from an earlier read is cleared.
		if(ais.hasMoreData())
		{
			extensionSet = new X509ExtensionSet(ais);
		}
		else
			extensionSet = null;

		ais.terminate();
	}

	/**
	 * Return size of object
	 */
	public int length()
	{
		return buildSequence().length();
	}

	/**
	 * Output to an OutputStream
	 */
	public void output(OutputStream os) 
		throws IOException
	{
		buildSequence().output(os);
	}

	/**
	 * Returns a string representation for this object.
	 */
	public String toString()
	{
		String r = "serialNo = "+serialNo+", "+
			"revocationDate = "+revocationDate;
		if(extensionSet!=null && extensionSet.size()>0)
			r = r + ", extensions = " + extensionSet.toString();
		return r;
	}

	/*
	 *  data
	 */
	private X509ExtensionSet extensionSet = null;
	private ASN1Sequence encodedSequence = null;
	private BigInteger serialNo;
	private java.util.Date revocationDate;
}
