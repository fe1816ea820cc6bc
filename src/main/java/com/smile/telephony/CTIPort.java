package com.smile.telephony;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.video.VideoResource;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * Drives the calls of one Port on its own thread. While idle the thread polls Port.waitCall; a
 * call that starts there is event 1 for the PortEventListener. connect() takes a second port for
 * the call (a port by name, or a free network port for a dial string), waits for the answer and
 * routes the media of the two ports; the seized port's listener then gets event 2 on its thread.
 * A listener runs the whole call and ends it with disconnect().
 */
public class CTIPort implements Runnable {

	private ResourceManager manager;
	private Port port;
	private PortEventListener listener;
	private boolean busy, event2, offered;
	private volatile boolean disconnected, dropped, terminated;
	private volatile CTIPort routed, held;
	volatile Mixer mixer;
	private String status = "", digits = "", breakDigit = "";
	private int cause = 16;
	private String callingNumber, calledNumber, connectedNumber, forwardedNumber, routedName;

	CTIPort(ResourceManager manager, Port port) {
		this.manager = manager;
		this.port = port;
	}

	public Port getPort() {
		return port;
	}

	public synchronized void setPortEventListener(PortEventListener listener) {
		this.listener = listener;
		notifyAll();
	}

	public String getPortName() {
		return port.getName();
	}

	public String toString() {
		return getPortName();
	}

	/**
	 * A pending event 2 goes first, even while busy. A new call is polled only when the port is
	 * idle and has a listener. wait(1000) bounds the polling, and notifyAll from
	 * setPortEventListener, unseize and connect wakes it early. An interrupt ends the thread.
	 */
	public void run() {
		for (;;) {
			int event = 0;
			synchronized (this) {
				if (listener != null && event2) event = 2;
				else if (listener != null && !busy && port.waitCall(0) == 1) {
					// reset runs before the flags are set, since it clears offered.
					reset();
					busy = offered = true;
					event = 1;
				} else {
					try {
						wait(1000);
					} catch (InterruptedException e) {
						return;
					}
					continue;
				}
				event2 = false;
			}
			// Only an incoming call needs prepare here; for event 2, connect has already prepared
			// the port.
			if (event == 1) prepare();
			try {
				listener.processEvent(event);
			} catch (Throwable t) {
				ResourceStore.error(getPortName(), t);
			}
			// Runs after every listener call; it does nothing once the call was dropped.
			disconnect();
			synchronized (this) {
				// busy is cleared only after the drop, so seize cannot take the port while it is
				// still hanging up.
				busy = false;
			}
		}
	}

	private void reset() {
		routed = held = null;
		mixer = null;
		disconnected = dropped = terminated = offered = false;
		status = digits = breakDigit = "";
		cause = 16;
		callingNumber = calledNumber = connectedNumber = forwardedNumber = routedName = null;
	}

	/**
	 * A network port takes its endpoint's settings before a call.
	 */
	private void prepare() {
		if (port instanceof SoftPort && port instanceof RTPMediaSocket && ((RTPMediaSocket)port).endpoint != null)
			((SoftPort)port).setEndpointProperties(((RTPMediaSocket)port).endpoint.getPortProperties());
	}

	synchronized boolean seize() {
		// A port without a listener could never run the event 2 call, so it is not seized.
		if (busy || listener == null) return false;
		reset();
		busy = true;
		return true;
	}

	private synchronized void unseize() {
		busy = false;
		notifyAll();
	}

	public void answerCall() {
		port.answerCall(1);
		offered = false;
	}

	public String connect(String dest, int timeout, String arg3, String termMask) {
		return connect(dest, timeout, arg3, termMask, null);
	}

