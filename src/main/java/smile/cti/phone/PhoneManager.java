/*
 * Connects a SIP stack and local phone-line ports to the client's call UI: it sorts the resource
 * manager's ports into SIP and local groups, gives each port its own listener, and hands line
 * bookkeeping to a Lines object. Registration state is held in running, connecting and
 * reconnecting, which register, tryReconnect and the DeviceListener callbacks read and update,
 * sometimes from their own threads. Each listener's processEvent blocks for a whole call and then
 * tears it down. The two listener kinds coordinate through selfcall and conferenceLine.
 * register(ConnectionInfo) must run before register(), reconnects or password changes, since those
 * read the stored connection info.
 */
package smile.cti.phone;

import com.smile.telephony.CTIPort;
import com.smile.telephony.CallInfo;
import com.smile.telephony.DeviceListener;
import com.smile.telephony.MediaEndpoint;
import com.smile.telephony.Port;
import com.smile.telephony.PortEventListener;
import com.smile.telephony.ResourceManager;
import com.smile.telephony.sip.SipDevice;
import com.smile.telephony.sip.SipPort;

import java.io.File;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import smile.cti.client.ServiceManager;
import smile.cti.phone.audio.AudioSystem;
import smile.util.ConnectionInfo;
import smile.util.MimeMessage;
import smile.util.ResourceStore;

/**
 * Registered in the constructor as the static SipDevice listener, so the registration,
 * incoming-call and message callbacks below are routed to this instance.
 */
public class PhoneManager implements DeviceListener
{
	private ServiceManager service;
	private ResourceManager manager;

	/**
	 * Comes from the PhoneLine ports found in the constructor, the last one if there are several;
	 * the constructor dereferences it, so at least one PhoneLine port is required.
	 */
	private PhoneDevice device;
	private Lines lines;
	private CTIPort conferenceChannel;
	/**
	 * Line that hosts the local mixer conference: set by the first joinToLocalConference, cleared
	 * when that line's phone channel closes, and non-null means IP calls report CONFERENCE_REMOVED
	 * against it.
	 */
	private smile.cti.phone.Line conferenceLine;

	private ConnectionInfo connectionInfo;
	/**
	 * Key returned by the main registration; the registration callbacks compare the prefix of each
	 * key with it to tell the main account from extra trunks.
	 */
	private String trunkid;
	private String userid;

	/**
	 * Whether the main registration should be kept alive: unregister clears it, and the retry loop
	 * and onRegistrationLost stop reconnecting once it is false.
	 */
	private boolean running;
	/**
	 * True only while a phone channel is dialling the user's own number, so the IP listener can
	 * reject the matching incoming leg whose caller is userid.
	 */
	private boolean selfcall;
	private boolean callWaiting;
	private boolean connecting;
	/**
	 * True while a tryReconnect loop is active; isConnecting and reconnect use it to decide
	 * whether to wake that loop with notify.
	 */
	private boolean reconnecting;
	private boolean localConferenceMode;
	/**
	 * 0 drops auto-connect calls, 2 also starts camera capture for video auto-connect calls, and
	 * any value above 0 answers in incomingCallRemoteAnswer, with video only for 2.
	 */
	private int autoanswerMode;
	/**
	 * Set when an auto-connect caller name starts with "push"; the next incomingCallRemoteAnswer
	 * consumes it and answers without video, whatever autoanswerMode is.
	 */
	private boolean pushcall;

	/**
	 * CTIPorts backed by SipPort; phoneLines below holds those backed by PhoneLine.
	 */
	private Vector iplines;
	private Vector phoneLines;

	/**
	 * Maps a registration key to the ConnectionInfo of each extra trunk registered through
	 * setTrunk.
	 */
	private HashMap trunks=new HashMap();
	/**
	 * Registration keys reported found and not yet lost; onRegistrationLost acts only on keys
	 * present here, so a repeated loss is ignored.
	 */
	private HashSet registrations=new HashSet();

	/**
	 * Opening tags for conference-control messages; the closing tag is built as "</" plus
	 * substring(1), e.g. "<bitrate>" becomes "</bitrate>".
	 */
	public static final String CC_LAYOUT_TYPE="<layout_type>";
	public static final String CC_LAYOUT_MODE="<layout_mode>";
	public static final String CC_ROOT_VIEW="<root_view>";
	public static final String CC_GET_ACTIONS="<get_actions>";
	public static final String CC_SELECT_ACTION="<select_action>";
	public static final String CC_SELECT_ROOT="<select_root>";
	public static final String CC_RETURN_VALUE="<return_value>";
	public static final String CC_BITRATE="<bitrate>";

	/**
	 * Fails when the resource manager has no port drivers; ports that are neither SipPort nor
	 * PhoneLine are ignored.
	 */
	public PhoneManager(ServiceManager service) throws Exception
	{
		this.service=service;

		localConferenceMode=service.getLocalConferenceMode();
		manager=new ResourceManager(service.getClass().getName());
		ResourceStore.toLog("PhoneManager service "+service.getClass().getName());
		CTIPort ports[]=manager.getPortDrivers();
		if(ports==null)
			throw new Exception("Channels not available");
		iplines=new Vector();
		phoneLines=new Vector();
		for(int i=0; i<ports.length; i++) {
			Port port=ports[i].getPort();
			ResourceStore.toLog("port "+port.getClass().getName());
			if(port instanceof SipPort)
				iplines.addElement(ports[i]);
			else if(port instanceof PhoneLine) {
				device=((PhoneLine)port).getDevice();
				phoneLines.addElement(ports[i]);
			}
		}

		// One Line is created per device channel under the channel's name; the listeners later
		// look lines up by port name, so those lookups depend on port names matching these channel
		// names.
		lines=new Lines(device);
		Vector chans=device.getLineChannels();
		for(int i=0; i<chans.size(); i++) {
			PhoneLine phoneLine=(PhoneLine)chans.elementAt(i);
			phoneLine.setConferenceMode(localConferenceMode);
			String lineName=phoneLine.getName();
			smile.cti.phone.Line line=new smile.cti.phone.Line(lineName,service.createLinePane(lineName));
			lines.addLine(line);
		}

		for(int i=0; i<phoneLines.size(); i++) {
			CTIPort channel=(CTIPort)phoneLines.elementAt(i);
			// Each port gets its own listener instance bound to that port, so concurrent calls on
			// different ports keep separate state in their listeners.
			channel.setPortEventListener(new PhoneListener(channel));
		}
		for(int i=0; i<iplines.size(); i++) {
			CTIPort channel=(CTIPort)iplines.elementAt(i);
			channel.setPortEventListener(new IPListener(channel));
		}
		SipDevice.setDeviceListener(this);
		System.err.println("devices: "+device);
		System.err.println("phoneLines: "+phoneLines);
		System.err.println("iplines: "+iplines);
	}
	public void setAudioDevice(AudioSystem audio)
	{
		device.setAudioDevice(audio);
	}
	public PhoneDevice getDevice()
	{
		return device;
	}

