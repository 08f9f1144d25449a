package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.utils.ArrayVector;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The X500Name class is used to hold DN components
 * in an X509 certificate. A X500Name usually
 * contains a SEQUENCE of X500RDNs.
 *
 * <P>
 * For specifications of this class see ASN1Object and Externalizable.
 */
public class X500Name
	extends Entity
	implements ASN1Object, Externalizable
{
	/*
	 *  constructor/destructor
	 */
	/**
	 * Default constructor.
	 */
	public X500Name()
	{
        }

	/**
	 * Package-private constructor that allows you to pass in
	 * and ASN1Sequence and cook up the object with the
	 * given values. This is for internal use only. 
	 */
	X500Name(ASN1Sequence s)
		throws IOException
	{
		this();
		inputSequence(s);
	}

	/**
	 * This constructor allows you to take an input
	 * stream and parse it into a DN.
	 */
	public X500Name(InputStream is)
		throws IOException
	{
		this();
		input(is);
	}

	/**
	 * This constructor allows you to take in a String
	 * that represents the DN and create it from that.
	 * <P>
	 * This string retains structure of the original
	 * String (if the original String is in canonical
	 * representation). 
	 */
	public X500Name(String s)
	{
		this();
		input(s);
	}

        /*
         * internal methods
         */
        private void reset()
        {
                // Unlike clearCachedData(), this keeps componentList non-null and empties the
                // named fields, ready for a fresh parse.
                if (componentList == null)
                        componentList = new Vector();
                else
                        componentList.removeAllElements();

                countryName = null;
                stateName = null;
                localityName = null;
                organizationName = null;
                orgUnitName = null;
                email = null;

		cachedString = null;
		encodedSequence = null;
		// -1 marks the hash as not computed; a name whose hash really is -1 is simply recomputed
		// on each call.
		cachedHashCode = -1;
        }

	/**
	 * This is called whenever a component is changed. Data
	 * is cleared so that it will be rebuilt next time it
	 * is needed.
	 */
	private void clearCachedData()
	{
		// Unlike reset(), this drops the component list itself; getComponents() then rebuilds it
		// from the named fields only, so RDNs of other types, or with several values, do not
		// survive a setter.
		componentList = null;
		encodedSequence = null;
		cachedString = null;
		cachedHashCode = -1;
	}

	/*
	 * data manipulation
	 */
	/**
	 * Add a component within the existing list
	 */
	public void addComponent(ASN1ObjectID id, ASN1String str)
	{
		addComponent(new X500RDN(id, str));
	}

	/**
	 * Add a component within the existing list
	 */
	public void addComponent(ASN1ObjectID id, String str)
	{
		addComponent(new X500RDN(id, str));
	}

	/**
	 * Add a DN component.
	 * This component will be appended given the
	 * list currently exists.
	 */
	public void addComponent(X500RDN c)
	{
		// getComponents() may first rebuild the list from the fields before the append.
		getComponents().addElement(c);
		
		// correct local variables for the elements
		//
		Enumeration e = c.types();
		while (e.hasMoreElements())
		{
			ASN1ObjectID id = (ASN1ObjectID)(e.nextElement());
			ASN1Object asn1 = c.getValue(id);
			// Only string values are mirrored into the named fields; when a type repeats, the last
			// one wins, so two OU RDNs leave orgUnitName holding the second.
			if (asn1 instanceof ASN1String)
			{
				ASN1String asn1Str = (ASN1String)asn1;
				if (id.equals(PKIX.id_at_commonName))
				{
					setName(asn1Str.getValue());
				}
				else if (id.equals(PKIX.id_at_countryName))
				{
					countryName = asn1Str.getValue();
				}
				else if (id.equals(PKIX.id_at_localityName))
				{
					localityName = asn1Str.getValue();
				}
				else if (id.equals(PKIX.id_at_stateOrProvinceName))
				{
					stateName = asn1Str.getValue();
				}
				else if (id.equals(PKIX.id_at_organizationName))
				{
					organizationName = asn1Str.getValue();
				}
				else if (id.equals(PKIX.id_at_organizationalUnitName))
				{
					orgUnitName = asn1Str.getValue();
				}
				else if (id.equals(PKIX.emailAddress))
				{
					email = asn1Str.getValue();
				}
			}
		}

		// The component list is kept as is; only the derived caches are dropped.
		cachedString = null;
		encodedSequence = null;
		cachedHashCode = -1;
	}

	/**
	 * Add a component within the existing list where the
	 * type is represented as a String. This will be "easily"
	 * parsed by parseAttributeType in the X500RDN class.
	 */
	public void addComponent(String s, String v)
	{
		addComponent(X500RDN.parseAttributeType(s), v);
	}

        /**
         * Builds the ASN1Sequence of the components, caching it
         * until the components change.
         */
        ASN1Sequence toSequence()
        {
                if (encodedSequence == null)
                {
                        ASN1Sequence seq = new ASN1Sequence();
                        // size() goes through getComponents(), which rebuilds componentList if a
                        // setter cleared it, so the direct field access below does not see null.
                        int size = size();
                        for (int i = 0; i < size; i++)
                        {
				seq.addElement((X500RDN)(componentList.elementAt(i)));
                        }
                        encodedSequence = seq;
                }
                return encodedSequence;
        }

	/**
	 * Retrieve the component at the given index.
	 */
	public X500RDN componentAt(int i)
	{
		return (X500RDN)getComponents().elementAt(i);
	}

	/**
	 * Gets an enumeration of the RDNs.
	 */
	public Enumeration components()
	{
		return getComponents().elements();
	}

	/**
	 * This is similar to ASN1Object.input(InputStream), except that
	 * here you pass in the sequence as a shortcut.
	 */
	void inputSequence(ASN1Sequence s)
		throws IOException
	{
		input(Utils.toStream(s));
	}

	/*
	 * Object interfaces
	 */
	/**
	 * Compare this X500Name with another X500Name for equality.
	 * This function is a more strict comparison. It compares each
	 * and every <code>X500RDN</code> with <code>X500RDN.equals</code>.
	 * If any of the components differ (in amount or value), this
	 * function returns <code>false</code>. Any class
	 * that is not an <code>X500Name</code> will also return <code>false</code>.
	 */
	public boolean equals(Object x)
	{
		boolean equals = true;

		if (this != x)
		{
			if ((x == null) || (getClass() != x.getClass()))
			{
				equals = false;
			}
			else
			{
				X500Name c = (X500Name)x;
				if (c.size() == size())
				{
					int size = size();
					for (int i = 0; i < size; i++)
					{
						// Order matters: the same RDNs in a different order are not equal.
						if (componentAt(i).equals(c.componentAt(i)) == false)
						{
							equals = false;
							break;
						}
					}
				}
				else
				{
					equals = false;
				}
			}
		}
		return equals;
	}

	/**
	 * Forget how whatever was used to construct this object
	 */
	public void forgetOriginalFormat()
	{
		// There's nothing to forget since we don't remember
		// where this came from
	}

	/**
	 * Get the X500RDN with the given oid
	 * @return	<code>null</code> is none could be found/matched
	 */
	public X500RDN getAttribute(ASN1ObjectID oid)
	{
		Enumeration e = components();
		while (e.hasMoreElements())
		{
			X500RDN rdn = (X500RDN)e.nextElement();
			// Returns the first RDN holding the type; a multi-valued RDN is returned whole.
			if ((rdn != null) && (rdn.getValue(oid) != null))
			{
				return rdn;
			}
		}
		return null;
	}

	/**
	 * Get the X500RDN with the given oid
	 * @return	<code>null</code> is none could be found/matched
	 */
	public X500RDN getAttribute(String attrType)
	{
		ASN1ObjectID oid = X500RDN.parseAttributeType(attrType);
		// An attribute type that does not parse gives null without a lookup.
		return (oid != null)
			? getAttribute(oid)
			: null;
	}

	/**
	 * Get the first value of the attribute
	 * @return	<code>null</code> is none could be found/matched
	 */
	public ASN1Object getAttributeValue(ASN1ObjectID oid)
	{
		X500RDN rdn = getAttribute(oid);
		return (rdn != null)
			? rdn.getValue(oid)
			: null;
	}

	/**
	 * Get the first value of the attribute
	 * @return	<code>null</code> is none could be found/matched
	 */
	public ASN1Object getAttributeValue(String attrType)
	{
		ASN1ObjectID oid = X500RDN.parseAttributeType(attrType);
		return getAttributeValue(oid);
	}
	
	/**
	 * Retrieve the common name. Same as getName()
	 */	
	public String getCommonName()
	{
		return getName();
	}

	/**
	 * Retrieve the components of this DN as a Vector of X500RDN
	 */
	public Vector getComponents()
	{
		if (componentList == null)
		{
			// The rebuilt order is C, ST, L, O, OU, CN, Email; toString() prints it reversed,
			// starting with Email.
			componentList = new Vector();
			if (countryName != null)
			{
				componentList.addElement(new X500RDN(PKIX.id_at_countryName, countryName));
			}
			if (stateName != null)
			{
				componentList.addElement(new X500RDN(PKIX.id_at_stateOrProvinceName, stateName));
			}
			if (localityName != null)
			{
				componentList.addElement(new X500RDN(PKIX.id_at_localityName, localityName));
			}
			if (organizationName != null)
			{
				componentList.addElement(new X500RDN(PKIX.id_at_organizationName, organizationName));
			}
			if (orgUnitName != null)
			{
				componentList.addElement(new X500RDN(PKIX.id_at_organizationalUnitName, orgUnitName));
			}
			if (getName() != null)
			{
				componentList.addElement(new X500RDN(PKIX.id_at_commonName, getName()));
			}
			if (email != null)
			{
				componentList.addElement(new X500RDN(PKIX.emailAddress, email));
			}
		}
		return componentList;
	}

	/**
	 * Retrieve the country name.
	 */	
	public String getCountryName()
	{
		return countryName;
	}

	/**
	 * Retrieve the e-mail address.
	 */
	public String getEmail()
	{
		return email;
	}

	/**
	 * Retrieve the locality (city) name.
	 */
	public String getLocalityName()
	{
		return localityName;
	}

	/**
	 * Retrieve the organizational unit name.
	 */	
	public String getOrgUnitName()
	{
		return orgUnitName;
	}

	/**
	 * Retrieve the organization name.
	 */
	public String getOrganizationName()
	{
		return organizationName;
	}

	/**
	 * Retrieve the state (M/Z/T/O) name.
	 */
	public String getStateName()
	{
		return stateName;
	}

	/**
	 * Hash the object using its string form. The value is cached
	 * until the components change.
	 */
	public int hashCode()
	{
		// Derived from the components' hashes, which agree with their equals, in order; it stays
		// cached until a component changes.
		if (cachedHashCode == -1)
		{
			int h = 0;
			for (int i = 0; i < size(); i++)
				h = 31 * h + componentAt(i).hashCode();
			cachedHashCode = h;
		}
		return cachedHashCode;
	}

	/*
	 * ASN1Object interfaces
	 */
	/**
	 * Input via an InputStream (ASN.1 object)
	 */
	public void input(InputStream is)
		throws IOException
	{
		// Each RDN goes through addComponent() so the named fields match the parsed data.
		reset();

		ASN1ConstructedInputStream ais =
			new ASN1SequenceInputStream(is);
		while (ais.hasMoreData())
		{
			X500RDN vs = new X500RDN(ais); 
			addComponent(vs);	
		}
		ais.terminate();
	}

	/**
	 * Input via a String
	 */
	public void input(String s)
		throws InvalidFormatException
	{
		reset();

		int length = s.length();
		int index;

		// This scan only detects a blank string; splitting below still starts at index 0, so
		// leading spaces stay in the first piece.
		for (index = 0; index < length; index++)
		{
			if (X500RDN.isSpace(s.charAt(index)) == false)
			{
				break;
			}
		}

		if (index == length)
		{
			// an empty string is acceptable
			return;
		}

		// do a scan over the string looking for commas or semicolons.
		// the string literals containing these characters are preserved
		// i.e., no commas or semicolons in quotes are separated.
		//
		StringBuffer begin = new StringBuffer();
		ArrayVector myVector = new ArrayVector();
		boolean atEnd = false;
		boolean quotes = false;
		for (int i = 0; i < s.length(); i++)
		{
			try {
				char c = s.charAt(i);
				if (c == '"')
				{
					if (quotes == false)
					{
						quotes = true;
					}
					else
					{
						quotes = false;
					}
					begin.append(c);
				}
				else if ((c == ',') || (c == ';'))
				{
					// Separators inside quotes are kept as text; outside quotes they end the
					// current RDN.
					if (quotes != false)
					{
						begin.append(c);
					}
					else
					{
						atEnd = true;
					}
				}
				else if (c == '\\')
				{
					// A backslash copies the next character unchanged, so an escaped comma does
					// not split; a trailing backslash runs past the end and is reported as a
					// malformed DN.
					begin.append(c);
					begin.append(s.charAt(++i));
				}
				else
				{
					begin.append(c);
				}
	
				// The last character also closes the piece, so text without a final separator
				// still yields an RDN; the quote state restarts for each RDN.
				if ((atEnd != false) || (i == s.length() - 1))
				{
					myVector.addElement(new X500RDN(begin.toString()));
					begin = new StringBuffer();
					quotes = false;
					atEnd = false;
				}
			} catch (IndexOutOfBoundsException e) {
				throw new InvalidFormatException("Malformed DN string");
			}
		}

		// build the vector in reverse, since our RDNs are inserted from bottom up
		X500RDN[] dns = new X500RDN[myVector.size()];
		myVector.getElements(dns);
		// The string lists the most specific RDN first, while the list stores it last: "CN=a, O=b,
		// C=c" is stored as C, O, CN, and toString() prints it back in CN, O, C order.
		for (int i = dns.length - 1; i >= 0; i--)
		{
			addComponent(dns[i]);
		}
	}

	/**
	 * Return length of object
	 */
	public int length()
	{
		return toSequence().length();
	}

	/**
	 * Output via an OutputStream (ASN.1)
	 */
	public void output(OutputStream os)
		throws IOException
	{
		toSequence().output(os);
	}

	/**
	 * Read external method
	 */
	public void readExternal(ObjectInput oi)
		throws IOException, ClassNotFoundException
	{
		// read the array of bytes, then parse
		byte b[] = (byte[])(oi.readObject());
		
		// Expects the DER bytes written by writeExternal() as a single byte array object.
		input(new UnsyncByteArrayInputStream(b));
	}

	/**
	 * Set an attribute of the X509. Elements may be specified
	 * as name value pairs, with attrType compared case-insensitively.
	 */
	public void setAttr(String attrType, String value)
	{
		// Only these seven short names are accepted, ignoring case; any other throws
		// IllegalArgumentException.
		if (attrType.equalsIgnoreCase("C"))
		{
			setCountryName(value);
		}
		else if (attrType.equalsIgnoreCase("ST"))	// sTate
		{
			setStateName(value);
		}
		else if (attrType.equalsIgnoreCase("L"))
		{
			setLocalityName(value);
		}
		else if (attrType.equalsIgnoreCase("O"))
		{
			setOrganizationName(value);
		}
		else if (attrType.equalsIgnoreCase("OU"))
		{
			setOrgUnitName(value);
		}
		else if (attrType.equalsIgnoreCase("CN"))
		{
			setCommonName(value);
		}
		else if (attrType.equalsIgnoreCase("Email"))
		{
			setEmail(value);
		}
		else
		{
			throw new IllegalArgumentException("Attribute '"+attrType+"' cannot be set using setAttr(String, String),"+
				" only {C, ST, L, O, OU, CN, EMAIL} are allowed.");
		}
	}

	/**
	 * Set the common name (CN).
	 * Note that this is equivalent to the method <code>setName</code> in
	 * Principal.
	 */
	public void setCommonName(String s)
	{
		setName(s);
		// Clearing makes the next getComponents() rebuild the list with the new common name.
		clearCachedData();
	}

	/**
	 * Set the country name (C).
	 */
	public void setCountryName(String s)
	{
		countryName = s;
		clearCachedData();
	}

	/**
	 * Set the email address.
	 */	
	public void setEmail(String s)
	{
		email = s;
		clearCachedData();
	}

	/**
	 * Set the locality name (i.e., city)
	 */
	public void setLocalityName(String s)
	{
		localityName = s;
		clearCachedData();
	}

	/**
	 * Set the organization unit name (OU)
	 */
	public void setOrgUnitName(String s)
	{
		orgUnitName = s;
		clearCachedData();
	}

	/**
	 * Set the organization name (O)
	 */
	public void setOrganizationName(String s)
	{
		organizationName = s;
		clearCachedData();
	}

	/**
	 * Set the state name (State/Municipality/Zone/Territory/Other)
	 */
	public void setStateName(String s)
	{
		stateName = s;
		clearCachedData();
	}

	/**
	 * Get the number of RDNs (rows)
	 */
	public int size()
	{
		return getComponents().size();
	}
	
	/**
	 * Returns the DN as a comma separated string, with the
	 * components in reverse order of the internal list.
	 */
	public String toString()
	{
		if (cachedString == null)
		{
			StringBuffer sb = new StringBuffer();
			// Walks the list in reverse; the trailing comma is cut afterwards, and a name with no
			// components gives an empty string.
			for (int i = size() - 1; i >= 0; i--)
			{
				sb.append(componentAt(i).toString());
				sb.append(',');
			}
			if (sb.length() > 0)
				sb.setLength(sb.length() - 1);
			cachedString = sb.toString();
		}
		return cachedString;
	}

	/**
	 * Writes the DER encoding of this name.
	 */
	public void writeExternal(ObjectOutput oo)
		throws IOException
	{
		// Writes the DER encoding as one byte[] object, the form readExternal() reads back.
		oo.writeObject(toSequence().getEncoded());
	}

	/*
	 * data
	 */
	private Vector componentList = new Vector();
	private ASN1Sequence encodedSequence;
        private String cachedString;
	private String countryName = null;
	private String stateName = null;
	private String localityName = null;
	private String organizationName = null;
	private String orgUnitName = null;
	private String email = null;
	private int cachedHashCode = -1;
}
