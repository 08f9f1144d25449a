/*
 * Holds a DES or triple-DES key and checks it against fixed tables of bad 8-byte keys. The
 * constructor sets keyCount, the number of 8-byte subkeys the weak-key checks look at. isWeak,
 * isSemiWeak and isPossiblyWeak compare each table row with each subkey and return true at the
 * first match. checkParity and setParity work on every byte of keyBytes, whatever keyCount is.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.Utils;

/**
 * A subclass of SymmetricKey particular to the DES algorithm, with
 * parity and weak key checks.
 */
final class DESKey extends SymmetricKey
{


  /**
   * Each row is 8 bytes long and is compared byte for byte with one subkey; the row values are
   * used only as given.
   */
  private static final byte[][]WEAK_KEYS=
    {
      Utils.fromHexString("0101010101010101"),
      Utils.fromHexString("1f1f1f1f0e0e0e0e"),
      Utils.fromHexString("e0e0e0e0f1f1f1f1"),
      Utils.fromHexString("fefefefefefefefe")
    };
		



  private static final byte[][]SEMI_WEAK_KEYS = 
    {
      Utils.fromHexString("01fe01fe01fe01fe"),
      Utils.fromHexString("fe01fe01fe01fe01"),
      Utils.fromHexString("1fe01fe00ef10ef1"),
      Utils.fromHexString("e01fe01ff10ef10e"),
      Utils.fromHexString("01e001e001f101f1"),
      Utils.fromHexString("e001e001f101f101"),
      Utils.fromHexString("1ffe1ffe0efe0efe"),
      Utils.fromHexString("fe1ffe1ffe0efe0e"),
      Utils.fromHexString("011f011f010e010e"),
      Utils.fromHexString("1f011f010e010e01"),
      Utils.fromHexString("e0fee0fef1fef1fe"),
      Utils.fromHexString("fee0fee0fef1fef1")
    };


  private static final byte[][]POSSIBLY_WEAK_KEYS = 
    {
      Utils.fromHexString("1f1f01010e0e0101"),
      Utils.fromHexString("e00101e0f10101f1"),
      Utils.fromHexString("011f1f01010e0e01"),
      Utils.fromHexString("fe1f01e0fe0e01f1"),

      Utils.fromHexString("1f01011f0e01010e"),
      Utils.fromHexString("fe011fe0fe010ef1"),
      Utils.fromHexString("01011f1f01010e0e"),
      Utils.fromHexString("e01f1fe0f10e0ef1"),

      Utils.fromHexString("e0e00101f1f10101"),
      Utils.fromHexString("fe0101fefe0101fe"),
      Utils.fromHexString("fefe0101fefe0101"),
      Utils.fromHexString("e01f01fef10e01fe"),

      Utils.fromHexString("fee01f01fef10e01"),
      Utils.fromHexString("e0011ffef1010efe"),
      Utils.fromHexString("e0fe1f01f1fe0e01"),
      Utils.fromHexString("fe1f1ffefe0e0efe"),

      Utils.fromHexString("fee0011ffef1010e"),
      Utils.fromHexString("1ffe01e00efe01f1"),
      Utils.fromHexString("e0fe011ff1fe010e"),
      Utils.fromHexString("01fe1fe001fe0ef1"),

      Utils.fromHexString("e0e01f1ff1f10e0e"),
      Utils.fromHexString("1fe001fe0ef101fe"),
      Utils.fromHexString("fefe1f1ffefe0e0e"),
      Utils.fromHexString("01e01ffe01f10efe"),

      Utils.fromHexString("fe1fe001fe0ef101"),
      Utils.fromHexString("0101e0e00101f1f1"),
      Utils.fromHexString("e01ffe01f10efe01"),
      Utils.fromHexString("1f1fe0e00e0ef1f1"),

      Utils.fromHexString("fe01e01ffe01f10e"),
      Utils.fromHexString("1f0efee00e01fef1"),
      Utils.fromHexString("e001fe1ff101fe0e"),
      Utils.fromHexString("011ffee0010efef1"),

      Utils.fromHexString("01e0e00101f1f101"),
      Utils.fromHexString("1f01e0fe0e01f1fe"),
      Utils.fromHexString("1ffee0010efef001"),
      Utils.fromHexString("011fe0fe010ef1fe"),

      Utils.fromHexString("1fe0fe010ef1fe01"),
      Utils.fromHexString("0101fefe0101fefe"),
      Utils.fromHexString("01fefe0101fefe01"),
      Utils.fromHexString("1f1ffefe0e0efefe"),

      Utils.fromHexString("1fe0e01f0ef1f10e"),
      Utils.fromHexString("fefee0e0fefef1f1"),
      Utils.fromHexString("01fee01f01fef10e"),
      Utils.fromHexString("e0fefee0f1fefef1"),

      Utils.fromHexString("01e0fe1f01f1fe0e"),
      Utils.fromHexString("fee0e0fefef1f1fe"),
      Utils.fromHexString("1ffefe1f0efefe0e"),
      Utils.fromHexString("e0e0fefef1f1fefe")
    };


