/*
 * Checks the library's password-based encryption against the JDK's own PBE, PKCS#8 and MAC code.
 * PKCS5 ciphertexts are compared byte for byte with JDK ciphers built by jdkPbe from the shared
 * PASSWORD, so both sides must use the same salt and iteration count. One 512-bit RSA key is made
 * once in generate before any test. It is then wrapped and unwrapped in both directions through
 * EncryptedPrivateKeyInfo. The MAC test rebuilds the RFC 4211 key derivation with MessageDigest
 * and Mac, then checks that a receiver rebuilt from the encoded algorithm identifier yields the
 * same tag.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PKCS#5 / PKCS#12 password-based encryption against the JDK's PBE ciphers, password-protected
 * objects, encrypted PKCS#8 keys read by the JDK and written by it, and the RFC 4211 PBM.
 */
public class PasswordBasedTest {

	static final String PASSWORD = "correct horse";
	/**
	 * A fixed salt makes PKCS5 output repeatable, so it can be compared byte for byte with a JDK
	 * cipher given the same salt and the count 100.
	 */
	static final byte[] SALT = {1, 2, 3, 4, 5, 6, 7, 8};
	static final RandomBitsSource RBS = RandomBitsSource.getDefault();
	/**
	 * Set once by generate before the tests run; the PKCS#8 tests compare its exponent and modulus
	 * with what comes back.
	 */
	static com.ixvetro.crypto.RSAPrivateKey key;

	@BeforeClass
	public static void generate() {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(512, RBS);
		key = (com.ixvetro.crypto.RSAPrivateKey) kpg.generateKeyPair().getPrivate();
	}

	/**
	 * The key spec carries only the password; salt and iteration count reach the cipher through
	 * params, so the caller decides them, and mode picks encryption or decryption.
	 */
	static javax.crypto.Cipher jdkPbe(String name, int mode, PBEParameterSpec params) throws Exception {
		SecretKey k = SecretKeyFactory.getInstance(name).generateSecret(new PBEKeySpec(PASSWORD.toCharArray()));
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(name);
		c.init(mode, k, params);
		return c;
	}

	@Test
	public void everyModeRoundTripsAndMatchesJdk() throws Exception {
		int[] modes = {PKCS5.MD2_DES, PKCS5.MD5_DES, PKCS5.SHA_128RC4, PKCS5.SHA_40RC4, PKCS5.SHA_3DES,
				PKCS5.SHA_2DES, PKCS5.SHA_128RC2, PKCS5.SHA_40RC2};
		// the JDK has no PBE with MD2 or with two-key triple DES
		String[] jdk = {null, "PBEWithMD5AndDES", "PBEWithSHA1AndRC4_128", "PBEWithSHA1AndRC4_40",
				"PBEWithSHA1AndDESede", null, "PBEWithSHA1AndRC2_128", "PBEWithSHA1AndRC2_40"};
		// 23 bytes is not a multiple of the 8-byte block of DES, triple DES and RC2, so those
		// modes must pad, while RC4 output keeps the data length.
		byte[] data = "twenty-three bytes long".getBytes();
		for (int i = 0; i < modes.length; i++) {
			// Decryption below uses a second PKCS5 built from the same four arguments, so a round
			// trip needs no state left over from encrypting.
			byte[] ct = new PKCS5(PASSWORD, SALT, 100, modes[i]).encrypt(data);
			if (jdk[i] != null) {
				javax.crypto.Cipher c = jdkPbe(jdk[i], javax.crypto.Cipher.ENCRYPT_MODE, new PBEParameterSpec(SALT, 100));
				// Equal bytes show that key derivation, IV and padding all match the JDK for that
				// mode.
				assertArrayEquals(jdk[i], c.doFinal(data), ct);
			}
			assertArrayEquals(PKCS5.modeString(modes[i]), data, new PKCS5(PASSWORD, SALT, 100, modes[i]).decrypt(ct));
		}
	}

	@Test
	public void passwordProtectedObjectSurvivesSerialization() throws Exception {
		PasswordProtectedObject ppo = new PasswordProtectedObject("the object",
				new PKCS5(PASSWORD, SALT, 100, PKCS5.SHA_3DES));
		// The object is encrypted before it is written, so the deserialized copy is decrypted with
		// whatever password setPassword gives it.
		ppo.encrypt();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(ppo);
		PasswordProtectedObject read = (PasswordProtectedObject) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// A wrong password has to raise CipherException rather than return an object.
		read.setPassword("wrong horse");
		assertThrows(CipherException.class, read::decrypt);
		read.setPassword(PASSWORD);
		assertEquals("the object", read.decrypt());
	}

