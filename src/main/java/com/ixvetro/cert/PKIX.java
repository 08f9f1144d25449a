/*
 * Holds fixed object identifiers as static constants for the library's certificate, CRL, request
 * and name code. Most are built from an arc prefix, either one of the three private arrays here or
 * one held by ASN1Utils, plus one or two trailing arcs. Two are given whole instead: the domain
 * component as dotted text and id_set_ce as an array. No instance can be made.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;

/**
 * Object identifiers of the Internet X.509 PKI (RFC 5280), the X.520 and
 * PKCS #9 attribute types, and the Netscape and SET certificate extensions.
 */
public final class PKIX {

    /**
     * The private constructor leaves the class a holder of constants only, reached statically.
     */
    private PKIX() {}

    /**
     * These prefix arrays must stay above the constants that use them, since Java runs static
     * initializers in text order and rejects a forward reference by simple name in an initializer.
     */
    private static final int[] id_ce = {2, 5, 29};
    private static final int[] id_pkix = {1, 3, 6, 1, 5, 5, 7};
    private static final int[] pkcs_9 = {1, 2, 840, 113549, 1, 9};

    // X.520 attribute types
    public static final ASN1ObjectID id_at_commonName =
        new ASN1ObjectID(ASN1Utils.attrTypeID, 3);
    public static final ASN1ObjectID id_at_countryName =
        new ASN1ObjectID(ASN1Utils.attrTypeID, 6);
    public static final ASN1ObjectID id_at_localityName =
        new ASN1ObjectID(ASN1Utils.attrTypeID, 7);
    public static final ASN1ObjectID id_at_stateOrProvinceName =
        new ASN1ObjectID(ASN1Utils.attrTypeID, 8);
    public static final ASN1ObjectID id_at_organizationName =
        new ASN1ObjectID(ASN1Utils.attrTypeID, 10);
    public static final ASN1ObjectID id_at_organizationalUnitName =
        new ASN1ObjectID(ASN1Utils.attrTypeID, 11);

    // PKCS #9 and RFC 4519
    public static final ASN1ObjectID emailAddress = new ASN1ObjectID(pkcs_9, 1);
    /**
     * extensionRequest shares the pkcs_9 prefix with emailAddress and differs only in its last
     * arc, 14 rather than 1.
     */
    public static final ASN1ObjectID extensionRequest = new ASN1ObjectID(pkcs_9, 14);
    /**
     * It shares no prefix used in this class, so it is written out whole as a dotted string.
     */
    public static final ASN1ObjectID id_domainComponent =
        new ASN1ObjectID("0.9.2342.19200300.100.1.25");

    // certificate and CRL extensions
    public static final ASN1ObjectID id_ce_subjectKeyIdentifier = new ASN1ObjectID(id_ce, 14);
    public static final ASN1ObjectID id_ce_keyUsage = new ASN1ObjectID(id_ce, 15);
    public static final ASN1ObjectID id_ce_subjectAltName = new ASN1ObjectID(id_ce, 17);
    public static final ASN1ObjectID id_ce_issuerAltName = new ASN1ObjectID(id_ce, 18);
    public static final ASN1ObjectID id_ce_basicConstraints = new ASN1ObjectID(id_ce, 19);
    public static final ASN1ObjectID id_ce_cRLNumber = new ASN1ObjectID(id_ce, 20);
    public static final ASN1ObjectID id_ce_cRLReason = new ASN1ObjectID(id_ce, 21);
    public static final ASN1ObjectID id_ce_holdInstructionCode = new ASN1ObjectID(id_ce, 23);
    public static final ASN1ObjectID id_ce_invalidityDate = new ASN1ObjectID(id_ce, 24);
    public static final ASN1ObjectID id_ce_deltaCRLIndicator = new ASN1ObjectID(id_ce, 27);
    public static final ASN1ObjectID id_ce_issuingDistributionPoint =
        new ASN1ObjectID(id_ce, 28);
    public static final ASN1ObjectID id_ce_certificateIssuer = new ASN1ObjectID(id_ce, 29);
    public static final ASN1ObjectID id_ce_nameConstraints = new ASN1ObjectID(id_ce, 30);
    public static final ASN1ObjectID id_ce_cRLDistributionPoints = new ASN1ObjectID(id_ce, 31);
    public static final ASN1ObjectID id_ce_certificatePolicies = new ASN1ObjectID(id_ce, 32);
    /**
     * anyPolicy sits one level below certificatePolicies, so it takes two trailing arcs, 32 and
     * then 0.
     */
    public static final ASN1ObjectID anyPolicy = new ASN1ObjectID(id_ce, 32, 0);
    public static final ASN1ObjectID id_ce_authorityKeyIdentifier =
        new ASN1ObjectID(id_ce, 35);
    public static final ASN1ObjectID id_ce_policyConstraints = new ASN1ObjectID(id_ce, 36);
    public static final ASN1ObjectID id_ce_extKeyUsage = new ASN1ObjectID(id_ce, 37);

    // PKIX private extensions and policy qualifiers
    public static final ASN1ObjectID id_pe_authorityInfoAccess = new ASN1ObjectID(id_pkix, 1, 1);
    /**
     * The two policy qualifiers sit under branch 2 of id_pkix, while authorityInfoAccess above
     * sits under branch 1.
     */
    public static final ASN1ObjectID id_qt_cps = new ASN1ObjectID(id_pkix, 2, 1);
    public static final ASN1ObjectID id_qt_unotice = new ASN1ObjectID(id_pkix, 2, 2);

    // Netscape and SET certificate extensions
    public static final ASN1ObjectID id_netscape_ce = new ASN1ObjectID(ASN1Utils.netscapeID, 1);
    /**
     * The Netscape type identifier takes two arcs under netscapeID, one level below
     * id_netscape_ce, which takes only the first.
     */
    public static final ASN1ObjectID id_netscape_ce_type =
        new ASN1ObjectID(ASN1Utils.netscapeID, 1, 1);
    /**
     * id_set_ce is the whole SET extension arc given as an array, and id_set_ce_type repeats that
     * array with one more trailing arc, 1.
     */
    public static final ASN1ObjectID id_set_ce = new ASN1ObjectID(new int[] {2, 23, 42, 7});
    public static final ASN1ObjectID id_set_ce_type = new ASN1ObjectID(new int[] {2, 23, 42, 7}, 1);
}
