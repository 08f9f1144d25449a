package com.ixvetro.crypto;

import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

/**
 * <P> An implementation of the DES cipher algorithm.  This
 * class supports two block modes:
 *
 *	<UL>
 *	<LI> ECB mode (mode 0).
 *	<LI> CBC mode (mode 1).
 *	</UL>
 *
 * @see Padding
 */
/*
 * Implementation Notes:
 * The DES cipher algorithm is defined by an extremely complex
 * structure.  The structure of this implementation uses it extensively
 * and relies on extremely opaque algorithms.  The only way to understand
 * this class is to take apart the algorithm at the bit level and
 * bit logic machines before attempting to make even minor changes.
 * <P>
 * The following should provide some aid in understanding this class.
 *<OL>
 * <LI> public void <B>encryptOp</B> (byte[] in, int inOffset,
 *      byte[] out, int outOffset)
 * <LI> protected void <B>encryptBlock</B> (byte[] in, int inOffset,
 *      byte[] out, int outOffset)
 * <LI> static void <B>cryptBlock</B> (byte[] in, int inOff,
 *       byte[] out, int outOff, int[] subkeys, int[] work)
 * <LI> static void <B>initialPermutation</B> (int[] work)
 * <LI> static void <B>inversePermutation</B> (int[] work)
 *</OL>
 */
public final class DES extends BlockCipher {

    /** 
     * Constructs a DES cipher operating in ECB mode.
     */
    public DES () {this (0);}

    /** 
     * The standard constructor, which takes a mode argument
     * (0 for ECB, 1 for CBC).  To use a defined
     * PKCS identifier,  call
     * {@link #setAlgID(AlgorithmIdentifier) setAlgID}
     */

    public DES (int mode) {
	super (blockBytes);
	switch (mode) {

	case 0: // ECB
	    configureMode (mode);
	    workBlock = new int[2];
	    break;

	case 1: // CBC
	    configureMode (mode);
	    workBlock = new int[2];
	    break;

	default:
	    throw new IllegalArgumentException 
		("invalid cipher mode " + mode); 

	}
    }

    /*****
     * Load the correct mode from an algID.  This is done as a local
     * helper for initializations and mode changes.
     * @param algID a DES ECB or DES CBC algorithm identifier.
     */
    private void applyAlgID (AlgorithmIdentifier algID) throws
       AlgorithmIdentifierException {
	if (algID.getOID().equals (AlgID.desECB.getOID ())) {
	    configureMode (0);
	} else if (algID.getOID().equals (AlgID.desCBC.getOID ())) {
	    configureMode (1);
	    initIV (CryptoUtils.getIV (algID));
	} else {
	    // its not supported .. throw an exception
	    throw new AlgorithmIdentifierException 
		("Unknown AlgorithmIdentifier " + algID + " for DES");
	}
    }


    /**
     * The only externally visible identifying element.
     * @return the string <B>&quot;DES&quot;</B>.
     */
    @Override
    public String algName () {return "DES";}

    @Override
    protected void decryptBlock (byte[] in, int inOff,
				 byte[] out, int outOff)
      throws CipherException {

	cryptBlock (in, inOff, out, outOff, decryptKeys, workBlock);

    }

    /**
     * Block-decrypts a single encrypted block.
     * The cipher must have been set up for decryption.
     *
     * @param in
     *          The contents of an encrypted block
     * @param out
     *          The output array to hold the decrypted version
     * @param inOffset
     *           The offset in the input array at which the
     *           input data begins
     * @param outOffset
     *           The offset in the ouput array at which the output
     *           data begins
     */
    @Override
    public void decryptOp (byte[] in, int inOffset,
			   byte[] out, int outOffset)
    throws CipherException {
	assertDecryption ();
	cryptBlock (in, inOffset, out, outOffset, decryptKeys, workBlock);
    }

    @Override
    protected void encryptBlock (byte[] in, int inOff,
				 byte[] out, int outOff)
      throws CipherException {

	cryptBlock (in, inOff, out, outOff, encryptKeys, workBlock);
    }

