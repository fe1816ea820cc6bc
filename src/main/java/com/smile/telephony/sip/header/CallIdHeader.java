/*
 * The Call-ID text is the header value, set directly or parsed as is.
 */
package com.smile.telephony.sip.header;

/**
 * Call-ID header.
 */
public class CallIdHeader extends Header {
    public CallIdHeader(String callId) {
        super("Call-ID");
        value = callId;
    }

    public String getCallId() {
        return value;
    }
}
