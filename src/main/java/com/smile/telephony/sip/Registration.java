/*
 * Keeps one SIP account bound at a registrar by sending REGISTER requests and tracking the
 * answers. The constructor fixes the target URIs, Call-ID and first CSeq, and createRequest builds
 * a fresh request from them on each call. getRegistrationResult sends the first request and blocks
 * on this object's monitor until processResponse or processTimeout wakes it. After that, run()
 * refreshes the binding shortly before expiry, retries after failures, and reports found and lost
 * registrations to the endpoint. cancelRegistration sets ttl to zero, which stops the loop;
 * status, responseCode and ttl are shared between the caller's thread, the response callbacks and
 * this thread.
 */
package com.smile.telephony.sip;

import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ExpiresHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.MaxForwardsHeader;
import com.smile.telephony.sip.header.ProxyAuthenticateHeader;
import com.smile.telephony.sip.header.RouteHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.UserAgentHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.header.WWWAuthenticateHeader;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.ListIterator;

import smile.util.ResourceStore;

/**
 * A SIP registration, refreshed by its own thread
 */
public class Registration extends Thread {

  /**
   * Not registered
   */
  public final static int NOT_REGISTERED = 0;

  /**
   * Registering
   */
  public final static int AUTHORIZATION = 1;

  /**
   * Registered
   */
  public final static int REGISTERED = 2;

  /**
   * Registration lost
   */
  public final static int LOST_REGISTRATION = 3;

  /**
   * Unregistering
   */
  public final static int UNREGISTRATION = 4;

  /**
   * Timeout of the first registration request, ms
   */
  public final static int REQUEST_TIMEOUT = 60000;

  private SipEndpoint sip;

  private String address;

  private String user;

  private String auth;

  private String pass;

  private String rkey;

  /**
   * Expiry in seconds, sent in the Expires header; replaced by the server's granted value on the
   * first 200, and zero both ends the run loop and turns the next request into an unregistration.
   */
  private int ttl;

  private String proxy;

  private String proxyAuth;

  private String proxyPass;

  private SipURI uri;

  private SipURI toUri;

  private SipURI fromUri;

  private SipURI contactUri;

  private CallIdHeader callIdHeader;

  private UserAgentHeader uaHeader;

  private int status = NOT_REGISTERED;

  /**
   * Status code of the last response; run resets it to 0 before each send, so 0 after the wait
   * means nothing arrived in time.
   */
  private int responseCode;

  /**
   * Reported when no response and no exception replaced it.
   */
  private String errorMessage = "Timeout";

  private AuthorizationHeader authHeader;

  private int seqNumber;

  private String serviceAddress;

  private String routerAddress;

  private String serverAddress;

  private String registeredAddress;

  private boolean exitOnLost;

  private boolean cancelled;

  /**
   * Set when a 401/407 arrives while registered, so run logs and reports a reregistration after
   * the following 200.
   */
  private boolean rereg;

  /**
   * Last REGISTER sent from getRegistrationResult or run; kept so its connection can be closed on
   * cancellation.
   */
  private Request request = null;

  public Registration(SipEndpoint sip, String address, String user, String auth,
      String pass, int ttl, String proxy, String proxyAuth, String proxyPass,
      String router, String devinfo) throws Exception {
    this.sip = sip;
    this.address = address;
    this.user = user;
    this.auth = auth;
    this.pass = pass;
    this.ttl = ttl;
    this.proxy = proxy; // proxy can include login
    this.proxyAuth = proxyAuth;
    this.proxyPass = proxyPass;
    routerAddress = router;
    serverAddress = address;
    // rkey keeps the port, unlike serviceAddress, which is cut at the colon below.
    rkey = auth + '@' + address;
    serviceAddress = address;
    setName("Registration-" + serviceAddress);
	// 创建请求URI
    uri = (SipURI) SipEndpoint.sipAddressFactory.createURI("sip:" + serviceAddress);
    if (!"UDP".equals(sip.getTransport()))
      uri.setTransportParam(sip.getTransport());
	// 构造To头字段的SIP URI（使用用户的用户名和服务地址）
    toUri = SipEndpoint.sipAddressFactory.createSipURI(user, serviceAddress);
	// 构造From头字段的SIP URI（使用用户的用户名和服务地址）
    fromUri = SipEndpoint.sipAddressFactory.createSipURI(user, serviceAddress);
    // The request URI and the To and From URIs above were built with the port; only the bare host
    // is kept for choosing the local interface, e.g. "example.org:5080" becomes "example.org".
    int colon = serviceAddress.indexOf(':');
    if (colon != -1)
      serviceAddress = serviceAddress.substring(0, colon);
    callIdHeader = new CallIdHeader(sip.createCallId());
    seqNumber = sip.createSeqNumber();
    uaHeader = SipEndpoint.sipHeaderFactory.createUserAgentHeader(devinfo);
  }

