/*
 * Reads a scheme followed by either one token credential or comma-separated key=value pairs, and
 * writes the same form back. Subclasses store pairs through set and read them through get, which
 * strips surrounding quotes.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A challenge or credentials (RFC 2617): the scheme, then either comma-separated parameters,
 * kept as written (quoted or not), or a single token such as Basic credentials.
 */
abstract class AuthHeader extends Header {
    String scheme;
    String credentials;

    AuthHeader(String name) {
        super(name);
        params = new LinkedHashMap();
    }

    void parse(String text) throws ParseException {
        int n = text.indexOf(' ');
        scheme = n == -1 ? text : text.substring(0, n);
        text = n == -1 ? "" : text.substring(n + 1).trim();
        // A lone token with optional '=' padding, as base64 gives, becomes the credentials; empty
        // text adds no parameters.
        if (text.matches("[\\w\\-.~+/]+=*")) {
            credentials = text;
            return;
        }
        for (int i = 0; i < text.length(); i = n + 1) {
            // find skips commas inside quotes, so qop="auth,auth-int" stays whole; keys are
            // lower-cased, values keep their quotes, and a piece with no name before '=', such as
            // one from a trailing comma, fails.
            n = find(text, ',', i);
            String p = text.substring(i, n).trim();
            int e = p.indexOf('=');
            if (e <= 0)
                throw new ParseException("Bad auth parameter: " + p, i);
            params.put(p.substring(0, e).trim().toLowerCase(), p.substring(e + 1).trim());
        }
    }

    /**
     * Parameter value without its quotes, null when absent
     */
    String get(String key) {
        String v = getParam(key);
        if (v != null && v.length() > 1 && v.charAt(0) == '"')
            v = v.substring(1, v.length() - 1);
        return v;
    }

    void set(String key, String val, boolean quoted) {
        params.put(key, quoted ? '"' + val + '"' : val);
    }

    public String getValue() {
        StringBuffer sb = new StringBuffer(scheme);
        // Credentials, when set, hide every parameter; otherwise a space precedes the first pair
        // and ", " each later one.
        if (credentials != null)
            return sb.append(' ').append(credentials).toString();
        String sep = " ";
        for (Iterator it = params.entrySet().iterator(); it.hasNext(); sep = ", ") {
            Map.Entry e = (Map.Entry)it.next();
            sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
