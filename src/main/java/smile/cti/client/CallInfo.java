package smile.cti.client;

import java.io.Serializable;

/**
 * One call of a call history: status 12 is a missed call, 9 a conference; duration in seconds,
 * file the recording resource.
 */
public class CallInfo implements Serializable {
	/**
	 * This value is fixed so that saved histories still deserialize. Changing it makes earlier
	 * serialized CallInfo objects unreadable.
	 */
	static final long serialVersionUID = 6120947385012837461L;

	private String id, number, file;
	private long time;
	private int status, cause, duration;

	public CallInfo(String id, String number, long time, int status, int cause, int duration, String file) {
		this.id = id;
		this.number = number;
		this.time = time;
		this.status = status;
		this.cause = cause;
		this.duration = duration;
		this.file = file;
	}

	public long getTimestamp() {
		return time;
	}
}
