package smile.cti.client;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Keeps the client's local view of contacts, chat sessions and call history in maps and updates
 * them from server event maps; saving and server calls are left to subclasses.
 */
public abstract class ServiceManager {

    protected ClientConnector client;
    private ContactInfo myInfo;
    private File filedir;
    private Map<String, ContactInfo> contacts;
    private Map<String, SessionInfo> sessions; // sessionid -> SessionInfo map
    private Map<String, CallHistory> callsHistory;

    /**
     * Merges one call report into the history for its contact, creating that history on first
     * sight. "time" and "status" must be present, since unboxing a missing value throws
     * NullPointerException; "cause" and "dur" default to 0.
     */
    protected CallHistory callReport(Map map, boolean save) {
        String id = (String) map.get("id");
        String contactid = (String) map.get("contactid");
        String number = (String) map.get("number");
        long timestamp = (Long) map.get("time");
        int status = (Integer) map.get("status");
        Integer cause = (Integer) map.get("cause");
        if (cause == null) {
            cause = 0;
        }
        Integer duration = (Integer) map.get("dur");
        if (duration == null) {
            duration = 0;
        }
        String file = (String) map.get("file");
        CallInfo callInfo = new CallInfo(id, number, timestamp, status, cause, duration, file);
        // Call history is keyed by contactid, not by number, so calls from different numbers of
        // one contact share a history.
        CallHistory callHistory = callsHistory.get(contactid);
        if (callHistory == null) {
            callHistory = new CallHistory(contactid, timestamp);
            // Lookup falls back from id to phone number, and only then asks for the contact's
            // details and adds a new contact.
            ContactInfo contactInfo = getContact(number);
            toLog("callReport getContact=" + contactInfo);
            if (contactInfo == null) {
                contactInfo = findContactByNumber(number);
                toLog("callReport findContactByNumber=" + contactInfo);
                if (contactInfo == null) {
                    contactInfo = new ContactInfo();
                    contactInfo.setGlobalId(contactid);
                    try {
                        getContactInfo(contactInfo);
                        addContact(contactInfo);
                        saveObjects();
                    } catch (Exception e) {
                        contactInfo.addCustomDetail("Phone", number);
                    }
                }
            }
            callHistory.addContactInfo(contactInfo);
            callsHistory.put(contactid, callHistory);
        }
        callHistory.addCallInfo(callInfo);
        // Status 12 counts as a lost call; each such report adds one to the lost counter.
        if (status == 12) {
            callHistory.setLost(callHistory.getLost() + 1);
        }
        client.callReportReceived(callHistory);
        // Listeners are told before saving, so they get the update even when save is false, as
        // when reports are replayed.
        if (save) {
            saveCallsHistory(callHistory);
        }
        return callHistory;
    }

    /**
     * Marks messages read. With no known session id, each session is tried in turn and the first
     * one that returns a non-empty list wins. If none matches, the last session and its empty list
     * are still saved and reported.
     */
    private void messageRead(Map map) {
        String sessionid = (String) map.get("sessionid");
        SessionInfo session = sessions.get(sessionid);
        List messages = null;
        if (session == null) {
            Iterator<SessionInfo> it = sessionsIterator();
            while (it.hasNext()) {
                session = it.next();
                messages = session.messageRead(map);
                if (!messages.isEmpty()) {
                    break;
                }
            }
        } else {
            messages = session.messageRead(map);
        }
        saveSessionMessages(session, messages);
        client.sessionUpdated(session);
    }

    /**
     * A delivery report carries no session, so every session is asked until one returns either a
     * single message or a non-empty list. Only that first match is saved.
     */
    private void messageDelivered(Map map) {
        Iterator<SessionInfo> it = sessionsIterator();
        while (it.hasNext()) {
            SessionInfo session = it.next();
            Object object = session.messageDelivered(map);
            if (object instanceof MessageInfo) {
                saveSessionMessage(session, (MessageInfo) object);
                break;
            } else if (object instanceof List && !((List) object).isEmpty()) {
                saveSessionMessages(session, (List) object);
                break;
            }
        }
    }

