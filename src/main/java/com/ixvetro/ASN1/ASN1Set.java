package com.ixvetro.ASN1;

import com.ixvetro.utils.Streamable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Encodes the decoded value of an ASN.1 SET OF structure.
 * The Java object is now able to act as a source of data for encoding; it
 * is optimized for input and output but the <CODE>addElement</CODE> method
 * allows the SET OF to be built or modified.
 * <P>
 *
 * The static <CODE>ASN1Set.DER_SET[_OF]</CODE> constants may be used to sort
 * the elements in this vector into the correct order for SET and SET OF
 * structures when using the DER (Distinguished Encoding Rules).
 *
 * @see ASN1Sequence
 */
public class ASN1Set implements ASN1TaggedObject, ASN1Constructed {
   /**
    * Same invariant as ASN1Sequence: bodyLength sums the element lengths, and header is a cache
    * that is cleared whenever bodyLength changes.
    */
   private Vector elements = new Vector ();
   private int bodyLength = 0;
   private ASN1Header header = null;  // Cache the header.

   /** 
     * Specifies that this SET OF will be encoded using BER. The elements will
     * be encoded in the order in which they were entered into this set.
     */
   public static final int BER = 0;		
   /** 
     * Specifies that this SET OF must be encoded according to the DER SET
     * rules.
     *<p>
     * Sort the elements according to the tag numbers, rather than 
     * lexicographically. In this case just the identifiers are sorted.
     */
   public static final int DER_SET = 1;		   
   /** 
     * Specifies that this SET OF must be encoded according to the DER SET
     * OF rules.
     *<p>
     * Sort the elements of a SET OF <I>lexicographically</I>, i.e. in ASCII 
     * collative order where zero length components come before all
     * others, and a shorter octet string is sorted ahead of a longer
     * one which has the shorter one as a prefix.
     */
   public static final int DER_SET_OF = 2;

   
   /**
    * The default is DER_SET_OF, so output() sorts by encoded octets unless setEncodingType is
    * called.
    */
   private int encodingType = DER_SET_OF;
   /**
    * Cleared on every change to elements or encodingType. Holds SetOfEntry wrappers when the type
    * is DER_SET_OF.
    */
   private ASN1Object[] sortedElements = null;   // Cache the sorted version.



   /**
    * Creates a new, empty SET.
    */
   public ASN1Set () {
   }


   /**
    * Creates one set containing the referenced element. This method
    * may also be used to output SET OF structures consisting of just
    * one element.
    */
   public ASN1Set (ASN1Object object) {
      addElement (object);
   }


   /**
    * Decodes the input stream and creates a Java object to represent the
    * SET. This is equivalent to creating an empty SET and
    * calling the <CODE>input</CODE> method.
    *
    * @param in   the source of ASN.1 data.
    */
   public ASN1Set (InputStream in) throws IOException {
      input (in);
   }


   /**
    * Creates a new SET from the elements in the vector. This method
    * may also be used to output SET OF structures from Vectors.
    */
   public ASN1Set (Vector elements) {
      // The vector is kept as given, not copied. Elements added to it later are not counted in
      // bodyLength.
      this.elements = elements;

      bodyLength = 0;
      for (int i = 0, size = this.elements.size (); i < size; ++ i)
         bodyLength += ((ASN1Object)this.elements.elementAt (i)).length ();
   }


   /**
    * Creates a new SET from the enumeration of elements.
    * Objects must implement ASN1Object.
    */
   public ASN1Set (Enumeration elements) {
      while (elements.hasMoreElements()) {
	ASN1Object object = (ASN1Object)elements.nextElement();
	addElement (object);
      }
   }


