/*
 * Collects the calls exchanged with one contact id. It keeps a duplicate-free list of party
 * ContactInfo objects and a CallInfo list ordered by timestamp. The latest call timestamp drives
 * compareTo, which sorts newest histories first. The call list is transient and readObject
 * replaces it with an empty one, so calls do not survive serialization.
 */
package smile.cti.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Vector;

public class CallHistory implements Comparable, Serializable {
	static final long serialVersionUID = 2354634629238592359L;

	private String contactid;
    /**
     * Kept free of duplicates by addContactInfo, which relies on ContactInfo.equals.
     */
    private Vector<ContactInfo> contacts = new Vector<ContactInfo>();
	// not serialized, recreated on deserialization
    private transient Vector<CallInfo> callInfo = new Vector<CallInfo>();
    /**
     * Starts at the constructor value and only ever rises, through addCallInfo.
     */
    private long time;
	private int lost;
	private int state;

	/**
	 * After default deserialization the transient list would be null; recreating it keeps
	 * addCallInfo and getCalls from failing, but earlier calls are gone.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		callInfo = new Vector<CallInfo>();
	}

	protected CallHistory(String contactid, long time) {
		this.contactid = contactid;
		this.time = time;
    }

    public String getContactId() {
		return contactid;
	}

	protected void setState(int state) {
		this.state = state;
	}

	protected int getState() {
		return state;
	}

    public List<ContactInfo> getContacts() {
		return contacts;
	}

    protected void addContactInfo(ContactInfo contact) {
		if (!contacts.contains(contact)) {
			contacts.add(contact);
		}
    }

    /**
     * Linear search that returns the first party whose user id matches, or null; userId must not
     * be null.
     */
    protected ContactInfo getParty(String userId) {
		for (int i = 0; i < contacts.size(); i++) {
			ContactInfo contactInfo = contacts.get(i);
			if (userId.equals(contactInfo.getUserId())) {
				return contactInfo;
			}
		}
		return null;
	}

    protected void addCallInfo(CallInfo call) {
		// Call info is kept sorted in increasing timestamp order
		int i = callInfo.size();
		// Steps back only while the new timestamp is strictly smaller, so equal timestamps keep
		// arrival order: inserting 20 into [10,20,30] stops at index 2 and gives [10,20,20,30].
		while (i > 0 && call.getTimestamp() < callInfo.get(i-1).getTimestamp()) { i -= 1; }
		callInfo.insertElementAt(call, i);
		if (call.getTimestamp() > time) {
			time = call.getTimestamp();
		}
	}

    public List<CallInfo> getCalls() {
		return callInfo;
	}

    /**
     * Party names joined with ", "; the result is empty when there are no contacts.
     */
    public String getPartyName() {
		String name = "";
		for (int i = 0; i < contacts.size(); i++) {
			if (i > 0) {
				name += ", ";
			}
			name += contacts.get(i).toString();
		}
		return name;
	}

    public String getPartyNumber() {
		String name = "";
		for (int i = 0; i < contacts.size(); i++) {
			if (i > 0) {
				name += ", ";
			}
			name += contacts.get(i).getNumber();
		}
		return name;
	}

	public long getLastTimestamp() {
		return time;
	}

	public void setLost(int lost) {
		this.lost = lost;
	}

	public int getLost() {
		return lost;
	}

	/**
	 * True only if every party can receive messages, and also true when the list is empty.
	 */
	public boolean canReceiveMessages() {
		for (int i = 0; i < contacts.size(); i++) {
			ContactInfo contactInfo = contacts.get(i);
			if (!contactInfo.canReceiveMessages()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A null or non-CallHistory argument, or a null contactid, raises an exception that is caught
	 * and turned into false.
	 */
	public boolean equals(Object obj) {
		try {
			return contactid.equals(((CallHistory)obj).contactid);
		} catch (Exception x) {
			return false;
		}
	}

	/**
	 * Larger time sorts first; equal times compare as 0.
	 */
	public int compareTo(Object obj) {
		return (time < ((CallHistory)obj).time) ? 1 : (time > ((CallHistory)obj).time) ? -1 : 0;
	}
}
