package com.ixvetro.utils;

import java.math.BigInteger;

/**
 * Thrown on an unsupported structure version.
 */
public class VersionException extends InvalidInputException {

	public VersionException(BigInteger found, int expected) {
		super("Unsupported version " + found + ", expected " + expected);
	}
}
