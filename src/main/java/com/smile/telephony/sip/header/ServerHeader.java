/*
 * Server header; getProduct hands back its whole value unparsed.
 */
package com.smile.telephony.sip.header;

/**
 * Server header.
 */
public class ServerHeader extends Header {
    ServerHeader() {
        super("Server");
    }

    public String getProduct() {
        return value;
    }
}
