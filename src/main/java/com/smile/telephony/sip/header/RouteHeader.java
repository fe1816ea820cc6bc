package com.smile.telephony.sip.header;

/**
 * Route header; Record-Route headers are read into this class too, under their own name.
 */
public class RouteHeader extends AddressHeader {
    /**
     * Public, unlike most headers here, so the dialog can build Route headers from its route set.
     */
    public RouteHeader() {
        super("Route");
    }
}
