/*
 * Checks the library's block and stream ciphers against published test vectors and against
 * javax.crypto run on the same key, IV and data. Most cases set an engine up with
 * initialize(identifier, key, padding), encrypt, compare, then pass it to decryptsBack, which sets
 * the IV again so the same engine can decrypt its own output. Further tests check that
 * Cipher.getInstance picks the engine class an identifier names, that bad keys and bad PKCS #5
 * padding throw the declared exceptions, and that an engine which has encrypted refuses to decrypt
 * until it is set up again.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.ixvetro.utils.Utils;

/**
 * The ciphers against FIPS 197, RFC 2268, RFC 6229 and the JDK's javax.crypto; getInstance by
 * identifier; the errors for wrong keys and bad padding; the encrypt/decrypt guard.
 */
public class CipherTest {

	/**
	 * Bytes 00 to 1f; key(n) takes the first n of them, so the 16-, 24- and 32-byte prefixes are
	 * the AES keys of FIPS 197 appendix C.
	 */
	static final byte[] KEY = hex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
	/**
	 * Sixteen bytes for AES; DES-family tests cut copies to their 8-byte block.
	 */
	static final byte[] IV = hex("f0e1d2c3b4a5968778695a4b3c2d1e0f");
	static final byte[] FIPS197_PLAIN = hex("00112233445566778899aabbccddeeff");

	static byte[] hex(String s) {
		return Utils.fromHexString(s);
	}

	/**
	 * copyOf pads a with zeros to the full length, and arraycopy then fills that tail with b; a
	 * 16-byte and an 8-byte array give 24 bytes.
	 */
	static byte[] concat(byte[] a, byte[] b) {
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}

	static SymmetricKey key(int length) {
		return new SymmetricKey(Arrays.copyOf(KEY, length));
	}

	/** A new setup (here the same IV) lets the engine turn from encrypting to decrypting. */
	static void decryptsBack(Cipher c, byte[] encrypted, byte[] clear, boolean padding) throws Exception {
		c.setIV(c.getIV());
		assertArrayEquals(clear, c.decrypt(encrypted, padding));
	}