   /*********************************************************************
    *
    * Quicksort over the given range of the array, comparing elements
    * according to the sort mode.
    */
   private static void quickSort (ASN1Object[] array, int left, int right,
				  int mode)
   {
      // Don't sort on BER octets.
      if (right - left < 1 || mode == BER)
	 return;

      // Pick a random element to begin partition.
      int abs_val = ((new Random().nextInt() & 0x7fffffff) % (right - left + 1));
      // abs_val lies in 0..right-left because the sign bit is masked off before the modulo, e.g. a
      // five-element range gives 0..4. Swapping the chosen pivot into array[left] lets the
      // partition below always work with a pivot at the left end.
      int ran = left + abs_val;
      ASN1Object temp = array[ran];
      array[ran] = array[left];
      array[left] = temp;

      ASN1Object partition_element = array[left];
      // i and j start one outside the range because each scan moves its index before comparing.
      int i = left - 1;
      int j = right + 1;

      // Outer loop only tests i, j tested in inner loops.
      for (;;) {
	 // Both scans stop on elements equal to the pivot, and the pivot stays inside the range, so
	 // neither index runs past the array ends.
	 do { // Find the next element in the left partition that...
	       // ...should go in the right partition.
	 } while (compareElements (array[++ i], partition_element, mode) < 0);
	 do { // Find the next element in the right partition that...
	       // should go in the left partition.
	 } while (compareElements (array[-- j], partition_element, mode) > 0);
	 // Once the scans meet or cross, left..j compares no greater than the pivot and j+1..right
	 // compares no less.
	 if (i < j) { // Switch them
	    ASN1Object temporary = array[i];
	    array[i] = array[j];
	    array[j] = temporary;
	 } else {
	    break;
	 }
      }
      // At this point, j is the point between
      // the two partitions. Continue on the two...
      quickSort (array, left, j, mode);
      // With the pivot taken from array[left], j always ends below right, so both halves are
      // smaller than the range and the recursion ends.
      quickSort (array, j + 1, right, mode);
   }



   /**
    * Returns the elements of this set array sorted according to the 
    * encoding type.
    * If the encoding type has been unchanged, return a cache.
    */
   private ASN1Object[] getSortedElements () {
      // Built on first use after a change and reused by later output() calls.
      if (sortedElements == null)
	 sortedElements = toSortedArray (elements, encodingType);

      return sortedElements;
   }


   /**
    * Returns an array representing the elements of the vector sorted according 
    * to the encoding type.
    */
   static ASN1Object[] toSortedArray(Vector elements, int encodingType) {
      // Convert the Vector into an array.
      ASN1Object[] array = new ASN1Object[elements.size ()];
      // DER_SET_OF entries are wrapped in SetOfEntry because compareElements reads their encoded
      // octets through that type. Other modes keep the elements themselves.
      for (int i = 0, size = elements.size (); i < size; ++ i)
	 if (encodingType == DER_SET_OF)
	    array [i] = new SetOfEntry ((ASN1Object) elements.elementAt (i));
	 else
	    array [i] = (ASN1Object) elements.elementAt (i);

      // ==== Sort the array
      // The "mode" value is used to select which entity to sort on.
      if (encodingType != BER)
	 quickSort (array, 0, array.length - 1, encodingType);
      
      // For BER the array keeps insertion order.
      return array;
   }


   private static int compareElements(ASN1Object a1, ASN1Object a2, int mode) {
      // ASN.1 octets are all positive, promote them to integers.
      int b1, b2;

      // Any mode other than DER_SET is compared by octets and requires SetOfEntry elements, which
      // only toSortedArray supplies.
      if (mode != DER_SET) {	// Sort SET OF on octets
	 // Assertion: mode == DER_SET_OF
	 byte[] a = ((SetOfEntry)a1).getEncoded ();
	 byte[] b = ((SetOfEntry)a2).getEncoded ();
	 
	 // Sort the elements of a SET OF according to the <I>encoded</I> 
	 // octets of each element when it is a DER SET OF structure.
	 
	 // Compare them octet by octet up to the length of the shortest
	 // one. If a shorter octet string is identical to the octets 
	 // of a longer one up to the length of the shorter one then 
	 // the shorter one is sorted <I>before</I> the longer one. N.B. this
	 // will not happen when comparing two elements of the same SET.
	 
	 int len = Math.min (a.length, b.length);
	 int i = 0;
	 while (i < len) {
	    if (a[i] == b[i])
	       ++ i;
	    else
	       break;
	 }
	 
	 // When the octets are equal up to the shorter length, the shorter sorts first, e.g. 04 01
	 // before 04 01 00. Identical encodings compare as 0.
	 if (i == len)
	    return a.length - b.length; // Shorter is sorted before longer.
	 else {
	    // Compare the first differing octets.
	    b1 = a[i];
	    b2 = b[i];
	    // Masking compares the octets as unsigned, so 0x80 sorts after 0x7F rather than before it.
	    return (b1 & 0xff) - (b2 & 0xff);	// Promote octets to integers.
	 }
      } else {			// Sort SET based on tag number
	 // Only tag numbers are compared. Class bits are ignored, and elements with equal tag numbers
	 // come out in no fixed order.
	 ASN1TaggedObject t1 = (ASN1TaggedObject)a1;
	 ASN1TaggedObject t2 = (ASN1TaggedObject)a2;
	 // Just concentrate on tag numbers.
	 return t1.getHeader ().getTag () - t2.getHeader ().getTag ();
      }
   }



   
   /**
    * Add an element to the ASN.1 SET. This method may also be used
    * to encode the value of a SET OF where all elements have the
    * same type.
    * In this case, the <CODE>addElement</CODE> method must be called with
    * each of the data object which must be encoded.
    * <P>
    */
   public void addElement (ASN1Object a) {
      elements.addElement (a);
      bodyLength += a.length ();
      header = null;

      // Drop the cached sorted array so the new element takes part in the next output.
      sortedElements = null;
   }


