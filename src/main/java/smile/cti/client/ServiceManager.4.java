package smile.cti.client;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import smile.util.ConnectionInfo;
import smile.util.ResourceStore;

/**
 * Client-side cache of the signed-in user's contacts, groups and sessions, kept in step with the
 * server through sendCommand (request with a result) and sendIndication (one-way notice). Local
 * state is changed only after the server call returns without throwing, so a failed call leaves
 * the cache untouched.
 */
public abstract class ServiceManager {
    protected ClientConnector client;
    protected ServerConnector server;
    protected FileLoader fileLoader;
    private Map localProperties;
    private ContactInfo myInfo;
    private Map<String, ContactInfo> contacts;
    private Map<String, SessionInfo> sessions;
    private List<ContactGroup> groups;
    private List tags;

    public Object getBillingInfo(Map prms) throws Exception {
        return sendCustomCommand("billingExtension", prms);
    }

    public void sendDeviceInfo(Map prms) throws Exception {
        sendIndication("deviceInfo", prms);
    }

    public void sendCustomInfo(Map prms) throws Exception {
        sendIndication("customExtension", prms);
    }

    public Object getCustomInfo(Map prms) throws Exception {
        return sendCustomCommand("customExtension", prms);
    }

    private Object sendCustomCommand(String method, Map prms) throws Exception {
        return sendCommand(method, prms);
    }

    protected Map getProfile(Map params) throws Exception {
        return (Map) sendCommand("getProfile", params);
    }

    protected void initGroups(List groups) {
    }

    protected void initContacts(List list) {
        Iterator itr = list.iterator();
        while (itr.hasNext()) {
            buildContactInfo((Map) itr.next());
        }
    }

    /**
     * Merges a server contact record into the cache keyed by "userid", reusing the existing object
     * so that groups and sessions holding it see the update. When the contact has a non-empty
     * local id, the same object is also stored under that key, so one contact can occupy two map
     * entries.
     */
    protected ContactInfo buildContactInfo(Map map) {
        String userid = (String) map.get("userid");
        ContactInfo contact = (ContactInfo) contacts.get(userid);
        if (contact != null) {
            contact.setUserId(userid);
            contact.updateProperties(map);
        } else {
            contact = new ContactInfo(map);
            contacts.put(contact.getUserId(), contact);
        }

        // Group membership is worked out before the local-id key is added; setContactGroup only
        // reads the contact's status, user id and number.
        setContactGroup(contact);
        String extid = contact.getLocalId();
        if (extid != null && extid.length() > 0)
            contacts.put(extid, contact);

        return contact;
    }

    /**
     * Status is a code plus flags. Bit 0x10 marks a favourite, and the low values pick the
     * auth/block lists: 0 NoAuth, 1 AuthRequest, 2 WaitingForAuth, 3 BlackList, 5 WhiteList. For
     * example, status 0x13 joins Favorites but never BlackList, because 0x13 != 3.
     */
    protected void setContactGroup(ContactInfo contact) {
        int status = contact.getStatus();
        for (int i = 0; i < groups.size(); i++) {
            ContactGroup group = (ContactGroup) groups.get(i);

            String groupid = group.getId();

            // The chain is checked per group, so a group whose id matches a built-in name but
            // whose status test fails still falls through to the "members" list check below.
            if ("Favorites".equals(groupid) && (status & 0x10) != 0)
                group.add(contact);
            else if ("BlackList".equals(groupid) && status == 3)
                group.add(contact);
            else if ("WhiteList".equals(groupid) && status == 5)
                group.add(contact);
            else if ("AuthRequest".equals(groupid) && status == 1)
                group.add(contact);
            else if ("WaitingForAuth".equals(groupid) && status == 2)
                group.add(contact);
            else if ("NoAuth".equals(groupid) && status == 0)
                group.add(contact);
            else {
                List members = (List) group.getProperty("members");
                // A member entry may be either the user id or the phone number, so both are
                // tested.
                if (members != null && (members.contains(contact.getUserId()) || members.contains(contact.getNumber()))) {
                    group.add(contact);
                }
            }
        }
    }

