/*
 * Holds the recognised X.509 extensions of a certificate or CRL as typed fields, each with a
 * defined flag and a critical flag, and converts between that form and an X509ExtensionSet.
 * fromExtensionSet matches each extension by OID, limited by the source kind, and copies its value
 * into the fields; anything it does not match is kept unchanged in a generic list. toExtensionSet
 * rebuilds the known extensions in a fixed order and then appends the generic ones. Getters throw
 * IllegalStateException unless the matching defined flag is set, and each setter stores the value
 * and critical flag and marks it defined. Key usage, Netscape cert type and SET cert type are int
 * bitmasks built from the constants below, where bit i stands for flag position i of the
 * extension.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.extension.AuthorityKeyIDExtension;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.CRLNumberExtension;
import com.ixvetro.cert.extension.CertificatePoliciesExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.cert.extension.NetscapeCertTypeExtension;
import com.ixvetro.cert.extension.SubjectKeyIDExtension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Every recognised extension is a trio of defined flag, critical flag and value; the critical flag
 * and value mean something only while the defined flag is true.
 */
public class X509Attributes {

	/**
	 * Source kinds passed as attrSource to fromExtensionSet: CERTIFICATE enables every certificate
	 * extension, CR_LIST enables only authority key identifier and CRL number, and OTHER sends
	 * every extension to the generic list.
	 */
	public static final int CERTIFICATE = 0;

	public static final int CR_LIST = 1;

	public static final int OTHER = 2;

	/**
	 * Key usage masks: constant 1<<i matches usage flag i, so KEY_CERT_SIGN | CRL_SIGN is 32 + 64
	 * = 96 and stands for flags 5 and 6.
	 */
	public static final int DIGITAL_SIGNATURE = 1;

	public static final int NON_REPUDIATION = 1<<1;

	public static final int KEY_ENCIPHERMENT = 1<<2;

	public static final int DATA_ENCIPHERMENT = 1<<3;

	public static final int KEY_AGREEMENT = 1<<4;

	public static final int KEY_CERT_SIGN = 1<<5;

	public static final int CRL_SIGN = 1<<6;

	public static final int ENCIPHER_ONLY = 1<<7;

	public static final int DECIPHER_ONLY = 1<<8;

	/**
	 * Netscape cert type masks; 1<<4 has no constant, and flag 4 is neither read in
	 * fromExtensionSet nor written in toExtensionSet.
	 */
	public static final int NETSCAPE_SSL_CLIENT = 1;

	public static final int NETSCAPE_SSL_SERVER = 1<<1;

	public static final int NETSCAPE_EMAIL = 1<<2;

	public static final int NETSCAPE_OBJECT_SIGNER = 1<<3;

	public static final int NETSCAPE_SSL_CA = 1<<5;

	public static final int NETSCAPE_EMAIL_CA = 1<<6;

	public static final int NETSCAPE_CODE_SIGNING_CA = 1<<7;

	/**
	 * SET cert type masks for bits 0 to 9, in the same order as the names printed by toString.
	 */
	public static final int SET_CARD = 1;

	public static final int SET_MER = 1<<1;

	public static final int SET_PGWY = 1<<2;

	public static final int SET_CCA = 1<<3;

	public static final int SET_MCA = 1<<4;

	public static final int SET_PCA = 1<<5;

	public static final int SET_GCA = 1<<6;

	public static final int SET_BCA = 1<<7;

	public static final int SET_RCA = 1<<8;

	public static final int SET_ACQ = 1<<9;

	/**
	 * Each of the defined flags gates the getters for its attribute and decides whether
	 * toExtensionSet emits it.
	 */
	private boolean authorityKeyIdDefined;

	private boolean crlNumberDefined;

	private boolean certificatePoliciesDefined;

	private boolean caDefined;

	private boolean keyUsageDefined;

	private boolean subjectKeyIdDefined;

	private boolean netscapeCertTypeDefined;

	private boolean setCertTypeDefined;

	/**
	 * When parsed, this is set only if both an X500Name issuer and a serial number were found; a
	 * setter with issuer and serial sets it even when either argument is null.
	 */
	private boolean authorityKeyIdIssuerDefined;

