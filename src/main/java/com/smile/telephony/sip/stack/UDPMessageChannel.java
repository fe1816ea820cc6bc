package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.header.ContentLengthHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Datagrams to one peer through the socket of the UDPMessageProcessor.
 */
public class UDPMessageChannel implements MessageChannel {
    private DatagramSocket socket;
    private InetAddress peerAddress;
    private int peerPort;

    /**
     * Package-private: created by the processor, one per hop or datagram, all sharing one socket.
     */
    UDPMessageChannel(DatagramSocket socket, InetAddress address, int port) {
        this.socket = socket;
        peerAddress = address;
        peerPort = port;
    }

    public void sendMessage(Message message) throws IOException {
        byte[] data = message.encodeAsBytes();
        socket.send(new DatagramPacket(data, data.length, peerAddress, peerPort));
    }

    /**
     * The socket is the processor's: nothing to close.
     */
    public void close() {}

    public InetAddress getPeerAddress() {
        return peerAddress;
    }

    public int getPeerPort() {
        return peerPort;
    }

    /**
     * Parses a message head through Message.parseMessage; a request records the peer as its
     * source. Null when the head is empty (a keep-alive).
     */
    static Message parseHead(String head, InetAddress peer, int port) throws Exception {
        // Trimming makes a head of only CR and LF, a keep-alive, come out empty.
        head = head.trim();
        if (head.length() == 0)
            return null;
        Message message = Message.parseMessage(head);
        if (message instanceof Request)
            ((Request)message).setReceived(peer.getHostAddress(), port);
        return message;
    }

    /**
     * Parses a datagram: the body is Content-Length bytes, or the rest without that header.
     */
    static Message parse(byte[] buf, int length, InetAddress peer, int port) throws Exception {
        int end = 0;
        // Looks for CRLF CRLF. Without one, end stops at length-3.
        while (end + 3 < length && !(buf[end] == '\r' && buf[end + 1] == '\n' && buf[end + 2] == '\r' && buf[end + 3] == '\n'))
            end++;
        int body = Math.min(end + 4, length);
        // Without a blank line the whole datagram is the head. For example, with 10 bytes end is
        // 7, the head takes all 10 bytes and body is min(11, 10) = 10, leaving no body.
        Message message = parseHead(new String(buf, 0, end + 3 < length ? end : length, "UTF-8"), peer, port);
        if (message == null)
            return null;
        ContentLengthHeader clh = message.getContentLengthHeader();
        // Without Content-Length the body is the rest of the datagram.
        int contentLength = clh != null ? clh.getContentLength() : length - body;
        // A larger Content-Length is rejected; a smaller one drops the bytes after it.
        if (contentLength > length - body)
            throw new IOException("Content-Length " + contentLength + " exceeds message body");
        if (contentLength > 0)
            message.setContentBytes(Arrays.copyOfRange(buf, body, body + contentLength));
        return message;
    }
}
