/*
 * Holds an unencrypted private key as a PKCS #12 bag. input rebuilds the key from the [0]-wrapped
 * key structure, and encode puts the PrivateKey object itself inside that wrapper, followed by any
 * inherited attributes. The built sequence is cached until invalidate, which also notifies the
 * owning safe.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A PKCS #12 bag for private keys.
 *
 * @see PrivateKey
 */
public class PKCS12KeyBag extends PKCS12Bag {
  /**
   * Owning safe, possibly null; receives invalidation when this bag changes.
   */
  private PKCS12Safe safe;
  private PrivateKey privateKey;
  /**
   * Cached encoding, rebuilt on demand when null.
   */
  private ASN1Sequence encoded;

  public PKCS12KeyBag (PKCS12Safe safe) {
    this.safe = safe;
  }

  public PKCS12KeyBag (PKCS12Safe safe, ASN1Sequence asn)
  throws IOException {
    this (safe);
    input (asn);
  }

  public PKCS12KeyBag (PKCS12Safe safe, PrivateKey pk) {
    this (safe);
    privateKey = pk;
  }

  public PKCS12KeyBag (PKCS12Safe safe, InputStream in)
  throws IOException {
    this (safe);
    input (in);
  }

  private ASN1Sequence encode () {
    if (encoded == null) {
      ASN1Sequence asn = new ASN1Sequence ();

      asn.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 1));
      // The PrivateKey object is placed inside the [0] wrapper as is, so its own ASN.1 output
      // forms the bag value.
      asn.addElement (new ASN1GenericConstructed (privateKey, 0));

      ASN1Set bagAttributes = outputAttrsASN1 ();
      if (bagAttributes != null)
        asn.addElement (bagAttributes);

      encoded = asn;
    }
    return encoded;
  }

  @Override
  void invalidate () {
    encoded = null;
    if (safe != null) safe.invalidate ();
  }

  public PrivateKey getPrivateKey () {
    return privateKey;
  }

  /**
   * Returns the PrivateKeyInfo encoding of the private key.
   */
  public ASN1Sequence getPrivateKeyInfo () {
    // Computed on every call from the current key; it is not part of the cached encoding.
    return CryptoUtils.privateKeyInfo (privateKey);
  }

  /**
   * Reads this bag from an already parsed ASN1Sequence.
   *
   * @param  asn  the already generically inputted ASN1Sequence
   */
  public void input (ASN1Sequence asn)
  throws IOException {
    // Clear the cache before replacing the key so stale bytes can't be output.
    invalidate ();
    // The [0] content is re-serialized to a stream, and CryptoUtils.inputPrivateKey builds the
    // PrivateKey from those bytes.
    privateKey = CryptoUtils.inputPrivateKey(Utils.toStream((ASN1Sequence)((ASN1GenericConstructed)asn.elementAt (1)).elementAt (0)));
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
    // length and output share the cached sequence, so they agree.
    encode ().output (out);
  }

  public void setPrivateKey (PrivateKey pk) {
    privateKey = pk;
    // Required so that both this bag's cache and the owning safe's are rebuilt with the new key.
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

    s += privateKey.toString();

    return s;
  }

}
