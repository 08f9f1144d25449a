package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 *
 *           This abstract class encapsulates an RSA key, holding its
 *           modulus and exponent.
 *
 */

public abstract class RSAKey implements Key, ASN1Object {

  BigInteger exponent;

  BigInteger modulus;

  protected RSAKey() {
    // default constructor doesn't do anything

  } // end-constructor

  protected RSAKey(ASN1Sequence stream) throws IOException {
    this(Utils.toBytes(stream));
  }

  protected RSAKey(InputStream stream) throws IOException {
    input(stream);
  }

  protected RSAKey(BigInteger modulus1, BigInteger exponent1) {
    setModulusExponent(modulus1, exponent1);
  }

  protected RSAKey(byte[] contents) throws IOException {
    setBytes(contents);
  }

  public abstract Object clone();

  public void erase() {
    this.exponent = null;
    this.modulus = null;
  }

  public String getAlgorithm() {
    return "RSA";
  }

  /**
   * @return The key length in bits. <br>
   * <b>Note: </b> If the modulus is <code>null</code>, then 0 is
   *               returned.
   */
  public int getBitLength() {
    return (this.modulus == null) ? 0 : this.modulus.bitLength();
  }

  public byte[] getEncoded() {
    return Utils.toBytes(this);
  }

  /**
   * Gets the exponent
   */
  public BigInteger getExponent() {
    return this.exponent;
  }

  public abstract String getFormat();

  /**
   * Gets the modulus
   */
  public BigInteger getModulus() {
    return this.modulus;
  }

  public abstract void input(InputStream stream)
    throws IOException;

  /**
   * Is this key public?
   */
  public abstract boolean isPublic();

  public abstract int length();

  public int modulusLength() {
    return Utils.length(this.modulus);
  }

  public abstract void output(OutputStream stream)
    throws IOException;

  /**
   * Sets object value
   *
   * @param encodedValue the encoded key; ignored if empty
   *
   */
  public void setBytes(byte[] encodedValue) throws IOException {
    if (encodedValue.length != 0) {
      this.input(new UnsyncByteArrayInputStream(encodedValue));
    }
  }

  /**
   * Set modulus and exponent directly Error checking not performed
   *
   * @param modulus1 modulus
   * @param exponent1 exponent
   *
   */
  public void setModulusExponent(BigInteger modulus1, BigInteger exponent1) {
    this.modulus = modulus1;
    this.exponent = exponent1;
  }

} // end class RSAKey
