package com.ixvetro.crypto;

/**
 * Base class for block ciphers with a fixed block size.
 * <ul>
 * <LI>Mode 0 encrypts each block independently (ECB); any other mode
 * chains blocks through the IV (CBC).
 * <LI>Padding is either none or PKCS5; a CipherException is thrown if
 * invalid padding is found when decrypting.
 * </ul>
 */
public abstract class BlockCipher 
extends Cipher {

    /*
     * Removes valid padding from the decrypted data
     * and throws a CipherException if it isn't valid.
     */
    static byte[] unpad(Padding.ID padding, int blockSize, byte[] data) 
	throws CipherException {
      
	if (padding == Padding.PKCS5) {
      
            if (data.length == 0) {
		throw new CipherException("Invalid padding string (or incorrect password)");
	    }
      
            int temp = (int)(data[data.length - 1] & 0xFF);
      
            if ((temp == 0) || (temp > blockSize) || (temp > data.length)) {
		throw new CipherException("Invalid padding string (or incorrect password)");
	    }
      
            for (int i=data.length - temp; i<data.length; i++) {
		if (data[i] != temp) {
            		throw new CipherException("Invalid padding string (or incorrect password)");
		}
	    }
      
            byte[] output = new byte[data.length - temp];
            System.arraycopy(data, 0, output, 0, output.length);
            
            return output;
	}
	else { // NO_PADDING
		if ((data.length % blockSize) != 0) {
		    throw new CipherException("Data size is not a multiple of block size");
		}
		else {
		    return data;
		}
	}
    }
    

    /*
     * Pads the incoming data; returns it in a new array if allocation is needed
     */
    static byte[] pad(Padding.ID padding, int blockSize, byte[] data, 
                                     int offset, int count)
	    throws CipherException {
      
	if (padding == Padding.PKCS5) {
            if ((blockSize < 0) || (blockSize > 255)) {
            	throw new CipherException("Block size must be between 0 and 255");
	    }
      
	    byte temp = (byte)(blockSize - (count % blockSize));
            byte[] output = new byte[count+temp];
            System.arraycopy(data, offset, output, 0, count);
      
            for (int i=count; i<output.length; i++) {
		output[i] = temp;
	    }
            
            return output;
	}
	else { // NO_PADDING
	    if ((count % blockSize) != 0) {
		throw new CipherException("Data size is not a multiple of block size");
	    }
	    else {
		if (offset == 0 && count == data.length) {
		    return data;
		}
		else {
		    byte[] temp = new byte[count];
		    System.arraycopy(data, offset, temp, 0, count);
		    return temp;
		}
	    }
	}
    }
    

    /*
     * Copies the IV into the chain block
     */
    final void resetChain() {
	if ((iv!=null) && (chainBlock!=null)) {
	    System.arraycopy(iv, 0, chainBlock, 0, iv.length);
	}
    }


    /**
     * The number of bytes in a block is always defined.
     * @return The fixed blocksize of the block cipher
     */
    public final int blockSize() {
      return this.blockSize;
    }
  
  
    /**
     * The block cipher <b><i>MUST</i></b> be set to the proper 
     * decryption key and mode beforehand or a CipherException will be thrown.
     * <p>
     * The encrypted bytes can span several blocks, and the bytes of each
     * block are continuous from the starting offset index of encrypted.
     * An exception will be thrown if the encryptedCount isn't a 
     * multiple of block size.
     * @param encrypted Data to be decrypted.
     * @param encryptedOffset The start offset for the encrypted data to be decrypted
     * @param encryptedCount The amount of data to decrypt, a multiple of this engine's blocksize.
     * @param clearData Target buffer for the data.
     * @param clearDataOffset The start offset in the target buffer.
     * @exception CipherException If the engine's not initialized to decrypt, or encryption data size is not a multiple of block size
     * @see BlockCipher#blockSize()
     */
    public void decrypt(byte[] encrypted,
                                 int encryptedOffset,
                                 int encryptedCount,
                                 byte[] clearData,
                                 int clearDataOffset)
	    throws CipherException {


	assertDecryption();

	if (encryptedCount % blockSize != 0) {
	    throw new CipherException
		("Data size is not a multiple of block size");
	}


	if (mode == 0){  //ECB
              int clearEnd = encryptedOffset + encryptedCount;
      
	      for (int ptr = encryptedOffset; ptr < clearEnd; ptr += blockSize) {
		  decryptBlock(encrypted, ptr, clearData, clearDataOffset);
		  clearDataOffset += blockSize;
	      }
	}
	else { //CBC
              
              int clearEnd = encryptedOffset + encryptedCount;
              byte[] savedBlock = new byte[blockSize];
      
	      for (int ptr = encryptedOffset; ptr < clearEnd; ptr += blockSize) {
              
		  System.arraycopy(encrypted, ptr, savedBlock, 0, blockSize);
		  decryptBlock(encrypted, ptr, clearData, clearDataOffset);
              
		  for (int i=0; i<blockSize; i++) {
		      clearData[clearDataOffset+i] ^= chainBlock[i];
		  }
              
		  System.arraycopy(savedBlock, 0, chainBlock, 0, blockSize); 
		  clearDataOffset += blockSize;
	      }
	}
    }
	
	
    /**
     * This decrypt method is similar to the other decrypt method, except it
     * has the additional padding parameter that can be used to control
     * un-padding. The block cipher <i>must</i> set to decrypt before 
     * performing an operation, or a CipherException will be thrown.
     * @param encrypted Data to be decrypted
     * @param encryptedOffset Offset within the encrypted data buffer
     * @param encryptedCount Number of bytes to be decrypted, a multiple of block size
     * @param padding If true, the padding is removed from the result
     * @exception CipherException If there is a data length error or bad padding error
     */
    public byte[] decrypt(byte[] encrypted,
                                   int encryptedOffset,
                                   int encryptedCount,
                                   boolean padding)
	    throws CipherException {


	assertDecryption();
      
	if (encryptedCount % blockSize != 0) {
	    throw new CipherException
		("Data size is not a multiple of block size");
	}

	byte[] output = new byte[encryptedCount];
      
                decrypt(encrypted, 
                        encryptedOffset, 
                        encryptedCount, 
                        output, 
                        0);
      
	if (padding) {
	    output = unpad(paddingID, blockSize, output);
	}
      
		return output;
    }
  
  
    /**
     * Decrypts one block of encrypted bytes.
     * @exception CipherException If the block cannot be decrypted
     */
    protected abstract void decryptBlock(byte[] encrypted,
					int encryptedOffset,
					byte[] clearData,
					int clearDataOffset)
	throws CipherException;

  
    /**
     * The block cipher <b><i>MUST</i></b> be set to the proper 
     * encryption key and mode beforehand or a CipherException will be thrown.
     * <p>
     * The clear bytes can span several blocks, and the bytes of each
     * block are continuous from the starting offset index of clearData.
     * An exception will be thrown if the clearDataCount isn't a 
     * multiple of block size.
     * @param clearData Data to be encrypted.
     * @param clearDataOffset The start offset for the data to be encrypted
     * @param clearDataCount The amount of data to encrypt, a multiple of this engine's blocksize.
     * @param encrypted Target buffer for the data.
     * @param encryptedOffset The start offset in the target buffer.
     * @exception CipherException If the engine's not initialized to encrypt, or data size is not a multiple of block size
     * @see BlockCipher#blockSize()
     */
  public void encrypt(byte[] clearData,
                                 int clearDataOffset,
                                 int clearDataCount,
                                 byte[] encrypted,
                                 int encryptedOffset)
	    throws CipherException {


	assertEncryption();

	if (clearDataCount % blockSize != 0) {
	    throw new CipherException
		("Data size is not a multiple of block size");
	}


	if (mode == 0) {  //ECB
              int clearEnd = clearDataOffset + clearDataCount;
      
	      for (int ptr = clearDataOffset; ptr < clearEnd; ptr += blockSize) {
		  encryptBlock(clearData, ptr, encrypted, encryptedOffset);
		  encryptedOffset += blockSize;
	      }
	} 
	else {
	      //CBC
              int clearEnd = clearDataOffset + clearDataCount;
      
	      for (int ptr = clearDataOffset; ptr < clearEnd; ptr += blockSize) {
              
		  for (int i=0; i<blockSize; i++) {
		      chainBlock[i] ^= clearData[i+ptr];
		  }
              
		  encryptBlock(chainBlock, 0, encrypted, encryptedOffset);
              
		  System.arraycopy(encrypted,encryptedOffset,chainBlock,0,blockSize);
		  encryptedOffset += blockSize;
	      }
        }
    }
  


    /**
     * This encrypt method is similar to the other encrypt method, except it
     * has the additional padding parameter that can be used to control
     * automatic padding addition. The block cipher <i>must</i> set to encrypt before 
     * performing an operation, or a CipherException will be thrown.
     * @param clearData The data to be encrypted.
     * @param clearDataOffset Offset within the clearData buffer.
     * @param clearDataCount Number of bytes to be encrypted.
     * @param padding If true, pad the last block of data; if false, throw exception if the data isn't a multiple of block size
     * @exception CipherException If encrypt does, the data length is bad, or padding fails
     */
    public byte[] encrypt(byte[] clearData,
                                   int clearDataOffset,
                                   int clearDataCount,
                                   boolean padding)
	    throws CipherException {
      
	assertEncryption();
      
	byte[] pickUpBuffer;
      
	if (padding) {
	    pickUpBuffer = pad(paddingID, 
                                     blockSize,
                                     clearData, 
                                     clearDataOffset, 
                                     clearDataCount);
	    clearDataCount = pickUpBuffer.length;
	    clearDataOffset = 0;
	}
	else {
	    if (clearDataCount%blockSize!=0) {
		throw new CipherException
		    ("Data size is not a multiple of block size");
	    }
	    else {
		pickUpBuffer = clearData;
	    }
	}

	byte[] encrypted = new byte[clearDataCount];
      
	encrypt(pickUpBuffer, 
                                 clearDataOffset, 
                                 clearDataCount, 
                                 encrypted, 
                                 0);
	return encrypted;
	
    }
    
    
  /**
   * Encrypts one block of clear bytes.
   * @exception CipherException If the block cannot be encrypted
   */
    protected abstract void encryptBlock(byte[] clearData,
					int clearDataOffset,
					byte[] encrypted,
					int encryptedOffset)
	throws CipherException;
  
  
  public void erase() {
      super.erase();
  }
  
  
    /**
     * @see Cipher#getBlockSize()
     */
    public final int getBlockSize() {
        return this.blockSize;
    }
  
  
    /**
     * Returns a copy of the initialization vector.
     * @return The IV or null if none set
     * @see Cipher#getIV()
     */
    public final byte[] getIV() {
	return (iv==null ? null : (byte[])iv.clone());
    }
  
  
    /**
     * @see Cipher#getPadding()
     */
    public int getPadding() {
        return paddingID.getValue();
    }
  
  
    /**
     * @see BlockCipher#getPadding()
     */
    public final Padding.ID getPaddingID() {
        return paddingID;
    }
  
  
    /**
     * Binds the cipher to an algorithm identifier, key and padding.
     * @param alg Algorithm Identifier
     * @param key Key
     * @param paddingID Padding to use
     * @exception InvalidKeyException If bad or incompatible key
     * @exception AlgorithmIdentifierException If the AlgorithmIdentifier is not supported
     * @exception CipherException If the blockCipher instance cannot perform the operation
     */
    public abstract void initialize(AlgorithmIdentifier alg, SymmetricKey key, Padding.ID paddingID)
        throws AlgorithmIdentifierException, InvalidKeyException, CipherException;
  
  
    /*
     * @see Cipher#setIV(byte[])
     * @exception CipherException If the iv is of a bad length
     */
    public void setIV(byte[] iv) 
	throws CipherException {
        
	if(iv != null) {
	  if (iv.length != blockSize) {
	    throw new CipherException
		("IV length is not equal to block size");
	  }
	  this.iv = (byte[])iv.clone();
	      
	  if ((this.chainBlock != null)&&(this.chainBlock.length == blockSize)) {
	    System.arraycopy(this.iv, 0, this.chainBlock, 0, this.iv.length);
	  }
	  else {
	    this.chainBlock = (byte[])iv.clone();
	  }
	}
	else {
	  this.iv = null;
	  this.chainBlock = null;
	}
        
	releaseOp();
    }
  
  
    /**
     * @see Cipher#setPadding(int)
     * @exception IllegalArgumentException If there is a bad padding ID 
     */
    public void setPadding(int padID) {
        if (padID == Padding.NONE.getValue()) {
            paddingID = Padding.NONE; 
	}
        else if (padID == Padding.PKCS5.getValue()) {
            paddingID = Padding.PKCS5; 
	}
        else {
            throw new IllegalArgumentException("The value, " + padID + 
                                               ", is not recognized " +
                                               "as a valid padding option.");
        }
        
	releaseOp();
        resetChain();
    }
  
  
    protected BlockCipher() {
      blockSize = 0;
      mode      = 0;
      paddingID = Padding.NONE;
    }
  
  
    /**
     * Constructs a BlockCipher with a specified blocksize.
     */
    protected BlockCipher(int blockSize) {
      this.blockSize = blockSize;
      mode      = 0;
      paddingID = Padding.NONE;
    }
  

  /**
   * The initialization vector used to start the block chain.
   */
    protected byte[] iv;


    // feedback block for chaining; starts as a copy of the IV
    private byte[] chainBlock;

     protected int blockSize;

   /**
    * Describes the current padding operation mode.
    */
     protected Padding.ID paddingID;

}
