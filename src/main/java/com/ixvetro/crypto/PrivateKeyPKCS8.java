package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

/**
 * <p>
 * 
 * Object representation of a password-protected private key.
 * 
 */
public class PrivateKeyPKCS8 implements ASN1Object, PrivateKey, Externalizable {

	private ASN1Sequence contents;

	private byte[] encryptedKey;

	private PKCS5 pkcs5;

	private RandomBitsSource randomBitsSource;

	private PrivateKey key;

	public PrivateKeyPKCS8() {
		this.pkcs5 = new PKCS5();
	}

	/**
	 * @param mode
	 *            the PKCS #5 mode
	 */
	public PrivateKeyPKCS8(int mode) {
		this(mode, RandomBitsSource.getDefault());
	}

	/**
	 * @param mode
	 *            the PKCS #5 mode
	 * @param source
	 */
	public PrivateKeyPKCS8(int mode, RandomBitsSource source) {
		this.pkcs5 = new PKCS5(mode, source);
		this.randomBitsSource = source;
	}

	/**
	 * @param contents
	 */
	public PrivateKeyPKCS8(ASN1Sequence contents) throws IOException {
		this(Utils.toStream(contents));
	}

	/**
	 * @param pkey
	 */
	public PrivateKeyPKCS8(PrivateKey pkey) {
		this(pkey, RandomBitsSource.getDefault());
	}

	/**
	 * @param pkey
	 * @param mode
	 *            the PKCS #5 mode
	 */
	public PrivateKeyPKCS8(PrivateKey pkey, int mode) {
		this(pkey, mode, RandomBitsSource.getDefault());
	}

	/**
	 * @param pkey
	 * @param mode
	 *            the PKCS #5 mode
	 * @param source
	 */
	public PrivateKeyPKCS8(PrivateKey pkey, int mode, RandomBitsSource source) {
		this(mode, source);
		this.key = pkey;
	}

	/**
	 * @param pkey
	 * @param source
	 */
	public PrivateKeyPKCS8(PrivateKey pkey, RandomBitsSource source) {
		this(pkey, PKCS5.SHA_3DES, source);
	}

	/**
	 * @param pkey
	 * @param password
	 * @param mode
	 *            the PKCS #5 mode
	 */
	public PrivateKeyPKCS8(PrivateKey pkey, String password, int mode) {
		this(pkey, password, mode, RandomBitsSource.getDefault());
	}

	/**
	 * @param pkey
	 * @param password
	 * @param mode
	 *            the PKCS #5 mode
	 * @param source
	 */
	public PrivateKeyPKCS8(PrivateKey pkey, String password, int mode,
			RandomBitsSource source) {
		this(pkey, mode, source);

		this.setPassword(password);
	}

	public PrivateKeyPKCS8(InputStream stream) throws IOException {
		this.pkcs5 = new PKCS5();

		this.input(stream);
	}

	/**
	 * @param password
	 * @param contents
	 */
	public PrivateKeyPKCS8(String password, ASN1Sequence contents)
			throws IOException {
		this(password, Utils.toStream(contents));
	}

	/**
	 * @param password
	 * @param pkey
	 */
	public PrivateKeyPKCS8(String password, PrivateKey pkey) {
		this(password, pkey, RandomBitsSource.getDefault());
	}

	/**
	 * @param password
	 * @param pkey
	 * @param source
	 */
	public PrivateKeyPKCS8(String password, PrivateKey pkey,
			RandomBitsSource source) {
		this(pkey, password, PKCS5.SHA_3DES, source);
	}

	/**
	 * @param password
	 * @param file
	 */
	public PrivateKeyPKCS8(String password, File file) throws IOException,
			FileNotFoundException {
		this(password, new FileInputStream(file));
	}

	public PrivateKeyPKCS8(String password, InputStream stream)
			throws IOException {
		this.pkcs5 = new PKCS5();

		pkcs5.setPassword(password);

		this.input(stream);
	}

