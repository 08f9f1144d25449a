package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;

import java.math.BigInteger;

/****************************************************************
Basic code for password-based MAC.
 *****************************************************************/

public class PasswordBasedMAC extends MessageDigest {

  private int count;

  private byte[] macKey, password, salt;

  private AlgorithmIdentifier owfAlgID;

  private AlgorithmIdentifier macAlgID;

  private MessageDigest owfDigest, macDigest;

  private RandomBitsSource randomBitsSource;

  public static final AlgorithmIdentifier DEFAULT_MAC = AlgID.hmacSHA;

  public static final AlgorithmIdentifier DEFAULT_OWF = AlgID.sha1;

  public static final int DEFAULT_ITER_COUNT = 1024;

  public static final int DEFAULT_SALT_LEN = 8;

  public PasswordBasedMAC() {
  }

  public PasswordBasedMAC(AlgorithmIdentifier algIDParam,
                          byte[] passwordParam)
    throws AlgorithmIdentifierException {
    this.setAlgID(algIDParam);

    this.setPassword(passwordParam);

  }

  public PasswordBasedMAC(AlgorithmIdentifier algIDParam,
                          byte[] passwordParam,
                          RandomBitsSource randomSource)
    throws AlgorithmIdentifierException {
    this.setRandomBitsSource(randomSource);

    this.setAlgID(algIDParam);

    this.setPassword(passwordParam);
  }

  public PasswordBasedMAC(byte[] passwordParam)
    throws AlgorithmIdentifierException {
    this(AlgID.PasswordBasedMac, passwordParam);
  }

  private byte[] deriveKey() {
    // first make sure we have the salt, if one was not provided

    if (this.salt == null) {
      // make sure we have a random bits source, and generate the salt
      if (this.randomBitsSource == null) {
        this.randomBitsSource = RandomBitsSource.getDefault();
      }
      this.salt = new byte[PasswordBasedMAC.DEFAULT_SALT_LEN];
      randomBitsSource.randomBytes(this.salt);
    }
    byte [] temp = new byte[this.owfDigest.getDigestLength()];

    // compute the initial hash value
    owfDigest.init();
    owfDigest.update(this.password);
    owfDigest.update(this.salt);
    owfDigest.computeCurrent();

    System.arraycopy(owfDigest.digestBits, 0, temp, 0,
                     owfDigest.digestBits.length);

    // now run the other iterations
    for (int n = 1; n < this.count; n++) {

      System.arraycopy(owfDigest.computeDigest(temp), 0, temp, 0,
                       owfDigest.digestBits.length);
    }

    return temp;
  }

  public String algName() {
    return "PasswordBasedMac";
  }

  public int blockSize() {
    return this.macDigest.blockSize();
  }

  public Object clone() {
    PasswordBasedMAC result = new PasswordBasedMAC();

    result.digestBits = (byte []) this.digestBits.clone();

    result.digestValid = this.digestValid;
    result.salt = (byte []) this.salt.clone();
    result.owfAlgID = new AlgorithmIdentifier(this.owfAlgID.getOID(),
                                              this.owfAlgID.getParameters());
    result.count = this.count;
    result.macAlgID = new AlgorithmIdentifier(this.macAlgID.getOID(),
                                              this.macAlgID.getParameters());
    result.randomBitsSource = this.randomBitsSource;
    result.password = (byte []) this.password.clone();
    result.macKey = (byte []) this.macKey.clone();
    result.owfDigest = (MessageDigest) this.owfDigest.clone();
    result.macDigest = (MessageDigest) this.macDigest.clone();

    return result;
  }

  public void computeCurrent() {
    // just delegate to HMac.

    this.macDigest.computeCurrent();

    System.arraycopy(this.macDigest.digestBits, 0, this.digestBits, 0,
                     this.digestBits.length);

    this.digestValid = true;
  }

  /**
   * @return algId for standard algorithm, passed to initialize, or
   * created when this object is initialized with a key
   */
  public AlgorithmIdentifier getAlgID() {
    if (this.algID == null) {
      // fill in any missing salt so digest can be computed.

      if ((this.salt == null) && (this.randomBitsSource != null)) {
        this.salt = new byte[PasswordBasedMAC.DEFAULT_SALT_LEN];
        this.randomBitsSource.randomBytes(this.salt);
      }

      // first check if we have enough information to build the algID

      if ((this.salt == null) || (this.owfAlgID == null)
          || (this.count <= 0) || (this.macAlgID == null)) {
        // use a default instead
        return AlgID.PasswordBasedMac;
      }

      try {
        this.algID = new PBMacAlgID(this.salt, this.owfAlgID,
                                    BigInteger.valueOf(this.count),
                                    this.macAlgID);
      } catch (AlgorithmIdentifierException e) {
        throw new IllegalStateException(e.toString());
      }

    }

    return this.algID;
  }

  public int getCount() {
    return this.count;
  }

  public int getDigestLength() {
    return this.macDigest.getDigestLength();
  }

  public AlgorithmIdentifier getMacAlgID() {
    return this.macAlgID;
  }

  public AlgorithmIdentifier getOwfAlgID() {
    return this.owfAlgID;
  }

