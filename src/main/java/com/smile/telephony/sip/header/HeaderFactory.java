/*
 * Builds headers by cloning a prototype registered under each lower-cased full name and compact
 * form, then parsing the value into the clone. createHeader is the general path, and the value
 * helpers format their arguments into text for it. The address helpers clone a prototype and set
 * the Address directly, while Via, Call-ID and the authorization helpers construct new instances.
 * Names with no prototype become plain text headers that keep the name as given.
 */
package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.Address;

import java.text.ParseException;
import java.util.Hashtable;

/**
 * Creates headers, typed by their name (full or compact form).
 */
public class HeaderFactory {
    /** lower-case name or compact form -> header of that class and canonical name */
    private static Hashtable types = new Hashtable();

    /**
     * Full and compact keys share one prototype, so both forms clone to the same class and
     * canonical name.
     */
    private static void type(Header h, String compact) {
        types.put(h.name.toLowerCase(), h);
        if (compact != null)
            types.put(compact, h);
    }

    static {
        type(new AcceptHeader(), null);
        type(new AllowHeader(), null);
        type(new AllowEventsHeader(), "u");
        // Prototypes need no real values: parsing fills the scheme, value or fields of each clone.
        type(new AuthorizationHeader("Authorization", null), null);
        type(new AuthorizationHeader("Proxy-Authorization", null), null);
        type(new CallIdHeader(null), "i");
        type(new ContactHeader(), "m");
        type(new ContentLengthHeader(), "l");
        type(new ContentTypeHeader(), "c");
        type(new CSeqHeader(), null);
        type(new EventHeader(), "o");
        type(new ExpiresHeader(), null);
        type(new FromHeader(), "f");
        type(new MaxForwardsHeader(), null);
        type(new ProxyAuthenticateHeader(), null);
        RouteHeader rr = new RouteHeader();
        // The name must change before type() registers it, or it would be keyed as route; clones
        // keep the prototype's name, so a parsed Record-Route is a RouteHeader named Record-Route.
        rr.name = "Record-Route";
        type(rr, null);
        type(new ReferToHeader(), "r");
        type(new ReplyToHeader(), null);
        type(new RouteHeader(), null);
        type(new ServerHeader(), null);
        type(new SubscriptionStateHeader(), null);
        type(new ToHeader(), "t");
        type(new UserAgentHeader(), null);
        type(new ViaHeader(), "v");
        type(new WarningHeader(), null);
        type(new WWWAuthenticateHeader(), null);
        // kept as text, named here for their compact forms
        type(new Header("Content-Encoding"), "e");
        type(new Header("Referred-By"), "b");
        type(new Header("Session-Expires"), "x");
        type(new Header("Subject"), "s");
        type(new Header("Supported"), "k");
    }

    /**
     * A header of the class its name gives; an unknown name gives an extension header.
     */
    public Header createHeader(String name, String value) throws ParseException {
        name = name.trim();
        // A known name, full or compact, yields its canonical name: createHeader("m",
        // "<sip:a@h>;expires=60") gives a ContactHeader named Contact with expires=60; an unknown
        // name is kept trimmed but not case-changed.
        Header type = (Header)types.get(name.toLowerCase());
        // Header.clone copies the parameter map, so filling one header leaves the shared prototype
        // unchanged.
        Header h = type != null ? (Header)type.clone() : new Header(name);
        // A null value parses as empty text, which headers such as CSeq and Content-Type reject
        // with a ParseException.
        h.parse(value != null ? value.trim() : "");
        return h;
    }

    private AddressHeader create(String name, Address address) {
        // Keys are looked up lower-case, so callers pass names like "to"; the clone skips parsing
        // and holds the caller's Address object itself.
        AddressHeader h = (AddressHeader)((Header)types.get(name)).clone();
        h.address = address;
        return h;
    }

    public ToHeader createToHeader(Address address, String tag) {
        ToHeader h = (ToHeader)create("to", address);
        h.setTag(tag);
        return h;
    }