	/**
	 * 
	 * build the ASN.1 object for the class
	 * 
	 */
	private ASN1Sequence buildContents() throws StreamableOutputException {
		if (this.contents == null) {
			ASN1Sequence temp = new ASN1Sequence();

			// (1) set up algorithm identifier

			temp.addElement(this.pkcs5.outputAlgIDASN1());

			// (2) set up key

			try {
				temp.addElement(new ASN1OctetString(this.encryptKey()));
			} catch (CipherException e) {
				throw new StreamableOutputException(e.toString());
			}

			this.contents = temp;
		}

		return this.contents;
	}

	/**
	 * 
	 * encrypt a key
	 * 
	 */
	private byte[] encryptKey() throws CipherException {
		if (this.encryptedKey == null) {
			synchronized (this) {
				if (this.encryptedKey == null) // check again in case another
												// thread initialized while
												// blocking
				{
					if (this.key == null) {
						throw new IllegalStateException(
								"Private key not found for encryption");
					}

					byte[] temp = Utils.toBytes(CryptoUtils
							.privateKeyInfo(this.key));

					this.encryptedKey = this.pkcs5.encrypt(temp);
				}
			}
		}

		return this.encryptedKey;
	}

	/**
	 * Copies the private key, the encrypted key and the PKCS #5 parameters
	 * into a new object.
	 */
	public Object clone() {
		PrivateKeyPKCS8 copy = new PrivateKeyPKCS8();

		if (this.key != null) {
			// private key

			copy.key = (PrivateKey) this.key.clone();
		}

		// copy the encrypted key bytes:

		if (this.encryptedKey != null) {
			copy.encryptedKey = (byte[]) this.encryptedKey.clone();
		}

		// copy the PKCS5 parameters into a new object.

		if (this.pkcs5 != null) {
			copy.pkcs5 = new PKCS5(this.pkcs5.getMode(), this.randomBitsSource != null
					? this.randomBitsSource : RandomBitsSource.getDefault());

			copy.pkcs5.setCount(this.pkcs5.getCount());

			if (this.pkcs5.getSalt() != null) {
				copy.pkcs5.setSalt((byte[]) this.pkcs5.getSalt().clone());
			}

			copy.pkcs5.setPassword(this.pkcs5.getPassword());
		} else {
			copy.pkcs5 = null;
		}

		copy.randomBitsSource = this.randomBitsSource;

		return copy;
	}

	public void erase() {
		if (this.key != null) {
			this.key.erase();

			this.key = null;
		}

		this.pkcs5 = null;

		this.encryptedKey = null;

		this.contents = null;

		this.randomBitsSource = null;
	}

	/**
	 * @return The algorithm ID, or null if none.
	 */
	public AlgorithmIdentifier getAlgID() {
		AlgorithmIdentifier result = null;

		try {
			result = this.getKey().getAlgID();
		} catch (RuntimeException e) {
		}

		return result;
	}

	/**
	 * @return The algorithm, or null if the key cannot be obtained.
	 */
	public String getAlgorithm() {
		String result = null;

		try {
			result = this.getKey().getAlgorithm();
		} catch (RuntimeException e) {
		}

		return result;
	}

	/**
	 * @return The bit length of the key, or 0 if none.
	 */
	public int getBitLength() {
		int result = 0;

		try {
			result = this.getKey().getBitLength();
		} catch (RuntimeException e) {
		}

		return result;
	}

	public ASN1Object getContents() {
		return this.buildContents();
	}

	/**
	 * @return The PKCS #8 encoded bytes.
	 */
	public byte[] getEncoded() {
		return Utils.toBytes(this.buildContents());
	}

	/**
	 * @return The format of the wrapped key, or null.
	 */
	public String getFormat() {
		String result = null;

		try {
			result = this.getKey().getFormat();
		} catch (RuntimeException e) {
		}

		return result;
	}

	/**
	 * get wrapped key, decrypting it if necessary
	 * 
	 * @return The wrapped private key.
	 */
	public PrivateKey getKey() {
		if (this.key == null) {
			synchronized (this) {
				if (this.key == null) {
					try {
						if (this.encryptedKey == null) {
							throw new IllegalStateException(
									"Encrypted private key not found");
						}

						byte[] temp = this.pkcs5.decrypt(this.encryptedKey);

						this.key = CryptoUtils
								.inputPrivateKey(new UnsyncByteArrayInputStream(
										temp));
					} catch (CipherException e) {
						throw new IllegalStateException(e.toString());
					} catch (IOException e) {
						throw new IllegalStateException(e.toString());
					}
				} // end-if
			}
		}

		return this.key;
	}

