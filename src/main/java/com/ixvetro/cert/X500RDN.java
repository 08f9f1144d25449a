package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Represents a Relative Distinguished Name: a set of attribute types and values.
 * This class also has methods to parse the string representation of an RDN.
 */
public class X500RDN implements ASN1Object {
  private Hashtable attributes = new Hashtable();
  private ASN1Set cachedSet = null;

  public X500RDN() {
  }

  public X500RDN(ASN1ObjectID type, ASN1Object value) {
    attributes.put(type, new AttributeTypeAndValue(type, value));
  }

  public X500RDN(ASN1ObjectID type, String str) {
    addAttribute(type, str);
  }

  public X500RDN(InputStream s) throws IOException {
    input(s);
  }

  X500RDN(String str) {
    parseRdn(str);
  }

  private static boolean isHexDigit(char c) {
    return (isDigit(c) || ((c >= 'A') && (c <= 'F')) || ((c >= 'a') && (c <= 'f')));
  }

  static boolean isSpace(char c) {
    return ((c == ' ') || (c == '\t') || (c == '\r') || (c == '\n'));
  }

  private static String getAttributeName(ASN1ObjectID oid) {
    return OIDManager.getOIDManager().getAttributeName(oid);
  }

  static ASN1ObjectID parseAttributeType(String str) {
    return OIDManager.getOIDManager().getAttributeType(str);
  }

