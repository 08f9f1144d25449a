package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the body of a universal SEQUENCE, of definite or indefinite length.
 */
public class ASN1SequenceInputStream extends ASN1ConstructedInputStream {

	public ASN1SequenceInputStream(InputStream in) throws IOException {
		super(in, ASN1.SEQUENCE, ASN1.UNIVERSAL);
	}
}