    /**
     * A skip of -1 and a limit of 0 or less leave those keys out, so the server applies its own
     * defaults. Results already in the cache are updated in place and returned as the cached
     * objects. Unknown results get status 0 and are not added to the cache.
     */
    public List<ContactInfo> findContacts(String text, int skip, int limit) throws Exception {
        List<ContactInfo> retval = new Vector<ContactInfo>();
        Map params = new HashMap();
        params.put("user", text);

        if (skip != -1)
            params.put("skip", skip);

        if (limit > 0)
            params.put("limit", limit);

        List list = (List) sendCommand("findContact", params);
        for (int i = 0; i < list.size(); i++) {
            ContactInfo contactInfo = new ContactInfo((Map) list.get(i));
            ContactInfo contact = contacts.get(contactInfo.getUserId());
            if (contact == null)
                contact = findContactByUserId(contactInfo.getUserId());
            if (contact != null) {
                contact.updateProperties(contactInfo.getProperties());
                retval.add(contact);
                loadAvatar(contact);
            } else {
                contactInfo.setStatus(0);
                retval.add(contactInfo);
                loadAvatar(contactInfo);
            }

        }
        return retval;
    }

    /**
     * Checks the cache first, then asks the server. A contact fetched for another owner loses its
     * global id so it cannot be mistaken for one of this user's own contacts. New entries get
     * status -1 and are saved.
     */
    public ContactInfo getContact(String id, String ownerid) throws Exception {
        ContactInfo contactInfo = findContactById(id);
        if (contactInfo != null)
            return contactInfo;

        Map map = new HashMap();
        map.put("id", id);
        map.put("owner", ownerid);

        Map result = (Map) sendCommand("getContact", map);

        contactInfo = (ContactInfo) contacts.get(result.get("userid"));
        if (contactInfo != null)
            return contactInfo;

        contactInfo = new ContactInfo(result);
        contactInfo.setStatus(-1);
        if (!ownerid.equals(getUserId()))
            contactInfo.setGlobalId(null);

        contacts.put(contactInfo.getUserId(), contactInfo);

        saveObjects();
        return contactInfo;
    }

    /**
     * A contact without a global id is created on the server first, so the message always carries
     * an id. The content is "<name> <id>" with content type 10. Code -1 is passed as the flag to
     * sendMessage; only positive codes are set on the message.
     */
    public void sendContact(ContactInfo contact, SessionInfo session, int code) throws Exception {
        String contactid = contact.getGlobalId();
        if (contactid == null)
            contactid = createContact(contact);

        MessageInfo messageInfo = new MessageInfo();
        String content = contact.toString() + " <" + contactid + ">";
        messageInfo.setContent(content, 10);
        if (code > 0)
            messageInfo.setCode(code);

        sendMessage(messageInfo, session, code == -1);
    }

    public void changePassword(String oldpass, String newpass) throws Exception {
        Map map = new HashMap();
        map.put("password", newpass);
        map.put("oldpass", oldpass);
        sendCommand("setUserPassword", map);

        // The stored connection password is left unchanged when the auth name is the terminal id,
        // since that login does not use the user's password. The file loader always gets the new
        // password.
        ConnectionInfo connectionInfo = server.getConnectionInfo();
        if (!connectionInfo.getAuthName().equals(client.getTerminalId()))
            connectionInfo.setPassword(newpass);
        fileLoader.setPassword(newpass);
    }

    public void addUserContact(Map params) throws Exception {
        Map result = (Map) sendCommand("addUserContact", params);
        Integer code = (Integer) result.get("code");
        if (code.intValue() != 0)
            throw new Exception((String) result.get("message"));
    }

    public void updateUserContact(Map properties) throws Exception {
        sendIndication("updateUserContact", properties);
    }

    public void removeUserContact(Map properties) throws Exception {
        sendIndication("removeUserContact", properties);
    }

    public void updatePersonalInfo(Map properties) throws Exception {
        // "file" is taken out of the map before it is sent, so the avatar travels only through
        // putFile. An update carrying only a file sends no setUserInfo.
        File file = (File) properties.remove("file");
        toLog("setUserInfo " + properties);
        if (!properties.isEmpty()) {
            sendIndication("setUserInfo", properties);
            myInfo.updateUserDetails(properties);
        }

        if (file != null) {
            putFile("$AVATAR$", file);
            myInfo.setImageFile(file);
        }

        saveObjects();
    }

    public void setUserProperties(Map properties) throws Exception {
        sendIndication("setUserProperties", properties);
    }

    public List<Map> getDevices() throws Exception {
        List<Map> retval = new Vector<Map>();
        List list = (List) sendCommand("getDevices", new HashMap());
        for (int i = 0; i < list.size(); i++) {
            retval.add((Map) list.get(i));
        }
        return retval;
    }

