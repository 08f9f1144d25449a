package com.ixvetro.utils;

/**
 * Thrown when an encoding cannot be produced, e.g. because signing it failed.
 */
public class OutputGenerationException extends java.io.IOException {

	public OutputGenerationException(String message) {
		super(message);
	}
}