    /**
     * "id" is a single message id or a list of ids. Without a usable session id the sessions are
     * searched, and the first session that changes anything is saved and stops the search.
     */
    private void messageUpdated(Map map) {
        Object mid = map.get("id");
        MessageInfo messageInfo = null;
        SessionInfo session = null;
        String sessionid = (String) map.get("sessionid");
        if (sessionid != null) {
            session = sessions.get(sessionid);
        }
        if (session == null) {
            Iterator<SessionInfo> it = sessionsIterator();
            while (it.hasNext()) {
                session = it.next();
                if (mid instanceof List) {
                    List<MessageInfo> messages = session.messageUpdated(map, (List) mid);
                    if (messages.size() > 0) {
                        for (int i = 0; i < messages.size(); i++) {
                            MessageInfo message = messages.get(i);
                            // Messages whose code has bit 0x20 set, or whose code equals 128, are
                            // also passed to the message queue listener; other updates are only
                            // saved.
                            if ((message.getCode() & 0x20) != 0 || message.getCode() == 128) {
                                client.messageQueueUpdated(message);
                            }
                        }
                        saveSessionMessages(session, messages);
                        return;
                    }
                } else {
                    messageInfo = session.messageUpdated(map, (String) mid);
                    if (messageInfo != null) {
                        if ((messageInfo.getCode() & 0x20) != 0 || messageInfo.getCode() == 128) {
                            client.messageQueueUpdated(messageInfo);
                        }
                        saveSessionMessage(session, messageInfo);
                        return;
                    }
                }
            }
        } else if (mid instanceof List) {
            List<MessageInfo> messages = session.messageUpdated(map, (List) mid);
            if (messages.size() > 0) {
                for (int i = 0; i < messages.size(); i++) {
                    MessageInfo message = messages.get(i);
                    if ((message.getCode() & 0x20) != 0 || message.getCode() == 128) {
                        client.messageQueueUpdated(message);
                    }
                }
                saveSessionMessages(session, messages);
            }
        } else {
            messageInfo = session.messageUpdated(map, (String) mid);
            if (messageInfo != null) {
                if ((messageInfo.getCode() & 0x20) != 0 || messageInfo.getCode() == 128) {
                    client.messageQueueUpdated(messageInfo);
                }
                saveSessionMessage(session, messageInfo);
            }
        }
    }

    /**
     * "id" may be one id, a list of ids, or absent. When absent, the whole session named by
     * "sessionid" is cleared and its file under filedir is deleted. That session must exist, or
     * this throws.
     */
    private void messageDeleted(Map map) {
        Object obj = map.get("id");
        if (obj instanceof String) {
            String messageid = (String) obj;
            Iterator<SessionInfo> it = sessionsIterator();
            while (it.hasNext()) {
                SessionInfo session = it.next();
                MessageInfo messageInfo = session.removeMessage(messageid);
                if (messageInfo != null) {
                    if ((messageInfo.getCode() & 0x20) != 0) {
                        client.messageQueueUpdated(messageInfo);
                    }
                    removeSessionMessage(session, messageInfo);
                    return;
                }
            }
        } else if (obj instanceof List) {
            List list = (List) obj;
            Iterator<SessionInfo> it = sessionsIterator();
            while (it.hasNext()) {
                SessionInfo session = it.next();
                List<MessageInfo> removed = new ArrayList<>();
                // Walks backwards so that list.remove(i) does not shift the indexes still to be
                // visited. Ids that are found are removed from the caller's list, so later
                // sessions only look for the ones left.
                for (int i = list.size() - 1; i >= 0; i--) {
                    MessageInfo messageInfo = session.removeMessage((String) list.get(i));
                    if (messageInfo != null) {
                        removed.add(messageInfo);
                        list.remove(i);
                        if ((messageInfo.getCode() & 0x20) != 0) {
                            client.messageQueueUpdated(messageInfo);
                        }
                    }
                }
                // Called for every session, even when removed is empty.
                removeSessionMessages(session, removed);
            }
        } else {
            String sessionid = (String) map.get("sessionid");
            SessionInfo session = sessions.get(sessionid);
            session.removeAllMessages();
            File sessFile = new File(filedir, session.getSessionId());
            sessFile.delete();
        }
    }

