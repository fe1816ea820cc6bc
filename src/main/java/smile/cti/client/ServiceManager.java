package smile.cti.client;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import smile.cti.phone.audio.AudioSystem;
import smile.util.Utils;

/////////////////////////////////////////////////////////////////////////////
//
//  ServiceManager
//
/////////////////////////////////////////////////////////////////////////////
public abstract class ServiceManager{
	/**
	 * SimpleDateFormat is not thread-safe, so these shared instances need external synchronization
	 * if they are used from timer or network threads.
	 */
	public static final SimpleDateFormat DAYTIME_FORMAT = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("MM.dd HH.mm.ss");

	protected ClientConnector client;
	protected ServerConnector server;
	private List<LineInfo> lines;
	protected FileLoader fileLoader;
	protected boolean localConfmode;

	private Map localProperties;
	private Map serviceProperties;

	private ContactInfo myInfo;
	private String userlogin;
	private File homedir;
	private File filedir;
	private Map timerTasks;
	private long deltaTime;
	private long lastSavedTime;
	private long lastSavingTime;
	private long lastRegistrationTime;
	private int messagesByRequest = 15;

	private Map<String,ContactInfo> contacts;
	private Map<String,SessionInfo> sessions;
	private Map<String,CallHistory> callsHistory;
	private List<ContactGroup> groups;

	private boolean nolocalStorage;
	private boolean startingOnline;
	private boolean startedOnline;
	private boolean online;

	private TimerTask unsentTask;
	private TimerTask saveTask;

	private List subjects;
	private List tags;

	public static final int LOG_SIZE = 10000;

	//
	//  Message event types
	//
	public static final int EVENT_MESSAGE_INCOMING_NEW      = 1;
	public static final int EVENT_MESSAGE_INCOMING          = 2;
	public static final int EVENT_MESSAGE_OUTGOING_NEW      = 3;
	public static final int EVENT_MESSAGE_OUTGOING          = 4;

	//
	//  Call(voice only) event types
	//
	public static final int EVENT_CALL_INCOMING             = 5;
	public static final int EVENT_CALL_OUTGOING             = 6;

	//
	//  Videocall event types
	//
	public static final int EVENT_VIDEOCALL_INCOMING        = 7;
	public static final int EVENT_VIDEOCALL_OUTGOING        = 8;

	//
	//  Conference event types
	//
	public static final int EVENT_CONFERENCE_CALL           = 9;
	public static final int EVENT_CONFERENCE_CHAT           = 10;

	//
	//  New missed call event type
	//
	public static final int EVENT_CALL_MISSED_NEW           = 12;

	//
	//  Missed call event types
	//
	public static final int EVENT_CALL_INCOMING_MISSED      = 13;
	public static final int EVENT_CALL_OUTGOING_MISSED      = 14;

	//
	//  Contact event types
	//
	public static final int EVENT_SUBSCRIPTION_REQUEST      = 15;
	public static final int EVENT_SUBSCRIPTION_ACCEPT       = 16;
	public static final int EVENT_SUBSCRIPTION_REJECT       = 17;
	public static final int EVENT_INVITATION                = 18;
	public static final int EVENT_INVITATION_ACCEPT         = 19;
	public static final int EVENT_INVITATION_REJECT         = 20;
	public static final int EVENT_LOG_ON                    = 21;
	public static final int EVENT_LOG_OFF                   = 22;

	//
	//  Conference state codes
	//
	public static final int EVENT_CONFERENCE_ADD     = 1;
	public static final int EVENT_CONFERENCE_REMOVE  = 2;
	public static final int EVENT_CONFERENCE_DROPPED = 3;

	//
	//  Command names
	//
	public static final String METHOD_CHECK_UPDATES         = "checkUpdates";
	public static final String METHOD_LOAD_OBJECTS          = "loadObjects";

