package com.ixvetro.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides a {@link java.io.ByteArrayInputStream}
 * compatible interface, but is not synchronized as the java version
 * is. Thus, this class is significantly faster than 
 * {@link java.io.ByteArrayInputStream} but care should be taken in
 * threaded environments.
 *
 */public class UnsyncByteArrayInputStream extends InputStream {

    /**
     * This holds the caller's array, not a copy, so later changes to it show up in reads.
     */
    protected byte buf[];

    protected int pos;

    protected int mark = 0;

    protected int count;

    private boolean closed;

    /**
     * Create a new UnsyncByteArrayInputStream that uses buf as its
     * buffer array. The initial value of pos is set to zero and the
     * initial value of count is the length of buf. 
     *
     * @param buf The input buffer.
     */
    public UnsyncByteArrayInputStream(byte [] buf) {
        this.buf = buf;
        this.count = buf.length;
    }

    /**
     * Create a new UnsyncByteArrayInputStream that uses buf as its
     * buffer array. The initial value of pos is set to offset and the
     * initial value of count is the minimum of offset+length and
     * buf.length.  The buffer array is not copied. The buffer's mark
     * is set to the specified offset. 
     *
     * @param offset The offset of the first valid byte in buf.
     * @param length  If applicable, the number of bytes following offset.
     */
    public UnsyncByteArrayInputStream(byte [] buf, int offset, int length) {
        this.buf = buf;
        this.pos = offset;
        // Starting mark at offset makes reset() before any mark() return to the first valid byte,
        // not to index 0.
        this.mark = offset;
        // count is an exclusive end index into buf, not a length, and is clamped to the array. For
        // example, offset 4, length 10 and buf.length 8 give count 8, so 4 bytes are available.
        this.count = Math.min(offset + length, buf.length);
    }

    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("input stream closed");
        }
    }

    /**
     * @return the maximum number of bytes that can be read (or
     * skipped) without blocking.
     */
    public int available() throws IOException {
        ensureOpen();
        return count - pos;
    }

    /**
     * Closes this stream. Afterwards available, read, reset and skip
     * throw an IOException.
     */
    public void close() throws IOException {
        // Only the flag is set. mark() and markSupported() keep working after close.
        closed = true;
    }

    /**
     * Set the current marked position in the stream. ByteArrayInputStreams
     * can remember only one mark at a time provided by this interface. 
     * Subsequent calls to mark will change that will therefore destroy
     * the previous mark position. The readLimit parameter is irrelevent;
     * it matches the interface defined by {@link java.io.InputStream}
     *
     * @param readLimit Ignored.
     */

    public void mark(int readLimit) {
        // readLimit is ignored because the whole buffer stays in memory.
        mark = pos;
    }

    /**
     * @return true
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * Read up to len bytes of data from the input stream into an
     * array of bytes.  An attempt is made to read as many as len
     * bytes, but a smaller number may be read.  The number of bytes
     * actually read is returned as an integer.
     *
     * <p> If the stream is at its end, <code>-1</code> is returned;
     * otherwise, if <code>len</code> is zero, no bytes are read and
     * <code>0</code> is returned.
     *
     * <p> This method does not block.
     *
     * <p> An <code>IOException</code> is thrown if the stream has
     * been closed.
     *
     * <p> If <code>b</code> is <code>null</code>, a
     * <code>NullPointerException</code> is thrown.
     *
     * <p> If <code>off</code> or <code>len</code> is out of range, an
     * <code>IndexOutOfBoundsException</code> is thrown.
     *
     * @param b the buffer into which the data is read
     * @param off the start offset of the data
     * @param len the maximum number of bytes read
     * @return integer the total number of bytes read into the buffer
     * @exception IOException if the stream has been closed
     * 
     **/

    public int read(byte [] b, int off, int len)
        throws IOException {
        ensureOpen();
        if (b == null ) {
            throw new NullPointerException();
        } else if ((off < 0) || (off > b.length) || (len < 0) ||
                   ((off + len) > b.length)) {
            throw new IndexOutOfBoundsException();
        }
        // End of stream is checked before len, so a zero-length read at the end returns -1 rather
        // than 0.
        if (pos >= count) {
            return -1;
        }
        // Clamp the request to what remains. For example, pos 6, count 8 and len 5 copy 2 bytes.
        if (pos + len > count) {
            len = count - pos;
        }
        if (len <= 0) {
            return 0;
        }
        System.arraycopy(buf, pos, b, off, len);
        pos += len;
        return len;
    }

    /**
     * Reset the input stream to begin reading from the mark position
     * set by the mark method. If no bytes have been read since the
     * object was created, and mark was not called, then reset will
     * reposition the stream at the beginning of the byte array.

     * Reset (mark = 0) or (mark = offset).
     */

    public void reset() throws IOException {
        ensureOpen();
        // The mark has no read limit, so reset can move back over any number of bytes read since
        // mark().
        pos = mark;
    }

    public long skip(long n)
        throws IOException
    {
        ensureOpen();
        // Clamp to the remaining bytes. A zero or negative n returns 0 and leaves pos unchanged.
        if (pos + n > count) {
            n = count - pos;
        }
        if (n > 0) {
            pos += n;
            return n;
        }
        return 0;
    }

    /**
     * Reads the next byte of data from the input stream. The value byte is
     * returned as an int in the range 0 to 255. If no byte is available
     * because the end of the stream has been reached, the value -1 is
     * returned.
     *
     * This read method cannot block.
     *
     * @return the next byte of data, or -1 if the end of the stream has been
     *   reached.
     */
    public int read() throws IOException {
        ensureOpen();
        // Masking with 0xff maps the signed byte to 0..255, so a stored 0xFF byte is not confused
        // with -1, the end marker.
        return (pos < count) ? (buf[pos++] & 0xff) : -1;
    }
}

/* vim: set sw=4 expandtab: */