    private void messageTyped(Map map) {
        String userid = (String) map.get("userid");
        String sessionid = (String) map.get("sessionid");
        SessionInfo session = sessions.get(sessionid);
        if (session != null) {
            Boolean state = (Boolean) map.get("typing");
            // A typing event without the "typing" flag means typing started.
            if (state == null) {
                state = true;
            }
            session.messageTyped(userid, state);
        }
    }

    /**
     * State events about this user or this terminal change own state. Everything else is treated
     * as a contact's presence.
     */
    private void processState(Map map) {
        String user = (String) map.get("userid");
        String tid = (String) map.get("termid");
        if ((user != null && user.equals(getUserId())) || (tid != null && tid.equals(client.getTerminalId()))) {
            Integer state = (Integer) map.get("state");
            if (state == null) {
                return;
            }
            toLog("processState user=" + user + " uid=" + getUserId() + " tid=" + tid + " termid=" + client.getTerminalId() + " map=" + map);
            // Own user but a different terminal means an assistant terminal, reported separately
            // and leaving myInfo unchanged.
            if (tid != null && !tid.equals(client.getTerminalId())) {
                client.assistantStateChanged(state);
            } else {
                if (myInfo != null) {
                    myStateChanged(map);
                }
                client.stateChanged(state);
            }
        } else {
            setContactState(map);
        }
    }

    protected void myStateChanged(Map map) {
        Integer state = (Integer) map.get("state");
        // Only states up to 5 are stored in myInfo; higher values reach listeners through
        // stateChanged but are not kept as presence.
        if (state <= 5) {
            String note = (String) map.get("note");
            if (note != null) {
                myInfo.setNote(note);
            }
            myInfo.setState(state);
        }
    }

