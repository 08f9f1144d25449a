/*
 * Implements the AES block cipher for 16-byte blocks on top of BlockCipher, with 128-, 192- or
 * 256-bit keys and a mode value that getAlgID maps to ECB (0) or CBC (1) identifiers. A static
 * initializer builds the GF(2^8) multiplication table, round constants, S-boxes and three sets of
 * four combined lookup tables once, before any instance is used. Configuration flows from the
 * constructors, initialize or setAlgID into setBlockAndKeyWords, which sizes the key arrays.
 * Setting a key then runs expandKey to fill both schedules. encryptWords and decryptWords
 * transform one block at a time from those schedules, keeping their working words in instance
 * fields.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.ObjectOutputStream;

public final class AES extends BlockCipher {
	private AlgorithmIdentifier currentAlgId = null;
	private int blockWords; //Nb is actually words per state
	private int keyWords; //Nk is actually words per key
	private int rounds; //Nr is actually rounds
	/**
	 * Bytes of the last round key, XORed into the output of the final encryption round.
	 */
	private byte encKeyBytes[];
	/**
	 * Bytes of round key 0, XORed in as the last step of decryptWords.
	 */
	private byte decKeyBytes[];
	/**
	 * Expanded key schedule of (rounds + 1) * blockWords words, e.g. 11 * 4 = 44 for a 128-bit
	 * key.
	 */
	private int roundKeys[];
	/**
	 * Schedule for the equivalent inverse cipher: same indices as roundKeys, but the inner round
	 * words pass through InvMixColumns. decryptWords reads it from the end back to the start.
	 */
	private int decRoundKeys[];
	private static final int sBox[] = new int[256];
	private static final int invSBox[] = new int[256];
	/**
	 * Index 0 stays zero and expandKey never reads it, because it indexes with i / keyWords where
	 * i >= keyWords.
	 */
	private static final int roundConstants[] = new int[30];
	private static int gfMulTable[][] = new int[256][8];
	/**
	 * When set, each full round of encryptWords and decryptWords writes its four state words here
	 * as an int array.
	 */
	private ObjectOutputStream traceStream = null;
	private int scratch[];
	/**
	 * Each entry is an S-box value already multiplied through one MixColumns column; the four
	 * tables differ only by byte rotation.
	 */
	private static final int encTable0[] = new int[256];
	private static final int encTable1[] = new int[256];
	private static final int encTable2[] = new int[256];
	private static final int encTable3[] = new int[256];
	/**
	 * Same layout as the encryption tables, using invSBox and the coefficients 14, 9, 13 and 11.
	 */
	private static final int decTable0[] = new int[256];
	private static final int decTable1[] = new int[256];
	private static final int decTable2[] = new int[256];
	private static final int decTable3[] = new int[256];
	/**
	 * Same coefficients as the decryption tables, but applied to the raw byte without any S-box,
	 * so XORing four lookups applies InvMixColumns to a round-key word.
	 */
	private static final int keyExpTable0[] = new int[256];
	private static final int keyExpTable1[] = new int[256];
	private static final int keyExpTable2[] = new int[256];
	private static final int keyExpTable3[] = new int[256];
    private int bufferOffset;
    private int inputOffset;
    /**
     * Block operations keep the state and temp words in these instance fields, so calls on one
     * instance must not overlap.
     */
    private int state0;
    private int state1;
    private int state2;
    private int state3;
    private int outputOffset;
    private int residue;
    private int pendingBytes;
    private int carry;
    private int lastLength;
    private int blockCount;
    private int temp0;
    private int temp1;
    private int temp2;
    private int temp3;
    private int[] tmpBuffer;
	
	static {
		// Runs once at class load, so all instances share the same tables.
		initTables();
	}
	
	public AES() {
		// Defaults to a 128-bit key (4 words) and mode 0.
		initCipher(4, 4, 0);
	}
	
	/**
	 * The key size is given in bits, e.g. 192 gives keyWords 6 and 12 rounds.
	 */
	public AES(int keysize) {
		if (keysize == 128 || keysize == 192 || keysize == 256)
			initCipher(4, keysize/32, 0);
		else throw new IllegalArgumentException("unknown keysize " + keysize);
	}
	
	/**
	 * Mode 1 also prepares an IV and PKCS5 padding through setCipherMode and setupIV.
	 */
	public AES(int keysize, int blockmode) {
		if (keysize != 128 && keysize != 192 && keysize != 256)
			throw new IllegalArgumentException("unknown keysize " + keysize);
		if (blockmode != 0 && blockmode != 1)
			throw new IllegalArgumentException("unknown blockmode " + blockmode);
		if (blockmode == 0)
			initCipher(4, keysize/32, 0);
		else initCipher(4, keysize/32, 1);
	}
	
	public AES(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		// blockWords is still 0 here, so getAlgID returns null inside setAlgID and the identifier
		// is applied in full.
		this.setAlgID(algID);
	}
	
	/**
	 * ECB identifiers set the sizes and mode 0. CBC identifiers set the sizes and then call
	 * setupIV, which sets mode 1 and PKCS5 padding and uses the identifier's IV when CryptoUtils
	 * finds one.
	 */
	private void configureFromAlgId(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		if (algID.getOID().equals(AlgID.aes128_ECB.getOID())) {
			this.initCipher(4, 4, 0);
		} else if (algID.getOID().equals(AlgID.aes192_ECB.getOID())) {
			this.initCipher(4, 6, 0);
		} else if (algID.getOID().equals(AlgID.aes256_ECB.getOID())) {
			this.initCipher(4, 8, 0);
		} else if (algID.getOID().equals(AlgID.aes128_CBC.getOID())) {
			this.setBlockAndKeyWords(4, 4);
			this.setupIV(CryptoUtils.getIV(algID));
		} else if (algID.getOID().equals(AlgID.aes192_CBC.getOID())) {
			this.setBlockAndKeyWords(4, 6);
			this.setupIV(CryptoUtils.getIV(algID));
		} else if (algID.getOID().equals(AlgID.aes256_CBC.getOID())) {
			this.setBlockAndKeyWords(4, 8);
			this.setupIV(CryptoUtils.getIV(algID));
		} else
			throw new AlgorithmIdentifierException("Unknown (or unsupported) AES algorithm identifier "+algID);
	}
	
	private void initCipher(int blockWords, int keyWords, int cipherMode) {
		setBlockAndKeyWords(blockWords, keyWords);
		setCipherMode(cipherMode);
	}
	
	/**
	 * For S = sBox[i], table 0 holds the column (2S, S, S, 3S) and tables 1 to 3 hold its
	 * rotations. One round of one column is therefore four lookups XORed with a round-key word.
	 */
	private static void buildEncTables() {
		for (int i = 0; i < 256; i++) {
			byte s = (byte) sBox[i];
			byte s2 = (byte) (gfMulByte(sBox[i], 2));
			byte s3 = (byte) (gfMulByte(sBox[i], 3));
			encTable0[i] = Utils.bytesToWord(s2, s, s, s3);
			encTable1[i] = Utils.bytesToWord(s3, s2, s, s);
			encTable2[i] = Utils.bytesToWord(s, s3, s2, s);
			encTable3[i] = Utils.bytesToWord(s, s, s3, s2);
		}
	}
	
	/**
	 * Mode 1 goes through setupIV(null), which keeps the current IV or draws a random one. Mode 0
	 * leaves the IV untouched.
	 */
	private void setCipherMode(int cipherMode) {
		if (cipherMode == 0)
			this.mode = 0;
		else if (cipherMode == 1) {
			this.mode = 1;
			this.setupIV(null);
		} else throw new IllegalArgumentException("invalid cipher mode " + cipherMode + " for AES");
	}
	
	/**
	 * Needs invSBox, so buildSBox must run first.
	 */
	private static void buildDecTables() {
		byte s14, s9, s13, s11;
		for (int i = 0; i < 256; i++) {
			s14 = (byte) (gfMulByte(invSBox[i], 14));
			s9 = (byte) (gfMulByte(invSBox[i], 9));
			s13 = (byte) (gfMulByte(invSBox[i], 13));
			s11 = (byte) (gfMulByte(invSBox[i], 11));
			decTable0[i] = Utils.bytesToWord(s14, s9, s13, s11);
			decTable1[i] = Utils.bytesToWord(s11, s14, s9, s13);
			decTable2[i] = Utils.bytesToWord(s13, s11, s14, s9);
			decTable3[i] = Utils.bytesToWord(s9, s13, s11, s14);
		}
	}
	
	/**
	 * The loop stops after i = 30, filling indices 1 to 29. For example, index 9 holds x^8, which
	 * gfMulByte reduces from 0x80 times 2 to 0x1b.
	 */
	private static void buildRoundConstants() {
		/* round constant i holds x^(i-1) in GF(2^8) in its high byte */
		int prev = 1, i = 2;
		while (i <= 30) {
			roundConstants[i - 1] = Utils.bytesToWord((byte) prev, (byte) 0, (byte) 0, (byte) 0);
			prev = gfMulByte(2, prev & 0xff);
			i++;
		}
	}
	
	/**
	 * Moves the first byte that wordToBytes returns to the end of the word.
	 */
	private static int rotWord(int word) {
		byte b[] = Utils.wordToBytes(word);
		return Utils.bytesToWord(b[1], b[2], b[3], b[0]);
	}
	
	/**
	 * highestBit(0) is -1, so b = 0 gives 0. The result is left unreduced, e.g. gfMultiply(2,
	 * 0x8d) = 0x11a.
	 */
	private static int gfMultiply(int a, int b) {
		/* carry-less polynomial multiplication without reduction */
		int product = 0;
		for (int i = 0; i <= highestBit(b); i++) {
			if (((b>>i) & 0x1) != 0 )
				product ^= (a << i);
		}
		return product;
	}
	
	/**
	 * Accepts exactly the six AES ECB and CBC identifiers. In initialize it runs before any state
	 * change, so a rejected identifier leaves the cipher as it was.
	 */
	private void checkAlgId(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		if (!algID.getOID().equals(AlgID.aes128_ECB.getOID()) && 
				!algID.getOID().equals(AlgID.aes128_CBC.getOID()) && 
				!algID.getOID().equals(AlgID.aes192_ECB.getOID()) && 
				!algID.getOID().equals(AlgID.aes192_CBC.getOID()) && 
				!algID.getOID().equals(AlgID.aes256_ECB.getOID()) && 
				!algID.getOID().equals(AlgID.aes256_CBC.getOID()))
			throw new AlgorithmIdentifierException("Unknown (or unsupported) AES algorithm identifier "+algID);
	}
	
	/**
	 * Cancels the dividend's top bit with a shifted divisor until the dividend's degree falls
	 * below the divisor's, and discards the remainder. For example, n = 0x11b and m = 2 XOR in
	 * shifts 7, 3, 2 and 0, giving 0x8d. gfInverse only calls this with a non-zero m.
	 */
	private static int gfDivide(int n, int m) {
		/* polynomial quotient of n by m over GF(2) */
		int dividend = n;
		int divisor = m;
		int quotient = 0;
		while (true) {
			int diff = highestBit(dividend) - highestBit(divisor);
			if (diff < 0)
				break;
			int shifted = (divisor << diff);
			dividend = dividend ^ shifted;
			quotient = quotient ^ (1 << diff);
		}
		return quotient;
	}
	
	/**
	 * Runs the equivalent inverse cipher on one 16-byte block. It XORs in the last encryption
	 * round key, applies rounds - 1 table rounds from the top of decRoundKeys downward, then
	 * finishes with an inverse S-box step and round key 0.
	 */
	private void decryptWords(byte inputBlock[], int offset1, byte outputBlock[], int offset2) {
		state0 = Utils.bytesToWord(inputBlock[offset1], inputBlock[offset1 + 1], inputBlock[offset1 + 2], inputBlock[offset1 + 3]) ^ decRoundKeys[rounds * 4];
		state1 = Utils.bytesToWord(inputBlock[offset1 + 4], inputBlock[offset1 + 5], inputBlock[offset1 + 6], inputBlock[offset1 + 7]) ^ decRoundKeys[rounds * 4 + 1];
		state2 = Utils.bytesToWord(inputBlock[offset1 + 8], inputBlock[offset1 + 9], inputBlock[offset1 + 10], inputBlock[offset1 + 11]) ^ decRoundKeys[rounds * 4 + 2];
		state3 = Utils.bytesToWord(inputBlock[offset1 + 12], inputBlock[offset1 + 13], inputBlock[offset1 + 14], inputBlock[offset1 + 15]) ^ decRoundKeys[rounds * 4 + 3];
		for (int round = rounds - 1; round > 0; round--) {
			temp0 = state0;
			temp1 = state1;
			temp2 = state2;
			temp3 = state3;
			// Inverse ShiftRows is folded into the indices: new column 0 takes row 1 from column
			// 3, row 2 from column 2 and row 3 from column 1.
			state0 = decTable0[(temp0 >>> 24) & 0xFF] ^ decTable1[(temp3 >>> 16) & 0xFF] ^ decTable2[(temp2 >>> 8) & 0xFF] ^ decTable3[temp1 & 0xFF] ^ decRoundKeys[round * 4];
			state1 = decTable0[(temp1 >>> 24) & 0xFF] ^ decTable1[(temp0 >>> 16) & 0xFF] ^ decTable2[(temp3 >>> 8) & 0xFF] ^ decTable3[temp2 & 0xFF] ^ decRoundKeys[round * 4 + 1];
			state2 = decTable0[(temp2 >>> 24) & 0xFF] ^ decTable1[(temp1 >>> 16) & 0xFF] ^ decTable2[(temp0 >>> 8) & 0xFF] ^ decTable3[temp3 & 0xFF] ^ decRoundKeys[round * 4 + 2];
			state3 = decTable0[(temp3 >>> 24) & 0xFF] ^ decTable1[(temp2 >>> 16) & 0xFF] ^ decTable2[(temp1 >>> 8) & 0xFF] ^ decTable3[temp0 & 0xFF] ^ decRoundKeys[round * 4 + 3];
			// An IOException becomes an unchecked exception, so a failing trace stream aborts the
			// block.
			if (traceStream != null)
				try { traceStream.writeObject(new int[] {state0, state1, state2, state3}); } catch (IOException ioe) {throw new RuntimeException("iv trace mode broken:  " + ioe);}
		}
		
		// The last step has no InvMixColumns, so it uses plain invSBox bytes with the same inverse
		// shift pattern as the loop.
		outputBlock[offset2] = (byte)((byte)(invSBox[(state0 >>> 24) & 0xFF] ^ decKeyBytes[0]));
		outputBlock[offset2 + 1] = (byte)((byte)(invSBox[(state3 >>> 16) & 0xFF] ^ decKeyBytes[1]));
		outputBlock[offset2 + 2] = (byte)((byte)(invSBox[(state2 >>> 8) & 0xFF] ^ decKeyBytes[2]));
		outputBlock[offset2 + 3] = (byte)((byte)(invSBox[state1 & 0xFF] ^ decKeyBytes[3]));
		outputBlock[offset2 + 4] = (byte)((byte)(invSBox[(state1 >>> 24) & 0xFF] ^ decKeyBytes[4]));
		outputBlock[offset2 + 5] = (byte)((byte)(invSBox[(state0 >>> 16) & 0xFF] ^ decKeyBytes[5]));
		outputBlock[offset2 + 6] = (byte)((byte)(invSBox[(state3 >>> 8) & 0xFF] ^ decKeyBytes[6]));
		outputBlock[offset2 + 7] = (byte)((byte)(invSBox[state2 & 0xFF] ^ decKeyBytes[7]));
		outputBlock[offset2 + 8] = (byte)((byte)(invSBox[(state2 >>> 24) & 0xFF] ^ decKeyBytes[8]));
		outputBlock[offset2 + 9] = (byte)((byte)(invSBox[(state1 >>> 16) & 0xFF] ^ decKeyBytes[9]));
		outputBlock[offset2 + 10] = (byte)((byte)(invSBox[(state0 >>> 8) & 0xFF] ^ decKeyBytes[10]));
		outputBlock[offset2 + 11] = (byte)((byte)(invSBox[state3 & 0xFF] ^ decKeyBytes[11]));
		outputBlock[offset2 + 12] = (byte)((byte)(invSBox[(state3 >>> 24) & 0xFF] ^ decKeyBytes[12]));
		outputBlock[offset2 + 13] = (byte)((byte)(invSBox[(state2 >>> 16) & 0xFF] ^ decKeyBytes[13]));
		outputBlock[offset2 + 14] = (byte)((byte)(invSBox[(state1 >>> 8) & 0xFF] ^ decKeyBytes[14]));
		outputBlock[offset2 + 15] = (byte)((byte)(invSBox[state0 & 0xFF] ^ decKeyBytes[15]));
	}
	
	/**
	 * Each bit j of the inverse selects 0x1f rotated left by j within a byte (bit 4 gives 0xf1).
	 * XORing the selected constants with 0x63 gives the S-box byte, and gfInverse(0) = 0 makes
	 * sBox[0] = 0x63.
	 */
	private static void buildSBox() {
		/* affine transformation of the multiplicative inverse */
		for (int i=0; i < 256; i++) {
			int s = gfInverse(i);
			sBox[i] = 
				(s & 0x1) * 0x1f 
				^ ((s>>1) & 0x1) * 0x3e
				^ ((s>>2) & 0x1) * 0x7c
				^ ((s>>3) & 0x1) * 0xf8
				^ ((s>>4) & 0x1) * 0xf1
				^ ((s>>5) & 0x1) * 0xe3
				^ ((s>>6) & 0x1) * 0xc7
				^ ((s>>7) & 0x1) * 0x8f
				^ 0x63; 
			// The S-box is a permutation, so this fills every invSBox slot exactly once.
			invSBox[sBox[i]] = i;
		}
	}
	
	/**
	 * Uses only gfMulTable and never the S-boxes.
	 */
	private static void buildKeyExpTables() {
		byte s14, s9, s13, s11;
		for (int i = 0; i < 256; i++) {
			s14 = (byte) (gfMulByte(i, 14));
			s9 = (byte) (gfMulByte(i, 9));
			s13 = (byte) (gfMulByte(i, 13));
			s11 = (byte) (gfMulByte(i, 11));
			keyExpTable0[i] = Utils.bytesToWord(s14, s9, s13, s11);
			keyExpTable1[i] = Utils.bytesToWord(s11, s14, s9, s13);
			keyExpTable2[i] = Utils.bytesToWord(s13, s11, s14, s9);
			keyExpTable3[i] = Utils.bytesToWord(s9, s13, s11, s14);
		}
	}
	
	/**
	 * Multiplies m by n in GF(2^8) by XORing the precomputed m·x^i for each set bit i in the low 8
	 * bits of n. For example, gfMulByte(0x57, 0x13) = 0x57 ^ 0xae ^ 0x07 = 0xfe. m must be 0 to
	 * 255 because it indexes the table.
	 */
	private static int gfMulByte(int m, int n) {
		int product = 0;
		int loops = 8;
		for (int i = 0; i < loops; i++) {
			if (((n>>i) & 0x1) != 0) 
				product ^= gfMulTable[m][i];
		}
		return product;
	}
	
	/**
	 * Each clause is false only when its OID matches and the key length fits it, so the method
	 * throws unless one pair matches. For example, aes192_CBC with a 16-byte key makes all six
	 * clauses true.
	 */
	private void checkKeySize(AlgorithmIdentifier algID, SymmetricKey key) throws InvalidKeyException {
		byte keyBytes[] = key.getBytes();
		if ((!algID.getOID().equals(AlgID.aes128_ECB.getOID()) || keyBytes.length != 16) && 
				(!algID.getOID().equals(AlgID.aes128_CBC.getOID()) || keyBytes.length != 16) && 
				(!algID.getOID().equals(AlgID.aes192_ECB.getOID()) || keyBytes.length != 24) && 
				(!algID.getOID().equals(AlgID.aes192_CBC.getOID()) || keyBytes.length != 24) && 
				(!algID.getOID().equals(AlgID.aes256_ECB.getOID()) || keyBytes.length != 32) && 
				(!algID.getOID().equals(AlgID.aes256_CBC.getOID()) || keyBytes.length != 32))
			throw new InvalidKeyException("Key size did not match size specified in the AlgorithmIdentifier");
	}
	
	/**
	 * Derives rounds as 14 if either size is 8, 10 when both are 4, and 12 otherwise (Nb 4 with Nk
	 * 6 gives 12). Old schedules are zero-filled before fresh arrays replace them. The new arrays
	 * hold no key until expandKey runs.
	 */
	private void setBlockAndKeyWords(int Nb, int Nk) {
		int iNb;
		int iNk;
		if (Nb != 4 && Nb != 6 && Nb != 8)
			throw new IllegalArgumentException("invalid Nb value " + Nb);
		else iNb = Nb;
		if (Nk != 4 && Nk != 6 && Nk != 8)
			throw new IllegalArgumentException("invalid Nk value " + Nk);
		else iNk = Nk;
		blockWords = iNb;
		// blockSize counts bytes: 16 for 4 words.
		blockSize = blockWords * 4;
		keyWords = iNk;
		rounds = ((iNb == 8 || iNk == 8) ? 14 
				: ((iNb == 4 && iNk == 4) ? 10 : 12)); 
		
		if (roundKeys != null)
			Utils.setArray(roundKeys, 0);
		if (decRoundKeys != null)
			Utils.setArray(decRoundKeys, 0);
		if (encKeyBytes != null)
			Utils.setArray(encKeyBytes, (byte) 0);
		if (decKeyBytes != null)
			Utils.setArray(decKeyBytes, (byte) 0);
		roundKeys = new int[(rounds+1)*blockWords];
		decRoundKeys = new int[(rounds+1)*blockWords];
		encKeyBytes = new byte[blockWords*4];
		decKeyBytes = new byte[blockWords*4];
	}
	
	/**
	 * Tracks remainders and their coefficients; when the remainder reaches 0, inverse holds the
	 * coefficient paired with remainder 1. For n = 2, the quotient 0x8d leaves remainder 1 with
	 * coefficient 0x8d, and the next step ends the loop, returning 0x8d. An input of 0 skips the
	 * loop and returns 0.
	 */
	private static int gfInverse(int n) {
		/* multiplicative inverse in GF(2^8) by the extended Euclidean algorithm modulo 0x11b */
		int remainder = n;
		int inverse = 0;
		int rem0 = 0x11b;
		if (remainder != 0) {
			int next = 1;
			while (remainder != 0) {
				int quot = gfDivide(rem0, remainder);
				int rem2 = rem0 ^ gfMultiply(remainder, quot);
				int eq2 = inverse ^ gfMultiply(next, quot);
				rem0 = remainder;
				remainder = rem2;
				inverse = next;
				next = eq2;
			}
		}
		return inverse;
	}
	
	/**
	 * Maps a 16-, 24- or 32-byte key to keyWords and resizes the schedules if that differs from
	 * the current setup. For example, a 32-byte key after a 128-bit setup switches to 14 rounds
	 * and 60 words. Any other length throws before roundKeys is touched.
	 */
	private void expandKey(SymmetricKey key) throws InvalidKeyException {
		byte keyBytes[] = key.getBytes();
		int newNk = 0;
		int newKeySize = keyBytes.length * 8;
		newNk = ((newKeySize == 128) ? 4 
				: ((newKeySize == 192) ? 6
						: ((newKeySize == 256) ? 8 
								: -1)));
		if (newNk < 0) 
			throw new InvalidKeyException("invalid keysize " + newKeySize);
		if (newNk != keyWords)
			this.setBlockAndKeyWords(blockWords, newNk);
		// Each word after the first keyWords is the previous word, sometimes transformed, XORed
		// with the word keyWords positions back.
		for (int i = 0; i < blockWords * (rounds+1); i++) {
			int temp = 0;
			if (i < keyWords)
				roundKeys[i] = Utils.bytesToWord(keyBytes[i*4], keyBytes[i*4+1], keyBytes[i*4+2], keyBytes[i*4+3]);
			else {
				temp = roundKeys[i-1];
				if (i % keyWords == 0) {
					/* rotate the word by one byte, substitute it and add the round constant */
					temp = subWord(((((byte) temp) & 0xff) << 8) | ((((byte) (temp >> 24)) & 0xff)) | ((((byte) (temp >> 8)) & 0xff) << 16) | ((((byte) (temp >> 16)) & 0xff) << 24));
					temp = temp ^ roundConstants[i / keyWords];
				}
				else if (keyWords > 6 && i % keyWords == 4)
					temp = subWord(temp);
				// For 256-bit keys, the word at i % 8 == 4 is substituted without rotation or a
				// round constant.
				roundKeys[i] = temp ^ roundKeys[i - keyWords];
			}
			// The first and last round keys go over unchanged; inner ones get InvMixColumns
			// because decryptWords applies its table round before XORing the key.
			if (i < blockWords || i >= blockWords * rounds)
				decRoundKeys[i] = roundKeys[i];
			else {
				byte tBytes[] = Utils.wordToBytes(roundKeys[i]);
				decRoundKeys[i] = keyExpTable0[tBytes[0] & 0xff] ^ keyExpTable1[tBytes[1] & 0xff] ^ keyExpTable2[tBytes[2] & 0xff] ^ keyExpTable3[tBytes[3] & 0xff];
			}
		}
		// Only blockWords words are converted here: the last round key for encryption and round
		// key 0 for decryption.
		Utils.wordsToBytes(roundKeys, rounds * blockWords, encKeyBytes, 0, blockWords);
		Utils.wordsToBytes(decRoundKeys, 0, decKeyBytes, 0, blockWords);
	}
	
	/**
	 * Each entry doubles the previous one, reducing with 0x1b when bit 7 was set. Row 0x80, for
	 * example, runs 0x80, 0x1b, 0x36.
	 */
	private static void buildMulTable() {
		/* gfMulTable[i][j] holds i * x^j in GF(2^8) */
		for (int i = 0; i < 256; i++) {
			gfMulTable[i][0] = i;
			for (int j = 1; j < 8; j++) {
				int lastlookup = gfMulTable[i][j-1];
				if (((lastlookup >> 7) & 0x1) == 0)
					gfMulTable[i][j] = (lastlookup << 1);
				else
					gfMulTable[i][j] = ((lastlookup << 1) ^ 0x1b) & 0xff;
			}
		}
	}
	
	/**
	 * Encrypts one 16-byte block with 4-word round keys. It XORs in words 0 to 3, applies rounds -
	 * 1 table rounds, then a last round of plain S-box bytes with ShiftRows and no MixColumns,
	 * XORed with encKeyBytes.
	 */
	private void encryptWords(byte inputBlock[], int offset1, byte outputBlock[], int offset2) {
		state0 = Utils.bytesToWord(inputBlock[offset1], inputBlock[offset1 + 1], inputBlock[offset1 + 2], inputBlock[offset1 + 3]) ^ roundKeys[0];
		state1 = Utils.bytesToWord(inputBlock[offset1 + 4], inputBlock[offset1 + 5], inputBlock[offset1 + 6], inputBlock[offset1 + 7]) ^ roundKeys[1];
		state2 = Utils.bytesToWord(inputBlock[offset1 + 8], inputBlock[offset1 + 9], inputBlock[offset1 + 10], inputBlock[offset1 + 11]) ^ roundKeys[2];
		state3 = Utils.bytesToWord(inputBlock[offset1 + 12], inputBlock[offset1 + 13], inputBlock[offset1 + 14], inputBlock[offset1 + 15]) ^ roundKeys[3];
		for (int round = 1; round < rounds; round++) {
			// The copies are needed because each new word reads all four old ones.
			int a = state0;
			int b = state1;
			int c = state2;
			int d = state3;
			// ShiftRows is folded into which word feeds each table. New column 0 takes rows 0 to 3
			// from columns 0, 1, 2 and 3; column 1 takes them from columns 1, 2, 3 and 0; and so
			// on.
			state0 = encTable0[(a >>> 24) & 0xFF] ^ encTable1[(b >>> 16) & 0xFF] ^ encTable2[(c >>> 8) & 0xFF] ^ encTable3[d & 0xFF] ^ roundKeys[round * 4];
			state1 = encTable0[(b >>> 24) & 0xFF] ^ encTable1[(c >>> 16) & 0xFF] ^ encTable2[(d >>> 8) & 0xFF] ^ encTable3[a & 0xFF] ^ roundKeys[round * 4 + 1];
			state2 = encTable0[(c >>> 24) & 0xFF] ^ encTable1[(d >>> 16) & 0xFF] ^ encTable2[(a >>> 8) & 0xFF] ^ encTable3[b & 0xFF] ^ roundKeys[round * 4 + 2];
			state3 = encTable0[(d >>> 24) & 0xFF] ^ encTable1[(a >>> 16) & 0xFF] ^ encTable2[(b >>> 8) & 0xFF] ^ encTable3[c & 0xFF] ^ roundKeys[round * 4 + 3];
			if (traceStream != null)
				try { traceStream.writeObject(new int[] {state0, state1, state2, state3}); } catch (IOException ioe) {throw new RuntimeException("iv trace mode broken:  " + ioe);}
		}
		outputBlock[offset2] = (byte)((byte)(sBox[(state0 >>> 24) & 0xFF] ^ encKeyBytes[0]));
		outputBlock[offset2 + 1] = (byte)((byte)(sBox[(state1 >>> 16) & 0xFF] ^ encKeyBytes[1]));
		outputBlock[offset2 + 2] = (byte)((byte)(sBox[(state2 >>> 8) & 0xFF] ^ encKeyBytes[2]));
		outputBlock[offset2 + 3] = (byte)((byte)(sBox[state3 & 0xFF] ^ encKeyBytes[3]));
		outputBlock[offset2 + 4] = (byte)((byte)(sBox[(state1 >>> 24) & 0xFF] ^ encKeyBytes[4]));
		outputBlock[offset2 + 5] = (byte)((byte)(sBox[(state2 >>> 16) & 0xFF] ^ encKeyBytes[5]));
		outputBlock[offset2 + 6] = (byte)((byte)(sBox[(state3 >>> 8) & 0xFF] ^ encKeyBytes[6]));
		outputBlock[offset2 + 7] = (byte)((byte)(sBox[state0 & 0xFF] ^ encKeyBytes[7]));
		outputBlock[offset2 + 8] = (byte)((byte)(sBox[(state2 >>> 24) & 0xFF] ^ encKeyBytes[8]));
		outputBlock[offset2 + 9] = (byte)((byte)(sBox[(state3 >>> 16) & 0xFF] ^ encKeyBytes[9]));
		outputBlock[offset2 + 10] = (byte)((byte)(sBox[(state0 >>> 8) & 0xFF] ^ encKeyBytes[10]));
		outputBlock[offset2 + 11] = (byte)((byte)(sBox[state1 & 0xFF] ^ encKeyBytes[11]));
		outputBlock[offset2 + 12] = (byte)((byte)(sBox[(state3 >>> 24) & 0xFF] ^ encKeyBytes[12]));
		outputBlock[offset2 + 13] = (byte)((byte)(sBox[(state0 >>> 16) & 0xFF] ^ encKeyBytes[13]));
		outputBlock[offset2 + 14] = (byte)((byte)(sBox[(state1 >>> 8) & 0xFF] ^ encKeyBytes[14]));
		outputBlock[offset2 + 15] = (byte)((byte)(sBox[state2 & 0xFF] ^ encKeyBytes[15]));
	}
	
	/**
	 * Substitutes each of the four bytes through sBox in its own position. The casts with & 0xff
	 * keep every index between 0 and 255.
	 */
	private static int subWord(int word) {
		int s0, s1, s2, s3; //signed bytes
		s3 = (byte)((byte)sBox[(byte) (word >> 24) & 0xff]);
		s2 = (byte)((byte)sBox[(byte) (word >> 16) & 0xff]);
		s1 = (byte)((byte)sBox[(byte) (word >> 8) & 0xff]);
		s0 = (byte)((byte)sBox[(byte) word & 0xff]);
		return (s3 & 0xff) << 24 | (s2 & 0xff) << 16 | (s1 & 0xff) << 8 | (s0 & 0xff);
	}
	
	/**
	 * Chooses the IV in order: the given one, else the one already set, else blockSize random
	 * bytes. It then forces mode 1 and PKCS5 padding. A rejected IV becomes an
	 * IllegalStateException whose message names the source that failed.
	 */
	private void setupIV(byte iv[]) {
		byte IV[] = getIV();
		String failMessage = "couldn't reset cipher IV";
		mode = 1;
		if (iv != null) {
			IV = iv;
			failMessage = "couldn't set IV provided with algID";
		}
		else if (IV == null) {
			IV = getRandomSource().randomBytes(new byte[blockSize]);
			failMessage = "couldn't randomize cipher IV";
		}
		try { setIV(IV); } 
		catch (CipherException ce) { throw new IllegalStateException(failMessage + ":  " + ce.toString()); }
		paddingID = Padding.PKCS5;
	}
	
	private static void initTables() {
		// gfMulTable must come first because gfMulByte reads it for the round constants and every
		// table builder. The S-boxes must also exist before the encryption and decryption tables
		// are built.
		buildMulTable();
		buildRoundConstants();
		buildSBox();
		buildEncTables();
		buildDecTables();
		buildKeyExpTables();
	}
	
	/**
	 * Returns the index of the top set bit: 0x11b gives 8, 1 gives 0 and 0 gives -1. Every caller
	 * passes a non-negative value.
	 */
	private static int highestBit(int m) {
		int hb = 0;
		while (m >> hb != 0) hb++;
		return hb-1;
	}
	
	public String algName() {
		// keyWords 4, 6 and 8 give AES-128, AES-192 and AES-256; after erase the name reads AES-0.
		return "AES-" + keyWords * 32;
	}
	
	protected void decryptBlock(byte inputBlock[], int offset1, byte outputBlock[], int offset2) throws CipherException {
		// Only 4-word blocks are handled; the other sizes setBlockAndKeyWords accepts throw
		// CipherException.
		if (blockWords == 4)
			decryptWords(inputBlock, offset1, outputBlock, offset2);
		else if (blockWords == 6) 
			throw new CipherException("not implemented for blocksize 192");
		else if (blockWords == 8) 
			throw new CipherException("not implemented for blocksize 256");
		else throw new CipherException("invalid blocksize " + blockWords);
	}
	
	public void decryptOp(byte[] inputBlock, int inputOffset, byte[] outputBlock, int outputOffset) throws CipherException {
		// Same dispatch as decryptBlock, with assertDecryption run first.
		assertDecryption();
		if (blockWords == 4)
			decryptWords(inputBlock, inputOffset, outputBlock, outputOffset);
		else if (blockWords == 6) 
			throw new CipherException("not implemented for blocksize 192");
		else if (blockWords == 8) 
			throw new CipherException("not implemented for blocksize 256");
		else throw new CipherException("invalid blocksize " + blockWords);
	}
	
	protected void encryptBlock(byte inputBlock[], int offset1, byte outputBlock[], int offset2) throws CipherException {
		if (blockWords == 4)
			encryptWords(inputBlock, offset1, outputBlock, offset2);
		else if (blockWords == 6) 
			throw new CipherException("not implemented for blocksize 192");
		else if (blockWords == 8) 
			throw new CipherException("not implemented for blocksize 256");
		else throw new CipherException("invalid blocking parameter " + blockWords);
	}
	
	public void encryptOp(byte inputBlock[], int inputOffset, byte outputBlock[], int outputOffset) throws CipherException {
		// Same dispatch as encryptBlock, with assertEncryption run first.
		assertEncryption();
		if (blockWords == 4)
			encryptWords(inputBlock, inputOffset, outputBlock, outputOffset);
		else if (blockWords == 6) 
			throw new CipherException("not implemented for blocksize 192");
		else if (blockWords == 8) 
			throw new CipherException("not implemented for blocksize 256");
		else throw new CipherException("invalid blocking parameter " + blockWords);
	}
	
	public void erase() {
		// After erase, sizes are 0, so getAlgID returns null, algName reads AES-0 and block calls
		// throw CipherException until the cipher is reconfigured. The key arrays keep their
		// lengths but hold zeros.
		super.erase();
		blockWords = 0;
		keyWords = 0;
		rounds = 0;
		blockSize = 0;
		Utils.setArray(roundKeys, 0);
		Utils.setArray(decRoundKeys, 0);
		Utils.setArray(encKeyBytes, (byte) 0);
		Utils.setArray(decKeyBytes, (byte) 0);
		bufferOffset = 0;
		inputOffset = 0;
		outputOffset = 0;
		residue = 0;
		pendingBytes = 0;
		carry = 0;
		lastLength = 0;
		blockCount = 0;
		temp0 = 0;
		temp1 = 0;
		temp2 = 0;
		temp3 = 0;
		state0 = 0;
		state1 = 0;
		state2 = 0;
		state3 = 0;
		// The trace stream is dropped but not closed.
		if (this.traceStream != null) {
			this.traceStream = null;
		}
	}
	
	/**
	 * Maps blockWords, mode and keyWords back to an identifier; CBC identifiers are built fresh
	 * and carry the current IV. Any other combination, such as blockWords 0 after erase, returns
	 * null.
	 */
	public AlgorithmIdentifier getAlgID() {
		if (blockWords == 4) {
			if (mode == 0) {
				if (keyWords == 4) return AlgID.aes128_ECB;
				else if (keyWords == 6) return AlgID.aes192_ECB;
				else if (keyWords == 8) return AlgID.aes256_ECB;
			} else if (mode == 1) {
				if (keyWords == 4) return new CBCAlgorithmIdentifier(AlgID.aes128_CBC, this.getIV());
				else if (keyWords == 6) return new CBCAlgorithmIdentifier(AlgID.aes192_CBC, this.getIV());
				else if (keyWords == 8) return new CBCAlgorithmIdentifier(AlgID.aes256_CBC, this.getIV());
			}
		}
		return null;
	}
	
	public int getKeySize() {
		// Returns the key length in bytes: 16, 24 or 32.
		return keyWords * 4;
	}
	
	/**
	 * Checks the identifier and key length before changing any state. It then sets rbs to null,
	 * clears the IV, applies the identifier, and stores and expands the key. paddingID is assigned
	 * last, so NONE replaces the PKCS5 that setupIV sets for CBC identifiers.
	 */
	public void initialize(AlgorithmIdentifier algID, Key key) throws AlgorithmIdentifierException, InvalidKeyException {
		if (!(key instanceof SymmetricKey))
			throw new InvalidKeyException("The key is not an instance of SymmetricKey");
		if (key == null)
			throw new InvalidKeyException("Key cannot be null");
		this.checkAlgId(algID);
		this.checkKeySize(algID, (SymmetricKey) key);
		this.rbs = null;
		// A CipherException raised while clearing the IV is reported as an
		// AlgorithmIdentifierException.
		try { this.setIV(null); } catch (CipherException ce) { throw new AlgorithmIdentifierException(ce.getMessage());}
		this.configureFromAlgId(algID);
		super.setKey((SymmetricKey) key);
		// expandKey reads the key the superclass stored, so this call must follow setKey.
		this.expandKey((SymmetricKey) this.key);
		this.releaseOp();
		this.paddingID = Padding.NONE;
	}
	
	/**
	 * Follows the same steps as the other initialize, except that setIV failures surface as
	 * CipherException and the caller's padding replaces whatever setupIV chose.
	 */
	public void initialize(AlgorithmIdentifier algID, SymmetricKey key, Padding.ID paddingID) throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
		if (key == null)
			throw new InvalidKeyException("Key cannot be null");
		if (paddingID == null)
			throw new CipherException("The paddingID parameter cannot be null");
		this.checkAlgId(algID);
		this.checkKeySize(algID, key);
		this.rbs = null;
		this.setIV(null);
		this.configureFromAlgId(algID);
		super.setKey(key);
		this.expandKey((SymmetricKey) this.key);
		this.releaseOp();
		this.paddingID = paddingID;
	}
	
	void setTraceStream(ObjectOutputStream oos) {
		// Package-private; passing null stops tracing.
		this.traceStream = oos;
	}
	
	/**
	 * With the same OID as now, only an IV difference matters. Both IVs absent on a CBC OID calls
	 * setupIV(null), which keeps a current IV or draws a random one. One IV present, or two
	 * different IVs, reapplies the identifier, while equal IVs change nothing. A different OID, or
	 * a null current identifier, is applied in full.
	 */
	public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		AlgorithmIdentifier currentID = getAlgID();
		if (currentID != null && currentID.getOID().equals(algID.getOID())) {
			byte[] currentIV = CryptoUtils.getIV(currentID);
			byte[] newIV = CryptoUtils.getIV(algID);
			if (currentIV == null && newIV == null) {
				if (algID.getOID().equals(AlgID.aes128_CBC.getOID()) || algID.getOID().equals(AlgID.aes192_CBC.getOID()) || algID.getOID().equals(AlgID.aes256_CBC.getOID()))
					setupIV(null); // we get to generate a random IV here
			} else if (currentIV == null || newIV == null) { // one is absent one is not, so configure from the identifier.
				this.configureFromAlgId(algID);
			} else if (!Utils.areEqual(currentIV, newIV)) {
				this.configureFromAlgId(algID);
			}
		} else
			this.configureFromAlgId(algID);
		this.releaseOp();
		this.resetChain();
	}
	
	/**
	 * Rebuilds both schedules from the key the superclass stored. A key of another valid length
	 * resizes the schedules and changes rounds.
	 */
	public void setDecryptionKey(Key key) throws InvalidKeyException {
		super.setDecryptionKey(key);
		expandKey((SymmetricKey) this.key);
		this.releaseOp();
		this.resetChain();
	}
	
	public void setEncryptionKey(Key key) throws InvalidKeyException {
		// Same sequence as setDecryptionKey; both directions' schedules are rebuilt whichever key
		// is set.
		super.setEncryptionKey(key);
		expandKey((SymmetricKey) this.key);
		this.releaseOp();
		this.resetChain();
	}
	
	public void setKey(SymmetricKey key) throws InvalidKeyException {
		// Same sequence as setDecryptionKey.
		super.setKey(key);
		expandKey((SymmetricKey) this.key);
		this.releaseOp();
		this.resetChain();
	}
	
	public void setMode(int intMode) {
		// The mode changes only when the value differs; releaseOp and resetChain run even when it
		// stays the same. Switching to 1 prepares an IV and PKCS5 padding through setupIV.
		if (intMode != this.getMode()) {
			if (intMode == 0 || intMode == 1)
				this.setCipherMode(intMode);
			else
				throw new IllegalArgumentException("The value, " + intMode + ", is not recognized as a valid block mode");
		}
		this.releaseOp();
		this.resetChain();
	}
	
	public String toString() {
		return algName();
	}
}