    /**
     * Block-encrypts a single unencrypted block.
     * The cipher must have been set up for encryption.
     *
     * @param in
     *          The contents of an unencrypted block
     * @param out
     *          The output array to hold the encrypted version
     * @param inOffset
     *           The offset in the input array at which the
     *           input data begins
     * @param outOffset
     *           The offset in the ouput array at which the output
     *           data begins
     */
    @Override
    public void encryptOp (byte[] in, int inOffset,
			   byte[] out, int outOffset)
    throws CipherException {
	assertEncryption ();
	cryptBlock (in, inOffset, out, outOffset, encryptKeys, workBlock);
    }

    /**
     * Prepare this object for garbage collection.  This
     * call will clear the contents of the key schedule and work
     * arrays to cover traces of secret key materials.
     */
    @Override
    public void erase () {
	super.erase ();
	Utils.setArray (encryptKeys, 0);
	Utils.setArray (decryptKeys, 0);
	Utils.setArray (workBlock, 0);
    }

    /** 
     * DES block mode algorithm identifier
     */
    @Override
    public AlgorithmIdentifier getAlgID () {
	AlgorithmIdentifier res = null;

	if (mode == 0) {
	    res = new AlgorithmIdentifier (AlgID.desECB.getOID ());
	} else if (mode == 1) {
	    res = new CBCAlgorithmIdentifier 
		(AlgID.desCBC.getOID (), getIV ());
	} else {
	    throw new IllegalStateException ("unknown mode " + mode);
	}
	return res;
    }

    /** 
     * Initialize the cipher engine for transformation with the given
     * algorithm and key.  This sets the correct state 
     * of a blocking encrypt or decrypt class.
     * @param algID a DES ECB or DES CBC algorithm identifier.
     * @param key a symmetric key
     * @exception InvalidKeyException if the key is not a symmetric key.
     * @exception AlgorithmIdentifierException This exception may be thrown
     * 	     if the algorithm ID is not a DES ECB or DES CBC identifier.
     */
    @Override
    public void initialize (AlgorithmIdentifier algID, Key key)
      throws AlgorithmIdentifierException, InvalidKeyException {
	try {
	    if (key instanceof SymmetricKey) {
		if (key != null) {
		    super.setKey ((SymmetricKey)key);
		    
		    loadKeySchedule ((SymmetricKey)this.key);

		    releaseOp ();
		    rbs = null;
		    this.setIV (null);
		    applyAlgID (algID);
		    paddingID = Padding.NONE;

		} else {
		    throw new InvalidKeyException ("Key cannot be null");
		}
	    } else {
		throw new InvalidKeyException 
		    ("The key is not an instance of SymmetricKey");
	    }
	} catch (CipherException ce) {
	    throw new AlgorithmIdentifierException (ce.getMessage ());
	}
    }

    /** 
     * Initialize the cipher engine for transformation with the given
     * algorithm and key, with a padding ID. 
     * This must be called before an encrypt or decrypt class may be used.
     * @param algID a DES ECB or DES CBC algorithm identifier.
     * @param key a symmetric key
     * @param padID the padding to use
     * @exception InvalidKeyException if the key is null.
     * @exception AlgorithmIdentifierException This exception may be thrown
     * 	     if the algorithm ID is not a DES ECB or DES CBC identifier.
     */
    @Override
    public void initialize (AlgorithmIdentifier algID, SymmetricKey key,
			    Padding.ID padID)
      throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
	if (key == null) {
	    throw new InvalidKeyException ("Key cannot be null");
	}
        if (padID == null) {
            throw new CipherException 
		("The paddingID parameter cannot be null");
	}

        super.setKey (key);

        loadKeySchedule ((SymmetricKey)this.key);