	/**
	 * The trailing underscore is part of the wire name.
	 */
	public static final String METHOD_SEND_MESSAGE          = "sendMessage_";
	public static final String METHOD_UPDATE_MESSAGE        = "updateMessage";
	public static final String METHOD_DELETE_MESSAGE        = "deleteMessage";
	public static final String METHOD_DELETE_MESSAGES       = "deleteMessages";
	public static final String METHOD_REMOVE_MESSAGES       = "removeMessages";
	public static final String METHOD_MARK_MESSAGES         = "markMessages";
	public static final String METHOD_MESSAGE_DELIVERED     = "messageDelivered";
	public static final String METHOD_MESSAGE_READ          = "messageRead";
	public static final String METHOD_MESSAGE_SHOWN         = "messageShown";
	public static final String METHOD_MESSAGE_UPDATED       = "messageUpdated";
	public static final String METHOD_MESSAGE_DELETED       = "messageDeleted";
	public static final String METHOD_MESSAGE_TYPED         = "messageTyped";
	public static final String METHOD_GET_MESSAGE_STATUS    = "getMessageStatus";

	public static final String METHOD_SET_STATE             = "setState";
	public static final String METHOD_UPDATE_SESSION        = "updateSession";
	public static final String METHOD_CREATE_SESSION        = "createSession";
	public static final String METHOD_CLOSE_SESSION         = "closeSession";
	public static final String METHOD_OPEN_SESSION          = "openSession";
	public static final String METHOD_SESSION_UPDATED       = "sessionUpdated";
	public static final String METHOD_SESSION_DELETED       = "sessionDeleted";
	public static final String METHOD_GET_SESSION           = "getSession";

	public static final String METHOD_FIND_CONTACT          = "findContact";
	public static final String METHOD_INVITE_CONTACT        = "inviteContact";

	public static final String METHOD_CONTACT_REQUEST       = "contactRequest";
	public static final String METHOD_CONTACT_ACCEPT        = "contactAccept";
	public static final String METHOD_CONTACT_REJECT        = "contactReject";
	public static final String METHOD_CONTACT_REQUESTED     = "contactRequested";
	public static final String METHOD_CONTACT_ACCEPTED      = "contactAccepted";
	public static final String METHOD_CONTACT_REJECTED      = "contactRejected";
	public static final String METHOD_CONTACT_CREATED       = "contactCreated";
	public static final String METHOD_CONTACT_UPDATED       = "contactUpdated";
	public static final String METHOD_CONTACT_DELETED       = "contactDeleted";

	public static final String METHOD_GET_PROFILE           = "getProfile";
	public static final String METHOD_GET_USERINFO          = "getUserInfo";
	public static final String METHOD_SET_USERINFO          = "setUserInfo";
	public static final String METHOD_ADD_USER_CONTACT      = "addUserContact";
	public static final String METHOD_UPDATE_USER_CONTACT   = "updateUserContact";
	public static final String METHOD_REMOVE_USER_CONTACT   = "removeUserContact";

	public static final String METHOD_SET_PASSWORD          = "setUserPassword";
	public static final String METHOD_SET_USER_PROPERTIES   = "setUserProperties";
	public static final String METHOD_GET_USER_PROPERTIES   = "getUserProperties";

	public static final String METHOD_GET_CONTACTS          = "getContacts";
	public static final String METHOD_GET_CONTACT           = "getContact";
	public static final String METHOD_GET_CALLS             = "getCalls";
	public static final String METHOD_GET_EVENTS            = "getEvents";
	public static final String METHOD_GET_GROUPS            = "getGroups";
	public static final String METHOD_GET_DEVICES           = "getDevices";
	public static final String METHOD_GET_SESSIONS          = "getSessions";
	public static final String METHOD_GET_MESSAGES          = "getMessages";
	public static final String METHOD_GET_FILES             = "getFiles";

	public static final String METHOD_REGISTRATION_REQUEST  = "registrationRequest";
	public static final String METHOD_REGISTRATION_COMPLETE = "registrationComplete";

	public static final String METHOD_CREATE_GROUP          = "createGroup";
	public static final String METHOD_UPDATE_GROUP          = "updateGroup";
	public static final String METHOD_DELETE_GROUP          = "deleteGroup";
	public static final String METHOD_CREATE_CONTACT        = "createContact";
	public static final String METHOD_UPDATE_CONTACT        = "updateContact";
	public static final String METHOD_DELETE_CONTACT        = "deleteContact";
	public static final String METHOD_MERGE_CONTACTS        = "mergeContacts";
	public static final String METHOD_IMPORT_CONTACTS       = "importContacts";
	public static final String METHOD_EXPORT_CONTACTS       = "exportContacts";
	public static final String METHOD_UPDATE_CONTACT_INFO   = "updateContactInfo";
	public static final String METHOD_UPDATE_CONTACT_STATUS = "updateContactStatus";

