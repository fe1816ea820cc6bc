package com.smile.telephony.sip.header;

/**
 * Warning header: code, agent and quoted text.
 */
public class WarningHeader extends Header {
    /**
     * Package-private, so only code in this package can create one.
     */
    WarningHeader() {
        super("Warning");
    }
}
