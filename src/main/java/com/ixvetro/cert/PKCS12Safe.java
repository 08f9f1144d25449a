/*
 * Holds an ordered list of PKCS #12 bags, plus a mode that decides whether they are stored as
 * plain data or encrypted with PKCS5. Decoding reads the content type, decrypts when needed, then
 * parses each bag from the resulting bytes with PKCS12Bag.parseBag, passing this safe as owner.
 * Encoding serializes the bag list, encrypts it unless the mode is PKCS5.NONE, and wraps it in the
 * matching structure. The result is cached, and invalidate clears it and calls the parent PKCS12's
 * invalidateCache, so changes in a bag reach up through the safe to the container.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.PKCS5;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A PKCS12Safe, which contains PKCS12Bags and its associated PKCS5 encryption
 * parameters.
 *
 * @see PKCS5
 * @see PKCS12Bag
 * @see PKCS12
 */
public class PKCS12Safe implements ASN1Object {
  private PKCS12 pkcs12;
  /**
   * Safe-specific password; while null, getPassword uses the parent PKCS12's password.
   */
  private String password;
  /**
   * Set from the algorithm identifier on input and replaced on each encrypted encode; null if
   * neither has happened.
   */
  private PKCS5 pkcs5;
  private Vector bags;
  // PKCS5.NONE means the safe is not encrypted
  private int mode = PKCS5.NONE;
  /**
   * Cached encoding; cleared by invalidate and set by encode or at the end of input.
   */
  private ASN1Sequence encoded;

  public PKCS12Safe (PKCS12 pkcs12) {
    this.pkcs12 = pkcs12;
    bags = new Vector ();
  }

  public PKCS12Safe (PKCS12 pkcs12, int mode) {
    this (pkcs12);
    setMode (mode);
  }

  public PKCS12Safe (PKCS12 pkcs12, ASN1Sequence asn)
  throws IOException {
    this (pkcs12);
    input (asn);
  }

  public PKCS12Safe (PKCS12 pkcs12, InputStream in)
  throws IOException {
    this (pkcs12);
    input (in);
  }

