/*
 * Holds an RSA public key as a modulus and exponent and converts it to and from ASN.1. Parsing
 * through input accepts either a bare two-integer key sequence or an algorithm identifier plus bit
 * string wrapping that sequence, and both paths end in initialize, which sets the numbers and
 * drops cached encodings. Three lazily built caches sit beside the numbers: algID, the key
 * sequence in keyContents, and the full encoded structure in spki. Output, length and Java
 * externalization all go through spki.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

public class RSAPublicKey extends RSAKey implements PublicKey, Externalizable {
    private AlgorithmIdentifier algID;
    /**
     * Modulus and exponent as an ASN.1 sequence; filled by parsing or rebuilt on demand by
     * getContents.
     */
    private ASN1Sequence keyContents;
    /**
     * Cached full public-key structure from CryptoUtils.subjectPublicKeyInfo; null until first
     * needed and reset whenever the key is re-initialized.
     */
    private ASN1Sequence spki;

    public RSAPublicKey() {
        algID = null;
        keyContents = null;
        spki = null;
    }

    public RSAPublicKey(InputStream in) throws IOException {
        algID = null;
        keyContents = null;
        spki = null;
        input(in);
    }

    public RSAPublicKey(BigInteger modulus, BigInteger exponent) {
        super(modulus, exponent);
        algID = null;
        keyContents = null;
        spki = null;
    }

    public RSAPublicKey(byte encoded[]) throws IOException {
        algID = null;
        keyContents = null;
        spki = null;
        input(new UnsyncByteArrayInputStream(encoded));
    }

    private void clearOutputCache() {
        spki = null;
    }

    /**
     * Expects a sequence whose first two elements are integers; a wrong type or too few elements
     * surfaces as InvalidInputException instead of a runtime exception. Extra elements are not
     * checked here.
     */
    private void initialize(ASN1Object contents) throws InvalidInputException {
        try {
            ASN1Sequence sequence = (ASN1Sequence)contents;
            modulus = ((ASN1Integer)sequence.elementAt(0)).getValue();
            exponent = ((ASN1Integer)sequence.elementAt(1)).getValue();
            keyContents = sequence;
            // Resetting algID makes getAlgID fall back to rsaEncryption unless the two-argument
            // initialize sets it afterwards.
            algID = null;
            clearOutputCache();
        }
        catch (ClassCastException e) {
            throw new InvalidInputException(e.toString());
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidInputException(e.toString());
        }
    }

    private ASN1Sequence toASN1Sequence() {
        if (spki == null)
            spki = CryptoUtils.subjectPublicKeyInfo(this);
        return spki;
    }

    /**
     * Deep copy: each cached ASN.1 structure is re-read from its own encoding and the numbers are
     * rebuilt from their byte forms, so the copy shares none of these objects with this key.
     * Stream errors are rethrown unchecked.
     */
    public Object clone() {
        RSAPublicKey copy = new RSAPublicKey();
        try {
            if (algID != null)
                copy.algID = new AlgorithmIdentifier(Utils.toStream(algID));
        }
        catch (IOException e) {
            throw new StreamableOutputException("Error writing algorithm identifier to stream");
        }
        try {
            if (keyContents != null)
                copy.keyContents = new ASN1Sequence(Utils.toStream(keyContents));
        }
        catch (IOException e) {
            throw new StreamableOutputException("Error writing key contents to stream");
        }
        try {
            if (spki != null)
                copy.spki = new ASN1Sequence(Utils.toStream(spki));
        }
        catch (IOException e) {
            throw new StreamableOutputException("Error writing SPKI to stream");
        }
        if (modulus != null)
            copy.modulus = new BigInteger(modulus.toByteArray());
        if (exponent != null)
            copy.exponent = new BigInteger(exponent.toByteArray());
        return copy;
    }

    public void erase() {
        super.erase();
        keyContents = null;
    }

    public void finalize() {
        erase();
    }

    public AlgorithmIdentifier getAlgID() {
        if (algID == null)
            algID = AlgID.rsaEncryption;
        return algID;
    }

    /**
     * Builds the modulus-then-exponent sequence only once; later calls return the same cached
     * object.
     */
    public ASN1Object getContents() {
        if (keyContents == null) {
            ASN1Sequence sequence = new ASN1Sequence();
            sequence.addElement(new ASN1Integer(modulus));
            sequence.addElement(new ASN1Integer(exponent));
            keyContents = sequence;
        }
        return keyContents;
    }

    public String getFormat() {
        return "X.509";
    }

    /**
     * Accepts only an identifier with absent or NULL parameters; anything else is rejected before
     * the key is touched. algID is assigned after initialize(contents) because that call clears
     * it.
     */
    public void initialize(AlgorithmIdentifier alg, ASN1Object contents) throws AlgorithmIdentifierException, InvalidInputException {
        ASN1Object params = alg.getParameters();
        if (params == null || (params instanceof ASN1Null)) {
            initialize(contents);
            algID = alg;
        } else {
            throw new AlgorithmIdentifierException();
        }
    }

    /**
     * Reads one sequence of exactly two elements. If the first is an integer the sequence is the
     * key itself; otherwise it is read as algorithm identifier plus bit string whose bytes hold
     * the key sequence. Wrong element types become InvalidInputException.
     */
    public void input(InputStream in) throws IOException {
        try {
            ASN1Sequence sequence = new ASN1Sequence(in);
            if (sequence.size() != 2)
                throw new ASN1FormatException("Sequence has wrong number of components.");
            if (sequence.elementAt(0) instanceof ASN1Integer) {
                initialize(sequence);
            } else {
                AlgorithmIdentifier alg = new AlgorithmIdentifier((ASN1Sequence)sequence.elementAt(0));
                ASN1BitString bitString = (ASN1BitString)sequence.elementAt(1);
                ASN1Object contents = ASN1Utils.inputASN1Object(bitString.getValue());
                initialize(alg, contents);
            }
        }
        catch (AlgorithmIdentifierException e) {
            throw new InvalidInputException(e.toString());
        }
        catch (ClassCastException e) {
            throw new InvalidInputException(e.toString());
        }
    }

    public boolean isPublic() {
        return true;
    }

    public int length() {
        return toASN1Sequence().length();
    }

    public void output(OutputStream out) throws IOException {
        toASN1Sequence().output(out);
    }

    /**
     * Expects the byte array written by writeExternal and reparses it with input, so a restored
     * key starts with fresh caches.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        byte encoded[];
        try {
            encoded = (byte[])in.readObject();
        }
        catch (ClassCastException e) {
            throw new InvalidInputException(e);
        }
        input(new UnsyncByteArrayInputStream(encoded));
    }

    public String toString() {
        return (new StringBuffer()).append("{ modulus = ").append(modulus).append(", exponent = ").append(exponent).append(" }").toString();
    }

    /**
     * Stores the encoding as a single byte array object, which readExternal reads back.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(Utils.toBytes(this));
    }
}
