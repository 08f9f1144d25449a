/*
 * Static conversion helpers with no fields, so no state is shared between calls. They pack and
 * unpack big-endian shorts, 24-bit values, ints, longs and BigIntegers between arrays and streams,
 * and convert to and from Base64, hex, URL encoding, UTF-8 and UTF-16. They also format and parse
 * compact UTC timestamps, rotate bits and fill arrays. Writers emit the most significant byte
 * first, so outputWord, outputShort and output24bit are read back by inputWord, inputShort and
 * input24bit. Encoder and decoder pairs are written as inverses: toBase64 and fromBase64, toUTF8
 * and fromUTF8, formatDate and parseDate, toHexString and fromHexString.
 */
package com.ixvetro.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.Vector;

public class Utils {
    /**
     * Reads two ASCII digits at start and start+1 with no validation; for example "0712" at start
     * 2 gives 10*1 + 2 = 12.
     */
    static int parseTwoDigits(String input, int start) {
        int tens = input.charAt(start) - '0';
        int ones = input.charAt(start+1) - '0';
        return 10*tens + ones;
    }

    /**
     * Compares len bytes of a1 from start1 with a2 from start2; identical references return true
     * before any byte is read, and the caller must keep both ranges inside their arrays.
     */
    public static boolean areEqual(byte[] a1, int start1, byte[] a2, int start2, int len) {
        if (a1 == a2) {
            return true;
        }
        if (a1 == null || a2 == null) {
            return false;
        }
        // end is exclusive, so len of zero compares nothing and returns true.
        for (int i = start1, end = start1 + len, j = start2; i < end; i++, j++) {
            if (a1[i] != a2[j]) {
                return false;
            }
        }
        return true;
    }

