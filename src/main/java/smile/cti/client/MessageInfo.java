/*
 * Holds one chat, call-log or file message: its ids, sender, content, type and status codes,
 * attribute bit flags, timing and expiry. getMap builds the message's parameter map, and update
 * copies changed fields from another instance. getActivity and getCallPartyNumber read call or
 * comment details from content that may be JSON text. Equality and hashing use only the id, and
 * ordering uses the time.
 */
package smile.cti.client;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.smile.JSONObject;

/**
 * This class contains information about text message sent or received by phone
 *
*/

public class MessageInfo implements Serializable, Comparable, Cloneable { 
  static final long serialVersionUID = 934587102512512453L;

  /**
   * The status values are not a continuous range, so code compares them against these constants
   * one by one rather than by range.
   */
  public static final int
    MESSAGE_OUTGOING = 0, 
    MESSAGE_INCOMING_NEW = 1,
    MESSAGE_INCOMING = 2, MESSAGE_OUTGOING_NEW = 3, 
    MESSAGE_OUTGOING_READ = 4, 
    MESSAGE_CALL_INCOMING = 5, MESSAGE_CALL_OUTGOING = 6,
    MESSAGE_CALL_MISSED_NEW = 12, 
    MESSAGE_DELETED = 8, 
    MESSAGE_CONF_EVENT = 10,
    MESSAGE_NOT_SENT = -1,
    MESSAGE_DRAFT = -2,
    MESSAGE_ERROR = -3;

  public static final int MESSAGE_TYPE_TEXT = 1,
    MESSAGE_TYPE_FILE = 2,
    MESSAGE_TYPE_CONF_ADD = 3,
    MESSAGE_TYPE_CONF_REMOVE = 4,
    MESSAGE_TYPE_EMAIL = 5,
    MESSAGE_TYPE_PHOTO = 6,
    MESSAGE_TYPE_FILE_LINK = 7,
    MESSAGE_TYPE_CALL = 8,
    MESSAGE_TYPE_PUSH = 9,
    MESSAGE_TYPE_CONTACT = 10,
    MESSAGE_TYPE_LOCATION = 11,
    MESSAGE_TYPE_CONF_CHANGE = 12,
    MESSAGE_TYPE_AUDIO = 13,
    MESSAGE_TYPE_TYPING = 14,
    MESSAGE_TYPE_COMMENT = 15,
    MESSAGE_TYPE_TTS = 16,
    MESSAGE_TYPE_MENU = 17,
    MESSAGE_TYPE_COMMAND = 18,
    MESSAGE_TYPE_AD = 19,
    MESSAGE_TYPE_SMS = 20;

  /**
   * Each attribute is a distinct power of two, so attributes combine as bits; for example, MARK
   * with LIKE is 5.
   */
  public static final int MESSAGE_ATTRIBUTE_MARK  =  1,  
    MESSAGE_ATTRIBUTE_QUOTE    =  2, 
    MESSAGE_ATTRIBUTE_LIKE     =  4,
    MESSAGE_ATTRIBUTE_LINK     =  8,
    MESSAGE_ATTRIBUTE_READONLY = 16, 
    MESSAGE_ATTRIBUTE_TASK     = 32, 
    MESSAGE_ATTRIBUTE_SPAM     = 64, 
    MESSAGE_ATTRIBUTE_ARC      = 128;
  /**
   * One hour in milliseconds, the window in which a read outgoing message may still be deleted.
   */
  public static final int DELETE_TIMEOUT = 3600000;

  private String id, senderid, sender, content, extid, subjectid;
  private List recipients;
  private Collection mentions;
  private int type, status;
  /**
   * expired stays at Long.MAX_VALUE until setLifetime is given a positive lifetime.
   */
  private long time, lifetime, expired=Long.MAX_VALUE, delivered;
  private int code;
  private String sessionid;
  /**
   * Transient, so it is not serialized; a clone shares the same task.
   */
  private transient TimerTask expiredTask;
 
