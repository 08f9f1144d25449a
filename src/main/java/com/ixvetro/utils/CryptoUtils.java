package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.CBCAlgorithmIdentifier;
import com.ixvetro.crypto.DSA;
import com.ixvetro.crypto.DSAParams;
import com.ixvetro.crypto.DSAPrivateKey;
import com.ixvetro.crypto.DSAPublicKey;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SHA;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.crypto.SymmetricKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utilities for cryptographic applications. Note the static convenience
 * methods instantiate key and signature classes through their default
 * constructors and then initialize them.
 */

public class CryptoUtils {

	/**
	 * Each entry is an eight-byte pattern. The isDes checks compare the whole key array with these
	 * byte for byte, so a key of any other length never matches.
	 */
	private static final byte[][] WEAK_KEYS = {
		Utils.fromHexString("0101010101010101"),
		Utils.fromHexString("1f1f1f1f0e0e0e0e"),
		Utils.fromHexString("e0e0e0e0f1f1f1f1"),
		Utils.fromHexString("fefefefefefefefe")
	};

	/**
	 * Matched as exact byte arrays by isDesSemiWeakKey, the same way as the table above.
	 */
	private static final byte[][] SEMI_WEAK_KEYS = {		
		Utils.fromHexString("01fe01fe01fe01fe"),
		Utils.fromHexString("fe01fe01fe01fe01"),		
		Utils.fromHexString("1fe01fe00ef10ef1"),		
		Utils.fromHexString("e01fe01ff10ef10e"),		
		Utils.fromHexString("01e001e001f101f1"),		
		Utils.fromHexString("e001e001f101f101"),		
		Utils.fromHexString("1ffe1ffe0efe0efe"),		
		Utils.fromHexString("fe1ffe1ffe0efe0e"),		
		Utils.fromHexString("011f011f010e010e"),		
		Utils.fromHexString("1f011f010e010e01"),		
		Utils.fromHexString("e0fee0fef1fef1fe"),		
		Utils.fromHexString("fee0fee0fef1fef1")
	};

	/**
	 * Matched as exact byte arrays by isDesPossiblyWeakKey, the same way as the tables above.
	 */
	private static final byte[][] POSSIBLY_WEAK_KEYS = {
		Utils.fromHexString("1f1f01010e0e0101"),
		Utils.fromHexString("e00101e0f10101f1"),
		Utils.fromHexString("011f1f01010e0e01"),
		Utils.fromHexString("fe1f01e0fe0e01f1"),
		Utils.fromHexString("1f01011f0e01010e"),
		Utils.fromHexString("fe011fe0fe010ef1"),
		Utils.fromHexString("01011f1f01010e0e"),
		Utils.fromHexString("e01f1fe0f10e0ef1"),
		Utils.fromHexString("e0e00101f1f10101"),
		Utils.fromHexString("fe0101fefe0101fe"),
		Utils.fromHexString("fefe0101fefe0101"),
		Utils.fromHexString("e01f01fef10e01fe"),
		Utils.fromHexString("fee01f01fef10e01"),
		Utils.fromHexString("e0011ffef1010efe"),
		Utils.fromHexString("e0fe1f01f1fe0e01"),
		Utils.fromHexString("fe1f1ffefe0e0efe"),
		Utils.fromHexString("fee0011ffef1010e"),
		Utils.fromHexString("1ffe01e00efe01f1"),
		Utils.fromHexString("e0fe011ff1fe010e"),
		Utils.fromHexString("01fe1fe001fe0ef1"),
		Utils.fromHexString("e0e01f1ff1f10e0e"),
		Utils.fromHexString("1fe001fe0ef101fe"),
		Utils.fromHexString("fefe1f1ffefe0e0e"),
		Utils.fromHexString("01e01ffe01f10efe"),
		Utils.fromHexString("fe1fe001fe0ef101"),
		Utils.fromHexString("0101e0e00101f1f1"),
		Utils.fromHexString("e01ffe01f10efe01"),
		Utils.fromHexString("1f1fe0e00e0ef1f1"),
		Utils.fromHexString("fe01e01ffe01f10e"),
		Utils.fromHexString("1f0efee00e01fef1"),
		Utils.fromHexString("e001fe1ff101fe0e"),
		Utils.fromHexString("011ffee0010efef1"),
		Utils.fromHexString("01e0e00101f1f101"),
		Utils.fromHexString("1f01e0fe0e01f1fe"),
		Utils.fromHexString("1ffee0010efef001"),
		Utils.fromHexString("011fe0fe010ef1fe"),
		Utils.fromHexString("1fe0fe010ef1fe01"),
		Utils.fromHexString("0101fefe0101fefe"),
		Utils.fromHexString("01fefe0101fefe01"),
		Utils.fromHexString("1f1ffefe0e0efefe"),
		Utils.fromHexString("1fe0e01f0ef1f10e"),
		Utils.fromHexString("fefee0e0fefef1f1"),
		Utils.fromHexString("01fee01f01fef10e"),
		Utils.fromHexString("e0fefee0f1fefef1"),
		Utils.fromHexString("01e0fe1f01f1fe0e"),
		Utils.fromHexString("fee0e0fefef1f1fe"),
		Utils.fromHexString("1ffefe1f0efefe0e"),
		Utils.fromHexString("e0e0fefef1f1fefe")
	};

