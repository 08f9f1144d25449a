/*
 * Maps ASN.1 object identifiers to Java classes, filed under role keys such as "cipher",
 * "privateKey", "messageDigest" or "extension", and maps short attribute names such as "CN" to
 * their OIDs. A process-wide default manager is created lazily under a lock. Managers can also be
 * chained, so a child consults its parent whenever a lookup finds nothing locally. A root manager
 * fills each OID's table on first lookup through populateMappings, which dispatches to one
 * register method that adds default classes only for keys still absent and caches each loaded
 * class in static fields shared by all managers. Tables can also be overridden in code or read
 * from a text stream by load, which splits its input into per-OID properties sections.
 */
package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.PKIX;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/*
    Manages mappings from object identifiers to suitable Java classes.
 */

public class OIDManager
{
	// static class instances, used to speed repeated operations
    static Class crlHoldInstructionExtensionClass;
    static Class symmetricKeyGeneratorClass;
    static Class policyConstraintsExtensionClass;
    static Class dhKeyAgreementClass;
    static Class passwordBasedMacClass;
    static Class shaClass;
    static Class authorityInfoAccessExtensionClass;
    static Class ckiPublicKeyClass;
    static Class crlDistPointExtensionClass;
    static Class dsaClass;
    static Class ckiPrivateKeyClass;
    static Class diffieHellmanClass;
    static Class rsaPrivateKeyClass;
    static Class ckiRsaPkcs1Class;
    static Class dhPrivateKeyClass;
    static Class crlReasonExtensionClass;
    static Class certificatePoliciesExtensionClass;
    static Class crlInvalidityDateExtensionClass;
    static Class ckiSignatureClass;
    static Class authorityKeyIdExtensionClass;
    static Class aesClass;
    static Class basicConstraintsExtensionClass;
    static Class rsaPublicKeyClass;
    static Class dsaPrivateKeyClass;
    static Class crlCertificateIssuerExtensionClass;
    static Class desEdeClass;
    static Class crlNumberExtensionClass;
    static Class rc2Class;
    static Class rsaMdSignatureClass;
    static Class rsaPkcs1Class;
    static Class issuingDistPointExtensionClass;
    static Class dsaKeyPairGeneratorClass;
    static Class dhKeyPairGeneratorClass;
    static Class subjectAltNameExtensionClass;
    static Class extKeyUsageExtensionClass;
    static Class dhPublicKeyClass;
    static Class rsaKeyPairGeneratorClass;
    static Class md2Class;
    static Class hmacClass;
    static Class arcfourClass;
    static Class deltaCrlIndicatorExtensionClass;
    static Class blowfishClass;
    static Class dsaPublicKeyClass;
    static Class keyUsageExtensionClass;
    static Class netscapeCertTypeExtensionClass;
    static Class subjectKeyIdExtensionClass;
    static Class md5Class;
    static Class nameConstraintsExtensionClass;
    static Class issuerAltNameExtensionClass;
    static Class desClass;

    /**
     * The shared manager handed out by getOIDManager; it is assigned only while holding lock.
     */
    private static OIDManager instance = null;
    public final static AlgorithmIdentifier cryptokiPrivateKey;
    public final static AlgorithmIdentifier cryptokiPublicKey;
    /**
     * Private monitor for instance, so no outside code can synchronize on the same object.
     */
    private final static Object lock = new Object();

    /**
     * Two OIDs under the ASN1Utils.ixvetroID arc, ending in 2.1 and 2.2. populateMappings maps both
     * to the Cki key classes.
     */
    static
    {
        cryptokiPrivateKey = new AlgorithmIdentifier(new ASN1ObjectID(
                ASN1Utils.ixvetroID, 2, 1));
        cryptokiPublicKey = new AlgorithmIdentifier(new ASN1ObjectID(
                ASN1Utils.ixvetroID, 2, 2));
    }

    /**
     * Creates a root manager with empty tables. Unlike the default built by getOIDManager, it
     * registers no attribute type names. Class mappings are still filled in lazily, because parent
     * stays null.
     */
    public OIDManager()
    {
    }

    /**
     * Creates a child whose lookups for unknown OIDs, role keys and attribute names fall back to
     * parentManager. Passing null yields a root manager that populates defaults itself.
     */
    public OIDManager(OIDManager parentManager)
    {
        parent = null;
        parent = parentManager;
    }

    /**
     * Builds the process default. The eight attribute type names are registered eagerly here,
     * while class mappings are filled per OID only when that OID is first looked up.
     */
    private static OIDManager newDefaultManager()
    {
        OIDManager manager = new OIDManager();
        manager.registerDefaultAttributeTypes();
        return manager;
    }

