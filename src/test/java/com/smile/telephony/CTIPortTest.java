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
		SipEndpoint a = new SipEndpoint("UDP"), b = new SipEndpoint("UDP");
		PhoneDevice da = VideoCallTest.phone(new File("target/ctiport/a"), null), db = VideoCallTest.phone(new File("target/ctiport/b"), null);
		try {
			VideoCallTest.Side sa = new VideoCallTest.Side(da, a);
			new VideoCallTest.Side(db, b);
			final CTIPort line = sa.ports[0], net = sa.ports[1];
			final String[] name = new String[1];
			net.setPortEventListener(new PortEventListener() {
				public void processEvent(int event) {
					synchronized (name) {
						while (!line.inConference()) try { name.wait(); } catch (InterruptedException e) { return; }
						name[0] = net.getRoutedPortName();
						name.notifyAll();
					}
				}
			});
			da.makeCall("bob@127.0.0.1:"+b.getListenerPort());
			long end = System.currentTimeMillis()+10000;
			while (!line.isRouted() && System.currentTimeMillis() < end) Thread.sleep(50);
			synchronized (name) {
				line.routeToMixer(null, 0);
				name.notifyAll();
				while (name[0] == null && System.currentTimeMillis() < end) name.wait(500);
			}
			assertEquals(line.getPortName(), name[0]);
		} finally {
			da.dropCall();
			a.dispose();
			b.dispose();
		}
	}
}
