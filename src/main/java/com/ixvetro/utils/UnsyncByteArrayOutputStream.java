package com.ixvetro.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class provides a {@link java.io.ByteArrayOutputStream}
 * compatible interface, but is not synchronized as the java version
 * is. Thus, this class is significantly faster than 
 * {@link java.io.ByteArrayOutputStream} but care should be taken in
 * threaded environments.
 *
 */
public class UnsyncByteArrayOutputStream extends OutputStream {

    private static final int DEFAULT_SIZE = 64;

    private boolean closed;

    protected byte [] buf;

    protected int count;
    /**
     * Create a new UnsyncByteArrayOutputStream. The buffer
     * capacity is initially 64 bytes, though its size increases if
     * necessary.
     */
    public UnsyncByteArrayOutputStream() {
        this(DEFAULT_SIZE);
    }

    /**
     * @param size initial buffer size
     * @throws IllegalArgumentException if size is negative
     */
    public UnsyncByteArrayOutputStream(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative initial size: " + size);
        }
        // A size of 0 is allowed. The first write then grows the buffer to 1.
        this.buf = new byte [size];
    }

    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("output stream closed");
        }
    }

    /**
     * Closes this stream. Afterwards reset and write throw an
     * IOException.
     */
    public void close() throws IOException {
        closed = true;
    }

    /**
     * Reset (<code>count=0</code>) the array so that it isn't forced
     * to be re-allocated. 
     */
    public void reset() throws IOException {
        ensureOpen();
        // The allocated buffer is kept, so capacity is never reduced.
        count = 0;
    }

    /**
     * @return the number of bytes written to the internal buffer.
     */
    public int size() {
        return count;
    }

    /**
     * @return a copy of the internal bytes array.
     */
    public byte [] toByteArray() {
        // Only the first count bytes are copied. Bytes past count in buf are stale.
        byte [] res = new byte[count];
        System.arraycopy(buf, 0, res, 0, count);
        return res;
    }

    /**
     * Attempts to create a string from the internal bytes array of
     * the object (converted using the computer's default encoding).
     * @return  a string representation of the object.
     */
    public String toString() {
        // Decodes with the platform default charset.
        return new String(buf, 0, count);
    }

    /**
     * Write to the internal array.
     * @param b the byte to be written
     */
    public void write(int b) throws IOException {
        ensureOpen();
        if (count == buf.length) {
            // Capacity doubles when full. The max with 1 lets a zero-size buffer grow, because 0
            // shifted left is still 0: 0, 1, 2, 4.
            byte [] tmp = new byte[Math.max(buf.length << 1, 1)];
            System.arraycopy(buf, 0, tmp, 0, count);
            buf = tmp;
        }
        buf[count++] = (byte)b; 
    }

    /**
     * Write to the internal array.
     */
    public void write(byte [] b, int off, int len) throws IOException {
        ensureOpen();

        // Bounds are checked before any growth, so bad arguments leave the stream unchanged.
        if ((off < 0) || (off > b.length) || (len < 0) ||
            ((off + len) > b.length)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        int newcount = count + len;
        if (newcount > buf.length) {
            // Grow to at least newcount. For example, capacity 64, count 60 and len 100 give a new
            // capacity of 160 rather than 128.
            byte [] tmp = new byte[Math.max(buf.length << 1, newcount)];
            System.arraycopy(buf, 0, tmp, 0, count);
            buf = tmp;
        }
        System.arraycopy(b, off, buf, count, len);
        count = newcount;

    }

    /**
     * Writes the bytes stored in the UnsyncByteArrayOutputStream to
     * the specified OutputStream. This is equivalent to calling the
     * write method on the OutputStream with the bytes from this
     * object as argument.
     * 
     * @exception IOException if there is an I/O error
     * @see java.io.OutputStream#write(byte[], int, int)
     * 
     **/
    public void writeTo(OutputStream out)
        throws IOException {
        // Writes only the valid count bytes. It does not call ensureOpen, so it works after close.
        out.write(buf, 0, count);
    }
}

/* vim: set sw=4 expandtab: */
