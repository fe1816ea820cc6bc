/*
 * Receives SIP datagrams on one socket bound to the stack's address and the given port, passing
 * each parsed message to SipStack.processMessage with a channel back to its sender. The reader
 * thread runs until dispose closes the socket.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP transport: one socket bound to the stack's address and port, read by its own thread.
 */
public class UDPMessageProcessor implements MessageProcessor, Runnable {
    private SipStack sipStack;
    private DatagramSocket socket;

    public UDPMessageProcessor(SipStack sipStack, int port) throws Exception {
        this.sipStack = sipStack;
        // Binding throws when the port is in use, and the constructor passes that on.
        socket = new DatagramSocket(port, sipStack.getInetAddress());
        Thread thread = new Thread(this, "SIP UDP " + port);
        thread.setDaemon(true);
        thread.start();
    }

    public MessageChannel getMessageChannel(Hop hop, boolean open) throws Exception {
        // open is not used: every call makes a new channel over the shared socket, resolving the
        // hop's host by name.
        return new UDPMessageChannel(socket, InetAddress.getByName(hop.getHost()), hop.getPort());
    }

    public void dispose() {
        socket.close();
    }

    public void run() {
        byte[] buf = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
                Message message = UDPMessageChannel.parse(buf, packet.getLength(), packet.getAddress(), packet.getPort());
                if (message != null)
                    sipStack.processMessage(message, new UDPMessageChannel(socket, packet.getAddress(), packet.getPort()));
            } catch (Throwable e) {
                // Errors after dispose closed the socket end the loop silently; others are logged
                // and reading goes on.
                if (!socket.isClosed())
                    sipStack.log("UDP " + packet.getSocketAddress() + ": " + e);
            }
        }
    }
}
