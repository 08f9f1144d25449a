/*
 * Checks X500Name parsing, DER encoding and printing against the JDK's X500Principal, and checks
 * its equality rules.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import javax.security.auth.x500.X500Principal;
import org.junit.Test;

public class X500NameTest {

    /**
     * Covers a multi-valued RDN joined by '+', an escaped comma inside OU and a non-ASCII
     * character in CN.
     */
    private static final String DN =
        "CN=Zo\u00eb Smith+L=Lab,OU=R\\, D,O=Example,L=Springfield,ST=Oregon,C=US";

    @Test
    public void parsesEncodesDecodesAndPrintsLikeTheJdk() throws Exception {
        X500Name name = new X500Name(DN);
        byte[] der = Utils.toBytes(name);
        // same RDN order and string types (UTF8String for the non-ASCII CN) as the JDK
        assertArrayEquals(new X500Principal(DN).getEncoded(), der);

        X500Name back = new X500Name(new ByteArrayInputStream(der));
        assertEquals(name, back);
        assertEquals(name.hashCode(), back.hashCode());
        assertEquals("Zo\u00eb Smith", back.getCommonName());
        assertEquals("R, D", back.getOrgUnitName());
        // The printed form must match X500Principal.getName, which is the RFC 2253 form.
        assertEquals(new X500Principal(der).getName(), back.toString());
    }

    @Test
    public void comparesPrintableStringsIgnoringCaseAndSpacesButNotOrder() {
        X500Name name = new X500Name("CN=Alice Smith, O=Example, C=US");
        // Case and runs of spaces differ, yet the names are equal; a different RDN order or a
        // missing RDN makes them unequal.
        assertEquals(name, new X500Name("cn=ALICE   smith, o=example, c=us"));
        assertNotEquals(name, new X500Name("C=US, O=Example, CN=Alice Smith"));
        assertNotEquals(name, new X500Name("CN=Alice Smith, O=Example"));
    }

    @Test
    public void settingTheCommonNameByTypeChangesTheName() {
        X500Name name = new X500Name("CN=Alice, O=Example");
        assertEquals("CN=Alice,O=Example", name.toString());
        // The attribute type matches regardless of case, so "cn" replaces the CN value.
        name.setAttr("cn", "Bob");
        assertEquals(new X500Name("CN=Bob, O=Example"), name);
        assertEquals("Bob", name.getCommonName());
    }

    @Test(expected = InvalidFormatException.class)
    public void rejectsAnRdnWithoutEquals() {
        // The second RDN has no '=', so parsing throws.
        new X500Name("CN=Alice, Example");
    }
}
