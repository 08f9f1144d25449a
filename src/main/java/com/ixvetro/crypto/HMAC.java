package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

/**
 * HMAC keyed message authentication code built on an underlying
 * MessageDigest.
 */

public final class HMAC extends MessageDigest
{
    //The underlying hash algorithm.
    private AlgorithmIdentifier hashAlgID;

    //The key
    private byte[] key;
    private int keyOffset;
    private int keyLength;

    //The pads.
    private byte[] innerPad;
    private byte[] outerPad;
    
    //The digesters.
    private MessageDigest innerDigest;
    private MessageDigest outerDigest;
    
    // The states of the digesters.
    private MDState innerState;
    private MDState outerState;
    
    /**
     * HMAC() creates an HMAC whose algorithm and key are set later
     * via setAlgID() and setKey().
     */
    public HMAC ()
    {
    }

    /**
     * HMAC(AlgorithmIdentifier ai, byte[] key) 
     * constructs a digest that keys both of its digest computations with key.
     */
    public HMAC (AlgorithmIdentifier ai, byte[] key) 
    throws AlgorithmIdentifierException
    { 
        // A null key fails here on key.length.
        this(ai,key,0,key.length);
    }

    public HMAC (AlgorithmIdentifier ai, byte[] key, int keyOffset, int keyLength) 
    throws AlgorithmIdentifierException
    { 
	// The key array is kept by reference, not copied. Later changes to it affect any recomputation
	// of the pads.
	this.key = key;
	this.keyOffset = keyOffset;
	this.keyLength = keyLength;

        // There are two separate instances so that the inner and outer hashes keep independent
        // state.
        innerDigest = MessageDigest.getInstance(ai);
        outerDigest = MessageDigest.getInstance(ai);

	computePads();
    }

    /**
     * HMAC(key, offset, length) stores the key without setting up
     * the digests; used by clone().
     */
    private HMAC (byte[] key, int keyOffset, int keyLength)
    {
	// This sets up no digests or pads. clone() fills them in right after.
	this.key = key;
	this.keyOffset = keyOffset;
	this.keyLength = keyLength;
    }
    
    /**
     * computePads() 
     * Computes the inner and outer pads and primes both digests with them.
     */
    private void computePads()
    {
        byte[] keyBytes;
	
        // Set key bytes to the proper length.
        int innerBlockSize = innerDigest.blockSize();
        int outerDigestLength = outerDigest.getDigestLength();

        // If the key is too big, hash it.
        if (keyLength > innerBlockSize)
	{
            innerDigest.init();
            innerDigest.update(key,keyOffset,keyLength);
	    innerDigest.computeCurrent();
	    keyBytes = innerDigest.digestBits;
            innerDigest.init();
        }
        else
        {
            keyBytes = new byte[keyLength];
            System.arraycopy(key,keyOffset,keyBytes,0,keyLength);
        }
	
	// Set up storage.
        digestBits = new byte[outerDigestLength];
        innerPad = new byte[innerBlockSize];
        outerPad = new byte[innerBlockSize];

        // These are the HMAC ipad (0x36) and opad (0x5C) constants.
        Utils.setArray(innerPad, (byte)0x36);
        Utils.setArray(outerPad, (byte)0x5C);
	
	// Compute the pads.
        int index = 0;
        // Only the first keyBytes.length pad bytes are XORed. The remaining bytes keep the
        // constant, which is the same as XOR with a zero-padded key.
        for (int position = 0; position < keyBytes.length; position++)
        {
            innerPad[index] = (byte) (keyBytes[position] ^ innerPad[index]);
            outerPad[index] = (byte) (keyBytes[position] ^ outerPad[index]);
            index++;
        }

	// Prime the digests with their pads therein, from fresh states (a new key follows an old one).
        innerDigest.init();
        outerDigest.init();
        innerDigest.update(innerPad);
        innerDigest.computeCurrent();

        outerDigest.update(outerPad);
        outerDigest.computeCurrent();

	// Save copies of the primed states so init() can restore them.
        innerState = (MDState)innerDigest.getState().clone();
        outerState = (MDState)outerDigest.getState().clone();

	// Note that the digest is not valid yet.
	digestValid = false;
    }

    //Methods

    /**
     * algName() gives a string name for the algorithm encapsulated by the HMac.
     */
    public String algName()
    {
        return "HMAC-"+outerDigest.algName();
    }

    /**
     * blockSize() returns the inner digestor's block size.
     */
    public int blockSize ()
    {
        return innerDigest.blockSize();
    }

    /**
     * clone() produces a clone of the MessageDigest, containing the same state as it.
     */
    public Object clone ()
    {
        // The clone shares the key array, while the pads, states and digestBits are copied.
        HMAC clone = new HMAC (key, keyOffset, keyLength);

        clone.innerDigest = (MessageDigest)innerDigest.clone();
        clone.outerDigest = (MessageDigest)outerDigest.clone();

        clone.innerState = (MDState)innerState.clone();
        clone.outerState = (MDState)outerState.clone();

        clone.innerPad = (byte[])innerPad.clone();
        clone.outerPad = (byte[])outerPad.clone();
	
	clone.digestBits = (byte[])digestBits.clone();
	clone.digestValid = digestValid;
	    
	return clone;
    }


