/*
 * Checks the DER codec against encodings written out by hand. Each hex string is turned into bytes
 * by h and decoded through ASN1Utils.inputASN1Object. The result is checked for the Java class its
 * tag selects and for its decoded value, then written back through hex so the output octets can be
 * compared with the input. The encoding tests build objects from values and compare their hex.
 * Malformed input must raise ASN1FormatException, or IOException when a length runs past the end
 * of the input.
 */
package com.ixvetro.ASN1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

import org.junit.Test;

/**
 * DER elements written out by hand from X.690, decoded by tag and encoded from values.
 */
public class ASN1DerTest {

	/**
	 * Spaces are only there for reading; they are removed before Utils.fromHexString, so "02 01
	 * 00" becomes three bytes.
	 */
	static byte[] h(String hex) {
		return Utils.fromHexString(hex.replace(" ", ""));
	}

	/**
	 * The assertions compare this with lower-case hex text, so encodings are checked as strings
	 * rather than as byte arrays.
	 */
	static String hex(ASN1Object o) {
		return Utils.toHexString(Utils.toBytes(o));
	}

	static ASN1Object decode(String hex) throws IOException {
		return ASN1Utils.inputASN1Object(h(hex));
	}

	@Test
	public void decodesEachElementByTagAndWritesItBack() throws IOException {
		// Each row pairs a DER encoding with the simple class name its tag must select. The
		// context-specific tags 83 and a0 fall to the generic primitive and constructed classes.
		// Every row is already in DER form, so writing it back must reproduce it octet for octet.
		String[][] der = {
			{"02 01 00", "ASN1Integer"}, {"02 02 ff 7f", "ASN1Integer"}, {"02 02 00 80", "ASN1Integer"},
			{"01 01 ff", "ASN1Boolean"}, {"05 00", "ASN1Null"}, {"04 03 01 02 03", "ASN1OctetString"},
			{"03 07 04 0a 3b 5f 29 1c d0", "ASN1BitString"}, {"06 06 2a 86 48 86 f7 0d", "ASN1ObjectID"},
			{"13 02 61 62", "ASN1String"}, {"0c 02 c3 a9", "ASN1String"}, {"16 03 61 40 62", "ASN1String"},
			{"1e 04 00 41 00 42", "ASN1String"}, {"12 02 31 32", "ASN1String"},
			{"17 0d 39 31 30 35 30 36 32 33 34 35 34 30 5a", "ASN1Date"},
			{"18 0f 31 39 38 35 31 31 30 36 32 31 30 36 32 37 5a", "ASN1Date"},
			{"30 05 02 01 01 05 00", "ASN1Sequence"}, {"31 06 02 01 01 02 01 02", "ASN1Set"},
			{"83 01 05", "ASN1GenericPrimitive"}, {"a0 03 02 01 05", "ASN1GenericConstructed"},
		};
		for (String[] c : der) {
			ASN1Object o = decode(c[0]);
			// The hex string is the assertion message, so a failure names the row that broke.
			assertEquals(c[0], c[1], o.getClass().getSimpleName());
			assertEquals(c[0], c[0].replace(" ", ""), hex(o));
		}
	}

	@Test
	public void decodedValuesAreThoseX690Gives() throws IOException {
		// Contents ff 7f read as two's complement give -129. In 00 80 the leading zero keeps the
		// value positive at 128; without it the decoder would read a negative number.
		assertEquals(BigInteger.valueOf(-129), ((ASN1Integer) decode("02 02 ff 7f")).getValue());
		assertEquals(BigInteger.valueOf(128), ((ASN1Integer) decode("02 02 00 80")).getValue());
		// The first content octet 04 is the count of unused bits. Six octets of data follow, 48
		// bits, and 48 - 4 gives the 44 that bitLength must report.
		ASN1BitString bits = (ASN1BitString) decode("03 07 04 0a 3b 5f 29 1c d0");
		assertEquals(4, bits.getUnused());
		assertEquals(44, bits.bitLength());
		assertEquals("1.2.840.113549", ((ASN1ObjectID) decode("06 06 2a 86 48 86 f7 0d")).toStringCompact());
		// 2.100.3: the first subidentifier 180 takes two octets
		assertEquals("2.100.3", ((ASN1ObjectID) decode("06 03 81 34 03")).toStringCompact());
		assertEquals("\u00e9", ((ASN1String) decode("0c 02 c3 a9")).getValue());
		assertEquals("AB", ((ASN1String) decode("1e 04 00 41 00 42")).getValue());
		// toString puts the string type's name before the quoted value, so these two lines check
		// that tags 0x12 and 0x15 map to their own type names.
		assertEquals("NumericString \"12\"", decode("12 02 31 32").toString());
		assertEquals("VideotexString \"A\"", decode("15 01 41").toString());
		// constructed PrintableString made of two segments
		assertEquals("ab", ((ASN1String) decode("33 06 13 01 61 13 01 62")).getValue());
		// 1991-05-06 23:45:40 UTC and 1985-11-06 21:06:27 UTC, to the millisecond
		assertEquals(673573540000L, ((ASN1Date) decode("17 0d 39 31 30 35 30 36 32 33 34 35 34 30 5a")).getValue().getTime());
		// constructed UTCTime made of two OCTET STRING segments
		assertEquals(673573540000L, ((ASN1Date) decode("37 80 04 06 39 31 30 35 30 36 04 07 32 33 34 35 34 30 5a 00 00")).getValue().getTime());
		assertEquals(500159187000L, ((ASN1Date) decode("18 0f 31 39 38 35 31 31 30 36 32 31 30 36 32 37 5a")).getValue().getTime());
		// Indefinite-length input, with 00 00 closing each constructed element, must be written
		// back in definite form. The inner SEQUENCE takes 4 octets and the INTEGER 3, which gives
		// the outer length 07.
		ASN1Sequence seq = (ASN1Sequence) decode("30 80 02 01 01 30 80 05 00 00 00 00 00");
		assertEquals("SEQUENCE {INTEGER 1, SEQUENCE {NULL}}", seq.toString());
		assertEquals("300702010130020500", hex(seq));
	}

