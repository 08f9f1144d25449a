package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the body of a universal SET, of definite or indefinite length.
 */
public class ASN1SetInputStream extends ASN1ConstructedInputStream {

	public ASN1SetInputStream(InputStream in) throws IOException {
		super(in, ASN1.SET, ASN1.UNIVERSAL);
	}
}
