package com.ixvetro.crypto;

/**
 * Arcfour stream cipher (compatible with RC4). It encrypts and decrypts
 * one byte at a time, so the block size is always 1 and the mode and
 * padding settings do not change its output.
 * @see Cipher
 */
public final class Arcfour extends Cipher {

  private int[] sbox;                                   // S-Box is 256 elements 
  private int indexJ;
  private int indexI;                                   // Indexes used by algorithm


  /**
   * Constructor specifies an Arcfour cipher, ready to use.<p>
   */
  public Arcfour() {
    resetState();
  }


  private void resetState() {
    if (sbox==null) {
      sbox = new int[256];                              // Initialize elements
    }

    for (int i=0; i<256; i++) {
      sbox[i] = i;                                      //       on beginning
    }

    this.indexI = 0;
    this.indexJ = 0;
  }


  private void keySchedule(SymmetricKey symkey) {
    byte[] keyBytes;
    int[] sbox;
    int i, j, temp;

    keyBytes = symkey.getBytes();
    sbox = this.sbox;
    j = 0;
    int k = 0;

    for (i = 0; i < 256; i++) {
      j = (j + (((int)keyBytes[k] & 0xFF) + sbox[i])) & 0xFF;
      temp = sbox[i];
      sbox[i] = sbox[j];
      sbox[j] = temp;
      k++;
      k = k % keyBytes.length;
    }
  }


  private byte processByte(byte input) {
    int temp;
    int[] sbox = this.sbox;
 
    this.indexI = ((this.indexI + 1) & 0xFF); 
    temp = sbox[this.indexI];                   
    this.indexJ = ((this.indexJ + temp) & 0xFF); 
    int otherTemp = sbox[this.indexJ];
    sbox[this.indexI] = otherTemp;
    sbox[this.indexJ] = temp;                  
    temp = ((temp + otherTemp) & 0xFF);  

    return (byte)(sbox[temp] ^ (int)input);
  }


  /**
   * @return "Arcfour"
   */
  public String algName() {
    return "Arcfour";
  }


  /**
   * Always 1 because Arcfour is serial, encrypts and decrypts one 
   * byte at a time.
   * @return 1 no matter what
   */
  public final int blockSize() {
    return 1;
  }


  /**
   * Decrypts encrypted bytes by decrypting one byte at a time.
   * @param encrypted Data to be decrypted
   * @param encryptedOffset Offset within the buffer
   * @param encryptedCount Amount of data to be decrypted
   * @param clearData Buffer to store the decrypted data
   * @param clearDataOffset Offset within the buffer for storing
   * @exception CipherException If the engine has not been initialized for decryption
   */
  public void decrypt(byte[] encrypted,
                      int encryptedOffset,
                      int encryptedCount,
                      byte[] clearData,
                      int clearDataOffset)
    throws CipherException
  {
    assertDecryption();

    int temp, encryptedLimit;
    encryptedLimit = encryptedOffset + encryptedCount;

    int[] sbox = this.sbox;

    while (encryptedOffset < encryptedLimit)
      {
        this.indexI = ((this.indexI + 1) & 0xFF); 
        temp = sbox[this.indexI];                   
        this.indexJ = ((this.indexJ + temp) & 0xFF); 
        int otherTemp = sbox[this.indexJ];
        sbox[this.indexI] = otherTemp;
        sbox[this.indexJ] = temp;                  
        temp = ((temp + otherTemp) & 0xFF);  
        
        clearData[clearDataOffset++] = 
          (byte)(sbox[temp] ^ (int)encrypted[encryptedOffset]);

        encryptedOffset++;
      }
  }
	

  /**
   * Decrypts the given encrypted data and 
   * returns a byte array containing the clear data.
   * The padding flag is ignored.
   * @see Cipher#decrypt(byte[],int,int,boolean)
   * @exception CipherException If the engine has not been initialized for decryption
   */
  public byte[] decrypt(byte[] encrypted,
			  int encryptedOffset,
			  int encryptedCount,
			  boolean padding
			  )
    throws CipherException
  {
    byte[] clearData = new byte[encryptedCount];

    decrypt(encrypted, 
            encryptedOffset, 
            encryptedCount, 
            clearData, 
            0);

    return clearData;
  }


