package com.ixvetro.utils;

/**
 * Thrown where writing an encoding fails and no checked exception can be declared.
 */
public class StreamableOutputException extends RuntimeException {

	public StreamableOutputException(String message) {
		super(message);
	}

	public StreamableOutputException(Throwable cause) {
		super(cause);
	}
}
