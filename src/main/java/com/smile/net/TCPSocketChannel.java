package com.smile.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A connected TCP socket whose streams pass through read and write, so that a subclass can
 * transform the bytes (TLSSocketChannel) without changing the streams handed out.
 */
public class TCPSocketChannel {
    protected Socket socket;
    private InputStream in;
    private OutputStream out;

    private InputStream inputStream = new InputStream() {
        public int read() throws IOException {
            byte[] b = new byte[1];
            // A single byte goes through the same read path as an array, so a subclass sees every
            // byte; masking to 0..255 keeps a byte 0xFF apart from -1.
            return TCPSocketChannel.this.read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
        }
        public int read(byte[] b, int off, int len) throws IOException {
            // A zero-length read returns 0 without calling read, which in TLSSocketChannel would
            // otherwise wait for data.
            return len == 0 ? 0 : TCPSocketChannel.this.read(b, off, len);
        }
        public void close() throws IOException {
            // Closing either stream closes the whole channel.
            TCPSocketChannel.this.close();
        }
    };

    private OutputStream outputStream = new OutputStream() {
        public void write(int b) throws IOException {
            TCPSocketChannel.this.write(new byte[] {(byte)b}, 0, 1);
        }
        public void write(byte[] b, int off, int len) throws IOException {
            TCPSocketChannel.this.write(b, off, len);
        }
        public void close() throws IOException {
            TCPSocketChannel.this.close();
        }
    };

    /**
     * Connects to the address, waiting at most 5000 ms.
     */
    public TCPSocketChannel(InetSocketAddress address) throws Exception {
        socket = new Socket();
        // Only the connect has a timeout; later reads block without one.
        socket.connect(address, 5000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    /** Reads raw bytes from the socket; -1 at the end of the stream. */
    protected int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    /** Writes raw bytes to the socket. */
    protected void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        // Flushed after every write so each call leaves at once.
        out.flush();
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public boolean isConnected() {
        return socket.isConnected() && !socket.isClosed();
    }

    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    public int getPort() {
        return socket.getPort();
    }

    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public void close() throws IOException {
        socket.close();
    }
}
