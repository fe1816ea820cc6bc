package com.smile.telephony.sip.address;

import java.text.ParseException;

/**
 * A URI of a SIP message: a SipURI, a TelURL, or any other URI kept as its text.
 */
public class URI {
    private String text;

    URI() {}

    URI(String text) {
        this.text = text;
    }

    /**
     * Parses "sip:", "sips:" and "tel:" URIs into their classes; any other scheme is kept as text.
     */
    static URI parse(String text) throws ParseException {
        text = text.trim();
        int n = text.indexOf(':');
        // A missing colon or an empty scheme is rejected.
        if (n <= 0)
            throw new ParseException("Bad URI: " + text, 0);
        // The scheme is matched in lower case, so "SIP:" also gives a SipURI, which keeps the
        // scheme as written.
        String scheme = text.substring(0, n).toLowerCase();
        if (scheme.equals("sip") || scheme.equals("sips"))
            return new SipURI(text);
        if (scheme.equals("tel"))
            return new TelURL(text);
        return new URI(text);
    }

    public String toString() {
        return text;
    }

    /**
     * URIs are equal when their texts are, ignoring case.
     */
    public boolean equals(Object o) {
        // Compares rendered text, so the parameter order of a SipURI counts.
        return o instanceof URI && toString().equalsIgnoreCase(o.toString());
    }

    public int hashCode() {
        // Lower-cased so that URIs equal apart from case hash alike.
        return toString().toLowerCase().hashCode();
    }
}
