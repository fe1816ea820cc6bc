package com.smile.telephony;

/**
 * A channel a ResourceProvider hands out: a phone line or a network port.
 */
public interface Resource {

	/**
	 * ResourceManager drives a port only when open() returns true.
	 */
	boolean open();

	String getName();
}
