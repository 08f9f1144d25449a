package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 *  MessageDigest is a secure digest algorithm such as SHA or MD5.
 *
 */
public abstract class MessageDigest implements Cloneable {

    protected MessageDigest() {}

    /**
     * The name of the algorithm.
     */
    public abstract String algName();

    /**
     * A snapshot of a digest's running state. getState() and setState() let a caller save a point
     * in the data and come back to it later.
     */
    public abstract class MDState {
        private final MessageDigest outerDigest = MessageDigest.this;
        protected MDState() {}
        public abstract Object clone();

        public abstract void copyTo(MDState state);

        public abstract void init();
    };
    protected abstract MDState getState();
    protected abstract void setState(MDState mds);

    /**
     * Create a copy of the digest including its state.
     */
    public abstract Object clone();

    /**
     * Compute the digest of a byte array.
     */
    public byte[] computeDigest(byte [] data) {
        // init() runs first, so anything fed to update() before this call is discarded, not
        // hashed.
        init();
        update(data);
        // computeCurrent() must run before getDigestBits(). It is what fills digestBits for the
        // data just added.
        computeCurrent();
        return getDigestBits();
    }
    /**
     * Compute the digest of a streamable object.
     */
    public byte[] computeDigest(Streamable data)
	throws IOException {
	// The object is first turned into one byte array, then hashed from a fresh state like any byte
	// array.
	return computeDigest(Utils.toBytes(data));
    }
    /**
     * Compute the digest of the current data.
     */
    public abstract void computeCurrent();

    /**
     *  Return the internal block size.
     */
    public abstract int blockSize();

    /**
     * Return the algorithm identifier.
     */
    public abstract AlgorithmIdentifier getAlgID();
    /**
     * Return digest length in bytes.
     */
    public abstract int getDigestLength();

    /**
     * Return the value of this object represented as a byte array.
     */
    public byte[] getDigestBits() {
        // Returns a copy, so changing the result does not change digestBits. If digestBits is
        // still null this throws NullPointerException.
        return (byte[])digestBits.clone();
    }

    /**
     * Initialize the digest operation.
     */
    public abstract void init();

    /**
     * Looks up the class mapped to the OID under the "messageDigest" kind, creates it with its
     * no-argument constructor, then gives it the identifier.
     */
    public static MessageDigest
    getInstance(AlgorithmIdentifier algid)
            throws AlgorithmIdentifierException {

        OIDManager manager = OIDManager.getOIDManager();

        Class cls =
                manager.getMapping(algid.getOID(), "messageDigest");
        if (cls == null)
            throw new AlgorithmIdentifierException("No class found for "
                    + algid.getOID());

        MessageDigest result;
        try {
            // A ClassCastException here means the mapped class exists but is not a MessageDigest.
            result = (MessageDigest)cls.newInstance();
        } catch ( IllegalAccessException iae ) {
            throw new AlgorithmIdentifierException("Unable to instantiate "
                    + cls
                    + ":"
                    + iae.toString());
        } catch ( InstantiationException ie ) {
            throw new AlgorithmIdentifierException("Unable to instantiate "
                    + cls
                    + ":"
                    + ie.toString());
        } catch ( ClassCastException cce ) {
	    throw new AlgorithmIdentifierException("Class does not implement Message Digest.");
	}
        // The identifier passed in is stored as is, not a copy.
        result.setAlgID(algid);

        return result;
    }

    /**
     * Compare an array of bytes with the current value of this object.
     */
    public boolean isEqual(byte[] otherbits) {
	// Compares against digestBits as they stand. The result only means something after
	// computeCurrent().
	return Utils.areEqual(digestBits, otherbits);
    }
    /**
     * Compare an array of bytes with another array of bytes.
     */
    public static boolean
    isEqual(byte[] bits1, byte[] bits2) {
	return Utils.areEqual(bits1, bits2);
    }
    /**
     * Append one byte to the digest.
     */
    public abstract void update(byte bit);

    public void update(short a) {
        update(Utils.shortToBytes(a));
    }
    /**
     * Update the digest using the stream data.
     */
    public void update(InputStream in) throws IOException {
	// Reads in 4096-byte chunks until end of stream. Only the len bytes actually read are hashed,
	// so short reads are handled. The stream is not closed.
	byte[] msgBuffer = new byte[4096];
	int len;
	while ((len = in.read(msgBuffer)) != -1) {
	    this.update(msgBuffer, 0, len);
	}
    }
    /**
     * Append one word to the digest.
     */
    public void update(int a) {
        update(Utils.wordToBytes(a));
    }
    /**
     * Append several bytes of data to the digest.
     */
    public void update(byte[] bits) {
        update(bits, 0, bits.length);
    }

    /**
     * Update the digest using an array of short
     * integers.
     */

    public void update(short[] vals) {
        // Two bytes per short, for example 3 shorts give 6 bytes.
        int len = vals.length << 1;
        byte[] bytes = new byte[len];

        Utils.shortsToBytes(vals, bytes);
        update (bytes);
    }
    /**
     * Update the digest using an array of longs.
     */
    public void update(long[] vals) {
        // Eight bytes per long, for example 3 longs give 24 bytes.
        int len = vals.length << 3;
        byte[] bytes = new byte[len];

        Utils.longsToBytes(vals, bytes);
        update (bytes);
    }
    /**
     * Update the digest using an array of integers.
     */
    public void update(int[] vals) {
        // Four bytes per int, for example 3 ints give 12 bytes.
        int len = vals.length << 2;
        byte[] bytes = new byte[len];

        Utils.wordsToBytes(vals, bytes);
        update (bytes);
    }

    /**
     * Append a specified subrange of the given array of bytes to the
     * digest.
     */
    public void update(byte[] input, int offset, int len) {
        // Feeds one byte at a time. A len of zero or less adds nothing. If the range runs past the
        // array, the bytes before the bad index are already hashed when the exception is thrown.
        int last;

        last = offset + len;
        for (int i = offset; i < last; i++)
            update (input [i]);
    }

    /**
     * A boolean counts as exactly one byte, 1 or 0.
     */
    public void update(boolean bool) {
        if (bool)
            update((byte)1);
        else
            update((byte)0);
    }
    /**
     * Append one long word to the digest.
     */
    public void update(long a) {
        update(Utils.longToBytes(a));
    }
    /**
     * Append all the Unicode characters of the string to the digest.
     */
    public void update(String str) {
	update(Utils.unicodeToBytes(str));
    }
    /**
     * Append all the ASCII characters of the string to the digest.
     */
    public void updateASCII(String str) {
	byte[] bytes;
	try {
	    // Characters outside ASCII are swapped for the charset's replacement byte, so different
	    // strings can hash the same.
	    bytes = str.getBytes("ASCII");
	} catch (UnsupportedEncodingException e) {
	    throw new IllegalArgumentException(e.toString());
	}
	update(bytes);
    }
    public void setAlgID(AlgorithmIdentifier algid)
            throws AlgorithmIdentifierException {

        this.algID = algid;
    }

    public String toString() {
	// The hex value is shown only while digestValid is true.
	return algName() +
	    (digestValid ? " " + Utils.toHexString(digestBits) : "");
    }
    /**
     * The current digest bits.
     */
    public byte[] digestBits;

    /**
     * Is the digest valid?
     */
    public boolean digestValid;


    /**
     * The algorithm identifier associated with this digest.
     */
    protected AlgorithmIdentifier algID;
}
