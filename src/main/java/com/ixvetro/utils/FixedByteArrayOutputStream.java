package com.ixvetro.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A fixed size version of ByteArrayOutputStream.
 */
public class FixedByteArrayOutputStream extends OutputStream {

    /**
     * The output buffer where the data is accumulated.
     */
    protected byte buf[];

    /**
     * The number of bytes in the buffer.
     */
    protected int count;

    /**
     * Closing only blocks further writes, and the buffer can still be read.
     */
    private boolean closed;

    /**
     * Creates a new FixedByteArrayOutputStream with a buffer of the 
     * specified size.
     *
     * @param   size   the fixed size of the buffer.
     */
    public FixedByteArrayOutputStream(int size) {
	this(new byte[size]);
    }

    /**
     * Creates a new FixedByteArrayOutputStream with the supplied buffer.
     *
     * @param   buf   the buffer to use.
     */
    public FixedByteArrayOutputStream(byte[] buf) {
	// The supplied array is used directly and not copied, so the caller sees every write.
	if( buf == null )
	    throw new NullPointerException();
	this.buf = buf;
    }

    /*
     * Check that there is room in the buffer to write <code>len</code> bytes.
     */
    private void checkSpace( int len )
				throws IOException {

	// Written as a subtraction so that count + len cannot overflow. For example, with length 10
	// and count 8, a write of 3 fails because 3 > 2.
	if( len > buf.length - count )
	    throw new IOException( "insufficient space in buffer" );
    }

    /*
     * Check that the stream is open.
     */
    private void checkOpen()
				throws IOException {

	if( closed )
	    throw new IOException( "output stream closed" );
    }

    /**
     * Return the size of the buffer. This may or may not be the
     * total number of bytes written.
     */
    public int bufSize() {
	return buf.length;
    }

    /**
     * Close this stream.
     * @throws IOException never.
     */
    @Override
    public void close() 
		throws IOException {

	// This only sets the flag, and reset does not clear it.
	closed = true;
    }

    /**
     * Get the internal byte array directly. Since any bytes that do
     * not appear in the buffer won't be included, this method
     * checks to make sure the entire buffer is full and throws
     * an <code>IllegalStateException</code> if not.
     */
    public byte[] getBytes() {

	if( count != buf.length )
	    throw new IllegalStateException(
		"getBytes only valid for full buffer" );

	// The internal array itself is returned, not a copy.
	return buf;
    }

    /**
     * Resets the count field of this <code>FixedByteArrayOutputStream</code>
     * to zero, so that all the accumulated output can be discarded, and
     * the stream can be used again.
     */
    public void reset() {
	// Old bytes stay in the buffer until overwritten, and the closed flag is left as it is.
	count = 0;
    }

    /**
     * Returns the number of bytes written to the buffer.
     *
     * @return  the value of the <code>count</code> field, which is the number
     *          of bytes which have been accumulated.
     **/
    public int size() {
	return count;
    }

    /**
     * Creates a newly allocated byte array with the current size. The
     * data from this output stream is copied into the array.
     *
     * @return  the current contents of the output stream, as a byte array.
     */
    public byte[] toByteArray() {
	byte[] b = new byte[ count ];
	// Only the written prefix of count bytes is copied.
	System.arraycopy( buf, 0, b, 0, count );
	return b;
    }

    /**
     * Writes the specified byte to this <code>FixedByteArrayOutputStream</code>.
     *
     * @param   b   the byte to be written.
     */
    @Override
    public void write(int b) throws IOException {

	checkOpen();
	checkSpace(1);

	buf[count++] = (byte)b;
    }

    /**
     * Writes <code>b.length</code> bytes from the specified byte array 
     * to this <code>FixedByteArrayOutputStream</code>.
     *
     * @param   b the byte array
     */
    @Override
    public void write(byte[] b) throws IOException {
	// A null array throws NullPointerException from b.length.
	write( b, 0, b.length );
    }


    /**
     * Writes <code>len</code> bytes from the specified byte array 
     * starting at offset <code>off</code> to this 
     * <code>FixedByteArrayOutputStream</code>.
     *
     * @param   b the data.
     * @param   off the start offset of the data.
     * @param   len the number of bytes to write.
     */
    @Override
    public void write( byte[] b, int off, int len ) 
	throws IOException {

	// Both checks run before copying, so a failed write leaves count and the buffer unchanged.
	checkOpen();
	checkSpace(len);

	System.arraycopy(b, off, buf, count, len);
	count += len;
    }

}
