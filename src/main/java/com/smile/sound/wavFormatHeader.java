package com.smile.sound;

/**
 * The 44-byte header of a WAV file: RIFF, a 16-byte fmt chunk and the data chunk header.
 */
public class wavFormatHeader {

	WavAudioFormat format;
	int dataLength;

	public wavFormatHeader() {
	}

	public wavFormatHeader(WavAudioFormat format) {
		this.format = format;
	}

	public WavAudioFormat getAudioFormat() {
		return format;
	}

	public void setDataLength(int length) {
		dataLength = length;
	}

	public byte[] toByteArray() {
		byte[] h = new byte[44];
		// Bytes per sample frame: 2 for PCM_LINEAR16, which makes the byte rate 16000.
		int align = format.channels*format.bits/8;
		put(h, 0, "RIFF");
		// 36 + data: the 44-byte header less the 8 bytes of the RIFF id and size.
		setInt(h, 4, 36+dataLength);
		put(h, 8, "WAVEfmt ");
		setInt(h, 16, 16);
		// Two 16-bit little-endian fields in one int: the format tag low, the channels high.
		setInt(h, 20, format.encoding | format.channels<<16);
		setInt(h, 24, format.sampleRate);
		setInt(h, 28, format.sampleRate*align);
		setInt(h, 32, align | format.bits<<16);
		put(h, 36, "data");
		setInt(h, 40, dataLength);
		return h;
	}

	/**
	 * Fills the RIFF size and the size of the data chunk (everything after its header) of a whole
	 * WAV image.
	 */
	public static void updateHeader(byte[] image) {
		setInt(image, 4, image.length-8);
		int p = 12;
		while (p+8 <= image.length && !new String(image, p, 4).equals("data")) p += 8+(getInt(image, p+4)+1 & ~1);
		// Without a data chunk, only the RIFF size is written.
		if (p+8 <= image.length) setInt(image, p+4, image.length-p-8);
	}

	private static void put(byte[] b, int off, String id) {
		for (int i=0; i<id.length(); i++) b[off+i] = (byte)id.charAt(i);
	}

	static void setInt(byte[] b, int off, int v) {
		// Little-endian, as in RIFF.
		for (int i=0; i<4; i++) b[off+i] = (byte)(v >> 8*i);
	}

	static int getInt(byte[] b, int off) {
		return (b[off]&0xff) | (b[off+1]&0xff)<<8 | (b[off+2]&0xff)<<16 | (b[off+3]&0xff)<<24;
	}
}