    /**
     * Check key parity.
     * @param key the key to check parity for.
     * @param parity a flag indicating desired odd (<code>1</code>) or even
     * (<code>0</code>) parity.
     * @return a flag indicating whether the key has correct parity or
     * not.
     */
    public static boolean checkKeyParity( SymmetricKey key, int parity ) {

        // Any byte with the wrong parity ends the scan at once with this false value.
        boolean retval = false;

        if( parity != 1 && parity != 0 )
            throw new IllegalArgumentException( 
                "Invalid parity argument" );


        // An empty key has no bytes to test and so passes for either parity.
        byte[] b = key.getBytes();

        for( int i = 0; i < b.length; i++ ) {
            // Negative bytes are sign-extended, but only bit 0 is tested, and for shifts up to 7
            // that bit is still an original bit of the byte.
            int n = b[i]; 
            // low bit becomes the parity of all eight bits of the byte
            n ^= n>>7 ^ n>>6 ^ n>>5 ^ n>>4 ^ n>>3 ^ n>>2 ^ n>>1;
            // Parity 1 means every byte has an odd number of set bits, so 0x01 passes and 0x03
            // fails.
            if( (n & 1) != parity )
                return retval;
        }

        return true;
    }

    /**
     * Generate a key id suitable for labeling.
     */
    public static byte[] generateKeyID( PublicKey key ) {

        // A fresh digest object is made on every call, so calls share no digest state.
        SHA sha = new SHA();

        // The ID depends only on the encoded key contents, so keys with equal contents get equal
        // IDs.
        sha.update( Utils.toBytes( key.getContents() ) );

        sha.computeCurrent();

        // The digest field is returned as it stands.
        return sha.digestBits;
    }

    /**
     * Get the initialization vector as an array of bytes.
     * @param alg the algorithm identifier to get the vector for.
     * @return a byte array containing the initialization vector.
     * @exception AlgorithmIdentifierException if the initialization
     * vector can not be obtained from <code>alg</code>.
     */
    public static byte[] getIV( AlgorithmIdentifier alg ) 
	throws AlgorithmIdentifierException {

	// Other identifiers are rebuilt as CBC from their OID and parameters, so the parameters must
	// hold an IV that CBCAlgorithmIdentifier can parse. Otherwise its exception propagates.
	if( alg instanceof CBCAlgorithmIdentifier )
	    return ((CBCAlgorithmIdentifier)alg).getIV();
	else
	    return new CBCAlgorithmIdentifier( 
		alg.getOID(), alg.getParameters()).getIV();
    }

