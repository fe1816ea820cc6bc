package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;

import java.io.IOException;

/**
 * An RFC 3261 transaction. States: 0 calling, 1 trying, 2 proceeding, 3 completed,
 * 4 confirmed, 5 terminated. Timers count ticks of SipStack.BASE_TIMER_INTERVAL (T1).
 */
public abstract class Transaction {
    /**
     * In ticks of T1. With T1 = 500 ms, T2 is 4 s, T4 is 5 s and TIMEOUT is 32 s.
     */
    protected static final int T2 = 8, T4 = 10, TIMEOUT = 64;

    protected SipStack sipStack;
    protected MessageChannel messageChannel;
    protected Request request;
    protected Dialog dialog;
    protected int state;
    /** The request has been handed to the endpoint */
    boolean toListener;
    /** The transaction is in the stack's table */
    boolean isMapped;
    /** Ticks between retransmissions, ticks to the next one (0: none), ticks to the timeout (0: none) */
    protected int interval, retransmit, timeout;
    private String key;

    protected Transaction(SipStack stack, MessageChannel channel, Request request) {
        sipStack = stack;
        messageChannel = channel;
        this.request = request;
        // Kept: the endpoint may change the CSeq and branch of the request for a new transaction
        key = request.getTransactionKey();
    }

    public String getTransactionKey() {
        return key;
    }

    public void startTransactionTimer() {
        sipStack.startTransactionTimer(this);
    }

    public boolean isTerminated() {
        return state == 5;
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Sets the dialog, of which this becomes the last transaction.
     */
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
        // The dialog's last transaction is always the one most recently given it.
        if (dialog != null)
            dialog.lastTransaction = this;
    }

    public Request getRequest() {
        return request;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isReliable() {
        // Every transport but UDP (TCP, TLS, WebSocket) counts as reliable and never retransmits.
        return !(messageChannel instanceof UDPMessageChannel);
    }

    public MessageChannel getMessageChannel() {
        return messageChannel;
    }

    /**
     * Terminates the transaction after the given number of ticks.
     */
    public void enableTimeoutTimer(int ticks) {
        timeout = ticks;
    }

    public void map() {
        isMapped = true;
    }

    boolean isInvite() {
        return request.getMethod().equals("INVITE");
    }

    /**
     * The message retransmitted over UDP.
     */
    abstract Message getRetransmission();

    /**
     * Called every tick until terminated: counts the timeout down, when a client transaction
     * still without a final response reports it to the stack, and retransmits over UDP with
     * doubling intervals (up to T2, except for an INVITE request).
     */
    public void fireTimer() {
        Message message = null;
        boolean timedOut = false;
        synchronized (this) {
            // The timeout is checked first; on the tick it expires no retransmission is sent.
            if (timeout > 0 && --timeout == 0) {
                // Only a client transaction still without a final response is reported. Others end
                // silently.
                timedOut = state < 3 && this instanceof ClientTransaction;
                state = 5;
            } else if (retransmit > 0 && --retransmit == 0 && !isReliable()) {
                // For example, responses and non-INVITE requests go 1, 2, 4, 8, 8… ticks. A client
                // INVITE keeps doubling toward 64, so its timeout comes first.
                interval = Math.min(interval * 2, this instanceof ClientTransaction && isInvite() ? TIMEOUT : T2);
                retransmit = interval;
                message = getRetransmission();
            }
        }
        if (timedOut) {
            // A timed-out first transaction of a dialog, or a BYE, ends the dialog.
            if (dialog != null && (dialog.getFirstTransaction() == this || request.getMethod().equals("BYE")))
                dialog.terminate();
            sipStack.processTimeout(this);
        } else if (message != null) {
            try {
                messageChannel.sendMessage(message);
            } catch (IOException e) {}
        }
    }
}