	/**
	 * Shared by both authority key identifier forms, so the last setter or parsed extension
	 * decides it for both.
	 */
	private boolean authorityKeyIdCritical;

	private boolean netscapeCertTypeCritical;

	private boolean caCritical;

	private boolean subjectKeyIdCritical;

	private boolean certificatePoliciesCritical;

	private boolean setCertTypeCritical;

	private boolean crlNumberCritical;

	private boolean keyUsageCritical;

	private boolean ca;

	private byte[] authorityKeyId;

	private byte[] subjectKeyId;

	/**
	 * Bitmask of the key usage constants; 0 when undefined.
	 */
	private int keyUsage;

	private int netscapeCertType;

	private int setCertType;

	private X500Name authorityKeyIdIssuer;

	private BigInteger authorityCertSerialNo;

	private BigInteger crlNumber;

	/**
	 * Holds the reference given to setCertificatePolicies or returned by the parsed extension.
	 */
	private Vector certificatePolicies;

	/**
	 * Stays null until addGenericExt or setGenericExts is called; toExtensionSet appends these
	 * after all recognised extensions.
	 */
	private Vector genericExts;

	/**
	 * Guard used by getters and critical-flag accessors so that an unset attribute is never read
	 * as its default value.
	 */
	private void requireDefined(boolean attr) throws IllegalStateException {
		if (! attr) {
			throw new IllegalStateException("Attempt to access an undefined attribute");
		}
	}

