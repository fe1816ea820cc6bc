/*
 * Keeps the settings of one signalling endpoint and of the RTP ports added to it, and works out
 * which addresses it advertises. setAddress names the endpoint and fills in default capabilities
 * and parameters. setProperties may replace them, and getPortProperties hands them to each port
 * before a call. getPortProperties needs capabilities and parameters to be non-null, because
 * Hashtable refuses null values. For media, a public address found by discoverStun takes
 * precedence over the router, over a given local host and over the address the OS picks.
 */
package com.smile.telephony;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import smile.util.Utils;

/**
 * A signalling endpoint and the media ports it owns: its settings, the local addresses it
 * advertises and the public address a STUN server reports.
 */
public abstract class MediaEndpoint {

	protected String name;
	protected DeviceListener listener;
	protected String productName = "SmilePhone";
	protected String gateway = "";
	protected String outboundRouter;
	protected int[] capabilities;
	protected int channels = 1;
	protected Map properties = new HashMap();

	/**
	 * Package-visible; set from the defaults by setAddress, or from H323_PARAMETERS in
	 * setProperties.
	 */
	int[] parameters;
	private String address;
	private boolean secure;
	/**
	 * Milliseconds; getMaxJitter never returns less than the minimum, so a maximum set below the
	 * minimum is raised to it.
	 */
	private int minJitter = 60, maxJitter = 960;
	private Vector ports = new Vector();
	private InetSocketAddress stunServer;
	private InetAddress stunAddress;

	public abstract String getDefaultPortName();

	public abstract int[] getDefaultParameters();

	public abstract int[] getDefaultCapabilities();

	public abstract String getRegistrationAddress();

	public abstract String getRegisteredUsername();

