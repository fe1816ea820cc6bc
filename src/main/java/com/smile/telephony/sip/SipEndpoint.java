/*
 * Runs SIP signalling for the media endpoint. A SipStack delivers incoming requests, responses and
 * timeouts to processRequest, processResponse and processTimeout, which route them by Call-ID.
 * Requests for a call already in activeCalls go to its SipPort; other INVITEs wait in invites
 * until getIncomingCall binds one to a port. Outgoing calls are built by createOutgoingCall, sent
 * by sendInvite and followed by in-dialog requests from createRequest. Registrations are tracked
 * in three maps (by REGISTER Call-ID, by "login@address" key and by host address), and MESSAGE
 * traffic is relayed or held in messages until its final response.
 */
package com.smile.telephony.sip;

import com.smile.telephony.MediaEndpoint;
import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.AddressFactory;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.AcceptHeader;
import com.smile.telephony.sip.header.AllowHeader;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ContentLengthHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.EventHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.HeaderFactory;
import com.smile.telephony.sip.header.MaxForwardsHeader;
import com.smile.telephony.sip.header.ProxyAuthenticateHeader;
import com.smile.telephony.sip.header.ReferToHeader;
import com.smile.telephony.sip.header.ReplyToHeader;
import com.smile.telephony.sip.header.RouteHeader;
import com.smile.telephony.sip.header.ServerHeader;
import com.smile.telephony.sip.header.SubscriptionStateHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.UserAgentHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.header.WWWAuthenticateHeader;
import com.smile.telephony.sip.header.WarningHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.ClientTransaction;
import com.smile.telephony.sip.stack.Dialog;
import com.smile.telephony.sip.stack.RequestEvent;
import com.smile.telephony.sip.stack.ResponseEvent;
import com.smile.telephony.sip.stack.ServerTransaction;
import com.smile.telephony.sip.stack.SipStack;
import com.smile.telephony.sip.stack.Transaction;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import smile.util.MimeMessage;
import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * Provides an implementation of SIP telephony stack.
 *
 */
public class SipEndpoint extends MediaEndpoint {
    
    public static final String CHANNEL_NAME         = "splink";
    public static final int DEFAULT_PORT            = 5060;
    // ClockRate, Signaling, Connect, Alert, Progress, TCP Setup timeouts,
    // DLinks, HLinks
    public static final int[] DEFAULT_PARAMETERS    = { 1, 60, 5000, 15000, 5000, 0, 0, 0 };
    /**
     * Returned by getDefaultCapabilities and stored by register under "H323_CAPABILITIES" when the
     * parameters carry none; elsewhere the high byte of each capability entry is read as the
     * internal codec number.
     */
    public static final int[] DEFAULT_CAPABILITIES = {
        0x6e02, 0x0502, 0x0902, 0x0c02, 0x0101, 0x6200
    };
    
    // List of allowed SIP requests
    public static final String ALLOWED = "INVITE, ACK, OPTIONS, CANCEL, BYE, UPDATE, REFER, " +
                                         "NOTIFY, INFO, SUBSCRIBE, MESSAGE";
    
    /**
     * Both factories are static, so every endpoint instance builds its headers and addresses with
     * the same two objects.
     */
    static HeaderFactory sipHeaderFactory = new HeaderFactory();
    static AddressFactory sipAddressFactory = new AddressFactory();

    /**
     * Maps a transport name, in any letter case, to its default port: TLS gives 5061, WSS 443 and
     * WS 80; TCP, UDP, null and any other name give DEFAULT_PORT.
     */
    public static int getDefaultPort(String transport) {
        if ("TLS".equalsIgnoreCase(transport))
            return 5061;
        else if ("TCP".equalsIgnoreCase(transport))
            return DEFAULT_PORT;
        else if ("WSS".equalsIgnoreCase(transport))
            return 443;
        else if ("WS".equalsIgnoreCase(transport))
            return 80;
        else
            return DEFAULT_PORT;
    }
    
    // Maps an internal codec number to the SDP payload type
    public static int convertCodecNumber(int type) {
        // Numbers with no case here are returned unchanged, so 0x6e (110) stays 110 while 5
        // becomes 8 and 12 becomes 18.
        switch (type) {
        case 1:
        case 2:  return 4;
        case 5:  return 8;
        case 9:  return 0;
        case 12: return 18;
        }
        return type;
    }

    /**
     * The fixed prefix is the RFC 3261 magic cookie that marks a branch as unique per transaction;
     * the random hex suffix provides that uniqueness.
     */
    public String createBranchId() {
        return "z9hG4bK" + Long.toHexString(Utils.longRandom());
    }

    /**
     * The nanosecond clock and a random long, both in hex, are concatenated, so two ids from the
     * same instant still differ by their random part.
     */
    public String createCallId() {
        return Long.toHexString(System.nanoTime()) + 
               Long.toHexString(Utils.longRandom());
    }

    /**
     * Tags are a single random int in hex, used for local From and To tags.
     */
    public String createTag() {
        return Integer.toHexString(Utils.intRandom());
    }

    /**
     * Masking keeps the start in 0..65535, so the +1 steps applied per request stay far below int
     * overflow.
     */
    public int createSeqNumber() {
        return Utils.intRandom() & 0xFFFF;
    }    

    /**
     * Keyed by Call-ID; every access is wrapped in synchronized (invites), because processRequest
     * fills it while getIncomingCall drains it.
     */
    private HashMap invites = new HashMap();     // Pending incoming SIP INVITE sessions
    /**
     * Call-ID to the SipPort handling that call. Entries are added when a call is sent or accepted
     * and removed on BYE, CANCEL, failed final responses and rejections, so a missing entry means
     * the call is no longer routed to any port.
     */
    private Map activeCalls = Collections.synchronizedMap(new HashMap()); // Active SIP sessions
    /**
     * Replaced in setProperties when address, port or transport change; the old stack is disposed
     * first.
     */
    private SipStack sipStack;                   // SIP Stack for communication
    
    private int traceLevel = 0;
    private String ipaddress;
    private int listPort;
    private int expires = 3000;
    private int bandwidth = 10000;
    /**
     * Kept in milliseconds; setProperties reads the property in seconds and multiplies by 1000.
     */
    private int sotimeout = 0;
    private String outboundProxy;   // Outbound proxy (request from anonymous)
    private boolean isclient;
    private String regAddress;
    private String regLogin, regPassw;
    private PublicKey serverPublicKey;
    
    /**
     * Set only by a successful synchronous register() to the resolved registrar IP;
     * createOutgoingCall and sendMessage use it in place of the destination when choosing the
     * local address.
     */
    private String outboundServer;  // Outbound proxy server address, used in the first transaction
    private String transport;

