/*
 * Buffers incoming video frames and releases them by timestamp, decoding them first when a codec
 * is set. put either queues encoded frames for a background decoder thread or inserts them
 * straight into a timestamp-ordered output list; the thread decodes queued frames and feeds the
 * results into that same list. get then releases frames either oldest first or, with a jitter
 * window, only once they are far enough behind a playout clock. Timestamps are 90 kHz ticks that
 * wrap at 32 bits.
 */
package com.smile.telephony.video;

import com.smile.telephony.codec.video.Codec;

import java.io.IOException;
import java.util.Vector;

import smile.util.ResourceStore;

public class FrameBuffer implements Runnable {

	private Vector buffer = new Vector();		//frames ready for output
	private Vector dbuffer = new Vector();		//frames waiting for the decoder
	private boolean disposed;

	/**
	 * 45000 ticks is half a second at 90 kHz; putFrame drops frames older than this relative to
	 * the newest one.
	 */
	private int maxqueuetime = 45000; //90 kHz ticks
	private int jtime; // jitter_window*90
	private long rel; // offset between clock and last timestamp

	private int decodedBytes, decodedFrames;

	private boolean decoderError;
	private boolean ignoreError;
	private boolean snapshotMode;
	private boolean pauseMode;

	private int frameWidth;				//decode frame sizes
	private int frameHeight;
	private String pixelFormat;

	private int inputWidth;				//input sizes
	private int inputHeight;
	private String inputPixelFormat;

	private Thread decoderThread;
	private Codec decoder;

	public void setJitterBuffer(int millisec) {
		// 200 ms gives 200*90 = 18000 ticks.
		jtime = millisec*(90000/1000);
	}

	public int getJitterBuffer() {
		return jtime/(90000/1000);
	}

	public void setPauseMode(boolean on) {
		// Leaving pause sets decoderError, so put refuses non-key frames until the next key frame
		// arrives.
		if (pauseMode && !on) decoderError = true;
		pauseMode = on;
		buffer.clear();
		dbuffer.clear();
	}

	public boolean isPauseMode() {
		return pauseMode;
	}

	public void setSnapshotMode(boolean on) {
		snapshotMode = on;
	}

	public void setIgnoreDecoderError(boolean on) {
		ignoreError = on;
	}

	/**
	 * Returns false only when a non-key frame is refused while waiting for a key frame; in
	 * snapshot mode non-key frames are dropped but still reported as accepted.
	 */
	public boolean put(Frame f) throws IOException {
		if (disposed) throw new IOException("Buffer disposed");
		if (pauseMode) return true;
		if (decoder != null) {
			if (f.isKey()) {
				decoderError = false;
			} else if (decoderError) {
				return false;
			} else if (snapshotMode) {
				return true;
			}
			dbuffer.add(f);
		} else {
			putFrame(f);
		}
		return true;
	}


	/**
	 * Inserts f after the last frame whose timestamp is not newer, then trims old frames under the
	 * buffer lock.
	 */
	private void putFrame(Frame f) {
		synchronized (buffer) {
			int i = buffer.size();
			for (; i > 0; i--) {
				long td = f.getTimestamp()-((Frame)buffer.elementAt(i-1)).getTimestamp();
				if (td >= 0) break;
				// A negative difference that becomes less than 0x0FFFFFF after adding 0xFFFFFFFF
				// counts as a wrapped, newer timestamp; f = 100 after 0xFFFFFF00 gives 355, so f
				// goes after it.
				td += 0x0FFFFFFFFl; //timestamp wrap
				if (td < 0x0FFFFFFl) break;
			}
			buffer.insertElementAt(f, i--);
			// Finds the newest earlier frame more than maxqueuetime older than f; it and
			// everything before it are removed, and if none qualifies i ends at -1 and nothing is
			// removed.
			for (; i >= 0; i--) {
				long td = f.getTimestamp()-((Frame)buffer.elementAt(i)).getTimestamp();
				if (td < 0) td += 0x0FFFFFFFFl;
				if (td > maxqueuetime) break;
			}
			for (; i >= 0; i--) buffer.removeElementAt(i);
		}
	}