	/**
	 * Calls dest and routes the media when it answers. dest is a port name or a dial string: a
	 * plain number goes to a port of the endpoint the user is registered on; num@host to the one
	 * registered at host, else a UDP one; "transport:number" (e.g. wss:P12) to that endpoint's
	 * port. During a call, "!" toggles hold of the peer, "^" resumes it, a port name joins that
	 * port into the local conference, a number dialled with the peer held transfers the peer to it,
	 * and other digits go to the peer. A termMask character from this port, or its hang-up, ends
	 * the attempt. Returns the result of the called port: "VOICE", "BUSY", "NO ANSWER", ..., or
	 * "DISCONNECT" / "TERMINATION" when this port ended it.
	 */
	public String connect(String dest, int timeout, String arg3, String termMask, String calling) {
		CTIPort target = manager.getPortByName(dest);
		// Any route, hold or conference means a call is in progress, so dest is a command for it,
		// not a new call.
		if (routed != null || held != null || mixer != null) return change(dest, target, timeout);
		String number = dest;
		if (target == null) {
			int n = dest.indexOf(':');
			target = seizeNetworkPort(dest);
			// The transport prefix is stripped only when it names the seized endpoint: "wss:P12"
			// dials P12 on a wss port. The cast holds because seizeNetworkPort returns
			// RTPMediaSocket ports only.
			if (target != null && n > 0 && dest.substring(0, n).equalsIgnoreCase(((RTPMediaSocket)target.port).endpoint.getDefaultPortName()))
				number = dest.substring(n+1);
		} else if (target == this || !target.seize()) {
			// Q.850 causes: 17 user busy, 34 no circuit, 88 incompatible destination, 23
			// redirection.
			cause = 17;
			return "BUSY";
		}
		if (target == null) {
			cause = 34;
			return "NO DIAL TONE";
		}
		// Done before proceed and makeCall, so each side's SDP can carry the other side's video.
		link(this, target);
		link(target, this);
		if (offered && !port.proceed()) {
			target.unseize();
			cause = 88;
			return "COMPATIBILITY";
		}
		target.callingNumber = calling != null ? calling : getCallingNumber();
		target.calledNumber = number;
		target.prepare();
		Watcher watcher = new Watcher(target, termMask);
		watcher.start();
		String r;
		boolean early = false, alerted = false;
		try {
			// The deadline includes makeCall itself, so alerting and progress never extend the
			// timeout.
			long end = System.currentTimeMillis()+timeout*1000L;
			target.port.setOriginNumber(target.callingNumber);
			r = target.port.makeCall(number, timeout, new CallInfo(port.getCallInfo()));
			while (watcher.result == null && (r.equals("ALERTED") || r.equals("PROGRESS") || r.equals("INBAND"))) {
				// The caller is alerted once, on the first progress report.
				if (offered && !alerted) alerted = port.acceptCall(1) == 1;
				// In-band progress is routed at once so the caller hears it. early makes a failed
				// attempt unroute it and skips the second route.
				if (r.equals("INBAND") && !early) {
					route(target);
					early = true;
				}
				// Whole seconds left, rounded down; below 1 s the attempt ends as NO ANSWER.
				int left = (int)((end-System.currentTimeMillis())/1000);
				r = left > 0 ? target.port.progressCall(left) : "NO ANSWER";
			}
			// The incoming leg is answered only after the called one answered. If that fails, the
			// attempt is dropped as DISCONNECT.
			if (watcher.result == null && r.equals("VOICE") && offered && !port.answerCall(1)) r = "DISCONNECT";
		} finally {
			// Joined in finally, so the watcher stops even on an exception and its result is final
			// before it is read.
			watcher.finish();
		}
		// The watcher's release of the called port is what ended the attempt, so its reason wins.
		if (watcher.result != null) r = watcher.result;
		if (!r.equals("VOICE")) {
			cause = target.port.getDisconnectCause();
			if (cause == 23) forwardedNumber = target.port.getConnectedNumber();
			if (early) unroute();
			target.port.dropCall(cause);
			target.unseize();
			return r;
		}
		offered = false;
		if (!early) route(target);
		if (!(port instanceof SoftPort)) connectedNumber = target.getConnectedNumber();
		if (!(target.port instanceof SoftPort)) target.connectedNumber = target.callingNumber;
		// Set under the target's lock with notifyAll, so its waiting run loop starts event 2 at
		// once.
		synchronized (target) {
			target.event2 = true;
			target.notifyAll();
		}
		return "VOICE";
	}

	/**
	 * Seizes a free network port for dest, from the endpoint that suits it best.
	 */
	private CTIPort seizeNetworkPort(String dest) {
		int n = dest.indexOf(':'), at = dest.indexOf('@');
		String prefix = n > 0 ? dest.substring(0, n) : null, host = at != -1 ? dest.substring(at+1) : null;
		CTIPort[] ports = manager.getPortDrivers();
		CTIPort got = null;
		int best = 0;
		// Scores: 8 for a transport prefix naming the endpoint. With @host: 4 for the endpoint
		// registered at host, 2 for udp, 1 for others. Without @host: 4 when registered, 1
		// otherwise. Ties keep the earlier port. A better port is seized before the previous one
		// is released, so at most one stays seized.
		for (int i = 0; i < ports.length; i++) {
			if (!(ports[i].port instanceof RTPMediaSocket) || ((RTPMediaSocket)ports[i].port).endpoint == null) continue;
			MediaEndpoint ep = ((RTPMediaSocket)ports[i].port).endpoint;
			int score = prefix != null && prefix.equalsIgnoreCase(ep.getDefaultPortName()) ? 8 :
				host != null ? (host.equals(ep.getRegistrationAddress()) ? 4 : ep.getDefaultPortName().equals("udp") ? 2 : 1) :
				ep.getRegisteredUsername() != null ? 4 : 1;
			if (score > best && ports[i].seize()) {
				if (got != null) got.unseize();
				got = ports[i];
				best = score;
			}
		}
		return got;
	}

