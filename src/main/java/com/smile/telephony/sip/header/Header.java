package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A SIP header. Headers of names this package does not know stay as they came (extension
 * headers). Typed headers keep their ";name=value" parameters apart from the rest of the value.
 */
public class Header implements Cloneable {
    String name;
    String value;
    /** parameters, null for a header kept as text */
    LinkedHashMap params;

    Header(String name) {
        this.name = name;
    }

    /**
     * Reads the value (already unfolded and trimmed)
     */
    void parse(String text) throws ParseException {
        // Keeps the whole text, parameters included, since untyped headers have no params map.
        value = text;
    }

    /**
     * Takes the parameters off the text and returns the rest. A ';' within quotes or angle
     * brackets is not a separator.
     */
    String parseParams(String text) {
        // Only headers that create a params map may call this. Clearing lets a reparse replace the
        // old parameters.
        params.clear();
        int n = find(text, ';', 0);
        String rest = text.substring(0, n).trim();
        // "x;a=1;b" gives rest "x", a="1" and b=null. Empty segments are skipped.
        for (int m; n < text.length(); n = m) {
            m = find(text, ';', n + 1);
            String p = text.substring(n + 1, m).trim();
            int e = p.indexOf('=');
            if (p.length() > 0)
                params.put(e == -1 ? p : p.substring(0, e).trim(), e == -1 ? null : p.substring(e + 1).trim());
        }
        return rest;
    }

    /**
     * Index of c in text from i, outside quotes and angle brackets; the length when not found.
     */
    static int find(String text, char c, int i) {
        boolean quoted = false;
        int depth = 0;
        for (; i < text.length(); i++) {
            char x = text.charAt(i);
            // A quote after a backslash does not toggle quoting. Inside quotes, '<', '>' and c are
            // ignored.
            if (x == '"' && (i == 0 || text.charAt(i - 1) != '\\'))
                quoted = !quoted;
            else if (quoted)
                continue;
            else if (x == '<')
                depth++;
            else if (x == '>')
                depth--;
            else if (x == c && depth == 0)
                return i;
        }
        // Returns the length when c is not found, so callers can take substring(i, n) directly.
        return i;
    }

    String getParam(String key) {
        return (String)params.get(key);
    }

    void setParam(String key, String val) {
        // A null value removes the key instead of storing a valueless parameter.
        if (val == null)
            params.remove(key);
        else
            params.put(key, val);
    }

    /**
     * The value without its parameters
     */
    String body() {
        return value;
    }

    public String getHeaderName() {
        return name;
    }

    public String getValue() {
        if (params == null)
            return body();
        // Parameters follow the body in insertion order, and a null value writes ";name" alone.
        StringBuffer sb = new StringBuffer(body());
        for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry)it.next();
            sb.append(';').append(e.getKey());
            if (e.getValue() != null)
                sb.append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * The value, as written after "Name: "
     */
    public String toString() {
        return getValue();
    }

    public Object clone() {
        try {
            Header h = (Header)super.clone();
            // Copies the params map so a clone's parameters do not touch the prototype's. Other
            // fields are shared.
            if (params != null)
                h.params = new LinkedHashMap(params);
            return h;
        } catch (CloneNotSupportedException e) {
            // Header implements Cloneable, so this is not reached.
            throw new InternalError(e.toString());
        }
    }
}
