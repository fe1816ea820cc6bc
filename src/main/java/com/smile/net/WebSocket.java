/*
 * Opens a WebSocket client connection in the constructor. It parses the URL, connects to either
 * the target or the proxy, sends a CONNECT when a proxy is used, and starts TLS only after that,
 * so the TLS runs through the tunnel. It then sends the upgrade request and checks the 101 status
 * and the accept hash. A daemon thread then runs run, which reads frames, answers pings and close
 * frames, and reassembles text messages. sendFrame is synchronized on this, and the closed flag is
 * guarded by the same lock. This lets close() and the reader agree that onClose is reported at
 * most once, and never after a local close().
 */
package com.smile.net;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Random;

/**
 * WebSocket client (RFC 6455). The constructor connects, directly or through an HTTP proxy
 * (CONNECT), over TLS for a "wss" URL, and upgrades with the given subprotocol and optional
 * Basic credentials; a reader thread then hands each text message to onTextFrame and the end
 * of the connection to onClose.
 */
public class WebSocket implements Runnable {
    /**
     * The RFC 6455 constant appended to the key before hashing, to compute the expected
     * Sec-WebSocket-Accept value.
     */
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * Shared by all connections for both the handshake nonce and the frame masks.
     */
    private static Random random = new Random();

    private TCPSocketChannel channel;
    private InputStream in;
    private OutputStream out;
    /**
     * Set under the lock on this by whichever of close() or the reader thread ends the connection
     * first.
     */
    private boolean closed;

