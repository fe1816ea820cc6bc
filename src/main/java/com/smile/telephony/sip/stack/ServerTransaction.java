package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

/**
 * Server transaction: hands a new request to the stack, absorbs its retransmissions by
 * resending the last response, and over UDP retransmits a final response to an INVITE
 * until the ACK comes.
 */
public class ServerTransaction extends Transaction {
    private Response lastResponse;
    private boolean passed;

    public ServerTransaction(SipStack stack, MessageChannel channel, Request request) {
        super(stack, channel, request);
        // An INVITE starts in proceeding (2), any other request in trying (1).
        state = isInvite() ? 2 : 1;
    }

    Message getRetransmission() {
        return lastResponse;
    }

    /**
     * Processes a request that reached this transaction: its own request the first time, a
     * retransmission of it, or the ACK or CANCEL of its INVITE.
     *
     * @param request the request received
     * @param dialog its dialog, or null
     */
    public void processRequest(Request request, Dialog dialog) {
        String method = request.getMethod();
        // A CANCEL matched to an INVITE that was already passed on gets a transaction of its own.
        // Otherwise it would fall into the retransmission branch and get the INVITE's last
        // response back.
        if (passed && method.equals("CANCEL") && isInvite()) {
            // Answered by a transaction of its own
            sipStack.createServerTransaction(messageChannel, request).processRequest(request, null);
            return;
        }
        Message resend = null;
        synchronized (this) {
            if (passed) {
                if (method.equals("ACK") && isInvite()) {
                    // This is the ACK of a non-2xx final response, or of none. Completed moves to
                    // confirmed: over UDP it lingers T4 ticks to absorb repeated ACKs, and on a
                    // reliable transport it terminates at once.
                    if (lastResponse == null || lastResponse.getStatusCode() >= 300) {
                        if (state == 3) {
                            state = 4;
                            retransmit = 0;
                            timeout = isReliable() ? 0 : T4;
                            if (timeout == 0)
                                state = 5;
                        }
                        return;
                    } else if (state == 5)
                        return;
                    // The ACK of a 2xx that kept the branch of the INVITE
                    state = 5;
                } else {
                    // Any other repeat is a retransmission. Resend the last response (nothing if
                    // there is none yet) and do not pass the request on.
                    resend = lastResponse;
                    request = null;
                }
            } else {
                passed = true;
                if (method.equals("ACK")) {
                    state = 5;
                    if (dialog != null)
                        dialog.ackReceived(request);
                } else if (dialog == null && !isMapped)
                    sipStack.addTransaction(this);
                if (dialog != null) {
                    setDialog(dialog);
                    dialog.setRemoteSequenceNumber(request.getSequenceNumber());
                    if (method.equals("BYE"))
                        dialog.terminate();
                } else if (method.equals("INVITE"))
                    sipStack.createDialog(this);
                toListener = true;
            }
        }
        // The stack call and the send happen outside the lock, so neither holds up fireTimer.
        if (request != null)
            sipStack.processRequest(this, request);
        else if (resend != null) {
            try {
                messageChannel.sendMessage(resend);
            } catch (Exception e) {}
        }
    }

    /**
     * Sends the response on the channel (over UDP to the source of the request). A provisional
     * or 2xx response with a To tag to the request that created the dialog sets its local tag
     * and puts it in the stack.
     */
    public void sendResponse(Response response) throws Exception {
        int code = response.getStatusCode();
        synchronized (this) {
            // Recorded first, so a retransmitted request arriving during the send gets this
            // response.
            lastResponse = response;
            if (dialog != null && dialog.getFirstTransaction() == this) {
                // Only the dialog's first transaction shapes it. A final response of 300 or above
                // ends it; 101–199 or 2xx with a To tag set its tag, with the flag true only for
                // 2xx.
                if (code >= 300)
                    dialog.terminate();
                else if (code > 100 && response.getTo().getTag() != null)
                    dialog.setTag(response, code >= 200);
            }
            if (code < 200) {
                if (state < 3)
                    state = 2;
            } else if (state < 3) {
                state = 3;
                timeout = TIMEOUT;
                // Over UDP an INVITE's final response is resent after 1, 2, 4, 8, 8… ticks until
                // the ACK or TIMEOUT (64 ticks). Otherwise it is sent once.
                interval = retransmit = isInvite() && !isReliable() ? 1 : 0;
                // On a reliable transport, a non-INVITE or a 2xx to an INVITE terminates at once.
                // A non-2xx to an INVITE stays completed to wait for the ACK.
                if (isReliable() && (!isInvite() || code < 300))
                    state = 5;
            }
        }
        messageChannel.sendMessage(response);
    }
}
