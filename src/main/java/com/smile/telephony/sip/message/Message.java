package com.smile.telephony.sip.message;

import com.smile.telephony.sip.address.AddressFactory;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContentLengthHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderFactory;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.ViaHeader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * A SIP message: start line, headers in order, and a body (null when there is none). On the
 * wire Content-Length always comes last and gives the length of the body.
 */
public abstract class Message {
    /**
     * Shared by every message and every subclass in this package.
     */
    static final AddressFactory addressFactory = new AddressFactory();
    static final HeaderFactory headerFactory = new HeaderFactory();
    /** headers whose comma-separated values become separate headers */
    private static final String LISTS = ",via,v,contact,m,route,record-route,allow-events,u,accept,";

    /**
     * All headers in message order. A Content-Length kept here is never written out as stored.
     */
    ArrayList headers = new ArrayList();
    private byte[] content;

    /**
     * The start line, without CRLF
     */
    abstract String getFirstLine();

    /**
     * Parses a whole message (start line, headers, blank line, body); header lines that start
     * with a space or tab continue the previous one.
     */
    public static Message parseMessage(String text) throws ParseException {
        // The first blank line ends the headers. CRLF CRLF is tried before LF LF, and skip is the
        // length of the separator found.
        int n = text.indexOf("\r\n\r\n"), skip = 4;
        if (n == -1) {
            n = text.indexOf("\n\n");
            skip = 2;
        }
        // Without a blank line the whole text is start line and headers, and the message gets no
        // body.
        String[] lines = (n == -1 ? text : text.substring(0, n)).split("\r?\n");
        Message message = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Folded lines starting with a space or tab are joined to this one with a single
            // space.
            while (i + 1 < lines.length && lines[i + 1].matches("[ \t].*"))
                line += " " + lines[++i].trim();
            if (line.length() == 0)
                continue;
            // The first non-empty line is the start line, and only a status line starts with
            // "SIP".
            if (message == null)
                message = line.startsWith("SIP") ? (Message)new Response(line) : new Request(line);
            else
                message.addHeader(line);
        }
        if (message == null)
            throw new ParseException("No start line", 0);
        if (n != -1) {
            // The body length is counted in UTF-8 bytes of the text after the separator.
            byte[] body = text.substring(n + skip).getBytes(StandardCharsets.UTF_8);
            ContentLengthHeader clh = message.getContentLengthHeader();
            // Truncates to Content-Length but never pads, e.g. Content-Length 10 with 14 bytes
            // present keeps 10, and with 6 present keeps 6.
            message.setContentBytes(Arrays.copyOf(body, clh != null ?
                Math.min(clh.getContentLength(), body.length) : body.length));
        }
        return message;
    }

    public byte[] encodeAsBytes() {
        StringBuffer sb = new StringBuffer(getFirstLine()).append("\r\n");
        for (Iterator it = headers.iterator(); it.hasNext(); ) {
            Header h = (Header)it.next();
            // Any stored Content-Length is skipped, and one computed from the body is written
            // last, so length and body always agree.
            if (!(h instanceof ContentLengthHeader))
                sb.append(h.getHeaderName()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append("Content-Length: ").append(getContentLength()).append("\r\n\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
        out.write(head, 0, head.length);
        if (content != null)
            out.write(content, 0, content.length);
        return out.toByteArray();
    }

    public String toString() {
        return new String(encodeAsBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Parses one unfolded header line "Name: value"; a list header gives one header per value.
     */
    public void addHeader(String line) throws ParseException {
        int n = line.indexOf(':');
        if (n <= 0)
            throw new ParseException("Bad header: " + line, 0);
        String name = line.substring(0, n).trim();
        String value = line.substring(n + 1).trim();
        // The surrounding commas make only a whole name match. A header not in LISTS keeps its
        // value whole, commas included.
        if (LISTS.indexOf(',' + name.toLowerCase() + ',') == -1) {
            headers.add(headerFactory.createHeader(name, value));
            return;
        }
        boolean quoted = false;
        int depth = 0, start = 0;
        // Runs one step past the end with a virtual comma, so the last value is added too.
        for (int i = 0; i <= value.length(); i++) {
            char c = i < value.length() ? value.charAt(i) : ',';
            // A quote preceded by a backslash does not toggle. Commas inside quotes or <...> do
            // not split, so Contact: "Doe, J" <sip:a>, <sip:b> gives two headers.
            if (c == '"' && (i == 0 || value.charAt(i - 1) != '\\'))
                quoted = !quoted;
            else if (!quoted && (c == '<' || c == '>'))
                depth += c == '<' ? 1 : -1;
            else if (!quoted && depth == 0 && c == ',') {
                // Empty pieces, as between ",,", add no header.
                if (value.substring(start, i).trim().length() > 0)
                    headers.add(headerFactory.createHeader(name, value.substring(start, i)));
                start = i + 1;
            }
        }
    }

    public void addHeader(Header header) {
        headers.add(header);
    }

    /**
     * The first header of that name (any case), null when absent
     */
    public Header getHeader(String name) {
        for (Iterator it = headers.iterator(); it.hasNext(); ) {
            Header h = (Header)it.next();
            if (h.getHeaderName().equalsIgnoreCase(name))
                return h;
        }
        return null;
    }

    /**
     * All headers of that name, in order; empty when there are none
     */
    public ListIterator getHeaders(String name) {
        // Returns a fresh list, so changing it through the iterator leaves the message as it is.
        ArrayList list = new ArrayList();
        for (Iterator it = headers.iterator(); it.hasNext(); ) {
            Header h = (Header)it.next();
            if (h.getHeaderName().equalsIgnoreCase(name))
                list.add(h);
        }
        return list.listIterator();
    }

    public boolean hasHeader(String name) {
        return getHeader(name) != null;
    }

    public void removeHeader(String name) {
        // Removes every header of that name, in any case.
        for (Iterator it = headers.iterator(); it.hasNext(); )
            if (((Header)it.next()).getHeaderName().equalsIgnoreCase(name))
                it.remove();
    }

    public CSeqHeader getCSeq() {
        return (CSeqHeader)getHeader("CSeq");
    }

    public int getSequenceNumber() {
        // Needs a CSeq header; without one this throws NullPointerException.
        return getCSeq().getSequenceNumber();
    }

    public String getCallId() {
        CallIdHeader h = (CallIdHeader)getHeader("Call-ID");
        return h != null ? h.getCallId() : null;
    }

    /**
     * The To header of this message itself, so a tag set on it changes the message
     */
    public ToHeader getTo() {
        return (ToHeader)getHeader("To");
    }

    public FromHeader getFrom() {
        return (FromHeader)getHeader("From");
    }

    /**
     * The branch of the top-most Via
     */
    public String getTransactionId() {
        ViaHeader via = (ViaHeader)getHeader("Via");
        return via != null ? via.getBranch() : null;
    }

    /**
     * CSeq method in lower case, CSeq number, ';' and the top-most Via branch, e.g.
     * "invite7;z9hG4bK1a"; a response has the key of its request.
     */
    public String getTransactionKey() {
        CSeqHeader cseq = getCSeq();
        // Needs a CSeq. A response matches its request because both carry the same CSeq and top
        // Via branch.
        return cseq.getMethod().toLowerCase() + cseq.getSequenceNumber() + ';' + getTransactionId();
    }

    /**
     * "callId:localTag:remoteTag", missing tags left out. The local tag is the From tag of a
     * message of a client (isServer false) and the To tag of a request a server received.
     */
    public String getDialogId(boolean isServer) {
        String from = getFrom() != null ? getFrom().getTag() : null;
        String to = getTo() != null ? getTo().getTag() : null;
        String id = getCallId();
        // The roles swap on the server side. With Call-ID c1, From tag f and To tag t, a client
        // gets "c1:f:t" and a server "c1:t:f". With no To tag a client gets "c1:f".
        String local = isServer ? to : from;
        String remote = isServer ? from : to;
        if (local != null)
            id += ":" + local;
        if (remote != null)
            id += ":" + remote;
        return id;
    }

    /**
     * The Content-Length header as received or set, null when there is none
     */
    public ContentLengthHeader getContentLengthHeader() {
        return (ContentLengthHeader)getHeader("Content-Length");
    }

    public void setContentLength(ContentLengthHeader header) {
        // Any earlier one is removed, so at most one remains.
        removeHeader("Content-Length");
        headers.add(header);
    }

    public void setContentLength(int length) {
        try {
            setContentLength(headerFactory.createContentLengthHeader(length));
        } catch (ParseException e) {
            // Turns the factory's checked exception into an unchecked one.
            throw new IllegalArgumentException(e.toString());
        }
    }

    /**
     * Length of the body in bytes
     */
    public int getContentLength() {
        return content != null ? content.length : 0;
    }

    public void setContentType(ContentTypeHeader header) {
        // Any earlier Content-Type is removed, so at most one remains.
        removeHeader("Content-Type");
        headers.add(header);
    }

    /**
     * Body as received; an empty body is none
     */
    public void setContentBytes(byte[] bytes) {
        // Null and zero-length bodies are both stored as null, so getContentLength gives 0 for
        // them.
        content = bytes != null && bytes.length > 0 ? bytes : null;
    }

    /**
     * The body, null when there is none
     */
    public byte[] getContentBytes() {
        return content;
    }

    /**
     * The body as byte[], null when there is none
     */
    public Object getContent() {
        return content;
    }

    /**
     * Sets the body (bytes, or text sent as UTF-8) and its Content-Length
     */
    public void setContent(Object body) {
        // A body that is not byte[] is sent as its toString(). A null body throws
        // NullPointerException.
        setContentBytes(body instanceof byte[] ? (byte[])body : body.toString().getBytes(StandardCharsets.UTF_8));
        // The length counts UTF-8 bytes, not characters, so "é" gives 2.
        setContentLength(getContentLength());
    }
}
