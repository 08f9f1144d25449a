/*
 * Checks each digest against fixed expected hex values, both in one call and in pieces, and checks
 * that a clone carries on the running state. It also checks that the digest streams hash exactly
 * the bytes that pass through them, and that HMAC handles rekeying and init. The helpers b and hex
 * are shared by all three tests, and hex must run computeCurrent before getDigestBits.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import com.ixvetro.utils.Utils;

/**
 * The digests against RFC 1319/1320/1321 and FIPS 180-4, also through the digest streams, and
 * HMAC against RFC 2104/2202.
 */
public class DigestTest {

	/**
	 * Two 40-character halves give an 80-byte input.
	 */
	static final String DIGITS = "1234567890123456789012345678901234567890" + "1234567890123456789012345678901234567890";

	static byte[] b(String s) {
		// ISO-8859-1 turns each char into exactly one byte, so the hashed bytes match the string.
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	static String hex(MessageDigest md) {
		md.computeCurrent();
		return Utils.toHexString(md.getDigestBits());
	}

	@Test
	public void digestsGiveThePublishedValues() throws Exception {
		// Each row holds a digest, an input string and the expected lowercase hex.
		Object[][] table = {
			{MessageDigest.getInstance(AlgID.md2), DIGITS, "d5976f79d83d3a0dc9806c3c66f3efd8"},
			{new MD4(), DIGITS, "e33b4ddc9c38f2199c3e7b164fcc0536"},
			{MessageDigest.getInstance(AlgID.md5), DIGITS, "57edf4a22be3c955ac49da2e2107b67a"},
			{MessageDigest.getInstance(AlgID.sha_1), "abc", "a9993e364706816aba3e25717850c26c9cd0d89d"},
			{MessageDigest.getInstance(AlgID.sha_256), "abc",
				"ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"},
			{MessageDigest.getInstance(AlgID.sha_384), "abc", "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded163"
				+ "1a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7"},
			{MessageDigest.getInstance(AlgID.sha_512), "abc", "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea2"
				+ "0a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f"},
		};
		for (Object[] row : table) {
			MessageDigest md = (MessageDigest) row[0];
			assertEquals(md.algName(), row[2], Utils.toHexString(md.computeDigest(b((String) row[1]))));
			// computeCurrent leaves the hashing open: a prefix, then the rest, on the digest and a clone
			byte[] data = b((String) row[1]);
			// The digest has already taken the whole input at the line above, so it is reset
			// before the split run.
			md.init();
			// Needs a non-empty input: for "abc" this feeds "ab", leaving 'c' for the update after
			// cloning.
			md.update(data, 0, data.length - 1);
			md.computeCurrent();
			// The clone is taken between computeCurrent and the last byte, and it must match on
			// its own, so it keeps a separate copy of the running state.
			MessageDigest copy = (MessageDigest) md.clone();
			md.update(data[data.length - 1]);
			copy.update(data[data.length - 1]);
			assertEquals(md.algName(), row[2], hex(md));
			assertEquals(md.algName(), row[2], hex(copy));
		}
	}

	@Test
	public void digestStreamsHashWhatPassesThrough() throws Exception {
		DigestInputStream in = new DigestInputStream(new ByteArrayInputStream(b(DIGITS)),
				MessageDigest.getInstance(AlgID.md5));
		byte[] read = new byte[100];
		int n = in.read(read, 0, 50);
		// From the 80 bytes, the first read gives 50 and this one the other 30 at offset n, so n
		// ends at 80.
		n += in.read(read, n, 50);
		assertEquals(DIGITS, new String(read, 0, n, StandardCharsets.ISO_8859_1));
		assertEquals("57edf4a22be3c955ac49da2e2107b67a", Utils.toHexString(in.computeCurrent()));

		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		DigestOutputStream out = new DigestOutputStream(sink, MessageDigest.getInstance(AlgID.sha_256));
		out.write('a');
		// Offset 1 and length 2 write only "bc", so the stray x bytes are neither passed on nor
		// hashed.
		out.write(b("xbcx"), 1, 2);
		assertEquals("abc", sink.toString("ISO-8859-1"));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				Utils.toHexString(out.computeCurrent()));
	}

	@Test
	public void hmacWithMd5AndSha1() throws Exception {
		byte[] key = new byte[16];
		Arrays.fill(key, (byte) 0x0b);
		HMAC md5 = new HMAC(AlgID.md5, key);
		md5.update(b("Hi There"));
		assertEquals("9294727a3638bb1c13f48ef8158bfc9d", hex(md5));
		// a key longer than the block is hashed first (RFC 2202 test 6); the HMAC can be keyed again
		byte[] longKey = new byte[80];
		Arrays.fill(longKey, (byte) 0xaa);
		// The result must not depend on "Hi There", so setKey also drops the data hashed so far.
		md5.setKey(longKey);
		md5.update(b("Test Using Larger Than Block-Size Key - Hash Key First"));
		assertEquals("6b1ab7fe4bd7bf8f0b62e6ce61b9d0cd", hex(md5));

		MessageDigest sha = MessageDigest.getInstance(AlgID.hmacSHA);
		((HMAC) sha).setKey(b("Jefe"));
		sha.update(b("what do ya"));
		sha.computeCurrent();
		sha.update(b(" want for nothing?"));
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", hex(sha));
		// init clears the data but keeps the key, so the one-piece message gives the same value.
		sha.init();
		sha.update(b("what do ya want for nothing?"));
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", hex(sha));
	}
}