	// attrSource is CERTIFICATE, CR_LIST or OTHER; it decides which extensions are recognised
	public static X509Attributes fromExtensionSet(X509ExtensionSet attrSet, int attrSource) {
		// Starts with every defined flag false, so attributes absent from the set stay undefined.
		X509Attributes attrs = new X509Attributes();
		Enumeration en = attrSet.getExtensions().elements();
		while (en.hasMoreElements()) {
			X509Extension e = (X509Extension)en.nextElement();
			ASN1ObjectID oid = e.getType();
			// Each extension falls into at most one branch; an OID recognised only for another
			// source, such as a CRL number in a certificate, reaches the generic list. The casts
			// assume the set holds the typed subclass for that OID, and otherwise throw
			// ClassCastException.
			if (attrSource == CERTIFICATE && oid.equals(PKIX.id_ce_basicConstraints)) {
				attrs.caDefined = true;
				attrs.caCritical = e.getCritical();
				attrs.ca = ((BasicConstraintsExtension)e).getCA();
			}
			else if (attrSource == CERTIFICATE && oid.equals(PKIX.id_ce_keyUsage)) {
				attrs.keyUsageDefined = true;
				attrs.keyUsageCritical = e.getCritical();
				KeyUsageExtension ke = (KeyUsageExtension)e;
				// usage flag bit positions 0..8 map to DIGITAL_SIGNATURE..DECIPHER_ONLY
				if (ke.hasUsageFlag(0))
					attrs.keyUsage |= DIGITAL_SIGNATURE;
				if (ke.hasUsageFlag(1))
					attrs.keyUsage |= NON_REPUDIATION;
				if (ke.hasUsageFlag(2))
					attrs.keyUsage |= KEY_ENCIPHERMENT;
				if (ke.hasUsageFlag(3))
					attrs.keyUsage |= DATA_ENCIPHERMENT;
				if (ke.hasUsageFlag(4))
					attrs.keyUsage |= KEY_AGREEMENT;
				if (ke.hasUsageFlag(5))
					attrs.keyUsage |= KEY_CERT_SIGN;
				if (ke.hasUsageFlag(6))
					attrs.keyUsage |= CRL_SIGN;
				if (ke.hasUsageFlag(7))
					attrs.keyUsage |= ENCIPHER_ONLY;
				if (ke.hasUsageFlag(8))
					attrs.keyUsage |= DECIPHER_ONLY;
			}
			else if (attrSource == CERTIFICATE && oid.equals(PKIX.id_ce_certificatePolicies)) {
				attrs.certificatePoliciesDefined = true;
				attrs.certificatePoliciesCritical = e.getCritical();
				attrs.certificatePolicies = ((CertificatePoliciesExtension)e).getCertificatePolicies();
			}
			else if ((attrSource == CERTIFICATE || attrSource == CR_LIST) && oid.equals(PKIX.id_ce_authorityKeyIdentifier)) {
				// Unlike the other branches, no defined flag is set unconditionally here: if
				// neither a key id nor an issuer with serial is present, the critical flag is
				// recorded but the extension counts as undefined and is not emitted again.
				attrs.authorityKeyIdCritical = e.getCritical();
				AuthorityKeyIDExtension ke = (AuthorityKeyIDExtension)e;
				attrs.authorityKeyId = ke.getAuthorityKeyID();
				Enumeration en2 = ke.authorityCertIssuer();
				// The enumeration is null-checked because an extension with no issuer names may
				// return null here.
				while (en2 != null && en2.hasMoreElements()) {
					// Only the first issuer name that holds an X500Name is kept; other name forms
					// are skipped.
					Object tmp = ((GeneralName)en2.nextElement()).getValue();
					if (tmp instanceof X500Name) {
						attrs.authorityKeyIdIssuer = (X500Name)tmp;
						break;
					}
				}
				attrs.authorityCertSerialNo = ke.getAuthorityCertSerialNo();
				// The key-id and issuer forms are tracked separately, so one extension can make
				// both defined.
				if (attrs.authorityKeyId != null)
					attrs.authorityKeyIdDefined = true;
				if (attrs.authorityKeyIdIssuer != null && attrs.authorityCertSerialNo != null)
					attrs.authorityKeyIdIssuerDefined = true;
			}
			else if (attrSource == CERTIFICATE && oid.equals(PKIX.id_ce_subjectKeyIdentifier)) {
				attrs.subjectKeyIdDefined = true;
				attrs.subjectKeyIdCritical = e.getCritical();
				attrs.subjectKeyId = ((SubjectKeyIDExtension)e).getSubjectKeyID();
			}
			else if ((attrSource == CERTIFICATE) && e.getType().equals(X509Extension.id_netscape_ce_type)) {
				attrs.netscapeCertTypeDefined = true;
				attrs.netscapeCertTypeCritical = e.getCritical();
				NetscapeCertTypeExtension ne = (NetscapeCertTypeExtension)e;
				// bit position 4 is not mapped
				if (ne.hasUsageFlag(0))
					attrs.netscapeCertType |= NETSCAPE_SSL_CLIENT;
				if (ne.hasUsageFlag(1))
					attrs.netscapeCertType |= NETSCAPE_SSL_SERVER;
				if (ne.hasUsageFlag(2))
					attrs.netscapeCertType |= NETSCAPE_EMAIL;
				if (ne.hasUsageFlag(3))
					attrs.netscapeCertType |= NETSCAPE_OBJECT_SIGNER;
				if (ne.hasUsageFlag(5))
					attrs.netscapeCertType |= NETSCAPE_SSL_CA;
				if (ne.hasUsageFlag(6))
					attrs.netscapeCertType |= NETSCAPE_EMAIL_CA;
				if (ne.hasUsageFlag(7))
					attrs.netscapeCertType |= NETSCAPE_CODE_SIGNING_CA;
			}
			else if (attrSource == CERTIFICATE && e.getType().equals(X509Extension.id_set_ce_type)) {
				attrs.setCertTypeDefined = true;
				attrs.setCertTypeCritical = e.getCritical();
				// The raw extension value is parsed as a bit string and taken as an int, so bit
				// order follows ASN1BitString.intValue.
				try {
					ASN1BitString bs = (new ASN1BitString(new UnsyncByteArrayInputStream(e.getValue())));
					attrs.setCertType = bs.intValue();
				}
				catch (IOException ex) {
					// On a parse failure the type is still marked defined, but with no bits set.
					attrs.setCertType = 0;
				}
			}
			else if (attrSource == CR_LIST && oid.equals(PKIX.id_ce_cRLNumber)) {
				attrs.crlNumberDefined = true;
				attrs.crlNumberCritical = e.getCritical();
				attrs.crlNumber = ((CRLNumberExtension)e).getCRLNumber();
			}
			else {
				// Unrecognised or out-of-source extensions are kept as the same extension objects.
				attrs.addGenericExt(e);
			}
		}
		return attrs;
	}

