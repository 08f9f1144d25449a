package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of the ASN.1 notation and semantics of an AlgorithmIdentifier,
 * a data structure used to uniquely identify algorithms via ASN.1 OIDs along
 * with any additional parameters that need to be sent with the ID.<p>
 * AlgorithmIdentifer, as a Streamable, can be transmitted or stored and
 * later initialized from the input() method.<p>
 * AlgorithmIdentifer, as an ASN1Object, has the following definition:<p>
 * <PRE>
 * AlgorithmIdentifier  ::=  SEQUENCE  {
 *                             algorithm  OBJECT IDENTIFIER,
 *                             parameters ANY DEFINED BY algorithm OPTIONAL
 *                           }
 * </PRE>
 * @see AlgID
 * @see com.ixvetro.ASN1.ASN1ObjectID
 * @see com.ixvetro.ASN1.ASN1Sequence
 */
public class AlgorithmIdentifier 
implements ASN1Object, Cloneable {
  
    private ASN1Sequence encodedSequence;
  
    private ASN1ObjectID oid;
    private ASN1Object parameters;
  
  
    /**
     * Empty constructor for internal use.
     */
    protected AlgorithmIdentifier() {}
  
  
    /**
     * Creates AlgorithmIdentifer with an ASN1ObjectID for the algorithmic OID
     * and an ASN1Null parameter.<p>
     * Equivalent to <code>AlgorithmIdentifier(oid, true);</code>
     * @param oid The algorithmic OID
     * @see #AlgorithmIdentifier(ASN1ObjectID, boolean)
     */
    public AlgorithmIdentifier(ASN1ObjectID oid) {
        this(oid, true);
    }
  
  
    /**
     * Constructs an AlgorithmIdentifer with a given ASN.1 OID and a 
     * corresponding ASN1Object of parameters.
     * @param oid An ASN.1 object identifier corresponding to an algorithm of 
     * some type
     * @param parameters Any DER encodable ASN.1 Object
     */
    public AlgorithmIdentifier(ASN1ObjectID oid, ASN1Object parameters) {
        this.oid = oid;
        this.parameters = parameters;
    }
  
  
    /**
     * Constructs an AlgorithmIdentifer with a given ASN.1 OID and, optionally,
     * an ASN1Null value as parameters to be sent with the ID.
     * @param oid An ASN.1 object identifier corresponding to an algorithm of 
     * some type
     * @param includeParameter If true, then the parameter is DER
     * encoded as an ASN1Null value, otherwise no parameter field exists in the
     * AlgorithmIdentifier
     */
    public AlgorithmIdentifier(ASN1ObjectID oid, boolean includeParameter) {
        this.oid = oid;
    
        if (includeParameter == true) {
            this.parameters = new ASN1Null();
        }
        else {
            this.parameters = null;
        }
    }
  
  
    /**
     * Constructs AlgorithmIdentifier from ASN1Sequence.
     * @param sequence An ASN1Sequence which contains an ASN1ObjectID and,
     * optionally, some parameter fitting the definition of the identifier
     * that ASN1ObjectID represents.
     * @exception ASN1FormatException If there is a problem parsing the sequence
     */
    public AlgorithmIdentifier(ASN1Sequence sequence) throws ASN1FormatException {
        parseSequence(sequence);
    }


    /**
     * Constructs AlgorithmIdentifier from an InputStream (from which it can be 
     * DER decoded).
     * @param source An InputStream containing a DER encoded ASN.1 AlgorithmIdentifier
     * @exception IOException If there is trouble reading from the InputStream
     */
    public AlgorithmIdentifier(InputStream source) throws IOException {
        input(source);
    }
  
  
    private void parseSequence(ASN1Sequence sequence) throws ASN1FormatException {
        try {
            this.oid = (ASN1ObjectID)sequence.elementAt(0);
      
            if (sequence.size() == 1) {
                this.parameters = null;
            }
            else {
                this.parameters = sequence.elementAt(1);
            }
      
            this.encodedSequence = null;
            //clear the cached sequence, if any
        }
        catch (ClassCastException cce) {
            throw new ASN1FormatException(cce.toString());
        }
        catch (ArrayIndexOutOfBoundsException aioobe) {
            throw new ASN1FormatException(aioobe.toString());
        }
    }
  

    private ASN1Sequence toSequence() {
        if (this.encodedSequence == null) {
            ASN1Sequence temp = new ASN1Sequence();
            temp.addElement(this.oid);
      
            if (this.parameters != null) {
                temp.addElement(this.parameters);
            }
            this.encodedSequence = temp;
        }
        return this.encodedSequence;
    }
  
  
    /**
     * Creates a deep copy of this object.
     * @return A clone of this object
     */
    public Object clone() {
        AlgorithmIdentifier ret = new AlgorithmIdentifier();
    
        if (this.oid != null) {
            int[] copy = (int[])this.oid.getValue().clone();
            ret.oid = new ASN1ObjectID(copy);
        }
    
        try {
            if (this.parameters != null) {
                ret.parameters = 
                    ASN1Utils.inputASN1Object(Utils.toStream(this.parameters));
            }
        }
        catch (IOException e) {
            throw new StreamableOutputException(
                "Error writing algorithm identifier parameters to stream: "
                 + e.getMessage());
        }
    
        try {
            if (this.encodedSequence != null) {
                ret.encodedSequence = 
                    new ASN1Sequence(Utils.toStream(this.encodedSequence));
            }
        }
        catch (IOException e) {
            throw new StreamableOutputException(
                "Error writing algorithm identifier contents to stream: "
                 + e.getMessage());
        }
    
        return (Object)ret;
    }
  
  
    /**
     * Tests for equality with another object.<p>
     * This is determined by the object classes being the same, and 
     * the following:
     * <pre>
     * this.getOID().equals(arg.getOID())
     * Utils.areEqual(Utils.toBytes(this.getParameters()), 
     *                Utils.toBytes(arg.getParameters()));
     * </pre>
     * where absent and ASN1Null parameters are treated as equal.
     * @param arg The object to compare this one to.
     * @return True if arg equals this object.
     */
    public boolean equals(Object arg) {
        boolean result = false;
    
        if ((arg != null) && (arg instanceof AlgorithmIdentifier)) {
      
            AlgorithmIdentifier temp = (AlgorithmIdentifier)arg;
      
            if (this.oid.equals(temp.getOID())) {
	
                if ( (this.parameters == null) 
	             || (this.parameters instanceof ASN1Null) ) {
	
                    if ((temp.getParameters() == null) 
                        || (temp.getParameters() instanceof ASN1Null) ) {
                        result = true;
                    }
                }
                else {
                    if ((temp.parameters == null) 
                        || (temp.parameters instanceof ASN1Null) ) {
                        result = false;
                    }
                    else {
                        byte[] mine = Utils.toBytes(this.parameters);
                        byte[] yours = Utils.toBytes(temp.getParameters());
                        result = Utils.areEqual(mine, yours);
                    }
                }
            }
        }
        return result;
    }
  
  
    /**
     * Returns the ASN.1 object identifier for this algorithm identifier
     * @return An ASN1ObjectID contaning the algorithm's OID
     */
    public ASN1ObjectID getOID() {
        return this.oid;
    }
  
  
    /**
     * Returns the parameter ASN1Object in the AlgorithmIdentifier.<p>
     * Depending on the object constructor, the parameter may be an
     * ASN1Null or possibly something else.
     * @return The ASN1Object corresponding to the parameter, or null if the AlgorithmIdentifier has no parameter.
     */
    public ASN1Object getParameters() {
        return this.parameters;
    }
  
  
    /**
     * Returns a hashcode for this object.<p>
     * The hashcode is determined by:
     * <pre>
     * this.getOID().hashCode() + Utils.hashBytes(this.getParameters())
     * </pre>
     * if there are parameters other than ASN1Null.
     * @return A hashcode based on this object's OID and parameters values.
     */
    public int hashCode() {
        int oidhash = this.oid.hashCode();
    
        int parmhash = 0;
        if ((this.parameters != null) && !(this.parameters instanceof ASN1Null)) {
            parmhash = Utils.hashBytes(this.parameters);
        }
    
        return oidhash + parmhash;
    }
  
  
    /**
     * Causes a new ASN.1 AlgorithmIdentifer to be DER decoded from 
     * the given stream.
     * This method replaces all state of this object with the new values.
     * @param source An InputStream with a DER encoded ASN.1 AlgorithmIdentifier object contained somewhere in it
     * @exception IOException If there is trouble reading from the stream or 
     * the encoding does not correct define an algorithmIdentifier
     */
    public void input(InputStream source) throws IOException {
        ASN1Sequence sequence = new ASN1Sequence(source);
        
        parseSequence(sequence);
    }
  
  
    /**
     * The length in DER encoded bytes of this algorithmidentifier.
     * @return The length in bytes
     */
    public int length() {
        return toSequence().length();
    }
  
  
    /**
     * Writes the DER encoding of this algorithmidentifier out to the stream.
     * @param dest An OutputStream to receive the DER bytes
     * @exception IOException If there is trouble writing to the OutputStream
     */
    public void output(OutputStream dest) throws IOException {
        toSequence().output(dest);
    }
  
  
    /**
     * A string representation of this AlgorithmIdentifier.
     * @return A String representation
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("{ oid = ");
        result.append(this.oid.toStringCompact());
        result.append(", parameters = ");
        result.append(this.parameters);
        result.append(" }");
    
        return result.toString();
    }
}
