package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;

/**
 * An abstract class for a KeyPairGenerator. 
 * Implementations are looked up by algorithm OID.
 */
public abstract class KeyPairGenerator 
{
    /**
     * The source of randomness used to generate key pairs.
     */
    protected RandomBitsSource rbs;

    // Null constructor.
    // Subclasses implement the real thing.
    protected KeyPairGenerator ()
    {
    }

    /**
     * getInstance gives an instance of a KeyPairGenerator of a particular kind.
     * @exception IllegalArgumentException gets thrown for errors.
     */
    public static KeyPairGenerator getInstance (AlgorithmIdentifier ai)
    throws IllegalArgumentException
    {
        // The implementation is looked up by OID under the "keyPairGenerator" mapping.
        Class c = OIDManager.getOIDManager().getMapping(ai.getOID(), "keyPairGenerator");

        if (c == null)
	    throw new IllegalArgumentException(
	        "Can not find a key pair generator for this algorithm ID.");

        KeyPairGenerator kpg = null;

        try 
        {
	        kpg = (KeyPairGenerator)c.newInstance();
            // setAlgID() is inside the try, so every failure, including
            // AlgorithmIdentifierException, surfaces as an unchecked IllegalArgumentException.
            kpg.setAlgID(ai);
        }
        catch (IllegalAccessException iae)
        {
            throw new IllegalArgumentException("Unable to access "+c+":"+
                iae.toString());
        }
        catch (InstantiationException ie)
        {
            throw new IllegalArgumentException("Unable to instantiate "+c+":"+
                ie.toString());
        }
        catch (ClassCastException cce)
        {
            throw new IllegalArgumentException(cce.toString());
        }
        catch (AlgorithmIdentifierException aie)
        {
            throw new IllegalArgumentException(aie.toString());
        }
        return kpg;
    }

    /*
     * static KeyPairGenerator getInstance(String algName) maps
     * a string name to an AlgorithmIdentifier.
     */
    public static KeyPairGenerator getInstance (String algName)
    throws IllegalArgumentException
    {
    	KeyPairGenerator kpg;
	
    	// Names match exactly and are case-sensitive. "DSAold" selects AlgID.dsaOld, and any other
    	// name throws.
    	if (algName.equals("RSA")) 
        {
    	    kpg = getInstance(AlgID.rsaEncryption);
    	} 
        else if (algName.equals("DSA")) 
        {
    	    kpg = getInstance(AlgID.dsa);
    	} 
        else if (algName.equals("DSAold")) 
        {
    	    kpg = getInstance(AlgID.dsaOld);
    	} 
        else if (algName.equals("Diffie-Hellman")) 
        {
    	    kpg = getInstance(AlgID.dh);
    	} 
        else 
        {
    	    throw new IllegalArgumentException(
    	        "Unrecognized key algorithm: "+algName);
    	}

    	// The generator has its algID set, but not yet a key size or a random source.
    	return kpg;
    }

    /**
     * generateKeyPair() generates a KeyPair that can be used in some encryption 
     * algorithm.
     */
    public abstract KeyPair generateKeyPair();

    /**
     * getAlgorithm() names the algorithm for which this key can be used.
     */
    public abstract String getAlgorithm();

    /**
     * initialize() initializes the generator with a key length and a source of
     * randomness to be used with the KeyPairGenerator.
     */
    public abstract void initialize(int keySize, RandomBitsSource rbs);

    public abstract void setAlgID(AlgorithmIdentifier ai)
    throws AlgorithmIdentifierException;

    /**
     * setRandomBitsSource(RandomBitsSource rbs) 
     * sets the RandomBitsSource used to generate keys with.
     */
    public void setRandomBitsSource(RandomBitsSource rbs) 
    {
        // Only the reference is stored, and subclasses read it through the protected rbs field.
        this.rbs = rbs;
    }

}
