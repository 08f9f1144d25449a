package com.ixvetro.crypto;

/**
 * Thrown when a signature or MAC cannot be verified or set up for verifying.
 */
public class AuthenticationException extends Exception {

	public AuthenticationException(String message) {
		super(message);
	}
}
