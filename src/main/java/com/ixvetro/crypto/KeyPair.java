package com.ixvetro.crypto;

/**
 * A class to hold a public/private key pair.
 */ 

public class KeyPair
{
    /**
     * The public key of the KeyPair. 
     */
    private PublicKey publicKey;

    /**
     * The private key of the KeyPair. 
     */
    private PrivateKey privateKey;

    /**
     * The constructor.  Take the two components of the key as inputs.
     * @param publicKey the public key of the pair.
     * @param privateKey the private key of the pair.
     */
    public KeyPair(PublicKey publicKey, PrivateKey privateKey)
    {
        // Both keys are stored by reference. Either may be null, and nothing checks that they
        // belong together.
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /**
     * Get the PrivateKey element of the public/private key pair.
     * @return A reference the private key.
     */
    public PrivateKey getPrivate()
    {
        // This returns the stored reference, not a copy, so changes to the key are seen through
        // this pair.
        return this.privateKey;
    }

    /**
     * Get the PublicKey element of the public/private key pair.
     * @return A reference the public key.
     */
    public PublicKey getPublic()
    {
        return this.publicKey;
    }

    /**
     * Set the PrivateKey element of the public/private key pair.
     * @param privateKey reference to the private key.
     */
    public void setPrivate(PrivateKey privateKey)
    {
        // This replaces only the private half. The public key is left as it was.
        this.privateKey = privateKey;
    }

    /**
     * Set the PublicKey element of the public/private key pair.
     * @param publicKey reference to the public key.
     */
    public void setPublic(PublicKey publicKey)
    {
        this.publicKey = publicKey;
    }
}
