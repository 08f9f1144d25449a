/*
 * Computes the 16-byte MD4 digest of a byte stream that is fed one byte or one array range at a
 * time. Input bytes collect in the 64-byte buffer of the current MD4State. Each full buffer is
 * unpacked into sixteen little-endian words, which transform() folds into four 32-bit registers.
 * computeCurrent() first copies the state into spareState. It then pads the message, appends the
 * bit count, runs the last transform and writes the registers out as digestBits. Finally it swaps
 * the two states, so further input continues from the unpadded copy. main prints expected hex
 * digests beside computed ones for several test strings.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

final public class MD4 extends
      com.ixvetro.crypto.MessageDigest
{
/*
 * Create a new instance of the MD4 message digest algorithm
 */
   public MD4 ()
   {
      // Two states are kept: state receives all input, while spareState is scratch space that
      // computeCurrent() fills with an unpadded copy before padding.
      this.state      = new MD4State();
      this.spareState = new MD4State();

      this.digestBits = new byte[this.getDigestLength()];
      this.digestValid = false;
   }


//////////////////
// Main MD4 Guts
//

   // The actual series of transforms
   private void transform ()
   {
      int[] block = this.state.block;
      int aa, bb, cc, dd;
      int a0, b0, c0, d0;

      // a0..d0 hold the incoming registers only for the first four steps; after that, aa..dd carry
      // the running values through all 48 steps.
      a0 = aa = this.state.registers[0];
      b0 = bb = this.state.registers[1];
      c0 = cc = this.state.registers[2];
      d0 = dd = this.state.registers[3];

      final int    S11   = 3;
      final int    S12   = 7;
      final int    S13   = 11;
      final int    S14   =  19;

      // Round 1 reads words 0..15 in order. Each step replaces one running value, and the roles
      // rotate a, d, c, b so that every value is updated once per four steps.
      aa = stepF(a0, b0, c0, d0, block,  0, S11); /* 1 */
      dd = stepF(d0, aa, b0, c0, block,  1, S12); /* 2 */
      cc = stepF(c0, dd, aa, b0, block,  2, S13); /* 3 */
      bb = stepF(b0, cc, dd, aa, block,  3, S14); /* 4 */
      aa = stepF(aa, bb, cc, dd, block,  4, S11); /* 5 */
      dd = stepF(dd, aa, bb, cc, block,  5, S12); /* 6 */
      cc = stepF(cc, dd, aa, bb, block,  6, S13); /* 7 */
      bb = stepF(bb, cc, dd, aa, block,  7, S14); /* 8 */
      aa = stepF(aa, bb, cc, dd, block,  8, S11); /* 9 */
      dd = stepF(dd, aa, bb, cc, block,  9, S12); /* 10 */
      cc = stepF(cc, dd, aa, bb, block, 10, S13); /* 11 */
      bb = stepF(bb, cc, dd, aa, block, 11, S14); /* 12 */
      aa = stepF(aa, bb, cc, dd, block, 12, S11); /* 13 */
      dd = stepF(dd, aa, bb, cc, block, 13, S12); /* 14 */
      cc = stepF(cc, dd, aa, bb, block, 14, S13); /* 15 */
      bb = stepF(bb, cc, dd, aa, block, 15, S14); /* 16 */

      final int    S21 =  3;
      final int    S22 =  5;
      final int    S23 =  9;
      final int    S24 = 13;

      // Round 2 reads the words column by column (0, 4, 8, 12, 1, 5, ...), treating the block as a
      // 4x4 grid.
      aa = stepG(aa, bb, cc, dd, block,  0, S21); /* 17 */
      dd = stepG(dd, aa, bb, cc, block,  4, S22); /* 18 */
      cc = stepG(cc, dd, aa, bb, block,  8, S23); /* 19 */
      bb = stepG(bb, cc, dd, aa, block, 12, S24); /* 20 */
      aa = stepG(aa, bb, cc, dd, block,  1, S21); /* 21 */
      dd = stepG(dd, aa, bb, cc, block,  5, S22); /* 22 */
      cc = stepG(cc, dd, aa, bb, block,  9, S23); /* 23 */
      bb = stepG(bb, cc, dd, aa, block, 13, S24); /* 24 */
      aa = stepG(aa, bb, cc, dd, block,  2, S21); /* 25 */
      dd = stepG(dd, aa, bb, cc, block,  6, S22); /* 26 */
      cc = stepG(cc, dd, aa, bb, block, 10, S23); /* 27 */
      bb = stepG(bb, cc, dd, aa, block, 14, S24); /* 28 */
      aa = stepG(aa, bb, cc, dd, block,  3, S21); /* 29 */
      dd = stepG(dd, aa, bb, cc, block,  7, S22); /* 30 */
      cc = stepG(cc, dd, aa, bb, block, 11, S23); /* 31 */
      bb = stepG(bb, cc, dd, aa, block, 15, S24); /* 32 */

      final int    S31 =  3;
      final int    S32 =  9;
      final int    S33 = 11;
      final int    S34 = 15;

      // Round 3 reads the words in the order 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, ... with its own
      // four shift amounts.
      aa = stepH(aa, bb, cc, dd, block,  0, S31); /* 33 */
      dd = stepH(dd, aa, bb, cc, block,  8, S32); /* 34 */
      cc = stepH(cc, dd, aa, bb, block,  4, S33); /* 35 */
      bb = stepH(bb, cc, dd, aa, block, 12, S34); /* 36 */
      aa = stepH(aa, bb, cc, dd, block,  2, S31); /* 37 */
      dd = stepH(dd, aa, bb, cc, block, 10, S32); /* 38 */
      cc = stepH(cc, dd, aa, bb, block,  6, S33); /* 39 */
      bb = stepH(bb, cc, dd, aa, block, 14, S34); /* 40 */
      aa = stepH(aa, bb, cc, dd, block,  1, S31); /* 41 */
      dd = stepH(dd, aa, bb, cc, block,  9, S32); /* 42 */
      cc = stepH(cc, dd, aa, bb, block,  5, S33); /* 43 */
      bb = stepH(bb, cc, dd, aa, block, 13, S34); /* 44 */
      aa = stepH(aa, bb, cc, dd, block,  3, S31); /* 45 */
      dd = stepH(dd, aa, bb, cc, block, 11, S32); /* 46 */
      cc = stepH(cc, dd, aa, bb, block,  7, S33); /* 47 */
      bb = stepH(bb, cc, dd, aa, block, 15, S34); /* 48 */

      // Adding the round results back into the registers, with int overflow acting as addition
      // modulo 2^32, makes each block's output depend on every earlier block.
      this.state.registers[0] += aa;
      this.state.registers[1] += bb;
      this.state.registers[2] += cc;
      this.state.registers[3] += dd;
   }

   private static int stepF(int a, int b, int c, int d, int[] x, int k, int s)
   {
      // Takes c where a bit of b is 1 and d where it is 0, adds a and message word x[k], then
      // rotates. Round 1 adds no constant.
      return rotateLeft ((b & c | ~b & d) + a + x[k], s);
   }

   private static int stepG(int a, int b, int c, int d, int[] x, int k, int s)
   {
      // Majority function: a result bit is set when at least two of b, c and d have it set; a
      // fixed round constant is added before rotating.
      return rotateLeft((b & c | b & d | c & d) +  a + x[k] + 0x5a827999, s);
   }

   private static int stepH(int a, int b, int c, int d, int[] x, int k, int s)
   {
      // Parity of b, c and d, plus the round-3 constant, rotated by s.
      return rotateLeft ((b ^ c ^ d) + a + x[k] + 0x6ed9eba1, s);
   }

   private static int rotateLeft (int val, int nBits)
   {
      // Rotates left by nBits. Every shift used here lies between 3 and 19. For example,
      // rotateLeft(0x80000001, 3) gives 0x0000000C, because the top bit wraps around to bit 2.
      return (val << nBits) | (val >>> (32-nBits));
   }



