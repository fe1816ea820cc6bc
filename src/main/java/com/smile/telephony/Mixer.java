package com.smile.telephony;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The local conference: its network legs (members) and the local line are routed to the mixer,
 * which every 20 ms sends each of them the sum of what the others said.
 */
public class Mixer extends RouteSocket implements Runnable {

	/**
	 * Network legs only; the local line is kept apart in local and is never in this vector.
	 */
	private Vector members = new Vector();
	private CTIPort local;
	private Hashtable inputs = new Hashtable();
	private Vector muted = new Vector();
	private Thread thread;

	/**
	 * Takes a network leg out of its route into the conference.
	 */
	synchronized void add(CTIPort c) {
		// The leg has to leave its current route before join routes its socket to the mixer.
		c.detach();
		members.addElement(c);
		join(c);
	}

	/**
	 * Makes c the line that hears the conference, instead of the one before.
	 */
	synchronized void setLocal(CTIPort c) {
		if (local != null) remove(local);
		c.detach();
		local = c;
		join(c);
	}

	private void join(CTIPort c) {
		RouteSocket rs = c.getPort().getRouteSocket();
		// 1600 bytes of 16-bit PCM is 100 ms at the 8 kHz rate run() mixes (320 bytes per 20 ms).
		inputs.put(rs, new Fifo(1600, false));
		c.mixer = this;
		rs.routeReceiver(this);
		CTIPort.openMedia(c, new AudioCodec[] {AudioCodec.PCM16LINEAR});
		// One mixing thread serves the whole conference; run() clears thread and ends once no
		// input is left, and the next join starts a new one.
		if (thread == null) {
			thread = new Thread(this, "mixer");
			thread.setDaemon(true);
			thread.start();
		}
	}

	synchronized void remove(CTIPort c) {
		// The local line is not in members, so it is cleared separately; a port that is in neither
		// is left alone.
		if (c == local) local = null;
		else if (!members.remove(c)) return;
		RouteSocket rs = c.getPort().getRouteSocket();
		rs.closeDirection(1);
		rs.closeDirection(2);
		rs.routeReceiver(null);
		inputs.remove(rs);
		muted.remove(c);
		c.mixer = null;
	}

	/**
	 * Takes out the one member left when there is no local line.
	 */
	synchronized CTIPort last() {
		// Null unless the conference is down to exactly one network leg and has no local line.
		if (local != null || members.size() != 1) return null;
		CTIPort c = (CTIPort)members.firstElement();
		remove(c);
		return c;
	}

	/**
	 * The first network leg.
	 */
	public RouteSocket getMainTarget() {
		return members.isEmpty() ? null : ((CTIPort)members.firstElement()).getPort().getRouteSocket();
	}

	Vector getPorts() {
		// A copy, so the caller can walk it without holding the mixer's lock.
		return (Vector)members.clone();
	}

	protected void receive(RouteSocket from, byte[] b, int off, int len) {
		// Audio from a socket with no Fifo, one not or no longer in the conference, is dropped.
		Fifo f = (Fifo)inputs.get(from);
		if (f != null) f.write(b, off, len);
	}

	public void run() {
		byte[] b = new byte[320], out = new byte[320];
		// next moves on by 20 ms from the start rather than from now, so ticks do not drift; a
		// late tick sleeps less or not at all.
		for (long next = System.currentTimeMillis(); ; next += 20) {
			RouteSocket[] parts;
			boolean[] mute;
			// The parts are snapshotted under the lock and mixed outside it, so add and remove do
			// not wait on a whole tick.
			synchronized (this) {
				// This check and clearing thread happen under the same lock join holds, so a join
				// never sees a thread that is about to end.
				if (inputs.isEmpty()) {
					thread = null;
					return;
				}
				Vector all = (Vector)members.clone();
				if (local != null) all.addElement(local);
				parts = new RouteSocket[all.size()];
				mute = new boolean[parts.length];
				for (int i = 0; i < parts.length; i++) {
					parts[i] = ((CTIPort)all.elementAt(i)).getPort().getRouteSocket();
					mute[i] = muted.contains(all.elementAt(i));
				}
			}
			// in[p] stays zero for a muted or silent part: it adds nothing and hears the full sum.
			int[][] in = new int[parts.length][160];
			int[] sum = new int[160];
			for (int p = 0; p < parts.length; p++) {
				Fifo f = (Fifo)inputs.get(parts[p]);
				int n = f != null ? f.read(b, 0, 320) : 0;
				// Little-endian 16-bit samples, sign-extended by the cast; a short read fills only
				// its first n/2 samples.
				for (int i = 0; i < n/2 && !mute[p]; i++) sum[i] += in[p][i] = (short)((b[2*i]&0xff) | b[2*i+1]<<8);
			}
			for (int p = 0; p < parts.length; p++) {
				for (int i = 0; i < 160; i++) {
					// Each part hears everyone but itself, clipped: with A = 30000, B = 10000 and
					// C silent, C hears 40000, clipped to 32767.
					int v = Math.max(-32768, Math.min(32767, sum[i]-in[p][i]));
					out[2*i] = (byte)v;
					out[2*i+1] = (byte)(v>>8);
				}
				parts[p].receive(this, out, 0, 320);
			}
			long d = next+20-System.currentTimeMillis();
			if (d > 0) {
				try {
					Thread.sleep(d);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Answers a conference_control request: microphone_on / microphone_off of a member (by number)
	 * and get_actions (none); the reply holds return_value 0, or -1 when nothing was done.
	 */
	public String processMediaControl(String control) {
		int value = -1;
		// microphone_off is looked for first, so a request holding both tags mutes.
		String user = tag(control, "microphone_off");
		boolean off = user != null;
		if (!off) user = tag(control, "microphone_on");
		if (user != null) {
			synchronized (this) {
				for (int i = 0; i < members.size(); i++) {
					CTIPort c = (CTIPort)members.elementAt(i);
					// Every member whose connected or calling number matches is changed, not just
					// the first.
					if (user.equals(c.getConnectedNumber()) || user.equals(c.getCallingNumber())) {
						// Removing first keeps a member in muted at most once.
						muted.remove(c);
						if (off) muted.addElement(c);
						value = 0;
					}
				}
			}
		} else if (control.indexOf("<get_actions>") != -1) value = 0;
		return "<?xml version=\"1.0\" encoding=\"utf-8\" ?><conference_control><return_value>"+value+
			"</return_value></conference_control>";
	}

	private static String tag(String xml, String name) {
		int n = xml.indexOf("<"+name+">"), m = xml.indexOf("</"+name+">");
		// Skips "<name>", name plus 2 characters; null when a tag is missing or the closing tag
		// comes before the opening one.
		return n != -1 && m > n ? xml.substring(n+name.length()+2, m).trim() : null;
	}

	/**
	 * The mixer takes PCM from any leg, so starting media always succeeds here.
	 */
	public boolean startPlayback(AudioCodec codec) {
		return true;
	}

	public boolean startRecord(AudioCodec codec) {
		return true;
	}

	public void stopPlayback() {
	}

	public void stopRecord() {
	}

	public String toString() {
		CTIPort c = local;
		return "mixer"+(c != null ? ":"+c.getPortName() : "");
	}
}