    /**
     * Creates a new SIP endpoint.
     * 
     * @param transp transport name
     */
    public SipEndpoint(String transp) {
        transport = transp;
        
        ipaddress = "0.0.0.0";
        // Picks a listening port from 59600 to 59699, seeded by the clock; the stack may bind
        // elsewhere, so the port is read back from it.
        listPort = 59600 + new Random(System.currentTimeMillis()).nextInt(100);
        try {
            sipStack = new SipStack(this, ipaddress, listPort, transp);
            listPort = sipStack.getPort();
        } catch (Exception e) { e.printStackTrace(); }
        super.setAddress(ipaddress);
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Releases the stack's sockets; the endpoint cannot send or receive afterwards.
     */
    public void dispose() {
        sipStack.dispose();
    }

    public int getProtocolId() {
        return 1;
    }

    /**
     * Lower-cased transport name, for example "tcp" for TCP.
     */
    public String getDefaultPortName() {
        return transport.toLowerCase();
    }
    
    public int[] getDefaultParameters() {
        return DEFAULT_PARAMETERS;
    }
    
    public int[] getDefaultCapabilities() {
        return DEFAULT_CAPABILITIES;
    }
    
    public int getListenerPort() {
        return listPort;
    }
    
    public String getListeningAddress() {
        return ipaddress;
    }
    
    public void onRemoteAnswer() {
        listener.incomingCallRemoteAnswer();
    }
    
    public SipPort createPort(String key) {
        SipPort port = new SipPort(key);
        addPort(port);
        return port;
    }
    
    public String getTransport() {
        return transport;
    }

    public int getTCPSocketTimeout() {
        return sotimeout;
    }
    
    public int getPortBandwidth() {
        // Splits the configured total evenly across the channels, e.g. 10000 with 4 channels gives
        // 2500 per port.
        return bandwidth / channels;
    }
    
    public int getTraceLevel() {
        return traceLevel;
    }
    
    public String getOutboundProxy() {
        return outboundProxy;
    }

    /**
     * Alias of the TLS client certificate; none is configured.
     */
    public String getCertAlias() {
        return null;
    }
    
    public boolean isClient() {
        return isclient;
    }
    
    /**
     * Reads the SIP settings from the merged properties, rebuilds the stack if the listening
     * binding changed, and then starts or replaces the registration. The order matters: the stack
     * must exist at its new address before register() sends anything.
     */
    public void setProperties(Map props) throws Exception {
        super.setProperties(props);
        
        try {
            // Each numeric property is read inside its own try, so a missing or non-Integer value
            // simply keeps the current field value.
            bandwidth = ((Integer)properties.get("h323.bandwidth")).intValue();
        } catch (Exception e) {}
        
        // An empty proxy string is treated the same as no proxy, so addOutboundRouteHeaders adds
        // no Route.
        outboundProxy = (String)properties.get("sip.outbound_proxy");
        if (outboundProxy != null && outboundProxy.length() == 0)
            outboundProxy = null;

        try {
            expires = ((Integer)properties.get("sip.call_expires")).intValue();
        } catch (Exception e) {}
        
        try {
            traceLevel = ((Integer)properties.get("sip.trace")).intValue();
        } catch (Exception e) {}
        
        // A given protocol is upper-cased so later equals checks against "TLS", "WSS" and "UDP"
        // match; without one, the current transport is kept.
        String transp = (String)properties.get("sip.protocol");
        if (transp != null)
            transp= transp.toUpperCase();
        else
            transp = transport;
        
        // Only TLS and WSS mark the endpoint as secure.
        setSecure("TLS".equals(transp) || "WSS".equals(transp));
        
        try {
            sotimeout = ((Integer)properties.get("sip.tcp.socket_timeout")).intValue() * 1000;
        } catch (Exception e) {}
        
        // Set unconditionally here, so the default registration lifetime below is always 600
        // seconds.
        isclient = true;
        
        // Open connection to receive messages
        int port = listPort;
        // When no port is configured, the current listening port is written back into the
        // properties so the saved settings show the port actually in use.
        try {
            port = ((Integer)properties.get("h323.port")).intValue();
        } catch (Exception e) {
            properties.put("h323.port", port);
        }
        String address = (String)properties.get("h323.address");
        if (address == null || address.length() == 0)
            address = "0.0.0.0";
        if (!address.equals(ipaddress) || 
            port != listPort || 
            !transp.equals(transport)) {
            if (sipStack != null)
                sipStack.dispose();
            sipStack = new SipStack(this, address, port, transp);
            super.setAddress(address);
            ipaddress = address;
            transport = transp;
            listPort = sipStack.getPort();
        }
        
        // Register in Gatekeeper if needed
        String reg = (String)properties.get("h323.gatekeeper");        
        // An earlier registration to a different registrar, or to none now, is cancelled with
        // unregistration before any new one starts.
        if (regAddress != null && !regAddress.equals(reg))
            cancelRegistration(true);
        // The registration runs synchronously, with the login doubling as the user name and no
        // separate proxy credentials, so a failure here throws out of setProperties.
        if (reg != null && !reg.equals("")) {
            String login = (String)properties.get("h323.gk_login");
            if (login == null)
                login = "";
            String passw = (String)properties.get("h323.gk_password");
            if (passw == null)
                passw = "";
            // Register at the Gatekeeper
            boolean autoretry = !properties.containsKey("sip.noretry");
            // "sip.noretry" works by its mere presence: any value, even false, disables automatic
            // retries.
            Integer ttl = (Integer)properties.get("sip.reg_expires");
            if (ttl == null)
                ttl = isclient ? 600 : 60;
            register(reg, login, login, passw, ttl, null, null, null, null, true, false, autoretry);
            regAddress = reg;
            regLogin = login;
            regPassw = passw;
        }
    }

    /**
     * Gets the SIP address of this local endpoint.
     * 
     * @return SIP address of this endpoint
     */
    public String getRegistrationId() {
        return (regAddress != null && regAddress.length() != 0) ? 
            regLogin + '@' + regAddress :
            "";
    }
    
    /**
     * Gets the SIP host address of this local endpoint.
     * 
     * @return SIP host address of this endpoint
     */
    public String getRegistrationAddress() {
        return regAddress;
    }

    /**
     * Gets username used to authenticate on the Proxy server.
     * 
     * @return Username used for the authorization
     */
    public String getRegisteredUsername() {
        // Returns null both when no registrar is configured and when no Registration object is
        // stored under the key yet.
        if (regAddress != null && regAddress.length() != 0) {
            Registration reg = (Registration)registeredUas.get(regLogin + '@' + regAddress);
            if (reg == null)
                return null;
            return reg.getRegisteredUser();
        }
        return null;
    }
    
    /**
     * Sets password used to authenticate on the Proxy server.
     * 
     * @param pass account password
     * 
     * @return true if credentials has been updated
     */
    public boolean setRegistrationPassword(String pass) {
        // Returns false when no Registration exists for the current key; otherwise the new
        // password is used from the next authentication on.
        Registration reg = (Registration)registeredUas.get(regLogin + '@' + regAddress);
        if (reg == null)
            return false;
        reg.setUserPassword(pass);
        return true;
    }
    
    /**
     * Arranges for the stack to cancel the current registration request.
     */
    public void cancelRegistration() {
        cancelRegistration(true);
    }

    /**
     * Arranges for the stack to cancel the current registration request.
     * 
     * @param unreg true if this is a deregister request
     */
    public void cancelRegistration(boolean unreg) {
        // The key fields are cleared even when no Registration was found, so getRegistrationId
        // then returns "".
        cancelRegistration(regLogin, regAddress, unreg);
        regAddress = null;
        regLogin = null;
        regPassw = null;
    }
    
    /**
     * Properties for another transport are ignored with null. For WSS the whole configuration is
     * reapplied, because setProperties performs the registration itself; other transports register
     * directly and return the registration key.
     */
    public String doRegistration(Map props, boolean sync) throws Exception {
        String transp = (String)props.get("sip.protocol");
        if (!transport.equals(transp)) {
            return null;
        } else if (transport.equalsIgnoreCase("WSS")) {
            setProperties(props);
            return regLogin + '@' + regAddress;
        }
        return register(props, sync);
    }
    
    /**
     * Cancels with unregistration the account named by the login and gatekeeper properties;
     * nothing happens if it is not in registeredUas.
     */
    public void cancelRegistration(Map props) {
        String user = (String)props.get("h323.gk_login");
        String address = (String)props.get("h323.gatekeeper");
        cancelRegistration(user, address, true);
    }
    
    public void updateRegistration() {}

    public void setStun(String stunserver) {
        try {
            // Discovery failures are only logged, so a bad STUN server never stops the caller.
            discoverStun(stunserver);
        } catch (Exception e) {
            ResourceStore.error("setStun: " + e);
        }
    }
    
    /**
     * Returns the Authorization header text of the current registration, or null if none is
     * stored.
     */
    public String getAuthorizationHeader() {
        Registration reg = (Registration)registeredUas.get(regLogin + '@' + regAddress);
        return reg != null ? reg.getAuthorizationHeader().toString() : null;
    }
    
    public String getFeatureServerAlias() { return ""; }

    /**
     * Takes the next pending incoming INVITE and binds it to the given port
     * 
     * @param port port handling the call
     */
    public SipCall getIncomingCall(SipPort port) {
        // Binding steps in order: send 100 Trying and create the local tag, then work out the
        // local interface, register the Call-ID for routing, and start a fresh CSeq for requests
        // this side sends. The call has already been taken out of invites, so a null return here
        // drops it.
        SipCall call = getIncomingCall();
        if (call != null) {
            if (!sendTrying(call))
                return null;
            if (call.getLocalHost() == null) {
                try {
                    // The local host is the interface used to reach the caller's source address,
                    // so Contact headers in later responses point at a reachable address.
                    call.setLocalHost(getLocalInetAddress(
                            call.getReceivedAddress(), true).getHostAddress());
                } catch (Exception e) {
                    ResourceStore.error("IncomingCall", e);
                    return null;
                }
            }
            activeCalls.put(call.getCallId(), port);
            call.setSeqNumber(createSeqNumber());
        }
        return call;
    }

    /**
     * Which pending INVITE comes first depends on HashMap iteration order, not on arrival order.
     */
    private SipCall getIncomingCall() {
        synchronized (invites) {
            if (invites.isEmpty())
                return null;
            String key = (String)invites.keySet().iterator().next();
            return (SipCall)invites.remove(key);
        }
    }

    /**
     * Returns null both for unknown Call-IDs and for ports that currently hold no call.
     */
    public SipCall getCall(String callId) {
        SipPort sipPort = (SipPort)activeCalls.get(callId);
        return sipPort != null ? sipPort.getCall() : null;
    }
    
    /**
     * Creates unique SIP Call and populates first INVITE request of the call
     * 
     * @param calledNumber called E.164 alias[@Proxy address]
     * @param callingNumber calling E.164 alias
     * @param callingUser calling username
     * @param calledUser called username
     * @param proxy IP address of the Proxy server
     * @param router IP address of the RTP Proxy
     * @param regmod true if modify registered number
     * @return if INVITE request for further sending
     */
    public SipCall createOutgoingCall(String calledNumber, 
                                      String callingNumber, 
                                      String callingUser,
                                      String calledUser, 
                                      String proxy,
                                      String router,
                                      boolean regmod) throws Exception {
        // The text after the last '@' becomes callingLogin and the text before it the calling
        // party, e.g. "100@acct" gives party "100" and login "acct". An empty party becomes null.
        String callingLogin = null;
        String callingParty = callingNumber;
        int n = callingNumber.lastIndexOf('@');
        if (n != -1) {
            callingParty = callingNumber.substring(0, n);
            callingLogin = callingNumber.substring(n + 1);
        }
        if ("".equals(callingParty))
            callingParty = null;
        
        String calledParty = null; // Called party
        String calledAddress = calledNumber; // Called host address
        n = calledNumber.lastIndexOf('@');
        if (n != -1) {
            calledParty = calledNumber.substring(0, n).trim();
            calledAddress = calledNumber.substring(n + 1);
        }
        else {
            n = calledNumber.lastIndexOf('*');
            if (n != -1)
                calledAddress = calledNumber.substring(0, n);
        }
        // A router value, when given, becomes both the Contact and the From host; otherwise both
        // are resolved below from the route toward the remote side.
        String remoteAddress = calledAddress; // Address for SIP outbound server
        String contactAddress = router;
        String fromAddress = router;
        String proxyAddress = proxy;
        
        URI uri = null;
        SipURI toUri = null;
        Registration registration = null;
        
        // If calling alias has username@calledAddress format, then try to find username in registeredUas  
        if (callingLogin != null) {
            String key = callingLogin + '@' + calledAddress;
            if ((registration = (Registration)registeredUas.get(key)) != null) {
                uri = sipAddressFactory.createSipURI(calledParty, remoteAddress);
                if (!"UDP".equals(transport))
                    ((SipURI)uri).setTransportParam(transport);
            }
        }
        // Without a registration match, the Request-URI is chosen in this order: an explicit
        // party@host, the configured gateway, the endpoint's own registrar (which must be
        // REGISTERED, otherwise IllegalStateException), and finally the called number taken as a
        // bare host with an empty user.
        if (uri == null) {
            // Construct 'To' URI
            if (calledParty != null) {
                // SIP alias found in the called number
                uri = sipAddressFactory.createSipURI(calledParty, remoteAddress);
            }
            else if (gateway.length() > 0) {
                // Call through the call processor (or gateway)
                remoteAddress = gateway;
                uri = sipAddressFactory.createSipURI(calledNumber, remoteAddress);
            }
            else if (regAddress != null && regAddress.length() > 0) {
                // Looking in to register UA list
                registration = (Registration)
                    registeredUas.get(regLogin + '@' + regAddress);
                if (registration != null && registration.getStatus() == Registration.REGISTERED)
                    remoteAddress = registration.getServerAddress();
                else
                    throw new IllegalStateException("Lost registration: " + regAddress);
                uri = sipAddressFactory.createSipURI(calledNumber, remoteAddress);
            }
            else {
                remoteAddress = calledNumber;
                uri = sipAddressFactory.createSipURI("", remoteAddress);
            }
            if (!"UDP".equals(transport))
                ((SipURI)uri).setTransportParam(transport);
        }
        
        // Resolve host addresses for routing
        if (fromAddress == null)
            fromAddress = getLocalAddress(outboundServer != null ? outboundServer : remoteAddress, false);
        // With an outbound router configured, the Contact is resolved separately with the second
        // flag set; otherwise it reuses the From host.
        if (contactAddress == null) {
            if (outboundRouter == null)
                contactAddress = fromAddress;
            else
                contactAddress = getLocalAddress(remoteAddress, true);
        }
        
        // Construct 'From' URI
        SipURI fromUri = null;
        SipURI contactUri = null;
        // With regmod, the caller's own number replaces the user part on the registrar's host.
        // Otherwise the registered From is kept, and a differing calling party is shown only as
        // the display name.
        if (registration != null) {
            if (regmod) {
                fromUri = sipAddressFactory.createSipURI(callingParty, 
                    registration.getFromURI().getHost());
                // The port is written into URIs only when it differs from 5060, leaving the
                // default implicit.
                if (listPort != DEFAULT_PORT)
                    fromUri.setPort(listPort);
            }
            else {
                fromUri = registration.getFromURI();
                if (!fromUri.getUser().equals(callingParty))
                    callingUser = callingParty;
            }
            contactUri = registration.getContactURI();
        }
        else {
            // Unregistered calls build From and Contact from local addresses; only the Contact
            // carries a transport parameter for non-UDP transports.
            fromUri = sipAddressFactory.createSipURI(callingParty, fromAddress);
            if (listPort != DEFAULT_PORT)
                fromUri.setPort(listPort);
            contactUri = sipAddressFactory.createSipURI(callingParty, contactAddress);
            if (listPort != DEFAULT_PORT)
                contactUri.setPort(listPort);
            if (!"UDP".equals(transport))
                contactUri.setTransportParam(transport);
        }
        
        // Construct 'To' header
        if (toUri == null) {
            // A calledUser in "name@host" form gets its own To URI and replaces the called party
            // used as display name; any other value leaves To equal to the Request-URI.
            if (calledUser != null) {
                n = calledUser.indexOf('@');
                if (n != -1) {
                    calledParty = calledUser.substring(0, n);
                    toUri = sipAddressFactory.createSipURI(calledParty, 
                            calledUser.substring(n + 1));
                }
                else
                    toUri = (SipURI)uri;
            }
            else
                toUri = (SipURI)uri;
        }
        
        // Display names fall back to the raw called number and to the calling party.
        if (calledParty == null)
            calledParty = calledNumber;
        if (callingUser == null)
            callingUser = callingParty;
        
        Address addressTo = sipAddressFactory.createAddress(calledParty, toUri);
        ToHeader toHeader = sipHeaderFactory.createToHeader(addressTo, null);
        Address addressFrom = sipAddressFactory.createAddress(callingUser, fromUri);
        // Only the From tag is created now; the To tag stays empty until a final response, whose
        // tag processResponse stores.
        FromHeader fromHeader = sipHeaderFactory.createFromHeader(addressFrom, createTag());
        
        ArrayList viaHeader = new ArrayList();
        // The Via uses the Contact host with a fresh branch, so responses come back to the same
        // interface the Contact advertises.
        viaHeader.add(sipHeaderFactory.createViaHeader(contactAddress, 
            listPort, transport, createBranchId()));
        
        CallIdHeader callIdHeader = new CallIdHeader(createCallId());
        // The CSeq starts at a random number; later in-dialog requests add 1 to it through the
        // call's sequence number.
        CSeqHeader cseq = sipHeaderFactory.createCSeqHeader(createSeqNumber(), "INVITE");
        // 70 is the Max-Forwards start value recommended by RFC 3261.
        MaxForwardsHeader maxForward = sipHeaderFactory.createMaxForwardsHeader(70);
        Request request = new Request(uri, "INVITE", callIdHeader, cseq,
                                      fromHeader, toHeader, viaHeader,
                                      maxForward);
        
        Address cAddress = sipAddressFactory.createAddress(contactUri);
        ContactHeader contactHeader = sipHeaderFactory.createContactHeader(cAddress);
        request.addHeader(contactHeader);
        
        AllowHeader allowHeader = sipHeaderFactory.createAllowHeader(ALLOWED);
        request.addHeader(allowHeader);
        
        UserAgentHeader uaHeader = sipHeaderFactory.createUserAgentHeader(productName);
        request.addHeader(uaHeader);
        
        SipCall call = new SipCall(request, null, SipCall.OUTGOING, outboundServer);
        // A proxy gets a Route header and is remembered on the call, so createRequest can route
        // in-dialog requests through it when the dialog has no route set.
        if (proxyAddress != null && proxyAddress.length() > 0) {
            request.addHeader(createRouteHeader(proxyAddress));
            call.setRouterAddress(proxyAddress);
        }
        addOutboundRouteHeaders(request);
        
        // Credentials are copied so a 401 or 407 can be answered by sendAuthorizedInvite without
        // another registry lookup.
        if (registration != null) {
            call.setUsername(registration.getUserLogin());
            call.setPassword(registration.getUserPassword());
        }
        return call;
    }
    
    /**
     * Attaches the local SDP as the body, sends the INVITE in a new client transaction and only
     * then maps the Call-ID to the port, which is how processResponse later finds the port for its
     * responses.
     */
    public void sendInvite(SipPort sipPort, SipCall call, int timeout) throws Exception {
        Request request = call.getRequest();
        ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
        request.setContentType(contentType);
        byte[] content = call.getLocalSDPInfo().encode();
        request.setContent(content);
        ClientTransaction transaction = sipStack.getNewClientTransaction(request);
        transaction.sendRequest(); // send the request out on the wire
        call.setTransaction(transaction);
        activeCalls.put(((CallIdHeader)request.getHeader("Call-ID")).getCallId(), sipPort);
    }
    
    /**
     * Returns false on any failure, including a call whose transaction is not a ServerTransaction;
     * on success the call also gets its local To tag.
     */
    public boolean sendTrying(SipCall call) {
        try {
            Response response = call.getRequest().createResponse(100);
            ServerTransaction transaction = (ServerTransaction)call.getTransaction();
            transaction.sendResponse(response);
            call.setLocalTag(createTag());
            return true;
        } catch (Exception e) {}
        return false;
    }
    
    /**
     * Sends a response to the pending INVITE; status 0 rejects the call with 403
     */
    public void sendResponse(int statusCode, SipCall call) {
        // Status 0 is turned into a 403 with a 399 warning, e.g. sendResponse(0, call) rejects
        // with "Call Rejected".
        if (call == null)
            return;
        Request request = call.getRequest();

        try {
            WarningHeader warning = null;
            if (statusCode == 0) {
                statusCode = 403;
                warning = sipHeaderFactory.createWarningHeader(productName, 399, "Call Rejected");
            }
            
            Response response = request.createResponse(statusCode);
            
            // Create a new Contact Header
            SipURI contactUri = sipAddressFactory.createSipURI(call.getLocalParty(), 
                call.getLocalHost());
            if (listPort != DEFAULT_PORT)
                contactUri.setPort(listPort);
            if (!"UDP".equals(transport))
                contactUri.setTransportParam(transport);
            Address address = sipAddressFactory.createAddress(contactUri);
            ContactHeader contactHeader = sipHeaderFactory.createContactHeader(address);
            response.addHeader(contactHeader);
            
            if (warning != null)
                response.addHeader(warning);
            
            ServerHeader uaHeader = sipHeaderFactory.createServerHeader(productName);
            response.addHeader(uaHeader);
    
            ServerTransaction transaction = (ServerTransaction)call.getTransaction();
            transaction.sendResponse(response);
        }
        catch (Exception e) {}
        // The Call-ID mapping is removed whatever the status and whether or not the send
        // succeeded, so later requests for this call are no longer handed to its port.
        activeCalls.remove(call.getCallId());
    }

    /**
     * Answers the pending INVITE, with the local SDP if there is one
     */
    public boolean sendResponse(int statusCode, SipCall call, String router) {
        // Only calls holding a ServerTransaction, i.e. incoming INVITEs, can be answered; any
        // other call or any send error returns false.
        if (call != null && call.getTransaction() instanceof ServerTransaction) {
            Request request = call.getRequest();
            
            try {
                SdpInfo sdp = call.getLocalSDPInfo();
                Response response;
                // Without local SDP the answer carries no body; otherwise the encoded SDP goes in
                // with an application/sdp type.
                if (sdp == null)
                    response = request.createResponse(statusCode);
                else {
                    ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
                    response = request.createResponse(statusCode, contentType, sdp.encode());
                }
                
                // Create a new Contact Header
                SipURI contactUri = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
                if (listPort != DEFAULT_PORT)
                    contactUri.setPort(listPort);
                if (!"UDP".equals(transport))
                    contactUri.setTransportParam(transport);
                Address address = sipAddressFactory.createAddress(contactUri);
                response.addHeader(sipHeaderFactory.createContactHeader(address));
                response.addHeader(sipHeaderFactory.createAllowHeader(ALLOWED));
                response.addHeader(sipHeaderFactory.createServerHeader(productName));
                // Allow-Events "talk" is advertised alongside Allow and Server on this answer.
                response.addHeader(sipHeaderFactory.createAllowEventsHeader("talk"));
        
                ServerTransaction transaction = (ServerTransaction)call.getTransaction();
                transaction.sendResponse(response);
                return true;
            } catch (Exception e) {}
        }
        return false;
    }
    
    /**
     * Sends a response in the given transaction; a 200 response gets Contact and Server headers
     */
    public void sendResponse(int statusCode, SipCall call, Request request, 
            ServerTransaction transaction, byte[] content) throws Exception {
        // Used for requests inside an existing call; the body, if given, is always labelled
        // application/sdp.
        Response response;
        if (content == null)
            response = request.createResponse(statusCode);
        else {
            ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
            response = request.createResponse(statusCode, contentType, content);
        }
        // Contact, Server and Allow-Events are added only for status 200; every other status goes
        // out with only what request.createResponse builds.
        if (statusCode == 200) {
            // Create a new Contact Header
            SipURI contactUri = sipAddressFactory.createSipURI(call.getLocalParty(), 
                    call.getLocalHost());
            if (listPort != DEFAULT_PORT)
                contactUri.setPort(listPort);
            if (!"UDP".equals(transport))
                contactUri.setTransportParam(transport);
            Address address = sipAddressFactory.createAddress(contactUri);
            ContactHeader contactHeader = sipHeaderFactory.createContactHeader(address);
            response.addHeader(contactHeader);
            response.addHeader(sipHeaderFactory.createServerHeader(productName));
            response.addHeader(sipHeaderFactory.createAllowEventsHeader("talk"));
        }
        transaction.sendResponse(response);
    }

    /**
     * Creates a response carrying the Server header
     */
    public Response createResponse(int statusCode, Request request) throws ParseException {
        // Both createResponse variants add just the Server header to what the request builds.
        Response response = request.createResponse(statusCode);
        response.addHeader(sipHeaderFactory.createServerHeader(productName));
        return response;
    }

    /**
     * Creates a response with content, carrying the Server header
     */
    public Response createResponse(int statusCode, Request request, 
            ContentTypeHeader contentType, byte[] content) throws ParseException {
        Response response = request.createResponse(statusCode, contentType, content);
        response.addHeader(sipHeaderFactory.createServerHeader(productName));
        return response;
    }

    /**
     * Processes the incoming request
     */
    public void processRequest(RequestEvent requestEvent) {
        // Routing is by Call-ID: known calls go to their SipPort, everything else is handled here
        // by method.
        Request request = requestEvent.getRequest();
        ServerTransaction transaction = requestEvent.getServerTransaction();
        String callId = ((CallIdHeader)request.getHeader("Call-ID")).getCallId();
        String requestName = request.getMethod();
        
        SipPort sipPort = (SipPort)activeCalls.get(callId);
        if (sipPort != null) {
            try {
                // The port builds the response, and null means it answers by itself or not at all.
                // Errors are swallowed, but a BYE or CANCEL still ends the mapping afterwards.
                Response response = sipPort.processRequest(request, transaction);
                if (response != null) {
                    transaction.sendResponse(response);
                }
            }
            catch (Exception e) {}
            if (requestName.equals("BYE") || requestName.equals("CANCEL"))
                activeCalls.remove(callId);
        }
        else {
            // Requests without a server transaction cannot be answered, so they are only logged.
            if (transaction == null) {
                toLog(request, true);
                return;
            }
            
            if (requestName.equals("INVITE")) {
	            try {
		            // Building the SipCall parses the request, so a malformed INVITE lands in the
		            // catch and is answered with 400 and the parser message as a warning.
		            SipCall call = new SipCall(request, transaction, SipCall.INCOMING, null);
                    // Check if the call is for a registered endpoint
                    synchronized (registeredUas) {
                        Iterator iterator = registeredUas.values().iterator();
                        while (iterator.hasNext()) {
                            Registration reg = (Registration)iterator.next();
                            if (call.isLocalUser(reg.getRegisteredUser()))
                                break;
                        }
                    }
	                
		            // The call is queued under its Call-ID and the listener is told a call is
		            // present; the listener then claims it through getIncomingCall.
		            synchronized (invites) { invites.put(callId, call); }
		            listener.incomingCallPresent();
	            } catch (Exception e) {
	                toLog(request, true);
	                try {
	                    Response response = request.createResponse(400);
                        WarningHeader warning = sipHeaderFactory.createWarningHeader(productName, 399, 
                            "Bad message (" + e.getMessage() + ")");
                        response.addHeader(warning);
	                    transaction.sendResponse(response);
	                    toLog(response, false);
	                }
	                catch (Exception e1) {}
                }
            }
            else if (requestName.equals("CANCEL")) {
                // Only a still-pending INVITE can be cancelled here: the CANCEL gets 200 and the
                // INVITE 487, and each send has its own try so one failure does not skip the
                // other.
                SipCall call;
                synchronized (invites) { call = (SipCall)invites.remove(callId); }
                if (call != null) {
                    try {
                        Response response = request.createResponse(200);
                        transaction.sendResponse(response);
                    }
                    catch (Exception e) {
                        ResourceStore.error("Cancel request: " + e.toString());
                    }
                    try {
                        Response response = call.getRequest().createResponse(487);
                        ((ServerTransaction)call.getTransaction()).sendResponse(response);
                    } 
                    catch (Exception e) {
                        ResourceStore.error("IncomingExpired", e);
                    }
                    call.clear();
                }
                else {
                    toLog(request, true);
                    try {
                        // A CANCEL for an unknown or already taken call gets 481.
                        Response response = request.createResponse(481);
                        transaction.sendResponse(response);
                        toLog(response, false);
                    }
                    catch (Exception e4) {}
                }
            }
            else if (requestName.equals("OPTIONS")) {
                // OPTIONS traffic is traced only at trace level 2 or higher.
                if (traceLevel >= 2)
                    toLog(request, true);
                Response response = null;
                try {
                    // Check if endpoint registered
                    SipURI fromUri = (SipURI)((FromHeader)request.getHeader("From")).getAddress().getURI();
                    String user = fromUri.getUser();
                    String host = fromUri.getHost();
                    // OPTIONS is answered with 200 only when the From user@host is a key of
                    // registeredUas; anything else, including parse errors, ends with a 403 below.
                    if (registeredUas.containsKey(user + '@' + host)) {
                        // Ok registered, sending answer
                        String remoteHost = request.getReceivedAddress();
                        String localAddress = getLocalInetAddress(remoteHost, true).getHostAddress();
                        SipURI toUri = (SipURI)(((ToHeader)request.getHeader("To")).getAddress().getURI());
                        SipURI contactUri = sipAddressFactory.createSipURI(toUri.getUser(), localAddress);
                        if (listPort != DEFAULT_PORT)
                            contactUri.setPort(listPort);
                        Address contactAddress = sipAddressFactory.createAddress(contactUri);
                        ContactHeader contactHeader = sipHeaderFactory.createContactHeader(contactAddress);
                        AcceptHeader accept = (AcceptHeader)request.getHeader("Accept");
                        // When the peer accepts application/sdp, the answer carries an SDP listing
                        // the endpoint's codecs as payload types. For example, the capability
                        // 0x0502 has high byte 5, which convertCodecNumber turns into payload type
                        // 8.
                        if (accept != null && accept.getContentType().equals("application") &&
                            accept.getContentSubType().equals("sdp")) {
                            SdpInfo sdpInfo = new SdpInfo("-", "-", "c=IN IP4 " + localAddress);
                            sdpInfo.setHost(localAddress);
                            sdpInfo.setPort(listPort);
                            sdpInfo.setBandwidth(bandwidth);
                            Vector captable = new Vector();
                            // Prepare capabilities set
                            for (int i = 0; i < capabilities.length; i++) {
                                int c = convertCodecNumber((capabilities[i] >> 8) & 0xFF);
                                if (c != -1)
                                    captable.addElement(String.valueOf(c));
                            }
                            sdpInfo.setCapabilities(captable);
                            byte[] content = sdpInfo.encode();
                            ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
                            response = request.createResponse(200, contentType, content);
                            response.addHeader(contactHeader);
                        }
                        else {
                            response = request.createResponse(200);
                            response.addHeader(contactHeader);
                        }
                    }
                    
                } 
                catch (Exception e) {}
                
                try {
	                // Creating answer if not
	                if (response == null) {
	                    response = request.createResponse(403);
	                    WarningHeader warning = sipHeaderFactory.createWarningHeader(productName, 399, 
	                            "Not authorized request");
	                    response.addHeader(warning);
	                }
                
	                transaction.sendResponse(response);
	                if (traceLevel >= 2)
	                    toLog(response, false);
                } catch (Exception e) {
                    ResourceStore.error("[SIP]", e);
                }
            }
            else if (requestName.equals("MESSAGE")) {
                // MESSAGE processing
                    toLog(request, true);
                    
                    // The listener decides first: 0 means it did not handle the message, 100 means
                    // it will answer later, and any other code is sent as the final response.
                    int responseCode = 0;
                    
                    if (listener != null) {
                        ToHeader to = (ToHeader)request.getHeader("To");
                        FromHeader from = (FromHeader)request.getHeader("From");
                        ReplyToHeader replyTo = (ReplyToHeader)request.getHeader("Reply-To");
                        ContentTypeHeader cType = (ContentTypeHeader)request.getHeader("Content-Type");
                        MimeMessage message = new MimeMessage(callId);
                        String orig = ((SipURI)from.getAddress().getURI()).getUser();
                        message.setSender(orig);
                        message.setDomain(((SipURI)from.getAddress().getURI()).getHost());
                        List recipients = new Vector();
                        recipients.add(((SipURI)to.getAddress().getURI()).getUser());
                        message.setRecepients(recipients);
                        message.setContentType(cType.getContentType(), cType.getContentSubType());
                        Iterator it = cType.getParameterNames();
                        while (it.hasNext()) {
                            String key = (String)it.next();
                            message.setParameter(key, cType.getParameter(key));
                        }
                        message.setContentLength(request.getContentLength());
                        message.setContent(request.getContent());
                        if (replyTo != null)
                            message.setReplyTo(orig + '@' + ((SipURI)replyTo.getAddress().getURI()).getHost());
                        
                        // A 100 code means the final response is sent later
                        responseCode = listener.processMessage(message);
                        // The request is kept under its Call-ID until processMessageResponse or
                        // processMessageTimeout sends the final answer; a 100 provisional still
                        // goes out below.
                        if (responseCode == 100) {
                            messages.put(callId, new RequestEvent(this, transaction, request));
                        }
                    }
                    
                    if (responseCode == 0) {
                        // Check if receiving server is registered
                        boolean allowed = registeredHosts.containsKey(request.getReceivedAddress());
                        if (allowed) {
                            // Send response code 100
                            try { 
                                Response response = request.createResponse(100);
                                toLog(response, false);
                                transaction.sendResponse(response);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            
                            // Process message exchange
                            String messageId = SipDevice.deliverMessage(request, transaction);
                            if (messageId != null) {
                                messages.put(messageId, new RequestEvent(this, transaction, request));
                                return; // Do not send response
                            }
                            else
                                responseCode = 404;
                        }
                        else
                            responseCode = 403;
                    }
                    
                    // Send response
                    try {
                        // 403 answers also carry a 399 warning, while 404 and listener codes carry
                        // none.
                        Response response = request.createResponse(responseCode);
                        if (responseCode == 403) {
                            WarningHeader warning = sipHeaderFactory.createWarningHeader(productName, 399, 
                                    "Not authorized request");
                            response.addHeader(warning);
                        }
                        toLog(response, false);
                        transaction.sendResponse(response);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
            }
            else {
                // Any other method outside a known call gets 481 with a one-character warning.
                if (traceLevel >= 2)
                    toLog(request, true);
                try {
                    Response response = request.createResponse(481);
                    WarningHeader warning = sipHeaderFactory.createWarningHeader(productName, 399, "!");
                    response.addHeader(warning);
                    transaction.sendResponse(response);
                    if (traceLevel >= 2)
                        toLog(response, false);
                }
                catch (Exception e2) {}
            }
        }
    }
    
    /**
     * Processes the incoming response
     */
    public void processResponse(ResponseEvent responseEvent) {
        // Responses are dispatched by the method in CSeq, not by status, because REGISTER and
        // MESSAGE responses have no port in activeCalls.
        Response response = responseEvent.getResponse();
        CallIdHeader callIdHeader = (CallIdHeader)response.getHeader("Call-ID");
        String callId = callIdHeader.getCallId();
        CSeqHeader cseq = (CSeqHeader)response.getHeader("CSeq");
        String method = cseq.getMethod();
        
        // REGISTER response handling
        if (method.equals("REGISTER")) {
            // Registrations are found by Call-ID, so a response to a Call-ID replaced by
            // getNewRegistrationId is dropped.
            Registration reg = (Registration)registrations.get(callId);
            if (reg != null) {
                reg.processResponse(response);
                toLog(response, true);
            }
        }
        else if (method.equals("MESSAGE")) {
            // MESSAGE response handling
            toLog(response, true);
            if (listener != null && !listener.processResponse(callId, response.getStatusCode()))
                ;
        }
        else if (method.equals("CANCEL")) {
            // CANCEL response
            activeCalls.remove(callId);
            toLog(response, true);
        }
        else {
            SipPort sipPort = (SipPort)activeCalls.get(callId);
            if (sipPort == null) {
                toLog(response, true);
                return;
            }
            SipCall call = sipPort.getCall(callId);
            // A port that no longer holds this call leaves a stale mapping, which is removed here.
            if (call == null) {
                activeCalls.remove(callId);
                toLog(response, true);
                return;
            }
            
            ToHeader toHeader = (ToHeader)response.getHeader("To");
            ContactHeader contactHeader = (ContactHeader)response.getHeader("Contact");
            int statusCode = response.getStatusCode();
            if (method.equals("INVITE")) {
                // For 401 the call's own credentials come first, and the proxy credentials are
                // used when no user name is set. If the retry cannot be sent, the challenge falls
                // through to the port like any other failure.
                if (statusCode == 401) {
                	String username = call.getUsername();
                	String password = call.getPassword();
                	if (username == null || username.length() == 0) {
	                	username = call.getProxyLogin();
	                	password = call.getProxyPassword();
                	}
                    // A port in state 4 retries with a new in-dialog INVITE instead of resending
                    // the original request.
                    if (sendAuthorizedInvite(call, 
                        (WWWAuthenticateHeader)response.getHeader("WWW-Authenticate"), 
                        username, password, sipPort.getState() == 4))
                        return;
                }
                else if (statusCode == 407) {
                    // Resending request with authorization
                    if (sendAuthorizedInvite(call, 
                        (ProxyAuthenticateHeader)response.getHeader("Proxy-Authenticate"), 
                        call.getProxyLogin(), call.getProxyPassword(), sipPort.getState() == 4))
                        return;
                }
                else if (statusCode >= 200 && statusCode < 400 &&
                         contactHeader != null) {
                    try {
                        call.setRemoteContactAddress((SipURI)contactHeader.getAddress().getURI());
                    } catch (Exception e) {}
                }
                // Only final responses fix the remote tag and remote info; provisional ones leave
                // them untouched.
                if (statusCode >= 200) {
                    try {
                        call.setRemoteTag(toHeader.getTag());
                    } catch (Exception e) {}
                    call.setRemoteInfo(response);
                }
                sipPort.processResponse(response, statusCode, statusCode >= 200 && statusCode < 300);
                // Failed final responses (300 and above) end the mapping unless the port is in
                // state 4, where the call itself stays up.
                if (statusCode >= 300 && sipPort.getState() != 4)
                    activeCalls.remove(callId);
            }
            else if (method.equals("UPDATE") || method.equals("REFER")) {
                // UPDATE and REFER responses are reported with the success flag false even for
                // 2xx.
                sipPort.processResponse(response, statusCode, false);
            }
            else
                sipPort.processResponse(response);
        }
    }
    
    /**
     * A null or empty user becomes "anonymous" and a null password becomes "". The incremented
     * CSeq is stored on the call only if sending succeeds, so a failed retry leaves the sequence
     * unchanged.
     */
    private boolean sendAuthorizedInvite(SipCall call, WWWAuthenticateHeader wwwauth, 
            String user, String pass, boolean reinvite) {
        if (user == null || user.length() == 0)
            user = "anonymous";
        if (pass == null)
            pass = "";
        int seqNumber = call.getSeqNumber() + 1;
        try {
            if (reinvite) {
                byte[] content = call.getLocalSDPInfo().encode();
                Request request = createRequest("INVITE", seqNumber, call);
                ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
                request.setContentType(contentType);
                request.setContent(content);
                addAuthorizationHeader(request, wwwauth, user, pass);
                ClientTransaction transaction = sipStack.getNewClientTransaction(request);
                transaction.sendRequest(); // send the request out on the wire
            }
            else {
                // The original INVITE is reused with the next CSeq and a new Via branch, because
                // the retry is a new transaction; without a new branch the stack would match it to
                // the challenged one.
                Request request = call.getRequest();
                request.setCSeqNumber(seqNumber);
                ViaHeader viaHeader = request.getTopmostVia();
                // Assign a new branch
                viaHeader.setBranch(createBranchId());
                AuthorizationHeader auth = addAuthorizationHeader(request, wwwauth, user, pass);
                ClientTransaction transaction = sipStack.getNewClientTransaction(request);
                transaction.sendRequest();
                // The new transaction, Via and Authorization header are stored so CANCEL, ACK and
                // later requests built by createRequest carry the same branch and credentials.
                call.setTransaction(transaction);
                call.setLocalViaHeader(viaHeader);
                call.setAuthorizationHeader(auth);
            }
            call.setSeqNumber(seqNumber);
            return true;
        }
        catch (Exception e) {}
        return false;
    }

    /**
     * Sends ReINVITE request
     */
    public boolean sendReInvite(SipCall call) {
        // Sends the local SDP in a new INVITE within the dialog; the sequence is advanced only
        // after the send succeeds, and any error returns false.
        int seqNumber = call.getSeqNumber() + 1;
        try {
            byte[] content = call.getLocalSDPInfo().encode();
            Request request = createRequest("INVITE", seqNumber, call);
            ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
            request.setContentType(contentType);
            request.setContent(content);
            ClientTransaction transaction = sipStack.getNewClientTransaction(request);
            transaction.sendRequest();
            call.setSeqNumber(seqNumber);
            return true;
        }
        catch (Exception e) {}
        return false;
    }

    /**
     * Sends UPDATE request
     */
    public boolean sendUpdate(SipCall call) {
        // Same flow as sendReInvite but with the UPDATE method.
        int seqNumber = call.getSeqNumber() + 1;
        try {
            byte[] content = call.getLocalSDPInfo().encode();
            Request request = createRequest("UPDATE", seqNumber, call);
            ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
            request.setContentType(contentType);
            request.setContent(content);
            ClientTransaction transaction = sipStack.getNewClientTransaction(request);
            transaction.sendRequest();
            call.setSeqNumber(seqNumber);
            return true;
        }
        catch (Exception e) {}
        return false;
    }

    /**
     * Sends BYE request
     */
    public void sendBye(SipCall call) {
        // The BYE uses the next CSeq without storing it back. The mapping is removed even when
        // sending fails, so responses to the BYE find no port.
        try {
            Request request = createRequest("BYE", call.getSeqNumber() + 1, call);
            ClientTransaction transaction = sipStack.getNewClientTransaction(request);
            transaction.sendRequest(); // send the request out on the wire
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        activeCalls.remove(call.getCallId());
    }
    
    /**
     * Creates and sends NOTIFY request
     */
    public void sendNotify(SipCall call, String event, String content, 
            String type, String subtype) throws Exception {
        // Builds a NOTIFY outside the call's dialog: a new Call-ID, a random CSeq and a new From
        // tag, addressed to the remote party and host of the call.
        SipURI uri = sipAddressFactory.createSipURI(call.getRemoteParty(), call.getRemoteHost());
        SipURI toUri = sipAddressFactory.createSipURI(call.getRemoteParty(), call.getRemoteHost());
        ToHeader to = sipHeaderFactory.createToHeader(sipAddressFactory.createAddress(toUri), null);

        SipURI fromUri = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
        FromHeader from = sipHeaderFactory.createFromHeader(sipAddressFactory.createAddress(fromUri), createTag());
        ArrayList via = new ArrayList();
        String remoteAddress = uri.getHost();
        // The Via host is the local interface facing the remote host, resolved at send time.
        via.add(sipHeaderFactory.createViaHeader(
            getLocalInetAddress(remoteAddress, true).getHostAddress(), 
            listPort, transport, createBranchId()));
        MaxForwardsHeader maxForward = sipHeaderFactory.createMaxForwardsHeader(70);
        CallIdHeader callIdHeader = new CallIdHeader(createCallId());
        CSeqHeader cseq = sipHeaderFactory.createCSeqHeader(createSeqNumber(), "NOTIFY");
        
        Request request = new Request(uri, "NOTIFY", callIdHeader, cseq,
                                      from, to, via,
                                      maxForward);
        
        // The Contact carries neither port nor transport parameter, unlike the other Contacts
        // built here.
        SipURI contactUri = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
        ContactHeader contactHeader = sipHeaderFactory.createContactHeader(sipAddressFactory.createAddress(contactUri));
        request.addHeader(contactHeader);
        
        EventHeader eh = sipHeaderFactory.createEventHeader(event);
        request.addHeader(eh);
        
        ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader(type, subtype);
        request.setContentType(contentType);
        request.setContent(content.getBytes());
        
        ClientTransaction transaction = sipStack.getNewClientTransaction(request);
        transaction.sendRequest(); // send the request out on the wire
    }
    
    /**
     * Creates and sends NOTIFY request
     */
    public void sendNotify(SipCall call, String event, String state, String content, 
            String type, String subtype) throws Exception {
        // Sends an in-dialog NOTIFY with Subscription-State and Event headers; the body is
        // optional, and the sequence is stored only after a successful send.
        int seqNumber = call.getSeqNumber() + 1;
        
        Request request = createRequest("NOTIFY", seqNumber, call);
        SubscriptionStateHeader ssh = sipHeaderFactory.createSubscriptionStateHeader(state);
        request.addHeader(ssh);
    
        EventHeader eh = sipHeaderFactory.createEventHeader(event);
        request.addHeader(eh);
        
        if (content != null) {
            ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader(type, subtype);
            request.setContentType(contentType);
            request.setContent(content.getBytes());
        }
        
        ClientTransaction transaction = sipStack.getNewClientTransaction(request);
        transaction.sendRequest(); // send the request out on the wire
        call.setSeqNumber(seqNumber);
    }
    
    /**
     * Creates and sends INFO request
     */
    public void sendInfo(SipCall call, String type, String subtype, String info) {
        // Any Throwable is swallowed, so the caller gets no sign of failure; only a successful
        // send advances the sequence.
        try {
            int seqNumber = call.getSeqNumber() + 1;
            
            Request request = createRequest("INFO", seqNumber, call);
            ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader(type, subtype);
            request.setContentType(contentType);
            request.setContent(info.getBytes());
            
            ClientTransaction transaction = sipStack.getNewClientTransaction(request);
            transaction.sendRequest();
            call.setSeqNumber(seqNumber);
        } 
        catch (Throwable e) {}
    }
    
    /**
     * Sends REFER method (used in Call transfers)
     */
    public void sendRefer(SipCall call, SipCall refcall) throws Exception {
        int seqNumber = call.getSeqNumber() + 1;
        
        Request request = createRequest("REFER", seqNumber, call);
        
        // Refer-To points at the local party with a Replaces header holding the other call's
        // escaped Call-ID, which getReferredPort on the receiving side decodes.
        SipURI refUri = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
        refUri.setHeader("Replaces", toReferString(refcall.getCallId()));
        Address refaddr = sipAddressFactory.createAddress(null, refUri);
        ReferToHeader referTo = sipHeaderFactory.createReferToHeader(refaddr);
        request.addHeader(referTo);
        
        ClientTransaction transaction = sipStack.getNewClientTransaction(request);
        transaction.sendRequest();
        call.setSeqNumber(seqNumber);
    }
    
    /**
     * Finds the port of the call named in the Replaces header of a referred URI
     */
    public SipPort getReferredPort(SipURI uri) {
        // Decodes the Replaces header and drops everything from the first ';' on, so
        // "abc;to-tag=x" looks up "abc" in activeCalls.
        String replaces = uri.getHeader("Replaces");
        if (replaces == null)
            return null;
        String key = fromReferString(replaces);
        int n = key.indexOf(';');
        if (n != -1)
            key = key.substring(0, n);
        return (SipPort)activeCalls.get(key);
    }
    
    /**
     * Every character that is not a letter or digit becomes '%' plus its code in hex, e.g. "a1.b"
     * becomes "a1%2eb".
     */
    private String toReferString(String str) {
        String newstr = "";
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.isLetterOrDigit(c))
                newstr += c;
            else
                newstr += '%' + Integer.toHexString(c);
        }
        return newstr;
    }
    
    /**
     * Each '%' consumes the next two hex digits as one character, e.g. "a1%2eb" becomes "a1.b";
     * fewer than two digits after a '%' throws.
     */
    private String fromReferString(String str) {
        String newstr = "";
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '%') {
                c = (char)Integer.parseInt(str.substring(i + 1, i + 3), 16);
                i += 2;
            }
            newstr += c;
        }
        return newstr;
    }
    
