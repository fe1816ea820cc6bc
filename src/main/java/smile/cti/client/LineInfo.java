/*
 * Keeps the client-side view of one phone line: its state, the connected number, the parties, the
 * conference, the call id, the activity and the call-info map. It reports changes to registered
 * LineEventListeners, which are called one after another on the caller's thread. State arrives
 * through setState(int, String), which records the description and works out the connected number
 * or the disconnect cause. That method then hands off to setState(int), which sets the direction
 * and the connection start time, or clears all per-call data on IDLE. Parties come from a
 * SessionInfo or are added one at a time, and setCallInfo and setActivity match activity maps
 * against the session's parties.
 */
package smile.cti.client;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import smile.cti.phone.Line;
import smile.cti.phone.LinePane;
import smile.util.ResourceStore;

/**
 * Represents state of one line at Phone Client
 */
 
public class LineInfo implements LinePane {

  private String lineName;
  private SessionInfo session;
  /**
   * The line's own copy of the parties. It is refilled from the session by setSessionInfo and
   * emptied on IDLE, so later changes to the session's collection do not reach it.
   */
  private Set<ContactInfo> parties;
  private int state;
  private String description;
  private String connectedNumber;
  private boolean video, recording, autoanswer;
  /**
   * Epoch milliseconds when the line first reached CONNECTED, with 0 meaning not yet connected.
   * getConnectionTime and the fallback disconnect cause both depend on this zero check.
   */
  private long connectionStart;
  private Set<LineEventListener> listeners = new HashSet<LineEventListener>();
  private String conferenceId, conferenceOwner;
  private String callId;
  private boolean inbound;
  private Map callInfo;
  private Activity activity;
  /**
   * Kept across IDLE, so it still describes the last call after the line has been reset.
   */
  private int lastDisconnectCause;  
  