	/**
	 * @return The PKCS #5 mode.
	 */
	public int getMode() {
		return this.pkcs5.getMode();
	}

	public void initialize(AlgorithmIdentifier algID, ASN1Object contents)
			throws AlgorithmIdentifierException, InvalidInputException {
		if (this.key == null) {
			OIDManager oidManager = OIDManager.getOIDManager();

			Class algClass = oidManager.getMapping(algID.getOID(),
					"privateKey");

			if (algClass != null) {
				try {
					PrivateKey x = (PrivateKey) algClass.newInstance();

					x.initialize(algID, contents);

					this.key = x;
				} catch (IllegalAccessException e) {
					throw new AlgorithmIdentifierException(
							"Unable to instantiate " + algClass + ": "
									+ e.toString());
				} catch (InstantiationException e) {
					throw new AlgorithmIdentifierException(
							"Unable to instantiate " + algClass + ": "
									+ e.toString());
				} catch (ClassCastException e) {
					throw new AlgorithmIdentifierException(
							"Class does not implement PrivateKey.");
				}
			} else {
				throw new AlgorithmIdentifierException(
						"Unrecognized algorithm OID " + algID.getOID());
			}
		} else {
			this.key.initialize(algID, contents);
		}

		this.encryptedKey = null;

		this.contents = null;
	}

	public void input(ASN1Sequence contents) throws IOException {
		this.input(Utils.toStream(contents));
	}

	/**
	 * initialize object from input
	 * 
	 * @param stream
	 */
	public void input(InputStream stream) throws IOException {
		ASN1ConstructedInputStream asnInput = new ASN1SequenceInputStream(
				stream);

		this.pkcs5.inputAlgID(asnInput);

		this.encryptedKey = ASN1OctetString.inputValue(asnInput);

		asnInput.terminate();

		this.key = null;

		this.contents = null;

		// if a password was previously set, then try to decrypt the key; this
		// will
		// provide an opportunity to throw an error if the key can't decrypt
		// properly.

		if (this.pkcs5.getPassword() != null) {
			try {
				this.getKey();
			} catch (IllegalStateException e) {
				throw new InvalidInputException(e.toString());
			}
		}
	}

	public int length() {
		return this.buildContents().length();
	}

	public void output(OutputStream stream) throws IOException {
		try {
			this.buildContents().output(stream);
		} catch (StreamableOutputException e) {
			throw new IOException(e.toString());
		}
	}

	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
		byte[] buffer;

		try {
			buffer = (byte[]) input.readObject();
		} catch (ClassCastException e) {
			throw new InvalidInputException(e);
		}

		this.input(new UnsyncByteArrayInputStream(buffer));
	}

	public void setCount(int count) {
		this.pkcs5.setCount(count);

		// key must be re-encrypted

		if (this.key != null) {
			this.encryptedKey = null;
		}

		this.contents = null;
	}

	public void setKey(PrivateKey key) {
		this.key = key;
		this.encryptedKey = null;
		this.contents = null;
	}

	public void setMode(int mode) {
		this.pkcs5.setMode(mode);

		// key must be re-encrypted

		if (this.key != null) {
			this.encryptedKey = null;
		}

		this.contents = null;
	}

	public void setPassword(String password) {
		this.pkcs5.setPassword(password);

		// key must be re-encrypted

		if (this.key != null) {
			this.encryptedKey = null;
		}

		this.contents = null;
	}

	public void setSalt(byte[] salt) {
		this.pkcs5.setSalt(salt);

		// key must be re-encrypted

		if (this.key != null) {
			this.encryptedKey = null;
		}

		this.contents = null;
	}

	/**
	 * Generate a String representation. If the internal private key has not
	 * been generated, then this only shows the PKCS #5 parameters.
	 */
	public String toString() {
		return new StringBuffer().append("pkcs5 = {").append(this.pkcs5)
				.append("}, key = {").append(this.key).append("}").toString();
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeObject(Utils.toBytes(this));
	}

} // end class PrivateKeyPKCS8
