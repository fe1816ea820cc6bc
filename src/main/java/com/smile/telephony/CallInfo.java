package com.smile.telephony;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The cti.* attributes of a call, as Port.getCallInfo gives them.
 */
public class CallInfo {

	/**
	 * The index is the reason code. Empty entries never match, so an unknown or missing reason
	 * gives 0.
	 */
	private static final String[] REASONS = {"unknown", "user-busy", "no-answer", "", "follow-me",
		"", "", "", "", "unavailable", "deflection", "", "", "", "", "unconditional"};

	private Hashtable attributes;

	public CallInfo(Hashtable attributes) {
		this.attributes = attributes != null ? attributes : new Hashtable();
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	/**
	 * The redirections of the call, first one first, as "number:reason" with the Q.931 reason code
	 * (0 unknown, 1 busy, 2 no reply, 4 deflection, 9 unavailable, 10 by called equipment, 15
	 * unconditional).
	 */
	public Vector getDiversionInfo() {
		Vector v = new Vector();
		addDiversion(v, "cti.OriginalCalledNumber", "cti.OriginalRedirectingReason");
		addDiversion(v, "cti.RedirectingNumber", "cti.RedirectingReason");
		return v;
	}

	private void addDiversion(Vector v, String numberKey, String reasonKey) {
		Object number = attributes.get(numberKey);
		if (number == null) return;
		int code = 0;
		for (int i = 0; i < REASONS.length; i++)
			if (REASONS[i].length() > 0 && REASONS[i].equals(attributes.get(reasonKey))) code = i;
		// For example, a "user-busy" reason gives code 1 after the number.
		String entry = number+":"+code;
		// The same number and code from both attributes is listed once; the original called number
		// comes first.
		if (!v.contains(entry)) v.addElement(entry);
	}
}
