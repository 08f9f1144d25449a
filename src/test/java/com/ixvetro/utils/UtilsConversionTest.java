/*
 * Checks base64, hex, UTF-8 and ASN.1 time conversions against fixed examples, the JDK's UTF-8
 * encoder and round trips.
 */
package com.ixvetro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

/**
 * The text conversions: base64 against RFC 4648, hex, UTF-8 against the JDK, ASN.1 time strings.
 */
public class UtilsConversionTest {

	static byte[] b(String s) {
		// ISO-8859-1 maps each char below 256 to one byte, so test strings become exactly those
		// bytes.
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void base64() {
		assertEquals("", Utils.toBase64(b(""), false));
		assertEquals("Zg==", Utils.toBase64(b("f"), false));
		assertEquals("Zm8=", Utils.toBase64(b("fo"), false));
		assertEquals("Zm9vYmFy", Utils.toBase64(b("foobar"), false));
		// With a separator argument, one is added after the last line too.
		assertEquals("Zm9vYg==\r\n", Utils.toBase64(b("foob"), "\r\n"));
		byte[] longer = new byte[49];
		// 49 bytes give 68 base64 characters, so the text breaks after 64 and the rest goes on a
		// second line.
		String lines = Utils.toBase64(longer, "\n");
		assertEquals(64, lines.indexOf('\n'));
		assertArrayEquals(longer, Utils.fromBase64(lines));
		// Line breaks inside the input are skipped when decoding.
		assertArrayEquals(b("foobarfo"), Utils.fromBase64("Zm9vYmFy\r\nZm8="));
		assertThrows(IllegalArgumentException.class, () -> Utils.fromBase64("Zm9*"));
	}

	@Test
	public void hex() {
		assertEquals("00017f80ff", Utils.toHexString(new byte[] {0, 1, 0x7f, (byte) 0x80, (byte) 0xff}));
		assertArrayEquals(new byte[] {0, 1, 0x7f, (byte) 0x80, (byte) 0xff}, Utils.fromHexString("00017F80ff"));
		// An odd number of hex digits is rejected.
		assertThrows(NumberFormatException.class, () -> Utils.fromHexString("abc"));
	}

	@Test
	public void utf8() {
		// one to four octets, up to U+10FFFF
		String s = "a\u00e9\u20ac\ud834\udd1e\ud900\udc00\udbff\udfff";
		byte[] jdk = s.getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(jdk, Utils.toUTF8(s));
		assertEquals(s, Utils.fromUTF8(jdk));
		// A lead byte followed by a non-continuation byte, a three-byte sequence cut short, a lone
		// continuation byte and a five-byte lead must each fail.
		String[] bad = {"c3 28", "e2 82", "80", "f8 88 80 80 80"};
		for (String h : bad)
			assertThrows(h, InvalidFormatException.class, () -> Utils.fromUTF8(Utils.fromHexString(h.replace(" ", ""))));
	}

	@Test
	public void asn1TimeStrings() {
		// 2004-03-05 07:08:09 UTC
		Date d = new Date(1078470489000L);
		assertEquals("040305070809Z", Utils.formatDate(d));
		// The flag selects four-digit years.
		assertEquals("20040305070809Z", Utils.formatDate(d, true));
		assertEquals(d, Utils.parseDate("040305070809Z"));
		assertEquals(d, Utils.parseDate("20040305070809Z", true));
		// 12:38:09 at +05:30 is 07:08:09 UTC, the same instant.
		assertEquals(d, Utils.parseDate("20040305123809+0530", true));
		// Without seconds the time is read with seconds zero, 9000 ms before d.
		assertEquals(new Date(1078470480000L), Utils.parseDate("0403050708Z"));
		// two-digit years: 49 is 2049, 50 is 1950
		assertEquals(2493072000000L, Utils.parseDate("490101000000Z").getTime());
		assertEquals(-631152000000L, Utils.parseDate("500101000000Z").getTime());
	}
}
