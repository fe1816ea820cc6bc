package com.smile.telephony.sip.stack;

/**
 * Secure WebSocket transport: the hop's transport "WSS" is the scheme of the channels' URL,
 * which makes com.smile.net.WebSocket use TLS.
 */
public class WSSMessageProcessor extends WSMessageProcessor {

    public WSSMessageProcessor(SipStack sipStack, int port) throws Exception {
        // Everything is inherited; only the transport named in the hop differs.
        super(sipStack, port);
    }
}
