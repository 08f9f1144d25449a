/*
 * Builds, signs, encodes and parses a signed certification request: an info sequence of version 0,
 * subject name, subject public key info and a [0] set of attributes, followed by the signature
 * algorithm and a bit-string signature. Encoding is lazy and cached in three layers:
 * buildRequestInfo caches requestInfo, sign() signs its DER bytes into signature, and
 * getSignedSequence wraps the three parts. Every setter and addAttribute calls reset, which drops
 * all three caches so that the next output rebuilds and re-signs. Parsing with input fills the
 * same fields from the stream and then verifies the signature with the embedded public key.
 * Requested extensions live as the value of the extensionRequest attribute.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class CertificateRequest implements ASN1Object {

  /**
   * Raw signature bytes over the DER encoding of requestInfo; null until sign() or input sets
   * them.
   */
  private byte[] signature;
  private AlgorithmIdentifier sigAlgID;
  private ASN1Sequence requestInfo;
  private AttributeSet attributes;
  /**
   * Cached outer sequence; sign() clears it so that a new signature is always wrapped afresh.
   */
  private ASN1Sequence signedSequence = null;
  private X500Name subject;
  private PublicKey publicKey;
  private PrivateKey privateKey;

  /**
   * When true and there are no attributes, the [0] attributes element is left out of requestInfo
   * entirely instead of being written empty.
   */
  private boolean useWrongFormat;

  public CertificateRequest() {
  }

  public CertificateRequest(X500Name subject, KeyPair kp) {
    this(subject, kp, false);
  }

  public CertificateRequest(X500Name subject, KeyPair kp,
      boolean useWrongFormat) {
    this.subject = subject;
    this.publicKey = kp.getPublic();
    this.privateKey = kp.getPrivate();
    this.useWrongFormat = useWrongFormat;
  }

  public CertificateRequest(InputStream in) throws IOException {
    input(in);
  }

  public CertificateRequest(byte[] bytes) throws IOException {
    this(new UnsyncByteArrayInputStream(bytes));
  }

  private void clearSignedSequence() {
    signedSequence = null;
  }

  /**
   * The result is cached, so later field changes only show up after reset() sets requestInfo back
   * to null.
   */
  private ASN1Sequence buildRequestInfo() {
    if (requestInfo == null) {
      requestInfo = new ASN1Sequence();
      requestInfo.addElement(new ASN1Integer(0L));
      requestInfo.addElement(subject);
      requestInfo.addElement(CryptoUtils.subjectPublicKeyInfo(publicKey));
      if (attributes != null)
        requestInfo.addElement(new ASN1GenericConstructed(attributes
            .toASN1Set().elements(), 0));
      else //attributes == null
      {
        // With attributes absent, an empty [0] element is still written unless useWrongFormat is
        // set.
        if (!useWrongFormat)
          requestInfo.addElement(new ASN1GenericConstructed(new Vector(), 0));
      }
    }

    return requestInfo;
  }

  private void reset() {
    clearSignedSequence();
    requestInfo = null;
    signature = null;
  }

  /**
   * Package-visible accessor that signs on demand: getSigBytes runs sign() when no signature
   * exists, which also builds requestInfo. For a parsed request, the stored requestInfo and
   * signature are reused, so no private key is needed to re-encode it.
   */
  ASN1Sequence getSignedSequence() throws SignatureException {

    if (signedSequence == null) {
      getSigBytes();

      ASN1Sequence signedRequest = new ASN1Sequence();
      signedRequest.addElement(requestInfo);
      signedRequest.addElement(sigAlgID);
      signedRequest.addElement(new ASN1BitString(signature));

      signedSequence = signedRequest;
    }

    return signedSequence;
  }

  public Attribute addAttribute(ASN1ObjectID oid, ASN1Object value) {
    return addAttribute(new Attribute(oid, value));
  }

  /**
   * Resets first because requestInfo embeds the attributes; the return value is whatever
   * AttributeSet.addAttribute reports for this attribute.
   */
  public Attribute addAttribute(Attribute attr) {
    reset();

    if (attributes == null)
      attributes = new AttributeSet();
    return attributes.addAttribute(attr);
  }

  /**
   * Returns the previous extension of the same type, or null. The whole set is decoded, changed
   * and written back as the extensionRequest attribute.
   */
  public X509Extension addExtension(X509Extension ext) {
    X509ExtensionSet set = getExtensions();
    if (set == null) {
      set = new X509ExtensionSet();
    }
    X509Extension oldExt = set.getExtension(ext.getType());
    set.addExtension(ext);
    setExtensions(set);
    return oldExt;
  }

  public Attribute getAttribute(ASN1ObjectID oid) {
    return attributes != null ? attributes.getAttribute(oid) : null;
  }

  public AttributeSet getAttributes() {
    return attributes;
  }

  public X509ExtensionSet getExtensions() {
    X509ExtensionSet extensionSet = null;

    Attribute extensionAttr = getAttribute(PKIX.extensionRequest);
    if (extensionAttr != null) {
      try {
        // The first value of the attribute is re-encoded and parsed as an extension set; an
        // IOException here is rethrown unchecked.
        extensionSet = new X509ExtensionSet(Utils
            .toStream((ASN1Object) extensionAttr.getValues().elementAt(0)));
      } catch (IOException e) {
        throw new RuntimeException(e.toString());
      }
    }

    return extensionSet;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  public byte[] getSigBytes() throws SignatureException {
    if (signature == null)
      sign();
    return signature;
  }

  public X500Name getSubject() {
    return subject;
  }

  public boolean getUseWrongFormat() {
    return useWrongFormat;
  }

  public void input(InputStream in) throws IOException {
    // Clears cached state so that nothing from an earlier build survives the parse.
    reset();

    ASN1ConstructedInputStream cin = new ASN1SequenceInputStream(in);
    requestInfo = new ASN1Sequence(cin);
    sigAlgID = new AlgorithmIdentifier(cin);
    signature = ASN1BitString.inputValue(cin);
    cin.terminate();

    // parse requestInfo
    cin = new ASN1SequenceInputStream(Utils.toStream(requestInfo));
    // Only version 0 is accepted; any other value fails with ASN1FormatException.
    final int v = ASN1Integer.inputValue(cin).intValue();
    if (v != 0)
      throw new ASN1FormatException("Expected version 0, got " + v);
    subject = new X500Name(cin);
    publicKey = CryptoUtils.inputSPKI(cin);
    // Attributes are optional. When more data follows the key info, it must carry context tag 0.
    if (cin.hasMoreData()) {
      if (cin.getCurrentTag() != 0)
        throw new ASN1FormatException("Expected tag 0, got " + cin.getCurrentTag());
      // read the implicitly tagged attributes as a SET
      cin.setCurrentTag(17);
      attributes = new AttributeSet(cin);
    }
    cin.terminate();

    // The request is checked against its own embedded public key. An AuthenticationException, or a
    // false result, turns a structurally valid stream into an IOException.
    boolean verified;
    try {
      verified = verifySignature();
    } catch (AuthenticationException e) {
      throw new IOException(e.toString());
    }
    if (!verified)
      throw new IOException("Certificate request signature did not verify");
  }

  public int length() {
    // Returns 0 when signing fails, because the SignatureException is swallowed here.
    int l = 0;
    try {
      l = getSignedSequence().length();
    } catch (SignatureException e) {
      // NOP
    }
    return l;
  }

  public void output(OutputStream out) throws IOException {
    try {
      getSignedSequence().output(out);
    } catch (SignatureException e) {
      // Signing failures surface as OutputGenerationException, so output never writes an unsigned
      // request.
      throw new OutputGenerationException(e.toString());
    }
  }

  public X509ExtensionSet setExtensions(X509ExtensionSet set) {
    X509ExtensionSet oldSet = null;
    // Stores the set as the extensionRequest attribute. If an attribute was reported as previous,
    // its first value is decoded and returned as the old set; otherwise null is returned.
    Attribute oldAttr =
        addAttribute(PKIX.extensionRequest, set);
    if (oldAttr != null) {
      try {
        oldSet =
            new X509ExtensionSet(
                Utils.toStream((ASN1Object) oldAttr
                    .getValues().elementAt(0)));
      } catch (IOException e) {
        throw new RuntimeException(e.toString());
      }
    }

    return oldSet;
  }

  public void setPrivateKey(PrivateKey k) {
    setPrivateKey(k, null);
  }

  public void setPrivateKey(PrivateKey k, AlgorithmIdentifier sigAlgID) {
    privateKey = k;
    // setSigAlgID resets the caches, so the next output re-signs with the new key. A null
    // algorithm ID lets sign() choose one from the key.
    setSigAlgID(sigAlgID);
  }

  public void setPublicKey(PublicKey k) {
    publicKey = k;
    reset();
  }

  public void setSigAlgID(AlgorithmIdentifier sigAlgID) {
    this.sigAlgID = sigAlgID;
    reset();
  }

  public void setSubject(X500Name subject) {
    this.subject = subject;
    reset();
  }

  public void setUseWrongFormat(boolean useWrongFormat) {
    this.useWrongFormat = useWrongFormat;
    reset();
  }

  public void sign() throws SignatureException {
    sign(RandomBitsSource.getDefault());
  }

  /**
   * Builds requestInfo if needed and then signs its DER bytes. A preset sigAlgID is imposed on the
   * signer; otherwise the signer's default algorithm is recorded so that it appears in the output.
   */
  public void sign(RandomBitsSource rbs) throws SignatureException {
    buildRequestInfo();

    try {
      Signature signature = Signature.getInstance(privateKey);
      if (sigAlgID != null)
        signature.setAlgID(sigAlgID);
      else
        sigAlgID = signature.getAlgID();
      signature.setRandomBitsSource(rbs);
      signature.setDocument(Utils.toBytes(requestInfo));
      this.signature = signature.sign();
    } catch (AlgorithmIdentifierException e) {
      throw new SignatureException(e.toString());
    }

    // Drops any stale outer sequence that still holds the previous signature.
    clearSignedSequence();
  }

  public String toString() {
    return "subject = " + subject + ", pubKey = " + publicKey;
  }

  /**
   * Uses whatever requestInfo, sigAlgID, publicKey and signature are currently held, as after
   * input or sign. Algorithm and key errors are both reported as AuthenticationException.
   */
  public boolean verifySignature() throws AuthenticationException {
    boolean verified;

    try {
      Signature sig = Signature.getInstance(sigAlgID);
      sig.setPublicKey(publicKey);
      sig.setDocument(Utils.toBytes(requestInfo));
      sig.setSigBytes(signature);
      verified = sig.verify();
    } catch (AlgorithmIdentifierException e) {
      throw new AuthenticationException(e.toString());
    } catch (InvalidKeyException e) {
      throw new AuthenticationException(e.toString());
    }

    return verified;
  }

}
