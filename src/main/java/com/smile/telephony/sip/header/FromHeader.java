package com.smile.telephony.sip.header;

/**
 * From header; its tag identifies the calling side of a dialog.
 */
public class FromHeader extends AddressHeader {
    FromHeader() {
        super("From");
    }

    public String getTag() {
        return getParam("tag");
    }

    public void setTag(String tag) {
        // A null tag removes the parameter, so a From built with a null tag has none.
        setParam("tag", tag);
    }
}
