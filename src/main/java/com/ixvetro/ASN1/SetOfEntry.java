package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An element of a DER SET OF, holding its encoding once for sorting and output.
 */
class SetOfEntry implements ASN1Object {

	private byte[] encoded;

	SetOfEntry(ASN1Object element) {
		encoded = Utils.toBytes(element);
	}

	byte[] getEncoded() {
		return encoded;
	}

	public void input(InputStream in) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void output(OutputStream out) throws IOException {
		out.write(encoded);
	}

	public int length() {
		return encoded.length;
	}
}
