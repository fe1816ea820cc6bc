/*
 * Carries a received request to the listener with the server transaction that must answer it; both
 * are fixed in the constructor and only read afterwards, the source going to EventObject.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Request;

import java.util.EventObject;

/**
 * A request received, with the server transaction that answers it.
 */
public class RequestEvent extends EventObject {
    private ServerTransaction transaction;
    private Request request;

    public RequestEvent(Object source, ServerTransaction transaction, Request request) {
        super(source);
        this.transaction = transaction;
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }

    public ServerTransaction getServerTransaction() {
        return transaction;
    }
}
