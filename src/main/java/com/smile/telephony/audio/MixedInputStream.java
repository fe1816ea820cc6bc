package com.smile.telephony.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Mixes 16-bit signed little-endian PCM streams: each read sums the samples of the streams added,
 * clipped to 16 bits, and the mix ends when the first stream added ends.
 */
public class MixedInputStream extends InputStream {

	private Vector streams = new Vector();

	public void addInputStream(InputStream in) {
		streams.addElement(in);
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) == 1 ? b[0]&0xff : -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		// The first stream sets the length, and the others are read only that far. At least one
		// stream must have been added.
		int n = fill((InputStream)streams.elementAt(0), b, off, len);
		// The end of the first stream ends the mix, even if others still have data.
		if (n == 0 && len > 0) return -1;
		byte[] t = new byte[n];
		for (int i=1; i<streams.size(); i++) {
			int m = fill((InputStream)streams.elementAt(i), t, 0, n);
			// A shorter read from another stream leaves the rest of b unmixed; a trailing odd byte
			// is left as it is.
			for (int j=0; j+1<m; j+=2) {
				int s = (short)(b[off+j]&0xff | b[off+j+1]<<8) + (short)(t[j]&0xff | t[j+1]<<8);
				// Clipped, not wrapped: 30000 + 10000 gives 32767.
				s = Math.max(-32768, Math.min(32767, s));
				b[off+j] = (byte)s;
				b[off+j+1] = (byte)(s >> 8);
			}
		}
		return n;
	}

	/**
	 * Reads len bytes, fewer only at the end of the stream.
	 */
	private static int fill(InputStream in, byte[] b, int off, int len) throws IOException {
		int n = 0, r;
		while (n < len && (r = in.read(b, off+n, len-n)) > 0) n += r;
		return n;
	}
}