    /**
     * Input a private/public key pair, either as a nine element RSA
     * private key sequence or as a six element DSA key pair sequence.
     * @throws IOException if a key couldn't be properly input
     */
    public static KeyPair inputKeyPair( InputStream in )
					throws IOException {

        // One sequence is read from the stream, and its element count alone picks the format.
        ASN1Sequence as = new ASN1Sequence( in );

        // Nine elements are read as an RSA private key, and the public half is taken from it.
        if( as.size() == 9 ) {
	    RSAPrivateKey sk = new RSAPrivateKey();

            try {
	        sk.initialize( AlgID.rsaEncryption, as );
	    }
	    catch( AlgorithmIdentifierException e ) {

		// Wrapped so that callers see only IOException.
		throw new IOException( e.toString() );
	    }

	    return new KeyPair( sk.getPublicKey(), sk );
        }
        else if( as.size() == 6 ) {

            // The element must be an ASN1Integer, or the cast throws ClassCastException.
            int ver = ((ASN1Integer)as.elementAt( 0 )).getValue().intValue();

            if( ver != 0 ) {
                throw new ASN1FormatException( 
                    "Invalid key pair format" );
            }

            // Elements 1 to 3 are passed in order as the shared parameters. Both keys get the same
            // params object.
            DSAParams params = new DSAParams(
                ((ASN1Integer)as.elementAt( 1 )).getValue(),
                ((ASN1Integer)as.elementAt( 2 )).getValue(),
                ((ASN1Integer)as.elementAt( 3 )).getValue());

            // Element 4 is the public value and element 5 is the private value.
            DSAPublicKey pk = new DSAPublicKey( 
                ((ASN1Integer)as.elementAt( 4 )).getValue(),
                params);
            DSAPrivateKey sk = new DSAPrivateKey(
                ((ASN1Integer)as.elementAt( 5 )).getValue(),
                params);

            return new KeyPair( pk, sk );
        }
        else
            throw new ASN1FormatException(
                "Unknown key pair format" );
    }

    /**
     * Input a private key in PKCS #8 format
     * @param f the file to input the key from..
     * @exception IOException if there was an error reading the file
     */
    public static PrivateKey inputPrivateKey(File f) 
			throws IOException {

	return inputPrivateKey(new FileInputStream(f));
    }

    /**
     * Input a private key in PKCS #8 format
     * @param in the input stream from which to input the key
     * @exception IOException if the key could not be properly 
     * decoded.
     */
    public static PrivateKey inputPrivateKey(InputStream in) 
                                throws IOException {

	// Every layout starts with version 0. Nine elements are a bare RSA key, five a bare DSA key,
	// and any other count is read as PKCS #8 PrivateKeyInfo.
	ASN1Sequence key = new ASN1Sequence( in );

	// For the bare layouts, the whole sequence goes to initialize.
	ASN1Object content = key; // RSA version

	ASN1Integer ver = (ASN1Integer)key.elementAt(0);

	if( !ver.equals(0) ) {
	    throw new VersionException(ver.getValue(),0);
        }

	AlgorithmIdentifier alg;

	// The two bare-key counts are tested first, so a PrivateKeyInfo with nine or five elements
	// would be read as a bare key.
	if( key.size() == 9 )
	    alg = AlgID.rsaEncryption;
	else if( key.size() == 5 )
	    alg = AlgID.dsaWithSHA1;
	else {
	    // Element 1 is the algorithm identifier and element 2 is the key.
	    alg = new AlgorithmIdentifier( (ASN1Sequence)key.elementAt(1) );

	    content = key.elementAt(2);

	    // An octet string holds the encoded key and is decoded into an object. A sequence is used
	    // as it is, and any other type is rejected.
	    if( content instanceof ASN1OctetString )
		content = ASN1Utils.inputASN1Object(
		    new UnsyncByteArrayInputStream(((ASN1OctetString)content).getValue()));
	    else if( !(content instanceof ASN1Sequence) )
       	        throw new IOException( "Invalid private key contents" );
	}

	// The OID's "privateKey" property names the class to build. That class needs an accessible
	// no-argument constructor.
	String c = OIDManager.getOIDManager().getProperty(
			alg.getOID(),"privateKey");

	if( c == null )
	    throw new IOException("Unrecognized algorithm identifier.");


	try {
	    // Every reflective or initialization failure below is turned into IOException.
	    PrivateKey rval = (PrivateKey)(Class.forName(c)).newInstance();
	    rval.initialize(alg,content);
	    return rval;
	}
	catch( IllegalAccessException e ) {
	    throw new IOException("Unable to instantiate "+c+":"
							+e.toString());
	}
	catch( InstantiationException e ) {
	    throw new IOException("Unable to instantiate "+c+":"
							+e.toString());
	}
	catch( ClassNotFoundException e ) {
	    throw new IOException("Class "+c+" not found.");
	}
	catch( ClassCastException e ) {
	    throw new IOException("Class does not implement PrivateKey.");
	}
	catch( AlgorithmIdentifierException e ) {
	    throw new IOException( e.toString() );
	}
    }

