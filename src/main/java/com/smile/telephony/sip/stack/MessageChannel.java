package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A path to one peer. Every message read from it goes to SipStack.processMessage.
 */
public interface MessageChannel {
    public void sendMessage(Message message) throws IOException;

    /**
     * A UDP channel shares the processor's socket, so for it this does nothing.
     */
    public void close();

    public InetAddress getPeerAddress();

    public int getPeerPort();
}
