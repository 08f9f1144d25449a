package com.ixvetro.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream filter that passes every written byte through a
 * MessageDigest before writing it to the underlying stream, so that
 * a digest of all written data can be computed.
 */
public class DigestOutputStream extends FilterOutputStream
{
    //Data
    protected MessageDigest messageDigest = null;


    //Constructor
    public DigestOutputStream (OutputStream out, MessageDigest messageDigest) 
    {
        // The stream and the digest are kept by reference. A null digest is accepted here, but the
        // first write then fails.
        super(out);
        this.messageDigest = messageDigest;
    }

    //Methods

    /**
     * Finalizes the digest over the bytes written so far and returns it.
     *
     * @return the current digest bits.
     */
    public byte[] computeCurrent ()
    {
        messageDigest.computeCurrent();
        return messageDigest.getDigestBits();
    }

    /**
     * @return the digest updated by this stream.
     */
    public MessageDigest getMessageDigest () 
    {
        return messageDigest;
    }

    /**
     * @param messageDigest the digest to update with written bytes.
     */
    public void setMessageDigest (MessageDigest messageDigest) 
    {
        this.messageDigest = messageDigest;
    }

    /**
     * Updates the digest with the byte and writes it to the
     * underlying stream.
     *
     * @param i the byte to write.
     */
    public synchronized void write (int i)  throws IOException 
    {
        // The digest is updated before the byte is written, so a byte whose write throws has
        // already been hashed.
        messageDigest.update((byte)i);
        out.write(i);
    }

    /**
     * Writes the bytes one at a time, updating the digest with each.
     *
     * @param b the byte array to write.
     * @param off the offset into the byte array.
     * @param len the length of bytes to write starting from offset.
     */
    public void write (byte[] b, int off, int len) throws IOException 
    {
        int lim = off+len;
        // Every byte goes through the synchronized single-byte write, so the digest sees exactly
        // the bytes sent, in order. A zero or negative len writes nothing.
        for (int row = off; row < lim; row++) write (b[row]);
    }
}
