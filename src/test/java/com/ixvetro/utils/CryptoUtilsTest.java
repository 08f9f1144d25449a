/*
 * Signs with one RSA and one DSA pair, made once before the tests, and checks the results both
 * with the JDK and with the library's verifiers. jdk turns a library public key into a JDK one
 * through its SPKI encoding, which both the JDK verifier and the key ID test need. The ASN.1 test
 * rebuilds a signed sequence with a flipped signature bit to check rejection. The last test checks
 * that a child OIDManager's properties stay out of its parent.
 */
package com.ixvetro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.KeyPairGenerator;
import com.ixvetro.crypto.RandomBitsSource;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One-call signing and verification with RSA and DSA keys, checked with the JDK, and key IDs.
 */
public class CryptoUtilsTest {

	static final byte[] DOC = "a document to sign".getBytes();
	static KeyPair rsa, dsa;

	@BeforeClass
	public static void generate() {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(512, RandomBitsSource.getDefault());
		rsa = g.generateKeyPair();
		g = KeyPairGenerator.getInstance("DSA");
		g.initialize(512, RandomBitsSource.getDefault());
		dsa = g.generateKeyPair();
	}

	/**
	 * Goes through the SPKI encoding, so this also checks that the encoding is one the JDK
	 * KeyFactory accepts for the key's algorithm.
	 */
	static java.security.PublicKey jdk(com.ixvetro.crypto.PublicKey k) throws Exception {
		return KeyFactory.getInstance(k.getAlgorithm()).generatePublic(
				new X509EncodedKeySpec(Utils.toBytes(CryptoUtils.subjectPublicKeyInfo(k))));
	}

	@Test
	public void signAndVerifyAgreeWithJdk() throws Exception {
		KeyPair[] pairs = {rsa, dsa};
		// an RSA key signs with MD5 by default, a DSA key with SHA-1
		String[] jdk = {"MD5withRSA", "SHA1withDSA"};
		for (int i = 0; i < pairs.length; i++) {
			// sign chooses the algorithm from the key type alone; no digest is passed.
			byte[] sig = CryptoUtils.sign(DOC, pairs[i].getPrivate());
			java.security.Signature js = java.security.Signature.getInstance(jdk[i]);
			js.initVerify(jdk(pairs[i].getPublic()));
			js.update(DOC);
			assertTrue(jdk[i], js.verify(sig));
			assertTrue(jdk[i], CryptoUtils.verifySignature(pairs[i].getPublic(), DOC, sig));
			byte[] other = DOC.clone();
			other[0] ^= 1;
			// A flipped document bit yields false for both key types rather than an exception.
			assertFalse(jdk[i], CryptoUtils.verifySignature(pairs[i].getPublic(), other, sig));
		}
	}

	@Test
	public void signedAsn1SurvivesEncodingAndRejectsTamperingAndWrongKey() throws Exception {
		KeyPair[] pairs = {rsa, dsa};
		for (KeyPair pair : pairs) {
			// The signed sequence is encoded and parsed back, so verification runs on the decoded
			// form.
			ASN1Sequence signed = new ASN1Sequence(Utils.toStream(
					CryptoUtils.signASN1(new ASN1OctetString(DOC), pair.getPrivate())));
			assertTrue(CryptoUtils.verifySignedASN1(signed, pair.getPublic()));
			// a key of the other type, and a flipped signature bit, each give false
			assertFalse(CryptoUtils.verifySignedASN1(signed, (pair == rsa ? dsa : rsa).getPublic()));
			// Element 2 holds the signature; elements 0 and 1 are copied unchanged into the
			// tampered sequence.
			byte[] sig = ((ASN1BitString) signed.elementAt(2)).getValue().clone();
			sig[sig.length - 1] ^= 1;
			ASN1Sequence tampered = new ASN1Sequence();
			tampered.addElement(signed.elementAt(0));
			tampered.addElement(signed.elementAt(1));
			tampered.addElement(new ASN1BitString(sig));
			assertFalse(CryptoUtils.verifySignedASN1(tampered, pair.getPublic()));
		}
	}

	@Test
	public void keyIdIsSha1OfTheSubjectPublicKeyBits() throws Exception {
		// RFC 5280 4.2.1.2 method 1: SHA-1 over the BIT STRING contents of the JDK's SPKI
		byte[] spki = jdk(rsa.getPublic()).getEncoded();
		byte[] bits = Utils.toBytes(rsa.getPublic().getContents());
		// The key's own contents must equal the tail of the JDK's SPKI, where the BIT STRING
		// contents end the encoding.
		assertArrayEquals(bits, Arrays.copyOfRange(spki, spki.length - bits.length, spki.length));
		assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest(bits),
				CryptoUtils.generateKeyID(rsa.getPublic()));
	}

	@Test
	public void childManagerKeepsItsSettingsToItself() {
		OIDManager root = OIDManager.getOIDManager();
		OIDManager child = new OIDManager(root);
		ASN1ObjectID oid = new ASN1ObjectID("1.2.3.4.5");
		child.setProperty(oid, "extension", "java.lang.Object");
		assertEquals("java.lang.Object", child.getProperty(oid, "extension"));
		assertEquals("java.lang.Object", child.getProperties(oid).get("extension"));
		// The root manager must not see a property set on the child.
		assertNull(root.getProperty(oid, "extension"));
	}
}
