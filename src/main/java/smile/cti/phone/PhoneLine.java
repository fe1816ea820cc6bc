/*
 * PhoneLine adapts a PhoneDevice to the telephony Port, voice and video interfaces. Call-control
 * calls from the telephony side change an integer state and are passed on to the device, while the
 * device side drives the line through setCall, setCommand, setState and setDigitBuffer. Digits and
 * commands wait in a shared queue that retriveSignal polls every 100 ms. Audio flows through the
 * inherited pipe streams, which are wrapped so that each chunk is also copied to an optional
 * PipeRecorder. The remembered far-side RouteSocket lets join connect two lines, either through
 * their digit queues or through SIP.
 */
package smile.cti.phone;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.CallInfo;
import com.smile.telephony.Mixer;
import com.smile.telephony.PipeRecorder;
import com.smile.telephony.PipeSocket;
import com.smile.telephony.Port;
import com.smile.telephony.RouteSocket;
import com.smile.telephony.VoiceResource;
import com.smile.telephony.sip.SipPort;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoResource;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import smile.util.ResourceStore;

public class PhoneLine extends PipeSocket implements Port, VoiceResource, VideoResource {

	private PhoneDevice device;
	/**
	 * Far-side route. It is set by routeReceiver (only when non-null) and by setRouteSocket, and
	 * cleared by dropCall; join reads it on both lines.
	 */
	private RouteSocket rs;

	private String name;
	/**
	 * Compared only against 3, 4, 7 and 8 in this class; 7 is the value isCallDisconnected tests.
	 */
	private int state;

	/**
	 * Zero means no cause, so getDisconnectCause falls back to 17; setState stores 21, forwardCall
	 * stores 23, and dropCall resets it.
	 */
	private int cause;
	/**
	 * Set by release and by setCall while alerting; cleared by makeCall, retriveSignal and
	 * waitCall. While it is set, play returns 256 without touching the device.
	 */
	private boolean released;
	private boolean answered;
	private boolean autoAnswer;
	private boolean spkmode;
	private long callTimestamp;
	private String callInfo;
	private String origNumber;
	private String incomingNumber;
	
	private String errorMessage="";

	/**
	 * Holds Character objects in FIFO order; retriveSignal removes from index 0, and the setters
	 * either append or replace the whole contents.
	 */
	private Vector digitBuffer;

	private PipeRecorder recorder;
	/**
	 * When true, transfer, hold and swap digits are queued locally instead of being sent with
	 * transmitDigit.
	 */
	private boolean confmode;
	private byte[] image;

	private boolean faxrx;
	private boolean faxtx;
	
	public PhoneLine(PhoneDevice device, String name) {
		this.device=device;
		this.name=name;
		blockingRead=false;
		digitBuffer=new Vector();
		// The wrappers keep the streams the superclass set up, so every byte passing through the
		// pipe can also be copied to the recorder.
		in=new InputStream(in); out=new OutputStream(out);
	}

	public PhoneDevice getDevice() {
		return device;
	}

	public void setConferenceMode(boolean local) {
		confmode=local;
	}

	public void setSpeakerphoneMode() {
		spkmode=true;
	}

	public int acceptCall(int rings) {
		return 1;
	}

	public boolean answerCall(int rings) {
		state=4;
		return true;
	}

	public void close() {}

	protected boolean routeReceiver(RouteSocket rs) {
		ResourceStore.toLog(this+" routeReceiver "+rs);
		if(rs!=null) this.rs=rs;	// the far side stays known while the call is held
		return super.routeReceiver(rs);
	}

	public void setRouteSocket(RouteSocket rs) {
		this.rs=rs;
	}

	/**
	 * The device is told first, then the recorder, queue, route and image are dropped; resetting
	 * cause also allows makeCall to accept calls again.
	 */
	public void dropCall(int cause) {
		state=7;
		device.callDropped(this);
		if(recorder!=null) recorder.release();
		digitBuffer.clear();
		rs=null;
		image=null;
		this.cause=0;
	}

	public AudioCodec[] getAudioCodecs(int urtpPriority) {
		return device.getAudioCodecs(urtpPriority);
	}

	public WavAudioFormat[] getAvailableCodecs(int mode) {
		return device.getAvailableCodecs(mode);
	}

	/**
	 * Example: in state 8 (set by makeCall while alerting) it marks the call answered and released
	 * and calls notify; in state 4 only callInfo changes; otherwise the state becomes 3, which
	 * waitCall then reports as 1.
	 */
	public synchronized void setCall(String number) {
		ResourceStore.toLog("setCall to "+getName()+" state="+state);
		callInfo=number;
		if(state==4) return;
		if(state==8) {
			answered=true; released=true; notify();
		}
		else {
			state=3;
		}
	}

	public String getIncomingNumber() {
		return incomingNumber;
	}

