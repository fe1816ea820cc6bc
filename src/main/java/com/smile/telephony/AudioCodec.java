package com.smile.telephony;

import com.smile.sound.WavAudioFormat;

import java.util.HashMap;

/**
 * An audio codec by internal id (a capability is id<<8 | frames) with its RTP payload type and,
 * for the converters, its FFmpeg codec name, the samples of one frame at 8 kHz and the bytes of
 * one coded frame.
 */
public class AudioCodec {

	/** 16-bit signed little-endian PCM, 8 kHz mono: the phone side; never offered in SDP. */
	public static final AudioCodec PCM16LINEAR = new AudioCodec(16, -1, "L16", null, 80, 160);
	/** Fax over UDPTL (SDP "t38"), no audio. */
	public static final AudioCodec T38UDP = new AudioCodec(98, 98, "T38", null, 0, 0);
	/** Opus at 8 kHz, 20 ms frames, dynamic payload type; 30 bytes at its 12 kbit/s. */
	public static final AudioCodec OPUSNB = new AudioCodec(110, 110, "OPUS-NB", "libopus", 160, 30);

	/**
	 * getAudioCodec(WavAudioFormat) takes the first entry whose WAV format matches, so the order
	 * decides ties. Ids 1 and 2 are both G.723.1 on payload type 4, but they stay distinct codecs
	 * because equals goes by id.
	 */
	private static final AudioCodec[] CODECS = {
		PCM16LINEAR, T38UDP, OPUSNB,
		new AudioCodec(9, 0, "PCMU", "pcm_mulaw", 80, 80),
		new AudioCodec(5, 8, "PCMA", "pcm_alaw", 80, 80),
		new AudioCodec(12, 18, "G.729", "g729", 80, 10),
		new AudioCodec(1, 4, "G.723.1", "g723_1", 240, 24),
		new AudioCodec(2, 4, "G.723.1", "g723_1", 240, 24)
	};

	private int id;
	private int payloadType;
	private String name;
	String coder;
	int samples;
	int bytes;
	HashMap parameters;

	private AudioCodec(int id, int payloadType, String name, String coder, int samples, int bytes) {
		this.id = id;
		this.payloadType = payloadType;
		this.name = name;
		this.coder = coder;
		this.samples = samples;
		this.bytes = bytes;
	}

	/**
	 * A new instance for the id, null for an unknown id.
	 */
	public static AudioCodec getAudioCodec(int id) {
		for (int i=0; i<CODECS.length; i++) {
			AudioCodec c = CODECS[i];
			// This is a copy, so setPayloadType and setParameters on the result never change the
			// shared table entry.
			if (c.id == id) return new AudioCodec(id, c.payloadType, c.name, c.coder, c.samples, c.bytes);
		}
		return null;
	}

	/**
	 * The codec of a WAV format: 8 kHz mono 16-bit PCM, mu-law or A-law; null for any other.
	 */
	public static AudioCodec getAudioCodec(WavAudioFormat format) {
		for (int i=0; i<CODECS.length; i++) {
			WavAudioFormat f = getWavAudioFormat(CODECS[i]);
			// Looked up again by id so that a copy is handed out, not the table entry.
			if (f != null && f.equals(format)) return getAudioCodec(CODECS[i].id);
		}
		return null;
	}

	/**
	 * The WAV format of the codec, null when a WAV file cannot hold it.
	 */
	public static WavAudioFormat getWavAudioFormat(AudioCodec codec) {
		switch (codec.id) {
		case 16: return WavAudioFormat.PCM_LINEAR16;
		// WAVE format tags 7 (mu-law) and 6 (A-law), at 8000 Hz, mono, 8 bits per sample.
		case 9: return new WavAudioFormat(7, 8000, 1, 8);
		case 5: return new WavAudioFormat(6, 8000, 1, 8);
		}
		return null;
	}

	/**
	 * The fmtp parameters of the SDP (name to value); OPUS-NB uses maxaveragebitrate.
	 */
	public void setParameters(HashMap parameters) {
		this.parameters = parameters;
	}

	public int getId() {
		return id;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public void setPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}

	/**
	 * Only the id counts here: payload type and fmtp parameters are ignored, and hashCode agrees
	 * with that.
	 */
	public boolean equals(Object o) {
		return o instanceof AudioCodec && ((AudioCodec)o).id == id;
	}

	public int hashCode() {
		return id;
	}

	public String toString() {
		return name+"("+id+")";
	}
}
