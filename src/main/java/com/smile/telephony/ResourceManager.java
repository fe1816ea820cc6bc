package com.smile.telephony;

import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds the channels of an application from the resource file resources.properties beside this
 * class: under the application's name, a comma-separated list of "provider-class board channels".
 * Each provider's resources are opened and driven by one CTIPort thread each.
 */
public class ResourceManager {

	private CTIPort[] ports;

	public ResourceManager(String configName) throws Exception {
		Properties config = new Properties();
		// Resolved relative to this class's package, so the file has to sit beside the class.
		InputStream in = ResourceManager.class.getResourceAsStream("resources.properties");
		if (in == null) throw new Exception("resources.properties not found");
		try {
			config.load(in);
		} finally {
			in.close();
		}
		String entry = config.getProperty(configName);
		// An application without an entry gets no ports, and ports stays null.
		if (entry == null) return;
		Vector v = new Vector();
		for (StringTokenizer st = new StringTokenizer(entry, ","); st.hasMoreTokens(); ) {
			// Each item splits on whitespace into class, board and channel count; an item with
			// fewer tokens throws NoSuchElementException.
			StringTokenizer item = new StringTokenizer(st.nextToken());
			ResourceProvider provider = (ResourceProvider)Class.forName(item.nextToken()).getDeclaredConstructor().newInstance();
			// The count only sizes the array. For example, "... 4" passes four zero bytes, one
			// channel each.
			provider.startBoard(item.nextToken(), new byte[Integer.parseInt(item.nextToken())]);
			Resource[] resources = provider.getResources();
			// Resources that aren't Ports, or that fail to open, get no driver thread.
			for (int i = 0; i < resources.length; i++)
				if (resources[i] instanceof Port && resources[i].open()) v.addElement(new CTIPort(this, (Port)resources[i]));
		}
		ports = new CTIPort[v.size()];
		v.copyInto(ports);
		for (int i = 0; i < ports.length; i++) {
			Thread t = new Thread(ports[i], "port "+ports[i].getPortName());
			// Daemon threads don't keep the JVM running once the application's other threads end.
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * null when the application has no channels.
	 */
	public CTIPort[] getPortDrivers() {
		return ports;
	}

	public CTIPort getPortByName(String name) {
		for (int i = 0; ports != null && i < ports.length; i++)
			if (ports[i].getPortName().equals(name)) return ports[i];
		return null;
	}

	/**
	 * Wakes the idle port threads to look for a call now.
	 */
	public void notifyWaitingPorts() {
		for (int i = 0; ports != null && i < ports.length; i++) {
			// notifyAll must hold the monitor of the object it wakes, or it throws
			// IllegalMonitorStateException.
			synchronized (ports[i]) {
				ports[i].notifyAll();
			}
		}
	}
}
