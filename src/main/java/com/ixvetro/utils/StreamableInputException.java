package com.ixvetro.utils;

/**
 * Thrown where reading an encoding fails and no checked exception can be declared.
 */
public class StreamableInputException extends RuntimeException {

	public StreamableInputException(String message) {
		super(message);
	}
}
