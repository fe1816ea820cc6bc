/*
 * Challenge header. Its getters return the scheme field and the realm, nonce, opaque, algorithm
 * and qop values through the inherited get. ProxyAuthenticateHeader reuses all of them under its
 * own name.
 */
package com.smile.telephony.sip.header;

/**
 * WWW-Authenticate header: a challenge.
 */
public class WWWAuthenticateHeader extends AuthHeader {
    WWWAuthenticateHeader() {
        super("WWW-Authenticate");
    }

    public String getScheme() {
        return scheme;
    }

    public String getRealm() {
        return get("realm");
    }

    public String getNonce() {
        return get("nonce");
    }

    public String getOpaque() {
        return get("opaque");
    }

    public String getAlgorithm() {
        return get("algorithm");
    }

    public String getQop() {
        return get("qop");
    }
}
