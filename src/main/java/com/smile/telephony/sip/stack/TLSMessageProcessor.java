/*
 * Opens outgoing connections as TLS sockets whose handshake is finished before the socket is
 * returned; the rest comes from TCPMessageProcessor.
 */
package com.smile.telephony.sip.stack;

import com.smile.security.TrustManager;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * TLS transport: TCP connections secured as com.smile.security.TrustManager trusts.
 */
public class TLSMessageProcessor extends TCPMessageProcessor {

    public TLSMessageProcessor(SipStack sipStack, int port) throws Exception {
        super(sipStack, port);
    }

    protected Socket createSocket(InetAddress address, int port) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // Peer certificates are judged by a TrustManager built for the address being called.
        context.init(null, new javax.net.ssl.TrustManager[] {new TrustManager(address)}, null);
        SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket(address, port);
        try {
            socket.startHandshake();
        } catch (Exception e) {
            // A failed handshake closes the socket before the error goes on.
            socket.close();
            throw e;
        }
        return socket;
    }
}