  protected MessageInfo() {
  }
  public MessageInfo(String id, String senderid, String content, int type, int status, long time) {
    this.id = id;
    this.senderid = senderid;
    this.content = content;
    this.type = type;
    this.status = status;
    this.time = time;
  }
  /**
   * "mode" is always 1, and the recipients, mentions and session id are added only when they are
   * non-null.
   */
  protected Map getMap() {
    Map prms = new HashMap();
    prms.put("id",id);
    prms.put("type",type);
    prms.put("content",content);
    prms.put("lifetime",lifetime);
    prms.put("code",code);
    prms.put("mode",1);
    if (recipients!=null)
      prms.put("dest",recipients);
    if (mentions!=null)
      prms.put("mentions",mentions);
    if (sessionid!=null)
      prms.put("sessionid",sessionid);
    return prms;
  }
  public boolean equals(Object obj) {
    // A message without an id never equals anything, not even itself, and its hash code of 0 is
    // consistent with that.
    return (obj instanceof MessageInfo) && id != null && id.equals(((MessageInfo) obj).id);
  }
  public int hashCode() {
    return id != null ? id.hashCode() : 0;
  }
  public int getCode() {
    return code;
  }
  public String getContent() {
    return content;
  }
  public long getDeliveryTime() {
    return delivered;
  }  
  public long getExpired() {
    return expired;
  }
  public String getId() {
    return id;
  }
  public long getLifetime() {
    return lifetime;
  }  
  public String getSenderId() {
    return senderid;
  }
  public String getSenderName() {
    return sender;
  }
  public int getStatus() {
    return status;
  }
  public long getTime() {
    return time;
  }
  public int getType() {
    return type;
  }
  public void setCode(int c) {
    code = c;
  }
  public void setContent(String content, int type) {
    this.content = content;
    this.type = type;
  }
  public List getRecepients() {
    return recipients;
  }
  protected void setRecepients(List list) {
    recipients = list;
  }
  public Collection getMentions() {
    return mentions;
  }
  protected void setMentions(Collection list) {
    mentions = list;
  }
  public void setDeliveryTime(long l) {
    delivered = l;
  }  
  protected void setExpired(long l) {
    expired = l;
  }
  protected void setId(String id) {
    this.id = id;
  }
  protected void setType(int type) {
    this.type = type;
  }
  protected void setLifetime(long t) {
    lifetime = t;
    // The lifetime is in seconds: 300 sets expired to now + 300000 ms, while zero or a negative
    // value leaves expired as it was.
    if (lifetime > 0) expired = System.currentTimeMillis() + lifetime*1000;
  }  
  protected void setSenderId(String senderid) {
    this.senderid = senderid;
  }
  protected void setSenderName(String name) {
    sender = name;
  }
  protected void setStatus(int s) {
    status = s;
  }
  protected void setTime(long t) {
    time = t;
  }
  protected void setSessionId(String sessionid) {
    this.sessionid = sessionid;
  }
  protected String getSessionId() {
    return sessionid;
  }
  protected void setExpiredTask(TimerTask task) {
    expiredTask = task;
  }
  protected TimerTask getExpiredTask() {
    return expiredTask;
  }
  protected void update(MessageInfo msgInfo) {
    // Only status, content, delivery time, code and type are copied; the id, sender, time and
    // expiry of this instance are kept.
    status = msgInfo.status;
    content = msgInfo.content;
    delivered = msgInfo.delivered;
    code = msgInfo.code;
    type = msgInfo.type;
  }
   protected long getAcceptedTime() {
    // Whichever is later, the message time or the delivery time.
    return Math.max(time, delivered);
  }
  public String toString() {
    return ServiceManager.DATETIME_FORMAT.format(time) + " (" + status + "): " + id;
  }
  /**
   * Earlier time sorts first; equal times compare as 0.
   */
  public int compareTo(Object o) {
    return (time > ((MessageInfo)o).time) ? 1 : (time < ((MessageInfo)o).time) ? -1 : 0;
  }
  public boolean canBeDeleted() {
    // Unsent and unread outgoing messages can always be deleted; a read outgoing message only
    // within the hour after its time, so one from 30 minutes ago can be deleted but one from 2
    // hours ago cannot.
    return status == MESSAGE_NOT_SENT || 
           status == MESSAGE_OUTGOING ||
           status == MESSAGE_OUTGOING_NEW ||
          (status == MESSAGE_OUTGOING_READ && System.currentTimeMillis() - time < DELETE_TIMEOUT); 
  }
  public Activity getActivity() {
    Map map = new HashMap();
    // A file gives "received" or "sent" from its status. A call adds "outbound" for
    // MESSAGE_CALL_OUTGOING and "inbound" for any other status to its JSON fields. Anything else
    // becomes a "comment"; in every case this "type" overwrites any "type" found in the JSON.
    if (this.type == MESSAGE_TYPE_FILE) {
      String type = (status == MESSAGE_INCOMING || status == MESSAGE_INCOMING_NEW ? "received" : "sent");
      map.put("type", type);
    } else if (this.type == MESSAGE_TYPE_CALL) {
      try {
        JSONObject json = new JSONObject(content);
        map = json.getMap();
      } catch(Exception e) {} // content can be a simple string
      String type = (status == MESSAGE_CALL_OUTGOING ? "outbound" : "inbound");
      map.put("type", type);
    } else {
      try {
        JSONObject json = new JSONObject(content);
        map = json.getMap();        
      } catch(Exception e) {}
      map.put("type", "comment");
    }
    // The message time is used only when the JSON gave no "timestart".
    if (!map.containsKey("timestart"))
      map.put("timestart", time);
    return new Activity(map);
  }
  protected void setSubjectId(String subj) {
    subjectid = subj;
  }
  public String getSubjectId() {
    return subjectid;
  }  
  protected void setChannel(String id) {
    extid = id;
  }
  public String getChannel() {
    return extid;
  }  
  public String getCallPartyNumber() {
    int n, m;
    if (status == MESSAGE_CALL_INCOMING) {
      n = content.indexOf("\"caller\":\"");
      if (n!=-1) {
        // Adding 10 skips the ten characters of "caller":" (the same length as "called":"), so
        // content {"caller":"1234"} yields 1234. The result is null for non-call statuses or when
        // the key is absent.
        n += 10;
        m = content.indexOf("\"", n);
        return content.substring(n, m);
      }  
    } else if (status == MESSAGE_CALL_OUTGOING) {
      n = content.indexOf("\"called\":\"");
      if (n!=-1) {
        n += 10;
        m = content.indexOf("\"", n);
        return content.substring(n, m);
      }  
    }
    return null;
  }
  public MessageInfo clone() throws CloneNotSupportedException {
    // Object.clone makes a shallow copy, so the recipient and mention collections are shared with
    // the original.
    return (MessageInfo) super.clone();
  }
}
