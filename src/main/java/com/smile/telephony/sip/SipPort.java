/*
 * Drives one SIP call leg over an RTP media socket, for both incoming calls (waitCall, proceed,
 * acceptCall, answerCall) and outgoing calls (makeCall, then waitForResponse through
 * progressCall), and ends the leg with dropCall. SIP traffic reaches the port through
 * processRequest, processResponse, processAck and processTimeout, which update shared fields such
 * as state, responseCode and mediaAccepted and then call notifyAll to wake the synchronized
 * methods waiting on this object's monitor. SDP answers are read by setRemoteMediaParameters and
 * built by buildSDPContent. Codec changes during a call go out as re-INVITE or UPDATE through
 * checkCodec and adjustMediaParameters. A peer's new offer is answered on a separate thread in
 * run().
 */
package com.smile.telephony.sip;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.CallInfo;
import com.smile.telephony.MediaEndpoint;
import com.smile.telephony.Mixer;
import com.smile.telephony.RTPMediaSocket;
import com.smile.telephony.RouteSocket;
import com.smile.telephony.SoftPort;
import com.smile.telephony.codec.ConvertedInputStream;
import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.header.AllowEventsHeader;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.EventHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.ReferToHeader;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.ServerTransaction;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Utils;

public class SipPort extends RTPMediaSocket implements SoftPort, Runnable {
	/**
	 * Default for ssig; clear() puts ssig back to this value at the end of every call, and ssig
	 * decides whether sendSignalInfo sends anything.
	 */
	static public boolean isPhone = true;
	
	/**
	 * The same object as the inherited endpoint, cast in setEndpoint; every SIP message this port
	 * sends goes through it, so setEndpoint must run before any call method.
	 */
	protected SipEndpoint sip;
	private String openKey;
	private boolean disconnected;
	private boolean cancelled;
	private boolean released;
	private boolean referred;
	private boolean onhold;
	private boolean onholdByInfo;
	private boolean inband=false;
	/**
	 * Only this class writes the call state: waitCall sets 1 then 3, acceptCall 6, progress 12,
	 * makeCall 5, answerCall and an acknowledged 200 set 4, waitForResponse moves to 11, 8, 9, 4
	 * or 7, BYE and failures set 7, and dropCall returns to 1.
	 */
	private int state;
	/**
	 * 1 after SipDevice accepted openKey in open(), 0 after a failed open or close().
	 */
	private int status;  
	private int resourceType = 2055; 
	private long callTimestamp;
	protected SipCall call;
	/**
	 * Packed capability: bits 8 to 15 hold the codec id and the low byte the buffer depth or
	 * packet count, while 0 means nothing is negotiated. For example 0x0502 is codec 5 with depth
	 * 2.
	 */
	private int selectedCapability;
	/**
	 * Last SIP status seen for our INVITE or REFER, or 603 forced by an early BYE. 0 means none
	 * yet. waitForResponse decides its result from this value, and getDisconnectCause maps it.
	 */
	private int responseCode;
	private String responsePhrase = "";
	private String infoResponse;
	private String notification;
	/**
	 * When above zero, it overrides the status-to-cause mapping in getDisconnectCause.
	 * waitForResponse sets it for 480, 486 and 503 only in certain states.
	 */
	private int responseCause;
    /**
     * True once an SDP exchange has succeeded. checkCodec waits for it, answerCall skips waiting
     * for the ACK when it is already set, and the re-INVITE loop in adjustMediaParameters uses it
     * as its success flag.
     */
    private boolean mediaAccepted;
    /**
     * Set when a codec change went out only in a 180 or 183, so processAck sends a re-INVITE after
     * the call is answered.
     */
    private boolean reinviteRequired;
    
    private boolean updateAllowed = true;
    private boolean unreliableChangeReinvite = false;
    private boolean earlyReinviteAllowed = false;
    private boolean updatingCodec = false;
 
    private String errorMessage;
	private String displayName;

    private String originNumber = ""; 
    /**
     * True only while adjustMediaParameters waits for the answer to its own re-INVITE or UPDATE.
     * processResponse then leaves responseCode alone, and processUpdate treats a peer offer as a
     * collision.
     */
    private boolean updateSent = false; 
    private boolean updateCollision = false;
    /**
     * Set by processAck and returned by answerCall after it waits up to T1 for the ACK.
     */
    private boolean ansAckReceived = false; 
	
    private boolean faxSession = false; 
	
	/**
	 * True after hold() has pointed the peer at the local RTP socket; resume() re-INVITEs again
	 * and clears it.
	 */
	private boolean holdsdp = false;
	private boolean hisinfo = false;
	private boolean ssig = isPhone;
	/**
	 * Set when the origin number ends with "***"; a later 180 then triggers sendCTIAnswer
	 * automatically.
	 */
	private boolean autoTalk = false;
	private boolean talkEvent = false;
	private boolean holdEvent = false;
	private boolean divinfo = false;
	private boolean reginfo = false;
	private String proxy;
	private String proxyLogin;
	private String proxyPassword;
	private String router;
	
	/**
	 * Passed to every sendInvite call made by makeCall.
	 */
	private int T0 = 500;
	/**
	 * Optional table from received SIP status to cause, checked in getDisconnectCause. causes is
	 * the reverse table from cause to status, used by dropCall.
	 */
	private Hashtable codes;
	private Hashtable causes;
	/**
	 * Forked outgoing INVITEs keyed by Call-ID, including the main call once all were sent. It is
	 * null when only one INVITE is pending, and it collapses back to null when one fork answers.
	 */
	private Hashtable altCalls; 
	private boolean mroute;
	
	/**
	 * Request text received in an INFO of subtype smile-redundancy-info; onTargetLost resends it
	 * with fresh SDP.
	 */
	private String targetInfo;

	/**
	 * Reads are non-blocking; the key is only used later when open() asks SipDevice for a channel.
	 */
	public SipPort(String openKey) {
		this.openKey = openKey;
		blockingRead = false;
	}
	
	public boolean open() {
		status = SipDevice.openChannel(openKey) ? 1 : 0;
		return status == 1;
	}

	public void setEndpoint(MediaEndpoint ep) {
		super.setEndpoint(ep);
	    this.sip = (SipEndpoint) ep;
	}
	
	public String toString() {
		return getName();
	}
	
	public void close() {
		status = 0;
	}
	
	public int getType() {
		return resourceType;
	}
	
	public int getState() {
		return state;
	}
	
	public int getPortType() {
		return 7;
	}
	
	public int getStatus() {
		return status;
	}

	public RouteSocket getRouteSocket() {
		return this;
	}

	/**
	 * Applies only when the port carries signalling only and the RTP socket may be reopened. The
	 * local RTP host and port are written into the local SDP for the re-INVITE, and on success the
	 * stored SDP gets its old host and port back while holdsdp records the change.
	 */
	public void hold() { 
		if (call == null || call.getLocalSDPInfo() == null || disconnected) return; 
		if (signallingOnly && reopenRTPAllowed) {
			SdpInfo sdpInfo = call.getLocalSDPInfo();
			String ipaddress = call.getLocalHost();
			int port = super.getLocalDataPort();
			String sdpaddress = sdpInfo.getHost();
			int sdpport = sdpInfo.getPort();
		    if (sdpport != port || !sdpaddress.equals(ipaddress)) {
		    	sdpInfo.setHost(ipaddress);
		    	sdpInfo.setPort(port);
		    	if (sip.sendReInvite(call)) {
		        	sdpInfo.setHost(sdpaddress);
		        	sdpInfo.setPort(sdpport);
		        	holdsdp = true;
		        	signallingOnly = false;
		        	changeReceiverReq = false;
		    	}
		    } 
		}
	}
		
	/**
	 * Undoes hold(): a re-INVITE with the restored SDP sends the peer back to the former media
	 * address and makes the port signalling-only again.
	 */
	public void resume() { 
		if (holdsdp && !disconnected && !signallingOnly) {
			if (sip.sendReInvite(call)) {
				holdsdp = false;
				signallingOnly = true;
			}	
		}
	}

	/**
	 * The low byte of selectedCapability, for example 2 for 0x0502, and 0 before negotiation.
	 */
	public int getPlayBufferDepth() {
		return (selectedCapability&0xff);
	}

	 
	public int getRecBufferDepth() {
		return (selectedCapability&0xff);
	}

	public boolean seize() {
		return false;
	}

	/**
	 * Marks the port released so waitForResponse stops and retriveSignal reports it once; the
	 * termination code depends on whether the peer already disconnected.
	 */
	public void release() {
		released = true;
		super.terminate(disconnected ? 8 : 256);
	}
 
 
	public void setDisplayName(String name) {
		displayName = name;
	}
	
	/**
	 * Must not be null. For example "100***" turns autoTalk on, and dropCall may use this value as
	 * the local party of its reply.
	 */
	public void setOriginNumber(String number) {
		originNumber = number;
		autoTalk = originNumber.endsWith("***");
	}
	
	public String getCalledNumber() {
		return call != null ? sip.getCalledParty(call) : ""; 
	}

