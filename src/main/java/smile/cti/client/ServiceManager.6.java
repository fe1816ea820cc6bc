package smile.cti.client;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import smile.cti.phone.Line;

/**
 * Client-side coordinator for chat sessions, contacts, activities and conferences; relays requests
 * to the server through sendIndication/sendCommand and keeps local caches of sessions, contacts
 * and call history keyed by id.
 */
abstract public class ServiceManager {

    protected ClientConnector client;

    protected ServerConnector server;

    private List<LineInfo> lines;

    protected boolean localConfmode = false;
    private Map localProperties;  // locally saved user params
    private ContactInfo myInfo;

    private File filedir;  // directory for saving messages etc


    private Map<String, ContactInfo> contacts;
    private Map<String, SessionInfo> sessions;
    private Map<String, CallHistory> callsHistory;

    private boolean online;

    private List subjects;
    private List tags;

    private void sendDeliveryReport(SessionInfo session, MessageInfo message) throws Exception {
        Boolean b = (Boolean)localProperties.get("senddeliveryreport");
        // Delivery reports are sent unless the user explicitly turned them off; a missing setting
        // counts as enabled.
        if (b != null && b == false) return;
        Map smap = new HashMap();
        smap.put("messageid", message.getId());
        smap.put("sessionid", session.getSessionId());
        sendIndication("messageDelivered", smap);
        // The delivery time is stamped only after the indication was sent, so a failed send leaves
        // the message without a delivery time.
        message.setDeliveryTime(getServerTime());
    }

    /**
     * Batch form: one indication carries the list of ids under "messageid" instead of a single id.
     */
    private void sendDeliveryReport(SessionInfo session, List<MessageInfo> messages) throws Exception {
        Boolean b = (Boolean)localProperties.get("senddeliveryreport");
        if (b != null && b == false) return;
        List messageIds = new ArrayList();
        for (int i = 0; i < messages.size(); i++) {
            messageIds.add(messages.get(i).getId());
        }
        toLog(session + " sendDeliveryReport: messageIds=" + messageIds);
        Map smap = new HashMap();
        smap.put("messageid", messageIds);
        smap.put("sessionid", session.getSessionId());
        sendIndication("messageDelivered", smap);
        for (int i = 0; i < messages.size(); i++) {
            // Each message gets its own getServerTime() call, so stamps may differ slightly within
            // one batch.
            messages.get(i).setDeliveryTime(getServerTime());
        }
    }


    public void sendRead(final SessionInfo session) {
        // setRead marks the session read locally first and returns the messages that changed; that
        // list is what gets reported.
        final List<MessageInfo> messages = session.setRead(getServerTime());
        // Nothing to report when no message changed and the session has no pending read state.
        if (messages.isEmpty() && !session.hasRead()) return;
        (new Thread() {
            public void run() {
                try {
                    Map smap = new HashMap();
                    smap.put("sessionid", session.getSessionId());
                    // An empty list still sends "messageRead" with just the session id, to clear
                    // the session-level read state.
                    if (!messages.isEmpty()) {
                        List messageIds = new ArrayList();
                        for (int i = 0; i < messages.size(); i++) {
                            messageIds.add(messages.get(i).getId());
                        }
                        smap.put("messages", messageIds);
                    }
                    sendIndication("messageRead", smap);
                    // readSent is called only after the indication went out, so a failed send
                    // leaves the read state pending for a later call.
                    session.readSent();
                    if (!messages.isEmpty()) {
                        saveSessionMessages(session, messages);
                    }
                } catch (Exception e) {
                    toLog(session + " sendRead - " + e);
                }
            }
        }).start();
    }

    public void sendTypingIndication(String sessionid, boolean state) throws Exception {
        HashMap map = new HashMap();
        map.put("sessionid", sessionid);
        map.put("typing", state);
        sendIndication("messageTyped", map);
    }

    public void updateMessage(SessionInfo session, MessageInfo messageInfo) throws Exception {
        Map prms = new HashMap();
        prms.put("sessionid", session.getSessionId());
        prms.put("id", messageInfo.getId());
        // Content is sent only for the user's own messages; for others only the code changes.
        if (getUserId().equals(messageInfo.getSenderId())) {
            prms.put("content", messageInfo.getContent());
        }
        prms.put("code", messageInfo.getCode());
        sendIndication("updateMessage", prms);
    }