	public Lines getLines()
	{
		return lines;
	}
	/**
	 * Stores the connection info that register(), setRegistrationPassword and the retry loop read;
	 * the no-argument register fails if this was never called.
	 */
	public void register(ConnectionInfo connectionInfo) throws Exception
	{
		this.connectionInfo=connectionInfo;
		register();
	}
	public void register() throws Exception
	{
		// connecting stays true for the whole synchronous registration so isConnecting reports
		// progress; on any failure it is reset and the error is rethrown to the caller.
		connecting=true;
		try {
			MediaEndpoint.checkNetworkInterfaces();
			// The returned key becomes trunkid, which the registration callbacks compare against
			// the part of each key before '/'.
			trunkid=SipDevice.doRegistration(connectionInfo.getParameters(),true);
			userid=SipDevice.getRegisteredUsername();
			running=true;
			connecting=false;
		}
		catch(Throwable e) {
			connecting=false;
			throw e;
		}
		toLog("REGISTER userid="+userid);
	}
	public ConnectionInfo getConnectionInfo()
	{
		return connectionInfo;
	}
	/**
	 * Updates both the SIP library and the stored connection info, so later retries use the new
	 * password.
	 */
	public void setRegistrationPassword(String password)
	{
		SipDevice.setRegistrationPassword(password);
		connectionInfo.setPassword(password);
	}
	public void unregister(boolean unreg)
	{
		// running is cleared first so a loss callback caused by the cancellation does not start a
		// retry, and an active retry loop exits at its next check.
		running=false;
		SipDevice.cancelRegistration(unreg);
	}
	/**
	 * With no retry loop active it cancels the current registration, passing false; with one
	 * active it wakes the loop's wait so the next attempt starts at once.
	 */
	public synchronized void reconnect()
	{
		if(!reconnecting)
			SipDevice.cancelRegistration(false);
		else
			notify();
	}
	/**
	 * Reports true during register() or while the retry loop runs; in the retry case it also wakes
	 * the loop, so each poll shortens the current back-off wait.
	 */
	public synchronized boolean isConnecting()
	{
		toLog("isConnecting: connection="+connecting+" reconnecting="+reconnecting);
		if(connecting)
			return true;
		if(!reconnecting)
			return false;
		notify();
		return true;
	}
	public boolean isReconnecting()
	{
		return reconnecting;
	}
	/**
	 * Runs the retry loop on the caller's thread, blocking until registration succeeds, the server
	 * answers "Forbidden", or unregister clears running.
	 */
	public void tryConnect()
	{
		running=true;
		tryReconnect();
	}
	/**
	 * A second call while a loop is active returns at once, so at most one retry loop runs: the
	 * flag is read and set under this object's lock.
	 */
	private void tryReconnect()
	{
		toLog("tryReconnect running="+running+" reconnecting="+reconnecting);
		synchronized(this) {
			if(reconnecting)
				return;
			reconnecting=true;
		}
		// Back-off trace: c is raised after each failed attempt's wait, so the first 21 waits are
		// 3 s. After c reaches 21 waits are 5 s, after 51 they are 10 s, and after 101 they are 15
		// s.
		int sleeptime=3000;
		for(int c=0; running && reconnecting; ) {
			try {
				register();
				break;
			}
			catch(Exception e) {
				toLog("tryReconnect "+e+" sleeptime="+sleeptime);
				String err=e.getMessage();
				// A "Forbidden" message is treated as final and reported through the service;
				// every other failure waits and retries.
				if("Forbidden".equals(err)) {
					service.onError(err);
					break;
				}
				waitFor(sleeptime);
				c++;
				if(c>100)
					sleeptime=15000;
				else if(c>50)
					sleeptime=10000;
				else if(c>20)
					sleeptime=5000;
			}
		}
		// Cleared outside the lock once the loop ends, so a later loss or tryConnect can start a
		// new loop.
		reconnecting=false;
	}
	/**
	 * Waits on this object's monitor so reconnect and isConnecting can cut the wait short with
	 * notify; an interrupt also ends the wait early and is swallowed.
	 */
	private synchronized void waitFor(long sleeptime)
	{
		try
		{
			wait(sleeptime);
		}
		catch (InterruptedException e)
		{
		}
	}
	/**
	 * The key is the part of rkey before the first '/', so rkey must contain '/'. It returns true
	 * for a lost trunk, false for unknown or unrelated keys, and running for the main account.
	 */
	public boolean onRegistrationLost(String rkey)
	{
		if(!registrations.remove(rkey))
			return false;
		String key=rkey.substring(0,rkey.indexOf('/'));
		ConnectionInfo connectionInfo=(ConnectionInfo)trunks.get(key);
		toLog("onRegistrationLost key="+key+" running="+running+" trunk="+connectionInfo+" trunkid="+trunkid);
		// A lost extra trunk only has its state marked down; reconnecting trunks is left to the
		// registration layer.
		if(connectionInfo!=null) {
			connectionInfo.setState(false);
			return true;
		}

		if(!key.equals(trunkid))
			return false;
		connectionLost();
		// The retry loop runs on a new thread so this callback returns at once; the return value
		// tells the caller whether reconnection was started.
		if(running) {
			Thread t=new Thread() {
				public void run()
				{
					tryReconnect();
				}
			};
			t.start();
		}
		return running;
	}
	public void connectionLost()
	{
		service.connectionLost();
	}
	/**
	 * Records the key, then either marks the matching trunk up or, for the main account, refreshes
	 * userid and notifies the service on a separate thread, ignoring its exceptions.
	 */
	public void onRegistrationFound(String rkey)
	{
		registrations.add(rkey);
		String key=rkey.substring(0,rkey.indexOf('/'));
		ConnectionInfo connectionInfo=(ConnectionInfo)trunks.get(key);
		toLog("onRegistrationFound key="+key+" trunk="+connectionInfo+" trunkid="+trunkid);
		if(connectionInfo!=null) {
			connectionInfo.setState(true);
			return;
		}

		// trunkid is null until register() has returned, so a found event that arrives during the
		// first registration is also treated as the main account.
		if(key.equals(trunkid) || trunkid==null) {
			userid=SipDevice.getRegisteredUsername();
			Thread t=new Thread() {
				public void run()
				{
					try {
						service.connectionSet();
					}
					catch (Exception e) {
						
					}
				}
			};
			t.start();
		}
	}

