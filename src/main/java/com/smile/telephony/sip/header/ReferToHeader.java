/*
 * Refer-To header: an address header carrying its own name.
 */
package com.smile.telephony.sip.header;

/**
 * Refer-To header.
 */
public class ReferToHeader extends AddressHeader {
    ReferToHeader() {
        super("Refer-To");
    }
}