    private void registerPasswordBasedMac(Hashtable mappings)
    {
        // A missing class raises an Error from loadClass, which is caught below, so the key just
        // stays unset. A key already present, whether set explicitly or by an earlier default, is
        // never overwritten.
        try
        {
            // PasswordBasedMAC is filed under messageDigest, the same key the digest and HMAC
            // registrations use, so callers look for it there.
            if (!mappings.containsKey("messageDigest"))
            {
                Class mappedClass;
                if (passwordBasedMacClass == null)
                    mappedClass = (passwordBasedMacClass = loadClass(
                "com.ixvetro.crypto.PasswordBasedMAC"));
                else
                    mappedClass = passwordBasedMacClass;
                mappings.put("messageDigest", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Registers DES under "cipher" and then offers the shared symmetric key generator.
     */
    private void registerDesCipher(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("cipher"))
            {
                Class mappedClass;
                if (desClass == null)
                    mappedClass = (desClass = loadClass("com.ixvetro.crypto.DES"));
                else
                    mappedClass = desClass;
                mappings.put("cipher", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        // This call sits outside the try, so a DES class that fails to load, or a cipher key
        // already present, still leaves the key generator entry added.
        registerSymmetricKeyGenerator(mappings);
    }

    /**
     * Binds the issuing distribution point OID's "extension" role to its extension class, once per
     * table.
     */
    private void registerIssuingDistPointExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (issuingDistPointExtensionClass == null)
                    mappedClass = (issuingDistPointExtensionClass = loadClass(
                "com.ixvetro.cert.extension.IssuingDistPointExtension"));
                else
                    mappedClass = issuingDistPointExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Serves both triple-DES OIDs (CBC and ECB) with one class; the mode is not reflected in the
     * class chosen here.
     */
    private void registerDesEdeCipher(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("cipher"))
            {
                Class mappedClass;
                if (desEdeClass == null)
                    mappedClass = (desEdeClass = loadClass(
                "com.ixvetro.crypto.DES_EDE"));
                else
                    mappedClass = desEdeClass;
                mappings.put("cipher", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        // As with the other ciphers, the key generator is added regardless of whether the cipher
        // step succeeded.
        registerSymmetricKeyGenerator(mappings);
    }

    /**
     * Each call stores the name in both directions. getAttributeType matches names
     * case-insensitively, so "cn" finds PKIX.id_at_commonName, while getAttributeName returns "CN"
     * exactly as written here.
     */
    private void registerDefaultAttributeTypes()
    {
        setAttributeTypeName("CN", PKIX.id_at_commonName);
        setAttributeTypeName("L", PKIX.id_at_localityName);
        setAttributeTypeName("ST", PKIX.id_at_stateOrProvinceName);
        setAttributeTypeName("O", PKIX.id_at_organizationName);
        setAttributeTypeName("OU", PKIX.id_at_organizationalUnitName);
        setAttributeTypeName("C", PKIX.id_at_countryName);
        setAttributeTypeName("Email", PKIX.emailAddress);
        setAttributeTypeName("DC", PKIX.id_domainComponent);
    }

    /**
     * Binds the CRL distribution points OID's "extension" role.
     */
    private void registerCrlDistPointExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (crlDistPointExtensionClass == null)
                    mappedClass = (crlDistPointExtensionClass = loadClass(
                "com.ixvetro.cert.extension.CRLDistPointExtension"));
                else
                    mappedClass = crlDistPointExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Binds the CRL invalidity date OID's "extension" role; as with every extension, one class per
     * OID and one key per table.
     */
    private void registerCrlInvalidityDateExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (crlInvalidityDateExtensionClass == null)
                    mappedClass = (crlInvalidityDateExtensionClass = loadClass(
                "com.ixvetro.cert.extension.CRLInvalidityDateExtension"));
                else
                    mappedClass = crlInvalidityDateExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Binds the certificate policies OID's "extension" role.
     */
    private void registerCertificatePoliciesExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (certificatePoliciesExtensionClass == null)
                    mappedClass = (certificatePoliciesExtensionClass = loadClass(
                "com.ixvetro.cert.extension.CertificatePoliciesExtension"));
                else
                    mappedClass = certificatePoliciesExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Skips characters for which Character.isWhitespace holds. For example, "  1.2.3 " becomes
     * "1.2.3 ", and an empty or all-whitespace string becomes "".
     */
    private static String trimLeading(String s)
    {
        int i;
        for (i = 0; i < s.length() && Character.isWhitespace(s.charAt(i)); i++) { }
        return i < s.length() ? s.substring(i) : "";
    }

    /**
     * Fills five roles for the DH key OID. Each role has its own try, so one missing class leaves
     * the others intact. useKeyAgreement and keyAgreement both map to DHKeyAgreement through the
     * single cached dhKeyAgreementClass.
     */
    private void registerDhKeys(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("privateKey"))
            {
                Class mappedClass;
                if (dhPrivateKeyClass == null)
                    mappedClass = (dhPrivateKeyClass = loadClass(
                "com.ixvetro.crypto.DHPrivateKey"));
                else
                    mappedClass = dhPrivateKeyClass;
                mappings.put("privateKey", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        try
        {
            if (!mappings.containsKey("publicKey"))
            {
                Class mappedClass;
                if (dhPublicKeyClass == null)
                    mappedClass = (dhPublicKeyClass = loadClass(
                "com.ixvetro.crypto.DHPublicKey"));
                else
                    mappedClass = dhPublicKeyClass;
                mappings.put("publicKey", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        try
        {
            if (!mappings.containsKey("useKeyAgreement"))
            {
                Class mappedClass;
                if (dhKeyAgreementClass == null)
                    mappedClass = (dhKeyAgreementClass = loadClass(
                "com.ixvetro.crypto.DHKeyAgreement"));
                else
                    mappedClass = dhKeyAgreementClass;
                mappings.put("useKeyAgreement", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        try
        {
            if (!mappings.containsKey("keyPairGenerator"))
            {
                Class mappedClass;
                if (dhKeyPairGeneratorClass == null)
                    mappedClass = (dhKeyPairGeneratorClass = loadClass(
                "com.ixvetro.crypto.DHKeyPairGenerator"));
                else
                    mappedClass = dhKeyPairGeneratorClass;
                mappings.put("keyPairGenerator", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        // This is the second role for the same class. The cache is normally already set by the
        // useKeyAgreement step; if that step skipped the key or failed, loading is attempted again
        // here.
        try
        {
            if (!mappings.containsKey("keyAgreement"))
            {
                Class mappedClass;
                if (dhKeyAgreementClass == null)
                    mappedClass = (dhKeyAgreementClass = loadClass(
                "com.ixvetro.crypto.DHKeyAgreement"));
                else
                    mappedClass = dhKeyAgreementClass;
                mappings.put("keyAgreement", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * One SHA class serves all six SHA OIDs matched in populateMappings, including SHA-256,
     * SHA-384 and SHA-512; the OID does not select a different class.
     */
    private void registerSha(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("messageDigest"))
            {
                Class mappedClass;
                if (shaClass == null)
                    mappedClass = (shaClass = loadClass("com.ixvetro.crypto.SHA"));
                else
                    mappedClass = shaClass;
                mappings.put("messageDigest", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * All six AES OIDs (three key sizes, ECB and CBC) share this class, and like the other
     * symmetric ciphers the OID also gets the key generator.
     */
    private void registerAesCipher(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("cipher"))
            {
                Class mappedClass;
                if (aesClass == null)
                    mappedClass = (aesClass = loadClass("com.ixvetro.crypto.AES"));
                else
                    mappedClass = aesClass;
                mappings.put("cipher", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        // Runs after the try, so the key generator is registered even if the AES class could not
        // be loaded.
        registerSymmetricKeyGenerator(mappings);
    }

    /**
     * Serves the RC4 OID with the Arcfour class and adds the symmetric key generator.
     */
    private void registerArcfourCipher(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("cipher"))
            {
                Class mappedClass;
                if (arcfourClass == null)
                    mappedClass = (arcfourClass = loadClass(
                "com.ixvetro.crypto.Arcfour"));
                else
                    mappedClass = arcfourClass;
                mappings.put("cipher", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        registerSymmetricKeyGenerator(mappings);
    }

    /**
     * Binds the CRL number OID's "extension" role.
     */
    private void registerCrlNumberExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (crlNumberExtensionClass == null)
                    mappedClass = (crlNumberExtensionClass = loadClass(
                "com.ixvetro.cert.extension.CRLNumberExtension"));
                else
                    mappedClass = crlNumberExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Serves both Blowfish OIDs (ECB and CBC) with one class, followed by the symmetric key
     * generator.
     */
    private void registerBlowfishCipher(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("cipher"))
            {
                Class mappedClass;
                if (blowfishClass == null)
                    mappedClass = (blowfishClass = loadClass(
                "com.ixvetro.crypto.Blowfish"));
                else
                    mappedClass = blowfishClass;
                mappings.put("cipher", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        registerSymmetricKeyGenerator(mappings);
    }

    /**
     * Binds the key usage OID's "extension" role.
     */
    private void registerKeyUsageExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (keyUsageExtensionClass == null)
                    mappedClass = (keyUsageExtensionClass = loadClass(
                "com.ixvetro.cert.extension.KeyUsageExtension"));
                else
                    mappedClass = keyUsageExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Binds the authority information access OID, which lives under the PKIX id_pe arc, to its
     * "extension" class.
     */
    private void registerAuthorityInfoAccessExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (authorityInfoAccessExtensionClass == null)
                    mappedClass = (authorityInfoAccessExtensionClass = loadClass(
                "com.ixvetro.cert.extension.AuthorityInfoAccessExtension"));
                else
                    mappedClass = authorityInfoAccessExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Binds the hold instruction code OID's "extension" role.
     */
    private void registerCrlHoldInstructionExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (crlHoldInstructionExtensionClass == null)
                    mappedClass = (crlHoldInstructionExtensionClass = loadClass(
                "com.ixvetro.cert.extension.CRLHoldInstructionExtension"));
                else
                    mappedClass = crlHoldInstructionExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Fills four roles for both DSA key OIDs. The useSignature class is the same cached dsaClass
     * that registerDsaSignature files under "signature", so whichever runs first loads it for
     * both.
     */
    private void registerDsaKeys(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("privateKey"))
            {
                Class mappedClass;
                if (dsaPrivateKeyClass == null)
                    mappedClass = (dsaPrivateKeyClass = loadClass(
                "com.ixvetro.crypto.DSAPrivateKey"));
                else
                    mappedClass = dsaPrivateKeyClass;
                mappings.put("privateKey", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        try
        {
            if (!mappings.containsKey("publicKey"))
            {
                Class mappedClass;
                if (dsaPublicKeyClass == null)
                    mappedClass = (dsaPublicKeyClass = loadClass(
                "com.ixvetro.crypto.DSAPublicKey"));
                else
                    mappedClass = dsaPublicKeyClass;
                mappings.put("publicKey", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        try
        {
            if (!mappings.containsKey("useSignature"))
            {
                Class mappedClass;
                if (dsaClass == null)
                    mappedClass = (dsaClass = loadClass("com.ixvetro.crypto.DSA"));
                else
                    mappedClass = dsaClass;
                mappings.put("useSignature", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        try
        {
            if (!mappings.containsKey("keyPairGenerator"))
            {
                Class mappedClass;
                if (dsaKeyPairGeneratorClass == null)
                    mappedClass = (dsaKeyPairGeneratorClass = loadClass(
                "com.ixvetro.crypto.DSAKeyPairGenerator"));
                else
                    mappedClass = dsaKeyPairGeneratorClass;
                mappings.put("keyPairGenerator", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Binds the name constraints OID's "extension" role.
     */
    private void registerNameConstraintsExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (nameConstraintsExtensionClass == null)
                    mappedClass = (nameConstraintsExtensionClass = loadClass(
                "com.ixvetro.cert.extension.NameConstraintsExtension"));
                else
                    mappedClass = nameConstraintsExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    // Loads a class by name; a missing class is reported as NoClassDefFoundError
    static Class loadClass(String className)
    {
        try
        {
            // Class.forName with one argument uses this class's defining loader, so every named
            // class must be visible from it.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // Rethrowing as an Error keeps loadClass free of a checked exception and lets the
            // register methods treat a missing class like any other failure through their catch of
            // Throwable.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Used for both cryptoki OIDs, so the private-key and public-key OIDs get separate tables with
     * the same five roles. cipher and useCipher are bound to one class, CkiRSApkcs1, through a
     * single cache field.
     */
    private void registerCkiKeys(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("privateKey"))
            {
                Class mappedClass;
                if (ckiPrivateKeyClass == null)
                    mappedClass = (ckiPrivateKeyClass = loadClass(
                "com.ixvetro.crypto.cryptoki.CkiPrivateKey"));
                else
                    mappedClass = ckiPrivateKeyClass;
                mappings.put("privateKey", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        try
        {
            if (!mappings.containsKey("publicKey"))
            {
                Class mappedClass;
                if (ckiPublicKeyClass == null)
                    mappedClass = (ckiPublicKeyClass = loadClass(
                "com.ixvetro.crypto.cryptoki.CkiPublicKey"));
                else
                    mappedClass = ckiPublicKeyClass;
                mappings.put("publicKey", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        try
        {
            if (!mappings.containsKey("useSignature"))
            {
                Class mappedClass;
                if (ckiSignatureClass == null)
                    mappedClass = (ckiSignatureClass = loadClass(
                "com.ixvetro.crypto.cryptoki.CkiSignature"));
                else
                    mappedClass = ckiSignatureClass;
                mappings.put("useSignature", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        try
        {
            if (!mappings.containsKey("useCipher"))
            {
                Class mappedClass;
                if (ckiRsaPkcs1Class == null)
                    mappedClass = (ckiRsaPkcs1Class = loadClass(
                "com.ixvetro.crypto.cryptoki.CkiRSApkcs1"));
                else
                    mappedClass = ckiRsaPkcs1Class;
                mappings.put("useCipher", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        try
        {
            if (!mappings.containsKey("cipher"))
            {
                Class mappedClass;
                if (ckiRsaPkcs1Class == null)
                    mappedClass = (ckiRsaPkcs1Class = loadClass(
                "com.ixvetro.crypto.cryptoki.CkiRSApkcs1"));
                else
                    mappedClass = ckiRsaPkcs1Class;
                mappings.put("cipher", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Binds the subject alternative name OID's "extension" role.
     */
    private void registerSubjectAltNameExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (subjectAltNameExtensionClass == null)
                    mappedClass = (subjectAltNameExtensionClass = loadClass(
                "com.ixvetro.cert.extension.SubjectAltNameExtension"));
                else
                    mappedClass = subjectAltNameExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Binds the delta CRL indicator OID's "extension" role.
     */
    private void registerDeltaCrlIndicatorExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (deltaCrlIndicatorExtensionClass == null)
                    mappedClass = (deltaCrlIndicatorExtensionClass = loadClass(
                "com.ixvetro.cert.extension.DeltaCRLIndicatorExtension"));
                else
                    mappedClass = deltaCrlIndicatorExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Binds the Netscape certificate type OID's "extension" role.
     */
    private void registerNetscapeCertTypeExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (netscapeCertTypeExtensionClass == null)
                    mappedClass = (netscapeCertTypeExtensionClass = loadClass(
                "com.ixvetro.cert.extension.NetscapeCertTypeExtension"));
                else
                    mappedClass = netscapeCertTypeExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Creates the default manager on the first call, under lock. Later calls return the same
     * object until setOIDManager replaces it. If null was passed there, the next call builds a
     * fresh default.
     */
    public static OIDManager getOIDManager()
    {
        synchronized (lock)
        {
            if (instance == null)
                instance = newDefaultManager();
        }
        return instance;
    }

    /**
     * Binds the issuer alternative name OID's "extension" role.
     */
    private void registerIssuerAltNameExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (issuerAltNameExtensionClass == null)
                    mappedClass = (issuerAltNameExtensionClass = loadClass(
                "com.ixvetro.cert.extension.IssuerAltNameExtension"));
                else
                    mappedClass = issuerAltNameExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Binds the basic constraints OID's "extension" role.
     */
    private void registerBasicConstraintsExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (basicConstraintsExtensionClass == null)
                    mappedClass = (basicConstraintsExtensionClass = loadClass(
                "com.ixvetro.cert.extension.BasicConstraintsExtension"));
                else
                    mappedClass = basicConstraintsExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Registers the MD2 digest class under messageDigest.
     */
    private void registerMd2(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("messageDigest"))
            {
                Class mappedClass;
                if (md2Class == null)
                    mappedClass = (md2Class = loadClass("com.ixvetro.crypto.MD2"));
                else
                    mappedClass = md2Class;
                mappings.put("messageDigest", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Walks back from the end while the preceding character is whitespace. For example, "1.2.3\t"
     * gives "1.2.3", and "" or "   " give "".
     */
    private static String trimTrailing(String s)
    {
        int i;
        for (i = s.length(); i > 0 && Character.isWhitespace(s.charAt(i - 1)); i--) { }
        return i > 0 ? s.substring(0, i) : "";
    }

    /**
     * All three DSA-with-SHA OIDs get the DSA class under "signature", sharing the cache that
     * registerDsaKeys uses for useSignature.
     */
    private void registerDsaSignature(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("signature"))
            {
                Class mappedClass;
                if (dsaClass == null)
                    mappedClass = (dsaClass = loadClass("com.ixvetro.crypto.DSA"));
                else
                    mappedClass = dsaClass;
                mappings.put("signature", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Binds the extended key usage OID's "extension" role.
     */
    private void registerExtKeyUsageExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (extKeyUsageExtensionClass == null)
                    mappedClass = (extKeyUsageExtensionClass = loadClass(
                "com.ixvetro.cert.extension.ExtKeyUsageExtension"));
                else
                    mappedClass = extKeyUsageExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Registers the MD5 digest class under messageDigest.
     */
    private void registerMd5(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("messageDigest"))
            {
                Class mappedClass;
                if (md5Class == null)
                    mappedClass = (md5Class = loadClass("com.ixvetro.crypto.MD5"));
                else
                    mappedClass = md5Class;
                mappings.put("messageDigest", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Binds the policy constraints OID's "extension" role.
     */
    private void registerPolicyConstraintsExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (policyConstraintsExtensionClass == null)
                    mappedClass = (policyConstraintsExtensionClass = loadClass(
                "com.ixvetro.cert.extension.PolicyConstraintsExtension"));
                else
                    mappedClass = policyConstraintsExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Binds the CRL reason code OID's "extension" role.
     */
    private void registerCrlReasonExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (crlReasonExtensionClass == null)
                    mappedClass = (crlReasonExtensionClass = loadClass(
                "com.ixvetro.cert.extension.CRLReasonExtension"));
                else
                    mappedClass = crlReasonExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    // Fills in the default class mappings known for the given OID
    private void populateMappings(ASN1ObjectID oid, Hashtable mappings)
    {
        // OIDs are compared with equals in a fixed order, and the first match wins. An OID that
        // matches no branch leaves the table unchanged, so its lookups return null unless entries
        // were set explicitly. Because every branch adds only absent keys, getMapping and
        // getProperty can call this again on a table that is already filled without overwriting
        // anything.
        if (oid.equals(AlgID.rsaEncryption.getOID())
                || oid.equals(AlgID.rsaWithOAEPEncoding.getOID()))
            registerRsaKeys(mappings);
        else if (oid.equals(AlgID.md2WithRSAEncryption.getOID())
                || oid.equals(AlgID.md5WithRSAEncryption.getOID())
                || oid.equals(AlgID.sha_1WithRSAEncryption.getOID()))
            registerRsaMdSignature(mappings);
        else if (oid.equals(AlgID.dsa.getOID())
                || oid.equals(AlgID.dsaOld.getOID()))
            registerDsaKeys(mappings);
        else if (oid.equals(AlgID.dsaWithSHA1.getOID())
                || oid.equals(AlgID.dsaWithSHA.getOID())
                || oid.equals(AlgID.dsaWithSHA1Old.getOID()))
            registerDsaSignature(mappings);
        else if (oid.equals(AlgID.dh.getOID()))
            registerDhKeys(mappings);
        else if (oid.equals(AlgID.dhKeyAgreement.getOID()))
            registerDiffieHellman(mappings);
        else if (oid.equals(AlgID.blowfishECB.getOID())
                || oid.equals(AlgID.blowfishCBC.getOID()))
            registerBlowfishCipher(mappings);
        else if (oid.equals(AlgID.RC2_CBC.getOID()))
            registerRc2Cipher(mappings);
        else if (oid.equals(AlgID.RC4.getOID()))
            registerArcfourCipher(mappings);
        else if (oid.equals(AlgID.DES_EDE3_CBC.getOID())
                || oid.equals(AlgID.DES_EDE3_ECB.getOID()))
            registerDesEdeCipher(mappings);
        else if (oid.equals(AlgID.desCBC.getOID())
                || oid.equals(AlgID.desECB.getOID()))
            registerDesCipher(mappings);
        else if (oid.equals(AlgID.aes128_ECB.getOID())
                || oid.equals(AlgID.aes128_CBC.getOID())
                || oid.equals(AlgID.aes192_ECB.getOID())
                || oid.equals(AlgID.aes192_CBC.getOID())
                || oid.equals(AlgID.aes256_ECB.getOID())
                || oid.equals(AlgID.aes256_CBC.getOID()))
            registerAesCipher(mappings);
        else if (oid.equals(AlgID.md2.getOID()))
            registerMd2(mappings);
        else if (oid.equals(AlgID.md5.getOID()))
            registerMd5(mappings);
        else if (oid.equals(AlgID.sha_1.getOID())
                || oid.equals(AlgID.sha1.getOID())
                || oid.equals(AlgID.sha.getOID())
                || oid.equals(AlgID.sha_256.getOID())
                || oid.equals(AlgID.sha_384.getOID())
                || oid.equals(AlgID.sha_512.getOID()))
            registerSha(mappings);
        else if (oid.equals(AlgID.hmacMD5.getOID())
                || oid.equals(AlgID.hmacSHA.getOID()))
            registerHmac(mappings);
        else if (oid.equals(AlgID.PasswordBasedMac.getOID()))
            registerPasswordBasedMac(mappings);
        else if (oid.equals(cryptokiPrivateKey.getOID())
                || oid.equals(cryptokiPublicKey.getOID()))
            registerCkiKeys(mappings);
        else if (oid.equals(PKIX.id_ce_subjectKeyIdentifier))
            registerSubjectKeyIdExtension(mappings);
        else if (oid.equals(PKIX.id_ce_keyUsage))
            registerKeyUsageExtension(mappings);
        else if (oid.equals(PKIX.id_ce_subjectAltName))
            registerSubjectAltNameExtension(mappings);
        else if (oid.equals(PKIX.id_ce_issuerAltName))
            registerIssuerAltNameExtension(mappings);
        else if (oid.equals(PKIX.id_ce_basicConstraints))
            registerBasicConstraintsExtension(mappings);
        else if (oid.equals(PKIX.id_ce_cRLNumber))
            registerCrlNumberExtension(mappings);
        else if (oid.equals(PKIX.id_ce_cRLReason))
            registerCrlReasonExtension(mappings);
        else if (oid.equals(PKIX.id_ce_holdInstructionCode))
            registerCrlHoldInstructionExtension(mappings);
        else if (oid.equals(PKIX.id_ce_invalidityDate))
            registerCrlInvalidityDateExtension(mappings);
        else if (oid.equals(PKIX.id_ce_deltaCRLIndicator))
            registerDeltaCrlIndicatorExtension(mappings);
        else if (oid.equals(PKIX.id_ce_issuingDistributionPoint))
            registerIssuingDistPointExtension(mappings);
        else if (oid.equals(PKIX.id_ce_certificateIssuer))
            registerCrlCertificateIssuerExtension(mappings);
        else if (oid.equals(PKIX.id_ce_nameConstraints))
            registerNameConstraintsExtension(mappings);
        else if (oid.equals(PKIX.id_ce_certificatePolicies))
            registerCertificatePoliciesExtension(mappings);
        else if (oid.equals(PKIX.id_ce_authorityKeyIdentifier))
            registerAuthorityKeyIdExtension(mappings);
        else if (oid.equals(PKIX.id_ce_policyConstraints))
            registerPolicyConstraintsExtension(mappings);
        else if (oid.equals(PKIX.id_ce_extKeyUsage))
            registerExtKeyUsageExtension(mappings);
        else if (oid.equals(PKIX.id_ce_cRLDistributionPoints))
            registerCrlDistPointExtension(mappings);
        else if (oid.equals(PKIX.id_pe_authorityInfoAccess))
            registerAuthorityInfoAccessExtension(mappings);
        else if (oid.equals(PKIX.id_netscape_ce_type))
            registerNetscapeCertTypeExtension(mappings);
    }

    /**
     * Binds the CRL certificate issuer OID's "extension" role.
     */
    private void registerCrlCertificateIssuerExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (crlCertificateIssuerExtensionClass == null)
                    mappedClass = (crlCertificateIssuerExtensionClass = loadClass(
                "com.ixvetro.cert.extension.CRLCertificateIssuerExtension"));
                else
                    mappedClass = crlCertificateIssuerExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Both HMAC OIDs (MD5 and SHA) share this class, filed under messageDigest like the plain
     * digests.
     */
    private void registerHmac(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("messageDigest"))
            {
                Class mappedClass;
                if (hmacClass == null)
                    mappedClass = (hmacClass = loadClass("com.ixvetro.crypto.HMAC"));
                else
                    mappedClass = hmacClass;
                mappings.put("messageDigest", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Replaces the shared manager under lock. A null here makes the next getOIDManager call build
     * a new default.
     */
    public static void setOIDManager(OIDManager manager)
    {
        synchronized (lock)
        {
            instance = manager;
        }
    }

    /**
     * Called by each symmetric cipher registration. One cached class serves every cipher OID, and
     * it is added only when the table lacks the key.
     */
    private void registerSymmetricKeyGenerator(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("symmetricKeyGenerator"))
            {
                Class mappedClass;
                if (symmetricKeyGeneratorClass == null)
                    mappedClass = (symmetricKeyGeneratorClass = loadClass(
                "com.ixvetro.crypto.SymmetricKeyGenerator"));
                else
                    mappedClass = symmetricKeyGeneratorClass;
                mappings.put("symmetricKeyGenerator", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * The three RSA-with-digest OIDs (MD2, MD5 and SHA-1) share this signature class; which digest
     * to use is not encoded in the class chosen here.
     */
    private void registerRsaMdSignature(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("signature"))
            {
                Class mappedClass;
                if (rsaMdSignatureClass == null)
                    mappedClass = (rsaMdSignatureClass = loadClass(
                "com.ixvetro.crypto.RSAMDSignature"));
                else
                    mappedClass = rsaMdSignatureClass;
                mappings.put("signature", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Fills five roles for the RSA encryption OIDs, OAEP included. The useSignature class is the
     * same RSAMDSignature that registerRsaMdSignature uses, shared through one cache field.
     */
    private void registerRsaKeys(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("privateKey"))
            {
                Class mappedClass;
                if (rsaPrivateKeyClass == null)
                    mappedClass = (rsaPrivateKeyClass = loadClass(
                "com.ixvetro.crypto.RSAPrivateKey"));
                else
                    mappedClass = rsaPrivateKeyClass;
                mappings.put("privateKey", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        try
        {
            if (!mappings.containsKey("publicKey"))
            {
                Class mappedClass;
                if (rsaPublicKeyClass == null)
                    mappedClass = (rsaPublicKeyClass = loadClass(
                "com.ixvetro.crypto.RSAPublicKey"));
                else
                    mappedClass = rsaPublicKeyClass;
                mappings.put("publicKey", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        try
        {
            if (!mappings.containsKey("cipher"))
            {
                Class mappedClass;
                if (rsaPkcs1Class == null)
                    mappedClass = (rsaPkcs1Class = loadClass(
                "com.ixvetro.crypto.RSApkcs1"));
                else
                    mappedClass = rsaPkcs1Class;
                mappings.put("cipher", mappedClass);
            }
            // Checked separately from cipher, so a table that already names its own cipher class
            // still receives the default useCipher. The two keys share one try block, so a failed
            // load leaves both unset.
            if (!mappings.containsKey("useCipher"))
            {
                Class mappedClass;
                if (rsaPkcs1Class == null)
                    mappedClass = (rsaPkcs1Class = loadClass(
                "com.ixvetro.crypto.RSApkcs1"));
                else
                    mappedClass = rsaPkcs1Class;
                mappings.put("useCipher", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        try
        {
            if (!mappings.containsKey("useSignature"))
            {
                Class mappedClass;
                if (rsaMdSignatureClass == null)
                    mappedClass = (rsaMdSignatureClass = loadClass(
                "com.ixvetro.crypto.RSAMDSignature"));
                else
                    mappedClass = rsaMdSignatureClass;
                mappings.put("useSignature", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        try
        {
            if (!mappings.containsKey("keyPairGenerator"))
            {
                Class mappedClass;
                if (rsaKeyPairGeneratorClass == null)
                    mappedClass = (rsaKeyPairGeneratorClass = loadClass(
                "com.ixvetro.crypto.RSAKeyPairGenerator"));
                else
                    mappedClass = rsaKeyPairGeneratorClass;
                mappings.put("keyPairGenerator", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Binds the subject key identifier OID's "extension" role.
     */
    private void registerSubjectKeyIdExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (subjectKeyIdExtensionClass == null)
                    mappedClass = (subjectKeyIdExtensionClass = loadClass(
                "com.ixvetro.cert.extension.SubjectKeyIDExtension"));
                else
                    mappedClass = subjectKeyIdExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * For the DH key agreement OID, the DiffieHellman class is filed under "cipher" rather than a
     * key agreement role, and no key generator is added.
     */
    private void registerDiffieHellman(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("cipher"))
            {
                Class mappedClass;
                if (diffieHellmanClass == null)
                    mappedClass = (diffieHellmanClass = loadClass(
                "com.ixvetro.crypto.DiffieHellman"));
                else
                    mappedClass = diffieHellmanClass;
                mappings.put("cipher", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Serves the RC2 CBC OID and then adds the symmetric key generator, outside the try as for the
     * other ciphers.
     */
    private void registerRc2Cipher(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("cipher"))
            {
                Class mappedClass;
                if (rc2Class == null)
                    mappedClass = (rc2Class = loadClass("com.ixvetro.crypto.RC2"));
                else
                    mappedClass = rc2Class;
                mappings.put("cipher", mappedClass);
            }
        }
        catch (Throwable ignored) { }
        registerSymmetricKeyGenerator(mappings);
    }

    /**
     * Binds the authority key identifier OID's "extension" role.
     */
    private void registerAuthorityKeyIdExtension(Hashtable mappings)
    {
        try
        {
            if (!mappings.containsKey("extension"))
            {
                Class mappedClass;
                if (authorityKeyIdExtensionClass == null)
                    mappedClass = (authorityKeyIdExtensionClass = loadClass(
                "com.ixvetro.cert.extension.AuthorityKeyIDExtension"));
                else
                    mappedClass = authorityKeyIdExtensionClass;
                mappings.put("extension", mappedClass);
            }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Returns the name as it was registered, with its case preserved. On a local miss the parent
     * chain is asked; null means no manager in the chain knows the OID.
     */
    public String getAttributeName(ASN1ObjectID oid)
    {
        String s;
        s = (String) attributeNamesById.get(oid);
        if (s == null && parent != null)
            return parent.getAttributeName(oid);
        else
            return s;
    }

    /**
     * Names are upper-cased before lookup, matching how setAttributeTypeName stores them, so "Cn"
     * and "CN" find the same OID. s must not be null, since toUpperCase is called on it.
     */
    public ASN1ObjectID getAttributeType(String s)
    {
        ASN1ObjectID oid;
        oid = (ASN1ObjectID) attributeTypesByName.get(s.toUpperCase());
        if (oid == null && parent != null)
            return parent.getAttributeType(s.toUpperCase());
        else
            return oid;
    }

    /**
     * Resolves one role for an OID. The table comes from getMappings, which may be the parent's
     * table when this manager has none of its own. A key missing from it is looked up through the
     * parent, and only a root fills in defaults. Values stored by setProperty are class names and
     * are loaded on every call.
     */
    public Class getMapping(ASN1ObjectID oid, String s)
    {
        Hashtable mappings = getMappings(oid);
        Object mapped;
        if (mappings == null)
            return null;
        mapped = mappings.get(s);
        // Delegation happens per key, so a child that overrides one role for an OID still inherits
        // the other roles from its parent.
        if (mapped == null && parent != null)
            return parent.getMapping(oid, s);
        // Repopulating cannot overwrite anything, and it restores defaults that a table installed
        // by setMappings or setProperties lacked. For example, after load gives an RSA OID only
        // privateKey, asking for publicKey adds and returns the default here.
        if (mapped == null && parent == null)
        {
            populateMappings(oid, mappings);
            mapped = mappings.get(s);
        }
        if (mapped == null)
            return null;
        // A missing class becomes an unchecked RuntimeException carrying only the exception's
        // text, so callers see a failure rather than null.
        if (mapped instanceof String)
            try
            {
                return Class.forName((String) mapped);
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException(e.toString());
            }
        else
            return (Class) mapped;
    }

    /**
     * Returns the live table, not a copy, so changes made through it are seen by later lookups. A
     * child without its own table returns its parent's. A root creates, stores and then populates
     * a new table, so it never returns null, and an OID that populateMappings does not know yields
     * an empty table that stays cached.
     */
    public Hashtable getMappings(ASN1ObjectID oid)
    {
        Hashtable mappings = (Hashtable) mappingsById.get(oid);
        if (mappings == null && parent != null)
            return parent.getMappings(oid);
        if (mappings == null && parent == null)
        {
            mappings = new Hashtable();
            mappingsById.put(oid, mappings);
            populateMappings(oid, mappings);
            return (Hashtable) mappingsById.get(oid);
        }
        else
            return mappings;
    }

    /**
     * Snapshots the table as class names, whether its values are Class objects or names stored by
     * setProperty. For a child with no table of its own this is the parent's table, and keys that
     * getMapping would find through the parent are not merged in. Edits to the result do not
     * affect the manager.
     */
    public Properties getProperties(ASN1ObjectID oid)
    {
        Properties properties = null;
        Hashtable mappings = getMappings(oid);
        properties = new Properties();
        for (Enumeration keys = mappings.keys(); keys.hasMoreElements();)
        {
            String s = (String) keys.nextElement();
            properties.put(s, nameOf(mappings.get(s)));
        }
        return properties;
    }

    /**
     * Mirrors getMapping but returns the class name without loading the class, so a name stored by
     * setProperty comes back as given even if no such class exists.
     */
    public String getProperty(ASN1ObjectID oid, String s)
    {
        // attributeTypeName is read only from this manager's own table, with no parent fallback
        // and no default population, because setProperty stores it there directly.
        if (s.equals("attributeTypeName"))
        {
            Hashtable attributeMappings = (Hashtable) mappingsById.get(oid);
            if (attributeMappings == null)
                return null;
            return (String) attributeMappings.get(s);
        }
        Hashtable mappings = getMappings(oid);
        if (mappings == null)
            return null;
        Object mapped = mappings.get(s);
        if (mapped == null && parent != null)
            return parent.getProperty(oid, s);
        if (mapped == null && parent == null)
        {
            populateMappings(oid, mappings);
            mapped = mappings.get(s);
        }
        if (mapped == null)
            return null;
        return nameOf(mapped);
    }

    /**
     * The class name of a mapped value, which setProperty stores as a String and the other
     * setters as a Class.
     */
    private static String nameOf(Object mapped)
    {
        if (mapped instanceof String)
            return (String) mapped;
        return ((Class) mapped).getName();
    }

    /*
        Reads sections of the form "OID" followed by properties lines; a line
        starting with '&' begins the next section, '#' and '!' start comments.
     */
    public void load(InputStream in) throws IOException
    {
        // Each pass handles one header line: it skips leading whitespace, skips a comment line, or
        // parses the line as an OID and then reads that OID's properties until the next '&'. For
        // example, "1.2.3\ncipher=a.B\n&1.2.4\nmessageDigest=a.C" yields two tables. The loop ends
        // only at end of input or on an exception.
        do
        {
            int i = in.read();
            if (i == -1)
                return;
            // Blank lines and indentation before a header are skipped. Once end of input is
            // reached, i is -1, which is not whitespace as a char, so the check below returns.
            for (; Character.isWhitespace((char) i); i = in.read());
            if (i == -1)
                return;
            // Codes 35 and 33 are '#' and '!', the comment markers Properties also uses. The rest
            // of the line, up to CR (13), LF (10) or end of input, is discarded.
            if (i == 35 || i == 33)
            {
                int j;
                do
                    j = in.read();
                while (j != -1 && j != 13 && j != 10);
            }
            else
            {
                // Collects the header up to the end of its line. The CR or LF that ends it is
                // consumed, and for a CRLF pair the LF is left for Properties.load, which sees it
                // as a blank line.
                StringBuffer line = new StringBuffer();
                boolean atLineEnd;
                do
                {
                    line = line.append((char) i);
                    i = in.read();
                    atLineEnd = i == -1 || i == 13 || i == 10;
                }
                while (!atLineEnd);
                String s = line.toString();
                if (s.length() > 0)
                {
                    // A leading '&' is dropped so the first header may also carry the marker.
                    // Later headers arrive without it, because the filtered stream has already
                    // consumed their '&'.
                    if (s.charAt(0) == '&')
                        s = s.substring(1);
                    try
                    {
                        // Whitespace around the OID text is trimmed before parsing, so a header
                        // like "&  1.2.3  " gives the OID 1.2.3. Text the constructor rejects
                        // aborts the whole load as an IOException, and sections applied before it
                        // stay in place.
                        ASN1ObjectID oid = new ASN1ObjectID(
                                trimTrailing(trimLeading(s)));
                        Properties properties = new Properties();
                        // A fresh filter for each section makes Properties.load see end of input
                        // at the next '&', leaving the underlying stream just after it, at the
                        // next header's text.
                        properties.load(new OIDManagerInputStream(
                                in));
                        // Each section replaces the OID's whole table, so a later section for the
                        // same OID discards the earlier entries. Every value must name a loadable
                        // class, or setProperties throws.
                        setProperties(oid, properties);
                    }
                    catch (InvalidFormatException e)
                    {
                        throw new IOException(e.toString());
                    }
                }
            }
        }
        while (true);
    }

    /**
     * Stores the name as given for reverse lookup and under its upper-cased form for
     * getAttributeType, and returns the OID previously bound to that name, or null. Binding a name
     * to a new OID leaves the old OID's reverse entry in place.
     */
    public ASN1ObjectID setAttributeTypeName(String s, ASN1ObjectID oid)
    {
        attributeNamesById.put(oid, s);
        return (ASN1ObjectID) attributeTypesByName.put(s.toUpperCase(), oid);
    }

    /**
     * A child edits only its own table, creating one if needed. A root goes through getMappings,
     * so the new entry joins the default entries for that OID. Returns the displaced value as a
     * Class, loading it if it had been stored as a name.
     */
    public Class setMapping(ASN1ObjectID oid, String s, Class mappedClass)
    {
        Hashtable mappings = parent != null ? (Hashtable) mappingsById.get(oid) : getMappings(oid);
        if (mappings == null)
        {
            mappings = new Hashtable();
            setMappings(oid, mappings);
        }
        Object mapped = mappings.put(s, mappedClass);
        if (mapped == null)
        {
            return null;
        }
        if (mapped instanceof String)
            try
            {
                return Class.forName((String) mapped);
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException(e.toString());
            }
        else
            return (Class) mapped;
    }

    /**
     * Installs the caller's table as is, without copying, and returns the replaced table or null.
     * Later changes to that Hashtable show up in lookups.
     */
    public Hashtable setMappings(ASN1ObjectID oid, Hashtable mappings)
    {
        return (Hashtable) mappingsById.put(oid, mappings);
    }

    /**
     * Converts every value to a Class before touching the manager, so an unloadable name throws
     * RuntimeException and leaves the existing table unchanged. The old table is returned as class
     * names, or null if the OID had none.
     */
    public Properties setProperties(ASN1ObjectID oid, Properties properties)
    {
        Hashtable mappings = new Hashtable();
        try
        {
            Enumeration keys = properties.keys();
            while (keys.hasMoreElements())
            {
                String s = (String) keys.nextElement();
                // Keys and values are cast to String; the Properties that load fills always holds
                // strings.
                mappings.put(s, Class.forName((String) properties.get(s)));
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e.toString());
        }
        Hashtable oldMappings = setMappings(oid, mappings);
        if (oldMappings == null)
            return null;
        Properties oldProperties = new Properties();
        for (Enumeration oldKeys = oldMappings.keys(); oldKeys.hasMoreElements();)
        {
            String key = (String) oldKeys.nextElement();
            oldProperties.put(key, nameOf(oldMappings.get(key)));
        }

        return oldProperties;
    }

    /**
     * Stores the value as a class name without loading it. getMapping loads it later and only then
     * throws if the class cannot be found. Returns the previous value's class name, or null.
     */
    public String setProperty(ASN1ObjectID oid, String s, String value)
    {
        // attributeTypeName also registers value as the OID's attribute name, and the string is
        // kept in the OID's table so getProperty can return it.
        if (s.equals("attributeTypeName"))
        {
            setAttributeTypeName(value, oid);
            Hashtable attributeMappings = (Hashtable) mappingsById.get(oid);
            if (attributeMappings == null)
            {
                attributeMappings = new Hashtable();
                mappingsById.put(oid, attributeMappings);
            }
            return (String) attributeMappings.put(s, value);
        }
        // As in setMapping, a root's table is populated with defaults first, so the new value is
        // added alongside them rather than replacing them.
        Hashtable mappings = parent != null ? (Hashtable) mappingsById.get(oid) : getMappings(oid);
        if (mappings == null)
        {
            mappings = new Hashtable();
            setMappings(oid, mappings);
        }
        Object mapped = mappings.put(s, value);
        if (mapped == null)
            return null;
        return nameOf(mapped);
    }

    /*
        Passes through the bytes of one properties section and reports the end
        of stream at the first '&' that is not inside a comment.
     */
    private class OIDManagerInputStream extends FilterInputStream
    {

        /**
         * Once '&' has been seen, every call returns -1 without reading further, so the '&' itself
         * is consumed and nothing after it is. A '#' or '!' anywhere, including inside a value,
         * starts comment mode until CR or LF, and in that mode '&' passes through as data; for
         * example, "#a&b" does not end the section.
         */
        @Override
        public int read() throws IOException
        {
            if (ampersandSeen)
                return -1;
            int i = in.read();
            if (i == -1)
                return -1;
            if (inComment)
            {
                if (i == 13 || i == 10)
                    inComment = false;
            }
            else if (i == 35 || i == 33)
            {
                inComment = true;
            }
            else if (i == 38)
            {
                ampersandSeen = true;
                return -1;
            }
            return i;
        }

        /**
         * Routes bulk reads, such as those made by Properties.load, through the single-byte read
         * and its '&' check instead of FilterInputStream's direct pass-through. Returns -1
         * whenever no byte was copied.
         */
        @Override
        public int read(byte buffer[], int offset, int length) throws IOException
        {
            int count;
            for (count = 0; count < length; count++)
            {
                int b = read();
                if (b == -1)
                    break;
                buffer[offset + count] = (byte) b;
            }
            if (count == 0)
                return -1;
            else
                return count;
        }

        /**
         * Set by '#' or '!' and cleared by CR or LF; while it is set, '&' does not end the
         * section.
         */
        private boolean inComment;
        /**
         * Set by the first '&' outside a comment and never reset, which is why load creates a new
         * filter for each section.
         */
        private boolean ampersandSeen;

        public OIDManagerInputStream(InputStream in)
        {
            super(in);
            inComment = false;
            ampersandSeen = false;
        }
    }

    /**
     * OID to a Hashtable of role key to value, where each value is a Class or, when set by
     * setProperty, a class name String.
     */
    private Hashtable mappingsById = new Hashtable();
    /**
     * Upper-cased attribute name to OID, so name lookups ignore case.
     */
    private Hashtable attributeTypesByName = new Hashtable();
    /**
     * OID to attribute name, with the case the name was registered with.
     */
    private Hashtable attributeNamesById = new Hashtable();
    /**
     * Fallback for lookups that miss locally; null marks a root, the only kind of manager that
     * fills in default mappings.
     */
    protected OIDManager parent = null;
}
