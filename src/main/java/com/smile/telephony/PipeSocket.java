package com.smile.telephony;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An in-process pipe to a local user: the user's device reads what the routed peer sends from the
 * input stream and writes what it records to the output stream, as 16-bit PCM.
 */
public abstract class PipeSocket extends RouteSocket {

	protected InputStream in;
	protected OutputStream out;
	/**
	 * The peer the pipe is routed to: the source of the playback direction.
	 */
	protected RouteSocket slave;

	/**
	 * Holds what the routed peer sends until the device reads it from in.
	 */
	private Fifo fifo = new Fifo(16000, false);

	protected PipeSocket() {
		in = new InputStream() {
			public int read(byte[] b, int off, int len) throws IOException {
				int n;
				// A blocking read polls every 10 ms; it ends the stream with -1 once no socket is
				// routed or the thread is interrupted, while a non-blocking read may return 0.
				while ((n = fifo.read(b, off, len)) == 0 && blockingRead && len > 0) {
					if (socket == null) return -1;
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						return -1;
					}
				}
				return n;
			}

			public int read() throws IOException {
				byte[] one = new byte[1];
				// The byte is masked to 0..255 so it can't be confused with -1 at end of stream.
				return read(one, 0, 1) == 1 ? one[0]&0xff : -1;
			}

			public int available() {
				return fifo.available();
			}
		};
		out = new OutputStream() {
			public void write(byte[] b, int off, int len) {
				forward(b, off, len);
			}

			public void write(int b) {
				write(new byte[] {(byte)b}, 0, 1);
			}
		};
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	/**
	 * Sends a character to the routed peer.
	 */
	public void transmitDigit(char c) {
		RouteSocket s = socket;
		if (s != null) s.sendDigits(String.valueOf(c));
	}

	protected boolean routeReceiver(RouteSocket rs) {
		// Cleared so audio still buffered from the previous peer is not played to the device.
		fifo.clear();
		slave = rs;
		return super.routeReceiver(rs);
	}

	protected void receive(RouteSocket from, byte[] b, int off, int len) {
		// Audio is dropped until playback has been started.
		if (playCodec != null) fifo.write(b, off, len);
	}

	/**
	 * Restarts one direction of the pipe and the matching direction of the peer, so that the peer
	 * negotiates its media again.
	 */
	public boolean connectSocket(int dir, AudioCodec codec) {
		RouteSocket s = socket;
		// The peer opens the opposite direction (3-dir swaps 1 and 2) with its own codec for it;
		// with no peer only this side opens.
		return openDirection(dir, codec) && (s == null || s.openDirection(3-dir, dir == 1 ? s.recCodec : s.playCodec));
	}
}