  public void setAutoRetry(boolean mode) {
    // With auto retry off, run stops at the first failed refresh instead of entering the recovery
    // loop.
    exitOnLost = !mode;
  }

  /**
   * Each call makes a new From tag and Via branch and consumes one CSeq number, so successive
   * requests on the same Call-ID carry increasing sequence numbers.
   */
  public Request createRequest() throws Exception {
	// 创建To头字段
    ToHeader toHeader = SipEndpoint.sipHeaderFactory.createToHeader(SipEndpoint.sipAddressFactory
      .createAddress(toUri), null);
	// 创建From头字段
    FromHeader fromHeader = SipEndpoint.sipHeaderFactory.createFromHeader(SipEndpoint.sipAddressFactory
      .createAddress(fromUri), null);
	// 设置From头字段的tag参数
    fromHeader.setTag(sip.createTag());
    // A configured router address takes the place of the local interface address in both Contact
    // and Via.
    String localAddress = routerAddress != null && routerAddress.length() > 0 ?
    routerAddress : sip.getLocalInetAddress(serviceAddress, true).getHostAddress();
	// 使用用户的用户名和本地地址构造SIP URI，这个URI用于构造Contact头字段
    contactUri = SipEndpoint.sipAddressFactory.createSipURI(user, localAddress);
    // The port is only written into the Contact URI when the listener does not use the default
    // port.
    if (sip.getListenerPort() != SipEndpoint.DEFAULT_PORT)
      contactUri.setPort(sip.getListenerPort());
    if (!"UDP".equals(sip.getTransport()))
      contactUri.setTransportParam(sip.getTransport());
	// 创建Via头字段
    ViaHeader viaHeader = SipEndpoint.sipHeaderFactory.createViaHeader(localAddress, sip
      .getListenerPort(), sip.getTransport(), sip.createBranchId());
    ArrayList via = new ArrayList();
    via.add(viaHeader);
	// 创建CSeq头字段
    CSeqHeader cSeqHeader = SipEndpoint.sipHeaderFactory.createCSeqHeader(seqNumber++,
      "REGISTER");
	// 创建Expires头字段
    ExpiresHeader expiresHeader = SipEndpoint.sipHeaderFactory.createExpiresHeader(ttl);
	// 创建Max-Forwards头字段
    MaxForwardsHeader maxForward = SipEndpoint.sipHeaderFactory.createMaxForwardsHeader(70);
	// 构造Contact头字段
    Address contactAddress = SipEndpoint.sipAddressFactory.createAddress(user, contactUri);
    ContactHeader contactHeader = SipEndpoint.sipHeaderFactory
      .createContactHeader(contactAddress);
	// 构造消息，To头字段和From头字段都是相同的
    Request request = new Request(uri, "REGISTER", callIdHeader, cSeqHeader,
      fromHeader, toHeader, via, maxForward);
	// 添加Contact头字段
    request.addHeader(contactHeader);
	// 添加User-Agent头字段
    request.addHeader(uaHeader);
	// 添加Expires头字段
    request.addHeader(expiresHeader);
	// Allow头字段
    request.addHeader(SipEndpoint.sipHeaderFactory.createAllowHeader(
      "INVITE, ACK, OPTIONS, CANCEL, BYE, UPDATE, REFER, NOTIFY, INFO, SUBSCRIBE, MESSAGE"));
    if (proxy != null && proxy.length() > 0) {
      int at = proxy.indexOf('@');
      String paddr = at == -1? proxy : proxy.substring(at + 1);
	  // 创建Address对象来创建Route头字段
      Address routeAddress = SipEndpoint.sipAddressFactory.createAddress("sip:" + paddr +
        ";transport=" + sip.getTransport());
      RouteHeader routeHeader = SipEndpoint.sipHeaderFactory.createRouteHeader(routeAddress);
      request.addHeader(routeHeader);
    }
    sip.addOutboundRouteHeaders(request);
    return request;
  }