//////////
// Util
//

   private int packWord (byte b0, byte b1, byte b2, byte b3)
   {
      // Little-endian: bytes 01 02 03 04 give 0x04030201. Masking with 0xff stops a negative byte
      // such as (byte)0x80 from sign-extending into the upper bits.
      return (b0 & 0xff)         |
             ((b1 & 0xff) <<  8) |
             ((b2 & 0xff) << 16) |
             ((b3 & 0xff) << 24);
   }

   private void decodeWords (byte[] bytes, int[] into)
   {
      // Reads 4 * into.length bytes, so the 16-word block consumes the whole 64-byte buffer.
      for (int ii = 0,  jj = 0, stop = into.length;
           ii < stop;
           ii++) {
         into[ii] = packWord (bytes[jj++], bytes[jj++],
                              bytes[jj++], bytes[jj++]);
      }
   }

   private void encodeWords (int[] words, byte[]into)
   {
      for (int ii = 0, jj = 0, stop = words.length;
           ii < stop;
           ii++) {
         // This is the inverse of packWord, low byte first: register value 0x67452301 comes out as
         // 01 23 45 67. Four registers fill the 16-byte digestBits.
         into[jj++] = (byte)words[ii];
         into[jj++] = (byte)(words[ii]>>8);
         into[jj++] = (byte)(words[ii]>>16);
         into[jj++] = (byte)(words[ii]>>24);
      }
   }