    /**
     * Unknown Call-IDs are ignored.
     */
    public void forceDisconnect(String callId) {
        SipPort port = (SipPort)activeCalls.get(callId);
        if (port != null)
            port.forceDisconnect();
    }
    
    /**
     * Builds a request inside an existing call from its stored state: the remote target as
     * Request-URI, the call's Call-ID, the given CSeq, the dialog's route set and, for outgoing
     * calls, the stored Authorization. Callers pass seq+1 for new requests and the current seq for
     * CANCEL.
     */
    protected Request createRequest(String requestName, int seqNumber, SipCall call) throws Exception {
        SipURI uri = call.getRemoteURI();
        if (!"UDP".equals(transport))
            uri.setTransportParam(transport);

        CallIdHeader callIdHeader = sipHeaderFactory.createCallIdHeader(call.getCallId());
        CSeqHeader cseq = sipHeaderFactory.createCSeqHeader(seqNumber, requestName);
        
        ToHeader toHeader = call.getToHeader();
        FromHeader fromHeader = call.getFromHeader();
        // For incoming calls, the stored headers come from the peer's INVITE, so they are swapped:
        // the peer's From becomes To with the remote tag, and its To becomes From with the local
        // tag.
        if (call.getDirection() == SipCall.INCOMING) {
            Address toAddress = toHeader.getAddress();
            toHeader = sipHeaderFactory.createToHeader(fromHeader.getAddress(), call.getRemoteTag());
            fromHeader = sipHeaderFactory.createFromHeader(toAddress, call.getLocalTag());
        }
        
        MaxForwardsHeader maxForward = sipHeaderFactory.createMaxForwardsHeader(70);

        ViaHeader viaHeader = call.getLocalViaHeader();
        // The stored Via is cloned, keeping its branch, while no remote Contact is known; e.g. a
        // CANCEL before any 2xx must carry the INVITE's branch. After a remote Contact is known,
        // each request gets a new branch, which is also stored.
        if (viaHeader == null || call.hasRemoteContactAddress()) {
            viaHeader = sipHeaderFactory.createViaHeader(call.getLocalHost(), 
                listPort, transport, createBranchId());
            call.setLocalViaHeader(viaHeader);
        }
        else
            viaHeader = (ViaHeader)viaHeader.clone();
        
        ArrayList via = new ArrayList();
        via.add(viaHeader);
        
        Request request = new Request(uri, requestName, callIdHeader, cseq, 
            fromHeader, toHeader, via, maxForward);

        SipURI contactUri = sipAddressFactory.createSipURI(call.getLocalParty(), 
            call.getLocalHost());
        if (listPort != DEFAULT_PORT)
            contactUri.setPort(listPort);
        if (!"UDP".equals(transport))
            contactUri.setTransportParam(transport);
        Address address = sipAddressFactory.createAddress(contactUri);
        ContactHeader contactHeader = sipHeaderFactory.createContactHeader(address);
        request.addHeader(contactHeader);
        
        UserAgentHeader uaHeader = sipHeaderFactory.createUserAgentHeader(productName);
        request.addHeader(uaHeader);
        
        // The call must already have a transaction with a dialog; a call without one throws here,
        // which callers catch.
        Dialog dialog = call.getTransaction().getDialog();
        Iterator routeSet = dialog.getRouteSet();
        // i counts the routes, so that only the first route can be treated as a strict router and
        // an empty route set can fall back to the router address.
        int i = 0;
        RouteHeader replaced = null;
        while (routeSet.hasNext()) {
            RouteHeader route = (RouteHeader)routeSet.next();
            Address routeAddress = route.getAddress();
            SipURI routeUri = (SipURI)routeAddress.getURI();
            if (i == 0 && !routeUri.hasLrParam()) { // Check rfc2543 compatibility
                // Strict router: its URI becomes the Request-URI and the
                // remote target moves to the end of the route set
                request.setRequestURI(routeUri);
                routeAddress.setURI(uri);
                replaced = route;
            }
            else
                request.addHeader(route);
            i++;
        }
        // The rewritten strict-router route, now holding the remote target, is appended after all
        // other routes.
        if (replaced != null)
            request.addHeader(replaced);
        if (i == 0) { // No route set: use the configured router
            String router = call.getRouterAddress();
            if (router != null)
                request.addHeader(createRouteHeader(router));
        }
        
        // Only outgoing calls reuse credentials, since only they were challenged by the remote
        // side.
        if (call.getDirection() == SipCall.OUTGOING) {
            AuthorizationHeader auth = call.getAuthorizationHeader();
            if (auth != null)
                request.addHeader(auth);
        }
        
        return request;
    }
    
