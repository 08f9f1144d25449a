/*
 * Holds an ordered list of GeneralName entries and encodes it as an ASN.1 SEQUENCE. Constructors
 * and add methods append to the names vector, remove methods take entries out, and each such
 * change clears the cached sequence so that length and output rebuild it from the current list.
 * input replaces the list by decoding a sequence from a stream and rejects an empty result. output
 * likewise refuses to write an empty list.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class GeneralNames implements ASN1Object {
    
    /**
     * Cached encoding built lazily by getSequence; null means it must be rebuilt from names on
     * next use.
     */
    private ASN1Sequence encoded;
    private Vector names = new Vector();
    
    public GeneralNames() {
    }
    
    public GeneralNames(GeneralName name) {
        this.addGeneralName(name);
    }

    public GeneralNames(X500Name dn) {
        this(dn, null);
    }
    
    /**
     * Either argument may be null and is then skipped, so passing both as null yields an empty
     * list, which output later rejects.
     */
    public GeneralNames(X500Name dn, String email) {
        if (dn != null) this.addGeneralName(dn);
        if (email != null) this.addGeneralName(email);
    }
    
    public GeneralNames(InputStream in) throws IOException {
        input(in);
    }
    
    public GeneralNames(String email) {
        this(null, email);
    }
    
    public GeneralNames(Vector generalNames) {
        this.addGeneralNames(generalNames);
    }
    
    private void invalidateCache() {
        encoded = null;
    }
    
    /**
     * Reuses the cached sequence until a mutator calls invalidateCache, so repeated length and
     * output calls build it only once per change.
     */
    private ASN1Sequence getSequence() {
        if (encoded == null) {
            encoded = new ASN1Sequence(names);
        }
        return encoded;
    }
    
    public void addGeneralName(GeneralName value) {
        if (value != null) {
            names.addElement(value);
            invalidateCache();
        }
    }

    /**
     * The name is wrapped in a GeneralName using that class's own constructor for distinguished
     * names.
     */
    public void addGeneralName(X500Name dn) {
        if (dn != null) {
            addGeneralName(new GeneralName(dn));
        }
    }
    
    public void addGeneralName(String email) {
        if (email != null) {
            // A bare string is always stored as an RFC822_NAME entry, the type that getRFC822Names
            // later collects.
            addGeneralName(new GeneralName(GeneralName.Type.RFC822_NAME, email));
        }
    }
    
    /**
     * Elements are appended as given, after all existing entries, without checking their type, and
     * the cache is cleared once for the whole batch.
     */
    public void addGeneralNames(Vector generalNames) {
        if (generalNames == null)
            return;
        int len = generalNames.size();
        for (int i = 0; i < len; i ++) {
            names.addElement(generalNames.elementAt(i));
        }
        invalidateCache();
    }
    
    /**
     * Returns false for a null argument or an empty list; otherwise membership is decided by the
     * equals of the stored entries.
     */
    public boolean containsGeneralName(GeneralName value) {
        boolean contains = false;
        if ((value != null) && (names != null) && (names.size() >= 1)) {
            contains = names.contains(value);
        } 
        return contains;
    }
    
    public GeneralName generalNameAt(int index) {
        return (GeneralName)(names.elementAt(index));
    }
    
    public Enumeration generalNames() {
        if (names == null){
            return (new Vector()).elements();
        }
        else {
            return names.elements();
        }
    }
    
    public Vector getGeneralNames() {
        return names;
    }
    
    /**
     * Returns null rather than an empty vector when no entry has type RFC822_NAME; otherwise it
     * returns the string values of those entries in list order.
     */
    public Vector getRFC822Names() {
        Vector vRFC822Names = null;
        if (names != null && names.size() >= 1) {
            int len = names.size();
            for (int i = 0; i < len; i ++) {
                GeneralName currName = (GeneralName)(names.elementAt(i));
                if (currName.getType().equals(GeneralName.Type.RFC822_NAME)) {
                        if (vRFC822Names == null) vRFC822Names = new Vector();
                        vRFC822Names.addElement(((ASN1String)(currName.getValue())).getValue());           
                           }
            }
        }
        return vRFC822Names;            
    }

    public void input(InputStream in) throws IOException {
        invalidateCache();
        // Each GeneralName constructor below consumes one element from this sequence reader, so
        // the loop reads until the reader reports no more data.
        ASN1ConstructedInputStream inStream = new ASN1SequenceInputStream(in);
        if (inStream.hasMoreData()) {
            names = new Vector();
            while (inStream.hasMoreData()) {
                names.addElement(new GeneralName(inStream));
            }
        }
        inStream.terminate();
        // An empty SEQUENCE in the stream adds no names and is reported here as an IOException.
        if (names == null || names.size() < 1) {
            throw new IOException("General Names can not be Empty");
        }
    }
    
    public int length() {
        return getSequence().length();
    }
    
    public void output(OutputStream out) throws IOException {
        if (names == null || names.size() < 1) {
            throw new IOException("General Names is Empty");
        }
        else {
            getSequence().output(out);
        }
    }
    
    public GeneralName removeGeneralName(int index) {
        GeneralName genName = (GeneralName)(names.elementAt(index));
        names.removeElementAt(index);
        invalidateCache();
        return genName;
    }

    public boolean removeGeneralName(GeneralName value) {
        boolean removed = false;
        if (value != null) {
            removed = names.removeElement(value);
            invalidateCache();
        }
        return removed;
    }

    /**
     * Builds a GeneralName from the name and removes the first stored entry equal to it, so
     * whether a match is found depends on GeneralName equality.
     */
    public boolean removeGeneralName(X500Name dn) {
        boolean removed = false;
        if (dn != null) {
            removed = removeGeneralName(new GeneralName(dn));
        }
        return removed;
    }

    public boolean removeGeneralName(String rfc822Name) {
        boolean removed = false;
        if (rfc822Name != null) {
            removed = removeGeneralName(new GeneralName(GeneralName.Type.RFC822_NAME, rfc822Name));
        }
        return removed;
    }
    
    /**
     * Uses non-short-circuit OR so every listed entry is tried, e.g. removing [a, b] when only b
     * is present removes b and returns true. The cache is cleared only when something was actually
     * removed.
     */
    public boolean removeGeneralNames(Vector generalNamesToRemove) {
        if (generalNamesToRemove == null || generalNamesToRemove.size() == 0) {
            return false;
        }
        
        boolean removed = false;
        int len = generalNamesToRemove.size();
        for (int i = 0; i < len; i ++) {
            removed = removed | names.removeElement(generalNamesToRemove.elementAt(i));
        }
        if (removed) {
            invalidateCache();
        }
        return removed;
    }
    
    public int size(){
        return names.size();
    }
    
    public String toString() {
        if (names == null || names.size() < 1) {
            return "General Names: 0 Elements\n";
        }
        else {
            StringBuffer buf = new StringBuffer("GeneralNames: " + names.size() + " Elements\n");
            int size = names.size();
            for (int i = 0; i < size; i ++) {
                // Entries are numbered from 0, each line being the index, a period and the entry's
                // own toString.
                buf.append(i + ". " + (GeneralName)(names.elementAt(i)) +"\n");
            }
            return buf.toString();
        }
    }
}
