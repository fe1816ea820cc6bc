package com.smile.telephony.sip.stack;

/**
 * The transport of a stack. Implementations have a constructor (SipStack stack, int port)
 * that throws when the port cannot be used.
 */
public interface MessageProcessor {
    /**
     * Gets the channel to the hop; with open false only an existing one, else null.
     */
    public MessageChannel getMessageChannel(Hop hop, boolean open) throws Exception;

    /**
     * Closes what the processor opened.
     */
    public void dispose();
}
