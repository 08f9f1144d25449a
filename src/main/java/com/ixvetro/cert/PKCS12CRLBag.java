/*
 * Wraps one CRL as a PKCS #12 bag. The constructors and input methods decode the CRL from a bag
 * sequence, and encode builds that sequence back from the CRL plus the friendlyName and localKeyID
 * attributes inherited from PKCS12Bag. The built sequence is cached in encoded and shared by
 * length and output. setCRL, the inherited attribute setters and input all go through invalidate,
 * which drops this cache and tells the owning safe to drop its own.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A PKCS #12 bag for CRLs.
 *
 * @see CRL
 */
public class PKCS12CRLBag extends PKCS12Bag {
  /**
   * Owning safe; it may be null and is used only to pass invalidation upward.
   */
  private PKCS12Safe safe;
  private CRL crl;
  /**
   * Cached bag encoding; null means encode must rebuild it on the next length or output call.
   */
  private ASN1Sequence encoded;

  public PKCS12CRLBag (PKCS12Safe safe) {
    this.safe = safe;
  }

  public PKCS12CRLBag (PKCS12Safe safe, ASN1Sequence asn)
  throws IOException {
    this (safe);
    input (asn);
  }

  /**
   * No invalidate is needed here because nothing has been cached yet on a new object.
   */
  public PKCS12CRLBag (PKCS12Safe safe, CRL crl) {
    this (safe);
    this.crl = crl;
  }

  public PKCS12CRLBag (PKCS12Safe safe, InputStream in)
  throws IOException {
    this (safe);
    input (in);
  }

  /**
   * The layout is the bag type identifier, then a [0] wrapper around the CRL type identifier and a
   * [0]-wrapped octet string of the CRL's bytes, then the attribute set only when outputAttrsASN1
   * returns one.
   */
  private ASN1Sequence encode () {
    if (encoded != null) return encoded;

    ASN1Sequence asn = new ASN1Sequence ();

    asn.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 4));

    ASN1Sequence bagValue = new ASN1Sequence ();

    bagValue.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 9, 23, 1));
    bagValue.addElement (new ASN1GenericConstructed (new ASN1OctetString (Utils.toBytes (crl)), 0));

    asn.addElement (new ASN1GenericConstructed (bagValue, 0));

    ASN1Set bagAttributes = outputAttrsASN1 ();
    if (bagAttributes != null)
      asn.addElement (bagAttributes);

    encoded = asn;
    return asn;
  }

  @Override
  void invalidate () {
    encoded = null;
    if (safe != null) safe.invalidate ();
  }

  public CRL getCRL () {
    return crl;
  }

  /**
   * Reads this bag from an already parsed ASN1Sequence.
   *
   * @param  asn  the already generically inputted ASN1Sequence
   */
  public void input (ASN1Sequence asn)
  throws IOException {
    // The cache is cleared before parsing, so an encoding of the previous content can't survive
    // even if parsing then fails.
    invalidate ();

    try {

      ASN1GenericConstructed pkcs12CRLBagValue;
      ASN1Sequence crlBag;
      ASN1ObjectID crlType;

      // crlBag: ASN1Sequence
      //   crlType: ASN1ObjectID{{pkcs-9 23 1}}
      //   pkcs12CRLBagValue: tag0{ ASN1OctetString }

      crlBag = (ASN1Sequence)(((ASN1GenericConstructed)asn.elementAt (1)).elementAt (0));
      crlType = (ASN1ObjectID)crlBag.elementAt (0);

      // only X509 CRLs are supported
      if (crlType.equals (ASN1Utils.pkcsID, 9, 23, 1)) {

        // The CRL bytes sit in an octet string inside this [0] wrapper and are parsed by the CRL
        // stream constructor.
        pkcs12CRLBagValue = (ASN1GenericConstructed)crlBag.elementAt (1);
        crl = new CRL (new UnsyncByteArrayInputStream(((ASN1OctetString)pkcs12CRLBagValue.elementAt (0)).getValue ()));

      } else {
        throw new IOException ("Unsupported CRL type " + crlType);
      }

    } catch (ClassCastException e) {
      // Wrong element types and missing elements in malformed input both surface as
      // ASN1FormatException.
      throw new ASN1FormatException (e.toString ());
    } catch (IndexOutOfBoundsException e) {
      throw new ASN1FormatException (e.toString ());
    }

  }

  @Override
  public void input (InputStream in)
  throws IOException {
    input (new ASN1Sequence (in));
  }

  @Override
  public int length () {
    // Length and output use the same cached sequence, so the reported length matches the written
    // bytes.
    return encode ().length ();
  }

  @Override
  public void output (OutputStream out)
  throws IOException {
    encode ().output (out);
  }

  public void setCRL (CRL crl) {
    this.crl = crl;
    invalidate ();
  }

  /**
   * Return Human readable representation of this object.
   * (toString() method)
   */
  @Override
  public String toString() {
    String s = "";

    if (friendlyName != null)
      s += "friendlyName = \"" + friendlyName + "\", ";

    if (localKeyID != null)
      s += "localKeyID = " + Utils.toHexString(localKeyID) + ", ";

    s += crl.toString();

    return s;
  }
}
