/*
 * Tests building, encoding, parsing and verifying X509 certificates, and checks several results
 * against the JDK's X509Certificate. An RSA pair, a DSA pair and a self-signed DSA CA with a full
 * set of CA extensions are made once and shared. The static helpers keyPair, issue and jdk are
 * also called from the other test classes in this package. Each verify test isolates one condition
 * (signature, dates, the issuer's right to sign certificates, revocation by CRL, an unknown
 * critical extension) and shows that verify fails when that one condition fails.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.extension.AuthorityInfoAccessExtension;
import com.ixvetro.cert.extension.AuthorityKeyIDExtension;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.CRLDistPointExtension;
import com.ixvetro.cert.extension.CertificatePoliciesExtension;
import com.ixvetro.cert.extension.ExtKeyUsageExtension;
import com.ixvetro.cert.extension.IssuerAltNameExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.cert.extension.NameConstraintsExtension;
import com.ixvetro.cert.extension.NetscapeCertTypeExtension;
import com.ixvetro.cert.extension.PolicyConstraintsExtension;
import com.ixvetro.cert.extension.SubjectAltNameExtension;
import com.ixvetro.cert.extension.SubjectKeyIDExtension;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.KeyPairGenerator;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import javax.security.auth.x500.X500Principal;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class X509Test {

    /**
     * The well-known id-kp-serverAuth key purpose.
     */
    static final ASN1ObjectID SERVER_AUTH = new ASN1ObjectID("1.3.6.1.5.5.7.3.1");

    private static KeyPair rsa;
    private static KeyPair dsa;
    private static X509 dsaCA;

    /**
     * A fresh directory for each test, used for the file round trip.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void keys() throws Exception {
        rsa = keyPair("RSA", 512);
        dsa = keyPair("DSA", 1024);
        // Permits only DNS names under example.org below this CA.
        NameConstraintsExtension nc = new NameConstraintsExtension();
        nc.addPermittedSubtree(new GeneralName(GeneralName.Type.DNS_NAME, "example.org"));
        // The CA is self-signed with serial 1. Its basic constraints, key usage (keyCertSign and
        // cRLSign) and policy constraints extensions are all built with a true flag. The JDK later
        // reads this CA as having no path length limit.
        dsaCA = issue("CN=DSA CA, O=Example", dsa.getPublic(), null, dsa.getPrivate(), 1,
            new BasicConstraintsExtension(true, true),
            new KeyUsageExtension(new int[] {KeyUsageExtension.KEY_CERT_SIGN,
                KeyUsageExtension.CRL_SIGN}, true),
            new SubjectKeyIDExtension(CryptoUtils.generateKeyID(dsa.getPublic())),
            nc, new PolicyConstraintsExtension(BigInteger.ZERO, null, true));
    }

    /**
     * Shared with the other test classes. bits is the key size; no random source is passed.
     */
    static KeyPair keyPair(String alg, int bits) {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
        g.initialize(bits, null);
        return g.generateKeyPair();
    }

    /** Issues a certificate valid from now for 30 days; a null issuer makes it self-signed. */
    static X509 issue(String subject, PublicKey key, X509 issuer, PrivateKey issuerKey,
            long serial, X509Extension... extensions) throws Exception {
        X509 cert = new X509();
        cert.setSubject(new X500Name(subject));
        cert.setPublicKey(key);
        // A null issuer makes the certificate self-signed by name. The signing key is passed
        // separately, and nothing here checks that it belongs to the named issuer.
        cert.setIssuer(issuer == null ? new X500Name(subject) : issuer.getSubject());
        cert.setSerialNo(BigInteger.valueOf(serial));
        // setValidity(30) gives the 30 days stated in the comment above.
        cert.setValidity(30);
        for (X509Extension e : extensions) {
            cert.addExtension(e);
        }
        cert.setIssuerPrivateKey(issuerKey);
        // sign comes after every field and extension is set, so the signature covers all of them.
        cert.sign();
        return cert;
    }

    static X509Certificate jdk(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(der));
    }

    @Test
    public void selfSignedCertificateIsWrittenReadBackAndVerifiedHereAndByTheJdk()
            throws Exception {
        X500Name name = new X500Name("CN=Test CA, O=Example, C=US");
        // Subject, key, issuer name, signing key, serial 1 and validity 365, all in the
        // constructor.
        X509 cert = new X509(name, rsa.getPublic(), name, rsa.getPrivate(), BigInteger.ONE, 365);
        File file = tmp.newFile("ca.der");
        try (OutputStream out = new FileOutputStream(file)) {
            // output writes the DER to the file that both readers use below.
            cert.output(out);
        }

        X509 read = new X509(file);
        // A self-signed certificate is its own issuer, which gives verify the key to check with.
        read.setIssuerCertificate(read);
        assertTrue(read.verify());
        assertEquals(name, read.getSubject());

        X509Certificate jdk = jdk(Files.readAllBytes(file.toPath()));
        jdk.verify(jdk.getPublicKey());
        jdk.checkValidity();
        // The principal is built from this library's DER for the name and compared with the JDK's
        // subject.
        assertEquals(new X500Principal(Utils.toBytes(name)), jdk.getSubjectX500Principal());
        assertEquals(BigInteger.ONE, jdk.getSerialNumber());
        // getSigAlgString gives the same dotted OID the JDK reports.
        assertEquals(cert.getSigAlgString(), jdk.getSigAlgOID());
    }

    @Test
    public void caIssuedCertificateCarriesItsExtensionsToTheJdkAndBack() throws Exception {
        // This URI serves as both the CRL distribution point and the issuer alternative name.
        GeneralName uri = new GeneralName(GeneralName.Type.URI, "http://ca.example.org/ca.crl");
        X509PolicyInformation policy = new X509PolicyInformation(new ASN1ObjectID("1.2.3.4"));
        policy.addCPSPointer("http://ca.example.org/cps");
        AuthorityInfoAccess aia = new AuthorityInfoAccess();
        // 1.3.6.1.5.5.7.48.1 is the well-known OCSP access method.
        aia.addAccessDescription(new ASN1ObjectID("1.3.6.1.5.5.7.48.1"),
            new GeneralName(GeneralName.Type.URI, "http://ocsp.example.org"));
        SubjectAltNameExtension san = new SubjectAltNameExtension(
            new GeneralName(GeneralName.Type.DNS_NAME, "www.example.org"), true);
        san.addSubjectAltName(new GeneralName(GeneralName.Type.RFC822_NAME, "www@example.org"));

        // An RSA leaf signed with the DSA CA's key, with dsaCA's subject as issuer and serial 2.
        // It carries a broad mix of extensions, so both readers must handle each kind.
        X509 leaf = issue("CN=www.example.org, O=Example", rsa.getPublic(), dsaCA,
            dsa.getPrivate(), 2,
            new BasicConstraintsExtension(false),
            new KeyUsageExtension(new int[] {KeyUsageExtension.DIGITAL_SIGNATURE,
                KeyUsageExtension.KEY_ENCIPHERMENT}, true),
            new SubjectKeyIDExtension(CryptoUtils.generateKeyID(rsa.getPublic())),
            new AuthorityKeyIDExtension(CryptoUtils.generateKeyID(dsa.getPublic())),
            san, new ExtKeyUsageExtension(SERVER_AUTH, true),
            new CertificatePoliciesExtension(policy),
            new CRLDistPointExtension(new CRLDistPoint(new CRLDistPointName(uri))),
            new AuthorityInfoAccessExtension(aia),
            new IssuerAltNameExtension(uri),
            new NetscapeCertTypeExtension(new int[] {NetscapeCertTypeExtension.SSL_SERVER}, false));

        X509Certificate jdkCA = jdk(dsaCA.getEncoded());
        X509Certificate jdkLeaf = jdk(leaf.getEncoded());
        jdkCA.verify(jdkCA.getPublicKey());
        jdkLeaf.verify(jdkCA.getPublicKey());
        // Integer.MAX_VALUE is how the JDK reports a CA without a path length limit.
        assertEquals(Integer.MAX_VALUE, jdkCA.getBasicConstraints());
        // Bit 5 of key usage is keyCertSign.
        assertTrue(jdkCA.getKeyUsage()[5]);
        // The JDK prints "Unparseable" for extensions it fails to decode, so the absence of that
        // text means every extension decoded.
        assertFalse(jdkCA.toString(), jdkCA.toString().contains("Unparseable"));
        assertFalse(jdkLeaf.toString(), jdkLeaf.toString().contains("Unparseable"));
        // -1 is the JDK's value for a certificate that is not a CA.
        assertEquals(-1, jdkLeaf.getBasicConstraints());
        assertEquals(Arrays.asList(SERVER_AUTH.toStringCompact()), jdkLeaf.getExtendedKeyUsage());
        // In the JDK's alternative name lists, type 2 is dNSName and type 1 is rfc822Name. They
        // appear in the order they were added.
        assertEquals("[[2, www.example.org], [1, www@example.org]]",
            jdkLeaf.getSubjectAlternativeNames().toString());
        // Exactly key usage, subject alternative name, basic constraints and extended key usage
        // are critical. TreeSet sorts the OIDs so the string is stable.
        assertEquals("[2.5.29.15, 2.5.29.17, 2.5.29.19, 2.5.29.37]",
            new java.util.TreeSet<>(jdkLeaf.getCriticalExtensionOIDs()).toString());

        X509 back = new X509(leaf.getEncoded());
        // Every extension read back must be mapped to a class this library recognizes.
        for (Enumeration e = back.getExtensions().elements(); e.hasMoreElements();) {
            X509Extension ext = (X509Extension) e.nextElement();
            assertTrue(ext.toString(), ext.isRecognized());
        }
        assertEquals(Arrays.asList(SERVER_AUTH),
            ((ExtKeyUsageExtension) back.getExtension(PKIX.id_ce_extKeyUsage)).getKeyPurposes());
        back.setIssuerCertificate(dsaCA);
        assertTrue(back.verify());
    }

    @Test
    public void jdkCertificatesParseWithTheirFieldsAndExtensionsAndVerify() throws Exception {
        // A certificate loaded from a PEM resource next to this class; both parsers read the same
        // DER.
        byte[] der = pem("jdk-rsa.pem");
        X509Certificate jdk = jdk(der);
        X509 cert = new X509(der);

        assertEquals(jdk.getSerialNumber(), cert.getSerialNo());
        assertEquals(jdk.getNotBefore(), cert.getNotBeforeDate());
        assertEquals(jdk.getNotAfter(), cert.getNotAfterDate());
        // Both names are printed in the JDK's RFC 2253 form.
        assertEquals(jdk.getSubjectX500Principal().getName(), cert.getSubject().toString());
        assertEquals(jdk.getIssuerX500Principal().getName(), cert.getIssuer().toString());
        // The SubjectPublicKeyInfo rebuilt from the parsed key must match the JDK's encoding byte
        // for byte.
        assertArrayEquals(jdk.getPublicKey().getEncoded(),
            Utils.toBytes(CryptoUtils.subjectPublicKeyInfo(cert.getPublicKey())));
        assertEquals("5C3EECA58437C0DB013113CE92BF6D6E12031B05", Utils.toHexString(
            ((SubjectKeyIDExtension) cert.getExtension(PKIX.id_ce_subjectKeyIdentifier))
                .getSubjectKeyID()).toUpperCase());
        Enumeration names = ((SubjectAltNameExtension) cert.getExtension(
            PKIX.id_ce_subjectAltName)).subjectAltName();
        assertEquals("jdk.example.org",
            ((ASN1String) ((GeneralName) names.nextElement()).getValue()).getValue());
        ExtKeyUsageExtension eku = (ExtKeyUsageExtension) cert.getExtension(PKIX.id_ce_extKeyUsage);
        assertTrue(eku.getCritical());
        assertEquals(SERVER_AUTH, eku.getKeyPurposes().elementAt(0));

        // The certificate is self-signed, so it serves as its own issuer.
        cert.setIssuerCertificate(cert);
        assertTrue(cert.verify());
        // Encoding the parsed certificate again must reproduce the input bytes.
        assertArrayEquals(der, cert.getEncoded());

        byte[] dsaDer = pem("jdk-dsa.pem");
        X509 dsaCert = new X509(dsaDer);
        assertArrayEquals(jdk(dsaDer).getPublicKey().getEncoded(),
            Utils.toBytes(CryptoUtils.subjectPublicKeyInfo(dsaCert.getPublicKey())));
        dsaCert.setIssuerCertificate(dsaCert);
        assertTrue(dsaCert.verify());
    }

    private byte[] pem(String resource) throws Exception {
        // getResourceAsStream looks the file up relative to this class's package.
        try (InputStream in = getClass().getResourceAsStream(resource)) {
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            // Removes the -----...----- marker lines and all whitespace, then decodes the
            // remaining Base64.
            return Utils.fromBase64(pem.replaceAll("-----[^-]+-----|\\s", ""));
        }
    }

    @Test
    public void verifyFailsOnceTheIssuerCrlRevokesTheSerial() throws Exception {
        X509 leaf = issue("CN=Leaf", rsa.getPublic(), dsaCA, dsa.getPrivate(), 3);
        leaf.setIssuerCertificate(dsaCA);
        // A CRL under the CA's name and key. It first lists only serial 99, which is not the
        // leaf's serial 3.
        CRL crl = new CRL(dsaCA.getSubject(), dsa.getPrivate(), 7);
        crl.addCertificate(BigInteger.valueOf(99));
        leaf.setIssuerCRL(crl);
        // Passes, because the CRL is set but does not list serial 3.
        assertTrue(leaf.verify());

        // The leaf holds this same CRL object, so adding its serial now makes the revocation check
        // fail without setting the CRL again.
        crl.addCertificate(leaf.getSerialNo());
        assertFalse(leaf.verifyCertCRL());
        assertFalse(leaf.verify());
    }

    @Test
    public void expiredCertificateFailsItsDateCheckHereAndInTheJdk() throws Exception {
        X500Name name = new X500Name("CN=Old");
        // Validity is given as two explicit dates, both in the past.
        X509 old = new X509(name, rsa.getPublic(), name, rsa.getPrivate(), BigInteger.TEN,
            new Date(946684800000L), new Date(978307200000L));
        old.setIssuerCertificate(old);
        // The signature still checks; only the date check fails, and verify fails with it.
        assertTrue(old.verifyCertSignature());
        assertFalse(old.verifyCertDate());
        assertFalse(old.verify());
        assertThrows(CertificateExpiredException.class, () -> jdk(old.getEncoded()).checkValidity());
    }

    @Test
    public void tamperedSignatureFailsHereAndInTheJdk() throws Exception {
        X500Name name = new X500Name("CN=Tampered");
        byte[] der = new X509(name, rsa.getPublic(), name, rsa.getPrivate(), BigInteger.ONE, 30)
            .getEncoded();
        // Flips a bit at the end of the encoding, in the signature; the DER still parses.
        der[der.length - 1] ^= 1;
        X509 bad = new X509(der);
        bad.setIssuerCertificate(bad);
        // The date check is untouched by the flip, so only the signature check can fail.
        assertTrue(bad.verifyCertDate());
        assertFalse(bad.verifyCertSignature());
        assertFalse(bad.verify());
        X509Certificate jdk = jdk(der);
        assertThrows(SignatureException.class, () -> jdk.verify(jdk.getPublicKey()));
    }

    @Test
    public void verifyFailsWhenTheIssuerMayNotIssueCertificates() throws Exception {
        X509 notCA = issue("CN=Not a CA", dsa.getPublic(), null, dsa.getPrivate(), 4,
            new BasicConstraintsExtension(false));
        X509 noCertSign = issue("CN=Signer", dsa.getPublic(), null, dsa.getPrivate(), 5,
            new KeyUsageExtension(new int[] {KeyUsageExtension.DIGITAL_SIGNATURE}, true));
        // Two issuers lacking the right to sign certificates: one has basic constraints without
        // the CA flag, the other key usage without keyCertSign. Each leaf is signed with the
        // matching DSA key, so only the issuer check can fail verify.
        for (X509 issuer : new X509[] {notCA, noCertSign}) {
            X509 leaf = issue("CN=Leaf", rsa.getPublic(), issuer, dsa.getPrivate(), 6);
            leaf.setIssuerCertificate(issuer);
            assertTrue(leaf.verifyCertSignature());
            assertFalse(leaf.verify());
        }
    }

    @Test
    public void unknownCriticalExtensionFailsVerifyAndTheJdkFlagsIt() throws Exception {
        // A critical extension under an OID that neither library knows.
        X509 cert = issue("CN=Odd", rsa.getPublic(), null, rsa.getPrivate(), 7,
            new X509Extension(new ASN1ObjectID("1.2.3.4.5"), true, new byte[] {5, 0}));
        X509 back = new X509(cert.getEncoded());
        back.setIssuerCertificate(back);
        assertTrue(back.verifyCertSignature());
        // The signature is valid, so it is the unknown critical extension alone that fails verify.
        assertFalse(back.verify());
        assertTrue(jdk(cert.getEncoded()).hasUnsupportedCriticalExtension());
    }

    @Test
    public void authorityIssuerAndSerialReadBackFromTheAttributesAndSurviveSetAttributes()
            throws Exception {
        X500Name caName = dsaCA.getSubject();
        // The authority key identifier is given by issuer name and serial 1 rather than by key ID.
        // The certificate is parsed again from DER, so the attributes come from the encoding.
        X509 cert = new X509(issue("CN=Leaf", rsa.getPublic(), dsaCA, dsa.getPrivate(), 8,
            new AuthorityKeyIDExtension(new GeneralName(caName), BigInteger.ONE)).getEncoded());
        X509Attributes attrs = cert.getAttributes();
        assertEquals(caName, attrs.getAuthorityKeyIdentifierIssuer());
        assertEquals(BigInteger.ONE, attrs.getAuthorityKeyIdentifierSerialNo());

        X509 copy = new X509();
        // The attributes are copied onto a blank certificate, and the authority issuer must still
        // be readable there.
        copy.setAttributes(attrs);
        assertEquals(caName, copy.getAttributes().getAuthorityKeyIdentifierIssuer());
    }

    @Test
    public void certificateWithoutExtensionsHasNoAttributes() throws Exception {
        X500Name name = new X500Name("CN=Test CA, O=Example, C=US");
        X509 cert = new X509(name, rsa.getPublic(), name, rsa.getPrivate(), BigInteger.ONE, 365);
        // A certificate without extensions reports no authority key identifier.
        assertFalse(cert.getAttributes().isAuthorityKeyIdentifierDefined());
    }

    @Test
    public void extensionsReadBackKeepTheirValuesWhenOneIsAddedAndTheirOrder() throws Exception {
        X509 cert = new X509(issue("CN=Leaf", rsa.getPublic(), dsaCA, dsa.getPrivate(), 9,
            new KeyUsageExtension(new int[] {KeyUsageExtension.DIGITAL_SIGNATURE}, true),
            new IssuerAltNameExtension(new GeneralName(GeneralName.Type.DNS_NAME, "ca.example.org")))
            .getEncoded());
        // Extensions read back can be changed in place. Adding KEY_ENCIPHERMENT must keep the
        // DIGITAL_SIGNATURE flag that was parsed.
        KeyUsageExtension ku = (KeyUsageExtension) cert.getExtension(PKIX.id_ce_keyUsage);
        ku.setUsageFlag(KeyUsageExtension.KEY_ENCIPHERMENT);
        assertTrue(ku.hasUsageFlag(KeyUsageExtension.DIGITAL_SIGNATURE));
        IssuerAltNameExtension ian = (IssuerAltNameExtension) cert.getExtension(PKIX.id_ce_issuerAltName);
        ian.addIssuerAltName(new GeneralName(GeneralName.Type.URI, "http://ca.example.org"));
        // The parsed name plus the one just added gives 2.
        assertEquals(2, Collections.list(ian.issuerAltName()).size());

        // access descriptions OCSP, CA issuers, OCSP are written back in that order
        ASN1Sequence aia = new ASN1Sequence();
        // Methods 48.1, 48.2, 48.1 in turn. Each URI ends in aia.size() taken before its
        // description is added, so the URIs end in 0, 1 and 2 and every description stays
        // distinct.
        for (String method : new String[] {"1", "2", "1"}) {
            ASN1Sequence description = new ASN1Sequence();
            description.addElement(new ASN1ObjectID("1.3.6.1.5.5.7.48." + method));
            description.addElement(new GeneralName(GeneralName.Type.URI, "http://ca.example.org/" + aia.size()));
            aia.addElement(description);
        }
        byte[] der = Utils.toBytes(aia);
        // Parsing and writing back must reproduce the input bytes, so both the order and the
        // repeated method survive.
        assertArrayEquals(der, Utils.toBytes(new AuthorityInfoAccess(new ByteArrayInputStream(der))));
    }
}
