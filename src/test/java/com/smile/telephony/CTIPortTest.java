package com.smile.telephony;

import static org.junit.Assert.*;

import com.smile.telephony.sip.SipEndpoint;

import java.io.File;

import org.junit.Test;

import smile.cti.phone.PhoneDevice;

/**
 * The ports of a call between two SIP endpoints on loopback, driven as in VideoCallTest.
 */
public class CTIPortTest {

	/**
	 * A's line is made a local conference as its call connects, before the network port's
	 * listener takes event 2: the listener still finds the line the call was routed to.
	 */
	@Test
	public void networkPortJoinedBeforeItsEvent2NamesItsLine() throws Exception {
		routedNameAtEvent2(true);
	}

	/**
	 * The network port's route ends as a mixer takes it (Mixer.add detaches it, then joins it),
	 * and its listener takes event 2 in between: it still finds the line.
	 */
	@Test
	public void networkPortOnItsWayIntoAMixerAtItsEvent2NamesItsLine() throws Exception {
		routedNameAtEvent2(false);
	}

	/**
	 * A calls B; before A's network port takes event 2, A's line is made a local conference
	 * (mixer), or the port's route is ended as by Mixer.add. Asserts the name its listener gets.
	 */
	private static void routedNameAtEvent2(final boolean mixer) throws Exception {
		SipEndpoint a = new SipEndpoint("UDP"), b = new SipEndpoint("UDP");
		PhoneDevice da = VideoCallTest.phone(new File("target/ctiport/a"), null), db = VideoCallTest.phone(new File("target/ctiport/b"), null);
		try {
			VideoCallTest.Side sa = new VideoCallTest.Side(da, a);
			new VideoCallTest.Side(db, b);
			final CTIPort line = sa.ports[0], net = sa.ports[1];
			final String[] name = new String[1];
			final boolean[] go = new boolean[1];
			// Holds every event until go is set, so the route change below comes before the
			// listener reads the routed name.
			net.setPortEventListener(new PortEventListener() {
				public void processEvent(int event) {
					synchronized (name) {
						// An interrupt gives up without a name, and the assertion then fails.
						while (!go[0]) try { name.wait(); } catch (InterruptedException e) { return; }
						name[0] = net.getRoutedPortName();
						name.notifyAll();
					}
				}
			});
			da.makeCall("bob@127.0.0.1:"+b.getListenerPort());
			long end = System.currentTimeMillis()+10000;
			while (!line.isRouted() && System.currentTimeMillis() < end) Thread.sleep(50);
			synchronized (name) {
				// routeToMixer(null, 0) makes A's line a local conference. detach ends the network
				// port's route, as Mixer.add does first.
				if (mixer) line.routeToMixer(null, 0);
				else net.detach();
				go[0] = true;
				name.notifyAll();
				while (name[0] == null && System.currentTimeMillis() < end) name.wait(500);
			}
			assertEquals(line.getPortName(), name[0]);
		} finally {
			// Runs even when the call or the assertion fails.
			da.dropCall();
			a.dispose();
			b.dispose();
		}
	}
}