	/**
	 * Extensions are added in a fixed order: basic constraints, key usage, policies, authority key
	 * id, subject key id, Netscape type, SET type, CRL number, then generic ones; the source kind
	 * is not checked, so any defined attribute is emitted.
	 */
	public static X509ExtensionSet toExtensionSet(X509Attributes attrs) {
		X509ExtensionSet as = new X509ExtensionSet();
		if (attrs.caDefined)
			as.addExtension(new BasicConstraintsExtension(attrs.ca, attrs.caCritical));
		if (attrs.keyUsageDefined) {
			KeyUsageExtension ke = new KeyUsageExtension(attrs.keyUsageCritical);
			if ((attrs.keyUsage & DIGITAL_SIGNATURE) != 0)
				ke.setUsageFlag(0);
			if ((attrs.keyUsage & NON_REPUDIATION) != 0)
				ke.setUsageFlag(1);
			if ((attrs.keyUsage & KEY_ENCIPHERMENT) != 0)
				ke.setUsageFlag(2);
			if ((attrs.keyUsage & DATA_ENCIPHERMENT) != 0)
				ke.setUsageFlag(3);
			if ((attrs.keyUsage & KEY_AGREEMENT) != 0)
				ke.setUsageFlag(4);
			if ((attrs.keyUsage & KEY_CERT_SIGN) != 0)
				ke.setUsageFlag(5);
			if ((attrs.keyUsage & CRL_SIGN) != 0)
				ke.setUsageFlag(6);
			if ((attrs.keyUsage & ENCIPHER_ONLY) != 0)
				ke.setUsageFlag(7);
			if ((attrs.keyUsage & DECIPHER_ONLY) != 0)
				ke.setUsageFlag(8);
			as.addExtension(ke);
		}
		if (attrs.certificatePoliciesDefined)
			as.addExtension(new CertificatePoliciesExtension(attrs.certificatePolicies, attrs.certificatePoliciesCritical));
		// When both forms are defined, only the key-id form is emitted and the issuer and serial
		// are dropped.
		if (attrs.authorityKeyIdDefined)
			as.addExtension(new AuthorityKeyIDExtension(attrs.authorityKeyId, attrs.authorityKeyIdCritical));
		else if (attrs.authorityKeyIdIssuerDefined) {
			as.addExtension(new AuthorityKeyIDExtension(new GeneralName(attrs.authorityKeyIdIssuer), attrs.authorityCertSerialNo, attrs.authorityKeyIdCritical));
		}
		if (attrs.subjectKeyIdDefined)
			as.addExtension(new SubjectKeyIDExtension(attrs.subjectKeyId, attrs.subjectKeyIdCritical));
		if (attrs.netscapeCertTypeDefined) {
			NetscapeCertTypeExtension ce = new NetscapeCertTypeExtension(attrs.netscapeCertTypeCritical);
			if ((attrs.netscapeCertType & NETSCAPE_SSL_CLIENT) != 0)
				ce.setUsageFlag(0);
			if ((attrs.netscapeCertType & NETSCAPE_SSL_SERVER) != 0)
				ce.setUsageFlag(1);
			if ((attrs.netscapeCertType & NETSCAPE_EMAIL) != 0)
				ce.setUsageFlag(2);
			if ((attrs.netscapeCertType & NETSCAPE_OBJECT_SIGNER) != 0)
				ce.setUsageFlag(3);
			if ((attrs.netscapeCertType & NETSCAPE_SSL_CA) != 0)
				ce.setUsageFlag(5);
			if ((attrs.netscapeCertType & NETSCAPE_EMAIL_CA) != 0)
				ce.setUsageFlag(6);
			if ((attrs.netscapeCertType & NETSCAPE_CODE_SIGNING_CA) != 0)
				ce.setUsageFlag(7);
			as.addExtension(ce);
		}
		if (attrs.setCertTypeDefined) {
			// Encodes the mask through a BigInteger bit string, the reverse of the intValue read
			// in fromExtensionSet.
			as.addExtension(new X509Extension(X509Extension.id_set_ce_type, attrs.setCertTypeCritical, new ASN1BitString(BigInteger.valueOf((long)attrs.setCertType))));
		}
		if (attrs.crlNumberDefined)
			as.addExtension(new CRLNumberExtension(attrs.crlNumber, attrs.crlNumberCritical));
		// A null generic list adds nothing; an empty one adds nothing too.
		if (attrs.genericExts != null) {
			Enumeration en = attrs.genericExts.elements();
			while (en.hasMoreElements()) {
				X509Extension e = (X509Extension)en.nextElement();
				as.addExtension(e);
			}
		}
		return as;
	}

