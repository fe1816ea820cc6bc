/*
 * Keeps a PBX client's contacts, groups and call lines in step with commands and state reports
 * from the server. processCommand turns created, updated and deleted objects into contacts and
 * groups. myStateChanged and processLineState bind server line ids to local phone lines in
 * serverLines and replay each reported call state on them. Outgoing calls, pickups, barge-ins and
 * monitoring are built by prefixing the dialled number, and they go through a server "initCall"
 * indication when follow-me is set. getTrunks must run before makeCall with a trunk name, because
 * it fills the trunk list that call searches.
 */
package smile.cti.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import smile.cti.phone.Line;
import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * Overrides base-class hooks for profile, objects, groups, contact building and line events. State
 * shared between the call-handling methods is held in serverLines, forwardedExtension and trunks.
 */
public class PbxServiceManager extends ServiceManager {

    /**
     * Installs a SIPMessageConnector named "SERVER" as the server connector and turns on
     * auto-answer before logging creation.
     */
    public PbxServiceManager(ClientConnector client) throws Exception {
        super(client);

        setServerConnector(new SIPMessageConnector(this, "SERVER"));
        setAllowAutoanswer(true);
        toLog("PbxServiceManager created");
    }

    protected void initProfile(Map map) {
        super.initProfile(map);

        // Any "savepass" value other than Boolean.TRUE, including a missing one or a string, sets
        // the owner's status to 1.
        if(!Boolean.TRUE.equals(getProperty("savepass")))
            getOwner().setStatus(1);

        // The file loader gets the owner's user id. Its password is set only when the owner has
        // one; otherwise setPassword is not called.
        fileLoader.setUsername(getUserId());
        String pass = (String)getOwner().getProperty("password");
        if(pass != null)
            fileLoader.setPassword(pass);
    }

