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
    private ASN1Sequence keyContents;
    private ASN1Sequence spki;

    public RSAPublicKey() {
        algID = null;
        keyContents = null;
        spki = null;
    }

    public RSAPublicKey(InputStream inputstream) throws IOException {
        algID = null;
        keyContents = null;
        spki = null;
        input(inputstream);
    }

    public RSAPublicKey(BigInteger biginteger, BigInteger biginteger1) {
        super(biginteger, biginteger1);
        algID = null;
        keyContents = null;
        spki = null;
    }

    public RSAPublicKey(byte abyte0[]) throws IOException {
        algID = null;
        keyContents = null;
        spki = null;
        input(new UnsyncByteArrayInputStream(abyte0));
    }

    private void clearOutputCache() {
        spki = null;
    }

    private void initialize(ASN1Object asn1object) throws InvalidInputException {
        try {
            ASN1Sequence asn1sequence = (ASN1Sequence)asn1object;
            modulus = ((ASN1Integer)asn1sequence.elementAt(0)).getValue();
            exponent = ((ASN1Integer)asn1sequence.elementAt(1)).getValue();
            keyContents = asn1sequence;
            algID = null;
            clearOutputCache();
        }
        catch (ClassCastException classcastexception) {
            throw new InvalidInputException(classcastexception.toString());
        }
        catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
            throw new InvalidInputException(arrayindexoutofboundsexception.toString());
        }
    }

    private ASN1Sequence toASN1Sequence() {
        if (spki == null)
            spki = CryptoUtils.subjectPublicKeyInfo(this);
        return spki;
    }

    public Object clone() {
        RSAPublicKey rsapublickey = new RSAPublicKey();
        try {
            if (algID != null)
                rsapublickey.algID = new AlgorithmIdentifier(Utils.toStream(algID));
        }
        catch (IOException ioexception) {
            throw new StreamableOutputException("Error writing algorithm identifier to stream");
        }
        try {
            if (keyContents != null)
                rsapublickey.keyContents = new ASN1Sequence(Utils.toStream(keyContents));
        }
        catch (IOException ioexception1) {
            throw new StreamableOutputException("Error writing key contents to stream");
        }
        try {
            if (spki != null)
                rsapublickey.spki = new ASN1Sequence(Utils.toStream(spki));
        }
        catch (IOException ioexception2) {
            throw new StreamableOutputException("Error writing SPKI to stream");
        }
        if (modulus != null)
            rsapublickey.modulus = new BigInteger(modulus.toByteArray());
        if (exponent != null)
            rsapublickey.exponent = new BigInteger(exponent.toByteArray());
        return rsapublickey;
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

    public ASN1Object getContents() {
        if (keyContents == null) {
            ASN1Sequence asn1sequence = new ASN1Sequence();
            asn1sequence.addElement(new ASN1Integer(modulus));
            asn1sequence.addElement(new ASN1Integer(exponent));
            keyContents = asn1sequence;
        }
        return keyContents;
    }

    public String getFormat() {
        return "X.509";
    }

    public void initialize(AlgorithmIdentifier algorithmidentifier, ASN1Object asn1object) throws AlgorithmIdentifierException, InvalidInputException {
        ASN1Object asn1object1 = algorithmidentifier.getParameters();
        if (asn1object1 == null || (asn1object1 instanceof ASN1Null)) {
            initialize(asn1object);
            algID = algorithmidentifier;
        } else {
            throw new AlgorithmIdentifierException();
        }
    }

    public void input(InputStream inputstream) throws IOException {
        try {
            ASN1Sequence asn1sequence = new ASN1Sequence(inputstream);
            if (asn1sequence.size() != 2)
                throw new ASN1FormatException("Sequence has wrong number of components.");
            if (asn1sequence.elementAt(0) instanceof ASN1Integer) {
                initialize(asn1sequence);
            } else {
                AlgorithmIdentifier algorithmidentifier = new AlgorithmIdentifier((ASN1Sequence)asn1sequence.elementAt(0));
                ASN1BitString asn1bitstring = (ASN1BitString)asn1sequence.elementAt(1);
                ASN1Object asn1object = ASN1Utils.inputASN1Object(asn1bitstring.getValue());
                initialize(algorithmidentifier, asn1object);
            }
        }
        catch (AlgorithmIdentifierException algorithmidentifierexception) {
            throw new InvalidInputException(algorithmidentifierexception.toString());
        }
        catch (ClassCastException classcastexception) {
            throw new InvalidInputException(classcastexception.toString());
        }
    }

    public boolean isPublic() {
        return true;
    }

    public int length() {
        return toASN1Sequence().length();
    }

    public void output(OutputStream outputstream) throws IOException {
        toASN1Sequence().output(outputstream);
    }

    public void readExternal(ObjectInput objectinput) throws IOException, ClassNotFoundException {
        byte abyte0[];
        try {
            abyte0 = (byte[])objectinput.readObject();
        }
        catch (ClassCastException classcastexception) {
            throw new InvalidInputException(classcastexception);
        }
        input(new UnsyncByteArrayInputStream(abyte0));
    }

    public String toString() {
        return (new StringBuffer()).append("{ modulus = ").append(modulus).append(", exponent = ").append(exponent).append(" }").toString();
    }

    public void writeExternal(ObjectOutput objectoutput) throws IOException {
        objectoutput.writeObject(Utils.toBytes(this));
    }
}