    /**
     * Builds a SessionInfo from a server map. Optional keys leave the defaults in place when
     * missing.
     */
    private SessionInfo createSession(Map map) {
        SessionInfo sessionInfo = new SessionInfo();
        String sessionId = (String) map.get("id");
        sessionInfo.setSessionId(sessionId);
        String dialogid = (String) map.get("dialogid");
        sessionInfo.setDialogId(dialogid);
        Integer status = (Integer) map.get("status");
        if (status != null) {
            sessionInfo.setStatus(status);
        }
        Integer type = (Integer) map.get("type");
        if (type != null) {
            sessionInfo.setDialogType(type);
        }
        List parties = (List) map.get("parties");
        // An explicit party list wins over the dialog group. The user's own id is skipped so that
        // a session lists only the other parties.
        if (parties != null && !parties.isEmpty()) {
            for (int j = 0; j < parties.size(); j++) {
                String uid = (String) parties.get(j);
                if (!uid.equals(getUserId())) {
                    ContactInfo contact = getContact(uid);
                    if (contact != null) {
                        // A known contact with status 3 sets the session status to 5.
                        if (contact.getStatus() == 3) {
                            sessionInfo.setStatus(5);
                        }
                    } else {
                        // Unknown parties are fetched and added. One with a local id but no
                        // presence yet gets state 4.
                        contact = addContact(uid);
                        if (contact.getLocalId() != null) {
                            contact.setState(4);
                        }
                    }
                    sessionInfo.addParty(contact);
                }
            }
        } else if (dialogid != null) {
            // Group dialogs without parties take their members from the group and point the group
            // back at this session.
            ContactGroup group = getGroup(dialogid);
            if (group != null) {
                group.setSessionId(sessionId);
                sessionInfo.setParties(group.getMembers());
            }
        }
        Object object = map.get("properties");
        if (object != null) {
            sessionInfo.setProperties((Map) object);
        }
        Number created = (Number) map.get("created");
        if (created != null) {
            sessionInfo.setCreated(created.longValue());
        }
        String createdby = (String) map.get("createdby");
        if (createdby != null) {
            sessionInfo.setCreatedBy(createdby);
        }
        String description = (String) map.get("description");
        if (description != null) {
            sessionInfo.setDescription(description);
        }
        String subject = (String) map.get("subject");
        if (subject != null) {
            sessionInfo.setSubject(subject);
        }
        // Last-updated time falls back to the creation time, so sorting still has a key.
        Long time = (Long) map.get("time");
        if (time != null) {
            sessionInfo.setLastUpdated(time);
        } else if (created != null) {
            sessionInfo.setLastUpdated(created.longValue());
        }
        String name = (String) map.get("name");
        if (name != null && name.length() > 0) {
            sessionInfo.setName(name);
        }
        List admins = (List) map.get("admins");
        if (admins != null) {
            sessionInfo.setAdmins(admins);
        }
        Integer count = (Integer) map.get("count");
        if (count != null) {
            sessionInfo.setTotalCount(count);
        }
        Integer newmess = (Integer) map.get("new");
        if (newmess != null) {
            sessionInfo.setNewCount(newmess);
        }
        Integer missed = (Integer) map.get("missed");
        if (missed != null) {
            sessionInfo.setMissedCount(missed);
        }
        object = map.get("top");
        if (object != null) {
            sessionInfo.addMessage(getMessageInfo((Map) object, sessionInfo));
        }
        // A missing image date becomes 0, so any later image date counts as newer.
        Long imgdate = (Long) map.get("imgdate");
        if (imgdate == null) {
            imgdate = 0L;
        }
        sessionInfo.setImageTimestamp(imgdate);
        String imgfile = (String) map.get("imgfile");
        // The avatar file is named after the session id in the avatars directory.
        if (imgfile != null && imgfile.length() > 0) {
            sessionInfo.setImageId(imgfile);
            File file = new File(client.getAvatarsDir(), sessionId);
            loadFile(imgfile, file, sessionInfo);
        }
        return sessionInfo;
    }

    /**
     * Applies a presence event to a contact. The user is taken from "userid", or from "oid" when
     * that is absent. A missing state is derived from "enabled": true gives 1, false or missing
     * gives 0.
     */
    private ContactInfo setContactState(Map map) {
        String user = (String) map.get("userid");
        if (user == null) {
            user = (String) map.get("oid");
        }
        if (user == null) {
            return null;
        }
        Integer state = (Integer) map.get("state");
        if (state == null) {
            Boolean enabled = (Boolean) map.get("enabled");
            state = (enabled != null && enabled) ? 1 : 0;
        }
        String note = (String) map.get("note");
        Number stime = (Number) map.get("stime");
        ContactInfo contact = contacts.get(user);
        // Unknown users become new contacts only when the event has "ext". They are keyed by ext
        // and put in the "Telephones" group if it exists.
        if (contact == null) {
            String ext = (String) map.get("ext");
            if (ext == null) {
                return null;
            }
            contact = new ContactInfo(ext, map);
            contacts.put(ext, contact);
            ContactGroup group = getGroup("Telephones");
            if (group != null) {
                group.add(contact);
            }
        } else if (state == -1) {
            String ext = (String) map.get("ext");
            contacts.remove(ext);
        } else {
            contact.setState(state);
            // Without "stime" the current server time is used.
            contact.setStateTime(stime != null ? stime.longValue() : getServerTime());
            if (note != null) {
                contact.setNote(note);
            }
            // State 0 also clears the contact's "location" property.
            if (state == 0) {
                contact.setProperty("location", null);
            }
            Number imgdate = (Number) map.get("imgdate");
            if (imgdate != null) {
                contact.setImageTimestamp(imgdate.longValue());
                loadAvatar(contact);
            }
        }
        return contact;
    }