	public String getCallingNumber() {
		if (call == null) return "";
		String cpn = call.getCallingPartyNumber();
		if (cpn == null) cpn = "";
		return cpn;
	}

	public String getConnectedNumber() { 
		return call.getConnectedParty();
	}

	/**
	 * Order of precedence: a cause recorded by waitForResponse, then the optional table keyed by
	 * responseCode, then the SipUtils default mapping.
	 */
	public int getDisconnectCause() {
		if (responseCause > 0) return responseCause;
		if (codes != null) {
			Integer c = (Integer)codes.get(responseCode);
			if (c != null) return c.intValue();
		}
		return SipUtils.convertToCauseCode(responseCode);
	}

	public String getErrorMessage() {
		return errorMessage;
	}
  

	public boolean isCallDisconnected() {
		return disconnected;
	}
    
	public void forceDisconnect() {
		disconnected = true;
	}
 
	public SipCall getCall() {
		return call;
	}
	
	/**
	 * With forks pending, the fork table is searched first, and the main call is returned only if
	 * its Call-ID matches. Without forks, the main call is returned whatever the id.
	 */
	public SipCall getCall(String callId) {
		if (altCalls != null) {
			SipCall sipcall = (SipCall)altCalls.get(callId);
			if (sipcall != null) return sipcall;
			if (call == null || !callId.equals(call.getCallId())) return null;
		} 
		return call;
	}
	 
	
	/**
	 * Builds the list with the selected codec first and no duplicates. It adds the local offer
	 * when this side placed the call and the peer listed at most one codec, and otherwise the
	 * peer's list, and finally T.38 when a capability exists for it. Codec ids come from bits 8 to
	 * 15 of each table key.
	 */
	public AudioCodec[] getAudioCodecs(int mode) {
		Vector tmp = new Vector();
		if (call == null || selectedCapability == 0) return null;
		
		tmp.addElement((selectedCapability>>8)&0xff);
		
		if (call.getDirection() != SipCall.INCOMING && remoteCapabilitiesInfo.size() <= 1) {
			for (Enumeration en = localCapabilitiesInfo.keys(); en.hasMoreElements(); ) {
				int id = ((Integer)en.nextElement())>>8 & 0xff;
				if (!tmp.contains(id)) tmp.addElement(id);
			}
		} else {
			for (Enumeration en = remoteCapabilitiesInfo.keys(); en.hasMoreElements(); ) {
				int id = ((Integer)en.nextElement())>>8 & 0xff;
				if (!tmp.contains(id)) tmp.addElement(id);
			}
		}
		
		int faxid = AudioCodec.T38UDP.getId();
		if (!tmp.contains(faxid) && getCapability(faxid) != 0) tmp.addElement(faxid);
		
		toLog("getAudioCodecs: "+tmp);
		AudioCodec[] cs = new AudioCodec[tmp.size()];
		for (int i=0; i<cs.length; i++) cs[i] = getAudioCodec((Integer)tmp.get(i));
		return cs;
	}

	/**
	 * Copies the peer's format parameters for this codec id from the remote SDP, when there is
	 * one, onto the codec object.
	 */
	private AudioCodec getAudioCodec(int codecId) {
		AudioCodec codec = AudioCodec.getAudioCodec(codecId);
		SdpInfo sdp = call.getRemoteSDPInfo();
		if (sdp != null) codec.setParameters(sdp.getCodecParameters(String.valueOf(codecId)));
		return codec;
	}
	
	public Hashtable getCallInfo() {
		// Before proceed() an incoming call's video is the one its INVITE offers.
		if (call != null && call.getRemoteSDPInfo() == null && call.getDirection() == SipCall.INCOMING) try {
			SdpInfo offer = new SdpInfo(call.getRequest().getContentBytes());
			setRemoteVideo(offer.getVideoCapabilities(), offer.getVideoMode(), offer.getHost(), offer.getVideoPort());
		} catch (Exception e) { }
		// The call receives the completed table as well, with the timestamp set by waitCall or
		// makeCall.
		Hashtable info = super.getCallInfo();
		info.put("cti.Timestamp", callTimestamp);
		if (call != null) call.setCallInfo(info);
		return info;
	}
 
 
	/**
	 * parameters[0] picks the DTMF mode: 0 gives dtmfInfo 2, 1 gives in-call INFO digits (1), and
	 * any other value gives 3, which also drops DTMF relay from the SDP. Flags in parameters[5]:
	 * 0x1000 clear enables Diversion headers, 0x10000 sets reginfo, and 0x80 enables the SIP proxy
	 * settings.
	 */
	public void setEndpointProperties(Hashtable info) {
		setLocalCapabilities((int[])info.get("H323_CAPABILITIES"));
		setLocalParameters((int[])info.get("H323_PARAMETERS"));
		
		switch (parameters[0]) {
		case 0: dtmfInfo = 2; break;
		case 1: dtmfInfo = 1; break;
		default: dtmfInfo = 3;
		}
		
		divinfo = (parameters[5] & 0x1000) == 0;
		reginfo = (parameters[5] & 0x10000) != 0;
		
		if ((parameters[5] & 0x80) != 0) {
			proxy = (String)info.get("SIP_PROXY");
			proxyLogin = (String)info.get("SIP_PROXY_LOGIN");
			proxyPassword = (String)info.get("SIP_PROXY_PASSWORD");
			if (proxy != null && proxy.length() > 0 && call != null) {
				call.setProxyLogin(proxyLogin);
				call.setProxyPassword(proxyPassword);
			}
		} else proxy = null;
		router = (String)info.get("RTP_PROXY_ADDRESS"); 
		// With no RTP proxy configured, the endpoint's router address is used for all SDP
		// addressing.
		if (router == null) router = sip.getRouterAddress();
		
		codes = (Hashtable)info.get("RX_CODE_TABLE");
		causes = (Hashtable)info.get("TX_CODE_TABLE");
		mroute = info.get("MASTER_ROUTE") != null;
	}
 
	
	/**
	 * Returns 0 when the endpoint has no incoming call for this port. Otherwise it resets the
	 * flags of the previous call and timestamps the new one.
	 */
	public int waitCall(int timeout) {
		state = 1;
		call = sip.getIncomingCall(this);
		if (call == null) return 0;
		state = 3;
		callTimestamp = System.currentTimeMillis();
		released = false;
		disconnected = false;
        cancelled = false;
        mediaAccepted = false;
        reinviteRequired = false;
        selectedCapability = 0;
        return 1;
	}
	
	/**
	 * Accepts the INVITE's offer. A missing or unusable SDP body is rejected with 415 and the call
	 * is cleared, and any exception also yields false.
	 */
	public boolean proceed() {
		try {
			setLocalCryptoCapabilities();
			byte[] sdp = call.getRequest().getContentBytes();
			if (sdp == null || !setRemoteMediaParameters(sdp)) {
				state = 7;
				responseCode = 415;
				sip.sendResponse(responseCode, call);
				call.clear();
			} else return true;
		} catch (Exception x) { }
		return false;
	}

	/**
	 * Only param 8 attaches fresh SDP, which stays null while the media address is not ready.
	 * Otherwise the 183 reuses whatever local SDP the call already holds.
	 */
	public boolean progress(int param) {
		if (disconnected) return false;
		if (param == 8) {
			call.setLocalSDPInfo(getResponseContent(true));
		}
		boolean result = sip.sendResponse(183, call, router);
		if (result) state = 12;
		return result;
	}
	
	/**
	 * Each ring beyond the first adds six seconds of waiting after the 180, checked once a second
	 * for a disconnect. For example rings=3 waits 12 seconds.
	 */
	public int acceptCall(int rings) {
		if (disconnected) return 0;
		if (rings > 0) super.onAcceptCall();
		call.setLocalSDPInfo(getResponseContent(true));
		if (!sip.sendResponse(180, call, router)) return 0;
		if (rings > 1) {
			int seconds = (rings - 1) * 6;
			for (int i = 0; i < seconds; i++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {  }
				if (disconnected) return 0;
			}    
		}
		state = 6;
		return 1;
	}
 
