package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A class representing the base type of the SafeBag type in PKCS#12.  The
 * actual instances are of the subclasses PKCS12KeyBag, PKCS12ShroudedKeyBag,
 * PKCS12CertBag, PKCS12CRLBag, PKCS12SecretBag and PKCS12SafeContentsBag.
 *
 * This class is for the implementation of PKCS #12 input and output.
 *
 * @see PKCS12KeyBag
 * @see PKCS12ShroudedKeyBag
 * @see PKCS12CertBag
 * @see PKCS12CRLBag
 * @see PKCS12SecretBag
 * @see PKCS12SafeContentsBag
 */
public abstract class PKCS12Bag implements ASN1Object {
  /**
   * Attribute values shared by every bag type. Subclasses print them in toString and encode them
   * through outputAttrsASN1.
   */
  byte[] localKeyID;
  String friendlyName;

  protected PKCS12Bag() { }

  /**
   * parseBag
   *
   * For turn an ASN1 sequence into an actual PKCS12Bag.
   */
  static PKCS12Bag parseBag (PKCS12Safe safe, ASN1Sequence asn)
  throws IOException {

    PKCS12Bag pkcs12Bag;

    try {

      ASN1ObjectID contentType = (ASN1ObjectID)asn.elementAt(0);

      // The bag class is chosen by the last arc of pkcs-12 10 1 n, with n from 1 to 6. Any other
      // type is rejected, so a new bag subclass also needs a branch here.
      if (contentType.equals (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 1))) {
        pkcs12Bag = new PKCS12KeyBag (safe, asn);
      } else if (contentType.equals (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 2))) {
        pkcs12Bag = new PKCS12ShroudedKeyBag (safe, asn);
      } else if (contentType.equals (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 3))) {
        pkcs12Bag = new PKCS12CertBag (safe, asn);
      } else if (contentType.equals (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 4))) {
        pkcs12Bag = new PKCS12CRLBag (safe, asn);
      } else if (contentType.equals (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 5))) {
        pkcs12Bag = new PKCS12SecretBag (safe, asn);
      } else if (contentType.equals (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 6))) {
        pkcs12Bag = new PKCS12SafeContentsBag (safe, asn);
      } else {
        throw new IOException ("Unknown PKCS#12 bag type: " + contentType);
      }

      // input bagAttributes
      if (asn.size () > 2) {
        // Element 2 is the optional attribute set. Attributes other than pkcs-9 20 and 21 are
        // skipped, and only the first value in each attribute's value set is read.
        Vector v = ((ASN1Set)asn.elementAt (2)).elements ();
        int n = v.size ();
        for (int i = 0; i < n; i++) {
          ASN1Sequence attr = (ASN1Sequence)v.elementAt (i);
          ASN1ObjectID attrType = (ASN1ObjectID)attr.elementAt (0);
          if (attrType.equals (ASN1Utils.pkcsID, 9, 20)) {
            // These setters run after the subclass constructor has parsed the value, so each one
            // clears the bag's cache and marks the owning safe stale.
            pkcs12Bag.setFriendlyName (((ASN1String)((ASN1Set)attr.elementAt (1)).elementAt (0)).getValue ());
          } else if (attrType.equals (ASN1Utils.pkcsID, 9, 21)) {
            pkcs12Bag.setLocalKeyID (((ASN1OctetString)((ASN1Set)attr.elementAt (1)).elementAt (0)).getValue ());
          }
        }
      }

    } catch (ClassCastException e) {
      // Wrong element types and missing elements both mean malformed input, so both are reported
      // as ASN1FormatException.
      throw new ASN1FormatException (e.toString ());
    } catch (IndexOutOfBoundsException e) {
      throw new ASN1FormatException (e.toString ());
    }

    return pkcs12Bag;

  }

  /**
   * Inputs a - presumably in coded form - PKCS12Bag from an InputStream.
   *
   * @param  safe  is used to reference the containing PKCS12Safe in order to
   *               invalidate it on AttributeList changes.
   */
  public static PKCS12Bag inputBag (PKCS12Safe safe, InputStream in)
  throws IOException {
    return parseBag (safe, new ASN1Sequence (in));
  }

  /**
   * Invalidates all cached encoded forms.
   */
  abstract void invalidate ();

  public String getFriendlyName () {
    return friendlyName;
  }

  public byte[] getLocalKeyID () {
    return localKeyID;
  }

  @Override
  public abstract void input (InputStream in)
    throws IOException;

  @Override
  public abstract int length ();

  @Override
  public abstract void output (OutputStream out)
    throws IOException;

  /**
   * Builds the attribute SET with friendlyName first, then localKeyID. Returns null instead of an
   * empty set when neither is present, so callers leave the optional field out.
   */
  public ASN1Set outputAttrsASN1 () {
    ASN1Set bagAttributes = new ASN1Set ();

    if (friendlyName != null) {
      ASN1Sequence over = new ASN1Sequence ();
      over.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 9, 20));
      ASN1Set s = new ASN1Set ();
      // 30 is the BMPString tag
      s.addElement (new ASN1String (friendlyName, 30));
      over.addElement (s);
      bagAttributes.addElement (over);
    }

    if (localKeyID != null) {
      ASN1Sequence over = new ASN1Sequence ();
      over.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 9, 21));
      ASN1Set s = new ASN1Set ();
      s.addElement (new ASN1OctetString (localKeyID));
      over.addElement (s);
      bagAttributes.addElement (over);
    }

    if (bagAttributes.elements ().size () > 0) {
      return bagAttributes;
    } else {
      return null;
    }
  }

  /**
   * Sets the friendlyName attribute of this bag.
   * Optional, may be null.
   */
  public void setFriendlyName (String friendlyName) {
    this.friendlyName = friendlyName;
    // The subclass invalidate drops the cached encoding, so the new value appears on the next
    // output.
    invalidate ();
  }

  /**
   * Sets the localKeyID attribute of this bag.
   * Optional, may be null.
   */
  public void setLocalKeyID (byte[] localKeyID) {
    this.localKeyID = localKeyID;
    invalidate ();
  }

}