        releaseOp ();
	rbs = null;
        setIV (null);
        applyAlgID (algID);
        paddingID = padID;
    }

    /**
     * Sets the block mode from a DES ECB or DES CBC algorithm identifier.
     */
    @Override
    public void setAlgID (AlgorithmIdentifier algID)
      throws AlgorithmIdentifierException {
	applyAlgID (algID);
	releaseOp ();
    }

    @Override
    public void setDecryptionKey (Key key) throws InvalidKeyException {
	if (!(key instanceof SymmetricKey)) {
	    throw new InvalidKeyException 
		("Key must be an instance of a SymmetricKey to be used with the DES cipher");
	}
	super.setDecryptionKey (key);
	loadKeySchedule ((SymmetricKey)this.key);
	releaseOp ();
	resetChain ();
    }

    @Override
    public void setEncryptionKey (Key key) throws InvalidKeyException {
	if (!(key instanceof SymmetricKey)) {
	    throw new InvalidKeyException 
		("Key must be an instance of a SymmetricKey to be used with the DES cipher");
	}
	super.setEncryptionKey (key);
	loadKeySchedule ((SymmetricKey)this.key);
	releaseOp ();
	resetChain ();
    }

    @Override
    public void setKey (SymmetricKey key) throws InvalidKeyException {
	super.setKey (key);
	loadKeySchedule ((SymmetricKey)this.key);
	releaseOp ();
	resetChain ();
    }


    private static void initialPermutation (int[] work) {
        /* Initial Permutation of data */

	work[1] = rotateLeft (work[1], 4);

        int x = (work[0] ^ work[1]) & 0xf0f0f0f0;
	work[0] ^= x;
	work[1] = rotateRight ((x ^ work[1]), 20);

        x = (work[0] ^ work[1]) & ~0x0000ffff;
	work[0] ^= x;
	work[1] = rotateRight ((x ^ work[1]), 18);

	x = (work[0] ^ work[1]) & 0x33333333;
	work[0] ^= x;
	work[1] = rotateRight ((x ^ work[1]), 6);

	x = (work[0] ^ work[1]) & 0xff00ff;
	work[0] ^= x;
	work[1] = rotateLeft ((x ^ work[1]), 9);

	x = (work[0] ^ work[1]) & 0xaaaaaaaa;
	work[0] = rotateLeft (work[0] ^ x, 1);
	work[1] ^= x;

    }

    /*****
     * Load the workspace key schedule
     */
    private void loadKeySchedule (SymmetricKey s_key) 
      throws InvalidKeyException {
	encryptKeys = new int[32];
	decryptKeys = new int[32];
	generateSubkeys (s_key.getBytes (), encryptKeys, true);
	generateSubkeys (s_key.getBytes (), decryptKeys, false);
    }


    /*
     * writes the two words of work to the ciphertext output
     * array cipherText at the offset given
     */
    private static void writeWords (byte[] cipherText, int offset,
                                    int[] work) {

	cipherText[offset++] = (byte)(work[0] >> 24);
	cipherText[offset++] = (byte)(work[0] >> 16);
	cipherText[offset++] = (byte)(work[0] >> 8);
	cipherText[offset++] = (byte) work[0];

	cipherText[offset++] = (byte)(work[1] >> 24);
	cipherText[offset++] = (byte)(work[1] >> 16);
	cipherText[offset++] = (byte)(work[1] >> 8);
	cipherText[offset++] = (byte)work[1];

    }

    private static void readWords (byte[] plainText, int offset,
                                   int[] work) {

        work[0] = ((plainText[offset++] & 0xff) << 24) |
                       ((plainText[offset++] & 0xff) << 16) |
                       ((plainText[offset++] & 0xff) << 8) |
                       (plainText[offset++] & 0xff);

        work[1] = ((plainText[offset++] & 0xff) << 24) |
                       ((plainText[offset++] & 0xff) << 16) |
                       ((plainText[offset++] & 0xff) << 8) |
                       (plainText[offset++] & 0xff);


    }


    /*****
     * change the mode of the algorithm ECB to CBC
     * @param newMode the operating mode, either ECB (0) or CBC (1).
     */
    @Override
    public void setMode (int newMode) {

	switch (newMode) {

	case 0: // ECB
	    configureMode (newMode);
	    break;

	case 1: // CBC
	    configureMode (newMode);
	    break;

	default:
	    throw new IllegalArgumentException 
		("The value, " + newMode + 
		 ", is not recognized as a valid block mode");
	}
	releaseOp ();
	resetChain ();
    }

    private void configureMode (int newMode) {
	switch (newMode) {

	case 0: // ECB
	    mode = newMode;
	    break;

	case 1: // CBC
	    mode = newMode;
	    this.initIV (null);
	    break;

	default:
	    throw new IllegalArgumentException 
		("invalid cipher mode " + newMode); 
	}
    }

    private void initIV (byte[] iv) {
	byte[] setEV = iv;
        String errorMsg = "couldn't reset cipher IV";

	byte[] iV = getIV ();		// get the IV

	if (setEV != null) {
	    errorMsg = "couldn't set IV provided with algID";
	} else if (iV != null) {
	    errorMsg = "couldn't reset cipher IV";
	    setEV = iV;
	} else if (iV == null) {	// create a new IV
	    setEV = new byte[blockSize];
	    setEV = getRandomSource().randomBytes (setEV);
 	    errorMsg = "couldn't randomize cipher IV";
	}

	try {
	    setIV (setEV);
	} catch (CipherException ce) {
            throw new IllegalStateException 
                (errorMsg + ":  " + ce.toString ());
	}

	paddingID = Padding.PKCS5;

    }

    /*****
     * Initialize the key schedule for the cipher.
     * @param diaryKey the key value for the cipher job
     * @param outArray holder for the subkey values
     * @param keyMode - true if encryption is desired
     */
    /*
     * Each round's 48 subkey bits are packed as eight 6-bit groups
     * into two 32-bit ints.
     */
    static void generateSubkeys (byte[] diaryKey, int[] outArray,
                                 boolean keyMode) {
	int[] cd = new int[56];
	int[] x = new int[56];
	int[] ctemp2 = new int[8];

	{ // BEGIN: do work
        for (int i=0;i<56;i++) {
            int j=keyPermuteInitial[i]-1;
            cd[i] = (diaryKey[j>>3]&bitMasks[j&7])!=0?1:0;
        }

        for (int i=0;i<16;i++) {
            Utils.setArray (ctemp2, 0);

            //shift C&D 
            for (int j=0;j<56;j++) {
                int pos = j + keyShifts[i];
                if (pos >= (j<28?28:56))
                    pos-=28;
                x[j] = cd[pos];
            }

            //permute
            for (int j=0;j<48;j++) {
                if (x[keyPermuteCompression[j]-1] != 0) {
                    int n = j%6;
                    int m=j/6;
                    ctemp2[m] |= bitMasks[n]>>2;
                }
            }

            outArray [2*i]   = (ctemp2[0]<<24) |(ctemp2[2]<<16) |
                                (ctemp2[4]<<8) |ctemp2[6];
            outArray [2*i+1] = (ctemp2[1]<<24) |(ctemp2[3]<<16) |
                                (ctemp2[5]<<8) |ctemp2[7];
        }
        if (!keyMode) { // decryption: reverse the order of the subkeys
            for (int i=0;i<16;i+=2) {
                int a = outArray[i]; 
                outArray[i] = outArray[30-i]; 
                outArray[30-i]=a;
                a=outArray[i+1]; 
                outArray[i+1]=outArray[31-i]; 
                outArray[31-i]=a;
            }
        }
	} // END: do work
	
        // clean up state data
        Utils.setArray (cd, 0);
        Utils.setArray (x, 0);
        Utils.setArray (ctemp2, 0);
    }

    /*****
     * Standard block-cipher operation on a single 8-byte block.
     */
    static void cryptBlock (byte[] plainText, int offset, byte[] cipherText,
			    int outPos, int[] subkeys, int[] work) {
	final int lPare = 0;
	final int rPare = 1;

        readWords (plainText, offset, work);

        initialPermutation (work);

        // crypt 16 rounds, two per iteration
	for (int i=0;i<8;i++) {

	    int xr = rotateRight (work[rPare], 4) ^ subkeys [(i*4)];

	    work[lPare] ^= (spBoxes[0][(xr>>24)&0x3f] ^
				spBoxes[2][(xr>>16)&0x3f] ^
				spBoxes[4][(xr>> 8)&0x3f] ^
				spBoxes[6][(xr    )&0x3f]);

	    xr =   work[rPare] ^ subkeys [(i*4)+1];

	    work[lPare] ^= (spBoxes[1][(xr>>24)&0x3f] ^
				spBoxes[3][(xr>>16)&0x3f] ^
				spBoxes[5][(xr>> 8)&0x3f] ^
				spBoxes[7][(xr    )&0x3f]);

            xr = (rotateRight (work[lPare], 4)) ^ subkeys[(i*4+2)];

            work[rPare] ^= (spBoxes[0][(xr>>24)&0x3f] ^
                               spBoxes[2][(xr>>16)&0x3f] ^
                               spBoxes[4][(xr>> 8)&0x3f] ^
                               spBoxes[6][(xr    )&0x3f]);

	    xr =   work[lPare] ^ subkeys[(i*4+3)];

            work[rPare] ^= (spBoxes[1][(xr>>24)&0x3f] ^
                               spBoxes[3][(xr>>16)&0x3f] ^
                               spBoxes[5][(xr>> 8)&0x3f] ^
                               spBoxes[7][(xr    )&0x3f]);

        }

        inversePermutation (work);

        // swap the halves
        int tmp = work[lPare];
        work[lPare] = work[rPare];
        work[rPare] = tmp;

        // store the result
        writeWords (cipherText, outPos, work);

    }
    
    private static int rotateRight (int w, int s) {
	return (w>>>s) | (w<<(32-s));
    }

    private static void inversePermutation (int[] work) {
        int x;
	work[1] = rotateRight (work[1], 1);

        x = (work[0] ^ work[1]) & 0xaaaaaaaa;
	work[1] ^= x;
	work[0] = rotateRight ((x^work[0]), 9);

	x =  (work[0] ^ work[1]) & 0xff00ff;
	work[1] ^= x;

	work[0] = rotateLeft ((x^work[0]), 6);

        x = (work[0] ^ work[1]) & 0x33333333;
	work[1] ^= x;

	work[0] = rotateLeft ((x^work[0]), 18);

        x = (work[0] ^ work[1]) & ~0x0000ffff;
	work[1] ^= x;

	work[0] = rotateLeft ((x^work[0]), 20);

	x = (work[0] ^ work[1]) & 0xf0f0f0f0;
	work[1] ^= x;
	work[0] = rotateRight ((x^work[0]), 4);

    }

    private static int rotateLeft (int w, int s) {
	int res = w << s;
	res = res | (w>>>(32-s));
	return res;
    }

    @Override
    public String toString () {
	return "DES" + (mode == 1 ? "-CBC" : "")
	    + (getKey () != null
	       ? "; key set" : "");
    }

    private static final int[] keyPermuteInitial = {
        57,49,41,33,25,17,9,1,58,50,42,34,26,18,10, 2,59,51,43,35,27,19,11, 
        3,60,52,44,36,63,55,47,39,31,23,15,7,62,54,46,38,30,22,14, 6,61,53,
        45,37,29,21,13,5,28,20,12,4 };

    private static final int[] keyShifts = {
        1,2,4,6,8,10,12,14,15,17,19,21, 23, 25, 27, 28 
    };

    private static final int[] keyPermuteCompression = {
        14,17,11,24,1,5,3,28,15,6,21,10,23,19,12,4,26,8,16, 7,27,20,13, 
        2,41,52,31,37,47,55,30,40,51,45,33,48,44,49,39,56,34,53,46,42,50, 
	36,29,32 
    };

    private static final int[] bitMasks = 
                      {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};

    /*
     * spBoxes contains the eight combined S-box and P permutation
     * lookup tables, each indexed by six bits of the round input.
     */
    private static final int[][] spBoxes = 
               {{0x01010400,0x00000000,0x00010000,0x01010404,
		 0x01010004,0x00010404,0x00000004,0x00010000,
		 0x00000400,0x01010400,0x01010404,0x00000400,
		 0x01000404,0x01010004,0x01000000,0x00000004,
		 0x00000404,0x01000400,0x01000400,0x00010400,
		 0x00010400,0x01010000,0x01010000,0x01000404,
		 0x00010004,0x01000004,0x01000004,0x00010004,
		 0x00000000,0x00000404,0x00010404,0x01000000,
		 0x00010000,0x01010404,0x00000004,0x01010000,
		 0x01010400,0x01000000,0x01000000,0x00000400,
		 0x01010004,0x00010000,0x00010400,0x01000004,
		 0x00000400,0x00000004,0x01000404,0x00010404,
		 0x01010404,0x00010004,0x01010000,0x01000404,
		 0x01000004,0x00000404,0x00010404,0x01010400,
		 0x00000404,0x01000400,0x01000400,0x00000000,
		 0x00010004,0x00010400,0x00000000,0x01010004},
		{0x80108020,0x80008000,0x00008000,0x00108020,
		 0x00100000,0x00000020,0x80100020,0x80008020,
		 0x80000020,0x80108020,0x80108000,0x80000000,
		 0x80008000,0x00100000,0x00000020,0x80100020,
		 0x00108000,0x00100020,0x80008020,0x00000000,
		 0x80000000,0x00008000,0x00108020,0x80100000,
		 0x00100020,0x80000020,0x00000000,0x00108000,
		 0x00008020,0x80108000,0x80100000,0x00008020,
		 0x00000000,0x00108020,0x80100020,0x00100000,
		 0x80008020,0x80100000,0x80108000,0x00008000,
		 0x80100000,0x80008000,0x00000020,0x80108020,
		 0x00108020,0x00000020,0x00008000,0x80000000,
		 0x00008020,0x80108000,0x00100000,0x80000020,
		 0x00100020,0x80008020,0x80000020,0x00100020,
		 0x00108000,0x00000000,0x80008000,0x00008020,
		 0x80000000,0x80100020,0x80108020,0x00108000},
		{0x00000208,0x08020200,0x00000000,0x08020008,
		 0x08000200,0x00000000,0x00020208,0x08000200,
		 0x00020008,0x08000008,0x08000008,0x00020000,
		 0x08020208,0x00020008,0x08020000,0x00000208,
		 0x08000000,0x00000008,0x08020200,0x00000200,
		 0x00020200,0x08020000,0x08020008,0x00020208,
		 0x08000208,0x00020200,0x00020000,0x08000208,
		 0x00000008,0x08020208,0x00000200,0x08000000,
		 0x08020200,0x08000000,0x00020008,0x00000208,
		 0x00020000,0x08020200,0x08000200,0x00000000,
		 0x00000200,0x00020008,0x08020208,0x08000200,
		 0x08000008,0x00000200,0x00000000,0x08020008,
		 0x08000208,0x00020000,0x08000000,0x08020208,
		 0x00000008,0x00020208,0x00020200,0x08000008,
		 0x08020000,0x08000208,0x00000208,0x08020000,
		 0x00020208,0x00000008,0x08020008,0x00020200},
		{0x00802001,0x00002081,0x00002081,0x00000080,
		 0x00802080,0x00800081,0x00800001,0x00002001,
		 0x00000000,0x00802000,0x00802000,0x00802081,
		 0x00000081,0x00000000,0x00800080,0x00800001,
		 0x00000001,0x00002000,0x00800000,0x00802001,
		 0x00000080,0x00800000,0x00002001,0x00002080,
		 0x00800081,0x00000001,0x00002080,0x00800080,
		 0x00002000,0x00802080,0x00802081,0x00000081,
		 0x00800080,0x00800001,0x00802000,0x00802081,
		 0x00000081,0x00000000,0x00000000,0x00802000,
		 0x00002080,0x00800080,0x00800081,0x00000001,
		 0x00802001,0x00002081,0x00002081,0x00000080,
		 0x00802081,0x00000081,0x00000001,0x00002000,
		 0x00800001,0x00002001,0x00802080,0x00800081,
		 0x00002001,0x00002080,0x00800000,0x00802001,
		 0x00000080,0x00800000,0x00002000,0x00802080},
		{0x00000100,0x02080100,0x02080000,0x42000100,
		 0x00080000,0x00000100,0x40000000,0x02080000,
		 0x40080100,0x00080000,0x02000100,0x40080100,
		 0x42000100,0x42080000,0x00080100,0x40000000,
		 0x02000000,0x40080000,0x40080000,0x00000000,
		 0x40000100,0x42080100,0x42080100,0x02000100,
		 0x42080000,0x40000100,0x00000000,0x42000000,
		 0x02080100,0x02000000,0x42000000,0x00080100,
		 0x00080000,0x42000100,0x00000100,0x02000000,
		 0x40000000,0x02080000,0x42000100,0x40080100,
		 0x02000100,0x40000000,0x42080000,0x02080100,
		 0x40080100,0x00000100,0x02000000,0x42080000,
		 0x42080100,0x00080100,0x42000000,0x42080100,
		 0x02080000,0x00000000,0x40080000,0x42000000,
		 0x00080100,0x02000100,0x40000100,0x00080000,
		 0x00000000,0x40080000,0x02080100,0x40000100},
		{0x20000010,0x20400000,0x00004000,0x20404010,
		 0x20400000,0x00000010,0x20404010,0x00400000,
		 0x20004000,0x00404010,0x00400000,0x20000010,
		 0x00400010,0x20004000,0x20000000,0x00004010,
		 0x00000000,0x00400010,0x20004010,0x00004000,
		 0x00404000,0x20004010,0x00000010,0x20400010,
		 0x20400010,0x00000000,0x00404010,0x20404000,
		 0x00004010,0x00404000,0x20404000,0x20000000,
		 0x20004000,0x00000010,0x20400010,0x00404000,
		 0x20404010,0x00400000,0x00004010,0x20000010,
		 0x00400000,0x20004000,0x20000000,0x00004010,
		 0x20000010,0x20404010,0x00404000,0x20400000,
		 0x00404010,0x20404000,0x00000000,0x20400010,
		 0x00000010,0x00004000,0x20400000,0x00404010,
		 0x00004000,0x00400010,0x20004010,0x00000000,
		 0x20404000,0x20000000,0x00400010,0x20004010},
		{0x00200000,0x04200002,0x04000802,0x00000000,
		 0x00000800,0x04000802,0x00200802,0x04200800,
		 0x04200802,0x00200000,0x00000000,0x04000002,
		 0x00000002,0x04000000,0x04200002,0x00000802,
		 0x04000800,0x00200802,0x00200002,0x04000800,
		 0x04000002,0x04200000,0x04200800,0x00200002,
		 0x04200000,0x00000800,0x00000802,0x04200802,
		 0x00200800,0x00000002,0x04000000,0x00200800,
		 0x04000000,0x00200800,0x00200000,0x04000802,
		 0x04000802,0x04200002,0x04200002,0x00000002,
		 0x00200002,0x04000000,0x04000800,0x00200000,
		 0x04200800,0x00000802,0x00200802,0x04200800,
		 0x00000802,0x04000002,0x04200802,0x04200000,
		 0x00200800,0x00000000,0x00000002,0x04200802,
		 0x00000000,0x00200802,0x04200000,0x00000800,
		 0x04000002,0x04000800,0x00000800,0x00200002},
		{0x10001040,0x00001000,0x00040000,0x10041040,
		 0x10000000,0x10001040,0x00000040,0x10000000,
		 0x00040040,0x10040000,0x10041040,0x00041000,
		 0x10041000,0x00041040,0x00001000,0x00000040,
		 0x10040000,0x10000040,0x10001000,0x00001040,
		 0x00041000,0x00040040,0x10040040,0x10041000,
		 0x00001040,0x00000000,0x00000000,0x10040040,
		 0x10000040,0x10001000,0x00041040,0x00040000,
		 0x00041040,0x00040000,0x10041000,0x00001000,
		 0x00000040,0x10040040,0x00001000,0x00041040,
		 0x10001000,0x00000040,0x10000040,0x10040000,
		 0x10040040,0x10000000,0x00040000,0x10001040,
		 0x00000000,0x10041040,0x00040040,0x10000040,
		 0x10040000,0x10001000,0x10001040,0x00000000,
		 0x10041040,0x00041000,0x00041000,0x00001040,
		 0x00001040,0x00040040,0x10000000,0x10041000}};

// internal state
    private int[] encryptKeys; 	// for encryption
    private int[] decryptKeys; 	// for decryption
    private int[] workBlock;

    private static final int blockBytes = 8;	// 8 x 8 = 64 bits
}