  /**
   * Set only in the constructor; it bounds the subkey loops, which check offsets 0, 8, ... up to
   * (keyCount-1)*8.
   */
  private int keyCount; //number of 8-byte DES keys in this key
	 


  public DESKey(byte[]key,AlgorithmIdentifier id)
    {
      super(key,id);

      ASN1ObjectID oid = id.getOID();
		
      // Only the two EDE3 identifiers split the key into subkeys; the division rounds down, so a
      // 24-byte key gives 3 and a 20-byte key gives 2. Any other identifier checks only the first
      // 8 bytes.
      if (oid.equals(AlgID.DES_EDE3_CBC.getOID()) || 
          oid.equals(AlgID.DES_EDE3_ECB.getOID()))
	{
            keyCount=key.length/8;
	}
      else 
	{
	  keyCount=1;
	}

    }


  /**Checks that every byte of the key has the given parity (1 odd, 0 even).
    */
  public boolean checkParity(int parity)
    {
      boolean result=false;
		

      if (parity!=1 && parity!=0)
	throw new IllegalArgumentException("Invalid parity argument");
		
      int endIndex;
      endIndex=super.keyBytes.length;

      for(int loopCount=0;loopCount<endIndex;loopCount++)
	{
	  byte keyByte;
	  keyByte=super.keyBytes[loopCount];

	  //lowest bit of the XOR of all bits of the byte
	  int temp;
	  // The shifts sign-extend negative bytes, but only bit 0 of temp is used later, and bit 0 of
	  // keyByte>>k is bit k of the byte. So bit 0 of temp is the XOR of bits 7 down to 1.
	  temp=keyByte>>7 ^ keyByte>>6 ^ keyByte>>5 ^ keyByte>>4
	      ^ keyByte>>3 ^ keyByte>>2 ^ keyByte>>1;
	  // Adding bit 0 gives the parity of all eight bits: 0x01 gives 1 (odd), and 0x03 gives
	  // (3^1)&1 = 0 (even).
	  temp=(keyByte^temp)&1;

	  result= temp==parity;

	  // Stops at the first byte whose parity differs. An empty key never enters the loop and so
	  // passes.
	  if (result == false)
	    return result;

	}

      return true;
    }



  /**Checks the DES key for any of the possibly weak keys.
  */
  public boolean isPossiblyWeak()
    {
		
      boolean result=false;
		
      // Tries every table row against every subkey offset j*8 and returns true as soon as 8 bytes
      // match; with no match it returns false.
      for(int i=0;i<POSSIBLY_WEAK_KEYS.length;i++)
		
	for(int j=0;j<keyCount;j++)
			
	  if( ( result = Utils.areEqual(POSSIBLY_WEAK_KEYS[i],0, super.keyBytes, (j * 8) ,8) ) == true)
	    return result;
		


      return result;
    }



  /** Checks the DES key for any of the semi-weak keys.
   */
  public boolean isSemiWeak()
    {
		
      boolean result=false;
		
      for(int i=0;i<SEMI_WEAK_KEYS.length;i++)
		
	for(int j=0;j<keyCount;j++)
			
	  if( ( result = Utils.areEqual(SEMI_WEAK_KEYS[i],0, super.keyBytes, (j * 8) ,8) ) == true)
	    return result;
		


      return result;
    }



  public boolean isWeak()
    {
		
      boolean result=false;

      for(int i=0;i<WEAK_KEYS.length;i++) {
	for(int j=0;j<keyCount;j++) {
			
	  if( ( result = Utils.areEqual(WEAK_KEYS[i],0, super.keyBytes, (j * 8) ,8) ) == true)
	    return result;

	}
      }
      return result;
    }



  public void setParity(int parity)
    {

      if (parity!=1 && parity!=0)
	throw new IllegalArgumentException("Invalid parity argument");
		


      // Changes keyBytes in place, touching only bit 0 of each byte, so the seven upper bits are
      // kept.
      for (int checkIndex = 0;checkIndex < super.keyBytes.length; checkIndex++) {
	byte keyByte;
	keyByte=super.keyBytes[checkIndex];

	//parity of the upper seven bits in the lowest bit
	int temp;
	temp=keyByte >> 7;
	temp ^= (keyByte>>6) ;
	temp ^= (keyByte>>5);
	temp ^= (keyByte>>4);
	temp ^= (keyByte>>3);
	temp ^= (keyByte>>2);
	temp ^= (keyByte>>1);

	// For odd parity, bit 0 becomes 1 XOR the upper-bit parity: 0x02 has upper parity 1, so
	// (0x02|1)^1 = 0x02, one bit set. For even parity, bit 0 becomes the upper-bit parity:
	// (0x02&0xFE)^1 = 0x03, two bits set.
	if(parity==1)
	  super.keyBytes[checkIndex] =
            (byte)((keyByte | 1)  ^   (temp & 1));
        else 
            super.keyBytes[checkIndex] =
                (byte)((   (keyByte & 0xFE)  )  ^   (temp & 1));

      }
    }

}
