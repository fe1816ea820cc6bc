package com.smile.telephony.sip.header;

/**
 * Proxy-Authenticate header: the challenge of a proxy.
 */
public class ProxyAuthenticateHeader extends WWWAuthenticateHeader {
    /**
     * Inherits all the challenge getters; only the header name differs.
     */
    ProxyAuthenticateHeader() {
        // Replaces the name that the superclass constructor set to WWW-Authenticate.
        name = "Proxy-Authenticate";
    }
}