	public void setCommand(char command) {
		digitBuffer.clear();		
		digitBuffer.add(new Character(command));
		if(command=='&')
			callInfo=String.valueOf('!');
		if(command=='\u001b')
			dropCall(0);
	}

	public void setCommand(char command, String info) { 
		callInfo=info;
		digitBuffer.clear();
		digitBuffer.add(new Character(command));
	}

	/**
	 * Only a change from 8 to 7 stops the ringing and records cause 21; getDisconnectCause then
	 * reports 21 unless the state is later set to 4.
	 */
	public void setState(int newState) {
		if(newState==7&&state==8) {
			device.cancelRinging(this);
			cause=21;
		}
		state=newState;
	}

	public void setImage(byte[] img) {
		image=img;
	}

	public byte[] getImage() {
		return image;
	}

	public void forwardCall(String fwdNumber) {
		callInfo=fwdNumber;
		cause=23;
		state=7;
	}

	/**
	 * A new table is built on every call; the timestamp is 0 until makeCall or waitCall stores
	 * one.
	 */
	public Hashtable getCallInfo() {
		Hashtable info=new Hashtable();
		info.put("cti.Timestamp", new Long(callTimestamp));
		if(image!=null)
			info.put("cti.CalledUserIcon", image);
		return info;
	}

	/**
	 * Consumes callInfo. The first call returns the number and saves it as origNumber, and a
	 * second call returns "" and also overwrites origNumber with "".
	 */
	public String getCalledNumber() {
		origNumber=callInfo;
		callInfo="";
		return origNumber;
	}

	public String getCallingNumber() {
		return "";
	}

	public String getConnectedNumber() {
		return callInfo;
	}

