package com.ixvetro.crypto;

/**
 * The padding schemes a block cipher can apply: none, or PKCS #5
 * (n bytes of value n). The two IDs are singletons and compare with ==.
 * @see BlockCipher#setPadding(int)
 */
public final class Padding {

    private Padding() {}

    /**
     * Identifies one padding scheme; getValue() is its int code.
     */
    public static final class ID {
        private final int value;

        private ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** No padding: the data must be a multiple of the block size. */
    public static final ID NONE = new ID(0);

    /** PKCS #5 padding (RFC 8018 6.1.1). */
    public static final ID PKCS5 = new ID(1);
}