    /**
     * These finders scan every contact linearly and return the first match in map iteration order,
     * or null. The name and id finders throw on a null argument.
     */
    protected ContactInfo findContactByNumber(String number) {
        Iterator it = contacts.values().iterator();
        while (it.hasNext()) {
            ContactInfo contactInfo = (ContactInfo) it.next();
            if (contactInfo.hasPhoneNumber(number)) {
                return contactInfo;
            }
        }
        return null;
    }

    protected ContactInfo findContactByName(String name) {
        Iterator it = contacts.values().iterator();
        while (it.hasNext()) {
            ContactInfo contactInfo = (ContactInfo) it.next();
            if (name.equals(contactInfo.toString())) {
                return contactInfo;
            }
        }
        return null;
    }

    protected ContactInfo findContactById(String id) {
        Iterator it = contacts.values().iterator();
        while (it.hasNext()) {
            ContactInfo contactInfo = (ContactInfo) it.next();
            if (id.equals(contactInfo.getId())) {
                return contactInfo;
            }
        }
        return null;
    }

    protected ContactInfo findContactByUserId(String id) {
        Iterator it = contacts.values().iterator();
        while (it.hasNext()) {
            ContactInfo contactInfo = (ContactInfo) it.next();
            if (id.equals(contactInfo.getUserId())) {
                return contactInfo;
            }
        }
        return null;
    }

    /**
     * Unlike getContact, this never returns null for a non-null uid, because it adds a contact as
     * a last resort.
     */
    protected ContactInfo findContact(String uid) {
        ContactInfo contact = getContact(uid);
        if (contact == null) {
            contact = findContactByNumber(uid);
        }
        if (contact == null) {
            contact = addContact(uid); // it calls getContactInfo(contact) for loading details
        }
        return contact;
    }

    /**
     * Lookup order is: exact key, then key with the user's "branch" prefix, then phone number,
     * then the client. myInfo must be set before this is called.
     */
    protected ContactInfo findContactInfo(String number) {
        ContactInfo contact = contacts.get(number);
        if (contact == null) {
            String prefix = (String) myInfo.getProperty("branch");
            if (prefix != null) {
                contact = contacts.get(prefix + number);
            }
        }
        if (contact == null) {
            contact = findContactByNumber(number);
        }
        if (contact != null) {
            return contact;
        }
        contact = client.findContact(number);
        if (contact == null) {
            // When the client finds nothing, a bare contact holding only the number is built, so
            // the details lookup has something to query.
            contact = ContactInfo.createContact(null);
            contact.addCustomDetail("phone", number);
        }
        try {
            getContactInfo(contact);
            // If the lookup resolves to a user already known, that instance is returned instead of
            // adding a duplicate.
            ContactInfo c = contacts.get(contact.getUserId());
            if (c != null) {
                return c;
            }
            addContact(contact);
            saveObjects();
        } catch (Exception e) {
            toLog("getContactInfo: " + e);
        }
        return contact;
    }

    protected ContactInfo getContactInfo(String uid) {
        return findContact(uid);
    }

    /**
     * Creates and registers a contact for uid. When the details lookup fails, the contact is
     * returned without being registered.
     */
    private ContactInfo addContact(String uid) {
        ContactInfo contact = new ContactInfo(uid);
        try { // try to get custom details
            getContactInfo(contact);
            ContactInfo c = contacts.get(contact.getUserId());
            // Maps uid to the existing contact as an alias, yet returns the new object, not c.
            if (c != null) { // may be contact was added while getContactInfo was in progress
                contacts.put(uid, c);
            } else {
                addContact(contact);
            }
            saveObjects();
        } catch (Exception e) {
            toLog("getContactInfo: " + e);
        }
        return contact;
    }

