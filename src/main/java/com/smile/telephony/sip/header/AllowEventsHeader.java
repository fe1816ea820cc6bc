package com.smile.telephony.sip.header;

/**
 * Allow-Events header, one event type per header.
 */
public class AllowEventsHeader extends Header {
    AllowEventsHeader() {
        super("Allow-Events");
    }

    /**
     * Returns the whole value, so a comma list in one header comes back unsplit.
     */
    public String getEventType() {
        return value;
    }
}
