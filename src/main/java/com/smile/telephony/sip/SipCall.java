/*
 * Holds the state of one SIP call session, built from the INVITE that starts it. The constructor
 * caches the To, From and Contact headers and then parses the request in one of two ways. For
 * incoming calls, the request URI gives the local party and From gives the remote party. For
 * outgoing calls, To gives the remote party and Contact gives the local party. Setters later
 * update tags, transaction, SDP and remote agent data, and the direction-based getters map local
 * and remote fields onto calling and called roles. setCallInfo exports the collected values as
 * "cti." and "sip." entries and may set the router address that getRemoteAddress then prefers.
 */
package com.smile.telephony.sip;

import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.TelURL;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.ServerHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.UserAgentHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.Transaction;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

/**
 * This class stores the information required for the call
 * session.
 */
public class SipCall {

  /** Direction of call: incoming to SIP endpoint from SIP address */
	public final static int INCOMING = 1;

  /** Direction of call: outgoing from SIP endpoint to SIP address */
	public final static int OUTGOING = 2;
	
	private Request request;
	private Transaction transaction;
	/**
	 * Set from the request URI for outgoing calls and replaced by the Contact URI whenever
	 * setRemoteContactAddress runs.
	 */
	private SipURI remoteURI;
	private ToHeader toHeader;
	private FromHeader fromHeader;
	private ContactHeader contactHeader;
  private ViaHeader localViaHeader;
	private AuthorizationHeader auth;
	
	private String redirectionNumber;
	private String redirectionHost;
	private String redirectionReason;

	private String originalCalledUser;
	private String originalCalledHost;
	private String originalRedirectionReason;
	
	private String localName;
	private String localUser;
	private String localHost;
	private String remoteName;
	private String remoteUser;
	private String remoteHost;
	private String regKey;
	/**
	 * Remains null when the only known host ends with ".invalid", because no lookup is attempted
	 * for such hosts.
	 */
	private InetAddress contactAddress;
	private int contactPort;
	private String receivedAddress;
  private String transport;
  private int receivedPort;
  private int remotePort;

	/**
	 * Filled only for incoming calls and compared with the request URI user to detect retargeting;
	 * isLocalUser also accepts this value.
	 */
	private String toUser;
	private String toHost;

	/**
	 * Set only by a successful isLocalUser call and exported by setCallInfo when present.
	 */
	private String remoteLogin;
	
  private URI remoteSipAddress;
	private boolean remoteContactAddress;
	private String remoteTag;
	private String localTag;

	private int direction;

	private int seqNumber;
	
  private String user;
  private String pass;
  
  private String proxyLogin;
  private String proxyPassword;
  
  private UserAgentHeader uah;
  private ServerHeader ush;
	/**
	 * Holds either "host" or "host:port"; getRemoteAddress strips the port, and setCallInfo may
	 * fill it from the received source.
	 */
	private String routerAddress;
	private String remoteAddress;
	private long timestamp = System.currentTimeMillis();
	
	private Hashtable altCalls;
  private SdpInfo localSDPInfo;
  private SdpInfo remoteSDPInfo;
	
  /**
   * This constructor creates a SipCall instance for the 
   * specified initial INVITE request.
   * 
   * @param request The INVITE request
   * @param transaction The transaction of the request
   * @param direction The direction of the call, outgoing or incoming
   * @param remoteHostAddress The remote host address to place the outgoing call
   * @throws UnknownHostException Host is unknown
   */
	public SipCall(Request request, Transaction transaction, int direction, String remoteHostAddress) 
			throws UnknownHostException {
	  
		this.request = request;
		this.transaction = transaction;
		this.direction = direction;
		
		// These headers are read before parsing because both parse methods dereference them: To
		// and From must be present, and outgoing requests also need Contact.
		toHeader = (ToHeader) request.getHeader("To");
		fromHeader = (FromHeader) request.getHeader("From");
		contactHeader = (ContactHeader) request.getHeader("Contact");
		
		if (direction == INCOMING) {
			parseIncomingRequest();
		}
		else {
			parseOutgoingRequest();
			// Runs after parseOutgoingRequest because remoteURI is only set there; if the explicit
			// host or the URI host cannot be resolved, UnknownHostException aborts construction.
			contactAddress = InetAddress.getByName(remoteHostAddress != null ? remoteHostAddress : remoteURI.getHost());
		}
	}
	