	/**
	 * Creates the list on first use and keeps insertion order, which is also the output order in
	 * toExtensionSet.
	 */
	public void addGenericExt(X509Extension ext) {
		if (genericExts == null)
			genericExts = new Vector();
		genericExts.addElement(ext);
	}

	public byte[] getAuthorityKeyIdentifierID() {
		requireDefined(authorityKeyIdDefined);
		return authorityKeyId;
	}

	public X500Name getAuthorityKeyIdentifierIssuer() {
		requireDefined(authorityKeyIdIssuerDefined);
		return authorityKeyIdIssuer;
	}

	public BigInteger getAuthorityKeyIdentifierSerialNo() {
		requireDefined(authorityKeyIdIssuerDefined);
		return authorityCertSerialNo;
	}

	public boolean getCA() {
		requireDefined(caDefined);
		return ca;
	}

	public BigInteger getCRLNumber() {
		requireDefined(crlNumberDefined);
		return crlNumber;
	}

	public Vector getCertificatePolicies() {
		requireDefined(certificatePoliciesDefined);
		return certificatePolicies;
	}

	/**
	 * Unlike the other getters there is no defined check, so this may return null.
	 */
	public Vector getGenericExts() {
		return genericExts;
	}

	public int getKeyUsage() {
		requireDefined(keyUsageDefined);
		return keyUsage;
	}

	public int getNetscapeCertType() {
		requireDefined(netscapeCertTypeDefined);
		return netscapeCertType;
	}

	public int getSETCertType() {
		requireDefined(setCertTypeDefined);
		return setCertType;
	}

	public byte[] getSubjectKeyIdentifier() {
		requireDefined(subjectKeyIdDefined);
		return subjectKeyId;
	}

	public boolean isAuthorityKeyIdentifierCritical() {
		// Either form of the authority key identifier is enough for the critical flag to be
		// readable.
		requireDefined(authorityKeyIdIssuerDefined || authorityKeyIdDefined);
		return authorityKeyIdCritical;
	}

	public boolean isAuthorityKeyIdentifierDefined() {
		return authorityKeyIdIssuerDefined || authorityKeyIdDefined;
	}

	public boolean isAuthorityKeyIdentifierIdDefined() {
		return authorityKeyIdDefined;
	}

	public boolean isAuthorityKeyIdentifierIsnDefined() {
		return authorityKeyIdIssuerDefined;
	}

	public boolean isCACritical() {
		requireDefined(caDefined);
		return caCritical;
	}

	public boolean isCADefined() {
		return caDefined;
	}

	public boolean isCRLNumberCritical() {
		requireDefined(crlNumberDefined);
		return crlNumberCritical;
	}

	public boolean isCRLNumberDefined() {
		return crlNumberDefined;
	}

	public boolean isCertificatePoliciesCritical() {
		requireDefined(certificatePoliciesDefined);
		return certificatePoliciesCritical;
	}

	public boolean isCertificatePoliciesDefined() {
		return certificatePoliciesDefined;
	}

	public boolean isKeyUsageCritical() {
		requireDefined(keyUsageDefined);
		return keyUsageCritical;
	}

	public boolean isKeyUsageDefined() {
		return keyUsageDefined;
	}

