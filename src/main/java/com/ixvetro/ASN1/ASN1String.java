package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes the decoded value of an ASN.1 string structure. This
 * object is used to input source data, set new values, or encode data.
 * <P>
 * This class holds the decoded representation of <EM>any</EM> of the
 * supported universal string types.
 */
public class ASN1String implements ASN1TaggedObject {
   /**
    * value is the decoded text. bytes is set only for UTF8String and holds the octets output()
    * writes for that tag.
    */
   private String value;
   private ASN1Header header;
   private byte[] bytes;
   /**
    * Tag used by the one-argument constructor and by outputValue(out, str).
    */
   private static final int defaultTag = 22;	// IA5String


   /**
    * Decodes the input stream and creates a Java object to represent the
    * string. This is equivalent to creating an empty string and
    * calling the <CODE>input</CODE> method.
    *
    * <P>
    *
    * @param in   the source of ASN.1 data.
    */
   public ASN1String (InputStream in) throws IOException {
      input (in);
   }


   /**
    * Creates a new string from the provided one using the default string
    * type.
    * <P>
    *
    * @param value   the new string
    */
   public ASN1String (String value) {
      initialize (value, defaultTag); 
   }



   /**
    * Creates a new string from the provided one using the specified string
    * type.
    * <P>
    *
    * @param value   the new string
    *
    * @param tag     a tag representing this string's type
    *
    */
   public ASN1String (String value, int tag) {
      initialize (value, tag); 
   }


   /**
    * Writes the DER encoded representation of the contents of the string
    * to the output stream.
    */
   private static void writeTagged(OutputStream out,
				   String value,
				   int tag,
				   int classTag) 
      throws IOException 
   {
      // Write identifier octet.  All of the ASN.1 strings are primitive,
      // so a single octet is enough.
      out.write(classTag + tag);

      // Work with UCS-4 or UCS-2 to write value.
      
      if (tag == 12) {	// UTF8String
	 // For UTF8String the length is the count of converted octets, which need not equal
	 // value.length().
	 byte[] utf8 = Utils.toUTF8(value);
	 ASN1Utils.outputLengthBytes(out, utf8.length);
	 out.write(utf8);
	 return;
      }
      if (tag == 30) {	// BMPString
	 // Two octets per char, so "ab" gets length 4. This must match what writeUtf16 writes.
	 ASN1Utils.outputLengthBytes(out, value.length () * 2);
	 writeUtf16 (out, value);
      } else if (tag == 28) {	// UniversalString
	 // Four octets per char, matching writeUtf32.
	 ASN1Utils.outputLengthBytes(out, value.length () * 4);
	 writeUtf32 (out, value);
      } else {
	 // Laziness: For now, just a cast.
	 ASN1Utils.outputLengthBytes(out, value.length ());
	 // One octet per char, matching writeLatin1.
	 writeLatin1 (out, value);
      }
   }


   /** 
    * Initialize all the member variables for this object.  This is the way
    * to store 'new' ASN1String objects properly.
    */
   private void initialize (String value, int tag) {
      // The length computed here must equal the octets output() writes for the same tag. These
      // branches, output() and writeTagged therefore change together.
      this.value = value;

      int length; // The length of the value that gets written.

      if (tag == 12) {	// UTF8String
	 // The UTF-8 bytes are kept for output.
	 byte[] b = Utils.toUTF8 (value);
	 bytes = b;
	 length = b.length;
      }
      else if (tag == 30) // BMPString, UTF16
	 length = value.length () * 2;
      else if (tag == 28) // UniversalString, UTF32
	 length = value.length () * 4;
      else
	 // Laziness: For now, just a cast
	 length = value.length ();
      
      // Always universal and primitive, even when the decoded input was constructed.
      header = new ASN1Header (tag,
			       0,	// universal
			       0,	// primitive
			       length);
   }


   private static void writeUtf16 (OutputStream out, String value)	
      throws IOException
   {
      int len = value.length ();
      for (int i = 0; i < len; ++ i) {
	 char c = value.charAt (i);
	 // Big-endian, high octet first, e.g. 'A' (0x41) gives 00 41.
	 out.write ((byte)(c >> 8));	// High order octet.
	 out.write ((byte) c);
      }
   }
   