  /**
   * Performs the first registration and returns the status code that woke the waiter, or 0 if none
   * came within REQUEST_TIMEOUT.
   */
  public int getRegistrationResult() {
    try {
      request = createRequest();
      
      // Over WSS the credentials go out as a Basic Authorization header on the first request,
      // without waiting for a challenge.
      if("WSS".equals(sip.getTransport())){
      	authHeader = SipEndpoint.sipHeaderFactory.createAuthorizationHeader("Basic");
      	authHeader.setUsername(auth);
      	authHeader.setPassword(pass);
      	request.addHeader(authHeader);
      }
      // Holding the monitor across the send means the synchronized processResponse cannot call
      // notify before wait starts; wait then releases the monitor.
      synchronized (this) { // the response must not come before the wait
        sip.sendRequest(request);
        // 等待的时间为60秒
        waitForEvent(REQUEST_TIMEOUT);
      }
    }
    catch (Throwable e) {
      errorMessage = e.getMessage();
      ResourceStore.error("Registration Error: ", e);
    }
    return responseCode;
  }

  /**
   * An interrupt is swallowed, so the caller sees an early return exactly like a timeout.
   */
  private synchronized void waitForEvent(long time) {
    try {
      wait(time);
    }
    catch (InterruptedException ie) {
    }
  }

  /**
   * Wakes the waiter without touching responseCode, so the waiter sees the value left from before.
   */
  public synchronized void processTimeout() {
    errorMessage = "Request Timeout";
    notifyAll();
  }

