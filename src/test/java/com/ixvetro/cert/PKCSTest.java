/*
 * Runs the request and container formats from end to end. PKCS #10 requests and SPKAC are signed
 * with the user key, checked by a JDK Signature over the raw DER, parsed back and turned into
 * certificates signed by the test CA. PKCS #7 bundles and PKCS #12 files are written, then read
 * back both here and by the JDK's CertificateFactory and KeyStore. The keys and both certificates
 * are made once per class and shared by every test. Tampered input, a different challenge and a
 * wrong password each show that parsing refuses bad data.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.KeyPairGenerator;
import com.ixvetro.crypto.PKCS5;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collection;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** PKCS #10 requests, SPKAC, PKCS #7 bundles and PKCS #12 files. */
public class PKCSTest {

  /**
   * The attribute type is built from ASN1Utils.pkcsID with arcs 9 and 7 appended.
   */
  private static final ASN1ObjectID CHALLENGE_PASSWORD = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 7);

  private static KeyPair caKeys, userKeys;
  private static X509 caCert, userCert;

  @BeforeClass
  public static void makeKeysAndCA() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    // Both key pairs come from this one generator, with 512-bit RSA keys drawn from the default
    // random source.
    kpg.initialize(512, RandomBitsSource.getDefault());
    caKeys = kpg.generateKeyPair();
    userKeys = kpg.generateKeyPair();
    X500Name ca = new X500Name("CN=Test CA, O=Ixvetro, C=US");
    // Subject and issuer are the same name and the CA's own key signs, so the CA certificate is
    // self-signed. It has serial 1 and validity argument 30.
    caCert = new X509(ca, caKeys.getPublic(), ca, caKeys.getPrivate(), BigInteger.ONE, 30);
    userCert = new X509(new X500Name("CN=User, O=Ixvetro, C=US"), userKeys.getPublic(), ca,
        caKeys.getPrivate(), BigInteger.valueOf(2), 30);
  }

  /** The JDK verifies a SEQUENCE { tbs, algID, BIT STRING sig } with the public key given. */
  private static boolean jdkVerifies(byte[] signed, com.ixvetro.crypto.PublicKey key)
      throws Exception {
    // Element 0 is the signed body, element 1 the algorithm identifier whose first element is the
    // OID, and element 2 the signature bits.
    ASN1Sequence s = new ASN1Sequence(new ByteArrayInputStream(signed));
    String alg = ((ASN1ObjectID) ((ASN1Sequence) s.elementAt(1)).elementAt(0)).toStringCompact();
    RSAPublicKey rsa = (RSAPublicKey) key;
    // The dotted OID string serves as the algorithm name. Only RSA keys work, since the key is
    // cast to RSAPublicKey and rebuilt for the JDK from its modulus and exponent.
    Signature sig = Signature.getInstance(alg);
    sig.initVerify(KeyFactory.getInstance("RSA")
        .generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getExponent())));
    // The body is encoded again, so the check passes only if that encoding reproduces the octets
    // that were signed.
    sig.update(Utils.toBytes(s.elementAt(0)));
    return sig.verify(((ASN1BitString) s.elementAt(2)).getValue());
  }

  private static byte[] flipLastByte(byte[] b) {
    // Works on a clone so the caller's array stays intact. The last octet belongs to the signature
    // at the end of these structures, so the DER layout still parses.
    byte[] t = b.clone();
    t[t.length - 1] ^= 1;
    return t;
  }

  @Test
  public void requestIsSignedParsedAndIssued() throws Exception {
    X500Name subject = new X500Name("CN=Requester, O=Ixvetro, C=US");
    CertificateRequest req = new CertificateRequest(subject, userKeys);
    // Tag number 19 is PrintableString.
    req.addAttribute(new Attribute(CHALLENGE_PASSWORD, new ASN1String("secret", 19)));
    byte[] der = Utils.toBytes(req);
    assertTrue(jdkVerifies(der, userKeys.getPublic()));

    CertificateRequest parsed = new CertificateRequest(der);
    assertEquals(subject, parsed.getSubject());
    assertEquals(((RSAPublicKey) userKeys.getPublic()).getModulus(),
        ((RSAPublicKey) parsed.getPublicKey()).getModulus());
    // An attribute holds a set of values; the password is the first one.
    ASN1String pw = (ASN1String) parsed.getAttribute(CHALLENGE_PASSWORD).getValues().elementAt(0);
    assertEquals("secret", pw.getValue());

    // The new certificate takes its subject and key from the parsed request and its issuer from
    // caCert. It has serial 3.
    X509 cert = new X509(parsed, caCert, caKeys.getPrivate(), BigInteger.valueOf(3), 30);
    // It is parsed again from DER, and caCert is given as the issuer so that verify has the key to
    // check against.
    X509 back = new X509(cert.getEncoded());
    back.setIssuerCertificate(caCert);
    assertTrue(back.verify());
    assertEquals(subject, back.getSubject());
    assertEquals(caCert.getSubject(), back.getIssuer());
  }

  @Test
  public void spkacIsSignedParsedAndIssued() throws Exception {
    // The challenge string is signed together with the key, so reading the SPKAC back needs the
    // same challenge, as the tamper test shows.
    String b64 = new SPKAC("nonce-42", userKeys).toBase64();
    assertTrue(jdkVerifies(Utils.fromBase64(b64), userKeys.getPublic()));

    SPKAC parsed = new SPKAC("nonce-42", b64);
    assertEquals(((RSAPublicKey) userKeys.getPublic()).getModulus(),
        ((RSAPublicKey) parsed.getPublicKey()).getModulus());

    X500Name subject = new X500Name("CN=Browser, O=Ixvetro, C=US");
    // An SPKAC carries no name, so the subject is supplied separately.
    X509 cert = new X509(subject, parsed, caCert, caKeys.getPrivate(), BigInteger.valueOf(4), 30);
    X509 back = new X509(cert.getEncoded());
    back.setIssuerCertificate(caCert);
    assertTrue(back.verify());
    assertEquals(subject, back.getSubject());
  }

  @Test
  public void tamperedRequestAndSpkacAreRefused() throws Exception {
    CertificateRequest req = new CertificateRequest(new X500Name("CN=Requester"), userKeys);
    try {
      // Each refusal must surface as IOException from the constructor; fail runs only if parsing
      // went through.
      new CertificateRequest(flipLastByte(Utils.toBytes(req)));
      fail("tampered request parsed");
    } catch (IOException expected) {
    }
    byte[] spkac = Utils.fromBase64(new SPKAC("nonce-42", userKeys).toBase64());
    try {
      new SPKAC("nonce-42", Utils.toBase64(flipLastByte(spkac)));
      fail("tampered SPKAC parsed");
    } catch (IOException expected) {
    }
    try {
      // The signature is intact here, but the challenge differs, and that alone must cause the
      // refusal.
      new SPKAC("other-nonce", Utils.toBase64(spkac));
      fail("SPKAC with another challenge parsed");
    } catch (IOException expected) {
    }
  }

  @Test
  public void pkcs7BundleCarriesCertificatesAndCRLs() throws Exception {
    CRL crl = new CRL(caCert.getSubject(), caKeys.getPrivate(), 30);
    // Serial 7 is listed; the user certificate's serial 2 is not.
    crl.addCertificate(BigInteger.valueOf(7));
    PKCS7 p7 = new PKCS7();
    p7.addCertificate(caCert);
    p7.addCertificate(userCert);
    p7.addCRL(crl);
    byte[] der = p7.getEncoded();

    PKCS7 back = new PKCS7(new ByteArrayInputStream(der));
    // Certificates come back in the order they were added: the CA first, then the user.
    assertEquals(2, back.getCertificates().size());
    assertEquals(userCert, back.getCertificates().elementAt(1));
    CRL crlBack = (CRL) back.getCRLs().elementAt(0);
    assertTrue(crlBack.isRevoked(BigInteger.valueOf(7)));
    assertFalse(crlBack.isRevoked(BigInteger.valueOf(2)));
    // a certificate added to the parsed bundle is written with it
    back.addCertificate(userCert);
    assertEquals(3, new PKCS7(new ByteArrayInputStream(back.getEncoded())).getCertificates().size());

    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    // The JDK reads the same DER as a PKCS #7 bundle, and the certificates come out in the same
    // order.
    Certificate[] jdkCerts = cf.generateCertificates(new ByteArrayInputStream(der))
        .toArray(new Certificate[0]);
    assertEquals(2, jdkCerts.length);
    assertArrayEquals(caCert.getEncoded(), jdkCerts[0].getEncoded());
    assertArrayEquals(userCert.getEncoded(), jdkCerts[1].getEncoded());
    Collection jdkCRLs = cf.generateCRLs(new ByteArrayInputStream(der));
    assertEquals(1, jdkCRLs.size());
    assertNotNull(((X509CRL) jdkCRLs.iterator().next()).getRevokedCertificate(BigInteger.valueOf(7)));
  }

  /**
   * The chain runs from the bottom up: the user certificate, then the CA. The private key is
   * wrapped as PKCS #8 under PKCS5.SHA_3DES. The mode decides how the certificate safe is
   * protected; with PKCS5.NONE the certificates are in the clear, which the wrong-password test
   * relies on. "user" is the alias the JDK KeyStore finds.
   */
  private static KeyPairPKCS12 makePKCS12(String password, int mode) {
    Vector chain = new Vector();
    chain.addElement(userCert);
    chain.addElement(caCert);
    PrivateKeyPKCS8 p8 = new PrivateKeyPKCS8(userKeys.getPrivate(), PKCS5.SHA_3DES);
    return new KeyPairPKCS12(password, p8, chain, mode, "user");
  }

  private static byte[] exportPKCS12(String password, int mode) {
    return Utils.toBytes(makePKCS12(password, mode));
  }

  @Test
  public void pkcs12ExportsAndImportsKeyAndChain() throws Exception {
    byte[] p12 = exportPKCS12("pass word", PKCS5.SHA_3DES);
    RSAPrivateKey key = (RSAPrivateKey) userKeys.getPrivate();

    // Reading with the password recovers the key; verify then checks the file's MAC.
    KeyPairPKCS12 back = new KeyPairPKCS12("pass word", new ByteArrayInputStream(p12));
    assertTrue(back.verify());
    RSAPrivateKey keyBack = (RSAPrivateKey) back.getPrivateKey();
    assertEquals(key.getModulus(), keyBack.getModulus());
    assertEquals(key.getExponent(), keyBack.getExponent());
    assertEquals(2, back.getCertificateChain().size());
    assertEquals(userCert, back.getBottomCert());
    assertEquals(caCert, back.getCertificateChain().elementAt(1));
    // The file built without encrypting the certificates also puts the user certificate at the
    // bottom, checked here without a round trip.
    assertEquals(userCert, makePKCS12("pass word", PKCS5.NONE).getBottomCert());
    // a second file read into the same object replaces the safes of the first
    back.input(new ByteArrayInputStream(exportPKCS12("pass word", PKCS5.NONE)));
    // verify now checks the MAC of the second file.
    assertTrue(back.verify());
    assertEquals(2, back.getCertificateChain().size());

    // The JDK's PKCS12 KeyStore reads the same bytes and finds the entry under the alias "user".
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new ByteArrayInputStream(p12), "pass word".toCharArray());
    assertTrue(ks.isKeyEntry("user"));
    java.security.interfaces.RSAPrivateKey jdkKey =
        (java.security.interfaces.RSAPrivateKey) ks.getKey("user", "pass word".toCharArray());
    assertEquals(key.getModulus(), jdkKey.getModulus());
    // getExponent on this library's private key equals the JDK's private exponent.
    assertEquals(key.getExponent(), jdkKey.getPrivateExponent());
    Certificate[] jdkChain = ks.getCertificateChain("user");
    assertEquals(2, jdkChain.length);
    assertArrayEquals(userCert.getEncoded(), jdkChain[0].getEncoded());
    assertArrayEquals(caCert.getEncoded(), jdkChain[1].getEncoded());

    // The same key and chain written by the JDK in its legacy mode (SHA-1 MAC) read here.
    System.setProperty("keystore.pkcs12.legacy", "true");
    // The property is cleared in finally so later code sees the JDK default even if an assertion
    // fails.
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ks.store(out, "pass word".toCharArray());
      KeyPairPKCS12 fromJdk = new KeyPairPKCS12("pass word", new ByteArrayInputStream(out.toByteArray()));
      assertTrue(fromJdk.verify());
      assertEquals(key.getExponent(), ((RSAPrivateKey) fromJdk.getPrivateKey()).getExponent());
      assertEquals(userCert, fromJdk.getBottomCert());
      assertEquals(caCert, fromJdk.getCertificateChain().elementAt(1));
    } finally {
      System.clearProperty("keystore.pkcs12.legacy");
    }
  }

  @Test
  public void pkcs12WrongPasswordIsRefused() throws Exception {
    // An encrypted safe cannot be read with the wrong password.
    try {
      // The key and certificate safes are encrypted under the password, so the wrong one makes
      // reading fail with IOException.
      new KeyPairPKCS12("wrong", new ByteArrayInputStream(exportPKCS12("right", PKCS5.SHA_3DES)));
      fail("encrypted safe read with the wrong password");
    } catch (IOException expected) {
    }
    // With the certificates in the clear the file reads, but the MAC does not verify.
    KeyPairPKCS12 clear = new KeyPairPKCS12("wrong",
        new ByteArrayInputStream(exportPKCS12("right", PKCS5.NONE)));
    // The file reads without error, so only the MAC check shows the password was wrong.
    assertFalse(clear.verify());
  }
}