    /**
     * Sends CANCEL request
     */
    public void sendCancel(SipCall call) {
        try {
            // A CANCEL reuses the current CSeq number, the one carried by the INVITE being
            // cancelled.
            Request request = createRequest("CANCEL", call.getSeqNumber(), call);
            ClientTransaction transaction = sipStack.getNewClientTransaction(request);
            if (transaction != null)
                transaction.sendRequest();
        }
        catch (Exception e) {}
    }
    
    /**
     * Sends ACK request
     */
    public void sendAck(SipCall call, byte[] content, int seqNumber) {
        // The caller supplies the CSeq, which must match the INVITE being acknowledged. The ACK is
        // sent by the dialog, not through a new client transaction, and errors are ignored.
        try {
            Request request = createRequest("ACK", seqNumber, call);
            if (content != null) {
                ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
                request.setContentType(contentType);
                request.setContent(content);
            }
            
            Dialog dialog = call.getTransaction().getDialog();
            dialog.sendAck(request);
        }
        catch (Exception e) {}
    }
    
    /**
     * Parses a complete request text and prepares it to go out: its Request-URI becomes the remote
     * target, the local host and a new Via are derived from the call's received address, and its
     * Contact is replaced by the local one. sendRequest(call, content) must follow to send it.
     */
    public Request createRequest(SipCall call, String requestInfo) throws Exception {
        Request request = (Request)Message.parseMessage(requestInfo);
        call.setRemoteContactAddress((SipURI)request.getRequestURI());
        
        call.setLocalHost(getLocalInetAddress(
            call.getReceivedAddress(), true).getHostAddress());
        
        ViaHeader viaHeader = sipHeaderFactory.createViaHeader(call.getLocalHost(), 
            listPort, transport, createBranchId());
        call.setLocalViaHeader(viaHeader);
        
        request.removeHeader("Contact");
        SipURI contactUri = sipAddressFactory.createSipURI(call.getLocalParty(), 
            call.getLocalHost());
        if (listPort != DEFAULT_PORT)
            contactUri.setPort(listPort);
        if (!"UDP".equals(transport))
            contactUri.setTransportParam(transport);
        Address address = sipAddressFactory.createAddress(contactUri);
        ContactHeader contactHeader = sipHeaderFactory.createContactHeader(address);
        request.addHeader(contactHeader);
        
        call.setRequest(request);
        return request;
    }
    
