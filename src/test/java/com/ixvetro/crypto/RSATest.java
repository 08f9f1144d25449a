/*
 * Generates one 768-bit RSA pair before any test and checks it against the JDK in both directions.
 * generate hands the public key to the JDK as SPKI and the private key as PKCS#8, so jdkPub and
 * jdkPriv hold the same numbers in JDK types, and every later test leans on that pairing.
 * Encryption tests cross over, the JDK encrypting for the library to decrypt and the reverse. The
 * signature tests compare the deterministic PKCS#1 v1.5 bytes directly.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RSA key generation and encodings, PKCS#1 v1.5 and OAEP encryption, the CRT primitive and the
 * MD2/MD5/SHA-1 signatures, each checked against the JDK.
 */
public class RSATest {

	static KeyPair pair;
	static com.ixvetro.crypto.RSAPublicKey pub;
	static RSAPrivateKey priv;
	static RSAPublicKey jdkPub;
	static RSAPrivateCrtKey jdkPriv;
	static final byte[] DOC = "a document to sign".getBytes();

	@BeforeClass
	public static void generate() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(768, RandomBitsSource.getDefault());
		pair = kpg.generateKeyPair();
		pub = (com.ixvetro.crypto.RSAPublicKey) pair.getPublic();
		priv = (RSAPrivateKey) pair.getPrivate();
		KeyFactory kf = KeyFactory.getInstance("RSA");
		jdkPub = (RSAPublicKey) kf.generatePublic(new X509EncodedKeySpec(
				Utils.toBytes(CryptoUtils.subjectPublicKeyInfo(pub))));
		// Loading as RSAPrivateCrtKey gives the primes and CRT coefficient that the consistency
		// checks below need.
		jdkPriv = (RSAPrivateCrtKey) kf.generatePrivate(new PKCS8EncodedKeySpec(
				Utils.toBytes(CryptoUtils.privateKeyInfo(priv))));
	}

	@Test
	public void keyPairEncodingsAgreeWithJdk() throws Exception {
		assertEquals(768, pub.getModulus().bitLength());
		// the JDK loaded our SPKI and PKCS#8 encodings: same numbers, and a consistent CRT key
		assertEquals(pub.getModulus(), jdkPub.getModulus());
		assertEquals(pub.getExponent(), jdkPub.getPublicExponent());
		assertEquals(priv.getExponent(), jdkPriv.getPrivateExponent());
		// From the JDK's primes: n must equal p times q, e times d must be 1 modulo p minus 1, and
		// the CRT coefficient must be the inverse of q modulo p.
		BigInteger p = jdkPriv.getPrimeP(), q = jdkPriv.getPrimeQ();
		assertEquals(pub.getModulus(), p.multiply(q));
		assertEquals(BigInteger.ONE, pub.getExponent().multiply(priv.getExponent())
				.mod(p.subtract(BigInteger.ONE)));
		assertEquals(q.modInverse(p), jdkPriv.getCrtCoefficient());

		// and ours reads the JDK's encodings back
		PublicKey spki = CryptoUtils.inputSPKI(jdkPub.getEncoded());
		assertEquals(pub.getModulus(), ((com.ixvetro.crypto.RSAPublicKey) spki).getModulus());
		RSAPrivateKey pkcs8 = (RSAPrivateKey) CryptoUtils.inputPrivateKey(
				new UnsyncByteArrayInputStream(jdkPriv.getEncoded()));
		assertEquals(priv.getExponent(), pkcs8.getExponent());
		assertEquals(priv.getPrimeQ(), pkcs8.getPrimeQ());
		// The pair is read from the private key's contents alone, and its public half must carry
		// the same modulus and public exponent.
		KeyPair both = CryptoUtils.inputKeyPair(Utils.toStream(priv.getContents()));
		assertEquals(pub.getModulus(), ((com.ixvetro.crypto.RSAPublicKey) both.getPublic()).getModulus());
		assertEquals(pub.getExponent(), ((com.ixvetro.crypto.RSAPublicKey) both.getPublic()).getExponent());
	}

	@Test
	public void pkcs1AndOaepInteroperateWithJdk() throws Exception {
		byte[] msg = "sixteen byte key".getBytes();
		String[] jdk = {"RSA/ECB/PKCS1Padding", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding"};
		// The default OAEPAlgorithmIdentifier must match the JDK's OAEP with SHA-1 and MGF1 for
		// the exchange to work.
		AlgorithmIdentifier[] ours = {AlgID.rsaEncryption, new OAEPAlgorithmIdentifier()};
		for (int i = 0; i < jdk.length; i++) {
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(jdk[i]);
			c.init(javax.crypto.Cipher.ENCRYPT_MODE, jdkPub);
			// One RSApkcs1 per direction: initialized with the private key it decrypts, with the
			// public key and a random source it encrypts.
			RSApkcs1 rsa = new RSApkcs1(ours[i]);
			rsa.initialize(ours[i], priv);
			assertArrayEquals(jdk[i], msg, rsa.decrypt(c.doFinal(msg)));

			rsa = new RSApkcs1(ours[i]);
			rsa.initialize(ours[i], pub, RandomBitsSource.getDefault());
			c.init(javax.crypto.Cipher.DECRYPT_MODE, jdkPriv);
			assertArrayEquals(jdk[i], msg, c.doFinal(rsa.encrypt(msg)));
		}
	}

	@Test
	public void tamperedCiphertextIsADecryptionError() throws Exception {
		// OAEP: a flipped bit fails the label hash check (v1.5 padding could still decode by chance)
		OAEPAlgorithmIdentifier oaep = new OAEPAlgorithmIdentifier();
		RSApkcs1 rsa = new RSApkcs1(oaep);
		rsa.initialize(oaep, pub);
		byte[] ct = rsa.encrypt("secret".getBytes());
		// Flips the lowest bit of the last ciphertext byte.
		ct[ct.length - 1] ^= 1;
		RSApkcs1 dec = new RSApkcs1(oaep);
		dec.initialize(oaep, priv);
		assertThrows(CipherException.class, () -> dec.decrypt(ct));
	}

	@Test
	public void crtPrimitiveMatchesPlainExponentiation() {
		// DOC read as a positive integer is 18 bytes, well below the 768-bit modulus, so the raw
		// operation can take it.
		BigInteger m = new BigInteger(1, DOC);
		RSA rsa = new RSA();
		rsa.setKey(priv);
		BigInteger s = rsa.performOp(m);
		// The private operation must equal plain m^d mod n computed from the JDK's numbers.
		assertEquals(m.modPow(jdkPriv.getPrivateExponent(), jdkPriv.getModulus()), s);
		rsa.setKey(pub);
		// Rekeying the same RSA object with the public key undoes the private operation.
		assertEquals(m, rsa.performOp(s));
	}

	@Test
	public void signaturesMatchJdk() throws Exception {
		AlgorithmIdentifier[] digests = {AlgID.md2, AlgID.md5, AlgID.sha_1};
		String[] jdk = {"MD2withRSA", "MD5withRSA", "SHA1withRSA"};
		for (int i = 0; i < jdk.length; i++) {
			// The three-argument constructor signs DOC at once.
			byte[] ours = new RSAMDSignature(priv, digests[i], DOC).getSigBytes();
			java.security.Signature js = java.security.Signature.getInstance(jdk[i]);
			js.initSign(jdkPriv);
			js.update(DOC);
			// PKCS#1 v1.5 signatures are deterministic, so equal bytes mean the JDK verifies ours
			byte[] theirs = js.sign();
			assertArrayEquals(jdk[i], theirs, ours);

			// The verifier is built from the algorithm identifier alone, so Signature.getInstance
			// must map it back to an RSA signature with the right digest.
			Signature v = Signature.getInstance(new RSAMDSignature(priv, digests[i]).getAlgID());
			v.setPublicKey(pub);
			v.setDocument(DOC);
			v.setSigBytes(theirs);
			assertTrue(jdk[i], v.verify());
		}
	}

	@Test
	public void tamperedSignatureIsRejected() throws Exception {
		byte[] sig = new RSAMDSignature(priv, AlgID.sha_1, DOC).getSigBytes();
		byte[] doc = DOC.clone();
		doc[0] ^= 1;
		RSAMDSignature v = new RSAMDSignature(pub, AlgID.sha_1);
		v.setDocument(doc);
		v.setSigBytes(sig);
		// A changed document gives false, not an exception.
		assertEquals(false, v.verify());
		sig[sig.length - 1] ^= 1;
		v.setDocument(DOC);
		v.setSigBytes(sig);
		// the padding no longer decodes: verify declares AuthenticationException for that
		assertThrows(AuthenticationException.class, v::verify);
	}

	@Test
	public void privateKeyTextAndErasedKeyGiveNoPrivateExponent() throws Exception {
		// erase is applied to a clone, not to the shared priv.
		RSAPrivateKey k = (RSAPrivateKey) priv.clone();
		// The decimal private exponent must not appear in the text form.
		assertFalse(k.toString().contains(k.getExponent().toString()));
		// Encoding works before erase; after it, encoding throws IllegalStateException.
		Utils.toBytes(k);
		k.erase();
		assertThrows(IllegalStateException.class, () -> Utils.toBytes(k));
	}
}