	/**
	 * When the INVITE carried an offer, building the answer sets mediaAccepted and the method
	 * returns at once. For a delayed offer the 200 carries our offer, and this waits up to T1 for
	 * processAck to bring the answer and notify.
	 */
	public synchronized boolean answerCall(int param) {
		if (disconnected) return false;

		super.onAcceptCall();
		call.setLocalSDPInfo(getResponseContent(false));
		ansAckReceived = false;
		
		if (!sip.sendResponse(200, call, router)) return false;
	    state = 4;
	    ssig |= call.isSmileClient();
	    if (mediaAccepted) return true; 
        try {
	        wait(T1); 
        } catch (InterruptedException e) { } 
	    return ansAckReceived;
	}
	 
	 
	public String makeCall(String calledParty, int timeout, CallInfo info) { 
	    callTimestamp = System.currentTimeMillis();
		released = false;
        disconnected = false;
        mediaAccepted = false;
        reinviteRequired = false;
        selectedCapability = 0;
        errorMessage = null;
        
        super.onAcceptCall();
        setLocalCryptoCapabilities();
        
        Request request = null;
		try {
			String originalCalledUser = null;
			// Diversion entries have the form "number:reason". When the called host is known, the
			// first entry's number becomes the original called user as number@host.
			Vector diversions = divinfo ? info.getDiversionInfo() : new Vector(); 
			if (!diversions.isEmpty()) {
				String host = (String)info.getAttribute("cti.CalledHost");
				if (host != null) {
					originalCalledUser = (String)diversions.firstElement();
					originalCalledUser = originalCalledUser.substring(0, originalCalledUser.indexOf(':'))+'@'+host;
				}
			}
				
			call = sip.createOutgoingCall(calledParty, originNumber, displayName, originalCalledUser, proxy, router, reginfo);
	        request = call.getRequest();
	        
	        if (!diversions.isEmpty()) {
	        	Vector diversion = info.getDiversionInfo(); 
	        	String host = (String)info.getAttribute("cti.CalledHost"); 
	        	// History-Info is used only when the called host is known, because its entries
	        	// need a sip: URI.
	        	hisinfo &= host != null;
	            for (int i=0; i<diversion.size(); i++) {
	            	String entry = (String)diversion.elementAt(i);
	                try {
	                	int n = entry.indexOf(':');
	                    String number = entry.substring(0, n);
	                    // For example "2001:1" with a known host gives
	                    // "<sip:2001@host>;reason=user-busy;counter=1" in Diversion form. A
	                    // malformed entry throws inside the inner try and is skipped.
	                    n = Integer.parseInt(entry.substring(n+1));  
	                    entry = host != null ? "<sip:"+number+'@'+host : "<tel:"+number;
	                    switch( n ) {
	                        case 0:
	                        	entry += hisinfo ? "?Reason=SIP;cause=404;text=\"Not available\">;index=1."+(i+1) : ">;reason=unknown;counter="+(i+1); 
	                            break;
	                        case 1:
	                        	entry += hisinfo ? "?Reason=SIP;cause=486;text=\"User busy\">;index=1."+(i+1) : ">;reason=user-busy;counter="+(i+1); 
	                            break;
	                        case 2:
	                        	entry += hisinfo ? "?Reason=SIP;cause=480;text=\"No reply\">;index=1."+(i+1) : ">;reason=no-answer;counter="+(i+1);
	                            break;
	                        case 9:
	                        	entry += hisinfo ? "?Reason=SIP;cause=302;text=\"Not available\">;index=1."+(i+1) : ">;reason=unavailable;counter="+(i+1);
	                            break;
	                        case 15:
	                        	entry += hisinfo ? "?Reason=SIP;cause=302;text=\"Unconditional forwarding\">;index=1."+(i+1) : ">;reason=unconditional;counter="+(i+1);
	                            break;
	                        case 4:
	                        	entry += hisinfo ? "?Reason=SIP;cause=302;text=\"Call deflection\">;index=1."+(i+1) : ">;reason=follow-me;counter="+(i+1);
	                            break;
	                        case 10:
	                        	entry += hisinfo ? "?Reason=SIP;cause=302;text=\"Forwarding by called equipment\">;index=1."+(i+1) : ">;reason=deflection;counter="+(i+1);
	                            break;
	                    }
	                    Header header = SipEndpoint.sipHeaderFactory.createHeader(hisinfo ? "History-Info" : "Diversion", entry);
	                    request.addHeader(header);
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
	            }
	        } 
			
			if (proxy != null) {
				// Credentials default to empty strings so the call always receives non-null values
				// when a proxy is used.
				if (proxyLogin == null) proxyLogin = "";
				if (proxyPassword == null) proxyPassword = "";
				call.setProxyLogin(proxyLogin);
				call.setProxyPassword(proxyPassword);
			}
	        
	        SdpInfo sdp = getRequestContent(true);
	        // No offerable capability means nothing can be dialled.
	        if (sdp == null) return "NO DIAL TONE";

	        call.setLocalSDPInfo(sdp);
	        altCalls = call.getAlternateCalls();
	        
	        // Forking: the main INVITE is sent first and then each alternate with its own SDP.
	        // Alternates that fail are cleared and dropped. If the main INVITE failed, an
	        // arbitrary surviving fork becomes the call. Otherwise the main call joins the table
	        // so that processResponse can match every fork by Call-ID.
	        if (altCalls != null) {
	        	try {
	        		sip.sendInvite(this, call, T0);
	        	} catch (Throwable t) {
	        		errorMessage = t.getMessage();
	        	}
				
				Vector fails = new Vector();
	        	for (Enumeration en = altCalls.elements(); en.hasMoreElements(); ) {
					SipCall nextcall = (SipCall)en.nextElement();
					try {
						nextcall.setLocalSDPInfo(getRequestContent(true));
	        			sip.sendInvite(this, nextcall, T0);
	        		} catch (Throwable t) { 
	        			nextcall.clear();
	        			fails.add(nextcall);
	        		}
	        	}
	        	
	        	for (Enumeration en = fails.elements(); en.hasMoreElements(); ) {
	        		SipCall failed = (SipCall)en.nextElement();
	        		altCalls.remove(failed.getCallId());
	        	}
	        	
	        	if (errorMessage != null) {
	        		call.clear();
	        		// The main call and all forks failed: "COMPATIBILITY" when the main call has
	        		// no local SDP, otherwise "NO DIAL TONE".
	        		if (altCalls.isEmpty()) return call.getLocalSDPInfo() == null ? "COMPATIBILITY" : "NO DIAL TONE";
	        		call = (SipCall)altCalls.values().iterator().next();
	        		if (altCalls.size() == 1) altCalls = null;
	        	} else {
	        		if (altCalls.isEmpty()) altCalls = null;
	        		else altCalls.put(call.getCallId(), call);
	        	}
	        } else sip.sendInvite(this, call, T0);
		} catch (Throwable e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
			if (call == null && request != null) sip.toLog(request, false);
			return "NO DIAL TONE";
		}
	 
		state = 5;
        // First wait lasts only T1; callers continue with progressCall for further responses.
        return waitForResponse(T1);
	}

	public String progressCall(int timeout) {
		// The timeout is in seconds, for example 30 gives a 30000 ms wait.
		return waitForResponse(timeout*1000);
	}
	
	/**
	 * Polls responseCode, sleeping on the monitor until processResponse, processTimeout, a BYE or
	 * a disconnect calls notifyAll. In state 11 the wait is capped at T2, which is raised to at
	 * least 3000 ms. The first flag keeps the same 180 or 183 from being reported twice: on the
	 * first pass in state 8 or 9 it waits for something new. After the deadline, the state picks
	 * the result.
	 */
	private synchronized String waitForResponse(long wtime) {
		if (state == 11 && T2 < 3000) T2 = 3000;
		if (state == 11) wtime = Math.min(wtime, T2);
		long edge = System.currentTimeMillis()+wtime;
		boolean first = true;
		
		for (; wtime > 0 && !released; wtime = edge - System.currentTimeMillis()) {
			switch (responseCode) {
	        case 480: 
	        	if (state == 5 || state == 11) responseCause = 31;
	        	state = 7;
	        	return "BUSY";
	        // Any final status not listed, such as 404 or the 603 forced by an early BYE, ends as
	        // BUSY.
	        default: state = 7;
	        	return "BUSY";
			case 0: 
	        case 181: 
	        case 182: break;
			
	        case 486:
	        	if (state == 8 || state == 9) responseCause = 21;
	        	state = 7;
	        	return "BUSY";
	        	 
	        case 503: 
	        	if (state == 8 || state == 9) responseCause = 18;
	        	state = 7;
	        	return "BUSY";
	        	 
	        case 100: 
	        case 101: state = 11; break;
	        
	        case 180: 
	        case 202: {
	        	if (state == 8 && first) break;
	        	state = 8;
	        	return "ALERTED";
	        }
	        case 183: {
	        	if (state == 9 && first) break;
	        	state = 9;
	        	return mediaAccepted ? "INBAND" : "PROGRESS";
	        }
	        case 200: 
	    	    state = 4;
	    	    return "VOICE";
	        }
			first = false;
			try {
				wait(wtime);
			} catch (InterruptedException e) {	}
		} 
		
        if (state == 5) return "NO DIAL TONE";
        if (state == 11) return "NO RINGBACK";
		if (released) return "STOPPED";
		return "NO ANSWER";
	}
  
	/**
	 * Ends the call according to its state. Outgoing calls still pending get a CANCEL, sent to
	 * every fork when forked. A connected call gets a BYE. An incoming call not yet answered gets
	 * a final error response. The port is then cleared and goes back to state 1.
	 */
	public synchronized void dropCall(int cause) {
	    toLog("dropCall state="+state);
	    disconnected = true;
	    Integer code;
	    
	    switch (state) {
	    case 5: 
	    case 8:
	    case 9:  
	    case 11:
	    	if (altCalls == null) 
	    		sip.sendCancel(call);
	    	else {
	    		for (Enumeration en = altCalls.elements(); en.hasMoreElements(); ) {
	    			SipCall altcall = (SipCall)en.nextElement();
	    			sip.sendCancel(altcall);
	    			if (altcall != call) altcall.clear();
	    		}
	    		altCalls.clear();
	    	}
	        break;
	    case 4: 
		    sip.sendBye(call); 
		    break;
	    case 3:
	    case 6:
	    case 12: 
    		// For causes 22 and 23 the reply shows the origin number as local party. "user@host"
    		// is split into user and host, and a bare number is looked up as a contact first.
    		if ((cause == 22 || cause == 23) && originNumber.length() > 0) {
    			int n = originNumber.indexOf('@');
    			if (n == -1) {
    				SipURI uri = sip.getContactUri(originNumber);
    				if (uri != null) {
    					call.setLocalParty(uri.getUser());
    					call.setLocalHost(uri.getHost());
    				} else call.setLocalParty(originNumber);
    			} else {
    				call.setLocalParty(originNumber.substring(0, n));
        			call.setLocalHost(originNumber.substring(n+1));
    			}
    		}
    		  
	    	if (cause == 149)  code = 0;
	    	else if (cancelled) code = 487;
	    	else {
	    		// Only the low 7 bits select the status, for example 0x91 becomes 17. The transmit
	    		// table is checked first, then the SipUtils default mapping.
	    		cause &= 0x7f;
	    		code = causes != null ? (Integer)causes.get(cause) : null;
	    		if (code == null) code = SipUtils.convertToStatusCode(cause);
	    		// A 403 produced for cause 21 becomes 603 unless the call is still in state 3.
	    		if (cause == 21 && state != 3 && code.intValue() == 403) code = 603;
	    	}
	        sip.sendResponse(code.intValue(), call);
	        break;
	    } 
	    clear();
	    if (call != null) {
	    	String info = getSessionInfo();
	    	toLog(info);
	    	call.clear();
	    	call = null;
	    }
	    state = 1;
	}
	
	/**
	 * Resets the per-call signalling fields. disconnected, selectedCapability and the call itself
	 * are reset by dropCall, waitCall or makeCall instead.
	 */
	protected void clear() {
		super.clear();
		clearDigitBuffer();
	    altCalls = null;
	    responseCode = 0;
	    responseCause = 0;
	    responsePhrase = "";
	    originNumber = "";
	    infoResponse = null;
	    notification = null;
	    mediaAccepted = false;
	    faxSession = false;
	    onhold = false;
	    onholdByInfo = false;
	    referred = false;
	    holdsdp = false;
	    autoTalk = false;
	    talkEvent = false;
	    holdEvent = false;
	    ssig = isPhone;
	    updateCollision = false;
	    inband = false;
	    targetInfo = null;
	} 

	public byte[] getSdpContent() {
	    return call.getLocalSDPInfo().encode();
	}

	public String getRemoteParty() {
		return call != null ? call.getRemoteParty() : "";
	}

	public String getRemoteHostAddress() {
		return call != null ? call.getRemoteAddress().getHostAddress() : "";
	}

    /**
     * Transfers by REFER, then waits up to T1 for 202 (T1 more when a NOTIFY came first) and up to
     * T1 more for a NOTIFY body containing "OK", T1 again after each provisional one (such as
     * "SIP/2.0 100 Trying").
     */
    public synchronized boolean joinCall(SipPort port) {
    	try {
			sip.sendRefer(call, port.getCall());
			// Cleared so that the 202 recorded by processResponse for the REFER can be told apart.
			responseCode = 0;
			wait(T1);
			if (responseCode == 0 && notification != null)
				wait(T1); // the first NOTIFY came before the 202
			if (responseCode == 202) {
				wait(T1);
				// Each provisional sipfrag, such as "SIP/2.0 100 Trying", is discarded so that the
				// next NOTIFY can be seen.
				while (notification != null && notification.startsWith("SIP/2.0 1")) {
					notification = null;
					wait(T1);
				}
				if (notification != null && notification.indexOf("OK") != -1) {
					notification = null;
					return true;
				}
			}
			toLog(this+" joinCall "+port+" responseCode="+responseCode+" notification="+notification);
		} catch (Exception e) { e.printStackTrace(); }
		
		return false;
	}
	
    /**
     * A NOTIFY without a body still wakes the waiters but keeps the previous notification text.
     */
    public synchronized void notifyReceived(byte[] content) {
    	if (content != null) notification = new String(content);
		notifyAll();
	}
	
	
	/**
	 * Turns a Refer-To target into a dial string in the digit buffer. A port of this endpoint
	 * gives its name followed by '!', with a leading '!' while on hold, so a port named SIP3 on
	 * hold gives "!SIP3!". An outside target gives '!user!' or '!host:port!'. referred then makes
	 * sendDigits answer the REFER with NOTIFY messages.
	 */
	public void processRefer(ReferToHeader referTo) {
		SipURI uri = (SipURI)referTo.getAddress().getURI();
		SipPort port = sip.getReferredPort(uri);
		String numbr = "";
		if (port != null) {
			numbr = port.getName(); 
			if (onhold) numbr = '!'+numbr;
			numbr += '!';
		} else {
			numbr = uri.getUser();
			if (numbr == null) {
				numbr = uri.getHost();
				int p = uri.getPort();
				if (p != -1) numbr += ":"+p;
			}
			numbr = '!'+numbr+'!';
		}
		 
		referred = true;
		setDigitBuffer(numbr);
		toLog(" processRefer uri="+uri+" port="+port+" numbr="+numbr);
	}
	
	
	public synchronized void doNotify() {
		notifyAll();
	}
	
 
    /**
     * Handles in-dialog requests for the current call and returns the response to send, or null
     * when none is to be sent here. It returns null for every request when there is no call.
     */
    public Response processRequest(Request request, ServerTransaction transaction) throws Exception { 
    	if (call == null) return null;
    	String requestName = request.getMethod();
	    
    	if (requestName.equals("INVITE") || requestName.equals("UPDATE")) {
    		int rc = processUpdate(request, transaction);
    		// 0 means run() answers later on the saved transaction.
    		if (rc == 0) return null;
    		Response response = sip.createResponse(rc, request);
    		if (rc == 200) {
    			if (request.getContentBytes() != null) {
		    		byte[] sdp = getSdpContent();
		    		response.setContent(sdp);
		    		response.setContentLength(sdp.length);
		    		response.setContentType(SipEndpoint.sipHeaderFactory.createContentTypeHeader("application", "sdp"));
		    		SipURI contactUri = SipEndpoint.sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
		    		// The Contact carries the listener port and a transport parameter for anything
		    		// but UDP, so that later requests reach the right socket.
		    		if (sip.getListenerPort() != -1) contactUri.setPort(sip.getListenerPort());
		    		if (!"UDP".equals(sip.getTransport())) contactUri.setTransportParam(sip.getTransport());
		    		Address address = SipEndpoint.sipAddressFactory.createAddress(contactUri);
		    		ContactHeader contactHeader = SipEndpoint.sipHeaderFactory.createContactHeader(address);
		    		response.addHeader(contactHeader);
    			} else if (requestName.equals("UPDATE")) {
    				// An UPDATE without SDP only refreshes the session timer, so its
    				// Session-Expires value is echoed with Require: timer.
    				Header seh = request.getHeader("Session-Expires");
    				if (seh != null) {
    					String expires = seh.toString();
    					response.addHeader(SipEndpoint.sipHeaderFactory.createHeader("Require", "timer"));
    					response.addHeader(SipEndpoint.sipHeaderFactory.createHeader("Session-Expires", expires));
    				}
    			}
    		} 
    		return response; 
    		
    	} else if (requestName.equals("OPTIONS")) {
    		SdpInfo sdp = call.getLocalSDPInfo();
    		if (sdp == null) sdp = getResponseContent(true);
    		Response response;
    		if (sdp != null) {
    			// Lists every local capability rather than the negotiated one, with codec numbers
    			// converted by the endpoint. Unconvertible ids (-1) are skipped.
    			SdpInfo sdpInfo = new SdpInfo("-", "-", "c=IN IP4 "+sdp.getOriginAddress());
				sdpInfo.setHost(sdp.getHost());
    			sdpInfo.setPort(sdp.getPort());
    			Vector captable = new Vector();
    			for (int i=0; i<capabilities.length; i++) {
    				int c = SipEndpoint.convertCodecNumber((capabilities[i]>>8)&0xff);
    				if (c != -1) captable.addElement(String.valueOf(c));
    			}
    			sdpInfo.setCapabilities(captable);
    			ContentTypeHeader contentType = SipEndpoint.sipHeaderFactory.createContentTypeHeader("application", "sdp");
	    		response = sip.createResponse(200, request, contentType, sdpInfo.encode());
    		} else response = sip.createResponse(200, request);
    		return response;
    		
    	} else if (requestName.equals("INFO")) {
    		Response response = sip.createResponse(200, request);
    		ContentTypeHeader header = (ContentTypeHeader) request.getHeader("Content-Type");
	    	if (header != null) {
		        if (header.getContentSubType().equals("dtmf-relay")) {
		            processDtmfInfo(new String(request.getContentBytes()));
		        } else if (header.getContentSubType().equals("media_control+xml")) {
		            String retval = processMediaControl(new String(request.getContentBytes()));
		            if (retval != null) {
		            	byte[] content = retval.getBytes();
		            	response.setContent(content);
		            	response.setContentLength(content.length);
		            	response.setContentType(SipEndpoint.sipHeaderFactory.createContentTypeHeader("application", "media_control+xml"));
		            } 
		        } else if (header.getContentSubType().equals("smile-redundancy-info")) {
		            targetInfo = new String(request.getContentBytes());
		        }
	        } 
	        return response;
	        
    	} else if (requestName.equals("PRACK")) {
	        return null;
	        
    	} else if (requestName.equals("ACK")) {
    		processAck(request.getContentBytes());
    	    return null;
    	    
    	} else if (requestName.equals("CANCEL")) {
    		// A CANCEL after answering does not change the call; only an unanswered call is marked
    		// cancelled, so dropCall replies 487.
    		if (state != 4) {
    			cancelled = true;
    			disconnected = true;
    		} 
    	    return sip.createResponse(200, request);
    	    
    	} else if (requestName.equals("BYE")) { 
    		// A BYE before answering sets responseCode to 603 and wakes waitForResponse, which
    		// then returns BUSY.
    		if (state != 4) {
    			responseCode = 603;
    			doNotify(); 
    		}
    		disconnected = true;
        	state = 7;
	    	return sip.createResponse(200, request);
	    	
    	} else if (requestName.equals("NOTIFY")) {
    		EventHeader eventHeader = (EventHeader) request.getHeader("Event");
	    	// A talk event while ringing (state 6 or 12) counts as the remote side answering.
	    	if (eventHeader != null && "talk".equals(eventHeader.getEventType()) && 
	    			(state == 6 || state == 12)) {
	    		sip.onRemoteAnswer();
	    	}
    		notifyReceived(request.getContentBytes());
	    	return sip.createResponse(200, request);
	    	
    	} else if (requestName.equals("REFER")) {
    		ReferToHeader rth = (ReferToHeader) request.getHeader("Refer-To");
	    	if (rth == null) return sip.createResponse(400, request);
	    	processRefer(rth);
    	    return sip.createResponse(202, request);
    	}
	    return sip.createResponse(501, request);
    }
    
    /**
     * Returns 481 once disconnected. It returns 491 while our own media is unsettled, and records
     * a collision if our UPDATE or re-INVITE is in flight so that adjustMediaParameters retries.
     * If sockets are running, the offer is handed to run() and 0 returned. Otherwise the answer is
     * built at once, and a bodyless request just gets 200.
     */
    public int processUpdate(Request request, ServerTransaction transaction) {
    	if (disconnected) return 481;
    	if (!mediaAccepted) {
	    	if (updateSent) updateCollision = true; 
    		return 491;
    	}
	    
	    byte[] content = request.getContentBytes();
	    if (content != null) {
	        if (!setRemoteMediaParameters(content)) return 415;
	        oldCapability = selectedCapability;
	        selectedCapability = preferredCapability;
	        if (isConnected(2) || isConnected(1)) {
		        this.request = request;
        		this.transaction = transaction;
        		newcodec = getSelectedCodec();
        		oldAddress = remoteOpen;
		        new Thread(this).start();
        		return 0;
	        } else {
	            call.setLocalSDPInfo(getResponseContent(true));
	            return 200;
	        }
	    }
	    return 200;
    }
    
    /**
     * Hand-off from processUpdate to run(). These hold one pending offer only, so a second offer
     * before run() reads them overwrites the first.
     */
    Request request;
    ServerTransaction transaction; 
    int oldCapability; 
    String oldAddress; 
    AudioCodec newcodec;
    
    /**
     * Moves the transmit socket (1) and then the receive socket (2) to the new codec. A failure
     * answers 488 and restores the previous remote address and capability, then reconnects the
     * failed direction with the old codec. On success, building the answer sets mediaAccepted
     * again. updatingCodec lets adjustMediaParameters record the codec without signalling
     * meanwhile.
     */
    public void run() {
    	updatingCodec = true;
        try {
        	boolean rxok = true;
        	boolean txok = true;
	        mediaAccepted = false;
	        AudioCodec oldcodec = playCodec;
	        
	        if (isConnected(1)) {
		        txok = connectSocket(1, newcodec);
	        }
	        
	        if (txok && isConnected(2)) {
	        	oldcodec = recCodec;
	        	rxok = connectSocket(2, newcodec);
	        }
	        
	        byte[] sdp = null;
	        int rcode;
	        if (disconnected) rcode = 481;
	        else if (!rxok || !txok) {
	        	rcode = 488;
	            remoteOpen = oldAddress;
	            selectedCapability = preferredCapability = oldCapability;
	        } else {
	        	rcode = 200;
	            call.setLocalSDPInfo(getResponseContent(true));
	            sdp = getSdpContent();
	        }
	         
	        sip.sendResponse(rcode, call, request, transaction, sdp);
	        if (!txok) mediaAccepted = connectSocket(1, oldcodec);
	        else if (!rxok) mediaAccepted = connectSocket(2, oldcodec);
        }
        catch (Exception x) {  }
        updatingCodec = false;
    }
    
    /**
     * Relays media-control XML to the master: to a SipPort as a new INFO, returning null, or to a
     * Mixer, whose reply becomes the INFO response body.
     */
    public String processMediaControl(String control) {
    	if (master instanceof SipPort) ((SipPort)master).sendMediaControl(control);
        else if (master instanceof Mixer) {
        	return ((Mixer)master).processMediaControl(control);
        }
    	return null;
    }

	/**
	 * Reads the value after "Signal=" up to the line end, and trim drops a trailing "\r". For
	 * example "Signal=5\r\nDuration=160" gives '5'. The values 10 and 11 stand for '*' and '#',
	 * and other values yield their first character.
	 */
	public void processDtmfInfo(String text) {
		int n = text.indexOf("ignal=");
		if (n != -1) {
			text = text.substring(n+6).trim();
			n = text.indexOf('\n');
			if (n != -1) text = text.substring(0, n).trim();
			if (text.equals("10")) digitReceived('*');
			else if (text.equals("11")) digitReceived('#');
			else if (text.length() > 0) digitReceived(text.charAt(0));
		}
	}

    
    /**
     * Only acts on a connected call. An ACK carrying SDP completes a delayed offer; otherwise a
     * pending reinviteRequired sends the deferred re-INVITE. The ACK also releases answerCall.
     */
    public synchronized void processAck(byte[] content) {
    	if (state == 4) {
            if (!mediaAccepted && content != null) {
                mediaAccepted = setRemoteMediaParameters(content);
                selectedCapability = preferredCapability;
            } else if (reinviteRequired) {
            	mediaAccepted = false;
	        	sip.sendReInvite(call); 
	        }
            ansAckReceived = true;
            notifyAll();
	    }
    }
    
    /**
     * A timed-out fork is removed and cancelled, and waiters wake only once no fork remains.
     */
    public synchronized void processTimeout(String callId) {
    	if (altCalls != null) {
    		SipCall altcall = (SipCall)altCalls.remove(callId);
    		sip.sendCancel(altcall);
    		if (!altCalls.isEmpty()) return;
    	} else if (call != null) {  
    		 
    	}
    	notifyAll();
    }
    
    public void sendMediaControl(String cmd) {
    	sip.sendInfo(call, "application", "media_control+xml", cmd);
    }
    
    /**
     * Waits without a time limit for any notifyAll on this port, normally the INFO response.
     * Another wake-up returns whatever infoResponse holds, which may be null.
     */
    public synchronized String sendMediaControl(String cmd, boolean waitForReply) {
    	sendMediaControl(cmd);
    	if (!waitForReply) return null;
    	try {
    		wait();
    	} catch (InterruptedException e) {}
    	String retval = infoResponse;
    	infoResponse = null;
    	return retval;
    }

    /**
     * Keeps the body of an INFO response for sendMediaControl; responses to other methods are
     * ignored here.
     */
    public synchronized void processResponse(Response response) {
    	String method = ((CSeqHeader)response.getHeader("CSeq")).getMethod();
    	if (method.equals("INFO")) {
    		byte[] res = response.getContentBytes();
    		if (res != null) infoResponse = new String(res);
        	notifyAll();
    	}
    }
    
    
    public synchronized void processResponse(Response response, int code, boolean ack) {
    	toLog(getName()+" processResponse code="+code+" ack="+ack+" updateSent="+updateSent+" method="+((CSeqHeader)response.getHeader("CSeq")).getMethod()+" callid="+((CallIdHeader)response.getHeader("Call-ID")).getCallId());
    	if (disconnected) {
    		notifyAll();
    		return;
    	}
    	
    	// With forks pending, a 200 makes that fork the call and cancels the rest. A provisional
    	// response is recorded unless it repeats the current code or a 180 is already recorded. A
    	// failure removes the fork and is reported only when it was the last one.
    	if (altCalls != null) {
    		if (code == 200) {
    			call = (SipCall)altCalls.remove(((CallIdHeader)response.getHeader("Call-ID")).getCallId());
    			for (Enumeration en = altCalls.elements(); en.hasMoreElements();) {
    				SipCall altcall = (SipCall)en.nextElement();
    				sip.sendCancel(altcall);
    				altcall.clear();
    			}
    			altCalls.clear();
    			altCalls = null;
    		} else { 
    			if (code < 200) {
    				if (code != responseCode && responseCode != 180) { 
    					responseCode = code;
    					notifyAll();
    				}
    				return;
    			} else if (code >= 300) {
    				altCalls.remove(((CallIdHeader)response.getHeader("Call-ID")).getCallId());
    				if (altCalls.isEmpty()) {
    					responseCode = code;
    					notifyAll();
    				}
    				return;
    			}
    		} 
    	}
    	   
    	String method = response.getCSeq().getMethod();
    	// Our own INVITE or REFER, outside an UPDATE exchange, sets responseCode for
    	// waitForResponse. A 200 that needs an ACK marks the call connected.
    	if (!updateSent && (method.equals("INVITE") || method.equals("REFER"))) {
    		responseCode = code;
    		if (code >= 300) responsePhrase = response.getReasonPhrase();
    		if (ack  && responseCode == 200) {
    			state = 4;
    			ssig |= call.isSmileClient();
    		}
     	} else {
     		if (code == 100 || code == 101) return;
    		// A 491 to our own update clears mediaAccepted so that adjustMediaParameters sees the
    		// update failed.
    		if (updateSent && code == 491) mediaAccepted = false;
    	}
    	
    	byte[] sdp = null;
    	byte[] content = response.getContentBytes();
    	// During our own update only a 200 carries usable SDP. When the answer accepts several
    	// codecs, or a subclass needs it, the ACK carries a new SDP limited to the first one.
    	if (content != null && (!updateSent || code == 200)) {
    		mediaAccepted = setRemoteMediaParameters(content);
            Vector vcaps = getAcceptedCapabilities();
    	    if (ack && (vcaps.size() > 1 || needAckSDP())) {
    	    	int[] caps = new int[1];
    	    	caps[0] = (Integer)vcaps.elementAt(0);
    	        SdpInfo sdpInfo = buildSDPContent(caps, true, true);
    	        sdp = sdpInfo.encode();
    	        selectedCapability = caps[0];
    	        call.setLocalSDPInfo(sdpInfo);
    	    } else selectedCapability = preferredCapability;
    	}
    	
    	if (ack) sip.sendAck(call, sdp, response.getSequenceNumber());
    	else if (code == 180) {
    		// Remembers whether the callee accepts talk events, which sendCTIAnswer uses to answer
    		// remotely.
    		ListIterator lit = response.getHeaders("Allow-Events");
    		while (lit.hasNext()) {
    			AllowEventsHeader aeh = (AllowEventsHeader)lit.next();
    			String evt = aeh.getEventType();
    			if (evt.equals("talk")) talkEvent = true;
    		}
    		if (autoTalk) sendCTIAnswer();
    	}
    	notifyAll();
    }
	 	
    /**
     * Hook for subclasses that must always send SDP in the ACK; it is false here.
     */
    protected boolean needAckSDP() {
		return false;
	}

	private boolean setRemoteMediaParameters(byte[] content) {
        try {
	        SdpInfo info = new SdpInfo(content);
	        String remoteHost = info.getHost();
			int remotePort = info.getPort();
	 
            clearAcceptedCapabilities();
            for (Enumeration en = info.getCapabilities().elements(); en.hasMoreElements(); ) {
                String cap = (String)en.nextElement();
                if (cap.equals("t38")) {
                	if (localCapabilitiesInfo.containsKey(25088)) {
                		setMediaParameters(AudioCodec.T38UDP.getId(), !info.getFaxTrasferredTCF(), 0); 
                		if (info.getCapabilities().size() == 1) {
                			faxSession = true;
                			digitReceived('\u001e');
                		}
                	}
                } else {
                	int codecid = convertCodecIndex(cap);
                    if (codecid != 0) {
                		// Packet count from ptime: divided by 10, or by 30 for codec id 1 or
                		// below. For example ptime 20 with codec 5 gives 2.
                		int psize = info.getPacketTime()/(codecid > 1 ? 10 : 30);
                		setMediaParameters(codecid, info.getSilenceSuppression(SipEndpoint.convertCodecNumber(codecid)), psize, selectedCapability);
                    }
                    faxSession = false;
                }
            }
			// None of the offered codecs matched a local capability.
			if (preferredCapability == 0) return false;

			call.setRemoteSDPInfo(info);
			setRemoteVideo(info.getVideoCapabilities(), info.getVideoMode(), remoteHost, info.getVideoPort());
			if (remoteHost == null) {
				if (!onhold) digitReceived('!');
				onholdByInfo = true;
			} else {
				setMediaAddress(remoteHost, remotePort, info.getOriginAddress());
				if (onholdByInfo) {
					if (onhold) digitReceived('!');
					onholdByInfo = false;
				}
			}
			setRemoteCryptoCapabilities(info.getCrypto());
			return true;
			
        } catch (Exception e) { 
        	ResourceStore.error(getName(), e);
        }
		return false;
    }
    
	public SdpInfo getRemoteSDPInfo() {
	    return call.getRemoteSDPInfo();
	}
	
	public SdpInfo getLocalSDPInfo() {
	    return call.getLocalSDPInfo();
	}

	/**
	 * Offers every capability from getOfferedCapabilities; null when there is none.
	 */
	private SdpInfo getRequestContent(boolean nowait) {
		int[] caps = getOfferedCapabilities();
		if (caps == null || caps.length == 0) return null;
	    return buildSDPContent(caps, nowait, true);
	}
	
	/**
	 * With no remote SDP yet (a delayed offer), this returns null for nowait, or else a full
	 * offer. Otherwise it answers with the first accepted codec only, returning null while the
	 * media address is not ready, and records that codec as selected with media accepted.
	 */
	private SdpInfo getResponseContent(boolean nowait) {
		if (call.getRemoteSDPInfo() == null) {
			if (nowait) return null;
			return getRequestContent(false);
		}	
	    
	    if (nowait && !isMediaAddressReady(false)) return null;
	    Vector vcaps = getAcceptedCapabilities();
	    if (vcaps.isEmpty()) return null;
	    
	    int[] caps = new int[1];
	    caps[0] = (Integer)vcaps.elementAt(0);
	    SdpInfo sdp = buildSDPContent(caps, false, false);
	    if (sdp != null) { 
	    	sdp.setVideo(getLocalVideo(true), videoMode, videoPort);
	    	selectedCapability = caps[0];
	    	mediaAccepted = true;
	    }
        
	    return sdp;
	}

	/**
	 * Chooses the SDP address. A direct media address given as "host:port" or "host:port:..." from
	 * the peer socket is used when a direct connection is allowed. Otherwise the local RTP address
	 * reached through the router is used, and a STUN address replaces it when STUN is usable and
	 * NAT is not. A copy of the previous local SDP is reused when there is one, and its origin
	 * address changes only for offers (tsmit).
	 */
	protected SdpInfo buildSDPContent(int[] caps, boolean nowait, boolean tsmit) {
		if (call == null) return null;
	    
	    InetAddress remoteCallAddress = call.getRemoteAddress();
	    String ipaddress = null;
	    int port = 0;
	    
	    if (!nowait || isMediaAddressReady(tsmit)) {
            String mediaAddress = getMediaAddress(tsmit); 
            if (mediaAddress != null) {
                int n = mediaAddress.indexOf(':');
                String addr = mediaAddress.substring(0, n);             
                try {
                	InetAddress iaddr = InetAddress.getByName(addr);
	                InetAddress remoteMediaAddress = super.getRemoteAddress();
	                if (allowDirectConnection(remoteMediaAddress != null ? remoteMediaAddress : remoteCallAddress, iaddr)) {
	                    ipaddress = iaddr.getHostAddress();
	                    int m = mediaAddress.indexOf(':', n+1);
	                    if (m != -1) port = Integer.parseInt(mediaAddress.substring(n+1, m));
	                    else port = Integer.parseInt(mediaAddress.substring(n+1));
	                    setLocalMediaAddress(true);
	                }
                } catch (Exception e) { ResourceStore.error(getName(), e); }
	        } 
	    }
    
        if (ipaddress == null) {
        	setLocalMediaAddress(false);
	    	try {
	    		ipaddress = super.getLocalAddress(remoteCallAddress, router, call.getLocalHost());
	    	} catch (Exception x) { 
	    		// A NullPointerException returns null without logging; other errors are logged.
	    		if (!(x instanceof NullPointerException)) ResourceStore.error(x.toString());
	    		return null; 
	    	}
	    	port = super.getLocalDataPort();
        }

	    if (call == null) return null;

	    SdpInfo sdpInfo = call.getLocalSDPInfo();
	    if (sdpInfo != null) {
	    	sdpInfo = new SdpInfo(sdpInfo);
            if (tsmit) sdpInfo.setOriginAddress(ipaddress);
	    } else sdpInfo = new SdpInfo("SIP Call", call.getLocalParty(), "IN IP4 "+ipaddress);
	    
	    if (endpoint.isStunUsable() && !endpoint.isNatUsable()) {
	    	try {
		    	ipaddress = endpoint.getLocalAddress(remoteCallAddress.getHostAddress(), router, call.getLocalHost());
	    		port = super.getSocketLocalPort();
	    	} catch (Exception x) {  
	    	}
	    }
	    
        sdpInfo.setHost(ipaddress);
        sdpInfo.setPort(port);                
        Vector captable = new Vector();
        for (int i=0; i<caps.length; i++) {
        	int c = (caps[i]>>8)&0xff;
        	boolean s = (caps[i] & 0x10000) != 0;
        	// T.38 is written only as the first capability and ends the list, so audio codecs
        	// after it are not offered.
        	if (c == AudioCodec.T38UDP.getId()) {
        		if (i > 0) continue;
        		captable.addElement("t38");
        		sdpInfo.setFaxTrasferredTCF(!s);
        		faxSession = true;
        		break;
        	} else if (c != -1) {
        		String codecid;
        		// For Opus the peer's payload type is kept, and the endpoint properties minptime,
        		// maxptime and maxaveragebitrate become format parameters.
        		if (c == AudioCodec.OPUSNB.getId()) {
        			codecid = String.valueOf(c);
        			String payloadType = codecid;
        			SdpInfo remoteinfo = getRemoteSDPInfo();
        			if (remoteinfo != null) payloadType = remoteinfo.getCapabilityPayloadType(codecid);
        			Object prm = sip.getProperty("minptime");
        			if (prm != null) sdpInfo.setCodecParameter(codecid, "minptime", prm.toString());
        			prm = sip.getProperty("maxptime");
        			if (prm != null) sdpInfo.setCodecParameter(codecid, "maxptime", prm.toString());
        			prm = sip.getProperty("maxaveragebitrate");
        			if (prm != null) sdpInfo.setCodecParameter(codecid, "maxaveragebitrate", prm.toString());
        			sdpInfo.setCapabilityPayloadType(codecid, payloadType);
        		} else {
		    		c = SipEndpoint.convertCodecNumber(c); 
		    		codecid=String.valueOf(c);
		    		sdpInfo.setSilenceSuppression(c, s);
	    		} 
	    		captable.addElement(codecid); 
	    		// Packet time comes from the first capability: its low byte times 10 ms, or times
	    		// 30 when the converted number is 4. A low byte of 2 gives 20, or 60.
	    		if (i == 0) sdpInfo.setPacketTime((caps[i]&0xff)*(c == 4 ? 30 : 10));
	    		faxSession = false;
        	}
        }
        sdpInfo.setCapabilities(captable);
        sdpInfo.setBandwidth(sip.getPortBandwidth());
        sdpInfo.setPhone(call.getLocalParty());
        sdpInfo.setDtmfRelay(dtmfInfo != 3);
        sdpInfo.setCrypto(getLocalCryptoCapabilities());
        sdpInfo.setVideo(getLocalVideo(false), videoMode, videoPort);
        return sdpInfo;
	}

	
	/**
	 * Offers the full capability list again, by re-INVITE when allowed and otherwise by UPDATE.
	 */
	public boolean redefineMedia() {
		if (canReinvite()) {
			signallingOnly = false;
			call.setLocalSDPInfo(getRequestContent(true));
			return sip.sendReInvite(call);
		} else if (updateAllowed) { 
			signallingOnly = false;
			call.setLocalSDPInfo(getRequestContent(true));
        	return sip.sendUpdate(call);
		} 
    	return false;
	}

	/**
	 * Recovers from a lost media target by sending the stored redundancy request again with fresh
	 * SDP for the selected codec. It first makes a signalling-only routed SipPort renegotiate.
	 * Without stored info the call is simply marked disconnected.
	 */
	public void onTargetLost() {
		if (targetInfo != null) {
			try {
				if (signallingOnly && socket instanceof SipPort) {
					signallingOnly = false;
					((SipPort)socket).redefineMedia();
				}
				sip.createRequest(call, targetInfo);
			    int[] caps = new int[1];
			    caps[0] = selectedCapability;
			    SdpInfo content = buildSDPContent(caps, true, false);
			    sip.sendRequest(call, content.encode());
			    call.setLocalSDPInfo(content);
			} catch (Exception x) { x.printStackTrace(); }
		} else forceDisconnect();
	}
	
	
    /**
     * Maps SDP payload keys to codec ids: "0" to 9, "4" to 1, "8" to 5 and "18" to 12, while any
     * other number is used as is. A non-numeric key throws and makes setRemoteMediaParameters
     * fail.
     */
    private int convertCodecIndex(String key) {
    	if (key.equals("0")) return 9;
        if (key.equals("4")) return 1;
        if (key.equals("8")) return 5;
        if (key.equals("18")) return 12;
        return Integer.parseInt(key);
	}

	/**
	 * Re-INVITE is used once connected, or earlier only when earlyReinviteAllowed is set.
	 */
	private boolean canReinvite() {
	    return state == 4 || earlyReinviteAllowed;
	}

	/**
	 * Renegotiates the call onto one codec. T.38 without a local capability gets id<<8 with depth
	 * 0. No signalling is sent when codec, port, host and video mode are unchanged. In state 6 the
	 * change rides on a new 180 and in states 3 and 12 on a 183. Otherwise a re-INVITE or UPDATE
	 * is sent and answered within T3, with a retry after a random pause on collision.
	 */
	private synchronized boolean adjustMediaParameters(AudioCodec codec, boolean changeReq) {
		if (selectedCapability == 0) return false;
		int[] caps = new int[1];
		caps[0] = getCapability(codec.getId());
		if (caps[0] == 0) {
			if (!codec.equals(AudioCodec.T38UDP)) return false;
		 	caps[0] = codec.getId() << 8;
		}
		if (updatingCodec) {
			selectedCapability = caps[0];
			return true;
		}
		SdpInfo newSdp = buildSDPContent(caps, false, false);
		if (newSdp == null) return false;
		SdpInfo oldSdp = call.getLocalSDPInfo();
		if (oldSdp != null && codec.getId() == ((selectedCapability>>8)&0xff) && newSdp.getPort() == oldSdp.getPort() &&
				newSdp.getHost().equals(oldSdp.getHost()) && (newSdp.getVideoMode() == -1 || newSdp.getVideoMode() == oldSdp.getVideoMode())) return true;
		
		toLog(" adjustMediaParameters="+codec+" cc="+selectedCapability+" selectedCapability="+selectedCapability+" state="+state+" newSdp="+newSdp+" oldSdp="+oldSdp);
		
		call.setLocalSDPInfo(newSdp);
		if (state == 6) { 
			sip.sendResponse(180, call, router);
			reinviteRequired = unreliableChangeReinvite;
			selectedCapability = caps[0]; 
			return mediaAccepted;
		} else if (state != 3 && state != 12) {
			do {
				if (updateCollision) {
					// Backoff of 50 to 500 ms in 50 ms steps, for example 200 ms when intRandom
					// returns 3, so that both sides do not retry at once.
					int rtime = (Utils.intRandom(9)+1)*50;
					try {
						wait(rtime);
					} catch (InterruptedException e) {}
					if (mediaAccepted) break;
				}
				
				updateCollision = false;
				if (canReinvite()) {
					if (!sip.sendReInvite(call)) return false;
					changeReceiverReq = false;
				} else if (updateAllowed) { 
		        	if (!sip.sendUpdate(call)) return false;
		    		changeReceiverReq = false;
				} else return false;
				mediaAccepted = false;
				updateSent = true; 
				try {
		        	wait(T3);	
				} catch (InterruptedException e) { } 
		    	updateSent = false;
			} while (!mediaAccepted && updateCollision);
			boolean result = mediaAccepted;
			if (mediaAccepted)	selectedCapability = caps[0]; 
			else if (selectedCapability > 0) {
				mediaAccepted = true;
				call.setLocalSDPInfo(oldSdp);
			}
			toLog(" adjustMediaParameters cc="+codec+" result"+result+" mediaAccepted="+mediaAccepted+" selectedCapability="+selectedCapability);
			return result && !disconnected;
		} else {
			sip.sendResponse(183, call, router);
			reinviteRequired = unreliableChangeReinvite;
			selectedCapability = caps[0];
			return mediaAccepted;
		}
	}
	
	private AudioCodec getSelectedCodec() {
		return selectedCapability > 0 ? getAudioCodec((selectedCapability>>8)&0xff) : null;
	}
 
	/**
	 * Waits up to 2 s for the first SDP exchange, except while run() renegotiates. A codec that
	 * cannot be negotiated is removed from the capabilities so that it is not tried again.
	 */
	private synchronized boolean checkCodec(AudioCodec codec, boolean changeReq) {
		if (disconnected) return false;
		if (!mediaAccepted && !updatingCodec) {
			try {
				wait(2000);
			} catch (InterruptedException e) {}
			if (!mediaAccepted) return false;
		}
		if (adjustMediaParameters(codec, changeReq)) return true;
		removeMediaParameters(codec.getId()); 
		return false;
	}

	/**
	 * Before starting, moves a running receive socket to the same codec and takes the payload type
	 * the peer used for it. When the remote side's audio mode is 1 or ours is 2, only the
	 * preferred capability is recorded and nothing is transmitted.
	 */
	public boolean startPlayback(AudioCodec codec) {
		toLog("starting Playback with codec "+codec.getId()+" crr="+changeReceiverReq+" ma="+mediaAccepted+" cap="+selectedCapability);
		if (!checkCodec(codec, false)) return false;
		if (isConnected(2) && !codec.equals(recCodec)) {
			if (!connectSocket(2, codec)) return false;
		}
		HashMap prms = call.getRemoteSDPInfo().getCodecParameters(String.valueOf(codec.getId()));
		String payloadType = call.getRemoteSDPInfo().getCapabilityPayloadType(String.valueOf(codec.getPayloadType()));
 		codec.setPayloadType(Integer.parseInt(payloadType));
		if (getRemoteSDPInfo().getAudioMode() == 1 || getLocalSDPInfo().getAudioMode() == 2) 
			setPreferredCapability(codec.getId());
		else startTransmit(codec, selectedCapability&0xff, prms);
		toLog("startPlayback OK. cap="+preferredCapability+" prms="+prms);
		released = false;
		return true;
	}
 

	/**
	 * Same as startPlayback for the receive direction, with the audio mode values reversed.
	 */
	public boolean startRecord(AudioCodec codec) {
		toLog("starting Record with codec "+codec.getId()+" crr="+changeReceiverReq+" ma="+mediaAccepted);
		if (!checkCodec(codec, changeReceiverReq)) return false;
		String payloadType = call.getRemoteSDPInfo().getCapabilityPayloadType(String.valueOf(codec.getPayloadType()));
 		codec.setPayloadType(Integer.parseInt(payloadType));
 		if (getRemoteSDPInfo().getAudioMode() == 2 || getLocalSDPInfo().getAudioMode() == 1) 
			setPreferredCapability(codec.getId());
		else startReceive(codec);
 		toLog("startRecord OK. cap="+preferredCapability);
		released = false;
		return true;
	}
 	
	public void stopPlayback() {
		toLog("stopPlayback");
		stopTransmit();
	}

	public void stopRecord() {
		toLog("stopRecord");
		stopReceive();
	}
  
	public void setDigitMask(char[] mask) {
		super.setDigitMask(mask);
		released = false;
	}
 
	
	public char retriveSignal(int timeout) {
		char digit = super.retriveSignal(timeout);
		if (state == 7) return '\u001d';
		if (released) { 
			released = false;
			return '\u001c';
		}
		return digit;
	}
	 
	
	/**
	 * Expects a non-empty string, since only its first character selects the action. '!' and '^'
	 * go out as signal INFO. 'h' toggles hold, '~' reports failure, and '$' or '%' report success,
	 * each as a NOTIFY when referred and as an INFO otherwise. Other strings go as one dtmf-relay
	 * INFO per digit when dtmfInfo is 1, 250 ms apart, where ',' pauses 2 s and '&' is sent as
	 * '!'.
	 */
	public void sendDigits(String digits) {
		switch (digits.charAt(0)) {
		case '!': case '^':    
			sendSignalInfo(digits.charAt(0));
			try {
				Thread.sleep(100);
			} catch (Exception e) { }
			break;
			
		case 'h':  
			onhold = !onhold;
			if (referred) sendReferNotify(100);
			else sendSignalInfo(digits.charAt(0)); 
			break;
			
		case '~':
			if (referred) sendReferNotify(503);
			else sendSignalInfo(digits.charAt(0));
			referred = false;
			break;
			
		case '$':
		case '%':
			if (referred) sendReferNotify(200);
			else sendSignalInfo(digits.charAt(0));
			referred = false;
			break;

		default:
			if (dtmfInfo == 1) {
				for (int i=0; i<digits.length(); i++) {
					char digit = digits.charAt(i);
					if (digit == ',') {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {}
					} else {
						if (digit == '&') digit = '!';
						sip.sendInfo(call, "application", "dtmf-relay", 
								"Signal="+digit+"\r\nDuration="+150);
						try {
							Thread.sleep(250);
						} catch (Exception e) {}
					}
				}
			} else super.sendDigits(digits);
			break;
		}
	}
	
	/**
	 * Sent only when ssig is set, either by isPhone or by a peer recognized as a Smile client.
	 */
	private void sendSignalInfo(char c) {
		if (ssig) sip.sendInfo(call, "application", "dtmf-relay", "Signal="+c);
	}
	
    /**
     * Builds the sipfrag body for the REFER subscription. 100 keeps it active for 60 s, and every
     * other code terminates it, so 200 sends "SIP/2.0 200 OK" with terminated;reason=noresource.
     */
    private void sendReferNotify(int code) {
    	String content = "SIP/2.0 "+code, state = "terminated;reason=noresource";
    	switch (code) {
    	case 100: state = "active;expires=60"; content += " Trying"; break;
    	case 200: content += " OK"; break;
    	case 503: content += " Service unavailable"; break;
    	}
    	
		try {
			sip.sendNotify(call, "refer", state, content, "message", "sipfrag;version=2.0");
		} catch (Exception x) {}
	}
    
    /**
     * Asks the callee's phone to go off-hook: through a talk NOTIFY when Allow-Events offered it,
     * otherwise through an x-spa-cti NOTIFY only when the user agent contains "SPA".
     */
    public void sendCTIAnswer() {
    	if (call == null) return;
    	if (talkEvent) {
    		try {
    			sip.sendNotify(call, "talk", "active", null, null, null);
			} catch (Exception x) { }
    	} else {
    		String ua = call.getRemoteUserAgent(); 
    		if (ua.indexOf("SPA") == -1) return;
    		
    		String event = "x-spa-cti";
    		String content = "<spa-control>\r\n  <answer call=\"1\" />\r\n</spa-control>";
    		String type = "application";
    		String subtype = "x-spa-control";
    		try {
    			sip.sendNotify(call, event, content, type, subtype);
    		} catch (Exception x) {}
    	}
    }
	
	public void sendApplicationData(String appName, String info) {
		sip.sendInfo(call, "application", appName, info);		
	}
	
	/**
	 * With a master route, sends the routed SipPort's call as a new INVITE text, sequence number
	 * +100, inside an INFO of subtype smile-redundancy-info. The receiving port stores it for
	 * onTargetLost.
	 */
	public void onRoute() {
		if (mroute && socket instanceof SipPort) {
			try {
				SipCall scall = ((SipPort)socket).getCall();
				Request request = sip.createRequest("INVITE", scall.getSeqNumber()+100, scall);
				sendApplicationData("smile-redundancy-info", request.toString());
			} catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Offers only the negotiated codec; null before negotiation or when it has no WAV format.
	 */
	public WavAudioFormat[] getAvailableCodecs(int dir) {
		AudioCodec codec = getSelectedCodec();
		if (codec == null) return null;
		WavAudioFormat[] format = new WavAudioFormat[1];
		format[0] = AudioCodec.getWavAudioFormat(codec);
		return format[0] != null ? format : null;
	}
	
	/**
	 * Plays directly when the stream's format is the negotiated codec, and otherwise through an
	 * AudioConverter to that codec. Fax sessions are never converted. A disconnect before or
	 * during playback returns 8.
	 */
	public int play(InputStream istream, char[] signal_mask, int maxtime, WavAudioFormat wcodec) {
		if (disconnected) return 8;
		AudioCodec pcodec = AudioCodec.getAudioCodec(wcodec);
    	AudioCodec scodec = getSelectedCodec();
    	if (pcodec == null || scodec == null) return faxSession ? 8192 : 16384;
    	int result;
    	
    	if (pcodec.equals(scodec)) result = super.play(istream, signal_mask, maxtime, scodec, selectedCapability&0xff);
    	else {
    		if (faxSession) return 8192;
    		AudioConverter acv = new AudioConverter();
    		AudioCodec[] avlcodecs = new AudioCodec[1];
    		avlcodecs[0] = scodec;
    		ConvertedInputStream cin = acv.getInputStream(istream, pcodec, avlcodecs);
    		if (cin == null) return 16384;
    		result = super.play(cin, signal_mask, maxtime, scodec, selectedCapability&0xff);
    		cin.release();
    	}
    	return disconnected ? 8 : result;
	}


	
	/**
	 * Records only in the negotiated codec without conversion, returning 8192 in a fax session or
	 * 16384 for any other mismatch.
	 */
	public int record(OutputStream ostream, char[] signal_mask, int maxsilence, int maxtime, WavAudioFormat wcodec) {
		if (disconnected) return 8;

		AudioCodec codec = AudioCodec.getAudioCodec(wcodec);
    	if (codec == null || !codec.equals(getSelectedCodec())) return faxSession ? 8192 : 16384;
    	int result = super.record(ostream, signal_mask, maxsilence, maxtime, codec);
    	return disconnected ? 8 : result;
	}
	
	public int getStatusCode() {
		return responseCode;
	}
	
	public String getReasonPhrase() {
		return responsePhrase;
	}

	@Override
	public int getSocketTimeout() {
		return super.getSocketTimeout();
	}
	
}
