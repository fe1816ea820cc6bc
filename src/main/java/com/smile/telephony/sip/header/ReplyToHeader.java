/*
 * Reply-To header: an address header carrying its own name.
 */
package com.smile.telephony.sip.header;

/**
 * Reply-To header.
 */
public class ReplyToHeader extends AddressHeader {
    ReplyToHeader() {
        super("Reply-To");
    }
}
