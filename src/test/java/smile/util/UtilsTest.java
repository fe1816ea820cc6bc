/*
 * Checks how Utils.normalizePhoneNumber turns dialled strings into digits with a country code, and
 * that a ConnectionInfo read back from Java serialization still matches its original by equals and
 * hashCode.
 */
package smile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class UtilsTest
{
    @Test
    public void normalizesToE164ThroughCountryCodes()
    {
        // The national prefix 0 becomes country code 49, and spaces, slashes and dashes are
        // dropped.
        assertEquals("4930123456", Utils.normalizePhoneNumber("030 / 12-34 56", "DE"));
        assertEquals("15551234567", Utils.normalizePhoneNumber("(555) 123-4567", "US"));
        assertEquals("4915112345678", Utils.normalizePhoneNumber("+49 151 1234 5678", "DE"));
        // The 00 prefix is removed, and the code that follows it (44) is kept.
        assertEquals("441234567890", Utils.normalizePhoneNumber("0044 1234 567890", "DE"));
        // A short number is kept as plain digits, with no country code added.
        assertEquals("1234", Utils.normalizePhoneNumber("12-34", "DE"));
        // Strings with letters or stars come back unchanged.
        assertEquals("PICKUP*1002", Utils.normalizePhoneNumber("PICKUP*1002", "DE"));
        assertEquals("OVERRIDE**1002", Utils.normalizePhoneNumber("OVERRIDE**1002", "DE"));
    }

    @Test
    public void connectionReadBackIsFoundInAHashSetBesideItsOriginal() throws Exception
    {
        ConnectionInfo trunk = new ConnectionInfo();
        trunk.setServer("sip.example.org");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(trunk);
        out.close();
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        Set trunks = new HashSet();
        trunks.add(trunk);
        // HashSet finds the copy only if equals and hashCode depend on field values such as the
        // server, not on object identity.
        assertTrue(trunks.contains(copy));
    }
}
