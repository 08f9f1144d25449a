package com.ixvetro.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object that reads itself from and writes itself to a byte stream.
 */
public interface Streamable {

	/**
	 * Reads exactly one object, leaving the stream just behind it.
	 */
	public void input(InputStream in) throws IOException;

	/**
	 * Writes the complete encoding.
	 */
	public void output(OutputStream out) throws IOException;

	/**
	 * The number of bytes <code>output</code> writes.
	 */
	public int length();
}
