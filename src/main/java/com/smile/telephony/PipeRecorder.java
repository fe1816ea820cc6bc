package com.smile.telephony;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Records the two directions of a pipe mixed into one 16-bit PCM stream. When the recording is
 * released it tells its Recorder.
 */
public class PipeRecorder {

	private Recorder owner;
	private OutputStream sink;
	private String targetURI;
	private Hashtable sources = new Hashtable();

	public void setRecorder(Recorder owner, OutputStream sink, String targetURI) {
		this.owner = owner;
		this.sink = sink;
		this.targetURI = targetURI;
	}

	/**
	 * Records what source writes; PCM only (a T.38 direction is left out).
	 */
	public synchronized void startRecord(RouteSocket source, AudioCodec codec) {
		// A null codec counts as PCM; 16000 bytes hold one second of 16-bit PCM at 8 kHz.
		if (codec == null || !codec.equals(AudioCodec.T38UDP)) sources.put(key(source), new RouteSocket.Fifo(16000, false));
	}

	public synchronized void write(RouteSocket source, byte[] b, int off, int len) throws IOException {
		RouteSocket.Fifo f = (RouteSocket.Fifo)sources.get(key(source));
		if (f == null) return;
		f.write(b, off, len);
		// Every write tries to mix, so the sink gets blocks as soon as all sources have one.
		mix(false);
	}

	public synchronized void cancelRecord(RouteSocket source) {
		try {
			// The leaving source's buffered audio is flushed before its Fifo is dropped.
			mix(true);
		} catch (IOException e) {
		}
		sources.remove(key(source));
	}

	public void release() {
		synchronized (this) {
			try {
				mix(true);
			} catch (IOException e) {
			}
			sources.clear();
		}
		if (owner != null) owner.stopRecording(targetURI);
	}

	private Object key(RouteSocket source) {
		// Hashtable takes no null key, so a null source is stored under this.
		return source != null ? (Object)source : this;
	}

	/**
	 * Writes 20 ms blocks of the sum of the sources while each has one, or while one is a second
	 * ahead (the other is silent); flush writes all that is left.
	 */
	private void mix(boolean flush) throws IOException {
		byte[] b = new byte[320], out = new byte[320];
		for (;;) {
			int min = Integer.MAX_VALUE, max = 0;
			for (Enumeration en = sources.elements(); en.hasMoreElements(); ) {
				int n = ((RouteSocket.Fifo)en.nextElement()).available();
				min = Math.min(min, n);
				max = Math.max(max, n);
			}
			// No write until every source holds a full 20 ms block, unless one is a second (16000
			// bytes) ahead; flush drains everything; with no sources max stays 0.
			if (max == 0 || (min < 320 && max < 16000 && !flush)) return;
			int[] sum = new int[160];
			for (Enumeration en = sources.elements(); en.hasMoreElements(); ) {
				// A source with less than a block adds only what it has; the rest of its block
				// counts as silence.
				int n = ((RouteSocket.Fifo)en.nextElement()).read(b, 0, 320);
				for (int i = 0; i < n/2; i++) sum[i] += (short)((b[2*i]&0xff) | b[2*i+1]<<8);
			}
			for (int i = 0; i < 160; i++) {
				int v = Math.max(-32768, Math.min(32767, sum[i]));
				out[2*i] = (byte)v;
				out[2*i+1] = (byte)(v>>8);
			}
			// A sink failure reaches the caller of write; cancelRecord and release ignore it.
			sink.write(out);
		}
	}
}