    public Map getUserInfo(String userid) throws Exception {
        Map prms = new HashMap();
        prms.put("userid", userid);
        return (Map) sendCommand("getUserInfo", prms);
    }

    /**
     * Lookup key priority: global id, then user id, then a full description with a hash for
     * server-side matching. The "state", "id" and "userid" entries are taken out of the reply
     * first, so only the remaining properties are merged.
     */
    public void getContactInfo(ContactInfo contact) throws Exception {
        Map params = new HashMap();

        String id = contact.getGlobalId();
        if (id != null && id.length() > 0)
            params.put("id", id);
        else {
            String userid = contact.getUserID();
            if (userid != null && userid.length() > 0) {
                params.put("userid", userid);
            } else {
                params.put("name", contact.getName());
                params.put("extid", contact.getLocalId());
                params.put("usinfo", contact.getCustomDetailsMap());
                params.put("country", client.getCountryCode());
                params.put("status", contact.getStatus());

                Boolean export = (Boolean) localProperties.get("exportContacts");
                if (export == null)
                    export = Boolean.FALSE;
                params.put("hash", new Long(contact.calculateHash(export.booleanValue())));
            }
        }

        Map map = (Map) sendCommand("getContact", params);

        Integer state = (Integer) map.remove("state");
        if (state != null)
            contact.setState(state.intValue());

        String cid = (String) map.remove("id");
        if (cid != null)
            contact.setGlobalId(cid);

        String uid = (String) map.remove("userid");
        if (uid != null)
            contact.setUserId(uid);

        // An empty reply for a contact that has no id keeps its number as the "Phone" custom
        // detail.
        if (!map.isEmpty())
            contact.updateProperties(map);
        else if (contact.getId() == null)
            contact.setCustomDetail("Phone", contact.getNumber());

        loadAvatar(contact);

        saveObjects();
    }

    /**
     * Clearing the favourite bit also removes the contact from WhiteList. This happens only when a
     * Favorites group exists, because WhiteList is looked up inside that branch.
     */
    public void updateContactStatus(ContactInfo contact, int status) throws Exception {
        Map prms = new HashMap();
        prms.put("id", contact.getGlobalId());
        prms.put("userid", contact.getUserId());
        prms.put("name", contact.getName());
        prms.put("status", new Integer(status));
        sendIndication("updateContact", prms);
        contact.setStatus(status);

        ContactGroup group = getGroup("Favorites");
        if (group != null) {
            if ((status & 0x10) != 0)
                group.add(contact);
            else {
                group.remove(contact);
                group = getGroup("WhiteList");
                if (group != null)
                    group.remove(contact);
            }
        }
        saveObjects();
    }