	public static final String METHOD_CONFERENCE_CREATED    = "conferenceCreated";
	public static final String METHOD_CONFERENCE_DELETED    = "conferenceDeleted";
	public static final String METHOD_CONFERENCE_UPDATED    = "conferenceUpdated";
	public static final String METHOD_CONFERENCE_UPDATE_REQUEST = "conferenceUpdateRequest";
	public static final String METHOD_GET_CONFERENCE_CALLS  = "getConferenceCalls";

	public static final String METHOD_CALL_REPORT            = "callReport";
	public static final String METHOD_SET_RECORDING_STATE    = "setRecordingState";
	public static final String METHOD_VOICE_RECORDING        = "voiceRecording";
	public static final String METHOD_DELETE_FILE            = "deleteFile";
	public static final String METHOD_DELETE_FILES           = "deleteFiles";
	public static final String METHOD_DELETE_RECORD          = "deleteRecord";
	public static final String METHOD_GET_CHANNEL_STATE      = "getChannelState";
	public static final String METHOD_MICROPHONE_STATE       = "microphoneState";
	public static final String METHOD_SPEAKER_STATE          = "speakerState";
	public static final String METHOD_DEVICE_INFO            = "deviceInfo";
	public static final String METHOD_CUSTOM_EXTENSION       = "customExtension";
	public static final String METHOD_BILLING_EXTENSION      = "billingExtension";
	public static final String METHOD_IMAGE_CHANGED          = "imageChanged";
	public static final String METHOD_STATE_CHANGED          = "stateChanged";
	public static final String METHOD_SET_DEVICE_TOKEN       = "setDeviceToken";
	public static final String METHOD_DELETE_CALL_HISTORY    = "deleteCallHistory";
	public static final String METHOD_GET_CHAT_REQUEST       = "getChatRequest";
	public static final String METHOD_ACCEPT_CHAT_REQUEST    = "acceptChatRequest";
	public static final String METHOD_ACCEPT_TASK            = "acceptTask";

	/**
	 * The period codes run in reverse, with a shorter span getting a larger number, from day = 4
	 * down to year = 1.
	 */
	public static final int ONE_DAY   = 4;
	public static final int ONE_WEEK  = 3;
	public static final int ONE_MONTH = 2;
	public static final int ONE_YEAR  = 1;

	public static final String NAME_AVATAR = "$AVATAR$";
	public static final String VMAIL_GREETING = "$voicemail_greeting$.wav";
	
	public static final String EXPORT_CONTACTS          = "exportContacts";

	public static final String SHOW_STATUS              = "showstatus";
	public static final String SEND_DELIVERY_REPORT     = "senddeliveryreport";
	public static final String PREVIEW                  = "preview";
	public static final String SHARE_DOCS               = "sharedocs";
	public static final String SHOW_AVATAR              = "showavatar";
	public static final String POPUP_WINDOWS            = "popupwindows";
	public static final String INCLUSION_WINDOWS        = "inclusionwindows";
	public static final String UNLOCK_SCREEN            = "unlockscreen";
	public static final String OUTGOING_MESS_NOTIFY     = "outgoingmessnotify";
	public static final String SYSTEM_NOTIFY            = "systemnotify";
	public static final String VIDEO_CALL               = "videocall";
	public static final String ENTER_KEY                = "enterkey";
	public static final String AUTOLOAD_MEDIA           = "autoloadmedia";
	/**
	 * The key string is spelled "savemadiaincloud", and stored properties use it exactly as
	 * written.
	 */
	public static final String SAVE_MEDIA_IN_CLOUD      = "savemadiaincloud";
	public static final String SHOW_M1_TOOLBAR          = "showm1toolbar";
	public static final String WIFI_POLICY              = "wifipolicy";
	public static final String CONNECT_TO_M1            = "connecttom1";
	public static final String LIVETV_CAMERA            = "livetvcamera";
	public static final String TERMINAL_TYPE            = "terminalType";
	public static final String NEARBY_USERS_LIST        = "nearbyUsersList";
	public static final String SERVICE_TRUNK_NAME       = "serviceTrunkName";
	public static final String ALWAYS_ONLINE            = "alwaysonline";
	public static final String NO_LOCAL_COPY            = "nolocalcopy";
	public static final String LOCAL_COPY               = "localcopy";

