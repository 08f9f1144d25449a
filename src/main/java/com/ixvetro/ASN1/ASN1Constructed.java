package com.ixvetro.ASN1;

import java.util.Vector;

/**
 * An ASN.1 value in constructed form, with indexed access to its elements.
 */
public interface ASN1Constructed extends ASN1Object {

	public ASN1Object elementAt(int i);

	public Vector elements();

	public int size();
}