    /**
     * Dispatches on the command name, and any name not matched here goes to the base class. The
     * parameters map may be changed in place, because group member lists are put back under
     * "members".
     */
    public void processCommand(String method, Map parameters) {
        if (method.equals("stateChanged")) {
            String user = (String)parameters.get("userid");
            if(user != null) {
                if(user.equals(getUserId())) {
                    Boolean b = (Boolean)getOwnerProperties().get("fwdall");
                    if(b != null && b.booleanValue()) {
                        Integer state = (Integer)parameters.get("state");
                        if(state.intValue() == 7 ||
                           state.intValue() == 8) {
                            List list = (List)parameters.get(state.intValue()==7 ? "alerted" : "connected");
                            if(list != null) {
                                Map map = (Map)list.get(0);
                                if(map != null) {
                                    String s = (String)map.get("party");
                                }
                            }
                        }
                    }
                }
                // Every stateChanged that carries a userid, the owner's or another user's, is
                // passed on to the base class under the name "state".
                super.processCommand("state", parameters);
            } else {
                // Without a userid, the oid names a group. Only a ConferenceGroup takes the new
                // state; other groups and unknown oids are ignored.
                String oid = (String)parameters.get("oid");
                Integer state = (Integer)parameters.get("state");
                ContactGroup group = getGroup(oid);
                if(group instanceof ConferenceGroup)
                    ((ConferenceGroup)group).setState(state);
            }
        }
        else if(method.equals(METHOD_CONFERENCE_UPDATE)) {
            // For a conference group, state and party status are applied separately, each only
            // when present. Any other oid goes to the base conference handling.
            String oid = (String)parameters.get("oid");
            ContactGroup group = getGroup(oid);
            if(group instanceof ConferenceGroup) {
                String number = (String)parameters.get("number");
                String status = (String)parameters.get("status");
                Integer state = (Integer)parameters.get("state");
                if(state != null)
                     ((ConferenceGroup)group).setState(state);
                if(status != null)
                     ((ConferenceGroup)group).setPartyStatus(number, status);
            } else
                super.processConferenceUpdate(parameters);
        }
        else if(method.equals(METHOD_EXTENSION_CREATED)) {
            // Only these four extension kinds become contacts; other kinds are dropped silently.
            String kind = (String)parameters.get("kind");
            if("channel".equals(kind) ||
               "hunting".equals(kind) ||
               "unit".equals(kind) ||
               "selector".equals(kind))
                addContactInfo(parameters);
        }
        else if(method.equals(METHOD_OBJECT_CREATED)) {
            // User and phone objects become contacts. Group-like kinds become permanent groups
            // with resolved members, and any other kind is ignored.
            String kind = (String)parameters.get("kind");
            if("user".equals(kind) ||
               "phone".equals(kind)) {
                addContactInfo(parameters);
            }
            else if("users".equals(kind) ||
                    "unit".equals(kind) ||
                    "equipment".equals(kind) ||
                    "hunting".equals(kind) ||
                    "chatchannel".equals(kind) ||
                    "selector".equals(kind)) {
                ContactGroup group = new ContactGroup(parameters);
                group.setPermanent(true);
                List list = (List)parameters.get("members");
                if(list != null) {
                    updateGroupMembers(group, list);
                    parameters.put("members", list);
                }
                addGroup(group);
            }

        } else if(method.equals(METHOD_OBJECT_UPDATED)) {
            String kind = (String)parameters.get("kind");
            if("user".equals(kind) ||
               "phone".equals(kind)) {
                // userid must be present, because findContact calls indexOf on it. An unknown user
                // is added as a new contact; a known one may change group and then gets the new
                // properties.
                String userid = (String)parameters.get("userid");
                ContactInfo contact = findContact(userid);
                if(contact == null) {
                    addContactInfo(parameters);
                } else {
                    // The owner's own entry is never moved between groups, but its properties are
                    // still updated below.
                    if(!userid.equals(getUserId())) {
                        String groupid = (String)parameters.get("groupid");
                        String prevgroupid = (String)contact.getProperty("groupid");
                        // Example: previous "g1" and new "g2" adds the contact to g2 and then
                        // removes it from g1. An equal or missing groupid leaves membership as it
                        // is.
                        if(groupid != null && !groupid.equals(prevgroupid)) {
                            ContactGroup group = getGroup(groupid);
                            if(group != null)
                                group.add(contact);
                            if(prevgroupid != null) {
                                group = getGroup(prevgroupid);
                                if(group != null)
                                    group.remove(contact);
                            }
                        }
                    }
                    contact.updateProperties(parameters);
                    // The client is told only after the properties are applied, so it sees the new
                    // values.
                    client.contactStatusChanged(contact);
                }
            }
            else if("users".equals(kind) ||
                    "unit".equals(kind) ||
                    "equipment".equals(kind) ||
                    "hunting".equals(kind) ||
                    "chatchannel".equals(kind) ||
                    "selector".equals(kind)) {
                // An existing group takes the new properties, and if it is the owner's group the
                // owner's pmask and features are derived again. A new group is made permanent and
                // added only after its members are filled.
                String oid = (String)parameters.get("oid");
                ContactGroup group = getGroup(oid);
                boolean isnew = group == null;
                if(isnew) {
                    group = new ContactGroup(parameters);
                    group.setPermanent(true);
                } else {
                    group.setProperties(parameters);
                    if(group.getId().equals(getOwner().getProperty("groupid")))
                        updateContactProperties(getOwner(), group);
                }

                List list = (List)parameters.get("members");
                if(list != null) {
                    group.getMembers().clear();
                    updateGroupMembers(group, list);
                    parameters.put("members", list);
                }
                // Adding the group last means addGroup receives it with its member list already
                // built.
                if(isnew)
                    addGroup(group);
            }
            else if("channel".equals(kind)) {
                // A channel that is not known yet is added as a contact. A known channel is
                // removed when a members list is sent and the current user id is not in it; with
                // no list it stays.
                String oid = (String)parameters.get("oid");
                ContactInfo contact = findContact(oid);
                if(contact == null) {
                    addContactInfo(parameters);
                } else {
                    List list = (List)parameters.get("members");
                    if(list != null && !list.contains(getUserId()))
                        removeContact(oid);
                }
            }
        }
        else if(method.equals(METHOD_OBJECT_DELETED)) {
            // User and phone deletions go by userid, while group and channel deletions go by oid.
            // The kinds tested are disjoint, so at most one removal runs.
            String kind = (String)parameters.get("kind");
            if("user".equals(kind) ||
               "phone".equals(kind)) {
                String ext = (String)parameters.get("userid");
                removeContact(ext);
            }
            if("users".equals(kind) ||
               "unit".equals(kind) ||
               "equipment".equals(kind) ||
               "selector".equals(kind)) {
                String oid = (String)parameters.get("oid");
                removeGroup(oid);
            } else if("channel".equals(kind))
                removeContact((String)parameters.get("oid"));
        }
        else if(method.equals(METHOD_EXTENSION_DELETED)) {
            // The extension's oid is used as the contact id to remove.
            String ext = (String)parameters.get("oid");
            removeContact(ext);
        }
        else
            super.processCommand(method, parameters);
    }

