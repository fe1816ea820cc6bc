package com.smile.telephony.sip.header;

/**
 * To header; its tag identifies the called side of a dialog.
 */
public class ToHeader extends AddressHeader {
    ToHeader() {
        super("To");
    }

    public String getTag() {
        return getParam("tag");
    }

    /**
     * Changes this header in place, so the message that holds it changes too.
     */
    public void setTag(String tag) {
        setParam("tag", tag);
    }
}
