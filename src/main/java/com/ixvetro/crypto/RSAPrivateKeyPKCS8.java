package com.ixvetro.crypto;

import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A class to input/output an RSAPrivateKey in PKCS #8 format.
 */
public class RSAPrivateKeyPKCS8 extends RSAPrivateKey
    implements Streamable
{
    private PrivateKeyPKCS8 pkcs8Key;

    /**
     * Creates a new RSAPrivateKeyPKCS8.
     */
    public RSAPrivateKeyPKCS8()
    {
        super();
        pkcs8Key = new PrivateKeyPKCS8();
        pkcs8Key.setMode(PKCS5.MD5_DES);
    }

    /**
     * Creates a RSAPrivateKeyPKCS8 from an RSAPrivateKey.
     * This allows us to convert a keypair to a pkcs8 key.
     * @param key  key to be wrapped in the pkcs8 envelope
     * @param rbs  source of random bits for initializing the cipher
     */
    public RSAPrivateKeyPKCS8(RSAPrivateKey key, RandomBitsSource rbs)
        throws IOException
    {
        super();
        pkcs8Key = new PrivateKeyPKCS8(key, PKCS5.MD5_DES, rbs);
        super.input(new UnsyncByteArrayInputStream(key.getEncoded()));
    }

    /**
     * Creates a new RSAPrivateKeyPKCS8 from a password and a file.
     * @param password  A password.
     * @param file  The file holding this key.
     */
    public RSAPrivateKeyPKCS8(String password, File file)
        throws FileNotFoundException, IOException
    {
        super();
        pkcs8Key = new PrivateKeyPKCS8(password, file);
        super.input(new UnsyncByteArrayInputStream(pkcs8Key.getKey().getEncoded()));
    }

    /**
     * Creates a new RSAPrivateKeyPKCS8 from a password and a file.
     * @param password  A password, as a byte array.
     * @param file  The file holding this key.
     */
    public RSAPrivateKeyPKCS8(byte[] password, File file)
        throws FileNotFoundException, IOException
    {
        this(new String(password), file);
    }

    /**
     * Returns the private key we represent.
     * @return  The unwrapped RSAPrivateKey.
     */
    public RSAPrivateKey getKey()
    {
        return this;
    }

    /**
     * Inputs a PKCS #8 encoded RSAPrivateKey from an InputStream.
     * @param input  The input stream for this key.
     */
    @Override
    public void input(InputStream input) throws IOException
    {
        pkcs8Key.input(input);
        super.input(new UnsyncByteArrayInputStream(pkcs8Key.getKey().getEncoded()));
    }

    /**
     * Returns the length of the DER representation of this PrivateKeyInfo.
     */
    @Override
    public int length()
    {
        return pkcs8Key.length();
    }

    /**
     * Outputs the PKCS #8 encoded RSAPrivateKey to a stream.
     * @param output  The stream to receive this key.
     */
    @Override
    public void output(OutputStream output) throws IOException
    {
        pkcs8Key.output(output);
    }

    /**
     * Sets the password for the encryption of an RSAPrivateKeyPKCS#8 on output.
     * @param password  A password.
     */
    public void setPassword(String password)
    {
        pkcs8Key.setPassword(password);
    }

    /**
     * Sets the password for the encryption of an RSAPrivateKeyPKCS#8 on output.
     * @param password  An array of bytes containing a password.
     */
    public void setPassword(byte password[])
    {
        setPassword(new String(password));
    }
}
