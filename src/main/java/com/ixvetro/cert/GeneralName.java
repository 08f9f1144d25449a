/*
 * Represents one choice of a general name: a Type giving the context tag number 0 to 8, plus the
 * untagged value. assignValue checks that the value fits its type before any field changes. input
 * maps the incoming context tag back to a universal tag so the value can be parsed by its own
 * class. length and output re-tag the value lazily through buildTaggedValue, whose result is
 * cached until assignValue runs again.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

public class GeneralName implements ASN1Object {

  /**
   * Fixed set of choices; the tag number is the context tag used on the wire, and the label is
   * returned by toString.
   */
  public static class Type {

    public static final Type OTHER_NAME = new Type(0, "otherName");
    public static final Type RFC822_NAME = new Type(1, "rfc822Name");
    public static final Type DNS_NAME = new Type(2, "dNSName");
    public static final Type X400_ADDRESS = new Type(3, "x400Address");
    public static final Type DIRECTORY_NAME = new Type(4, "directoryName");
    public static final Type EDI_PARTY_NAME = new Type(5, "ediPartyName");
    public static final Type URI = new Type(6, "uniformResourceIdentifier");
    public static final Type IP_ADDRESS = new Type(7, "iPAddress");
    public static final Type REGISTERED_ID = new Type(8, "registeredID");

    private int tagNumber;
    private String label;

    private Type(int tagNumber, String label) {
      this.tagNumber = tagNumber;
      this.label = label;
    }

    private int getTagNumber() {
      return tagNumber;
    }

    public String toString() {
      return label;
    }
  }

  private Type type;
  private ASN1Object value;
  private ASN1Object taggedValue = null;

  public GeneralName(Type type, ASN1Object value) {
    try {
      assignValue(type, value);
    } catch (IOException e) {
      throw new IllegalArgumentException(e.toString());
    }
  }

  /**
   * The string is wrapped as tag 22, so this constructor suits the rfc822Name, dNSName and URI
   * types that assignValue checks for that tag.
   */
  public GeneralName(Type type, String value) {
    this(type, new ASN1String(value, 22));
  }

  public GeneralName(X500Name name) {
    this(Type.DIRECTORY_NAME, name);
  }

  public GeneralName(InputStream in) throws IOException {
    input(in);
  }

  /**
   * Each branch only checks or parses the value and throws on mismatch, so a failed call leaves
   * type, value and taggedValue unchanged. An otherName must parse as a sequence that starts with
   * an object ID followed by a constructed [0]. Sequence types and registeredID are checked by
   * re-encoding the value and parsing it.
   */
  private void assignValue(Type type, ASN1Object value) throws IOException {
    if (type == Type.OTHER_NAME) {
      ASN1SequenceInputStream vin =
          new ASN1SequenceInputStream(Utils.toStream(value));
      new ASN1ObjectID(vin);
      new ASN1ConstructedInputStream(vin, 0);
    } else if (type == Type.RFC822_NAME
        || type == Type.DNS_NAME
        || type == Type.URI) {
      // must be an IA5String (tag 22)
      if (!(value instanceof ASN1String)) {
        throw new ASN1FormatException("Invalid value for " + type);
      }
      if (((ASN1String) value).getTag() != 22) {
        throw new ASN1FormatException("Invalid value for " + type);
      }
    } else if (type == Type.IP_ADDRESS) {
      if (!(value instanceof ASN1OctetString)) {
        throw new ASN1FormatException("Invalid value for " + type);
      }
    } else if (type == Type.X400_ADDRESS
        || type == Type.DIRECTORY_NAME
        || type == Type.EDI_PARTY_NAME) {
      // check that the value parses as a sequence
      new ASN1Sequence(Utils.toStream(value));
    } else if (type == Type.REGISTERED_ID) {
      new ASN1ObjectID(Utils.toStream(value));
    }

    taggedValue = null;
    this.type = type;
    this.value = value;
  }

  /**
   * directoryName (4) is wrapped explicitly in a constructed [4] around the full name; every other
   * type replaces its own tag with the context tag, implicitly.
   */
  private ASN1Object buildTaggedValue() {
    if (taggedValue == null) {
      switch (type.getTagNumber()) {
      case 0: // fall-thru
      case 1: // fall-thru
      case 2: // fall-thru
      case 3: // fall-thru
      case 5: // fall-thru
      case 6: // fall-thru
      case 7: // fall-thru
      case 8:
        taggedValue = ASN1Utils.addImplicitTag(value, type.getTagNumber());
        break;
      case 4:
        taggedValue = new ASN1GenericConstructed(value, type.getTagNumber());
        break;
      }
    }

    return taggedValue;
  }

  /**
   * Two names are equal when their types match and the untagged values encode identically. Any
   * other ASN1Object is compared against the value alone, so a name can equal its own raw value.
   */
  public boolean equals(Object o) {
    boolean equals = false;

    if (this == o) {
      equals = true;
    } else if (o != null) {
      if (getClass() == o.getClass()) {
        GeneralName gn = (GeneralName) o;
        if (type == gn.type) {
          equals =
              Utils.areEqual(Utils.toBytes(value), Utils.toBytes(gn.value));
        }
      } else if (o instanceof ASN1Object) {
        equals =
            Utils.areEqual(Utils.toBytes(value), Utils.toBytes((ASN1Object) o));
      }
    }

    return equals;
  }

  public Type getType() {
    return type;
  }

  public ASN1Object getValue() {
    return value;
  }

  public void input(InputStream in) throws IOException {
    Type type;
    ASN1Object value;

    // A caller's PushbackInputStream is reused so that the one byte pushed back below lands in the
    // same stream.
    PushbackInputStream pin =
        (in instanceof PushbackInputStream) ? (PushbackInputStream) in
            : new PushbackInputStream(in);

    int tag = pin.read();
    if (tag == -1) {
      throw new EOFException();
    }
    // keep the constructed bit, replace the context tag number with the universal one
    int cl = tag & 0x20;

    // Only the low five bits are used, so the class bits are dropped. For example, tag byte 0x82
    // gives 2 (dNSName) with cl 0, and 0x16 is pushed back so the bytes parse as a string. A
    // high-tag-number byte gives 31 and falls to the default branch.
    switch (tag & 0x1f) {
    case 0:
      type = Type.OTHER_NAME;
      pin.unread(cl | 0x10);
      value = new ASN1Sequence(pin);
      break;
    case 1:
      type = Type.RFC822_NAME;
      pin.unread(cl | 0x16);
      value = new ASN1String(pin);
      break;
    case 2:
      type = Type.DNS_NAME;
      pin.unread(cl | 0x16);
      value = new ASN1String(pin);
      break;
    case 3:
      type = Type.X400_ADDRESS;
      pin.unread(cl | 0x10);
      value = new ASN1Sequence(pin);
      break;
    case 4:
      type = Type.DIRECTORY_NAME;
      // directoryName is explicitly tagged, so the original tag byte is pushed back and the inner
      // name is read from inside the [4] wrapper.
      pin.unread(tag);
      ASN1ConstructedInputStream cin =
          new ASN1ConstructedInputStream(pin, 4);
      value = new X500Name(cin);
      cin.terminate();
      break;
    case 5:
      type = Type.EDI_PARTY_NAME;
      pin.unread(cl | 0x10);
      value = new ASN1Sequence(pin);
      break;
    case 6:
      type = Type.URI;
      pin.unread(cl | 0x16);
      value = new ASN1String(pin);
      break;
    case 7:
      type = Type.IP_ADDRESS;
      pin.unread(cl | 4);
      value = new ASN1OctetString(pin);
      break;
    case 8:
      type = Type.REGISTERED_ID;
      pin.unread(cl | 6);
      value = new ASN1ObjectID(pin);
      break;
    default:
      throw new ASN1FormatException("Unrecognized tag for GeneralName");
    }

    // Runs the same type checks as the constructors, so malformed contents of a known tag are
    // still rejected.
    assignValue(type, value);
  }

  public int length() {
    // Both length and output use the re-tagged form, never the bare value.
    return buildTaggedValue().length();
  }

  public void output(OutputStream out) throws IOException {
    buildTaggedValue().output(out);
  }

  public String toString() {
    return value == null ? "" : "{ " + type + ": " + value + " }";
  }
}