   /**
    * Returns the nth element of this SET.
    *
    * @param n the index of the component, starting at zero.
    */
   @Override
   public ASN1Object elementAt (int n) {
      return (ASN1Object) elements.elementAt (n);
   }

   

   /**
    * Return all the elements in this set. Warning: Do not modify
    * this vector directly.  Use the <CODE>addElement</CODE> method to add
    * to this vector.
    */
   @Override
   public Vector elements () {
      return elements;
   }


   /**
    * Returns the first element of this SET.
    */
   public ASN1Object firstElement () {
      return (ASN1Object) elements.firstElement ();
   }


   /**
    * Returns what encoding type should be used for this set.  
    *
    * @see DER_SET_OF
    * @see DER_SET
    * @see BER
    */
   public int getEncodingType () {
      return encodingType;
   }


    /**
    * Returns the header of this SET.
    */
   @Override
   public ASN1Header getHeader () {
      // Universal class, constructed, tag 17, with the length taken from bodyLength.
      if (header == null)
         header = new ASN1Header (17,	// SET
                                  0,	// universal
                                  1,	// constructed
                                  bodyLength);
      return header;
   }



   /**
    * Reads this object from the specified stream.
    */
   @Override
   public void input (InputStream in) throws IOException {
      ASN1ConstructedInputStream source =
         new ASN1SetInputStream (in);

      elements = new Vector ();
      bodyLength = 0;
      while (source.hasMoreData ()) {
         Streamable s = ASN1Utils.inputASN1Object (source);
         elements.addElement (s);
         bodyLength += s.length ();
      }

      source.terminate ();
      header = null;
      sortedElements = null;
   }


   /**
    * Returns the last element of this SET.
    */
   public ASN1Object lastElement () {
      return (ASN1Object) elements.lastElement ();
   }


   /**
    * Returns the encoded length of this SET, in bytes.
    */
   @Override
   public int length () {
      return getHeader ().totalLength ();
   }


   /**
    * Writes the DER encoded representation of this object to the output
    * stream.
    * Identifier and length octets are written followed by the elements
    * of the SET.
    */
   @Override
   public void output (OutputStream out) throws IOException {
      getHeader ().output (out);

      // BER writes elements in insertion order.
      if (encodingType == BER)
	 for (int i = 0, size = elements.size (); i < size; ++ i)
	    ((ASN1Object)elements.elementAt (i)).output (out);
      else {
	 // Sorting happens at output time, so elements may be added in any order.
	 ASN1Object[] sorted = getSortedElements ();
	 for (int i = 0, len = sorted.length; i < len; ++ i)
	    (sorted [i]).output (out);
      }
   }


   /**
    * Sets what encoding type should be used for this set.  You can also
    * specify BER which does not sort this set.
    *
    * @see DER_SET_OF
    * @see DER_SET
    * @see BER
    */
   public void setEncodingType (int type) {
      // Only BER, DER_SET and DER_SET_OF are handled by the sort.
      encodingType = type;
      sortedElements = null;
   }
   

   /**
    * Returns the size of THIS set
    */
   @Override
   public int size () {
      return elements.size ();
   };


   /**
    * Returns a text representation of this SET.
    */
   @Override
   public String toString() {
      StringBuffer s = new StringBuffer ();
      
      s.append ("SET {");
      // Lists elements in insertion order, whatever the encoding type.
      for (int i = 0, size = elements.size (); i < size; ++ i) {
         s.append (elements.elementAt(i).toString());
         if (i != elements.size() - 1)
            s.append(", ");
      }
      return s.append ('}').toString ();
   }



}
