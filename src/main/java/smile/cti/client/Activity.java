/*
 * Holds one serializable record of a contact-center activity such as a call, chat, email, message,
 * meeting or task. The record is built either from a type alone or from a key/value map. The map
 * constructor unescapes text, reads any Number as a long timestamp, derives a stop time from a
 * duration, and falls back to the caller or called party for the extension. Same-package code
 * fills further fields through protected setters, and update copies only the due time, subject and
 * comment. Equality rests on the id alone.
 */
package smile.cti.client;

import java.io.Serializable;
import java.util.Map;

public class Activity implements Serializable {
	/**
	 * Fixed so that instances serialized earlier still deserialize, since Java rejects a stream
	 * whose serialVersionUID differs from the class.
	 */
	static final long serialVersionUID = 2749063857421365209L;

	/**
	 * Values of the map's "type" key; only inbound and outbound get the caller/called fallback for
	 * ext in the map constructor.
	 */
	public static final String ACTIVITY_CALL_INBOUND  = "inbound";
	public static final String ACTIVITY_CALL_OUTBOUND = "outbound";
	public static final String ACTIVITY_CALL_MISSED   = "missed";
	public static final String ACTIVITY_CALL_TASK     = "calltask";

	public static final String ACTIVITY_WEB_CHAT   = "WebChat";
	public static final String ACTIVITY_FILE_SENT     = "sent";
	public static final String ACTIVITY_FILE_RECEIVED = "received";
	public static final String ACTIVITY_EMAIL_IN   = "Email";
	public static final String ACTIVITY_EMAIL_OUT   = "EmailOut";
	public static final String ACTIVITY_MEETING   = "meeting";
	public static final String ACTIVITY_MAIL   = "mail";
	public static final String ACTIVITY_TASK   = "task";
	public static final String ACTIVITY_UPDATE = "update";
	public static final String ACTIVITY_COMMENT = "comment";
	public static final String ACTIVITY_MESSENGER ="FacebookMessenger";
	public static final String ACTIVITY_FACEBOOK = "Facebook";
	public static final String ACTIVITY_TELEGRAM = "Telegram";
	public static final String ACTIVITY_TWITTER = "Twitter";
	public static final String ACTIVITY_SKYPE = "Skype";
	public static final String ACTIVITY_VIBER = "Viber";
		
    public static final int SUBJECT_INTERNAL = 0;
    public static final int SUBJECT_ACTIVITY = 1;
    public static final int SUBJECT_EMAIL = 2;
	public static final int SUBJECT_MESS = 3;

	private String id;
	private String type;
	private String userid;
	/**
	 * Times stay 0 when the map lacks them, and the duration step treats a 0 timestop or timedue
	 * as not set.
	 */
	private long timestart;
	private long timestop;
	private long timedue;
	private long timeassign; // time when request is assigned to operator
	private long queuetime;  // time in queue
	private long updated;
	private String owner;    // name of activity owner (operator)
	private String ownerid;  // identifier of activity owner (operator)
	private String channel;  // identifier of queue/project from which activity was created
	private String comment;  // user defined activity comment
	private String subject;  // user reference for activity


	// variables to support Email, Sms and Mess
	private String ext; // extenion (can be sip name, user id, email address)
	private String sessionid; // session identifier
	private String messageid; // message identifier
	private String link;
	private String file;

	/**
	 * Only the type is set; every other field stays null or 0 until a setter fills it.
	 */
	protected Activity(String type) {
		this.type = type;
	}

