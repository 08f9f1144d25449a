package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.utils.InvalidInputException;

/**
 * An interface for public keys.
 */
public interface PublicKey extends Key, ASN1Object {

  /**
   * Return the algorithm identifier associated with this public key
   *
   * @return the algorithm identifier, or null if none
   */
  AlgorithmIdentifier getAlgID();

  /**
   * Return contents associated with the key
   *
   * @return the contents for this key (for example, octet string for secret key,
   * publickey contents for RSAPublicKey.
   *
   */

  ASN1Object getContents();

  /**
   * initialize the object for use
   */

  void initialize(AlgorithmIdentifier algID, ASN1Object contents)
    throws AlgorithmIdentifierException, InvalidInputException;
}
