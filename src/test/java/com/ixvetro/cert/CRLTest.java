/*
 * Builds signed CRLs with this library and checks each one two ways. The JDK's CertificateFactory
 * parses and verifies the DER and reports reason, date and issuer for each entry. This library's
 * CRL class then reads the same bytes back with the CA certificate and answers revocation queries.
 * A single self-signed RSA CA, created once before the tests, signs every CRL. The second test
 * flips one bit and expects both readers to reject the signature.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.extension.CRLCertificateIssuerExtension;
import com.ixvetro.cert.extension.CRLHoldInstructionExtension;
import com.ixvetro.cert.extension.CRLInvalidityDateExtension;
import com.ixvetro.cert.extension.CRLNumberExtension;
import com.ixvetro.cert.extension.CRLReasonExtension;
import com.ixvetro.cert.extension.DeltaCRLIndicatorExtension;
import com.ixvetro.cert.extension.IssuingDistPointExtension;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.TreeSet;
import java.util.Vector;
import javax.security.auth.x500.X500Principal;
import org.junit.BeforeClass;
import org.junit.Test;

public class CRLTest {

    private static KeyPair keys;
    private static X509 ca;

    /**
     * The CA is self-signed (null issuer) with serial 1. Both tests share it and its private key.
     */
    @BeforeClass
    public static void ca() throws Exception {
        keys = X509Test.keyPair("RSA", 512);
        ca = X509Test.issue("CN=CRL CA, O=Example", keys.getPublic(), null, keys.getPrivate(), 1);
    }

    /**
     * Parses with the platform's X.509 factory, independently of this library's reader.
     */
    private static X509CRL jdk(byte[] der) throws Exception {
        return (X509CRL) CertificateFactory.getInstance("X.509")
            .generateCRL(new ByteArrayInputStream(der));
    }

    private static BigInteger serial(long n) {
        return BigInteger.valueOf(n);
    }

    @Test
    public void crlWithEntryAndCrlExtensionsIsReadAndVerifiedHereAndByTheJdk() throws Exception {
        // Truncated to whole seconds so the revocation date read back from the encoding can equal
        // this Date exactly.
        Date revoked = new Date((System.currentTimeMillis() / 1000 - 3600) * 1000);
        // One day (86400000 ms) before the revocation date.
        Date invalid = new Date(revoked.getTime() - 86400000L);
        X500Name other = new X500Name("CN=Other CA, O=Example");
        CRL crl = new CRL(ca.getSubject(), keys.getPrivate(), 7);
        // Entry extensions can be given as a Vector at construction, as for serial 5, or added one
        // by one afterwards, as for serials 6 and 7. Both paths are exercised.
        Vector entry = new Vector();
        entry.addElement(new CRLReasonExtension(CRLReason.KEY_COMPROMISE));
        entry.addElement(new CRLInvalidityDateExtension(invalid));
        crl.addCertificate(new RevokedCertificate(serial(5), revoked, entry));
        RevokedCertificate held = new RevokedCertificate(serial(6), revoked);
        held.addExtension(new CRLReasonExtension(CRLReason.CERTIFICATE_HOLD));
        held.addExtension(new CRLHoldInstructionExtension(new ASN1ObjectID("1.2.840.10040.2.2")));
        crl.addCertificate(held);
        RevokedCertificate elsewhere = new RevokedCertificate(serial(7), revoked);
        // Entry 7 names another issuer. The JDK reports it through getCertificateIssuer, checked
        // below.
        elsewhere.addExtension(new CRLCertificateIssuerExtension(new GeneralName(other), true));
        crl.addCertificate(elsewhere);
        crl.addExtension(new CRLNumberExtension(serial(42)));
        crl.addExtension(new DeltaCRLIndicatorExtension(serial(41)));
        IssuingDistPointExtension idp = new IssuingDistPointExtension(true);
        // Marks the CRL as indirect, which is the case where entries may name another issuer, as
        // serial 7 does.
        idp.setIsIndirectCRL(true);
        crl.addExtension(idp);
        crl.sign();
        byte[] der = crl.getEncoded();

        X509CRL jdk = jdk(der);
        jdk.verify(X509Test.jdk(ca.getEncoded()).getPublicKey());
        // The JDK reports version 2 for a v2 CRL, the version that carries extensions.
        assertEquals(2, jdk.getVersion());
        assertFalse(jdk.toString(), jdk.toString().contains("Unparseable"));
        assertEquals("[2.5.29.27, 2.5.29.28]",
            new TreeSet<>(jdk.getCriticalExtensionOIDs()).toString());
        X509CRLEntry first = jdk.getRevokedCertificate(serial(5));
        assertEquals(java.security.cert.CRLReason.KEY_COMPROMISE, first.getRevocationReason());
        assertEquals(revoked, first.getRevocationDate());
        assertEquals(java.security.cert.CRLReason.CERTIFICATE_HOLD,
            jdk.getRevokedCertificate(serial(6)).getRevocationReason());
        // The expected principal is built from the DER of the other name, so the comparison is on
        // the encoded name rather than its printed form.
        assertEquals(new X500Principal(Utils.toBytes(other)), jdk.getRevokedCertificates().stream()
            .filter(e -> e.getSerialNumber().equals(serial(7))).findFirst().get()
            .getCertificateIssuer());

        // Reading the CRL with the CA certificate supplies the public key that verify checks
        // against.
        CRL back = new CRL(ca, new ByteArrayInputStream(der));
        assertTrue(back.verify());
        assertTrue(back.isRevoked(serial(5)));
        // Serial 8 was never added.
        assertFalse(back.isRevoked(serial(8)));
        assertEquals(revoked, back.revocationDate(serial(5)));
        RevokedCertificate entry5 = back.getRevokedCertificate(serial(5));
        // Reason value 1 is keyCompromise in the CRLReason enumeration.
        assertEquals(1, ((CRLReasonExtension) entry5.getExtension(PKIX.id_ce_cRLReason))
            .getReason().getValue());
        assertEquals(invalid, ((CRLInvalidityDateExtension) entry5.getExtension(
            PKIX.id_ce_invalidityDate)).getInvalidityDate());
        assertEquals(serial(42),
            ((CRLNumberExtension) back.getExtension(PKIX.id_ce_cRLNumber)).getCRLNumber());
    }

    @Test
    public void tamperedCrlFailsToVerifyHereAndInTheJdk() throws Exception {
        CRL crl = new CRL(ca.getSubject(), keys.getPrivate(), 7);
        crl.addCertificate(serial(5));
        byte[] der = crl.getEncoded();
        // The signature value sits at the end of the encoding, so flipping the low bit of the last
        // octet alters the signature and nothing else.
        der[der.length - 1] ^= 1;
        assertFalse(new CRL(ca, new ByteArrayInputStream(der)).verify());
        X509CRL jdk = jdk(der);
        assertThrows(SignatureException.class,
            () -> jdk.verify(X509Test.jdk(ca.getEncoded()).getPublicKey()));
    }
}
