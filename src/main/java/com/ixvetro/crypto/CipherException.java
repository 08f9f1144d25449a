package com.ixvetro.crypto;

/**
 * Thrown when a cipher is not set up for the operation asked, or the data has a bad length
 * or padding.
 */
public class CipherException extends Exception {

	public CipherException(String message) {
		super(message);
	}
}