	/**
	 * Throws when no network interface is up.
	 */
	public static void checkNetworkInterfaces() throws Exception {
		// The loop also checks for null, since getNetworkInterfaces may return null when the host
		// has no interfaces.
		for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements(); ) {
			if (((NetworkInterface)en.nextElement()).isUp()) return;
		}
		throw new Exception("Network is unreachable");
	}

	/**
	 * The address the endpoint listens on; 0.0.0.0 means every interface.
	 */
	public void setAddress(String address) {
		this.address = address;
		name = getDefaultPortName()+'/'+address;
		if (capabilities == null) capabilities = getDefaultCapabilities();
		if (parameters == null) parameters = getDefaultParameters();
	}

	public void addPort(RTPMediaSocket port) {
		// Ports are named by prefix and position, e.g. the third is "udp2"; channels follows the
		// count.
		port.name = getDefaultPortName()+ports.size();
		ports.addElement(port);
		channels = ports.size();
		port.setEndpoint(this);
	}

	public void setProperties(Map props) throws Exception {
		properties.putAll(props);
		// The version is appended only when a name is given: name "X" and version "2" give "X/2".
		Object value = props.get("h323.application_name");
		if (value != null) {
			productName = value.toString();
			value = props.get("h323.application_version");
			if (value != null) productName += "/"+value;
		}
		value = props.get("RTP_PROXY_ADDRESS");
		// An empty value counts as no router.
		outboundRouter = value != null && value.toString().length() > 0 ? value.toString() : null;
		value = props.get("h323.gateway");
		if (value != null) gateway = value.toString();
		// Values of any type other than int[] are ignored.
		if (props.get("H323_CAPABILITIES") instanceof int[]) capabilities = (int[])props.get("H323_CAPABILITIES");
		if (props.get("H323_PARAMETERS") instanceof int[]) parameters = (int[])props.get("H323_PARAMETERS");
	}

	public Map getProperties() {
		return properties;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public void setDeviceListener(DeviceListener listener) {
		this.listener = listener;
	}

	public void setCapabilities(int[] caps) {
		capabilities = caps;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public void setMinJitter(int ms) {
		minJitter = ms;
	}

	public void setMaxJitter(int ms) {
		maxJitter = ms;
	}

	int getMinJitter() {
		return minJitter;
	}

	int getMaxJitter() {
		return Math.max(maxJitter, minJitter);
	}

	public String getRouterAddress() {
		return outboundRouter;
	}

	/**
	 * The settings a port takes before each call (SoftPort.setEndpointProperties).
	 */
	Hashtable getPortProperties() {
		Hashtable info = new Hashtable();
		info.put("H323_CAPABILITIES", capabilities);
		info.put("H323_PARAMETERS", parameters);
		if (outboundRouter != null) info.put("RTP_PROXY_ADDRESS", outboundRouter);
		return info;
	}

	/**
	 * The local address to reach host from; external asks for the router's address when one is
	 * set.
	 */
	public InetAddress getLocalInetAddress(String host, boolean external) throws IOException {
		if (external && outboundRouter != null) return InetAddress.getByName(outboundRouter);
		if (address != null && !address.equals("0.0.0.0")) return InetAddress.getByName(address);
		// The port is stripped only when there is exactly one colon, e.g. "host:5060" becomes
		// "host"; a host with several colons is kept whole.
		if (host != null && host.indexOf(':') == host.lastIndexOf(':') && host.indexOf(':') != -1)
			host = host.substring(0, host.indexOf(':'));
		// Connecting a UDP socket sends nothing; it only makes the OS choose the outgoing
		// interface for host. A wildcard answer or any failure falls back to getLocalHost.
		DatagramSocket s = new DatagramSocket();
		try {
			s.connect(InetAddress.getByName(host), 9);
			InetAddress a = s.getLocalAddress();
			if (!a.isAnyLocalAddress()) return a;
		} catch (Exception e) {
		} finally {
			s.close();
		}
		return InetAddress.getLocalHost();
	}

	public String getLocalAddress(String host, boolean external) throws IOException {
		return getLocalInetAddress(host, external).getHostAddress();
	}

	/**
	 * The address to advertise for media: the public one when STUN found it.
	 */
	public String getLocalAddress(String remoteHost, String router, String localHost) throws IOException {
		if (stunAddress != null) return stunAddress.getHostAddress();
		if (router != null) return router;
		return localHost != null ? localHost : getLocalAddress(remoteHost, false);
	}

	/**
	 * Asks the STUN server (host[:port], port 3478 by default) for this host's public address.
	 */
	public void discoverStun(String server) throws Exception {
		stunServer = null;
		stunAddress = null;
		if (server == null || server.length() == 0) return;
		// "host:3479" gives port 3479; without a colon, 3478 is used.
		int n = server.lastIndexOf(':');
		InetSocketAddress srv = new InetSocketAddress(n != -1 ? server.substring(0, n) : server,
			n != -1 ? Integer.parseInt(server.substring(n+1)) : 3478);
		DatagramSocket s = new DatagramSocket();
		try {
			stunAddress = stunBinding(s, srv).getAddress();
			// stunServer is set only after a binding succeeded, so getMappedAddress returns null
			// when discovery failed.
			stunServer = srv;
		} finally {
			s.close();
		}
	}

	public boolean isStunUsable() {
		return stunAddress != null;
	}

	/**
	 * True when the public address is one of this host's own, so there is no NAT to get through.
	 */
	public boolean isNatUsable() {
		try {
			// getByInetAddress finds an interface only when the address belongs to this host.
			return stunAddress != null && NetworkInterface.getByInetAddress(stunAddress) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The public address and port of socket s, or null without a STUN server.
	 */
	InetSocketAddress getMappedAddress(DatagramSocket s) {
		try {
			// Binding from the media socket itself yields the public port mapped for that socket.
			return stunServer != null ? stunBinding(s, stunServer) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A STUN Binding request (RFC 5389) from socket s: the answer's XOR-MAPPED-ADDRESS (or
	 * MAPPED-ADDRESS), IPv4.
	 */
	static InetSocketAddress stunBinding(DatagramSocket s, InetSocketAddress server) throws IOException {
		byte[] req = new byte[20];
		// Header bytes: message type 0x0001 (Binding request), length 0, then the magic cookie in
		// bytes 4-7; the 12 bytes after it are a random transaction id.
		req[1] = 1;
		req[4] = 0x21; req[5] = 0x12; req[6] = (byte)0xA4; req[7] = 0x42;
		for (int i = 8; i < 20; i++) req[i] = (byte)Utils.intRandom();
		int timeout = s.getSoTimeout();
		byte[] b = new byte[576];
		try {
			// Three sends, waiting 500, 1000 and 1500 ms, about 3 s in all; the caller's timeout
			// is restored in finally.
			for (int t = 1; t <= 3; t++) {
				s.send(new DatagramPacket(req, 20, server));
				s.setSoTimeout(500*t);
				try {
					for (;;) {
						DatagramPacket p = new DatagramPacket(b, b.length);
						s.receive(p);
						int len = p.getLength();
						// Accepts only a Binding success (0x0101) whose cookie and transaction id,
						// bytes 4-19, echo the request; other packets are read past.
						boolean match = len >= 20 && b[0] == 1 && b[1] == 1;
						for (int i = 4; match && i < 20; i++) match = b[i] == req[i];
						if (!match) continue;
						// Each attribute has a 4-byte header and a value padded to a multiple of
						// 4, e.g. length 8 advances 12 bytes. At least 12 bytes must remain to
						// hold an IPv4 address.
						for (int i = 20; i+12 <= len; i += 4+(((b[i+2]&0xff)<<8|(b[i+3]&0xff))+3)/4*4) {
							int type = (b[i]&0xff)<<8|(b[i+1]&0xff);
							// Family byte 1 means IPv4; other attributes and families are skipped.
							if ((type != 0x20 && type != 1) || b[i+5] != 1) continue;
							boolean xor = type == 0x20;
							// In XOR-MAPPED-ADDRESS the port is XORed with the cookie's upper 16
							// bits and the address with the cookie bytes.
							int port = ((b[i+6]&0xff)<<8|(b[i+7]&0xff))^(xor ? 0x2112 : 0);
							byte[] a = new byte[4];
							for (int k = 0; k < 4; k++) a[k] = (byte)(b[i+8+k]^(xor ? req[4+k] : 0));
							return new InetSocketAddress(InetAddress.getByAddress(a), port);
						}
						// A matching answer without an address fails at once, without further
						// tries, because only timeouts are caught.
						throw new IOException("STUN answer without address");
					}
				} catch (SocketTimeoutException e) {
				}
			}
		} finally {
			s.setSoTimeout(timeout);
		}
		throw new IOException("STUN server "+server+" does not answer");
	}
}