	private void parseIncomingRequest() throws UnknownHostException {
		URI requestUri = request.getRequestURI();
		
    // The request URI names the local party; a TelURL yields only a number and leaves localHost
    // null.
    if (requestUri instanceof SipURI) {
  		localUser = ((SipURI)requestUri).getUser();
  		localHost = ((SipURI)requestUri).getHost();
    }
    else if (requestUri instanceof TelURL) {
      localUser = ((TelURL)requestUri).getPhoneNumber();
    }
    
    URI localSipAddress = toHeader.getAddress().getURI();
    if (localSipAddress instanceof SipURI) {
      toUser = ((SipURI)localSipAddress).getUser();
      // A To user differing from the request URI user means the call was retargeted. For example,
      // request URI user "200" with To user "100" gives originalCalledUser "100".
      if (localUser != null && !localUser.equals(toUser)) originalCalledUser = toUser;
      toHost = ((SipURI)localSipAddress).getHost();
      // A null localHost also counts as a differing host here, so a Tel request URI with a SIP To
      // header always records originalCalledHost.
      if (localHost == null || !localHost.equals(toHost)) originalCalledHost = toHost;
    }
    else if (localSipAddress instanceof TelURL) {
      toUser = ((TelURL)localSipAddress).getPhoneNumber();
      if (localUser != null && !localUser.equals(toUser)) originalCalledUser = toUser;
    }
		
		localName = toHeader.getAddress().getDisplayName();
		remoteName = fromHeader.getAddress().getDisplayName();
		
		remoteSipAddress = fromHeader.getAddress().getURI();
		remoteTag = fromHeader.getTag();
		
    if (remoteSipAddress instanceof SipURI) {
      remoteUser = ((SipURI)remoteSipAddress).getUser();
      remoteHost = ((SipURI)remoteSipAddress).getHost();
    }
    else if (remoteSipAddress instanceof TelURL) {
      remoteUser = ((TelURL)remoteSipAddress).getPhoneNumber();
    }
    // Normalised to an empty string so the calling party of an incoming call is never null.
    if (remoteUser == null) remoteUser = "";
		
    if (contactHeader != null) {
  		// The Contact URI is cast to SipURI, so a non-SIP contact URI throws ClassCastException
  		// here.
  		setRemoteContactAddress((SipURI)contactHeader.getAddress().getURI());
    }
    
    ViaHeader via = (ViaHeader)request.getHeader("Via");
    transport = via.getTransport();
    remoteAddress = via.getHost();
    remotePort = via.getPort();
    // A port of -1 means the Via header gave none, so the default port for its transport is used.
    if (remotePort == -1) {
      remotePort = SipEndpoint.getDefaultPort(transport);
    }
    
    receivedPort = request.getReceivedPort();
    receivedAddress = request.getReceivedAddress();
		
    // Local numbering starts 25 above the incoming CSeq; for example, CSeq 1 gives 26.
    seqNumber = request.getSequenceNumber()+25;
    
    uah = (UserAgentHeader)request.getHeader("User-Agent");
    ush = (ServerHeader)request.getHeader("Server");
    
    // Each Diversion value is parsed by hand: the text between angle brackets is the URI, anything
    // up to ':' is dropped, and '@' splits number from host. The reason and counter parameters are
    // each read up to the next ';'. For example, "<sip:100@pbx>;reason=no-answer;counter=1" gives
    // number "100", host "pbx", reason "no-answer" and count 1.
    ListIterator diversion = request.getHeaders("Diversion");
    if (diversion != null && diversion.hasNext()) {
      // The initial value -1 ensures the first well-formed header always fills the redirection
      // fields; because the comparison below is strict, the earliest header wins among equal
      // counters.
      int c = -1;
      do {
        String str = diversion.next().toString();
        int n = str.indexOf('<');
        int m = str.indexOf('>');
        if (n != -1 && m != -1) {
          String host = null;
          String reason = null;
          String number = str.substring(n+1, m);
          n = number.indexOf(':');
          if (n != -1) number = number.substring(n+1);
          n = number.indexOf('@');
          if (n != -1) {
            host = number.substring(n+1);
            number = number.substring(0, n);
          }
          n = str.indexOf("reason=");
          if (n != -1) {
            reason = str.substring(n+7).trim();
            n = reason.indexOf(";");
            if (n != -1) reason = reason.substring(0, n).trim();
          }
          int cnt = 0;
          n = str.indexOf("counter=");
          if (n != -1) {
            String counter = str.substring(n+8).trim();
            n = counter.indexOf(";");
            if (n != -1) counter = counter.substring(0, n).trim();
            try { 
              // A missing or unparsable counter leaves cnt at 0, so the entry is treated as a
              // first redirection.
              cnt = Integer.parseInt(counter); 
            }
            catch (Exception e) {
            }
          }
          
          // An entry with counter 0 or 1 describes the first redirection. If it matches the
          // retargeted user found earlier, only its reason is kept; otherwise the first such entry
          // fills all three original fields.
          if (cnt <= 1) {
            if (number.equals(originalCalledUser)) {
              originalRedirectionReason = reason;
            }
            else if (originalCalledUser == null) {
              originalCalledUser = number;
              originalCalledHost = host;
              originalRedirectionReason = reason;
            }
          }
          
          // the diversion with the highest counter is the latest redirection
          if (cnt > c) {
            redirectionNumber = number;
            redirectionHost = host;
            redirectionReason = reason;
            c = cnt;
          }
        }
      } while (diversion.hasNext());
    }
    else {
      diversion = request.getHeaders("History-Info");
    }
    
    auth = (AuthorizationHeader)request.getHeader("Authorization");
	}
	