	public Frame get() throws IOException {
		if (disposed) throw new IOException("Buffer disposed");
		synchronized (buffer) {
			if (buffer.isEmpty()) return null;

			int i;
			Frame f = null;

			// With a jitter window, returns null until some frame lies at least jtime ticks behind
			// the reference timestamp.
			if (jtime > 0) {
				long ts = ((Frame) buffer.lastElement()).getTimestamp();				//last timestamp
				long now = System.currentTimeMillis()*90l & 0x0FFFFFFFFl; 		//now timestamp

				long td = now-ts;
				if (td < 0) td += 0x0FFFFFFFFl; //timestamp wrap
				// rel is the clock-to-newest-frame offset; if arrivals fall behind it, ts advances
				// to now-rel so playout keeps moving, otherwise rel follows the new, smaller gap.
				if (rel == 0) rel = td; //first
				else { //reference timestamp
					long tsr = now-rel;
					if (tsr < 0) tsr += 0x0FFFFFFFFl; //timestamp wrap
					if (ts < tsr) ts = tsr;
					else rel = td;
				}

				// With jtime 18000 and ts 100000, frames 70000, 82000 and 90000 yield 82000; it
				// and 70000 are removed and 90000 stays.
				for (i = buffer.size()-1; i >= 0; i--) {
					td = ts-((Frame) buffer.elementAt(i)).getTimestamp();
					if (td < 0) td += 0x0FFFFFFFFl;
					if (td >= jtime) { //target timestamp
						f = (Frame) buffer.elementAt(i);
						break;
					}
				}
				if (f != null) { //cleanup
					for (; i >= 0; i--) buffer.removeElementAt(i);
				}
			} else {
				f = (Frame) buffer.remove(0);
			}

			return f;
		}
	}

	/**
	 * Clearing rel makes the next get take a fresh clock offset; the decoder queue is left alone.
	 */
	public void reset() {
		buffer.clear();
		rel = 0;
	}

	public void dispose() {
		// Stops and joins the decoder thread before marking the buffer disposed, after which put
		// and get throw.
		setDecoder(null);
		disposed = true;
	}

	public int getSize() {
		return buffer.size();
	}

	public void setInputFormat(int width, int height, String pixfmt) {
		inputWidth = width;
		inputHeight = height;
		inputPixelFormat = pixfmt;
	}

	public String getInputPixelFormat() {
		return inputPixelFormat;
	}

	public int getInputWidth() {
		return inputWidth;
	}

	public int getInputHeight() {
		return inputHeight;
	}

	public synchronized void setImageFormat(int width, int height, String pixfmt) {
		frameWidth = width;
		frameHeight = height;
		pixelFormat = pixfmt;
		if (decoder != null) {
			decoder.setImageFmt(width, height, pixfmt);
		}
	}

	public String getImagePixelFormat() {
		return pixelFormat;
	}

	public int getImageWidth() {
		return decoder != null ? decoder.getWidth() : frameWidth;
	}

	public int getImageHeight() {
		return decoder != null ? decoder.getHeight() : frameHeight;
	}

	public String getImageFormat() {
		return decoder != null ? (decoder.getWidth() + "x" + decoder.getHeight()) : (frameWidth + "x" + frameHeight);
	}

	public float getAspectRatio() {
		// Without a decoder and with zero frameHeight, float division yields infinity or NaN
		// rather than throwing.
		return decoder != null ? decoder.getAspectRatio() : (float) frameWidth/(float) frameHeight;
	}

	public Codec getDecoder() {
		return decoder;
	}

