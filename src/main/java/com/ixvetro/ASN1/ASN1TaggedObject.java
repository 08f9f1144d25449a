package com.ixvetro.ASN1;

/**
 * An ASN.1 value that exposes its own identifier and length header.
 */
public interface ASN1TaggedObject extends ASN1Object {

	public ASN1Header getHeader();
}
