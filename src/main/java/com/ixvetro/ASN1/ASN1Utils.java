package com.ixvetro.ASN1;

import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 * Collection of convenience methods and ASN.1 related constants.
 *
 */
public class ASN1Utils {
   /** An array of rsaID. These int simply represent the RSA objectIDs. */
   public final static int[] rsaID = {1, 2, 840, 113549};
   /** An array of netscapeID. These int simply represent the
    * Netscape objectIDs. */
   public final static int[] netscapeID = {2, 16, 840, 1, 113730};
   /** An array of entrustID. These ints are Entrust-specific
    * object IDs. */
   public final static int[] entrustID = {1, 2, 840, 113533, 7};
   /** An array of ixvetroID. These ints are vendor-specific object IDs. */
   public final static int[] ixvetroID = {1, 3, 6, 1, 4, 1, 2518};
   /** An array of pkcsID. These ints are PKCS-specific object IDs. */
   public final static int[] pkcsID = {1, 2, 840, 113549, 1};
   /** 
    * An array of attributeTypeID describing the base OID for
    * X.500 attributes. Use {@link #isPrefix} to test whether an
    * object ID falls under it.
    */
   public final static int[] attrTypeID = {2, 5, 4};
   /** An array of oiwAlgId. These ints are OIW-specific object IDs. */
   public final static int[] oiwAlgID = {1, 3, 14, 3, 2};
   /**
    * An array of xcmId. These ints are the
    * object ID prefix 1 2 840 10040 4.
    */
   public final static int[] xcmID = {1, 2, 840, 10040, 4};
   /**
    * An array of xkaId. These ints are
    * XKA-specific object IDs.
    */
   public final static int[] xkaID = {1, 2, 840, 10046};
   /** An array of IANA Identified Organizations. */
   public final static int[] iana = {1, 3, 6, 1, 5, 5, 8};
   /**
    * An array of nistAlgorithms. These are OIDs prefixed
    * by 2.16.840.1.101.3.4 .
    */
   public final static int[] nistAlgorithms = {2, 16, 840, 1, 101, 3, 4};
   /** 
    * An array of ddsComponents. These are OIDs prefixed
    * by 1.3.6.1.4.1.3029 .
    */
   public final static int[] dds = {1, 3, 6, 1, 4, 1, 3029};
 
   /**
    * Only static members; no instances are made.
    */
   private ASN1Utils() {}


   /**
    * Transforms the input data into an ASN.1 encoded
    * complex or simple type, then adds the implicit tag number.
    * This may be used to implicitly tag ASN.1
    * {@link com.ixvetro.ASN1.ASN1Sequence sequences} and
    * {@link com.ixvetro.ASN1.ASN1Set sets} as well as simple
    * types like {@link com.ixvetro.ASN1.ASN1OctetString ASN1OctetStrings},
    * {@link com.ixvetro.ASN1.ASN1ObjectID ASN1ObjectIDs}, and 
    * {@link com.ixvetro.ASN1.ASN1String ASN1Strings}.
    * For implicitly tagged values, the tag of the object being 
    * tagged is 'hidden'. 
    *
    * @param o The ASN1Object which has an implicit tag applied to it.
    * @param tag The context-specific tag number to apply.
    * <p>
    * Example of an implicitly tagged {@link com.ixvetro.ASN1.ASN1Sequence sequence}
    * <pre>
    *   ASN1Sequence seq = new ASN1Sequence ();
    *   seq.addElement (new ASN1String ("foo"));
    *   seq.addElement (new ASN1String ("bar"));
    *   ASN1Object taggedSeq = ASN1Utils.addImplicitTag (seq, 0);
    *   taggedSeq.output (out);
    * </pre>
    */
   public static ASN1Object addImplicitTag(ASN1Object o, int tag) {
      // Encodes o, reads its header back and rebuilds the encoding with the new tag. The original
      // tag does not appear in the result.
      try {
	 InputStream in = Utils.toStream(o);

	 ASN1Header header = new ASN1Header (in);
	 
	 int encodingMethod = header.getEncodingMethod ();
	 ASN1Object ret;
	 // A primitive keeps only its body octets, which are passed on with the new tag.
	 if (encodingMethod == 0)	// Primitive
	    ret =
	       new ASN1GenericPrimitive(header.readBody(in), tag);
	 else {
	    // Context-specific class with the same encoding method and body length, so only the
	    // identifier octets change.
	    header = new
	       ASN1Header (tag,
			   128,		// context-specific
			   encodingMethod,
			   header.getBodyLength());
	    // The new header goes in front of the rest of the stream, which still holds the body
	    // octets unchanged.
	    ret = new ASN1GenericConstructed(new
					     SequenceInputStream(
						Utils.toStream(header), in));
	 }
	 return ret;
      } catch(IOException e) {
	 // The method declares no IOException, so failures surface as StreamableOutputException.
	 throw new StreamableOutputException(e.toString());
      }
   }   