    /**
     * Input a subject public key info from an ASN sequence.
     * Note that this relies on class name construction that may be
     * different on other virtual machines.
     * @param alg the ASN sequence to input from.
     * @return the public key as an instance of the appropriate
     * class.
     * @exception IOException if an error occurs or the algorithm 
     * is not supported.
     */
    public static PublicKey inputSPKI( ASN1Sequence alg )
		throws IOException {

	// The sequence is re-encoded and parsed through the stream form, so all three entry points
	// share one parser.
	UnsyncByteArrayInputStream in = new UnsyncByteArrayInputStream(
						Utils.toBytes(alg));
	return inputSPKI( in );
    }

    /**
     * Input a subject public key info from an input stream.
     * Note that this relies on class name construction that may be
     * different on other virtual machines.
     * @param in the stream to input from.
     * @return the public key as an instance of the appropriate
     * class.
     * @exception IOException if an error occurs or the algorithm 
     * is not supported.
     */
    public static PublicKey inputSPKI( InputStream in )
	throws IOException {

	// Fields are read in stream order, the algorithm identifier first and then the key bit string.
	ASN1SequenceInputStream as = new ASN1SequenceInputStream(in);
	AlgorithmIdentifier algID = new AlgorithmIdentifier( as );

	// The class is looked up before the bit string is read, so an unknown algorithm fails without
	// decoding the key bits.
	String c = OIDManager.getOIDManager().getProperty(
			algID.getOID(),"publicKey");

	PublicKey rval;

	if( c == null )
	    throw new IOException("Unrecognized algorithm identifier.");

	try {
	    rval = (PublicKey)(Class.forName(c)).newInstance();
	}
	catch( IllegalAccessException e ) {
	    throw new IOException("Unable to instantiate "+c+":"
							+e.toString());
	}
	catch( InstantiationException e ) {
	    throw new IOException("Unable to instantiate "+c+":"
							+e.toString());
	}
	catch( ClassNotFoundException e ) {
	    throw new IOException("Class "+c+" not found.");
	}
	catch( ClassCastException e ) {
	    throw new IOException("Class does not implement PublicKey.");
	}

	// The bit string's content is itself an encoded key and is decoded into one object.
	ASN1Object key = ASN1Utils.inputASN1Object( new 
	    UnsyncByteArrayInputStream(ASN1BitString.inputValue(as)));

	try {
	    rval.initialize(algID,key);
	}
	catch( AlgorithmIdentifierException e ) {
	    throw new IOException( e.toString() );
	}

	return rval;
    }

    /**
     * Input a subject public key info from an array of bytes 
     * Note that this relies on class name construction that may be
     * different on other virtual machines.
     * @param in the array of bytes to extract the key from.
     * @return the public key as an instance of the appropriate
     * class.
     * @exception IOException if an error occurs or the algorithm 
     * is not supported.
     */
    public static PublicKey inputSPKI( byte[] in )
	throws IOException {

	return inputSPKI( new UnsyncByteArrayInputStream( in ) );
    }

    /**
     * See if an input DES key is possibly weak. Checks
     * against the list of <i>possibly weak</i> keys.
     * @param key the key to check.
     * @return a flag indicating whether the key is possibly
     * weak.
     */
    public static boolean isDesPossiblyWeakKey( SymmetricKey key ) {

	boolean found = false;
	byte[] b = key.getBytes();

        for( int i = 0; i < POSSIBLY_WEAK_KEYS.length; i++ ) {

            if( Utils.areEqual( POSSIBLY_WEAK_KEYS[i], b ) ) {
                found = true;
		break;
            }
        }

	return found;
    }

