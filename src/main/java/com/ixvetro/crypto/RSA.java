package com.ixvetro.crypto;

import java.math.BigInteger;

/**
 * This class encapsulates the core RSA computation.
 */
public final class RSA {

  private RSAKey key;

  /**
   * @param numToConvert
   */
  public BigInteger performOp(BigInteger numToConvert) {
    // if this is not a private key, then do basic RSA computation;
    // otherwise, run the Chinese Remainder Theorem computation

    BigInteger result;

    if (this.key instanceof RSAPublicKey) {
      result = numToConvert.modPow(key.getExponent(), key.getModulus());
    } else if (this.key instanceof RSAPrivateKey) {
      RSAPrivateKey privateKey = (RSAPrivateKey) this.key;

      BigInteger n = privateKey.getModulus();

      BigInteger p = privateKey.getPrimeP();
      BigInteger q = privateKey.getPrimeQ();

      BigInteger dmp1 = privateKey.getPrimeExponentP();
      BigInteger dmq1 = privateKey.getPrimeExponentQ();
      BigInteger coeff = privateKey.getCrtCoefficient();

      // if any of the base constants are missing, use basic
      // RSA computation:

      if ((p == null) || (q == null) || (dmp1 == null) || (dmq1 == null)
          || (coeff == null)) {
        result = numToConvert.modPow(privateKey.getExponent(), n);
      } else {
        BigInteger m1 = numToConvert.mod(p).modPow(dmp1, p);
        BigInteger m2 = numToConvert.mod(q).modPow(dmq1, q);
        BigInteger m1MinusM2 = m1.subtract(m2); // Z

        // note: subtraction yields a Z with a possibly negative sign.
        // this is converted to a positive value between 0 and p-1
        // in the next few steps:

        if (m1MinusM2.signum() == -1) {
          m1MinusM2 = m1MinusM2.add(p);
        }

        BigInteger h = m1MinusM2.multiply(coeff);

        // fix sign of h:

        if (h.signum() < 0) {
          h = p.subtract(h.negate().mod(p));
        } else {
          h = h.mod(p);
        }

        result = h.multiply(q).add(m2);

        // final step if result >= modulus

        if (result.compareTo(n) >= 0) {
          result = result.subtract(n);
        }
      }
    } else {
      throw new IllegalStateException("Unknown key class");
    }

    return result;
  }

  public void setKey(RSAKey keyParam) {
    this.key = keyParam;
  }
}