///////////////////////////////////
// End of Message and Padding action
//

   private void padMessage ()
   {
      /*
       * Start with a 1 bit and then fill with 0s up to the last 8 bytes
       * of the block, which will hold the 64-bit length.
       */
      this.update((byte)(0x80));

      // After the 0x80 byte, bufferLength is 1..64, and the 8-byte length must start at offset 56.
      // Above 56, the pad runs to the end of this block and 56 bytes into the next. At 60, that is
      // 64-60+56 = 60 zero bytes: four fill the block and 56 remain. Below 56, the pad reaches
      // exactly 56; at 56 no pad is needed.
      if (this.state.bufferLength > (this.blockSize()-8)) {
         byte[] pad = new byte[this.blockSize() - this.state.bufferLength +
                               this.blockSize()-8];
         update(pad);
      }
      else if (this.state.bufferLength < (this.blockSize()-8)) {
         byte[] pad = new byte[(this.blockSize()-8) -
                               this.state.bufferLength];
         update(pad);
      }
   }
/////////////////
// Inherited methods
// from MessageDigest
//

   public String algName ()
   {
      return "MD4";
   }

/**
 * Return the block size of the digest algorithm.
 */
   public int blockSize ()
   {
      // Sixteen 32-bit words. update() and padMessage() compare bufferLength against this value,
      // so it must match the 64-byte buffer.
      return 64;
   }

   public Object clone ()
   {
      // The new instance has fresh states. spareState needs no copying because computeCurrent()
      // overwrites it before reading it.
      MD4 retval = new MD4();

      // copyTo does not copy block, which is rebuilt from buffer by decodeWords before every
      // transform.
      this.state.copyTo (retval.state);
      System.arraycopy(this.digestBits, 0,
                       retval.digestBits, 0, this.digestBits.length);
      retval.digestValid = this.digestValid;

      return retval;
   }
   
   public void computeCurrent ()
   {
      /*
       * The approach here is to pad this state and then run it through
       * transform().
       */
      this.state.copyTo (this.spareState);

      // These arrays belong to the state that is about to be padded. That state stays this.state
      // until the swap at the end.
      byte[] savedBuffer = this.state.buffer;
      int[] savedBlock   = this.state.block;
      padMessage();
      // The length comes from spareState, the copy made before padding, because the padding bytes
      // raised this.state.bitCount. The bytes go low first: "abc" has bitCount 24, written as 0x18
      // followed by seven zero bytes.
      update ((byte)(this.spareState.bitCount));
      update ((byte)(this.spareState.bitCount>>8));
      update ((byte)(this.spareState.bitCount>>16));
      update ((byte)(this.spareState.bitCount>>24));
      update ((byte)(this.spareState.bitCount>>32));
      update ((byte)(this.spareState.bitCount>>40));
      update ((byte)(this.spareState.bitCount>>48));
      update ((byte)(this.spareState.bitCount>>56));

      // After the eighth length byte, bufferLength is 64, but update(byte) transforms a full
      // buffer only when the next byte arrives, so the last block is transformed here.
      decodeWords (savedBuffer, savedBlock);
      this.transform();
      encodeWords (this.state.registers, this.digestBits);
      this.digestValid = true;
         
      // The padded state becomes scratch and the snapshot becomes live again, so later updates
      // extend the message as if no digest had been taken.
      MD4State swap = this.state;
      this.state = this.spareState;
      this.spareState = swap;
   }

   public AlgorithmIdentifier getAlgID ()
   {
      // Builds the identifier from the ASN1Utils.rsaID prefix followed by 2 and 4, as a new object
      // on each call.
      return new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 2, 4));
   }

   public int getDigestLength ()
   {
      return 16;
   }

   protected MessageDigest.MDState getState ()
   {
      // Returns the live state rather than a copy, so changes to it alter this digest.
      return this.state;
   }

