/*
 * Round-trips SIP messages through encoding and parsing, and checks the header objects that the
 * parser produces. roundTrip parses a message's text and requires the reparsed message to encode
 * to the same text, so anything lost in parsing or encoding shows up as a string mismatch. The
 * first test builds a REGISTER with the factories and adds Digest credentials. It then parses an
 * INVITE fixture that uses compact names, a folded line and comma lists, and finally a 401 whose
 * challenge has quoted commas. The second test derives transaction keys and dialog ids from the
 * INVITE fixture and from a response created from it.
 */
package com.smile.telephony.sip.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.smile.telephony.sip.address.AddressFactory;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.header.AllowEventsHeader;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderFactory;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.header.WWWAuthenticateHeader;

import java.util.ArrayList;
import java.util.ListIterator;

import org.junit.Test;

public class MessageTest
{
    /**
     * SDP body. Its length is spliced into the INVITE's compact l: header, so the Content-Length
     * always matches the body.
     */
    static final String SDP = "v=0\r\no=alice 1 1 IN IP4 10.0.0.5\r\ns=-\r\nc=IN IP4 10.0.0.5\r\n"
        + "t=0 0\r\nm=audio 4000 RTP/AVP 0\r\n";

    /**
     * Uses compact header names, a Via line with two values, a display name with a quoted comma, a
     * folded Subject and an unknown Diversion header. The tests read each of these back under its
     * full name.
     */
    static final String INVITE = "INVITE sip:bob@10.0.0.7:5070;transport=WSS SIP/2.0\r\n"
        + "v: SIP/2.0/WSS 10.0.0.5:59600;branch=z9hG4bK1a;rport, SIP/2.0/UDP 10.0.0.1;branch=z9hG4bK0\r\n"
        + "Max-Forwards: 70\r\n"
        + "f: \"Alice, A.\" <sip:alice@pbx.example>;tag=a1\r\n"
        + "t: <sip:bob@pbx.example>\r\n"
        + "i: 3c26@10.0.0.5\r\n"
        + "CSeq: 7 INVITE\r\n"
        + "m: <sip:alice@10.0.0.5:59600;transport=WSS>;expires=60\r\n"
        + "Subject: a folded\r\n  subject line\r\n"
        + "Diversion: <sip:5551@pbx.example>;reason=user-busy;counter=1\r\n"
        + "u: talk, hold\r\n"
        + "c: application/sdp\r\n"
        + "l: " + SDP.length() + "\r\n\r\n" + SDP;

    /** Encodes, parses back and checks the second encoding is the first one. */
    static Message roundTrip(Message m) throws Exception
    {
        Message parsed = Message.parseMessage(m.toString());
        // Only the two encodings are compared, never the source text, so a parser that rewrites
        // compact names or joins folded lines still passes as long as its output is stable.
        assertEquals(m.toString(), parsed.toString());
        return parsed;
    }