    /**
     * See if an input DES key is semi-weak. Checks 
     * against the list of <i>semi-weak</i> keys.
     * @param key the key to check.
     * @return a flag indicating whether the key is semi-weak.
     */
    public static boolean isDesSemiWeakKey( SymmetricKey key ) {

	boolean found = false;
	byte[] b = key.getBytes();

        for( int i = 0; i < SEMI_WEAK_KEYS.length; i++ ) {

            if( Utils.areEqual( SEMI_WEAK_KEYS[i], b ) ) {
                found = true;
		break;
            }
        }

	return found;
    }

    /**
     * See if an input DES key is weak. Checks 
     * against the list of <i>weak</i> keys.
     * @param key the key to check.
     * @return a flag indicating whether the key is weak.
     */
    public static boolean isDesWeakKey( SymmetricKey key ) {

	boolean found = false;
	byte[] b = key.getBytes();

        for( int i = 0; i < WEAK_KEYS.length; i++ ) {

            if( Utils.areEqual( WEAK_KEYS[i], b ) ) {
                found = true;
		break;
            }
        }

	return found;
    }

    /**
     * Create an AlgorithmIdentifier ASN sequence from an ObjectID. 
     * NULL parameters are added for every ObjectID except the DSA
     * signature OID.
     * @param oid the OID of the algorithm.
     * @return an ASN sequence containing an AlgorithmIdentifier.
     */
    public static ASN1Sequence makeAlgID( ASN1ObjectID oid ) {

        ASN1Sequence as = new ASN1Sequence();

        as.addElement( oid );

        // The DSA signature OID gets no parameters, and every other OID gets an explicit NULL.
        if( !oid.equals( DSA.dsaSigOID ) ) 
            as.addElement( new ASN1Null() );

        return as;
    }

    /**
     * Create a signature object appropriate for the supplied
     * private key.
     * @param k the private key.
     * @return the signature object for the key.
     */
    public static Signature makeSignature(PrivateKey k)
    		throws SignatureException {

	// The key algorithm's "useSignature" property names the signature class. The key is set on the
	// new instance before it is returned.
	String s = OIDManager.getOIDManager().getProperty(
			k.getAlgID().getOID(),
			"useSignature");

	if( s == null )
	    throw new SignatureException("Can not find a signature "+
			"algorithm for this key.");
	try {
	    Signature sig = (Signature)(Class.forName(s)).newInstance();
	    sig.setPrivateKey(k);
	    return sig;
	}
	catch( IllegalAccessException e ) {
	    throw new SignatureException("Unable to instantiate "+s+":"
		+e.toString());
	}
	catch( InstantiationException e ) {
	    throw new SignatureException("Unable to instantiate "+s+":"
		+e.toString());
	}
	catch( ClassNotFoundException e ) {
	    throw new SignatureException(e.toString());
	}
	catch( ClassCastException e ) {
	    throw new SignatureException(e.toString());
	}
	catch( InvalidKeyException e ) {
	    throw new SignatureException(e.toString());
	}
    }

    /**
     * Create a signature object appropriate for the supplied
     * public key.
     * @param k the public key.
     * @return the signature object for the key.
     */
    public static Signature makeSignature(PublicKey k)
    		throws AuthenticationException {

	// This is the same lookup as the private-key variant, but every failure becomes
	// AuthenticationException.
	String s = OIDManager.getOIDManager().getProperty(
			k.getAlgID().getOID(),
			"useSignature");

	if( s == null )
	    throw new AuthenticationException("Can not find a signature "+
			"algorithm for this key.");
	try {
	    Signature sig = (Signature)(Class.forName(s)).newInstance();
	    sig.setPublicKey(k);
	    return sig;
	}
	catch( IllegalAccessException e ) {
	    throw new AuthenticationException("Unable to instantiate "+s+":"
		+e.toString());
	}
	catch( InstantiationException e ) {
	    throw new AuthenticationException("Unable to instantiate "+s+":"
		+e.toString());
	}
	catch( ClassNotFoundException e ) {
	    throw new AuthenticationException(e.toString());
	}
	catch( ClassCastException e ) {
	    throw new AuthenticationException(e.toString());
	}
	catch( InvalidKeyException e ) {
	    throw new AuthenticationException(e.toString());
	}
    }