    /**
     * Sends the request that createRequest(call, text) stored, with the given bytes as an
     * application/sdp body, and keeps the new transaction on the call.
     */
    public void sendRequest(SipCall call, byte[] content) throws Exception {
        Request request = call.getRequest();
        ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
        request.setContentType(contentType);
        request.setContent(content);
        ClientTransaction transaction = sipStack.getNewClientTransaction(request);
        transaction.sendRequest(); // send the request out on the wire
        call.setTransaction(transaction);
    }
    
    /**
     * Processes the timeout event
     */
    public void processTimeout(Transaction transaction) {
        // Timeouts are dispatched by request method in the same way as responses.
        Request req = transaction.getRequest();
        CallIdHeader callIdHeader = (CallIdHeader)req.getHeader("Call-ID");
        String callId = callIdHeader.getCallId();
        
        // REGISTER timeout handling
        if (req.getMethod().equals("REGISTER")) {
            // A REGISTER timeout is passed to the Registration found by Call-ID; unknown Call-IDs
            // are ignored.
            Registration reg = (Registration)registrations.get(callId);
            if (reg != null)
                reg.processTimeout();
        }
        else if (req.getMethod().equals("MESSAGE")) {
            // MESSAGE timeout handling
            if (listener != null && !listener.processTimeout(callId))
                ;
        }
        else if (req.getMethod().equals("CANCEL")) {
            // CANCEL timeout
            activeCalls.remove(callId);
        }
        else {
            // Other requests
            SipPort sipPort = (SipPort)activeCalls.get(callId);
            // Other requests report the timeout to the call's port, if it is still mapped.
            if (sipPort != null)
                sipPort.processTimeout(callId);
        }
    }