	public static final String APNS                     = "apns";
	public static final String APNS_DEV                 = "apns_dev";
	public static final String APNS_VOIP                = "apns_voip";
	public static final String APNS_VOIP_DEV            = "apns_voip_dev";
	public static final String GCM                      = "gcm";

	///////////////////////////////////////////////////////////////////
	//
	//  Creates ServiceManager
	//
	///////////////////////////////////////////////////////////////////
	public ServiceManager(final ClientConnector client){
		this.client = client;
		lines = new Vector<LineInfo>();
		timerTasks = new HashMap();
		localProperties = new HashMap();
		serviceProperties = new HashMap();

		// File transfers go through this loader. The 10 is passed through to FileLoader unchanged.
		fileLoader = new FileLoader(this,10);

		// Per-user data lives under "<user.home>/.m1/<host>/<user>". Only the top directory is
		// created here; the rest is created in setUserDir.
		homedir = new File(System.getProperty("user.home") + "/.m1");
		if (!homedir.exists()) homedir.mkdir();

		groups = new Vector<ContactGroup>();
		contacts = new HashMap<String,ContactInfo>();
		sessions = new HashMap<String,SessionInfo>();
		callsHistory = new HashMap<String,CallHistory>();

		toLog(this+" created");
	}

	///////////////////////////////////////////////////////////////////
	//
	//  Sets the server connector and loads properties
	//
	///////////////////////////////////////////////////////////////////
	public void setServerConnector(ServerConnector server){
		this.server = server;
		// Properties are loaded only once the server connector is set, so this must be called
		// before anything that reads them.
		loadProperties();
	}

	protected File getHomeDir(){
		return homedir;
	}

	private void setUserDir(String server, String user){
		// Drops a ":port" suffix so the same host shares one directory whatever the port, for
		// example "host:5060" gives "host/<user>".
		int n = server.indexOf(':');
		if (n != -1){
			server = server.substring(0,n);
		}
		filedir = new File(homedir,server+"/"+user);
		if (!filedir.exists()) filedir.mkdirs();
	}

	/**
	 * Resolves a per-user file and rejects any name whose canonical path falls outside the user
	 * directory, for example one containing "../". The trailing separator is added so that a
	 * sibling directory sharing the prefix, such as "user2" next to "user", does not pass the
	 * startsWith test.
	 */
	private File getUserFile(String name) throws IOException {
		File dir = filedir == null ? new File(".") : filedir;
		// The file is built from filedir even when the check base is "."; with filedir null this
		// resolves against the working directory, which matches the base.
		File file = new File(filedir,name);
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		if (!file.getCanonicalPath().startsWith(base)){
			throw new IOException("Invalid file name: "+name);
		}
		return file;
	}

	///////////////////////////////////////////////////////////////////
	//
	//  Objects
	//
	///////////////////////////////////////////////////////////////////
	private void loadObjects(){
		toLog(this+": loadObjects");
		File file = new File(filedir,"objects.ser");
		try{
			// Every field is replaced together from one snapshot. Any failure, whether a missing
			// file, a bad cast or a null timestamp unboxing, falls to the catch and resets all of
			// them.
			Map localObjects = (Map)loadObject(file);
			lastSavedTime = (Long)localObjects.get("timestamp");
			deltaTime     = (Long)localObjects.get("delta");
			myInfo        = (ContactInfo)localObjects.get("profile");
			groups        = (List)localObjects.get("groups");
			contacts      = (Map)localObjects.get("contacts");
			sessions      = (Map)localObjects.get("sessions");
			callsHistory  = (Map)localObjects.get("callsHistory");
			toLog(this+": loadObjects: timestamp="+lastSavedTime);
		}catch(Throwable e){
			toLog(this+": loadObjects: "+e);
			// Deletes the unreadable snapshot and starts from empty collections with a zero
			// timestamp, so the next save writes a fresh file instead of failing on the same one
			// each time.
			file.delete();
			lastSavedTime = 0;
			deltaTime = 0;
			myInfo = null;
			groups = new Vector<ContactGroup>();
			contacts = new HashMap<String,ContactInfo>();
			sessions = new HashMap<String,SessionInfo>();
			callsHistory = new HashMap<String,CallHistory>();
		}
	}

