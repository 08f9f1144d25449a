/*
 * Computes the 16-byte MD5 digest with the same buffering, padding and state-swap scheme as the
 * MD4 class. Bytes collect in the 64-byte buffer of an MD5State. Full buffers are decoded into
 * sixteen little-endian words and mixed into four registers by transform(), which runs 64 steps in
 * four rounds. computeCurrent() snapshots the state into spareState, pads and appends the bit
 * length, and transforms the final block. It then writes the registers to digestBits and swaps the
 * states, so hashing can continue from the unpadded snapshot.
 */
package com.ixvetro.crypto;

final public class MD5 extends
      com.ixvetro.crypto.MessageDigest
{
/*
 * Create a new instance of the MD5 message digest algorithm
 */
   public MD5 ()
   {
      // state takes the input, and spareState is scratch that computeCurrent() overwrites with a
      // pre-padding copy.
      this.state      = new MD5State();
      this.spareState = new MD5State();
      this.digestBits = new byte[this.getDigestLength()];
      this.digestValid = false;
   }


//////////////////
// Main MD5 Guts
//

   // The actual series of transforms

   private void transform ()
   {
      int[] block = this.state.block;
      int aa, bb, cc, dd;
      int a0, b0, c0, d0;

      // a0..d0 feed only the first four steps; aa..dd then carry the running values through all 64
      // steps.
      a0 = aa = this.state.registers[0];
      b0 = bb = this.state.registers[1];
      c0 = cc = this.state.registers[2];
      d0 = dd = this.state.registers[3];

      final int    S11   = 7;
      final int    S12   = 12;
      final int    S13   = 17;
      final int    S14   =  22;

      // Round 1 takes words 0..15 in order. The last argument is a per-step additive constant,
      // written as a signed int.
      aa = stepF(a0, b0, c0, d0, block,  0, S11, -680876936); /* 1 */
      dd = stepF(d0, aa, b0, c0, block,  1, S12, -389564586); /* 2 */
      cc = stepF(c0, dd, aa, b0, block,  2, S13, 606105819); /* 3 */
      bb = stepF(b0, cc, dd, aa, block,  3, S14, -1044525330); /* 4 */
      aa = stepF(aa, bb, cc, dd, block,  4, S11, -176418897); /* 5 */
      dd = stepF(dd, aa, bb, cc, block,  5, S12, 1200080426); /* 6 */
      cc = stepF(cc, dd, aa, bb, block,  6, S13, -1473231341); /* 7 */
      bb = stepF(bb, cc, dd, aa, block,  7, S14, -45705983); /* 8 */
      aa = stepF(aa, bb, cc, dd, block,  8, S11, 1770035416); /* 9 */
      dd = stepF(dd, aa, bb, cc, block,  9, S12, -1958414417); /* 10 */
      cc = stepF(cc, dd, aa, bb, block, 10, S13, -42063); /* 11 */
      bb = stepF(bb, cc, dd, aa, block, 11, S14, -1990404162); /* 12 */
      aa = stepF(aa, bb, cc, dd, block, 12, S11, 1804603682); /* 13 */
      dd = stepF(dd, aa, bb, cc, block, 13, S12, -40341101); /* 14 */
      cc = stepF(cc, dd, aa, bb, block, 14, S13, -1502002290); /* 15 */
      bb = stepF(bb, cc, dd, aa, block, 15, S14, 1236535329); /* 16 */

      final int    S21 =  5;
      final int    S22 =  9;
      final int    S23 =  14;
      final int    S24 = 20;

      // Round 2 takes word (1 + 5i) mod 16 at step i: 1, 6, 11, 0, 5, ...
      aa = stepG(aa, bb, cc, dd, block,  1, S21, -165796510); /* 17 */
      dd = stepG(dd, aa, bb, cc, block,  6, S22, -1069501632); /* 18 */
      cc = stepG(cc, dd, aa, bb, block, 11, S23, 643717713); /* 19 */
      bb = stepG(bb, cc, dd, aa, block,  0, S24, -373897302); /* 20 */
      aa = stepG(aa, bb, cc, dd, block,  5, S21, -701558691); /* 21 */
      dd = stepG(dd, aa, bb, cc, block, 10, S22, 38016083); /* 22 */
      cc = stepG(cc, dd, aa, bb, block, 15, S23, -660478335); /* 23 */
      bb = stepG(bb, cc, dd, aa, block,  4, S24, -405537848); /* 24 */
      aa = stepG(aa, bb, cc, dd, block,  9, S21, 568446438); /* 25 */
      dd = stepG(dd, aa, bb, cc, block, 14, S22, -1019803690); /* 26 */
      cc = stepG(cc, dd, aa, bb, block,  3, S23, -187363961); /* 27 */
      bb = stepG(bb, cc, dd, aa, block,  8, S24, 1163531501); /* 28 */
      aa = stepG(aa, bb, cc, dd, block, 13, S21, -1444681467); /* 29 */
      dd = stepG(dd, aa, bb, cc, block,  2, S22, -51403784); /* 30 */
      cc = stepG(cc, dd, aa, bb, block,  7, S23, 1735328473); /* 31 */
      bb = stepG(bb, cc, dd, aa, block, 12, S24, -1926607734); /* 32 */

      final int    S31 =  4;
      final int    S32 =  11;
      final int    S33 = 16;
      final int    S34 = 23;

      // Round 3 takes word (5 + 3i) mod 16: 5, 8, 11, 14, 1, ...
      aa = stepH(aa, bb, cc, dd, block,  5, S31, -378558); /* 33 */
      dd = stepH(dd, aa, bb, cc, block,  8, S32, -2022574463); /* 34 */
      cc = stepH(cc, dd, aa, bb, block, 11, S33, 1839030562); /* 35 */
      bb = stepH(bb, cc, dd, aa, block, 14, S34, -35309556); /* 36 */
      aa = stepH(aa, bb, cc, dd, block,  1, S31, -1530992060); /* 37 */
      dd = stepH(dd, aa, bb, cc, block,  4, S32, 1272893353); /* 38 */
      cc = stepH(cc, dd, aa, bb, block,  7, S33, -155497632); /* 39 */
      bb = stepH(bb, cc, dd, aa, block, 10, S34, -1094730640); /* 40 */
      aa = stepH(aa, bb, cc, dd, block, 13, S31, 681279174); /* 41 */
      dd = stepH(dd, aa, bb, cc, block,  0, S32, -358537222); /* 42 */
      cc = stepH(cc, dd, aa, bb, block,  3, S33, -722521979); /* 43 */
      bb = stepH(bb, cc, dd, aa, block,  6, S34, 76029189); /* 44 */
      aa = stepH(aa, bb, cc, dd, block,  9, S31, -640364487); /* 45 */
      dd = stepH(dd, aa, bb, cc, block, 12, S32, -421815835); /* 46 */
      cc = stepH(cc, dd, aa, bb, block, 15, S33, 530742520); /* 47 */
      bb = stepH(bb, cc, dd, aa, block,  2, S34, -995338651); /* 48 */

      final int    S41 =  6;
      final int    S42 =  10;
      final int    S43 = 15;
      final int    S44 = 21;

      // Round 4 takes word (7i) mod 16: 0, 7, 14, 5, 12, ...
      aa = stepI(aa, bb, cc, dd, block,  0, S41, -198630844); /* 49 */
      dd = stepI(dd, aa, bb, cc, block,  7, S42, 1126891415); /* 50 */
      cc = stepI(cc, dd, aa, bb, block, 14, S43, -1416354905); /* 51 */
      bb = stepI(bb, cc, dd, aa, block,  5, S44, -57434055); /* 52 */
      aa = stepI(aa, bb, cc, dd, block, 12, S41, 1700485571); /* 53 */
      dd = stepI(dd, aa, bb, cc, block,  3, S42, -1894986606); /* 54 */
      cc = stepI(cc, dd, aa, bb, block, 10, S43, -1051523); /* 55 */
      bb = stepI(bb, cc, dd, aa, block,  1, S44, -2054922799); /* 56 */
      aa = stepI(aa, bb, cc, dd, block,  8, S41, 1873313359); /* 57 */
      dd = stepI(dd, aa, bb, cc, block, 15, S42, -30611744); /* 58 */
      cc = stepI(cc, dd, aa, bb, block,  6, S43, -1560198380); /* 59 */
      bb = stepI(bb, cc, dd, aa, block, 13, S44, 1309151649); /* 60 */
      aa = stepI(aa, bb, cc, dd, block,  4, S41, -145523070); /* 61 */
      dd = stepI(dd, aa, bb, cc, block, 11, S42, -1120210379); /* 62 */
      cc = stepI(cc, dd, aa, bb, block,  2, S43, 718787259); /* 63 */
      bb = stepI(bb, cc, dd, aa, block,  9, S44, -343485551); /* 64 */

      // The feed-forward adds each round result to the register modulo 2^32 through int overflow,
      // chaining each block to the previous ones.
      this.state.registers[0] += aa;
      this.state.registers[1] += bb;
      this.state.registers[2] += cc;
      this.state.registers[3] += dd;
   }

   private static int stepF(int a, int b, int c, int d, int[] x, int k,
                            int s, int t)
   {
      // Takes c where a bit of b is 1 and d where it is 0, adds a, the message word and constant
      // t, and rotates. Unlike the MD4 steps, every MD5 step adds b to the rotated value.
      return b +
         rotateLeft ((b & c | ~b & d) + a + x[k] + t, s);
   }

   private static int stepG(int a, int b, int c, int d, int[] x, int k,
                            int s, int t)
   {
      // Takes b where a bit of d is 1 and c where it is 0.
      return b +
         rotateLeft((b & d | c & ~d) +  a + x[k] + t, s);
   }

   private static int stepH(int a, int b, int c, int d, int[] x, int k,
                            int s, int t)
   {
      // Parity of b, c and d.
      return b +
         rotateLeft ((b ^ c ^ d) + a + x[k] + t, s);
   }

   private static int stepI(int a, int b, int c, int d, int[] x, int k,
                            int s, int t)
   {
      // Combines c with b OR NOT d using XOR. The shifts across all rounds run from 4 to 23, which
      // is within the 1..31 that rotateLeft handles.
      return b +
         rotateLeft ((c ^ (b | ~d)) + a + x[k] + t, s);
   }


   private static int rotateLeft (int val, int nBits)
   {
      return (val << nBits) | (val >>> (32-nBits));
   }



//////////
// Util
//

   private int packWord (byte b0, byte b1, byte b2, byte b3)
   {
      // Little-endian packing; the 0xff masks keep negative bytes from sign-extending into higher
      // bits.
      return (b0 & 0xff)         |
             ((b1 & 0xff) <<  8) |
             ((b2 & 0xff) << 16) |
             ((b3 & 0xff) << 24);
   }

   private void decodeWords (byte[] bytes, int[] into)
   {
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
         // Writes each word low byte first, so register 0x67452301 yields 01 23 45 67.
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

      // The length field needs offset 56. At bufferLength 58 after the 0x80 byte, the pad is
      // 64-58+56 = 62 bytes: six complete the block and 56 start the next. At 40 it is 16 bytes,
      // and at 56 none.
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
// Inherited methods from MessageDigest
//

   public String algName ()
   {
      return "MD5";
   }

/**
 * Return the block size of the digest algorithm.
 */
   public int blockSize ()
   {
      // Must equal the 64-byte buffer length, since update() and padMessage() test bufferLength
      // against it.
      return 64;
   }

   public Object clone ()
   {
      // spareState is not copied because computeCurrent() fills it before use.
      MD5 retval = new MD5();

      this.state.copyTo (retval.state);
      System.arraycopy(this.digestBits, 0,
                       retval.digestBits, 0,
                       this.digestBits.length);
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

      // These are the live state's arrays, which stay this.state until the swap below.
      byte[] savedBuffer = this.state.buffer;
      int[] savedBlock   = this.state.block;
      padMessage();
      // The count comes from the pre-padding snapshot, since padding bytes also raised
      // this.state.bitCount. It is written low byte first: 14 input bytes give 112 bits, so 0x70
      // and seven zeros.
      update ((byte)(this.spareState.bitCount));
      update ((byte)(this.spareState.bitCount>>8));
      update ((byte)(this.spareState.bitCount>>16));
      update ((byte)(this.spareState.bitCount>>24));
      update ((byte)(this.spareState.bitCount>>32));
      update ((byte)(this.spareState.bitCount>>40));
      update ((byte)(this.spareState.bitCount>>48));
      update ((byte)(this.spareState.bitCount>>56));

      // The eighth length byte leaves the buffer full but untransformed, because update(byte)
      // flushes lazily, so the final block is processed here.
      decodeWords (savedBuffer, savedBlock);
      this.transform();
      encodeWords (this.state.registers, this.digestBits);
      this.digestValid = true;

      
     // Restores the unpadded snapshot as the live state; the padded copy becomes scratch.
     MD5State swap = this.state;
      this.state = this.spareState;
      this.spareState = swap;
   }

   public AlgorithmIdentifier getAlgID ()
   {
      // Returns the shared AlgID.md5 value rather than building a new identifier.
      return AlgID.md5;
   }

   public int getDigestLength ()
   {
      return 16;
   }

   protected MessageDigest.MDState getState ()
   {
      // Returns the live state, not a copy.
      return this.state;
   }

/**
 * Reset the hash computation back to its initial state.
 */
   public void init ()
   {
      // Skips the reset when state is not yet assigned; digestValid is cleared either way.
      if (this.state!=null) this.state.init();
      digestValid = false;
   }

   protected void setState (MessageDigest.MDState state)
   {
      // Throws IllegalArgumentException unless the argument is exactly an MD5State; its contents
      // are copied, not its reference kept.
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

      // A full buffer is transformed only when the next byte arrives, so bufferLength may sit at
      // 64 between calls.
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
      // Counts bits for the whole range before copying; the long cast keeps len * 8 from
      // overflowing int.
      this.state.bitCount += ((long) len << 3);
      while (lenLeft>0) {
         int spaceLeft = this.blockSize() - this.state.bufferLength;
         // A chunk that exactly fills the buffer takes the else branch and is transformed right
         // away. A buffer already at 64 gives spaceLeft 0, so that branch simply transforms the
         // pending block.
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
    * The registers carry the chaining value between blocks, buffer keeps up to 64 pending bytes,
    * and block is scratch that decodeWords rewrites before each transform.
    */
   final class MD5State
      extends MDState
   {
      long bitCount;
      int bufferLength;
      byte[] buffer;
      int[] block;
      int[] registers;

      MD5State ()
      {
         this.buffer    = new byte[64];
         this.block     = new int[this.buffer.length/4];
         this.registers = new int[4];
         this.init();
      }

      public Object clone ()
      {
         MD5State retval = new MD5State();
         this.copyTo (retval);
         return retval;
      }

      public void copyTo (MDState aState)
      {
         // Only an exact MD5State is accepted; other MDState types raise IllegalArgumentException.
         if (this.getClass() != aState.getClass()) {
            throw new IllegalArgumentException ("MD5State required");
         }
         MD5State other = (MD5State) aState;

         other.bitCount     = this.bitCount;
         other.bufferLength = this.bufferLength;
         System.arraycopy (this.buffer, 0, other.buffer, 0, 64);
         System.arraycopy (this.registers, 0, other.registers, 0, 4);
      }

      public void init ()
      {
         // MD5 uses the same four starting register values as MD4. Resetting bufferLength and
         // bitCount drops pending input.
         this.registers[0] = 0x67452301;
         this.registers[1] = 0xefcdab89;
         this.registers[2] = 0x98badcfe;
         this.registers[3] = 0x10325476;
         this.bufferLength = 0;
         this.bitCount     = 0;
      }
   }

   /*
    * State data
    */
   private MD5State state;
   private MD5State spareState;
}