    /**
     * Copies the group's pmask to the contact and strips from its "features" map every restriction
     * whose bit is clear; features are never added. Example: pmask 0x4100 keeps "pickupdeny" and
     * "recording" and removes "busyoverdeny", "monitordeny" and "voicemail". A missing pmask
     * changes nothing.
     */
    private void updateContactProperties(ContactInfo contact, ContactGroup group) {
        Integer pmask = (Integer)group.getProperty("pmask");
        if(pmask == null)
            return;
        contact.setProperty("pmask", pmask);
        Map features = contact.getPropertiesMap("features");
        if(features != null) { // update group restrictions
            if((pmask.intValue() & GROUP_PICKUPDENY) == 0)
                features.remove("pickupdeny");
            if((pmask.intValue() & GROUP_BUSYOVERDENY) == 0)
                features.remove("busyoverdeny");
            if((pmask.intValue() & GROUP_MONITORDENY) == 0)
                features.remove("monitordeny");
            if((pmask.intValue() & RECORDING) == 0)
                features.remove("recording");
            if((pmask.intValue() & VOICEMAIL) == 0)
                features.remove("voicemail");
        }
    }

    /**
     * New contacts start at status 4 and are placed into groups before addContact, so they are
     * already grouped when added.
     */
    private void addContactInfo(Map map) {
        ContactInfo contact = new ContactInfo(map);
        contact.setStatus(4);
        setContactGroup(contact);
        addContact(contact);
    }

    /**
     * With no groupid, a contact that has a "kind" joins the "Telephones" group made in
     * initGroups, and one without a kind joins no group. With a groupid, the group with that id
     * gets the contact and sets its "group" property. Every other group whose "parties" list holds
     * the contact's number also gets it, so a contact can end up in several groups.
     */
    protected void setContactGroup(ContactInfo contact) {
        String groupid = (String)contact.getProperty("groupid");
        if(groupid == null) {
            if(contact.getProperty("kind") != null) {
                ContactGroup group = getGroup("Telephones");
                if(group != null)
                    group.add(contact);
            }
        } else {
            List groups = getGroups();
            for(int i=0; i<groups.size(); i++) {
                ContactGroup group = (ContactGroup)groups.get(i);
                if(group.getId().equals(groupid)) {
                    contact.setProperty("group", group.getName());
                    group.add(contact);
                }
                else { // add selector group
                    List parties = (List)group.getProperty("parties");
                    if(parties != null && parties.contains(contact.getNumber()))
                        group.add(contact);
                }
            }
        }
    }

    protected void initObjects(Map map) {
        super.initObjects(map);

        // Selectors come from the "selectors" list after the base initialisation; without that
        // list none are built.
        List groups = (List)map.get("selectors");
        if(groups != null)
            initSelectors(groups);
    }

    protected ContactInfo buildContactInfo(Map map) {
        ContactInfo contact = super.buildContactInfo(map);
        int status = contact.getStatus();
        // A user or phone with status -1 is raised to status 4; other kinds keep -1.
        if(status == -1 && (contact.isUser() || contact.isPhone()))
            contact.setStatus(4);
        return contact;
    }

    /**
     * Replaces the whole group list. When a group's id matches the owner's "groupid", the owner's
     * pmask and features are derived from that group.
     */
    protected void initGroups(List list) {
       getGroups().clear();
        Iterator itr = list.iterator();
        while (itr.hasNext()) {
            Map map = (Map) itr.next();
            ContactGroup group = new ContactGroup(map);
            getGroups().add(group);
            if(group.getId().equals(getOwner().getProperty("groupid")))
                updateContactProperties(getOwner(), group);
        }
        // "Telephones" is added last and made permanent because setContactGroup falls back to it.
        // "Favorites" is left non-permanent.
        ContactGroup phones = new ContactGroup("Telephones");
        phones.setPermanent(true);
        getGroups().add(phones);
        getGroups().add(new ContactGroup("Favorites"));
    }

    /**
     * Each selector becomes a permanent ConferenceGroup. This is what lets the stateChanged and
     * conferenceUpdate branches find it by oid. The groups are appended directly instead of going
     * through addGroup.
     */
    private void initSelectors(List groups) {
        for (int i = 0; i < groups.size(); i++) {
             Map map = (Map) groups.get(i);
             ConferenceGroup group = new ConferenceGroup(map);
             group.setPermanent(true);
             List list = (List)map.get("members");
             if(list != null) {
                 updateGroupMembers(group, list);
                 map.put("members", list);
             }
             getGroups().add(group);
        }
    }

