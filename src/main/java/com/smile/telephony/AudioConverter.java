package com.smile.telephony;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.codec.ConvertedInputStream;

import java.io.InputStream;

/**
 * Makes streams that convert audio between 16-bit linear PCM (8 kHz mono) and the codecs.
 */
public class AudioConverter {

	/**
	 * Converts a WAV stream of one format into the first of the formats to it can give; null when
	 * it can give none.
	 */
	public InputStream getInputStream(InputStream in, WavAudioFormat from, WavAudioFormat[] to) {
		AudioCodec[] codecs = new AudioCodec[to.length];
		for (int i=0; i<to.length; i++) codecs[i] = AudioCodec.getAudioCodec(to[i]);
		AudioCodec codec = AudioCodec.getAudioCodec(from);
		return codec == null ? null : getInputStream(in, codec, codecs);
	}

	/**
	 * Converts what is read from in, coded as from, into the first of the codecs to it can give;
	 * null when it can give none. With in null, ConvertedInputStream.convert converts one packet
	 * at a time.
	 */
	public ConvertedInputStream getInputStream(InputStream in, AudioCodec from, AudioCodec[] to) {
		// A codec with no samples per frame (T.38) carries no audio to convert.
		if (from.samples == 0) return null;
		for (int i=0; i<to.length; i++) {
			AudioCodec c = to[i];
			if (c == null || c.samples == 0) continue;
			// A codec the converter cannot open, or a maxaveragebitrate that is not a number,
			// throws in here and the next codec is tried.
			try {
				// Bytes read per step. From linear PCM it is one target frame of 16-bit samples
				// (PCMU: 80 × 2 = 160). From OPUS-NB it is one 20 ms packet at its bitrate
				// (12000/400 = 30). Otherwise it is one coded frame.
				int block = from.coder == null ? c.samples*2 : from.equals(AudioCodec.OPUSNB) ? bitrate(from)/400 : from.bytes;
				return new ConvertedInputStream(in, block, from.coder, c.coder, c.samples, bitrate(c));
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * G.723.1 at 6.3 kbit/s (the FFmpeg encoder has no other rate); OPUS-NB at 12 kbit/s or the
	 * lower maxaveragebitrate of the SDP.
	 */
	private static int bitrate(AudioCodec c) {
		if (c.getId() == 1 || c.getId() == 2) return 6300;
		Object max = c.parameters != null ? c.parameters.get("maxaveragebitrate") : null;
		// Clamped to 6000..12000: "8000" gives 8000 and "20000" gives 12000. A value that is not a
		// number throws NumberFormatException.
		return max == null ? 12000 : Math.max(6000, Math.min(12000, Integer.parseInt(max.toString().trim())));
	}
}