    /**
     * @param url ws://host[:port][/path] or wss://... (scheme in any case; ports 80/443 by default)
     * @param subprotocol value of Sec-WebSocket-Protocol, or null
     * @param user user for Basic authorization, or null
     * @param password its password
     * @param proxy HTTP proxy host[:port], or null/empty for a direct connection
     */
    public WebSocket(String url, String subprotocol, String user, String password, String proxy) throws Exception {
        int n = url.indexOf("://");
        boolean ssl = url.substring(0, n).equalsIgnoreCase("wss");
        String host = url.substring(n + 3);
        String path = "/";
        n = host.indexOf('/');
        if (n != -1) {
            path = host.substring(n);
            host = host.substring(0, n);
        }
        String hostName = host;
        int port = ssl ? 443 : 80;
        n = host.lastIndexOf(':');
        // Compares with the last ']' so the colons inside an IPv6 literal are not taken for a
        // port. "[::1]" keeps the default port and becomes "[::1]:80", so the Host header always
        // carries a port.
        if (n > host.lastIndexOf(']')) {
            port = Integer.parseInt(host.substring(n + 1));
            hostName = host.substring(0, n);
        } else
            host += ":" + port;
        String address = hostName;
        int aport = port;
        boolean useProxy = proxy != null && proxy.length() > 0;
        if (useProxy) {
            address = proxy;
            // A proxy without a port is reached on 443 for wss and 80 for ws, not on a fixed proxy
            // port.
            aport = ssl ? 443 : 80;
            n = proxy.lastIndexOf(':');
            if (n > proxy.lastIndexOf(']')) {
                address = proxy.substring(0, n);
                aport = Integer.parseInt(proxy.substring(n + 1));
            }
        }
        // InetAddress.getByName needs an IPv6 literal without its brackets.
        if (address.startsWith("["))
            address = address.substring(1, address.length() - 1);
        InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(address), aport);
        channel = ssl ? new TLSSocketChannel(socketAddress) : new TCPSocketChannel(socketAddress);
        in = channel.getInputStream();
        out = channel.getOutputStream();
        try {
            if (useProxy) {
                // The CONNECT goes out in plain text before createEngine, so the proxy reads it
                // and the TLS handshake then passes through the tunnel.
                out.write(("CONNECT " + host + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n").getBytes());
                String status = readHeaders();
                // Only status 200 opens the tunnel; (?s) lets .* span the header lines. The error
                // keeps only the status line.
                if (!status.matches("HTTP/\\S+ 200(?s).*"))
                    throw new IOException("Proxy: " + status.substring(0, status.indexOf('\n')));
            }
            if (ssl)
                ((TLSSocketChannel)channel).createEngine(hostName.startsWith("[") ? hostName.substring(1, hostName.length() - 1) : hostName);
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            // 16 random bytes give a 24-character Base64 key.
            String key = Base64.getEncoder().encodeToString(nonce);
            String request = "GET " + path + " HTTP/1.1\r\nHost: " + host +
                "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + key +
                "\r\nSec-WebSocket-Version: 13\r\n";
            if (subprotocol != null)
                request += "Sec-WebSocket-Protocol: " + subprotocol + "\r\n";
            if (user != null)
                request += "Authorization: Basic " + Base64.getEncoder().encodeToString(
                    (user + ":" + (password != null ? password : "")).getBytes("UTF-8")) + "\r\n";
            out.write((request + "\r\n").getBytes("UTF-8"));
            String response = readHeaders();
            // Base64 of SHA-1(key + GUID). The search lowercases the whole response and the
            // expected header, so it matches regardless of case, but only with exactly one space
            // after the colon.
            String accept = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes()));
            String status = response.substring(0, response.indexOf('\n'));
            if (!status.matches("HTTP/\\S+ 101( .*)?") ||
                response.toLowerCase().indexOf("sec-websocket-accept: " + accept.toLowerCase()) == -1)
                throw new IOException("WebSocket upgrade refused: " + status);
        } catch (Exception e) {
            // Any failure during the handshake closes the socket before rethrowing, and no reader
            // thread is started.
            channel.close();
            throw e;
        }
        Thread reader = new Thread(this, "WebSocket " + host);
        // A daemon thread, so an open connection does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Reads an HTTP response head up to the blank line; lines are joined with "\n".
     */
    private String readHeaders() throws IOException {
        // Reads one byte at a time so that no frame bytes after the blank line are consumed. Bytes
        // become chars one to one, '\r' is dropped, and more than 16384 characters is an error.
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\r')
                continue;
            head.append((char)c);
            if (c == '\n' && (head.length() == 1 || head.charAt(head.length() - 2) == '\n'))
                return head.toString();
            if (head.length() > 16384)
                throw new IOException("HTTP response head too long");
        }
        throw new EOFException("Connection closed");
    }

    public InetAddress getInetAddress() {
        return channel.getInetAddress();
    }

    public int getPort() {
        return channel.getPort();
    }

    public void sendTextFrame(byte[] payload) throws IOException {
        sendFrame(1, payload);
    }

    public void sendPing(byte[] payload) throws IOException {
        sendFrame(9, payload);
    }

    /**
     * Sends one final frame, masked as a client must.
     */
    protected synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
        // The length uses 7 bits below 126, 126 plus two bytes up to 65535, and otherwise 127 plus
        // eight bytes whose top four are zero because len is an int. E.g. 300 gives 0xFE, 0x01,
        // 0x2C.
        int len = payload.length;
        ByteArrayOutputStream frame = new ByteArrayOutputStream(len + 14);
        // The FIN bit is always set, so each call sends one unfragmented message.
        frame.write(0x80 | opcode);
        if (len < 126)
            frame.write(0x80 | len);
        else if (len < 65536) {
            frame.write(0x80 | 126);
            frame.write(len >> 8);
            frame.write(len);
        } else {
            frame.write(0x80 | 127);
            for (int i = 7; i >= 0; i--)
                frame.write(i > 3 ? 0 : len >> (8 * i));
        }
        // Each frame gets a fresh mask, and byte i of the payload is XORed with mask[i & 3].
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask, 0, 4);
        for (int i = 0; i < len; i++)
            frame.write(payload[i] ^ mask[i & 3]);
        // The frame is written in one call. Because the method is synchronized, pongs and close
        // replies from the reader thread cannot interleave with frames sent by callers.
        out.write(frame.toByteArray());
    }

    /**
     * Called with the payload of each text message received.
     */
    protected void onTextFrame(byte[] buf) {}

    /**
     * Called once when the connection ends without close() having been called here.
     *
     * @param code close status from the peer (1005 when none was given, 1006 when the
     *        connection broke without a close frame)
     * @param cause 0 when the peer closed the WebSocket, 1 when the connection was lost
     */
    public void onClose(int code, int cause) {}

    /**
     * Sends a close frame (1000) and closes the connection; onClose is not called.
     */
    public void close() {
        // Setting closed first stops the reader from echoing a close frame or calling onClose. A
        // second call returns at once. The payload 0x03 0xE8 is status 1000.
        synchronized (this) {
            if (closed)
                return;
            closed = true;
        }
        try {
            // A failed send is ignored so that the channel is still closed.
            sendFrame(8, new byte[] {0x03, (byte)0xE8});
        } catch (IOException e) {}
        try {
            // Closing the channel makes the reader's next read fail, which ends run without a
            // report.
            channel.close();
        } catch (IOException e) {}
    }

    /**
     * Loops because a read may return fewer bytes than asked; an early end of stream becomes an
     * EOFException.
     */
    private void readFully(byte[] b) throws IOException {
        for (int n = 0, r; n < b.length; n += r) {
            if ((r = in.read(b, n, b.length - n)) < 0)
                throw new EOFException();
        }
    }

    public void run() {
        // Kept when a read fails before any close frame: code 1006, cause 1 (connection lost).
        int code = 1006, cause = 1;
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageType = 0;
        try {
            byte[] head = new byte[2];
            while (true) {
                readFully(head);
                // The RSV bits are ignored; the opcode is the low four bits.
                int opcode = head[0] & 0x0F;
                long len = head[1] & 0x7F;
                // 126 means a 2-byte length and 127 an 8-byte length, both read big-endian.
                if (len >= 126) {
                    byte[] ext = new byte[len == 126 ? 2 : 8];
                    readFully(ext);
                    len = 0;
                    for (int i = 0; i < ext.length; i++)
                        len = (len << 8) | (ext[i] & 0xFF);
                }
                byte[] mask = null;
                if ((head[1] & 0x80) != 0)
                    readFully(mask = new byte[4]);
                // Checked before the payload is allocated, so a large declared length cannot claim
                // more than 64 MiB.
                if (len > 64 * 1024 * 1024)
                    throw new IOException("WebSocket frame too large");
                byte[] payload = new byte[(int)len];
                readFully(payload);
                // Masked frames from the server are unmasked too, although servers normally send
                // them unmasked.
                if (mask != null) {
                    for (int i = 0; i < payload.length; i++)
                        payload[i] ^= mask[i & 3];
                }
                if (opcode == 8) {
                    // The status comes from the first two payload bytes, or is 1005 when they are
                    // missing. The reply echoes the same code unless close() has already sent one.
                    code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
                    cause = 0;
                    synchronized (this) {
                        if (!closed)
                            sendFrame(8, payload.length >= 2 ? new byte[] {payload[0], payload[1]} : new byte[0]);
                    }
                    break;
                } else if (opcode == 9) {
                    // A ping is answered with a pong carrying the same payload; received pongs
                    // (opcode 10) are ignored.
                    sendFrame(10, payload);
                } else if (opcode < 8) {
                    // A continuation frame (opcode 0) keeps the type of the message it extends.
                    // Fragments are collected until a frame with FIN arrives. Only text (type 1)
                    // reaches onTextFrame; binary messages are dropped.
                    if (opcode != 0)
                        messageType = opcode;
                    message.write(payload);
                    if ((head[0] & 0x80) != 0) {
                        byte[] data = message.toByteArray();
                        message.reset();
                        if (messageType == 1)
                            onTextFrame(data);
                    }
                }
            }
        } catch (IOException e) {
        }
        boolean report;
        // onClose is reported only if close() has not run. Setting closed here also makes a later
        // close() do nothing.
        synchronized (this) {
            report = !closed;
            closed = true;
        }
        try {
            channel.close();
        } catch (IOException e) {}
        // Called on the reader thread, after the channel has been closed.
        if (report)
            onClose(code, cause);
    }
}
