/*
 * Walks small hex inputs through the constructed-stream readers: nested definite and indefinite
 * bodies, closing each inner stream before its outer one, the outer stream left just behind the
 * element it read, reading the body of an indefinite element through its header, and the format
 * errors for malformed input.
 */
package com.ixvetro.ASN1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/**
 * Stream parsing of constructed contents, as the crypto and cert classes do it.
 */
public class ASN1ConstructedStreamTest {

	static InputStream in(String hex) {
		// Spaces only group the bytes for reading and are removed before decoding.
		return new ByteArrayInputStream(Utils.fromHexString(hex.replace(" ", "")));
	}

	@Test
	public void readsDefiniteLengthSequenceAndStopsBehindIt() throws IOException {
		// SEQUENCE { INTEGER 5, [1] IMPLICIT SEQUENCE { INTEGER 7 } }, then NULL
		InputStream outer = in("30 08 02 01 05 a1 03 02 01 07 05 00");
		ASN1ConstructedInputStream s = new ASN1SequenceInputStream(outer);
		assertEquals(5, ASN1Integer.inputValue(s).intValue());
		// a1 is context-specific constructed [1], so the current tag number is 1.
		assertTrue(s.hasMoreData() && s.getCurrentTag() == 1);
		// Overrides the current tag so the implicitly tagged [1] element can be opened as a
		// SEQUENCE.
		s.setCurrentTag(ASN1.SEQUENCE);
		ASN1ConstructedInputStream inner = new ASN1SequenceInputStream(s);
		assertEquals(7, ASN1Integer.inputValue(inner).intValue());
		assertFalse(inner.hasMoreData());
		inner.terminate();
		assertFalse(s.hasMoreData());
		// A definite body that has been read to its end returns -1.
		assertEquals(-1, s.read());
		s.terminate();
		assertTrue(ASN1Utils.inputASN1Object(outer) instanceof ASN1Null);
	}

	@Test
	public void readsIndefiniteLengthSetAndItsEndOfContents() throws IOException {
		// SET (indefinite) { INTEGER 5, SEQUENCE (indefinite) { NULL } }, then BOOLEAN TRUE
		InputStream outer = in("31 80 02 01 05 30 80 05 00 00 00 00 00 01 01 ff");
		ASN1ConstructedInputStream set = new ASN1SetInputStream(outer);
		assertEquals(ASN1.INTEGER, set.getCurrentTag());
		assertEquals(5, ASN1Integer.inputValue(set).intValue());
		ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(set);
		assertTrue(ASN1Utils.inputASN1Object(seq) instanceof ASN1Null);
		assertFalse(seq.hasMoreData());
		seq.terminate();
		assertFalse(set.hasMoreData());
		set.terminate();
		assertTrue(ASN1Boolean.inputValue(outer));
		// [2] context-specific constructed, read by tag
		ASN1ConstructedInputStream ctx = new ASN1ConstructedInputStream(in("a2 80 05 00 00 00"), 2);
		assertTrue(ASN1Utils.inputASN1Object(ctx) instanceof ASN1Null);
		ctx.terminate();
	}

	@Test
	public void malformedConstructedContentsRaiseFormatException() throws IOException {
		// unread element at terminate
		ASN1ConstructedInputStream s = new ASN1SequenceInputStream(in("30 03 02 01 05"));
		// The INTEGER inside the 3-byte body has not been read.
		assertThrows(ASN1FormatException.class, () -> s.terminate());
		// a read past the definite body
		ASN1ConstructedInputStream t = new ASN1SequenceInputStream(in("30 02 05 00 ff"));
		// The body holds 2 bytes, but 3 are requested.
		assertThrows(ASN1FormatException.class, () -> t.read(new byte[3], 0, 3));
		// input ends inside an indefinite body
		ASN1ConstructedInputStream u = new ASN1SequenceInputStream(in("30 80 05 00"));
		ASN1Utils.inputASN1Object(u);
		// The input ends after NULL without the 00 00 end-of-contents.
		assertThrows(ASN1FormatException.class, () -> u.hasMoreData());
		// something else where end-of-contents is due
		ASN1ConstructedInputStream v = new ASN1SetInputStream(in("31 80 00 05"));
		// Here 00 is followed by 05, not by a second 00.
		assertThrows(ASN1FormatException.class, () -> v.terminate());
		// wrong tag, and a SET header that is primitive
		assertThrows(ASN1FormatException.class, () -> new ASN1SetInputStream(in("30 00")));
		// 0x11 is the SET number without the constructed bit 0x20, which 0x31 has.
		assertThrows(ASN1FormatException.class, () -> new ASN1SetInputStream(in("11 00")));
	}

	@Test
	public void headerReadsAnIndefiniteBodyWithItsInnerEndOfContents() throws IOException {
		// SEQUENCE (indefinite) { SEQUENCE (indefinite) { INTEGER 5 } }, then NULL
		InputStream s = in("30 80 30 80 02 01 05 00 00 00 00 05 00");
		// The body includes the inner end-of-contents but not the outer one. The outer
		// end-of-contents is consumed, so NULL comes next.
		assertEquals("30800201050000", Utils.toHexString(new ASN1Header(s).readBody(s)));
		assertTrue(ASN1Utils.inputASN1Object(s) instanceof ASN1Null);
		s = in("30 80 30 80 02 01 05 00 00 00 00");
		// Returns the header and the body together, which decode again as one complete element.
		byte[] whole = new ASN1Header(s).headerAndBody(s);
		assertEquals("SEQUENCE {SEQUENCE {INTEGER 5}}", ASN1Utils.inputASN1Object(whole).toString());
	}
}