    /**
     * Hook for tracing requests; does nothing by default.
     * 
     * @param req request
     * @param in true if message received
     */
    public void toLog(Request req, boolean in) {}
     
    /**
     * Hook for tracing responses; does nothing by default.
     * 
     * @param resp response
     * @param in true if message received
     */
    public void toLog(Response resp, boolean in) {}

    /**
     * Gets contact address for the local user
     * 
     * @param alias
     * @return always null
     */
    public SipURI getContactUri(String alias) {
        return null;
    }
    
    /**
     * Registrations keyed by the Call-ID of their REGISTER; getNewRegistrationId rekeys an entry
     * when its Call-ID changes.
     */
    private HashMap registrations = new HashMap(); // call-Id -> Registration
    /**
     * "login@address" key to Registration, filled through addRegistration; registration lookups
     * throughout the endpoint use this key form.
     */
    private HashMap registeredUas = new HashMap();
    private HashMap registeredHosts = new HashMap(); // IP address -> Registration
    
    /**
     * Retrieves called party
     * 
     * @param call call instance
     */
    public String getCalledParty(SipCall call) {
        // The called name is returned only when it differs from the called user, is non-empty and
        // the call's registration key is present. Otherwise the called user is returned, or ""
        // when there is none.
        if (call == null)
            return "";
        String user = call.getCalledParty();
        if (user == null)
            return "";
        String cname = call.getCalledName();
        if (!user.equals(cname) && cname != null && cname.length() != 0) {
            String key = call.getRegKey();
            return (key != null && registeredUas.containsKey(key)) ? 
                cname : user;
        }
        return user;
    }
    
