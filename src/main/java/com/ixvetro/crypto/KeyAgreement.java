package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;

/**
 * Implements the KeyAgreement, or key exchange algorithms.
 * These are the ones that give you a secret that both parties agree upon
 * without a non-encrypted exchange (though with caveats regarding the status
 * of the information that allowed you to exchange values, such as prime modulus
 * and shared secret generator).
 *
 * The best-known example of this is Diffie-Hellman.
 */
public abstract class KeyAgreement
{
    protected KeyAgreement ()
    { 
    } 

    /**
     * getInstance(AlgorithmIdentifier) gives an instance of a KeyAgreement
     * algorithm.
     */
    public static KeyAgreement getInstance (AlgorithmIdentifier ai)
    throws AlgorithmIdentifierException
    {
        // The implementation class is looked up by OID under the "keyAgreement" mapping. No
        // mapping gives an AlgorithmIdentifierException.
        Class c = OIDManager.getOIDManager().getMapping(ai.getOID(), "keyAgreement");
 
        if (c == null)
            throw new AlgorithmIdentifierException("No class found for "+
                ai.getOID());

        KeyAgreement keyAgreement = null;

        try
        {
            // The class needs an accessible no-argument constructor. Any reflection failure is
            // reported as an AlgorithmIdentifierException.
            keyAgreement = (KeyAgreement)c.newInstance();
        }
        catch (IllegalAccessException iae)
        {
            throw new AlgorithmIdentifierException("Unable to instantiate "+c+
                ":"+iae.toString());
        }
        catch (InstantiationException ie)
        {
							throw new AlgorithmIdentifierException("Unable to instantiate "+c+
								":"+ie.toString());
		}
		catch (ClassCastException cce)
		{
			// This happens when the mapped class is not a KeyAgreement.
			throw new AlgorithmIdentifierException(
				"Class does not implement KeyAgreement.");
		}
		
        // This call is outside the try, so its AlgorithmIdentifierException reaches the caller
        // unchanged.
        keyAgreement.setAlgID(ai);

		return keyAgreement;
    }

    /**
     * getInstance(PrivateKey) obtains a ready-to-go instance of a KeyAgreement.
     */
    public static KeyAgreement getInstance(PrivateKey pkey)
    throws KeyAgreementException
    {
        // Key-based lookup uses the key's algorithm OID under "useKeyAgreement", not
        // "keyAgreement".
        Class c = OIDManager.getOIDManager().getMapping(pkey.getAlgID().getOID(), "useKeyAgreement");

        if (c == null)
            throw new KeyAgreementException(
            "Cannot find a key agreement algorithm for this key with "+
            pkey.getAlgID().getOID());

        KeyAgreement keyAgreement = null;
		try
		{
			keyAgreement = (KeyAgreement)c.newInstance();
			// This is inside the try, so a rejected key comes back as a KeyAgreementException.
			// setAlgID() is not called on this path.
			keyAgreement.setPrivateKey(pkey);
		}
		catch (IllegalAccessException iae)
		{
			throw new KeyAgreementException("Unable to instantiate "+c+
				":"+iae.toString());
		}
		catch (InstantiationException ie)
		{
			throw new KeyAgreementException("Unable to instantiate "+c+
				":"+ie.toString());
		}
		catch (ClassCastException cce)
		{
			throw new KeyAgreementException(cce.toString());
		}
		catch (InvalidKeyException ike)
		{
			throw new KeyAgreementException(ike.toString());
		}
		return keyAgreement;
    }

    /**
     * getInstance (PublicKey of counterparty) 
     * gives an algorithm with which to derive a shared secret.
     */
    public static KeyAgreement getInstance (PublicKey pkey)
    throws KeyAgreementException
    {
        Class c = OIDManager.getOIDManager().getMapping(pkey.getAlgID().getOID(), "useKeyAgreement");

        if (c == null)
            throw new KeyAgreementException(
                "Can not find a keyAgreement algorithm for this key with "+
                pkey.getAlgID().getOID());

        KeyAgreement keyAgreement = null;

        try
        {
            keyAgreement = (KeyAgreement)c.newInstance();
            // The counterparty key is set inside the try, so an InvalidKeyException is wrapped as
            // a KeyAgreementException.
            keyAgreement.setPublicKey(pkey);
        }
        catch (IllegalAccessException iae)
        {
            throw new KeyAgreementException("Unable to instantiate "+c+":"+
                iae.toString());
        }
        catch (InstantiationException ie)
        {
            throw new KeyAgreementException("Unable to instantiate "+c+":"+
                ie.toString());
        }
        catch (ClassCastException cce)
        {
            throw new KeyAgreementException(cce.toString());
        }
        catch (InvalidKeyException cce)
        {
            throw new KeyAgreementException(cce.toString());
        }
		
        return keyAgreement;
    }
	
    /**
     * algName() returns the name of the algorithm.
     */
    public abstract String algName();

    /**
     * generateSecret() generates a secret that the two parties agreed upon without
     * exchanging a secret.
     */
    public abstract byte[] generateSecret()
        throws KeyAgreementException;

    /**
     * getAlgID() returns the algorithm identifier of this key agreement.
     */
    public abstract AlgorithmIdentifier getAlgID();

    /**
     * getPublicKey() 
     * 
     * you MUST use the public key provided by the KeyAgreement instance in order
     * to generate a secret.  If you do not do this, then you will be unable to
     * use the PublicKey instance prepared on your side by the KeyPairGenerator.
     */
    public abstract PublicKey getPublicKey();

    /**
     * getInstance(AlgorithmIdentifier) calls this right after construction.
     */
    public abstract void setAlgID(AlgorithmIdentifier ai) throws AlgorithmIdentifierException;
	
    /**
     * getInstance(PrivateKey) calls this. A key the implementation rejects raises
     * InvalidKeyException.
     */
    public abstract void setPrivateKey(PrivateKey pkey) throws InvalidKeyException;
	
    /**
     * setPublicKey is used by the key agreement algorithm to generate a secret for you.
     * This method must be used prior to using generateSecret().
     */
    public abstract void setPublicKey(PublicKey pkey) throws InvalidKeyException;

}
