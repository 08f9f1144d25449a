package com.ixvetro.crypto;

/**
 * Thrown when a key is null or of the wrong kind for the algorithm.
 */
public class InvalidKeyException extends Exception {

	public InvalidKeyException() {
		super();
	}

	public InvalidKeyException(String message) {
		super(message);
	}
}
