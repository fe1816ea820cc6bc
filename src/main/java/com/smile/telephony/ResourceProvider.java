package com.smile.telephony;

/**
 * A device that provides channels; ResourceManager creates it from the resource file.
 */
public interface ResourceProvider {

	/**
	 * One channel per byte of data.
	 */
	void startBoard(String board, byte[] data);

	/**
	 * ResourceManager calls this only after startBoard.
	 */
	Resource[] getResources();

	String getDeviceName();
}