	@Test
	public void encryptedPkcs8InteroperatesWithJdk() throws Exception {
		// The salt comes from RBS, so the JDK has to take salt and count from the encoding through
		// getAlgParameters, as the next call does.
		byte[] ours = new PrivateKeyPKCS8(key, PASSWORD, PKCS5.SHA_3DES, RBS).getEncoded();
		EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(ours);
		javax.crypto.Cipher c = jdkPbe("PBEWithSHA1AndDESede", javax.crypto.Cipher.DECRYPT_MODE,
				info.getAlgParameters().getParameterSpec(PBEParameterSpec.class));
		RSAPrivateKey jdkKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(info.getKeySpec(c));
		assertEquals(key.getExponent(), jdkKey.getPrivateExponent());

		// The other direction: the JDK encrypts its own PKCS#8 encoding with SALT and 100
		// iterations, and the library must read it back with PASSWORD.
		c = jdkPbe("PBEWithSHA1AndDESede", javax.crypto.Cipher.ENCRYPT_MODE, new PBEParameterSpec(SALT, 100));
		byte[] theirs = new EncryptedPrivateKeyInfo(c.getParameters(), c.doFinal(jdkKey.getEncoded())).getEncoded();
		PrivateKey read = new PrivateKeyPKCS8(PASSWORD, new UnsyncByteArrayInputStream(theirs)).getKey();
		assertEquals(key.getModulus(), ((com.ixvetro.crypto.RSAPrivateKey) read).getModulus());
		// With the wrong password the reading constructor fails with IOException.
		assertThrows(java.io.IOException.class,
				() -> new PrivateKeyPKCS8("wrong horse", new UnsyncByteArrayInputStream(theirs)));
	}

	@Test
	public void cloneOfAKeyReadFromItsDerDecryptsWithTheSamePassword() throws Exception {
		byte[] encoded = new PrivateKeyPKCS8(key, PASSWORD, PKCS5.SHA_3DES, RBS).getEncoded();
		// The clone is re-encoded and decrypted again with PASSWORD, so cloning a key read from
		// DER must keep everything getEncoded needs.
		PrivateKeyPKCS8 copy = (PrivateKeyPKCS8) new PrivateKeyPKCS8(PASSWORD,
				new UnsyncByteArrayInputStream(encoded)).clone();
		PrivateKey read = new PrivateKeyPKCS8(PASSWORD, new UnsyncByteArrayInputStream(copy.getEncoded())).getKey();
		assertEquals(key.getExponent(), ((com.ixvetro.crypto.RSAPrivateKey) read).getExponent());
	}

	@Test
	public void rsaPrivateKeyPkcs8UsesPbeWithMd5AndDes() throws Exception {
		RSAPrivateKeyPKCS8 wrapped = new RSAPrivateKeyPKCS8(key, RBS);
		// The password is set after construction and before Utils.toBytes encodes, since the
		// encoding is encrypted with it.
		wrapped.setPassword(PASSWORD);
		byte[] encoded = Utils.toBytes(wrapped);
		EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(encoded);
		// Only a JDK PBEWithMD5AndDES cipher is offered for decryption, so success shows this
		// class encrypts with that scheme.
		PKCS8EncodedKeySpec spec = info.getKeySpec(jdkPbe("PBEWithMD5AndDES", javax.crypto.Cipher.DECRYPT_MODE,
				info.getAlgParameters().getParameterSpec(PBEParameterSpec.class)));
		assertEquals(key.getModulus(), ((RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(spec)).getModulus());

		// The no-argument form needs its password before input, which reads and decrypts the
		// encoding.
		RSAPrivateKeyPKCS8 read = new RSAPrivateKeyPKCS8();
		read.setPassword(PASSWORD);
		read.input(new UnsyncByteArrayInputStream(encoded));
		assertEquals(key.getExponent(), read.getKey().getExponent());
	}

	@Test
	public void passwordBasedMacMatchesRfc4211WithJdkPrimitives() throws Exception {
		byte[] pw = PASSWORD.getBytes(), data = "message to protect".getBytes();
		PasswordBasedMAC sender = new PasswordBasedMAC(AlgID.PasswordBasedMac, pw, RBS);
		// The tag is copied before the sender is used again.
		byte[] tag = sender.computeDigest(data).clone();

		// RFC 4211 4.4: key = SHA-1 iterated count times over password || salt, then HMAC-SHA1
		java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA-1");
		sha1.update(pw);
		// The first round hashes the password followed by the salt, and the loop adds count minus
		// one rounds: with count 3 the key is SHA-1(SHA-1(SHA-1(password || salt))), with count 1
		// just the first hash.
		byte[] k = sha1.digest(sender.getSalt());
		for (int i = 1; i < sender.getCount(); i++)
			k = sha1.digest(k);
		Mac hmac = Mac.getInstance("HmacSHA1");
		hmac.init(new SecretKeySpec(k, "HmacSHA1"));
		assertArrayEquals(hmac.doFinal(data), tag);

		// the receiver takes salt, count and algorithms from the encoded identifier
		AlgorithmIdentifier sent = new AlgorithmIdentifier(Utils.toStream(sender.getAlgID()));
		assertArrayEquals(tag, new PasswordBasedMAC(sent, pw).computeDigest(data));

		// switched to HMAC-MD5 after use, both the MAC and the identifier sent follow
		sender.setMacAlgID(AlgID.hmacMD5);
		tag = sender.computeDigest(data).clone();
		hmac = Mac.getInstance("HmacMD5");
		// The derived key k is reused unchanged: switching the MAC algorithm changes only the
		// HMAC, not salt, count or key derivation.
		hmac.init(new SecretKeySpec(k, "HmacMD5"));
		assertArrayEquals(hmac.doFinal(data), tag);
		sent = new AlgorithmIdentifier(Utils.toStream(sender.getAlgID()));
		assertArrayEquals(tag, new PasswordBasedMAC(sent, pw).computeDigest(data));
	}
}
