/*
 * A contact group for a conference that forwards its state and party-status changes to registered
 * listeners. Both the state and the listeners are transient. readObject rebuilds an empty listener
 * set, so listeners must register again after deserialization, and the state reads back as 0.
 */
package smile.cti.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConferenceGroup extends ContactGroup {
	static final long serialVersionUID = 8603489018351213416L;

	// do not serialize
	private transient int state;
	private transient Set<ConferenceEventListener> listeners = new HashSet<ConferenceEventListener>();

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		listeners = new HashSet<ConferenceEventListener>();
	}


	public ConferenceGroup(Map map) {
		super(map);
	}

	public void addListener(ConferenceEventListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(ConferenceEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners are called synchronously in the set's iteration order; a callback must not add or
	 * remove listeners, since that changes the set mid-iteration.
	 */
	public void setState(int state) {
		this.state = state;
		Iterator<ConferenceEventListener> iterator = listeners.iterator();
		while (iterator.hasNext()) {
			iterator.next().stateChanged(state);
		}
	}

	public int getState() {
		return state;
	}

	/**
	 * Party status is not stored here; it is only forwarded to listeners.
	 */
	public void setPartyStatus(String ext, String status) {
		Iterator<ConferenceEventListener> iterator = listeners.iterator();
		while (iterator.hasNext()) {
			iterator.next().partyStatusChanged(ext, status);
		}
	}
}
