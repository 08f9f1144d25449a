package com.ixvetro.utils;

/**
 * Thrown on a malformed text form, such as an OID string or UTF-8 octets.
 */
public class InvalidFormatException extends RuntimeException {

	public InvalidFormatException(String message) {
		super(message);
	}
}
