package com.smile.telephony.sip.stack;

/**
 * The next hop of a request: host, port and transport.
 */
public class Hop {
    private String host;
    private int port;
    private String transport;
    /**
     * Read only by toString, which then appends " (maddr)".
     */
    private boolean uriRoute;

    public Hop(String host, int port, String transport) {
        this.host = host;
        this.port = port;
        this.transport = transport;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getTransport() {
        return transport;
    }

    /**
     * Marks a hop taken from the maddr parameter of the request-URI.
     */
    public void setURIRouteFlag() {
        uriRoute = true;
    }

    public String toString() {
        // For example "host:5060/UDP", or "host:5060/UDP (maddr)" once setURIRouteFlag has been
        // called.
        return host + ":" + port + "/" + transport + (uriRoute ? " (maddr)" : "");
    }
}