    /**
     * Search order is: own id, contacts key, contact user id, session parties, then call history
     * parties. Returns null if none match or id is null.
     */
    protected ContactInfo getContact(String id) {
        if (id == null) {
            return null;
        }
        if (id.equals(getUserId())) {
            return myInfo;
        }
        ContactInfo contactInfo = contacts.get(id);
        if (contactInfo == null) {
            contactInfo = findContactByUserId(id);
        }
        if (contactInfo == null) {
            Iterator<SessionInfo> itr = sessionsIterator();
            while (contactInfo == null && itr.hasNext()) {
                contactInfo = itr.next().getParty(id);
            }
        }
        if (contactInfo == null) { // may be id is a phone number
            Iterator<CallHistory> itr = callsHistory.values().iterator();
            while (contactInfo == null && itr.hasNext()) {
                contactInfo = itr.next().getParty(id);
            }
        }
        return contactInfo;
    }

    protected boolean hasContact(String userid) {
        return contacts.containsKey(userid);
    }

    /**
     * Unknown users get a fresh, unregistered ContactInfo, so the list has one entry per input
     * user.
     */
    protected List<ContactInfo> getContactList(Collection<String> users) {
        List<ContactInfo> list = new Vector<>();
        Iterator<String> it = users.iterator();
        while (it.hasNext()) {
            String user = it.next();
            ContactInfo contact = contacts.get(user);
            list.add((contact != null) ? contact : new ContactInfo(user));
        }
        return list;
    }

    /**
     * Merges a contact list keyed by local id. Only new contacts and ones whose hash changed are
     * exported. When exporting, contacts already known are skipped entirely.
     */
    protected void setContacts(Collection<ContactInfo> contactList, int mode) throws Exception {
        Boolean export = (Boolean) getProperty("exportContacts");
        if (export == null) {
            export = false;
        }
        List forUpload = new Vector();
        Collection exported = new HashSet();
        Iterator<ContactInfo> itr = contactList.iterator();
        while (itr.hasNext()) {
            ContactInfo contact = itr.next();
            contact.setCountryCode(client.getCountryCode());
            String key = contact.getLocalId();
            ContactInfo contactInfo = contacts.get(key);
            boolean withImage = export && contact.getImageFile() != null;
            if (contactInfo != null) {
                if (export) {
                    continue;
                }
                if (contact.calculateHash(export) != contactInfo.getHash()) {
                    exported.add(contact);
                }
                contactInfo.updateCustomDetails(contact);
                // An image is uploaded only when the file is newer than the stored image
                // timestamp.
                if (withImage && contact.getImageFile().lastModified() <= contactInfo.getImageTimestamp()) {
                    withImage = false;
                }
            } else {
                contacts.put(key, contact);
                exported.add(contact);
            }
            if (withImage) {
                forUpload.add(contact);
            }
        }
        if (!exported.isEmpty()) {
            toLog("exportContacts " + exported + " forUpload=" + forUpload);
            exportContacts(exported, mode);
            // Icons are uploaded only if something was exported.
            if (!forUpload.isEmpty()) {
                uploadIcons(forUpload);
            }
        }
    }

    /**
     * Uploads run one after another on a new background thread, and each failure is logged without
     * stopping the rest. Listeners are called from that thread.
     */
    private void uploadIcons(List list) {
        final List part = list;
        Thread mloader = new Thread() {
            @Override
            public void run() {
                for (Object obj : part) {
                    ContactInfo contact = (ContactInfo) obj;
                    try {
                        int status = putContactImage(contact);
                        if (ServiceManager.this.client.getClientEventListener() != null) {
                            ServiceManager.this.client.getClientEventListener().contactImageChanged(contact);
                        }
                        toLog("uploadIcon " + contact + " status=" + status);
                    } catch (Exception e) {
                        toLog("uploadIcon " + contact + ": " + e);
                    }
                }
            }
        };
        mloader.start();
    }