    @Test
    public void registerInviteAnd401SurviveEncodeAndParse() throws Exception
    {
        // REGISTER built as Registration builds it, with Digest credentials as SipEndpoint adds them
        HeaderFactory hf = new HeaderFactory();
        AddressFactory af = new AddressFactory();
        // The request URI carries port 5061 and a transport parameter, and both are asserted after
        // the round trip.
        SipURI uri = (SipURI)af.createURI("sip:pbx.example:5061");
        uri.setTransportParam("WSS");
        SipURI aor = af.createSipURI("alice", "pbx.example:5061");
        ArrayList via = new ArrayList();
        via.add(hf.createViaHeader("10.0.0.5", 59600, "WSS", "z9hG4bK77"));
        // The mandatory headers go into the Request constructor, and the To is given a null tag.
        // Contact, Expires and Authorization are added afterwards.
        Request register = new Request(uri, "REGISTER", new CallIdHeader("c1@x"), hf.createCSeqHeader(5, "REGISTER"),
            hf.createFromHeader(af.createAddress(aor), "9fa1"), hf.createToHeader(af.createAddress(aor), null), via,
            hf.createMaxForwardsHeader(70));
        register.addHeader(hf.createContactHeader(af.createAddress("alice", af.createSipURI("alice", "10.0.0.5:59600"))));
        register.addHeader(hf.createExpiresHeader(600));
        AuthorizationHeader auth = hf.createAuthorizationHeader("Digest");
        auth.setUsername("alice");
        // The Digest uri is the request URI's own text, so it includes the transport parameter
        // that appears in the expected header value.
        auth.setURI(register.getRequestURI().toString());
        auth.setRealm("smile");
        // A nonce containing a comma checks that quoted values are not split when the header is
        // parsed back.
        auth.setNonce("n,1");
        auth.setAlgorithm("MD5");
        auth.setQop("auth");
        auth.setCNonce("c2");
        // Nonce count 1 is expected to encode as eight hex digits, nc=00000001, while algorithm
        // and qop appear unquoted.
        auth.setNonceCount(1);
        auth.setResponse("5f3e");
        register.addHeader(auth);
        Request r = (Request)roundTrip(register);
        assertEquals("REGISTER", r.getMethod());
        assertEquals("sip:pbx.example:5061;transport=WSS", r.getRequestURI().toString());
        assertEquals(5061, ((SipURI)r.getTo().getAddress().getURI()).getPort());
        assertEquals("9fa1", r.getFrom().getTag());
        // The expected string lists the parameters in the same order as the setters above.
        // Username, uri, realm, nonce, cnonce and response are quoted.
        assertEquals("Digest username=\"alice\", uri=\"sip:pbx.example:5061;transport=WSS\", realm=\"smile\", "
            + "nonce=\"n,1\", algorithm=MD5, qop=auth, cnonce=\"c2\", nc=00000001, response=\"5f3e\"",
            r.getHeader("Authorization").getValue());
        // No body was added, so the content bytes are expected to be null rather than an empty
        // array.
        assertNull(r.getContentBytes());
        // A Basic header is only encoded here. Its text is the scheme followed by the encoded
        // username and password.
        AuthorizationHeader basic = hf.createAuthorizationHeader("Basic");
        basic.setUsername("alice");
        basic.setPassword("secret");
        assertEquals("Basic YWxpY2U6c2VjcmV0", basic.toString());

        // INVITE with compact, folded and list headers and an SDP body
        r = (Request)roundTrip(Message.parseMessage(INVITE));
        assertEquals("bob", ((SipURI)r.getRequestURI()).getUser());
        assertEquals("WSS", ((SipURI)r.getRequestURI()).getTransportParam());
        ListIterator vias = r.getHeaders("Via");
        assertEquals(59600, ((ViaHeader)vias.next()).getPort());
        // The second Via has no port, so getPort is expected to return -1.
        assertEquals(-1, ((ViaHeader)vias.next()).getPort());
        // getTopmostVia is expected to return the first Via value of the comma list.
        assertEquals("z9hG4bK1a", r.getTopmostVia().getBranch());
        assertEquals("Alice, A.", r.getFrom().getAddress().getDisplayName());
        assertEquals(60, ((ContactHeader)r.getHeader("Contact")).getExpires());
        // The continuation line is joined to the first with a single space.
        assertEquals("a folded subject line", r.getHeader("Subject").getValue());
        // The u: list "talk, hold" yields one AllowEventsHeader per value, in order.
        ListIterator events = r.getHeaders("Allow-Events");
        assertEquals("talk", ((AllowEventsHeader)events.next()).getEventType());
        assertEquals("hold", ((AllowEventsHeader)events.next()).getEventType());
        assertEquals("sdp", ((ContentTypeHeader)r.getHeader("Content-Type")).getContentSubType());
        assertEquals(SDP, new String(r.getContentBytes()));
        // Two headers are expected to have no class of their own, with Diversion second, so
        // extension headers keep the order they had in the message.
        assertEquals(2, r.getExtensionHeaders().size());
        assertEquals("Diversion", ((Header)r.getExtensionHeaders().get(1)).getHeaderName());

        // 401 whose challenge has commas inside quotes
        Response c = (Response)roundTrip(Message.parseMessage("SIP/2.0 401 Unauthorized\r\n"
            + "Via: SIP/2.0/WSS 10.0.0.5:59600;branch=z9hG4bK77\r\n"
            + "From: <sip:alice@pbx.example>;tag=9fa1\r\nTo: <sip:alice@pbx.example>;tag=s1\r\n"
            + "Call-ID: c1@x\r\nCSeq: 5 REGISTER\r\n"
            + "WWW-Authenticate: Digest realm=\"smile\", nonce=\"8f,2a\", qop=\"auth,auth-int\", opaque=\"\", algorithm=MD5\r\n"
            + "Content-Length: 0\r\n\r\n"));
        assertEquals(401, c.getStatusCode());
        assertEquals("Unauthorized", c.getReasonPhrase());
        WWWAuthenticateHeader w = (WWWAuthenticateHeader)c.getHeader("WWW-Authenticate");
        assertEquals("Digest", w.getScheme());
        assertEquals("smile", w.getRealm());
        assertEquals("8f,2a", w.getNonce());
        assertEquals("auth,auth-int", w.getQop());
        // An empty quoted opaque is kept as an empty string, not null.
        assertEquals("", w.getOpaque());
        assertEquals("MD5", w.getAlgorithm());
        assertNull(c.getContentBytes());
    }

