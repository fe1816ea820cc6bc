package com.smile.telephony.sip.header;

/**
 * Accept header, one media type per header.
 */
public class AcceptHeader extends ContentTypeHeader {
    AcceptHeader() {
        // Reuses the Content-Type parsing of type, subtype and parameters. The name is replaced
        // after the superclass constructor set it.
        name = "Accept";
    }
}