	/**
	 * Example: in state 4 the result is 16; after forwardCall it is 23; after setState from 8 to 7
	 * it is 21; otherwise it is 17.
	 */
	public int getDisconnectCause() {
		return (state==4? 16: 
			cause!=0? cause: 17);
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
	public String getName() {
		return name;
	}

	public String getPortId() {
		return name;
	}

	public String getOriginNumber() {
		return origNumber;
	}

	public int getPlayBufferDepth() {
		return 1;
	}

	public int getPortType() {
		return 5;
	}

	public Map getProperties() {
		return device.getProperties();
	}

	public int getRecBufferDepth() {
		return 1;
	}

	public RouteSocket getRouteSocket() {
		return this;
	}

	public int getState() {
		return state;
	}

	public int getStatus()
	{
		return 1;
	}
	public int getType()
	{
		return 2055;
	}
	public void hold() {}

	public boolean isCallDisconnected() {
		return state==7;
	}

	public String makeCall(String destAddr, int timeout, CallInfo info) {
		// Cause 23 is set only by forwardCall and cleared by dropCall, so a line forwarded before
		// a call reaches it answers BUSY.
		if(cause==23)
			return "BUSY";

		// The timestamp is stored before the state checks, so every accepted call reports it
		// through getCallInfo.
		callTimestamp=System.currentTimeMillis();
		incomingNumber=destAddr;

		released=false;
		if(state==4) {
			device.autoAnswered(this);
			return "VOICE"; 
		}
		// autoAnswer is set by setOriginNumber when the number ends with "***".
		if(autoAnswer||spkmode) {
			state=4; device.autoAnswered(this);
			return "VOICE";
		}

		answered=false;
		// The state changes to 8 only after callArrived returns, so the device still sees the
		// previous state during that callback.
		device.callArrived(this);
		state=8;
		return "ALERTED";
	}

	public boolean open() {
		return true;
	}

	public int play(String wavfile, char[] signal_mask, int duration) {
		return 0;
	}

	public int play(java.io.InputStream wavstream, char[] signal_mask, int duration, WavAudioFormat wmt) {
		ResourceStore.toLog(name+": play released="+released);
		if(released) return 256;
		return device.play(wavstream, this);
	}

	public boolean proceed() {
		return true;
	}

	public boolean progress(int progressDesc) {
		return true;
	}
	
	public synchronized String progressCall(int timeout) {
		if(state==4) return "VOICE";

		// The state is checked again after ringing because setState or dropCall, neither of which
		// synchronizes, may set it to 7 meanwhile. A result of 256 answers the call, and 8 is
		// reported as STOPPED.
		int result=device.callRinging(this, timeout);
		ResourceStore.toLog(name+" progressCall result="+result+" state="+state);
		if(state==7) return "BUSY";
		if(result==256) {
			state=4;
			return "VOICE";
		}

		return (result==8 ? "STOPPED": "NO ANSWER");
	}

	public String progressCallAnalyse(int timeout) {
		return "VOICE";
	}

	public int record(java.io.OutputStream wavstream, char[] signal_mask, int maxsilence, int maxduration, WavAudioFormat wfmt) {
		return 0;
	}

	public int record(String wavfile, char[] signal_mask, int maxsilence, int maxduration, WavAudioFormat wfmt) {
		return 0;
	}

	/**
	 * Ringing is cancelled only while the line is in state 8, but stopOperation is always sent to
	 * the device.
	 */
	public void release() {
		released=true;
		if(state==8) device.cancelRinging(this);
		device.stopOperation(this);
		ResourceStore.toLog(name+" release");
	}

	public void resume() {}

	/**
	 * Example: for "12" in conference mode the queue gains '1', '2' and '!'; otherwise the same
	 * three characters go out through transmitDigit.
	 */
	public void transferCall(String number) {
		for(int i=0; i<number.length(); i++)
			if(confmode) digitBuffer.add(new Character(number.charAt(i)));
			else transmitDigit(number.charAt(i));
		if(confmode) digitBuffer.add(new Character('!'));
		else transmitDigit('!');
	}
	
	public void holdCall() {
    	if(confmode) {
    		digitBuffer.add(new Character('!'));
    	}
    	else {
    		transmitDigit('!');
    	}
	}
	
	public void swapCall() {
    	if(confmode) {
    		digitBuffer.add(new Character('!'));
    	}
    	else {
    		transmitDigit('!');
    	}
	}
	
	public void makeConference() {
		if(!confmode) {
			transmitDigit('^');
		}
	}
	
	protected void clearDigitBuffer() {
		digitBuffer.removeAllElements();
	}
	
	/**
	 * Replaces the queue contents; join uses this to deliver a route name followed by '^'.
	 */
	public synchronized void setDigitBuffer(String chars) {
		digitBuffer.removeAllElements();
		for(int i=0; i<chars.length(); i++)
			digitBuffer.addElement(new Character(chars.charAt(i)));
		notify();
	}

	/**
	 * Each pass returns queued characters first, then checks for state 7, then for release;
	 * duration is in seconds, and 0 still makes one pass. Since released is cleared on entry, only
	 * a release during the wait ends it.
	 */
	public char retriveSignal(int duration) {
		released=false;
		long endTime=System.currentTimeMillis()+duration*1000;
		do {
			if(!digitBuffer.isEmpty()) {
				return ((Character)digitBuffer.remove(0)).charValue();
			}
			if(state==7) 
				return '\u001d';
			if(released) return '\u001c';

			try { Thread.sleep(100); } catch(InterruptedException ex) {}

		} while(endTime>System.currentTimeMillis());

		return '\u001a';
	}

	public boolean seize() {
		return false;
	}

	/**
	 * Only the first character is inspected, so an empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	public void sendDigits(String digits) {
		if(digits.charAt(0)=='\u001e')
			faxrx=true;
		else if(digits.charAt(0)=='\u001f')
			faxtx=true;
	}

	public void sendSignal(int signal, int duration, int param) {}

	/**
	 * A null number throws NullPointerException at endsWith.
	 */
	public void setOriginNumber(String number) {
		origNumber=number;
		autoAnswer=number.endsWith("***");
	}

	public void setProperties(Map mapping) {}

	/**
	 * With the T38UDP codec nothing is started outside speakerphone mode, yet true is still
	 * returned.
	 */
	public boolean startPlayback(AudioCodec codec) {
		if(spkmode)
			device.startSpeakerphone(in);
		else if(!codec.equals(AudioCodec.T38UDP))
			device.startPlayback(in, this);
		return true;
	}

	public boolean startRecord(AudioCodec codec) {
		if(!codec.equals(AudioCodec.T38UDP) && !spkmode)
			device.startRecord(out, this);
		return true;
	}

	public void stopPlayback() {
		if(spkmode)
			device.stopSpeakerphone();
		else {
			device.stopPlayback(this);
			// The recorder leg keyed by slave matches the one the input wrapper writes to.
			if(recorder!=null) recorder.cancelRecord(slave);
		}
	}

	public void stopRecord() {
		if(!spkmode) {
			device.stopRecord(this);
			if(recorder!=null) recorder.cancelRecord(this);
		}
	}

	/**
	 * maxtime is not used; the method returns at once, with 1 only when setCall has moved the line
	 * to state 3.
	 */
	public int waitCall(int maxtime) {
		released=false;
		if(state==3) {
			callTimestamp=System.currentTimeMillis();
			return 1; 
		}
		return 0;
	}

	/**
	 * In conference mode, if the peer's route is a Mixer, this line's route name plus '^' goes
	 * into the peer's queue; otherwise the peer's route name goes into this line's queue. Outside
	 * conference mode, only SIP routes are joined, taking this side's port from the Mixer's main
	 * target when needed.
	 */
	@SuppressWarnings("unchecked")
	public boolean join(PhoneLine peer) { 
		ResourceStore.toLog(name+" join "+peer.getName()+" rs="+rs+" line.rs="+peer.rs
				+" confmode="+confmode);
		if(confmode) {
			if(peer.rs instanceof Mixer) peer.setDigitBuffer(rs.toString()+'^');
			else setDigitBuffer(peer.rs.toString()+'^');
			return true;
		}
		
		if(peer.rs instanceof SipPort) {			
			SipPort port2=(SipPort)peer.rs;
			SipPort port1=null;
			if(rs instanceof SipPort) port1=(SipPort)rs;
			else if(rs instanceof Mixer) port1=(SipPort)((Mixer)rs).getMainTarget();
			
			ResourceStore.toLog(name+" join "+peer.getName()+" p1="+port1+" p2="+port2);
        	if(port1!=null) return port1.joinCall(port2);
        }
        return false;
	}
	
	public boolean reinvite() {
		ResourceStore.toLog(name+" reinvite");

		// Short-circuits in order, so the second leg is reconnected only when the first
		// reconnects.
		return isConnected(1) && connectSocket(1, playCodec) 
			&& isConnected(2) && connectSocket(2, recCodec);
	}

	public void playHold(String holdmsgPath, String musicholdPath) {}
	
	public void setDisplayName(String name) { }

	public void setRedirectingNumber(String number) { }
	
	/**
	 * Two recording legs are started: slave with recCodec, for bytes read, and this line with
	 * playCodec, for bytes written. The stream wrappers write under those same keys.
	 */
	public void setRecorder(PipeRecorder recorder) {
		this.recorder=recorder;
		if(recorder!=null) {
			recorder.startRecord(slave, recCodec);
			recorder.startRecord(this, playCodec);
		}
	}

	public int getVideoMode() {
		return device.getVideoMode();
	}

	public Vector getVideoCapabilities() {
		return device.getVideoCapabilities();
	}

	public void setVideoCapabilities(Vector cap) {
		device.setVideoCapabilities(cap);
	}

	public void startReceiver(Object ssrc, VideoCapability vidcap, FrameBuffer frameInfo) {
		device.startReceiver(this, vidcap, frameInfo);
	}

	public void startTransmitter(Object ssrc, VideoCapability vidcap, FrameBuffer frameInfo) {
		device.startTransmitter(this, vidcap, frameInfo);
	}

	public void stopReceiver(Object ssrc) {
		device.stopReceiver(this);
	}

	public void stopTransmitter(Object ssrc) {
		device.stopTransmitter(this);
	}

	public double adjustRate(Object ssrc, int percentLoss, int meanJitter, double frameRate) {
		return device.adjustRate(this, frameRate);
	}

	public int adjustFormat(Object ssrc, int sender, int receiver, int width, int height) {
		return device.adjustFormat(this, width, height);
	}

	public void keyFrameRequest(Object ssrc, int fbfmt, int scount) {
		device.keyFrameRequest();
	}

	public void decoderRefreshRequest(Object ssrc, int cause, int scount) {
		device.decoderRefreshRequest();
	}
	
	/** Input stream wrapper that copies the bytes read to the recorder. */
	class InputStream extends java.io.InputStream {

		java.io.InputStream input;

		InputStream(java.io.InputStream input) { this.input=input; }

		public int read() throws IOException { 
			return input.read();
		}
		
		public int read(byte[] data) throws IOException { 
			return read(data, 0, data.length); 
		}

		/**
		 * Only positive counts are copied. Recorder exceptions are logged and not thrown, so audio
		 * keeps flowing when recording fails.
		 */
		public int read(byte[] data, int start, int len) throws IOException {
			int n=input.read(data, start, len); 
			if(n>0&&recorder!=null) {
				try {
					recorder.write(slave, data, start, n);
				}
				catch(Exception ex) { ResourceStore.toLog(ex.toString()); }
			}
			return n;
		}	
                public void close() throws IOException { 
			input.close(); 
		}

		public int available() throws IOException {
			return input.available(); 
		}
	}
	
	/** Output stream wrapper that copies the bytes written to the recorder. */
	class OutputStream extends java.io.OutputStream {

		java.io.OutputStream output;

		OutputStream(java.io.OutputStream output) { this.output=output; }

		public void write(int b) throws IOException { }
		
		public void write(byte[] data) throws IOException { write(data, 0, data.length); }

		public void write(byte[] data, int start, int len) throws IOException {
			// The audio is written to the pipe before it is copied, so a recorder failure cannot
			// hold it back.
			output.write(data, start, len);
			if(recorder!=null) {
				try {
					recorder.write(PhoneLine.this, data, start, len);
				}
				catch(Exception ex) { ResourceStore.toLog(ex.toString()); }
			}
		}

		public void close() throws IOException { 
			output.close(); 
		}
	}
	
	/**
	 * Returns the bare name, which the log lines use to identify the line.
	 */
	public String toString() {
		return name;
	}
}