    /** 
     * computeCurrent() 
     * finalizes the computation of the digest for the current state.
     */
    public void computeCurrent ()
    {
	//Store the old innerDigestor state.
	MessageDigest saveInner = (MessageDigest)innerDigest.clone();
	
	//Compute the inner digest
	innerDigest.computeCurrent();
	
	//Compute the outer digest over the inner digest.
	outerDigest.update (innerDigest.digestBits);
	// The result is H(opad-state, H(ipad-state, message)). Afterwards, inner is put back to its
	// pre-finalization copy, so updates may continue, and outer returns to its primed state.
	outerDigest.computeCurrent();

	System.arraycopy ( outerDigest.digestBits, 
		           0,
			   digestBits, 
			   0,
			   digestBits.length
			 );
	    
	// Note that the digest is valid.
	digestValid = true;
	    
	//Restore the state of the innerDigestor.
	innerDigest = saveInner;
	    
	//Restore the state of the outerDigestor.
	outerDigest.setState(outerState);
    }
    
    /**
     * getAlgID() returns the AlgorithmIdentifier of this instance of MessageDigest.
     */
    public AlgorithmIdentifier getAlgID ()
    {
        // Only setAlgID() assigns algID. The keyed constructors leave it unset.
        return algID;
    }
    
    /**
     * getDigestLength() returns the expected digest length.
     */
    public int getDigestLength ()
    {
        return outerDigest.getDigestLength ();
    }
    
    /**
     * getState() returns null since this isn't implemented for HMAC.
     */
    protected MDState getState ()
    {
        // Callers that save digest state get null here, and setState() throws.
        return null;
    }
    
    /**
     * init() primes the digest for a new computation.
     */
    public void init ()
    {
        // This needs the states built by computePads(), that is, a key and an algorithm must both
        // have been set.
        innerDigest.setState(innerState);
        outerDigest.setState(outerState);
	    
	//Note that the digest is no longer valid.
	digestValid = false;
    }

    /**
     * setAlgID(AlgorithmIdentifier) gives the object an algID that can then be used 
     * to retrieve the state of the 
     * MessageDigest from protocols specifying states for MessageDigests.
     */
    public void setAlgID (AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException
    {
        // Only the hmacMD5 and hmacSHA OIDs are accepted. They map to md5 and sha1.
        if (algID.getOID().equals(AlgID.hmacMD5.getOID()))
        {
            hashAlgID = AlgID.md5;
        }
        else if (algID.getOID().equals(AlgID.hmacSHA.getOID()))
        {
    	hashAlgID = AlgID.sha1;
        }
        else 
            throw new AlgorithmIdentifierException(
            "Unrecognized algorithm identifier for HMAC: "+algID.toString());

	// Set up both digestors with current key and algorithm.
	innerDigest = MessageDigest.getInstance (hashAlgID);
	// Fresh digests discard any earlier pads. With no key yet, an empty key is recorded and
	// setKey() computes the pads later.
	outerDigest = MessageDigest.getInstance (hashAlgID);
	    
	// Set key bytes to the proper length.
        if (key == null)
	{
	    key = new byte[0];
	    keyOffset = 0;
	    keyLength = 0;
	}
	else computePads ();
	
        //Set the algorithm identifier field.
        this.algID = algID;
    }

    /**
     * setKey(key) applies a new key to the HMAC.
     */
    public void setKey (byte[] key)
    {
        // A null key fails here on key.length.
        setKey(key,0,key.length);
    }

    /**
     * setKey(key,offset,length) applies a new key to the HMAC.
     */
    public void setKey (byte[] key, int keyOffset, int keyLength)
    {
	// Keep a reference to the key.
	this.key = key;
	this.keyOffset = keyOffset;
	// innerDigest and outerDigest must already exist, from setAlgID() or the keyed constructor.
	this.keyLength = keyLength;

	// Recompute the inner and outer pads
	computePads ();
    }

    /**
     * setState(s) is not supported for HMAC and always throws.
     */
    protected void setState (MDState s)
    {
        // An HMAC's state always includes its key-derived pads, so setting it directly is refused.
        throw new RuntimeException("setState not valid for HMAC class");
    }
    
    /**
     * update(byte) updates the digest with a new byte.
     */
    public void update (byte input)
    {
        // Only the inner digest sees message bytes. The outer digest sees just the inner result,
        // in computeCurrent().
        innerDigest.update(input);
	
	// Note that the message digest is not current
	digestValid = false;
    }
    
    /**
     * update(byte[], int, int) updates the digest with a range of bytes.
     */
    public void update (byte[] input, int start, int length)
    {
        innerDigest.update(input, start, length);
	    
	// Note that the message digest is not current
	digestValid = false;

    }
    
}
