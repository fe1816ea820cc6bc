/*
 * Drives one client transaction. sendRequest sets the starting state and timers and sends the
 * request. processResponse, called for each response, then moves the state, stops or slows
 * retransmission, ACKs non-2xx INVITE finals through sendAck, updates or ends the dialog, and
 * hands the response to the stack. State and timer changes happen inside synchronized blocks on
 * this object, except the state set after a failed send.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.HeaderFactory;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Client transaction: sends the request, retransmits it over UDP, ACKs non-2xx final
 * responses to an INVITE and passes the responses to the stack.
 */
public class ClientTransaction extends Transaction {
    static HeaderFactory headerFactory = new HeaderFactory();
    private Response finalResponse;

    public ClientTransaction(SipStack stack, MessageChannel channel, Request request) {
        super(stack, channel, request);
    }

    /**
     * Sends the request on the channel; a failure terminates the transaction.
     */
    public void sendRequest() throws Exception {
        synchronized (this) {
            // An INVITE starts in state 0 and any other method in 1; a first 1xx moves either one
            // to 2.
            state = isInvite() ? 0 : 1;
            interval = retransmit = 1;
            timeout = TIMEOUT;
        }
        try {
            messageChannel.sendMessage(request);
        } catch (Exception e) {
            // A failed send goes straight to state 5, and the exception still reaches the caller.
            state = 5;
            throw e;
        }
    }

    Message getRetransmission() {
        return request;
    }

    public void processResponse(Response response, MessageChannel channel) {
        String method = response.getCSeq().getMethod();
        // A response whose CSeq method differs from this request's is not processed by this
        // transaction.
        if (!method.equals(request.getMethod())) {
            // Fallback of the stack: a response of the dialog's first transaction
            if (dialog != null && dialog.getFirstTransaction() instanceof ClientTransaction &&
                dialog.getFirstTransaction() != this)
                ((ClientTransaction)dialog.getFirstTransaction()).processResponse(response, channel);
            else
                sipStack.processResponse(this, response);
            return;
        }
        int code = response.getStatusCode();
        boolean invite = isInvite();
        synchronized (this) {
            // Only a retransmitted INVITE 2xx gets past this point to the dialog and stack
            // handling; other repeats stop here.
            if (finalResponse != null) {
                // A retransmitted final response is ACKed again; a 2xx goes up so that the
                // endpoint repeats its ACK
                if (invite && code >= 300)
                    sendAck(response);
                if (!invite || code < 200 || code >= 300)
                    return;
            } else if (code < 200) {
                if (state < 3)
                    state = 2;
                if (invite) {
                    // An INVITE stops retransmitting on a 1xx; a non-INVITE keeps retransmitting
                    // at interval T2.
                    retransmit = 0;
                    if (state == 2)
                        timeout = 0;
                } else
                    interval = retransmit = T2;
            } else {
                finalResponse = response;
                retransmit = 0;
                if (invite && code >= 300)
                    sendAck(response);
                // A 2xx to an INVITE, or any final when isReliable() is true, ends the transaction
                // at once. Otherwise it waits in state 3 with timeout TIMEOUT for an INVITE and T4
                // for other methods.
                if ((invite && code < 300) || isReliable())
                    state = 5;
                else {
                    state = 3;
                    timeout = invite ? TIMEOUT : T4;
                }
            }
        }
        if (dialog != null) {
            // This applies only to the dialog's first request, and only if its method creates
            // dialogs. A final of 300 or more ends the dialog. A 180 with a To tag passes false to
            // setTag, leaving the state as it was, while a tagged 200 passes true, which sets
            // state 1.
            if (dialog.getFirstTransaction() == this && sipStack.isDialogCreated(request.getMethod())) {
                if (code >= 300)
                    dialog.terminate();
                else if (code > 100 && response.getTo().getTag() != null)
                    dialog.setTag(response, code >= 200);
            } else if (code >= 200 && request.getMethod().equals("BYE"))
                dialog.terminate();
        }
        sipStack.processResponse(this, response);
    }

    /**
     * ACKs a non-2xx final response to the INVITE (RFC 3261 17.1.1.3) on this channel.
     */
    private void sendAck(Response response) {
        try {
            ArrayList via = new ArrayList();
            via.add((ViaHeader)response.getHeader("Via"));
            // The ACK reuses the response's top Via, Call-ID, From and To, so it carries the To
            // tag. It also gets the CSeq number with method ACK, Max-Forwards 70, and the
            // request's Request-URI and Route headers.
            Request ack = new Request(request.getRequestURI(), "ACK", new CallIdHeader(response.getCallId()),
                headerFactory.createCSeqHeader(response.getCSeq().getSequenceNumber(), "ACK"),
                response.getFrom(), response.getTo(), via, headerFactory.createMaxForwardsHeader(70));
            for (ListIterator it = request.getHeaders("Route"); it.hasNext(); )
                ack.addHeader((com.smile.telephony.sip.header.Header)it.next());
            messageChannel.sendMessage(ack);
        } catch (Exception e) {
            // A failed ACK is only logged, so processResponse carries on.
            sipStack.log("ACK failed: " + e);
        }
    }
}