	static byte[] jdkEncrypt(String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(transformation);
		// The key algorithm is the transformation up to its first slash, e.g. "DESede" from
		// "DESede/CBC/NoPadding".
		SecretKeySpec spec = new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/')));
		// A null IV stands for ECB, which takes no IV parameter.
		if (iv == null)
			c.init(javax.crypto.Cipher.ENCRYPT_MODE, spec);
		else
			c.init(javax.crypto.Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	@Test
	public void desTripleDesAndAesInEcbAndCbcWithAndWithoutPadding() throws Exception {
		byte[] k16 = Arrays.copyOf(KEY, 16);
		// For the 16-byte DES_EDE row the JDK gets K1 K2 K1 as 24 bytes, since it wants a
		// full-length key; matching outputs show the engine treats 16 bytes as two-key triple DES.
		Object[][] engines = {
			// engine, ECB id, CBC id, key length, JDK name, JDK key
			{new DES(), AlgID.desECB, AlgID.desCBC, 8, "DES", Arrays.copyOf(KEY, 8)},
			{new DES_EDE(), AlgID.DES_EDE3_ECB, AlgID.DES_EDE3_CBC, 16, "DESede", concat(k16, Arrays.copyOf(KEY, 8))},
			{new DES_EDE(), AlgID.DES_EDE3_ECB, AlgID.DES_EDE3_CBC, 24, "DESede", Arrays.copyOf(KEY, 24)},
			{new AES(), AlgID.aes128_ECB, AlgID.aes128_CBC, 16, "AES", k16},
			{new AES(), AlgID.aes192_ECB, AlgID.aes192_CBC, 24, "AES", Arrays.copyOf(KEY, 24)},
			{new AES(), AlgID.aes256_ECB, AlgID.aes256_CBC, 32, "AES", KEY},
		};
		// Eight bytes of text zero-extended to 37, which is a multiple of neither 8 nor 16, so the
		// padded runs end in a partial block.
		byte[] data = Arrays.copyOf(hex("5468652071756963"), 37);
		for (Object[] e : engines) {
			BlockCipher c = (BlockCipher) e[0];
			for (boolean cbc : new boolean[] {false, true}) {
				// The IV is cut to the block size: 8 bytes for DES and DES_EDE, 16 for AES.
				byte[] iv = cbc ? Arrays.copyOf(IV, c.blockSize()) : null;
				AlgorithmIdentifier alg = cbc ? new CBCAlgorithmIdentifier((AlgorithmIdentifier) e[2], iv)
						: (AlgorithmIdentifier) e[1];
				for (boolean pkcs5 : new boolean[] {false, true}) {
					// Without padding the data is cut to 32 bytes, a whole number of 8- and
					// 16-byte blocks; with PKCS #5 an AES run pads 37 bytes to 48 with eleven
					// bytes of 0x0b.
					byte[] clear = Arrays.copyOf(data, pkcs5 ? data.length : 32);
					// The same engine object is set up afresh on each pass, so initialize must
					// drop the state of the previous run.
					c.initialize(alg, key((Integer) e[3]), pkcs5 ? Padding.PKCS5 : Padding.NONE);
					byte[] encrypted = c.encrypt(clear);
					String t = e[4] + (cbc ? "/CBC/" : "/ECB/") + (pkcs5 ? "PKCS5Padding" : "NoPadding");
					assertArrayEquals(t + " " + e[3], jdkEncrypt(t, (byte[]) e[5], iv, clear), encrypted);
					decryptsBack(c, encrypted, clear, true);
				}
			}
		}
		// FIPS 197 appendix C.1 to C.3
		String[] fips = {"69c4e0d86a7b0430d8cdb78070b4c55a", "dda97ca4864cdfe06eaf70a0ec0d7191",
				"8ea2b7ca516745bfeafc49904b496089"};
		AlgorithmIdentifier[] ecb = {AlgID.aes128_ECB, AlgID.aes192_ECB, AlgID.aes256_ECB};
		for (int i = 0; i < 3; i++) {
			AES aes = new AES(ecb[i]);
			// i = 0, 1, 2 gives keys of 16, 24 and 32 bytes.
			aes.initialize(ecb[i], key(16 + 8 * i), Padding.NONE);
			assertArrayEquals(hex(fips[i]), aes.encrypt(FIPS197_PLAIN));
		}
	}

	@Test
	public void cbcDecryptsIntoItsOwnBuffer() throws Exception {
		AES aes = new AES();
		aes.initialize(new CBCAlgorithmIdentifier(AlgID.aes128_CBC, IV), key(16), Padding.NONE);
		// KEY is 32 bytes, two AES blocks, so decrypting must keep each ciphertext block as the
		// chaining value of the next while writing over the same array.
		byte[] buffer = aes.encrypt(KEY);
		aes.setIV(IV);
		aes.decrypt(buffer, 0, buffer.length, buffer, 0);
		assertArrayEquals(KEY, buffer);
	}

	@Test
	public void arcfourRc2BlowfishAndNullCipher() throws Exception {
		// RFC 6229, 40-bit key, keystream bytes 0 to 31, in two calls
		Arcfour rc4 = new Arcfour();
		rc4.initialize(new SymmetricKey(hex("0102030405")));
		// Encrypting zeros yields the keystream itself; two calls of 16 matching one 32-byte
		// vector show the keystream position carries over between calls.
		byte[] stream = concat(rc4.encrypt(new byte[16]), rc4.encrypt(new byte[16]));
		assertArrayEquals(hex("b2396305f03dc027ccc3524a0a1118a86982944f18fc82d589c403a47a0d0919"), stream);
		decryptsBack(rc4, stream, new byte[32], true);

		// RFC 2268 section 5: 63 effective key bits; one CBC block with a zero IV is the plain cipher
		RC2 rc2 = new RC2();
		rc2.initialize(new RC2AlgorithmIdentifier(new byte[8], 63), new SymmetricKey(new byte[8]), Padding.NONE);
		byte[] block = rc2.encrypt(new byte[8]);
		assertArrayEquals(hex("ebb773f993278eff"), block);
		decryptsBack(rc2, block, new byte[8], true);

		// Blowfish, the published all-zero vector
		Blowfish bf = new Blowfish();
		bf.initialize(AlgID.blowfishECB, new SymmetricKey(new byte[8]), Padding.NONE);
		block = bf.encrypt(new byte[8]);
		assertArrayEquals(hex("4ef997456198dd78"), block);
		decryptsBack(bf, block, new byte[8], true);

		NullCipher nc = new NullCipher();
		// No identifier; the one-byte key only lets the engine be set up, and output equals input.
		nc.initialize(null, key(1));
		byte[] data = hex("0102030405");
		assertArrayEquals(data, nc.encrypt(data));
		decryptsBack(nc, data, data, false);
	}

	@Test
	public void getInstanceReturnsTheEngineTheIdentifierNames() throws Exception {
		Object[][] table = {
			{AlgID.desECB, DES.class}, {AlgID.desCBC, DES.class},
			{AlgID.DES_EDE3_ECB, DES_EDE.class}, {AlgID.DES_EDE3_CBC, DES_EDE.class},
			{AlgID.aes128_ECB, AES.class}, {AlgID.aes192_CBC, AES.class}, {AlgID.aes256_ECB, AES.class},
			{AlgID.RC2_CBC, RC2.class}, {AlgID.RC4, Arcfour.class},
			{AlgID.blowfishECB, Blowfish.class}, {AlgID.blowfishCBC, Blowfish.class},
		};
		for (Object[] row : table) {
			AlgorithmIdentifier alg = (AlgorithmIdentifier) row[0];
			Cipher c = Cipher.getInstance(alg);
			// Both ECB and CBC identifiers of a family map to one class, and getAlgID must report
			// the OID it was built from.
			assertEquals(alg.toString(), row[1], c.getClass());
			assertEquals(alg.toString(), alg.getOID(), c.getAlgID().getOID());
		}
		// Given a key, getInstance returns an engine ready to encrypt; the result is the FIPS 197
		// C.2 vector.
		Cipher aes192 = Cipher.getInstance(AlgID.aes192_ECB, key(24));
		assertArrayEquals(hex("dda97ca4864cdfe06eaf70a0ec0d7191"), aes192.encrypt(FIPS197_PLAIN, false));
		// md5 names a digest, not a cipher.
		assertThrows(AlgorithmIdentifierException.class, () -> Cipher.getInstance(AlgID.md5));
	}

	@Test
	public void wrongKeysAndBadPaddingRaiseTheDeclaredExceptions() throws Exception {
		// A 16-byte key does not fit the AES-256 identifier, nor 20 bytes any AES key length.
		assertThrows(InvalidKeyException.class, () -> Cipher.getInstance(AlgID.aes256_CBC, key(16)));
		assertThrows(InvalidKeyException.class, () -> new AES(128, 0).setKey(key(20)));
		assertThrows(InvalidKeyException.class, () -> new DES().setKey(null));
		// DES_EDE raises IllegalArgumentException for a length other than 8, 16 or 24
		assertThrows(IllegalArgumentException.class, () -> new DES_EDE().setKey(key(12)));

		AES aes = new AES();
		aes.initialize(AlgID.aes128_ECB, key(16), Padding.NONE);
		assertThrows(CipherException.class, () -> aes.encrypt(new byte[10]));
		// a last byte of 0, and a last byte 2 after a 1
		for (byte[] clear : new byte[][] {new byte[16], hex("00000000000000000000000000000102")}) {
			// Encrypting without padding and then decrypting with PKCS #5 switched on makes the
			// unpadding read the clear text's last bytes as padding; a count of 0 and pad bytes
			// that differ from the count must both fail.
			aes.setPadding(Padding.NONE.getValue());
			byte[] encrypted = aes.encrypt(clear);
			aes.setPadding(Padding.PKCS5.getValue());
			assertThrows(CipherException.class, () -> aes.decrypt(encrypted));
		}
	}

	@Test
	public void oneDirectionAtATimeAndOnlyWithItsKey() throws Exception {
		DES des = new DES(1);
		// Encrypting before any key is set throws.
		assertThrows(CipherException.class, () -> des.encrypt(new byte[8]));
		byte[] iv = Arrays.copyOf(IV, 8);
		des.initialize(new CBCAlgorithmIdentifier(AlgID.desCBC, iv), key(8), Padding.PKCS5);
		byte[] data = hex("0102030405");
		byte[] encrypted = des.encrypt(data);
		// After encrypting, decrypting needs a new setup; setIV gives it, and after that
		// encrypting is refused in turn.
		assertThrows(CipherException.class, () -> des.decrypt(encrypted));
		des.setIV(iv);
		assertArrayEquals(data, des.decrypt(encrypted));
		assertThrows(CipherException.class, () -> des.encrypt(data));

		DES encryptOnly = new DES();
		// Only an encryption key is given, so encrypting works but decrypting throws even after
		// setIV.
		encryptOnly.setEncryptionKey(key(8));
		assertEquals(8, encryptOnly.encrypt(new byte[8], false).length);
		encryptOnly.setIV(null);
		assertThrows(CipherException.class, () -> encryptOnly.decrypt(new byte[8], false));
	}
}
