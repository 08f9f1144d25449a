package com.ixvetro.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * A MessageDigest whose hashing is done by a java.security.MessageDigest
 * of the JDK. The running state is the JDK digest, which is cloned to take
 * snapshots, so computeCurrent() leaves the hashing open to go on.
 */
abstract class JDKDigest extends MessageDigest {

    private String jdkName;
    private int blockSize;
    private JDKState state;

    /**
     * @param jdkName The JDK's name of the algorithm, e.g. "SHA-256"
     * @param blockSize The block size in bytes, which the JDK does not give
     */
    JDKDigest(String jdkName, int blockSize) {
        select(jdkName, blockSize);
    }

    /**
     * Switches to another JDK algorithm, from a fresh state.
     */
    final void select(String jdkName, int blockSize) {
        try {
            this.state = new JDKState(java.security.MessageDigest.getInstance(jdkName));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.toString());
        }
        this.jdkName = jdkName;
        this.blockSize = blockSize;
        this.digestBits = new byte[state.jdk.getDigestLength()];
        this.digestValid = false;
    }

    public String algName() {
        return jdkName;
    }

    public int blockSize() {
        return blockSize;
    }

    public int getDigestLength() {
        return state.jdk.getDigestLength();
    }

    /**
     * A copy of this digest in the same state; subclasses set algID on it.
     */
    final JDKDigest copyInto(JDKDigest copy) {
        copy.select(jdkName, blockSize);
        state.copyTo(copy.state);
        copy.digestBits = (byte[])digestBits.clone();
        copy.digestValid = digestValid;
        copy.algID = algID;
        return copy;
    }

    public void computeCurrent() {
        digestBits = copyOf(state.jdk).digest();
        digestValid = true;
    }

    protected MessageDigest.MDState getState() {
        return state;
    }

    protected void setState(MessageDigest.MDState mds) {
        // copyTo throws IllegalArgumentException unless mds is a JDKState.
        mds.copyTo(state);
        digestValid = false;
    }

    public void init() {
        state.init();
        digestValid = false;
    }

    public void update(byte b) {
        state.jdk.update(b);
        digestValid = false;
    }

    public void update(byte[] bytes, int offset, int len) {
        if (len > 0)
            state.jdk.update(bytes, offset, len);
        digestValid = false;
    }

    private static java.security.MessageDigest copyOf(java.security.MessageDigest md) {
        try {
            return (java.security.MessageDigest)md.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(md.getAlgorithm() + " digest cannot be cloned");
        }
    }

    final class JDKState extends MDState {
        java.security.MessageDigest jdk;

        JDKState(java.security.MessageDigest jdk) {
            this.jdk = jdk;
        }

        public Object clone() {
            return new JDKState(copyOf(jdk));
        }

        public void copyTo(MDState aState) {
            if (!(aState instanceof JDKState)) {
                throw new IllegalArgumentException("JDKState required");
            }
            ((JDKState)aState).jdk = copyOf(jdk);
        }

        public void init() {
            jdk.reset();
        }
    }
}