   private static void writeUtf32 (OutputStream out, String value)	
      throws IOException
   {
      int len = value.length ();
      for (int i = 0; i < len; ++ i) {
	 char c = value.charAt (i);
	 // A char holds 16 bits, so the first two octets written are always zero.
	 out.write ((byte)(c >> 24));	// High order octet.
	 out.write ((byte) (c >> 16));
	 out.write ((byte) (c >> 8));
	 out.write ((byte) c);
      }
   }

   /**
    * Reads the contents of a string from the specified stream into the
    * specified StringBuffer and returns the string's tag.
    */
   private static int readInto (InputStream stream,
				StringBuffer buff)
      throws IOException 
   {
      // Reject anything that is not a universal string type.
      ASN1Header header = new ASN1Header(stream);
      // Only universal-class tags are accepted.
      header.checkTagClass (0);
      int tag = header.getTag ();

      if (!(tag == 19 ||	// PrintableString
	    tag == 18 ||	// NumericString
	    tag == 21 ||	// VideotexString
	    tag == 20 ||	// T61String
	    tag == 22 ||	// IA5String
	    tag == 25 ||	// GraphicString
	    tag == 26 ||	// VisibleString
	    tag == 27 ||	// GeneralString
	    tag == 30 ||	// BMPString
	    tag == 28 ||	// UniversalString
	    tag == 12))		// UTF8String
	throw new ASN1FormatException ("Got tag " + tag +
				       " instead of an ASN.1 string type.");

      int encodingMethod = header.getEncodingMethod ();
      if (encodingMethod == 0) { // Primitive
	 byte[] bytes = header.readBody (stream);

	 if (tag == 30) {	// BMPString
	    // Convert from pairs of octets to Unicode characters.
	    for (int i = 0, len = bytes.length - 1; i < len; ++ i) {
	       // Octets are taken in pairs, high octet first. The body advances i a second time, and
	       // an odd trailing octet is ignored, e.g. 3 octets yield one char.
	       buff.append ((char) ((bytes [i] << 8) | (bytes [i + 1] & 0xff)));
	       ++ i;		// Advance to next left octet
	    }
	    return tag;
	 }
	 
	 if (tag == 28) {	// UniversalString
	    // Convert from 4-tuples to Unicode characters.
	    for (int i = 0, len = bytes.length - 3; i < len; ++ i) {
	       // Each 4-octet group becomes one char, and the cast keeps only the low 16 bits.
	       // Trailing octets short of a full group are ignored, e.g. 6 octets yield one char.
	       buff.append ((char)((bytes [i] << 24) |
				   (bytes [i + 1] << 16) |
				   (bytes [i + 2] << 8) |
				   (bytes [i + 3] & 0xff)));
	       i += 3; // Advance to next left octet
	    }
	    return tag;
	 }
	 
	 if (tag == 12) {	// UTF8String
	    buff.append (Utils.fromUTF8 (bytes));
	    return tag;
	 }

	 // No UTF conversions, simple ISO-8859-1 encoding.
	 int len = bytes.length;
	 // Each octet becomes the char with the same value, 0 to 255.
	 for (int i = 0; i < len; ++ i)
	    buff.append ((char)(bytes [i] & 0xff));
	 return tag;
      } else {			// Constructed

	 // Read entire sections more or less raw...
	 ASN1ConstructedInputStream source =
	    new ASN1ConstructedInputStream(stream, header);
	 int curTag;
	 // Every segment must carry the outer tag. Nested constructed segments are read recursively
	 // through this same method.
	 while(source.hasMoreData()) {
	    // but check that all the tags are the same
	    curTag = readInto (source, buff);
	    if (curTag != tag) { 
	       throw new ASN1FormatException ("Got tag " + curTag +
					      " instead of " + tag + ".");
	    }
	 }
	 // Called only after every segment has been appended.
	 source.terminate();
	 return tag;
      }
   } // end of readInto()


   private static void writeLatin1(OutputStream out, String str)
      throws IOException 
   {
      // The cast keeps the low 8 bits of each char, one octet per char as initialize() counted.
      for (int i = 0, len = str.length (); i < len; ++ i)
	 out.write((byte)str.charAt (i));
   }
   
   