   /**
    * Returns the tag field for the identifier octets.
    */
   public static int getTag(int headerByte) {
      // The low five bits of the identifier octet, e.g. 0x30 gives 16 (SEQUENCE). A result of 31
      // marks the high-tag-number form, whose number follows in later octets and is not read here.
      int ret = headerByte & 0x1f;
      return ret;
   }


   /**
    * Reads a BIT STRING from an ASN.1-formatted input stream.
    *
    * <P>
    *
    * @param header the BIT STRING header that has been read from the stream
    *
    * @param in   this is the ASN.1-formatted input. The constructed 
    *             BIT STRING's header was read from this stream.
    *
    * @returns    a byte array from the bit string.
    *
    * @exception  IOException  if I/O error. This may be a result of any 
    * DER syntax errors or if there an end-of-file occurred before this
    * data type could be successfully read from the stream.
    *
    */
   public static byte[] inputASN1BitString (ASN1Header header,
                                            InputStream in)
   throws IOException {
      // The header was already taken from in, so it is encoded again and put in front to give
      // inputValue a complete encoding. The other inputASN1* methods that take a header do the
      // same.
      return ASN1BitString.inputValue (new SequenceInputStream
                                       (Utils.toStream (header), in));
   }


   /**
    * Reads a date from the prefetched header and stream.
    * This method gives you the same functionality as
    * {@link #inputASN1Object inputASN1Object} but is more
    * efficient if you have already read an
    * ASN.1 header earlier and wish to continue parsing ASN.1
    * data. Too much of a hassle? Don't use this.
    * @param header the prefetched header
    * @param in the ASN.1 data input stream
    * @return the decoded date
    */
   public static Date inputASN1Date (ASN1Header header,
                                     InputStream in)
   throws IOException {
      return ASN1Date.inputValue (new SequenceInputStream
                                  (Utils.toStream (header), in));
   }


   /**
    * Reads a INTEGER from the prefetched header and stream.
    * This method gives you the same functionality as
    * <CODE>ASN1Utils.inputASN1Object</CODE> but is more
    * efficient if you have already read an
    * ASN.1 header earlier and wish to continue parsing ASN.1
    * data. Too much of a hassle? Don't use this.
    * @param header the prefetched header
    * @param in the ASN.1 data input stream
    * @return a BigInteger value
    */
   public static BigInteger inputASN1Integer (ASN1Header header,
                                              InputStream in)
   throws IOException {
      return ASN1Integer.inputValue (new SequenceInputStream
                                     (Utils.toStream (header), in));
   }


   /**
    * Decodes the ASN.1 input as one of the ASN1Objects.
    *
    * @param in     the ASN.1 input stream. The result is
    *               automatically detected from the input.
    *
    * @returns      an appropriate wrapper for the ASN.1 type. One of the
    *               ASN1Object subclasses.
    *
    * @exception    IOException if an I/O error occurred.
    *
    */
   public static ASN1Object inputASN1Object (InputStream in)
   throws IOException {
      PushbackInputStream pin = new PushbackInputStream(in);
      byte header = Utils.inputByte(pin);
      // The identifier octet is pushed back so the chosen constructor reads the full encoding
      // itself.
      pin.unread(header);

      // Only universal tags map onto the specific types.
      if ((header & 0xc0) == 0) {
	 // Reached only for the universal class, where the top two bits are clear. The constructed bit
	 // is ignored here, so 0x30 still selects SEQUENCE (tag 16). Tag 31 and unlisted numbers fall
	 // through to the generic types.
	 switch(header & 0x1f) {
	    case 0:	// End-of-contents
	       throw new ASN1FormatException("Unexpected end-of-contents octet.");
	    case 1:	// BOOLEAN
	       return new ASN1Boolean(pin);
	    case 2:	// INTEGER
	       return new ASN1Integer(pin);
	    case 3:	// BIT STRING
	       return new ASN1BitString(pin);
	    case 4:	// OCTET STRING
	       return new ASN1OctetString(pin);
	    case 5:	// NULL
	       return new ASN1Null(pin);
	    case 6:	// OBJECT IDENTIFIER
	       return new ASN1ObjectID(pin);
	    case 23:	// UTCTime
	    case 24:	// GeneralizedTime
	       return new ASN1Date(pin);
	    case 18:	// NumericString
	    case 19:	// PrintableString
	    case 20:	// T61String
	    case 21:	// VideotexString
	    case 22:	// IA5String
	    case 25:	// GraphicString
	    case 26:	// VisibleString
	    case 27:	// GeneralString
	    case 12:	// UTF8String
	    case 30:	// BMPString
	    case 28:	// UniversalString
	       return new ASN1String(pin);
	    case 16:	// SEQUENCE
	       return new ASN1Sequence(pin);
	    case 17:	// SET
	       return new ASN1Set(pin);
	    default:
	       break;
	 }
      }

      // Bit 0x20 is the constructed flag. Other classes and unlisted universal tags are kept as
      // generic objects.
      if((header & 0x20) == 0)	// Primitive
	 return new ASN1GenericPrimitive(pin);
      else
	 return new ASN1GenericConstructed(pin);
   }