  private ASN1Sequence encode () {
    if (encoded != null) {
      return encoded;
    }

    ASN1Sequence asn = new ASN1Sequence ();
    // All bags are serialized together as one sequence; these bytes are stored directly or
    // encrypted below.
    byte[] bytes = Utils.toBytes (new ASN1Sequence (bags));

    if (mode == PKCS5.NONE) {

      asn.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 7, 1));
      asn.addElement (new ASN1GenericConstructed (new ASN1OctetString (bytes), 0));

    } else {

      // A new PKCS5 is created from the current password, mode and default random source each time
      // the encrypted form is rebuilt, replacing any instance read by input.
      pkcs5 = new PKCS5 (getPassword (), mode, RandomBitsSource.getDefault ());

      try {
        bytes = pkcs5.encrypt (bytes);
      } catch (CipherException e) {
        // encode declares no checked exceptions, so a cipher failure is rethrown as
        // StreamableOutputException.
        throw new StreamableOutputException (e.toString ());
      }

      asn.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 7, 6));

      ASN1Sequence encryptedData = new ASN1Sequence ();
      encryptedData.addElement (new ASN1Integer (0L)); // version
      ASN1Sequence encryptedContentInfo = new ASN1Sequence ();
      encryptedContentInfo.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 7, 1));
      encryptedContentInfo.addElement (pkcs5.outputAlgIDASN1 ());
      // The ciphertext is written as a primitive with implicit tag [0]; input undoes this by
      // re-tagging it as an octet string.
      encryptedContentInfo.addElement (new ASN1GenericPrimitive (new ASN1OctetString (bytes), 0));
      encryptedData.addElement (encryptedContentInfo);

      asn.addElement (new ASN1GenericConstructed (encryptedData, 0));
    }

    encoded = asn;
    return asn;
  }

  /**
   * The Bag is not checked for duplication!
   */
  public void addBag (PKCS12Bag b) {
    bags.addElement (b);
    // Adding changes the encoded content, so both this cache and the parent's must be dropped.
    invalidate ();
  }

  /**
   * Invalidates all cached encoded forms.
   */
  void invalidate () {
    encoded = null;
    if (pkcs12 != null) {
      pkcs12.invalidateCache ();
    }
  }

  /**
   * Returns the bags in this safe.
   */
  public Vector getBags () {
    return bags;
  }

  public int getMode () {
    return mode;
  }

  public PKCS5 getPKCS5 () {
    return pkcs5;
  }

  /**
   * Returns the password of this safe, or the password of the parent PKCS12
   * if none is set.
   */
  public String getPassword () {
    // The fallback makes a safe without its own password use the container's password for both
    // encryption and decryption.
    return (password != null) ? password : pkcs12.getPassword ();
  }

  /**
   * Reads this safe from an already parsed ASN1Sequence.
   *
   * @param  asn  the already generically inputted ASN1Sequence
   */
  public void input (ASN1Sequence asn)
  throws IOException {

    int i;
    byte[] bytes;

    try {

      ASN1ObjectID encContentType = (ASN1ObjectID)asn.elementAt (0);
      ASN1GenericConstructed encContent = (ASN1GenericConstructed)asn.elementAt (1);

      if (encContentType.equals (ASN1Utils.pkcsID, 7, 1)) {

        // Plain data: the bag list is read straight from the octet string inside the [0] wrapper.
        mode = PKCS5.NONE;
        bytes = ((ASN1OctetString)encContent.elementAt (0)).getValue ();

      } else if (encContentType.equals (ASN1Utils.pkcsID, 7, 6)) {

        ASN1Sequence encryptedData = (ASN1Sequence)encContent.elementAt (0);
        ASN1Sequence encryptedContentInfo = (ASN1Sequence)encryptedData.elementAt (1);
        ASN1Sequence algID = (ASN1Sequence)encryptedContentInfo.elementAt (1);

        pkcs5 = new PKCS5 ();
        pkcs5.inputAlgID (algID);
        // The mode comes from the decoded algorithm identifier, so a later re-encode uses the same
        // scheme.
        mode = pkcs5.getMode ();

        ASN1Object encryptedContent = encryptedContentInfo.elementAt (2);
        if (encryptedContent instanceof ASN1GenericPrimitive) {
          // 4 is the OCTET STRING tag
          bytes = ((ASN1OctetString)((ASN1GenericPrimitive)encryptedContent).withTag (4)).getValue ();
        } else if (encryptedContent instanceof ASN1GenericConstructed) {
          // constructed encoding: concatenate the octet string parts
          Vector part = ((ASN1GenericConstructed)encryptedContent).elements ();
          // Constructed form: parts are collected, then copied end to end; for parts of 3 and 5
          // bytes, tot is 8 and the second part is copied at offset 3.
          byte[][] str = new byte[part.size ()][];
          int tot = 0;
          i = 0;
          for (int n = str.length; i < n; i++) {
            str[i] = ((ASN1OctetString)part.elementAt (i)).getValue ();
            tot += str[i].length;
          }
          bytes = new byte[tot];
          i = 0;
          int loc = 0;
          for (int n = str.length; i < n; i++) {
            System.arraycopy (str[i], 0, bytes, loc, str[i].length);
            loc += str[i].length;
          }
        } else {
          throw new InvalidInputException ("Cound not read encrypted content.");
        }

        // The password is resolved only now, once the algorithm is known, and may come from the
        // parent PKCS12.
        pkcs5.setPassword (getPassword ());
        bytes = pkcs5.decrypt (bytes);

      } else {
        throw new IOException ("Unrecognized ContentType " + encContentType);
      }

      // The plaintext is a sequence of bags; the stream reader yields one element at a time until
      // no data is left.
      ASN1ConstructedInputStream stream = new ASN1SequenceInputStream (new UnsyncByteArrayInputStream (bytes));
      while (stream.hasMoreData ()) {
        // Passing this safe as owner makes later edits to a bag invalidate this safe.
        addBag (PKCS12Bag.parseBag (this, new ASN1Sequence (stream)));
      }
      stream.terminate ();

    } catch (ClassCastException e) {
      throw new ASN1FormatException (e.toString ());
    } catch (IndexOutOfBoundsException e) {
      throw new ASN1FormatException (e.toString ());
    } catch (CipherException e) {
      // A decryption failure is reported as a format error, like structural problems.
      throw new ASN1FormatException (e.toString ());
    }

    // This must come after the loop, since each addBag cleared encoded; caching the received
    // sequence makes output repeat the input as read instead of re-encrypting.
    encoded = asn;

  }

  @Override
  public void input (InputStream in)
  throws IOException {
    input (new ASN1Sequence (in));
  }

  @Override
  public int length () {
    return encode ().length ();
  }

  @Override
  public void output (OutputStream out)
  throws IOException {
    encode ().output (out);
  }

  public void setBags (Vector v) {
    // The vector is stored by reference, so changes made later directly to it do not trigger
    // invalidate.
    bags = v;
    invalidate ();
  }

  /**
   * Sets the PKCS #5 encryption mode; PKCS5.NONE leaves the safe unencrypted.
   */
  public void setMode (int m) {
    // The next encode uses the new mode, since the cache is cleared here.
    mode = m;
    invalidate ();
  }

  /**
   * Sets the password for this particular safe.
   */
  public void setPassword (String p) {
    password = p;
    invalidate ();
  }

  /**
   * Return Human readable representation of this object.
   * (toString() method)
   */
  @Override
  public String toString() {

    String s;
    // Once a PKCS5 exists, its parameters are shown in place of the bare mode name.
    if (pkcs5 != null) {
      s = "pkcs5 = {" + pkcs5 + "}";
    } else {
      s = "mode = " + PKCS5.modeString(mode);
    }

    for (Enumeration e = bags.elements(); e.hasMoreElements(); ) {
      s += ", {" + (PKCS12Bag)e.nextElement() + "}";
    }

    return s;
  }

}