    @Test
    public void requestAndResponseShareTransactionKeyAndNameTheDialogLocalTagFirst() throws Exception
    {
        Request invite = (Request)Message.parseMessage(INVITE);
        // The key is the lower-cased method and the CSeq number, then the top Via branch. INVITE,
        // 7 and z9hG4bK1a give invite7;z9hG4bK1a.
        assertEquals("invite7;z9hG4bK1a", invite.getTransactionKey());
        // With false, the id is the Call-ID followed by the From tag. The To has no tag yet, so
        // only a1 follows.
        assertEquals("3c26@10.0.0.5:a1", invite.getDialogId(false));

        // the called side tags the To of the request, and the response copies it
        invite.getTo().setTag("b2");
        // getTo returns the same instance as getHeader("To"), so setTag changes the header that
        // the message encodes.
        assertSame(invite.getHeader("To"), invite.getTo());
        // createResponse(180) copies both Vias and fills in the reason phrase, so the reparsed
        // response keeps the INVITE's transaction key.
        Response ringing = (Response)Message.parseMessage(invite.createResponse(180).toString());
        assertEquals("Ringing", ringing.getReasonPhrase());
        assertEquals(2, countVias(ringing));
        assertEquals("invite7;z9hG4bK1a", ringing.getTransactionKey());
        // The same dialog reads a1:b2 from the response with false and b2:a1 from the request with
        // true, so the flag swaps which tag comes first.
        assertEquals("3c26@10.0.0.5:a1:b2", ringing.getDialogId(false));
        assertEquals("3c26@10.0.0.5:b2:a1", invite.getDialogId(true));
        assertNull(ringing.getContentBytes());

        Request cancel = (Request)Message.parseMessage(INVITE.replace("INVITE", "CANCEL"));
        // Only the method part of the key changes for CANCEL. It shares its number and branch with
        // the INVITE but has a key of its own.
        assertEquals("cancel7;z9hG4bK1a", cancel.getTransactionKey());
    }

    /**
     * Counts Via values by walking the ListIterator. The loop header advances it, and the body
     * only counts.
     */
    static int countVias(Message m)
    {
        int n = 0;
        for (ListIterator it = m.getHeaders("Via"); it.hasNext(); it.next())
            n++;
        return n;
    }
}