   /**
    * Decodes the ASN.1 input byte array as one of the ASN1Objects.
    *
    * @param in     the ASN.1 byte array. The result is
    *               automatically detected from the input.
    *
    * @returns      an appropriate wrapper for the ASN.1 type. One of the
    *               ASN1Object subclasses.
    *
    * @exception    IOException if an I/O error occurred.
    *
    */
   public static ASN1Object inputASN1Object (byte[] in)
   throws IOException {
      return inputASN1Object(new UnsyncByteArrayInputStream(in));
   }


   /**
    * Reads an OBJECT IDENTIFIER from the prefetched header and stream.
    * This method gives you the same functionality as
    * {@link #inputASN1Object inputASN1Object} but is more
    * efficient if you have already read an
    * ASN.1 header earlier and wish to continue parsing ASN.1
    * data. Too much of a hassle? Don't use this.
    * @param header the prefetched header
    * @param in the ASN.1 data input stream
    * @return the decoded component integers
    */
   public static int[] inputASN1ObjectID (ASN1Header header,
                                          InputStream in)
   throws IOException {
      return ASN1ObjectID.inputValue (new SequenceInputStream
                                      (Utils.toStream (header), in));
   }


   /**
    * Reads a OCTET STRING from the prefetched header and stream.
    * This method gives you the same functionality as
    * {@link #inputASN1Object inputASN1Object} but is more
    * efficient if you have already read an
    * ASN.1 header earlier and wish to continue parsing ASN.1
    * data. Too much of a hassle? Don't use this.
    * @param header the prefetched header
    * @param in the ASN.1 data input stream
    * @return a byte array
    */
   public static byte[] inputASN1OctetString (ASN1Header header,
                                              InputStream in)
   throws IOException {
      return ASN1OctetString.inputValue (new SequenceInputStream
                                         (Utils.toStream (header), in));
   }


   /**
    * Reads a string from the prefetched header and stream.
    * This method gives you the same functionality as
    * {@link #inputASN1Object inputASN1Object} but is more
    * efficient if you have already read an
    * ASN.1 header earlier and wish to continue parsing ASN.1
    * data. Too much of a hassle? Don't use this.
    * @param header the prefetched header
    * @param in the ASN.1 data input stream
    * @return the string value
    */
   public static String inputASN1String (ASN1Header header,
                                         InputStream in)
   throws IOException {
      return ASN1String.inputValue (new SequenceInputStream
                                    (Utils.toStream (header), in));
   }


   /**
    * Reads an unsigned integer using 7-bit encoding. The high bit of each
    * octet signals that more octets follow; the least-significant bits are
    * found in the last octet. This method reads at most five octets.
    *
    * @param in   this is the data source.
    *
    * @returns    the integer read from the stream.
    *
    * @exception  IOException in no component was available or there was
    *             some other I/O problem.
    *
    */
   public static int inputBase128 (InputStream in) throws java.io.IOException {
      // mask selects the top eight bits of value.
      final int mask = 0xFF << 24;
      int ch;
      int value = 0;
      for (int count = 0; count <= 4; ++ count) {
	 // Checked before each shift, so the 7-bit shift never pushes set bits out. Any result
	 // therefore lies in 0 to 2^31-1.
	 if ((value & mask) != 0)
	    throw new InvalidInputException ("Component too large.");
	 // e.g. 0x86 0x48 reads as 6*128 + 72 = 840.
	 value <<= 7;
	 value |= ((ch = Utils.inputByte (in)) & 0x7F);
	 
	 // No use calling shift method.
	 if ((ch & 0x80) == 0)
	    return value;
      }
      // Five octets were read and the fifth still had the continuation bit set.
      throw new InvalidInputException ("Component too large.");
   }