    public static boolean areEqual(byte[] a1, byte[] a2) {
        // Two nulls count as equal through the reference check; exactly one null is unequal.
        if (a1 == a2) {
            return true;
        }
        if (a1 == null || a2 == null) {
            return false;
        }
        if (a1.length != a2.length) {
            return false;
        }
        for (int i = 0; i < a1.length; i++) {
            if (a1[i] != a2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps one character of the standard Base64 alphabet to its 6-bit value 0..63; '=', line
     * breaks and every other character throw IllegalArgumentException, so callers strip or handle
     * them first.
     */
    private static int decodeBase64Char(char c) {
        int rv = 0;
        if (c >= 'A' && c <= 'Z') {
            rv = c - 'A';
        }
        else if (c >= 'a' && c <= 'z') {
            rv = c - 'a' + 26;
        }
        else if (c >= '0' && c <= '9') {
            rv = c - '0' + 52;
        }
        else if (c == '+') {
            rv = 62;
        }
        else if (c == '/') {
            rv = 63;
        }
        else {
            throw new IllegalArgumentException();
        }
        return rv;
    }

    /**
     * Joins byte pairs big-endian into chars (UTF-16 code units); chars must hold at least
     * (bytes.length+1)/2 entries.
     */
    public static void bytesToChars(byte[] bytes, char[] chars) {
        for (int totalBytes = bytes.length/2, ib = 0, ic = 0; ic < totalBytes; ib += 2, ic += 1) {
            chars[ic]  = (char) ((bytes[ib] & 0xff) << 8);
            chars[ic] |= (char) (bytes[ib + 1] & 0xff);
        }
        if ((bytes.length % 2) == 1) {
            chars[bytes.length/2] = (char) (bytes[bytes.length - 1] & 0xff);
        }
    }

    /**
     * Assembles count longs from 8 consecutive big-endian bytes each, starting at in[start], into
     * out from ustart; in needs 8*count bytes from start.
     */
    public static void bytesToLongs(byte[] in, int start, long[] out, int ustart, int count) {
        for (int i = ustart, iin = start; i < ustart + count; i += 1) {
            out[i]  = (long) (in[iin] & 0xff) << 56;
            out[i] |= (long) (in[iin + 1] & 0xff) << 48;
            out[i] |= (long) (in[iin + 2] & 0xff) << 40;
            out[i] |= (long) (in[iin + 3] & 0xff) << 32;
            out[i] |= (long) (in[iin + 4] & 0xff) << 24;
            out[i] |= (long) (in[iin + 5] & 0xff) << 16;
            out[i] |= (long) (in[iin + 6] & 0xff) << 8;
            out[i] |= (long) (in[iin + 7] & 0xff);
            iin += 8;
        }
    }

    /**
     * Masking lets callers pass sign-extended bytes; b1=0x12, b2=0x34 gives 0x1234, and b1=0xFF,
     * b2=0xFE gives -2.
     */
    public static short bytesToShort(int b1, int b2) {
        int tmp  = b1 & 0xff;
        tmp      = (tmp << 8) | (b2 & 0xff);
        return (short) tmp;
    }

    public static void bytesToShorts(byte[] bytes, short[] shorts) {
        for (int cb = 0, is = 0; is < shorts.length; cb += 2, is += 1) {
            shorts[is]  = (short) ((bytes[cb] & 0xff) << 8);
            shorts[is] |= (short) (bytes[cb + 1] & 0xff);
        }
    }

    public static String bytesToUnicode(byte[] in) {
        char out[] = new char[(in.length - 1)/2 + 1];
        bytesToChars(in, out);
        return new String(out);
    }

    /**
     * Big-endian: b1 lands in bits 31..24 and b4 in bits 7..0, for example 0x01,0x02,0x03,0x04
     * gives 0x01020304.
     */
    public static int bytesToWord(int b1, int b2, int b3, int b4) {
        int tmp  = b1 & 0xff;
        tmp = (tmp << 8) | (b2 & 0xff);
        tmp = (tmp << 8) | (b3 & 0xff);
        tmp = (tmp << 8) | (b4 & 0xff);
        return tmp;
    }

    /**
     * Reads four bytes per int, most significant first, and advances iin by 4 for each of the
     * count words written from ustart.
     */
    public static void bytesToWords(byte[] in, int start, int[] out, int ustart, int count) {
        for (int i = ustart, iin = start; i < ustart + count; i += 1) {
            out[i]  = (in[iin] & 0xff) << 24;
            out[i] |= (in[iin + 1] & 0xff) << 16;
            out[i] |= (in[iin + 2] & 0xff) << 8;
            out[i] |= (in[iin + 3] & 0xff);
            iin += 4;
        }
    }


    public static void bytesToWords(byte[] in, int[] out) {
        bytesToWords(in, 0, out, 0, out.length);
    }

    /**
     * Used for date fields: values 0..9 get one leading zero (7 becomes "07"), and two-digit
     * values pass through unchanged.
     */
    static String padTwoDigits(int x) {
        String s = Integer.toString(x);
        if (s.length() != 2) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * Writes each char as two bytes, high byte first; out must be at least twice in.length.
     */
    public static void charsToBytes(char[] in, byte[] out) {
        for (int ic = 0, ob = 0; ic < in.length; ic++, ob += 2) {
            out[ob] = (byte) (in[ic] >> 8);
            out[ob + 1] = (byte) in[ic];
        }
    }

    /**
     * Inverse of decodeBase64Char: 0..25 map to 'A'..'Z', 26..51 to 'a'..'z', 52..61 to '0'..'9',
     * 62 to '+' and 63 to '/'; anything else throws.
     */
    private static char encodeBase64Digit(int d) {
        char rv;
        if (d < 26) {
            rv = (char) ('A' + d);
        }
        else if (d < 52) {
            rv = (char) ('a' + d - 26);
        }
        else if (d < 62) {
            rv = (char) ('0' + d - 52);
        }
        else if (d == 62) {
            rv = '+';
        }
        else if (d == 63) {
            rv = '/';
        }
        else {
            throw new IllegalArgumentException();
        }
        return rv;
    }

    /**
     * Calendar arithmetic in the default time zone moves the calendar day, so days may be negative
     * and month and year rollovers are handled by Calendar.
     */
    public static Date daysFrom(Date time, int days) {
        Calendar day = Calendar.getInstance();
        day.setTime(time);
        day.add(Calendar.DATE, days);
        return day.getTime();
    }

    public static Date daysFromNow(int days) {
        return daysFrom(new Date(), days);
    }

    /**
     * Prints 16 bytes per line as space-separated lowercase hex, then a tab and a text column; a
     * short final line is padded with blanks so the text column stays aligned.
     */
    public static void dumpHex(PrintStream out, byte[] buf) {
        byte[] t = new byte[1];
        // Rounds the length up to a multiple of 16; 20 bytes give 32 cells, the last 12 printed as
        // blanks.
        int padded = buf.length + (buf.length%16 == 0 ? 0 : 16 - buf.length%16 );
        String lrc = "";
        String s = "";

        for (int i = 0; i < padded; i++) {
            if (i < buf.length) {
                t[0] = buf[i];
                s = s + toHexString(t);

                // buf[i] is signed, so bytes 0x80..0xFF are negative and, like control bytes and
                // '~', show as '.'.
                if (buf[i] >= ' ' && buf[i] <= '}') {
                    lrc = lrc + (char) (buf[i] & 0xff);
                }
                else {
                    lrc = lrc + ".";
                }
            } else {
                s = s + "  ";
            }
            // After every 16th cell the line is flushed and both accumulators reset; other cells
            // get a separating space.
            if ((i + 1) % 16 == 0) {
                out.println(s + "\t" + lrc);
                lrc = "";
                s = "";
            }
            else {
                s = s + " ";
            }
        }
    }

    public static String formatDate(Date date) {
        return formatDate(date, false);
    }

    /**
     * Produces YYMMDDhhmmssZ, or with longForm a four-digit year first, always in UTC; null input
     * gives null rather than throwing.
     */
    public static String formatDate(Date date, boolean longForm) {
        if (date == null) {
            return null;
        }

        // A zero-offset SimpleTimeZone fixes the fields to UTC regardless of the default zone,
        // matching the trailing "Z".
        Calendar cal = new GregorianCalendar(new SimpleTimeZone(0, ""));
        cal.setTime(date);
        StringBuffer s = new StringBuffer();
        if (longForm) { // century
            s.append(padTwoDigits(cal.get(Calendar.YEAR)/100));
        }
        // HOUR runs 0..11, so adding 12 for PM yields the 24-hour value; MONTH is zero-based,
        // hence +1.
        s.append(padTwoDigits(cal.get(Calendar.YEAR)%100)).
        append(padTwoDigits(cal.get(Calendar.MONTH)+1)).
        append(padTwoDigits(cal.get(Calendar.DATE))).
        append(padTwoDigits((cal.get(Calendar.AM_PM) ==
                             Calendar.PM ? 12 : 0) +
                            cal.get(Calendar.HOUR))).
        append(padTwoDigits(cal.get(Calendar.MINUTE))).
        append(padTwoDigits(cal.get(Calendar.SECOND))).
        append("Z");
        return s.toString();
    }

    /**
     * Decodes standard Base64 in groups of four characters; CR and LF are skipped only between
     * groups, and the buffer's initial size is the full-group byte count.
     */
    public static byte[] fromBase64(String encoded) {
        UnsyncByteArrayOutputStream bo =
        new UnsyncByteArrayOutputStream(encoded.length()/4*3);
        int i = 0;

        for (;;) {
            // line breaks may precede any group of four characters
            while (i < encoded.length() && (
                       encoded.charAt(i) == '\r' || encoded.charAt(i) == '\n')) {
                i++;
            }
            // Fewer than four remaining characters end decoding, so a trailing partial group is
            // ignored rather than rejected.
            if (i + 4 > encoded.length()) {
                break;
            }
            // '=' in the third position means the group holds one byte, '=' only in the fourth
            // means two, otherwise three; padding characters are never passed to decodeBase64Char.
            int n = 3;
            if (encoded.charAt(i + 2) == '=') {
                n = 1;
            }
            else if (encoded.charAt(i + 3) == '=') {
                n = 2;
            }
            int b1 = decodeBase64Char(encoded.charAt(i));
            int b2 = decodeBase64Char(encoded.charAt(i + 1));
            int b3 = 0, b4 = 0;
            switch (n) {
            case 3:
                b4 = decodeBase64Char(encoded.charAt(i + 3));
                //fall through
            case 2:
                b3 = decodeBase64Char(encoded.charAt(i + 2));
            }
            // For "TQ==", b1=19 and b2=16 give (19<<2) + (16>>4) = 77, the single byte 'M'.
            int t = (b1 << 2) + ((b2 & 0x30) >> 4);
            try {
                bo.write(t);
                if (n != 1) {
                    t = ((b2 & 0x0f) << 4) + ((b3 & 0x3c) >> 2);
                    bo.write(t);
                }
                if (n == 3) {
                    t = ((b3 & 0x03) << 6) + b4;
                    bo.write(t);
                }
            }
            catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            i += 4;
        }
        return bo.toByteArray();
    }

    /**
     * Each pair of hex digits becomes one byte, accepting either case; odd length or a non-hex
     * pair throws NumberFormatException.
     */
    public static byte[] fromHexString(String s) {
        if (s.length() % 2 != 0) {
            throw new NumberFormatException("malformed hex string " +
                                            "(non-even length)");
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < s.length()/2; i++) {
            String ss = s.substring(i * 2, i * 2 + 2);
            b[i] = (byte) Integer.parseInt(ss, 16);
        }
        return b;
    }

    /**
     * Decodes form encoding byte by byte: '+' becomes a space and %XY becomes the byte 0xXY; other
     * characters are written as-is.
     */
    public static String fromURLEncoded(String e) {
        UnsyncByteArrayOutputStream o = new UnsyncByteArrayOutputStream(e.length());
        int i = 0;
        while (i < e.length()) {
            char c = e.charAt(i);
            switch (c) {
            // Consumes the two following characters as hex nibbles; a '%' within two characters of
            // the end makes charAt throw StringIndexOutOfBoundsException.
            case '%':
                i++;
                c = (char) ((Character.digit(e.charAt(i), 16) & 0xf) << 4);
                i++;
                c |= (char) (Character.digit(e.charAt(i), 16) & 0xf);
                break;
            case '+':
                c = ' ';
                break;
            default:
                break;
            }
            // OutputStream.write(int) keeps only the low 8 bits, so each char, decoded or literal,
            // contributes exactly one byte.
            try {
                o.write(c);
            }
            catch (IOException ex) {
                throw new RuntimeException(ex.toString());
            }
            i++;
        }
        return o.toString();
    }

    /**
     * Decodes UTF-8 sequences of one to four bytes into UTF-16; a truncated sequence, a bad
     * continuation byte or an invalid lead byte throws InvalidFormatException.
     */
    public static String fromUTF8(byte[] in) {
        StringBuffer s = new StringBuffer(in.length);

        for (int i = 0; i < in.length; i++) {
            int b1 = in[i] & 0xff;
            if (b1 < 0x80)
                s.append((char)b1);
            else if ((b1 & 0xE0) == 0xC0) {
                // Two-byte form 110xxxxx 10xxxxxx: five plus six payload bits, for example 0xC3
                // 0xA9 gives 0xE9.
                if (i == in.length - 1) {
                    throw new InvalidFormatException("Illegal UTF encoding");
                }
                int b2 = in[++i] & 0xff;
                if ((b2 & 0xC0) != 0x80)
                    throw new InvalidFormatException
                    ("Illegal UTF encoding");
                s.append((char)(((b1 & 0x1F) << 6) | (b2 & 0x3F)));
            } else if ((b1 & 0xF0) == 0xE0) {
                // Three-byte form needs two more bytes; i >= length-2 means they are not there.
                if (i >= in.length - 2)
                    throw new InvalidFormatException
                    ("Illegal UTF encoding");
                int b2 = in[++i] & 0xff;
                int b3 = in[++i] & 0xff;
                if ((b2 & 0xC0) != 0x80 || (b3 & 0xC0) != 0x80)
                    throw new InvalidFormatException
                    ("Illegal UTF encoding");
                s.append((char)(((b1 & 0x0F) << 12) |
                                ((b2 & 0x3F) << 6) | (b3 & 0x3F)));
            } else if ((b1 & 0xF8) == 0xF0) {
                // Four-byte form yields a code point above 0xFFFF, which Java must store as a
                // surrogate pair.
                if (i >= in.length - 3) {
                    throw new InvalidFormatException
                    ("Illegal UTF encoding");
                }
                int b2 = in[++i] & 0xff;
                int b3 = in[++i] & 0xff;
                int b4 = in[++i] & 0xff;
                if (((b2 & 0xC0) != 0x80) ||
                        ((b3 & 0xC0) != 0x80) ||
                        ((b4 & 0xC0) != 0x80)) {
                    throw new InvalidFormatException
                    ("Illegal UTF encoding");
                }
                // For F0 9F 98 80, ch is 0x1F600; minus 0x10000 is 0xF600, giving high surrogate
                // 0xD800+0x3D = 0xD83D and low 0xDC00+0x200 = 0xDE00.
                int ch = ((b1 & 0x07) << 18) | ((b2 & 0x3F) << 12) |
                ((b3 & 0x3F) << 6) | (b4 & 0x3F);
                ch -= 0x10000;
                s.append((char)((ch >> 10) + 0xD800));
                s.append((char)((ch & 0x3FF) + 0xDC00));
            } else {
                // Lead bytes 0x80..0xBF are continuation bytes and 0xF8..0xFF start no valid
                // sequence, so both are rejected.
                throw new InvalidFormatException("Illegal UTF encoding");
            }
        }
        return s.toString();
    }

    /**
     * Serializes s and hashes its bytes decoded with the platform default charset, so equal
     * serializations hash equally on the same platform.
     */
    public static int hashBytes(Streamable s) {
        return (new String(toBytes(s))).hashCode();
    }

    /**
     * Reads three bytes before checking any for -1; the top byte of the result is zero, so values
     * fall in 0..0xFFFFFF.
     */
    public static int input24bit(InputStream i) throws IOException {
        int b1 = i.read(), b2 = i.read(), b3 = i.read();
        if (b1 == -1 || b2 == -1 || b3 == -1) {
            throw new EOFException();
        }
        return bytesToWord(0, b1, b2, b3);
    }

    /**
     * Reads exactly bytesToRead bytes and treats them as an unsigned big-endian magnitude (signum
     * 1), so a leading 0xFF stays positive and zero bytes give zero.
     */
    public static BigInteger inputBignum(int bytesToRead, InputStream i) throws IOException {
        byte[] buf = new byte[bytesToRead];
        inputByteArray(buf, i);
        BigInteger out = BigInteger.valueOf(0);

        try {
            out = new BigInteger(1, buf);
        }
        catch (NumberFormatException e) {
            throw new IOException(e.toString());
        }
        return out;
    }

    /**
     * Converts the stream's -1 end marker into EOFException so callers never mistake it for the
     * byte 0xFF.
     */
    public static byte inputByte(InputStream i) throws IOException {
        int b = i.read();
        if (b == -1) {
            throw new EOFException();
        }
        return (byte) b;
    }

    /**
     * Fills buf[start..start+count), failing with IOException if the stream ends first.
     */
    public static void inputByteArray(byte buf[], int start, int count, InputStream i) throws IOException {
        for (int max = start + count, ib = start; ib < max; ) {
            int remaining = max - ib;
            // read may return fewer bytes than asked, so the loop keeps requesting the remainder
            // until count is reached.
            int bytesRead = i.read(buf, ib, remaining);
            if (bytesRead == -1) {
                throw new IOException("End of stream reached before all " + count + " expected bytes could be read. Only received " + (ib-start) + " bytes before the end of the stream was reached");
            }
            ib += bytesRead;
        }
    }

    /**
     * Fills the whole buffer and returns the same array for chaining.
     */
    public static byte[] inputByteArray(byte buf[], InputStream i) throws IOException {
        inputByteArray(buf, 0, buf.length, i);
        return buf;
    }

    /**
     * Allocates count bytes and blocks until all are read or the stream ends.
     */
    public static byte[] inputBytes(InputStream i, int count) throws IOException {
        byte buf[] = new byte[count];
        return inputByteArray(buf, i);
    }

    /**
     * Reads two bytes high first; bytesToShort then sign-extends, so 0xFF 0xFF gives -1.
     */
    public static short inputShort(InputStream i) throws IOException {
        int b1 = i.read(), b2 = i.read();
        if (b1 == -1 || b2 == -1) {
            throw new EOFException();
        }
        return bytesToShort(b1, b2);
    }

    /**
     * Reads four bytes, high first, and checks for end of stream only after all four reads.
     */
    public static int inputWord(InputStream i) throws IOException {
        int b1 = i.read(), b2 = i.read(), b3 = i.read(), b4 = i.read();
        if (b1 == -1 || b2 == -1 || b3 == -1 || b4 == -1) {
            throw new EOFException();
        }
        return bytesToWord(b1, b2, b3, b4);
    }

    /**
     * Minimum bytes for the magnitude: 255 has bitLength 8, giving 1; 256 has bitLength 9, giving
     * 2; zero is counted as one byte.
     */
    public static int length(BigInteger t) {
        if (t.bitLength() == 0) {
            return 1;
        }
        else {
            return (t.bitLength() - 1) / 8 + 1;
        }
    }

    /**
     * Eight bytes, most significant first, the inverse of one step of bytesToLongs.
     */
    public static byte[] longToBytes(long l) {
        return new byte[] {(byte) (l >> 56),
                           (byte) (l >> 48),
                           (byte) (l >> 40),
                           (byte) (l >> 32),
                           (byte) (l >> 24),
                           (byte) (l >> 16),
                           (byte) (l >> 8),
                           (byte) l};
    }

    /**
     * Writes count longs from in[ustart] as 8 bytes each into out from start; out needs 8*count
     * bytes there.
     */
    public static void longsToBytes(long[] in, int ustart, byte[] out, int start, int count) {
        for (int i = ustart, iin = start; i < ustart + count; i += 1) {
            out[iin] = (byte) (in[i] >> 56);
            out[iin + 1] = (byte) (in[i] >> 48);
            out[iin + 2] = (byte) (in[i] >> 40);
            out[iin + 3] = (byte) (in[i] >> 32);
            out[iin + 4] = (byte) (in[i] >> 24);
            out[iin + 5] = (byte) (in[i] >> 16);
            out[iin + 6] = (byte) (in[i] >> 8);
            out[iin + 7] = (byte) in[i];
            iin += 8;
        }
    }

    public static void longsToBytes(long[] in, byte[] out) {
        longsToBytes(in, 0, out, 0, in.length);
    }

    /**
     * Shifts by minutes using default-zone Calendar arithmetic; negative values move backwards.
     */
    public static Date minutesFrom(Date time, int minutes) {
        Calendar minute = Calendar.getInstance();
        minute.setTime(time);
        minute.add(Calendar.MINUTE, minutes);
        return minute.getTime();
    }

    /**
     * The output overloads pick a fixed-width writer by the argument's static type: int writes
     * four bytes, long eight, short two, BigInteger its minimal magnitude.
     */
    public static void output(int x, OutputStream o) throws IOException {
        outputWord(x, o);
    }

    public static void output(long x, OutputStream o) throws IOException {
        outputLong(x, o);
    }

    public static void output(BigInteger x, OutputStream o)
    throws IOException {
        outputBignum(x, o);
    }

    /**
     * The short widens to int here; outputShort writes only its low 16 bits.
     */
    public static void output(short x, OutputStream o) throws IOException {
        outputShort(x, o);
    }

    /**
     * Writes the low three bytes most significant first; bits 31..24 of value are dropped.
     */
    public static void output24bit(int value, OutputStream o)
    throws IOException {
        o.write((byte)(value >> 16));
        o.write((byte)(value >> 8));
        o.write((byte) value);
    }

    /**
     * Writes the minimal unsigned magnitude with no length prefix, so the reader must know the
     * byte count, for example from length(), to call inputBignum.
     */
    public static void outputBignum(BigInteger value, OutputStream o)
    throws IOException {
        byte[] buf;
        buf = toByteArray(value);
        o.write(buf);
    }

    /**
     * Same byte order as longToBytes, written straight to the stream.
     */
    public static void outputLong(long value, OutputStream o)
    throws IOException {
        o.write((byte)(value >> 56));
        o.write((byte)(value >> 48));
        o.write((byte)(value >> 40));
        o.write((byte)(value >> 32));
        o.write((byte)(value >> 24));
        o.write((byte)(value >> 16));
        o.write((byte)(value >> 8));
        o.write((byte) value);
    }

    /**
     * Writes the low 16 bits high byte first, matching inputShort.
     */
    public static void outputShort(int value, OutputStream out)
    throws IOException {
        out.write((byte) (value >> 8));
        out.write((byte) value);
    }

    /**
     * String.getBytes() uses the platform default charset, so the bytes depend on the platform.
     */
    public static void outputString(String value, OutputStream o)
    throws IOException {
        o.write(value.getBytes());
    }

    /**
     * Four bytes, most significant first, matching inputWord.
     */
    public static void outputWord(int value, OutputStream o)
    throws IOException {
        o.write((byte)(value >> 24));
        o.write((byte)(value >> 16));
        o.write((byte)(value >> 8));
        o.write((byte)(value));
    }

    public static Date parseDate(String in) {
        return parseDate(in, false);
    }

    /**
     * Parses YYMMDDhhmm[ss] or YYYYMMDDhhmm[ss] followed by 'Z' or a ±hhmm offset; null gives
     * null, and malformed text throws from charAt or yields wrong fields.
     */
    public static Date parseDate(String in, boolean longForm) {
        if (in == null) {
            return null;
        }

        int i = 0;
        int year;
        // A zone marker at index 14 only fits after fourteen digits, which means a four-digit year
        // with seconds, so it forces the long form even without longForm.
        if ((longForm) ||
                (in.indexOf('Z') == 14) ||
                (in.indexOf('+') == 14) ||
                (in.indexOf('-') == 14)) {
            year = 100*parseTwoDigits(in, i); i += 2;
            year += parseTwoDigits(in, i); i += 2;
        } else {
            // Two-digit years below 50 are moved up a century; 50..99 stay in the
            // nineteen-hundreds.
            year = 1900 + parseTwoDigits(in, i); i += 2;
            if (year < 1950) {
                year += 100;
            }
        }

        int month = parseTwoDigits(in, i); i += 2;
        int day = parseTwoDigits(in, i); i += 2;
        int hour = parseTwoDigits(in, i); i += 2;
        int minute = parseTwoDigits(in, i); i += 2;
        int second = 0;

        // Seconds are optional; a digit after the minutes means they are present, otherwise the
        // zone marker follows directly.
        if (in.charAt(i) >= '0' &&
                in.charAt(i) <= '9') {
            second = parseTwoDigits(in, i); i+= 2;
        }

        int timezone = 0;
        // A ±hhmm offset becomes milliseconds: "+0130" gives 60*1 + 30 = 90 minutes, 5,400,000 ms,
        // negated for '-'.
        if (in.charAt(i) != 'Z') {
            timezone = parseTwoDigits(in, i+1);
            timezone = 60*timezone + parseTwoDigits(in, i+3);
            timezone *= 60 * 1000;
            if (in.charAt(i) == '-') {
                timezone = -timezone;
            }
        }
        // The fields are set in a zone with that offset, so the returned instant accounts for it;
        // MONTH is zero-based, hence month-1.
        Calendar cal = Calendar.getInstance(new SimpleTimeZone(timezone, ""));
        cal.set(year, month-1, day, hour, minute, second);
        // getInstance starts from the current time, so milliseconds must be cleared or they would
        // leak into the result.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Adds "s" unless i is exactly 1: plural(2, "file") gives "2 files" and plural(0, "file")
     * gives "0 files".
     */
    public static String plural(int i, String noun) {
        return i + " " + noun + (i == 1 ? "" : "s");
    }

    /**
     * Java masks shift counts to five bits, so n=0 returns w unchanged; rotl(0x80000001, 1) gives
     * 0x00000003.
     */
    public static int rotl(int w, int n) {
        return (w << n) | (w >>> (32 - n));
    }

    /**
     * Rotates the low 16 bits; bits shifted past bit 15 are dropped by the short cast, so 0x8001
     * rotated by 1 gives 0x0003.
     */
    public static short rotlShort(int w, int n) {
        return (short) ((((w & 0xffff) << n) |
                         (((w & 0xffff) >> (16 - n)))));
    }

    /**
     * Mirror of rotl: rotr(3, 1) gives 0x80000001.
     */
    public static int rotr(int w, int n) {
        return (w >>> n) | (w << (32 - n));
    }

    /**
     * 0x0003 rotated right by 1 gives 0x18001 before the cast and 0x8001 after it.
     */
    public static short rotrShort(int w, int n) {
        return (short) ((((w & 0xffff) >> n) |
                         (((w & 0xffff) << (16 - n)))));
    }

    /**
     * A null array is silently ignored instead of throwing.
     */
    public static void setArray(byte[] a, byte x) {
        if (a != null) {
            for (int i=0, limit = a.length; i < limit; i++) {
                a[i] = x;
            }
        }
    }

    /**
     * Fills count entries from n; a range past the array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void setArray(byte[] a, int n, int count, byte x) {
        if (a != null) {
            for (int i=n, limit = n + count; i < limit; i++) {
                a[i] = x;
            }
        }
    }

    public static void setArray(int[] a, int x) {
        if (a != null) {
            for (int i=0, limit = a.length; i < limit; i++) {
                a[i] = x;
            }
        }
    }

    public static void setArray(short[] a, short x) {
        if (a != null) {
            for (int i = 0, limit = a.length; i < limit; i++) {
                a[i] = x;
            }
        }
    }

    /**
     * Two bytes, high first, the inverse of bytesToShort.
     */
    public static byte[] shortToBytes(short s) {
        return new byte[] {(byte) (s >> 8),
                           (byte) s};
    }

    /**
     * bytes must hold at least twice shorts.length entries.
     */
    public static void shortsToBytes(short[] shorts, byte[] bytes) {
        for (int is = 0, cb = 0; is < shorts.length; cb += 2, is += 1) {
            bytes[cb] = (byte) (shorts[is] >> 8);
            bytes[cb + 1] = (byte) shorts[is];
        }
    }

    /**
     * Removes every CR and LF anywhere in the string, not only at the end.
     */
    public static String stripEOL(String s) {
        StringBuffer buf = new StringBuffer(s.length());

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '\r' && ch != '\n') {
                buf.append(ch);
            }
        }
        return buf.toString();
    }

    /**
     * Breaks lines with the platform line separator.
     */
    public static String toBase64(byte[] b) {
        return toBase64(b, true);
    }

    /**
     * Encodes three bytes into four characters, inserting lineBreak after every 48 input bytes (64
     * characters) and ending the output with lineBreak.
     */
    public static String toBase64(byte[] b, String lineBreak) {
        // Capacity estimate only: full groups of four characters plus one break per started
        // 48-byte block.
        int l = (b.length + 2)/3*4 + (b.length/48 + 1) * lineBreak.length();
        StringBuffer s = new StringBuffer(l);
        int i = 0;

        for (i = 0; i < b.length; i += 3) {
            int n = Math.min(b.length - i, 3);
            // For 'M' (0x4D) the first digit is 0x4C>>2 = 19 ('T') and the second (0x4D&3)<<4 = 16
            // ('Q'), then "==", giving "TQ==".
            s.append(encodeBase64Digit((b[i] & 0xfc) >> 2));
            switch (n) {
            case 1:
                s.append(encodeBase64Digit((b[i] & 0x03) << 4));
                break;
            case 2:
                //fall through
            case 3:
                s.append(encodeBase64Digit(((b[i] & 0x03) << 4) + ((b[i + 1] & 0xf0) >> 4)));
            }
            switch (n) {
            case 1:
                s.append('=');
                break;
            case 2:
                s.append(encodeBase64Digit((b[i + 1] & 0x0f) << 2));
                break;
            case 3:
                s.append(encodeBase64Digit(((b[i + 1] & 0x0f) << 2) + ((b[i + 2] & 0xc0) >> 6)));
            }
            switch (n) {
            case 1:
                //fall through
            case 2:
                s.append('=');
                break;
            case 3:
                s.append(encodeBase64Digit(b[i + 2] & 0x3f));
                break;
            }
            // The group starting at offset 45 of each 48-byte block finishes that line.
            if (((i % 48) == (48-3))) {
                s.append(lineBreak);
            }
        }
        // Remainders 46 and 47 already got their break in the loop; every other length, an empty
        // array included, gets it here.
        if ((b.length % 48) <= (48-3)) {
            s.append(lineBreak);
        }
        return s.toString();
    }

    /**
     * false passes an empty break, so the whole output is one unbroken line.
     */
    public static String toBase64(byte[] b, boolean insertNewlines) {
        return toBase64(b, (insertNewlines ? System.getProperty("line.separator") : ""));
    }

    /**
     * Writes src right-aligned into dest[start..start+length) with leading zero bytes, for example
     * 0x1234 in four bytes as 00 00 12 34; ArithmeticException if it needs more than length bytes.
     */
    public static void toByteArray(BigInteger src, byte[] dest, int start, int length)
    throws ArithmeticException {
        byte[] tmp = toByteArray(src);
        if (tmp.length > length) {
            throw new ArithmeticException("The argument is too big to fit in the " +
                                          "destination buffer");
        }
        setArray(dest, start, length, (byte) 0x00);
        // Zero-filling first makes the copy's offset give big-endian left padding.
        System.arraycopy(tmp, 0, dest, start + length - tmp.length, tmp.length);
    }

    /**
     * Returns the big-endian bytes without the extra leading zero BigInteger adds for sign, so 128
     * gives [0x80] instead of [0x00, 0x80] and zero gives an empty array.
     */
    public static byte[] toByteArray(BigInteger in) {
        byte[] tmp = in.toByteArray(), rv;
        // Only one zero byte is stripped, as BigInteger.toByteArray adds at most one.
        if (tmp[0] == 0) {
            rv = new byte[tmp.length - 1];
            System.arraycopy(tmp, 1, rv, 0, rv.length);
        }
        else {
            rv = tmp;
        }
        return rv;
    }

    /**
     * Sizes the buffer from s.length() before s.output writes into it; an IOException is rethrown
     * as StreamableOutputException so callers need not declare it.
     */
    public static byte[] toBytes(Streamable s) {
        try {
            FixedByteArrayOutputStream o = new FixedByteArrayOutputStream(s.length());
            s.output(o);
            return o.getBytes();
        } catch (IOException e) {
            throw new StreamableOutputException(e);
        }
    }

    /**
     * Reads to end of stream in 4096-byte chunks and leaves the stream open.
     */
    public static byte[] toBytes(InputStream i) throws IOException {
        UnsyncByteArrayOutputStream o = new UnsyncByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int rd; (rd = i.read(buf)) != -1; ) {
            o.write(buf, 0, rd);
        }
        return o.toByteArray();
    }

    /**
     * Same as toBytes(Streamable) except the IOException reaches the caller unchanged.
     */
    public static byte[] toBytesUnsafe(Streamable s) throws IOException {
        FixedByteArrayOutputStream o = new FixedByteArrayOutputStream(s.length());
        s.output(o);
        return o.getBytes();
    }

    /**
     * Null gives an empty string; otherwise two lowercase hex digits per byte.
     */
    public static String toHexString(byte[] in) {
        if (in == null) {
            return "";
        }
        return toHexString(in, 0, in.length);
    }

    /**
     * The high nibble comes first: 0xA5 gives "a5".
     */
    public static String toHexString(byte[] in, int start, int count) {
        StringBuffer hex = new StringBuffer();

        for (int i = start; i < start + count; i++) {
            hex.append("0123456789abcdef".charAt((in[i] & 0xff) >> 4));
            hex.append("0123456789abcdef".charAt(in[i] & 0xf));
        }
        return hex.toString();
    }

    /**
     * Serializes o fully up front; the stream then reads from those bytes.
     */
    public static InputStream toStream(Streamable o) {
        return new UnsyncByteArrayInputStream(toBytes(o));
    }

    /**
     * Formats as "{ a, b }" using each element's toString; null gives "null", and a null element
     * throws NullPointerException.
     */
    public static String toString(Vector v) {
        if (v != null) {
            StringBuffer s = new StringBuffer();
            s.append("{ ");
            for (int i = 0, limit = v.size(); i < limit; i++) {
                s.append(v.elementAt(i).toString());
                if (i != limit - 1) {
                    s.append(", ");
                }
            }
            s.append(" }");
            return s.toString();
        }
        else {
            return "null";
        }
    }

    /**
     * The one-argument URLEncoder.encode uses the platform default charset and turns spaces into
     * '+'.
     */
    public static String toURLEncoded(String s) {
        return URLEncoder.encode(s);
    }

    /**
     * Encodes each char as UTF-8; 2*length only sets initial capacity and the buffer grows as
     * needed.
     */
    public static byte[] toUTF8(String s) {
        UnsyncByteArrayOutputStream o = new UnsyncByteArrayOutputStream(2*s.length());

        try {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // ASCII is one byte; below 0x800 two bytes, for example 'é' (0xE9) gives 0xC3
                // 0xA9.
                if (c < 0x80) {
                    o.write((byte) c);
                } else if (c < 0x800) {
                    o.write(0xC0 | (c >> 6));
                    o.write(0x80 | (c & 0x3F));
                } else if ((c >= 0xD800) && (c < 0xDC00) && (i != s.length() - 1) &&
                           (s.charAt(i + 1) >= 0xDC00) && (s.charAt(i + 1) < 0xE000)) {
                    // A high surrogate followed by a low one combines into one code point above
                    // 0xFFFF, written as four bytes; this reverses the surrogate split in
                    // fromUTF8.
                    int c2 = ((c - 0xD800) << 10) + (s.charAt(i+1) - 0xDC00) + 0x10000;
                    o.write(0xF0 | (c2 >> 18));
                    o.write(0x80 | ((c2 >> 12) & 0x3F));
                    o.write(0x80 | ((c2 >> 6) & 0x3F));
                    o.write(0x80 | (c2 & 0x3F));
                    // skip next character since we processed it as part of this
                    // surrogate pair
                    i++;
                } else {
                    // Other chars, including unpaired surrogates, take the three-byte form.
                    o.write(0xE0 | (c >> 12));
                    o.write(0x80 | ((c >> 6) & 0x3F));
                    o.write(0x80 | (c & 0x3F));
                }
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        return o.toByteArray();
    }

    /**
     * Produces UTF-16 big-endian without a byte-order mark, two bytes per char; bytesToUnicode
     * reverses it.
     */
    public static byte[] unicodeToBytes(String in) {
        char[] chars = new char[in.length()];
        byte[] out = new byte[chars.length << 1];
        in.getChars(0, chars.length, chars, 0);
        charsToBytes(chars, out);
        return out;
    }

    /**
     * Four bytes, most significant first, the inverse of bytesToWord.
     */
    public static byte[] wordToBytes(int w) {
        return new byte[] {(byte) (w >> 24),
                           (byte) (w >> 16),
                           (byte) (w >> 8),
                           (byte) w};
    }

    /**
     * Writes count ints from in[ustart] as four bytes each into out from start.
     */
    public static void wordsToBytes(int[] in, int ustart, byte[] out, int start, int count) {
        for (int i = ustart, iin = start; i < ustart + count; i += 1) {
            out[iin] = (byte) (in[i] >> 24);
            out[iin + 1] = (byte) (in[i] >> 16);
            out[iin + 2] = (byte) (in[i] >> 8);
            out[iin + 3] = (byte) in[i];
            iin += 4;
        }
    }

    public static void wordsToBytes(int[] in, byte[] out) {
        wordsToBytes(in, 0, out, 0, in.length);
    }

    /**
     * The result is as long as the longer input; positions beyond the shorter one copy the longer
     * input, so [0x0F, 0xAA] with [0xFF] gives [0xF0, 0xAA].
     */
    public static byte[] xor(byte[] x, byte[] y) {
        int xLen = x.length;
        int yLen = y.length;
        byte[] rv;

        if (xLen >= yLen) {
            rv = new byte[xLen];
            for (int i = 0; i < xLen; i++) {
                if (i < yLen) {
                    rv[i] = (byte) (x[i] ^ y[i]);
                }
                else {
                    rv[i] = x[i];
                }
            }
        } else {
            // XOR is symmetric, so swapping makes the longer array the first argument for the
            // branch above.
            rv = xor(y, x);
        }
        return rv;
    }
}
