package com.smile.telephony;

/**
 * Runs the calls of one CTIPort on its thread: event 1 is a call that started on the port, event 2
 * a call another port's connect routed to it.
 */
public interface PortEventListener {

	/**
	 * event is 1 or 2 as above; the call runs on the caller's thread.
	 */
	void processEvent(int event);
}
