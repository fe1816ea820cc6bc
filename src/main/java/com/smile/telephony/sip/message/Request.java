package com.smile.telephony.sip.message;

import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderList;
import com.smile.telephony.sip.header.MaxForwardsHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.ViaHeader;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A SIP request.
 */
public class Request extends Message {
    /** headers a response copies from its request */
    private static final String COPIED = ",via,from,to,call-id,cseq,";
    private String method;
    private URI requestURI;
    private String receivedAddress;
    private int receivedPort;

    /**
     * Parses the request line "METHOD uri SIP/2.0"
     */
    public Request(String requestLine) throws ParseException {
        StringTokenizer st = new StringTokenizer(requestLine);
        // Needs exactly three space-separated tokens. The third, the version, is counted but not
        // read.
        if (st.countTokens() != 3)
            throw new ParseException("Bad request line: " + requestLine, 0);
        method = st.nextToken();
        requestURI = addressFactory.createURI(st.nextToken());
    }

    /**
     * @param via ViaHeaders, top-most first
     */
    public Request(URI uri, String method, CallIdHeader callId, CSeqHeader cseq, FromHeader from,
            ToHeader to, List via, MaxForwardsHeader maxForwards) {
        requestURI = uri;
        this.method = method;
        // List order is the wire order: Vias, Max-Forwards, To, From, Call-ID, CSeq.
        headers.addAll(via);
        headers.add(maxForwards);
        headers.add(to);
        headers.add(from);
        headers.add(callId);
        headers.add(cseq);
    }

    String getFirstLine() {
        return method + ' ' + requestURI + " SIP/2.0";
    }

    public String getMethod() {
        return method;
    }

    public URI getRequestURI() {
        return requestURI;
    }

    public void setRequestURI(URI uri) {
        requestURI = uri;
    }

    public ViaHeader getTopmostVia() {
        return (ViaHeader)getHeader("Via");
    }

    /**
     * The Route headers, null when there are none
     */
    public HeaderList getRouteHeaders() {
        HeaderList list = new HeaderList();
        for (Iterator it = getHeaders("Route"); it.hasNext(); )
            list.add(it.next());
        // Gives null, not an empty list, when the request has no Route.
        return list.isEmpty() ? null : list;
    }

    /**
     * Headers this package does not know (such as Diversion or X-...), in order
     */
    public List getExtensionHeaders() {
        ArrayList list = new ArrayList();
        for (Iterator it = headers.iterator(); it.hasNext(); ) {
            Object h = it.next();
            // Exact class test: every subclass of Header counts as known, so only plain Header
            // instances are listed.
            if (h.getClass() == Header.class)
                list.add(h);
        }
        return list;
    }

    /**
     * Replaces the CSeq by one of the same method and the given number
     */
    public void setCSeqNumber(int number) throws ParseException {
        // Replaced at the same index, so the header order is kept. Needs a CSeq header.
        headers.set(headers.indexOf(getCSeq()), headerFactory.createCSeqHeader(number, getCSeq().getMethod()));
    }

    /**
     * Records the address and port the request came from
     */
    public void setReceived(String address, int port) {
        receivedAddress = address;
        receivedPort = port;
    }

    public String getReceivedAddress() {
        return receivedAddress;
    }

    public int getReceivedPort() {
        return receivedPort;
    }

    /**
     * A response with copies of the Via, From, To (with its current tag), Call-ID and CSeq
     * headers, and of the Record-Route headers for a provisional or 2xx answer.
     */
    public Response createResponse(int statusCode) throws ParseException {
        Response response = new Response(statusCode);
        for (Iterator it = headers.iterator(); it.hasNext(); ) {
            Header h = (Header)it.next();
            String name = h.getHeaderName().toLowerCase();
            // Record-Route is copied only for codes 101 to 299, so 100 Trying and final errors
            // carry none.
            if (COPIED.indexOf(',' + name + ',') != -1 ||
                name.equals("record-route") && statusCode > 100 && statusCode < 300)
                response.headers.add(h.clone());
        }
        return response;
    }

    public Response createResponse(int statusCode, ContentTypeHeader contentType, byte[] content)
            throws ParseException {
        Response response = createResponse(statusCode);
        response.setContentType(contentType);
        // setContent also replaces Content-Length with the body's byte length.
        response.setContent(content);
        return response;
    }
}
