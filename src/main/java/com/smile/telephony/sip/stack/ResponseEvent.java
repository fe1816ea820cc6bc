package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Response;

import java.util.EventObject;

/**
 * A response received for a client transaction (null when none matched).
 */
public class ResponseEvent extends EventObject {
    /**
     * May be null when the response matched no client transaction.
     */
    private ClientTransaction transaction;
    private Response response;

    public ResponseEvent(Object source, ClientTransaction transaction, Response response) {
        super(source);
        this.transaction = transaction;
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