    /**
     * Rebuilds the member set: each entry, which must be a String, gets the branch prefix and the
     * owner is skipped. Example: prefix "b2-" and entry "305" give "b2-305", which resolves to an
     * existing contact or to a new ContactInfo built from that string.
     */
    private void updateGroupMembers(ContactGroup group, List list) {
        group.getMembers().clear();
        String prefix = getBranchPrefix();
        for(int j=0; j<list.size(); j++) {
            String party = prefix + (String)list.get(j);
            if(!party.equals(getUserId())) {
                ContactInfo contact = findContact(party);
                if(contact != null)
                    group.add(contact);
                else {
                    group.add(new ContactInfo(party));
                }
            }
        }
    }

    /**
     * Returns the part of the owner's user id before the first occurrence of the owner's number.
     * Example: user id "b2-101" with number "101" gives n=3 and the prefix "b2-". A match at index
     * 0, or no match (-1), gives "".
     */
    public String getBranchPrefix() {
        ContactInfo myInfo = getOwner();
        int n = myInfo.getUserId().indexOf(myInfo.getNumber());
        return (n > 0) ? myInfo.getUserId().substring(0, n) : "";
    }

    /**
     * Status -1 is raised to 4 before sending. A Map reply is treated as an error and thrown as a
     * ContactException; any other reply becomes the contact's user id. The returned value is the
     * contact's id, not the server's reply.
     */
    public String createContact(ContactInfo contact) throws Exception {
        if(contact.getStatus() == -1)
            contact.setStatus(4);
        Map prms = new HashMap();
        prms.put("id", contact.getId());
        prms.put("name", contact.getName());
        prms.put("usinfo", contact.getCustomDetailsMap());
        prms.put("country", Locale.getDefault().getCountry());
        prms.put("hash", contact.calculateHash(false));
        prms.put("status", contact.getStatus());
        Object result = sendCommand("createContact", prms);
        if(result instanceof Map)
            throw new ContactException((Map)result);
        else {
            contact.setUserId(result.toString());
        }
        return contact.getId();
    }

    /**
     * The contact is identified by its global id, and the hash is sent only when it is non-zero. A
     * Map reply is thrown as a ContactException.
     */
    public void updateContact(ContactInfo contact) throws Exception {
        Map prms = new HashMap();
        prms.put("id", contact.getGlobalId());
        prms.put("userid", contact.getUserId());
        prms.put("name", contact.getName());
        if(contact.getHash() != 0L)
            prms.put("hash", contact.getHash());
        prms.put("usinfo", contact.getCustomDetailsMap());
        Object result = sendCommand("updateContactInfo", prms);
        if(result instanceof Map)
            throw new ContactException((Map)result);
    }

    /**
     * Contacts with an "ext" property get server user info stored under "info"; all others use the
     * base lookup.
     */
    public void getContactInfo(ContactInfo contact) throws Exception {
        if(contact.getProperty("ext") == null)
            super.getContactInfo(contact);
        else {
            Map map = getUserInfo(contact.getUserId());
            contact.setProperty("info", map);
        }
    }

    /**
     * Removes everything up to and including "CONFERENCE" plus one more character before the base
     * lookup. Example: "CONFERENCE*305" gives n=0, then substring(11) returns "305". uid must be
     * non-null.
     */
    protected ContactInfo findContact(String uid) {
        int n = uid.indexOf(CONFERENCE_);
        if(n != -1)
            uid = uid.substring(n + CONFERENCE_.length()+1);
        return super.findContact(uid);
    }

    /**
     * Only the party's number is sent, with no line id.
     */
    public void dropFromConference(ContactInfo contact) throws Exception {
        Map prms = new HashMap();
        prms.put("party", contact.getNumber());
        sendIndication("dropConnectedParty", prms);
    }

    /**
     * The transfer is addressed by the local line's name.
     */
    public void transferCall(String number, LineInfo line) {
        server.transferCall(number, line.getName());
    }

    /**
     * These three go straight to the base makeCall, bypassing follow-me. For number 305, pickup
     * dials "PICKUP*305" and barge-in dials "OVERRIDE**305", because an extra "*" is added.
     * processLineState matches these prefixes to bind the connected party.
     */
    public void callPickup(ContactInfo contact) {
        super.makeCall(PICKUP_ + contact.getNumber(), false);
    }


