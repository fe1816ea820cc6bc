package smile.cti.client;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

import org.json.smile.JSONObject;
import smile.util.Utils;

public abstract class ServiceManager {
    protected ClientConnector client;
    private Map localProperties;

    private ContactInfo myInfo;

    private Map<String, ContactInfo> contacts;
    private Map<String, SessionInfo> sessions;

    private boolean online;

    public List<Map> getCalls(String contactid, int limit, long since) throws Exception {
        Map params = new HashMap();
        params.put("limit", limit);
        params.put("since", since);
        if (contactid != null)
            params.put("contactid", contactid);
        return getCalls(params);
    }

    public List getFiles(String user, String[] filters) throws Exception {
        Boolean share = (Boolean) localProperties.get("sharedocs");
        File dir = (share != null && share) ? client.getDocumentsDir() : client.getFilesDir();
        Map prms = new HashMap();
        if (user == null)
            user = "*";
        prms.put("userid", user);
        if (filters != null)
            prms.put("filters", filters);
        List list = (List) sendCommand("getFiles", prms);
        Vector files = new Vector();
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            String name = (String) map.get("id");
            String owner = (String) map.get("owner");
            CloudFile file = new CloudFile(dir, name, owner, getUserId().equals(owner));
            file.setSize(((Number) map.get("size")).longValue());
            file.setTimestamp((Long) map.get("time"));
            files.add(file);
        }
        return files;
    }

    /**
     * Returns how many messages were newly added to the session, or 0 on empty result, no session
     * or failure.
     */
    private int loadMessages(SessionInfo sessionInfo, long since, long till, int limit) {
        Map prms = new HashMap();
        if (sessionInfo != null) {
            prms.put("sessionid", sessionInfo.getSessionId());
            if (sessionInfo.isGroup() || sessionInfo.isPublic())
                prms.put("groupid", sessionInfo.getDialogId());
        }
        prms.put("since", since);
        if (till > 0)
            prms.put("till", till);
        prms.put("limit", limit);
        toLog(sessionInfo + " loadMessages: since=" + since + " limit=" + limit);

        try {
            List<Map> list = getMessages(prms);
            if (list.isEmpty())
                return 0;

            // With no session the raw list is handed to processMessages and the count is reported
            // as 0.
            if (sessionInfo == null) {
                processMessages(list);
                return 0;
            }
            List<MessageInfo> messages = new Vector<MessageInfo>();
            for (int i = 0; i < list.size(); i++)
                messages.add(getMessageInfo(list.get(i), sessionInfo));

            List<MessageInfo> tosave = sessionInfo.addMessages(messages);

            // Sessions in status -6 keep the messages in memory but do not persist them.
            if (sessionInfo.getStatus() != -6)
                saveSessionMessages(sessionInfo, tosave);
            return tosave.size();

        } catch (Exception e) {
            // On failure the session is told the load did not happen, and 0 is returned instead of
            // an exception.
            if (sessionInfo != null)
                sessionInfo.messageNotLoaded();
            toLog(sessionInfo + " loadMessages - " + e.getMessage());
        }

        return 0;
    }

    public List<Map> getMessages(Map prms) throws Exception {
        return (List) sendCommand("getMessages", prms);
    }

    public void sendSMS(SessionInfo sessionInfo, String number, String text, String trunk) {
        MessageInfo messageInfo = new MessageInfo();
        Map map = new HashMap();
        map.put("number", Utils.normalizePhoneNumber(number));
        map.put("text", text);
        // A trunk name with no match in the "trunks" property is left out silently; if several
        // match, the last one wins.
        if (trunk != null) {
            List trunks = (List) myInfo.getProperty("trunks");
            for (int i = 0; i < trunks.size(); i++) {
                Map m = (Map) trunks.get(i);
                if (trunk.equals(m.get("name")))
                    map.put("trunkid", m.get("oid"));
            }
        }
        // Content type 20 carries the phone number, text and, if a trunk name matched, that
        // trunk's "oid".
        messageInfo.setContent(new JSONObject(map).toString(), 20);
        sendMessage(messageInfo, sessionInfo, false);
    }

    public SessionInfo sendMail(SessionInfo session, String to, String cc, String bcc, String from, String subject,
                                String text, String html, List<File> attachments, FileTransferListener listener)
            throws Exception {
        return sendMail(session, new EmailInfo(to, cc, bcc, from, subject, text, html, attachments));
    }

    public SessionInfo sendMail(SessionInfo session, EmailInfo emailInfo) throws Exception {
        // The mail is written to a cache file named by the current time in milliseconds, e.g.
        // "1700000000000.eml", which is then sent as an attachment-like file message.
        String fileid = System.currentTimeMillis() + ".eml";
        File file = new File(client.getCacheDir(), fileid);
        emailInfo.writeTo(file);
        emailInfo.setFile(file);

        if (session == null)
            session = getSession(emailInfo);

        sendMessage(emailInfo, session, false);

        return session;
    }

    /**
     * Stores the message locally with status -2 and no lifetime, without sending it; a null
     * session is resolved from the message as email.
     */
    protected void saveMessage(MessageInfo messageInfo, SessionInfo sessionInfo) throws Exception {
        if (sessionInfo == null)
            sessionInfo = getSession((EmailInfo) messageInfo);
        messageInfo.setStatus(-2);
        messageInfo.setTime(getServerTime());
        messageInfo.setLifetime(-1);
        messageInfo.setSenderId(getUserId());
        // The id is generated from server time, so ids follow the server clock rather than the
        // local one.
        messageInfo.setId(Utils.generateGUID(getServerTime()));
        sessionInfo.addMessage(messageInfo);
        toLog("saveMessage " + messageInfo + " time=" + messageInfo.getTime() + " sid=" + sessionInfo.getSessionId()
                + " status=" +sessionInfo.getStatus());
        saveSessionMessage(sessionInfo, messageInfo);
    }

    /**
     * Stamps status -1, time, sender and id and adds the message to the session before any send
     * attempt, so it is visible and retryable even if sending fails.
     */
    protected void sendMessage(final MessageInfo messageInfo, final SessionInfo sessionInfo, boolean destroy) {
        messageInfo.setStatus(-1);
        messageInfo.setTime(getServerTime());
        // A lifetime comes from the session only when destroy is set; -1 means no expiry.
        messageInfo.setLifetime(destroy ? sessionInfo.getMessageLifetime() : -1);
        messageInfo.setSenderId(getUserId());
        messageInfo.setId(Utils.generateGUID(getServerTime()));
        sessionInfo.addMessage(messageInfo);

        // Online, the send runs on its own thread so the caller never blocks on the network;
        // offline, the message is only persisted and stays at status -1 until a later pass sends
        // it.
        if (online) {
            new Thread() {
                public void run() {
                    try {
                        sendMessage(messageInfo, sessionInfo);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        toLog("sendMessage - " + e);
                        String err = e.getMessage();
                        // InvalidSession and ChatClosed mean the session itself is gone, so the
                        // message is dropped and the session marked 4 rather than retried; any
                        // other failure schedules a retry in 10 s.
                        if ("InvalidSession".equals(err) || "ChatClosed".equals(err)) {
                            sessionInfo.removeMessage(messageInfo.getId());
                            sessionInfo.setStatus(4);
                        }
                        else
                            setUnsentTask(10000);
                    }
                }
            }.start();

        } else {
            toLog("sendMessage " + messageInfo + " state=offline time=" + messageInfo.getTime());
            saveSessionMessage(sessionInfo, messageInfo);
        }
    }

    /**
     * Throws on upload or send failure; the caller decides whether to drop, mark or retry the
     * message.
     */
    private void sendMessage(MessageInfo messageInfo, SessionInfo session) throws Exception {
        String sessionid = session.getSessionId();
        // A session without an id is first registered with the server, which assigns the id.
        if (sessionid == null)
            sessionid = getSessionInfo(session);

        Map prms = messageInfo.getMap();
        prms.put("sessionid", sessionid);

        // Sessions still in status -1 carry the party user ids as "dest".
        if (session.getStatus() == -1) {
            List dest = new ArrayList();
            List<ContactInfo> parties = session.getParties();
            for (int i = 0; i < parties.size(); i++)
                dest.add(parties.get(i).getUserId());
            prms.put("dest", dest);
        }

        // Type 7 file messages skip the upload step and are sent as plain messages.
        if ((messageInfo instanceof FileInfo) && (messageInfo.getType() != 7)) {
            FileInfo fileInfo = (FileInfo) messageInfo;
            fileInfo.addTransfrerListener(session);
            fileInfo.setLoading(true);

            toLog("sendingFile " + fileInfo.getFile());
            try {
                int status = putFile(fileInfo);
                if (status == 200)
                    fileInfo.setLoaded();
                else
                    fileInfo.cancel("Error " + status);
            }
            catch (Exception e) {
                toLog(e.toString());
                fileInfo.cancel(e.getLocalizedMessage());
                // A missing file, or an upload failing more than 86400000 ms (24 h) after the
                // message time, marks the message -3 and returns without throwing, so it leaves
                // the trailing -1 run and is not retried.
                if ((e instanceof FileNotFoundException) || ((getServerTime() - messageInfo.getTime()) > 86400000L)) {
                    messageInfo.setStatus(-3);
                    fileInfo.removeTransfrerListener(session);
                    return;
                }
            }
            fileInfo.removeTransfrerListener(session);
            // Any other cancelled upload throws, so callers treat it as a send failure and may
            // retry.
            if (fileInfo.isCancelled())
                throw new Exception(fileInfo.getErrorMessage());

            if (messageInfo instanceof EmailInfo) {
                String fileid = getUserId() + "-" + fileInfo.getFile().getName();
                Map content = (Map) prms.get("content");
                content.put("file", fileid);
            }
        }

        sendIndication("sendMessage_", prms);
        toLog("sendMessage " + messageInfo);
    }

    private TimerTask unsentTask;

    /**
     * At most one retry task is pending at a time; later requests while one is scheduled are
     * ignored, whatever their delay.
     */
    private void setUnsentTask(long delay) {
        if (unsentTask != null)
            return;
        unsentTask = new TimerTask() {
            public void run() {
                checkUnsentMessages();
            }
        };
        Utils.getTimer().schedule(unsentTask, delay);
    }

    /**
     * Does nothing while offline; the messages keep status -1 and are picked up by a later call.
     */
    private void checkUnsentMessages() {
        if (!online)
            return;
        boolean retry = false;
        Iterator<SessionInfo> iterator = sessionsIterator();
        while (iterator.hasNext()) {
            SessionInfo sessionInfo = iterator.next();
            List<MessageInfo> messages = sessionInfo.getMessages();
            // Unsent messages are taken from the tail backwards and the walk stops at the first
            // message whose status is not -1, so only the trailing run of unsent messages is
            // retried.
            for (int i = messages.size() - 1; i >= 0; i--) {
                MessageInfo message = messages.get(i);
                if (message.getStatus() != -1)
                    break;
                try {
                    sendMessage(message, sessionInfo);
                }
                catch (Exception e) {
                    toLog("sendMessage: " + e);
                    String err = e.getMessage();
                    if ("InvalidSession".equals(err) || "ChatClosed".equals(err)) {
                        sessionInfo.removeMessage(message.getId());
                        sessionInfo.setStatus(4);
                    }
                    else
                        retry = true;
                }
            }

            // A pending read receipt is sent only once no new messages remain; its failure is
            // ignored and does not by itself cause a retry.
            if (sessionInfo.hasRead() && sessionInfo.getNewMessagesCount() == 0)
                try {
                    sendRead(sessionInfo);
                }
                catch (Exception e1) {}
        }

        // The finished task is cleared before any reschedule, because setUnsentTask does nothing
        // while unsentTask is non-null.
        if (unsentTask != null) {
            unsentTask.cancel();
            unsentTask = null;
        }

        // Transient failures retry after 60 s, slower than the 10 s first retry from sendMessage.
        if (retry)
            setUnsentTask(60000L);
    }

    public Map getEvents(long since) throws Exception {
        Map params = new HashMap();
        params.put("since", since);
        params.put("now", System.currentTimeMillis());
        Integer type = (Integer) localProperties.get("terminalType");
        if (type != null) {
            params.put("type", type);
            params.put("termid", client.getTerminalId());
        }
        return (Map) sendCommand("getEvents", params);
    }

    private Map loadSession(String sessionid) throws Exception {
        Map params = new HashMap();
        params.put("sessionid", sessionid);
        return (Map) sendCommand("getSession", params);
    }

    private Map loadGroupSession(String groupid) throws Exception {
        Map params = new HashMap();
        params.put("groupid", groupid);
        return (Map) sendCommand("getSession", params);
    }

    public SessionInfo getSession(EmailInfo emailInfo) throws Exception {
        String to = emailInfo.getTo();
        int n = to.indexOf(' ');
        if (n == -1)
            n = to.indexOf(',');
        if (n == -1)
            n = to.indexOf(';');
        if (n == -1)
            ;
        else
            to = to.substring(0, n);

        ContactInfo contact = null;

        Iterator iterator = contacts.values().iterator();
        while (iterator.hasNext()) {
            ContactInfo contactInfo = (ContactInfo) iterator.next();
            if (contactInfo.hasEmail(to)) {
                contact = contactInfo;
                break;
            }
        }
        // An unknown address gets a new contact carrying only an "Email" detail.
        if (contact == null) {
            contact = new ContactInfo();
            contact.addCustomDetail("Email", to);
        }
        return getSession(contact);
    }

    public SessionInfo getSession(ContactInfo contactInfo) throws Exception {
        SessionInfo session = findSession(contactInfo);
        // A session closed with status 5 is not reused; a new one is created instead.
        if ((session != null) && (session.getStatus() != 5)) {
            toLog(contactInfo + " getSession=" + session + " STATUS=" + session.getStatus());
            return session;
        }
        List<ContactInfo> list = new Vector();
        list.add(contactInfo);
        return createSession(list, null);
    }

    public SessionInfo getSession(Collection<ContactInfo> contacts) throws Exception {
        SessionInfo session = findSession(contacts);
        if (session == null) {
            // More than one contact creates a session with status 1.
            if (contacts.size() > 1)
                session = createSession(contacts, null, 1);
            else
                session = createSession(contacts, null);
        }
        return session;
    }

    /**
     * Several or zero contacts give status 3, a contact in state 0 status 0, and a contact in
     * state -1 status -3.
     */
    public SessionInfo createSession(Collection<ContactInfo> collection, String name) throws Exception {
        int status;
        if (collection.size() != 1)
            status = 3;
        else {
            ContactInfo contact = (ContactInfo) collection.iterator().next();
            if (contact.getState() == -1)
                if (!contacts.containsKey(contact.getUserId())) {
                    SessionInfo sessionInfo = new SessionInfo();
                    sessionInfo.setStatus(-3);
                    sessionInfo.addParty(contact);
                    return sessionInfo;
                }
                else
                    status = -3;
            else
                status = 0;
        }
        return createSession(collection, name, status);
    }

    /**
     * Every party must be found by findContact; the result is used without a null check.
     */
    protected String getSessionInfo(SessionInfo sessionInfo) throws Exception {
        List parties = new Vector();
        Iterator<ContactInfo> it = sessionInfo.getParties().iterator();
        while (it.hasNext()) {
            ContactInfo contact = findContact(it.next().getUserId());
            parties.add(contact.getUserId());
        }
        int status = sessionInfo.getStatus();
        Map params = new HashMap();
        params.put("parties", parties);
        params.put("status", status);
        params.put("myname", myInfo.toString());
        Map map = (Map) sendCommand("createSession", params);
        String sessionId = (String) map.get("id");
        sessionInfo.setSessionId(sessionId);
        String dialogid = (String) map.get("dialogid");
        if (dialogid != null)
            sessionInfo.setDialogId(dialogid);
        String description = (String) map.get("description");
        if (description != null)
            sessionInfo.setDescription(description);
        String subject = (String) map.get("subject");
        if (subject != null)
            sessionInfo.setSubject(subject);

        long time = getServerTime();
        sessionInfo.setCreated(time);
        sessions.put(sessionId, sessionInfo);
        client.sessionCreated(sessionInfo);

        return sessionId;
    }

    protected SessionInfo createSession(Collection<ContactInfo> collection, String name, int status) throws Exception {
        List parties = new Vector();
        Iterator<ContactInfo> it = collection.iterator();
        while (it.hasNext())
            parties.add(it.next().getUserId());
        Map params = new HashMap();
        params.put("parties", parties);
        // Status -1 is not sent to the server.
        if (status != -1)
            params.put("status", status);
        if ((name != null) && (name.length() > 0))
            params.put("name", name);
        params.put("myname", myInfo.toString());
        Map result = (Map) sendCommand("createSession", params);
        SessionInfo sessionInfo = createSessionInfo(result, collection, name, status);

        client.sessionCreated(sessionInfo);
        return sessionInfo;
    }

    protected SessionInfo createPublic(String name, String description, File imageFile) throws Exception {
        long ts = getServerTime();
        String image = null;
        if (imageFile != null) {
            image = Utils.generateGUID(ts);
            int result = putFile(image, imageFile);
            // The image is referenced as "<userid>-<guid>" only if the upload returned 200;
            // otherwise the public session is created without one.
            if (result == 200)
                image = getUserId() + "-" + image;
            else
                image = null;
        }
        Map params = new HashMap();
        params.put("name", name);
        params.put("image", image);
        params.put("description", description);
        Map result = (Map) sendCommand("createPublic", params);
        SessionInfo sessionInfo = createSessionInfo(result, new ArrayList<ContactInfo>(), name, 3);
        sessionInfo.setDialogType(2);
        sessionInfo.setDescription(description);
        if (image != null) {
            sessionInfo.setImageFile(imageFile);
            sessionInfo.setImageTimestamp(ts);
        }
        client.sessionCreated(sessionInfo);
        return sessionInfo;
    }

    protected List<SessionInfo> getPublicSessions() throws Exception {
        List result = new ArrayList<SessionInfo>();
        Map params = new HashMap();
        List list = (List) sendCommand("getPublicSessions", params);
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            SessionInfo sessionInfo = createSession(map);
            result.add(sessionInfo);
            if (sessionInfo.getImageId() != null)
                loadAvatar(sessionInfo);
        }
        return result;
    }

    protected void setPublicStatus(SessionInfo session, boolean signed) throws Exception {
        Map params = new HashMap();
        params.put("id", session.getSessionId());
        params.put("signed", signed);
        // The admin flag is sent only when subscribing to a public session this user administers.
        if (signed && session.isPublic() && session.getAdmins().contains(getUserId()))
            params.put("admin", true);
        sendIndication("setPublicStatus", params);
        // Subscribing sets status 2, unsubscribing 5.
        session.setStatus(signed ? 2 : 5);
        saveObjects();
    }

    protected void deletePublic(SessionInfo session) throws Exception {
        toLog("deletePublic " + session + " admins=" + session.getAdmins() + " userid=" + getUserId());
        // Only admins may delete; others get an exception before anything is sent.
        if (!session.getAdmins().contains(getUserId()))
            throw new Exception("InsuffiencePermissions");
        Map params = new HashMap();
        params.put("dialogid", session.getDialogId());
        sendIndication("deletePublic", params);
        saveObjects();
    }

    protected List<ContactInfo> getPublicMembers(SessionInfo session) throws Exception {
        Map params = new HashMap();
        params.put("dialogid", session.getDialogId());
        List result = (List) sendCommand("getPublicMembers", params);
        List<ContactInfo> contacts = new ArrayList<ContactInfo>();
        for (int i = 0; i < result.size(); i++)
            contacts.add(findContact((String) result.get(i)));
        return contacts;
    }

    public void setSessionProperty(SessionInfo session, String key, Object value) throws Exception {
        // For public sessions "nodisturb" is mapped to unsubscribing, so true unsubscribes and
        // false subscribes; value must be a Boolean.
        if (key.equals("nodisturb")) {
            if (session.isPublic())
                setPublicStatus(session, !(Boolean) value);
            else {
                session.setProperty(key, value);
                sendSessionUpdate(session, -1, null, false);
            }
        }
        else {
            session.setProperty(key, value);
            saveObjects();
        }
    }

    private SessionInfo createSessionInfo(Map map, Collection<ContactInfo> contacts, String name, int status) {
        String sessionId = (String) map.get("id");
        // The server reply may carry the id as either "id" or "sessionid".
        if (sessionId == null)
            sessionId = (String) map.get("sessionid");
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.setSessionId(sessionId);
        String dialogid = (String) map.get("dialogid");
        if (dialogid != null)
            sessionInfo.setDialogId(dialogid);
        String description = (String) map.get("description");
        if (description != null)
            sessionInfo.setDescription(description);
        String subject = (String) map.get("subject");
        if (subject != null)
            sessionInfo.setSubject(subject);
        if (name != null)
            sessionInfo.setName(name);
        sessionInfo.setStatus(status);
        long time = getServerTime();
        sessionInfo.setCreated(time);
        sessionInfo.setLastUpdated(time);
        List parties = (List) map.get("parties");
        // Only given contacts the server also lists as parties are added; others are dropped.
        if ((parties != null) && !parties.isEmpty()) {
            Iterator<ContactInfo> itr = contacts.iterator();
            while (itr.hasNext()) {
                ContactInfo contact = itr.next();
                if (parties.contains(contact.getUserId()))
                    sessionInfo.addParty(contact);
            }
        }
        sessions.put(sessionInfo.getSessionId(), sessionInfo);
        return sessionInfo;
    }

    public void sendSessionUpdate(SessionInfo session, int event, Collection<ContactInfo> contacts, boolean withImage)
            throws Exception {
        String img = null;
        if (withImage && (session.getImageFile() != null)) {
            putFile(session.getSessionId(), session.getImageFile());
            img = getUserId() + "-" + session.getSessionId();
        }
        String sessionid = session.getSessionId();
        if (sessionid == null)
            sessionid = getSessionInfo(session);
        Map params = new HashMap();

        params.put("sessionid", sessionid);

        String name = session.getName();
        if ((name != null) && (name.length() > 0))
            params.put("name", name);

        if (img != null)
            params.put("image", img);

        params.put("properties", session.getProperties());

        List admins = session.getAdmins();
        if (admins != null)
            params.put("admins", admins);

        // Event 0 replaces the parties, 1 adds and 2 removes; -1 or null contacts leave parties
        // unchanged.
        if (contacts != null && event != -1) {
            List parties = new Vector();
            Iterator<ContactInfo> it = contacts.iterator();
            while (it.hasNext())
                parties.add(it.next().getUserId());
            params.put("event", event);
            if (event == 0)
                params.put("parties", parties);
            else if (event == 1)
                params.put("add", parties);
            else
                params.put("remove", parties);
        }
        // Local state is changed only after the server accepts the update, so a failed call leaves
        // the session as it was.
        sendCommand("updateSession", params);

        if (img != null) {
            session.setImageId(img);
            session.setImageTimestamp(getServerTime());
        }
        if (contacts != null && event != -1) {
            if (event == 0)
                session.getParties().clear();

            Iterator<ContactInfo> it = contacts.iterator();
            while (it.hasNext())
                if (event == 2)
                    session.removeParty(it.next().getUserId());
                else
                    session.addParty(it.next());
        }
        // For status 3 sessions the matching contact group is kept in line with the parties.
        if (session.getStatus() == 3) {
            ContactGroup contactGroup = getGroup(session.getSessionId());
            if (contactGroup != null)
                contactGroup.setMembers(session.getParties());
        }
        saveObjects();
    }

    public void openSession(SessionInfo session) throws Exception {
        String sessionid = session.getSessionId();
        if (sessionid == null)
            sessionid = getSessionInfo(session);
        Map params = new HashMap();
        params.put("sessionid", sessionid);
        sendCommand("openSession", params);
        session.setStatus(0);
        saveObjects();
    }

    public void closeSession(SessionInfo session, boolean delete) throws Exception {
        // Sessions never registered with the server have nothing to close.
        if (session.getSessionId() == null) return;
        
        // A public session with more than one member cannot be deleted.
        if (delete && (session.getStatus() == 3) && session.isPublic()) {
            List parties = getPublicMembers(session);
            if (parties.size() > 1)
                throw new Exception("PublicHasSubscribers");
        }
        Map params = new HashMap();
        params.put("sessionid", session.getSessionId());
        params.put("delete", delete);
        sendIndication("closeSession", params);
        session.setStatus(5);
    }
    public Map getMessageStatus(String messageid) throws Exception {
        Map smap = new HashMap();
        smap.put("messageid", messageid);
        List list = (List) sendCommand("getMessageStatus", smap);
        Map retval = new HashMap();
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            String userid = (String) map.get("userid");
            // The current user's own entry is skipped; the map holds other users' delivery times.
            if (!userid.equals(getUserId())) {
                Long deliveryTime = ((Number) map.get("delivered")).longValue();
                retval.put(userid, deliveryTime);
            }
        }
        return retval;
    }
    
}
