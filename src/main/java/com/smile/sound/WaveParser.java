package com.smile.sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the RIFF header of a WAV stream up to the first sample.
 */
public class WaveParser {

	/**
	 * Fills hdr with the format of the fmt chunk and the length of the data chunk, skipping any
	 * other chunk, and returns the stream positioned at the first sample.
	 */
	public InputStream parseWavHeader(InputStream in, wavFormatHeader hdr) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] b = new byte[12];
		din.readFully(b);
		// Checks only the RIFF and WAVE ids; the RIFF size is not used.
		if (!new String(b, 0, 4).equals("RIFF") || !new String(b, 8, 4).equals("WAVE")) throw new IOException("not a WAV stream");
		while (true) {
			din.readFully(b, 0, 8);
			String id = new String(b, 0, 4);
			int len = wavFormatHeader.getInt(b, 4);
			if (id.equals("data")) {
				// A data chunk before any fmt chunk is rejected.
				if (hdr.format == null) throw new IOException("WAV stream without fmt chunk");
				hdr.dataLength = len;
				// Returns the stream it was given; DataInputStream does not buffer, so nothing
				// past the data chunk header has been read.
				return in;
			}
			// Chunks are padded to an even length: a 5-byte chunk takes 6 bytes.
			byte[] chunk = new byte[len+(len & 1)];
			din.readFully(chunk);
			// An fmt chunk shorter than 16 bytes is ignored; tag at 0, channels at 2, rate at 4,
			// bits at 14.
			if (id.equals("fmt ") && len >= 16) {
				int tag = chunk[0]&0xff | (chunk[1]&0xff)<<8;
				hdr.format = new WavAudioFormat(tag, wavFormatHeader.getInt(chunk, 4), chunk[2]&0xff | (chunk[3]&0xff)<<8, chunk[14]&0xff | (chunk[15]&0xff)<<8);
			}
		}
	}
}
