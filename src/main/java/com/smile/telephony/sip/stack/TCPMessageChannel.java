/*
 * Reads SIP messages from one stream connection on a daemon thread started by the constructor,
 * handing each to SipStack.processMessage with this channel as the way back. A message is framed
 * as the bytes up to the first CRLFCRLF, parsed as a head, then exactly Content-Length body bytes.
 * Sending is synchronized so messages from different threads do not interleave. The closed flag
 * decides whether the end of reading is reported as a lost connection.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.header.ContentLengthHeader;
import com.smile.telephony.sip.message.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A TCP (or TLS) connection to one peer, read by its own thread: each message is a head up to
 * the blank line and Content-Length bytes of body. Its loss is reported to the stack.
 */
public class TCPMessageChannel implements MessageChannel, Runnable {
    private Socket socket;
    private TCPMessageProcessor processor;
    private SipStack sipStack;
    private DataInputStream in;
    private OutputStream out;
    private boolean closed;

    public TCPMessageChannel(Socket socket, TCPMessageProcessor processor, SipStack stack) throws IOException {
        this.socket = socket;
        this.processor = processor;
        sipStack = stack;
        // Reads block at most this long; an idle connection then ends with a timeout exception and
        // is reported as lost.
        socket.setSoTimeout(stack.getTcpSocketTimeout());
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = socket.getOutputStream();
        Thread thread = new Thread(this, "SIP TCP " + socket.getRemoteSocketAddress());
        thread.setDaemon(true);
        thread.start();
    }

    public InetAddress getPeerAddress() {
        return socket.getInetAddress();
    }

    public int getPeerPort() {
        return socket.getPort();
    }

    public synchronized void sendMessage(Message message) throws IOException {
        out.write(message.encodeAsBytes());
        out.flush();
    }

    /**
     * Closes the connection and takes it out of the processor's cache.
     */
    public void close() {
        synchronized (this) {
            closed = true;
        }
        try {
            socket.close();
        } catch (IOException e) {}
        processor.removeMessageChannel(this);
    }

    public void run() {
        try {
            while (true) {
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                int c, last = 0;
                while ((c = in.read()) != -1) {
                    // CR or LF bytes before a head are skipped, so keep-alive line ends between
                    // messages never start one.
                    if (head.size() == 0 && (c == '\r' || c == '\n'))
                        continue; // keep-alive
                    head.write(c);
                    // The int holds the last four bytes read; after \r\n\r\n it equals 0x0D0A0D0A,
                    // older bytes having been shifted out.
                    last = (last << 8) | c;
                    if (last == 0x0D0A0D0A)
                        break;
                    if (head.size() > sipStack.getMaxMessageSize())
                        throw new IOException("Message head too long");
                }
                // End of stream here means the peer closed; leaving the loop leads to the loss
                // report below.
                if (c == -1)
                    break;
                Message message = UDPMessageChannel.parseHead(head.toString("UTF-8"), getPeerAddress(), getPeerPort());
                ContentLengthHeader clh = message.getContentLengthHeader();
                int contentLength = clh != null ? clh.getContentLength() : 0;
                if (contentLength > sipStack.getMaxMessageSize())
                    throw new IOException("Message too long: " + contentLength);
                if (contentLength > 0) {
                    byte[] body = new byte[contentLength];
                    // readFully blocks until the whole body has come, or throws when the stream
                    // ends first.
                    in.readFully(body);
                    message.setContentBytes(body);
                }
                sipStack.processMessage(message, this);
            }
        } catch (Exception e) {
            // A failure caused by close() shutting the socket under the read is not logged.
            if (!closed)
                sipStack.log("TCP " + socket.getRemoteSocketAddress() + ": " + e);
        }
        boolean lost;
        // Only when close() has not already set closed is the end reported as lost, and the socket
        // is closed and the channel removed here.
        synchronized (this) {
            lost = !closed;
            closed = true;
        }
        if (lost) {
            try {
                socket.close();
            } catch (IOException e) {}
            processor.removeMessageChannel(this);
            sipStack.onConnectionLost(getPeerAddress().getHostAddress() + ":" + getPeerPort());
        }
    }
}
