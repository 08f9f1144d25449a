/*
 * Holds the library's fixed algorithm identifiers as shared static constants, each an
 * AlgorithmIdentifier built from an OID under one of the ASN1Utils arc prefixes.
 * Cipher.getInstance picks an engine by the OID of such an identifier, and Blowfish hands its two
 * entries to its superclass. Since callers share these objects, one changed in place changes for
 * every user.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;

/**
 * The algorithm identifiers known to the library, with their standard OIDs.
 * <p>
 * The constants are shared: clone one before changing it. Digest and RSA
 * identifiers carry ASN.1 NULL parameters; cipher, DSA, DH and MAC identifiers
 * carry none (the CBC ones have no IV, so a cipher given one makes a random IV).
 */
public final class AlgID {

    /**
     * The private constructor leaves the class a holder of constants only.
     */
    private AlgID() {}

    // PKCS #1
    public static final AlgorithmIdentifier rsaEncryption =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 1));
    public static final AlgorithmIdentifier md2WithRSAEncryption =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 2));
    public static final AlgorithmIdentifier md5WithRSAEncryption =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 4));
    public static final AlgorithmIdentifier sha_1WithRSAEncryption =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 5));
    /**
     * Unlike the other PKCS #1 entries, OAEP is built with the false argument, as the DSA, DH,
     * cipher and MAC entries are.
     */
    public static final AlgorithmIdentifier rsaWithOAEPEncoding =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 7), false);

    // digests
    public static final AlgorithmIdentifier md2 =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 2, 2));
    public static final AlgorithmIdentifier md5 =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 2, 5));
    /** OIW "sha" (the first FIPS 180); treated as SHA-1. */
    public static final AlgorithmIdentifier sha =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 18));
    /**
     * sha_1 is also published as sha1 just below; both names refer to one object, so a change made
     * through either shows through the other.
     */
    public static final AlgorithmIdentifier sha_1 =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 26));
    /** The same identifier as sha_1. */
    public static final AlgorithmIdentifier sha1 = sha_1;
    /**
     * The SHA-2 digests share the nistAlgorithms prefix with the AES entries: digests take branch
     * 2 and ciphers branch 1, each with one item arc.
     */
    public static final AlgorithmIdentifier sha_256 =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 2, 1));
    public static final AlgorithmIdentifier sha_384 =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 2, 2));
    public static final AlgorithmIdentifier sha_512 =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 2, 3));

    /** id-mgf1 with SHA-1, the OAEP default mask generator. */
    public static final AlgorithmIdentifier mgf1WithSHA1 =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 8), sha_1);

    // DSA (X9.57 and OIW)
    public static final AlgorithmIdentifier dsa =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.xcmID, 1), false);
    /**
     * dsa and dsaWithSHA1 use the xcmID prefix, while the three entries below use OIW arcs 12, 13
     * and 27.
     */
    public static final AlgorithmIdentifier dsaWithSHA1 =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.xcmID, 3), false);
    public static final AlgorithmIdentifier dsaOld =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 12), false);
    public static final AlgorithmIdentifier dsaWithSHA =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 13), false);
    public static final AlgorithmIdentifier dsaWithSHA1Old =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 27), false);

    // Diffie-Hellman: X9.42 dhpublicnumber and PKCS #3
    public static final AlgorithmIdentifier dh =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.xkaID, 2, 1), false);
    /**
     * dh and dhKeyAgreement are separate identifiers under different prefixes, the first under
     * xkaID and the second under PKCS arc 3.
     */
    public static final AlgorithmIdentifier dhKeyAgreement =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 3, 1), false);

    // ciphers
    public static final AlgorithmIdentifier desECB =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 6), false);
    public static final AlgorithmIdentifier desCBC =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 7), false);
    /**
     * DES_EDE3_CBC takes an rsaID arc while its ECB counterpart below takes an OIW arc, so the two
     * triple DES entries share no prefix.
     */
    public static final AlgorithmIdentifier DES_EDE3_CBC =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 3, 7), false);
    /** OIW desEDE; no PKCS OID names triple DES in ECB mode. */
    public static final AlgorithmIdentifier DES_EDE3_ECB =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 17), false);
    public static final AlgorithmIdentifier RC2_CBC =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 3, 2), false);
    public static final AlgorithmIdentifier RC4 =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 3, 4));
    public static final AlgorithmIdentifier aes128_ECB =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 1), false);
    /**
     * To send an IV with AES-128 in CBC mode, wrap this entry as new
     * CBCAlgorithmIdentifier(AlgID.aes128_CBC, iv), which keeps the OID and adds the IV as an
     * OCTET STRING parameter.
     */
    public static final AlgorithmIdentifier aes128_CBC =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 2), false);
    /**
     * For each AES key size the ECB arc ends in 1 and the CBC arc in 2, after 0, 20 or 40 for 128,
     * 192 and 256 bits: 192-bit CBC is 20 + 2 = 22.
     */
    public static final AlgorithmIdentifier aes192_ECB =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 21), false);
    public static final AlgorithmIdentifier aes192_CBC =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 22), false);
    public static final AlgorithmIdentifier aes256_ECB =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 41), false);
    public static final AlgorithmIdentifier aes256_CBC =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 42), false);
    /**
     * The Blowfish cipher class passes these two, ECB first and then CBC, to its superclass; their
     * arcs differ only in the last number.
     */
    public static final AlgorithmIdentifier blowfishECB =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.dds, 1, 1, 1), false);
    public static final AlgorithmIdentifier blowfishCBC =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.dds, 1, 1, 2), false);

    // MACs
    public static final AlgorithmIdentifier hmacMD5 =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.iana, 1, 1), false);
    /**
     * Both HMAC entries share the iana prefix and arc 1, differing only in the last arc.
     */
    public static final AlgorithmIdentifier hmacSHA =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.iana, 1, 2), false);
    /** RFC 4211 id-PasswordBasedMac; it must carry no parameters. */
    public static final AlgorithmIdentifier PasswordBasedMac =
        new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.entrustID, 66, 13), false);
}