  public synchronized void processResponse(Response response) {
    errorMessage = response.getReasonPhrase();
    responseCode = response.getStatusCode();
    if (responseCode == 200) {
		// 注销时不更新注册状态
      if (status != UNREGISTRATION) {
        ContactHeader ch = null;
        // First looks for a Contact whose URI equals the one this registration sent.
        ListIterator list = response.getHeaders("Contact");
		// 找到响应中与上面创建的contactUri相匹配的Contact头字段
        while (list.hasNext()) {
          ContactHeader c = (ContactHeader) list.next();
          if (contactUri.equals(c.getAddress().getURI())) {
            ch = c;
            break;
          }
        }
        // On the first success, the registrar host (port removed) is resolved to an IP address; if
        // resolution fails the host name is kept.
        if (status != REGISTERED) { // 尚未处于已注册状态
          registeredAddress = serverAddress;
          int colon = serverAddress.indexOf(':');
          if (colon != -1)
            registeredAddress = serverAddress.substring(0, colon);
          try {
            registeredAddress = InetAddress.getByName(registeredAddress).
              getHostAddress();
          }
          catch (Exception e) {
          }
          sip.addRegistrationAddress(registeredAddress, this);
          // Without an exact match, a Contact with the same host and port is accepted and its user
          // part replaces ours in later requests.
          if (ch == null) {
            list = response.getHeaders("Contact");
            while (list.hasNext()) {
              ContactHeader c = (ContactHeader) list.next();
              SipURI sipUri = (SipURI) c.getAddress().getURI();
              if (contactUri.getHost().equals(sipUri.getHost()) && // 如果没有上面匹配的Contact头字段，那么这里试着找到与上面创建的contactUri（也就是指contactUri的HOST部分相匹配的）
                contactUri.getPort() == sipUri.getPort()) { // 构造出来contactUri的PORT部分也相同
                String usr = sipUri.getUser();
                if (usr == null)
                  continue;
                user = usr;
                toUri.setUser(user); // 设置toUri的用户部分，这是会影响createRequest
                fromUri.setUser(user); // 设置fromUri的用户部分
                contactUri.setUser(user); // 把contactUri的用户名也设置为当前找到的Contact头字段中的用户名
                ch = c;
                break;
              }
            }
          }
        }
        // Granted expiry comes from the matching Contact, else from the Expires header, else the
        // requested ttl stays.
        if (status == NOT_REGISTERED || status == AUTHORIZATION) { // 这是第一次注册
          sip.addRegistration(rkey, this);
          if (ch != null && ch.getExpires() > 0)
            ttl = ch.getExpires();
          else {
            ExpiresHeader eh = (ExpiresHeader) response.
              getHeader("Expires");
            if (eh != null && eh.getExpires() > 0)
              ttl = eh.getExpires();
          }
        }
        status = REGISTERED; // 注册成功
      }
      // Wakes the waiter even during unregistration, where status is left unchanged.
      notifyAll();
    }
    else
    if (responseCode == 401 || responseCode == 407) { // 如果遇到401或407
      authHeader = null;
      switch (status) {
        // If the challenge was answered, status becomes AUTHORIZATION and the waiter is not woken,
        // so it keeps waiting for the reply to the authenticated request; otherwise control falls
        // through to notify.
        case NOT_REGISTERED : // 如果注册都没有进行过，那么就发送认证，同时把注册状态设置为注册中
          if (sendAuthorization(response)) {
            status = AUTHORIZATION;
            break;
          }
        // A second challenge while authorizing means the credentials were refused, so the waiter
        // wakes with 401 or 407.
        case AUTHORIZATION:
          notify();
          break;
        // Falls through into the cases below, so the challenge is answered right away.
        case REGISTERED: // 如果已经注册成功，那么就把注册状态设置为掉线，然后重新发送认证
          status = LOST_REGISTRATION;
          rereg = true;
        case LOST_REGISTRATION:
        case UNREGISTRATION:
          sendAuthorization(response);
      }
    }
    else
    if (responseCode == 403) {
      notifyAll();
    }
    else
    if (responseCode == 301 /* moved */ ||
        responseCode == 302 /* moved temporary */) {
      ContactHeader ch = (ContactHeader) response.getHeader("Contact");
      // A redirect without Contact is ignored, leaving the waiter to time out.
      if (ch == null)
        return;
      SipURI sipUri = (SipURI) ch.getAddress().getURI();
      String host = sipUri.getHost();
      String usr = sipUri.getUser();
      int port = sipUri.getPort();
      try {
        // The request URI is pointed at the new target, and serverAddress is updated only after
        // the resend succeeds.
        uri.setHost(host);
        uri.setPort(port);
        if (!"UDP".equals(sip.getTransport()))
          uri.setTransportParam(sip.getTransport());
        if (usr != null) {
          user = usr;
          toUri.setUser(user);
          fromUri.setUser(user);
          contactUri.setUser(user);
        }
        Request request = createRequest();
        sip.sendRequest(request);
        serverAddress = host;
        if (port != -1)
          serverAddress += ":" + port;
      }
      catch (Exception e) {
        e.printStackTrace();
        errorMessage = e.getMessage();
        notifyAll();
      }
    }
    else
    if (responseCode != 100) {
      if (status == NOT_REGISTERED || status == AUTHORIZATION) {
        notifyAll();
      }
      else
      if (status == REGISTERED) { // if response code >= 300
        status = LOST_REGISTRATION;
        notifyAll();
      }
    }
  }

  public int getStatus() {
    return status;
  }

  public String getCallId() {
    return callIdHeader.getCallId();
  }

