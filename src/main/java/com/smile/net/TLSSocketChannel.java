package com.smile.net;

import com.smile.security.TrustManager;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * A TCP socket that carries plain bytes until createEngine is called and TLS from then on
 * (so an HTTP CONNECT can open a proxy tunnel first). The streams taken before keep working.
 */
public class TLSSocketChannel extends TCPSocketChannel {
    /**
     * Empty source for handshake and close_notify wraps, which carry no application data.
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);
    private SSLEngine engine;
    private ByteBuffer netIn, appIn, netOut;
    /**
     * Reads lock on readLock while wrap locks on this, so a writer is not held up by a reader
     * blocked in a socket read inside unwrap.
     */
    private Object readLock = new Object();

    public TLSSocketChannel(InetSocketAddress address) throws Exception {
        super(address);
    }

    /**
     * Creates the client SSLEngine, trusting as com.smile.security.TrustManager does, and runs
     * the handshake; a failed handshake closes the connection.
     *
     * @param sniHost server name sent in the handshake (host without port)
     */
    public void createEngine(String sniHost) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new javax.net.ssl.TrustManager[] {new TrustManager(getInetAddress())}, null);
        SSLEngine e = context.createSSLEngine(sniHost, getPort());
        e.setUseClientMode(true);
        netIn = ByteBuffer.allocate(e.getSession().getPacketBufferSize());
        netOut = ByteBuffer.allocate(e.getSession().getPacketBufferSize());
        appIn = ByteBuffer.allocate(e.getSession().getApplicationBufferSize());
        // appIn is kept flipped, ready to be read, between calls and starts empty; netIn is kept
        // ready to be filled.
        appIn.flip();
        e.beginHandshake();
        // From here on, read and write go through TLS.
        engine = e;
        try {
            synchronized (readLock) {
                while (true) {
                    SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
                    if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP)
                        wrap(EMPTY);
                    else if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK)
                        runTasks();
                    else if (hs == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                        if (!unwrap())
                            throw new EOFException("Connection closed during TLS handshake");
                    } else
                        break;
                }
            }
        } catch (Exception x) {
            // Any failure, including the EOFException above, closes the socket before it is
            // rethrown.
            socket.close();
            throw x;
        }
    }

    private void runTasks() {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null)
            task.run();
    }

    private synchronized void wrap(ByteBuffer src) throws IOException {
        do {
            // One record per pass; the loop stops when the source is used up or the engine reports
            // anything but OK, such as CLOSED after close_notify.
            netOut.clear();
            SSLEngineResult r = engine.wrap(src, netOut);
            if (netOut.position() > 0)
                super.write(netOut.array(), 0, netOut.position());
            if (r.getStatus() != SSLEngineResult.Status.OK)
                break;
        } while (src.hasRemaining());
    }

    /**
     * Unwraps one record, reading from the socket when a whole record is not there yet;
     * false at the end of the stream or on close_notify.
     */
    private boolean unwrap() throws IOException {
        // The flips are undone in finally, so both buffers stay in their resting modes even when
        // unwrap throws.
        netIn.flip();
        appIn.compact();
        SSLEngineResult r;
        try {
            r = engine.unwrap(netIn, appIn);
        } finally {
            appIn.flip();
            netIn.compact();
        }
        if (r.getStatus() == SSLEngineResult.Status.CLOSED)
            return false;
        if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
            // An underflow with netIn full means the record is larger than the packet buffer, so
            // no further read could complete it.
            if (!netIn.hasRemaining())
                throw new SSLException("TLS record too large");
            // The socket is read only after an underflow, so bytes already buffered are used
            // first.
            int n = super.read(netIn.array(), netIn.position(), netIn.remaining());
            if (n < 0)
                return false;
            netIn.position(netIn.position() + n);
        }
        // Handshake messages arriving after the handshake are handled here so that reading can go
        // on.
        if (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK)
            runTasks();
        if (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP)
            wrap(EMPTY);
        return true;
    }

    protected int read(byte[] b, int off, int len) throws IOException {
        if (engine == null)
            return super.read(b, off, len);
        synchronized (readLock) {
            // One unwrap may yield no application data (a handshake record or a partial record),
            // hence the loop.
            while (!appIn.hasRemaining()) {
                if (!unwrap())
                    return -1;
            }
            // Hands out at most len bytes; the rest stays in appIn for the next read.
            int n = Math.min(len, appIn.remaining());
            appIn.get(b, off, n);
            return n;
        }
    }

    protected void write(byte[] b, int off, int len) throws IOException {
        if (engine == null)
            super.write(b, off, len);
        else
            wrap(ByteBuffer.wrap(b, off, len));
    }

    /**
     * Sends close_notify when TLS is up, then closes the socket.
     */
    public void close() throws IOException {
        // close_notify is sent only while TLS is up and the socket is open; a failure to send it
        // is ignored so the socket is still closed.
        if (engine != null && !socket.isClosed()) {
            engine.closeOutbound();
            try {
                wrap(EMPTY);
            } catch (IOException e) {}
        }
        super.close();
    }
}
