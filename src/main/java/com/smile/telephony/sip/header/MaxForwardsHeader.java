/*
 * Max-Forwards header type; it declares nothing beyond its name.
 */
package com.smile.telephony.sip.header;

/**
 * Max-Forwards header.
 */
public class MaxForwardsHeader extends Header {
    MaxForwardsHeader() {
        super("Max-Forwards");
    }
}