	/**
	 * Connects during a call: hold, resume, join, transfer, or digits to the peer.
	 */
	private String change(String dest, CTIPort target, int timeout) {
		CTIPort peer = routed != null ? routed : held;
		// "!" while routed holds the peer; "!" or "^" while holding resumes it.
		if (dest.equals("!") && routed != null) {
			unroute();
			held = peer;
			peer.held = this;
			status = peer.status = "on hold";
			peer.port.hold();
		} else if ((dest.equals("!") || dest.equals("^")) && routed == null && held != null) {
			held = peer.held = null;
			route(peer);
			status = peer.status = "resumed";
			peer.port.resume();
		} else if (target != null && target != this && target.busy) {
			if (mixer == null && target.mixer == null) routeToMixer(null, 0);
			if (mixer != null) {
				if (target.port instanceof SoftPort) mixer.add(target);
				else {
					// Read before detach, which clears routed and held. A port that is not a
					// SoftPort leaves its own call, its peer joins, and it becomes the mixer's
					// local line.
					CTIPort p = target.routed != null ? target.routed : target.held;
					Mixer m = mixer;
					target.detach();
					if (p != null) m.add(p);
					m.setLocal(target);
				}
			} else if (peer != null) target.mixer.add(peer);
		} else if (target == null && routed == null && held != null) {
			// Transfer: this port calls dest; when it answers the held peer talks with it and this
			// port leaves, else the peer is taken back.
			held = peer.held = null;
			// Hold was cleared first, so this connect places a new call instead of coming back
			// into change.
			String r = connect(dest, timeout, null, null);
			CTIPort t = routed;
			if (t == null) route(peer);
			else {
				try {
					Thread.sleep(1000); // the called port takes its call (event 2) routed to this one
				} catch (InterruptedException e) {
				}
				unroute();
				peer.route(t);
				// routed and held are already cleared, so disconnect does not release peer or t as
				// this port's peer.
				disconnect(16);
			}
			return r;
		} else if (peer != null && !dest.equals("!") && !dest.equals("^")) peer.port.sendDigits(dest);
		return "VOICE";
	}

	/**
	 * Starts a local conference: the peer goes into the mixer (a new one when null) and this port
	 * becomes the line that hears it.
	 */
	public void routeToMixer(Mixer m, int mode) {
		if (m == null) m = new Mixer();
		CTIPort peer = routed != null ? routed : held;
		if (peer != null) m.add(peer);
		if (port instanceof SoftPort) m.add(this);
		else m.setLocal(this);
	}

	public Vector getConferencePorts() {
		Mixer m = mixer;
		return m != null ? m.getPorts() : new Vector();
	}

	public boolean inConference() {
		return mixer != null;
	}

	/**
	 * Gives a network port the video side of the port it is being connected to, for the SDP it
	 * offers or answers before the route exists.
	 */
	private static void link(CTIPort c, CTIPort to) {
		// Null when the other side has no video, which also clears a video peer left from an
		// earlier call.
		RouteSocket rs = to.port.getRouteSocket();
		if (c.port instanceof RTPMediaSocket) ((RTPMediaSocket)c.port).videoPeer = rs instanceof VideoResource ? (VideoResource)rs : null;
	}

	private void route(CTIPort t) {
		RouteSocket a = port.getRouteSocket(), b = t.port.getRouteSocket();
		// Both ends point at each other before media opens; each then opens with the other side's
		// codec list.
		routed = t;
		t.routed = this;
		routedName = t.getPortName();
		t.routedName = getPortName();
		a.routeReceiver(b);
		b.routeReceiver(a);
		openMedia(this, t.port.getAudioCodecs(0));
		openMedia(t, port.getAudioCodecs(0));
	}

