package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.OIDManager;

/** Utility class for generating random keys for a given algorithm.  The
    returned key should have the required parity bits set to the
    correct values. */
public class SymmetricKeyGenerator {
    /** Length of an arcfour (RC4) key in bytes. */
    protected static final int ARCFOUR_DEFAULT_LENGTH = 16;

    /** Length of a Blowfish key in bytes. */
    protected static final int BLOWFISH_DEFAULT_LENGTH = 16;

    /** Length of a DES ebc/cbc key in bytes. */
    protected static final int DES_DEFAULT_LENGTH = 8;

    /** Length of a DES-EDE3-CBC key in bytes. */
    protected static final int DES_EDE3_DEFAULT_LENGTH = 24;

    /** Default length of an RC2 key in bytes. */
    protected static final int RC2_DEFAULT_LENGTH = 16;

    /** The algorithm ID of the key which will be generated. */
    protected AlgorithmIdentifier algID;

    /** Length of the keys to generate in bytes. */
    private int keyLength;

    /** Fill a new array of byteCount bytes from the given source. */
    static byte[] generateRandomBytes(RandomBitsSource rbs, int byteCount) {
	byte[] ret = new byte[byteCount];
	// The source fills the whole array.
	rbs.randomBytes(ret);
	return ret;
    }

    /** Create a SymmetricKeyGenerator based on algorithm type.  Find
        it based on an AlgorithmIdentifier. */
    public static SymmetricKeyGenerator getInstance(AlgorithmIdentifier algID)
	    throws IllegalArgumentException {
	/* Instantiate generator. */
	Class classInfo = OIDManager.getOIDManager().getMapping(
		algID.getOID(), "symmetricKeyGenerator");
	if (classInfo == null)
	    throw new IllegalArgumentException(
		    "Can not find a symmetric key generator for this algorithm ID.");
	else {
	    try {
		SymmetricKeyGenerator kpGen = (SymmetricKeyGenerator) classInfo
			.newInstance();
		// setAlgID() also fixes the default key length. An unknown OID fails there and is rethrown
		// as IllegalArgumentException.
		kpGen.setAlgID(algID);
		return kpGen;
	    } catch (IllegalAccessException e) {
		throw new IllegalArgumentException("Unable to access "
			+ classInfo + ":" + e.toString());
	    } catch (InstantiationException e) {
		throw new IllegalArgumentException("Unable to instantiate "
			+ classInfo + ":" + e.toString());
	    } catch (ClassCastException e) {
		throw new IllegalArgumentException(e.toString());
	    } catch (AlgorithmIdentifierException e) {
		throw new IllegalArgumentException(e.toString());
	    }
	}
    }

    /** Generate a new, randomly selected key. */
    public SymmetricKey generateKey() {
	// Uses the length chosen by setAlgID(). That length is 0 if setAlgID() has not been called.
	return generateKey(RandomBitsSource.getDefault());
    }

    /** Generate a new, randomly selected key of a given length in
     * bytes.
     */
    public SymmetricKey generateKey(int lengthBytes) {
	return generateKey(RandomBitsSource.getDefault(), lengthBytes);
    }

    /** Generate a new, randomly selected key using the RandomBitsSource
        provided. */
    public SymmetricKey generateKey(RandomBitsSource rbSource) {
	return generateKey(rbSource, keyLength);
    }

    /** Generate a new, randomly selected key using the RandomBitsSource
        provided, using the length in bytes provided. */
    public SymmetricKey generateKey(RandomBitsSource rbSource, int lengthBytes) {
	byte[] keyData = null;
	SymmetricKey sk = null;
	// The length is used as given and is not checked against the algorithm.
	keyData = new byte[lengthBytes];
	ASN1ObjectID algOID = algID.getOID();
	if (algOID.equals(AlgID.desCBC.getOID())
		|| algOID.equals(AlgID.desECB.getOID())
		|| algOID.equals(AlgID.DES_EDE3_CBC.getOID())
		|| algOID.equals(AlgID.DES_EDE3_ECB.getOID())) {
	    DESKey key;
	    // Random bytes are drawn again until the key is neither weak, semi-weak nor possibly weak.
	    // Parity is set before each test.
	    do {
		rbSource.randomBytes(keyData);
		key = new DESKey(keyData, algID);
		// Set on every pass, so the key that passed the tests is the one returned.
		sk = key;
		key.setParity(1);
	    } while (key.isWeak() || key.isSemiWeak() || key.isPossiblyWeak());
	} else {
	    rbSource.randomBytes(keyData);
	    sk = new SymmetricKey(keyData, algID);
	}
	return sk;
    }

    /** Return the algorithm ID of keys which will be created. */
    public AlgorithmIdentifier getAlgID() {
	return algID;
    }

    /** Set the algorithm ID which keys will be created for. */
    public void setAlgID(AlgorithmIdentifier algID)
	    throws AlgorithmIdentifierException {
	ASN1ObjectID algOID = algID.getOID();
	if (algOID.equals(AlgID.RC2_CBC.getOID())) {
	    int keyLenInBytes = 0;
	    // The RC2 effective key length is in bits, e.g. 40 bits gives 5 bytes. A result of 0,
	    // including any length under 8 bits, falls back to the default.
	    if (algID instanceof RC2AlgorithmIdentifier)
		keyLenInBytes = ((RC2AlgorithmIdentifier) algID).
		    getEffectiveKeyLength() / 8;
	    this.keyLength = keyLenInBytes > 0 ? keyLenInBytes
		    : RC2_DEFAULT_LENGTH;
	} else if (algOID.equals(AlgID.desCBC.getOID())
		|| algOID.equals(AlgID.desECB.getOID()))
	    this.keyLength = DES_DEFAULT_LENGTH;
	else if (algOID.equals(AlgID.DES_EDE3_CBC.getOID())
		|| algOID.equals(AlgID.DES_EDE3_ECB.getOID()))
	    this.keyLength = DES_EDE3_DEFAULT_LENGTH;
	else if (algOID.equals(AlgID.blowfishECB.getOID())
		|| algOID.equals(AlgID.blowfishCBC.getOID()))
	    this.keyLength = BLOWFISH_DEFAULT_LENGTH;
	else if (algOID.equals(AlgID.RC4.getOID()))
	    this.keyLength = ARCFOUR_DEFAULT_LENGTH;
	else if (algOID.equals(AlgID.aes128_ECB.getOID())
		|| algOID.equals(AlgID.aes128_CBC.getOID()))
	    this.keyLength = 16;
	else if (algOID.equals(AlgID.aes192_ECB.getOID())
		|| algOID.equals(AlgID.aes192_CBC.getOID()))
	    this.keyLength = 24;
	else if (algOID.equals(AlgID.aes256_ECB.getOID())
		|| algOID.equals(AlgID.aes256_CBC.getOID()))
	    this.keyLength = 32;
	else
	    throw new AlgorithmIdentifierException("unknown symmetric key algorithm");
	// Stored only after a length is found. An unknown OID throws and leaves the old ID and length
	// in place.
	this.algID = algID;
    }
}