	public String getUserId()
	{
		return userid;
	}
	public void setStun(String srvaddr)
	{
		SipDevice.setStun(trunkid,srvaddr);
	}
	/**
	 * An enabled trunk is registered and stored under the returned key; its state is set up only
	 * for sync, otherwise onRegistrationFound sets it. A disabled trunk is cancelled but its map
	 * entry stays.
	 */
	public void setTrunk(ConnectionInfo connectionInfo,boolean sync) throws Exception
	{
		if(connectionInfo.isEnabled()) {
			String key=SipDevice.doRegistration(connectionInfo.getParameters(),sync);
			trunks.put(key,connectionInfo);
			if(sync)
				connectionInfo.setState(true);
		}
		else
			SipDevice.cancelRegistration(connectionInfo.getParameters());
	}
	public void removeTrunk(ConnectionInfo connectionInfo) throws Exception
	{
		SipDevice.cancelRegistration(connectionInfo.getParameters());
		connectionInfo.setState(false);
		
		// Removes every key whose value is this same object (identity compare), through the
		// iterator so the removal does not raise ConcurrentModificationException.
		for(java.util.Iterator it=trunks.keySet().iterator(); it.hasNext(); ) {
			Object key=it.next();
			if(connectionInfo==trunks.get(key))
				it.remove();
		}
	}
	/**
	 * Returns the live map, so callers see and can change the registered trunks.
	 */
	public HashMap getTrunks()
	{
		return trunks;
	}

