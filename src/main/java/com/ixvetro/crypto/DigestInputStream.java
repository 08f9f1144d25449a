/*
 * Wraps an input stream and feeds each byte read through it into a MessageDigest. Both read
 * methods funnel through the single-byte read, which updates the digest only for real data. Bytes
 * passed over by the inherited skip go straight to the wrapped stream and are not digested.
 */
package com.ixvetro.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** DigestInputStream Class
  * <P>
  * Convenience class for maintaining a Message digest in sync with a
  * stream.
  */

public class DigestInputStream extends FilterInputStream
{
    protected MessageDigest messageDigest;

    public DigestInputStream(InputStream i, MessageDigest m)
    {
	super(i);
	messageDigest = m;
    }

    public byte[] computeCurrent()
    {
        messageDigest.computeCurrent();
        return messageDigest.getDigestBits();
    }
    public MessageDigest getMessageDigest()
    {
	return messageDigest;
    }
    
    public synchronized int read() throws IOException
    {
	int ch;

	ch = in.read();
	if (ch != -1)
	    messageDigest.update((byte) ch);
	return ch;
    }

    public int read(byte[] buf, int off, int len) throws IOException
    {
	int n, c;
	
	// Copies one byte at a time until len bytes are read or the stream ends; it returns -1 when
	// nothing was read, which also happens when len is 0.
	for (n = 0; n < len && (c = read()) != -1; n++) {
	    buf[off + n] = (byte) c;
	}
	return n == 0 ? -1 : n;
    }
    
    public void setMessageDigest(MessageDigest m)
    {
	messageDigest = m;
    }
}