    public FromHeader createFromHeader(Address address, String tag) {
        FromHeader h = (FromHeader)create("from", address);
        // A null tag leaves the From header without a tag parameter, since setParam removes the
        // key.
        h.setTag(tag);
        return h;
    }

    public ContactHeader createContactHeader(Address address) {
        return (ContactHeader)create("contact", address);
    }

    public RouteHeader createRouteHeader(Address address) {
        return (RouteHeader)create("route", address);
    }

    public ReferToHeader createReferToHeader(Address address) {
        return (ReferToHeader)create("refer-to", address);
    }

    public ReplyToHeader createReplyToHeader(Address address) {
        return (ReplyToHeader)create("reply-to", address);
    }

    public ViaHeader createViaHeader(String host, int port, String transport, String branch) {
        // Via is built from fields on a new instance rather than from a prototype and parsed text.
        ViaHeader h = new ViaHeader();
        h.setHost(host);
        h.setPort(port);
        h.setTransport(transport);
        h.setBranch(branch);
        return h;
    }

    public CallIdHeader createCallIdHeader(String callId) {
        return new CallIdHeader(callId);
    }

    public CSeqHeader createCSeqHeader(int number, String method) throws ParseException {
        return (CSeqHeader)createHeader("CSeq", number + " " + method);
    }

    public MaxForwardsHeader createMaxForwardsHeader(int hops) throws ParseException {
        return (MaxForwardsHeader)createHeader("Max-Forwards", String.valueOf(hops));
    }

    public ExpiresHeader createExpiresHeader(int seconds) throws ParseException {
        return (ExpiresHeader)createHeader("Expires", String.valueOf(seconds));
    }

    public ContentLengthHeader createContentLengthHeader(int length) throws ParseException {
        return (ContentLengthHeader)createHeader("Content-Length", String.valueOf(length));
    }

    /**
     * The subtype may carry parameters, e.g. "sipfrag;version=2.0"
     */
    public ContentTypeHeader createContentTypeHeader(String type, String subtype) throws ParseException {
        // For type message and subtype sipfrag;version=2.0 the text message/sipfrag;version=2.0
        // parses to value message/sipfrag with parameter version=2.0.
        return (ContentTypeHeader)createHeader("Content-Type", type + '/' + subtype);
    }

    public AllowHeader createAllowHeader(String methods) throws ParseException {
        return (AllowHeader)createHeader("Allow", methods);
    }

    public AllowEventsHeader createAllowEventsHeader(String event) throws ParseException {
        return (AllowEventsHeader)createHeader("Allow-Events", event);
    }

    public EventHeader createEventHeader(String event) throws ParseException {
        return (EventHeader)createHeader("Event", event);
    }

    public SubscriptionStateHeader createSubscriptionStateHeader(String state) throws ParseException {
        return (SubscriptionStateHeader)createHeader("Subscription-State", state);
    }

    public UserAgentHeader createUserAgentHeader(String product) throws ParseException {
        return (UserAgentHeader)createHeader("User-Agent", product);
    }

    public ServerHeader createServerHeader(String product) throws ParseException {
        return (ServerHeader)createHeader("Server", product);
    }

    public WarningHeader createWarningHeader(String agent, int code, String text) throws ParseException {
        // Written in Warning order of code, agent, quoted text: agent h, code 399 and text x give
        // 399 h "x"; the text is put inside the quotes as given.
        return (WarningHeader)createHeader("Warning", code + " " + agent + " \"" + text + '"');
    }

    public AuthorizationHeader createAuthorizationHeader(String scheme) {
        // Returns an instance with only the scheme set; the caller adds credentials or Digest
        // parameters through the setters.
        return new AuthorizationHeader("Authorization", scheme);
    }

    public AuthorizationHeader createProxyAuthorizationHeader(String scheme) {
        return new AuthorizationHeader("Proxy-Authorization", scheme);
    }
}
