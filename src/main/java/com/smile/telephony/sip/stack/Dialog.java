package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.header.RouteHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

/**
 * A dialog (RFC 3261 12). States: 0 early, 1 confirmed, 3 terminated. Its id is the Call-ID,
 * the local tag and the remote tag, as Message.getDialogId gives it.
 */
public class Dialog {
    private SipStack sipStack;
    private String dialogId;
    private int state;
    /**
     * Stays -1 until a request from the peer is seen. A server dialog starts from the first
     * request's CSeq.
     */
    private int remoteSequenceNumber = -1;
    private Transaction firstTransaction;
    Transaction lastTransaction;
    private Vector routeSet = new Vector();
    private Hop nextHop;
    private boolean isServer, tagged;

    /**
     * Creates the dialog of the transaction and attaches itself to it; the stack's table
     * gets it once the remote (client) or local (server) tag is known.
     */
    public Dialog(Transaction transaction) {
        firstTransaction = transaction;
        sipStack = transaction.sipStack;
        isServer = transaction instanceof ServerTransaction;
        Request request = transaction.getRequest();
        dialogId = request.getDialogId(isServer);
        if (isServer)
            remoteSequenceNumber = request.getSequenceNumber();
        MessageChannel channel = transaction.getMessageChannel();
        // The first hop is the peer of the first transaction's channel, using the stack's
        // transport.
        nextHop = new Hop(channel.getPeerAddress().getHostAddress(), channel.getPeerPort(), sipStack.getTransport());
        transaction.setDialog(this);
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setStack(SipStack stack) {
        sipStack = stack;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getRemoteSequenceNumber() {
        return remoteSequenceNumber;
    }

    void setRemoteSequenceNumber(int n) {
        // Only raises the number, so an old or repeated CSeq never lowers it.
        if (n > remoteSequenceNumber)
            remoteSequenceNumber = n;
    }

    public Transaction getFirstTransaction() {
        return firstTransaction;
    }

    public Transaction getLastTransaction() {
        return lastTransaction;
    }

    public Hop getNextHop() {
        return nextHop;
    }

    /**
     * Route headers of the route set, new ones on each call (the caller may change them).
     */
    public Iterator getRouteSet() {
        Vector routes = new Vector();
        for (int i = 0; i < routeSet.size(); i++) {
            // Fresh objects that copy only the URI, so callers may change them without touching
            // the route set.
            Address address = new Address();
            address.setURI(((Address)routeSet.get(i)).getURI());
            RouteHeader route = new RouteHeader();
            route.setAddress(address);
            routes.add(route);
        }
        return routes.iterator();
    }

    /**
     * A 1xx/2xx with a To tag to the first request, received (client) or sent (server): takes
     * the dialog id and, the first time, the route set (the Record-Route of the request, in
     * reverse order from the response on the client side), then puts the dialog in the stack.
     */
    synchronized void setTag(Response response, boolean confirmed) {
        // A terminated dialog ignores later responses.
        if (state == 3)
            return;
        // The route set is fixed by the first tagged response. Later ones, such as a 200 after a
        // 180, update only the id and the state.
        if (!tagged) {
            tagged = true;
            Message message = isServer ? firstTransaction.getRequest() : response;
            for (ListIterator it = message.getHeaders("Record-Route"); it.hasNext(); )
                routeSet.add(isServer ? routeSet.size() : 0, ((RouteHeader)it.next()).getAddress());
        }
        // Recomputed, because the response now carries the To tag.
        dialogId = response.getDialogId(isServer);
        if (confirmed)
            state = 1;
        // Put again on every call, after the id is final.
        sipStack.putDialog(this);
    }

    /**
     * An ACK received in the dialog confirms the INVITE server transaction it answers.
     */
    void ackReceived(Request ack) {
        Transaction[] transactions = {firstTransaction, lastTransaction};
        for (int i = 0; i < 2; i++) {
            Transaction t = transactions[i];
            // First and last transactions are both checked, so an ACK to a later INVITE matches
            // too. Only a server INVITE in state 3 with the ACK's CSeq number moves to state 5.
            if (t instanceof ServerTransaction && t.isInvite() && t.getState() == 3 &&
                t.getRequest().getSequenceNumber() == ack.getSequenceNumber())
                t.setState(5);
        }
    }

    /**
     * Ends the dialog and takes it out of the stack.
     */
    void terminate() {
        state = 3;
        sipStack.removeDialog(this);
    }

    /**
     * Sends the ACK of a 2xx, outside any transaction, to the next hop of the request (or of
     * the dialog).
     */
    public void sendAck(Request ack) throws Exception {
        // The stack's hop for the ACK comes first. The dialog's peer is used only when that is
        // null.
        Hop hop = sipStack.getNextHop(ack);
        if (hop == null)
            hop = nextHop;
        // The ACK is sent outside any transaction, so it gets a Via here only when it has none.
        if (ack.getTopmostVia() == null)
            ack.addHeader(sipStack.createViaHeader());
        sipStack.getMessageChannel(hop).sendMessage(ack);
    }
}
