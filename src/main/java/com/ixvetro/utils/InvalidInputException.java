package com.ixvetro.utils;

import java.io.IOException;

/**
 * Thrown when input decodes but does not have the expected contents.
 */
public class InvalidInputException extends IOException {

	public InvalidInputException(String message) {
		super(message);
	}

	public InvalidInputException(Throwable cause) {
		super(cause);
	}
}
