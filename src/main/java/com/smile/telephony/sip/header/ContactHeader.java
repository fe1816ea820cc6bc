package com.smile.telephony.sip.header;

/**
 * Contact header, one address per header.
 */
public class ContactHeader extends AddressHeader {
    ContactHeader() {
        super("Contact");
    }

    /**
     * The "expires" parameter in seconds, -1 when absent
     */
    public int getExpires() {
        String s = getParam("expires");
        try {
            // An expires value that is not a number gives -1, as if absent.
            return s != null ? Integer.parseInt(s) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