    /**
     * Return an ASN sequence conforming the PKCS #8 <i>PrivateKeyInfo</i> 
     * format. The content of the key is not encrypted.
     * @param k the private key to return as an ASN sequence.
     * @return the ASN sequence containing the key contents.
     */
    public static ASN1Sequence privateKeyInfo( PrivateKey k ) {

        ASN1Sequence as = new ASN1Sequence();

        // Version 0, the algorithm and octet-string contents form the layout that inputPrivateKey
        // reads back through its PKCS #8 branch.
        as.addElement( new ASN1Integer(0L) );
        as.addElement( k.getAlgID() );
        as.addElement( new ASN1OctetString(Utils.toBytes(k.getContents())));

        return as;
    }

    /**
     * Set key parity.
     * @param key the key to set parity on
     * @param parity a flag indicating desired odd (<code>1</code>) or even
     * (<code>0</code>) parity.
     */
    public static void setKeyParity( SymmetricKey key, int parity ) {

        if( parity != 1 && parity != 0 )
            throw new IllegalArgumentException( 
                "Invalid parity argument" );

        // Bytes are rewritten in the array returned by getBytes, and nothing else is written back
        // to the key.
        byte[] b = key.getBytes();

        for( int i = 0; i < b.length; i++ ) {
            // Bit 0 is overwritten, so only the upper seven bits decide the new value.
            int n = b[i]; 

            // parity of the seven upper bits of the byte
            n = n>>7 ^ n>>6 ^ n>>5 ^ n>>4 ^ n>>3 ^ n>>2 ^ n>>1;
            n &= 1;

	    // Bit 0 is chosen so that the whole byte gets the requested parity. For 0x02, odd parity
	    // gives 0x02 and even parity gives 0x03.
	    if( parity == 1 )
		b[i] = (byte)((b[i]|1)^n) ;
	    else
		b[i] = (byte)((b[i]&0xfe)^n);
        }
    }

    /**
     * Sign the input document as a binary array. The signature
     * algorithm is chosen appropriately from the key contents.
     *
     * @param doc the bytes to be signed.
     * @param key the private key of the signer.
     * @return the binary signature.
     * @exception SignatureException if an error occurs.
     */
    public static byte[] sign(
                byte[] doc,
                PrivateKey key)
                throws SignatureException {

	return sign(doc, key, RandomBitsSource.getDefault());
    }

    /**
     * Sign the input document as a binary array. The signature
     * algorithm is chosen appropriately from the key contents.
     *
     * @param doc the bytes to be signed.
     * @param key the private key of the signer.
     * @param source the source of random bits for signature (if
     * needed).
     * @return the binary signature.
     * @exception SignatureException if an error occurs.
     */
    public static byte[] sign(
                byte[] doc,
                PrivateKey key,
                RandomBitsSource source)
                throws SignatureException {

	    // The key's own algorithm picks the signature. The document and random source must be set
	    // before sign().
	    Signature s = Signature.getInstance(key);
	    s.setDocument(doc);
	    s.setRandomBitsSource(source);
	    s.sign();

            return s.getSigBytes();
    }

    /**
     * Sign the supplied object and return the signed ASN
     * sequence.
     * @param obj the object to sign.
     * @param key the private key to sign with.
     * @return the ASN sequence containing a SignedData structure.
     * @exception SignatureException if an error occurs during signature.
     */
    public static ASN1Sequence signASN1( ASN1Object obj, PrivateKey key )
	throws SignatureException {

	return signASN1(obj, key, RandomBitsSource.getDefault());
    }

    /**
     * Sign the supplied object and return the signed ASN
     * sequence.
     * @param obj the object to sign.
     * @param key the private key to sign with.
     * @param source the source of random bits for signature (if
     * needed).
     * @return the ASN sequence containing a SignedData structure.
     * @exception SignatureException if an error occurs during signature.
     */
    public static ASN1Sequence signASN1( 
                    ASN1Object obj, 
                    PrivateKey key, 
                    RandomBitsSource source )
	        throws SignatureException {

	Signature s = Signature.getInstance(key);
	s.setDocument(Utils.toBytes(obj));
	s.setRandomBitsSource(source);

	// The order of object, algorithm and signature bits is the layout verifySignedASN1 reads at
	// indexes 0, 1 and 2.
	ASN1Sequence signed = new ASN1Sequence();

	signed.addElement( obj );
	signed.addElement( s.getAlgID() );
	// sign() is called only after the document and random source have been set.
	signed.addElement( new ASN1BitString( s.sign() ) );

	return signed;
    }

