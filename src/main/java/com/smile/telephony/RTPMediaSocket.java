package com.smile.telephony;

import com.smile.telephony.codec.ConvertedInputStream;
import com.smile.telephony.video.Frame;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoPacketizer;
import com.smile.telephony.video.VideoResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * A network media port: audio over RTP/UDP (RFC 3550) with RTCP reports, converted between the
 * negotiated codec and the 16-bit PCM its routed peer exchanges; a jitter buffer; DTMF as RFC 4733
 * telephone events or in-band tones; and the capability tables the signalling negotiates with.
 * A capability is codec id << 8 | frames per packet, bit 16 the silence-suppression (T.38: TCF) flag.
 * Video of the routed VideoResource goes in a second RTP session beside the audio one.
 */
public abstract class RTPMediaSocket extends RouteSocket {

	/** Payload type of telephone events (RFC 4733). */
	static final int EVENT_PT = 101;
	/**
	 * A character's index is its RFC 4733 event code: 0-9, '*' 10, '#' 11, A-D 12-15, '!' 16.
	 */
	private static final String EVENTS = "0123456789*#ABCD!";

	protected boolean signallingOnly;
	protected boolean reopenRTPAllowed = true;
	protected boolean changeReceiverReq;
	protected Hashtable localCapabilitiesInfo = new Hashtable();
	protected Hashtable remoteCapabilitiesInfo = new Hashtable();
	protected int[] parameters;
	protected int[] capabilities = new int[0];
	/** 1 SIP INFO (the subclass sends it), 2 RFC 4733 events, 3 in-band tones. */
	protected int dtmfInfo = 1;
	protected int preferredCapability;
	/** The socket or Mixer that controls this one. */
	protected Object master;
	protected MediaEndpoint endpoint;
	/** Remote media address "host:port". */
	protected String remoteOpen;
	/**
	 * Defaults in ms until setLocalParameters gives five or more values.
	 */
	protected int T1 = 5000, T2 = 15000, T3 = 5000;

	String name;
	private Vector accepted = new Vector();
	private Vector remoteCrypto;
	private StringBuffer digits = new StringBuffer();
	private boolean wake;
	private char[] digitMask;
	private volatile int opResult;
	private volatile OutputStream recording;
	private volatile int playing;
	private volatile long lastPayload;
	private volatile Stream audio;
	private Stream last;
	private volatile Transmitter transmitter;
	private volatile Receiver receiver;
	/**
	 * Random start per RFC 3550; play and the Transmitter both advance it, so their packets share
	 * one timeline.
	 */
	private int txTs = Utils.intRandom();
	/**
	 * -1 until an event arrives; repeats of one event share its timestamp, so each event yields
	 * one digit.
	 */
	private long lastEventTs = -1;
	private String resolvedOpen;
	private InetSocketAddress resolved;

	/** The video side of the port this one is being connected to, until the route exists. */
	VideoResource videoPeer;
	/** Direction (0 sendrecv, 1 sendonly, 2 recvonly, 3 inactive) and port of getLocalVideo's video. */
	protected int videoMode, videoPort;
	private volatile Stream video;
	private Stream lastVideo;
	private Vector remoteVideo;
	private int remoteVideoMode = -1;
	private volatile VideoCapability videoCap;
	private volatile String videoOpen;
	private volatile VideoSender videoSender;
	private volatile VideoReceiver videoReceiver;

	public void setEndpoint(MediaEndpoint ep) {
		endpoint = ep;
		setLocalCapabilities(ep.capabilities);
		setLocalParameters(ep.parameters);
	}

	public String getName() {
		return name;
	}

	public abstract boolean isCallDisconnected();

	/**
	 * cti.VideoCodec: the video codec agreed, or the one the remote side offers first.
	 */
	public Hashtable getCallInfo() {
		Hashtable info = new Hashtable();
		Vector rv = remoteVideo;
		// The agreed codec comes first, then the first remote offer; nothing is reported without a
		// remote video line.
		VideoCapability c = videoCap != null ? videoCap : rv != null && !rv.isEmpty() ? (VideoCapability)rv.firstElement() : null;
		if (c != null && remoteVideoMode >= 0) info.put("cti.VideoCodec", c.getCodec());
		return info;
	}

	public int getSocketTimeout() {
		// parameters[1] is in seconds; 0 turns the media timeout off, as the receive loop only
		// checks it when positive.
		return parameters != null && parameters.length > 1 ? parameters[1]*1000 : 0;
	}

	protected void toLog(String text) {
		ResourceStore.toLog(name+" "+text);
	}

	/* Capabilities */

	protected void setLocalCapabilities(int[] caps) {
		if (caps == null) return;
		// localCapabilitiesInfo maps each capability to its place in the preference order.
		capabilities = (int[])caps.clone();
		localCapabilitiesInfo.clear();
		for (int i = 0; i < caps.length; i++) localCapabilitiesInfo.put(Integer.valueOf(caps[i]), Integer.valueOf(i));
	}

	/**
	 * Signalling, connect, alert and progress timeouts: T1 = [2], T2 = [3], T3 = [4] (ms); [1] is
	 * the media timeout in seconds.
	 */
	protected void setLocalParameters(int[] prms) {
		if (prms == null) return;
		parameters = prms;
		if (prms.length > 4) {
			T1 = prms[2];
			T2 = prms[3];
			T3 = prms[4];
		}
	}

	/**
	 * The local capability of the codec, 0 when there is none.
	 */
	protected int getCapability(int codecId) {
		for (int i = 0; i < capabilities.length; i++)
			if ((capabilities[i]>>8&0xff) == codecId) return capabilities[i];
		return 0;
	}

	protected int[] getOfferedCapabilities() {
		return (int[])capabilities.clone();
	}

	/**
	 * The remote codecs this side takes, in the remote order (the current one first); Integer.
	 */
	protected Vector getAcceptedCapabilities() {
		return (Vector)accepted.clone();
	}

	protected void clearAcceptedCapabilities() {
		accepted.clear();
		remoteCapabilitiesInfo.clear();
		preferredCapability = 0;
	}

	protected void setMediaParameters(int codecId, boolean flag, int psize) {
		setMediaParameters(codecId, flag, psize, 0);
	}

