/*
 * Supplies DSA domain parameters and key pairs. getParameters returns one of three fixed parameter
 * sets for 512, 768 or 1024 bits, and for any other size generateParameters searches for new p, q
 * and g with seeded SHA-1 hashing and primality tests. A generator instance must first get
 * parameters, either through initialize or through setAlgID with DSAParams parameters.
 * generateKeyPair then draws a private x below q and derives y = g^x mod p.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.math.Prime;

import java.math.BigInteger;

public class DSAKeyPairGenerator extends KeyPairGenerator {

    /**
     * Fixed parameter sets; getParameters hands out these same static instances, not copies.
     */
    protected static final DSAParams params512 = new DSAParams(
        // p
		new BigInteger("12492156315694258518438122119006323799237110162140490763848993256055871214032560900677394116414321425392480831123940478668629071213037930849067708987561797"),
		// q
		new BigInteger("801990017674004996592495372795475144432167785027"),
		// g
		new BigInteger("2416161294771127319901315666703790942713833681450164303616597296690475377189730893345413708325615307310225313979735602963720957950755258782529372026391641")
    );

    protected static final DSAParams params768 = new DSAParams(
        // p
		new BigInteger("847198100946155561710307399779508173184457128156664161164146219421882327915073475669013220667420258484908654810304407590381994918086595198517076267445552648272351841808065130519547223061029101550004978958642084687668586641485517199"),
		// q
		new BigInteger("822710224377225222128937326700907925490005902807"),
		// g
		new BigInteger("774809834959489591459661268156343047964339133423157824672710776212233910908008334483365011387676918733816159938484546866731411707418746020651507449962477749235816006996558751009410902691182747947857176879528177046533903302222963959")
    );

    protected static final DSAParams params1024 = new DSAParams(
        // p
		new BigInteger("161756768501353294066626183132608614763109713347781303307809494201788145786086766632565723776515877527063255282137713643496150680763718237323344135572062802611728216674705098439563128548289535101877916048620151565468004419332049256669008213336599980552248203559391936808645815662034554991029528611306511263023"),
		// q
		new BigInteger("1079797971804353485335126622997120532804240961111"),
		// g
		new BigInteger("6530309311322880764774476607659473863630893214684539533075034340133395178524950590072708632400423957022360602591219745803762207151326446958725779643269855471917579006976398481954391601082152120248406291574749383155233113276975161340818874285909301731513558916061705580890998449766759627672339082497014715890")
    );

	/**
	 * Generates parameters from a fresh random seed.
	 */
	public static DSAParams generateParameters(
            int bitLength,
            RandomBitsSource rbs) {
       return generateParameters(bitLength, null, rbs);
    }

	/**
	 * A seed is used only if it is exactly 20 bytes; any other length, or null, makes the first
	 * attempt pick a random seed. Example with bitLength 1024: count = 1023/160 = 6, so W holds 7
	 * SHA-1 outputs (140 bytes), and twoToN_1 = 2^1023 sets the lower bound for p.
	 */
	public static DSAParams generateParameters(
            int bitLength,
            byte[] seed,
            RandomBitsSource rbs) {
		int length = 20;
        byte[] currentSeed = new byte[length];
        byte[] primalCandidate = new byte[length];

        boolean getSeed;
        if (seed != null && seed.length == length) {
			getSeed = false;
            System.arraycopy(seed, 0, currentSeed, 0, length);
        } else {
			// After the first q attempt getSeed is forced true, so a supplied seed is tried once
			// and every retry draws a random one.
			getSeed = true;
		}

        BigInteger bigVal;
        BigInteger primalQ = null, primalP = null, exponent, result;
        int iterations = 0;
        int count = (bitLength - 1) / 160;
		int remain = (bitLength - 1) % 160;

        BigInteger one = BigInteger.valueOf(1);
        BigInteger two = BigInteger.valueOf(2);

		BigInteger twoToN_1 = one.shiftLeft(bitLength - 1);
        BigInteger mask = twoToN_1.subtract(one);

		MessageDigest sha1Digest;
		try {
			sha1Digest = MessageDigest.getInstance(AlgID.sha_1);
		} catch (AlgorithmIdentifierException e) {
			throw new RuntimeException("SHA1 class not found. " + e.toString());
		}

		byte[] U = new byte[length];
		byte[] W = new byte[(count + 1) * length];
		int k;
        while (true) {

			// Get q

			while (true) {

				// Prime number generation per NIST FIPS 186

				// 1. pick a random seed unless one was given
				if (getSeed) {
					rbs.randomBytes(currentSeed);
				}
				// Ensures only the first pass can reuse a caller's seed.
				getSeed = true;

				// 2. U = SHA1(seed)
				System.arraycopy(currentSeed, 0, primalCandidate, 0, length);
				sha1Digest.init();
				sha1Digest.update(primalCandidate);
				sha1Digest.computeCurrent();
				System.arraycopy(sha1Digest.digestBits, 0, U, 0, length);

				// 3. seed + 1
				for (k = length - 1; k >= 0; k--) {
					// Adds one to the big-endian byte array with carry, stopping at the first byte
					// that does not wrap to zero. For example, trailing bytes 12 FF become 13 00.
					if ((primalCandidate[k] = (byte)((primalCandidate[k] & 0xff) + 1)) != 0) {
						break;
					}
				}

				// 4. V = SHA1(seed + 1)
				sha1Digest.init();
				sha1Digest.update(primalCandidate);
				sha1Digest.computeCurrent();

				// 5. q = U XOR V with MSB, LSB set
				for (int i = 0; i < length; i++) {
					U[i] ^= sha1Digest.digestBits[i];
				}
				// Setting the top and bottom bits makes q an odd 160-bit value in [2^159, 2^160).
				U[0] |= (byte)0x80;		// set high order bit
				U[length - 1] |= 1;		// set low order bit
				bigVal = new BigInteger(1, U);

				// 6. primality check
				if (Prime.isProbablePrime(bigVal, 100, rbs)) {
					primalQ = bigVal;
					break;
				}
			}
            // Counts the p attempts for the current q; the final count is stored in the returned
            // DSAParams.
            iterations = 0;

			// Get p

            while (iterations < 4096) {
				// 7. W = SHA1 of the following seed values
				// 8. X = (W & mask) + twoToN_1, p = X - (X mod 2q) + 1
				for (k = W.length - length; k >= 0; k -= length) {
					// primalCandidate keeps incrementing from seed+1, so each p attempt hashes
					// fresh counter values. The first hash fills the last 20-byte block of W,
					// making it the least significant part.
					for (int m = length - 1; m >= 0; m--) {
						if ((primalCandidate[m] = (byte)((primalCandidate[m] & 0xff) + 1)) != 0) 	break;
					}
					sha1Digest.init();
					sha1Digest.update(primalCandidate);
					sha1Digest.computeCurrent();
					System.arraycopy(sha1Digest.digestBits, 0, W, k, length);
				}

				bigVal = new BigInteger(1, W);
				// The mask keeps the low bitLength-1 bits, and adding 2^(bitLength-1) puts X in
				// [2^(bitLength-1), 2^bitLength).
				bigVal = bigVal.and(mask);
				bigVal = bigVal.add(twoToN_1);
				// Subtracting X mod 2q and adding 1 makes p ≡ 1 (mod 2q), so q divides p-1 as the
				// generator step needs.
				primalP = bigVal.subtract(bigVal.mod(primalQ.shiftLeft(1)));
				primalP = primalP.add(one);

				// 9. check p, which has to be bitlength number and prime; after 4096 tries get a new q
				if ((primalP.compareTo(twoToN_1) >= 0) && 
					Prime.isProbablePrime(primalP, 100, rbs)) {
					break;
				}
                iterations++;
				// Null marks a failed attempt; if all 4096 fail, the outer loop starts over with a
				// new q.
				primalP = null;		// didn't set p
            }
			if (primalP == null) {
				continue;
			}

            // Generate generator g = h^((p-1)/q) mod p

        	exponent = (primalP.subtract(one)).divide(primalQ);
            // Tries h = 2, 3, ... until h^((p-1)/q) mod p differs from 1; that value becomes g.
            bigVal = two;
            primalP.bitLength();
            while (true) {
                result = bigVal.modPow(exponent, primalP);
                if (result.compareTo(one) != 0)  {
					return new DSAParams(primalP, primalQ, result, currentSeed, iterations);
                } 
                bigVal = bigVal.add(one);
            }
        }
	}

	/**
	 * Only 512, 768 and 1024 take the fixed sets; any other length runs the full search with rbs.
	 */
	public static DSAParams getParameters(
            int bitLength,
            RandomBitsSource rbs) {

       if (bitLength == 512) {
            return params512;
       } else if (bitLength == 768) {
            return params768;
       } else if (bitLength == 1024) {
            return params1024;
       } else {
            return generateParameters(bitLength, rbs);
       }
    }

    /**
     * Turns a missing class into the unchecked NoClassDefFoundError.
     */
    static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Must be set before generateKeyPair, which otherwise fails with NullPointerException on
	 * params.getQ().
	 */
	private DSAParams params;
	/**
	 * Its OID is stamped on both generated keys; setAlgID can switch it to the older DSA
	 * identifier.
	 */
	private AlgorithmIdentifier algID = AlgID.dsa;

    /**
     * x is drawn with q's bit length and redrawn until 1 < x < q. The public key is y = g^x mod p,
     * and both keys share the same params object.
     */
    public KeyPair generateKeyPair() {
		BigInteger q = params.getQ();
		BigInteger p = params.getP();
		BigInteger g = params.getG();

        BigInteger one = BigInteger.valueOf(1);
		int qBitLen = q.bitLength();

		BigInteger x;
		BigInteger y;
		// Falls back to the default random source when none was set.
		if (rbs == null) {
			rbs = RandomBitsSource.getDefault();
		}
        do {
            x = rbs.randomBigInteger(qBitLen);
        } while ((x.compareTo(one) <= 0) || (x.compareTo(q) >= 0));

        y = g.modPow(x, p);

		DSAPublicKey pub = new DSAPublicKey(y, params);
        DSAPrivateKey pvt = new DSAPrivateKey(x, params);

		pub.setKeyAlgOID(algID.getOID());
		pvt.setKeyAlgOID(algID.getOID());

        return new KeyPair(pub, pvt);
    }

	public String getAlgorithm() {
		return "DSA";
	}

    /**
     * Chooses parameters by modulus size, so 512, 768 and 1024 are instant and other sizes may run
     * a long search.
     */
    public void initialize(int modulus, RandomBitsSource rbs) {
		initialize(getParameters(modulus, rbs), rbs);
    }

    public void initialize(DSAParams params, RandomBitsSource r) {
		this.params = params;
		setRandomBitsSource(r);
	}

	/**
	 * Only the current and older DSA identifiers pass. ASN.1 NULL parameters are ignored; any
	 * other parameter object is cast to DSAParams, which throws ClassCastException if it is not
	 * one.
	 */
	public void setAlgID(AlgorithmIdentifier id) throws AlgorithmIdentifierException {
		if (!id.equals(AlgID.dsa) && !id.equals(AlgID.dsaOld)) {
			throw new AlgorithmIdentifierException("Unknown DSA key algorithm identifier");
		}
		algID = id;
		ASN1Object params = id.getParameters();
		// The ASN1Null class is loaded on first need and cached in nullClass.
		if (params != null && params.getClass() != (nullClass != null ? nullClass : (nullClass = loadClass("com.ixvetro.ASN1.ASN1Null")))) {
			this.params = (DSAParams)params;
		}
	}

	/**
	 * Lazily filled cache of the ASN1Null class used by setAlgID.
	 */
	static Class nullClass;
}
