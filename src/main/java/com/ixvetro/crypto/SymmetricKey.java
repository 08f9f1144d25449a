package com.ixvetro.crypto;

import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/** A symmetric key and its algorithm ID encapsulated in an object. */
public class SymmetricKey implements Key {
    byte[] keyBytes;

    private String algorithmName;

    private AlgorithmIdentifier algID;

    public SymmetricKey() {
	// An empty key has a bit length of 0.
	this(new byte[0]);
    }

    public SymmetricKey(byte[] bytes) {
	this(bytes, (AlgorithmIdentifier) null);
    }

    public SymmetricKey(byte[] bytes, AlgorithmIdentifier algID) {
	// The bytes are copied. A null array throws NullPointerException.
	setBytes(bytes);
	this.algID = algID;
    }

    public SymmetricKey(byte[] bytes, String algorithmName) {
	setBytes(bytes);
	this.algorithmName = algorithmName;
    }

    /** Make a duplicate SymmetricKey object. */
    public Object clone() {
	// The ID is deep-copied by writing it to a stream and parsing it back, and the key bytes are
	// cloned.
	SymmetricKey newKey = new SymmetricKey();
	try {
	    try {
		if (algID != null)
		    newKey.algID = new AlgorithmIdentifier(Utils.toStream(algID));
	    } catch (IOException e) {
		throw new StreamableOutputException("Error writing algorithm identifier to stream");
	    }
	    if (keyBytes != null)
		newKey.keyBytes = (byte[]) keyBytes.clone();
	    if (algorithmName != null)
		newKey.algorithmName = new String(algorithmName);
	    return newKey;
	} catch (Throwable x) {
	    // Passes checked exceptions on without declaring them.
	    throw rethrow(x);
	}
    }

    /** Returns true if o is identical or both keys have the same key
        bytes. */
    public boolean equals(Object o) {
	// Only the key bytes are compared. The algorithm ID and algorithm name are ignored.
	return ((this == o)
		|| ((o != null) && (o instanceof SymmetricKey)
		    && Utils.areEqual(((SymmetricKey) o).getBytes(),
				      getBytes())));
    }

    /** Clear this key from memory. */
    public void erase() {
	// Zeroes the array in place, so anyone holding the array from getBytes() also sees zeros.
	Utils.setArray(keyBytes, (byte) 0);
    }

    /** Erases the key. */
    public void finalize() {
	erase();
    }

    /** The algorithm ID.  May be null if this key was created with an
        algorithm name instead. */
    public AlgorithmIdentifier getAlgID() {
	return algID;
    }

    /* implements Key */
    public String getAlgorithm() {
	return this.algorithmName;
    }

    public int getBitLength() {
	if (keyBytes == null)
	    return 0;
	else
	    return 8 * keyBytes.length;
    }

    /** Bytes used as a symmetric key. */
    public byte[] getBytes() {
	// The internal array is returned, not a copy, so changing it changes the key.
	return keyBytes;
    }

    /* implements Key */
    public byte[] getEncoded() {
	return getBytes();
    }

    /* implements Key */
    public String getFormat() {
	return "RAW";
    }

    /** The length of the key in bytes. */
    public int keySize() {
	// Counts bytes, unlike getBitLength(). For example, a 16-byte key gives 16 here and 128 there.
	return keyBytes.length;
    }

    /** Change the algorithm ID. */
    public void setAlgID(AlgorithmIdentifier algID) {
	this.algID = algID;
    }

    /** Make this key using the raw material provided. */
    public void setBytes(byte[] bytes) {
	keyBytes = new byte[bytes.length];
	System.arraycopy(bytes, 0, keyBytes, 0, bytes.length);
    }

    /** Return the hex representation of this key. */
    public String toString() {
	return Utils.toHexString(getBytes());
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	// The cast is unchecked and erased, so no runtime check stops the throw.
	throw (T) thrown;
    }
}