  protected LineInfo(String name) {
    this.lineName = name;
    parties = new HashSet<ContactInfo>();
  }
  public void addLineEventListener(LineEventListener listener) {
    // Together with the Set, the contains check keeps each listener registered only once.
    if (!listeners.contains(listener)) 
      listeners.add(listener);
  }  
  public void removeLineEventListener(LineEventListener listener) {
    listeners.remove(listener);
  }
  protected void notifyListeners() {
    Iterator<LineEventListener> it = listeners.iterator();
    while (it.hasNext()) {
      // Each listener runs in its own try block, so an exception from one is printed and the rest
      // are still notified.
      try {
        it.next().stateChanged(this);  
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }
  public String getName() {
    return lineName;
  }
  public Set<ContactInfo> getContacts() {
    return parties;
  }
  public int getState() {
    return state;
  }
  /**
   * The session's text comes first; otherwise the result is the line name, the single party, or
   * all parties joined by ", ". For example, parties A and B build "A, B, ", and dropping the last
   * two characters gives "A, B", in whatever order the HashSet returns them.
   */
  public String toString() {
    if (session != null)
      return session.toString();
    switch (parties.size()) {
    case 0:
      return lineName;
    case 1:
      return parties.iterator().next().toString();
    default:
      String str = "";
      for (Iterator it = parties.iterator(); it.hasNext(); )
        str += it.next() + ", ";
      return str.substring(0, str.length() - 2);
    }
  }  
  /**
   * Return description for the line: the list of parties for a conference, otherwise the state description
   * @return parties list, state description, or null 
   */
  public String getDescription() {
    // A conference line that has parties shows the party list; any other line shows the raw
    // description, which may be null.
    if (conferenceId == null || parties.isEmpty())
      return description;
    else
      return toString();
  }  
  public boolean isVideoEnabled() {
    return video;
  }
  public int getConnectionTime() {
    if (connectionStart == 0) return 0;
    // The elapsed milliseconds are cast to int before being divided by 1000, so a call started
    // 125400 ms ago reports 125.
    return (int) (System.currentTimeMillis() - connectionStart)/1000;
  }
  public long getStartConnectionTime() {
    return connectionStart;
  }  
  public boolean isRecording() {
    return recording;
  }
  public void setRecording(boolean rec) {
    recording = rec;
    // The flag always changes, but listeners hear about it only while the line is CONNECTED.
    if (state == Line.CONNECTED)
      notifyListeners();
  }
  public void setActive(boolean mode) {
    // Only HOLD and CONNECTED swap with each other; in any other state nothing changes and nobody
    // is notified.
    if (mode && state == Line.HOLD) {
      state = Line.CONNECTED;
      notifyListeners();
    } else if (!mode && state == Line.CONNECTED) {
      state = Line.HOLD;
      notifyListeners();
    }
  }  
  public void setState(int state, String description) {
    this.description = description;
    // For RINGING and DIALING the description is taken as the remote number. For DISCONNECTED,
    // video is turned off and the description is parsed as a cause: "17" gives 17, while
    // non-numeric text gives 16 if the call had connected and 0 if it had not.
    switch (state) {
    case Line.RINGING:
    case Line.DIALING:
      connectedNumber = description;
      break;
    case Line.DISCONNECTED:
      video = false;
      try {
        lastDisconnectCause = Integer.parseInt(description);
      } catch(Exception e) {
        lastDisconnectCause = connectionStart > 0 ? 16 : 0;
      }
    }
    setState(state);
  }  
  public void setState(int s) {
    state = s;
    if (state == Line.RINGING) 
      inbound = true;
    else if (state == Line.DIALING) {
      inbound = false;
      // A DIALING update with no number, or with a number starting "PICKUP*", returns before
      // notifyListeners, so listeners never see it.
      if (connectedNumber == null || connectedNumber.startsWith("PICKUP*"))
        return;
    } else if (state == Line.CONNECTED && connectionStart == 0) {
      connectionStart = System.currentTimeMillis();
    } else if (state == Line.IDLE) {
      // IDLE clears every per-call field, but inbound, video and lastDisconnectCause keep their
      // values.
      recording = autoanswer = false;
      connectionStart = 0;
      conferenceId = conferenceOwner = connectedNumber = description = callId = null;
      callInfo = null;
      activity = null;
      session = null;
      parties.clear();
    }
    notifyListeners();
    if (state == Line.RESUMED) 
      state = Line.CONNECTED; // back to talking state after listeners are notified
  }  
  public void setStateDescription(String desc) {
    description = desc;
    // Any description starting with "push" sets autoanswer, and it stays set until the line goes
    // IDLE.
    if (desc.startsWith("push"))
      autoanswer = true;
  }
  /**
   * This method and the three action hooks below are empty LinePane methods, so calling them has
   * no effect here.
   */
  public void setJoined(LinePane linePane) { 
  }  
  public void setCallProperties(Map map) {
    // Video is on whenever the map has any value under "cti.VideoCodec". Listeners are not
    // notified of this change.
    video = map.get("cti.VideoCodec") != null;
    callId = (String) map.get("cti.CallID");
    ResourceStore.toLog(this + " setCallProperties video=" + video + " callId=" + callId);
  }
  public void setVideo(boolean on) {
    video = on;
  }
  public void fireAction(String cmd) {}
  public void showActionMenu(int x, int y, Vector menuItems) {}
  public void showAnswerActionMenu(int x, int y, Vector fwdNumbers) {}
  public boolean isAutoanswer() {
    return autoanswer;
  }
  /**
   * Replaces the parties with those of the session; passing null leaves the line with no parties.
   */
  protected void setSessionInfo(SessionInfo sessionInfo) {
    session = sessionInfo;
    parties.clear();
    if (session == null) return;
    for (Iterator<ContactInfo> it = session.getParties().iterator(); it.hasNext(); )
      parties.add(it.next());
  }
  public SessionInfo getSessionInfo() {
    return session;
  }
  protected void addContactInfo(ContactInfo contact) {
    parties.add(contact);
  }
  protected boolean removeContactInfo(ContactInfo contact) {
    return parties.remove(contact);
  }
  protected boolean containsParty(String userid) {
    // Looks at the session's parties rather than the local set, so contacts added with
    // addContactInfo are not found here.
    if (session == null) return false;
    Iterator<ContactInfo> itr = session.getParties().iterator();
    while (itr.hasNext()) {
      if (userid.equals(itr.next().getUserId()))
        return true;
    }
    return false;
  }  
  public String getConnectedNumber() {
    // Falls back to the description when no number was recorded from RINGING or DIALING.
    return connectedNumber != null ? connectedNumber : description;
  }
  public void setConferenceId(String id, String owner) {
    conferenceId = id;
    conferenceOwner = owner;
    // Listeners are notified even when the id is set back to null.
    notifyListeners();
  }
  public String getConferenceId() {
    return conferenceId;
  }
  public String getConferenceOwner() {
    return conferenceOwner;
  }
  public String getCallId() {
    return callId;
  }
  public int getLastDisconnectCause() {
    return lastDisconnectCause;
  }
  public boolean isInbound() {
    return inbound;
  }
  public Activity getActivity() {
    return activity;
  }
  protected void setActivity(Activity activity) {
    this.activity = activity;
  }
  protected void setActivity(Map activityMap) {
    // When the map's userid matches a session party and the activity has an id, the activity is
    // attached to that contact and takes the session id if it has none of its own.
    activity = new Activity(activityMap);
    String userid = (String) activityMap.get("userid");
    if (userid != null) {
      Iterator<ContactInfo> itr = session.getParties().iterator();
      while (itr.hasNext()) {
        ContactInfo contactInfo = itr.next();
        if (contactInfo.getUserId().equals(userid)) {
          if (activity.getId() != null) {
            contactInfo.addActivity(activity);
            if (activity.getSessionId() == null)
              activity.setSessionId(session.getSessionId());
          }
          break;
        }
      }
    }
  }
  public Map getCallInfo() {
    // Before returning the map, it copies the current activity's subject and comment into the
    // stored "activity" sub-map, so callers see any edits made to the Activity.
    if (callInfo == null) return null;
    // Update map with activity properties
    Map actmap = (Map) callInfo.get("activity");
    actmap.put("subject", activity.getSubject());
    actmap.put("comment", activity.getComment());
    return callInfo;
  }  
  /**
   * Tries three matches in turn: the userid against the session parties, then the ext against the
   * conference id or the description, then the owner against the parties. It returns false,
   * leaving callInfo and activity unchanged, when there is no session or nothing matches.
   */
  protected boolean setCallInfo(Map params) {
    if (session == null) return false;
    String userid, ext, owner;
    Map actmap = (Map) params.get("activity");
    userid = (String) actmap.get("userid");
    if (userid != null) {
      Iterator<ContactInfo> itr = session.getParties().iterator();
      while (itr.hasNext()) {
        ContactInfo contactInfo = itr.next();
        if (contactInfo.getUserId().equals(userid)) {
          callInfo = params;
          activity = new Activity(actmap); 
          if (activity.getId() != null) {
            contactInfo.addActivity(activity);
            if (activity.getSessionId() == null)
              activity.setSessionId(session.getSessionId());
          }
          return true;
        } 
      }
    } else {
      ext = (String) actmap.get("ext");
      if (ext != null && (ext.equals(conferenceId) || ext.equals(description))) {
        callInfo = params;
        activity = new Activity(actmap); 
        // A match on the conference id stores the session's text as the activity's ext info.
        if (ext.equals(conferenceId))
          activity.setExtInfo(session.toString());
        return true;
      }
    }
    owner = (String) actmap.get("owner");
    // Check if the owner is one of the parties
    if (userid != null) {
      Iterator<ContactInfo> itr = session.getParties().iterator();
      while (itr.hasNext()) {
        ContactInfo contactInfo = itr.next();
        if (contactInfo.getUserId().equals(owner)) {
          callInfo = params;
          activity = new Activity(actmap);
          return true;
        } 
      }
    }
    return false;
  }
}