	@Test
	public void encodesValuesAsDer() throws IOException {
		// -129 needs the two octets ff 7f. -32768 fits exactly in 80 00, so the encoder must not
		// add a redundant leading ff.
		assertEquals("0202ff7f", hex(new ASN1Integer(-129)));
		assertEquals("02028000", hex(new ASN1Integer(new BigInteger("-32768"))));
		// Under arc 2 the first subidentifier is 2*40 + 100 = 180. That is above 127, so it is
		// written in base 128 as 180 = 1*128 + 52, giving the octets 81 and 34.
		assertEquals("0603813403", hex(new ASN1ObjectID("2.100.3")));
		assertEquals("03020640", hex(new ASN1BitString(h("40"), 6)));
		assertEquals("170d3931303530363233343534305a", hex(new ASN1Date(new Date(673573540000L))));
		assertEquals("1e0400410042", hex(new ASN1String("AB", ASN1.BMP_STRING)));

		// SET OF sorts by encoded octets, SET by tag number
		ASN1Set setOf = new ASN1Set();
		setOf.addElement(new ASN1OctetString(h("01 01")));
		setOf.addElement(new ASN1OctetString(h("ff")));
		// Comparing the encodings octet by octet, 04 01 ff sorts before 04 02 01 01 because the
		// length octet 01 is less than 02.
		assertEquals("31070401ff04020101", hex(setOf));
		// The input lists the longer octet string first, yet writing the decoded set back gives
		// the sorted order.
		assertEquals("31070401ff04020101", hex(decode("31 07 04 02 01 01 04 01 ff")));
		ASN1Set set = new ASN1Set();
		set.addElement(new ASN1Integer(5));
		set.addElement(new ASN1Boolean(true));
		// Under DER_SET the BOOLEAN (tag 1) is written before the INTEGER (tag 2), although it was
		// added second.
		set.setEncodingType(ASN1Set.DER_SET);
		assertEquals("31060101ff020105", hex(set));

		// [3] IMPLICIT INTEGER and back; [0] EXPLICIT INTEGER; [1] IMPLICIT SEQUENCE
		ASN1Object implicit = ASN1Utils.addImplicitTag(new ASN1Integer(5), 3);
		// The implicit tag replaces 02 with 83, which is context-specific, primitive, number 3,
		// and keeps the content 05.
		assertEquals("830105", hex(implicit));
		// withTag puts the universal INTEGER tag back and recovers the original encoding.
		assertEquals("020105", hex(((ASN1GenericPrimitive) implicit).withTag(ASN1.INTEGER)));
		// An explicit tag wraps the whole INTEGER element in constructed a0, so the outer length
		// is the inner element's 3 octets.
		assertEquals("a003020105", hex(new ASN1GenericConstructed(new ASN1Integer(5), 0)));
		// An implicit tag on a SEQUENCE keeps the constructed bit, giving a1 rather than 81.
		assertEquals("a1020500", hex(ASN1Utils.addImplicitTag(new ASN1Sequence(new ASN1Null()), 1)));
	}

	@Test
	public void malformedInputRaisesTheDeclaredException() {
		String[] malformed = {
			"30 05 02 01 01",		// SEQUENCE body ends early
			"31 03 02 05 01",		// element runs past the SET
			"30 80 02 01 01",		// no end-of-contents octets
			"04 85 01 00 00 00 00",	// five length octets
			"05 01 00",				// NULL with content
			"03 00",				// BIT STRING without the unused-bits octet
			"00 00",				// end-of-contents where an element is due
			"33 06 13 01 61 16 01 62",	// IA5String segment in a PrintableString
		};
		// Every row must fail with the format exception itself, not just any IOException.
		for (String m : malformed)
			assertThrows(m, ASN1FormatException.class, () -> decode(m));
		// a length past the end of the input
		assertThrows(IOException.class, () -> decode("04 05 01 02"));
		// a SET where a SEQUENCE is required
		ASN1FormatException e = assertThrows(ASN1FormatException.class, () -> new ASN1Sequence(new ByteArrayInputStream(h("31 00"))));
		// The message must give the tag number found and the one expected: SET is 17 and SEQUENCE
		// is 16.
		assertTrue(e.getMessage(), e.getMessage().contains("17 instead of 16"));
		// Header 10 carries the SEQUENCE number without the constructed bit that 30 has, and the
		// stream constructor must refuse it.
		assertThrows(ASN1FormatException.class, () -> new ASN1SequenceInputStream(new ByteArrayInputStream(h("10 00"))));
		// Empty input gives EOFException rather than a format error.
		assertThrows(EOFException.class, () -> new ASN1SequenceInputStream(new ByteArrayInputStream(new byte[0])));
	}
}
