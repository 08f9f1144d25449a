package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.utils.InvalidInputException;

import java.io.Serializable;

/**
 * An interface for private keys.
 *
 */
public interface PrivateKey extends Key, ASN1Object, Serializable {

  /**
   * Return the algorithm identifier associated with this private key
   *
   * @return the algorithm identifier, or null if none
   */
  AlgorithmIdentifier getAlgID();

  /**
   *
   * Return contents associated with the key
   *
   * @return the contents for this key (for example, octet string for secret key,
   *         or privateKey SEQUENCE for RSAPrivateKey.
   *
   */

  ASN1Object getContents();

  /**
   *
   * Initialize the object with data from the algorithm ID and contents.  The
   * contents of this object may be ignored or changed depending on the
   * supplied data for algID and contents
   *
   * @exception AlgorithmIdentifierException on invalid parameters
   * @exception InvalidInputException on invalid contents encoding
   */

  void initialize(AlgorithmIdentifier algID, ASN1Object contents)
    throws InvalidInputException, AlgorithmIdentifierException;
}
