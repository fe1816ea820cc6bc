/*
 * User-Agent header; getProduct returns the whole value as one unparsed string.
 */
package com.smile.telephony.sip.header;

/**
 * User-Agent header.
 */
public class UserAgentHeader extends Header {
    UserAgentHeader() {
        super("User-Agent");
    }

    public String getProduct() {
        return value;
    }
}
