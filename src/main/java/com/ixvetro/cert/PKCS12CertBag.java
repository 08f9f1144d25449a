/*
 * Wraps one X509 certificate as a PKCS #12 bag. Input unwraps the certificate from the bag
 * structure, and encode rebuilds that structure, appending the inherited attribute set when
 * present. The encoded sequence is cached and reused by length and output until invalidate clears
 * it. invalidate also tells the owning safe so that its encoded form is rebuilt too.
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
 * A PKCS #12 bag for certificates.  Right now only X509 certificates are
 * supported.
 *
 * @see X509
 */
public class PKCS12CertBag extends PKCS12Bag {
  /**
   * Owning safe, possibly null; used only to pass invalidation upward.
   */
  private PKCS12Safe safe;
  private X509 cert;
  /**
   * Cached encoding, rebuilt lazily by encode whenever it is null.
   */
  private ASN1Sequence encoded;

  public PKCS12CertBag (PKCS12Safe safe) {
    this.safe = safe;
  }

  public PKCS12CertBag (PKCS12Safe safe, ASN1Sequence asn)
  throws IOException {
    this (safe);
    input (asn);
  }

  /**
   * The certificate is stored directly; the empty cache needs no invalidation at construction.
   */
  public PKCS12CertBag (PKCS12Safe safe, X509 cert) {
    this (safe);
    this.cert = cert;
  }

  public PKCS12CertBag (PKCS12Safe safe, InputStream in)
  throws IOException {
    this (safe);
    input (in);
  }

  /**
   * The output is a sequence of the certificate bag type identifier, a [0] wrapper holding the
   * certificate type identifier with the certificate's bytes as a [0]-wrapped octet string, and
   * optionally the attributes.
   */
  private ASN1Sequence encode () {
    if (encoded != null) return encoded;

    ASN1Sequence asn = new ASN1Sequence ();

    asn.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 3));

    ASN1Sequence bagValue = new ASN1Sequence ();

    bagValue.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 9, 22, 1));
    bagValue.addElement (new ASN1GenericConstructed (new ASN1OctetString (Utils.toBytes (cert)), 0));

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
    // Without this upward call, a safe that already cached its encoding would keep writing the old
    // bag.
    if (safe != null) safe.invalidate ();
  }

  public X509 getCert () {
    return cert;
  }

  /**
   * Reads this bag from an already parsed ASN1Sequence.
   *
   * @param  asn  the already generically inputted ASN1Sequence
   */
  public void input (ASN1Sequence asn)
  throws IOException {
    // The cache is cleared first, so a failed parse leaves no stale encoding of the old
    // certificate.
    invalidate ();
    try {
      ASN1ObjectID certType;       // simplistic approach: only support X509 certificates
      ASN1Sequence bagValue;
      ASN1GenericConstructed x;

      // bagValue: ASN1Sequence
      //   certType: ASN1ObjectID{{pkcs-9 22 1}}
      //   x509: ASN1GenericConstructed.withTag(0)
      //   x509Certificate: ASN1OctetString

      bagValue = (ASN1Sequence)(((ASN1GenericConstructed)asn.elementAt (1)).elementAt (0));
      // Only the certificate type checked on the next line is decoded; any other type raises
      // IOException.
      certType = (ASN1ObjectID)bagValue.elementAt (0);

      if (certType.equals (ASN1Utils.pkcsID, 9, 22, 1)) {
        x = (ASN1GenericConstructed)bagValue.elementAt (1);
        // The octet string's bytes are fed to the X509 stream constructor through an in-memory
        // stream.
        cert = new X509 (new UnsyncByteArrayInputStream(((ASN1OctetString)x.elementAt (0)).getValue ()));
      } else {
        throw new IOException ("Unsupported certificate type " + certType);
      }

    } catch (ClassCastException e) {
      // Cast and index errors from an unexpected structure are reported as ASN1FormatException.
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
    return encode ().length ();
  }

  @Override
  public void output (OutputStream out)
  throws IOException {
    // The bytes written are exactly those length counted, since both come from the one cached
    // sequence.
    encode ().output (out);
  }

  public void setCert (X509 cert) {
    this.cert = cert;
    // Replacing the certificate must invalidate, or output would keep the previous certificate's
    // encoding.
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

    s += cert.toString();

    return s;
  }

}