	private void saveObjects(){
		// Coalesces saves: while a task is pending, further calls only return, so one write at
		// most is queued at a time. saveObjects_ clears saveTask first so the next call can
		// schedule again.
		if (saveTask != null) return;
		saveTask = new TimerTask(){
			public void run(){
				saveObjects_();
			}
		};
		toLog("saveObjects ");
		Utils.getTimer().schedule(saveTask,9000);
		lastSavingTime = getServerTime();
	}

	private void saveObjects_(){
		saveTask = null;
		long now = getServerTime();
		toLog("saveObjects nolocalStorage="+nolocalStorage+
		" (now-lastSavingTime > 12000)="+(now-lastSavingTime > 12000)+
		" now="+now+" lastSavingTime="+lastSavingTime);

		// Skips the write when local storage is off, or when a newer saveObjects call has moved
		// lastSavingTime more than 12000 ms past this run's start. With the 9000 ms delay, a run
		// at 21000 ms after a call at 0 with no later call does not save, because 21000 is greater
		// than 12000.
		if (nolocalStorage || now-lastSavingTime > 12000) return;
		// Keeps the previous timestamp so a failed write can restore it, and lastSavedTime then
		// still names the snapshot that is actually on disk.
		long bakTime = lastSavedTime;
		lastSavedTime = now;
		Map localObjects = new HashMap();
		localObjects.put("timestamp",new Long(lastSavedTime));
		localObjects.put("delta",new Long(deltaTime));
		localObjects.put("profile",myInfo);
		localObjects.put("groups",groups);
		localObjects.put("contacts",contacts);
		localObjects.put("sessions",sessions);
		localObjects.put("callsHistory",callsHistory);

		toLog("saveObjects timestamp="+lastSavedTime+" dir="+filedir);

		try{
			File file = new File(filedir,"objects.ser");
			saveObject(file,localObjects);
			toLog("saveObjects file size="+file.length());
		}catch(Exception e){
			toLog("saveObjects: "+e+" "+localObjects);
			lastSavedTime = bakTime;
		}
	}

	//
	//  Sessions
	//
	private Iterator sessionsIterator(){
		// Iterates a shallow copy of the map, so callers can add or remove sessions while walking
		// it without a ConcurrentModificationException. The SessionInfo objects themselves are
		// shared, not copied. The cast assumes sessions is a HashMap, which holds for the
		// constructor and the fallback path but not necessarily for a deserialized map.
		Map clone = (Map)((HashMap)sessions).clone();
		return clone.values().iterator();
	}

	private List loadSessionMessages(SessionInfo sessionInfo){
		if (nolocalStorage || sessionInfo.getSessionId() == null) return null;
		try{
			File file = getUserFile(sessionInfo.getSessionId());
			if (!file.exists()) return null;
			return (List)loadObject(file);

		}catch(Exception e){
			toLog("loadSessionMessages: "+e);
			return null;
		}
	}

	private void saveSessionMessages(SessionInfo sessionInfo, List<MessageInfo> update){
		// Only sessions still present in the map are persisted, so updates for a session already
		// removed do not recreate its file. An empty update writes nothing.
		if (nolocalStorage || update.isEmpty() || !sessions.containsKey(sessionInfo.getSessionId())) return;

		// Locks on the SessionInfo so concurrent load-modify-write cycles on the same session file
		// cannot lose each other's changes. Every method that rewrites a session file takes this
		// same lock.
		synchronized(sessionInfo){
			List<MessageInfo> stored = loadSessionMessages(sessionInfo);
			// With no stored file yet, the session's in-memory message list is written as the
			// initial content instead of the update alone.
			if (stored == null){
				stored = sessionInfo.getMessages();
			}else{
				for(int i=0; i<update.size(); i++){
					MessageInfo mi = update.get(i);
					//  status 8: message deleted
					if (mi.getStatus() == 8){
						stored.remove(update.get(i));
					}else{
						int n = stored.indexOf(mi);
						if (n == -1){
							stored.add(mi);
						}else{
							stored.set(n,mi);
						}
					}
				}
				Collections.sort(stored);
			}
			try{
				if (sessionInfo != null && sessionInfo.getSessionId() != null){
					saveObject(getUserFile(sessionInfo.getSessionId()),stored);
				}
				toLog(sessionInfo+" saveSessionMessages "+update.size()+" stored="+stored.size());
			}catch(Exception e){
				toLog(sessionInfo+" saveSessionMessages sessionid="+sessionInfo.getSessionId()+" error="+e);
				e.printStackTrace();
			}
		}
	}

