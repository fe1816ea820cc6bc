/*
 * Holds one video frame's bytes with its timestamp, size, row stride and pixel format; the key
 * flag starts false and setKey only ever sets it.
 */
package com.smile.telephony.video;

public class Frame {

	public byte data[];
	public boolean key;

	public int width;
	public int height;

	public long timestamp;
	public int seqNumber;

	public int bytesPerRow;
	public String pixformat;

	public Frame(byte data[], long timestamp, int width, int height, int bytesPerRow) {
		this.data = data;
		this.timestamp = timestamp;
		this.width = width;
		this.height = height;
		this.bytesPerRow = bytesPerRow;
	}

	/**
	 * Leaves width, height and bytesPerRow at 0 and pixformat null; callers fill the public fields
	 * afterwards.
	 */
	public Frame(byte data[], long timestamp) {
		this.data = data;
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setKey() {
		key = true;
	}

	public boolean isKey() {
		return key;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

}