	private void parseOutgoingRequest() throws UnknownHostException {
    // For outgoing calls the request URI must be a SipURI, and its port becomes the contact port.
    remoteURI = (SipURI)request.getRequestURI();
    contactPort = remoteURI.getPort();
    
    localViaHeader = (ViaHeader)request.getHeader("Via");
    
    remoteSipAddress = toHeader.getAddress().getURI();
    // On outgoing calls the From tag is ours; the remote tag arrives later through setRemoteTag.
    localTag = fromHeader.getTag();
    
    seqNumber = request.getSequenceNumber();

    remoteName = toHeader.getAddress().getDisplayName();
    localName = fromHeader.getAddress().getDisplayName();
    
    // The Contact header, not From, supplies the local user and host for outgoing calls.
    SipURI localURI = (SipURI)contactHeader.getAddress().getURI();
    localUser = localURI.getUser();
    localHost = localURI.getHost();
    
    if (remoteSipAddress instanceof SipURI) {
      remoteUser = ((SipURI)remoteSipAddress).getUser();
      remoteHost = ((SipURI)remoteSipAddress).getHost();
    }
    else if (remoteSipAddress instanceof TelURL) {
      remoteUser = ((TelURL)remoteSipAddress).getPhoneNumber();
    }
	}
	
  /**
   * The table is created lazily and keyed by Call-ID, so adding a call with an existing Call-ID
   * replaces the earlier entry; getAlternateCalls returns null until the first add.
   */
  public void addAlternateCall(SipCall call) {
    if (altCalls == null) {
      altCalls = new Hashtable();
    }
    altCalls.put(call.getCallId(), call);
  }
  
  public Hashtable getAlternateCalls() {
    return altCalls;
  }
  
  public void setLocalSDPInfo(SdpInfo sdpInfo) {
    localSDPInfo = sdpInfo;
  }
  
  public SdpInfo getLocalSDPInfo() {
    return localSDPInfo;
  }
  
  public void setRemoteSDPInfo(SdpInfo sdpInfo) {
    remoteSDPInfo = sdpInfo;
  }
  
  public SdpInfo getRemoteSDPInfo() {
    return remoteSDPInfo;
  }
  
  public long getTimeStamp() {
    return timestamp;
  }
  
  public Request getRequest() {
    return request;
  }
  
  public void setRequest(Request r) {
    request = r;
  }
  
  public Transaction getTransaction() {
    return transaction;
  }
  
  public void setTransaction(Transaction t) {
    transaction = t;
  }
  
	public SipURI getRemoteURI() {
		return remoteURI;
	}

  public URI getRemoteAddressURI() {
    return remoteSipAddress;
  }
  
	public boolean hasRemoteContactAddress() {
		return remoteContactAddress;
	}

	/**
	 * Flags that a remote contact is known and makes its URI the target for getConnectedParty and
	 * the register key.
	 */
	public void setRemoteContactAddress(SipURI uri) throws UnknownHostException {
		remoteContactAddress = true;
		remoteURI = uri;
		String host = remoteURI.getHost();
		// Hosts ending in ".invalid" cannot be resolved, so the lookup is skipped and
		// contactAddress keeps its previous value.
		if (!host.endsWith(".invalid")) {
		  contactAddress = InetAddress.getByName(host);
		}
		contactPort = remoteURI.getPort();
		
		if (localUser != null) {
  		// Built only when the local user is known. For example, user "100", host "pbx" and port
  		// 5070 give "100@pbx:5070", and a port of 0 or less is omitted.
  		regKey = localUser+'@'+remoteURI.getHost();
  		if (contactPort > 0) {
  		  regKey += ":"+contactPort;
  		}
		}
	}