    /**
     * Own info goes to the server as setUserInfo. A contact with a global id is updated. Otherwise
     * an existing entry for the user id lends its global id and is replaced.
     */
    protected void setContactInfo(ContactInfo contact, boolean withImage) throws Exception {
        if (contact.equals(myInfo)) {
            sendIndication("setUserInfo", contact.getUserDetailsMap());
        } else if (contact.getGlobalId() != null) {
            updateContact(contact);
        } else {
            String userid = contact.getUserId();
            ContactInfo contactInfo = contacts.get(userid);
            if (contactInfo == null) {
                createContact(contact);
            } else {
                contact.setGlobalId(contactInfo.getGlobalId());
                updateContact(contact);
                contacts.put(userid, contact);
            }
        }
        saveObjects();
        if (withImage) {
            if (contact.getImageFile() != null) {
                List list = new Vector();
                list.add(contact);
                uploadIcons(list);
            } else if (contact.equals(myInfo)) {
                deleteAvatar();
            }
        }
    }

    protected Collection<ContactInfo> importContacts(String serviceid) throws Exception {
        Map params = new HashMap();
        params.put("service_id", serviceid);
        List list = (List) sendCommand("importContacts", params);
        // Keyed by user id, so duplicate users from the server collapse to the last one.
        HashMap contacts = new HashMap();
        for (int i = 0; i < list.size(); i++) {
            ContactInfo contact = new ContactInfo((Map) list.get(i));
            contacts.put(contact.getUserId(), contact);
        }
        return contacts.values();
    }

    /**
     * Matches a lowercase prefix against the party number or name. An empty prefix returns
     * everything. Results are sorted by CallHistory's natural order.
     */
    protected List<CallHistory> getCallsHistory(String prefix) {
        List al = new ArrayList();
        prefix = prefix.toLowerCase();
        Iterator<CallHistory> it = callsHistory.values().iterator();
        while (it.hasNext()) {
            CallHistory obj = it.next();
            if ("".equals(prefix)
                    || obj.getPartyNumber().toLowerCase().startsWith(prefix)
                    || obj.getPartyName().toLowerCase().startsWith(prefix)
            ) {
                al.add(obj);
            }
        }
        Collections.sort(al);
        return al;
    }

    /**
     * Contacts with empty names are never listed. Matches are names that start with the prefix, or
     * contain a word starting with it after a space.
     */
    public List getContacts(String prefix) {
        prefix = prefix.toLowerCase();
        HashSet set = new HashSet();
        Iterator<ContactInfo> it = contacts.values().iterator();
        while (it.hasNext()) {
            ContactInfo contact = it.next();
            if (contact.getName().length() == 0) {
                continue;
            }
            if (prefix.length() == 0) {
                set.add(contact);
            } else {
                String name = contact.getName().toLowerCase();
                if (name.startsWith(prefix) || ((name.toLowerCase()).contains(" " + prefix.toLowerCase()))) {
                    set.add(contact);
                }
            }
        }
        List al = new ArrayList(set);
        Collections.sort(al);
        return al;
    }

    public List getSessions(String prefix) {
        prefix = prefix.toLowerCase();
        List al = new ArrayList();
        Set c = new HashSet();
        Iterator<SessionInfo> it = sessionsIterator();
        SessionInfo session;
        while (it.hasNext()) {
            session = it.next();
            // Sessions with status 10 are hidden.
            if (session.getStatus() == 10) {
                continue;
            }
            if (prefix.length() == 0) {
                al.add(session);
            } else {
                String name = session.toString().toLowerCase();
                if (name.startsWith(prefix) || name.contains(" " + prefix)) {
                    al.add(session);
                    // don't add contact if same person has dialog
                    if (session.getParties().size() == 1) {
                        c.add(session.getParties().get(0));
                    }
                }
            }
        }
        // With a prefix, matching contacts that have no listed one-party session are added as new
        // empty sessions, so search results mix dialogs and people.
        if (prefix.length() > 0) {
            Iterator<ContactInfo> itr = contacts.values().iterator();
            while (itr.hasNext()) {
                ContactInfo contact = itr.next();
                if (c.contains(contact)) {
                    continue;
                }
                String name = contact.getName().toLowerCase();
                if ((name.length() > 0 && name.startsWith(prefix)) || name.contains(" " + prefix)) {
                    session = new SessionInfo();
                    session.addParty(contact);
                    al.add(session);
                }
            }
        }
        Collections.sort(al);
        return al;
    }
}