	/**
	 * Starts both directions of c's media in its first codec, or in the codec the other side uses
	 * first when c has it too (e.g. T.38). When that changes meanwhile (a re-INVITE taken while
	 * they open, or a codec the peer refused dropped), both open again in the new one.
	 */
	static void openMedia(CTIPort c, AudioCodec[] other) {
		// Reopens until the chosen codec equals the one just opened, since opening can change the
		// codec list. Returns at once when there are no codecs.
		for (AudioCodec opened = null; ; ) {
			AudioCodec[] mine = c.port.getAudioCodecs(0);
			if (mine == null || mine.length == 0) return;
			AudioCodec codec = mine[0];
			// The other side's first codec wins when c has it; codecs match by id.
			for (int i = 0; other != null && other.length > 0 && i < mine.length; i++) if (mine[i].equals(other[0])) codec = mine[i];
			if (codec.equals(opened)) return;
			RouteSocket rs = c.port.getRouteSocket();
			rs.openDirection(2, codec);
			rs.openDirection(1, codec);
			opened = codec;
		}
	}

	private static void close(CTIPort c) {
		RouteSocket rs = c.port.getRouteSocket();
		rs.closeDirection(1);
		rs.closeDirection(2);
		rs.routeReceiver(null);
	}

	private void unroute() {
		CTIPort t = routed;
		if (t == null) return;
		// Both links are cleared before the sockets close.
		routed = t.routed = null;
		close(this);
		close(t);
	}

	/**
	 * Takes this port out of its route, hold or conference.
	 */
	void detach() {
		unroute();
		CTIPort h = held;
		if (h != null) h.held = held = null;
		Mixer m = mixer;
		if (m != null) m.remove(this);
	}

	public void disconnect() {
		disconnect(cause);
	}

	/**
	 * Ends the call with the Q.850 cause; the peer, or the last one left in a mixer without a local
	 * line (after a transfer), is released and ends its call too.
	 */
	public void disconnect(int cause) {
		CTIPort peer;
		Mixer m;
		synchronized (this) {
			// dropped makes this run once per call; reset clears it for the next call.
			if (dropped || !busy) return;
			dropped = disconnected = true;
			this.cause = cause;
			// Read before detach, which clears routed and held.
			peer = routed != null ? routed : held;
			m = mixer;
		}
		detach();
		if (peer == null && m != null) peer = m.last();
		if (peer != null) {
			peer.status = "";
			peer.cause = cause;
			peer.terminated = true;
			// The peer is only released; terminated makes its next getDigits return TERMINATION.
			peer.port.release();
		}
		port.dropCall(cause);
	}

	public boolean isDisconnected() {
		return disconnected || port.isCallDisconnected();
	}

	/**
	 * Collects up to max digits for timeout seconds; a break digit ends at once. Returns "DTMF",
	 * "FAX", "TERMINATION" (the peer was released), "DISCONNECT" or "TIMEOUT".
	 */
	public String getDigits(int max, int timeout, String breakDigits) {
		digits = breakDigit = "";
		long end = System.currentTimeMillis()+timeout*1000L;
		for (;;) {
			if (terminated) {
				terminated = false;
				return "TERMINATION";
			}
			if (disconnected || port.isCallDisconnected()) return "DISCONNECT";
			// Rounded up, so 1500 ms left gives 2. Each wait is at most 1 s, so terminated and
			// hang-up are checked every second.
			int left = (int)((end-System.currentTimeMillis()+999)/1000);
			if (left <= 0) return digits.length() > 0 ? "DTMF" : "TIMEOUT";
			char c = port.retriveSignal(Math.min(left, 1));
			switch (c) {
			// Signals below ' ' are events, not digits: 0x1a is ignored, and the others end the
			// collection.
			case '\u001a':
				break;
			case '\u001b':
			case '\u001d':
				return "DISCONNECT";
			case '\u001c':
				return "TERMINATION";
			case '\u001e':
			case '\u001f':
				return "FAX";
			default:
				// ',' is never a break digit; it is collected like a digit.
				if (c != ',' && breakDigits != null && breakDigits.indexOf(c) != -1) {
					breakDigit = String.valueOf(c);
					return "DTMF";
				}
				digits += c;
				// With max 0 or below, the first digit already ends the collection.
				if (digits.length() >= max) return "DTMF";
			}
		}
	}

	public String getDigitsBuffer() {
		return digits;
	}

	public String getBreakDigit() {
		return breakDigit;
	}

	/**
	 * "on hold" or "resumed" after a hold or resume of the call; "" otherwise.
	 */
	public String getPortStatus() {
		return status;
	}

	public boolean isRouted() {
		return routed != null || mixer != null;
	}

	public CTIPort getRoutedPort() {
		return routed;
	}

	/**
	 * The port this one is routed to or, out of its route (taken into a mixer, or on the way
	 * there), the port it was routed to last: its listener may ask after the route changed.
	 */
	public String getRoutedPortName() {
		CTIPort t = routed;
		Mixer m = mixer;
		return t != null ? t.getPortName() : routedName != null ? routedName : m != null ? m.toString() : "";
	}