	public AuthorizationHeader getAuthorizationHeader() {
		return auth;
	}

	public void setAuthorizationHeader(AuthorizationHeader auth) {
		this.auth = auth;
	}
	
	public String getRegKey() {
	  return regKey;
	}
	
	public String getRemoteUserAgent() {
	  // User-Agent is preferred over Server, and the result is an empty string when neither header
	  // was seen.
	  String remoteua = "";
	  if (uah != null) {
	    remoteua = uah.getProduct();
	  }
	  else if (ush != null) {
	    remoteua = ush.getProduct();
	  }
	  return remoteua.trim();
	}
	
	public void setRemoteInfo(Response response) {
    // Both fields are overwritten, so a response without User-Agent clears the value taken from
    // the request.
    uah = (UserAgentHeader)response.getHeader("User-Agent");
    ush = (ServerHeader)response.getHeader("Server");
	}

	public void setRemoteTag(String tag) throws ParseException {
    remoteTag = tag;
    // Both tag setters write the To header, which is the remote side for outgoing calls and the
    // local side for incoming calls.
    toHeader.setTag(tag);
  }

  public void setLocalTag(String tag) throws ParseException {
    localTag = tag;
    toHeader.setTag(tag);
  }
  
	public String getRemoteTag() {
		return remoteTag;
	}
  
  public String getLocalTag() {
    return localTag;
  }
  
	public String getLocalParty() {
		return localUser;
	}

	public String getLocalHost() {
		return localHost;
	}
	
	public String getRemoteParty() {
	  return remoteUser;
	}

  public String getRemoteHost() {
    return remoteHost;
  }

	public String getCallingParty() {
		// Any direction other than INCOMING is treated as outgoing, with the local user as caller.
		return direction == INCOMING ? remoteUser : localUser;
	}

	public String getCalledParty() {
		return direction == INCOMING ? localUser : remoteUser;
	}
	
  public String getCallingName() {
    return direction == INCOMING ? remoteName : localName;
  }

  public String getCalledName() {
    return direction == INCOMING ? localName : remoteName;
  }

	public String getConnectedParty() {
		if (remoteURI == null) {
			return remoteUser;
		}
		// Prefers the user part of the current remote URI, which may be the Contact set later, and
		// falls back to the From or To user.
		String party = remoteURI.getUser();
		return party != null ? party : remoteUser;
	}

  public String getCallingPartyNumber() {
    if (direction == OUTGOING) {
      return localUser;
    }
    return remoteUser;
  }
  
  /**
   * Accepts an optional leading '+' followed only by digits, so "+4930" passes, "12a" fails and an
   * empty string passes.
   */
  private boolean isPhoneNumber(String number) {
     for (int i=0; i < number.length(); ++i) {
        char c = number.charAt(i);
        if (i == 0 && c == '+') continue;
        if (c < '0' || c > '9') return false;
     }
     return true;
  }
  
  public String getCallingHost() {
    return direction == INCOMING ? remoteHost : localHost;
  }

  public String getCalledHost() {
    return direction == INCOMING ? localHost : remoteHost;
  }
	
	public String getReceivedAddress() {
	  return receivedAddress;
	}
	
	public int getReceivedPort() {
	  return receivedPort;
	}
	
	public InetAddress getRemoteAddress() {
    // Preference order: the packet source for incoming calls, then the router address, then the
    // resolved contact address. Failed lookups silently fall through to the next choice, so the
    // result may be null.
    if (direction == INCOMING) {
      try {
        return InetAddress.getByName(receivedAddress);
      }
      catch (UnknownHostException e) {}
    }
    if (routerAddress != null) {
      String ipaddr;
      // Drops any port suffix, so "gw:5070" resolves "gw".
      int n = routerAddress.indexOf(':');
      if (n != -1) {
        ipaddr = routerAddress.substring(0, n);
      }
      else {
        ipaddr = routerAddress;
      }
      try {
        return InetAddress.getByName(ipaddr);
      }
      catch (UnknownHostException e) {}
    }
    return contactAddress;
	}
	
  public int getRemotePort() {
    // Incoming calls answer to the packet's source port rather than the advertised Contact port.
    return direction == INCOMING ? receivedPort : contactPort;
  }

  public String getRouterAddress() {
    return routerAddress;
  }
  
  public void setRouterAddress(String addr) {
    routerAddress = addr;
  }

  public void setLocalParty(String user) {
    localUser = user;
  }

  public void setLocalHost(String host) {
    localHost = host;
  }

  public String getCallId() {
		// Call-ID, To and From are read from the current request, not the headers cached at
		// construction, so they follow setRequest.
		return request.getCallId();
	}

