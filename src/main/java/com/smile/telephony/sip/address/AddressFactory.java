package com.smile.telephony.sip.address;

import java.text.ParseException;

/**
 * Creates URIs and addresses.
 */
public class AddressFactory {

    /**
     * The host may carry a port ("host:5070"); an empty or null user gives sip:host.
     */
    public SipURI createSipURI(String user, String host) {
        SipURI uri = new SipURI();
        uri.setUser(user);
        int n = host.lastIndexOf(':');
        // A plain IPv6 literal has several colons and no port
        if (n != -1 && (host.indexOf(':') == n || host.lastIndexOf(']') == n - 1)) {
            // A port that is not a number throws NumberFormatException. "[::1]:5070" gives host
            // "[::1]" and port 5070.
            uri.setPort(Integer.parseInt(host.substring(n + 1)));
            host = host.substring(0, n);
        }
        uri.setHost(host);
        return uri;
    }

    public URI createURI(String text) throws ParseException {
        return URI.parse(text);
    }

    public Address createAddress(URI uri) {
        return new Address(null, uri);
    }

    public Address createAddress(String displayName, URI uri) {
        return new Address(displayName, uri);
    }

    /**
     * Parses a name-addr ("Bob" &lt;sip:bob@host&gt;) or a bare URI, whose parameters then
     * belong to the URI.
     */
    public Address createAddress(String text) throws ParseException {
        int n = text.indexOf('<');
        // Without '<' the whole text is one URI, any ;parameters included.
        if (n == -1)
            return new Address(null, URI.parse(text));
        int m = text.indexOf('>', n);
        if (m == -1)
            throw new ParseException("Bad address: " + text, n);
        String name = text.substring(0, n).trim();
        // Removes the quotes and undoes the escaping that Address.toString applies.
        if (name.length() > 1 && name.charAt(0) == '"' && name.endsWith("\""))
            name = name.substring(1, name.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        // An empty name becomes null, so toString writes the bare <uri>.
        return new Address(name.length() > 0 ? name : null, URI.parse(text.substring(n + 1, m)));
    }
}