	public boolean isNetscapeCertTypeCritical() {
		requireDefined(netscapeCertTypeDefined);
		return netscapeCertTypeCritical;
	}

	public boolean isNetscapeCertTypeDefined() {
		return netscapeCertTypeDefined;
	}

	public boolean isSETCertTypeCritical() {
		requireDefined(setCertTypeDefined);
		return setCertTypeCritical;
	}

	public boolean isSETCertTypeDefined() {
		return setCertTypeDefined;
	}

	public boolean isSubjectKeyIdentifierCritical() {
		requireDefined(subjectKeyIdDefined);
		return subjectKeyIdCritical;
	}

	public boolean isSubjectKeyIdentifierDefined() {
		return subjectKeyIdDefined;
	}

	/**
	 * Defaults to non-critical; marks only the issuer form defined and leaves any key id in place.
	 */
	public void setAuthorityKeyIdentifier(X500Name issuer, BigInteger serNo) {
		setAuthorityKeyIdentifier(issuer, serNo, false);
	}

	public void setAuthorityKeyIdentifier(X500Name issuer, BigInteger serNo, boolean critical) {
		authorityKeyIdIssuer = issuer;
		authorityCertSerialNo = serNo;
		authorityKeyIdCritical = critical;
		authorityKeyIdIssuerDefined = true;
	}

	/**
	 * Takes issuer and serial from the given certificate; getHolder must return an X500Name, or
	 * the cast throws ClassCastException.
	 */
	public void setAuthorityKeyIdentifier(X509 cert) {
		setAuthorityKeyIdentifier((X500Name)cert.getHolder(), cert.getSerialNo(), false);
	}

	public void setAuthorityKeyIdentifier(X509 cert, boolean critical) {
		setAuthorityKeyIdentifier((X500Name)cert.getHolder(), cert.getSerialNo(), critical);
	}

	public void setAuthorityKeyIdentifier(byte[] id) {
		setAuthorityKeyIdentifier(id, false);
	}

	/**
	 * Marks only the key-id form defined; any issuer form already set is kept, but toExtensionSet
	 * will emit this form instead.
	 */
	public void setAuthorityKeyIdentifier(byte[] id, boolean critical) {
		authorityKeyId = id;
		authorityKeyIdCritical = critical;
		authorityKeyIdDefined = true;
	}

	/**
	 * Basic constraints defaults to critical, unlike most other one-argument setters here.
	 */
	public void setCA(boolean ca) {
		setCA(ca, true);
	}

	public void setCA(boolean ca, boolean critical) {
		this.ca = ca;
		caCritical = critical;
		caDefined = true;
	}

	public void setCRLNumber(BigInteger num) {
		setCRLNumber(num, false);
	}

	public void setCRLNumber(BigInteger num, boolean critical) {
		crlNumber = num;
		crlNumberCritical = critical;
		crlNumberDefined = true;
	}

	/**
	 * Stores the given Vector as-is; later changes to it show through the getter and in
	 * toExtensionSet.
	 */
	public void setCertificatePolicies(Vector poList) {
		setCertificatePolicies(poList, false);
	}

	public void setCertificatePolicies(Vector poList, boolean critical) {
		certificatePolicies = poList;
		certificatePoliciesCritical = critical;
		certificatePoliciesDefined = true;
	}

	/**
	 * Replaces the whole generic list, so passing null drops every extension added so far.
	 */
	public void setGenericExts(Vector exts) {
		genericExts = exts;
	}

	/**
	 * Key usage defaults to critical; the flags are stored unchecked, so bits above DECIPHER_ONLY
	 * are kept but toExtensionSet never emits them.
	 */
	public void setKeyUsage(int flags) {
		setKeyUsage(flags, true);
	}

	public void setKeyUsage(int flags, boolean critical) {
		keyUsage = flags;
		keyUsageCritical = critical;
		keyUsageDefined = true;
	}

	public void setNetscapeCertType(int type) {
		setNetscapeCertType(type, false);
	}

	public void setNetscapeCertType(int type, boolean critical) {
		netscapeCertType = type;
		netscapeCertTypeCritical = critical;
		netscapeCertTypeDefined = true;
	}

