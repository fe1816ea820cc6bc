package com.smile.telephony;

import smile.util.MimeMessage;

/**
 * Receives what the network endpoints report to the application.
 */
public interface DeviceListener {

	void incomingCallPresent();

	void incomingCallRemoteAnswer();

	/**
	 * Returns the status to answer with; 100 means the final response is sent later, 0 lets the
	 * endpoint decide.
	 */
	int processMessage(MimeMessage message);

	boolean processResponse(String messageId, int status);

	boolean processTimeout(String messageId);

	void onRegistrationFound(String key);

	/**
	 * Returns true when a reconnect was started.
	 */
	boolean onRegistrationLost(String key);
}