/**
 * Reset the hash computation back to its initial state.
 */
   public void init ()
   {
      // The null check lets init run before state is assigned. Clearing digestValid marks
      // digestBits as stale.
      if (this.state!=null) this.state.init();
      digestValid = false;
   }

   protected void setState (MessageDigest.MDState state)
   {
      // copyTo throws IllegalArgumentException unless the argument is exactly an MD4State. The
      // contents are copied into this digest's own state object, so later updates leave the
      // caller's object untouched.
      state.copyTo (this.state);
      digestValid = false;
   }

/**
 * Feed a byte into the hash.
 */
   // This entry point must be kept quick.
   // Actual work is done in the transform() routine that operates
   // on blocks
   public void update (byte aByte)
   {
      byte[] buffer = this.state.buffer;
      int[]  block  = this.state.block;

      // The flush is lazy: a full buffer is transformed only when another byte arrives, so
      // bufferLength may be 64 between calls.
      if (this.state.bufferLength == this.blockSize()) {
         decodeWords (buffer, block);
         this.transform();
         this.state.bufferLength = 0;
      }
      buffer[this.state.bufferLength++] = aByte;
      this.state.bitCount += 8;
      digestValid = false;

   }

   public void update (byte[] bytes, int ofs, int len)
   {
      digestValid = false;
      byte[] buffer = this.state.buffer;
      int[] block = this.state.block;
      int srcIndex = ofs;
      int lenLeft = len;
      // The bit count covers the whole range up front. Casting before the shift matters: a len of
      // 300,000,000 gives 2,400,000,000 bits, which exceeds the int range.
      this.state.bitCount += ((long) len << 3);
      while (lenLeft>0) {
         int spaceLeft = this.blockSize() - this.state.bufferLength;
         // The test is strictly less-than, so a chunk that exactly fills the buffer takes the else
         // branch and is transformed at once, leaving bufferLength at 0. If the buffer is already
         // 64 bytes, spaceLeft is 0, and the else branch copies nothing and transforms the pending
         // block.
         if (lenLeft < spaceLeft) {
            System.arraycopy(bytes, srcIndex,
                             buffer, this.state.bufferLength,
                             lenLeft);
            this.state.bufferLength += lenLeft;
            lenLeft = 0;
         }
         else {
            System.arraycopy(bytes, srcIndex,
                             buffer, this.state.bufferLength,
                             spaceLeft);
            lenLeft -= spaceLeft;
            srcIndex += spaceLeft;
            decodeWords (buffer, block);
            transform();
            this.state.bufferLength = 0;
         }
      }
   }

   /**
    * Holds the per-message data. registers is the chaining value, buffer holds pending bytes, and
    * block is scratch for the decoded words. MD4 reads and writes these fields directly.
    */
   final class MD4State
      extends MDState
   {
      long bitCount;
      int bufferLength;
      byte[] buffer;
      int[] block;
      int[] registers;

      MD4State ()
      {
         this.buffer    = new byte[64];
         this.block     = new int[this.buffer.length/4];
         this.registers = new int[4];
         this.init();
      }

      public Object clone ()
      {
         MD4State retval = new MD4State();
         this.copyTo (retval);
         return retval;
      }

      public void copyTo (MDState aState)
      {
         // Requires an exact class match, so any other MDState is rejected before the cast.
         if (this.getClass() != aState.getClass()) {
            throw new IllegalArgumentException ("MD4State required");
         }
         MD4State other = (MD4State) aState;

         other.bitCount     = this.bitCount;
         other.bufferLength = this.bufferLength;
         System.arraycopy (this.buffer, 0, other.buffer, 0, 64);
         System.arraycopy (this.registers, 0, other.registers, 0, 4);
      }

      public void init ()
      {
         // Standard MD4 starting register values. Resetting bufferLength and bitCount discards
         // pending input.
         this.registers[0] = 0x67452301;
         this.registers[1] = 0xefcdab89;
         this.registers[2] = 0x98badcfe;
         this.registers[3] = 0x10325476;
         this.bufferLength = 0;
         this.bitCount     = 0;
      }
   }

   private MD4State state;
   private MD4State spareState;

   static public void main (String[] args)
   {
      // Each case calls init() before computeDigest so that earlier cases do not carry over, and
      // prints the expected hex above the computed one. Any exception is only printed.
      try {
         System.out.println ("MD4 Test Suite");
         MD4 md4 = new MD4();
         System.out.println ("MD4[] = 31d6cfe0d16ae931b73c59d7e0c089c0");
         md4.init();
         System.out.println ("=> " +
                             Utils.toHexString (md4.computeDigest (
                                                   new byte[0])));
         System.out.println ("MD4[a] = bde52cb31de33e46245e05fbdbd6fb24");
         md4.init();
         System.out.println ("=> " +
                             Utils.toHexString (md4.computeDigest (
                                                   "a".getBytes())));
         System.out.println ("MD4[abc] = a448017aaf21d8525fc10ae87aa6729d");
         md4.init();
         System.out.println ("=> " +
                             Utils.toHexString (md4.computeDigest (
                                                   "abc".getBytes())));
         System.out.println ("MD4[message digest] = "+
                             "d9130a8164549fe818874806e1c7014b");
         md4.init();
         System.out.println ("=> " +
                             Utils.toHexString (md4.computeDigest (
                                                   "message digest".
                                                   getBytes())));
         System.out.println ("MD4[abcdefghijklmnopqrstuvwxyz] = "+
                             "d79e1c308aa5bbcdeea8ed63df412da9");
         md4.init();
         System.out.println ("=> " +
                             Utils.toHexString (md4.computeDigest (
                                                   "abcdefghijklmnopqrstuvwxyz".
                                                   getBytes())));
         System.out.println("MD4[ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
                            "abcdefghijklmnopqrstuvwxyz"+
                            "0123456789] = "+
                            "043f8582f241db351ce627e153e7f0e4");
         md4.init();
         System.out.println ("=> " +
                             Utils.toHexString (md4.computeDigest (
                           "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".
                                                   getBytes())));
         // This 80-digit input is longer than one 64-byte block.
         System.out.println("MD4[1234567890123456789012345678901234567"+
                            "8901234567890123456789012345678901234567890] = "+
                            "e33b4ddc9c38f2199c3e7b164fcc0536");
         md4.init();
         System.out.println ("=> " +
                             Utils.toHexString (md4.computeDigest ("12345678901234567890123456789012345678901234567890123456789012345678901234567890".
                                                   getBytes())));
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
}