	public void setDecoder(Codec d) {
		if (d != null && decoderThread != null) setDecoder(null);
		decoder = d;
		if (d != null) {
			decodedBytes = 0;
			decodedFrames = 0;
			dbuffer.clear();
			// Each non-null decoder starts a new thread, after the previous one has ended; passing
			// null makes run() exit and join() waits for it.
			decoderThread = new Thread(this);
			decoderThread.start();
		} else if (decoderThread != null) {
			try {
				// Waits for run() to see the null decoder and leave its loop; an interrupt ends
				// the wait early and is ignored.
				decoderThread.join();
			} catch (InterruptedException ex) {
			}
		}
	}

	public int getDecodedBytes() {
		return decodedBytes;
	}

	public int getDecodedFrames() {
		return decodedFrames;
	}

	public String getCodecName() {
		return decoder != null ? decoder.toString() : "null";
	}

	public void run() {
		ResourceStore.toLog(this + " run decoder thread");
		long dtime = 0;
		int fcount = 0;
		// After the loop f is dbuffer's first element: the newest key frame if one was queued,
		// otherwise the oldest frame.
		try {Thread.sleep(50);} catch (Exception ex) {}
		while (!disposed) {
			if (decoder == null) break;
			try {
				Frame f = null;
				// drop everything queued before the newest key frame
				for (int i = dbuffer.size()-1; i >= 0; i--) {
					f = (Frame) dbuffer.elementAt(i);
					if (!f.isKey()) continue;
					for (; --i != -1; ) dbuffer.removeElementAt(i);
					break;
				}
				if (f != null) {
					dbuffer.removeElementAt(0);
					long s = System.currentTimeMillis();
					decodeFrame(f);
					dtime += System.currentTimeMillis()-s;
					fcount++;
				} else Thread.sleep(10);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Logs the mean decode time in milliseconds per frame, or 0 if nothing was decoded.
		ResourceStore.toLog(this + " decoder thread ended avtime=" + ((fcount != 0) ? (dtime/fcount) : 0L));
	}

	private byte data[];
	private byte data_tmp[];
	/**
	 * Synchronized with setImageFormat, so the output format never changes mid-decode. A
	 * no-reference frame yields nothing, while an error, a corrupted frame, an exception or null
	 * output sets decoderError unless errors are ignored, which makes put drop non-key frames
	 * until a key frame.
	 */
	private synchronized boolean decodeFrame(Frame f) {
		data = f.getData();
		decodedBytes += data.length;
		try {
			data = decoder.process(data, data.length);
			if (decoder.isNoReference()) return true; else
				if (decoder.isError()) {
					if (!ignoreError) decoderError = true;
					return false;
				} else
					if (decoder.isCorruptedFrame()) {
						if (!ignoreError) decoderError = true;
						return false;
					}
		} catch (Exception ex) {
			data = null;
			ex.printStackTrace();
			System.out.println("decode " + decoder.getOutWidth() + "x" + decoder.getHeight() + " frmt=" + decoder.getPixelFormat());
		}
		if (data == null) {
			if (!ignoreError) decoderError = true;
			return true; // wait for key frame
		} else if (data.length == 0) return true;
		decodedFrames++;
		// Each output frame gets an array of its own, as earlier ones may still wait in the buffer.
		data_tmp = new byte[data.length];
		System.arraycopy(data, 0, data_tmp, 0, data_tmp.length);
		Frame rf = new Frame(data_tmp, f.getTimestamp());
		rf.width = decoder.getOutWidth();
		rf.height = decoder.getOutHeight();
		rf.pixformat = decoder.getPixelFormat();
		// RGBA takes 4 bytes per pixel, RGB24 takes 3, any other format 1.5; width 640 gives 960
		// bytes per row.
		if (rf.pixformat == "RGBA") rf.bytesPerRow = 4*rf.width; else if (rf.pixformat == "RGB24") rf.bytesPerRow = 3*rf.width; else rf.bytesPerRow = (int) (1.5*rf.width);
		putFrame(rf);
		// A successful decode clears the error flag even without a key frame.
		decoderError = false;
		return true;
	}
}
