package com.ixvetro.crypto;

/**
 * Thrown when a mask generation function cannot produce the mask asked.
 */
public class MaskException extends Exception {

	public MaskException(String message) {
		super(message);
	}
}
