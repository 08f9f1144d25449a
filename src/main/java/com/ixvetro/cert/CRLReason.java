/*
 * Models a certificate revocation reason as a fixed set of shared instances, numbered 0 to 8, kept
 * in LIST so that LIST[i].getValue() equals i. Values are written as an ENUMERATED (tag 10)
 * wrapping an integer, and read back through a primitive viewed with tag 2 and range-checked.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CRLReason implements ASN1Object {

  public static final CRLReason UNSPECIFIED = new CRLReason(0);
  public static final CRLReason KEY_COMPROMISE = new CRLReason(1);
  public static final CRLReason CA_COMPROMISE = new CRLReason(2);
  public static final CRLReason AFFILIATION_CHANGE = new CRLReason(3);
  public static final CRLReason SUPERSEDED = new CRLReason(4);
  public static final CRLReason CESSATION_OF_OPERATION = new CRLReason(5);
  public static final CRLReason CERTIFICATE_HOLD = new CRLReason(6);
  /**
   * Value 7 is not public, yet it stays in LIST so that the array index keeps matching the value.
   */
  private static final CRLReason RESERVED = new CRLReason(7);
  public static final CRLReason REMOVE_FROM_CRL = new CRLReason(8);

  public static final CRLReason[] LIST = { UNSPECIFIED, KEY_COMPROMISE,
      CA_COMPROMISE, AFFILIATION_CHANGE, SUPERSEDED, CESSATION_OF_OPERATION,
      CERTIFICATE_HOLD, RESERVED, REMOVE_FROM_CRL };

  private int value;

  private CRLReason(int value) {
    this.value = value;
  }

  public CRLReason(InputStream in) throws IOException {
    input(in);
  }

  public int getValue() {
    return value;
  }

  public void input(InputStream in) throws IOException {
    try {
      // The primitive read from the stream is viewed with tag 2 and cast to ASN1Integer; if the
      // cast fails, the ClassCastException becomes an ASN1FormatException.
      value = ((ASN1Integer) new ASN1GenericPrimitive(in).withTag(2))
          .intValue();
      // Accepts 0 through 8, including the reserved 7; for example, 9 or -1 is rejected.
      if (value < 0 || value > 8)
        throw new ASN1FormatException("Unrecognized crl reason value");

    } catch (ClassCastException e) {
      throw new ASN1FormatException(e.toString());
    }
  }

  // encoded with tag 10 (ENUMERATED)
  public int length() {
    return new ASN1GenericPrimitive(new ASN1Integer(value), 10, 0).length();
  }

  public void output(OutputStream out) throws IOException {
    new ASN1GenericPrimitive(new ASN1Integer(value), 10, 0).output(out);
  }

  public String toString() {
    // Value 7 matches none of the branches, so toString returns null for it.
    return value == UNSPECIFIED.getValue() ? "UNSPECIFIED"
        : value == KEY_COMPROMISE.getValue() ? "KEY COMPROMISE"
            : value == CA_COMPROMISE.getValue() ? "CA COMPROMISE"
                : value == AFFILIATION_CHANGE.getValue() ? "AFFILIATION CHANGE"
                    : value == SUPERSEDED.getValue() ? "SUPERSEDED"
                        : value == CESSATION_OF_OPERATION.getValue() ? "CESSATION OF OPERATION"
                            : value == CERTIFICATE_HOLD.getValue() ? "CERTIFICATE HOLD"
                                : value == REMOVE_FROM_CRL.getValue() ? "REMOVE FROM CRL"
                                    : null;
  }
}
