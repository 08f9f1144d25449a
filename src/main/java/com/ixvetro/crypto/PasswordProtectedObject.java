/*
 * Serializes a wrapped object to bytes, encrypts them with a PKCS5 codec, and later decrypts and
 * deserializes them back into an object. The plaintext object lives in a transient field that
 * encrypt clears, so the ciphertext and the codec are the only non-transient instance fields. Set
 * the password on the codec before calling encrypt, and use the same password before calling
 * decrypt. Constructors that take no mode use PKCS5.SHA_3DES with the default random source.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A class for encrypting and decrypting objects, using the PKCS #5
 * algorithm.
 */
public class PasswordProtectedObject implements Serializable {
  
	private static final long serialVersionUID = -3191102283599261115L;
	
  protected byte[] encryptedData;

  /**
   * Being transient, the plaintext is never written when this wrapper is serialized; decrypt does
   * not put it back here.
   */
  protected transient Serializable obj;

  protected PKCS5 pkcs5;

  public PasswordProtectedObject() {
  }

  /**
   * @param mode the PKCS #5 mode
   */
  public PasswordProtectedObject(int mode) {
    this(mode, RandomBitsSource.getDefault());
  }

  /**
   * @param mode
   * @param source
   * @see com.ixvetro.crypto.PKCS5#PKCS5(int, RandomBitsSource)
   */
  public PasswordProtectedObject(int mode, RandomBitsSource source) {
    this(new PKCS5(mode, source));
  }

  public PasswordProtectedObject(PKCS5 codec) {
    this.pkcs5 = codec;
  }

  public PasswordProtectedObject(Serializable o) {
    this(o, PKCS5.SHA_3DES, RandomBitsSource.getDefault());
  }

  public PasswordProtectedObject(Serializable o, int mode) {
    this(o, mode, RandomBitsSource.getDefault());
  }

  public PasswordProtectedObject(Serializable o, int mode,
                                 RandomBitsSource source) {
    this(mode, source);
    this.obj = o;
  }

  public PasswordProtectedObject(Serializable o, PKCS5 codec) {
    this(codec);
    this.obj = o;
  }

  public PasswordProtectedObject(Serializable o, RandomBitsSource source) {
    this(o, PKCS5.SHA_3DES, source);
  }

  /**
   * @return The object.
   */
  public Object decrypt() throws CipherException, IOException,
    ClassNotFoundException {
    // Each call deserializes a fresh object and leaves obj untouched.
    byte[] result = pkcs5.decrypt(this.encryptedData);

    return new ObjectInputStream(new UnsyncByteArrayInputStream(result))
      .readObject();
  }

  public void encrypt() throws IOException {
    UnsyncByteArrayOutputStream output = new UnsyncByteArrayOutputStream();

    ObjectOutputStream objectOut = new ObjectOutputStream(output);

    objectOut.writeObject(obj);

    // Closing flushes the object stream's buffer into output, so toByteArray sees the whole
    // encoding.
    objectOut.close();

    try {
      this.encryptedData = pkcs5.encrypt(output.toByteArray());
    } catch (CipherException e) {
      // The cipher failure is rewrapped so that IOException is encrypt's only checked exception.
      throw new IOException(e.toString());
    }

    // After this, calling encrypt again without setObject would serialize null.
    this.obj = null;
  }

  /**
   * @return The PKCS#5 codec.
   */
  public PKCS5 getPKCS5() {
    return this.pkcs5;
  }

  public void setObject(Serializable o) {
    this.obj = o;
  }

  public void setPKCS5(PKCS5 codec) {
    this.pkcs5 = codec;
  }

  /**
   * A codec must already be present, so after the no-argument constructor call setPKCS5 first.
   */
  public void setPassword(String password) {
    this.pkcs5.setPassword(password);
  }
}
