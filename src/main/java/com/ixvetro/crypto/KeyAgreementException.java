package com.ixvetro.crypto;

/**
 * Thrown when a key agreement cannot be set up or its secret computed.
 */
public class KeyAgreementException extends Exception {

	public KeyAgreementException(String message) {
		super(message);
	}
}