  private static boolean isLetter(char c) {
    return (((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')));
  }

  // Escape a String so that it can be turned to ASCII without losing information.
  // The binary UTF-8 representation of non-ASCII characters are represented in ASCII as
  // escaped pairs of hex digits
  static String escapeValue(String str, boolean toASCII) {
    StringBuffer sb = new StringBuffer(str.length());

    for (int i = 0, n = str.length(); i < n; i++) {
      char ch;
      ch = str.charAt(i);
      // Consecutive non-ASCII characters are encoded together so that surrogate pairs become one
      // UTF-8 sequence. Each byte becomes a backslash and two hex digits; e.g. 'é' gives two pairs
      // for bytes 0xC3 0xA9. Without toASCII, non-ASCII characters are copied unchanged by the
      // next branch.
      if (toASCII && ch >= '\u0080') {
        StringBuffer buf = new StringBuffer();
        while (true) {
          buf = buf.append(ch);
          if (i == str.length() - 1 || str.charAt(i + 1) < '\u0080') {
            break;
          }
          i++;
          ch = str.charAt(i);
        }
        String hexStr = Utils.toHexString(Utils.toUTF8(buf.toString()));
        for (int j = 0, len = hexStr.length(); j < len; j = j + 2) {
          sb.append('\\');
          sb.append(hexStr.charAt(j));
          sb.append(hexStr.charAt(j + 1));
        }
      } else if ((ch >= '\u0020') && (ch != '\u007F') // not an ASCII control
          && (i != 0 || ch != ' ') && (i != (str.length() - 1) || ch != ' ')) {
        // '#' needs escaping only in first position, where it would otherwise mark a hex-encoded
        // value.
        if ((ch == ',') || (ch == '+') || (ch == '\"') || (ch == '\\') || (ch == '<')
            || (ch == '>') || (ch == ';') || ((i == 0) && (ch == '#'))) {
          sb.append('\\');
        }
        sb.append(ch);
      } else {
        // Only control characters, DEL and a leading or trailing space reach this branch, so the
        // value is at most two hex digits. It is padded to two, e.g. tab 0x09 becomes "\09" and an
        // edge space becomes "\20".
        String hexStr = Integer.toString((int) ch, 0x10);
        sb.append('\\');
        if ((int) ch < 0x10) {
          sb.append('0');
        }
        sb.append(hexStr);
      }
    }
    return sb.toString();
  }

  private static boolean isDigit(char c) {
    return ((c >= '0') && (c <= '9'));
  }

  /**
   * Trims, then collapses each whitespace run to one space: "  A \t B " becomes "A B".
   */
  private static String normalizeSpace(String str) {
    str = str.trim(); // trim(): removes leading and trailing white spaces for
                      // all char's <= ' ' (U+0020)
    if (str.length() == 0) {
      return str;
    }
    StringBuffer sb = new StringBuffer();
    char c;
    sb.append(str.charAt(0));
    for (int i = 1, n = str.length(); i < n; i++) {
      c = str.charAt(i);
      if (Character.isWhitespace(c)) {
        if (!Character.isWhitespace(str.charAt(i - 1))) {
          sb.append(' ');
        }
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  private void parseRdn(String str) {
    cachedSet = null;
    attributes = new Hashtable();
    StringBuffer sb = new StringBuffer();
    char c;
    boolean end = false;
    boolean quote = false;
    for (int i = 0; i < str.length(); i++) {
      c = str.charAt(i);
      // A '+' splits the RDN into attributes only when it is outside double quotes, is not
      // escaped, and is not the first character. The '+' itself is dropped.
      if (c == '+' && !quote && (i > 0) && str.charAt(i - 1) != '\\') {
        end = true;
      } else if (c == '\"') {
        if (quote) {
          quote = false;
        } else {
          quote = true;
        }
        sb.append(c);
      } else {
        sb.append(c);
      }
      // A segment is parsed when a '+' ends it or at the last character, so an empty string adds
      // no attributes. The quote state is reset for each segment.
      if (end || i == str.length() - 1) {
        end = false;
        quote = false;
        parseAttribute(sb.toString());
        sb = new StringBuffer();
      }
    }
  }

  private ASN1Set toASN1Set() {
    // The cached set is rebuilt lazily. Every method that changes attributes must clear cachedSet,
    // or the encoding, length and hash go stale.
    if (cachedSet == null) {
      ASN1Set set = new ASN1Set();
      Enumeration e = attributes.elements();
      while (e.hasMoreElements()) {
        set.addElement((AttributeTypeAndValue) e.nextElement());
      }
      cachedSet = set;
    }
    return cachedSet;
  }

  private static boolean isSpecialChar(char c) {
    return ((c == ',') || (c == '=') || (c == '+') || (c == '<') || (c == '>') || (c == '#') || (c == ';'));
  }

  private void putTypeAndValue(AttributeTypeAndValue tv) {
    cachedSet = null;
    // The table is keyed by type, so one RDN holds at most one value per type, and the last one
    // added wins.
    attributes.put(tv.getType(), tv);
  }

  private String formatAttributes(boolean toASCII) {
    StringBuffer sb = new StringBuffer();
    Enumeration e = attributes.elements();
    while (e.hasMoreElements()) {
      AttributeTypeAndValue t = (AttributeTypeAndValue) e.nextElement();
      // Unknown types fall back to the compact dotted OID. Non-string values are written as '#'
      // plus the hex of their encoding.
      String s = getAttributeName(t.getType());
      if (s == null) {
        s = t.getType().toStringCompact();
      }
      sb.append(s);
      sb.append('=');
      ASN1Object obj = t.getValue();
      if (obj instanceof ASN1String) {
        sb.append(escapeValue(((ASN1String) obj).getValue(), toASCII));
      } else {
        sb.append('#');
        sb.append(Utils.toHexString(Utils.toBytes(obj)));
      }
      sb.append('+');
    }
    // Removes the separator after the last attribute. An empty RDN formats as "".
    if (sb.length() > 0) {
      sb.setLength(sb.length() - 1);
    }
    return sb.toString();
  }

  static boolean isPrintableChar(char ch) {
    return (isLetter(ch) || isDigit(ch) || (ch == '\'') || (ch == '(') || (ch == ')') || (ch == '+') || (ch == ',')
        || (ch == '-') || (ch == '.') || (ch == '/') || (ch == ':') || (ch == '=') || (ch == '?') || (ch == ' '));
  }

  private void parseAttribute(String str) {
    int i;
    i = str.indexOf("=");
    if (i == -1) {
      throw new InvalidFormatException("'=' missing in attribute");
    }
    int a1;
    for (a1 = 0; a1 < i && isSpace(str.charAt(a1)); a1++) {
    }
    if (a1 == i) {
      throw new InvalidFormatException("Attribute type missing");
    }
    int a2;
    // A non-space exists at a1, so this loop stops at or after a1 and never reads index -1.
    for (a2 = i - 1; a2 >= 0 & isSpace(str.charAt(a2)); a2--) {
    }
    String typeString = str.substring(a1, a2 + 1);
    ASN1ObjectID type;
    // A leading digit means a dotted OID. An "OID." prefix (any case) is stripped, and any other
    // text is looked up as an attribute name.
    if (isDigit(typeString.charAt(0))) {
      type = new ASN1ObjectID(typeString);
    } else if (typeString.toUpperCase().startsWith("OID.")) {
      type = new ASN1ObjectID(typeString.substring(4));
    } else {
      type = parseAttributeType(typeString);
    }
    if (type == null) {
      throw new InvalidFormatException("Malformed attribute type");
    }
    int b1, b2;
    String valueString;
    for (b1 = i + 1; b1 < str.length() && isSpace(str.charAt(b1)); b1++) {
    }
    for (b2 = str.length() - 1; b2 >= 0 && isSpace(str.charAt(b2)); b2--) {
    }
    if (b2 >= b1) {
      b2++;
      valueString = str.substring(b1, b2);
    } else {
      valueString = "";
    }
    // '#' followed by hex is decoded as an encoded ASN.1 object rather than a string. A lone "#"
    // is treated as text.
    if (valueString.startsWith("#") && valueString.length() > 1) {
      ASN1Object obj;
      try {
        obj = ASN1Utils.inputASN1Object(Utils.fromHexString(valueString.substring(1)));
        addAttribute(type, obj);
        return;
      } catch (java.io.IOException ioe) {
        throw new InvalidFormatException("Malformed attribute value string");
      } catch (java.lang.NumberFormatException ne) {
        throw new InvalidFormatException("Malformed attribute value string");
      }
    }
    if (valueString.startsWith("\"")) {
      // A value that opens with a quote must also close with one; a lone quote is rejected.
      if (valueString.length() == 1 || !valueString.endsWith("\"")) {
        throw new InvalidFormatException("Missing final '\"'");
      }
      valueString = valueString.substring(1, valueString.length() - 1);
    }
    char ch;
    int i2;
    try {
      StringBuffer sb = new StringBuffer(valueString.length());
      for (int i1 = 0, n = valueString.length(); i1 < n; i1++) {
        ch = valueString.charAt(i1);
        if (ch == '\\') {
          // A trailing lone backslash throws IndexOutOfBoundsException here, which the catch below
          // turns into IllegalArgumentException.
          if (isHexDigit(valueString.charAt(i1 + 1))) {
            // a run of escaped hex pairs is the UTF-8 encoding of the characters
            UnsyncByteArrayOutputStream buffer = new UnsyncByteArrayOutputStream();
            // Adjacent hex escapes are gathered into one byte buffer before decoding, so a
            // multi-byte UTF-8 sequence split across pairs decodes as one character. For example,
            // "\C3\A9" gives one character.
            do {
              buffer.write(Integer.parseInt(valueString.substring(i1 + 1, i1 + 3), 16));
              i1 += 2;
              // Stops at the end of the string, or when the next escape is not another hex pair.
              if ((i1 >= (valueString.length() - 1)) || valueString.charAt(i1 + 1) != '\\'
                  || !isHexDigit(valueString.charAt(i1 + 2))) {
                break;
              }
              i1++;
            } while (true);
            sb.append(Utils.fromUTF8(buffer.toByteArray()));
          } else {
            i1++;
            i2 = valueString.charAt(i1);
            // Other escapes are accepted only for special characters, backslash and double quote.
            // Anything else is rejected.
            if (isSpecialChar((char) i2) || ((char) i2 == '\\') || ((char) i2 == '\"')) {
              sb.append((char) i2);
            } else {
              throw new IllegalArgumentException("Malformed attribute value string");
            }
          }
        } else {
          sb.append(ch);
        }
      }
      addAttribute(type, sb.toString());
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException("Malformed attribute value string");
    } catch (java.lang.NumberFormatException ne) {
      throw new IllegalArgumentException("Malformed attribute value string");
    } catch (IOException e2) {
      // Errors from decoding the collected bytes are rethrown unchecked.
      throw new java.lang.RuntimeException(e2.toString());
    }
  }

  static String unescape(String valueString) {
    StringBuffer sb = new StringBuffer(valueString.length());
    for (int i1 = 0, n = valueString.length(); i1 < n; i1++) {
      // Drops each backslash and keeps the next character as is. A final lone backslash is kept.
      if (valueString.charAt(i1) == '\\' && i1 < valueString.length() - 1) {
        i1++;
        sb.append(valueString.charAt(i1));
      } else {
        sb.append(valueString.charAt(i1));
      }
    }
    return sb.toString();
  }

  /**
   * Adds an attribute. If the oid exists in the RDN this will overwrite the current value.
   */
  public void addAttribute(ASN1ObjectID type, ASN1Object value) {
    cachedSet = null;
    attributes.put(type, new AttributeTypeAndValue(type, value));
  }

  public void addAttribute(ASN1ObjectID type, String value) {
    // string tags: 19 = PrintableString, 22 = IA5String, 12 = UTF8String
    int strTag;
    // emailAddress and domainComponent default to IA5String, which accepts any ASCII. Other types
    // start as PrintableString. Any character above 127, or one outside the PrintableString set,
    // switches to UTF8String; e.g. "a@b" as a common name becomes tag 12.
    if (type.equals(PKIX.emailAddress) || type.equals(PKIX.id_domainComponent)) {
      strTag = 22;
    } else {
      strTag = 19;
    }
    char[] cs = value.toCharArray();
    for (int i1 = 0, n = cs.length; i1 < n; i1++) {
      if (cs[i1] > 127 || (strTag == 19 && !isPrintableChar(cs[i1]))) {
        strTag = 12;
        break;
      }
    }
    addAttribute(type, new ASN1String(value, strTag));
  }

  /**
   * Tests whether two RDNs are equal. If the RDNs have a different number of attributes they are not
   * equal. Attributes are compared in enumeration order; PrintableString values are matched ignoring
   * case and runs of whitespace, other strings exactly, and other values by their encoding.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    X500RDN other = (X500RDN) obj;

    if (attributes.size() != other.attributes.size()) {
      return false;
    }

    Enumeration e1 = attributes.elements();
    AttributeTypeAndValue tv1, tv2;
    Enumeration e2 = other.attributes.elements();
    // Attributes are paired in each table's enumeration order, not looked up by type.
    while (e1.hasMoreElements() && e2.hasMoreElements()) {
      tv1 = (AttributeTypeAndValue) e1.nextElement();
      tv2 = (AttributeTypeAndValue) e2.nextElement();
      if (!tv1.getType().equals(tv2.getType())) {
        return false;
      }
      if (tv1.getValue().getClass() != tv2.getValue().getClass()) {
        return false;
      }
      if (tv1.getValue() instanceof ASN1String) {
        ASN1String v1, v2;
        v1 = (ASN1String) tv1.getValue();
        v2 = (ASN1String) tv2.getValue();

        // 19 = PrintableString
        if ((v1.getTag() == 19) && (v2.getTag() == 19)) {
          // PrintableString values match ignoring case, surrounding whitespace and the length of
          // whitespace runs.
          if (!normalizeSpace(v1.getValue()).equalsIgnoreCase(normalizeSpace(v2.getValue()))) {
            return false;
          }
        } else {
          if (!v1.getValue().equals(v2.getValue())) {
            return false;
          }
        }
      } else {
        if (!Utils.areEqual(Utils.toBytes(tv1.getValue()), Utils.toBytes(tv2.getValue()))) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Get the value in this RDN of a particular oid.
   */
  public ASN1Object getValue(ASN1ObjectID oid) {
    AttributeTypeAndValue tv = (AttributeTypeAndValue) attributes.get(oid);
    return tv != null ? tv.getValue() : null;
  }

  /**
   * Calculates a hash that agrees with equals: string values hash with their whitespace runs
   * collapsed and their case folded, other values by their encoding.
   */
  @Override
  public int hashCode() {
    int h = 0;
    Enumeration e = attributes.elements();
    while (e.hasMoreElements()) {
      AttributeTypeAndValue tv = (AttributeTypeAndValue) e.nextElement();
      ASN1Object v = tv.getValue();
      h += tv.getType().hashCode() ^ (v instanceof ASN1String ? normalizeSpace(
          ((ASN1String) v).getValue()).toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode()
          : Utils.hashBytes(v));
    }
    return h;
  }

  /* Decode an RDN from its ASN.1 DER encoding
   */
  @Override
  public void input(InputStream in) throws IOException {
    cachedSet = null;
    // Replaces any earlier content. A repeated type in the encoding keeps only its last value.
    attributes = new Hashtable();
    ASN1ConstructedInputStream set = new ASN1SetInputStream(in);
    while (set.hasMoreData()) {
      AttributeTypeAndValue t;
      t = new AttributeTypeAndValue(set);
      if (t != null) {
        attributes.put(t.getType(), t);
      }
    }
    set.terminate();
  }

  /**
   * Gets the ASN.1 encoded length of this RDN.
   */
  @Override
  public int length() {
    return toASN1Set().length();
  }

  @Override
  public void output(OutputStream outstr) throws IOException {
    toASN1Set().output(outstr);
  }

  /**
   * Formats the attribute types and values of this RDN as a string that only contains ASCII,
   * even if the strings in the attribute values are not in ASCII; non-ASCII characters are
   * written as escaped hex pairs of their UTF-8 encoding.
   */
  public String toASCII() {
    return formatAttributes(true);
  }

  /**
   * Gets a string representation of this RDN with its attribute types and values.
   * The returned string is not necessarily ASCII only.
   */
  @Override
  public String toString() {
    return formatAttributes(false);
  }

  /**
   * Get an enumeration of the AttributeTypes in this RDN.
   *
   * @return an enumeration of the ASN1ObjectID's of the attributes in this RDN.
   */
  public Enumeration types() {
    return attributes.keys();
  }
}
