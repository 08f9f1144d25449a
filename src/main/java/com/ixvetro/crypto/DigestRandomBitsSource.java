package com.ixvetro.crypto;

/**
 * Generic pseudo-random number generator that works with any MessageDigest.
 * All public methods are synchronized.
 */
public abstract class DigestRandomBitsSource extends RandomBitsSource 
{
    /**
     * The size of the seed.
     * Seeds should be at least 20 bytes long to work well 
     * with a seed() with no parameters.
     */
    private static final int SEED_SIZE = 20;    

    //The seed.
    private byte[] seed;

    // The buffer.
    private byte[] buffer = new byte[0]; // needs to init to empty!

    // Pointer into the buffer.
    private int position;

    // The counter
    private long counter;

    //A digest.
    private MessageDigest digest;

    //seeded indicates whether the seed has been initialized.
    private boolean seeded = false;

    // Constructor.
    protected DigestRandomBitsSource () 
    {
    }

    /**
     * clear().
     * clears the generator state before that state has been garbage collected.
     */
    public synchronized void clear()
    {
        // Set the old seed to 0.
	if (seed != null) 
	{
	    for (int x = 0; x < seed.length; x++) seed[x] = 0;
	}

        // Re-start the hash generator.
	if (digest != null) digest.init();

	// Make the buffer break
	buffer = null;
	
	// counter to 0
	position = 0;
	counter = 0;
	
	// note that the seed is no longer present in this object
	seeded = false;
    }

    /**
     * initialize.
     */
    protected synchronized void initialize (AlgorithmIdentifier seedAlg)
    {
        try 
	{
	    // The checked exception is rethrown unchecked, so callers of initialize() need no throws
	    // clause.
	    digest = MessageDigest.getInstance(seedAlg);
	}
	catch (AlgorithmIdentifierException aie) 
	{
            throw new RuntimeException(aie.toString());
	}

	// Make the seed the size of the digest's block.
        seed = new byte[digest.blockSize()];

        // Note that the seed is not initialized.
        seeded = false;
    }


    /**
     * randomByte() returns the next pseudo-random byte.
     */
    public synchronized byte randomByte()
    {
        // clear() sets buffer to null but also resets seeded, so this check stops calls before the
        // buffer is read.
        if (!seeded) throw new IllegalStateException("PRNG has not been seeded");

        // The buffer starts empty, so the first call after seeding refills it. Each block is
        // H(seed, counter), and counter rises once per block, so no block repeats under one seed.
        if (position == buffer.length)
        {
	    // Re-start the digest algorithm.
	    digest.init();

	    // Hash the seed
	    digest.update(seed);

	    // Hash the counter
	    digest.update(counter++);

	    // Finish calculation
	    digest.computeCurrent();

	    // Copy the digest results back to the buffer
	    buffer = digest.digestBits;
	    
	    // Proceed anew.
            position = 0;
        }

	// Return a random byte
	return buffer[position++];	
    }

    /**
     * randomBytes() fills the array with pseudo-random bytes.
     */
    public synchronized byte[] randomBytes(byte[] bytes)
    {
        if (!seeded) 
	    throw new IllegalStateException("PRNG has not been seeded");

	// Use up what is left in the buffer first.
        int copied = Math.min(buffer.length - position, bytes.length);
        // Leftover buffer bytes are used first. For example, with a 20-byte block at position 15
        // and a 32-byte request, 5 bytes come from here and the loop supplies the other 27.
        System.arraycopy(buffer, position, bytes, 0, copied);
        position += copied;
	
        while (copied < bytes.length) 
        {
	    // Re-start the digest algorithm.
	    digest.init();

	    // Hash the seed
	    digest.update(seed);

	    // Hash the counter
	    digest.update(counter++);

	    // Finish calculation
	    digest.computeCurrent();

	    // Copy the digest results back to the buffer
	    buffer = digest.digestBits;

            // position becomes the number of bytes taken from the newest block. Its unused tail is
            // served by the next call: 27 needed from 20-byte blocks leaves position 20, then 7.
            position = Math.min(buffer.length, bytes.length - copied); 
            System.arraycopy ( digest.digestBits, 
	    		       0, 
			       bytes,
			       copied, 
			       position 
			     );
            // This adds a whole block even when fewer bytes were taken. It only overshoots on the
            // last pass, which ends the loop.
            copied += buffer.length;
		    
        }
        return bytes;
    }

    /**
     * seed() seeds the PRNG from the default entropy source.
     */
    public synchronized void seed () 
    {
	seed(EntropySource.getDefault());
    }

    /**
     * seed(eSource) seeds the PRNG with the entropy source.
     */
    public synchronized void seed (EntropySource eSource)
    {
	// Entropy seeding always draws SEED_SIZE (20) bytes.
	byte[] seedBuffer = new byte[SEED_SIZE];
	eSource.generateBytes(seedBuffer);
	seed(seedBuffer);
    }

    /**
     * seed(Object).
     * seeds the generator with an Object().  Useful to give some
     * extra stirring, though I would discourage using password strings
     * in the seed.
     */
    public synchronized void seed (Object crud)
    {
        // The new seed is a hash of the old seed and the input, so reseeding stirs in new material
        // rather than replacing the seed. initialize() must run first so that digest exists.
        digest.init();
        digest.update(seed);
        digest.update(crud.hashCode());
        digest.update(crud.toString());
        digest.computeCurrent();
        seed = digest.getDigestBits(); // a copy: MD5 reuses its digestBits for the output blocks

        // Emptying the buffer makes the next request draw blocks from the new seed. counter is not
        // reset.
        position = 0;
        buffer = new byte[0];
	    
        // note that the generator is now seeded
        seeded = true;
    }

    /**
     * seed(byte[]).
     * seeds the generator with a byte array.  
     */
    public synchronized void seed (byte[] bytes)
    {
        digest.init();
        digest.update(seed);
        digest.update(bytes);
        digest.computeCurrent();
        seed = digest.getDigestBits(); // a copy: MD5 reuses its digestBits for the output blocks

        // Emptying the buffer discards bytes derived from the previous seed. counter keeps
        // running.
        position = 0;
        buffer = new byte[0];
	    
        // note that the generator is now seeded
        seeded = true;
    }

}
