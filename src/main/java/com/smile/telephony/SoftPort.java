package com.smile.telephony;

import java.util.Hashtable;

/**
 * A network port of a MediaEndpoint; CTIPort hands it the endpoint's settings before each call.
 */
public interface SoftPort extends Port {

	/**
	 * Keys H323_CAPABILITIES and H323_PARAMETERS (int[]), RTP_PROXY_ADDRESS.
	 */
	void setEndpointProperties(Hashtable info);
}