	/**
	 * Accepts a remote codec when it is a local one: psize frames per packet (the local number
	 * when 0); current, the capability in use, stays first.
	 */
	protected void setMediaParameters(int codecId, boolean flag, int psize, int current) {
		int local = getCapability(codecId);
		if (local == 0) return;
		// psize outside 1..255 falls back to the local frame count so it fits the low byte; codec
		// 8, 2 frames, flag set gives 0x10802.
		Integer cap = Integer.valueOf(codecId<<8 | (psize > 0 && psize < 256 ? psize : local&0xff) | (flag ? 0x10000 : 0));
		// The same codec with another frame count or flag is a different value and is accepted
		// again.
		if (accepted.contains(cap)) return;
		// Keeping the codec in use first keeps preferredCapability on it.
		if (current != 0 && codecId == (current>>8&0xff)) accepted.insertElementAt(cap, 0);
		else accepted.addElement(cap);
		// Stores psize as given, 0 when the remote named none.
		remoteCapabilitiesInfo.put(cap, Integer.valueOf(psize));
		preferredCapability = ((Integer)accepted.firstElement()).intValue();
	}

	protected void removeMediaParameters(int codecId) {
		for (int i = accepted.size()-1; i >= 0; i--)
			if ((((Integer)accepted.elementAt(i)).intValue()>>8&0xff) == codecId) remoteCapabilitiesInfo.remove(accepted.remove(i));
		int c = getCapability(codecId);
		if (c != 0) {
			// c occurs in capabilities, so the shorter copy never overflows.
			int[] caps = new int[capabilities.length-1];
			for (int i = 0, j = 0; i < capabilities.length; i++) if (capabilities[i] != c) caps[j++] = capabilities[i];
			capabilities = caps;
			localCapabilitiesInfo.remove(Integer.valueOf(c));
		}
		if ((preferredCapability>>8&0xff) == codecId)
			preferredCapability = accepted.isEmpty() ? 0 : ((Integer)accepted.firstElement()).intValue();
	}

	protected void setPreferredCapability(int codecId) {
		for (int i = 0; i < accepted.size(); i++) {
			int c = ((Integer)accepted.elementAt(i)).intValue();
			if ((c>>8&0xff) == codecId) {
				preferredCapability = c;
				return;
			}
		}
		// A codec the remote side did not accept can still be preferred by its local capability.
		if (getCapability(codecId) != 0) preferredCapability = getCapability(codecId);
	}

	/* SRTP is not done here: no keys are offered. Between two routed ports that let the media flow
	 * directly, the peer's remote crypto attributes are offered as they came. */

	protected void setLocalCryptoCapabilities() {
	}

	protected Vector getLocalCryptoCapabilities() {
		RouteSocket s = socket;
		// Only when media goes directly between the remote parties and the peer is a network
		// socket.
		return signallingOnly && s instanceof RTPMediaSocket ? ((RTPMediaSocket)s).remoteCrypto : null;
	}

	protected void setRemoteCryptoCapabilities(Vector crypto) {
		remoteCrypto = crypto;
	}

	/* Addresses */

	protected void setMediaAddress(String host, int port, String originAddress) {
		remoteOpen = host+":"+port;
	}

	private static InetSocketAddress address(String open) {
		try {
			// The last colon splits host from port; any failure gives null, and send then drops
			// its packets.
			int n = open.lastIndexOf(':');
			return new InetSocketAddress(InetAddress.getByName(open.substring(0, n)), Integer.parseInt(open.substring(n+1)));
		} catch (Exception e) {
			return null;
		}
	}

	private InetSocketAddress target() {
		String open = remoteOpen;
		// Compares references, so the host is looked up again only when remoteOpen is replaced.
		if (open != resolvedOpen) {
			resolved = address(open);
			resolvedOpen = open;
		}
		return resolved;
	}

	protected InetAddress getRemoteAddress() {
		InetSocketAddress a = target();
		return a != null ? a.getAddress() : null;
	}

	/**
	 * A routed network peer's media address is ready once its remote side is known.
	 */
	protected boolean isMediaAddressReady(boolean tsmit) {
		RouteSocket s = socket;
		// A peer that is not a network socket is always ready.
		return !(s instanceof RTPMediaSocket) || ((RTPMediaSocket)s).remoteOpen != null;
	}

	/**
	 * The routed network peer's remote media address, for media that goes directly between the two
	 * remote parties; null when this port carries the media itself.
	 */
	protected String getMediaAddress(boolean tsmit) {
		RouteSocket s = socket;
		return s instanceof RTPMediaSocket ? ((RTPMediaSocket)s).remoteOpen : null;
	}

	protected boolean allowDirectConnection(InetAddress remote, InetAddress media) {
		// Direct media only when both addresses are private or both public, and both loopback or
		// neither.
		return remote != null && media != null && remote.isSiteLocalAddress() == media.isSiteLocalAddress()
			&& remote.isLoopbackAddress() == media.isLoopbackAddress();
	}

	protected void setLocalMediaAddress(boolean direct) {
		signallingOnly = direct;
	}

	protected String getLocalAddress(InetAddress remote, String router, String localHost) throws Exception {
		if (router != null) return router;
		// Without router or localHost, remote must not be null.
		return localHost != null ? localHost : endpoint.getLocalAddress(remote.getHostAddress(), false);
	}

	protected int getLocalDataPort() {
		Stream s = openAudio();
		// Opens the audio session on demand; 0 when no port pair could be bound.
		return s != null ? s.rtp.getLocalPort() : 0;
	}

	/**
	 * The RTP port as the STUN server sees it.
	 */
	protected int getSocketLocalPort() {
		Stream s = openAudio();
		// mapped is null without an endpoint or when it maps no address.
		return s == null ? 0 : s.mapped != null ? s.mapped.getPort() : s.rtp.getLocalPort();
	}

	/* Life cycle */

	protected void onAcceptCall() {
		openAudio();
	}

	protected void onRoute() {
	}

	/**
	 * Called when nothing has arrived for getSocketTimeout() ms while receiving.
	 */
	protected void onTargetLost() {
	}

	protected boolean routeReceiver(RouteSocket rs) {
		super.routeReceiver(rs);
		// Any other peer clears master; the route always succeeds here.
		master = rs instanceof RTPMediaSocket || rs instanceof Mixer ? rs : null;
		if (rs != null) onRoute();
		return true;
	}

	/**
	 * Synchronized so concurrent callers share one session; lastVideo is reset so session info
	 * does not report an earlier video session.
	 */
	private synchronized Stream openAudio() {
		if (audio == null) {
			try {
				audio = new Stream(false);
				last = audio;
				lastVideo = null;
			} catch (IOException e) {
				toLog(e.toString());
			}
		}
		return audio;
	}