    /**
     * Registers with the SIP server given by the parameters
     * 
     * @param parameters
     * @return Register ID
     */
    public String register(Map parameters, boolean sync) throws Exception {
        // Set up the parameters array
        int[] prms = (int[])parameters.get("H323_PARAMETERS");
        // Missing parameters are filled with the defaults, and the map is updated so the caller
        // sees what was used. The registration lifetime defaults to 60 seconds here.
        if (prms == null) {
            prms = DEFAULT_PARAMETERS;
            parameters.put("H323_PARAMETERS", prms);
            parameters.put("H323_CAPABILITIES", DEFAULT_CAPABILITIES);
        }
        Integer expires = (Integer)parameters.get("sip.reg_expires");
        if (expires == null)
            expires = 60;
        
        // Extract parameters
        String address = (String)parameters.get("h323.gatekeeper");
        String user = (String)parameters.get("sip.user");
        String login = (String)parameters.get("h323.gk_login");
        String passw = (String)parameters.get("h323.gk_password");
        if (passw == null)
            passw = "";
        String proxy = (String)parameters.get("sip.outbound_proxy");
        // The proxy credentials are the same login and password as the registrar's.
        String plogin = login;
        String ppass = passw;
        String router = (String)parameters.get("RTP_PROXY_ADDRESS");
        
        return register(address, user, login, passw, expires.intValue(), proxy, plogin, ppass, router,
                        sync, false, true);
    }
    
    /**
     * Registers with the given SIP server
     * 
     * @param address
     * @param user
     * @param login
     * @param pass
     * @param proxy
     * @param router
     * @param ttl
     * @return Register ID
     */
    public String register(String address, String user, String login, String pass, 
    		int ttl, String proxy, String proxyLogin, String proxyPass, String router,
                           boolean sync, boolean master, boolean autoretry) throws Exception {
        String key = login + '@' + address;
        Registration reg = (Registration)registeredUas.get(key);

        // A running registration with the same login and password is reused: "OK" returns the key,
        // and any other state is thrown as an error. A zero or negative ttl or changed credentials
        // cancel it and wait for it to end before going on.
        if (reg != null && reg.isRunning()) {
            if (ttl <= 0 || !login.equals(reg.getAuthName()) ||
            	!pass.equals(reg.getUserPassword())) {
                reg.cancelRegistration(true);
                try {
                    reg.join();
                }
                catch (InterruptedException e) {}
            }
            else {
                String state = reg.getErrorMessage();
                if ("OK".equals(state))
                    return key;
                if (sync)
                    state += ". Reconnecting in progress";
                throw new Exception(state);
            }
        }
        // A ttl of 0 is an unregister request; it stops after any running registration is
        // cancelled.
        if (ttl == 0)
            return key; // Unregister request
        
        reg = new Registration(this, address, user, login, pass, ttl, proxy, proxyLogin, proxyPass, 
            router, productName);
        // Mapped before the result is checked, so REGISTER responses arriving during the
        // synchronous wait can reach it through processResponse.
        registrations.put(reg.getCallId(), reg);
        // In sync mode anything but 200 unmaps the registration and throws its error message, and
        // the registration never starts.
        if (sync && reg.getRegistrationResult() != 200) {
            registrations.remove(reg.getCallId());
            throw new Exception(reg.getErrorMessage());
        }
        
        // After a successful synchronous registration, the registrar's resolved IP becomes
        // outboundServer, which steers local address selection for later calls and messages.
        if (sync)
            outboundServer = InetAddress.getByName(reg.getURI().getHost()).getHostAddress();

        reg.setAutoRetry(autoretry);
        reg.start();
        
        return key;
    }

    /**
     * Cancels the local registration
     */
    private void cancelRegistration(String username, String address, boolean unreg) {
        // Does nothing when no Registration is stored under the key; unreg is passed on to decide
        // whether the server is told.
        String key = username + '@' + address;
        Registration reg = (Registration)registeredUas.get(key);
        if (reg != null)
            reg.cancelRegistration(unreg);
    }
    
    /**
     * Allows to register remote User Agent
     */
    public void addRegistration(String key, Registration reg) {
        registeredUas.put(key, reg);
    }
    
    /**
     * Allows to unregister remote User Agent
     */
    public void removeRegistration(String key) {
        // Removing a UA also drops its Call-ID and host entries, so its responses and its messages
        // are no longer accepted.
        Registration reg = (Registration)registeredUas.remove(key);
        if (reg != null) {
            registrations.remove(reg.getCallId());
            registeredHosts.remove(reg.getRegisteredAddress());
        }
    }
    
    /**
     * Entries here let processRequest accept MESSAGE requests from that source address and let
     * onConnectionLost find the registration.
     */
    public void addRegistrationAddress(String addr, Registration reg) {
        registeredHosts.put(addr, reg);
    }

    /**
     * Creates new Call-ID for the registration
     */
    public CallIdHeader getNewRegistrationId(Registration reg) {
        // The old Call-ID is unmapped before the new one is added, so late responses to the
        // previous REGISTER are ignored.
        registrations.remove(reg.getCallId());
        CallIdHeader callIdHeader = new CallIdHeader(createCallId());
        registrations.put(callIdHeader.getCallId(), reg);
        return callIdHeader;
    }

    public void onRegistrationFound(String key) {
        if (listener != null)
            listener.onRegistrationFound(key);
    }
    
    /**
     * Performs actions when the Registration is lost
     */
    public void onRegistrationLost(String key) {
    	if (listener != null)
    		listener.onRegistrationLost(key);
    }
    
    /**
     * Called after the TCP connection has been lost with a source client.
     * 
     * @param addr host address and port of the client connection
     */
    public void onConnectionLost(String addr) {
        // Unregister if reg address
        int n = addr.indexOf(':');
        if (n != -1)
            addr = addr.substring(0, n);
        Registration registration = (Registration)registeredHosts.get(addr);
        if (registration != null)
            registration.cancelRegistration(false);
    }
    
    /**
     * Add Authorization header.
     * 
     * @param request request
     * @param wwwauth WWW authorization header
     * @return the added header
     */
    public AuthorizationHeader addAuthorizationHeader(Request request, 
            WWWAuthenticateHeader wwwauth, String user, String pass) throws Exception {
        // The header type follows the challenge: Proxy-Authenticate produces Proxy-Authorization,
        // WWW-Authenticate produces Authorization.
        String scheme = wwwauth.getScheme();
        AuthorizationHeader auth;
        if (wwwauth instanceof ProxyAuthenticateHeader)
            auth = sipHeaderFactory.createProxyAuthorizationHeader(scheme);
        else
            auth = sipHeaderFactory.createAuthorizationHeader(scheme);
        auth.setUsername(user);
        
        // Basic sends the password itself; every other scheme is treated as Digest with the
        // challenge's realm, nonce, opaque and algorithm echoed back.
        if (scheme.equals("Basic"))
            auth.setPassword(pass);
        else {
            String realm = wwwauth.getRealm();
            String qop = wwwauth.getQop();
            String opaque = wwwauth.getOpaque();
            String alg = wwwauth.getAlgorithm();
            String nonce = wwwauth.getNonce();
            String uristr = request.getRequestURI().toString();
            
            auth.setURI(uristr);
            auth.setRealm(realm);
            auth.setNonce(nonce);
            if (opaque != null)
                auth.setOpaque(opaque);
            if (alg != null)
                auth.setAlgorithm(alg);
            
            // The client nonce is a fresh Call-ID-style random string, sent when qop is present or
            // the algorithm is MD5-sess.
            String cnonce = createCallId();
            if (qop != null && qop.length() > 0) {
                // A qop list with several options is narrowed to "auth", e.g. "auth,auth-int"
                // becomes "auth"; the nonce count is fixed at 1, matching the "00000001" in
                // getDigest.
                if (qop.toLowerCase().indexOf(',') != -1)
                    qop = "auth";
                auth.setQop(qop);
                auth.setCNonce(cnonce);
                auth.setNonceCount(1);
            }
            
            if ("MD5-sess".equalsIgnoreCase(alg)) {
                auth.setCNonce(cnonce);
            }
            
            // The digest is computed over the method and Request-URI string already set on the
            // request with an empty body, so the header must be added after the Request-URI is
            // final.
            String r = getDigest(user, pass, realm, request.getMethod(), uristr, nonce, 
                cnonce, qop, alg, new byte[0]);
            auth.setResponse(r);
        }
        
        request.addHeader(auth);
        return auth;
    }
    
    /**
     * Sends an already built request in a new client transaction created with the extra flag set
     * to true.
     */
    public void sendRequest(Request request) throws Exception {
        ClientTransaction transaction = sipStack.getNewClientTransaction(request, true);
        transaction.sendRequest();
    }
    
