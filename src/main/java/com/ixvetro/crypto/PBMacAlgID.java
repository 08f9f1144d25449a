/*
 * Represents the password-based MAC algorithm identifier, whose parameters are a sequence of a
 * salt octet string, a one-way function identifier, a count integer and a MAC identifier, in that
 * order. buildParameters writes that sequence and parseParameters reads it back into the fields.
 * Every construction path except the no-argument constructor goes through parseParameters, so the
 * fields come from the encoded form. Absent or ASN.1 NULL parameters leave all four fields null.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**

 * Algorithm identifier for password-based message authentication code.
 */

public class PBMacAlgID extends AlgorithmIdentifier {

    private AlgorithmIdentifier owfAlgID;
    private byte [] salt;
    private BigInteger count;
    private AlgorithmIdentifier macAlgID;

    /**
     * Constructs PBMacAlgID without parameters.
     */
    public PBMacAlgID() {
        // Only the OID is set; all four getters then return null.
        super(AlgID.PasswordBasedMac.getOID());
    }


    /**
     * Constructs PBMacAlgID from an ASN.1 object.
     */
    public PBMacAlgID(ASN1Object o)
	throws AlgorithmIdentifierException {
	super(AlgID.PasswordBasedMac.getOID(), o);
	parseParameters();
    }

    /**
     * Constructs PBMacAlgID from an input stream.
     */
    public PBMacAlgID(InputStream in) throws IOException {
	input(in);
    }

    /**
     * Constructor for PBMacAlgID.
     */
    public PBMacAlgID(byte[] salt, AlgorithmIdentifier owfAlgID,
                     BigInteger count, AlgorithmIdentifier macAlgID)
            throws AlgorithmIdentifierException {

        // Encodes the values and delegates to the ASN.1 constructor, so the fields are filled by
        // parsing the sequence just built.
        this(buildParameters(salt, owfAlgID, count, macAlgID));

    }
    private void
    parseParameters() throws AlgorithmIdentifierException {
	ASN1Object o = getParameters();
	// Absent or NULL parameters are accepted and leave the fields null.
	if(o != null && !(o instanceof ASN1Null)) {
	    // Wrong element types, fewer than four elements or bad nested encodings all become
	    // AlgorithmIdentifierException.
	    try {
		ASN1Sequence seq = (ASN1Sequence)o;
		salt = ((ASN1OctetString)seq.elementAt(0)).getValue();
		// The nested identifier is re-read from its encoded bytes through Utils.toStream rather
		// than cast.
		owfAlgID = new AlgorithmIdentifier(Utils.toStream(seq.elementAt(1)));
		count = ((ASN1Integer)seq.elementAt(2)).getValue();
		macAlgID = new AlgorithmIdentifier(Utils.toStream(seq.elementAt(3)));
	    } catch(IOException e) {
		throw new AlgorithmIdentifierException(e.toString());
	    } catch(ClassCastException e) {
		throw new AlgorithmIdentifierException(e.toString());
	    } catch(ArrayIndexOutOfBoundsException e) {
		throw new AlgorithmIdentifierException(e.toString());
	    }
	}
    }
    private static ASN1Object
    buildParameters(byte[] salt, AlgorithmIdentifier owfAlgID, BigInteger count, AlgorithmIdentifier macAlgID) {
	ASN1Sequence seq = new ASN1Sequence();
	// The order here must match the indices 0 to 3 that parseParameters reads.
	seq.addElement(new ASN1OctetString(salt));
	seq.addElement(owfAlgID);
	seq.addElement(new ASN1Integer(count));
	seq.addElement(macAlgID);
	return seq;
    }

    public Object clone() {
	// The salt and both identifiers are cloned when present; count is passed as the same object.
	byte[] s = (this.salt != null)?(byte[])this.salt.clone():null;
	AlgorithmIdentifier o = (this.owfAlgID != null)?(AlgorithmIdentifier)this.owfAlgID.clone():null;
	AlgorithmIdentifier m = (this.macAlgID != null)?(AlgorithmIdentifier)this.macAlgID.clone():null;
	if (this.count != null)
	    new BigInteger(this.count.toByteArray());
	// An instance with no parsed parameters is cloned as one without parameters.
	if (s == null && o == null && this.count == null && m == null)
	    return new PBMacAlgID();
	try {
	    return new PBMacAlgID(s, o, this.count, m);
	} catch(AlgorithmIdentifierException e) {
	    // clone declares no checked exceptions, so a construction failure becomes the unchecked
	    // InvalidFormatException.
	    throw new InvalidFormatException("Invalid algorotihm identifier.");
	}
    }
    /**
     * Get the private count
     */
    public BigInteger getCount() {

        return count;
    }

    /**
     * Get the private MAC algorithm identifier.
     */
    public AlgorithmIdentifier getMacAlgID() {

        return macAlgID;
    }

    /**
     * Get the private one-way function algorithm
     */
    public AlgorithmIdentifier getOwfAlgID() {

        return owfAlgID;
    }

    /**
     * Get the private salt
     */
    public byte[] getSalt() {

        // Returns the held array, so callers share it with this object.
        return salt;
    }


    public void input(InputStream is) throws IOException {
	// The base class reads the OID and parameters first; parse failures become IOException.
	super.input(is);
	try {
	    parseParameters();
	} catch(AlgorithmIdentifierException e) {
	    throw new IOException(e.toString());
	}
    }
}
