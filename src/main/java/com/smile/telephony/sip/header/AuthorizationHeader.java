package com.smile.telephony.sip.header;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Authorization or Proxy-Authorization header: Basic or Digest credentials. Digest values are
 * quoted as RFC 2617 requires, except algorithm, qop and nc.
 */
public class AuthorizationHeader extends AuthHeader {
    AuthorizationHeader(String name, String scheme) {
        super(name);
        // Factory prototypes pass a null scheme, which parse then fills in.
        this.scheme = scheme;
    }

    public void setUsername(String username) {
        set("username", username, true);
    }

    /**
     * Basic: the credentials become base64("username:password")
     */
    public void setPassword(String password) {
        // Call setUsername first, or the encoded text starts with "null". For username bob and
        // password pw, the encoded text is "bob:pw".
        credentials = Base64.getEncoder().encodeToString((get("username") + ':' + password)
            .getBytes(StandardCharsets.UTF_8));
    }

    public void setURI(String uri) {
        set("uri", uri, true);
    }

    public void setRealm(String realm) {
        set("realm", realm, true);
    }

    public void setNonce(String nonce) {
        set("nonce", nonce, true);
    }

    public void setOpaque(String opaque) {
        set("opaque", opaque, true);
    }

    public void setAlgorithm(String algorithm) {
        set("algorithm", algorithm, false);
    }

    public void setQop(String qop) {
        set("qop", qop, false);
    }

    public void setCNonce(String cnonce) {
        set("cnonce", cnonce, true);
    }

    /**
     * Written as 8 hex digits, e.g. 00000001
     */
    public void setNonceCount(int nc) {
        set("nc", String.format("%08x", nc), false);
    }

    public void setResponse(String response) {
        set("response", response, true);
    }
}
