/*
 * Keeps one Via entry as transport, host and port. parse reads them from header text and body
 * writes them back. Parameters such as branch live in the base parameter map, which is a
 * LinkedHashMap so they keep their order.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.LinkedHashMap;

/**
 * Via header: "SIP/2.0/transport host[:port]" and parameters. The port is -1 when absent.
 */
public class ViaHeader extends Header {
    private String transport;
    private String host;
    private int port = -1;

    public ViaHeader() {
        super("Via");
        params = new LinkedHashMap();
    }

    void parse(String text) throws ParseException {
        String s = parseParams(text);
        int n = s.indexOf(' ');
        int m = s.lastIndexOf('/', n);
        if (n == -1 || m == -1)
            throw new ParseException("Bad Via: " + text, 0);
        transport = s.substring(m + 1, n).trim();
        s = s.substring(n + 1).trim();
        n = s.lastIndexOf(':');
        if (n > s.lastIndexOf(']')) {
            port = Integer.parseInt(s.substring(n + 1).trim());
            s = s.substring(0, n).trim();
        }
        host = s;
    }

    String body() {
        // An IPv6 literal is bracketed
        String h = host.indexOf(':') != -1 && host.charAt(0) != '[' ? '[' + host + ']' : host;
        // Ports of 0 or below, including the -1 default, are left off.
        return "SIP/2.0/" + transport + ' ' + h + (port > 0 ? ":" + port : "");
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getBranch() {
        return getParam("branch");
    }

    public void setBranch(String branch) {
        setParam("branch", branch);
    }
}
