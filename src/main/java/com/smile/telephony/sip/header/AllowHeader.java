package com.smile.telephony.sip.header;

/**
 * Allow header: the list of methods, kept as one value.
 */
public class AllowHeader extends Header {
    AllowHeader() {
        // With no parameter map, a method list such as "INVITE, ACK, BYE" is kept and written back
        // as one string.
        super("Allow");
    }
}