	private void saveSessionMessage(SessionInfo sessionInfo, MessageInfo mi){
		if (nolocalStorage) return;

		synchronized(sessionInfo){
			List<MessageInfo> stored = loadSessionMessages(sessionInfo);
			if (stored == null) stored = new Vector<MessageInfo>();
			int n = stored.indexOf(mi);
			if (n == -1){
				stored.add(mi);
				//  remove previous session menu
				if (stored.size() > 1){
					MessageInfo prevmess = stored.get(stored.size()-2);
					if (prevmess instanceof MenuInfo){
						((MenuInfo)prevmess).removeMenu();
					}
				}
			}else{
				stored.set(n,mi);
			}
			try{
				saveObject(getUserFile(sessionInfo.getSessionId()),stored);
			}catch(Exception e){
				toLog("saveSessionMessage: "+e);
			}
		}
	}

	private void removeSessionMessages(SessionInfo sessionInfo, List<MessageInfo> update){
		if (nolocalStorage) return;

		synchronized(sessionInfo){
			List<MessageInfo> stored = loadSessionMessages(sessionInfo);
			// With no stored file there is nothing to remove, and no empty file is created.
			if (stored == null) return;
			// A null update list clears every stored message for the session, while an empty list
			// changes nothing but still rewrites the file.
			if (update == null){
				stored.clear();
			}else{
				for(int i=0; i<update.size(); i++){
					stored.remove(update.get(i));
				}
			}
			try{
				saveObject(getUserFile(sessionInfo.getSessionId()),stored);
			}catch(Exception e){
				toLog("removeSessionMessages: "+e);
			}
		}
	}

	private void removeSessionMessage(SessionInfo sessionInfo, MessageInfo mi){
		if (nolocalStorage) return;

		synchronized(sessionInfo){
			List<MessageInfo> stored = loadSessionMessages(sessionInfo);
			if (stored == null) return;
			stored.remove(mi);
			try{
				saveObject(getUserFile(sessionInfo.getSessionId()),stored);
			}catch(Exception e){
				toLog("removeSessionMessage: "+e);
			}
		}
	}

	//
	//  CallsHistory
	//
	private List loadCallsHistory(CallHistory callHistory){
		if (nolocalStorage) return null;
		try{
			// Call history files are named by contact id in the same directory as session files
			// named by session id, so the two id spaces must not collide.
			File file = getUserFile(callHistory.getContactId());
			if (!file.exists()) return null;
			return (List)loadObject(file);

		}catch(Exception e){
			toLog("loadCallsHistory: "+e);
			return null;
		}
	}

	private void saveCallsHistory(CallHistory callHistory){
		if (nolocalStorage) return;
		try{
			saveObject(getUserFile(callHistory.getContactId()),callHistory.getCalls());
		}catch(Exception e){
			toLog("saveCallsHistory: "+e);
		}
	}

	///////////////////////////////////////////////////////////////////
	//
	//  Audio
	//
	///////////////////////////////////////////////////////////////////
	public void setAudioDevice(AudioSystem audio){
		server.setAudioDevice(audio);
	}

	public void setSystemSoundsDir(String dir){
		server.setSystemSoundsDir(dir);
	}


	///////////////////////////////////////////////////////////////////
	//
	//  Commands
	//
	///////////////////////////////////////////////////////////////////
	public Map sendCommand(String server, String method, Map params) throws Exception {
		return fileLoader.sendCommand(server, method, params);
	}

	public Object sendCommand(String method, Map params) throws Exception {
		// Server commands fail fast while offline, with an IllegalStateException carrying
		// "NotConnected". The three-argument overload goes through fileLoader instead and has no
		// such check.
		if (!online){
			throw new IllegalStateException("NotConnected");
		}
		return server.sendCommand(method, params);
	}

	public void sendIndication(String method, Map params) throws Exception {
		if (!online){
			throw new IllegalStateException("NotConnected");
		}
		server.sendIndication(method, params);
	}
}
