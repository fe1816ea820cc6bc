/*
 * Opens the client connection for an HttpRequest, either straight to the target host or through an
 * HTTP proxy, over plain TCP or TLS, and exposes its input and output streams. Setup runs in a
 * fixed order: connect the channel, take its streams, open a CONNECT tunnel when a proxy is set,
 * then create the TLS engine for the target host name. The read, write, address, protocol and
 * close methods forward to the socket when one is set, otherwise to the channel.
 */
package smile.web.client;

import com.smile.net.TCPSocketChannel;
import com.smile.net.TLSSocketChannel;
import com.smile.security.TrustManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketChannel {
	private TCPSocketChannel channel;
	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	
	public SocketChannel(HttpRequest httpRequest) throws Exception {
		boolean ssl = httpRequest.useSSL();
		String host = httpRequest.getHost();
		String proxy = httpRequest.getProxy();
		// A non-empty proxy becomes the address to connect to; the target host is then used only
		// for the CONNECT request and the TLS engine name.
		boolean useProxy = proxy != null && proxy.length() > 0;
		String address = useProxy ? proxy : host;
		// For "name:8080" the address becomes "name" and the port 8080; with no colon the port is
		// 443 for SSL or 80 otherwise. A non-numeric port makes parseInt throw.
		int colon = address.indexOf(":");
		int port;
		if (colon != -1) {
			port = Integer.parseInt(address.substring(colon + 1));
			address = address.substring(0, colon);
		} else {
			port = ssl ? 443 : 80;
		}
		InetAddress iaddress = InetAddress.getByName(address);
		
		boolean useEngine = true;
		if (useEngine) {
			if (ssl) {
				channel = new TLSSocketChannel(new InetSocketAddress(iaddress, port));
			} else {
				channel = new TCPSocketChannel(new InetSocketAddress(iaddress, port));
			}
			// The stream fields must be set before the CONNECT step, because sendHttpConnect reads
			// and writes through them.
			outputStream = channel.getOutputStream();
			inputStream = channel.getInputStream();
			if (useProxy) {
				// The tunnel must be open before the TLS engine is created, so the handshake runs
				// through the proxy to the target host, named with its port.
				sendHttpConnect(host.indexOf(':') != -1 ? host : host + ":" + (ssl ? 443 : 80));
			}
			if (ssl) {
				// The engine gets the host without its port, so "name:8443" becomes "name".
				int hostColon = host.indexOf(':');
				((TLSSocketChannel)channel).createEngine(hostColon != -1 ? host.substring(0, hostColon) : host);
			}
		} else {
			if (ssl) {
				socket = createSSLSocket(iaddress);
			} else {
				socket = new Socket();
			}
			SocketAddress socketAddress = new InetSocketAddress(iaddress, port);
			socket.connect(socketAddress, 5000);
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
		}
	}

	/**
	 * Writes a CONNECT request, reads the proxy's response headers byte by byte into lines, and
	 * throws IOException unless the status is 200. Bytes after the blank line that ends the
	 * headers stay unread in the stream for the tunnelled traffic.
	 */
	private void sendHttpConnect(String host) throws IOException {
		String request = "CONNECT " + host + " HTTP/1.1\r\n";
		request += "Host: " + host + "\r\n";
		request += "Proxy-Connection: Keep-Alive\r\n";
		request += "Content-Length: 0\r\n";
		request += "\r\n";
		outputStream.write(request.getBytes());

		Vector lines = new Vector();
		byte[] buf = new byte[4096];
		boolean crlf = false;
		int pos = 0;
		int lineStart = 0;
		// Read the response headers up to the empty line, joining folded continuation lines.
		while (true) {
			int value = inputStream.read();
			if (value == -1) {
				break;
			}
			if (pos >= buf.length) {
				throw new IOException("Proxy response headers too long");
			}
			buf[pos] = (byte)value;
			// An LF right after a CR ends a line; a second such pair in a row is the blank line
			// that ends the headers.
			if (value == 10 && pos > 0 && buf[pos - 1] == 13) {
				if (crlf) {
					break;
				}
				crlf = true;
			} else {
				if (crlf) {
					// A space or tab after CR LF continues the header: pos steps back two, so the
					// space overwrites the CR and the LF slot is reused by the next byte.
					if (value == 32 || value == 9) {
						pos -= 2;
						buf[pos] = (byte)value;
						crlf = false;
					} else {
						// The first byte of a new line closes the previous one, and lineStart
						// moves to that byte. A CR here keeps crlf set so the following LF stops
						// the loop.
						String line = new String(buf, lineStart, pos - lineStart).trim();
						lines.add(line);
						lineStart = pos;
						if (value != 13) {
							crlf = false;
						}
					}
				}
			}
			pos++;
		}
		// Parse the http response line.
		String statusLine = (String)lines.get(0);
		// For "HTTP/1.1 200 Connection established" the text after the first space is "200
		// Connection established", cut at the next space to "200".
		String statusText = statusLine.substring(statusLine.indexOf(' ')).trim();
		int spaceIndex = statusText.indexOf(' ');
		if (spaceIndex != -1) {
			statusText = statusText.substring(0, spaceIndex);
		}
		int status = Integer.parseInt(statusText);
		if (status != 200) {
			throw new IOException("Proxy response code " + status);
		}
	}

	private Socket createSSLSocket(InetAddress address) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		TrustManager trustManager = new TrustManager(address);
		javax.net.ssl.TrustManager[] trustManagers = new javax.net.ssl.TrustManager[] {trustManager};
		context.init(null, trustManagers, null);
		SSLSocketFactory factory = context.getSocketFactory();
		return factory.createSocket();
	}

	public boolean isConnected() {
		// Reports connected if either transport says so.
		return (socket != null && socket.isConnected()) || (channel != null && channel.isConnected());
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public int read() throws IOException {
		return inputStream.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return inputStream.read(b, off, len);
	}

	public void write(byte[] b) throws IOException {
		outputStream.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		outputStream.write(b, off, len);
	}
	
	/**
	 * Each address and port getter uses the socket when it is set, otherwise the channel.
	 */
	public InetAddress getInetAddress() {
		if (socket != null) {
			return socket.getInetAddress();
		} else {
			return channel.getInetAddress();
		}
	}

	public int getPort() {
		if (socket != null) {
			return socket.getPort();
		} else {
			return channel.getPort();
		}
	}

	public InetAddress getLocalAddress() {
		if (socket != null) {
			return socket.getLocalAddress();
		} else {
			return channel.getLocalAddress();
		}
	}

	public int getLocalPort() {
		if (socket != null) {
			return socket.getLocalPort();
		} else {
			return channel.getLocalPort();
		}
	}

	/**
	 * Gives the WebSocket scheme, "wss" for a TLS transport and "ws" otherwise.
	 */
	public String getProtocol() {
		if (socket != null) {
			return socket instanceof SSLSocket ? "wss" : "ws";
		} else {
			return channel instanceof TLSSocketChannel ? "wss" : "ws";
		}
	}

	public void close() {
		try {
			if (socket != null) {
				socket.close();
			} else {
				channel.close();
			}
		} catch (Exception e) { }
	}
}