  /**
   * Decrypts one byte.
   * @param encrypted Source for one byte of encrypted data
   * @param encryptedOffset Offset within the array
   * @param clearData Buffer to store the decrypted data byte
   * @param clearDataOffset Offset within the array for storing
   * @exception CipherException If the engine has not been initialized 
   * for decryption
   */
  public void decryptOp(byte[] encrypted,
			int encryptedOffset,
			byte[] clearData,
			int clearDataOffset
			)
    throws CipherException
  {
    assertDecryption();

    clearData[clearDataOffset] = processByte( encrypted[encryptedOffset] );
  }

  
  /**
   * Encrypts plaintext by encrypting one byte at a time.
   * @param clearData Source of data to be encrypted
   * @param clearDataOffset Offset in the array for encrypting
   * @param clearDataCount Amount of data to be encrypted
   * @param encrypted Target buffer for storing encrypted data
   * @param encryptedOffset Start offset within the encrypted buffer
   * @exception CipherException If the engine has not been initialized for encryption
   */
  public void encrypt(byte[] clearData,
		      int clearDataOffset,
		      int clearDataCount,
		      byte[] encrypted,
		      int encryptedOffset
		      )
    throws CipherException
  {
    assertEncryption();

    int temp, encryptedLimit;
    encryptedLimit = clearDataOffset + clearDataCount;

    int[] sbox = this.sbox;

    while (clearDataOffset < encryptedLimit)
      {
        this.indexI = ((this.indexI + 1) & 0xFF); 
        temp = sbox[this.indexI];                   
        this.indexJ = ((this.indexJ + temp) & 0xFF); 
        int otherTemp = sbox[this.indexJ];
        sbox[this.indexI] = otherTemp;
        sbox[this.indexJ] = temp;                  
        temp = ((temp + otherTemp) & 0xFF);  
        
        encrypted[encryptedOffset] = 
          (byte)(sbox[temp] ^ (int)clearData[clearDataOffset++]);
        
         encryptedOffset++;
      }
  }

  
  /**
   * Encrypts the given clear data and 
   * returns a byte array containing the encrypted data.
   * The padding flag is ignored.
   * @see Cipher#encrypt(byte[],int,int,boolean)
   * @exception CipherException If Arcfour.encrypt(byte[], int, int, byte[], int) throws a CipherException.
   */
  public byte[] encrypt(byte[] clearData,
			int clearDataOffset,
			int clearDataCount,
			boolean padding
			)
    throws CipherException
  {
    byte[] encrypted = new byte[clearDataCount];

    encrypt(clearData, 
            clearDataOffset, 
            clearDataCount, 
            encrypted, 
            0);

    return encrypted;
  }
  
  
  /**
   * Encrypts one byte.
   * @param clearData Source of data to be encrypted (one byte)
   * @param clearDataOffset Offset of the byte to be encrypted
   * @param encrypted Target buffer for storing encrypted data
   * @param encryptedOffset Start offset within the encrypted buffer
   * @exception CipherException If the engine has not been initialized 
   * for encryption
   */
  public void encryptOp(byte[] clearData,
			int clearDataOffset,
			byte[] encrypted,
			int encryptedOffset
			)
    throws CipherException
  {
    assertEncryption();
     
    encrypted[encryptedOffset] = processByte( clearData[clearDataOffset] );
  }


  public void erase() {
    resetState();
    releaseOp();
    clearState();
  }


  /**
   * Gets an AlgorithmIdentifier suitable to set on this object that matches
   * most closely the state of this object.<p>
   * @return Suitable AlgID
   */
  public AlgorithmIdentifier getAlgID() {
    return (AlgorithmIdentifier)AlgID.RC4.clone();
    //a copy is returned so the shared AlgID constant is not modified
  }


  /**
   * @see #blockSize()
   */
  public final int getBlockSize() {
    return 1;
  }


