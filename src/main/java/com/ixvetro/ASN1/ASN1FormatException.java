package com.ixvetro.ASN1;

import java.io.IOException;

/**
 * Thrown on malformed or unexpected ASN.1 data.
 */
public class ASN1FormatException extends IOException {

	public ASN1FormatException(String message) {
		super(message);
	}
}
