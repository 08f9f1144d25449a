/*
 * Generates a key for each listed cipher, checks its length and that the cipher encrypts and
 * decrypts with it, then checks DES parity and weak-key handling with a scripted random source.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

/**
 * Symmetric key generation for each cipher; DES key parity and the weak-key checks.
 */
public class SymmetricKeyGeneratorTest {

	@Test
	public void generatedKeysFitTheirCiphers() throws Exception {
		// Each row pairs an algorithm with its key length in bytes.
		Object[][] table = {
			{AlgID.desECB, 8}, {AlgID.desCBC, 8}, {AlgID.DES_EDE3_ECB, 24}, {AlgID.DES_EDE3_CBC, 24},
			{AlgID.aes128_ECB, 16}, {AlgID.aes192_CBC, 24}, {AlgID.aes256_CBC, 32},
			{AlgID.RC2_CBC, 16}, {AlgID.RC4, 16},
			{AlgID.blowfishECB, 16}, {AlgID.blowfishCBC, 16},
		};
		// 32 bytes, a whole number of 8- and 16-byte blocks for every block cipher in the table.
		byte[] data = Utils.fromHexString("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
		for (Object[] row : table) {
			AlgorithmIdentifier alg = (AlgorithmIdentifier) row[0];
			SymmetricKey key = SymmetricKeyGenerator.getInstance(alg).generateKey();
			assertEquals(alg.toString(), row[1], key.getBytes().length);
			if (key instanceof DESKey)
				assertTrue(CryptoUtils.checkKeyParity(key, 1) && !CryptoUtils.isDesWeakKey(key));
			Cipher c = Cipher.getInstance(alg, key);
			byte[] encrypted = c.encrypt(data, false);
			assertNotEquals(Utils.toHexString(data), Utils.toHexString(encrypted));
			// Decryption is checked by CipherTest.decryptsBack with the same flag.
			CipherTest.decryptsBack(c, encrypted, data, false);
		}
		assertNotEquals(SymmetricKeyGenerator.getInstance(AlgID.aes128_CBC).generateKey(),
				SymmetricKeyGenerator.getInstance(AlgID.aes128_CBC).generateKey());
	}

	@Test
	public void desKeysGetOddParityAndWeakOnesAreRedrawn() {
		// a source that gives eight zero bytes (a weak key once the parity is set), then 08 09 .. 0f
		RandomBitsSource source = new RandomBitsSource() {
			int n;
			// Counter n makes bytes 0 to 7 zero and every later byte i equal to i.
			public byte randomByte() { int i = n++; return (byte) (i < 8 ? 0 : i); }
			public void clear() {}
			public void seed(EntropySource e) {}
			public void seed(byte[] b) {}
		};
		SymmetricKey key = SymmetricKeyGenerator.getInstance(AlgID.desCBC).generateKey(source);
		// Eight zero bytes with odd parity set become 0101010101010101, a weak key, so the key is
		// redrawn from 08 to 0f: 08 has one bit set and stays, 09 has two and drops to 08, 0a
		// becomes 0b, 0b stays, 0c becomes 0d, 0d and 0e stay, 0f becomes 0e.
		assertEquals("08080b0b0d0d0e0e", Utils.toHexString(key.getBytes()));

		DESKey k = new DESKey(Utils.fromHexString("00ff000000000000" + "1f1f1f1f0e0e0e0f"), AlgID.DES_EDE3_CBC);
		assertFalse(k.checkParity(1) || k.isWeak());
		// Setting parity turns 00 into 01, ff into fe and the last 0f into 0e; bytes with an odd
		// bit count stay.
		k.setParity(1);
		assertArrayEquals(Utils.fromHexString("01fe0101010101011f1f1f1f0e0e0e0e"), k.getBytes());
		assertTrue(k.checkParity(1) && CryptoUtils.checkKeyParity(k, 1) && !CryptoUtils.checkKeyParity(k, 0));
		// The second eight bytes are now 1f1f1f1f0e0e0e0e, a DES weak key, and isWeak reports true
		// for the whole key.
		assertTrue(k.isWeak());
		assertTrue(CryptoUtils.isDesWeakKey(new SymmetricKey(Utils.fromHexString("fefefefefefefefe"))));
		assertTrue(new DESKey(Utils.fromHexString("01fe01fe01fe01fe"), AlgID.desECB).isSemiWeak());
		assertTrue(new DESKey(Utils.fromHexString("1f1f01010e0e0101"), AlgID.desECB).isPossiblyWeak());
		DESKey plain = new DESKey(Utils.fromHexString("133457799bbcdff1"), AlgID.desECB);
		assertFalse(plain.isWeak() || plain.isSemiWeak() || plain.isPossiblyWeak());
	}
}
