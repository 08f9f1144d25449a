/*
 * Checks chain validation by TrustedCAPolicy against the JDK's PKIX validator on the same
 * three-level chain. A root signs a sub CA, which signs a leaf, and the root and the sub CA each
 * issue an empty CRL. The keys are made once, but the certificates and CRLs are rebuilt before
 * every test, so a test may replace or revoke one without affecting the others. The verify helper
 * builds a verifier from one trusted certificate, the supplied certificates and both CRLs, and
 * asks it for the leaf. Failures arrive as AuthenticationException, whose message the tests match.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.KeyPair;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TrustedCAPolicyTest {

    private static KeyPair rootKeys;
    private static KeyPair caKeys;
    private static KeyPair leafKeys;

    private X509 root;
    private X509 ca;
    private X509 leaf;
    private CRL rootCRL;
    private CRL caCRL;

    @BeforeClass
    public static void keys() {
        // DSA 1024: the JDK's PKIX validator refuses smaller keys
        rootKeys = X509Test.keyPair("DSA", 1024);
        caKeys = X509Test.keyPair("DSA", 1024);
        leafKeys = X509Test.keyPair("DSA", 1024);
    }

    /** Fresh certificates each test, since the verifier attaches issuers and CRLs to them. */
    @Before
    public void chain() throws Exception {
        // Both CA certificates carry basic constraints with the CA flag; the leaf carries none.
        root = X509Test.issue("CN=Chain Root, O=Example", rootKeys.getPublic(), null,
            rootKeys.getPrivate(), 1, new BasicConstraintsExtension(true));
        ca = X509Test.issue("CN=Sub CA, O=Example", caKeys.getPublic(), root,
            rootKeys.getPrivate(), 2, new BasicConstraintsExtension(true));
        leaf = X509Test.issue("CN=Leaf, O=Example", leafKeys.getPublic(), ca,
            caKeys.getPrivate(), 3);
        // Each issuer starts with an empty CRL. Tests revoke a certificate by adding its serial,
        // or swap a CRL out.
        rootCRL = new CRL(root.getSubject(), rootKeys.getPrivate(), 7);
        caCRL = new CRL(ca.getSubject(), caKeys.getPrivate(), 7);
    }

    private static Vector vector(Object... elements) {
        return new Vector(Arrays.asList(elements));
    }

    /**
     * requireCRLs decides whether an issuer without a CRL is an error. The third TrustedCAPolicy
     * argument is true in every test here. The helper returns the certificate the verifier accepts
     * for the leaf's issuer and serial.
     */
    private X509 verify(boolean requireCRLs, X509 trusted, X509... certs) throws Exception {
        CertificateVerifier verifier = new TrustedCAPolicy(vector(trusted), requireCRLs, true)
            .makeCertificateVerifier(vector((Object[]) certs), vector(rootCRL, caCRL));
        return verifier.getValidCertificate(new IssuerAndSerialNo(leaf));
    }

    /** The JDK's PKIX validation of leaf, ca up to root, with both CRLs. */
    private void jdkValidate() throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Revocation checking is on by default in PKIXParameters, so the CRLs in the store must
        // cover both the sub CA and the leaf.
        PKIXParameters params = new PKIXParameters(Collections.singleton(
            new TrustAnchor(X509Test.jdk(root.getEncoded()), null)));
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(
            Arrays.asList(cf.generateCRL(new ByteArrayInputStream(rootCRL.getEncoded())),
                cf.generateCRL(new ByteArrayInputStream(caCRL.getEncoded()))))));
        // The path lists the leaf, then the sub CA; the root enters only as the trust anchor.
        CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(Arrays.asList(
            X509Test.jdk(leaf.getEncoded()), X509Test.jdk(ca.getEncoded()))), params);
    }

    @Test
    public void chainUpToATrustedCAIsValidHereAndForTheJdk() throws Exception {
        // assertSame shows that the verifier hands back the leaf object it was given.
        assertSame(leaf, verify(true, root, ca, leaf));
        jdkValidate();
        // No CRLs are given, which is allowed because they are not required here.
        CertificateVerifier verifier = new TrustedCAPolicy(vector(root), false, true)
            .makeCertificateVerifier(vector(ca, leaf), null);
        // No supplied certificate has serial 10 under the sub CA's name, so the lookup yields null
        // rather than an exception.
        assertNull(verifier.getValidCertificate(
            new IssuerAndSerialNo(ca.getSubject(), BigInteger.TEN)));
    }

    @Test
    public void revokedIntermediateIsRejectedHereAndByTheJdk() throws Exception {
        // Revoking the sub CA in the root's CRL must fail the whole chain, even though the leaf
        // itself is not listed.
        rootCRL.addCertificate(ca.getSerialNo());
        assertEquals("Certificate invalid",
            assertThrows(AuthenticationException.class, () -> verify(true, root, ca, leaf))
                .getMessage());
        assertEquals(CertPathValidatorException.BasicReason.REVOKED,
            assertThrows(CertPathValidatorException.class, this::jdkValidate).getReason());
    }

    @Test
    public void intermediateWithoutTheCAFlagIsRejected() throws Exception {
        // The sub CA is reissued without basic constraints. CRLs are not required, so only the
        // missing CA flag can fail the chain.
        ca = X509Test.issue("CN=Sub CA, O=Example", caKeys.getPublic(), root,
            rootKeys.getPrivate(), 2);
        assertEquals("Certificate is not a CA",
            assertThrows(AuthenticationException.class, () -> verify(false, root, ca, leaf))
                .getMessage());
    }

    @Test
    public void chainWithoutATrustedCAOrWithoutACRLIsRejected() throws Exception {
        // A self-signed certificate on an unrelated key. Trusting only it leaves root, sub CA and
        // leaf without a trusted end.
        X509 other = X509Test.issue("CN=Other", leafKeys.getPublic(), null, leafKeys.getPrivate(), 4);
        assertEquals("Chain does not terminate with a trusted CA",
            assertThrows(AuthenticationException.class, () -> verify(false, other, root, ca, leaf))
                .getMessage());
        // The sub CA's CRL is replaced by one issued under the root's name, so nothing covers the
        // certificates the sub CA signed.
        caCRL = new CRL(root.getSubject(), rootKeys.getPrivate(), 7);
        assertEquals("CRL not found for certificate",
            assertThrows(AuthenticationException.class, () -> verify(true, root, ca, leaf))
                .getMessage());
    }

    @Test
    public void suppliedCertificateUnderATrustedNameIsCheckedAgainstTheTrustedOne() throws Exception {
        // Same name as the trusted root, but a different key and serial 9.
        X509 rekeyed = X509Test.issue("CN=Chain Root, O=Example", leafKeys.getPublic(), null,
            leafKeys.getPrivate(), 9, new BasicConstraintsExtension(true));
        CertificateVerifier verifier = new TrustedCAPolicy(vector(root), false, true)
            .makeCertificateVerifier(vector(root, rekeyed), null);
        // The supplied root matches the trusted one and is accepted as the same object.
        assertSame(root, verifier.getValidCertificate(new IssuerAndSerialNo(root)));
        // The certificate under the trusted name but with another key must be refused, not
        // accepted on its name alone.
        assertThrows(AuthenticationException.class,
            () -> verifier.getValidCertificate(new IssuerAndSerialNo(rekeyed)));
    }

    @Test
    public void trustedCANamedInAnotherCaseTerminatesTheChainHereAndForTheJdk() throws Exception {
        // the same key, named as the certificates' issuer field names it but in capitals
        root = X509Test.issue("CN=CHAIN ROOT, O=Example", rootKeys.getPublic(), null,
            rootKeys.getPrivate(), 1, new BasicConstraintsExtension(true));
        assertSame(leaf, verify(true, root, ca, leaf));
        jdkValidate();
    }
}
