/*
 * Splits sip and sips URI text into its parts and rebuilds the text from them in toString.
 * URI.parse calls the package-private constructor, and the no-argument constructor starts empty
 * for the setters. Parameters and headers go into insertion-ordered maps, so they are written back
 * in the order they were read or set.
 */
package com.smile.telephony.sip.address;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A "sip:" or "sips:" URI: sip:user@host:port;params?headers. The port is -1 when absent; a
 * parameter without value (";lr") is kept with a null value.
 */
public class SipURI extends URI {
    private String scheme = "sip";
    private String user;
    private String host;
    private int port = -1;
    private LinkedHashMap params = new LinkedHashMap();
    private LinkedHashMap headers = new LinkedHashMap();

    public SipURI() {}

    /**
     * The scheme keeps its case as written; the parts are then cut from the outside in: headers,
     * user, parameters, port, host.
     */
    SipURI(String text) throws ParseException {
        int n = text.indexOf(':');
        scheme = text.substring(0, n);
        text = text.substring(n + 1);
        // Headers are cut first, so a ';' or ':' in a header value is never read as a parameter or
        // a port.
        n = text.indexOf('?');
        if (n != -1) {
            split(text.substring(n + 1), '&', headers);
            text = text.substring(0, n);
        }
        // Cutting the user before the parameters keeps a ';' in the user part inside the user.
        n = text.indexOf('@');
        if (n != -1) {
            user = text.substring(0, n);
            text = text.substring(n + 1);
        }
        n = text.indexOf(';');
        if (n != -1) {
            split(text.substring(n + 1), ';', params);
            text = text.substring(0, n);
        }
        // A port exists only when the last colon follows the last ']': in [::1]:5070 the colon at
        // 5 follows ']' at 4, giving 5070, while [::1] keeps its colons; with no ']' any colon
        // counts.
        n = text.lastIndexOf(':');
        try {
            if (n > text.lastIndexOf(']')) {
                port = Integer.parseInt(text.substring(n + 1).trim());
                text = text.substring(0, n);
            }
        } catch (NumberFormatException e) {
            throw new ParseException("Bad port: " + text, n);
        }
        host = text.trim();
        if (host.length() == 0)
            throw new ParseException("No host in URI", 0);
    }

    /**
     * Empty pieces such as the one in ;;lr are skipped, a piece without '=' maps to null, and a
     * repeated name keeps its first position but takes the last value.
     */
    private static void split(String text, char c, Map map) {
        int n;
        for (int i = 0; i < text.length(); i = n + 1) {
            n = text.indexOf(c, i);
            if (n == -1)
                n = text.length();
            String p = text.substring(i, n);
            int m = p.indexOf('=');
            if (p.length() > 0)
                map.put(m == -1 ? p : p.substring(0, m), m == -1 ? null : p.substring(m + 1));
        }
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean hasPort() {
        return port != -1;
    }

    public String getTransportParam() {
        return (String)params.get("transport");
    }

    public void setTransportParam(String transport) {
        params.put("transport", transport);
    }

    public String getMAddrParam() {
        return (String)params.get("maddr");
    }

    public boolean hasLrParam() {
        return params.containsKey("lr");
    }

    /**
     * URI header, returned as it was set or received (still escaped)
     */
    public String getHeader(String name) {
        return (String)headers.get(name);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(scheme).append(':');
        if (user != null && user.length() > 0)
            sb.append(user).append('@');
        // An IPv6 literal is bracketed
        sb.append(host.indexOf(':') != -1 && host.charAt(0) != '[' ? '[' + host + ']' : host);
        if (port > 0)
            sb.append(':').append(port);
        for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry)it.next();
            sb.append(';').append(e.getKey());
            if (e.getValue() != null)
                sb.append('=').append(e.getValue());
        }
        char c = '?';
        // The loop update sets c to '&' only after a header is written, so the first header
        // follows '?'.
        for (Iterator it = headers.entrySet().iterator(); it.hasNext(); c = '&') {
            Map.Entry e = (Map.Entry)it.next();
            sb.append(c).append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