   /**
    * Tests whether the first array is a prefix of the second array.
    */
   public static boolean isPrefix (int[] prefix, int[] arr) {
      // An empty prefix matches any array, and an array counts as a prefix of an equal array.
      if (prefix.length > arr.length)
	 return false;
      for (int i = 0, len = prefix.length; i < len; ++ i)
	 if (prefix [i] != arr [i])
	    return false;
      return true;
   }


   /**
    * Provides the length of the base 128. This does not handle negative
    * numbers.
    *
    */
   public static int lengthBase128 (int i) {
      // Each octet carries 7 bits, e.g. 127 needs 1 octet, and both 128 and 840 need 2. A negative
      // value fails every test and returns 1.
      if (i >= (1 << 28))
	 return 5;
      if (i >= (1 << 21))
	 return 4;
      if (i >= (1 << 14))
	 return 3;
      if (i >= (1 << 7))
	 return 2;
      return 1;
   }


   /**
    * Provides the length of the base 256. des not handle negative
    * numbers.
    *
    */
   public static int lengthBase256 (int i) {
      // Octets needed for a non-negative value, e.g. 255 needs 1 and 256 needs 2.
      if (i >= (1 << 24))
	 return 4;
      if (i >= (1 << 16))
	 return 3;
      if (i >= (1 << 8))
	 return 2;
      return 1;
   }


   /**
    * Writes the integer in a sequence of seven-bit binary
    * octets (base-128), most-significant first.
    *
    * @param i    the integer to be written.
    *
    * @exception  IOException  if I/O error.
    *
    */
   public static void outputBase128 (int i, OutputStream out)
   throws IOException {
      // Most significant 7-bit group first, e.g. 840 is written as 0x86 0x48.
      for (int len = lengthBase128 (i), k = (len - 1); k >= 0; -- k) {
	 int ch = (i >> (7 * k)) & 0x7F;
	 // Every group but the last carries the continuation bit that inputBase128 stops on.
	 if (k != 0)
	    ch |= 0x80;		// Signal that there is more data
	 out.write (ch);
      }
   }


   /**
    * Writes the end-of-contents marker (two zero octets) to the output
    * stream.
    */
   public static void outputEndOfContents (OutputStream out)
   throws IOException {
      // Closes a value opened with the indefinite length written by outputHeader.
      out.write (0);
      out.write (0);
   }


   /**
    * Writes a constructed, indefinite-length header to the output stream.
    */
   public static void outputHeader (OutputStream out, int tag, int encoding)
   throws IOException {
      // The identifier octet is tag plus class value plus 0x20 for constructed. A single octet
      // only fits tags below 31.
      out.write (tag + encoding + 32);	// Constructed bit
      // 0x80 in the length position means indefinite length, ended by outputEndOfContents.
      out.write (128);			// Indefinite length
   }

   
   /**
    * Writes the bytes describing the length of an ASN.1 object. This is
    * mostly an internal method.
    * @param out The output stream
    * @param len The length to represent in ASN.1
    */
   public static void outputLengthBytes (OutputStream out, int len)
   throws IOException {
      // Short form: lengths below 128 fit in one octet.
      if (len < 128)
	 out.write (len);
      else {
	 // Long form: n is the count of length octets, 1 to 4, e.g. 300 is written 0x82 0x01 0x2C and
	 // 200 as 0x81 0xC8.
	 int n = (len >= (1 << 24)
		  ? 4
		  : (len >= (1 << 16)
		     ? 3
		     : (len >= (1 << 8)
			? 2
			: 1)));
	 out.write (0x80 | n);
	 // Length octets go out most significant first.
	 for (-- n; n >= 0; -- n)
	    out.write (0xFF & (len >> (n * 8)));
      }
   }


   /**
    * Return an array of octets holding the base-128 encoding of a
    * non-negative integer.
    */
   public static byte[] toBytesBase128 (int value) {
      byte[] ret = new byte[lengthBase128(value)];
      // Group i, counted from the least significant end, lands at index length-1-i. So 128 gives
      // {0x81, 0x00}, the same octets outputBase128 writes.
      for(int i = ret.length-1; i >= 0; --i) 
	 ret[ret.length-1-i] =
	    (byte)((value >> (7*i) & 0x7F) | (i == 0 ? 0 : 0x80));
      return ret;
   }
}
