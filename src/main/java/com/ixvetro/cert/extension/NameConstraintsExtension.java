/*
 * Models the name constraints certificate extension as two lists of GeneralName subtrees, one
 * permitted and one excluded, kept in step with the DER bytes held by the X509Extension base. The
 * value is a SEQUENCE with an optional [0] permitted list and an optional [1] excluded list. Each
 * list holds one SEQUENCE per subtree, and that SEQUENCE wraps only the name. Parsed instances
 * decode lazily on first access. Every mutating path re-encodes the lists and stores the bytes
 * with setValue, and encoding marks the lists as authoritative through isDecoded.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class NameConstraintsExtension extends X509Extension {

    private static final ASN1ObjectID nameConstraintsOid = PKIX.id_ce_nameConstraints;

    /**
     * Both lists hold GeneralName objects. A null list or an empty list both mean the field is
     * absent, and that field is then left out of the encoding.
     */
    private Vector permittedSubtrees;
    private Vector excludedSubtrees;

    public NameConstraintsExtension() {
        super(nameConstraintsOid);
    }

    public NameConstraintsExtension(InputStream in) throws IOException {
	super(in);
    }

    /**
     * Marks the extension critical by default.
     */
    public NameConstraintsExtension(Vector permitted, Vector excluded) {
	this(permitted, excluded, true);
    }

    public NameConstraintsExtension(Vector permitted, Vector excluded, boolean critical) {
	super(nameConstraintsOid, critical);

	this.permittedSubtrees = permitted;
	this.excludedSubtrees = excluded;

	// Encodes straight away so that getValue already reflects the lists handed in by the caller.
	byte[] value = encodeValue();
	setValue(value);
    }

    /**
     * Builds the value SEQUENCE from the current lists. For example, permitted = {A} and excluded
     * = null give SEQUENCE { [0] { SEQUENCE { A } } }. It sets isDecoded so that later getters use
     * these lists instead of parsing the bytes again.
     */
    private byte[] encodeValue() {
        ASN1Sequence values = new ASN1Sequence();
        // An empty or null permitted list writes no [0] element at all rather than an empty one.
        if (this.permittedSubtrees!=null && this.permittedSubtrees.size()>0){
            ASN1GenericConstructed permitted = new ASN1GenericConstructed(0);
            for (int i=0, n=this.permittedSubtrees.size(); i<n; ++i){
                GeneralName genName = (GeneralName)this.permittedSubtrees.elementAt(i);
                // Each name is wrapped in its own SEQUENCE, so a subtree is written with only its
                // base name.
                ASN1Sequence seq = new ASN1Sequence();
                seq.addElement(genName);
                permitted.addElement(seq);
            }
            values.addElement(permitted);
        }
        if (this.excludedSubtrees!=null && this.excludedSubtrees.size()>0){
            ASN1GenericConstructed excluded = new ASN1GenericConstructed(1);
            for (int i=0, n=this.excludedSubtrees.size(); i<n; ++i){
                GeneralName genName = (GeneralName)this.excludedSubtrees.elementAt(i);
                ASN1Sequence seq = new ASN1Sequence();
                seq.addElement(genName);
                excluded.addElement(seq);
            }
            values.addElement(excluded);
        }
	byte[] result = Utils.toBytes(values);
	isDecoded = true;
	return result;
    }

    /**
     * Parses the stored bytes back into the two lists. It expects [0] before [1], because [1] is
     * checked only after any [0] element has been read. Each list is built only when its tag is
     * present, so an absent field stays null. Read failures are rethrown as IllegalStateException.
     */
    private void decodeValue() {
        try { 
            InputStream data = new UnsyncByteArrayInputStream(getValue());
            ASN1ConstructedInputStream values = new ASN1SequenceInputStream(data);
            if (values.hasMoreData() && values.getCurrentTag() == 0){
                // read the implicitly tagged [0] element as a SEQUENCE
                values.setCurrentTag(16);
                ASN1ConstructedInputStream perm = new ASN1SequenceInputStream(values);
                this.permittedSubtrees = new Vector();
                while(perm.hasMoreData()){
                    ASN1Sequence subtree = new ASN1Sequence(perm);
                    // Takes only the first element of each subtree SEQUENCE as the name; any
                    // further elements of the subtree are skipped.
                    GeneralName name = new GeneralName(Utils.toStream(subtree.elementAt(0)));
                    this.permittedSubtrees.addElement(name);
                }
                // Finishes the inner list before the outer stream moves on to the next tagged
                // element.
                perm.terminate();
            }
            if (values.hasMoreData() && values.getCurrentTag() == 1){
                // read the implicitly tagged [1] element as a SEQUENCE
                values.setCurrentTag(16);
                ASN1ConstructedInputStream excl = new ASN1SequenceInputStream(values);
                this.excludedSubtrees = new Vector();
                while(excl.hasMoreData()){
                    ASN1Sequence subtree = new ASN1Sequence(excl);
                    GeneralName name = new GeneralName(Utils.toStream(subtree.elementAt(0)));
                    this.excludedSubtrees.addElement(name);
                }
                excl.terminate();
            }
            values.terminate();
            // A value that has neither list is rejected.
            if (this.permittedSubtrees==null && this.excludedSubtrees==null){
                throw new ASN1FormatException("No name constraints defined for extension");
            }
        }catch(IOException ioe){
            throw new IllegalStateException(ioe.toString());
        }
	isDecoded = true;
    }	

    /**
     * Decodes any parsed value first, so the new name is added to the existing excluded list
     * rather than to an empty one. The getValue null check lets an instance built with the
     * no-argument constructor skip decoding. Afterwards the value is re-encoded so the stored
     * bytes include the addition.
     */
    public void addExcludedSubtree(GeneralName subtree){
        if (!isDecoded && getValue() != null) decodeValue();
        if (this.excludedSubtrees==null){
            this.excludedSubtrees = new Vector();
        }
        excludedSubtrees.addElement(subtree);
        byte[] value = encodeValue();
        setValue(value);
    }

    /**
     * Works the same way as addExcludedSubtree, but for the [0] permitted list.
     */
    public void addPermittedSubtree(GeneralName subtree){
        if (!isDecoded && getValue() != null) decodeValue();
        if (this.permittedSubtrees==null){
            this.permittedSubtrees = new Vector();
        }
        permittedSubtrees.addElement(subtree);
        byte[] value = encodeValue();
        setValue(value);
    }

    /**
     * Returns the field itself, so changes made directly to this Vector reach the encoded bytes
     * only when a later add call re-encodes.
     */
    public Vector getExcludedSubtrees(){
        if (!isDecoded) decodeValue();
        return this.excludedSubtrees;
    }

    public Vector getPermittedSubtrees(){
        if (!isDecoded) decodeValue();
        return this.permittedSubtrees;
    }

    @Override
    public String toString() {
	if (!isDecoded) decodeValue();
        boolean permitted = false;
        
	// The output takes the form "nameConstraintsExtension {oid = ..., critical = ..., value =
	// [permitted = {A, B}, excluded = {C}]}".
	StringBuffer buf = new StringBuffer(
               "nameConstraintsExtension {" +
	       "oid = " + nameConstraintsOid.toStringCompact() + ", " +
	       "critical = " + getCritical() + ", " +
	       "value = [");

        if (getPermittedSubtrees() != null){
            buf.append("permitted = {");
            boolean first = false;
            for (int i=0, n=getPermittedSubtrees().size(); i<n; ++i){
                // A separator goes before every name except the first. For A and B, the check is
                // false for A and true for B, which gives "A, B".
                if (first) buf.append(", ");
                first = true;
                GeneralName gname = (GeneralName)getPermittedSubtrees().elementAt(i);
                buf.append(gname.toString());
            }
            buf.append("}");
            permitted = true;
        }
        if (getExcludedSubtrees() != null){
            // The comma between the two groups is written only when the permitted group was
            // printed.
            if (permitted) buf.append(", ");
            buf.append("excluded = {");
            boolean first = false;
            for (int i=0, n=getExcludedSubtrees().size(); i<n; ++i){
                if (first) buf.append(", ");
                first = true;
                GeneralName gname = (GeneralName)getExcludedSubtrees().elementAt(i);
                buf.append(gname.toString());
            }
            buf.append("}");
        }
        buf.append("]}");

	return buf.toString();
    }
}