	/**
	 * Ends an operation in progress with the result code, and a wait for digits.
	 */
	protected void terminate(int code) {
		// opResult is set before the wake-ups so the play and record loops, which run while it is
		// 0, stop on it; wake lets retriveSignal return without a digit.
		opResult = code;
		synchronized (digits) {
			wake = true;
			digits.notifyAll();
		}
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * Ends the media session; its statistics stay for getSessionInfo.
	 */
	protected void clear() {
		// 8, the disconnect code, ends a running play or record.
		opResult = 8;
		stopTransmit();
		stopReceive();
		// Fields are nulled before closing; send checks open, so a thread still holding s sends
		// nothing.
		Stream s = audio;
		audio = null;
		if (s != null) s.close();
		s = video;
		video = null;
		if (s != null) s.close();
		remoteVideo = null;
		remoteVideoMode = -1;
		videoCap = null;
		videoOpen = null;
		videoPeer = null;
		clearAcceptedCapabilities();
		remoteOpen = null;
		remoteCrypto = null;
		signallingOnly = false;
		changeReceiverReq = false;
		master = null;
		lastEventTs = -1;
	}

	protected String getSessionInfo() {
		Stream s = last, v = lastVideo;
		// last and lastVideo outlive clear, so statistics stay readable after the call.
		return (s != null ? s.info() : name+" no RTP session")+(v != null ? "; video "+v.info() : "");
	}

	/* Media */

	/**
	 * Milliseconds of the frames a capability counts.
	 */
	private static int frameMs(AudioCodec c) {
		// Codec ids 1 and 2 count 30 ms frames, all others 10 ms.
		return c.getId() == 1 || c.getId() == 2 ? 30 : 10;
	}

	private static int clock(AudioCodec c) {
		// Opus uses a 48 kHz RTP clock whatever its audio bandwidth.
		return c.equals(AudioCodec.OPUSNB) ? 48000 : 8000;
	}

	private int frames(AudioCodec c, int frames) {
		// frames <= 0 takes the accepted capability's count, else one 30 ms or two 10 ms frames.
		for (int i = 0; frames <= 0 && i < accepted.size(); i++) {
			int cap = ((Integer)accepted.elementAt(i)).intValue();
			if ((cap>>8&0xff) == c.getId()) frames = cap&0xff;
		}
		return frames > 0 ? frames : frameMs(c) == 30 ? 1 : 2;
	}

	private static int readFully(InputStream in, byte[] b, int size) throws IOException {
		int n = 0;
		for (int r; n < size; n += r) {
			// Returns -1 only when nothing was read; a short last block comes back as is.
			if ((r = in.read(b, n, size-n)) < 0) return n > 0 ? n : -1;
		}
		return n;
	}

	/**
	 * Sends the PCM the routed peer forwards, in the codec, frames per packet.
	 */
	protected void startTransmit(AudioCodec codec, int frames, HashMap fmtp) {
		stopTransmit();
		// Nothing is sent when media goes directly between the remote parties, or for T.38.
		if (signallingOnly || codec.equals(AudioCodec.T38UDP) || openAudio() == null) return;
		startVideo(true);
		if (fmtp != null) codec.setParameters(fmtp);
		Transmitter t = new Transmitter(codec, frames(codec, frames));
		// Without an encoder transmitter stays null, so receive drops the peer's PCM.
		if (t.encoder == null) toLog("no encoder for "+codec);
		else transmitter = t;
	}

	protected void stopTransmit() {
		Transmitter t = transmitter;
		transmitter = null;
		if (t != null) t.close();
		VideoSender v = videoSender;
		videoSender = null;
		if (v != null) v.end();
	}

	/**
	 * Plays what arrives in the codec to the routed peer, through the jitter buffer.
	 */
	protected void startReceive(AudioCodec codec) {
		stopReceive();
		if (signallingOnly || codec.equals(AudioCodec.T38UDP) || openAudio() == null) return;
		startVideo(false);
		Receiver r = new Receiver(codec);
		if (r.decoder == null) {
			toLog("no decoder for "+codec);
			return;
		}
		receiver = r;
		// Keeps RTCP jitter in the codec's clock units.
		audio.clock = r.clock;
		start(r);
	}

	protected void stopReceive() {
		Receiver r = receiver;
		receiver = null;
		if (r != null) r.end();
		VideoReceiver v = videoReceiver;
		videoReceiver = null;
		if (v != null) v.resource.stopTransmitter(v.ssrc);
	}

	protected void receive(RouteSocket from, byte[] b, int off, int len) {
		Transmitter t = transmitter;
		if (t != null) t.write(b, off, len);
	}

	/**
	 * Sends a stream that is already in the codec, in real time. Returns 512 at its end, 32 after
	 * maxtime seconds, 1 for a digit of the mask, 8 when the call is disconnected, or the code of
	 * terminate().
	 */
	protected int play(InputStream in, char[] mask, int maxtime, AudioCodec codec, int frames) {
		Stream s = openAudio();
		if (s == null || codec.samples == 0) return -1;
		// Bytes per packet: 20 ms of a codec with samples 1 and bytes 1 is 20*8 = 160; Opus is
		// always 20 ms.
		int ms = codec.equals(AudioCodec.OPUSNB) ? 20 : frames(codec, frames)*frameMs(codec), size = ms*8/codec.samples*codec.bytes;
		byte[] b = new byte[size];
		long now = System.currentTimeMillis(), next = now, end = maxtime > 0 ? now+maxtime*1000L : Long.MAX_VALUE;
		opResult = 0;
		digitMask = mask;
		// While playing > 0 the Transmitter discards the routed peer's PCM, so it does not mix
		// into the stream.
		playing++;
		try {
			// The marker bit goes only on the first packet.
			for (boolean mark = true; opResult == 0; mark = false) {
				if (isCallDisconnected()) return 8;
				if (now >= end) return 32;
				int n = readFully(in, b, size);
				if (n <= 0) return 512;
				s.send(codec.getPayloadType(), mark, txTs, b, 0, n);
				// In clock ticks: 20 ms is 160 at 8000 Hz, 960 at Opus's 48000.
				txTs += ms*clock(codec)/1000;
				next += ms;
				// next counts from the start so timing does not drift; no sleep when behind.
				if (next > (now = System.currentTimeMillis())) Thread.sleep(next-now);
			}
		} catch (Exception e) {
			toLog("play "+e);
			return -1;
		} finally {
			playing--;
		}
		// Nonzero here means a mask digit (1) or terminate() ended the loop.
		return opResult;
	}

	/**
	 * Writes what arrives in the codec to the stream. Returns 32 after maxtime seconds, 512 after
	 * maxsilence seconds with nothing received, 1 for a digit of the mask, 8 when the call is
	 * disconnected, or the code of terminate().
	 */
	protected int record(OutputStream out, char[] mask, int maxsilence, int maxtime, AudioCodec codec) {
		if (openAudio() == null) return -1;
		long now = System.currentTimeMillis(), end = maxtime > 0 ? now+maxtime*1000L : Long.MAX_VALUE;
		opResult = 0;
		digitMask = mask;
		lastPayload = now;
		// While set, packetReceived writes the raw payloads here, undecoded.
		recording = out;
		try {
			while (opResult == 0) {
				now = System.currentTimeMillis();
				if (isCallDisconnected()) return 8;
				if (now >= end) return 32;
				if (maxsilence > 0 && now-lastPayload > maxsilence*1000L) return 512;
				synchronized (digits) {
					// Wakes at least every 100 ms to check the timers; a digit or terminate()
					// wakes it early.
					digits.wait(100);
				}
			}
		} catch (InterruptedException e) {
		} finally {
			recording = null;
		}
		return opResult;
	}

	private void packetReceived(int pt, int seq, int ts, byte[] b, int off, int len) {
		if (pt == EVENT_PT) {
			// Needs the 4-byte event header; codes past '!' are ignored.
			if (len >= 4 && (ts&0xffffffffL) != lastEventTs) {
				lastEventTs = ts&0xffffffffL;
				if ((b[off]&0xff) < EVENTS.length()) digitReceived(EVENTS.charAt(b[off]&0xff));
			}
			return;
		}
		// Any non-event packet resets the silence timer, whatever its payload type.
		lastPayload = System.currentTimeMillis();
		OutputStream out = recording;
		if (out != null) {
			try {
				out.write(b, off, len);
			} catch (IOException e) {
				opResult = -1;
			}
		}
		Receiver r = receiver;
		// Only the negotiated payload type is buffered; it is copied because the receive loop
		// reuses b.
		if (r != null && pt == r.pt) {
			byte[] data = new byte[len];
			System.arraycopy(b, off, data, 0, len);
			r.put(seq, ts, data);
		}
	}

	/* Video */

	private VideoResource videoResource() {
		RouteSocket s = socket;
		// No video when media goes directly; before the route exists, the port being connected
		// supplies it.
		return signallingOnly ? null : s instanceof VideoResource ? (VideoResource)s : s == null ? videoPeer : null;
	}

	/**
	 * The routed line's video mode (0 both ways, 1 send only, 2 receive only), -1 without video.
	 */
	private int lineVideoMode() {
		VideoResource v = videoResource();
		int m = v != null ? v.getVideoMode() : -1;
		Vector caps = m >= 0 ? v.getVideoCapabilities() : null;
		return caps != null && !caps.isEmpty() ? m : -1;
	}

	/**
	 * Whether video is sent (or received) with the line in mode m and the remote side in direction r.
	 */
	private static boolean flows(boolean send, int m, int r) {
		// r is the remote direction (0 sendrecv, 1 sendonly, 2 recvonly, 3 inactive); with m = 1
		// and r = 2 video is sent but not received.
		return m >= 0 && r >= 0 && r != 3 && (send ? m != 2 && r != 1 : m != 1 && r != 2);
	}

	private synchronized Stream openVideo() {
		if (video == null) {
			try {
				video = lastVideo = new Stream(true);
			} catch (IOException e) {
				toLog(e.toString());
			}
		}
		return video;
	}

	/**
	 * The video for local SDP, VideoCapability elements: to offer, the routed line's; to answer,
	 * the one taken from the remote offer, or the remote ones refused (videoPort 0); null for no
	 * video line. Sets videoMode and videoPort to go with it.
	 */
	protected Vector getLocalVideo(boolean answer) {
		int m = lineVideoMode(), r = remoteVideoMode;
		Vector v = new Vector();
		videoPort = 0;
		if (answer) {
			if (remoteVideo == null || remoteVideo.isEmpty()) return null;
			// From this side's view: 0 both ways, 1 send only, 2 receive only, 3 none.
			videoMode = flows(true, m, r) ? (flows(false, m, r) ? 0 : 1) : flows(false, m, r) ? 2 : 3;
			// Without an agreed codec the remote list goes back with videoPort still 0, refusing
			// video.
			if (m < 0 || r < 0 || videoCap == null) return remoteVideo;
			v.add(videoCap);
		} else {
			if (m < 0) return null;
			videoMode = m;
			v = videoResource().getVideoCapabilities();
		}
		Stream s = openVideo();
		if (s != null) videoPort = s.mapped != null ? s.mapped.getPort() : s.rtp.getLocalPort();
		return v;
	}

	/**
	 * Takes the remote video: its codecs (VideoCapability, null without a video line), direction
	 * (-1 refused) and address. The codec used is the first remote one the routed line has too, with
	 * the remote payload type and fmtp parameters.
	 */
	protected void setRemoteVideo(Vector caps, int mode, String host, int port) {
		remoteVideo = caps;
		remoteVideoMode = caps == null || host == null ? -1 : mode;
		videoOpen = host+":"+port;
		VideoResource v = videoResource();
		Vector local = v != null ? v.getVideoCapabilities() : null;
		VideoCapability cap = null;
		// The remote order decides; the lower maximum bitrate applies when the remote gives one,
		// and remote fmtp wins unless empty.
		for (int i = 0; remoteVideoMode >= 0 && cap == null && i < caps.size(); i++) {
			VideoCapability rc = (VideoCapability)caps.get(i);
			for (int j = 0; local != null && cap == null && j < local.size(); j++) {
				VideoCapability lc = (VideoCapability)local.get(j);
				if (lc.getCodec().equalsIgnoreCase(rc.getCodec()))
					cap = new VideoCapability(lc.getCodec(), rc.getCodecType(), rc.getMaxBitrate() > 0 ? Math.min(rc.getMaxBitrate(), lc.getMaxBitrate()) :
						lc.getMaxBitrate(), rc.getParameters().isEmpty() ? lc.getParameters() : rc.getParameters());
			}
		}
		videoCap = cap;
	}

	/**
	 * Starts the video of one direction with the routed line when a codec was agreed and the
	 * line's mode and the remote direction let it flow.
	 */
	private void startVideo(boolean send) {
		VideoResource v = videoResource();
		VideoCapability cap = videoCap;
		// Needs an agreed codec and a direction that flows; when it flows, v is not null.
		Stream s = cap != null && flows(send, lineVideoMode(), remoteVideoMode) ? openVideo() : null;
		if (s == null) return;
		if (send) videoSender = new VideoSender(v, cap, s);
		else videoReceiver = new VideoReceiver(v, cap, s);
	}

	/**
	 * Asks the sender of the video received for a key frame (RTCP PLI), at most every 300 ms.
	 */
	void requestKeyFrame() {
		VideoReceiver r = videoReceiver;
		Stream s = video;
		// At most one request per 300 ms, however many frames fail.
		if (r == null || s == null || System.currentTimeMillis()-r.asked < 300) return;
		r.asked = System.currentTimeMillis();
		s.sendReport(true);
	}

	/* Digits */

	protected void clearDigitBuffer() {
		synchronized (digits) {
			digits.setLength(0);
		}
	}

	public void setDigitBuffer(String chars) {
		synchronized (digits) {
			digits.setLength(0);
			digits.append(chars);
			digits.notifyAll();
		}
	}

	protected void digitReceived(char c) {
		char[] mask = digitMask;
		// A digit of the mask ends play or record with 1; the digit is queued either way.
		for (int i = 0; mask != null && i < mask.length; i++) if (mask[i] == c) opResult = 1;
		synchronized (digits) {
			digits.append(c);
			digits.notifyAll();
		}
	}

	/**
	 * Digits that end a play or record.
	 */
	public void setDigitMask(char[] mask) {
		digitMask = mask;
	}

	/**
	 * The next received character, or 0x1a after timeout seconds, when terminated or when the call
	 * is disconnected.
	 */
	public char retriveSignal(int timeout) {
		long end = System.currentTimeMillis()+timeout*1000L;
		synchronized (digits) {
			try {
				// Waits in 100 ms steps so a disconnect is noticed without a notify; a timeout of
				// 0 or less returns at once.
				for (long d; digits.length() == 0 && !wake && !isCallDisconnected() && (d = end-System.currentTimeMillis()) > 0; )
					digits.wait(Math.min(d, 100));
			} catch (InterruptedException e) {
			}
			// A wake-up serves one call; the next one waits again.
			wake = false;
			if (digits.length() == 0) return '\u001a';
			char c = digits.charAt(0);
			digits.deleteCharAt(0);
			return c;
		}
	}

	/**
	 * Sends digits as RFC 4733 events, or as in-band tones when dtmfInfo is 3; ',' pauses 2 s.
	 */
	public void sendDigits(String chars) {
		for (int i = 0; i < chars.length(); i++) {
			// '&' is taken as '!', event 16.
			char c = chars.charAt(i) == '&' ? '!' : chars.charAt(i);
			int e = EVENTS.indexOf(c);
			Stream s = audio;
			Transmitter t = transmitter;
			try {
				if (c == ',') Thread.sleep(2000);
				else if (e < 0 || s == null);
				else if (dtmfInfo == 3) {
					// Tones exist only for events 0-15; they go through the Transmitter and are
					// encoded like voice, and the sleep keeps real time.
					if (t != null && e < 16) t.write(tone(e), 0, 2400);
					Thread.sleep(150);
				} else {
					// step is 50 ms in clock ticks, 400 at 8000 Hz.
					int ts = txTs, step = s.clock/20;
					// Byte 1 is the volume (10); from the fourth packet on the end bit 0x80 is
					// set.
					byte[] p = {(byte)e, 10, 0, 0};
					for (int k = 1; k <= 6; k++) {
						if (k == 4) p[1] |= 0x80;
						// Duration 1, 2 then 3 steps; packets 4-6 repeat the final duration as end
						// packets, all with the event's start timestamp.
						p[2] = (byte)(Math.min(k, 3)*step>>8);
						p[3] = (byte)(Math.min(k, 3)*step);
						s.send(EVENT_PT, k == 1, ts, p, 0, 4);
						if (k < 4) Thread.sleep(50);
					}
					// A 50 ms gap between digits.
					Thread.sleep(50);
				}
			} catch (InterruptedException x) {
			}
		}
	}

	/**
	 * 100 ms of the DTMF tone of event e and 50 ms of silence, PCM16.
	 */
	private static byte[] tone(int e) {
		int[] row = {697, 770, 852, 941}, col = {1209, 1336, 1477, 1633};
		// k picks the keypad cell: row k/4, column k%4, so '5' gives 770 Hz with 1336 Hz.
		int k = "123A456B789C*0#D".indexOf(EVENTS.charAt(e));
		byte[] b = new byte[2400];
		for (int i = 0; i < 800; i++) {
			// Two tones of amplitude 8000 peak at 16000, within 16 bits; 800 samples are 100 ms,
			// and the last 1600 zero bytes are the 50 ms of silence.
			int v = (int)(8000*(Math.sin(2*Math.PI*row[k/4]*i/8000)+Math.sin(2*Math.PI*col[k%4]*i/8000)));
			b[2*i] = (byte)v;
			b[2*i+1] = (byte)(v>>8);
		}
		return b;
	}

	private static void start(Thread t) {
		t.setDaemon(true);
		t.start();
	}

	private static void put32(byte[] b, int i, long v) {
		b[i] = (byte)(v>>24);
		b[i+1] = (byte)(v>>16);
		b[i+2] = (byte)(v>>8);
		b[i+3] = (byte)v;
	}

	private static int get32(byte[] b, int i) {
		// Big-endian, as RTP and RTCP fields are.
		return (b[i]&0xff)<<24 | (b[i+1]&0xff)<<16 | (b[i+2]&0xff)<<8 | (b[i+3]&0xff);
	}

	/**
	 * Encodes the routed peer's PCM and sends a packet for each packet time of it (one Opus frame
	 * per packet).
	 */
	class Transmitter {
		ConvertedInputStream encoder;
		AudioCodec codec;
		int ms;
		private byte[] pcm;
		private int fill;
		private boolean mark = true;

		Transmitter(AudioCodec codec, int frames) {
			this.codec = codec;
			ms = codec.equals(AudioCodec.OPUSNB) ? 20 : frames*frameMs(codec);
			// 16 bytes per ms of 8 kHz PCM16: 20 ms is 320 bytes.
			pcm = new byte[16*ms];
			encoder = new AudioConverter().getInputStream(null, AudioCodec.PCM16LINEAR, new AudioCodec[] {codec});
		}

		synchronized void write(byte[] b, int off, int len) {
			while (len > 0 && encoder != null) {
				int n = Math.min(len, pcm.length-fill);
				System.arraycopy(b, off, pcm, fill, n);
				fill += n;
				off += n;
				len -= n;
				// A partial packet waits for the next write.
				if (fill < pcm.length) break;
				fill = 0;
				Stream s = audio;
				// While play() streams, the peer's PCM is dropped and play advances txTs itself.
				if (playing > 0 || s == null) continue;
				try {
					byte[] p = encoder.convert(pcm, 0, pcm.length);
					if (p.length > 0) s.send(codec.getPayloadType(), mark, txTs, p, 0, p.length);
					mark = false;
				} catch (IOException e) {
					toLog("encoder "+e);
				}
				// Advances even when encoding fails, so the timestamps keep pace with the audio.
				txTs += ms*clock(codec)/1000;
			}
		}

		synchronized void close() {
			if (encoder != null) encoder.release();
			encoder = null;
		}
	}

	/**
	 * The jitter buffer: it orders packets by sequence number and plays them in real time, one
	 * packet per packet time, decoded to the routed peer. Playing starts (and restarts after
	 * running empty) once minJitter ms are buffered; packets beyond maxJitter ms are dropped,
	 * oldest first, as are packets that come after their turn. A packet missing at its turn is
	 * played as silence; a gap longer than minJitter (lost burst, silence suppression) is jumped.
	 */
	class Receiver extends Thread {
		ConvertedInputStream decoder;
		int pt, clock, pktMs;
		private TreeMap packets = new TreeMap();
		private int highest = -1, expected = -1;
		private boolean prebuffer = true, running = true;
		private long next;

		Receiver(AudioCodec codec) {
			super(name+" receiver");
			pt = codec.getPayloadType();
			clock = clock(codec);
			pktMs = frames(codec, 0)*frameMs(codec);
			decoder = new AudioConverter().getInputStream(null, codec, new AudioCodec[] {AudioCodec.PCM16LINEAR});
		}

		synchronized void put(int seq, int ts, byte[] data) {
			// Extends the 16-bit number by its signed distance from highest: highest 65535, seq 2
			// gives 65538.
			int ext = highest < 0 ? seq : highest+(short)(seq-(highest&0xffff));
			if (ext > highest) highest = ext;
			// A packet whose turn has passed is dropped.
			if (ext < expected) return;
			Object p = packets.get(Integer.valueOf(ext-1));
			if (p != null) {
				// The packet time is learned from the previous number's timestamp: 160 ticks at
				// 8000 Hz is 20 ms; only 5-200 ms is accepted.
				int ms = (ts-((Packet)p).ts)*1000/clock;
				if (ms >= 5 && ms <= 200) pktMs = ms;
			}
			packets.put(Integer.valueOf(ext), new Packet(data, ts));
			notifyAll();
		}

		synchronized void end() {
			running = false;
			notifyAll();
		}

		/**
		 * Waits for the next turn: the payload then, empty for a lost packet, null when stopped.
		 */
		private synchronized byte[] next() throws InterruptedException {
			for (;;) {
				if (!running) return null;
				long now = System.currentTimeMillis();
				if (prebuffer) {
					// With minJitter 60 and pktMs 20, play starts at 3 packets.
					if (packets.isEmpty() || packets.size()*pktMs < endpoint.getMinJitter()) {
						wait(pktMs);
						continue;
					}
					prebuffer = false;
					next = now;
					// expected never moves back, so packets already played or skipped stay
					// dropped.
					expected = Math.max(expected, ((Integer)packets.firstKey()).intValue());
				}
				if (next > now) {
					wait(next-now);
					continue;
				}
				// Drops packets past their turn, then the oldest while over maxJitter, moving
				// expected beyond them.
				while (!packets.isEmpty() && (((Integer)packets.firstKey()).intValue() < expected
						|| packets.size()*pktMs > endpoint.getMaxJitter())) {
					int first = ((Integer)packets.firstKey()).intValue();
					packets.remove(Integer.valueOf(first));
					if (first >= expected) expected = first+1;
				}
				if (packets.isEmpty()) {
					prebuffer = true;
					continue;
				}
				int first = ((Integer)packets.firstKey()).intValue();
				// A gap over minJitter is jumped: pktMs 20, minJitter 60, expected 100, first 104
				// gives 80 > 60, so play goes on at 104.
				if ((first-expected)*pktMs > endpoint.getMinJitter()) expected = first;
				next += pktMs;
				Packet p = (Packet)packets.remove(Integer.valueOf(expected++));
				// An empty array marks a lost packet, played as silence.
				return p != null ? p.data : new byte[0];
			}
		}

		public void run() {
			try {
				for (byte[] d; (d = next()) != null; ) {
					// 16*pktMs zero bytes are one packet time of 8 kHz PCM16 silence.
					byte[] pcm = d.length > 0 ? decoder.convert(d, 0, d.length) : new byte[16*pktMs];
					forward(pcm, 0, pcm.length);
				}
			} catch (Exception e) {
				toLog("receiver "+e);
			}
			// The decoder is released when the loop ends, on error as well.
			decoder.release();
		}
	}

	static class Packet {
		byte[] data;
		int ts;

		Packet(byte[] data, int ts) {
			this.data = data;
			this.ts = ts;
		}
	}

	/**
	 * One RTP session: an RTP socket on an even port and RTCP on the next, their receiving threads,
	 * and the statistics of RFC 3550 (A.1, A.3, A.8). The video session sits beside the audio one;
	 * its RTCP also carries the feedback of RFC 4585/5104: PLI and FIR ask for a key frame, and the
	 * loss reported adjusts the rate.
	 */
	class Stream implements Runnable {
		DatagramSocket rtp, rtcp;
		InetSocketAddress mapped;
		int clock = 8000;
		int ssrc = Utils.intRandom(), keys;
		private boolean forVideo;
		private String remote;
		private InetSocketAddress dest;
		private int seq = Utils.intRandom(0x10000), firSeq = -1;
		private long packets, octets;
		private int lastTs;
		private int source, rcvd, baseSeq, maxSeq, cycles, jitter, transit, expPrior, rcvdPrior;
		private long lsr, lsrTime;
		private int remoteLoss = -1, remoteJitter, rtt = -1;
		private volatile long lastRx = System.currentTimeMillis();
		private volatile boolean open = true;

		Stream(boolean forVideo) throws IOException {
			this.forVideo = forVideo;
			if (forVideo) clock = 90000;
			for (int i = 0; i < 50 && rtcp == null; i++) {
				// An even RTP port in 16384-32766 with RTCP on the next odd one; up to 50 tries.
				int port = 16384+2*Utils.intRandom(8192);
				try {
					rtp = new DatagramSocket(port);
					rtcp = new DatagramSocket(port+1);
				} catch (IOException e) {
					if (rtp != null) rtp.close();
				}
			}
			if (rtcp == null) throw new IOException("no RTP port free");
			if (endpoint != null) mapped = endpoint.getMappedAddress(rtp);
			start(new Thread(this, name+(forVideo ? " video" : " rtp")));
			start(new Thread(new Runnable() {
				public void run() {
					control();
				}
			}, name+" rtcp"));
		}

		void close() {
			open = false;
			rtp.close();
			rtcp.close();
		}

		/**
		 * The remote address of the session.
		 */
		private InetSocketAddress dest() {
			if (!forVideo) return target();
			String o = videoOpen;
			// Compares references, so the video host is looked up again only when videoOpen is
			// replaced.
			if (o != remote) {
				dest = address(o);
				remote = o;
			}
			return dest;
		}

		synchronized void send(int pt, boolean mark, int ts, byte[] data, int off, int len) {
			InetSocketAddress dest = dest();
			if (dest == null || !open) return;
			byte[] b = new byte[12+len];
			// Version 2, with no padding, extension or CSRC.
			b[0] = (byte)0x80;
			b[1] = (byte)(pt | (mark ? 0x80 : 0));
			b[2] = (byte)(seq>>8);
			b[3] = (byte)seq;
			put32(b, 4, ts);
			put32(b, 8, ssrc);
			System.arraycopy(data, off, b, 12, len);
			seq = (seq+1)&0xffff;
			packets++;
			octets += len;
			lastTs = ts;
			try {
				rtp.send(new DatagramPacket(b, b.length, dest));
			} catch (IOException e) {
			}
		}

		public void run() {
			byte[] b = new byte[2048];
			DatagramPacket p = new DatagramPacket(b, b.length);
			try {
				// The 1 s timeout lets the loop see close and check the media timeout.
				rtp.setSoTimeout(1000);
			} catch (IOException e) {
			}
			while (open) {
				try {
					p.setLength(b.length);
					rtp.receive(p);
				} catch (SocketTimeoutException e) {
					long t = getSocketTimeout();
					// Only audio and only while receiving; resetting lastRx makes onTargetLost
					// fire at most once per timeout period.
					if (!forVideo && receiver != null && t > 0 && System.currentTimeMillis()-lastRx > t) {
						lastRx = System.currentTimeMillis();
						toLog("no media for "+t+" ms");
						onTargetLost();
					}
					continue;
				} catch (IOException e) {
					break;
				}
				// 12-byte header plus 4 bytes per CSRC (CC, the low 4 bits).
				int len = p.getLength(), off = 12+4*(b[0]&0x0f);
				if (len < 12 || (b[0]&0xc0) != 0x80) continue;
				// Extension: 4 header bytes plus its length in 32-bit words.
				if ((b[0]&0x10) != 0 && off+4 <= len) off += 4+4*((b[off+2]&0xff)<<8 | (b[off+3]&0xff));
				// Padding: the last byte counts the padding bytes.
				if ((b[0]&0x20) != 0) len -= b[len-1]&0xff;
				if (off > len) continue;
				int sq = (b[2]&0xff)<<8 | (b[3]&0xff), ts = get32(b, 4);
				received(sq, ts, get32(b, 8));
				VideoReceiver r = videoReceiver;
				// b[1] < 0 when the marker bit, the top bit, is set.
				if (!forVideo) packetReceived(b[1]&0x7f, sq, ts, b, off, len-off);
				else if (r != null && (b[1]&0x7f) == r.pt) r.put(this, b, off, len-off, sq, b[1] < 0, ts);
			}
		}

		private synchronized void received(int sq, int ts, int source) {
			lastRx = System.currentTimeMillis();
			this.source = source;
			if (rcvd++ == 0) baseSeq = maxSeq = sq;
			else if (((sq-maxSeq)&0xffff) < 0x8000) {
				if (sq < maxSeq) cycles += 0x10000;
				maxSeq = sq;
			}
			// Arrival in clock units; jitter is kept times 16 (RFC 3550 A.8) and reported as
			// jitter>>4.
			int arrival = (int)(System.nanoTime()/(1000000000L/clock)), t = arrival-ts;
			if (rcvd > 1) jitter += Math.abs(t-transit)-((jitter+8)>>4);
			transit = t;
		}

		private int lost() {
			return rcvd == 0 ? 0 : cycles+maxSeq-baseSeq+1-rcvd;
		}

		private void control() {
			byte[] b = new byte[1500];
			DatagramPacket p = new DatagramPacket(b, b.length);
			// First report after 2.5 s, then one every 5 s.
			long next = System.currentTimeMillis()+2500;
			try {
				rtcp.setSoTimeout(500);
			} catch (IOException e) {
			}
			while (open) {
				try {
					p.setLength(b.length);
					rtcp.receive(p);
					// RTCP arriving also counts as media for the timeout.
					lastRx = System.currentTimeMillis();
					report(b, p.getLength());
				} catch (SocketTimeoutException e) {
				} catch (IOException e) {
					break;
				}
				if (System.currentTimeMillis() >= next) {
					next = System.currentTimeMillis()+5000;
					sendReport(false);
				}
			}
		}

		private long ntp(long ms) {
			// Seconds since 1900 in the high word, the fraction of a second below: 500 ms gives
			// 0x80000000.
			return (ms/1000+2208988800L)<<32 | ((ms%1000)<<32)/1000;
		}

		/**
		 * Takes the last sender report time and the report block about this sender, and on video
		 * the feedback to it.
		 */
		private synchronized void report(byte[] b, int len) {
			for (int i = 0, n; i+8 <= len; i += n) {
				// The length field is in words minus one, so n is at least 4 and the loop always
				// advances.
				n = 4*(((b[i+2]&0xff)<<8 | (b[i+3]&0xff))+1);
				// Report blocks follow the 20 bytes of sender info in an SR (offset 28), the SSRC
				// in an RR (offset 8).
				int pt = b[i+1]&0xff, k = pt == 200 ? i+28 : pt == 201 ? i+8 : len;
				if (pt == 200 && i+16 <= len) {
					// The middle 32 bits of the SR's NTP time, what a report block sends back as
					// LSR.
					lsr = (get32(b, i+10))&0xffffffffL;
					lsrTime = System.currentTimeMillis();
				}
				VideoSender v = forVideo ? videoSender : null;
				for (int c = b[i]&0x1f; c > 0 && k+24 <= Math.min(len, i+n); c--, k += 24) {
					if (get32(b, k) != ssrc) continue;
					remoteLoss = b[k+4]&0xff;
					remoteJitter = get32(b, k+12);
					long rlsr = get32(b, k+16)&0xffffffffL, dlsr = get32(b, k+20)&0xffffffffL;
					// Round trip = now - LSR - DLSR in 1/65536 s, times 1000 >> 16 for ms.
					if (rlsr != 0) rtt = (int)((((ntp(System.currentTimeMillis())>>16)&0xffffffffL)-rlsr-dlsr)*1000>>16);
					// Loss out of 256 to percent; jitter from 90 kHz ticks to ms.
					if (v != null) v.adapt(remoteLoss*100/256, remoteJitter/90);
				}
				int fmt = b[i]&0x1f;
				if (v == null || pt != 206 || i+12 > len) continue;
				// PLI names the media source at i+8; FIR entries of 8 bytes start at i+12, and a
				// repeated FIR sequence number is not acted on twice.
				if (fmt == 1 && get32(b, i+8) == ssrc) v.resource.keyFrameRequest(v.ssrc, 1, 0);
				for (k = i+12; fmt == 4 && k+8 <= Math.min(len, i+n); k += 8)
					if (get32(b, k) == ssrc && (b[k+4]&0xff) != firSeq) v.resource.keyFrameRequest(v.ssrc, 4, firSeq = b[k+4]&0xff);
			}
		}

		/**
		 * A sender report (a receiver report when nothing was sent) with one report block, the
		 * CNAME, and a picture loss indication (RFC 4585) when asked.
		 */
		private synchronized void sendReport(boolean pli) {
			InetSocketAddress dest = dest();
			if (dest == null) return;
			byte[] b = new byte[140];
			// SR header and sender info take 28 bytes, an RR header 8.
			int n = packets > 0 ? 28 : 8, blocks = rcvd > 0 ? 1 : 0;
			b[0] = (byte)(0x80 | blocks);
			b[1] = (byte)(packets > 0 ? 200 : 201);
			put32(b, 4, ssrc);
			if (packets > 0) {
				long t = ntp(System.currentTimeMillis());
				put32(b, 8, t>>32);
				put32(b, 12, t);
				put32(b, 16, lastTs);
				put32(b, 20, packets);
				put32(b, 24, octets);
			}
			if (blocks > 0) {
				int expected = cycles+maxSeq-baseSeq+1, expI = expected-expPrior, lostI = expI-(rcvd-rcvdPrior);
				expPrior = expected;
				rcvdPrior = rcvd;
				put32(b, n, source);
				// Cumulative loss, clamped to 24 bits; byte n+4 is then overwritten with the
				// fraction lost.
				put32(b, n+4, Math.max(0, Math.min(lost(), 0x7fffff)));
				// Lost since the last report in 1/256: 5 of 50 expected gives 25.
				b[n+4] = (byte)(expI == 0 || lostI <= 0 ? 0 : (lostI<<8)/expI);
				put32(b, n+8, cycles+maxSeq);
				put32(b, n+12, jitter>>4);
				put32(b, n+16, lsr);
				// DLSR in 1/65536 s, 0 while no SR has come.
				put32(b, n+20, lsrTime == 0 ? 0 : (System.currentTimeMillis()-lsrTime)*65536/1000);
				n += 24;
			}
			b[3] = (byte)(n/4-1);
			byte[] cname = (name+"@"+dest.getAddress().getHostAddress()).getBytes();
			// Header, SSRC, item type and length, then the text with at least one zero byte,
			// rounded to 4: clen 20 gives 32.
			int clen = Math.min(cname.length, 40), sdes = (8+2+clen+4)/4*4;
			b[n] = (byte)0x81;
			b[n+1] = (byte)202;
			b[n+3] = (byte)(sdes/4-1);
			put32(b, n+4, ssrc);
			b[n+8] = 1;
			b[n+9] = (byte)clen;
			System.arraycopy(cname, 0, b, n+10, clen);
			n += sdes;
			if (pli) {
				b[n] = (byte)0x81;
				b[n+1] = (byte)206;
				// Length 2: PLI is 12 bytes.
				b[n+3] = 2;
				put32(b, n+4, ssrc);
				put32(b, n+8, source);
				n += 12;
			}
			try {
				// RTCP goes to the remote port plus one.
				rtcp.send(new DatagramPacket(b, n, dest.getAddress(), dest.getPort()+1));
			} catch (IOException e) {
			}
		}

		synchronized String info() {
			return name+" RTP sent "+packets+" packets ("+octets+" bytes), received "+rcvd+", lost "+lost()+
				", jitter "+(jitter>>4)*1000/clock+" ms; remote report: lost "+(remoteLoss < 0 ? "-" : remoteLoss*100/256+"%")+
				", jitter "+remoteJitter*1000/clock+" ms, round trip "+(rtt < 0 ? "-" : rtt+" ms")+(forVideo ? ", key frames "+keys : "");
		}
	}

	/**
	 * The line's encoded frames, from the FrameBuffer its camera encoder fills, sent in RTP
	 * payloads (RFC 6184, 4629); the rate follows the loss the receiver reports.
	 */
	class VideoSender extends Thread {
		FrameBuffer out = new FrameBuffer();
		VideoResource resource;
		Object ssrc;
		private Stream stream;
		private VideoPacketizer packetizer;
		private int pt, max;
		private double rate;
		private volatile boolean running = true;

		VideoSender(VideoResource v, VideoCapability cap, Stream s) {
			super(name+" video sender");
			resource = v;
			stream = s;
			ssrc = Integer.valueOf(s.ssrc);
			pt = cap.getCodecType();
			// The rate starts at the codec's maximum.
			rate = max = cap.getMaxBitrate();
			packetizer = new VideoPacketizer(cap, 1200);
			v.startReceiver(ssrc, cap, out);
			RTPMediaSocket.start(this);
		}

		public void run() {
			try {
				while (running) {
					Frame f = out.get();
					if (f == null) {
						sleep(5);
						continue;
					}
					Vector p = packetizer.packetize(f);
					for (int i = 0; i < p.size(); i++) {
						byte[] b = (byte[])p.get(i);
						// The marker goes on the last packet of a frame.
						stream.send(pt, i == p.size()-1, (int)f.getTimestamp(), b, 0, b.length);
					}
				}
			} catch (Exception e) {
				if (running) toLog("video sender "+e);
			}
		}

		/**
		 * Above 10% lost the rate drops by half the loss; below 2% it climbs back by a tenth, up to
		 * the codec's highest.
		 */
		void adapt(int loss, int jitter) {
			// At rate 1000 a 20% loss gives 900, a 1% loss 1100 capped at max; the new rate is
			// kept only when adjustRate returns 0 or more.
			double r = loss > 10 ? rate*(1-loss/200.0) : loss < 2 ? Math.min(max, rate*1.1) : rate;
			if (r != rate && resource.adjustRate(ssrc, loss, jitter, r) >= 0) rate = r;
		}

		void end() {
			running = false;
			resource.stopReceiver(ssrc);
		}
	}

	/**
	 * Received video payloads, put together into frames for the line to decode and show. A frame
	 * lost, refused by the decoder or come before it asks for a key frame.
	 */
	class VideoReceiver {
		FrameBuffer in = new FrameBuffer();
		VideoResource resource;
		Object ssrc;
		int pt;
		long asked;
		private VideoPacketizer depacketizer;

		VideoReceiver(VideoResource v, VideoCapability cap, Stream s) {
			resource = v;
			ssrc = Integer.valueOf(s.ssrc);
			pt = cap.getCodecType();
			depacketizer = new VideoPacketizer(cap, 1200);
			v.startTransmitter(ssrc, cap, in);
		}

		void put(Stream s, byte[] b, int off, int len, int seq, boolean mark, int ts) {
			Frame f = depacketizer.depacketize(b, off, len, seq, mark, ts&0xffffffffL);
			if (f != null && f.isKey()) s.keys++;
			try {
				// Only checked at a frame's last packet, the one with the marker.
				if (mark && (f == null || in.getDecoder() == null || !in.put(f))) requestKeyFrame();
			} catch (IOException e) {
			}
		}
	}
}
