package smile.cti.client;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class ServiceManager {

	protected ClientConnector client;

	protected ServerConnector server;

	protected FileLoader fileLoader;

	private Map localProperties;

	private ContactInfo myInfo;

	private File filedir;

	private Map<String,ContactInfo> contacts;

	private Map<String,SessionInfo> sessions;

	private Map<String,CallHistory> callsHistory;

	private boolean online;

	protected void loadHistory(CallHistory callHistory, int count) {

	  int limit = count;

	  long since = getServerTime();

	  List<CallInfo> stored = loadCallsHistory(callHistory);
	  if (stored != null) {
	    try {
	      toLog(callHistory.getPartyName() + " loadCalls: loaded=" + callHistory.getCalls().size() + " stored=" + stored.size()
	            + (stored.size() > 0 ? " f=" + stored.get(0).getTimestamp() + " l=" + stored.get(stored.size()-1).getTimestamp() : ""));
	      if (callHistory.getCalls().size() == 0) {
	        // nothing loaded yet: take the latest stored calls up to the limit
	        int j = 0, i = stored.size();
	        // Takes the newest stored calls, clamped at 0. With 25 stored and a limit of 10, j is
	        // 15, so indexes 24 down to 15 are added, newest first.
	        j = Math.max(i - limit, 0);
	        for (--i; i >= j; --i) {
	          callHistory.addCallInfo(stored.get(i));
	        }
	        // set since
	        since = stored.get(stored.size()-1).getTimestamp();
	        // Stored calls are taken as enough here; the server fetch that follows runs with a
	        // limit of 0 from the newest stored timestamp.
	        limit = 0;
	      }
	      else {
	        // compare the first loaded call with the stored ones
	        CallInfo firstCall = (CallInfo)callHistory.getCalls().get(0);
	        // Stored calls are not older than what is loaded, so nothing is merged and the fetch
	        // starts from the first loaded call.
	        if (firstCall.getTimestamp() <= stored.get(0).getTimestamp()) {
	          // set since
	          since = firstCall.getTimestamp();
	        }
	        else {
	          // find the stored calls older than the first loaded one
	          int i = stored.size();
	          // Steps back over stored calls at or after the first loaded call's timestamp; i ends
	          // as the count of strictly older ones at the front of the list.
	          while (i > 0 && firstCall.getTimestamp() <= stored.get(i-1).getTimestamp()) {
	            --i;
	          }
	          // add while limit
	          int j = Math.max(i - limit, 0);
	          for (--i; i >= j; --i) {
	            callHistory.addCallInfo(stored.get(i));
	          }
	          // If older stored calls remain beyond the limit, the limit is already met from local
	          // storage and the server is not asked.
	          if (i > 0) {
	            return;
	          }
	          // set since
	          since = stored.get(0).getTimestamp();
	        }
	      }
	    }
	    catch (Exception e) {
	      toLog(callHistory + " loadCalls - " + e.getMessage());
	    }
	  }

	  // The server is asked only when online; results are saved only when at least one call came
	  // back, so an empty reply leaves storage untouched.
	  if (online) {
	    try {
	      if (loadHistory(callHistory, since, limit) > 0) {
	        saveCallsHistory(callHistory);
	      }
	    }
	    catch (Exception e) {
	      toLog(callHistory + " loadCalls: " + e.getMessage());
	    }
	  }
	}

	/**
	 * Appends each server call record in reply order and returns how many records came back.
	 * Missing "cause" and "dur" default to 0, while a missing "time" or "status" fails on unboxing
	 * and throws to the caller.
	 */
	protected int loadHistory(CallHistory callHistory, long since, int limit) throws Exception {
	  callHistory.getCalls();

	  List<Map> list = getCalls(callHistory.getContactId(), limit, since);
	  for (int i = 0; i < list.size(); ++i) {
	    Map m = list.get(i);
	    String number = (String)m.get("number");
	    String id = (String)m.get("id");
	    long time = (Long)m.get("time");
	    int status = (Integer)m.get("status");
	    Integer cause = (Integer)m.get("cause");
	    if (cause == null) {
	      cause = 0;
	    }
	    Integer duration = (Integer)m.get("dur");
	    if (duration == null) {
	      duration = 0;
	    }
	    String file = (String)m.get("file");
	    CallInfo callInfo = new CallInfo(id, number, time, status, cause, duration, file);
	    callHistory.addCallInfo(callInfo);
	  }

	  toLog("loadHistory " + limit + " total=" + callHistory.getCalls().size());
	  return list.size();
	}

	/**
	 * First swaps placeholder parties in existing histories for the matching entries in contacts,
	 * so both refer to the same object, then creates histories for contact ids not seen yet.
	 */
	private void initCallHistory(List list) {
	  Iterator<CallHistory> itr = callsHistory.values().iterator();
	  while (itr.hasNext()) {
	    CallHistory ch = itr.next();
	    List<ContactInfo> parties = ch.getContacts();
	    for (int i = 0; i < parties.size(); ++i) {
	      ContactInfo contactInfo = parties.get(i);
	      ContactInfo contact = contacts.get(contactInfo.getUserId());
	      if (contact != null) {
	        parties.set(i, contact);
	        contactInfo = contact;
	      }
	    }
	  }
	  for (int i = 0; i < list.size(); ++i) {
	    Map m = (Map)list.get(i);
	    String contactid = (String)m.get("contactid");
	    long time = (Long)m.get("time");
	    String number = (String)m.get("number");
	    String members = (String)m.get("members");
	    // Without a members list the single number is used as the only party.
	    if (members == null) {
	      members = number;
	    }
	    CallHistory ch = callsHistory.get(contactid);
	    if (ch == null) {
	        ch = new CallHistory(contactid, time);
	        // Members are space separated; each one is matched by user id, then by number, then
	        // wrapped as a new contact, so every party is non null.
	        String[] numbers = members.split(" ");
	        for (int j = 0; j < numbers.length; ++j) {
	          String uid = numbers[j];
	          ContactInfo contact = getContact(uid);
	          if (contact == null) {
	            try {
	              contact = findContactByNumber(uid);
	            }
	            catch (Exception e) {}
	            if (contact == null) {
	              contact = new ContactInfo(uid);
	            }
	          }
	          ch.addContactInfo(contact);
	        }
	        callsHistory.put(contactid, ch);
	    }
	    // The lost count is updated for existing histories too, not only for new ones.
	    Integer lost = (Integer)m.get("lost");
	    if (lost != null) {
	      ch.setLost(lost);
	    }
	  }
	}

	private void loadAvatar(ContactInfo contact) {
	  loadAvatar(contact, false);
	}

	protected void loadAvatar(ContactInfo contact, boolean reload) {
	  File file = new File(client.getAvatarsDir(), contact.getUserId() + "ava");
	  // Deleting first makes the existence check below fail, forcing a download when online.
	  if (reload) {
	    file.delete();
	  }
	  if (contact.getImageTimestamp() == 0) {
	    return;
	  }
	  // A cached file up to one second older than the image timestamp still counts as current.
	  if (file.exists() && file.lastModified() >= contact.getImageTimestamp() - 1000) {
	    if (!file.equals(contact.getImageFile())) {
	      contact.setImageFile(file);
	    }
	    return;
	  }
	  if (!online) {
	    return;
	  }
	  String resource;
	  if (contact.isCustom()) {
	    // Custom contacts without a global id have no server resource, so no avatar is fetched.
	    if (contact.getGlobalId() == null) {
	      return;
	    }
	    resource = getUserId() + "-" + contact.getGlobalId();
	  }
	  else {
	    String userid = contact.getUserId();
	    if (contact.getStatus() == 10) {
	      // Status 10 user ids carry a seven character prefix that is removed before the request;
	      // a shorter id would throw here.
	      userid = userid.substring(7); // strip the guest prefix
	    }
	    resource = "$AVATAR$?userid=" + userid;
	  }
	  loadFile(resource, file, contact);
	}

	private void loadAvatar(ContactGroup group) {
	  if (group.getName() == null) {
	    return;
	  }
	  String resource = getUserId() + "-" + group.getId();
	  File file = new File(client.getAvatarsDir(), group.getId());
	  loadFile(resource, file, group);
	}

	protected void loadAvatar(SessionInfo session) {
	  if (session.getSessionId() == null) {
	    return;
	  }
	  if (online) {
	    if (session.getImageTimestamp() > 0) {
	      File file = new File(client.getAvatarsDir(), session.getSessionId());
	      // An empty cached file is treated as absent.
	      if (file.exists() && file.length() > 0 && file.lastModified() >= session.getImageTimestamp()) {
	        session.setImageFile(file);
	      }
	      else if (session.getImageId() != null) {
	        loadFile(session.getImageId(), file, session);
	      }
	    }
	    else if (!session.isGroup() && session.getParties().size() == 1) {
	      loadAvatar((ContactInfo)session.getParties().get(0));
	    }
	  }
	  else {
	    File file = new File(client.getAvatarsDir(), session.getSessionId());
	    if (file.exists() && file.length() > 0) {
	      session.setImageFile(file);
	    }
	  }
	}

	private void imageChanged(Map params) {
	  String id = (String)params.get("userid");
	  if (id != null) {
	    ContactInfo contact = findContact(id);
	    // Stamps the contact with server time so the cached file looks stale and is downloaded
	    // again.
	    contact.setImageTimestamp(getServerTime());
	    loadAvatar(contact);
	  }
	}

	private void sessionUpdated(Map params) {
	  String id = (String)params.get("id");
	  if (id == null) {
	    id = (String)params.get("sessionid");
	  }
	  if (id != null) {
	    SessionInfo sessionInfo = getSession(id);
	    if (sessionInfo != null) {
	      sessionUpdated(sessionInfo, params);
	    }
	  }
	}

	private void sessionUpdated(SessionInfo sessionInfo, Map params) {
	  String name = (String)params.get("name");
	  if (name != null) {
	    sessionInfo.setName(name);
	  }

	  String description = (String)params.get("description");
	  if (description != null) {
	    sessionInfo.setDescription(description);
	  }

	  String subject = (String)params.get("subject");
	  if (subject != null) {
	    sessionInfo.setSubject(subject);
	  }

	  String image = (String)params.get("imgfile");
	  if (image == null) {
	    image = (String)params.get("image");
	  }
	  if (image != null) {
	    File file = new File(client.getImagesDir(), sessionInfo.getSessionId());
	    loadFile(image, file, sessionInfo);
	    Long imgdate = (Long)params.get("imgdate");
	    if (imgdate != null) {
	      sessionInfo.setImageTimestamp(imgdate);
	    }
	  }

	  List admins = (List)params.get("admins");
	  if (admins != null) {
	    sessionInfo.setAdmins(admins);
	    // Status 3 is left alone; otherwise membership in the admins list decides between status 1
	    // and 2.
	    if (sessionInfo.getStatus() != 3) {
	      if (sessionInfo.getAdmins().contains(getUserId())) {
	        sessionInfo.setStatus(1);
	      }
	      else {
	        sessionInfo.setStatus(2);
	      }
	    }
	  }

	  List parties = (List)params.get("parties");
	  if (parties != null) {
	    List<ContactInfo> contacts = new ArrayList<ContactInfo>();
	    for (int j = 0; j < parties.size(); ++j) {
	      String uid = (String)parties.get(j);
	      // The current user is kept out of the parties list.
	      if (!uid.equals(getUserId())) { // myself
	        ContactInfo contact = getContact(uid);
	        if (contact == null) {
	          contact = addContact(uid);
	          if (contact.getLocalId() != null) {
	            contact.setState(4);
	          }
	        }
	        contacts.add(contact);
	      }
	    }
	    sessionInfo.setParties(contacts);
	  }

	  // An explicit status in the params is applied last, so it overrides the value derived from
	  // admins.
	  Integer status = (Integer)params.get("status");
	  if (status != null) {
	    sessionInfo.setStatus(status);
	  }
	  toLog(sessionInfo + " sessionUpdated params=" + params + " STATUS=" + sessionInfo.getStatus());
	}

	private void sessionDeleted(Map params) {
	  sessionDeleted((String)params.get("id"));
	}

	private void sessionDeleted(String sessionid) {
	  SessionInfo sessionInfo = sessions.remove(sessionid);
	  if (sessionInfo != null) {
	    client.sessionDeleted(sessionInfo);
	    new File(filedir, sessionid).delete();
	    saveObjects();
	  }
	}

	protected Map getNewMessagesCount() {
	  Map map = new HashMap();
	  Iterator<SessionInfo> itr = sessionsIterator();
	  while (itr.hasNext()) {
	    SessionInfo session = itr.next();
	    int status = session.getStatus();
	    // Only statuses -4 to 3 are counted; channels are grouped under key -6 whatever their own
	    // status.
	    if (status >= -4 && status <= 3) {
	      if (session.isChannel()) {
	        status = -6;
	      }
	      int n = session.getNewMessagesCount();
	      if (n > 0) {
	        Integer c = (Integer)map.get(status);
	        if (c == null) {
	          c = 0;
	        }
	        map.put(status, c + n);
	      }
	    }
	  }
	  return map;
	}

	protected void loadFile(File file, Object listener) {
	  String resource = file instanceof CloudFile ? ((CloudFile)file).getResourceName() : file.getName();
	  fileLoader.load(resource, file, listener);
	}

	protected void loadFile(String resource, File file, Object listener) {
	  fileLoader.load(resource, file, listener);
	}

	protected void fileLoaded(FileInfo fileInfo) {
	  Iterator<SessionInfo> itr = sessionsIterator();
	  while (itr.hasNext()) {
	    SessionInfo sessionInfo = itr.next();
	    // Only the first session holding the file is saved; the client is told in every case.
	    if (sessionInfo.containsMessage(fileInfo)) {
	      saveSessionMessage(sessionInfo, fileInfo);
	      break;
	    }
	  }
	  client.fileLoaded(fileInfo);
	}

	protected void sendFile(FileInfo fileInfo, SessionInfo sessionInfo, boolean destroy) {
	  sendMessage(fileInfo, sessionInfo, destroy);
	}

	private void processEvents(Map map) {
	  List list = (List)map.get("states");
	  if (list != null) {
	    for (int i = 0; i < list.size(); ++i) {
	      setContactState((Map)list.get(i));
	    }
	  }
	  list = (List)map.get("messages");
	  if (list != null) {
	    processMessages(list);
	  }
	  list = (List)map.get("sessions");
	  if (list != null) {
	    // Sessions not known yet are created and announced to the client; known ones are updated
	    // in place.
	    Iterator itr = list.iterator();
	    while (itr.hasNext()) {
	      Map params = (Map)itr.next();
	      SessionInfo session = sessions.get(params.get("id"));
	      if (session != null) {
	        sessionUpdated(session, params);
	      }
	      else {
	        session = createSession(params);
	        sessions.put(session.getSessionId(), session);
	        client.sessionCreated(session);
	      }
	    }
	  }
	  list = (List)map.get("contacts");
	  if (list != null) {
	    Iterator itr = list.iterator();
	    while (itr.hasNext()) {
	      ContactInfo contactInfo = buildContactInfo((Map)itr.next());
	      loadAvatar(contactInfo);
	    }
	  }
	  list = (List)map.get("confs");
	  if (list != null) {
	    setConferenceStates(list);
	  }
	}

	private void setConferenceStates(List list) {
	  for (int i = 0; i < list.size(); ++i) {
	    Map m = (Map)list.get(i);
	    SessionInfo session = sessions.get(m.get("id"));
	    if (session != null) {
	      session.setConferenceState(m);
	    }
	  }
	}

	private void processMessages(List list) {
	  // Groups messages by session so each session gets one addMessages call, one delivery report,
	  // one client update and one save.
	  Map sessionsMap = new HashMap();
	  for (int i = 0; i < list.size(); ++i) {
	    Map mmap = (Map)list.get(i);
	    SessionInfo sessionInfo = getSession((String)mmap.get("sessionid"));
	    // Messages for unknown sessions or sessions in status 5 are dropped.
	    if (sessionInfo == null || sessionInfo.getStatus() == 5) {
	      continue;
	    }
	    MessageInfo messageInfo = getMessageInfo(mmap, sessionInfo);
	    List messages = (List)sessionsMap.get(sessionInfo);
	    if (messages == null) {
	      messages = new Vector();
	      sessionsMap.put(sessionInfo, messages);
	    }
	    messages.add(messageInfo);
	  }

	  Iterator itr = sessionsMap.keySet().iterator();
	  while (itr.hasNext()) {
	    SessionInfo sessionInfo = (SessionInfo)itr.next();
	    List messages = (List)sessionsMap.get(sessionInfo);
	    List<MessageInfo> newmess = sessionInfo.addMessages(messages);

	    // send delivery report
	    List delivered = new Vector();
	    for (int i = 0; i < newmess.size(); ++i) {
	      MessageInfo messageInfo = newmess.get(i);
	      if (messageInfo.getStatus() == 1) {
	        client.messageReceived(messageInfo, sessionInfo);
	        // Types 16 and 18 are marked status 2 on arrival; types 8 and 5 never get a delivery
	        // report.
	        if (messageInfo.getType() == 16 || messageInfo.getType() == 18) {
	          messageInfo.setStatus(2);
	        }
	        if (messageInfo.getType() != 8 && messageInfo.getType() != 5) {
	          delivered.add(messageInfo);
	        }
	      }
	      else if (messageInfo.getStatus() == 5) {
	        // A status 5 message whose content has a zero duration is changed to status 12 and
	        // shown to the client.
	        if (messageInfo.getContent().contains("\"duration\":0")) {
	          messageInfo.setStatus(12);
	          client.messageReceived(messageInfo, sessionInfo);
	        }
	      }
	    }

	    if (!delivered.isEmpty()) {
	      try {
	        sendDeliveryReport(sessionInfo, delivered);
	      }
	      catch (Exception e) {
	        toLog(sessionInfo + " sendDeliveryReport: " + e.toString());
	      }
	    }

	    client.sessionUpdated(sessionInfo);
	    // Saves the whole batch received, not only the messages addMessages reported as new.
	    saveSessionMessages(sessionInfo, messages);
	  }
	}

	private void processMessage(Map map) {
	  SessionInfo sessionInfo = getSession((String)map.get("sessionid"));
	  if (sessionInfo != null && sessionInfo.getStatus() != 5) {
	    MessageInfo messageInfo = getMessageInfo(map, sessionInfo);
	    int status = messageInfo.getStatus();
	    if (status == 5) {
	      if (messageInfo.getContent().contains("\"duration\":0")) {
	        messageInfo.setStatus(12);
	        client.messageReceived(messageInfo, sessionInfo);
	      }
	    }
	    // A false result means the message was already present; the stored copy is saved again.
	    if (sessionInfo.addMessage(messageInfo)) {
	      if (status == 1) {
	        client.messageReceived(messageInfo, sessionInfo);

	        // send delivery report
	        if (messageInfo.getType() == 16 || messageInfo.getType() == 18) {
	          messageInfo.setStatus(2);
	        }
	        if (messageInfo.getType() != 8 && messageInfo.getType() != 5) {
	          // Types 16 and 18 were just set to status 2, so only other types reach the report.
	          if (messageInfo.getStatus() == 1) {
	            try {
	              sendDeliveryReport(sessionInfo, messageInfo);
	            }
	            catch (Exception e) {
	              toLog(sessionInfo + " sendDeliveryReport: " + e.toString());
	            }
	          }
	        }
	      }
	      else if (messageInfo.getType() == 18 && messageInfo.getContent().contains("#yourphoto$")) {
	        client.messageReceived(messageInfo, sessionInfo);
	      }
	      saveSessionMessage(sessionInfo, messageInfo);
	      saveObjects();
	    }
	    else {
	      MessageInfo updatedMessage = sessionInfo.getMessage(messageInfo.getId());
	      if (updatedMessage != null) {
	        saveSessionMessage(sessionInfo, updatedMessage);
	      }
	    }
	  }
	}

	private void processCommand(Map map) {
	  // Commands are delivered against a new, empty session and are neither stored nor saved.
	  SessionInfo sessionInfo = new SessionInfo();
	  MessageInfo messageInfo = getMessageInfo(map, sessionInfo);
	  client.messageReceived(messageInfo, sessionInfo);
	}

	private void checkUpdateContent(SessionInfo sessionInfo, MessageInfo messageInfo) {
	  if (messageInfo instanceof FileInfo) {
	    checkNeedLoadFile((FileInfo)messageInfo, sessionInfo);
	  }
	  else if (messageInfo.getType() == 10) {
	    // nothing to update
	  }
	  else if (messageInfo.getType() == 4) {
	    String content = "";
	    // Party ids are comma separated. On finding the current user the session is set to status
	    // 4 and the text becomes only the user's own name; someone leaving by themselves gives
	    // empty text.
	    String[] parties = messageInfo.getContent().split(",");
	    for (int i = 0; i < parties.length; ++i) {
	      if (parties[i].equals(getUserId())) { // myself
	        sessionInfo.setStatus(4);
	        content = myInfo.getName();
	        break;
	      }
	      else if (parties[i].equals(messageInfo.getSenderId())) { // left himself
	        sessionInfo.removeParty(parties[i]);
	        content = "";
	        break;
	      }
	      ContactInfo contactInfo = sessionInfo.removeParty(parties[i]);
	      if (contactInfo == null) {
	        // findContact is used when the party was not in the session; its result is
	        // dereferenced without a null check.
	        contactInfo = findContact(parties[i]);
	      }
	      if (content.length() > 0) {
	        content += ", ";
	      }
	      content += contactInfo.toString();
	      if (!contacts.containsKey(parties[i])) {
	        contacts.put(parties[i], contactInfo);
	      }
	    }
	    messageInfo.setContent(content, 4);
	  }
	  else if (messageInfo.getType() == 3) {
	    String content = "";
	    String[] parties = messageInfo.getContent().split(",");
	    for (int i = 0; i < parties.length; ++i) {
	      if (parties[i].equals(getUserId())) { // myself
	        content = myInfo.getName();
	        break;
	      }
	      ContactInfo contactInfo = findContact(parties[i]);
	      sessionInfo.addParty(contactInfo);
	      if (content.length() > 0) {
	        content += ", ";
	      }
	      content += contactInfo.toString();
	      if (!contacts.containsKey(parties[i])) {
	        contacts.put(parties[i], contactInfo);
	      }
	    }
	    messageInfo.setContent(content, 3);
	  }
	  else if (messageInfo.getType() == 12) {
	    String content = messageInfo.getContent();
	    // Expects "added:" followed by " removed:". The added list is the text between them and
	    // the removed list follows " removed:" (9 characters). Removals are handled first, and if
	    // the current user appears in either list the text becomes only the user's name.
	    int n = content.indexOf("added:") + 6;
	    int m = content.indexOf(" removed:");

	    String[] parties = content.substring(m + 9).split(",");
	    String removed = "";
	    for (int i = 0; i < parties.length; ++i) {
	      if (parties[i].equals(getUserId())) { // myself
	        messageInfo.setContent(myInfo.getName(), 4);
	        return;
	      }
	      ContactInfo contactInfo = sessionInfo.removeParty(parties[i]);
	      if (contactInfo == null) {
	        contactInfo = findContact(parties[i]);
	      }
	      if (removed.length() > 0) {
	        removed += ",";
	      }
	      removed += contactInfo.toString();
	      if (!contacts.containsKey(parties[i])) {
	        contacts.put(parties[i], contactInfo);
	      }
	    }

	    parties = content.substring(n,  m).split(",");
	    String added = "";
	    for (int i = 0; i < parties.length; ++i) {
	      if (parties[i].equals(getUserId())) { // myself
	        messageInfo.setContent(myInfo.getName(), 3);
	        return;
	      }
	      ContactInfo contactInfo = findContact(parties[i]);
	      sessionInfo.addParty(contactInfo);
	      if (added.length() > 0) {
	        added += ",";
	      }
	      added += contactInfo.toString();
	      if (!contacts.containsKey(parties[i])) {
	        contacts.put(parties[i], contactInfo);
	      }
	    }

	    messageInfo.setContent("added:" + added + " removed:" + removed, 12);
	  }
	}

	private void checkNeedLoadFile(FileInfo fileInfo, SessionInfo sessionInfo) {

	  // load file if needed
	  if (fileInfo.isLoaded() || fileInfo.getStatus() != 1) {
	    return;
	  }
	  String filename = fileInfo.getFilename();
	  if (filename == null) {
	    return;
	  }

	  int n = filename.lastIndexOf('.');
	  if (n == -1) {
	    return;
	  }

	  if (fileInfo.isSound()) {
	    if (sessionInfo.isAutoPlayback()) {
	      // When the session plays audio automatically, the file is played once the transfer ends
	      // with the file loaded.
	      fileInfo.addTransfrerListener(new FileTransferListener() {
	        public void transferStarted(FileInfo fileInfo) {}
	        public void transferProgress(FileInfo fileInfo) {}
	        public void transferEnded(FileInfo fileInfo) {
	          if (fileInfo.isLoaded()) {
	            try {
	              server.playFile(fileInfo.getFile());
	            }
	            catch (Exception e) {
	              e.printStackTrace();
	            }
	          }
	        }
	      });
	    }
	    // Type 13 sound files go to the audio directory and other sounds go to the files
	    // directory.
	    File dir = fileInfo.getType() == 13 ? client.getAudioDir() : client.getFilesDir();
	    File file = new File(dir, fileInfo.getFilename());
	    if (!isInsideDir(dir, file)) {
	      return;
	    }
	    fileInfo.setLoading(true);
	    loadFile(file, fileInfo);
	  }
	  else if (fileInfo.isImage()) {
	    Boolean b = (Boolean)localProperties.get("preview");
	    // Image previews load unless the "preview" property is set to false.
	    if (b == null || b) { // default true
	      // check global sharedocs option
	      Boolean share = (Boolean)localProperties.get("sharedocs");
	      File dir = client.getImagesDir();
	      // The preview is stored under the file name plus ".jpg".
	      File file = new File(dir, filename + ".jpg");
	      if (!isInsideDir(dir, file)) {
	        return;
	      }
	      fileInfo.setLoading(true);
	      loadFile(file, fileInfo);
	    }
	  }
	  else if (fileInfo.isVideo()) {
	    File dir = client.getVideoDir();
	    File file = new File(dir, fileInfo.getFilename());
	    if (!isInsideDir(dir, file)) {
	      return;
	    }
	    fileInfo.setLoading(true);
	    loadFile(file, fileInfo);
	  }
	}

	private static boolean isInsideDir(File dir, File file) {
	  try {
	    // Resolves "." and ".." so a filename like "../x" that leaves dir fails the prefix test
	    // below; a null dir is taken as the working directory.
	    String base = (dir != null ? dir : new File("")).getCanonicalPath();
	    // The trailing separator stops a sibling such as "images2" from passing as inside
	    // "images".
	    if (!base.endsWith(File.separator)) {
	      base += File.separator;
	    }
	    return file.getCanonicalPath().startsWith(base);
	  }
	  catch (IOException e) {
	    return false;
	  }
	}

}