  /**
   * resolved address of the registrar
   */
  public String getRegisteredAddress() {
    return registeredAddress;
  }

  public SipURI getURI() {
    return uri;
  }

  public SipURI getFromURI() {
    return fromUri;
  }
  
  public SipURI getContactURI() {
    return contactUri;
  }

  /**
   * getServerAddress
   *
   * @return String
   */
  public String getServerAddress() {
    return serverAddress;
  }

  public String getServiceAddress() {
    return address;
  }

  public String getAuthName() {
    return auth;
  }

  public String getRegisteredUser() {
    return user;
  }

  public String getUserLogin() {
    return auth;
  }

  public String getUserPassword() {
    return pass;
  }

  public String getProxy() {
    return proxy;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setTTL(int ttl) {
    this.ttl = ttl;
  }

  public void setUserPassword(String pass) {
    this.pass = pass;
    ResourceStore.syslog(hashCode() + " setUserPassword");
  }

  /**
   * getAuthorizationHeader
   *
   * @return AuthorizationHeader
   */
  public AuthorizationHeader getAuthorizationHeader() {
    return authHeader;
  }

  /**
   * setAuthorizationHeader
   */
  public void setAuthorizationHeader(AuthorizationHeader header) {
    authHeader = header;
  }

  public void setToUser(String username) throws Exception {
    toUri.setUser(username);
  }

  /**
   * With unreg true, cancelled stays false so run leaves its loop and sends a final REGISTER whose
   * Expires is 0; with false the registration is dropped at once and its connection closed.
   */
  public synchronized void cancelRegistration(boolean unreg) {
    cancelled = !unreg;
    ttl = 0;
    status = UNREGISTRATION;
    if (cancelled) {
      sip.removeRegistration(rkey);
      if (request != null) {
        try {
          sip.closeConnection(request);
        }
        catch (Exception e) {
          ResourceStore.error("closeConnection", e);
        }
        request = null;
      }
    }
    // Wakes run from any wait so it sees ttl 0 and leaves the loop.
    notifyAll();
    ResourceStore.syslog(hashCode() + " cancelRegistration rkey=" + rkey +
      " cancelled=" + cancelled + " exitOnLost=" + exitOnLost);
  }

  public boolean isRunning() {
    return isAlive() && ttl > 0;
  }

  public void run() {
    String key = rkey + '/' + hashCode();
    ResourceStore.syslog(key + " registration thread started. ttl=" + ttl);
    sip.onRegistrationFound(key);
    boolean reglost = false;
    // Recovery delay is 60 minus ttl seconds, but at least 5: ttl 3600 gives 5000 ms, ttl 30 gives
    // 30000 ms.
    long recovertime = Math.max(60 - ttl, 5) * 1000; // recovering period
    while (ttl > 0) {
      try {
        // Sleeps until 3 seconds before expiry, e.g. 3597 s for ttl 3600; skipped while recovering
        // and when no response has been seen yet.
        if (!reglost && responseCode != 0) { // 注册成功后会加到这个地方来，先等待一段时间再重新注册
          waitForEvent(Math.max(ttl - 3, 1) * 1000);
        }
        if (ttl == 0)
          break;

        rereg = false; // 是否是重新的注册
        responseCode = 0; // 并且注册请求得到的响应码
        // Wait for the reply is ttl seconds capped at 60: ttl 30 gives 30000 ms, ttl 3600 gives
        // 60000 ms.
        long waittime = Math.min(ttl, 60) * 1000; // 等待服务器响应Registration请求的时间，这个时间不能超过60秒
        request = createRequest();
        if (ttl == 0) // 如果ttl变成了0，那么取消注册
          break;
        ResourceStore.syslog(key + " registration thread sendRequest");
        synchronized (this) {
          sip.sendRequest(request);
          waitForEvent(waittime); // 发送完Registration请求就此等待服务器对该请求的响应
        }
        if (ttl == 0) // 等待期间注册可能已被取消
          break;
        if (responseCode == 200) { // 如果从刚才等待的waitForEvent()返回得到了200响应码
          if (reglost) { // 如果是在和服务器维持状态的过程中有注册请求过程中失败了，需要给应用重新通知一下已经注册成功了
            reglost = false;
            ResourceStore.syslog("Registered " + key + " id=" + getCallId());
            sip.onRegistrationFound(key);
          }
          else
          if (rereg) { // 如果是重复注册成功
            ResourceStore.syslog("Reregistered " + key + " id=" + getCallId());
            sip.onRegistrationFound(key);
          }
        }
        else {
          // Only the first failure in a row is reported as lost and gets a new Call-ID from the
          // endpoint; later failures just retry.
          if (!reglost) { // 开始进入重试注册阶段
            ResourceStore.syslog("Registration lost - " + key + "  code=" +
              responseCode);
            reglost = true;
            if (exitOnLost) {
              cancelled = true;
              break;
            }
            sip.onRegistrationLost(key); // 对应用告诉一下注册丢失
            callIdHeader = sip.getNewRegistrationId(this);
          }
          // Any failure except 403 is retried after the recovery delay; 403 ends the loop.
          if (responseCode != 403) {
            waitForEvent(recovertime); // 注册失败了，那么等待一段时间后进行重试
          }
          else
            cancelled = true;
        }
      }
      catch (Exception e) {
        ResourceStore.error("Registration lost - " + key + "  ", e);
        reglost = true;
        if (!exitOnLost) {
          sip.onRegistrationLost(key);
          callIdHeader = sip.getNewRegistrationId(this);
          waitForEvent(recovertime);
        }
        else
          cancelled = true;
      }
      if (cancelled)
        break;
    }
    // An uncancelled exit means ttl reached 0, so the request built here carries Expires 0 and
    // unregisters; its response is not waited for.
    if (!cancelled) {
	  // 尝试发送Unregistration，但是没有人为它的响应负责
      try {
        sip.sendRequest(createRequest()); // 发送注销请求
      }
      catch (Exception e) {
        ResourceStore.error("registration thread", e);
      }
    }
    else
    if (request != null) { // close TCP, TLS substream
      try {
        sip.closeConnection(request);
      }
      catch (Exception e) {
        ResourceStore.error("closeConnection", e);
      }
    }
    // Runs on every exit path, so the endpoint always drops the key and hears of the loss.
    sip.removeRegistration(rkey);
    sip.onRegistrationLost(rkey + '/' + hashCode());
    ResourceStore.syslog(key + " registration thread ended");
  }

  /**
   * sendAuthorization
   *
   * @param response Response
   * @return boolean
   */
  private boolean sendAuthorization(Response response) {
    // A 407 uses Proxy-Authenticate and, when proxyAuth is set, the proxy login and password;
    // otherwise WWW-Authenticate and the account login.
    boolean isProxy = response.getStatusCode() == 407;
    WWWAuthenticateHeader wwwauth;
    if (isProxy)
      wwwauth = (ProxyAuthenticateHeader) response.
        getHeader("Proxy-Authenticate");
    else
      wwwauth = (WWWAuthenticateHeader) response.
        getHeader("WWW-Authenticate");
    // Returns false when no challenge header is present or sending fails, which processResponse
    // uses to wake the waiter instead.
    if (wwwauth == null)
      return false;
    try {
	  // 创建注册请求
      Request request = createRequest();
      String login = isProxy && proxyAuth != null && proxyAuth.length() > 0? proxyAuth : auth;
      // An empty or null login becomes "anonymous", and a null password becomes empty.
      if (login == null || login.length() == 0)
        login = "anonymous";
      String password = isProxy && proxyAuth != null && proxyAuth.length() > 0? proxyPass : pass;
      if (password == null)
        password = "";
	  // 构造Authorization头字段
      authHeader = sip.addAuthorizationHeader(request, wwwauth, login, password);
	  // 发送请求
      sip.sendRequest(request);
    }
    catch (Exception e) {
      errorMessage = e.getMessage();
      return false;
    }
    return true;
  }
}