  public byte[] getSalt() {
    return this.salt;
  }

  protected MDState getState() {
    return null;
  }

  /** re-initialize.  Creates the digest objects and derives the MAC key
      from the password if they are not already set.
   */
  public void init() {
    try {
      if (this.owfDigest == null) {
        this.owfDigest = MessageDigest.getInstance(this.owfAlgID);
      }

      if (this.macDigest == null) {
        this.macDigest = MessageDigest.getInstance(this.macAlgID);

        // set up the digest bits:

        this.digestBits = new byte[this.macDigest.getDigestLength()];
      }
    } catch (AlgorithmIdentifierException e) {
      throw new IllegalStateException(e.toString());
    }

    // set up other instance variables, if not already set

    if (this.macKey == null) {
      this.macKey = this.deriveKey();

      // set that as the HMAC key:
      ((HMAC) this.macDigest).setKey(this.macKey);
    }

    // re-init the hmac object

    this.macDigest.init();
    this.digestValid = false;
  }

  public void setAlgID(AlgorithmIdentifier algIDParam)
    throws AlgorithmIdentifierException {
    ASN1ObjectID id = algIDParam.getOID();

    if (!id.equals(AlgID.PasswordBasedMac.getOID())) {
      throw new AlgorithmIdentifierException("Invalid algorithm OID: " + id);
    }

    //  initialize params:

    ASN1Object params = algIDParam.getParameters();

    if (params != null) {
      // use those parameter values

      PBMacAlgID algID = new PBMacAlgID(params);

      this.salt = algID.getSalt();

      this.owfAlgID = algID.getOwfAlgID();

      this.count = algID.getCount().intValue();

      this.setMacAlgID(algID.getMacAlgID());

      // keep the algid object we used to initialize with:

      this.algID = algID;

    } else {
      // no params provided; use default values:

      if (this.randomBitsSource != null) {
        this.salt = new byte[PasswordBasedMAC.DEFAULT_SALT_LEN];
        this.randomBitsSource.randomBytes(this.salt);
      } else {
        this.salt = null;
      }

      this.owfAlgID = PasswordBasedMAC.DEFAULT_OWF;

      this.count = PasswordBasedMAC.DEFAULT_ITER_COUNT;

      this.macAlgID = PasswordBasedMAC.DEFAULT_MAC;

    } // end-else

    // now that we've properly set the internal variables, reset the
    // variables which store state.

    // this will force the MAC key to be derived again.

    this.macKey = null;

    // create the digest objects now

    this.owfDigest = MessageDigest.getInstance(this.owfAlgID);

    this.macDigest = MessageDigest.getInstance(this.macAlgID);

    // generate the digest bits too

    this.digestBits = new byte[this.macDigest.getDigestLength()];
    this.digestValid = false;
  }

  public void setCount(int count) {
    this.count = count;
    this.macKey = null;
    this.algID = null;

    // mark stored digest as invalid

    this.digestValid = false;
  }

  public void setMacAlgID(AlgorithmIdentifier macAlgIDParam)
    throws AlgorithmIdentifierException {
    ASN1ObjectID id = macAlgIDParam.getOID();

    if (!id.equals(AlgID.hmacSHA.getOID())
        && !id.equals(AlgID.hmacMD5.getOID())) {
      throw new AlgorithmIdentifierException("Unsupported MAC algorithm: "
                                             + id);
    }

    this.macDigest = MessageDigest.getInstance(macAlgIDParam);
    this.digestBits = new byte[this.macDigest.getDigestLength()];
    this.macAlgID = macAlgIDParam;
    this.macKey = null;
    this.algID = null;
    this.digestValid = false;
  }

  public void setOwfAlgID(AlgorithmIdentifier owfAlgIDParam)
    throws AlgorithmIdentifierException {
    this.owfDigest = MessageDigest.getInstance(owfAlgIDParam);
    this.owfAlgID = owfAlgIDParam;
    this.algID = null;

    // regenerate the key:

    this.macKey = null;

    // this is a change to the state of the digest:

    this.digestValid = false;
  }

  public void setPassword(byte[] passwordParam) {
    this.password = passwordParam;

    // regenerate the key:

    this.macKey = null;

    // this is a change to the state of the digest:

    this.digestValid = false;
  }

  public void setRandomBitsSource(RandomBitsSource randomBitsSourceParam) {
    this.randomBitsSource = randomBitsSourceParam;
  }

  public void setSalt(byte[] saltParam) {
    this.salt = saltParam;
    this.algID = null;

    // regenerate the key:

    this.macKey = null;

    this.digestValid = false;
  }

  protected void setState(MDState stateParam) {
    throw new RuntimeException("Method setState(MDState) not valid for "
                               + "PasswordBasedMAC class");
  }

  public void update(byte b) {
    // just pass to underlying MAC:

    this.macDigest.update(b);

    // this is a change to the object's state:

    this.digestValid = false;
  }

  public void update(byte[] contents, int start, int count) {
    // just pass to underlying MAC:

    this.macDigest.update(contents, start, count);

    // this is a change to the object's state:

    this.digestValid = false;
  }

} // end class PasswordBasedMAC
