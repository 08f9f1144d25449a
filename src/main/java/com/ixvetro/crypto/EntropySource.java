package com.ixvetro.crypto;

/**
 * Source used by RandomBitsSources to generate seeds.  
 * EntropySource allows a user to specify an entropy source, letting
 * the PRNG do the crypto work.
 */
public abstract class EntropySource
{
    //The default EntropySource.
    private static EntropySource defaultSource;
    private static final Object lock = new Object();

    // The constructor.  Depends upon subclasses for initialization.
    protected EntropySource ()
    {
    }

    /**
     * getDefault() 
     * returns the default EntropySource.
     * This default entropy source is shared, so use it with caution!
     */
    public static EntropySource getDefault ()
    { 
        synchronized (lock) 
        {
            // The source is created lazily under the lock, so concurrent first calls share one
            // instance.
            if (defaultSource == null) defaultSource = new SREntropySource ();
        }

        return defaultSource;
    }

    /**
     * setDefault(EntropySource) 
     * sets the default entropy source to source.
     */
    public static void setDefault (EntropySource source) 
    {
        synchronized (lock) 
        {
            // Setting null is allowed. The next getDefault() then creates a new SREntropySource.
            defaultSource = source;
        }
    }

    /**
     * clear()
     * clears the EntropySource state before it has been garbage collected.
     */
    public abstract void clear ();
	
    /**
     * generateByte() 
     * returns a byte of entropy.
     */
    public abstract byte generateByte ();
	
    /**
     * generateBytes(byte[])
     * fills the byte array with entropy.
     */
    public synchronized byte[] generateBytes (byte[] bytes)
    {
        // Synchronized on this source, so two callers filling arrays through here do not
        // interleave. An empty array is returned unchanged.
        for (int index = 0; index < bytes.length; index++)
	        bytes[index] = generateByte ();

        return bytes;
    }
}