	public ToHeader getToHeader() {
		return request.getTo();
	}

	public FromHeader getFromHeader() {
		return request.getFrom();
	}

	public int getDirection() {
		return direction;
	}
	
	public int getSeqNumber() {
		return seqNumber;
	}
	
	public void setSeqNumber(int n) {
	  seqNumber = n;
	}
	
  public void setUsername(String user) {
    this.user = user;
  }

  public void setPassword(String pass) {
    this.pass = pass;
  }

  public String getUsername() {
    return user;
  }
  
  public String getPassword() {
    return pass;
  }
  
  public void setProxyLogin(String login) {
    proxyLogin = login;
  }
  
  public void setProxyPassword(String pass) {
    proxyPassword = pass;
  }
  
  public String getProxyLogin() {
    return proxyLogin;
  }
  
  public String getProxyPassword() {
    return proxyPassword;
  }
  
  public ViaHeader getLocalViaHeader() {
    return localViaHeader;
  }
  
  public void setLocalViaHeader(ViaHeader via) {
    localViaHeader = via;
  }
  
  public void clear() {
  }
  
  public boolean isLocalUser(String user) {
    // On a match against the To user or the request URI user, the matched name is remembered as
    // the remote login for setCallInfo.
    if (!(user.equals(toUser) || user.equals(localUser))) {
      return false;
    }
    remoteLogin = user;
    return true;
  }
  
	public void setCallInfo(Hashtable info) {
	  info.put("cti.CallID", request.getCallId());
	  if (remoteLogin != null) {
	    info.put("cti.RemoteHostLogin", remoteLogin);
	  }
	  info.put("cti.RemoteHost", getRemoteAddress().getHostAddress());
	  info.put("cti.RemoteDevice", getRemoteUserAgent());
	  if (originalCalledUser != null) {
	    info.put("cti.OriginalCalledNumber", originalCalledUser);
	  }
	  if (originalCalledHost != null) {
	    info.put("cti.OriginalCalledHost", originalCalledHost);
	  }
	  if (originalRedirectionReason != null) {
	    info.put("cti.OriginalRedirectingReason", originalRedirectionReason);
	  }
	  if (redirectionNumber != null) {
	    info.put("cti.RedirectingNumber", redirectionNumber);
	  }
	  if (redirectionHost != null) {
	    info.put("cti.RedirectingHost", redirectionHost);
	  }
	  if (redirectionReason != null) {
	    info.put("cti.RedirectingReason", redirectionReason);
	  }
	  
	  String str = getCallingName();
	  // On incoming calls, a calling name that merely repeats the caller's number is left out.
	  if (str != null && (direction == OUTGOING || !str.equals(remoteUser))) 
	    info.put("cti.CallingName", str);
	  
    str = getCalledName();
    if (str != null) 
      info.put("cti.CalledName", str);
    
    str = getCallingHost();
    if (str != null) 
      info.put("cti.CallingHost", str);
    
    str = getCalledHost();
    if (str != null) 
      info.put("cti.CalledHost", str);
    
		if (direction == INCOMING) {
  		// Every extension header except Diversion and History-Info is copied as "sip." plus its
  		// name, and a later duplicate name overwrites an earlier one.
  		List extHeaders = request.getExtensionHeaders();
  		for (int i=0; i < extHeaders.size(); i++) {
  			Header header = (Header)extHeaders.get(i);
  			String hname = header.getHeaderName();
  			if (!hname.equals("Diversion") && !hname.equals("History-Info")) {
  			  info.put("sip."+hname, header.getValue());
  			}
  		}
  		
  		// no router needed when the Via address matches the source of the request
  		if (!remoteAddress.endsWith(".invalid")) {
    		try {
          InetAddress address = InetAddress.getByName(remoteAddress);
          // No router is recorded when the Via host resolves to the packet source, the ports match
          // or the transport is UDP, and either the Via address is private or the contact address
          // is public.
          if (address.getHostAddress().equals(receivedAddress)
              && (receivedPort == remotePort || "UDP".equals(transport))
              && (address.isSiteLocalAddress() || contactAddress != null && !contactAddress.isSiteLocalAddress())) 
          {
            return;
          }
        }
        catch (Exception e) {
        }
  		}
  		// In every other case, including a failed lookup or an ".invalid" Via host, replies are
  		// routed to the observed source as "address:port".
  		routerAddress = receivedAddress+':'+receivedPort;
		}
	}
	
	public boolean isSmileClient() {
	  String ua = getRemoteUserAgent();
	  return ua.startsWith("Smile");
	}
}
