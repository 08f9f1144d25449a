package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.AuthorityInfoAccess;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Extension whose value is one AuthorityInfoAccess. The field is filled from the encoded bytes on
 * first access if it has not been decoded yet.
 */
public class AuthorityInfoAccessExtension extends X509Extension
{
    private static final ASN1ObjectID authorityInfoAccessOID = PKIX.id_pe_authorityInfoAccess;
    private AuthorityInfoAccess authorityInfoAccess;
    
    /**
     * Construct an extension from an InputStream.
     *
     * @param s        InputStream to read extension from.
     * @exception IOException on I/O error.
     */
    public AuthorityInfoAccessExtension (InputStream s) throws IOException
    {
        //	s is in DER format.
        super (s);
    }
    
    /**
     * Construct an empty Extension. Used primarily as utility to
     * help read extensions.
     *
     */
    public AuthorityInfoAccessExtension ()
    {
        super (authorityInfoAccessOID);
    }
    
    /**
     * Construct an extension with authorityInfoAccess value(s).
     *
     * @param aia        Provides value for extension.
     */
    public AuthorityInfoAccessExtension (AuthorityInfoAccess aia)
    {
        // Defaults to non-critical.
        this (aia, false);
    }
    
    /**
     * Construct an extension with authorityInfoAccess value(s).
     *
     * @param aia        Provides value for extension.
     * @param critical   Whether or not extension is critical.
     */
    public AuthorityInfoAccessExtension (AuthorityInfoAccess aia,
                                         boolean critical)
    {
        super (authorityInfoAccessOID, critical);
        // Encodes at once, so the stored value always matches the object passed in here.
        setAuthorityInfoAccess (aia);
    }
    
    private byte[] encodeValue ()
    {
        byte[] data = Utils.toBytes (authorityInfoAccess);
        // Marks the field as current, so getters do not parse back the bytes just produced.
        isDecoded = true;
        return data;
    }
    
    private void decodeValue ()
    {
        try
        {
            authorityInfoAccess = new AuthorityInfoAccess
            (new UnsyncByteArrayInputStream (getValue ()));
            //	Check that it's valid
            if (authorityInfoAccess.methodCount () == 0)
            {
                // A value with no access methods is rejected rather than returned as an empty
                // description.
                throw new ASN1FormatException
                ("Malformed extension contents");
            }
        }
        catch (IOException ex)
        {
            //	Should not get here
            throw new IllegalStateException (ex.toString ());
        }
        
        isDecoded = true;
    }
    
    /**
     * Returns the AuthorityInfoAccess method value of the extension.
     */
    public AuthorityInfoAccess getAuthorityInfoAccess ()
    {
        // Decodes lazily on first read. Later calls return the same cached object.
        if (isDecoded != true) decodeValue ();
        return authorityInfoAccess;
    }
    
    public void setAuthorityInfoAccess (AuthorityInfoAccess aia)
    {
        authorityInfoAccess = aia;
        setValue (encodeValue ());
    }
    
    public String toString ()
    {
        if (isDecoded != true) decodeValue ();
        StringBuffer buf = new StringBuffer ();
        buf.append ("authorityInfoAccessExtension {");
        buf.append ("oid = " + authorityInfoAccessOID.toStringCompact ());
        buf.append (", critical = " + getCritical ());
        buf.append (", value = " + getAuthorityInfoAccess ());
        buf.append ("}");
        return buf.toString ();
    }
}