    public List<ContactInfo> findContacts(Map prms) throws Exception {
        List<ContactInfo> retval = new Vector<ContactInfo>();
        List list = (List) sendCommand("findContacts", prms);
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            String userid = (String) map.get("userid");
            ContactInfo contact = contacts.get(userid);
            if (contact != null)
                contact.updateProperties(map);
            else
                contact = new ContactInfo(map);
            retval.add(contact);
        }
        return retval;
    }

    /**
     * Splits on "#" and ignores empty parts. For example, "#a # b#" gives [a, b]. If the server
     * search throws, it falls back to matching the cached contacts locally. Because a contact may
     * be cached under two keys, it can appear twice in that fallback list.
     */
    public List<ContactInfo> findContactsByTag(String text) {
        List<String> tags = new Vector<String>();
        String[] str = text.split("#");
        for (int i = 0; i < str.length; i++) {
            String tag = str[i].trim();
            if (tag.length() > 0)
                tags.add(tag);
        }

        if (tags.isEmpty())
            return new ArrayList<ContactInfo>();

        try {
            Map prms = new HashMap();
            prms.put("tags", tags);
            return findContacts(prms);
        } catch (Exception e) {
            ResourceStore.error("findContactsByTag " + text, e);
            List<ContactInfo> list = new ArrayList<ContactInfo>();
            Iterator<ContactInfo> itr = contacts.values().iterator();
            while (itr.hasNext()) {
                ContactInfo contact = itr.next();
                if (contact.hasTag(tags))
                    list.add(contact);
            }
            return list;
        }
    }

    /**
     * The exportContacts property chooses full details ("info") or contact channels only
     * ("contacts"). The same flag is passed to calculateHash, so the hash matches the payload that
     * is sent.
     */
    public void exportContacts(Collection<ContactInfo> contactList, int mode) throws Exception {
        Boolean export = (Boolean) localProperties.get("exportContacts");
        if (export == null)
            export = Boolean.FALSE;

        List list = new Vector();
        Iterator<ContactInfo> itr = contactList.iterator();
        while (itr.hasNext()) {
            ContactInfo contact = itr.next();
            Map map = new HashMap();
            map.put("id", contact.getGlobalId());
            map.put("name", contact.getName());
            map.put("extid", contact.getLocalId());
            map.put("userid", contact.getUserId());
            if (export.booleanValue())
                map.put("info", contact.getCustomDetailsMap());
            else
                map.put("contacts", contact.getCustomContactsMap());
            map.put("hash", new Long(contact.calculateHash(export.booleanValue())));
            list.add(map);
        }
        Map prms = new HashMap();
        prms.put("list", list);
        prms.put("mode", new Integer(mode));
        sendIndication("exportContacts", prms);
    }

    public Map mergeContacts(ContactInfo contact1, ContactInfo contact2) throws Exception {
        Map prms = new HashMap();
        prms.put("cid1", contact1.getUserId());
        prms.put("cid2", contact2.getUserId());
        Map result = (Map) sendCommand("mergeContacts", prms);
        return result;
    }

    public String createContact(ContactInfo contact) throws Exception {
        Boolean export = (Boolean) localProperties.get("exportContacts");
        if (export == null)
            export = Boolean.FALSE;

        Map prms = new HashMap();
        prms.put("id", contact.getGlobalId());
        prms.put("name", contact.getName());
        prms.put("extid", contact.getLocalId());
        prms.put("userid", contact.getUserID());
        Map customDetails = contact.getCustomDetailsMap();
        prms.put("usinfo", customDetails);
        prms.put("country", client.getCountryCode());
        prms.put("hash", new Long(contact.calculateHash(export.booleanValue())));
        prms.put("status", new Integer(contact.getStatus()));

        return (String) sendCommand("createContact", prms);
    }

    /**
     * The status actually sent, after a 3 is turned into a 4, is also written back to the contact,
     * so the local state matches the server.
     */
    public void updateContact(ContactInfo contact) throws Exception {
        Map prms = new HashMap();
        prms.put("id", contact.getGlobalId());
        prms.put("userid", contact.getUserId());
        prms.put("name", contact.getName());
        if (contact.getHash() != 0)
            prms.put("hash", new Long(contact.getHash()));
        int status = contact.getStatus();
        // a blocked contact is sent as unblocked
        if (status == 3)
            status = 4;
        prms.put("status", new Integer(status));
        Map customDetails = contact.getCustomDetailsMap();
        prms.put("usinfo", customDetails);
        sendIndication("updateContact", prms);
        contact.setStatus(status);
    }

    public void deleteContact(ContactInfo contactInfo) throws Exception {
        Map params = new HashMap();
        params.put("id", contactInfo.getGlobalId());
        params.put("userid", contactInfo.getUserId());
        sendIndication("deleteContact", params);
    }

    /**
     * The contact is taken out of every group before it is added to BlackList. This throws a
     * NullPointerException if no BlackList group exists, and that happens after the indication has
     * already been sent.
     */
    public void blockContact(ContactInfo contactInfo) throws Exception {
        Map params = new HashMap();
        params.put("id", contactInfo.getGlobalId());
        params.put("userid", contactInfo.getUserId());
        params.put("status", new Integer(3));
        sendIndication("updateContact", params);

        removeFromGroups(contactInfo);
        getGroup("BlackList").add(contactInfo);
        contactInfo.setStatus(3);
        saveObjects();
    }

    public void unblockContact(ContactInfo contactInfo) throws Exception {
        Map params = new HashMap();
        params.put("id", contactInfo.getGlobalId());
        params.put("userid", contactInfo.getUserId());
        params.put("status", new Integer(4));
        sendIndication("updateContact", params);

        getGroup("BlackList").remove(contactInfo);
        contactInfo.setStatus(4);
        saveObjects();
    }

    /**
     * The group id is the session id of the group chat that is created (session type 3).
     */
    public ContactGroup createGroup(String name, Collection<ContactInfo> contacts) throws Exception {
        List members = new Vector();
        Iterator<ContactInfo> it = contacts.iterator();
        while (it.hasNext())
            members.add(it.next().getUserId());

        Map prms = new HashMap();
        prms.put("name", name);
        prms.put("members", members);
        Map result = (Map) sendCommand("createGroup", prms);

        SessionInfo sessionInfo = createSessionInfo(result, contacts, name, 3);

        ContactGroup group = new ContactGroup();
        group.setId(sessionInfo.getSessionId());
        group.setName(name);
        group.setMembers(contacts);

        // Insert before the first permanent group
        int i = 0;
        for (i = 0; i < groups.size(); i++) {
            ContactGroup cg = (ContactGroup) groups.get(i);
            if (cg.isPermanent())
                break;
        }
        groups.add(i, group);
        client.groupAdded(group);
        saveObjects();
        return group;
    }

    /**
     * A null contacts collection renames the group only, leaving its members and the matching
     * session's parties unchanged.
     */
    public void updateGroup(ContactGroup group, Collection<ContactInfo> contacts) throws Exception {
        Map prms = new HashMap();
        prms.put("id", group.getId());
        prms.put("name", group.getName());

        List parties = null;
        if (contacts != null) {
            parties = new Vector<ContactInfo>();
            List members = new Vector();
            Iterator<ContactInfo> it = contacts.iterator();
            while (it.hasNext()) {
                ContactInfo contactInfo = it.next();
                members.add(contactInfo.getUserId());
                parties.add(contactInfo);
            }
            prms.put("members", members);
        }

        sendCommand("updateGroup", prms);

        if (parties != null) {
            group.setMembers(parties);
            SessionInfo sessionInfo = (SessionInfo) sessions.get(group.getId());
            if (sessionInfo != null) {
                // The session's parties are rebuilt from the same collection so the chat matches
                // the group.
                sessionInfo.getParties().clear();

                Iterator<ContactInfo> it = contacts.iterator();
                while (it.hasNext())
                    sessionInfo.addParty(it.next());
            }
        }
        saveObjects();
    }

    public void deleteGroup(ContactGroup group) throws Exception {
        Map prms = new HashMap();
        prms.put("id", group.getId());
        sendIndication("deleteGroup", prms);
        client.groupRemoved(group);
        groups.remove(group);
        saveObjects();
    }

    /**
     * Returns code-32 messages from channel sessions. A filter must be a substring of one
     * space-separated word of the session name. Each returned message is stamped with its session
     * id.
     */
    public List<MessageInfo> getMessageQueue(String filter) {
        List list = new ArrayList();

        Iterator<SessionInfo> itr = sessionsIterator();
        while (itr.hasNext()) {
            SessionInfo sessionInfo = itr.next();

            if (!sessionInfo.isChannel())
                continue;

            if (filter != null && filter.length() > 0) {
                boolean matched = false;
                String[] names = sessionInfo.toString().split(" ");
                for (int j = 0; j < names.length; j++) {
                    if (names[j].contains(filter)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched)
                    continue;
            }

            List<MessageInfo> messages = sessionInfo.getMessages();
            for (int i = 0; i < messages.size(); i++) {
                MessageInfo messageInfo = (MessageInfo) messages.get(i);
                if (messageInfo.getCode() == 32) {
                    messageInfo.setSessionId(sessionInfo.getSessionId());
                    list.add(messageInfo);
                }
            }

        }
        return list;
    }

    public List<MessageInfo> getArcMessages(String filter) {
        return getMessages(128, filter);
    }

    /**
     * All bits in attibutes must be set in the message code. For example, 128 matches codes 128
     * and 130 but not 2. Sessions with status below 1 are skipped.
     */
    private List<MessageInfo> getMessages(int attibutes, String filter) {
        List list = new ArrayList();

        Iterator<SessionInfo> itr = sessionsIterator();
        while (itr.hasNext()) {
            SessionInfo sessionInfo = itr.next();

            if (sessionInfo.getStatus() < 1)
                continue;

            if (filter != null && filter.length() > 0) {
                boolean matched = false;
                String[] names = sessionInfo.toString().split(" ");
                for (int j = 0; j < names.length; j++) {
                    if (names[j].contains(filter)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched)
                    continue;
            }

            List<MessageInfo> messages = sessionInfo.getMessages();
            for (int i = 0; i < messages.size(); i++) {
                MessageInfo messageInfo = (MessageInfo) messages.get(i);
                if ((messageInfo.getCode() & attibutes) == attibutes) {
                    messageInfo.setSessionId(sessionInfo.getSessionId());
                    list.add(messageInfo);
                }
            }
        }
        return list;
    }

    protected List<SessionInfo> getChannelSessions(String filter) {
        List<SessionInfo> list = new ArrayList<SessionInfo>();
        Iterator<SessionInfo> iterator = sessionsIterator();
        while (iterator.hasNext()) {
            SessionInfo sessionInfo = iterator.next();
            if (!sessionInfo.isChannel())
                continue;

            if (filter == null || filter.length() == 0 || sessionInfo.toString().toLowerCase().contains(filter.toLowerCase()))
                list.add(sessionInfo);
        }

        Collections.sort(list);
        return list;
    }

    protected List<SessionInfo> getExternalSessions(int type, String prefix) {
        prefix = prefix.toLowerCase();
        List<SessionInfo> list = new ArrayList<SessionInfo>();
        Iterator<SessionInfo> iterator = sessionsIterator();
        while (iterator.hasNext()) {
            SessionInfo session = iterator.next();

            // skip sessions without any messages
            if (session.getMessages().isEmpty() && session.getTotalCount() == 0)
                continue;

            session.toString().toLowerCase();

            int status = session.getStatus();
            // Type 0 lists whole sessions with status -4 or -3, and type 1 lists -4 sessions.
            // Otherwise a -3 session becomes a clone holding only its last message of the given
            // type, so the stored session is not changed.
            if ((type == 0 && (status == -4 || status == -3) ||
                    type == 1 && status == -4)
                    && isNeedAdding(session, prefix))
                list.add(session);
            else if (status == -3 && isNeedAdding(session, prefix)) {
                MessageInfo messageInfo = session.getLastMessage(type);
                if (messageInfo != null) {
                    try {
                        SessionInfo sessionInfo = (SessionInfo) session.clone();
                        List<MessageInfo> messages = new ArrayList<MessageInfo>();
                        messages.add(messageInfo);
                        sessionInfo.setMessages(messages);
                        list.add(sessionInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Collections.sort(list);
        return list;
    }

    protected List<SessionInfo> getCalls(String prefix) {
        prefix = prefix.toLowerCase();
        List<SessionInfo> list = new ArrayList<SessionInfo>();
        Iterator<SessionInfo> iterator = sessionsIterator();
        while (iterator.hasNext()) {
            SessionInfo session = iterator.next();

            // skip sessions without any messages
            if (session.getMessages().isEmpty() && session.getTotalCount() == 0)
                continue;

            String name = session.toString().toLowerCase();

            int status = session.getStatus();
            // Only status -3 sessions count. Each is shown as a clone with just its last type-8
            // message. The prefix matches the start of the name, the start of any later word, or
            // anywhere in the call party number.
            if (status == -3) {
                MessageInfo messageInfo = session.getLastMessage(8);
                if (messageInfo == null)
                    continue;

                if (prefix.length() != 0
                        && !name.startsWith(prefix)
                        && !name.contains(" " + prefix)) {
                    String number = messageInfo.getCallPartyNumber();
                    if (number == null || !number.contains(prefix))
                        continue;
                }

                try {
                    SessionInfo sessionInfo = (SessionInfo) session.clone();
                    List<MessageInfo> messages = new ArrayList<MessageInfo>();
                    messages.add(messageInfo);
                    sessionInfo.setMessages(messages);
                    list.add(sessionInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Collections.sort(list);
        return list;
    }

    /**
     * The existing sessions' parties are first swapped for the cached contact objects and
     * registered as listeners. Sessions from the list are added after that step and do not get it.
     * A session with an id already present is replaced.
     */
    protected void initSessions(List list) {
        Iterator<SessionInfo> itr = sessionsIterator();
        while (itr.hasNext()) {
            SessionInfo session = itr.next();

            List<ContactInfo> parties = session.getParties();
            for (int i = 0; i < parties.size(); i++) {
                ContactInfo contactInfo = (ContactInfo) parties.get(i);
                ContactInfo contact = (ContactInfo) contacts.get(contactInfo.getUserId());
                if (contact != null) {
                    parties.set(i, contact);
                    contactInfo = contact;
                }
                contactInfo.addListener(session);
            }
        }

        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            SessionInfo sessionInfo = createSession(map);

            Map message = (Map) map.get("top");
            if (message != null) {
                MessageInfo messageInfo = getMessageInfo(message, sessionInfo);
                sessionInfo.addMessage(messageInfo);
            }

            sessions.put(sessionInfo.getSessionId(), sessionInfo);
        }
    }

    private List<Map> getCalls(Map params) throws Exception {
        return (List) sendCommand("getCalls", params);
    }
}