   /**
    * Reads an ASN.1 string value from the specified stream. The string
    * is returned, the type is discarded.
    *
    * <P>
    *
    * @param in   this will be decoded into an ASN.1 string, discarding the
    *             ASN.1 type information.
    *
    * @returns    the string read from the input stream.
    */
   public static String inputValue (InputStream in) throws IOException {
      StringBuffer buff = new StringBuffer ();
      // The tag is discarded.
      readInto (in, buff);
      return buff.toString ();
   }


   /**
    * Writes the DER encoded representation of the contents of the string
    * to the output stream. The <CODE>IA5String</CODE> type is used at
    * the underlying encoding.
    */
   public static void outputValue (OutputStream out, String str)
      throws IOException
   {
      // Class 0 is universal. Adding it to a tag below 31 gives the single identifier octet, e.g.
      // 22 gives 0x16.
      writeTagged (out, str, defaultTag, 0);
   }


   /**
    * Writes the DER encoded representation of the contents of the string
    * to the output stream. The specified string type is used at
    * the underlying encoding.
    *
    * <P>
    *
    * @param str     data to be written
    *
    * @param tag     a tag representing the desired string's type
    *
    */
   public static void outputValue (OutputStream out, String str, int tag)
      throws IOException
   {
      writeTagged (out, str, tag, 0);
   }


   /**
    * Writes the DER encoded representation of the contents of the string
    * to the output stream, using a context-specific identifier octet
    * with the specified tag number.
    *
    * <P>
    *
    * @param str     data to be written
    *
    * @param tag     a tag representing the desired string's type
    *
    */
    public static void outputValueWithTag (OutputStream out,
					   String str,
					   int tag)
       throws IOException
   {
      // 128 sets the context-specific class bits, so tag 0 gives identifier 0x80. The primitive
      // bit stays clear.
      writeTagged (out, str, tag, 128);
   }


   /**
    * Returns the header for this string.
    */
   @Override
   public ASN1Header getHeader () {
      return header;
   }


   /**
    * Returns the tag of this string.
    */
   public int getTag () {
      return header.getTag ();
   }


   /**
    * Returns the value of this string.
    */
   public String getValue () {
      return value;
   }


   /**
    * Decodes simple ASN.1 string types from the stream and keeps the
    * decoded value together with its string type.
    *
    * <P>
    *
    * @param in   this will be decoded into an ASN.1 string.
    */
   @Override
   public void input (InputStream in) throws IOException {
      StringBuffer buff = new StringBuffer ();
      int type = readInto (in, buff);
      // Keeps the decoded string type. The header is rebuilt as primitive from the decoded text
      // rather than copied from the input.
      initialize (buff.toString (), type);
   }


   /**
    * Returns the length of this string.
    */
   @Override
   public int length () {
      return header.totalLength ();
   }


   /**
    * Writes the DER encoded representation of this object to the output stream.
    * The header is written, followed by the data.
    */
   @Override
   public void output (OutputStream out) throws IOException {
      header.output (out);
      // These branches mirror initialize(). UTF8String writes the octets stored there.
      int tag = header.getTag ();
      if (tag == 12)		// UTF8String
	 out.write (bytes);
      else if (tag == 30)	// BMPString
	 writeUtf16 (out, value);
      else if (tag == 28)	// UniversalString
	 writeUtf32 (out, value);
      else
	 // Laziness, just a cast...
	 writeLatin1 (out, value);
      
   }


   /**
    * Returns the string representation of the string.
    */
   @Override
   public String toString() {
      StringBuffer s = new StringBuffer ();
      switch (header.getTag()) {
      case 19:
	 s.append ("PrintableString");
	 break;

      case 20:
	 s.append ("T61String");
	 break;

      case 18:
	 s.append ("NumericString");
	 break;

      case 21:
	 s.append ("VideotexString");
	 break;

      case 25:
	 s.append ("GraphicString");
	 break;
	 
      case 22:
	 s.append ("IA5String");
	 break;

      case 26:
	 s.append ("VisibleString");
	 break;

      case 27:
	 s.append ("GeneralString");
	 break;

      case 12:
	 s.append ("UTF8String");
	 break;
	 
      case 30:
	 s.append ("BMPString");
	 break;
	 
      case 28:
	 s.append ("UniversalString");
	 break;
	 
      default:
	 // The String-and-tag constructor accepts any tag, but only the types listed here can be
	 // printed.
	 throw new IllegalStateException ("Unknown ASN.1 string type.");
      }
 
      return s.append (" \"").append(value).append('"').toString();
   }
}