  /**
   * Initializes the engine with the given algorithm identifier and key.
   * @exception InvalidKeyException If the key is not a SymmetricKey
   * @exception AlgorithmIdentifierException If the identifier is not RC4
   */
  public void initialize(AlgorithmIdentifier alg, Key key)
    throws AlgorithmIdentifierException,
           InvalidKeyException
  {
    if (!(key instanceof SymmetricKey)) {
      throw new InvalidKeyException("The key is not an instance of SymmetricKey");
    }
	
    if (key == null) {
      throw new InvalidKeyException("Key cannot be null");
    }
	
    if (!alg.getOID().equals(AlgID.RC4.getOID())) {
      throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier for Arcfour");
    }
    super.setKey((SymmetricKey)key);

    resetState();
    keySchedule((SymmetricKey)this.key);
    releaseOp();
  }


  /**
   * Initializes Arcfour to use as an encryption or decryption engine
   * with the specified key.
   * @see #setEncryptionKey
   * @see #setDecryptionKey
   */
  public void initialize(SymmetricKey key) throws InvalidKeyException
  {
    if (key == null) {
      throw new InvalidKeyException("Key cannot be null");
    }
	
    super.setKey(key);

    resetState();
    keySchedule((SymmetricKey)this.key);
    releaseOp();
  }


  /**
   * Checks the algorithm identifier and resets the cipher state.
   */
  public void setAlgID(AlgorithmIdentifier alg)
    throws AlgorithmIdentifierException
  {
    if (!alg.getOID().equals(AlgID.RC4.getOID())) {
      throw new AlgorithmIdentifierException
        ("Unknown AlgorithmIdentifier for Arcfour");
    }

    //reinitialize (erase the previous state)
    resetState();
    if (key != null) {
      keySchedule((SymmetricKey)this.key);
    }
    releaseOp();
  }
  
  
  /**
   * Sets the decryption key and re-runs the key schedule.
   * @param key Decryption key to be set
   * @exception InvalidKeyException If the key is not a SymmetricKey
   */
  public void setDecryptionKey(Key key)
    throws InvalidKeyException
  {
    if (!(key instanceof SymmetricKey))
      {
	throw new InvalidKeyException
	  ("Key must be an instance of a SymmetricKey to be used "
           + "with the Arcfour cipher");
      }

    super.setDecryptionKey(key);

    resetState();
    keySchedule((SymmetricKey)this.key);
    releaseOp();
  }


  /**
   * Sets the encryption key and re-runs the key schedule.
   * @param key Encryption key to be set
   * @exception InvalidKeyException If the key is not a SymmetricKey
   */
  public void setEncryptionKey(Key key)
    throws InvalidKeyException
  {
  
    if (!(key instanceof SymmetricKey)) {
      throw new InvalidKeyException
	  ("Key must be an instance of a SymmetricKey to be used "
           + "with the Arcfour cipher");
    }

    super.setEncryptionKey(key);

    resetState();
    keySchedule((SymmetricKey)this.key);
    releaseOp();
  }

  
  /**
   * The initialization vector is ignored; the cipher state is reset and
   * the key schedule is run again.
   * @param iv The IV, which is ignored
   */
  public void setIV(byte[] iv) throws CipherException {
    resetState();
    keySchedule((SymmetricKey) key);
    releaseOp();
  }
  
  
  /**
   * Sets the key used to perform encryption and decryption.
   * @param key The SymmetricKey to be used in encryption and decryption
   * @exception InvalidKeyException If the key is rejected
   */
  public void setKey(SymmetricKey key) throws InvalidKeyException
  {
    super.setKey(key);

    resetState();
    keySchedule((SymmetricKey)this.key);
    releaseOp();
  }


  /**
   * Stores the mode and resets the cipher state. Arcfour's output
   * does not depend on the mode.
   * @param ciphermode The cipher mode
   */
  public void setMode(int ciphermode)
  {
    super.setMode(ciphermode);
    resetState();
    if (key != null) {
      keySchedule((SymmetricKey)key);
    }
    releaseOp();
  }

  /**
   * Stores the padding and resets the cipher state. Arcfour's output
   * does not depend on the padding.
   * @param padding The padding option
   */
  public void setPadding(int padding) {
    super.setPadding(padding);
    resetState();
    if (key != null) {
      keySchedule((SymmetricKey)key);
    }
    releaseOp();
  }
}
