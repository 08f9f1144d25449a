package com.ixvetro.ASN1;

import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Encodes the decoded value of an ASN.1 SEQUENCE or SEQUENCE OF structure. This
 * object is used to decode source data, set new values, or encode data.
 */
public class ASN1Sequence implements ASN1TaggedObject, ASN1Constructed {
   /**
    * Invariant: bodyLength is the sum of length() over elements, and header, when not null, was
    * built from that bodyLength. Every change to either one clears header.
    */
   private Vector elements = new Vector();
   private int bodyLength;
   private ASN1Header header = null;  // Cache the header.


   /**
    * Creates a new, empty SEQUENCE.
    */
   public ASN1Sequence () {
   }


   /**
    * Creates one sequence containing the referenced element. This method
    * may also be used to output SEQUENCE OF structures consisting of just
    * one element.
    */
   public ASN1Sequence (ASN1Object object) {
      addElement (object);
   }


   /**
    * Decodes the input stream and creates a Java object to represent the
    * SEQUENCE. This is equivalent to creating an empty SEQUENCE and
    * calling the <CODE>input</CODE> method.
    *
    * <P>
    *
    * @param in   the source of ASN.1 data.
    */
   public ASN1Sequence (InputStream in) throws IOException {
      input (in);
   }


   /**
    * Creates a new SEQUENCE from the elements in the vector. This method
    * may also be used to output SEQUENCE OF structures from Vectors.
    */
   public ASN1Sequence (Vector elements) {
      // The vector is kept as given, not copied. Elements added to it directly afterwards are not
      // counted in bodyLength, so additions should go through addElement.
      this.elements = elements;


      // Each element's length() is its full encoded length, so bodyLength counts complete element
      // encodings.
      bodyLength = 0;
      for (int i = 0, size = this.elements.size (); i < size; ++ i)
         bodyLength += ((ASN1Object)this.elements.elementAt (i)).length ();
   }


   /**
    * Creates a correctly encoded header for a SEQUENCE with the specified body
    * size. The tag is always UNIVERSAL with the tag value SEQUENCE. For
    * example, this method may be used to create the header for a
    * sequence if the length of this SEQUENCE is known <EM>a priori</EM>.
    */
   public static ASN1Header makeHeader (int length) {
      return new ASN1Header (ASN1.SEQUENCE, ASN1.UNIVERSAL,
                             ASN1.CONSTRUCTED_DEFINITE, length);
   }


   /**
    * Add an element to the ASN.1 SEQUENCE. This method may also be used
    * to encode the value of a SEQUENCE OF where all elements have the
    * same type.
    * In this case, the <CODE>addElement</CODE> method must be called with
    * each of the data object which must be encoded.
    */
   public void addElement (ASN1Object a) {
      elements.addElement(a);
      bodyLength += a.length();
      // Drop the cached header so the next getHeader() uses the new body length.
      header = null;
   }


   /**
    * Returns the nth element of the SEQUENCE.
    *
    * @param n the index of the component, starting at zero.
    */
   @Override
   public ASN1Object elementAt (int n) {
      return (ASN1Object) elements.elementAt (n);
   }


   /**
    * Return all the elements in this sequence. Warning: Do not modify
    * this vector directly.  Use the <CODE>addElement</CODE> method to add
    * to this vector.
    */
   @Override
   public Vector elements () {
      return elements;
   }


   /**
    * Returns the first element in the SEQUENCE.
    */
   public ASN1Object firstElement () {
      // Vector throws NoSuchElementException when the sequence is empty. lastElement behaves the
      // same way.
      return (ASN1Object) elements.firstElement ();
   }


   /**
    * Return the encoded form of this sequence
    */
   public byte[] getEncoded() {
      return Utils.toBytes (this);
   }


   /**
    * Returns the header of this SEQUENCE.
    */
   @Override
   public ASN1Header getHeader () {
      // Built lazily, so repeated length() and output() calls share one header.
      if (header == null)
         header = makeHeader (bodyLength);
      return header;
   }



   /**
    * Reads this object from the specified stream.
    */
   @Override
   public void input (InputStream in) throws IOException {
      ASN1ConstructedInputStream source =
         new ASN1SequenceInputStream (in);
      // Replaces any previous contents rather than appending to them.
      elements = new Vector ();
      bodyLength = 0;
      while (source.hasMoreData ()) {
         // Each element's concrete type is chosen from its identifier octet.
         Streamable s = ASN1Utils.inputASN1Object (source);
         elements.addElement (s);
         bodyLength += s.length ();
      }

      source.terminate ();
      header = null;
   }


   /**
    * Returns the last element in the SEQUENCE.
    */
   public ASN1Object lastElement () {
      return (ASN1Object) elements.lastElement ();
   }


   /**
    * Returns the encoded length of this SEQUENCE, in bytes.
    */
   @Override
   public int length () {
      // Covers the identifier and length octets as well as the body.
      return getHeader ().totalLength ();
   }


   /**
    * Writes the DER encoded representation of this object to the output
    * stream.
    * Identifier and length octets are written followed by the elements
    * of the SEQUENCE.
    */
   @Override
   public void output (OutputStream out) throws IOException {
      // Elements go out in insertion order. Unlike ASN1Set, nothing is sorted.
      getHeader ().output (out);
      for (int i = 0, size = elements.size (); i < size; ++ i) {
         ((ASN1Object)elements.elementAt (i)).output (out);
      }
   }

   /**
    * Returns the size of THIS sequence
    */
   @Override
   public int size () {
      return elements.size ();
   };

   /**
    * Returns a text representation of the SEQUENCE.
    */
   @Override
   public String toString() {
      StringBuffer s = new StringBuffer ();

      s.append ("SEQUENCE {");
      for (int i = 0, size = elements.size (); i < size; ++ i) {
         s.append (elements.elementAt(i).toString());
         if (i != elements.size() - 1)
            s.append(", ");
      }
      return s.append ('}').toString ();
   }
}