	/**
	 * SET cert type defaults to critical.
	 */
	public void setSETCertType(int type) {
		setSETCertType(type, true);
	}

	public void setSETCertType(int type, boolean critical) {
		setCertType = type;
		setCertTypeCritical = critical;
		setCertTypeDefined = true;
	}

	public void setSubjectKeyIdentifier(byte[] id) {
		setSubjectKeyIdentifier(id, false);
	}

	public void setSubjectKeyIdentifier(byte[] id, boolean critical) {
		subjectKeyId = id;
		subjectKeyIdCritical = critical;
		subjectKeyIdDefined = true;
	}

	@Override
	public String toString() {
		// Each part is appended with a leading ", ", and the first two characters are removed at
		// the end.
		String result = "";
		if (caDefined)
			result = result + ", CA = " + ca;
		if (keyUsageDefined) {
			String[] flagName = {"digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};
			result = result + ", keyUsage = {";
			// Here first means that a name was already written, so a separator goes before every
			// name after the first.
			boolean first = false;
			for (int i = 0; i < flagName.length; i++) {
				// Example: keyUsage 97 has bits 0, 5 and 6, giving "digitalSignature, keyCertSign,
				// cRLSign".
				if ((keyUsage & (1<<i)) != 0) {
					if (first)
						result = result + ", ";
					result = result + flagName[i];
					first = true;
				}
			}
			result = result + "}";
		}
		if (certificatePoliciesDefined) {
			result = result + ", certificatePolicies = " + certificatePolicies;
		}
		if (subjectKeyIdDefined)
			result = result + ", subjectKeyIdentifier = " + Utils.toHexString(subjectKeyId);
		if (authorityKeyIdDefined || authorityKeyIdIssuerDefined) {
			result = result + ", authorityKeyIdentifier = ";
			// When both forms are defined, only the issuer and serial are shown here, while
			// toExtensionSet emits the key id.
			if (authorityKeyIdIssuerDefined) {
				result = result + "{issuer = " + authorityKeyIdIssuer + ", serialNo = " + authorityCertSerialNo + "}";
			}
			else {
				result = result + "{keyID = " + Utils.toHexString(authorityKeyId) + "}";
			}
		}
		if (netscapeCertTypeDefined) {
			// Only bits 0 to 7 are checked; bit 4 prints as "unknown4", though setNetscapeCertType
			// is the only way it can be set.
			String[] flagName = {"SSL-client", "SSL-server", "E-mail", "Object-Signer", "unknown4", "SSL-CA", "E-mail-CA", "Object-Signing-CA"};
			result = result + ", netscapeCertType = {";
			boolean first = false;
			for (int i = 0; i < 8; i++) {
				if ((netscapeCertType & (1<<i)) != 0) {
					if (first)
						result = result + ", ";
					result = result + flagName[i];
					first = true;
				}
			}
			result = result + "}";
		}
		if (setCertTypeDefined) {
			String[] flagName = {"card", "mer", "pgwy", "cca", "mca", "pca", "gca", "bca", "rca", "acq"};
			result = result + ", setCertType = {";
			boolean first = false;
			// Only the ten named bits are shown; higher bits in setCertType are ignored here.
			for (int i = 0; i < 10; i++) {
				if ((setCertType & (1<<i)) != 0) {
					if (first)
						result = result + ", ";
					result = result + flagName[i];
					first = true;
				}
			}
			result = result + "}";
		}
		if (crlNumberDefined) {
			result = result + ", CRLNumber = " + crlNumber;
		}
		// An empty generic list prints nothing, just like a null one.
		if (genericExts != null && genericExts.size() > 0) {
			result = result + ", genericExts = {";
			Enumeration en = genericExts.elements();
			boolean first = false;
			while (en.hasMoreElements()) {
				if (first)
					result = result + ", ";
				else
					first = true;
				result = result + "[" + (X509Extension)en.nextElement() + "]";
			}
			result = result + "}";
		}
		// Strips the leading ", " of the first part; with nothing defined the result is the empty
		// string.
		return result.length() > 0 ? result.substring(2) : result;
	}
}