    /**
     * Return the signature algorithm identifier for the given
     * private key as an ASN.1 sequence.
     */
    public static ASN1Sequence signatureAlgID( PrivateKey key )
                                throws IOException {

        AlgorithmIdentifier id;

        try {
            id = Signature.getInstance( key ).getAlgID();
        }
        catch( SignatureException e ) {
            throw new IOException( e.toString() );
        }

	// The buffer is sized exactly id.length(). More output throws IOException from the stream, and
	// less output makes getBytes throw IllegalStateException.
	FixedByteArrayOutputStream fa = 
	    new FixedByteArrayOutputStream(id.length());

        id.output( fa );

        // convert to asn
        UnsyncByteArrayInputStream in = 
	    new UnsyncByteArrayInputStream( fa.getBytes() );

        // The bytes are re-read so that the caller gets an ASN1Sequence rather than an
        // AlgorithmIdentifier.
        ASN1Sequence as = new ASN1Sequence( in );
        
        return as;
    }

    /**
     * Return an ASN sequence for a subject public key info.
     * @param k the public key to return as an ASN sequence.
     * @return the ASN sequence containing the key contents.
     */
    public static ASN1Sequence subjectPublicKeyInfo( PublicKey k ) {

        ASN1Sequence as = new ASN1Sequence();

        // The algorithm followed by a bit string of the encoded contents is the layout inputSPKI
        // reads.
        as.addElement( k.getAlgID() );
        as.addElement( new ASN1BitString(Utils.toBytes(k.getContents())));

        return as;
    }

    /**
     * Verify that the supplied signature is correct. The 
     * signature algorithm is chosen based on the public key
     * contents.
     *
     * @param key the public key to verify the signature with. 
     * @param doc the array of bytes that is presumed to have been
     * signed.
     * @param signature the binary signature produced by signing
     * <code>doc</code>.
     * @return <code>true</code> if the signature verifies correctly,
     * <code>false</code> if the signature does not verify.
     * @exception AuthenticationException if an error occurs.
     */
    public static boolean verifySignature( 
                          PublicKey key, 
                          byte[] doc, 
                          byte[] signature )
                throws AuthenticationException {

        // Here the algorithm is chosen from the key, unlike verifySignedASN1, which takes it from
        // the signed structure.
        Signature sig = 
	    Signature.getInstance(key);

        sig.setDocument( doc );

	sig.setSigBytes( signature );

        return sig.verify();
    }

    /**
     * Verify that the supplied ASN sequence is signed correctly.
     * @param signS the signed ASN sequence containing the object,
     * the signature algorithm identifier and the signature bits.
     * @param key the key to use.
     * @return a flag indicating whether the signature was correct.
     */
    public static boolean verifySignedASN1( 
				    ASN1Sequence signS, 
				    PublicKey key ) {

	boolean authentic;

	// Only the four checked exceptions below become false. A missing element or an element of the
	// wrong type still throws.
	try {
	    // Re-encoding element 0 gives the bytes that were signed.
	    byte[] signedBytes = Utils.toBytes(signS.elementAt(0));

	    byte[] signature =((ASN1BitString)
		signS.elementAt(2)).getValue();

	    // The algorithm comes from element 1 of the signed structure, not from the key.
	    Signature sig = Signature.getInstance(
		new AlgorithmIdentifier(Utils.toStream(signS.elementAt(1))));

	    sig.setPublicKey(key);

	    sig.setDocument(signedBytes); 
	    sig.setSigBytes(signature);

	    authentic = sig.verify();
	}
	catch( AlgorithmIdentifierException e ) {
	    authentic = false;
	}
	catch( AuthenticationException e ) {
	    authentic = false;
	}
	catch( InvalidKeyException e ) {
	    authentic = false;
	}
	catch( IOException e ) {
	    authentic = false;
	}

	return authentic;
    }

}
