package com.smile.telephony;

import java.io.InputStream;

/**
 * One end of a media route. Two routed sockets exchange 16-bit linear PCM (8 kHz mono): what one
 * records it forwards, and the other plays it. Direction 1 is playback (towards this socket's party),
 * direction 2 is record (from it); a direction is connected while it has a codec.
 */
public abstract class RouteSocket {

	protected boolean blockingRead = true;
	protected RouteSocket socket;
	protected AudioCodec playCodec, recCodec;

	public abstract boolean startPlayback(AudioCodec codec);

	public abstract boolean startRecord(AudioCodec codec);

	public abstract void stopPlayback();

	public abstract void stopRecord();

	/**
	 * Called when a peer is routed into this socket, or with null when the route goes.
	 */
	protected boolean routeReceiver(RouteSocket rs) {
		socket = rs;
		return true;
	}

	/**
	 * PCM from the routed peer, to be played to this socket's party.
	 */
	protected void receive(RouteSocket from, byte[] b, int off, int len) {
	}

	/**
	 * Hands PCM recorded from this socket's party to the routed peer.
	 */
	protected void forward(byte[] b, int off, int len) {
		// Read once into a local, so an unroute between the check and the call can't null it.
		RouteSocket s = socket;
		// Nothing is forwarded while the record direction is closed.
		if (s != null && recCodec != null) s.receive(this, b, off, len);
	}

	public void sendDigits(String digits) {
	}

	public boolean isConnected(int dir) {
		// Any dir other than 1 counts as record.
		return (dir == 1 ? playCodec : recCodec) != null;
	}

	/**
	 * Restarts one direction with the codec.
	 */
	public boolean connectSocket(int dir, AudioCodec codec) {
		return openDirection(dir, codec);
	}

	boolean openDirection(int dir, AudioCodec codec) {
		// Closing first stops a running direction even when the new codec is null or fails to
		// start, and leaves it closed.
		closeDirection(dir);
		if (codec == null) return false;
		if (dir == 1) {
			if (!startPlayback(codec)) return false;
			// Set only after the start succeeds, so isConnected stays false on failure.
			playCodec = codec;
		} else {
			if (!startRecord(codec)) return false;
			recCodec = codec;
		}
		return true;
	}

	void closeDirection(int dir) {
		if (dir == 1 && playCodec != null) {
			// Cleared before the stop call, so isConnected is already false while it runs.
			playCodec = null;
			stopPlayback();
		} else if (dir == 2 && recCodec != null) {
			// Cleared first, so forward stops passing data while recording stops.
			recCodec = null;
			stopRecord();
		}
	}

	/**
	 * A byte queue read as a stream: a full queue drops its oldest bytes; an empty one blocks the
	 * reader, or gives 0 when not blocking. After close the reader gets -1 once the queue is empty.
	 */
	static class Fifo extends InputStream {
		private byte[] buf;
		private int head, count;
		private boolean blocking, closed;

		Fifo(int size, boolean blocking) {
			buf = new byte[size];
			this.blocking = blocking;
		}

		synchronized void write(byte[] b, int off, int len) {
			if (closed) return;
			for (int i = 0; i < len; i++) {
				// Writes at the tail. When full, this overwrites the oldest byte and moves head
				// on; with size 4 holding 4 bytes, one more write drops the first.
				buf[(head+count)%buf.length] = b[off+i];
				if (count < buf.length) count++;
				else head = (head+1)%buf.length;
			}
			notifyAll();
		}

		public synchronized int read(byte[] b, int off, int len) {
			while (count == 0) {
				if (closed) return -1;
				// A zero-length read returns 0 rather than blocking.
				if (!blocking || len == 0) return 0;
				try {
					wait();
				} catch (InterruptedException e) {
					// An interrupt ends the read as if at end of stream.
					return -1;
				}
			}
			int n = Math.min(len, count);
			for (int i = 0; i < n; i++) b[off+i] = buf[(head+i)%buf.length];
			head = (head+n)%buf.length;
			count -= n;
			return n;
		}

		public int read() {
			byte[] one = new byte[1];
			// The mask keeps byte 0xFF from reading as -1. An empty non-blocking read also gives
			// -1 here.
			return read(one, 0, 1) == 1 ? one[0]&0xff : -1;
		}

		public synchronized int available() {
			return count;
		}

		public synchronized void close() {
			closed = true;
			notifyAll();
		}

		synchronized void clear() {
			// head can stay as it is, since with count 0 its position doesn't matter.
			count = 0;
		}
	}
}
