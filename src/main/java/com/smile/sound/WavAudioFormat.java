package com.smile.sound;

/**
 * The format of the samples of a WAV file: the format tag of its fmt chunk (1 PCM, 6 A-law,
 * 7 mu-law), the sample rate, the channels and the bits per sample.
 */
public class WavAudioFormat {

	/** 16-bit signed little-endian PCM, 8 kHz mono: the phone-side format. */
	public static final WavAudioFormat PCM_LINEAR16 = new WavAudioFormat(1, 8000, 1, 16);

	int encoding;
	int sampleRate;
	int channels;
	int bits;

	public WavAudioFormat(int encoding, int sampleRate, int channels, int bits) {
		this.encoding = encoding;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bits = bits;
	}

	public boolean equals(Object o) {
		// Equal exactly when all four fields match.
		if (!(o instanceof WavAudioFormat)) return false;
		WavAudioFormat f = (WavAudioFormat)o;
		return f.encoding == encoding && f.sampleRate == sampleRate && f.channels == channels && f.bits == bits;
	}

	public int hashCode() {
		// Built from the same fields as equals, so equal formats hash alike and can serve as map
		// keys.
		return encoding*31+sampleRate+channels*7+bits;
	}
}