    public void deleteMessage(SessionInfo session, MessageInfo message) throws Exception {
        Map prms = new HashMap();
        prms.put("id", message.getId());
        sendIndication("deleteMessage", prms);
        // The server is told first; the in-memory and on-disk copies are removed only if
        // sendIndication did not throw.
        session.removeMessage(message.getId());
        removeSessionMessage(session, message);
    }

    public void deleteMessages(SessionInfo session) throws Exception {
        Map prms = new HashMap();
        prms.put("sessionid", session.getSessionId());
        sendIndication("deleteMessages", prms);
        session.removeAllMessages();
        (new File(filedir, session.getSessionId())).delete();
    }

    public void removeMessages(SessionInfo session, List<MessageInfo> messages) throws Exception {
        Map prms = new HashMap();
        // With no session, or one whose status is -5, the owning group or channel session is found
        // by the first message's id. This needs a non-empty message list.
        if (session == null || session.getStatus() == -5) {
            Iterator<SessionInfo> itr = sessionsIterator();
            while (itr.hasNext()) {
                SessionInfo sessionInfo = itr.next();
                // Only group and channel sessions are searched.
                if (!sessionInfo.isGroup() && !sessionInfo.isChannel()) continue;
                MessageInfo mess = sessionInfo.getMessage(messages.get(0).getId());
                if (mess != null) {
                    session = sessionInfo;
                    break;
                }
            }
        }
        prms.put("sessionid", session.getSessionId());
        List ids = new Vector();
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                ids.add(messages.get(i).getId());
            }
            prms.put("messages", ids);
        }
        sendIndication("removeMessages", prms);
        // A null list means all messages of the session; the "messages" key is then left out of
        // the request.
        if (messages == null) {
            session.removeAllMessages();
        }
        else {
            for (int i = 0; i < ids.size(); i++) {
                session.removeMessage((String)ids.get(i));
            }
        }
        removeSessionMessages(session, messages);
    }    

    public void markMessages(SessionInfo session, List<MessageInfo> messages, int code) throws Exception {
        Map prms = new HashMap();
        // Same lookup as in removeMessages, but only when no session is given.
        if (session == null) {
            Iterator<SessionInfo> itr = sessionsIterator();
            while (itr.hasNext()) {
                SessionInfo sessionInfo = itr.next();
                if (!sessionInfo.isGroup() && !sessionInfo.isChannel()) continue;
                MessageInfo mess = sessionInfo.getMessage(messages.get(0).getId());
                if (mess != null) {
                    session = sessionInfo;
                    break;
                }
            }
        }
        prms.put("sessionid", session.getSessionId());
        prms.put("code", code);
        if (messages != null) {
            // Code 1 on a single deletable message goes out as "updateMessage" for that id instead
            // of "markMessages", and the method returns early.
            if (code == 1 && messages.size() == 1) {
                MessageInfo message = messages.get(0);
                if (message.canBeDeleted()) {
                    prms.put("id", message.getId());
                    sendIndication("updateMessage", prms);
                    return;
                }
            }
            List ids = new Vector();
            for (int i = 0; i < messages.size(); i++) {
                MessageInfo message = messages.get(i);
                ids.add(message.getId());
                // Code 128 also sets each message's local status to 2 before the request is sent.
                if (code == 128) {
                    message.setStatus(2);
                }
            }
            prms.put("messages", ids);
        }
        sendIndication("markMessages", prms);
    }

    public void sendState(int state, String note, String termid) throws Exception {
        // State 0 means going offline: unregister instead of sending a state.
        if (state == 0) {
            unregister();
        }
        else if (!online) {
            // When offline, sign in again unless the server connector is already reconnecting; the
            // state itself is not sent on this path.
            if (!server.isReconnecting()) {
                signIn(client.getServerAddress());
            }
            // If still not online after the attempt, the caller gets "NotConnected".
            if (!online && state != 0) {
                throw new Exception("NotConnected");
            }
        }
        else {
            sendStateIndication(state, note, termid);
        }
    }

    public void sendStateIndication(int state, String note, String termid) throws Exception {
        Map params = new HashMap();
        params.put("state", state);
        params.put("note", note);
        params.put("termid", termid);
        sendIndication("setState", params);
    }

    /**
     * Returns the cached session for a post comment, or builds a new one from the comment map with
     * status -6. The new session is not added to the sessions map here.
     */
    protected SessionInfo getPostSession(Map commentInfo) {
        String sessionid = (String)commentInfo.get("sessionid");
        SessionInfo sessionInfo = (SessionInfo)sessions.get(sessionid);
        if (sessionInfo == null) {
            sessionInfo = new SessionInfo();
            sessionInfo.setSessionId(sessionid);
            ContactInfo contact = findContact((String)commentInfo.get("userid"));
            sessionInfo.setName((String)commentInfo.get("name"));
            sessionInfo.addParty(contact);
            sessionInfo.setSubject((String)commentInfo.get("subject"));
            sessionInfo.setDescription((String)commentInfo.get("serviceid"));
            ContactInfo owner = getContact((String)commentInfo.get("owner"));
            // The owner is added as a second party unless it is this user.
            if (owner != null && !owner.equals(myInfo)) {    // add the owner as a party too
                sessionInfo.addParty(owner);
            }

            sessionInfo.setProperty("post", commentInfo.get("post"));
            sessionInfo.setProperty("postid", commentInfo.get("postid"));

            sessionInfo.setStatus(-6);
        }
        return sessionInfo;
    }

    /**
     * Same as getPostSession, but for an activity; the session name is the contact's text.
     */
    protected SessionInfo getSession(ContactInfo contact, Activity activity) {
        String id = activity.getSessionId();
        SessionInfo sessionInfo = (SessionInfo)sessions.get(id);
        if (sessionInfo == null) {
            sessionInfo = new SessionInfo();
            sessionInfo.setSessionId(id);
            sessionInfo.setName(contact.toString());
            sessionInfo.addParty(contact);
            ContactInfo owner = getContact(activity.getOwnerId());
            if (owner != null && !owner.equals(myInfo)) {    // add the owner as a party too
                sessionInfo.addParty(owner);
            }

            sessionInfo.setStatus(-6);
        }
        return sessionInfo;
    }
    

    protected SessionInfo getChatRequest(MessageInfo message) throws Exception {
            String senderid = message.getSenderId();
            // An unknown sender gets a new ContactInfo filled from the server.
            ContactInfo contact = (ContactInfo)contacts.get(senderid);
            if (contact == null) {
                contact = new ContactInfo(senderid);
                getContactInfo(contact);
            }
            // Code 32 gives status -5, any other code -6.
            int status = message.getCode() == 32 ? -5 : -6;
            SessionInfo sessionInfo = new SessionInfo();
            sessionInfo.addParty(contact);
            sessionInfo.addMessage(message);
            sessionInfo.setStatus(status);
            return sessionInfo;
    }

    protected SessionInfo acceptChatRequest(MessageInfo message) throws Exception {
        Map params = new HashMap();
        String id = message.getId();
        params.put("id", id);
        // The server call comes first; an empty reply means another user already took the request.
        Map map = (Map)sendCommand("acceptChatRequest", params);
        SessionInfo sessionInfo = null;
        Iterator<SessionInfo> itr = sessionsIterator();
        while (itr.hasNext()) {
            SessionInfo session = itr.next();
            // Only sessions with status 1 or more are searched for the request message.
            if (session.getStatus() < 1) continue;
            if (session.getMessage(id) != null) {
                sessionInfo = session;
                break;
            }
        }
        // Bit 0x10 is set and listeners notified even when the request turns out to be taken, so
        // the request shows as handled either way.
        message.setCode(message.getCode() | 0x10);
        sessionInfo.notifyMessageUpdated(message);
        if (map.isEmpty()) {
            throw new Exception("RequestAlreadyAssigned");
        }
        String sessionId = (String)map.get("id");
        SessionInfo session = (SessionInfo)sessions.get(sessionId);
        toLog("acceptChatRequest session=" + session);
        if (session == null) {
            // A session the server reports but the client does not know yet is created and cached.
            session = createSession(map);
            sessions.put(session.getSessionId(), session);
        }
        session.addMessage(message);
        List messages = (List)map.get("messages");
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                String mid = (String)messages.get(i);
                // Other messages the server lists are copied from the request's session into the
                // new one; the request message itself was added just above.
                if (!mid.equals(message.getId())) {
                    MessageInfo mess = sessionInfo.getMessage(mid);
                    if (mess != null) {
                        session.addMessage(mess);
                    }
                }
            }
        }

        return session;
    }

    public void transferSession(SessionInfo sessionInfo, ContactInfo contactInfo) throws Exception {
        Map params = new HashMap();
        params.put("sessionid", sessionInfo.getSessionId());
        params.put("userid", contactInfo.getUserId());
        sendIndication("transferSession", params);
    }


    protected List getActivitySubjects(int category) {
        try {
            Map params = new HashMap();
            // Category -1 means no filter.
            if (category != -1) {
                params.put("category", category);
            }
            subjects = (List)sendCommand("getActivitySubjects", params);
        }
        catch (Exception e) {
            subjects = new Vector();
        }
        return subjects;
    }

    protected List<String> getTags() {
        try {
            tags = (List)sendCommand("getTags", new HashMap());
        }
        catch (Exception e) {
            tags = new Vector<String>();
        }
        return tags;
    }

    protected void getActivities(ContactInfo contactInfo) throws Exception {
        if (!online) return;
        Map params = new HashMap();
        params.put("userid", contactInfo.getUserId());
        List<Activity> activities = contactInfo.getActivities();
        // Only activities updated after the last known one are asked for; the list is taken to be
        // ordered so that the last entry is the newest.
        if (!activities.isEmpty()) {
            params.put("since", activities.get(activities.size()-1).getLastUpdatedTime());
        }
        List list = (List)sendCommand("getActivities", params);
        if (list.isEmpty()) return;
        List<Activity> newActivities = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            Activity activity = new Activity((Map)list.get(i));
            String userid = activity.getOwnerId();
            // Activities without an owner are dropped.
            if (userid != null) {
                activity.setOwnerName(getContactInfo(userid).toString());
                newActivities.add(activity);
            }
        }
        contactInfo.addActivities(newActivities);
        saveObjects();
    }

    protected void createActivity(ContactInfo contactInfo, String type, String comment, long timedue) throws Exception {
        Map params = new HashMap();
        params.put("userid", contactInfo.getUserId());
        params.put("comment", comment);
        // 0 means no due time, so the key is left out.
        if (timedue != 0) {
            params.put("timedue", timedue);
        }
        Map map = (Map)sendCommand("createActivity", params);
        String id = (String)map.get("id");
        // Unboxing: the reply must contain "timestart", or a NullPointerException is thrown.
        long timestart = (Long)map.get("timestart");
        Activity activity = new Activity(type);
        activity.setId(id);
        activity.setComment(comment);
        activity.setTimedue(timedue);
        activity.setTimestart(timestart);
        contactInfo.addActivity(activity);
    }

    protected void updateActivity(Activity activity, boolean close) throws Exception {
        Map params = new HashMap();
        params.put("id", activity.getId());

        params.put("subject", activity.getSubject());
        params.put("comment", activity.getComment());
        // Closing stamps server time as the stop time; otherwise the due time is sent only when
        // positive.
        if (close) {
            long timestop = getServerTime();
            activity.setTimestop(timestop);
            params.put("timestop", timestop);
        }
        else {
            long timedue = activity.getTimedue();
            if (timedue > 0) {
                params.put("timedue", timedue);
            }
        }
        sendIndication("updateActivity", params);
        saveObjects();
    }

    protected void updateCallInfo(Activity activity) throws Exception {
        Map params = new HashMap();
        String activityid = activity.getId();
        if (activityid != null) {
            params.put("activityid", activityid);
        }

        params.put("subject", activity.getSubject());
        params.put("comment", activity.getComment());
        params.put("timestart", activity.getTimestart());
        sendIndication("updateCallInfo", params);
        saveObjects();
    }

    protected void sendCallInfo(Map callinfo, String userid) throws Exception {
        Map params = new HashMap();
        params.put("callinfo", callinfo);
        params.put("userid", userid);
        sendIndication("sendCallInfo", params);
    }

    private void processCallInfo(Map params) {
            // Short pause before matching, likely so a line's call state can settle; the first
            // line that accepts the info wins.
            try { Thread.sleep(200); }
            catch (Exception e) {}
            Iterator<LineInfo> itr = (Iterator<LineInfo>)lines.iterator();
            while (itr.hasNext()) {
                LineInfo line = itr.next();
                if (line.setCallInfo(params)) {
                    return;
                }
            }
    }

    protected void processConferenceStart(Map params) {
        String id = (String)params.get("id");
        Boolean video = (Boolean)params.get("video");
        SessionInfo session = findSessionByDialogId(id);
        // A true video flag gives conference state 2, false gives 1; a missing flag or an unknown
        // dialog id throws a NullPointerException.
        session.setConferenceState(video ? 2 : 1);
    }

    protected void processConferenceStop(Map params) {
        String id = (String)params.get("id");
        SessionInfo session = findSessionByDialogId(id);
        session.setConferenceState(0);
    }

    protected void processConferenceUpdate(Map params) {
        toLog("processConferenceUpdate " + params);
        String id = (String)params.get("id");
        SessionInfo session = findSessionByDialogId(id);
        session.processConferenceUpdate(params);
    }

    public List<CallHistory> getConferenceCalls() throws Exception {
        List<CallHistory> retval = new Vector<CallHistory>();
        List list = (List)sendCommand("getConferenceCalls", new HashMap());
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map)list.get(i);
            String id = (String)map.get("id");
            String owner = (String)map.get("owner");
            Long timecode = (Long)map.get("timecode");
            CallHistory callHistory = new CallHistory(owner, timecode);
            List parties = (List)map.get("parties");
            for (int j = 0; j < parties.size(); j++) {
                String party = (String)parties.get(j);
                if (!party.equals(getUserId())) {
                    callHistory.addContactInfo(findContact(party));
                }
            }
            Integer state = (Integer)map.get("state");
            if (state != null) {
                callHistory.setState(state);
            }
            Long uptime = (Long)map.get("uptime");
            // Duration in whole seconds from timecode to uptime, e.g. 65000 ms apart gives 65; -1
            // when uptime is missing.
            int duration = uptime != null ? (int)((uptime - timecode)/1000) : -1;
            // Each conference call is stored in callsHistory under its id, replacing any earlier
            // entry.
            CallInfo callInfo = new CallInfo(id, owner, timecode, 9,
                                  0, duration, null);
            callHistory.addCallInfo(callInfo);
            callsHistory.put(id, callHistory);
            retval.add(callHistory);
        }
        return retval;
    }

    private void conferenceCreated(Map map) {
        String id = (String)map.get("id");
        String owner = (String)map.get("owner");
        List parties = (List)map.get("parties");
        String userid = getUserId();
        // Only other users' conferences are attached, to the first line whose call includes the
        // owner.
        if (!userid.equals(owner)) {
            for (int i = 0; i < lines.size(); i++) {
                LineInfo line = lines.get(i);
                if (line.containsParty(owner)) {
                    for (int j = 0; j < parties.size(); j++) {
                        String uid = (String)parties.get(j);
                        if (!uid.equals(userid)) {
                            line.addContactInfo(findContact(uid));
                        }
                    }
                    line.setConferenceId(id, owner);
                    return;
                }
            }

        }
    }

    private void conferenceUpdated(Map map) {
        String id = (String)map.get("id");
        String party = (String)map.get("party");
        int event = (Integer)map.get("event");
        // Updates about this user are ignored. Event 1 adds the party; any other event removes it.
        if (!party.equals(getUserId())) {
            for (int i = 0; i < lines.size(); i++) {
                LineInfo line = lines.get(i);
                if (id.equals(line.getConferenceId())) {
                    if (event == 1) {
                        line.addContactInfo(findContact(party));
                    }
                    else {
                        line.removeContactInfo(findContact(party));
                    }
                    line.notifyListeners();
                    return;
                }
            }

        }
    }

    private void conferenceDeleted(Map map) {
        toLog("conferenceStop");
        String id = (String)map.get("id");
        // Only the first line with a matching conference id is cleared.
        String owner = (String)map.get("owner");
        for (int i = 0; i < lines.size(); i++) {
            LineInfo line = lines.get(i);
            if (id.equals(line.getConferenceId())) {
                line.setConferenceId(null, null);
                break;
            }
        }
    }

    protected void conferenceUpdateRequest(Map map) {
        String id = (String)map.get("id");
        String user = (String)map.get("user");
        String party = (String)map.get("party");
        String action = (String)map.get("action");
        for (int i = 0; i < lines.size(); i++) {
            LineInfo line = (LineInfo)lines.get(i);
            // A conference add request is answered by calling the party on the matching line's
            // media type.
            if (id.equals(line.getConferenceId())) {
                ContactInfo contact = findContact(party);
                makeCall(contact, line.isVideoEnabled());
                break;
            }
        }
    }

    public void sendConferenceUpdateRequest(String confid, String number) throws Exception {
        Map params = new HashMap();
        params.put("id", confid);
        params.put("party", number);
        params.put("action", "add");
        sendIndication("conferenceUpdateRequest", params);
    }

    public String sendConferenceCreated(List parties, boolean video) throws Exception {
        Map prms = new HashMap();
        prms.put("parties", parties);
        prms.put("owner", getUserId());
        prms.put("media", video ? 1 : 0);
        return (String)sendCommand("conferenceCreated", prms);
    }

    public void sendConferenceDeleted(String conferenceId) throws Exception {
        Map prms = new HashMap();
        prms.put("id", conferenceId);
        sendIndication("conferenceDeleted", prms);
    }

    public void sendConferenceUpdated(String conferenceId, String party, int event) throws Exception {
        Map prms = new HashMap();
        prms.put("id", conferenceId);
        prms.put("owner", getUserId());
        prms.put("party", party);
        prms.put("event", event);
        sendIndication("conferenceUpdated", prms);
    }


    public void dropFromConference(ContactInfo contact) throws Exception {
        server.dropConnectedParty(contact.getNumber());
        // In local conference mode the server is told the party was dropped from the first line
        // that held it.
        if (localConfmode) {
            for (int i = 0; i < lines.size(); i++) {
                LineInfo line = (LineInfo)lines.get(i);
                if (line.removeContactInfo(contact)) {
                    conferenceUpdated(line, contact.getNumber(), 2);
                    return;
                }
            }
        }
    }

    private void contactStatusChanged(ContactInfo contact) {
        // A contact whose state is 1 or lower is removed from a server-side conference line;
        // client listeners are notified in every case.
        if (!localConfmode && contact.getState() <= 1) {
            for (int i = 0; i < lines.size(); i++) {
                LineInfo line = lines.get(i);
                if (line.getConferenceId() != null && line.removeContactInfo(contact)) {
                    conferenceUpdated(line, contact.getUserId(), 2);
                    break;
                }
            }
        }
        client.contactStatusChanged(contact);
    }

    protected void setLineSession(LineInfo lineInfo, String number) {
        SessionInfo session = getSessionByPhoneNumber(number);
        lineInfo.setSessionInfo(session);
        // Only session statuses 1 to 3 make the line join the session's dialog as its conference.
        if (session.getStatus() > 0 && session.getStatus() < 4) {
            lineInfo.setConferenceId(session.getDialogId(), null);
        }
        toLog(lineInfo.getName() + " setSession=" + session + " status=" + session.getStatus() +
            " confid=" + lineInfo.getConferenceId());
    }


    public void lineStateChanged(int state, String number, String description, Line line) {
        LineInfo lineInfo = (LineInfo)line.getLinePane();

        toLog("lineStateChanged state=" + state + " number=" + number + " description=" +
                description + " line=" + lineInfo.getName() + " confid=" + lineInfo.getConferenceId()
            + " mode=" + localConfmode);
        // States 1 and 2 bind a session to the line once; later events keep the existing session.
        if (state == 1 || state == 2) {
            if (lineInfo.getSessionInfo() == null) {
                setLineSession(lineInfo, number);
            }
        }
        else if (state == 18) {
            lineInfo.setStateDescription(description);
        }
        else if (state == 8) {
            // State 8 reports this user leaving a server conference with event 3; an error is
            // printed and not rethrown, so the line update goes on.
            if (lineInfo.getConferenceId() != null && !localConfmode) {
                try {
                    sendConferenceUpdated(lineInfo.getConferenceId(), getUserId(), 3);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if (state == 19) {
            // A "videoconference" description makes the new conference a video one.
            if (lineInfo.getConferenceId() == null) {
                conferenceCreated(lineInfo, description.equals("videoconference"));
            }
        }
        else if (state == 21) {
            ContactInfo contact = findContact(number);
            lineInfo.addContactInfo(contact);
            // A new party either joins the existing conference or starts one on the line's media.
            if (lineInfo.getConferenceId() != null) {
                conferenceUpdated(lineInfo, contact.getUserId(), 1);
            }
            else {
                conferenceCreated(lineInfo, lineInfo.isVideoEnabled());
            }
        }
        else if (state == 22) {    // conference disconnect
            ContactInfo contact = findContact(number);
            if (lineInfo.removeContactInfo(contact)) {
                conferenceUpdated(lineInfo, number, 3);
            }
        }
        else if (state == 20) {    // conference terminated
                conferenceDeleted(lineInfo.getConferenceId());
        }
    }

}
