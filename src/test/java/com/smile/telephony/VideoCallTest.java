package com.smile.telephony;

import static org.junit.Assert.*;

import com.smile.telephony.sip.SipEndpoint;
import com.smile.telephony.sip.SipPort;

import java.io.File;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import smile.cti.phone.PhoneDevice;
import smile.stubs.PngDisplayPane;
import smile.stubs.WavFileAudioSystem;
import smile.util.MimeMessage;

/**
 * A video call between two SIP endpoints on loopback, each network port connected by its CTIPort
 * to the line of a phone: H.264 from A's camera reaches B's display, and B's key frame requests
 * are answered.
 */
public class VideoCallTest {

	/**
	 * The ports of one side: a phone line and a network port, driven as the program drives them. A
	 * line dials what it is given; a network call goes to the line, answered at once; each then
	 * holds the call until it ends.
	 */
	static class Side extends ResourceManager implements DeviceListener {
		CTIPort[] ports = new CTIPort[2];

		Side(PhoneDevice device, SipEndpoint ep) throws Exception {
			super("none");
			device.startBoard("", new byte[1]);
			// The device's first resource is its phone line. Index 0 is the line and index 1 the
			// network port, as getPortByName and incomingCallPresent assume.
			ports[0] = new CTIPort(this, (Port)device.getResources()[0]);
			ports[1] = new CTIPort(this, ep.createPort("udp0"));
			ep.setDeviceListener(this);
			for (int i = 0; i < 2; i++) {
				final CTIPort c = ports[i];
				c.setPortEventListener(new PortEventListener() {
					public void processEvent(int event) {
						boolean sip = c.getPort() instanceof SipPort;
						// Event 1 starts a call. The network port connects to "line1" and the line
						// dials its called number. Any result but "VOICE" ends the handler without
						// holding the call.
						if (event == 1 && !c.connect(sip ? "line1" : c.getCalledNumber(), 10, null, null, sip ? "alice***" : null).equals("VOICE")) return;
						// Holds the call by reading digits until it is disconnected or terminated.
						for (String r = ""; !r.equals("DISCONNECT") && !r.equals("TERMINATION"); r = c.getDigits(10, 1, null));
					}
				});
				// Daemon threads, so drivers still blocked in a call do not keep the JVM alive
				// after the test.
				Thread t = new Thread(c);
				t.setDaemon(true);
				t.start();
			}
		}

		public CTIPort[] getPortDrivers() {
			return ports;
		}

		public CTIPort getPortByName(String name) {
			return ports[0].getPortName().equals(name) ? ports[0] : ports[1].getPortName().equals(name) ? ports[1] : null;
		}

		/**
		 * Wakes whatever waits on the network port's monitor. notifyAll needs that monitor held.
		 */
		public void incomingCallPresent() {
			synchronized (ports[1]) {
				ports[1].notifyAll();
			}
		}

		public void incomingCallRemoteAnswer() {}
		public void incomingCallLost(CallInfo info) {}
		public int processMessage(MimeMessage message) { return 0; }
		public boolean processResponse(String id, int status) { return true; }
		public boolean processTimeout(String id) { return true; }
		public void onRegistrationFound(String key) {}
		public boolean onRegistrationLost(String key) { return true; }
	}

	/** A phone whose sound device is the WAV stand-in in dir. */
	static PhoneDevice phone(File dir, String capture) {
		dir.mkdirs();
		PhoneDevice d = new PhoneDevice();
		d.setAudioDevice(new WavFileAudioSystem(dir, capture));
		return d;
	}

	static int keyFrames(SipPort p) {
		// Returns -1 when the session info has no video key frame count.
		Matcher m = Pattern.compile("video .*key frames (\\d+)").matcher(p.getSessionInfo());
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	@Test
	public void h264FromCameraToDisplayAndKeyFramesOnRequest() throws Exception {
		SipEndpoint a = new SipEndpoint("UDP"), b = new SipEndpoint("UDP");
		PhoneDevice da = phone(new File("target/videocall/a"), "sounds/dindon.wav"), db = phone(new File("target/videocall/b"), "sounds/dindon.wav");
		PngDisplayPane pane = new PngDisplayPane();
		db.setDisplayChannel(pane);
		da.setVideoMode(0);
		// B's mode 2 is what its SDP answer is checked for below.
		db.setVideoMode(2);
		da.setCapturing(true);
		try {
			Hashtable props = new Hashtable();
			props.put("H323_CAPABILITIES", new int[] {0x0902});
			a.setProperties(props);
			b.setProperties(props);
			Side sa = new Side(da, a), sb = new Side(db, b);
			SipPort pb = (SipPort)sb.ports[1].getPort();
			da.makeCall("bob@127.0.0.1:"+b.getListenerPort());

			long end = System.currentTimeMillis()+10000;
			while (pane.getFrames() < 5 && System.currentTimeMillis() < end) Thread.sleep(50);
			assertTrue("frames shown "+pane.getFrames(), pane.getFrames() >= 5);
			assertEquals(640, pane.getWidth());
			assertEquals(480, pane.getHeight());
			// B answered that it receives only; both report the codec
			assertEquals(2, pb.getLocalSDPInfo().getVideoMode());
			assertEquals("H264", sa.ports[0].getCallProperties().get("cti.VideoCodec"));
			assertEquals("H264", pb.getCallInfo().get("cti.VideoCodec"));

			// four requests 350 ms apart bring key frames, where the encoder makes one every 2 s
			int keys = keyFrames(pb);
			// Four requests span 1400 ms, less than the 2 s period. So at most one of the three or
			// more new key frames can be a periodic one.
			for (int i = 0; i < 4; i++) {
				((RTPMediaSocket)pb).requestKeyFrame();
				Thread.sleep(350);
			}
			assertTrue("key frames "+keys+" -> "+keyFrames(pb), keyFrames(pb)-keys >= 3);

			da.dropCall();
			end = System.currentTimeMillis()+5000;
			while (!pb.isCallDisconnected() && System.currentTimeMillis() < end) Thread.sleep(50);
			assertTrue(pb.isCallDisconnected());
		} finally {
			// Capture stops before the endpoints are disposed, even when an assertion has failed.
			da.setCapturing(false);
			a.dispose();
			b.dispose();
		}
	}
}
