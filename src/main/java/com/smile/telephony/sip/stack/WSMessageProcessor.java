/*
 * Keeps one message channel per peer in a map keyed by "host:port". getMessageChannel returns the
 * stored channel or, when asked to open, builds one and also files it under the peer's resolved IP
 * address, so a later lookup by name or by address finds the same object. removeMessageChannel
 * takes a channel out only if it is still the stored one, and dispose closes every stored value
 * and empties the map.
 */
package com.smile.telephony.sip.stack;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;

import smile.util.ResourceStore;

public class WSMessageProcessor implements MessageProcessor {

	public static final String PROTOCOL_SIP = "sip";
	public static final String PROTOCOL_SIP_SMILE = "sip.smile-soft.com";
	public static final String PROTOCOLS[] = { PROTOCOL_SIP, PROTOCOL_SIP_SMILE };

	protected SipStack sipStack;

	/**
	 * Maps "host:port" strings to WSMessageChannel; a single channel can sit under two keys, a
	 * host name and its IP address.
	 */
	private HashMap channels = new HashMap();

	public WSMessageProcessor(SipStack sipStack, int lport) throws Exception {
		this.sipStack = sipStack;
	}

	public synchronized MessageChannel getMessageChannel(Hop hop, boolean open) throws Exception {
		String name = hop.getHost() + ":" + hop.getPort();
		WSMessageChannel ch = (WSMessageChannel) channels.get(name);
		if (ch == null && open) {
			String url = hop.getTransport() + "://" + name;
			// A client stack asks for the sip.smile-soft.com protocol, any other stack for plain
			// sip.
			String protocol = sipStack.isClient() ? PROTOCOL_SIP_SMILE : PROTOCOL_SIP;
			ch = new WSMessageChannel(url, protocol, this, sipStack);
			channels.put(name, ch);
			String nkey = ch.getPeerAddress().getHostAddress() + ":" + hop.getPort();
			if (!name.equals(nkey)) channels.put(nkey, ch);
			ResourceStore.toLog("open channel " + name + " (" + channels.keySet() + ")");
		}
		return ch;
	}

	protected synchronized String removeMessageChannel(WSMessageChannel ch) {
		InetAddress iaddress = ch.getPeerAddress();
		int port = ch.getPeerPort();
		String key = iaddress.getHostAddress() + ":" + port;
		Object obj = channels.get(key);
		// Returns null and removes nothing unless the IP key maps to this exact channel, so a
		// channel that has been replaced under that key leaves the replacement in place.
		if (obj != ch) return null;
		channels.remove(key);
		String nkey = iaddress.getHostName() + ":" + port;
		if (!key.equals(nkey)) channels.remove(nkey);
		ResourceStore.error("remove channel " + key + " (" + channels.keySet() + ")");
		return key;
	}

	public synchronized void dispose() {
		for (Iterator itr = this.channels.values().iterator(); itr.hasNext(); ) {
			WSMessageChannel channel = (WSMessageChannel) itr.next();
			channel.close();
		}
		this.channels.clear();
	}

}
