package com.ixvetro.crypto;

/**
 * Thrown for an unknown or unsupported algorithm identifier, bad parameters, or a class
 * that cannot be found or made for one.
 */
public class AlgorithmIdentifierException extends Exception {

	public AlgorithmIdentifierException() {
		super();
	}

	public AlgorithmIdentifierException(String message) {
		super(message);
	}
}