	public int getCause() {
		return cause;
	}

	public String getCalledNumber() {
		String n = calledNumber != null ? calledNumber : port.getCalledNumber();
		return n != null ? n : "";
	}

	public void setCalledNumber(String number) {
		calledNumber = number;
	}

	public String getCallingNumber() {
		String n = callingNumber != null ? callingNumber : port.getCallingNumber();
		return n != null ? n : "";
	}

	public String getConnectedNumber() {
		if (connectedNumber != null) return connectedNumber;
		// There is no connected number outside a call. The port may throw, which gives "".
		if (!busy) return "";
		try {
			String n = port.getConnectedNumber();
			return n != null ? n : "";
		} catch (RuntimeException e) {
			return "";
		}
	}

	public void setOriginationNumber(String number) {
		port.setOriginNumber(number);
	}

	public String getForwardedNumber() {
		return forwardedNumber;
	}

	/**
	 * The call's cti.* properties, with those of the routed port it lacks.
	 */
	public Hashtable getCallProperties() {
		Hashtable info = port.getCallInfo();
		CTIPort t = routed;
		if (t != null) {
			Hashtable more = t.port.getCallInfo();
			for (Enumeration en = more.keys(); en.hasMoreElements(); ) {
				Object key = en.nextElement();
				// The call's own keys win; only missing ones come from the routed port.
				if (!info.containsKey(key)) info.put(key, more.get(key));
			}
		}
		return info;
	}

	public CallInfo getCallInfo() {
		return new CallInfo(getCallProperties());
	}

	/**
	 * Plays a call progress tone ("Busy", "SIT Tone") count times into the port.
	 */
	public void playTone(String name, int count) {
		// frequency, frequency, milliseconds per segment
		double[] tone = "Busy".equals(name) ? new double[] {480, 620, 500, 0, 0, 500} :
			"SIT Tone".equals(name) ? new double[] {913.8, 0, 274, 1370.6, 0, 274, 1776.7, 0, 380, 0, 0, 1000} : null;
		if (tone == null) return;
		int ms = 0;
		// Milliseconds per cycle: Busy 500 + 500 = 1000, SIT 274 + 274 + 380 + 1000 = 1928.
		for (int i = 2; i < tone.length; i += 3) ms += (int)tone[i];
		// 8 samples per ms at 8 kHz, 2 bytes each, so Busy gives 16000 bytes per count.
		byte[] b = new byte[16*ms*count];
		for (int k = 0, s = 0; k < count; k++) {
			for (int i = 0; i < tone.length; i += 3) {
				for (int j = 0; j < 8*tone[i+2]; j++, s++) {
					// Each sine peaks at 8000, so two add up to at most 16000, inside 16 bits. A 0
					// frequency adds silence, and j restarts with each segment.
					int v = (int)(8000*(Math.sin(2*Math.PI*tone[i]*j/8000)+(tone[i+1] > 0 ? Math.sin(2*Math.PI*tone[i+1]*j/8000) : 0)));
					// Little-endian, low byte first, as PCM_LINEAR16 expects.
					b[2*s] = (byte)v;
					b[2*s+1] = (byte)(v>>8);
				}
			}
		}
		port.play(new ByteArrayInputStream(b), null, 0, WavAudioFormat.PCM_LINEAR16);
	}

	public void dial(String number) {
		port.sendDigits(number);
	}

	/**
	 * Watches this port while connect waits for the called one: when it hangs up or sends a
	 * character of the mask, the called port is released so that connect returns.
	 */
	private class Watcher extends Thread {
		private CTIPort target;
		private String mask;
		private volatile boolean done;
		volatile String result;

		Watcher(CTIPort target, String mask) {
			super(getPortName()+" watcher");
			// A daemon, so a watcher still polling never keeps the JVM alive.
			setDaemon(true);
			this.target = target;
			this.mask = mask;
		}

		public void run() {
			while (!done) {
				String r = null;
				// A hang-up seen on the port is mapped to the same signal as 0x1d.
				char c = port.isCallDisconnected() ? '\u001d' : port.retriveSignal(0);
				if (c == '\u001d' || c == '\u001b') r = "DISCONNECT";
				else if (c == '\u001c' || (c > ' ' && mask != null && mask.indexOf(c) != -1 && c != ',')) r = "TERMINATION";
				// done is checked again, so a finish that came meanwhile does not release a port
				// that already answered.
				if (r != null && !done) {
					result = r;
					target.port.release();
					return;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}

		void finish() {
			done = true;
			try {
				join();
			} catch (InterruptedException e) {
			}
		}
	}
}
