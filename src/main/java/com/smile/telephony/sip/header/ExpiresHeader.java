/*
 * Holds seconds as text; getExpires parses the value on every call.
 */
package com.smile.telephony.sip.header;

/**
 * Expires header, in seconds.
 */
public class ExpiresHeader extends Header {
    ExpiresHeader() {
        super("Expires");
    }

    public int getExpires() {
        return Integer.parseInt(value);
    }
}