	/**
	 * Each value is cast directly, so a map value of another type throws ClassCastException. If
	 * "ext" is missing, "type" must be present, because type.equals is called on it.
	 */
	protected Activity(Map map) {
		// "activityid" wins over "id" when both keys are present.
		id = (String) map.get("activityid");
		if (id == null) {
			id = (String) map.get("id");
		}
		type = (String) map.get("type");
		// The map's "owner" key fills ownerid, not the owner name; the name is set only through
		// setOwnerName.
		ownerid = (String) map.get("owner");
		channel = (String) map.get("channel");
		subject = (String) map.get("subject");
		if (subject != null) {
			subject = subject.replace("\\\"", "\"");
		}
		comment = (String) map.get("comment");
		if (comment != null) {
			// Turns the two-character sequences backslash-r and backslash-n into real line breaks,
			// and backslash-quote into a quote, so a comment sent as a\nb comes back as two lines.
			comment = comment.replace("\\r", "\r");
			comment = comment.replace("\\n", "\n");
			comment = comment.replace("\\\"", "\"");
		}
		// Any Number type is accepted and truncated by longValue, so a double such as 1.9 becomes
		// 1.
		Number ts = (Number) map.get("timestart");
		if (ts != null) {
			timestart = ts.longValue();
		}
		ts = (Number) map.get("timedue");
		if (ts != null) {
			timedue = ts.longValue();
		}
		ts = (Number) map.get("timestop");
		if (ts != null) {
			timestop = ts.longValue();
		}
		ts = (Number) map.get("timeassign");
		if (ts != null) {
			timeassign = ts.longValue();
		}
		ts = (Number) map.get("queuetime");
		if (ts != null) {
			queuetime = ts.longValue();
		}
		ts = (Number) map.get("updated");
		if (ts != null) {
			updated = ts.longValue();
		}

		// Derive stop time from duration (in seconds) when no stop time was given
		Number duration = (Number) map.get("duration");
		// Example: duration 30, timestart 1000, no timedue and no timestop gives timedue 1000 and
		// timestop 1000 + 30*1000 = 31000. Note that timedue is overwritten with timestart as a
		// side effect.
		if (duration != null && timestop == 0) {
			if (timedue == 0) {
				timedue = timestart;
			}
			timestop = timedue + duration.longValue() * 1000;
		}

		ext = (String) map.get("ext");
		if (ext == null) {
			if (type.equals(Activity.ACTIVITY_CALL_INBOUND)) {
				ext = (String)map.get("caller");
			} else if (type.equals(Activity.ACTIVITY_CALL_OUTBOUND)) {
				ext = (String)map.get("called");
			}
		}
		sessionid = (String) map.get("sessionid");
		messageid = (String) map.get("messageid");
		link = (String) map.get("link");
		file = (String) map.get("file");
	}

	/**
	 * Returns the latest of updated, timestop and timestart; with updated 0, timestop 31000 and
	 * timestart 1000 the result is 31000.
	 */
	protected long getLastUpdatedTime() {
		return Math.max(Math.max(updated, timestop), timestart);
	}

	protected void setUserId(String userid) {
		this.userid = userid;
	}

	protected String getUserId() {
		return userid;
	}

	public String getType() {
		return type;
	}

	public String getOwnerId() {
		return ownerid;
	}

	protected void setChannel(String channel) {
		this.channel = channel;
	}

	public String getChannel() {
		return channel;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubject() {
		return subject;
	}

	public String getOwnerName() {
		return owner;
	}

	protected void setOwnerName(String owner) {
		this.owner = owner;
	}

	protected void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return comment;
	}

	protected void setTimestart(long timestart) {
		this.timestart = timestart;
	}

	public long getTimestart() {
		return timestart;
	}

	protected void setTimestop(long timestop) {
		this.timestop = timestop;
	}

	public long getTimestop() {
		return timestop;
	}

	protected void setTimeAssign(long timeassign) {
		this.timeassign = timeassign;
	}

	public long getTimeAssign() {
		return timeassign;
	}

	public void setTimedue(long timedue) {
		this.timedue = timedue;
	}

	public long getTimedue() {
		return timedue;
	}

	protected void setExtInfo(String ext) {
		this.ext = ext;
	}

	public String getExtInfo() {
		return ext;
	}

	protected void setSessionId(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getSessionId() {
		return sessionid;
	}

	protected void setMessageId(String messageid) {
		this.messageid = messageid;
	}

	public String getMessageId() {
		return messageid;
	}

	public String getLink() {
		return link;
	}

	public String getFile() {
		return file;
	}

	/**
	 * All other fields, including the start and stop times, keep their old values; the argument
	 * must not be null.
	 */
	protected void update(Activity activity) {
		timedue = activity.timedue; // possible update of due time
		subject = activity.subject; // possible update of subject
		comment = activity.comment; // possible update of comment
	}

	/**
	 * Throws NullPointerException when this activity's id is null, which can happen after the
	 * type-only constructor.
	 */
	public boolean equals(Object o) {
		return o instanceof Activity && id.equals(((Activity)o).id);
	}

	/**
	 * The owner printed here is the owner name, which stays null unless setOwnerName was called.
	 */
	public String toString() {
		return "Activity " + type + " subject=" + subject + " owner=" + owner + " sid=" + sessionid;
	}
}
