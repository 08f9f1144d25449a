package com.ixvetro.crypto;

/** 
 * A cryptographic key that can be encoded, described and erased.
 */
public interface Key extends Cloneable
{
    /**
     * clone() returns a copy of this Key instance.
     */
    public Object clone();

    /**
     * erase() removes the key material from memory.
     * Use it when you will no longer need the key in the clear
     * in memory, but the JVM hasn't garbage-collected this 
     * Key instance yet.
     */
    public void erase ();

    /**
     * getAlgorithm() returns a String name for the algorithm used with this key.
     */
    public String getAlgorithm();

    /**
     * getBitLength() returns a number of bits in the key.
     */
    public int getBitLength ();


    /** 
     * getEncoded() returns an encoded representation of the key.
     */
    public byte[] getEncoded();

    
    /** 
     * getFormat() should return a string describing the format of the key.
     */
    public String getFormat();
}
