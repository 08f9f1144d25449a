package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

/**
 * A generic Diffie-Hellman key holding the Diffie-Hellman domain parameters.
 * 
 * @see com.ixvetro.crypto.DHPrivateKey
 * @see com.ixvetro.crypto.DHPublicKey
 */
public abstract class DHKey implements Key, ASN1Object,Externalizable {
    protected DHParams params;

    /**
     * Default constructor.
     */
    protected DHKey() {
    };

    /*
     * Construct a key with the parameters provided.
     */
    protected DHKey(DHParams aParams) {
        params = aParams;
    };

    protected DHKey (InputStream in) throws IOException {
        input(in);
    }

    /**
     * Return deep copy of this key.
     * 
     * @return deep copy of this key
     */
    public abstract Object clone();

    /**
     * Erase key by overwriting parameters.
     */
    public abstract void erase();

    /**
     * Return a string with <code>"Diffie-Hellman"</code>.
     * 
     * @return the string <code>"Diffie-Hellman"</code>
     */
    public String getAlgorithm() {
        return "Diffie-Hellman";
    }

    /**
     * Return the bit length of the p parameter.
     * 
     * @return the bit length of the p parameter, 0 if not set.
     */
    public int getBitLength() {
        int result = 0;
        if (params != null && params.getP() != null)
            result = params.getP().bitLength();
        return result;
    }

    /**
     * Return an ASN.1 encoding of this key.
     * 
     * @return an ASN.1 encoding of this key.
     */
    public byte[] getEncoded() {
        return Utils.toBytes(this);
    }

    /**
     * Return the encoding format of this key.
     * 
     * @return the encoding format of this key.
     */
    public abstract String getFormat();

    /**
     * Return parameters associated with this key.
     * 
     * @return parameters associated with this key, null is returned if there
     *         are no parameters
     */
    public DHParams getParams() {
        return params;
    }

    /**
     * Input and set the value of this key.
     * 
     * @param in
     *            the stream holding the value.
     * @exception IOException
     *                passed up if thrown by in.
     */
    public abstract void input(InputStream in) throws IOException;

    /**
     * Return the length, in bytes, of this key when encoded in ASN.1 form.
     * 
     * @return the length, in bytes, of this key when encoded in ASN.1 form.
     */
    public abstract int length();

    /**
     * Output this value to <code>out</code>.
     * 
     * @param out
     *            the output stream to receive this key.
     * @exception IOException
     *                passed up if thrown by out.
     */
    public abstract void output(OutputStream out) throws IOException;
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    	byte[] bytes;
    	
    	try {
    		bytes = (byte[])in.readObject();
    	} catch (ClassCastException cce) {
    		throw new InvalidInputException(cce);
    	}
    	
    	UnsyncByteArrayInputStream bais = new UnsyncByteArrayInputStream(bytes);
    	input(bais);
    }

    /**
     * Set the field <code>params</code> equal to aParams.
     * 
     * @param aParams
     *            the value for the parameters
     */
    public abstract void setParams(DHParams aParams);
    
    public void writeExternal(ObjectOutput out) throws IOException {
    	out.writeObject(this.getEncoded());
    }
}
