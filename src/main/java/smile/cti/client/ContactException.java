package smile.cti.client;

import java.util.Map;

/**
 * A contact command refused by the server; the message is the server's error message.
 */
public class ContactException extends Exception {

	public ContactException(Map error) {
		// When the map has no "message" entry, the whole error map becomes the message.
		super(error.get("message") != null ? String.valueOf(error.get("message")) : String.valueOf(error));
	}
}
