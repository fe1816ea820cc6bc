/*
 * Holds the length as text; getContentLength parses the value on each call.
 */
package com.smile.telephony.sip.header;

/**
 * Content-Length header.
 */
public class ContentLengthHeader extends Header {
    ContentLengthHeader() {
        super("Content-Length");
    }

    public int getContentLength() {
        return Integer.parseInt(value);
    }
}