    public void callBargein(ContactInfo contact) {
        super.makeCall(OVERRIDE_ + "*" + contact.getNumber(), false);
    }

    public void callMonitor(ContactInfo contact) {
        super.makeCall(MONITOR_ + "*" + contact.getNumber(), false);
    }

    /**
     * After the base settings, the owner's full property map is sent as "setProfile". This is
     * skipped when there is no owner.
     */
    public void setDeviceProperties() throws Exception {
        super.setDeviceProperties();
        if(getOwner() != null)
           sendIndication("setProfile", getOwner().getProperties());
    }

    /**
     * Clears the server-line mappings and the forwarded extension before the base reconnect, so
     * ids from an earlier connection are not reused.
     */
    public void connectionSet() {
        serverLines.clear();
        forwardedExtension = null;
        super.connectionSet();
    }

    /**
     * Callback for local line events; line.getLinePane() must be a LineInfo. Each branch handles
     * one state.
     */
    public void lineStateChanged(int state, String number, String description, Line line) {
        LineInfo lineInfo = (LineInfo)line.getLinePane();
        toLog("lineStateChanged state=" + state + " number=" + number + " description=" + description +
              " line=" + lineInfo.getName() + " activity=" + lineInfo.getActivity() +
              " session=" + lineInfo.getSessionInfo() + " serverLines=" + serverLines);
        // While a pickup is dialling, the activity is copied from a ringing mapped line. If
        // several are ringing, the last one iterated wins, and HashMap order is not defined.
        if(number.startsWith(PICKUP_)) { // take the activity of the alerted server line
            if(state == Line.DIALING) {
                Iterator itr = serverLines.values().iterator();
                while(itr.hasNext()) {
                   Line ln = (Line)itr.next();
                   if(ln.getState() == Line.RINGING) {
                       LineInfo lnInfo = (LineInfo)ln.getLinePane();
                       lineInfo.setActivity(lnInfo.getActivity());
                   }
                }
           }
        } else if(state == Line.DIALING || state == Line.RINGING) {
            // A session is created from the number only if the line has none, so an existing
            // session is kept.
            if(lineInfo.getSessionInfo() == null)
                setLineSession(lineInfo, number);
        }
        else if(state == Line.CONNECTED) {
            // A comma list means several parties, looked up with the base findContact without
            // CONFERENCE stripping; unknown numbers add null entries. Example: "101, 102" gives
            // two contacts and a session search, then "A, B" with the list brackets removed.
            // "101," splits to one element, so no session search is made.
            if(number.indexOf(',') != -1) {
                List<ContactInfo> contacts = new ArrayList<ContactInfo>();
                String[] numbers = number.split(",");
                for(int i=0; i<numbers.length; i++  ) {
                    contacts.add(super.findContact(numbers[i].trim()));
                }
                SessionInfo session = null;
                if(contacts.size() > 1) {
                    try {
                        session = super.findSession(contacts);
                        if(session != null)
                            lineInfo.setSessionInfo(session);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if(session != null)
                    description = session.toString();
                else  {
                    description = contacts.toString();
                    description = description.substring(1, description.length()-1);
                }
                lineInfo.setStateDescription(description);
            }
            // The connect time comes from the server clock, not the local one.
            Activity activity = lineInfo.getActivity();
            if(activity != null)
                activity.setTimeAssign(getServerTime());
        }
        else if(state == Line.TERMINATED) {
            lineInfo.setStateDescription(description);
        }
        else if(state == Line.DISCONNECTED) {
            Activity activity = lineInfo.getActivity();
            if(activity != null)
                activity.setTimestop(getServerTime());
        } else if(state == Line.IDLE) { // remove disconnected line
            // Removes the first mapping whose line has this name. The break right after remove
            // avoids going on with an iterator over a changed map; any exception stops only that
            // step.
            Iterator itr = serverLines.keySet().iterator();
            while (itr.hasNext()) {
                try {
                    String sline = (String) itr.next();
                    Line candidate = (Line) serverLines.get(sline);
                    if (candidate.getName().equals(lineInfo.getName())) {
                        serverLines.remove(sline);
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Lists are handled in a fixed order: disconnected, alerted, dialed, then connected. An
     * alerted report also records ext as forwardedExtension, which answerCall uses for pickup.
     */
    protected void myStateChanged(Map map) {
        super.myStateChanged(map);

        String ext = (String)map.get("ext");
        boolean cmode = ext != null && !ext.equals(getOwner().getNumber());

        List obj = (List)map.get("disconnected");
        if(obj != null)
            processLineState(obj, Line.DISCONNECTED, map);

        obj = (List)map.get("alerted");
        if(obj != null) {
            processLineState(obj, Line.RINGING, map);
            forwardedExtension = ext;
        }
        obj = (List)map.get("dialed");
        if(obj != null) {
            processLineState(obj, Line.DIALING, map);
        }
        obj = (List)map.get("connected");
        if(obj != null) {
            processLineState(obj, Line.CONNECTED, map);
        }
    }

    /**
     * A report counts as assisted when ext differs from the owner's number, which includes a null
     * ext. Each list entry carries the server line id under "line" and the party under "party".
     */
    private void processLineState(List list, int state, Map params) {
        String ext = (String)params.get("ext");
        boolean assisted = !getOwner().getNumber().equals(ext);

        for(int i=0; i<list.size(); i++) {
            Map map = (Map)list.get(i);
            String sline = (String)map.get("line");
            Line line = (Line)serverLines.get(sline);
            String party = (String)map.get("party");
            String description = party;
            ResourceStore.toLog("processLineState line=" + line + " party=" + party + " state=" + state +" assisted=" + assisted + " serverLines=" + serverLines);
            // An unmapped dialling line, or any ringing report, gets a line. Assisted reports take
            // a free line and set its number; otherwise the local line with that party is looked
            // up. If no line is found, the rest of the list is abandoned.
            if(state == Line.DIALING || state == Line.RINGING) {
                if(line == null || state == Line.RINGING) {
                    if(assisted) {
                        line = server.getLine();
                        line.setConnectedNumber(party, state);
                    }
                    else
                        line = server.findLine(party);
                    if(line == null) {
                            ResourceStore.toLog("processLineState No line available params=" + params);
                            return;
                    }

                    // The mapping lets later reports for the same server line id reach this local
                    // line.
                    serverLines.put(sline, line);
                }
            } else if(state == Line.CONNECTED) {
                // With no mapping, local lines are scanned in order. The first line dialled with a
                // pickup, override or monitor prefix takes the party and call info, and it is
                // reported directly when not assisted.
                description = CONNECTED;
                if(line == null) {
                    // bind the connected party to a local line
                    Iterator<Line> itr = server.getLines().getLines().iterator(); 
                    while(itr.hasNext()) {
                        Line ln = itr.next();
                        String cnumber = ln.getConnectedNumber();
                        if(cnumber.startsWith(PICKUP_) || cnumber.startsWith(OVERRIDE_) || cnumber.startsWith(MONITOR_)) {
                            line = ln;
                            line.setConnectedNumber(party, state);
                            setConnectedLine(line, party);

                                if(!assisted)
                                    server.lineStateChanged(state, party, description, line);
                           break;
                        }
                        // The party is cut after its first '*'. Example: "CONFERENCE*200" becomes
                        // "200", and a party with no '*' is kept whole, since -1+1 is 0. The line
                        // being scanned is then set to conference and mapped.
                        if(party.startsWith(CONFERENCE_)) {
                            party = party.substring(party.indexOf('*') + 1);
                            line = ln;
                            line.setConnectedNumber(party, Line.CONFERENCE);
                            serverLines.put(sline, line);
                           break;
                        }
                        // Otherwise the first line already connected to exactly this party is
                        // bound and mapped.
                        if(cnumber.equals(party)) {
                            line = ln;
                            setConnectedLine(line, party);
                            serverLines.put(sline, line);
                            break;
                        }
                    }
                }
                else if(!party.equals(line.getConnectedNumber()) && !party.startsWith(CONFERENCE_)) {
                    LineInfo lineInfo = (LineInfo)line.getLinePane();
                    line.setConnectedNumber(party, state);
                    if(party.contains(",")) {
                        Set parties = lineInfo.getContacts();
                        parties.clear();
                        String numbers[] = party.split(",");
                        for(int j=0; j<numbers.length; j++) {
                            parties.add(findContact(numbers[j].trim()));
                        }
                    }
                    else if(lineInfo.getConnectionTime() > 0)
                        setLineSession(lineInfo, party);

                    if(!assisted && (line.getState() == Line.CONNECTED || line.getState() == Line.CONFERENCE)) {
                        server.lineStateChanged(state == Line.CONNECTED && party.indexOf(",") != -1 ? Line.CONFERENCE : state, party, description, line);
                    }
                }
            } else if(state == Line.DISCONNECTED) {
                // The mapping is dropped here, but the local line is still used below for the
                // assisted report.
                description = "Disconnect";
                serverLines.remove(sline);
            }
            // With no line found, the rest of the list is not processed.
            if(line == null)
                return;

            // Assisted reports send every state to the server connector, and a disconnect is
            // followed at once by IDLE.
            if(assisted) {
                server.lineStateChanged(state, party, description, line);
                if(state == Line.DISCONNECTED)
                    server.lineStateChanged(Line.IDLE, "", "", line);
            }
        }
    }

    /**
     * Gives the line a new session, then copies call info from the first mapped line whose info
     * this line accepts, meaning setCallInfo returned true.
     */
    private void setConnectedLine(Line line, String number) {
        LineInfo lineInfo = (LineInfo)line.getLinePane();
        setLineSession(lineInfo, number);

        Iterator<Line> it = serverLines.values().iterator();
        while(it.hasNext()) {
            LineInfo li = (LineInfo)it.next().getLinePane();
            Map callInfo = li.getCallInfo();
            if(callInfo != null && lineInfo.setCallInfo(callInfo))
                break;
        }
    }

    /**
     * Asks the server to start the call with "initCall", then marks a free local line as dialling
     * that number and reports it.
     */
    private void initPhoneCall(String number) throws Exception {
        Map prms = new HashMap();
        prms.put("number", number);
        sendIndication("initCall", prms);
        Line line = server.getLine();
        line.setConnectedNumber(number, Line.DIALING);
        server.lineStateChanged(Line.DIALING, number, number, line);
    }

    /**
     * With a non-empty follow-me that differs from the owner's number, the server starts the call.
     * If that fails, the error is logged and the normal base call is made.
     */
    public void makeCall(String number, boolean video) {
        String followme = (String)getOwner().getProperty("followme");
        if(followme != null && followme.length() > 0 && !followme.equals(getOwner().getNumber())) {
            try {
                initPhoneCall(number);
                return;
            } catch (Exception ex) {
                ResourceStore.error("initCall", ex);
            }
        }
       super.makeCall(number, video);
    }

    /**
     * A mapped line with no call id is answered by dialling pickup for the last alerted extension.
     * Unmapped lines and lines with a call id use the base answer.
     */
    public void answerCall(String lineName, boolean video) {
        Line line = findLine(lineName);
        if(line != null && line.getCallId() == null)
            super.makeCall(PICKUP_ + forwardedExtension, video);
        else
            super.answerCall(lineName, video);
    }

    /**
     * A line with no call id first gets a server-side drop for the whole line, and then the base
     * drop runs in either case.
     */
    public void dropCall(LineInfo lineInfo) {
        if (lineInfo.getCallId() == null) {
            dropCall(lineInfo, null);
        }

        super.dropCall(lineInfo);
    }

    /**
     * For a mapped line, the server line id and party are sent as "dropCall", and a non-null party
     * is also dropped from the local line. An unmapped line is driven straight to DISCONNECTED and
     * then IDLE. Send errors are only printed.
     */
    public void dropCall(LineInfo lineInfo, String number) {
        String sline = findServerPort(lineInfo.getName());
        if(sline != null) {
            Map map = new HashMap();
            map.put("line", sline);
            map.put("party", number);
            try {
                server.sendIndication("dropCall", map);
                Line line = (Line)serverLines.get(sline);
                if(number != null)
                    line.dropParty(number);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Line line = server.getLines().getLine(lineInfo.getName());
            server.lineStateChanged(Line.DISCONNECTED, "", "", line);
            server.lineStateChanged(Line.IDLE, "", "", line);
        }
    }

    /**
     * Stores the server's trunk list for makeCall and returns the trunk names in the same order.
     * Any failure leaves an empty list.
     */
    public List getTrunks(String number) {
        List list = new ArrayList();
        try {
            Map params = new HashMap();
            params.put("number", number);
            trunks = (List)sendCommand("getTrunks", params);
        } catch (Exception e) {
            trunks = new ArrayList();
        }

        for(int i=0; i<trunks.size(); i++) {
            Map trunk = (Map)trunks.get(i);
            list.add(trunk.get("name"));
        }
        return list;
    }

    /**
     * A null trunk falls back to the plain makeCall. A matching trunk normalises the number with
     * the trunk's country, or the client's country, and appends "_" plus the trunk oid. Example: a
     * normalised number N and oid "t7" give "N_t7". With no match the number is unchanged.
     */
    public void makeCall(String number, String trunk, boolean video) {
        if(trunk == null) {
            makeCall(number, video);
            return;
        }
        else {
            int i=0;
            while(i<trunks.size()) {
                Map m = (Map)trunks.get(i);
                if(trunk.equals(m.get("name"))) {
                    String cc = (String)m.get("country");
                    if(cc == null)
                        cc = client.getCountryCode();
                    number = Utils.normalizePhoneNumber(number, cc) + "_" + m.get("oid");
                    break;
                }
                i++;
            }
        }

        String followme = (String)getOwner().getProperty("followme");
        if(followme != null && followme.length() > 0 && !followme.equals(getOwner().getNumber())) {
            try {
                initPhoneCall(number);
                return;
            } catch (Exception ex) {
                ResourceStore.error("initCall", ex);
            }
        }

        // Unlike the plain makeCall, this goes straight to the server connector rather than to the
        // base class.
        server.makeCall(number, video);
    }

    /**
     * Searches only mapped lines, so an unmapped local line returns null.
     */
    private Line findLine(String lineName) {
        Iterator itr = serverLines.values().iterator();
        while(itr.hasNext()) {
           Line line = (Line)itr.next();
           if(line.getName().equals(lineName))
               return line;
        }
        return null;
    }

    /**
     * Reverse lookup from a local line name to its server line id, by a linear scan.
     */
    private String findServerPort(String lineName) {
        Iterator itr = serverLines.keySet().iterator();
        while(itr.hasNext()) {
           String sline = (String)itr.next();
           Line line = (Line)serverLines.get(sline);
           if(line.getName().equals(lineName))
               return sline;
        }
        return null;
    }

    /**
     * Maps a server line id (String) to a local Line. It is filled in processLineState and cleared
     * on connectionSet, disconnect and idle.
     */
    private Map serverLines = new HashMap();
    /**
     * The ext from the last alerted report, dialled with the pickup prefix by answerCall.
     */
    private String forwardedExtension;
    /**
     * Maps with "name", "country" and "oid" from the last getTrunks call.
     */
    private List trunks = new ArrayList();

    public static final String METHOD_OBJECT_CREATED = "objectCreated";
    public static final String METHOD_OBJECT_UPDATED = "objectUpdated";
    public static final String METHOD_OBJECT_DELETED = "objectDeleted";
    public static final String METHOD_EXTENSION_CREATED = "extensionCreated";
    public static final String METHOD_EXTENSION_DELETED = "extensionDeleted";
    public static final String METHOD_CONFERENCE_UPDATE = "conferenceUpdate";

    public static final int PICKUP = 0x0004;
    public static final int DNDOVER = 0x0008;
    public static final int BUSYOVER = 0x0010;
    public static final int MONITOR = 0x0020;
    public static final int PICKUPDENY = 0x0040;
    public static final int BUSYOVERDENY = 0x0080;
    public static final int MONITORDENY = 0x0200;
    public static final int RECORDING = 0x4000;
    public static final int VOICEMAIL = 0x8000;
    public static final String VMAIL_GREETING = "$voicemail_greeting$.wav";

    /**
     * Tested together with RECORDING and VOICEMAIL in updateContactProperties against a group's
     * pmask.
     */
    public static final int GROUP_PICKUPDENY = 0x100;
    public static final int GROUP_BUSYOVERDENY = 0x400;
    public static final int GROUP_MONITORDENY = 0x800;

    /**
     * Dial prefixes that processLineState and the pickup, barge-in and monitor calls rely on.
     * CONFERENCE_ has no '*', so findContact skips one extra character after it.
     */
    public static final String MONITOR_ = "MONITOR*";
    public static final String OVERRIDE_ = "OVERRIDE*";
    public static final String PICKUP_ = "PICKUP*";
    public static final String PARK_ = "PARK*";
    public static final String CONFERENCE_ = "CONFERENCE";
    public static final String VIDEOCONFERENCE_ = "VIDEOCONFERENCE";

    public static final String STATUS_ = "0";
    public static final String OPERATOR_ = "9";

    /**
     * Line description texts; processLineState uses CONNECTED for connected reports.
     */
    public static final String CALLED = "Call in progress";
    public static final String CONNECTED = "Connected";
    public static final String LEADING = "Leading";
    public static final String SPEAKING = "Speaking";
    public static final String REQUEST = "Requested";
    public static final String MUTED = "Muted";
    public static final String DISCONNECT = "Disconnected";
}
