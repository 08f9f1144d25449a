/*
 * Holds the numeric constants shared by the ASN.1 readers and writers: universal tag numbers,
 * identifier-octet bit fields and encoding-method codes. Writers build an identifier byte by
 * adding a tag class, the constructed bit and a tag number; for example CONTEXT_SPECIFIC 0x80 +
 * CONSTRUCTED 0x20 + tag 3 gives 0xa3.
 */
package com.ixvetro.ASN1;

/**
 * Constants pertaining to ASN.1 encoding.
 */
public interface ASN1 {

    /*
     * Predefined universal tags
     */

    public static final int END_OF_CONTENTS = 0;

    public static final int BOOLEAN = 1;

    public static final int INTEGER = 2;

    public static final int BIT_STRING = 3;

    public static final int OCTET_STRING = 4;

    public static final int NULL = 5;

    public static final int OBJECT_IDENTIFIER = 6;

    public static final int OBJECT_DESCRIPTOR = 7;

    public static final int EXTERNAL = 8;

    public static final int REAL = 9;

    public static final int ENUMERATED = 10;

    public static final int UTF8_STRING = 12;

    public static final int SEQUENCE = 16;

    public static final int SET = 17;

    public static final int NUMERIC_STRING = 18;

    public static final int PRINTABLE_STRING = 19;

    public static final int TELETEX_STRING = 20;
    
    /**
     * Alias, so T61STRING and TELETEX_STRING both give tag 20.
     */
    public static final int T61STRING = TELETEX_STRING;

    public static final int VIDEOTEX_STRING = 21;

    public static final int IA5STRING = 22;

    public static final int UTCTIME = 23;

    public static final int GENERALIZED_TIME = 24;

    public static final int GRAPHIC_STRING = 25;

    public static final int VISIBLE_STRING = 26;
    
    /**
     * Alias, so ISO646_STRING and VISIBLE_STRING both give tag 26.
     */
    public static final int ISO646_STRING = VISIBLE_STRING;

    public static final int GENERAL_STRING = 27;

    public static final int UNIVERSAL_STRING = 28;

    public static final int BMP_STRING = 30;

    /*
     * Identifier octet values.
     */

    public static final int TAG_CLASS = 0xc0;

    /**
     * Tag-class values live in the top two bits of the identifier octet, the bits TAG_CLASS masks;
     * PRIVATE equals the whole mask.
     */
    public static final int UNIVERSAL = 0x00;

    public static final int APPLICATION = 0x40;

    public static final int CONTEXT_SPECIFIC = 0x80;

    public static final int PRIVATE = 0xc0;

    /**
     * Masks the low five bits of the identifier octet, which hold the tag number; getCurrentTag
     * keeps only these bits.
     */
    public static final int TAG = 0x1f;

    /**
     * Readers compare a header's encoding method against this zero value to tell primitive bodies
     * from constructed ones.
     */
    public static final int PRIMITIVE = 0x00;

    /**
     * setCurrentTag keeps only this bit from the original identifier byte when replacing the tag.
     */
    public static final int CONSTRUCTED = 0x20;

    /*
     * Encoding method.
     */

    public static final int CONSTRUCTED_DEFINITE = 1;

    /**
     * An indefinite body ends with two zero end-of-contents octets, which the constructed input
     * stream checks in terminate.
     */
    public static final int CONSTRUCTED_INDEFINITE = 2;

}
