/*
 * Checks the random sources: the length and freshness of their output, and the exact block layout
 * of the MD5 generator, rebuilt with the JDK's MD5. assertFreshBytes is the shared check that two
 * draws have the asked length and differ.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/**
 * The random sources: the default one, the digest generator against the JDK's MD5, the entropy
 * sources.
 */
public class RandomTest {

	static void assertFreshBytes(byte[] first, byte[] second, int length) {
		assertEquals(length, first.length);
		assertEquals(length, second.length);
		// Two equal draws would mean repeated output; at the lengths used here a chance match is
		// negligible.
		assertFalse(Arrays.equals(first, second));
	}

	@Test
	public void defaultSourceGivesFreshBytesOfTheLengthAsked() {
		RandomBitsSource rbs = RandomBitsSource.getDefault();
		assertEquals(MD5RandomBitsSource.class, rbs.getClass());
		assertFreshBytes(rbs.randomBytes(new byte[37]), rbs.randomBytes(new byte[37]), 37);
		// two sources seeded from the default entropy source
		assertFreshBytes(new MD5RandomBitsSource(true).randomBytes(new byte[16]),
				new MD5RandomBitsSource(true).randomBytes(new byte[16]), 16);
	}

	@Test
	public void digestSourceHashesItsSeedWithACounter() throws Exception {
		MD5RandomBitsSource rbs = new MD5RandomBitsSource(false);
		// Constructed with false, the source has no seed and refuses output until seed is called.
		assertThrows(IllegalStateException.class, () -> rbs.randomByte());
		byte[] entropy = "entropy".getBytes("ASCII");
		rbs.seed(entropy);
		// seed = MD5(64 zero bytes | entropy); block i = MD5(seed | i as 8 bytes, big-endian)
		java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
		md5.update(new byte[64]);
		byte[] seed = md5.digest(entropy);
		ByteBuffer expected = ByteBuffer.allocate(48);
		for (long i = 0; i < 3; i++) {
			md5.update(seed);
			expected.put(md5.digest(ByteBuffer.allocate(8).putLong(i).array()));
		}
		// 41 bytes take the first two 16-byte blocks and 9 bytes of the third, so the next
		// randomByte must be byte 41 of the expected 48.
		byte[] out = new byte[41];
		rbs.randomBytes(out);
		assertArrayEquals(Arrays.copyOf(expected.array(), 41), out);
		assertEquals(expected.array()[41], rbs.randomByte());
	}

	@Test
	public void entropySourcesGiveFreshBytes() {
		EntropySource sr = new SREntropySource();
		assertFreshBytes(sr.generateBytes(new byte[16]), sr.generateBytes(new byte[16]), 16);
		EntropySource spinner = new SpinnerEntropySource(10);
		assertFreshBytes(spinner.generateBytes(new byte[8]), spinner.generateBytes(new byte[8]), 8);
	}
}