    public void closeConnection(Request request) throws Exception {
        sipStack.closeMessageChannel(request);
    }

    /**
     * Passes no Reply-To.
     */
    private String sendMessage(String callId, SipURI uri, SipURI toUri, SipURI fromUri, String proxyAddress, 
                               Object content, int contentLength, String type, String subtype) throws Exception {
        return sendMessage(callId, uri, toUri, fromUri, proxyAddress, content, contentLength, type, subtype, null);
    }
    
    /**
     * A null Call-ID makes the private overload create a fresh one.
     */
    public String sendMessage(SipURI uri, SipURI toUri, SipURI fromUri, String proxyAddress, 
                               Object content, int contentLength, String type, String subtype) throws Exception {
        return sendMessage(null, uri, toUri, fromUri, proxyAddress, content, contentLength, type, subtype);
    }
    
    /**
     * Builds and sends a standalone MESSAGE with CSeq 1 and returns its Call-ID, which the
     * listener uses to match the response or timeout reported through processResponse and
     * processTimeout.
     */
    private String sendMessage(String callId, SipURI uri, SipURI toUri, SipURI fromUri, String proxyAddress, 
                               Object content, int contentLength, String type, String subtype, 
                               SipURI replyTo) throws Exception {
        ToHeader to = sipHeaderFactory.createToHeader(sipAddressFactory.createAddress(toUri), null);
        FromHeader from = sipHeaderFactory.createFromHeader(sipAddressFactory.createAddress(fromUri), createTag());
        if (callId == null)
            callId = createCallId();
        CallIdHeader callIdHeader = sipHeaderFactory.createCallIdHeader(callId);
        CSeqHeader cseq = sipHeaderFactory.createCSeqHeader(1, "MESSAGE");
        MaxForwardsHeader maxForward = sipHeaderFactory.createMaxForwardsHeader(70);
        ArrayList via = new ArrayList();
        // The Via host is the local interface facing outboundServer when one is set, otherwise
        // facing the destination host.
        String remoteAddress = outboundServer != null ? outboundServer : uri.getHost();
        via.add(sipHeaderFactory.createViaHeader(getLocalInetAddress(remoteAddress, true).getHostAddress(), 
                                                 listPort, transport, createBranchId()));
        
        Request request = new Request(uri, "MESSAGE", callIdHeader, cseq,
                                      from, to, via, maxForward);
        
        if (proxyAddress != null && proxyAddress.length() > 0)
            request.addHeader(createRouteHeader(proxyAddress));
        addOutboundRouteHeaders(request);

        if (replyTo != null) {
            ReplyToHeader replyToHeader = sipHeaderFactory.createReplyToHeader(sipAddressFactory.createAddress(replyTo));
            request.addHeader(replyToHeader);
        }
        
        UserAgentHeader uaHeader = sipHeaderFactory.createUserAgentHeader(productName);
        request.addHeader(uaHeader);
        
        ContentTypeHeader contentTypeHeader = sipHeaderFactory.createContentTypeHeader(type, subtype);
        request.setContentType(contentTypeHeader);
        request.setContent(content);
        // The Content-Length is set from the caller's value instead of being derived from the
        // content object.
        ContentLengthHeader contentLengthHeader = sipHeaderFactory.createContentLengthHeader(contentLength);
        request.setContentLength(contentLengthHeader);
        
        toLog(request, false);
        
        ClientTransaction transaction = sipStack.getNewClientTransaction(request);
        transaction.sendRequest(); // send the request out on the wire
        return callIdHeader.getCallId();
    }
    
    /**
     * MESSAGE requests waiting for a final answer, keyed by Call-ID or by the id returned from
     * SipDevice.deliverMessage.
     */
    private HashMap messages = new HashMap();
    
    public String sendMessage(String callId, String dest, String orig, Object content, int contentLength, String type, String subtype) throws Exception {
        // Resolve addresses
        int n = dest.indexOf('@');
        String addr = dest;
        if (n != -1) {
            addr = dest.substring(n + 1);
            dest = dest.substring(0, n);
        }
        String regid = getRegistrationId();
        if (regid.length() > 0) {
            Registration reg = (Registration)registeredUas.get(regid);
            if (reg != null) {
                SipURI uri = sipAddressFactory.createSipURI(dest, reg.getURI().getHost());
                uri.setPort(reg.getURI().getPort());
                // The transport parameter is set here even for UDP, unlike the direct path below.
                uri.setTransportParam(transport);
                SipURI toUri = uri;
                SipURI fromUri = sipAddressFactory.createSipURI(orig, uri.getHost());
                return sendMessage(callId, uri, toUri, fromUri, null, content, contentLength, type, subtype);
            }
        }
        else if (n != -1) {
            SipURI uri = sipAddressFactory.createSipURI(dest, addr);
            if (!"UDP".equals(transport))
                uri.setTransportParam(transport);
            SipURI toUri = sipAddressFactory.createSipURI(dest, addr);
            try {
                SipURI fromUri = sipAddressFactory.createSipURI(orig, getLocalAddress(addr, true));
                return sendMessage(callId, uri, toUri, fromUri, null, content, contentLength, type, subtype);
            } catch (Exception e) {
                return null;
            }
        }
        
        // Returns null when a registration id exists but has no Registration object, or when there
        // is no registration and the destination has no host.
        return null;
    }
    
    public String deliverMessage(Request request, ServerTransaction transaction) {
        FromHeader from = (FromHeader)request.getHeader("From");
        SipURI fromUri = (SipURI)from.getAddress().getURI();
        
        ToHeader to = (ToHeader)request.getHeader("To");
        SipURI toUri = (SipURI)to.getAddress().getURI();
        
        ContentTypeHeader ctype = (ContentTypeHeader)request.getHeader("Content-Type");
        
        ViaHeader via = (ViaHeader)request.getHeader("Via");
        
        String received = request.getReceivedAddress();
        int port = via.getPort();
        if (port != -1)
            received += ":" + port;
        
        try {
            String regid = getRegistrationId();
            if (regid.length() > 0) {
                Registration reg = (Registration)registeredUas.get(regid);
                if (reg != null) {
                    // A message that came from the registrar itself is not sent back to it; null
                    // makes the caller answer 404.
                    if (received.equals(reg.getServerAddress()))
                        return null; // Send "404"
                    // The message is forwarded to the registrar with the original To user, From
                    // and body, under a new Call-ID whose value is returned.
                    SipURI sipUri = sipAddressFactory.createSipURI(toUri.getUser(), reg.getServerAddress());
                    if (!"UDP".equals(transport))
                        sipUri.setTransportParam(transport);
                    return sendMessage(null, sipUri, toUri, fromUri, null, 
                            request.getContent(), request.getContentLength(), ctype.getContentType(), ctype.getContentSubType());
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    
    public boolean processMessageResponse(String callId, int statusCode) {
        // A 100 leaves the stored request in place because a final answer is still to come; any
        // other code removes it and sends the final response. It returns false when nothing is
        // pending under the id.
        RequestEvent req;
        if (statusCode == 100)
            req = (RequestEvent)messages.get(callId);
        else
            req = (RequestEvent)messages.remove(callId);

        if (req == null)
            return false;
        
        try {
            Response res = createResponse(statusCode, req.getRequest());
            req.getServerTransaction().sendResponse(res);
            toLog(res, false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    
    public boolean processMessageTimeout(String callId) {
        // A pending MESSAGE that times out is answered 408 and forgotten; it returns false if the
        // id was already answered.
        RequestEvent req = (RequestEvent)messages.remove(callId);
        if (req == null)
            return false;
        
        try {
            // Send response code 408 (timeout)
            Response res = createResponse(408, req.getRequest());
            req.getServerTransaction().sendResponse(res);
            toLog(res, false);
        }
        catch (Exception e) { e.printStackTrace(); }
        
        return true;
    }
    
    public void addOutboundRouteHeaders(Request request) throws ParseException {
        if (outboundProxy != null && 
            !"WSS".equals(transport) && 
            !"WS".equals(transport))
            // No outbound proxy route over WebSocket transports
            request.addHeader(createRouteHeader(outboundProxy));
    }
    
    private RouteHeader createRouteHeader(String host) throws ParseException {
        String uri = "sip:" + host + ";transport=" + transport;
        Address routeAddress = sipAddressFactory.createAddress(uri);
        return sipHeaderFactory.createRouteHeader(routeAddress);
    }

    /**
     * Lower-case hex digits indexed by a nibble value, used by encode.
     */
    final static char DCHAR[] = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    
    /**
     * Computes an RFC 2617 digest response: HA1 = MD5(user:realm:pass) and HA2 = MD5(method:uri),
     * plus MD5(body) when qop is auth-int. MD5-sess rehashes HA1 with the nonce and cnonce. With
     * qop the result is MD5(HA1:nonce:00000001:cnonce:qop:HA2), otherwise MD5(HA1:nonce:HA2).
     */
    public static String getDigest(String user, String pass, String realm, 
            String method, String uri, String nonce, String cnonce, String qop,
            String alg, byte[] body) throws Exception {
        // One MessageDigest serves every step, which works because each digest() call resets it
        // before the next update.
        MessageDigest md = MessageDigest.getInstance("MD5");
        String a1 = user + ':' + realm + ':' + pass;
        String a2 = method + ':' + uri;
        if ("auth-int".equalsIgnoreCase(qop))
            a2 += ':' + encode(body, md);
        
        String r1 = encode(a1, md);
        String r2 = encode(a2, md);
        if ("MD5-sess".equalsIgnoreCase(alg)) {
            String a3 = r1 + ':' + nonce + ':' + cnonce;
            r1 = encode(a3, md);
        }
        
        String r3;
        if (qop != null && qop.length() > 0)
            r3 = r1 + ':' + nonce + ':' + "00000001" + ':' + cnonce + ':' + qop + ':' + r2;
        else
            r3 = r1 + ':' + nonce + ':' + r2;
        
        return encode(r3, md);
    }
    
    private static String encode(String str, MessageDigest md) {
        return encode(str.getBytes(), md);
    }
    
    /**
     * Each byte gives two hex characters. The byte is sign-extended to int before the shift, so
     * masking with 0xF after >>> 4 still yields the high nibble; e.g. byte 0xA7 (-89) gives 'a'
     * then '7'.
     */
    private static String encode(byte[] data, MessageDigest md) {
        md.update(data);
        byte b[] = md.digest();
        StringBuffer stringbuffer = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            stringbuffer.append(DCHAR[b[i] >>> 4 & 0xF]);
            stringbuffer.append(DCHAR[b[i] & 0xF]);
        }
        return stringbuffer.toString();
    }
}
