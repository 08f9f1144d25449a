package com.ixvetro.ASN1;

import com.ixvetro.utils.Streamable;

/**
 * A value that has an ASN.1 encoding.
 */
public interface ASN1Object extends Streamable {
}
