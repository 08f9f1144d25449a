/*
 * Checks DSA and Diffie-Hellman against the JDK's providers, sharing one default RandomBitsSource.
 * DSA keys and signatures cross between this library and java.security in both directions, and a
 * changed document fails to verify. X9.42 parameters pass validation while a tampered generator
 * fails, two key pairs reach the same secret, and that secret equals the one
 * javax.crypto.KeyAgreement computes from the same numbers.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.Test;

/**
 * DSA parameter and key generation and signatures against the JDK's SHA1withDSA; X9.42
 * Diffie-Hellman parameters, their validation and key agreement.
 */
public class DSADHTest {

	static final byte[] DOC = "a document to sign".getBytes();
	static final RandomBitsSource RBS = RandomBitsSource.getDefault();

	@Test
	public void dsaSignaturesInteroperateWithJdk() throws Exception {
		// A 512-bit p with a 160-bit q, the sizes SHA1withDSA checks work with.
		DSAParams params = DSAKeyPairGenerator.generateParameters(512, RBS);
		assertEquals(512, params.getP().bitLength());
		assertEquals(160, params.getQ().bitLength());
		DSAKeyPairGenerator kpg = (DSAKeyPairGenerator) KeyPairGenerator.getInstance("DSA");
		kpg.initialize(params, RBS);
		KeyPair pair = kpg.generateKeyPair();
		DSAPublicKey pub = (DSAPublicKey) pair.getPublic();
		// The public key reaches the JDK through its SubjectPublicKeyInfo encoding, so an equal y
		// shows the encoding is one the JDK parses.
		java.security.PublicKey jdkPub = KeyFactory.getInstance("DSA").generatePublic(
				new X509EncodedKeySpec(Utils.toBytes(CryptoUtils.subjectPublicKeyInfo(pub))));
		assertEquals(pub.getY(), ((java.security.interfaces.DSAPublicKey) jdkPub).getY());

		java.security.Signature js = java.security.Signature.getInstance("SHA1withDSA");
		js.initVerify(jdkPub);
		js.update(DOC);
		// The library signs and the JDK verifies, so getSigBytes must give the encoded r and s
		// that SHA1withDSA reads.
		assertTrue(js.verify(new DSA((DSAPrivateKey) pair.getPrivate(), RBS, DOC).getSigBytes()));

		java.security.PrivateKey jdkPriv = KeyFactory.getInstance("DSA").generatePrivate(
				new java.security.spec.DSAPrivateKeySpec(((DSAPrivateKey) pair.getPrivate()).getX(),
						params.getP(), params.getQ(), params.getG()));
		js.initSign(jdkPriv);
		js.update(DOC);
		byte[] sig = js.sign();
		// The JDK signs and the library verifies; flipping one bit of the document must then fail.
		assertTrue(new DSA(pub, sig, DOC).verify());
		byte[] other = DOC.clone();
		other[0] ^= 1;
		assertFalse(new DSA(pub, sig, other).verify());
	}

	@Test
	public void dhParametersValidateAndBothSidesAgree() throws Exception {
		DHParameterGenerator gen = new DHParameterGenerator();
		gen.initialize(1024, 160, RBS);
		DHParams params = gen.generateParameters();
		assertTrue(DHParams.isValidParams(params, 1024, 160));
		// Only g changes, keeping p, q, j, seed and counter, so the rejection must come from the
		// check on g.
		DHParams badG = new DHParams(params.getP(), params.getG().add(BigInteger.ONE), params.getQ(),
				params.getJ(), params.getSeed(), params.getPGenCounter());
		assertFalse(DHParams.isValidParams(badG, 1024, 160));

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("Diffie-Hellman");
		((DHKeyPairGenerator) kpg).initialize(params, RBS);
		KeyPair a = kpg.generateKeyPair(), b = kpg.generateKeyPair();
		KeyAgreement ka = KeyAgreement.getInstance(a.getPrivate());
		ka.setPublicKey(b.getPublic());
		KeyAgreement kb = KeyAgreement.getInstance(b.getPrivate());
		kb.setPublicKey(a.getPublic());
		byte[] secret = ka.generateSecret();
		assertArrayEquals(secret, kb.generateSecret());

		// the JDK's DH agrees on the same bytes
		KeyFactory kf = KeyFactory.getInstance("DH");
		javax.crypto.KeyAgreement jka = javax.crypto.KeyAgreement.getInstance("DH");
		// The JDK's DH key specs take only p and g; the secrets are compared byte for byte, length
		// included.
		jka.init(kf.generatePrivate(new DHPrivateKeySpec(((DHPrivateKey) a.getPrivate()).getX(),
				params.getP(), params.getG())));
		jka.doPhase(kf.generatePublic(new DHPublicKeySpec(((DHPublicKey) b.getPublic()).getY(),
				params.getP(), params.getG())), true);
		assertArrayEquals(jka.generateSecret(), secret);

		KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA");
		dsa.initialize(512, RBS);
		PublicKey wrongType = dsa.generateKeyPair().getPublic();
		// A DSA public key is the wrong kind for a Diffie-Hellman agreement.
		assertThrows(InvalidKeyException.class, () -> ka.setPublicKey(wrongType));
	}

	@Test
	public void diffieHellmanSafePrimeExchange() {
		DiffieHellman a = new DiffieHellman(RBS, 256);
		BigInteger p = a.getPrime();
		// For an odd p, shiftRight(1) is (p-1)/2, so both must be prime for p to be a safe prime.
		assertTrue(p.shiftRight(1).isProbablePrime(64) && p.isProbablePrime(64));
		DiffieHellman b = new DiffieHellman(p, a.getGen(), RBS);
		// Each side combines the other's public value with its own secret, and the two results
		// must agree.
		assertEquals(a.getKey(b.myValue()), b.getKey(a.myValue()));
	}
}
