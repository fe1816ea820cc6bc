/*
 * Sends hand-built RTP packets over loopback UDP to an RTPMediaSocket whose receiver is a
 * PipeSocket, then reads the pipe to check two things: that the jitter buffer plays audio in
 * sequence order, and that RFC 4733 events arrive as a single digit. Three small subclasses fill
 * in the abstract hooks. The endpoint returns defaults, the port maps playback and record onto
 * transmit and receive, and the line accepts every request without acting. The test wires
 * endpoint, port and line both ways and opens both directions. It then sends ten audio packets out
 * of order and three event packets, and reads decoded PCM for 1.5 s.
 */
package com.smile.telephony;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import org.junit.Test;

/**
 * An RTP port routed to a pipe, as a SipPort is routed to a PhoneLine, fed packets on loopback.
 */
public class RTPMediaSocketTest {

	static class Endpoint extends MediaEndpoint {
		public String getDefaultPortName() { return "rtp"; }
		public int[] getDefaultParameters() { return new int[] {0, 60, 5000, 15000, 5000, 0, 0, 0}; }
		public int[] getDefaultCapabilities() { return new int[] {0x0902}; }
		public String getRegistrationAddress() { return null; }
		public String getRegisteredUsername() { return null; }
	}

	static class Port extends RTPMediaSocket {
		/**
		 * Playback and record map straight onto the socket's transmit and receive paths, and the
		 * call is never reported as disconnected.
		 */
		public boolean startPlayback(AudioCodec codec) { startTransmit(codec, 2, null); return true; }
		public boolean startRecord(AudioCodec codec) { startReceive(codec); return true; }
		public void stopPlayback() { stopTransmit(); }
		public void stopRecord() { stopReceive(); }
		public boolean isCallDisconnected() { return false; }
	}

	static class Line extends PipeSocket {
		/**
		 * The line only carries data through the pipe, so its playback and record hooks succeed
		 * without doing anything.
		 */
		public boolean startPlayback(AudioCodec codec) { return true; }
		public boolean startRecord(AudioCodec codec) { return true; }
		public void stopPlayback() {}
		public void stopRecord() {}
	}

	/**
	 * Builds a 12-byte RTP header per RFC 3550, followed by the payload. The sequence number and
	 * timestamp are big-endian, the marker bit is clear, and the SSRC is 7 (only its last byte
	 * set), so every packet belongs to one source.
	 */
	static byte[] rtp(int pt, int seq, int ts, byte[] payload) {
		byte[] b = new byte[12+payload.length];
		// 0x80 is version 2 with no padding, no extension and no CSRC entries.
		b[0] = (byte)0x80;
		b[1] = (byte)pt;
		// Only the low 16 bits of seq are kept, so 65536 is written as 0x00 0x00 and the sequence
		// wraps.
		b[2] = (byte)(seq>>8);
		b[3] = (byte)seq;
		b[4] = (byte)(ts>>24); b[5] = (byte)(ts>>16); b[6] = (byte)(ts>>8); b[7] = (byte)ts;
		b[11] = 7;
		System.arraycopy(payload, 0, b, 12, payload.length);
		return b;
	}

	@Test
	public void reorderedPacketsPlayInOrderAndTelephoneEventsArriveAsDigits() throws Exception {
		Endpoint ep = new Endpoint();
		ep.setAddress("127.0.0.1");
		ep.setMinJitter(200);
		Port port = new Port();
		ep.addPort(port);
		Line line = new Line();
		// With a non-blocking line, a read on an empty pipe gives no data instead of waiting,
		// which lets the polling loop below end on its deadline.
		line.blockingRead = false;
		// Routing goes both ways: what the port receives goes into the line, and the line's data
		// goes to the port.
		port.routeReceiver(line);
		line.routeReceiver(port);
		line.openDirection(1, AudioCodec.PCM16LINEAR);
		AudioCodec pcmu = AudioCodec.getAudioCodec(9);
		pcmu.setPayloadType(0);
		assertTrue(port.openDirection(2, pcmu));
		port.setMediaAddress("127.0.0.1", 9, null);

		// packets 0..9 (sequence numbers wrapping), each 20 ms of one mu-law level, louder with each,
		// sent out of order; the buffer holds 200 ms before it plays
		int[] order = {0, 1, 3, 2, 4, 6, 5, 7, 9, 8};
		DatagramSocket s = new DatagramSocket();
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		for (int i = 0; i < order.length; i++) {
			byte[] payload = new byte[160];
			// In mu-law, a smaller code in 0x80..0xFF encodes a larger magnitude. Packet k is
			// filled with 0xF0-8k, so each packet is louder than the one before: 0xF0 for packet
			// 0, down to 0xA8 for packet 9.
			java.util.Arrays.fill(payload, (byte)(0xF0-8*order[i]));
			// Sequence numbers run 65530..65539 and timestamps are 160 apart, one 20 ms frame of 8
			// kHz samples each. After wrapping, packets 6 to 9 carry sequence numbers 0 to 3.
			byte[] b = rtp(0, 65530+order[i], order[i]*160, payload);
			s.send(new DatagramPacket(b, b.length, lo, port.getLocalDataPort()));
			Thread.sleep(20);
		}
		// RFC 4733: digit 7 in three packets (start, update, end) of one event
		for (int i = 0; i < 3; i++) {
			// All three packets share timestamp 5000, which marks one event. The payload is event
			// 7, then a byte with volume 10 that also has the end bit (0x80) set on the last
			// packet, then a 16-bit duration of 80, 160 and 240.
			byte[] b = rtp(101, 65540+i, 5000, new byte[] {7, (byte)(i == 2 ? 0x8a : 10), 0, (byte)(80*(i+1))});
			s.send(new DatagramPacket(b, b.length, lo, port.getLocalDataPort()));
		}
		s.close();

		ByteArrayOutputStream played = new ByteArrayOutputStream();
		InputStream in = line.getInputStream();
		byte[] b = new byte[320];
		// Reads for a fixed 1.5 s, long enough to cover the 200 ms buffer and 200 ms of audio;
		// empty reads back off 10 ms.
		for (long end = System.currentTimeMillis()+1500; System.currentTimeMillis() < end; ) {
			int n = in.read(b);
			if (n > 0) played.write(b, 0, n);
			else Thread.sleep(10);
		}
		byte[] pcm = played.toByteArray();
		Vector levels = new Vector();
		for (int i = 0; i+1 < pcm.length; i += 2) {
			// Samples are 16-bit little-endian. Only nonzero magnitudes that differ from the
			// previous one are kept, so each packet's steady level counts once.
			int v = Math.abs((short)((pcm[i]&0xff) | pcm[i+1]<<8));
			if (v > 0 && (levels.isEmpty() || ((Integer)levels.lastElement()).intValue() != v)) levels.add(Integer.valueOf(v));
		}
		// Ten distinct, rising levels mean all ten packets were played, each once, in sequence
		// order rather than send order.
		assertEquals("levels played "+levels, 10, levels.size());
		for (int i = 1; i < levels.size(); i++)
			assertTrue("levels played "+levels, ((Integer)levels.get(i)).intValue() > ((Integer)levels.get(i-1)).intValue());

		assertEquals('7', port.retriveSignal(1));
		assertEquals('\u001a', port.retriveSignal(0));
		port.clear();
	}
}