	public String sendMessage(
		String dest,String orig,
		Object content,int contentLength,
		String type,String subtype
	) throws Exception
	{
		return SipDevice.sendMessage(null,dest,orig,content,contentLength,type,subtype);
	}
	/**
	 * Called after each call is queued through Lines, so ports waiting in the resource manager are
	 * woken to pick the call up.
	 */
	public void incomingCallPresent()
	{
		manager.notifyWaitingPorts();
	}
	public void incomingCallLost(CallInfo call_info)
	{
	}
	public smile.cti.phone.Line getLine()
	{
		return lines.getLine();
	}
	public smile.cti.phone.Line findLine(String party)
	{
		return lines.findLine(party);
	}
	private void lineStateChanged(int state,String number,String description,String lineName)
	{
		lineStateChanged(state,number,description,lines.getLine(lineName));
	}
	/**
	 * The local picture is adjusted by the new state and the line is cleared on DISCONNECTED or
	 * IDLE. The service is notified before the line itself, so both see the same state value.
	 */
	public void lineStateChanged(int state,String number,String description,smile.cti.phone.Line line)
	{
		int oldstate=line.getState();
		// CONNECTED turns the local picture back on only when the line was in CONFERENCE; other
		// earlier states leave it as it is.
		if(state==Line.CONNECTED) {
			if(oldstate==Line.CONFERENCE)
				device.setLocalPicture(true);
		}
		else if(state==Line.RESUMED)
			device.setLocalPicture(true);
		else if(state==Line.CONFERENCE)
			device.setLocalPicture(false);
		else if(state==Line.DISCONNECTED) {
			device.setLocalPicture(true);
			lines.clearLine(line,false);
		}
		else if(state==Line.IDLE)
			lines.clearLine(line,false);
		else if(state==10) {
			if(line.isPark())
				lines.dropCall(line.getName());
		}
		// Any state change of a line that was RINGING ends call waiting.
		if(oldstate==Line.RINGING && callWaiting)
			callWaiting=false;
		service.lineStateChanged(state,number,description,line);
		line.lineStateChanged(state,description);
	}
	public smile.cti.phone.Line setIncomingCall(String calledNumber,String callingNumber,Hashtable props)
	{
		return lines.setIncomingCall(calledNumber,callingNumber,props);
	}
	public void setOutgoingCall(String lineName,String connectedNumber,Hashtable props)
	{
		lines.setOutgoingCall(lineName,connectedNumber,props);
	}
	public void setCapabilities(int bandwidth) throws Exception
	{
		// Windows detection: os.name containing "windows" in any case adds one extra entry to the
		// bandwidth 1 and 2 lists; the default list is the same on every OS.
		String os=System.getProperty("os.name");
		boolean hasg723=os!=null && os.toLowerCase().indexOf("windows")!=-1;
		int capabilities[];
		// capability lists by connection speed
		switch(bandwidth) {
			case 1:
				if(hasg723) {
					capabilities=new int[6];
					capabilities[0]=28164;
					capabilities[1]=1284;
					capabilities[2]=2308;
					capabilities[3]=257;
					capabilities[4]=3076;
					capabilities[5]=25088;
				}
				else {
					capabilities=new int[5];
					capabilities[0]=28164;
					capabilities[1]=1284;
					capabilities[2]=2308;
					capabilities[3]=3076;
					capabilities[4]=25088;
				}
				break;
			case 2:
				if(hasg723) {
					capabilities=new int[4];
					capabilities[0]=28166;
					capabilities[1]=258;
					capabilities[2]=3076;
					capabilities[3]=25088;
				}
				else {
					capabilities=new int[3];
					capabilities[0]=28166;
					capabilities[1]=3076;
					capabilities[2]=25088;
				}
				break;
			default:
				capabilities=new int[4];
				capabilities[0]=28162;
				capabilities[1]=1282;
				capabilities[2]=2306;
				capabilities[3]=25088;
				break;
		}
		SipDevice.setCapabilities(capabilities);
	}
	public void setJitterBuffer(int value)
	{
		// Only the first jitter-buffer value is configurable; the second is always 960.
		SipDevice.setJitterBuffer(value,960);
	}
	public void setEndpointProperty(String key,Object value)
	{
		SipDevice.setProperty(key,value);
	}
	public void makeCall(String number,boolean video)
	{
		// Video mode 0 means video and -1 audio only; it is set before Lines picks a line, and
		// when no line is found nothing else happens and waiting ports are not woken.
		device.setVideoMode(video?0:-1);
		smile.cti.phone.Line line=lines.makeCall(number);
		toLog("makeCall "+number+" line="+line);
		if(line==null)
			return;
		line.setVideo(video);
		incomingCallPresent();
	}
	public void makeCall(String number,smile.cti.phone.Line line)
	{
		lines.makeCall(number,line);
		incomingCallPresent();
	}
	public void answerCall(String lineName,boolean video)
	{
		device.setVideoMode(video?0:-1);
		lines.answerCall(lineName);
	}
	public void dropCall(String lineName)
	{
		lines.dropCall(lineName);
	}
	public void transferCall(String number)
	{
		lines.transferCall(number);
	}
	public void transferCall(String number,String lineName)
	{
		lines.transferCall(number,lineName);
	}
	public void transferCall2(String lineName)
	{
		lines.transferCall2(lineName);
	}
	public void holdCall()
	{
		lines.holdCall();
	}
	public void resumeCall()
	{
		lines.resumeCall();
	}
	public void holdCall(String lineName)
	{
		lines.holdCall(lineName);
	}
	public void resumeCall(String lineName)
	{
		lines.resumeCall(lineName);
	}
	public void setActiveLine(String lineName)
	{
		lines.setActiveLine(lineName);
	}
	/**
	 * Changes the mode only when it differs, then re-initialises the call with "video_call";
	 * stopVideo does the reverse, so repeated calls do nothing.
	 */
	public void startVideo()
	{
		if(device.getVideoMode()==-1) {
			device.setVideoMode(0);
			lines.initCall("video_call");
		}
	}
	public void stopVideo()
	{
		if(device.getVideoMode()!=-1) {
			device.setVideoMode(-1);
			lines.initCall("video_call");
		}
	}
	public boolean isCapturing()
	{
		return device.isCapturing();
	}
	public void setCapturing(boolean mode)
	{
		device.setCapturing(mode);
	}
	public void setVideoMode(int mode)
	{
		device.setVideoMode(mode);
	}
	/**
	 * Returns false when no line is active so the caller can use the key elsewhere.
	 */
	public boolean processKey(char key)
	{
		if(lines.getActiveLine()==null)
			return false;

		lines.keyPressed(key);
		return true;
	}
	public void processMenuCommand(String lineName,String cmd)
	{
		lines.menuCommand(lineName,cmd);
	}
	public void lineActionMenu(String lineName,int x,int y)
	{
		smile.cti.phone.Line line=lines.getLine(lineName);
		if(line!=null)
			lines.lineActionMenu(line,x,y);
	}
	/**
	 * Handles one local phone-line port: each processEvent call runs a whole call to completion,
	 * then always ends the local conference if this line hosted it, reports DISCONNECTED,
	 * disconnects and reports IDLE.
	 */
	class PhoneListener implements PortEventListener
	{
		private CTIPort channel;
		PhoneListener(CTIPort channel) throws Exception
		{
			this.channel=channel;
		}
		public void processEvent(int event)
		{
			toLog(channel+" event="+event);
			// Event 1 answers the local side, then turns the called string into a display number
			// (phone) and a dial string (called), with the caller identity defaulting to userid.
			if(event==1) {
				channel.answerCall();
				String called=channel.getCalledNumber();
				// An empty called number skips dialling and goes straight to the teardown below.
				if(called.length()!=0) {
					String calling=userid;
					String phone=called;
					boolean conf=false;
					// Trace: "1234@host;5678" gives phone "1234", called "1234@host", calling
					// "5678". "1234@host" with no ';' keeps called whole and calling as userid.
					int n=phone.indexOf("@");
					if(n!=-1) {	// number@host
						String ip=phone.substring(n+1);
						phone=phone.substring(0,n);
						n=ip.indexOf(";");
						if(n!=-1) {	// number@host;calling
							calling=ip.substring(n+1);
							called=phone+"@"+ip.substring(0,n);
						}
					}
					else if(phone.startsWith("TRUNK"))	// TRUNK...*number
						phone=phone.substring(phone.indexOf('*')+1);
					else if(phone.startsWith("CONFERENCE") || phone.startsWith("VIDEOCONFERENCE")) {
						phone=phone.substring(phone.indexOf('*')+1);
						conf=true;
					}
					else if((n=phone.indexOf("_"))!=-1)
						phone=phone.substring(0,n);

					// Applied after any branch above, e.g. "9:100" becomes "100".
					if((n=phone.indexOf(":"))!=-1)	// prefix:number
						phone=phone.substring(n+1);
					lineStateChanged(Line.DIALING,phone,phone,channel.getPortName());
					String termmask="\u001b,!";
					// selfcall is set before dialling and cleared after the result or an
					// exception, so the IP listener rejects the user's own incoming leg only
					// during this dial.
					selfcall=phone.equals(userid);
					channel.setCalledNumber(phone);
					try {
						String result=channel.connect(called,90,"",termmask,calling);
						toLog("PhoneThread"+" line="+channel.getPortName()+" called="+called+" calling="+calling+" result="+result);
						selfcall=false;
						if(result.equals("VOICE"))
						{
							// channelConnected returns false when the call was folded into the
							// local conference; processCall is then skipped and the teardown below
							// runs.
							if(channelConnected(channel,phone)) {
								if(conf)
									lineStateChanged(Line.CONFERENCE,phone,"Conference",channel.getPortName());
								else
									lineStateChanged(Line.CONNECTED,phone,"Connected",channel.getPortName());
								processCall();
							}
						}
						else if(result.equals("DISCONNECT") || result.equals("TERMINATION"));
						else {
							// Any other result reports TERMINATED with the cause text, then plays
							// "Busy" for BUSY with cause 17, nothing for STOPPED, and "SIT Tone"
							// otherwise.
							lineStateChanged(Line.TERMINATED,phone,
								ServiceManager.getCauseDescription(channel.getCause()),channel.getPortName());
							if(result.equals("BUSY") && channel.getCause()==17)
								channel.playTone("Busy",2);
							else if(!result.equals("STOPPED"))
								channel.playTone("SIT Tone",2);
						}
					}
					catch (Throwable t) {
						toLog("processEvent: "+t);
						selfcall=false;
					}
				}
			}
			else if(event==2) {
				smile.cti.phone.Line activeLine=lines.getActiveLine();
				toLog("PhoneThread CONNECT line="+channel.getPortName()+" activeLine="+activeLine+
					" calling="+channel.getCallingNumber()+" called="+channel.getCalledNumber());
				if(activeLine!=null) {
					smile.cti.phone.Line line=lines.getLine(channel.getPortName());
					if(line!=activeLine)
						lines.setActiveLine(line);
				}
				lineStateChanged(Line.CONNECTED,channel.getCallingNumber(),"Connected",channel.getPortName());
				processCall();
			}
			toLog("PhoneThread close line="+channel.getPortName()+" conferenceLine="+conferenceLine);
			// If this line hosted the local conference, every conference port is dropped and
			// CONFERENCE_STOP is reported before the usual teardown.
			if(lines.getLine(channel.getPortName())==conferenceLine) {
				deleteLocalConference(channel);
				conferenceLine=null;
				lineStateChanged(Line.CONFERENCE_STOP,"","",channel.getPortName());
			}
			lineStateChanged(Line.DISCONNECTED,"Disconnect",
				ServiceManager.getCauseDescription(channel.getCause()),channel.getPortName());
			channel.disconnect();
			lineStateChanged(Line.IDLE,"","",channel.getPortName());
		}
		/**
		 * Reads digit groups until the channel disconnects; '!' and '^' act as break digits only
		 * in local conference mode.
		 */
		private void processCall()
		{
			boolean fax=false;
			boolean onhold=false;
			String brk=localConferenceMode?"!,^":"";
			while(!channel.isDisconnected()) {
				String result=channel.getDigits(15,3,brk);
				if(result.equals("FAX")) {
					lineStateChanged(Line.FAXRCV,"","",channel.getPortName());
					fax=true;
				}
				else if(result.equals("DTMF")) {
					String number=channel.getDigitsBuffer();
					String breakDigit=channel.getBreakDigit();
					toLog("PhoneThread "+channel+" result=TERM_DTMF number="+number+" breakDigit="+breakDigit);
					// Each DTMF result ends in a connect with the collected digits, or with the
					// break digit itself when the buffer is empty, so a lone '!' or '^' is also
					// passed on after the hold change.
					if(number.length()==0)
						number=breakDigit;
					if(String.valueOf('!').equals(breakDigit)) {	// toggle hold
						onhold=!onhold;
						lineStateChanged(onhold?Line.HOLD:Line.RESUMED,
							channel.getConnectedNumber(),"Connected",channel.getPortName());
					}
					else if(String.valueOf('^').equals(breakDigit)) {	// resume
						onhold=false;
						lineStateChanged(Line.RESUMED,channel.getConnectedNumber(),"Connected",channel.getPortName());
					}
					try {
						channel.connect(number,30,"","");
					}
					catch(Exception e) {;}
				}
				else if(result.equals("TERMINATION")) {
					toLog("PhoneThread "+channel+" processCall=TERM_TERMINATED status="+
						channel.getPortStatus()+" routed="+channel.isRouted());
					if(fax) {
						lineStateChanged(Line.FAXEND,"","",channel.getPortName());
						fax=false;
					}
					else if(channel.getPortStatus().equals("on hold") ||
							channel.getPortStatus().equals("resumed") ||
							channel.isRouted());
					else {
						try { Thread.sleep(500);} catch(Exception e){}	// recheck routing after a short delay
						if(channel.isRouted());
						else break;
					}
				}
				else if(result.equals("DISCONNECT"))
					break;
			}
		}
	}
	/**
	 * Handles one SIP port: event 1 is an incoming call that is offered to a free line, and event
	 * 2 is an outgoing call routed to a local line. Each path blocks in processCall until the call
	 * ends.
	 */
	class IPListener implements PortEventListener
	{
		CTIPort channel;
		IPListener(CTIPort channel)
		{
			this.channel=channel;
		}
		public void processEvent(int event)
		{
			toLog(channel+" event="+event);
			smile.cti.phone.Line line;
			if(event==1) {
				String callingNumber=channel.getCallingNumber();
				toLog("selfcall="+selfcall+" callingNumber.equals(userid)="+callingNumber.equals(userid));
				// The incoming leg of a call the user placed to their own number is rejected while
				// selfcall is set.
				if(selfcall && callingNumber.equals(userid))
					channel.disconnect(17);
				else {
					line=setIncomingCall(channel.getCalledNumber(),callingNumber,channel.getCallProperties());
					toLog("setIncomingCall line="+line);
					// No free line was available, so the call is refused with cause 17.
					if(line==null)
						channel.disconnect(17);
					else {
						// A caller name ending in "***" is auto-connected without ringing. Mode 0
						// drops it and returns before the final disconnect, while "push" callers
						// always pass.
						boolean autoconnect=callingNumber.endsWith("***");
						toLog("callingNumber callingNumber="+callingNumber+" autoconnect="+autoconnect+
							" autoanswerMode="+autoanswerMode);
						if(autoconnect) {
							if(callingNumber.startsWith("push"))
								pushcall=true;
							else if(autoanswerMode==0) {
								toLog("IpThread "+channel+" autoanswerMode="+autoanswerMode+" dropped");
								channel.disconnect(17);
								return;
							}
							else if(autoanswerMode==2 && channel.getCallProperties().get("cti.VideoCodec")!=null) {
								String camera=(String)service.getProperty("livetvcamera");
								if(camera!=null) {
									setVideoMode(1);
									try {
										setCaptureChannel(camera,false);
										setCapturing(true);
									}
									catch(Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
						else {
							String description=(String)channel.getCallInfo().getAttribute("cti.CallingName");
							if(description==null)
								description=callingNumber;
							lineStateChanged(Line.RINGING,callingNumber,description,line.getName());
						}
						// Connects the SIP call to the local line by name with timeout 60; only
						// VOICE leads into processCall.
						String result=channel.connect(line.getName(),60,null,null,callingNumber);
						toLog("channel.connect result="+result);
						if(result.equals("VOICE")) {
							processCall(line.getName());
						}
						else if(result.equals("BUSY")) {
							// A busy result with cause 23 sets the forwarded number as origination
							// and disconnects with that cause; other busy causes only end the
							// call.
							if(channel.getCause()==23) {
								channel.setOriginationNumber(channel.getForwardedNumber());
								channel.disconnect(23);
								toLog("IpThread "+channel+" processCall=GC_CALL_REDIRECTED status="+
									channel.getPortStatus());
							}
						}
						if(!result.equals("VOICE")) {	// never answered: the line is freed
							lineStateChanged(Line.DISCONNECTED,"Disconnect",ServiceManager.getCauseDescription(channel.getCause()),line);
							lineStateChanged(Line.IDLE,"","",line);
						}
						toLog("IpThread "+channel+" inconf="+channel.inConference()+" conferenceLine="+conferenceLine);
						// Reported whenever a conference line exists, whether or not this call was
						// part of it.
						if(conferenceLine!=null)
							service.lineStateChanged(Line.CONFERENCE_REMOVED,callingNumber,callingNumber,conferenceLine);
					}
				}
			}
			else if(event==2) {
				// The routed port name identifies the local line, which is recorded as an outgoing
				// call before the call loop runs.
				String lineName=channel.getRoutedPortName();
				String connectedNumber=channel.getConnectedNumber();
				setOutgoingCall(lineName,connectedNumber,channel.getCallProperties());
				processCall(lineName);
				toLog("IpThread "+channel+" conf="+channel.inConference()+" conferenceLine="+conferenceLine);
				if(conferenceLine!=null)
					service.lineStateChanged(Line.CONFERENCE_REMOVED,connectedNumber,connectedNumber,conferenceLine);
			}
			channel.disconnect();
			toLog("IpThread "+channel+" channel.close()");
		}
		/**
		 * Reads one character at a time: 'h', '~', '$' and '%' report HOLD, RESUMED, state 10 and
		 * CONFERENCE, and other characters are ignored. An unrouted termination returns directly,
		 * skipping the final 500 ms pause and log that DISCONNECT reaches.
		 */
		private void processCall(String lineName)
		{
			String result="";
			lines.getLine(lineName);
			while(!channel.isDisconnected()) {
				result=channel.getDigits(1,1,"");
				if(result.equals("TERMINATION")) {
					toLog("IpThread "+channel+" processCall=TERM_TERMINATED status="+
						channel.getPortStatus()+" isRouted="+channel.isRouted());
					if(channel.getPortStatus().equals("on hold") ||
							channel.getPortStatus().equals("resumed") ||
							channel.isRouted());
					else {
						try { Thread.sleep(500);} catch(Exception e){}	// recheck routing after a short delay
						if(channel.isRouted());
						else return;
					}
				}
				else if(result.equals("DISCONNECT"))
					break;
				else if(result.equals("DTMF")) {
					char digit=channel.getDigitsBuffer().charAt(0);
					toLog(channel+" processCall=TERM_DTMF digit="+digit);
					switch(digit) {
					case 'h':
						lineStateChanged(Line.HOLD,channel.getConnectedNumber(),"Connected",lineName);
						break;
					case '~':
						lineStateChanged(Line.RESUMED,channel.getConnectedNumber(),"Connected",lineName);
						break;
					case '$':
						lineStateChanged(10,channel.getConnectedNumber(),"Connected",lineName);
						break;
					case '%':
						lineStateChanged(Line.CONFERENCE,channel.getConnectedNumber(),"Connected",lineName);
						break;
					}
				}
			}
			try { Thread.sleep(500);} catch(Exception e){}
			toLog("IpThread "+channel+" processCall result="+result+" dis="+channel.isDisconnected());
		}
	}
	/**
	 * The first join makes this line the conference line, routes the channel to the mixer and
	 * announces the conference start; later joins only connect to the line. Each join reports
	 * CONFERENCE_ADDED.
	 */
	public void joinToLocalConference(CTIPort channel,Line line,String number)
	{
		toLog("joinToLocalConference channel="+channel+"  line="+line+" state="+line.getState()+
			" number="+number+" conferenceLine="+conferenceLine);
		if(conferenceLine==null) {
			conferenceLine=line;
			channel.routeToMixer(null,3);
			channel.connect(line.getName(),1,"","");
			conferenceCreated(channel,line);
		}
		else
			channel.connect(line.getName(),1,"","");
		service.lineStateChanged(Line.CONFERENCE_ADDED,number,number,line);
	}
	/**
	 * Returns true when the channel's line may proceed as a normal call: it is already active, or
	 * it becomes active because no line is active or the active one is neither CONNECTED nor
	 * CONFERENCE.
	 */
	private boolean channelConnected(CTIPort channel,String number)
	{
		smile.cti.phone.Line line=lines.getLine(channel.getPortName());
		Line activeLine=lines.getActiveLine();
		if(line==activeLine)
			return true;

		if(activeLine==null ||
				activeLine.getState()!=Line.CONNECTED &&
				activeLine.getState()!=Line.CONFERENCE) {
			lines.setActiveLine(line);
			return true;
		}

		// In local conference mode the channel joins the active line's mixer and false tells the
		// caller to skip its call loop.
		if(localConferenceMode) {
			joinToLocalConference(channel,activeLine,number);
			return false;
		}

		// Otherwise Lines joins the two lines; the result is true even when the join fails, with
		// no conference announced.
		if(lines.join(activeLine,line)) {
			conferenceCreated(channel,activeLine);
			service.lineStateChanged(Line.CONFERENCE_ADDED,number,number,activeLine);
		}
		return true;
	}
	public void conferenceCreated(CTIPort channel,Line line)
	{
		line.lineStateChanged(Line.CONFERENCE,"Connected");
		// The conference is announced as a video conference only when the channel's call
		// properties contain "cti.VideoCodec2".
		boolean video=channel.getCallProperties().containsKey("cti.VideoCodec2");
		service.lineStateChanged(Line.CONFERENCE_START,"",video?"videoconference":"conference",line);
	}
	public void deleteLocalConference(CTIPort channel)
	{
		toLog("deleteLocalConference "+channel+" lines="+channel.getConferencePorts());
		// Drops every port in the mixer with cause 16; the hosting channel itself is disconnected
		// by its listener's teardown.
		for(Enumeration en=channel.getConferencePorts().elements(); en.hasMoreElements(); ) {
			CTIPort port=(CTIPort)en.nextElement();
			port.disconnect(16);
		}
	}
	/**
	 * Checks every SIP port, so several parties with the same number are all dropped; number must
	 * be non-null and the result tells whether any matched.
	 */
	public boolean dropConnectedParty(String number)
	{
		boolean dropped=false;
		CTIPort channel;
		for(Iterator itr=iplines.iterator(); itr.hasNext(); ) {
			channel=(CTIPort)itr.next();
			toLog("dropConnectedParty channel="+channel+" connected="+channel.getConnectedNumber()+" number="+number);
			if(number.equals(channel.getConnectedNumber())) {
				channel.disconnect(16);
				dropped=true;
			}
		}
		return dropped;
	}
	/**
	 * Requires an active line, since its name becomes the first line.
	 */
	public void joinToConference(String lineName)
	{
		joinToConference(lines.getActiveLine().getName(),lineName);
	}
	public void joinToConference(String lineName1,String lineName2)
	{
		Line activeLine=lines.getActiveLine();
		Line line1=lines.getLine(lineName1);
		Line line2=lines.getLine(lineName2);
		// If neither line is active, line1 becomes active; the port taken is the other, non-active
		// line's. For example, with line1 active the channel is lineName2's port.
		if(activeLine!=line1 && activeLine!=line2) {
			lines.setActiveLine(line1);
			activeLine=line1;
		}
		CTIPort channel=manager.getPortByName(line1==activeLine?lineName2:lineName1);
		String number=channel.getCallingNumber();
		toLog("joinToConference "+line1+" & "+line2+" activeLine="+activeLine+" channel="+channel+" calling="+number);
		// The party number is the calling number, or the called number when the channel has none.
		if(number.length()==0)
			number=channel.getCalledNumber();
		if(localConferenceMode) {
			joinToLocalConference(channel,activeLine,number);
			// In local mode the joined party's own channel is disconnected with cause 16 after
			// joining the mixer.
			channel.disconnect(16);
		}
		else {
			if(lines.join(lineName1,lineName2))
				service.lineStateChanged(Line.CONFERENCE_ADDED,number,number,activeLine);
		}
	}
	public void callToConference(String conferenceid,String number)
	{
		toLog("callToConference "+conferenceid+" & "+number+" localConferenceMode="+localConferenceMode);
		// In local mode the participant is dialled directly and mixed here; otherwise the
		// conference id itself is dialled.
		if(localConferenceMode)
			lines.makeCall(number,false);
		else
			lines.makeCall(conferenceid,false);
		incomingCallPresent();
	}
	/**
	 * Fixed answers to the DeviceListener message callbacks: messages return 0, and responses and
	 * timeouts return true.
	 */
	public int processMessage(MimeMessage mimeMessage)
	{
		return 0;
	}
	public boolean processResponse(String messageId,int messageStatus)
	{
		return true;
	}
	public boolean processTimeout(String messageId)
	{
		return true;
	}
	/**
	 * Acts only on the first phone-line port whose state is 8: a pending push call is answered
	 * without video, otherwise the call is answered when autoanswerMode is above 0 and dropped
	 * when it is 0.
	 */
	public void incomingCallRemoteAnswer()
	{
		for(Iterator itr=phoneLines.iterator(); itr.hasNext(); ) {
			CTIPort port=(CTIPort)itr.next();
			if(port.getPort().getState()!=8)
				continue;
			if(pushcall) {
				pushcall=false;
				answerCall(port.getPortName(),false);
			}
			else if(autoanswerMode>0)
				answerCall(port.getPortName(),autoanswerMode==2);
			else
				dropCall(port.getPortName());
			break;
		}
	}
	public void setAutoanswerMode(int b)
	{
		toLog("setAutoanswerMode "+b);
		autoanswerMode=b;
	}
	public int getAutoanswerMode()
	{
		return autoanswerMode;
	}
	public void setMaxIncomingLines(int n)
	{
		lines.setMaxinlines(n);
	}
	/**
	 * Missing keys leave settings unchanged. Failures setting an audio line are logged and do not
	 * stop the rest.
	 */
	public void setDeviceProperties(Map localProperties) throws Exception
	{
		lines.setProperties(localProperties);
		String line=(String)localProperties.get("Speaker device");
		if(line!=null) {
			try {
				device.setAudioSourceLine(line);
			}
			catch(Exception e) {
				ResourceStore.toLog(e.toString());
			}
		}
		line=(String)localProperties.get("Microphone device");
		if(line!=null) {
			try {
				device.setAudioTargetLine(line);
			}
			catch(Exception e) {
				ResourceStore.toLog(e.toString());
			}
		}
		line=(String)localProperties.get("Ring device");
		if(line!=null) {
			try {
				device.setPagingLine(line);
			}
			catch(Exception e) {
				ResourceStore.toLog(e.toString());
			}
		}
		Boolean vad=(Boolean)localProperties.get("VAD");
		if(vad!=null)
			device.setVAD(vad.booleanValue());
		Boolean agcRecord=(Boolean)localProperties.get("AGC IN");
		if(agcRecord!=null)
			device.setAGCRecord(agcRecord.booleanValue());
		Boolean agcPlayback=(Boolean)localProperties.get("AGC OUT");
		if(agcPlayback!=null)
			device.setAGCPlayback(agcPlayback.booleanValue());
		Boolean aec=(Boolean)localProperties.get("AEC");
		// AEC on uses the "AEC tail" value, 0 when absent; AEC off passes -1.
		if(aec!=null) {
			if(aec.booleanValue()) {
				Integer aectail=(Integer)localProperties.get("AEC tail");
				if(aectail==null)
					aectail=Integer.valueOf(0);
				device.setAEC(aectail.intValue());
			}
			else
				device.setAEC(-1);
		}
		// A missing or non-Integer "minjitter" is ignored, and a missing "Connection speed" falls
		// back to bandwidth 1, so capabilities are always set.
		try {
			setJitterBuffer(((Integer)localProperties.get("minjitter")).intValue());
		}
		catch (Exception e) {}
		int bandwidth=1;
		try {
			bandwidth=((Integer)localProperties.get("Connection speed")).intValue();
		}
		catch (Exception e) {}
		setCapabilities(bandwidth);
		String camname=(String)localProperties.get("Camera device");
		if(camname!=null)
			device.setCaptureChannel(camname,
				(String)localProperties.get("Camera format"),
				(String)localProperties.get("Video bitrate"));
		// Always passed on, so a missing entry sets the video capabilities to null.
		device.setVideoCapabilities((Vector)localProperties.get("Video capabilities"));
	}
	public void setSystemSoundsDir(String dir)
	{
		device.setSystemSoundsDir(dir);
	}
	public String[] getCaptureDeviceNames()
	{
		return device.getCaptureDeviceNames();
	}
	/**
	 * Prints a stack trace of the current call path to standard error on every call before
	 * delegating.
	 */
	public List getCameraFormats(String chname)
	{
		try {
			throw new Exception("getCameraFormats");
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return device.getCameraFormats(chname);
	}
	public String getCaptureFormat()
	{
		return device.getCaptureFormat();
	}
	public String setCaptureChannel(String chname,boolean landscape) throws Exception
	{
		return device.setCaptureChannel(chname,landscape);
	}
	public void setCaptureChannel(String deviceName,String format,String bitrate) throws Exception
	{
		device.setCaptureChannel(deviceName,format,bitrate);
	}
	public int getVideoMode()
	{
		return device.getVideoMode();
	}
	public void setAudioPlaybackChannel(String deviceName) throws Exception
	{
		device.setAudioSourceLine(deviceName);
	}
	public String getAudioPlaybackChannel()
	{
		return device.getAudioSourceLine();
	}
	public void setAudioPagingChannel(String name) throws Exception
	{
		device.setPagingLine(name);
	}
	public String getAudioPagingChannel()
	{
		return device.getPagingLine();
	}
	public void setAudioCaptureChannel(String name) throws Exception
	{
		device.setAudioTargetLine(name);
	}
	public String getAudioCaptureChannel()
	{
		return device.getAudioTargetLine();
	}
	public void setMute(boolean mode)
	{
		device.setMute(mode);
	}
	public boolean getMute()
	{
		return device.getMute();
	}
	public void setVAD(boolean mode)
	{
		device.setVAD(mode);
	}
	public void setPlaybackLevel(float level)
	{
		device.setPlaybackLevel(level);
	}
	public float getPlaybackLevel()
	{
		return device.getPlaybackLevel();
	}
	public float getRingLevel()
	{
		return device.getRingLevel();
	}
	public void setRingLevel(float level)
	{
		device.setRingLevel(level);
	}
	public void setRecordLevel(float level)
	{
		device.setRecordLevel(level);
	}
	public float getRecordLevel()
	{
		return device.getRecordLevel();
	}
	public int getFileDuration(File file)
	{
		return device.getFileDuration(file);
	}
	public boolean playFile(File file,int fromSecond,int maxtime,String lineName) throws Exception
	{
		return device.playFile(file,fromSecond,maxtime,lineName);
	}
	public void playFile(File file) throws Exception
	{
		device.playFile(file);
	}
	public void playTone(String toneid)
	{
		device.playPagingTone(toneid);
	}
	public void stopPlay(String lineName)
	{
		device.stopPlay(lineName);
	}
	public void stopPlayRing()
	{
		device.stopPlayRing();
	}
	public void startRecord(OutputStream stream)
	{
		device.startRecord(stream,null);
	}
	public void stopRecord()
	{
		device.stopRecord(null);
	}
	/**
	 * Digits go through the conference channel when one is set; otherwise the device transmits
	 * them on the named line.
	 */
	public void call(String number,String line)
	{
		if(conferenceChannel!=null)
			conferenceChannel.dial(number);
		else
			device.transmitDigits(number,line);
	}
	public String startSelectorConference(String id,boolean video)
	{
		// Builds the dial string that PhoneListener parses back: a video conference with id "7"
		// dials "VIDEOCONFERENCE*7", shown as "7" and marked as a conference.
		id=(video?"VIDEOCONFERENCE":"CONFERENCE")+"*"+id;
		device.setVideoMode(video?0:-1);
		smile.cti.phone.Line line=lines.getLine();
		lines.makeCall(id,line);
		incomingCallPresent();
		return line.getName();
	}
	public void stopSelectorConference(String id)
	{
	}
	public void setConferenceBitrate(int mode,String lineName)
	{
		// Trace: mode 3 sends "<bitrate>3</bitrate>".
		sendConferenceControl(CC_BITRATE+mode+"</"+CC_BITRATE.substring(1),lineName);
	}
	public void addConferenceSpeaker(String user,String lineName)
	{
		sendConferenceControl("<microphone_on>"+user+"</microphone_on>",lineName);
	}
	public void removeConferenceSpeaker(String user,String lineName)
	{
		sendConferenceControl("<microphone_off>"+user+"</microphone_off>",lineName);
	}
	public void setConferenceMainSpeaker(String user,String lineName)
	{
		sendConferenceControl("<set_speaker>"+user+"</set_speaker>",lineName);
	}
	public void setConferenceSpeakersMode(int mode,String lineName)
	{
		sendConferenceControl("<speakers_mode>"+mode+"</speakers_mode>",lineName);
	}
	public void setConferencePromptMode(int mode,String lineName)
	{
		sendConferenceControl("<prompt_mode>"+mode+"</prompt_mode>",lineName);
	}
	public void setConferenceLayoutMode(int mode,String lineName)
	{
		sendConferenceControl(CC_LAYOUT_MODE+mode+"</"+CC_LAYOUT_MODE.substring(1),lineName);
	}
	public void setConferenceViewMode(int mode,String lineName)
	{
		sendConferenceControl(CC_ROOT_VIEW+mode+"</"+CC_ROOT_VIEW.substring(1),lineName);
	}
	public void setConferenceLayout(int mode,String lineName)
	{
		sendConferenceControl(CC_LAYOUT_TYPE+mode+"</"+CC_LAYOUT_TYPE.substring(1),lineName);
	}
	public void setConferenceControl(int mode,String lineName)
	{
		sendConferenceControl(CC_SELECT_ACTION+mode+"</"+CC_SELECT_ACTION.substring(1),lineName);
	}
	/**
	 * Sends to the SIP port that the named local line is routed to, wrapped in a
	 * conference_control XML document. Nothing is sent when the line is not routed, and the routed
	 * port must be a SipPort.
	 */
	public void sendConferenceControl(String cmd,String lineName)
	{
		CTIPort conferenceChannel=manager.getPortByName(lineName).getRoutedPort();
		if(conferenceChannel!=null) {
			String str="<?xml version=\"1.0\" encoding=\"utf-8\" ?><conference_control>"+
				cmd+"</conference_control>";
			SipPort port=(SipPort)conferenceChannel.getPort();
			port.sendMediaControl(str);
		}
	}
	public int getConferenceControlActions(int x,int y,String lineName)
	{
		CTIPort conferenceChannel=manager.getPortByName(lineName).getRoutedPort();
		if(conferenceChannel==null)
			return -1;
		String str="<?xml version=\"1.0\" encoding=\"utf-8\" ?><conference_control>"+
			"<get_actions><x>"+x+"</x><y>"+y+"</y></"+CC_GET_ACTIONS.substring(1)+
			"</conference_control>";
		SipPort port=(SipPort)conferenceChannel.getPort();
		// Sent synchronously; -1 is returned when the line is not routed or no reply arrives.
		String retval=port.sendMediaControl(str,true);
		if(retval==null)
			return -1;
		// Parses the integer between "<return_value>" (14 characters) and the next '<'; for
		// example "<return_value>5</return_value>" gives 5.
		int n=retval.indexOf(CC_RETURN_VALUE)+CC_RETURN_VALUE.length();
		return Integer.parseInt(retval.substring(n,retval.indexOf('<',n)));
	}
	/**
	 * All logging in this class goes through ResourceStore.
	 */
	public void toLog(String text)
	{
		ResourceStore.toLog(text);
	}
}
