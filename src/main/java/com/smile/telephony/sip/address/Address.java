/*
 * Holds a display name and URI and writes them back as a name-addr; AddressFactory builds filled
 * instances through the package-private constructor.
 */
package com.smile.telephony.sip.address;

/**
 * A name-addr: an optional display name and a URI, written as "name" &lt;uri&gt;.
 */
public class Address {
    private String displayName;
    private URI uri;

    public Address() {}

    Address(String displayName, URI uri) {
        this.displayName = displayName;
        this.uri = uri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public URI getURI() {
        return uri;
    }

    public void setURI(URI uri) {
        this.uri = uri;
    }

    public String toString() {
        String s = '<' + uri.toString() + '>';
        if (displayName == null || displayName.length() == 0)
            return s;
        // Backslashes are escaped before quotes, so the backslash added for a quote is not
        // doubled; a name Al"x gives "Al\"x".
        return '"' + displayName.replace("\\", "\\\\").replace("\"", "\\\"") + "\" " + s;
    }
}
