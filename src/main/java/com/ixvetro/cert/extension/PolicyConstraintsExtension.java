/*
 * Represents the policy constraints extension, which has two optional non-negative counts:
 * requireExplicitPolicy, tagged [0], and inhibitPolicyMapping, tagged [1]. A null field means the
 * count is absent. Constructors taking values encode them at once into the base class value.
 * Instances parsed from a stream decode lazily when a getter or toString first runs.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class PolicyConstraintsExtension extends X509Extension {

    private static final ASN1ObjectID policyConstraintsOid = PKIX.id_ce_policyConstraints;

    private BigInteger requireExplicitPolicy;
    private BigInteger inhibitPolicyMapping;

    public PolicyConstraintsExtension() {
        super(policyConstraintsOid);
    }

    public PolicyConstraintsExtension(InputStream in) throws IOException {
	super(in);
    }

    public PolicyConstraintsExtension(BigInteger requirePolicy, BigInteger inhibitMapping) {
	// Marks the extension non-critical by default.
	this(requirePolicy, inhibitMapping, false);
    }

    public PolicyConstraintsExtension(BigInteger requirePolicy, BigInteger inhibitMapping, boolean critical) {
	super(policyConstraintsOid, critical);

	this.requireExplicitPolicy = requirePolicy;
	this.inhibitPolicyMapping = inhibitMapping;

	byte[] value = encodeValue();
	setValue(value);
    }

    private void decodeValue() {
        try { 
            InputStream data = new UnsyncByteArrayInputStream(getValue());
            ASN1ConstructedInputStream values = new ASN1SequenceInputStream(data);
            // Fields are read in order, [0] and then [1]. A field whose tag is not next in the
            // stream is set to null.
            if (values.hasMoreData() && values.getCurrentTag() == 0){
                // read the implicitly tagged [0] element as an INTEGER
                values.setCurrentTag(2);
                this.requireExplicitPolicy = ASN1Integer.inputValue(values);
            }else{
                this.requireExplicitPolicy = null;
            }    
            if (values.hasMoreData() && values.getCurrentTag() == 1){
                // read the implicitly tagged [1] element as an INTEGER
                values.setCurrentTag(2);
                this.inhibitPolicyMapping = ASN1Integer.inputValue(values);
            }else{
                this.inhibitPolicyMapping = null;
            }
            // A value with neither count is rejected.
            if (this.requireExplicitPolicy==null && this.inhibitPolicyMapping==null){
                throw new ASN1FormatException("Malformed extension contents");
            }
            values.terminate();
        }catch(IOException ioe){
            throw new IllegalStateException(ioe.toString());
        }
	isDecoded = true;
    }

    /**
     * Encodes each present count as an INTEGER carrying a context tag. For example, requirePolicy
     * 0 with inhibitMapping null gives SEQUENCE { [0] 0 }, and passing null for both gives an
     * empty SEQUENCE.
     */
    private byte[] encodeValue() {
        ASN1Sequence values = new ASN1Sequence();
        if (this.requireExplicitPolicy != null){
            values.addElement(new ASN1GenericPrimitive(new ASN1Integer(this.requireExplicitPolicy), 0));
        }
        if (this.inhibitPolicyMapping != null){
            values.addElement(new ASN1GenericPrimitive(new ASN1Integer(this.inhibitPolicyMapping), 1));
        }
	byte[] result = Utils.toBytes(values);
	isDecoded = true;
	return result;
    }

    public BigInteger getInhibitPolicyMapping(){
        if (!isDecoded) decodeValue();
        return this.inhibitPolicyMapping;
    }

    public BigInteger getRequireExplicitPolicy(){
        if (!isDecoded) decodeValue();
        return this.requireExplicitPolicy;
    }

    @Override
    public String toString() {
	if (!isDecoded) decodeValue();
        boolean printed = false;
        
	StringBuffer buf = new StringBuffer(
               "policyConstraintsExtension {" +
	       "oid = " + policyConstraintsOid.toStringCompact() + ", " +
	       "critical = " + getCritical() + ", " +
	       "value = [");

        // Prints only the present counts, for example "requireExplicit = 0, inhibitMapping = 2".
        if (getRequireExplicitPolicy() != null){
            buf.append("requireExplicit = " + getRequireExplicitPolicy());
            printed = true;
        }
        if (getInhibitPolicyMapping() != null){
            if (printed) buf.append(", ");
            buf.append("inhibitMapping = " + getInhibitPolicyMapping());
        }
        buf.append("]}");

	return buf.toString();
    }
}
