/*
 * Keeps a local copy of the signed-in user's profile, contacts, groups, chat sessions, messages
 * and call history, saves it with Java serialization under a folder per server and per user, and
 * keeps it in step with the server. Requests go out through sendCommand or sendIndication, which
 * both refuse to run while the connection is not online. Server pushes come back through
 * processCommand, which routes each method name to a handler that edits the shared maps. Sign-in
 * tries the server first and falls back to locally stored credentials and cached objects. Call,
 * audio, video and conference controls are thin relays to the ServerConnector, so
 * setServerConnector must run before any of them.
 */
package smile.cti.client;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.Vector;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.smile.JSONObject;
import smile.cti.phone.Line;
import smile.cti.phone.LinePane;
import smile.cti.phone.PhoneDevice;
import smile.cti.phone.audio.AudioSystem;
import smile.cti.phone.video.DisplayPane;
import smile.util.ConnectionInfo;
import smile.util.ResourceStore;
import smile.util.Utils;

/////////////////////////////////////////////////////////////////////////////
//
//  ServiceManager
//
/////////////////////////////////////////////////////////////////////////////
/**
 * Client-side cache of the signed-in user's contacts, groups and sessions, kept in step with the
 * server through sendCommand (request with a result) and sendIndication (one-way notice). Local
 * state is changed only after the server call returns without throwing, so a failed call leaves
 * the cache untouched.
 *
 * Client-side coordinator for chat sessions, contacts, activities and conferences; relays requests
 * to the server through sendIndication/sendCommand and keeps local caches of sessions, contacts
 * and call history keyed by id.
 *
 * Keeps the client's local view of contacts, chat sessions and call history in maps and updates
 * them from server event maps; saving and server calls are left to subclasses.
 */
public abstract class ServiceManager{
	/**
	 * Shared formatter for autoanswer times. Parsing "HH:mm" gives a Date on 1 January 1970 in the
	 * default time zone, so parse(format(now)) yields today's time of day on that same base date,
	 * which is how setAllowAutoanswer and setTimerTask compare times.
	 */
	public static final SimpleDateFormat DAYTIME_FORMAT = new SimpleDateFormat("HH:mm");
	/**
	 * Month.day hour.minute.second pattern, for example "03.14 09.05.07".
	 */
	public static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("MM.dd HH.mm.ss");

	/**
	 * UI-side callbacks, plus the source of the terminal id, the storage folders and the country
	 * code used throughout this class.
	 */
	protected ClientConnector client;
	/**
	 * Transport to the server and the phone device behind it; it stays null until
	 * setServerConnector, and nearly every relay method below uses it directly.
	 */
	protected ServerConnector server;
	/**
	 * Holds one LineInfo for each line made by createLinePane; conference and recording handlers
	 * find their line by scanning this list in order.
	 */
	private List<LineInfo> lines;
	/**
	 * Uploads and downloads files. It is built with this manager and 10 in the constructor, and
	 * initOnline fills in its server, proxy, user name and password.
	 */
	protected FileLoader fileLoader;
	/**
	 * Not assigned in this class, so it stays false unless a subclass sets it. When true,
	 * dropFromConference reports removals itself and contactStatusChanged skips its conference
	 * cleanup.
	 */
	protected boolean localConfmode;

	/**
	 * Settings map serialized to properties.ser in homedir. It holds the sign-in keys "server",
	 * "proxy", "login", "password", "termpass", "passwords" and "signout" as well as UI options.
	 * loadProperties replaces the whole map, so any reference taken earlier goes stale.
	 */
	private Map localProperties;  // locally saved user params
	/**
	 * Replaced as a whole by the "service" map of a loadObjects reply, and read only through
	 * getServiceProperty.
	 */
	private Map serviceProperties;

	/**
	 * Profile of the signed-in user. It is also compared against contacts and party ids so the
	 * user is skipped, and it is null until signUp, initProfile or loadObjects fills it.
	 */
	private ContactInfo myInfo;
	/**
	 * Login of the current session. While it is non-null, signIn and signUp sign out first unless
	 * the same user is already online.
	 */
	private String userlogin;
	private File homedir;
	/**
	 * Set by setUserDir to homedir/<host>/<login>. Session message files, call history files and
	 * objects.ser all live here.
	 */
	private File filedir;  // directory for saving messages etc
	/**
	 * Maps "Autoanswer On" and "Autoanswer Off" to their daily TimerTask, so setting either key
	 * again cancels the old task before scheduling a new one.
	 */
	private Map timerTasks;
	/**
	 * Local clock minus server clock in milliseconds, taken from "systime" in the loadObjects
	 * reply. For example, local 1,000,500 and server 1,000,000 give 500.
	 */
	private long deltaTime;
	/**
	 * Server time of the last successful objects.ser write. It is sent as "since" to loadObjects,
	 * and initOnline hands it to initLoad, so the server returns only later changes.
	 */
	private long lastSavedTime;
	/**
	 * Server time at which saveObjects last scheduled a write; saveObjects_ measures its delay
	 * against it.
	 */
	private long lastSavingTime;
	/**
	 * Local time of the last connectionSet. signIn treats a connection less than 30 s old as
	 * already signed in.
	 */
	private long lastRegistrationTime;
	/**
	 * Page size used when loading older messages or searching them on the server.
	 */
	private int messagesByRequest = 15;

	/**
	 * Keyed by user id, and also by local id (extid), ext or raw numbers, so one ContactInfo can
	 * sit under several keys and values() can return it more than once.
	 */
	private Map<String,ContactInfo> contacts;
	/**
	 * Mostly keyed by session id. Sessions with status -3 built locally for an unknown contact are
	 * not stored here, and neither are sessions built for posts or activities.
	 */
	private Map<String,SessionInfo> sessions;  // sessionid -> SessionInfo map
	/**
	 * Keyed by contact id for normal calls and by conference id for conference calls from
	 * getConferenceCalls.
	 */
	private Map<String,CallHistory> callsHistory;
	/**
	 * Ordered: createGroup inserts new groups before the first permanent one, and addGroup
	 * appends.
	 */
	private List<ContactGroup> groups;

	/**
	 * When true, no session or call files are read or written, no objects.ser write happens, and
	 * failed registrations rethrow instead of falling back offline. It is set from the
	 * "nolocalcopy" and "localcopy" properties by checkPropertyAction.
	 */
	private boolean nolocalStorage;
	/**
	 * Set when an attempt to go online failed before startedOnline. The next connectionSet then
	 * retries initOnline on a new thread.
	 */
	private boolean startingOnline;
	/**
	 * True once initOnline has completed. After that, connectionSet only catches up through
	 * getEvents instead of reloading everything.
	 */
	private boolean startedOnline;
	/**
	 * Set by connectionSet and cleared by connectionLost. While it is false, sendCommand and
	 * sendIndication throw IllegalStateException("NotConnected").
	 */
	private boolean online;

	/**
	 * Pending check for unsent messages. While it is non-null, setUnsentTask refuses to schedule
	 * another one.
	 */
	private TimerTask unsentTask;
	/**
	 * Pending delayed save. While it is non-null, further saveObjects calls return without
	 * scheduling.
	 */
	private TimerTask saveTask;

	/**
	 * Last lists fetched by getActivitySubjects and getTags; each is replaced by an empty Vector
	 * when its request fails.
	 */
	private List subjects;
	private List tags;

	/**
	 * Log file size in bytes beyond which toLog rotates the log and uploads it, but only when
	 * fully online.
	 */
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
	/**
	 * These conference codes reuse the numbers of the message event types. They go out as the
	 * "event" of conferenceUpdated, and on receipt only ADD is told apart: any other code removes
	 * the party.
	 */
	public static final int EVENT_CONFERENCE_REMOVE  = 2;
	public static final int EVENT_CONFERENCE_DROPPED = 3;

	//
	//  Command names
	//
	public static final String METHOD_CHECK_UPDATES         = "checkUpdates";
	public static final String METHOD_LOAD_OBJECTS          = "loadObjects";

	/**
	 * The trailing underscore is part of the name, and sendMessage sends this exact text.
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
	 * Period codes run backwards, so a shorter span has a larger number.
	 */
	public static final int ONE_DAY   = 4;
	public static final int ONE_WEEK  = 3;
	public static final int ONE_MONTH = 2;
	public static final int ONE_YEAR  = 1;

	/**
	 * Resource name of the user's own avatar. deleteAvatar prefixes it with "<userid>-", and
	 * loadAvatar queries it with "?userid=".
	 */
	public static final String NAME_AVATAR = "$AVATAR$";
	public static final String VMAIL_GREETING = "$voicemail_greeting$.wav";
	
	public static final String EXPORT_CONTACTS          = "exportContacts";

	/**
	 * Keys into localProperties. setProperty and checkPropertyAction act on some of them when they
	 * change: showstatus, sharedocs, nolocalcopy, localcopy and terminalType.
	 */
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
	 * The stored key text is "savemadiaincloud", and saved properties use exactly that spelling.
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
		// Every cache starts empty here, so getters work before sign-in; the server connector is
		// not set here and must come from setServerConnector.
		this.client = client;
		lines = new Vector<LineInfo>();
		timerTasks = new HashMap();
		localProperties = new HashMap();
		serviceProperties = new HashMap();

		// FileLoader receives this manager and 10 here; its server and credentials are filled in
		// later by initOnline.
		fileLoader = new FileLoader(this,10);

		// Local data lives in ".m1" under the user's home folder. mkdir creates only that last
		// level, and its result is not checked.
		homedir = new File(System.getProperty("user.home") + "/.m1");
		if (!homedir.exists()) homedir.mkdir();

		groups = new Vector<ContactGroup>();
		contacts = new HashMap<String,ContactInfo>();
		sessions = new HashMap<String,SessionInfo>();
		callsHistory = new HashMap<String,CallHistory>();

		// At construction online is false, so this log call never triggers a log upload.
		toLog(this+" created");
	}

	///////////////////////////////////////////////////////////////////
	//
	//  Sets the server connector and loads properties
	//
	///////////////////////////////////////////////////////////////////
	public void setServerConnector(ServerConnector server){
		// server is assigned before loadProperties because replaying stored properties through
		// checkPropertyAction can call server, for example to set the autoanswer mode.
		this.server = server;
		loadProperties();
	}

	protected File getHomeDir(){
		return homedir;
	}

	/**
	 * Drops any ":port" part so every port of one host shares a folder. For example, "srv:8080"
	 * with user "bob" gives homedir/srv/bob; mkdirs creates the missing levels.
	 */
	private void setUserDir(String server, String user){
		int n = server.indexOf(':');
		if (n != -1){
			server = server.substring(0,n);
		}
		filedir = new File(homedir,server+"/"+user);
		if (!filedir.exists()) filedir.mkdirs();
	}

	/**
	 * Resolves a name inside filedir and throws IOException when its canonical path leaves that
	 * folder, as "../x" would. A trailing separator is added to the base so a sibling folder such
	 * as "bob2" does not pass as a prefix of "bob". With filedir null, both the file and the base
	 * resolve against the working folder.
	 */
	private File getUserFile(String name) throws IOException {
		File dir = filedir == null ? new File(".") : filedir;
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
		// Replaces every cache with the contents of objects.ser. Any failure, whether a missing
		// file, a class mismatch or a missing "timestamp" whose unboxing throws, deletes the file
		// and resets to empty caches and zero times, so the next server load asks for everything.
		toLog(this+": loadObjects");
		File file = new File(filedir,"objects.ser");
		try{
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
		// Debounces saves: the first call schedules saveObjects_ 9 s later, and calls made while
		// it is pending return here, so a burst of edits turns into one write.
		if (saveTask != null) return;
		saveTask = new TimerTask(){
			public void run(){
				saveObjects_();
			}
		};
		toLog("saveObjects ");
		Utils.getTimer().schedule(saveTask,9000);
		// Stamped in server time so saveObjects_ compares times on the same clock.
		lastSavingTime = getServerTime();
	}

	private void saveObjects_(){
		// Cleared first, so a save requested while this write runs schedules a fresh one instead
		// of being lost.
		saveTask = null;
		long now = getServerTime();
		toLog("saveObjects nolocalStorage="+nolocalStorage+
		" (now-lastSavingTime > 12000)="+(now-lastSavingTime > 12000)+
		" now="+now+" lastSavingTime="+lastSavingTime);

		// The write happens only within 12 s of the last schedule. On the timer path the gap is
		// about 9 s: scheduled at T and run at T+9000, 9000 > 12000 is false, so it writes.
		if (nolocalStorage || now-lastSavingTime > 12000) return;
		// lastSavedTime moves forward before the write and goes back to bakTime if the write
		// throws, so a failed save never advances the "since" used to catch up with the server.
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
		// Iterates a shallow copy of the map, so loops can call code that adds or removes sessions
		// without a ConcurrentModificationException. The cast needs sessions to be a HashMap, and
		// every map assigned or saved here is one.
		Map clone = (Map)((HashMap)sessions).clone();
		return clone.values().iterator();
	}

	/**
	 * Reads the message list stored in a file named after the session id. It returns null when
	 * storage is off, the id is null, the file is absent or reading fails, and callers treat null
	 * as nothing stored.
	 */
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

	/**
	 * Merges update into the stored list and writes it back. Empty updates and sessions no longer
	 * in the map are skipped. Messages with deleted status are removed; others replace an equal
	 * entry or are appended, and the list is then sorted by MessageInfo's natural order.
	 */
	private void saveSessionMessages(SessionInfo sessionInfo, List<MessageInfo> update){
		if (nolocalStorage || update.isEmpty() || !sessions.containsKey(sessionInfo.getSessionId())) return;

		// Holding the session lock makes each read-merge-write cycle on this file complete before
		// another starts, so concurrent updates do not overwrite each other.
		synchronized(sessionInfo){
			List<MessageInfo> stored = loadSessionMessages(sessionInfo);
			if (stored == null){
				// When no file exists yet, the session's whole in-memory list is written instead
				// of only the update.
				stored = sessionInfo.getMessages();
			}else{
				for(int i=0; i<update.size(); i++){
					MessageInfo mi = update.get(i);
					//  status 8: message deleted
					if (mi.getStatus() == MessageInfo.MESSAGE_DELETED){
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

	/**
	 * Adds or replaces one message in the stored file; a missing file starts as an empty list.
	 * Only a newly appended message triggers the menu cleanup below.
	 */
	private void saveSessionMessage(SessionInfo sessionInfo, MessageInfo mi){
		if (nolocalStorage) return;

		synchronized(sessionInfo){
			List<MessageInfo> stored = loadSessionMessages(sessionInfo);
			if (stored == null) stored = new Vector<MessageInfo>();
			// Matching uses MessageInfo.equals, so a message that arrives again replaces its
			// stored copy instead of being duplicated.
			int n = stored.indexOf(mi);
			if (n == -1){
				stored.add(mi);
				//  remove previous session menu
				if (stored.size() > 1){
					// The message just before the appended one is checked, and if it is a MenuInfo
					// its menu is removed in the stored copy.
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

	/**
	 * Removes messages from the stored file; a null update clears the whole list but still writes
	 * the file, while a missing file means there is nothing to do.
	 */
	private void removeSessionMessages(SessionInfo sessionInfo, List<MessageInfo> update){
		if (nolocalStorage) return;

		synchronized(sessionInfo){
			List<MessageInfo> stored = loadSessionMessages(sessionInfo);
			if (stored == null) return;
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

	/**
	 * Removes one message (by equals) from the stored file and rewrites it; nothing happens when
	 * no file exists.
	 */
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
			File file = getUserFile(callHistory.getContactId());
			if (!file.exists()) return null;
			return (List)loadObject(file);

		}catch(Exception e){
			toLog("loadCallsHistory: "+e);
			return null;
		}
	}

	/**
	 * Rewrites the whole call list of this history; errors are only logged.
	 */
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
		// Pure relay to the connector; it needs setServerConnector to have run first.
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

	/**
	 * Guard for every normal request: while offline it fails fast with
	 * IllegalStateException("NotConnected") before any network use, and callers rely on that
	 * message.
	 */
	public Object sendCommand(String method, Map params) throws Exception {
		if (!online){
			throw new IllegalStateException("NotConnected");
		}
		return server.sendCommand(method, params);
	}

	/**
	 * Same guard as sendCommand, for one-way notices that return no result.
	 */
	public void sendIndication(String method, Map params) throws Exception {
		if (!online){
			throw new IllegalStateException("NotConnected");
		}
		server.sendIndication(method, params);
	}

    /**
     * Routes a pushed server method to its handler, and each handler reads its own keys from
     * parameters. "typing" and "messageTyped" share a handler, "command" goes to the
     * single-argument processCommand, and any name not listed here is passed to
     * client.commandReceived.
     */
    protected void processCommand(String method, Map parameters) {
        if (method.equals("state")) {
            processState(parameters);
        } else if (method.equals("callinfo")) {
            processCallInfo(parameters);
        } else if (method.equals("events")) {
            processEvents(parameters);
        } else if (method.equals("message")) {
            processMessage(parameters);
        } else if (method.equals("command")) {
            processCommand(parameters);
        } else if (method.equals("delivery")) {
            messageDelivered(parameters);
        } else if (method.equals("read")) {
            messageRead(parameters);
        } else if (method.equals("typing") || method.equals("messageTyped")) {
            messageTyped(parameters);
        } else if (method.equals("conferenceStart")) {
            processConferenceStart(parameters);
        } else if (method.equals("conferenceStop")) {
            processConferenceStop(parameters);
        } else if (method.equals("conferenceUpdate")) {
            processConferenceUpdate(parameters);
        } else if (method.equals("terminate")) {
            terminate(parameters);
        } else if (method.equals("sessionUpdated")) {
            sessionUpdated(parameters);
        } else if (method.equals("sessionDeleted")) {
            sessionDeleted(parameters);
        } else if (method.equals("imageChanged")) {
            imageChanged(parameters);
        } else if (method.equals("messageUpdated")) {
            messageUpdated(parameters);
        } else if (method.equals("messageDeleted")) {
            messageDeleted(parameters);
        } else if (method.equals("callReport")) {
            callReport(parameters, true);
        } else if (method.equals("contactRequested")) {
            contactRequested(parameters);
        } else if (method.equals("contactAccepted")) {
            contactAccepted(parameters);
        } else if (method.equals("contactRejected")) {
            contactRejected(parameters);
        } else if (method.equals("contactCreated")) {
            contactCreated(parameters);
        } else if (method.equals("contactUpdated")) {
            contactUpdated(parameters);
        } else if (method.equals("contactDeleted")) {
            contactDeleted(parameters);
        } else if (method.equals("voiceRecording")) {
            setRecordingIndication(parameters);
        } else if (method.equals("conferenceCreated")) {
            conferenceCreated(parameters);
        } else if (method.equals("conferenceDeleted")) {
            conferenceDeleted(parameters);
        } else if (method.equals("conferenceUpdated")) {
            conferenceUpdated(parameters);
        } else if (method.equals("conferenceUpdateRequest")) {
            conferenceUpdateRequest(parameters);
        } else {
            client.commandReceived(method, parameters);
        }
    }

    /**
     * Registers the line so conference and recording events can find it by scanning lines; nothing
     * in this class removes it again.
     */
    public LinePane createLinePane(String line) {
        LineInfo linf = new LineInfo(line);
        lines.add(linf);
        return linf;
    }

    public boolean getLocalConferenceMode() {
        return localConfmode;
    }

    protected List<LineInfo> getLines() {
        return lines;
    }

    /**
     * Converts a server timestamp to the local clock: with deltaTime 500, server time 1,000,000
     * becomes 1,000,500.
     */
    protected long getLocalTime(long time) {
        return time + deltaTime;
    }

    protected long getLocalTimeOffset() {
        return deltaTime;
    }

    /**
     * Inverse of getLocalTime: local 1,000,500 minus a delta of 500 gives server time 1,000,000.
     */
    protected long getServerTime() {
        return System.currentTimeMillis() - deltaTime;
    }

    /**
     * Called when the transport connects. After a completed start, it fetches and applies events
     * since the last save, schedules a save and a resend of unsent messages 1 s later, and forces
     * a reconnect if any step throws. If an earlier start failed, it retries initOnline on a new
     * thread instead.
     */
    public void connectionSet() {
        server.connectionSet();
        online = true;
        // Recorded so that signIn within the next 30 s returns 2 without registering again.
        lastRegistrationTime = System.currentTimeMillis();
        toLog("connectionSet lastSavedTime=" + lastSavedTime + " startedOnline=" + startedOnline);
        if (startedOnline) {
            try {
                processEvents(getEvents(lastSavedTime));
                saveObjects();
                setUnsentTask(1000);
                client.initOk();
            } catch (Exception e) {
                toLog(e);
                server.reconnect();
            }
        } else if (startingOnline)
            new Thread() {
                public void run() {
                    try {
                        initOnline();
                    } catch (Exception e) {
                        toLog("initOnline - " + e);
                    }
                }
            }.start();
    }

    /**
     * Marks the user's own state as 0 and tells the client; later requests fail with NotConnected
     * until connectionSet runs again.
     */
    public void connectionLost() {
        online = false;

        if (myInfo != null)
            myInfo.setState((byte) 0);
        client.stateChanged(0);
        toLog("connectionLost");
    }

    public String getUserId() {
        return myInfo != null ? myInfo.getUserId() : null;
    }

    public ConnectionInfo getConnectionInfo() {
        return server.getConnectionInfo();
    }

    /**
     * Always unregisters with true, the same flag onExit passes for a full sign-out.
     */
    public void unregister() {
        server.unregister(true);
    }

    /**
     * Asks the server to delete the account, limited to one terminal when termid is given, then
     * wipes local data. Errors from clear are ignored, so a successful server call counts as
     * success.
     */
    public void deleteUser(String termid) throws Exception {
        Map map = new HashMap();
        if (termid != null)
            map.put("termid", termid);
        sendCommand("deleteUser", map);
        try {
            clear();
        } catch (Exception e) {

        }
    }

    /**
     * Deletes the files directly inside the user's folder, then the folder itself, the properties
     * file and the files of the client cache folder, and empties contacts, sessions and call
     * history. listFiles is not recursive, and groups, myInfo and the in-memory localProperties
     * are kept, so the next saveProperties writes properties.ser again.
     */
    public void clear() {
        File[] files;
        int c = 0;
        files = filedir.listFiles();
        if (files != null)
            for (int i = 0; i < files.length; i++) {
                if (files[i].delete())
                    c++;
            }
        filedir.delete();
        (new File(homedir, "properties.ser")).delete();

        files = client.getCacheDir().listFiles();
        if (files != null)
            for (int i = 0; i < files.length; i++) {
                if (files[i].delete())
                    c++;
            }
        contacts = new HashMap<String, ContactInfo>();
        sessions = new HashMap<String, SessionInfo>();
        callsHistory = new HashMap<String, CallHistory>();
        toLog("delete " + c + " files");
    }

    /**
     * Asks the given server whether a login exists; it works before sign-in because it goes
     * through the explicit-server sendCommand.
     */
    public Map findLogin(String serverAddress, String login) throws Exception {
        Map prms = new HashMap();
        prms.put("login", login);
        return sendCommand(serverAddress, "findLogin", prms);
    }

    /**
     * Signs out any current user, then sends registrationComplete when the map has "code" or
     * "callback", and registrationRequest otherwise. Only the request step adds terminal id,
     * device info and language, and the caller's map is changed in place. A "termpass" in the
     * reply is stored as a char array and removed from the returned map, and code 0 builds myInfo
     * from the reply.
     */
    public Map signUp(String serverAddress, Map map) throws Exception {
        if(userlogin != null)
            signOut(false);
        String method = (map.containsKey("code") || map.containsKey("callback")) ? "registrationComplete" : "registrationRequest";

        if (method.equals("registrationRequest")) {
            map.put("termid", client.getTerminalId());
            map.put("devinfo", client.getTerminalInfo());
            map.put("language", Locale.getDefault().getLanguage());
        }
        map.put("country", Locale.getDefault().getCountry());
        toLog("signUp method=" + method + " params=" + map);
        Map result = sendCommand(serverAddress, method, map);
        String termpass = (String) result.remove("termpass");
        if (termpass != null) {
            localProperties.put("termpass", termpass.toCharArray());
            saveProperties();
        }
        Integer code = (Integer) result.get("code");
        if (code != null && code.intValue() == 0)
            myInfo = new ContactInfo(result, true);
        toLog("signUp result=" + result);
        return result;
    }

    /**
     * Relays to the given server address, so no online connection is needed.
     */
    public Map codeRequest(String serverAddress, Map map) throws Exception {
        return sendCommand(serverAddress, "codeRequest", map);
    }

    public Map resetPassword(String serverAddress, Map map) throws Exception {
        return sendCommand(serverAddress, "resetPassword", map);
    }

    /**
     * True only for result 2; a background sign-in still in progress (3) counts as false.
     */
    public boolean signIn(String serverAddress) throws Exception {
        return signIn(serverAddress, false) == 2;
    }

    // Returns 0 when no server or login is stored, 1 when a password is needed,
    // 2 when signed in and 3 when signing in goes on in the background.
    public int signIn(String serverAddress, boolean async) throws Exception {
        // A connect already under way is reported as in progress before any other check.
        if (server.isConnecting())
            return 3;
        long lastreg = (System.currentTimeMillis() - lastRegistrationTime);

        toLog("signIn online=" + online + " lastreg=" + lastreg + " lastRegistrationTime=" + lastRegistrationTime + " async=" + async);
        // A connection registered less than 30 s ago, for example 12,000 ms after connectionSet,
        // counts as signed in without registering again.
        if (online && lastreg < 30000)
            return 2;

        if (serverAddress == null)
            serverAddress = (String) localProperties.get("server");
        if (serverAddress == null)
            return 0;
        String login;
        char[] password;
        // A stored terminal password wins: the login becomes the terminal id. Without it, the
        // saved login and password are used.
        password = (char[]) localProperties.get("termpass");
        if (password != null) {
            login = client.getTerminalId();
        } else {
            login = (String) localProperties.get("login");
            password = (char[]) localProperties.get("password");
        }
        if (login == null)
            return 0;
        if (password == null)
            return 1;
        // The "signout" marker written by onExit forces one password prompt (result 1) and is
        // removed, so the next call goes on normally.
        Boolean signout = (Boolean) localProperties.get("signout");
        toLog("signIn login=" + login + " password=" + (password != null ? "***" : null) + " signout=" + signout);
        if (signout != null) {
            localProperties.remove("signout");
            return 1;
        }
        // The folder is named after the saved login, or after the terminal id when no login was
        // saved.
        userlogin = (String) localProperties.get("login");
        if (userlogin == null)
            userlogin = login;
        setUserDir(serverAddress, userlogin);
        String proxy = (String) localProperties.get("proxy");
        {
            // First asynchronous start: the credentials are checked locally, cached objects are
            // loaded, and registration runs on a maximum-priority thread. Meanwhile initLoad fills
            // messages and avatars from disk on another thread, and 3 is returned at once.
            if (async && !startedOnline) {
                if (!signIn(login, password))
                    throw new Exception("Forbidden");
                loadObjects();

                final String addr = serverAddress;
                final char[] pass = password;
                Thread reg = new Thread() {
                    public void run() {
                        try {
                            if (signIn(addr, login, pass, proxy)) {
                                initOnline();
                                client.initOk();

                            } else {
                                client.initError("CommunicationError");
                                initOffline();

                                if (client.getClientEventListener() != null)
                                    client.getClientEventListener().dataLoaded(ClientEventListener.INITIATED_OFFLINE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            // A failed start sets startingOnline, so the next connectionSet
                            // retries initOnline by itself.
                            if (!startedOnline)
                                startingOnline = true;
                            client.initError(e.getMessage());

                        }
                    }
                };
                reg.setPriority(Thread.MAX_PRIORITY);
                reg.start();
                try {
                    // The 100 ms pause lets the registration thread start before initLoad begins
                    // reading files.
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
                new Thread() {
                    public void run() {
                        initLoad(0, false);
                    }
                }.start();
                return 3;
            } else if (signIn(serverAddress, login, password, proxy)) {
                if (startedOnline)
                    return 2;
                if (async)
                {
                    // In asynchronous mode the cached objects and the online load run on a thread
                    // and the caller gets 3; errors there set startingOnline and report
                    // CommunicationError.
                    new Thread() {
                        public void run() {
                            try {
                                loadObjects();
                                initOnline();
                                if (client.getClientEventListener() != null)
                                    client.getClientEventListener().dataLoaded(ClientEventListener.INITIATED_ONLINE);

                                client.initOk();
                            } catch (Exception e) {
                                if (!startedOnline)
                                    startingOnline = true;
                                client.initError("CommunicationError");
                            }
                        }
                    }.start();
                    return 3;
                } else {
                    // In synchronous mode a failed initOnline unregisters and sets startingOnline.
                    // It rethrows CommunicationError only for a NullPointerException or when local
                    // storage is off; otherwise it falls through to the offline check below.
                    loadObjects();

                    try {
                        initOnline();
                        if (client.getClientEventListener() != null)
                            client.getClientEventListener().dataLoaded(ClientEventListener.INITIATED_ONLINE);
                        return 2;
                    } catch (Exception e) {
                        toLog(e);
                        unregister();
                        if (!startedOnline)
                            startingOnline = true;
                        if (e instanceof NullPointerException || nolocalStorage)
                            throw new Exception("CommunicationError");
                    }
                }
            }
            // Offline fallback: when the local credential check passes, cached objects load, the
            // offline retry starts and the user counts as signed in.
            if (signIn(login, password)) {
                loadObjects();
                initOffline();

                if (client.getClientEventListener() != null)
                    client.getClientEventListener().dataLoaded(ClientEventListener.INITIATED_OFFLINE);

                return 2;
            }
        }

        // Reached when neither the server nor the local credentials accepted the login.
        throw new Exception("NotConnected");
    }

    /**
     * Explicit sign-in, as from a login form. It returns true online, returns false when only the
     * local credential check passed, and throws otherwise. Signing in again as the same user while
     * online returns true at once; any other current user is signed out first.
     */
    public boolean signIn(String serverAddress, String username, char[] password, String proxy, boolean save) throws Exception {
        if (serverAddress == null)
            throw new Exception("InvalidServer");
        toLog("--------------------------- sart signIn 3-----------------");
        if (userlogin != null) {
            if (userlogin.equals(username) && online)
                return true;
            signOut(false);
        }
        userlogin = username;
        setUserDir(serverAddress, userlogin);
        String login = username;
        // When the typed password equals the stored terminal password and the user matches the
        // saved login, registration uses the terminal id as login.
        char[] termpass = (char[]) localProperties.get("termpass");
        if (termpass != null && (new String(termpass)).equals(new String(password)) && username.equals(localProperties.get("login")))
            login = client.getTerminalId();
        toLog("--------------------------- sart loadObjects()-----------------");
        // Cached objects load before registering, so initOnline asks the server only for changes
        // since their timestamp.
        loadObjects();
        toLog("signIn login=" + login + " pass=" + password);
        String err = "NotConnected";
        // Credentials are saved only after either the server or the local check has accepted them.
        if (signIn(serverAddress, login, password, proxy)) {
            saveCredentials(serverAddress, username, password, proxy, save);
            try {
                initOnline();
                if (client.getClientEventListener() != null)
                    client.getClientEventListener().dataLoaded(ClientEventListener.SIGNIN_INITIATED_ONLINE);
                return true;
            } catch (Exception e) {
                toLog(e);
                unregister();
                err = "CommunicationError";
            }
        }
        // err stays NotConnected when registration failed, and becomes CommunicationError when
        // registration worked but initOnline did not.
        if (signIn(login, password)) {
            saveCredentials(serverAddress, username, password, proxy, save);
            initOffline();
            return false;
        }
        throw new Exception(err);
    }

    /**
     * Returns false on a registration failure that may be temporary, so callers can fall back
     * offline. With local storage off, or on Forbidden or Unauthorized, the exception is rethrown
     * and no offline fallback happens.
     */
    private boolean signIn(String serverAddress, String login, char[] password, String proxy) throws Exception {
        try {
            toLog("signIn serverAddress =" + serverAddress);
            server.register(serverAddress, login, password, proxy, client.getProductTitle());
            toLog("signIn serverAddress =" + serverAddress + " done");
            return true;
        } catch (Exception e) {
            toLog("signIn: " + e);
            if (nolocalStorage || "Forbidden".equals(e.getMessage()) || "Unauthorized".equals(e.getMessage()))
                throw e;
        }
        return false;
    }

    /**
     * Offline credential check. With a terminal password stored, only the terminal id together
     * with that password passes. Otherwise the saved login and password must both match, or the
     * HMAC stored for this login under "passwords" must equal hash(password).
     */
    private boolean signIn(String login, char[] password) {
        char[] pass = (char[]) localProperties.get("termpass");
        if (pass != null) {
            return login.equals(client.getTerminalId()) && (String.valueOf(password)).equals(String.valueOf(pass));
        } else {
            pass = (char[]) localProperties.get("password");
            if (pass != null && login.equals(localProperties.get("login")) &&
                    (String.valueOf(password)).equals(String.valueOf(pass)))
                return true;
            Map map = (Map) localProperties.get("passwords");
            if (map != null) {
                String hash = (String) map.get(login);
                if (hash != null)
                    try {
                        return hash.equals(hash(String.valueOf(password)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return false;
                    }
            }
        }
        return false;
    }

    /**
     * Requests the profile for this terminal, sending its id and device info, and applies the
     * reply through initProfile.
     */
    private void loadProfile() throws Exception {
        Map params = new HashMap();
        params.put("termid", client.getTerminalId());
        params.put("devinfo", client.getTerminalInfo());
        initProfile(getProfile(params));
    }

    /**
     * Applies a profile map from the server. A "termpass" in it is removed and saved, and it
     * becomes the live registration and file password only when the connection authenticates as
     * the terminal id. The new ContactInfo keeps the old image file and "trunks" property, so
     * those survive a profile refresh.
     */
    protected void initProfile(Map profile) {
        String termpass = (String) profile.remove("termpass");
        if (termpass != null) {
            localProperties.put("termpass", termpass.toCharArray());
            ConnectionInfo connectionInfo = server.getConnectionInfo();
            if (connectionInfo.getAuthName().equals(client.getTerminalId())) {
                server.setRegistrationPassword(termpass);
                fileLoader.setPassword(termpass);
            }
            saveProperties();
            toLog("registered termid=" + client.getTerminalId());
        }
        ContactInfo newinfo = new ContactInfo(profile, true);
        if (myInfo != null) {
            newinfo.setImageFile(myInfo.getImageFile());
            newinfo.setProperty("trunks", myInfo.getProperty("trunks"));
        }
        myInfo = newinfo;
        toLog("initProfile termid=" + client.getTerminalId() + " status=" + myInfo.getStatus());
    }

    /**
     * Applies the full loadObjects reply in a fixed order: clock offset, profile, groups, contacts
     * and sessions, then the optional calls, STUN server, conference states, trunks and service
     * properties. Contacts must come before sessions and calls because their parties are resolved
     * from the contacts map, and the profile before trunks because trunks are stored on myInfo.
     */
    protected void initObjects(Map map) {
        Long serverTime = (Long) map.get("systime");
        toLog("--------------------------- sart initObjects()-----------------");

        // For example, a reply with systime 1,000,000 read at local 1,000,500 sets deltaTime to
        // 500.
        if (serverTime != null)
            deltaTime = System.currentTimeMillis() - serverTime.longValue();
        Boolean b = (Boolean) localProperties.get("showstatus");
        initProfile((Map) map.get("profile"));
        initGroups((List) map.get("groups"));
        initContacts((List) map.get("contacts"));
        initSessions((List) map.get("sessions"));
        Object calls = map.get("calls");
        if (calls != null)
            initCallHistory((List) calls);
        String stunserver = (String) map.get("stunserver");
        if (stunserver != null)
            server.setStun(stunserver);
        Object confs = map.get("confs");
        if (confs != null)
            setConferenceStates((List) confs);

        Object trunks = map.get("trunks");
        if (trunks != null)
            myInfo.setProperty("trunks", trunks);
        toLog("--------------------------- done initObjects() sessions=" + (sessions != null ? sessions.size() : null));
        Object service = map.get("service");
        if (service != null)
            serviceProperties = (Map) service;
    }

    /**
     * Finishes going online: hands the connection's server, proxy and credentials to fileLoader,
     * fetches objects changed since lastSavedTime (everything when it is 0), then applies and
     * saves them. It marks the start as done and loads messages and avatars on a background
     * thread. If the loadObjects request fails it throws and startedOnline stays false.
     */
    protected void initOnline() throws Exception {
        toLog("initOnline");
        // since is captured before saveObjects_ can move lastSavedTime forward, so the background
        // initLoad still fetches messages from the older point.
        long since = lastSavedTime;
        ConnectionInfo connectionInfo = server.getConnectionInfo();
        fileLoader.setServer(connectionInfo.getServer(), connectionInfo.getProxy());
        fileLoader.setUsername(connectionInfo.getAuthName());
        fileLoader.setPassword(connectionInfo.getPassword());
        Map params = new HashMap();
        if (since > 0)
            params.put("since", since);
        params.put("termid", client.getTerminalId());
        params.put("devinfo", client.getTerminalInfo());
        params.put("type", localProperties.get("terminalType"));
        Map result = (Map) server.sendCommand("loadObjects", params);
        initObjects(result);
        saveObjects_();
        // startingOnline is cleared only after the objects were applied, so a failure above leaves
        // connectionSet retrying.
        startingOnline = false;
        startedOnline = true;
        // myInfo is set by initProfile inside initObjects just above.
        myInfo.setState((byte) 1);

        new Thread(new Runnable() {
            public void run() {
                initLoad(since, true);
            }
        }).start();
        toLog("initOnline OK");

    }

    /**
     * Loads what is on disk, marks the user offline and starts one background attempt to go online
     * after 5 s. If tryConnect or initOnline throws, that thread prints the error and ends.
     */
    protected void initOffline() {
        initLoad(0, false);

        if (myInfo != null)
            myInfo.setState((byte) 0);
        // keep retrying to go online in the background
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(5000);
                    server.tryConnect();
                    initOnline();
                    setUnsentTask(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        toLog("Inited Offline");
    }

    /**
     * Forgets the stored credentials and leaves. Clearing startedOnline makes the next sign-in run
     * a full initOnline.
     */
    public void signOut(boolean unreg) {
        removeCredentials();
        onExit(unreg);
        startedOnline = false;
    }

    /**
     * Stores server, proxy, login and the save choice, and keeps the password itself only when
     * save is true. An HMAC of the password, keyed by the terminal id, is always stored in
     * "passwords" under userlogin, which callers set to this login beforehand, so the offline
     * check can pass later.
     */
    public void saveCredentials(String server, String login, char[] password, String proxy, boolean save) {

        localProperties.put("server", server);
        localProperties.put("proxy", proxy);
        localProperties.put("login", login);
        localProperties.put("savepass", Boolean.valueOf(save));
        if (save)
            localProperties.put("password", password);
        else
            localProperties.remove("password");
        localProperties.remove("signout");
        Map map = (Map) localProperties.get("passwords");
        if (map == null) {
            map = new HashMap();
            localProperties.put("passwords", map);
        }

        try {
            map.put(userlogin, hash(new String(password)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        saveProperties();
    }

    /**
     * Removes login, password and this user's stored hash, but keeps server, proxy and termpass,
     * so a later signIn can still use the terminal password.
     */
    private void removeCredentials() {
        localProperties.remove("login");
        localProperties.remove("password");
        Map map = (Map) localProperties.get("passwords");
        if (map != null)
            map.remove(userlogin);
        userlogin = null;
        saveProperties();
    }

    protected List<ContactGroup> getGroups() {
        return groups;
    }

    protected Map<String, ContactInfo> getContacts() {
        return contacts;
    }

    protected Map<String, SessionInfo> getSessions() {
        return sessions;
    }

    /**
     * Returns a sorted copy in a new list, so sorting or editing it leaves the map untouched.
     */
    protected List<CallHistory> getCallsHistory() {
        List al = new ArrayList();
        for (Iterator it = callsHistory.values().iterator(); it.hasNext(); )
            al.add((CallHistory) it.next());
        Collections.sort(al);
        return al;
    }

    public SessionInfo getSessionInfo(String id) {
        return sessions.get(id);
    }

    /**
     * Finds or fetches the session of a group. Permanent groups are looked up by group id and
     * other groups by treating the group id as a session id. Fetched sessions are cached and
     * announced, and failures print and give null.
     */
    public SessionInfo getSession(ContactGroup group) {
        SessionInfo session = null;
        String sessionid = group.getSessionId();
        if (sessionid != null)
            session = sessions.get(sessionid);
        if (session == null)
            try {
                Map map = group.isPermanent() ? loadGroupSession(group.getId()) : loadSession(group.getId());
                session = createSession(map);
                sessions.put(session.getSessionId(), session);
                client.sessionCreated(session);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        return session;
    }

    /**
     * Fetches and caches unknown sessions. A null id is turned into an exception so the catch
     * returns null instead of querying the server.
     */
    protected SessionInfo getSession(String id) {
        SessionInfo session = sessions.get(id);

        if (session == null)
            try {
                if (id == null)
                    throw new NullPointerException();
                session = createSession(loadSession(id));
                sessions.put(id, session);
                client.sessionCreated(session);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        return session;
    }

    /**
     * Maps a dialed or ringing number to a session. "CHANNEL"-prefixed numbers build a throwaway
     * session around a copy of the contact marked status 10. Numbers longer than 18 characters are
     * treated as session or dialog ids, without a leading "P". Otherwise the contact is resolved
     * and its one-to-one session is found or created.
     */
    protected SessionInfo getSessionByPhoneNumber(String number) {
        SessionInfo session = null;
        if (number.startsWith("CHANNEL")) {
            number = number.substring(7);
            ContactInfo contact = contacts.get(number);
            if (contact != null)
                try {
                    // The clone keeps the status 10 set below away from the cached contact.
                    contact = (ContactInfo) contact.clone();
                } catch (Exception e) {
                }
            else {
                contact = new ContactInfo(number);
                try {
                    getContactInfo(contact);
                } catch (Exception e) {
                }
            }
            contact.setStatus((byte) 10);
            session = new SessionInfo();
            session.addParty(contact);
            return session;
        }
        if (number.length() > 18) {
            if (number.startsWith("P"))
                number = number.substring(1);
            session = sessions.get(number);
            if (session == null)
                session = findSessionByDialogId(number);
        }
        if (session == null) {
            ContactInfo contact = findContactInfo(number);
            session = findSession(contact);
            if (session == null) {
                // Contacts in state -1 get a status -3 session; if the server call fails, a
                // detached session with that contact is returned instead.
                int status = contact.getState() != -1 ? 0 : -3;
                List<ContactInfo> list = new ArrayList<ContactInfo>();
                list.add(contact);
                try {
                    session = createSession(list, null, status);
                } catch (Exception ex) {
                    session = new SessionInfo();
                    session.addParty(contact);
                }
            }
        }
        return session;
    }

    /**
     * Scans local sessions first; otherwise asks the server, caches the result and returns it, or
     * null on any failure.
     */
    protected SessionInfo findSessionByDialogId(String dialogid){
        Iterator<SessionInfo> itr = sessionsIterator();
        while(itr.hasNext()){
            SessionInfo session = itr.next();
            if(dialogid.equals(session.getDialogId()))
                return session;
        }
        try {
            Map params = new HashMap();
            params.put("dialogid", dialogid);
            Map result = (Map)sendCommand("getSession", params);
            SessionInfo session = createSession(result);
            sessions.put(session.getSessionId(), session);
            return session;
        } catch(Exception e){
            ResourceStore.error("findSessionByDialogId", e);
            return null;
        }
    }
        
	/**
	 * Linear scan over every message of every session; the first session holding the id wins.
	 */
	protected SessionInfo getSessionInfoByMessageId(String id){
		for(SessionInfo sessionInfo : sessions.values()){
			for(MessageInfo messageInfo : sessionInfo.getMessages()){
				if(messageInfo.getId() != null && messageInfo.getId().equals(id))
					return sessionInfo;
			}
		}
		return null;
	}

	protected MessageInfo getMessageInfo(String id){
		for(SessionInfo sessionInfo : sessions.values()){
			for(MessageInfo messageInfo : sessionInfo.getMessages()){
				if(messageInfo.getId() != null && messageInfo.getId().equals(id))
					return messageInfo;
			}
		}
		return null;
	}

	/**
	 * Removes the message from the first session that holds it, both in memory and in its stored
	 * file.
	 */
	protected void removeMessageInfo(String id){
		for(SessionInfo sessionInfo : sessions.values()){
			MessageInfo messageInfo = sessionInfo.removeMessage(id);
			if(messageInfo != null){
				removeSessionMessage(sessionInfo, messageInfo);
				return;
			}
		}
	}

	/**
	 * First history whose party number equals the argument exactly; null when none matches.
	 */
	protected CallHistory getCallHistory(String number){
		for(CallHistory callHistory : callsHistory.values()){
			if(callHistory.getPartyNumber().equals(number))
				return callHistory;
		}
		return null;
	}

	/**
	 * Returns the first session whose parties match per equalsContacts; HashMap order decides
	 * among several matches.
	 */
	protected SessionInfo findSession(Collection<ContactInfo> contacts){
		for(Iterator<SessionInfo> it = sessionsIterator(); it.hasNext(); ){
			SessionInfo session = it.next();
			if(session.equalsContacts(contacts))
				return session;
		}
		return null;
	}

	/**
	 * Only sessions with status 0 or below and exactly one party count, so positive-status
	 * sessions, such as those createGroup makes with status 3, never match one contact.
	 */
	protected SessionInfo findSession(ContactInfo contact){
		for(Iterator<SessionInfo> it = sessionsIterator(); it.hasNext(); ){
			SessionInfo session = it.next();
			int status = session.getStatus();
			if(status > 0)
				continue;
			List<ContactInfo> parties = session.getParties();
			if(parties.size() == 1 && contact.equals(parties.get(0)))
				return session;
		}
		return null;
	}

    /**
     * Downloads the file named in fileInfo, passing its properties map so the loader can use and
     * fill it.
     */
    public int getFile(FileInfo fileInfo, File file) throws Exception {
        return fileLoader.getFile(fileInfo.getFilename(), file, fileInfo, fileInfo.getProperties());
    }
    
    public int getFile(String resourceName, File file) throws Exception {
        return fileLoader.getFile(resourceName, file, null, new HashMap());
    }

    public int putFile(FileInfo fileInfo) throws Exception {
        File file = fileInfo.getFile();
        return fileLoader.putFile(file.getName(), file, fileInfo);
    }

    public int putFile(String resourceName, File file) throws Exception {
        return fileLoader.putFile(resourceName, file, null);
    }

    /**
     * Uploads on a new thread: success marks the file loaded, and failure cancels it with the
     * exception message.
     */
    public void sendFile(final String resourceName, final FileInfo fileInfo){
        new Thread(){
			@Override
            public void run(){
                try {
                    fileLoader.putFile(resourceName, fileInfo.getFile(), fileInfo);
                    fileInfo.setLoaded();
                } catch(Exception e){
                    fileInfo.cancel(e.getMessage());
                }
            }
        }.start();
    }

    /**
     * The user's own image uploads under $AVATAR$; other contacts' images upload under their
     * global id.
     */
    public int putContactImage(ContactInfo contact) throws Exception {
        return putFile(contact.equals(myInfo) ? NAME_AVATAR : contact.getGlobalId(), contact.getImageFile());
    }
    
    /**
     * The user's avatar is stored on the server as "<userid>-$AVATAR$".
     */
    public void deleteAvatar() throws Exception {
        deleteFile(getUserId()+"-"+NAME_AVATAR);
    }
    
    /**
     * Goes to server directly, so the online check of sendIndication is not applied here.
     */
    public void deleteFile(String fileid) throws Exception {
        Map prms = new HashMap();
        prms.put("id", fileid);
        server.sendIndication("deleteFile", prms);
    }

    public void deleteFiles() throws Exception {
        server.sendIndication("deleteFiles", new HashMap());
    }

    /**
     * The local history is dropped only after the indication returned without throwing.
     */
    public void deleteCallHistory(String contactid) throws Exception {
		Map map = new HashMap();
		map.put("contactid", contactid);
        server.sendIndication("deleteCallHistory", map);
        callsHistory.remove(contactid);
    }

    /**
     * Stores options as "features", but sends the whole property map of myInfo, not only the
     * features.
     */
    public void setOwnerProperties(Map options) throws Exception {
        myInfo.setProperty("features", options);
        sendIndication("setProfile", myInfo.getProperties());
    }

    public Map getOwnerProperties() {
        return myInfo.getPropertiesMap("features");
    }    

    /**
     * A null number makes calls follow to the user's own number.
     */
    public void setAssistentPhone(String number) throws Exception {
        Map params = new HashMap();
        if(number == null)
            number = myInfo.getNumber();
        params.put("followme", number);
        sendIndication("setProfile", params);
    }
    
	public void answerCall(String lineName, boolean video){
        server.answerCall(lineName, video);
	}
	
	public void dropCall(LineInfo line){
        server.dropCall(line.getName());
	}
	
	public void dropCall(LineInfo line, String number){
        server.dropCall(line.getName());
	}

	/**
	 * Contacts that are not users and not status 10 are dialed as external numbers through the
	 * trunk rules of makeCall(String, boolean); users and status-10 contacts are called directly
	 * by number.
	 */
	protected void makeCall(ContactInfo contact, boolean video){
        if(!contact.isUser() && (contact.getStatus() != 10)){
            // call outer phonenumber
            makeCall(contact.getNumber(), video);
        } else {
            // call internal user
            server.makeCall(contact.getNumber(), video);
        }
	}

	public void makeConferenceCall(String sessionId, boolean video){
        server.makeCall(sessionId, video);
	}

	public void transferCall(LineInfo line){
        server.dropCall(line.getName());
	}
	
	public void transferCall(String number){
        server.transferCall(number);
	}

	public void transferCall2(String lineName){
        server.transferCall2(lineName);
	}
	
	public void transferCall(String number, String lineName){
        server.transferCall(number, lineName);
	}

	public void transferCall(String number, LineInfo line){
        server.transferCall(number, line.getName());
	}
	
	public void holdCall(){
        server.holdCall();
	}
	
	public void holdCall(String lineName){
        server.holdCall(lineName);
	}
	
	public void resumeCall(){
        server.resumeCall();
	}
	
	public void resumeCall(String lineName){
        server.resumeCall(lineName);
	}

	/**
	 * Dials "wss:P" followed by the session id.
	 */
	public void makePushCall(SessionInfo session){
        server.makeCall("wss:P"+session.getSessionId(), false);
	}

	public void setActiveLine(String lineName){
        server.setActiveLine(lineName);
	}
	
	public void processActionCommand(String line, String actionCommand){
        server.processMenuCommand(line, actionCommand);
	}
	
	public boolean processActionKey(char key){
		return server.processKey(key);
	}
	
	public void showLineActionMenu(String lineName, int x, int y){
        server.lineActionMenu(lineName, x, y);
	}

	public void callToConference(String conferenceid, String number){
        server.callToConference(conferenceid, number);
	}

	public void joinToConference(String line, String joinedLine){
        server.joinToConference(line, joinedLine);
	}

	public void joinToConference(String line){
        server.joinToConference(line);
	}
	
	public String startSelectorConference(String id, boolean video){
        return server.startSelectorConference(id, video);
	}
	
	public void addConferenceSpeaker(String user, String lineName){
        server.addConferenceSpeaker(user, lineName);
	}
	
	public void removeConferenceSpeaker(String user, String lineName){
        server.removeConferenceSpeaker(user, lineName);
	}

	public void setConferenceMainSpeaker(String user, String lineName){
        server.setConferenceMainSpeaker(user, lineName);
	}

	public void setConferenceSpeakersMode(int mode, String lineName){
        server.setConferenceSpeakersMode(mode, lineName);
	}

	public void setConferencePromptMode(int mode, String lineName){
        server.setConferencePromptMode(mode, lineName);
	}
	
	public void setConferenceLayoutMode(int mode, String lineName){
        server.setConferenceLayoutMode(mode, lineName);
	}
	
	public void setConferenceViewMode(int mode, String lineName){
        server.setConferenceViewMode(mode, lineName);
	}
	
	public void setConferenceLayout(int mode, String lineName){
        server.setConferenceLayout(mode, lineName);
	}
	
	public int getConferenceControlActions(int x, int y, String  lineName){
		return server.getConferenceControlActions(x, y, lineName);
	}
	
	public void setConferenceControl(int controlCode, String lineName){
        server.setConferenceControl(controlCode, lineName);
	}
	
	public void setConferenceBitrate(int mode, String lineName){
        server.setConferenceBitrate(mode, lineName);
	}

	/**
	 * True when the connector's lines report at least one active call.
	 */
	public boolean hasActiveCalls(){
		return server.getLines().getActiveLinesCount() > 0;
	}

	public String[] getCaptureDeviceNames(){
		return server.getCaptureDeviceNames();
	}

	public List getCameraFormats(String chname){
		return server.getCameraFormats(chname);
	}

	public String getCaptureFormat(){
		return server.getCaptureFormat();
	}
    
	public void setCaptureChannel(String deviceName, String format, String bitrate) throws Exception {
        server.setCaptureChannel(deviceName, format, bitrate);
	}

	public String setCaptureChannel(String chname, boolean landscape) throws Exception {
        return server.setCaptureChannel(chname, landscape);
	}

	public boolean isCapturing(){
        return server.isCapturing();
	}

	public void setCapturing(boolean mode){
        server.setCapturing(mode);
	}

	public void setVideoMode(int mode){
        server.setVideoMode(mode);
	}

	public int getVideoMode(){
        return server.getVideoMode();
	}

	public void startVideo(){
        server.startVideo();
	}

	public void stopVideo(){
        server.stopVideo();
	}

	public void setDisplayChannel(DisplayPane videoPanel){
        server.getDevice().setDisplayChannel(videoPanel);
	}

	public void setLocalView(DisplayPane videoPanel){
        server.getDevice().setLocalView(videoPanel);
	}

	public void setAudioPlaybackChannel(String deviceName) throws Exception {
        server.setAudioPlaybackChannel(deviceName);
	}
	
	public String getAudioPlaybackChannel(){
		return server.getAudioPlaybackChannel();
	}	

	public void setAudioPagingChannel(String name) throws Exception {
        server.setAudioPagingChannel(name);
	}
	
	public String getAudioPagingChannel(){
		return server.getAudioPagingChannel();
	}	

	public void setAudioCaptureChannel(String name) throws Exception {
        server.setAudioCaptureChannel(name);
	}
	
	public String getAudioCaptureChannel(){
		return server.getAudioCaptureChannel();
	}	

	public int getFileDuration(File file) {
		return server.getFileDuration(file);
	}

    public boolean playFile(File file, int fromSecond, int maxtime, String lineName) throws Exception {
        return server.playFile(file, fromSecond, maxtime, lineName);
    }

    public void playTone(String toneid){
        server.playTone(toneid);
    }

    public void stopPlay(String lineName){
        server.stopPlay(lineName);
    }

    public void stopPlayRing(){
        server.stopPlayRing();
    }

    public void startRecord(OutputStream stream){
        server.startRecord(stream);
    }

    public void stopRecord(){
        server.stopRecord();
    }

    public void setMute(boolean mode){
        server.setMute(mode);
    }

    public boolean getMute(){
        return server.getMute();
    }

    public void setVAD(boolean mode){
        server.setVAD(mode);
    }

    public void setPlaybackLevel(float level){
        server.setPlaybackLevel(level);
    }

    public float getPlaybackLevel(){
        return server.getPlaybackLevel();
    }

    public float getRingLevel(){
        return server.getRingLevel();        
    }
    
    public void setRingLevel(float level){
        server.setRingLevel(level);
    }

    public void setRecordLevel(float level){
        server.setRecordLevel(level);
    }

    public float getRecordLevel(){
        return server.getRecordLevel();
    }
	
	/**
	 * Reads the service map taken from the last loadObjects reply; null before that.
	 */
	public Object getServiceProperty(String key){
		return serviceProperties.get(key);
	}

	/**
	 * Passes the whole live settings map to the connector.
	 */
	public void setDeviceProperties() throws Exception {
        server.setDeviceProperties(localProperties);
	}

	/**
	 * Returns the live map, so changes made through it skip the actions in setProperty and reach
	 * disk only on the next saveProperties.
	 */
	public Map getProperties(){
		return localProperties;
	}

	public Object getProperty(String key){
		return localProperties.get(key);
	}
	
	public void setProperty(String key, Object value) throws Exception {
	    setProperty(key, value, false);
	}
	
	/**
	 * Stores the value, runs checkPropertyAction, then the server-facing action for the key. The
	 * value stays stored even if an action throws, but it is written to disk only when save is
	 * true and every step before succeeded.
	 */
	public void setProperty(String key, Object value, boolean save) throws Exception {
		Object oldvalue = localProperties.put(key, value);
		checkPropertyAction(key, value);

		if(key.equals("showstatus")){
			// showstatus true sends state 1 and false sends state 4, together with the stored
			// "termid".
			sendStateIndication(((Boolean) value).booleanValue() ? 1 : 4, "", (String)localProperties.get("termid"));
		} else if(key.equals("Ring device")){
            server.setAudioPagingChannel((String)value);
		} else if(key.equals("Speaker device")){
            server.setAudioPlaybackChannel((String)value);
		} else if(key.equals("Microphone device")){
            server.setAudioCaptureChannel((String)value);
		} else if(key.equals("VAD")){
            server.setVAD(((Boolean)value).booleanValue());
		} else if(key.equals("Incoming lines")){
            server.setMaxIncomingLines((Integer)value);
		} else if(key.equals("terminalType")){
			setTerminalType((Integer)value);
		} else if(key.equals("nolocalcopy") || key.equals("localcopy")){
			// checkPropertyAction has already updated nolocalStorage, so turning local copies off
			// deletes all local data at once.
			if(nolocalStorage)
				clear();
		} else if(key.equals("sharedocs") && !value.equals(oldvalue)){
			// Acts only on a real change, so setting the same value again moves no files.
			setShareDocs(((Boolean)value).booleanValue());
		}
		
		if(save)
			saveProperties();
	}

    /**
     * Updates in-memory state that must follow a property. It also runs for every stored key when
     * properties load. Autoanswer keys recompute the mode and daily timers, the copy keys set
     * nolocalStorage, and terminalType sets the autoanswer mode to the raw type.
     */
    private void checkPropertyAction(String key, Object value) throws Exception {
		if(key.equals("Autoanswer")){
			setAllowAutoanswer();
		} else if(key.equals("Autoanswer On") || key.equals("Autoanswer Off")){
			setTimerTask(key, value);
			setAllowAutoanswer();
		} else if(key.equals("nolocalcopy")){
			nolocalStorage = ((Boolean)value).booleanValue();
		} else if(key.equals("localcopy")){
			nolocalStorage = !((Boolean)value).booleanValue();
		} else if(key.equals("terminalType")){
            server.setAutoanswerMode((Integer)value);
		}
	}

	/**
	 * Only turning sharing off moves files: each file in the documents folder is renamed into the
	 * files folder, and failed renames are ignored. Nothing happens when both folders are the
	 * same.
	 */
	private void setShareDocs(boolean b){
		if(client.getFilesDir().equals(client.getDocumentsDir()))
			return;
		if(!b){
			// move documents into the files directory
			File[] files = client.getDocumentsDir().listFiles();
			for(int i = 0; i < files.length; i++){
				File file = new File(client.getFilesDir(), files[i].getName());
				files[i].renameTo(file);
			}
		}
	}
	
	/**
	 * Writes the whole settings map. setWritable(true, true) grants write permission to the owner;
	 * errors are only logged.
	 */
	public void saveProperties(){
		File file = new File(homedir, "properties.ser");
		try {
			saveObject(file, localProperties);
			file.setWritable(true, true);
		} catch(Exception e){
			toLog("saveProperties - "+e.getLocalizedMessage());
		}
	}

	/**
	 * Replaces localProperties with the stored map and replays checkPropertyAction for each key,
	 * so nolocalStorage and the autoanswer timers match what was saved. If the file is missing or
	 * unreadable, the earlier map stays and the error is logged; an action that throws stops the
	 * replay for the remaining keys.
	 */
	public void loadProperties(){
		try {
			localProperties = (Map)loadObject(new File(homedir, "properties.ser"));
			toLog("homedir="+homedir);
			toLog("localProperties="+localProperties);
			Iterator it = localProperties.keySet().iterator();
			while(it.hasNext()){
				String key = (String)it.next();
				checkPropertyAction(key, localProperties.get(key));
			}
		} catch(Throwable e){
			toLog("loadProperties - "+e.getLocalizedMessage());
		}
	}

	public void onError(String error){
		client.initError(error);
	}
	
	/**
	 * With unreg and a known user: writes the "signout" marker so the next automatic signIn asks
	 * for a password, cancels any pending save and saves now, unregisters, clears the file
	 * loader's user and waits 1 s. Without unreg it only unregisters, without the marker, when
	 * online.
	 */
	public void onExit(final boolean unreg){
		if(unreg && myInfo != null){
			localProperties.put("signout", Boolean.TRUE);
			saveProperties();
			if(online){
				if(saveTask != null)
					saveTask.cancel();
				saveObjects_();
		        server.unregister(unreg);
		        fileLoader.setUsername(null);
		   } 
		    try {
				Thread.sleep(1000);
			} catch(InterruptedException e){
			}
			toLog("onExit unreg="+unreg+" status="+myInfo.getStatus()+" OK");
		} else if(online){
	        server.unregister(false);
		}
	}

	public void reconnect(){
        server.reconnect();
	}
	
	public PhoneDevice getPhoneDevice(){
		return server.getDevice();
	}

	/**
	 * Reloads the profile when asked or missing, keeping the old image file and trunks. Errors are
	 * swallowed and the previous profile is returned.
	 */
	public ContactInfo getUserInfo(boolean reload){
		if(reload || myInfo == null){
			try {
				ContactInfo newinfo = new ContactInfo(getProfile(new HashMap()), true);
				if(myInfo != null){
					newinfo.setImageFile(myInfo.getImageFile());
					newinfo.setProperty("trunks", myInfo.getProperty("trunks"));
				}
				loadAvatar(newinfo);
				myInfo = newinfo;
			} catch(Exception e){
			}
		}
		return myInfo;
	}

	public ContactInfo getOwner(){
		return myInfo;
	}

	public String getProductTitle(){
		return client.getProductTitle();
	}

    /**
     * Builds the consent page link with the stored "server" value as host and the profile,
     * customer and user ids as query parameters.
     */
    public String getConsentLink(ContactInfo contact, String profileid) {
        return "https://"+localProperties.get("server")+"/public/consent.html?basis=2&profileid="+profileid+"&customerid="+contact.getUserId()+"&userid="+getUserId();
    }
    
    /**
     * Posts the consent file with the customer id and basis, then re-reads the contact from the
     * server through getContactInfo.
     */
    public void uploadCustomerConsent(ContactInfo contact, int basis, File file) throws Exception {
        Map params = new HashMap();
        params.put("customerid", contact.getUserId());
        params.put("basis", basis);
        params.put("file", file);
        fileLoader.postFile("setCustomerConsent", params);
        getContactInfo(contact);
    }
        
    /**
     * Downloads into a temp file, then renames it to the server's "filename" inside the same temp
     * folder. Only the last path element is kept, so "a/b/report.pdf" becomes <tmp>/report.pdf. An
     * empty name or one resolving outside that folder returns null and leaves the temp file in
     * place.
     */
    public File downloadCustomerConsent(ContactInfo contact) throws Exception {
        String resource = "consent?customerid="+contact.getUserId();
        File tmp = File.createTempFile("aaa", "xxx");
        Map map = new HashMap();
        fileLoader.getFile(resource, tmp, null, map);
        String filename = (String)map.get("filename");
        if(filename == null)
            return null;
        String name = new File(filename).getName();
        File dir = tmp.getParentFile();
        File file = new File(dir, name);
        if(name.length() == 0 || !dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
            return null;
        tmp.renameTo(file);
        return file;
    }
    
	/**
	 * Adds the trunk to the stored "TRUNKS" Vector, or replaces the entry equal to it, saves, and
	 * then applies it to the connector.
	 */
	public void setTrunk(ConnectionInfo connectionInfo) throws Exception {
		Vector trunkInfo = (Vector)localProperties.get("TRUNKS");
		if(trunkInfo == null){
			trunkInfo = new Vector();
			localProperties.put("TRUNKS", trunkInfo);
		}
		int n = trunkInfo.indexOf(connectionInfo);
		if(n == -1)
			trunkInfo.add(connectionInfo);
		else
			trunkInfo.set(n, connectionInfo);
		saveProperties();
		server.setTrunk(connectionInfo, true);
	}

	/**
	 * The connector drops the trunk first; the stored list is updated and saved only if one
	 * exists.
	 */
	public void removeTrunk(ConnectionInfo connectionInfo) throws Exception {
		server.removeTrunk(connectionInfo);
		List trunkInfo = (List)localProperties.get("TRUNKS");
		if(trunkInfo != null){
			trunkInfo.remove(connectionInfo);
			saveProperties();
		}
	}
	
	public List getTrunks(){
		Vector trunkInfo = (Vector)localProperties.get("TRUNKS");
		if(trunkInfo != null)
			return trunkInfo;
		return new Vector();
	}

	/**
	 * Autoanswer counts as on when its flag is unset. When the flag is off the mode is 0 whatever
	 * the times are.
	 */
	private void setAllowAutoanswer(){
		Boolean on = (Boolean)localProperties.get("Autoanswer");
		if(on == null)
			on = true;
		if(on.booleanValue()){
			Object time1 = localProperties.get("Autoanswer On");
			Object time2 = localProperties.get("Autoanswer Off");
			// String values are "HH:mm" with two-digit hours and minutes, so plain string
			// comparison orders them like times. Number values are compared against the current
			// time run through format and parse in the same way, so they must be in that same
			// base. With one end unset there is no window, and the flag alone decides.
			if(time1 instanceof String && time2 != null){
				String time = DAYTIME_FORMAT.format(new Date());
				String timeon = (String)time1;
				String timeoff = (String)time2;
				// For a window of 08:00 to 18:00, 12:30 is inside. For 22:00 to 06:00, which wraps
				// past midnight, 23:00 and 05:00 are inside and 12:00 is not. Both comparisons are
				// strict, so exactly 08:00 is outside.
				if(timeoff.compareTo(timeon) > 0)
					on = time.compareTo(timeon) > 0 && time.compareTo(timeoff) < 0;
				else //timeon > timeoff
					on = time.compareTo(timeon) > 0 || time.compareTo(timeoff) < 0;
			} else if(time1 instanceof Number && time2 != null){
				try {
					long time = DAYTIME_FORMAT.parse(DAYTIME_FORMAT.format(new Date())).getTime();
					long timeon = ((Number)time1).longValue();
					long timeoff = ((Number)time2).longValue();
					if(timeoff > timeon)
						on = time > timeon && time < timeoff;
					else //timeon > timeoff
						on = time > timeon || time < timeoff;
				} catch(ParseException e){
					throw new IllegalArgumentException(e.getLocalizedMessage());
				}
			}
		}
		server.setAutoanswerMode(on.booleanValue() ? 1 : 0);
	}

	protected void setAllowAutoanswer(boolean b){
		server.setAutoanswerMode(b ? 1 : 0);
	}

	/**
	 * Replaces any task for the key with a daily MyTimerTask at that time of day. The first delay
	 * is the gap to the next occurrence: at 21:00 a 07:00 target gives -14 h, plus 24 h makes 10
	 * h. A null value only cancels. An unparsable string removes the property and throws
	 * IllegalArgumentException.
	 */
	private void setTimerTask(String key, Object value){
		TimerTask task = (TimerTask)timerTasks.remove(key);
		if(task != null)
			task.cancel();
		if(value != null){
			try {
				task = new MyTimerTask(key);
				long time;
				if(value instanceof Number)
					time = ((Number)value).longValue();
				else
					time = DAYTIME_FORMAT.parse((String)value).getTime();
				long now = DAYTIME_FORMAT.parse(DAYTIME_FORMAT.format(new Date())).getTime();
				long diff = time - now;
				if(diff < 0)
					diff += 24 * 60 * 60 * 1000;
				Utils.getTimer().schedule(task, diff, 24 * 60 * 60 * 1000);
				timerTasks.put(key, task);
			} catch(ParseException e){
				localProperties.remove(key);
				throw new IllegalArgumentException(e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Daily action for one autoanswer key. "Autoanswer On" sets mode 1 only while the main
	 * "Autoanswer" flag is on or unset, and "Autoanswer Off" always sets mode 0.
	 */
	class MyTimerTask extends TimerTask {
		private String key;

		MyTimerTask(String key){
			this.key = key;
		}

		@Override
		public void run(){
			if(key.equals("Autoanswer On")){
				Boolean on = (Boolean)localProperties.get("Autoanswer");
				if(on == null)
					on = true;
				if(on.booleanValue())
	                server.setAutoanswerMode(1);
			} else if(key.equals("Autoanswer Off")){
	            server.setAutoanswerMode(0);
			}
		}
	}

    /**
     * Custom and billing requests share sendCustomCommand, which only forwards to the guarded
     * sendCommand.
     */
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

    /**
     * Left empty here, so groups keep whatever loadObjects restored unless an override fills them.
     */
    protected void initGroups(List groups) {
    }

    /**
     * Each map goes through buildContactInfo, which merges it into the cache by user id.
     */
    protected void initContacts(List list) {
        Iterator itr = list.iterator();
        while (itr.hasNext()) {
            buildContactInfo((Map) itr.next());
        }
    }

    /**
     * Merges a server contact map into the cache by "userid", or creates a new contact. The
     * contact is also stored under its local id when that is non-empty, and it joins every group
     * its status or a group's member list selects.
     */
    protected ContactInfo buildContactInfo(Map map) {
        String userid = (String) map.get("userid");
        ContactInfo contact = contacts.get(userid);
        if (contact != null) {
            contact.setUserId(userid);
            contact.updateProperties(map);
        } else {
            contact = new ContactInfo(map);
            contacts.put(contact.getUserId(), contact);
        }

        setContactGroup(contact);
        String extid = contact.getLocalId();
        if (extid != null && extid.length() > 0)
            contacts.put(extid, contact);

        return contact;
    }

    /**
     * Built-in groups are chosen by status: bit 0x10 selects Favorites, 3 BlackList, 5 WhiteList,
     * 1 AuthRequest, 2 WaitingForAuth and 0 NoAuth. Every other group, or a built-in one whose
     * test fails, matches by user id or number in its "members" property. Status 0x13 (19) joins
     * Favorites but not BlackList, since the other tests compare the full value.
     */
    protected void setContactGroup(ContactInfo contact) {
        int status = contact.getStatus();
        for (int i = 0; i < groups.size(); i++) {
            ContactGroup group = groups.get(i);

            String groupid = group.getId();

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
                if (members != null && (members.contains(contact.getUserId()) || members.contains(contact.getNumber()))) {
                    group.add(contact);
                }
            }
        }
    }

    /**
     * Searches the server by text. skip -1 and a limit of 0 or less are left out of the request.
     * Known results are refreshed and the cached object is returned; unknown ones get status 0 and
     * are not cached. Avatars load for each result.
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
     * Local global-id lookup first, then the server. An unknown fetched contact gets status -1,
     * loses its global id when another owner's contact was asked for, and is cached and saved.
     */
    public ContactInfo getContact(String id, String ownerid) throws Exception {
        ContactInfo contactInfo = findContactById(id);
        if (contactInfo != null)
            return contactInfo;

        Map map = new HashMap();
        map.put("id", id);
        map.put("owner", ownerid);

        Map result = (Map) sendCommand("getContact", map);

        contactInfo = contacts.get(result.get("userid"));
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
     * Creates the contact on the server when it has no global id yet, then sends "<name> <<id>>"
     * as a contact message. Code -1 gives the message the session's self-destruct lifetime,
     * positive codes are set on it, and 0 leaves the code untouched.
     */
    public void sendContact(ContactInfo contact, SessionInfo session, int code) throws Exception {
        String contactid = contact.getGlobalId();
        if (contactid == null)
            contactid = createContact(contact);

        MessageInfo messageInfo = new MessageInfo();
        String content = contact.toString() + " <" + contactid + ">";
        messageInfo.setContent(content, MessageInfo.MESSAGE_TYPE_CONTACT);
        if (code > 0)
            messageInfo.setCode(code);

        sendMessage(messageInfo, session, code == -1);
    }

    /**
     * The live connection password changes only when signed in with a user login rather than the
     * terminal id; the file loader always takes the new password.
     */
    public void changePassword(String oldpass, String newpass) throws Exception {
        Map map = new HashMap();
        map.put("password", newpass);
        map.put("oldpass", oldpass);
        sendCommand("setUserPassword", map);

        ConnectionInfo connectionInfo = server.getConnectionInfo();
        if (!connectionInfo.getAuthName().equals(client.getTerminalId()))
            connectionInfo.setPassword(newpass);
        fileLoader.setPassword(newpass);
    }

    /**
     * A non-zero "code" in the reply becomes an exception carrying the server's "message".
     */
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

    /**
     * A "file" entry is taken out of the map and uploaded as the avatar. Other entries, if any,
     * are sent as setUserInfo and merged into myInfo. The caller's map loses its "file" key.
     */
    public void updatePersonalInfo(Map properties) throws Exception {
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
     * Identifies the contact to the server by global id, else by user id, else by a full
     * description: name, local id, details, country, status, and a hash whose form follows the
     * exportContacts option. The reply's "state", "id" and "userid" are applied and removed. The
     * remaining keys update properties; an empty remainder on a contact without id stores its
     * number as a "Phone" detail.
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

        if (!map.isEmpty())
            contact.updateProperties(map);
        else if (contact.getId() == null)
            contact.setCustomDetail("Phone", contact.getNumber());

        loadAvatar(contact);

        saveObjects();
    }

    /**
     * Sends the new status, then mirrors bit 0x10 on the Favorites group; clearing that bit also
     * removes the contact from WhiteList. The groups are touched only when Favorites exists.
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

    /**
     * Server search with caller-built parameters; known contacts are refreshed in place, and
     * unknown ones are returned without being cached.
     */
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
     * Splits on "#" and trims, so "#work # home" gives [work, home], and no tags gives an empty
     * list. The server is searched first; on any error it falls back to the cached contacts'
     * hasTag.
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
     * With exportContacts on, the full custom details go under "info"; otherwise only the contact
     * entries go under "contacts". The hash is computed in the same mode.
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
        return (Map) sendCommand("mergeContacts", prms);
    }

    /**
     * Returns the new global id from the server; the contact object itself is not updated here.
     */
    public String createContact(ContactInfo contact) throws Exception {
        Boolean export = (Boolean) localProperties.get("exportContacts");
        if (export == null)
            export = Boolean.FALSE;

        Map prms = new HashMap();
        prms.put("id", contact.getGlobalId());
        prms.put("name", contact.getName());
        prms.put("extid", contact.getLocalId());
        prms.put("userid", contact.getUserID());
        prms.put("usinfo", contact.getCustomDetailsMap());
        prms.put("country", client.getCountryCode());
        prms.put("hash", new Long(contact.calculateHash(export.booleanValue())));
        prms.put("status", new Integer(contact.getStatus()));

        return (String) sendCommand("createContact", prms);
    }

    /**
     * The hash is sent only when non-zero. The local status follows the value actually sent.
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
        prms.put("usinfo", contact.getCustomDetailsMap());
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
     * The server is told first; then the contact leaves every group, joins BlackList, gets status
     * 3 and a save is scheduled.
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

    /**
     * Sets status 4 and removes the contact from BlackList only; it is not put back into the other
     * groups here.
     */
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
     * Creates the group on the server and a status-3 session whose id becomes the group id. The
     * group goes before the first permanent group, or at the end when there is none: [A,
     * Fav(permanent), Black(permanent)] becomes [A, New, Fav, Black].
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
            ContactGroup cg = groups.get(i);
            if (cg.isPermanent())
                break;
        }
        groups.add(i, group);
        client.groupAdded(group);
        saveObjects();
        return group;
    }

    /**
     * With null contacts only the id and name are sent. Otherwise the member list replaces the
     * group's members and the matching session's parties once the server call returns.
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
            SessionInfo sessionInfo = sessions.get(group.getId());
            if (sessionInfo != null) {
                sessionInfo.getParties().clear();

                Iterator<ContactInfo> it = contacts.iterator();
                while (it.hasNext())
                    sessionInfo.addParty(it.next());
            }
        }
        saveObjects();
    }

    /**
     * Local removal happens only after the indication returned, and it is announced to the client
     * before the list changes.
     */
    public void deleteGroup(ContactGroup group) throws Exception {
        Map prms = new HashMap();
        prms.put("id", group.getId());
        sendIndication("deleteGroup", prms);
        client.groupRemoved(group);
        groups.remove(group);
        saveObjects();
    }

    /**
     * Collects messages whose code is exactly 32 from channel sessions. The filter must appear
     * inside one space-separated word of the session name. Each match is stamped with its session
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
                MessageInfo messageInfo = messages.get(i);
                if (messageInfo.getCode() == 32) {
                    messageInfo.setSessionId(sessionInfo.getSessionId());
                    list.add(messageInfo);
                }
            }

        }
        return list;
    }

    /**
     * Archived messages are those with bit 128 set in their code.
     */
    public List<MessageInfo> getArcMessages(String filter) {
        return getMessages(128, filter);
    }

    /**
     * All bits in attributes must be set in the message code. For example, 128 matches codes 128
     * and 130 but not 2. Sessions with status below 1 are skipped.
     */
    private List<MessageInfo> getMessages(int attributes, String filter) {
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
                MessageInfo messageInfo = messages.get(i);
                if ((messageInfo.getCode() & attributes) == attributes) {
                    messageInfo.setSessionId(sessionInfo.getSessionId());
                    list.add(messageInfo);
                }
            }
        }
        return list;
    }

    /**
     * Channel sessions whose name contains the filter, ignoring case, sorted by the session's
     * natural order.
     */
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

    /**
     * Type 0 takes whole sessions with status -4 or -3, and type 1 only -4. For any other type, a
     * matching -3 session contributes a clone holding just its last message of that type; for
     * example type 1 with a -3 session adds such a clone. Sessions with no loaded messages and a
     * total count of 0 are skipped.
     */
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

    /**
     * Only status -3 sessions having a call message count, and each yields a clone holding just
     * its last call. A prefix matches the start of the name, the start of any later word, or any
     * part of the call party number: "jo" matches "John Smith" and "Mary Jones".
     */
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
            if (status == -3) {
                MessageInfo messageInfo = session.getLastMessage(MessageInfo.MESSAGE_TYPE_CALL);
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
     * First points the parties of restored sessions at the freshly built contacts and registers
     * each session as a listener on them. Then it adds or replaces sessions from the server list,
     * each with its "top" preview message.
     */
    protected void initSessions(List list) {
        Iterator<SessionInfo> itr = sessionsIterator();
        while (itr.hasNext()) {
            SessionInfo session = itr.next();

            List<ContactInfo> parties = session.getParties();
            for (int i = 0; i < parties.size(); i++) {
                ContactInfo contactInfo = parties.get(i);
                ContactInfo contact = contacts.get(contactInfo.getUserId());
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
                sessionInfo.addMessage(getMessageInfo(message, sessionInfo));
            }

            sessions.put(sessionInfo.getSessionId(), sessionInfo);
        }
    }

    private List<Map> getCalls(Map params) throws Exception {
        return (List) sendCommand("getCalls", params);
    }

    /**
     * Builds the getCalls request; a null contactid asks for calls with every contact.
     */
    public List<Map> getCalls(String contactid, int limit, long since) throws Exception {
        Map params = new HashMap();
        params.put("limit", limit);
        params.put("since", since);
        if (contactid != null)
            params.put("contactid", contactid);
        return getCalls(params);
    }

    /**
     * A null user asks for everyone's files ("*"). Each entry becomes a CloudFile in the documents
     * or files folder according to "sharedocs", marked as own when its owner is this user.
     */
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
     * Fetches a page from the server. With a null session the results are routed through
     * processMessages like pushed events. Otherwise they are added to the session, and only those
     * addMessages accepts as new are stored, except in status -6 sessions, which are never saved.
     * Returns the count of new messages; errors flag the session as not loaded and return 0.
     */
    private int loadMessages(SessionInfo sessionInfo, long since, long till, int limit) {
        Map prms = new HashMap();
        if (sessionInfo != null) {
            prms.put("sessionid", sessionInfo.getSessionId());
            // Group and public sessions also send their dialog id as "groupid".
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

            if (sessionInfo == null) {
                processMessages(list);
                return 0;
            }
            List<MessageInfo> messages = new Vector<MessageInfo>();
            for (int i = 0; i < list.size(); i++)
                messages.add(getMessageInfo(list.get(i), sessionInfo));

            List<MessageInfo> tosave = sessionInfo.addMessages(messages);

            if (sessionInfo.getStatus() != -6)
                saveSessionMessages(sessionInfo, tosave);
            return tosave.size();

        } catch (Exception e) {
            if (sessionInfo != null)
                sessionInfo.messageNotLoaded();
            toLog(sessionInfo + " loadMessages - " + e.getMessage());
        }

        return 0;
    }

    public List<Map> getMessages(Map prms) throws Exception {
        return (List) sendCommand("getMessages", prms);
    }

    /**
     * The content is JSON with the normalized number, the text and, when a trunk with that name
     * exists on the profile, its "oid" as "trunkid".
     */
    public void sendSMS(SessionInfo sessionInfo, String number, String text, String trunk) {
        MessageInfo messageInfo = new MessageInfo();
        Map map = new HashMap();
        map.put("number", Utils.normalizePhoneNumber(number));
        map.put("text", text);
        if (trunk != null) {
            List trunks = (List) myInfo.getProperty("trunks");
            for (int i = 0; i < trunks.size(); i++) {
                Map m = (Map) trunks.get(i);
                if (trunk.equals(m.get("name")))
                    map.put("trunkid", m.get("oid"));
            }
        }
        messageInfo.setContent(new JSONObject(map).toString(), MessageInfo.MESSAGE_TYPE_SMS);
        sendMessage(messageInfo, sessionInfo, false);
    }

    public SessionInfo sendMail(SessionInfo session, String to, String cc, String bcc, String from, String subject,
                                String text, String html, List<File> attachments, FileTransferListener listener)
            throws Exception {
        return sendMail(session, new EmailInfo(to, cc, bcc, from, subject, text, html, attachments));
    }

    /**
     * Writes the email to a cache file named by the current milliseconds plus ".eml", attaches it,
     * finds or creates the session from the first recipient, and sends it.
     */
    public SessionInfo sendMail(SessionInfo session, EmailInfo emailInfo) throws Exception {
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
     * Keeps the message locally as a draft with a new id and no lifetime; nothing is sent to the
     * server.
     */
    protected void saveMessage(MessageInfo messageInfo, SessionInfo sessionInfo) throws Exception {
        if (sessionInfo == null)
            sessionInfo = getSession((EmailInfo) messageInfo);
        messageInfo.setStatus(MessageInfo.MESSAGE_DRAFT);
        messageInfo.setTime(getServerTime());
        messageInfo.setLifetime(-1);
        messageInfo.setSenderId(getUserId());
        messageInfo.setId(Utils.generateGUID(getServerTime()));
        sessionInfo.addMessage(messageInfo);
        toLog("saveMessage " + messageInfo + " time=" + messageInfo.getTime() + " sid=" + sessionInfo.getSessionId()
                + " status=" +sessionInfo.getStatus());
        saveSessionMessage(sessionInfo, messageInfo);
    }

    /**
     * Stamps the message and adds it to the session at once, so it shows before sending. Online, a
     * thread sends it: InvalidSession or ChatClosed drop the message and set session status 4, and
     * any other error schedules a resend in 10 s. Offline, it is written to the session file with
     * its not-sent status for a later resend.
     */
    protected void sendMessage(final MessageInfo messageInfo, final SessionInfo sessionInfo, boolean destroy) {
        messageInfo.setStatus(MessageInfo.MESSAGE_NOT_SENT);
        messageInfo.setTime(getServerTime());
        messageInfo.setLifetime(destroy ? sessionInfo.getMessageLifetime() : -1);
        messageInfo.setSenderId(getUserId());
        messageInfo.setId(Utils.generateGUID(getServerTime()));
        sessionInfo.addMessage(messageInfo);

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
     * Creates the session on the server first when it has no id yet. Status -1 sessions also list
     * the recipients under "dest". Files other than links upload before the indication: a missing
     * file, or a message older than 24 h (86,400,000 ms), is marked as an error and dropped, while
     * other upload failures throw so the message stays unsent.
     */
    private void sendMessage(MessageInfo messageInfo, SessionInfo session) throws Exception {
        String sessionid = session.getSessionId();
        if (sessionid == null)
            sessionid = getSessionInfo(session);

        Map prms = messageInfo.getMap();
        prms.put("sessionid", sessionid);

        if (session.getStatus() == -1) {
            List dest = new ArrayList();
            List<ContactInfo> parties = session.getParties();
            for (int i = 0; i < parties.size(); i++)
                dest.add(parties.get(i).getUserId());
            prms.put("dest", dest);
        }

        if ((messageInfo instanceof FileInfo) && (messageInfo.getType() != MessageInfo.MESSAGE_TYPE_FILE_LINK)) {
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
                if ((e instanceof FileNotFoundException) || ((getServerTime() - messageInfo.getTime()) > 86400000L)) {
                    messageInfo.setStatus(MessageInfo.MESSAGE_ERROR);
                    fileInfo.removeTransfrerListener(session);
                    return;
                }
            }
            fileInfo.removeTransfrerListener(session);
            if (fileInfo.isCancelled())
                throw new Exception(fileInfo.getErrorMessage());

            if (messageInfo instanceof EmailInfo) {
                // Emails carry the uploaded file as "<userid>-<filename>" inside their content
                // map.
                String fileid = getUserId() + "-" + fileInfo.getFile().getName();
                Map content = (Map) prms.get("content");
                content.put("file", fileid);
            }
        }

        sendIndication("sendMessage_", prms);
        toLog("sendMessage " + messageInfo);
    }

    /**
     * Keeps at most one pending check; later requests, whatever their delay, are ignored until it
     * runs.
     */
    private synchronized void setUnsentTask(long delay) {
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
     * Walks each session's messages from the newest backwards and resends while they are still not
     * sent, stopping at the first other status, so only a trailing run of unsent messages is
     * retried. It also sends a pending read report where no unread messages remain. The task slot
     * is cleared before an optional new 60 s retry is scheduled.
     */
    private void checkUnsentMessages() {
        if (!online)
            return;
        boolean retry = false;
        Iterator<SessionInfo> iterator = sessionsIterator();
        while (iterator.hasNext()) {
            SessionInfo sessionInfo = iterator.next();
            List<MessageInfo> messages = sessionInfo.getMessages();
            for (int i = messages.size() - 1; i >= 0; i--) {
                MessageInfo message = messages.get(i);
                if (message.getStatus() != MessageInfo.MESSAGE_NOT_SENT)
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

            if (sessionInfo.hasRead() && sessionInfo.getNewMessagesCount() == 0)
                try {
                    sendRead(sessionInfo);
                }
                catch (Exception e1) {}
        }

        synchronized (this) {
            if (unsentTask != null) {
                unsentTask.cancel();
                unsentTask = null;
            }
        }

        if (retry)
            setUnsentTask(60000L);
    }

    /**
     * Sends "since" and the current local time; "type" and "termid" are added only when a terminal
     * type is set.
     */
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

    /**
     * Uses only the first recipient, cut at the first space, else the first comma, else the first
     * semicolon; "x y,z" gives "x" because the space is tested first. The contact is the first
     * cached one holding that email, or a new contact with it as an "Email" detail.
     */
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
        if (contact == null) {
            contact = new ContactInfo();
            contact.addCustomDetail("Email", to);
        }
        return getSession(contact);
    }

    /**
     * A found session with status 5 is ignored and a new one is created instead.
     */
    public SessionInfo getSession(ContactInfo contactInfo) throws Exception {
        SessionInfo session = findSession(contactInfo);
        if ((session != null) && (session.getStatus() != 5)) {
            toLog(contactInfo + " getSession=" + session + " STATUS=" + session.getStatus());
            return session;
        }
        List<ContactInfo> list = new Vector();
        list.add(contactInfo);
        return createSession(list, null);
    }

    /**
     * Several contacts get a status 1 session when none matches. A single contact, or none, goes
     * through createSession's own status rules.
     */
    public SessionInfo getSession(Collection<ContactInfo> contacts) throws Exception {
        SessionInfo session = findSession(contacts);
        if (session == null) {
            if (contacts.size() > 1)
                session = createSession(contacts, null, 1);
            else
                session = createSession(contacts, null);
        }
        return session;
    }

    /**
     * Status 3 for zero or several parties. For one party in state -1, an uncached contact gets a
     * local status -3 session that is neither sent to the server nor stored, while a cached one is
     * created on the server with -3. Other single contacts get status 0.
     */
    public SessionInfo createSession(Collection<ContactInfo> collection, String name) throws Exception {
        int status;
        if (collection.size() != 1)
            status = 3;
        else {
            ContactInfo contact = collection.iterator().next();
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
     * Creates on the server a session that exists only locally, resolving each party through
     * findContact, then stores the returned id, dialog id, description and subject and caches the
     * session. Returns the new id.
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

        sessionInfo.setCreated(getServerTime());
        sessions.put(sessionId, sessionInfo);
        client.sessionCreated(sessionInfo);

        return sessionId;
    }

    /**
     * Status -1 is left out of the request; a null or empty name is not sent.
     */
    protected SessionInfo createSession(Collection<ContactInfo> collection, String name, int status) throws Exception {
        List parties = new Vector();
        Iterator<ContactInfo> it = collection.iterator();
        while (it.hasNext())
            parties.add(it.next().getUserId());
        Map params = new HashMap();
        params.put("parties", parties);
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

    /**
     * Uploads the image first under a GUID. The image is referenced as "<userid>-<guid>" only on
     * status 200, otherwise the public session is created without one. The local copy gets status
     * 3 and dialog type 2.
     */
    protected SessionInfo createPublic(String name, String description, File imageFile) throws Exception {
        long ts = getServerTime();
        String image = null;
        if (imageFile != null) {
            image = Utils.generateGUID(ts);
            int result = putFile(image, imageFile);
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

    /**
     * The returned sessions are built but not added to the sessions map; avatars load for those
     * with an image id.
     */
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

    /**
     * signed true gives local status 2 and false gives 5; admins who sign in also send "admin".
     */
    protected void setPublicStatus(SessionInfo session, boolean signed) throws Exception {
        Map params = new HashMap();
        params.put("id", session.getSessionId());
        params.put("signed", signed);
        if (signed && session.isPublic() && session.getAdmins().contains(getUserId()))
            params.put("admin", true);
        sendIndication("setPublicStatus", params);
        session.setStatus(signed ? 2 : 5);
        saveObjects();
    }

    /**
     * Refused locally unless this user is among the admins; the local session itself is not
     * removed here.
     */
    protected void deletePublic(SessionInfo session) throws Exception {
        toLog("deletePublic " + session + " admins=" + session.getAdmins() + " userid=" + getUserId());
        if (!session.getAdmins().contains(getUserId()))
            throw new Exception("InsuffiencePermissions");
        Map params = new HashMap();
        params.put("dialogid", session.getDialogId());
        sendIndication("deletePublic", params);
        saveObjects();
    }

    /**
     * findContact may fetch and cache members that are not known yet.
     */
    protected List<ContactInfo> getPublicMembers(SessionInfo session) throws Exception {
        Map params = new HashMap();
        params.put("dialogid", session.getDialogId());
        List result = (List) sendCommand("getPublicMembers", params);
        List<ContactInfo> contacts = new ArrayList<ContactInfo>();
        for (int i = 0; i < result.size(); i++)
            contacts.add(findContact((String) result.get(i)));
        return contacts;
    }

    /**
     * On a public session "nodisturb" unsubscribes when true and subscribes when false. Elsewhere
     * it is stored and sent through updateSession. Any other key is stored locally and saved.
     */
    public void setSessionProperty(SessionInfo session, String key, Object value) throws Exception {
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

    /**
     * Builds and caches a session from a create reply, with its id taken from "id" or "sessionid".
     * Only the given contacts whose user id appears in the reply's "parties" join, so a reply
     * without parties leaves the session without parties.
     */
    private SessionInfo createSessionInfo(Map map, Collection<ContactInfo> contacts, String name, int status) {
        String sessionId = (String) map.get("id");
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

    /**
     * With contacts and an event other than -1, event 0 replaces the parties, 1 adds and 2
     * removes, first on the server and then locally once the call returned. Status-3 sessions then
     * copy their parties into the matching group.
     */
    public void sendSessionUpdate(SessionInfo session, int event, Collection<ContactInfo> contacts, boolean withImage)
            throws Exception {
        String img = null;
        String sessionid = session.getSessionId();
        if (sessionid == null)
            sessionid = getSessionInfo(session);
        // The image is referenced as "<userid>-<sessionid>" only if the upload returned 200.
        if (withImage && (session.getImageFile() != null) && putFile(sessionid, session.getImageFile()) == 200)
            img = getUserId() + "-" + sessionid;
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
        if (session.getStatus() == 3) {
            ContactGroup contactGroup = getGroup(session.getSessionId());
            if (contactGroup != null)
                contactGroup.setMembers(session.getParties());
        }
        saveObjects();
    }

    /**
     * Creates the server session first when needed, then reopens it and sets local status 0.
     */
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

    /**
     * Sessions never created on the server are left as they are. Deleting a status-3 public
     * session that has more than one member is refused with PublicHasSubscribers. The session
     * stays in the map with status 5.
     */
    public void closeSession(SessionInfo session, boolean delete) throws Exception {
        if (session.getSessionId() == null) return;
        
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
    /**
     * Maps each other party's user id to its "delivered" time; the user's own entry is skipped.
     */
    public Map getMessageStatus(String messageid) throws Exception {
        Map smap = new HashMap();
        smap.put("messageid", messageid);
        List list = (List) sendCommand("getMessageStatus", smap);
        Map retval = new HashMap();
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            String userid = (String) map.get("userid");
            if (!userid.equals(getUserId())) {
                Long deliveryTime = ((Number) map.get("delivered")).longValue();
                retval.put(userid, deliveryTime);
            }
        }
        return retval;
    }

    /**
     * Sent unless "senddeliveryreport" is explicitly false, so an unset option means reports are
     * on.
     */
    private void sendDeliveryReport(SessionInfo session, MessageInfo message) throws Exception {
        Boolean b = (Boolean)localProperties.get("senddeliveryreport");
        if (b != null && b == false) return;
        Map smap = new HashMap();
        smap.put("messageid", message.getId());
        smap.put("sessionid", session.getSessionId());
        sendIndication("messageDelivered", smap);
        message.setDeliveryTime(getServerTime());
    }

    /**
     * One indication carries every message id, then each message is stamped with the same server
     * time.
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
            messages.get(i).setDeliveryTime(getServerTime());
        }
    }

    /**
     * setRead returns the messages it newly marked; with none and no pending read flag nothing is
     * sent. The report and file update run on a thread. readSent is called only after the
     * indication succeeds, so a failure leaves the flag for checkUnsentMessages to retry.
     */
    public void sendRead(final SessionInfo session) {
        final List<MessageInfo> messages = session.setRead(getServerTime());
        if (messages.isEmpty() && !session.hasRead()) return;
        (new Thread() {
            public void run() {
                try {
                    Map smap = new HashMap();
                    smap.put("sessionid", session.getSessionId());
                    if (!messages.isEmpty()) {
                        List messageIds = new ArrayList();
                        for (int i = 0; i < messages.size(); i++) {
                            messageIds.add(messages.get(i).getId());
                        }
                        smap.put("messages", messageIds);
                    }
                    sendIndication("messageRead", smap);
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

    /**
     * The content is sent only for the user's own messages; the code is always sent.
     */
    public void updateMessage(SessionInfo session, MessageInfo messageInfo) throws Exception {
        Map prms = new HashMap();
        prms.put("sessionid", session.getSessionId());
        prms.put("id", messageInfo.getId());
        if (getUserId().equals(messageInfo.getSenderId())) {
            prms.put("content", messageInfo.getContent());
        }
        prms.put("code", messageInfo.getCode());
        sendIndication("updateMessage", prms);
    }

    /**
     * Removes the message locally and from its file only after the indication returned.
     */
    public void deleteMessage(SessionInfo session, MessageInfo message) throws Exception {
        Map prms = new HashMap();
        prms.put("id", message.getId());
        sendIndication("deleteMessage", prms);
        session.removeMessage(message.getId());
        removeSessionMessage(session, message);
    }

    /**
     * Clears memory and deletes the session's whole message file.
     */
    public void deleteMessages(SessionInfo session) throws Exception {
        Map prms = new HashMap();
        prms.put("sessionid", session.getSessionId());
        sendIndication("deleteMessages", prms);
        session.removeAllMessages();
        (new File(filedir, session.getSessionId())).delete();
    }

    /**
     * A null session, or one with status -5, is replaced by the group or channel session holding
     * the first message. Null messages clears all messages of the session, both in memory and on
     * disk.
     */
    public void removeMessages(SessionInfo session, List<MessageInfo> messages) throws Exception {
        Map prms = new HashMap();
        if (session == null || session.getStatus() == -5) {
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
        List ids = new Vector();
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                ids.add(messages.get(i).getId());
            }
            prms.put("messages", ids);
        }
        sendIndication("removeMessages", prms);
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

    /**
     * A null session is looked up like in removeMessages. Code 1 on a single deletable message
     * goes out as updateMessage with its id. Code 128 also sets each listed message's local status
     * to 2.
     */
    public void markMessages(SessionInfo session, List<MessageInfo> messages, int code) throws Exception {
        Map prms = new HashMap();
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
                if (code == 128) {
                    message.setStatus(2);
                }
            }
            prms.put("messages", ids);
        }
        sendIndication("markMessages", prms);
    }

    /**
     * State 0 unregisters. Offline, it tries signIn to the client's server unless a reconnect is
     * running, and throws NotConnected if still offline. Online, it sends the state.
     */
    public void sendState(int state, String note, String termid) throws Exception {
        if (state == 0) {
            unregister();
        }
        else if (!online) {
            if (!server.isReconnecting()) {
                signIn(client.getServerAddress());
            }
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
     * For an unknown comment thread, builds a status -6 session from the comment map without
     * adding it to the sessions map.
     */
    protected SessionInfo getPostSession(Map commentInfo) {
        String sessionid = (String)commentInfo.get("sessionid");
        SessionInfo sessionInfo = sessions.get(sessionid);
        if (sessionInfo == null) {
            sessionInfo = new SessionInfo();
            sessionInfo.setSessionId(sessionid);
            ContactInfo contact = findContact((String)commentInfo.get("userid"));
            sessionInfo.setName((String)commentInfo.get("name"));
            sessionInfo.addParty(contact);
            sessionInfo.setSubject((String)commentInfo.get("subject"));
            sessionInfo.setDescription((String)commentInfo.get("serviceid"));
            ContactInfo owner = getContact((String)commentInfo.get("owner"));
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
     * For an unknown activity session, builds a status -6 session named after the contact without
     * adding it to the map.
     */
    protected SessionInfo getSession(ContactInfo contact, Activity activity) {
        String id = activity.getSessionId();
        SessionInfo sessionInfo = sessions.get(id);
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
    
    /**
     * Requests with code 32 get status -5 and others -6; unknown senders are fetched from the
     * server first.
     */
    protected SessionInfo getChatRequest(MessageInfo message) throws Exception {
            String senderid = message.getSenderId();
            ContactInfo contact = contacts.get(senderid);
            if (contact == null) {
                contact = new ContactInfo(senderid);
                getContactInfo(contact);
            }
            int status = message.getCode() == 32 ? -5 : -6;
            SessionInfo sessionInfo = new SessionInfo();
            sessionInfo.addParty(contact);
            sessionInfo.addMessage(message);
            sessionInfo.setStatus(status);
            return sessionInfo;
    }

    /**
     * Accepts the request on the server, sets bit 0x10 on it and notifies the positive-status
     * session holding it. An empty reply throws RequestAlreadyAssigned. Otherwise the chat session
     * is found or created and cached, and it gets the request plus any other listed message ids
     * found in the queue session.
     */
    protected SessionInfo acceptChatRequest(MessageInfo message) throws Exception {
        Map params = new HashMap();
        String id = message.getId();
        params.put("id", id);
        Map map = (Map)sendCommand("acceptChatRequest", params);
        SessionInfo sessionInfo = null;
        Iterator<SessionInfo> itr = sessionsIterator();
        while (itr.hasNext()) {
            SessionInfo session = itr.next();
            if (session.getStatus() < 1) continue;
            if (session.getMessage(id) != null) {
                sessionInfo = session;
                break;
            }
        }
        message.setCode(message.getCode() | 0x10);
        sessionInfo.notifyMessageUpdated(message);
        if (map.isEmpty()) {
            throw new Exception("RequestAlreadyAssigned");
        }
        String sessionId = (String)map.get("id");
        SessionInfo session = sessions.get(sessionId);
        toLog("acceptChatRequest session=" + session);
        if (session == null) {
            session = createSession(map);
            sessions.put(session.getSessionId(), session);
        }
        session.addMessage(message);
        List messages = (List)map.get("messages");
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                String mid = (String)messages.get(i);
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

    /**
     * Category -1 asks for every category; any error yields an empty list.
     */
    protected List getActivitySubjects(int category) {
        try {
            Map params = new HashMap();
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

    /**
     * Incremental: only activities updated after the last one held are requested, so the list is
     * assumed to be in update order. Activities without an owner are dropped, and owner names
     * resolve through findContact, which may fetch unknown contacts.
     */
    protected void getActivities(ContactInfo contactInfo) throws Exception {
        if (!online) return;
        Map params = new HashMap();
        params.put("userid", contactInfo.getUserId());
        List<Activity> activities = contactInfo.getActivities();
        if (!activities.isEmpty()) {
            params.put("since", activities.get(activities.size()-1).getLastUpdatedTime());
        }
        List list = (List)sendCommand("getActivities", params);
        if (list.isEmpty()) return;
        List<Activity> newActivities = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            Activity activity = new Activity((Map)list.get(i));
            String userid = activity.getOwnerId();
            if (userid != null) {
                activity.setOwnerName(getContactInfo(userid).toString());
                newActivities.add(activity);
            }
        }
        contactInfo.addActivities(newActivities);
        saveObjects();
    }

    /**
     * A timedue of 0 is left out; the local activity takes its id and start time from the reply.
     */
    protected void createActivity(ContactInfo contactInfo, String type, String comment, long timedue) throws Exception {
        Map params = new HashMap();
        params.put("userid", contactInfo.getUserId());
        params.put("type", type);
        params.put("comment", comment);
        if (timedue != 0) {
            params.put("timedue", timedue);
        }
        Map map = (Map)sendCommand("createActivity", params);
        String id = (String)map.get("id");
        long timestart = (Long)map.get("timestart");
        Activity activity = new Activity(type);
        activity.setId(id);
        activity.setComment(comment);
        activity.setTimedue(timedue);
        activity.setTimestart(timestart);
        contactInfo.addActivity(activity);
    }

    /**
     * Closing stamps timestop with the server time now; otherwise a positive timedue is sent.
     */
    protected void updateActivity(Activity activity, boolean close) throws Exception {
        Map params = new HashMap();
        params.put("id", activity.getId());

        params.put("subject", activity.getSubject());
        params.put("comment", activity.getComment());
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

    /**
     * Waits 200 ms, then offers the info to each line in order until one accepts it.
     */
    private void processCallInfo(Map params) {
            try { Thread.sleep(200); }
            catch (Exception e) {}
            Iterator<LineInfo> itr = lines.iterator();
            while (itr.hasNext()) {
                LineInfo line = itr.next();
                if (line.setCallInfo(params)) {
                    return;
                }
            }
    }

    /**
     * The session is looked up by dialog id and may be fetched; video true sets conference state
     * 2, otherwise 1.
     */
    protected void processConferenceStart(Map params) {
        String id = (String)params.get("id");
        Boolean video = (Boolean)params.get("video");
        SessionInfo session = findSessionByDialogId(id);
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

    /**
     * Each conference becomes a history keyed by conference id, holding the other parties, an
     * optional state and one CallInfo with status 9. Its duration is (uptime - timecode) / 1000
     * seconds, or -1 without uptime: uptime 1,090,000 and timecode 1,000,000 give 90.
     */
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
            int duration = uptime != null ? (int)((uptime - timecode)/1000) : -1;
            CallInfo callInfo = new CallInfo(id, owner, timecode, 9,
                                  0, duration, null);
            callHistory.addCallInfo(callInfo);
            callsHistory.put(id, callHistory);
            retval.add(callHistory);
        }
        return retval;
    }

    /**
     * Handles only conferences started by someone else: the first line connected to the owner gets
     * the other parties, except this user, and the conference id.
     */
    private void conferenceCreated(Map map) {
        String id = (String)map.get("id");
        String owner = (String)map.get("owner");
        List parties = (List)map.get("parties");
        String userid = getUserId();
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

    /**
     * Ignores events about this user. On the line holding that conference id, ADD adds the party,
     * any other code removes it, and listeners are notified.
     */
    private void conferenceUpdated(Map map) {
        String id = (String)map.get("id");
        String party = (String)map.get("party");
        int event = (Integer)map.get("event");
        if (!party.equals(getUserId())) {
            for (int i = 0; i < lines.size(); i++) {
                LineInfo line = lines.get(i);
                if (id.equals(line.getConferenceId())) {
                    if (event == EVENT_CONFERENCE_ADD) {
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

    /**
     * Clears the conference id from the first line holding it.
     */
    private void conferenceDeleted(Map map) {
        toLog("conferenceStop");
        String id = (String)map.get("id");
        String owner = (String)map.get("owner");
        for (int i = 0; i < lines.size(); i++) {
            LineInfo line = lines.get(i);
            if (id.equals(line.getConferenceId())) {
                line.setConferenceId(null, null);
                break;
            }
        }
    }

    /**
     * Calls the requested party from the line in that conference, using that line's video setting.
     */
    protected void conferenceUpdateRequest(Map map) {
        String id = (String)map.get("id");
        String user = (String)map.get("user");
        String party = (String)map.get("party");
        String action = (String)map.get("action");
        for (int i = 0; i < lines.size(); i++) {
            LineInfo line = lines.get(i);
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

    /**
     * media 1 asks for video and 0 for audio; returns the new conference id.
     */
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

    /**
     * Drops the party in the connector. In local conference mode the server is also told about the
     * removal, from the first line that held the contact.
     */
    public void dropFromConference(ContactInfo contact) throws Exception {
        server.dropConnectedParty(contact.getNumber());
        if (localConfmode) {
            for (int i = 0; i < lines.size(); i++) {
                LineInfo line = lines.get(i);
                if (line.removeContactInfo(contact)) {
                    conferenceUpdated(line, contact.getNumber(), EVENT_CONFERENCE_REMOVE);
                    return;
                }
            }
        }
    }

    /**
     * Outside local conference mode, a contact whose state falls to 1 or below is removed from the
     * first conference line holding it and the server is told. The client is notified in every
     * case.
     */
    private void contactStatusChanged(ContactInfo contact) {
        if (!localConfmode && contact.getState() <= 1) {
            for (int i = 0; i < lines.size(); i++) {
                LineInfo line = lines.get(i);
                if (line.getConferenceId() != null && line.removeContactInfo(contact)) {
                    conferenceUpdated(line, contact.getUserId(), EVENT_CONFERENCE_REMOVE);
                    break;
                }
            }
        }
        client.contactStatusChanged(contact);
    }

    /**
     * Sessions with status 1 to 3 mark the line as a conference, using the session's dialog id
     * with no known owner.
     */
    protected void setLineSession(LineInfo lineInfo, String number) {
        SessionInfo session = getSessionByPhoneNumber(number);
        lineInfo.setSessionInfo(session);
        if (session.getStatus() > 0 && session.getStatus() < 4) {
            lineInfo.setConferenceId(session.getDialogId(), null);
        }
        toLog(lineInfo.getName() + " setSession=" + session + " status=" + session.getStatus() +
            " confid=" + lineInfo.getConferenceId());
    }

    /**
     * Turns phone line events into session and conference bookkeeping. DIALING and RINGING attach
     * a session once, and DISCONNECTED in a server conference reports this user as dropped. The
     * CONFERENCE_* events create the server conference, report added or removed parties, or delete
     * it.
     */
    public void lineStateChanged(int state, String number, String description, Line line) {
        LineInfo lineInfo = (LineInfo)line.getLinePane();

        toLog("lineStateChanged state=" + state + " number=" + number + " description=" +
                description + " line=" + lineInfo.getName() + " confid=" + lineInfo.getConferenceId()
            + " mode=" + localConfmode);
        if (state == Line.DIALING || state == Line.RINGING) {
            if (lineInfo.getSessionInfo() == null) {
                setLineSession(lineInfo, number);
            }
        }
        else if (state == Line.TERMINATED) {
            lineInfo.setStateDescription(description);
        }
        else if (state == Line.DISCONNECTED) {
            if (lineInfo.getConferenceId() != null && !localConfmode) {
                try {
                    sendConferenceUpdated(lineInfo.getConferenceId(), getUserId(), EVENT_CONFERENCE_DROPPED);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if (state == Line.CONFERENCE_START) {
            if (lineInfo.getConferenceId() == null) {
                // The description "videoconference" marks a video conference.
                conferenceCreated(lineInfo, description.equals("videoconference"));
            }
        }
        else if (state == Line.CONFERENCE_ADDED) {
            ContactInfo contact = findContact(number);
            lineInfo.addContactInfo(contact);
            if (lineInfo.getConferenceId() != null) {
                conferenceUpdated(lineInfo, contact.getUserId(), EVENT_CONFERENCE_ADD);
            }
            else {
                conferenceCreated(lineInfo, lineInfo.isVideoEnabled());
            }
        }
        else if (state == Line.CONFERENCE_REMOVED) {    // conference disconnect
            ContactInfo contact = findContact(number);
            if (lineInfo.removeContactInfo(contact)) {
                conferenceUpdated(lineInfo, number, EVENT_CONFERENCE_DROPPED);
            }
        }
        else if (state == Line.CONFERENCE_STOP) {    // conference terminated
                conferenceDeleted(lineInfo.getConferenceId());
        }
    }

	/**
	 * The parties are this user followed by every contact on the line; failures are only printed.
	 */
	protected void conferenceCreated(LineInfo line,boolean video) {
		try {
			String userid = getUserId();
			List parties=new Vector();
			parties.add(userid);
			Iterator<ContactInfo> it=line.getContacts().iterator();
			while (it.hasNext()) {
				parties.add(it.next().getUserId());
			}
			String conferenceId=sendConferenceCreated(parties,video);
			line.setConferenceId(conferenceId,userid);
			toLog("conferenceCreated line="+line+" conf="+conferenceId+" parties="+parties);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void conferenceDeleted(String conferenceId) {
		toLog("conferenceDeleted conf="+conferenceId);
		try {
			sendConferenceDeleted(conferenceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void conferenceUpdated(LineInfo linePanel,String party,int event) {
		try {
			sendConferenceUpdated(linePanel.getConferenceId(),party,event);
			toLog("conferenceUpdated line="+linePanel+" conf="+linePanel.getConferenceId()+
					" party="+party+" event="+event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendRecordingStateRequest(boolean rec) throws Exception {
		Map prms=new HashMap();
		prms.put("rec",rec);
		sendIndication("setRecordingState", prms);
	}

	/**
	 * Every line with a contact whose user id or number equals the party gets the recording flag;
	 * break leaves only the inner loop.
	 */
	protected void setRecordingIndication(Map parameters) {
		Boolean state=(Boolean)parameters.get("rec");
		String party=(String)parameters.get("party");
		for (int i = 0; i < lines.size(); i++) {
			LineInfo line=lines.get(i);
			Iterator<ContactInfo> it=line.getContacts().iterator();
			while (it.hasNext()) {
				ContactInfo contact=it.next();
				if (party.equals(contact.getUserId())||party.equals(contact.getNumber())) {
					line.setRecording(state);
					break;
				}
			}
		}
	}

	public void deleteRecord(String recordid) throws Exception {
		Map prms=new HashMap();
		prms.put("id",recordid);
		sendIndication("deleteFile", prms);
	}

	/**
	 * Empty numbers are ignored, and numbers with "@" or "CHANNEL" go out unchanged. Without a
	 * service trunk, when the user has trunks, the first trunk is used as "TRUNK<oid>*<number>",
	 * normalized with the trunk's country or else the client's; trunk oid 7 turns "555 1234" into
	 * "TRUNK7*" plus the normalized number. Otherwise the number is normalized with the client's
	 * country and dialed.
	 */
	public void makeCall(String number,boolean video) {
		if (number.length()==0)
			return;
		if (!number.contains("@")&&!number.contains("CHANNEL")) {
			List trunks=(List)myInfo.getProperty("trunks");
			if (getProperty("serviceTrunkName")==null&&trunks!=null&&!trunks.isEmpty()) {
				Map m=(Map)trunks.get(0);
				String cc=(String)m.get("country");
				if (cc==null)
					cc=client.getCountryCode();
				server.makeCall("TRUNK"+m.get("oid")+"*"+
						Utils.normalizePhoneNumber(number,cc),video);
			} else
				server.makeCall(Utils.normalizePhoneNumber(number,
						client.getCountryCode()),video);
		} else
			server.makeCall(number,video);
	}

	/**
	 * The service trunk name dials directly. Any other name dials through the trunk with that
	 * name, and a name matching no trunk dials nothing.
	 */
	public void makeCall(String number,String trunk,boolean video) {
		if (number.length()==0)
			return;
		if (!trunk.equals(getProperty("serviceTrunkName"))) {
			List trunks=(List)myInfo.getProperty("trunks");
			for (int i = 0; i < trunks.size(); i++) {
				Map m=(Map)trunks.get(i);
				if (trunk.equals(m.get("name"))) {
					String cc=(String)m.get("country");
					if (cc==null)
						cc=client.getCountryCode();
					server.makeCall("TRUNK"+m.get("oid")+"*"+
							Utils.normalizePhoneNumber(number,cc),video);
					break;
				}
			}
		} else
			server.makeCall(Utils.normalizePhoneNumber(number,client.getCountryCode()),video);
	}

	/**
	 * Returns the same list as getSIPTrunks.
	 */
	public List getTrunks(String number) {
		return getSIPTrunks();
	}

	/**
	 * The last trunk flagged "default" wins; otherwise the stored service trunk name is used,
	 * which may be null.
	 */
	public String getDefaultSIPTrunk() {
		String def=null;
		if (myInfo!=null) {
			List trunks=(List)myInfo.getProperty("trunks");
			if (trunks!=null) {
				for (int i=0;i<trunks.size();i++) {
					Map trunk=(Map)trunks.get(i);
					if (Boolean.TRUE.equals(trunk.get("default")))
						def=(String)trunk.get("name");
				}
			}
		}
		if (def==null)
			def=(String)localProperties.get("serviceTrunkName");
		return def;
	}

	/**
	 * Flags only the named trunk as default and clears the others; trunks live on myInfo, so the
	 * change is saved with the objects.
	 */
	public void setDefaultSIPTrunk(String deftrunk) {
		List trunks=(List)myInfo.getProperty("trunks");
		if (trunks == null)
			return;
		for (int i=0;i<trunks.size();i++) {
			Map trunk=(Map)trunks.get(i);
			if (deftrunk.equals(trunk.get("name")))
				trunk.put("default",true);
			else
				trunk.remove("default");
		}
		saveObjects();
	}

	/**
	 * Service trunk first, then the names of trunks whose "state" is 1.
	 */
	public List getSIPTrunks() {
		List l=new ArrayList();
		String svctrunk=(String)getProperty("serviceTrunkName");
		if (svctrunk!=null)
			l.add(svctrunk);
		if (myInfo!=null) {
			List trunks=(List)myInfo.getProperty("trunks");
			if (trunks!=null) {
				for (int i=0;i<trunks.size();i++) {
					Map trunk=(Map)trunks.get(i);
					if (new Integer(1).equals(trunk.get("state")))
						l.add(trunk.get("name"));
				}
			}
		}
		return l;
	}

	/**
	 * Replaces the profile's trunk list with the server's list.
	 */
	public List getSIPAccounts() throws Exception {
		Map params=new HashMap();
		Object object=sendCommand("getSIPAccounts", params);
		myInfo.setProperty("trunks", object);
		return (List)myInfo.getProperty("trunks");
	}

	/**
	 * A missing state or -1 counts as rejected and throws the server's "description". Otherwise
	 * the caller's params gain "oid" and "state" and are appended to the profile's trunks.
	 */
	public Map setSIPAccount(Map params) throws Exception {
		Map map=(Map)sendCommand("setSIPAccount", params);
		if (map==null)
			throw new Exception("CommunicationError");
		Integer state=(Integer)map.get("state");
		if (state!=null&&state.intValue()!=-1) {
			params.put("oid",map.get("id"));
			params.put("state",state);
			List trunks=(List)myInfo.getProperty("trunks");
			if (trunks==null) {
				trunks=new ArrayList();
				myInfo.setProperty("trunks",trunks);
			}
			trunks.add(params);
			saveObjects();
			return params;
		} else
			throw new Exception((String)map.get("description"));
	}

	/**
	 * Any non-zero state is sent as enabled; the first trunk with that oid gets the new state
	 * locally.
	 */
	public void setSIPAccountState(String id,int state) throws Exception {
		Map prms=new HashMap();
		prms.put("oid",id);
		prms.put("enabled",state!=0);
		sendIndication("setSIPAccountState", prms);
		List trunks=(List)myInfo.getProperty("trunks");
		for (int i=0;i<trunks.size();i++) {
			Map trunk=(Map)trunks.get(i);
			if (id.equals(trunk.get("oid"))) {
				trunk.put("state",state);
				break;
			}
		}
		saveObjects();
	}

	public void deleteSIPAccount(String id) throws Exception {
		Map prms=new HashMap();
		prms.put("oid",id);
		sendCommand("deleteSIPAccount",prms);
		List trunks=(List)myInfo.getProperty("trunks");
		for (int i=0;i<trunks.size();i++) {
			Map trunk=(Map)trunks.get(i);
			if (id.equals(trunk.get("oid"))) {
				trunks.remove(i);
				break;
			}
		}
		saveObjects();
	}

	public Map getSIPCredentials(boolean resetPassword) throws Exception {
		Map params=new HashMap();
		params.put("reset",resetPassword);
		return (Map)sendCommand("getSIPCredentials", params);
	}

	/**
	 * Returns the server's email channels plus a private entry for the user's primary email,
	 * unless a channel's "profileid" already equals it ignoring case. Offline or after an error
	 * only that own entry can appear.
	 */
	public List getEmailChannels() {
		List result=new Vector();
		String myEmail=myInfo.getPrimaryEmail();
		boolean add=myEmail!=null&&myEmail.length()>0;
		if (online) {
			try {
				Map params=new HashMap();
				params.put("type","Email");
				List array=(List)sendCommand("getChannels", params);
				for (int i=0;i<array.size();i++) {
					Map map=(Map)array.get(i);
					result.add(map);
					if (myEmail!=null&&
							myEmail.equalsIgnoreCase((String)map.get("profileid")))
						add=false;
				}
			} catch (Exception e) {
				ResourceStore.error("getChannels", e);
			}
		}
		if (add) {
			Map map=new HashMap();
			map.put("profileid",myEmail);
			map.put("private",true);
			map.put("name",myInfo.toString());
			result.add(map);
		}
		return result;
	}

	/**
	 * The entry's "username" becomes "profileid", and the whole entry is also sent as
	 * "properties".
	 */
	public String setEmailChannel(Map map) throws Exception {
		Map params=new HashMap();
		params.put("type","Email");
		params.put("name",map.get("name"));
		params.put("profileid",map.get("username"));
		params.put("enabled",map.get("enabled"));
		params.put("properties",map);
		return (String)sendCommand("setChannel",params);
	}

	public void deleteEmailChannel(String oid) throws Exception {
		Map params=new HashMap();
		params.put("oid",oid);
		sendCommand("deleteChannel", params);
	}

	/**
	 * Stores the signature on myInfo, then sends all signatures as a profile update; send errors
	 * are only reported.
	 */
	public void setEmailSignature(String address,String signature) {
		Map signatures=(Map)myInfo.getProperty("email_signatures");
		if (signatures==null) {
			signatures=new HashMap();
			myInfo.setProperty("email_signatures",signatures);
		}
		signatures.put(address,signature);
		saveProperties();
		try {
			Map params=new HashMap();
			params.put("email_signatures",signatures);
			sendIndication("setProfile",params);
		} catch (Exception e) {
			ResourceStore.error("setEmailSignature", e);
		}
	}

	public String getEmailSignature(String address) {
		Map signatures=(Map)myInfo.getProperty("email_signatures");
		return signatures!=null?(String)signatures.get(address):null;
	}

	/**
	 * Uses the email's own session when it names one. When the indication throws, the read state
	 * is applied locally from the same map, saved and shown.
	 */
	public void mailRead(EmailInfo emailInfo,SessionInfo sessionInfo) {
		String sessionid=emailInfo.getSessionId();
		if (sessionid==null)
			sessionid=sessionInfo.getSessionId();
		else
			sessionInfo=sessions.get(sessionid);
		Map map=new HashMap();
		map.put("sessionid",sessionid);
		map.put("messageid",emailInfo.getId());
		try {
			sendIndication("mailRead",map);
		} catch (Exception e) {
			Object object=sessionInfo.messageRead(map);
			saveSessionMessage(sessionInfo,(MessageInfo)object);
			client.sessionUpdated(sessionInfo);
		}
	}

	public void adRead(MessageInfo messageInfo,SessionInfo sessionInfo)
			throws Exception {
		Map map=new HashMap();
		map.put("sessionid",sessionInfo.getSessionId());
		List messageIds=new ArrayList();
		messageIds.add(messageInfo.getId());
		map.put("messages",messageIds);
		sendIndication("messageRead",map);
	}

	/**
	 * The local status becomes 2 before the indication is sent.
	 */
	public void markSpam(MessageInfo message) throws Exception {
		message.setStatus(2);
		Map map=new HashMap();
		map.put("messageid",message.getId());
		sendIndication("markSpam",map);
	}

	/**
	 * Conference control indications all name the conference as "confid" and the user as "party".
	 */
	public void conferenceAddParty(String confid,String userid) throws Exception {
		Map map=new HashMap();
		map.put("confid",confid);
		map.put("party",userid);
		sendIndication("conferenceAddParty",map);
	}

	public void conferenceDropParty(String confid,String userid) throws Exception {
		Map map=new HashMap();
		map.put("confid",confid);
		map.put("party",userid);
		sendIndication("conferenceDropParty",map);
	}

	public void conferenceSetSpeaker(String confid,String userid) throws Exception {
		Map map=new HashMap();
		map.put("confid",confid);
		map.put("party",userid);
		sendIndication("conferenceSetSpeaker",map);
	}

	public void conferenceAddSpeaker(String confid,String userid) throws Exception {
		Map map=new HashMap();
		map.put("confid",confid);
		map.put("party",userid);
		sendIndication("conferenceAddSpeaker",map);
	}

	public void conferenceRemoveSpeaker(String confid,String userid) throws Exception {
		Map map=new HashMap();
		map.put("confid",confid);
		map.put("party",userid);
		sendIndication("conferenceRemoveSpeaker",map);
	}

	public void conferenceClose(String confid) throws Exception {
		Map map=new HashMap();
		map.put("confid",confid);
		sendIndication("conferenceClose",map);
	}

	public void conferenceSetOptions(Map map)  throws Exception {
		sendIndication("conferenceSetOptions",map);
	}

	/**
	 * Reads the whole file into a byte array sized by its length, then deserializes one object;
	 * class changes make readObject throw, which callers treat as no data.
	 */
	public Object loadObject(File file) throws Exception {
		FileInputStream fis=new FileInputStream(file);
		byte b[]=new byte[(int)file.length()];
		fis.read(b);
		fis.close();
		ObjectInputStream ois=new ObjectInputStream(new ByteArrayInputStream(b));
		Object obj=ois.readObject();
		ois.close();
		return obj;
	}

	public void saveObject(File file,Object obj) throws Exception {
		// Serializes while holding the object's own lock. The bytes are built in memory first, so
		// the file is opened only after serialization succeeded and a serialization error leaves
		// the old file as it was.
		synchronized (obj) {
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			ObjectOutputStream oos=new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.flush();
			byte[] b=bos.toByteArray();
			oos.close();
			BufferedOutputStream buf=new BufferedOutputStream(
					new FileOutputStream(file),512000);
			buf.write(b);
			buf.close();
		}
	}

	/**
	 * Names resolve relative to the user folder.
	 */
	public Object loadObject(String name) throws Exception {
		return loadObject(new File(filedir, name));
	}

	public void saveObject(String name,Object obj) throws Exception {
		saveObject(new File(filedir, name),obj);
	}

	/**
	 * For each session with an id, loads up to 20 of the newest stored messages without asking the
	 * server and picks up a cached avatar file. When fromServer, it also fetches every message
	 * since the given time in one request. Then it loads avatars for all sessions and contacts.
	 */
	private void initLoad(long since,boolean fromServer) {
		toLog("initLoad since="+since+" fromServer="+fromServer);
		List<SessionInfo> list=getSorted(sessions.values());
		for (int i=0;i<list.size();i++) {
			SessionInfo sessionInfo=list.get(i);
			if (sessionInfo.getSessionId()!=null) {
				loadMessages(sessionInfo,20,true,0);
				File file = new File(client.getAvatarsDir(),sessionInfo.getSessionId());
				if (file.exists()&&file.length()>0)
					sessionInfo.setImageFile(file);
			}
		}
		if (fromServer)
			loadMessages(null,since,0,0);
		List<SessionInfo> list1=getSorted(sessions.values());
		for (int i = 0; i < list1.size(); i++)
			loadAvatar(list1.get(i));
		List<ContactInfo> list2=getSorted(contacts.values());
		for (int i = 0; i < list2.size(); i++)
			loadAvatar(list2.get(i));
		toLog("initLoad sessions="+list.size());
	}

	/**
	 * Load older messages into the session info, from local storage and then from the server
	 * @param sessionInfo session info
	 * @param till lower time bound, 0 to load one page
	 */
	public void loadMessages(SessionInfo sessionInfo,long till) {
		// A positive till lifts the page limit, so everything back to till loads; otherwise one
		// page of messagesByRequest (15) loads.
		int limit=(till>0?Integer.MAX_VALUE:messagesByRequest);
		loadMessages(sessionInfo, limit, till);
	}

	/**
	 * Loads an older page, from the stored file first and from the server when more are needed.
	 */
	public void loadMessages(SessionInfo sessionInfo,int count,long till) {
		loadMessages(sessionInfo, count, false, till);
	}

	/**
	 * Load messages from local storage in session info, falling back to the server when online
	 * @param sessionInfo session info
	 * @param checknew load the newest stored messages only, without asking the server
	 */
	private void loadMessages(SessionInfo sessionInfo,int count,boolean checknew,
			long till) {
		int loaded=0;
		int limit=count;
		// Stays at now when nothing is stored, so the server is asked for the newest messages.
		long since=System.currentTimeMillis();
		List<MessageInfo> stored=loadSessionMessages(sessionInfo);
		if (stored!=null&&stored.size()>0) {
			try {
				List<MessageInfo> messages=new Vector<MessageInfo>();
				long now=System.currentTimeMillis();
				// Takes the newest count stored messages, newest first, skipping typing markers
				// and expired ones; surviving timed messages get their remaining lifetime. With 50
				// stored and a count of 20, indexes 49 down to 30 are scanned.
				if (checknew) {
					int i = stored.size();
					int j = Math.max(i - limit, 0);
					for (i--;i>=j;i--) {
						MessageInfo message=stored.get(i);
						if (message.getType()!=MessageInfo.MESSAGE_TYPE_TYPING) {
							long lifetime=message.getExpired()-now;
							if (lifetime>0) {
								if (message.getLifetime()>0)
									message.setLifetime(lifetime);
								messages.add(message);
								if (message instanceof FileInfo)
									checkNeedLoadFile((FileInfo)message,sessionInfo);
							}
						}
					}
					loaded=sessionInfo.addMessages(messages).size();
					since=stored.get(stored.size()-1).getAcceptedTime();
					limit=0;
				} else {
					//from tail to head
					MessageInfo firstMessage=sessionInfo.getFirstMessage();
					if (firstMessage!=null) {
						if (firstMessage.getTime()>stored.get(0).getTime()) {
							int i=stored.size();
							for (;i>0;i--) {
								if (firstMessage.getTime()>
									stored.get(i-1).getTime())
									break;
							}
							for (i--;i>=0;i--) {
								MessageInfo message=stored.get(i);
								if (message.getType()!=MessageInfo.MESSAGE_TYPE_TYPING) {
									if (message.getTime()<till)
										break;
									long lifetime=message.getExpired()-now;
									if (lifetime>0) {
										if (message.getLifetime()>0)
											message.setLifetime(lifetime);
										messages.add(message);
									}
									if (till==0&&messages.size()>=limit)
										break;
								}
							}
							loaded=sessionInfo.addMessages(messages).size();
							if (i>0)
								return;
							since=stored.get(0).getTime();
						} else
							since=firstMessage.getTime();
					}
				}
			} catch (Exception e) {
				toLog(sessionInfo+" loadMessages - "+e.getMessage());
				toLog(e);
			}
		}
		// Only page loads talk to the server, and only after a completed online start; when
		// nothing came from either source the session is flagged through messageNotLoaded.
		if (!checknew) {
			if (startedOnline&&online)
				loaded=loadMessages(sessionInfo,since,till,limit);
			if (loaded==0)
				sessionInfo.messageNotLoaded();
		}
	}

	/**
	 * Online, fetches one page of server matches before the earlier of since and the oldest loaded
	 * message, adding them in reverse of the server's order. Then loaded messages older than since
	 * are filtered by the first criterion present, in the order find, type, orig, code; with none
	 * set, no local message matches. The caller's prms is changed in place.
	 */
	public List<MessageInfo> findMessages(SessionInfo sessionInfo,Map prms)
			throws Exception  {
		List<MessageInfo> list=new Vector<MessageInfo>();
		String find=(String)prms.get("find");
		String orig=(String)prms.get("orig");
		Integer code=(Integer)prms.get("code");
		Integer type=(Integer)prms.get("type");
		Long since=(Long)prms.get("since");
		if (since==null)
			since=System.currentTimeMillis();
		long ts=since;
		MessageInfo firstMessage=sessionInfo.getFirstMessage();
		if (firstMessage!=null&&ts>firstMessage.getTime())
			ts=firstMessage.getTime();
		if (online) {
			prms.put("sessionid",sessionInfo.getSessionId());
			prms.put("since",ts);
			prms.put("limit",messagesByRequest);
			List<Map> mess=getMessages(prms);
			for (int i=mess.size()-1;i>=0;i--) {
				list.add(getMessageInfo(mess.get(i),sessionInfo));
			}
		}
		List<MessageInfo> messages=sessionInfo.getMessages();
		for (int i=0;i<messages.size();i++) {
			MessageInfo messageInfo=messages.get(i);
			if (messageInfo.getTime()<(since)) {
				if (find!=null) {
					if (messageInfo.getContent().toLowerCase().
							contains(find.toLowerCase()))
						list.add(messageInfo);
				} else if (type != null) {
					if (messageInfo.getType()==type.intValue())
						list.add(messageInfo);
				} else if (orig != null) {
					if (messageInfo.getSenderId().equals(orig))
						list.add(messageInfo);
				} else if (code != null) {
					if ((messageInfo.getCode() & code.intValue()) != 0)
						list.add(messageInfo);
				}
			}
		}
		toLog("findMessages since="+since+" list="+list.size());
		return list;
	}

	/**
	 * Builds the MessageInfo subclass its type calls for: email, file-like types, menu or plain.
	 * "event" wins over "status", "mid" stands in for "id", and a missing "orig" becomes "".
	 * Incoming messages and the user's own non-file messages go through checkUpdateContent, which
	 * may start downloads or rewrite conference notices. "time" and "type" must be present.
	 */
	private MessageInfo getMessageInfo(Map map,SessionInfo sessionInfo) {
		Number n;
		List l;
		Integer status=(Integer)map.get("event");
		if (status==null)
			status=(Integer)map.get("status");
		long time=(Long)map.get("time");
		String id=(String)map.get("id");
		if (id==null)
			id=(String)map.get("mid");
		String orig=(String)map.get("orig");
		if (orig==null)
			orig="";
		int type=(Integer)map.get("type");
		String content=(String)map.get("content");
		MessageInfo messageInfo;
		switch (type) {
			case MessageInfo.MESSAGE_TYPE_EMAIL:
				messageInfo=new EmailInfo(id,orig,content,type,status,time);
				n=(Number)map.get("length");
				if (n!=null)
					((FileInfo)messageInfo).setFileLength(n.longValue());
				break;
			case MessageInfo.MESSAGE_TYPE_FILE:
			case MessageInfo.MESSAGE_TYPE_PHOTO:
			case MessageInfo.MESSAGE_TYPE_FILE_LINK:
			case MessageInfo.MESSAGE_TYPE_AUDIO:
				messageInfo=new FileInfo(id,orig,content,type,status,time);
				n=(Number)map.get("length");
				if (n!=null)
					((FileInfo)messageInfo).setFileLength(n.longValue());
				break;
			case MessageInfo.MESSAGE_TYPE_MENU:
				messageInfo=new MenuInfo(id,orig,content,type,status,time);
				break;
			default:
				messageInfo=new MessageInfo(id,orig,content,type,status,time);
		}
		messageInfo.setSessionId(sessionInfo.getSessionId());
		Integer lifetime=(Integer)map.get("lifetime");
		if (lifetime!=null&&lifetime.intValue()>0)
			messageInfo.setLifetime(lifetime.intValue());
		Integer code=(Integer)map.get("code");
		if (code!=null)
			messageInfo.setCode(code);
		n=(Number)map.get("delivery");
		if (n!=null)
			messageInfo.setDeliveryTime(n.longValue());
		l=(List)map.get("dest");
		if (l!=null)
			messageInfo.setRecepients(l);
		l=(List)map.get("mentions");
		if (l!=null)
			messageInfo.setMentions(l);
		if (!orig.equals(getUserId())||!(messageInfo instanceof FileInfo))
			checkUpdateContent(sessionInfo,messageInfo);
		// The "extid" channel is set only on messages from others.
		if (!orig.equals(getUserId())) {
			String extid=(String)map.get("extid");
			if (extid!=null)
				messageInfo.setChannel(extid);
		}
		String subjid=(String)map.get("subjid");
		if (subjid!=null)
			messageInfo.setSubjectId(subjid);
		return messageInfo;
	}

	/**
	 * Pages calls like loadMessages pages messages. With nothing loaded yet, it takes the newest
	 * count stored calls: 30 stored with a count of 10 adds indexes 29 down to 20. Otherwise it
	 * adds stored calls older than the first loaded one and stops without asking the server when
	 * more remain. Online, the server is then asked from since, and any new calls rewrite the
	 * whole file.
	 */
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
	        j = Math.max(i - limit, 0);
	        for (--i; i >= j; --i) {
	          callHistory.addCallInfo(stored.get(i));
	        }
	        // set since
	        since = stored.get(stored.size()-1).getTimestamp();
	        limit = 0;
	      }
	      else {
	        // compare the first loaded call with the stored ones
	        CallInfo firstCall = callHistory.getCalls().get(0);
	        if (firstCall.getTimestamp() <= stored.get(0).getTimestamp()) {
	          // set since
	          since = firstCall.getTimestamp();
	        }
	        else {
	          // find the stored calls older than the first loaded one
	          int i = stored.size();
	          // Moves i back past stored calls that are not older than the first loaded call.
	          while (i > 0 && firstCall.getTimestamp() <= stored.get(i-1).getTimestamp()) {
	            --i;
	          }
	          // add while limit
	          int j = Math.max(i - limit, 0);
	          for (--i; i >= j; --i) {
	            callHistory.addCallInfo(stored.get(i));
	          }
	          if (j > 0) {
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
	 * Adds every returned call, with a missing cause or duration taken as 0, and returns the count
	 * so the caller saves only when something arrived.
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
	 * Points restored histories at the fresh contacts, then creates histories for unknown contact
	 * ids. Their members come from space-separated "members", or from the number, and each
	 * resolves by id, by phone number, or as a bare contact. "lost" sets the missed count on new
	 * and existing histories alike.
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
	    if (members == null) {
	      members = number;
	    }
	    CallHistory ch = callsHistory.get(contactid);
	    if (ch == null) {
	        ch = new CallHistory(contactid, time);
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
	    Integer lost = (Integer)m.get("lost");
	    if (lost != null) {
	      ch.setLost(lost);
	    }
	  }
	}

	private void loadAvatar(ContactInfo contact) {
	  loadAvatar(contact, false);
	}

	/**
	 * The avatar file is "<userid>ava" in the avatars folder, and reload deletes it first. A zero
	 * image timestamp means there is no image. A file modified no earlier than 1 s before the
	 * timestamp is reused. Offline nothing is fetched. Custom contacts load "<myid>-<globalid>"
	 * and are skipped without a global id; others load "$AVATAR$?userid=", with the first 7
	 * characters dropped for status 10.
	 */
	protected void loadAvatar(ContactInfo contact, boolean reload) {
	  File file = new File(client.getAvatarsDir(), contact.getUserId() + "ava");
	  if (reload) {
	    file.delete();
	  }
	  if (contact.getImageTimestamp() == 0) {
	    return;
	  }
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
	    if (contact.getGlobalId() == null) {
	      return;
	    }
	    resource = getUserId() + "-" + contact.getGlobalId();
	  }
	  else {
	    String userid = contact.getUserId();
	    if (contact.getStatus() == 10) {
	      userid = userid.substring(7); // strip the guest prefix
	    }
	    resource = "$AVATAR$?userid=" + userid;
	  }
	  loadFile(resource, file, contact);
	}

	/**
	 * Unnamed groups are skipped; a group's image is stored on the server as "<userid>-<groupid>".
	 */
	private void loadAvatar(ContactGroup group) {
	  if (group.getName() == null) {
	    return;
	  }
	  String resource = getUserId() + "-" + group.getId();
	  File file = new File(client.getAvatarsDir(), group.getId());
	  loadFile(resource, file, group);
	}

	/**
	 * Online: a non-empty file no older than the image timestamp is reused, else it is downloaded
	 * by image id; with no timestamp, a one-to-one session shows its party's avatar. Offline: any
	 * existing non-empty file is used.
	 */
	protected void loadAvatar(SessionInfo session) {
	  if (session.getSessionId() == null) {
	    return;
	  }
	  if (online) {
	    if (session.getImageTimestamp() > 0) {
	      File file = new File(client.getAvatarsDir(), session.getSessionId());
	      if (file.exists() && file.length() > 0 && file.lastModified() >= session.getImageTimestamp()) {
	        session.setImageFile(file);
	      }
	      else if (session.getImageId() != null) {
	        loadFile(session.getImageId(), file, session);
	      }
	    }
	    else if (!session.isGroup() && session.getParties().size() == 1) {
	      loadAvatar(session.getParties().get(0));
	    }
	  }
	  else {
	    File file = new File(client.getAvatarsDir(), session.getSessionId());
	    if (file.exists() && file.length() > 0) {
	      session.setImageFile(file);
	    }
	  }
	}

	/**
	 * Stamping the contact with the current server time makes loadAvatar treat an older cached
	 * file as stale and fetch the image again.
	 */
	private void imageChanged(Map params) {
	  String id = (String)params.get("userid");
	  if (id != null) {
	    ContactInfo contact = findContact(id);
	    contact.setImageTimestamp(getServerTime());
	    loadAvatar(contact);
	  }
	}

	/**
	 * The id comes from "id" or "sessionid"; getSession may fetch and cache an unknown session.
	 */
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

	/**
	 * Applies only the keys present. An image starts a download into the avatars folder. Admins
	 * also set the status of sessions other than status 3: 1 when this user is an admin, else 2.
	 * Parties replace the list, skipping this user and adding unknown ids as contacts. An explicit
	 * "status" is applied last and wins over the admin-derived one.
	 */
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
	    File file = new File(client.getAvatarsDir(), sessionInfo.getSessionId());
	    loadFile(image, file, sessionInfo);
	    Long imgdate = (Long)params.get("imgdate");
	    if (imgdate != null) {
	      sessionInfo.setImageTimestamp(imgdate);
	    }
	  }

	  List admins = (List)params.get("admins");
	  if (admins != null) {
	    sessionInfo.setAdmins(admins);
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

	  Integer status = (Integer)params.get("status");
	  if (status != null) {
	    sessionInfo.setStatus(status);
	  }
	  toLog(sessionInfo + " sessionUpdated params=" + params + " STATUS=" + sessionInfo.getStatus());
	}

	private void sessionDeleted(Map params) {
	  sessionDeleted((String)params.get("id"));
	}

	/**
	 * Known sessions only: announces the removal, deletes the message file and schedules a save.
	 */
	private void sessionDeleted(String sessionid) {
	  SessionInfo sessionInfo = sessions.remove(sessionid);
	  if (sessionInfo != null) {
	    client.sessionDeleted(sessionInfo);
	    new File(filedir, sessionid).delete();
	    saveObjects();
	  }
	}

	/**
	 * Sums unread counts per status for statuses -4 to 3, with channel sessions counted under -6;
	 * statuses with nothing unread are absent. Two status-0 chats with 2 and 3 unread give {0=5}.
	 */
	protected Map getNewMessagesCount() {
	  Map map = new HashMap();
	  Iterator<SessionInfo> itr = sessionsIterator();
	  while (itr.hasNext()) {
	    SessionInfo session = itr.next();
	    int status = session.getStatus();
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

	/**
	 * CloudFile downloads use their resource name; other files use their own file name.
	 */
	protected void loadFile(File file, Object listener) {
	  String resource = file instanceof CloudFile ? ((CloudFile)file).getResourceName() : file.getName();
	  fileLoader.load(resource, file, listener);
	}

	protected void loadFile(String resource, File file, Object listener) {
	  fileLoader.load(resource, file, listener);
	}

	/**
	 * Saves the updated file message into the first session holding it, then tells the client.
	 */
	protected void fileLoaded(FileInfo fileInfo) {
	  Iterator<SessionInfo> itr = sessionsIterator();
	  while (itr.hasNext()) {
	    SessionInfo sessionInfo = itr.next();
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

	/**
	 * Applies a getEvents reply in order: presence states, messages, sessions (updating known
	 * ones, creating and announcing new ones), contacts with avatars, then conference states.
	 * Every key is optional.
	 */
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

	/**
	 * Groups messages by session, skipping unknown sessions and those with status 5, and adds each
	 * group. New incoming messages are reported, and all except calls and emails go into one
	 * delivery report per session. Incoming calls whose content has "duration":0 become new missed
	 * calls. The whole group, not only the new messages, is merged into the file.
	 */
	private void processMessages(List list) {
	  Map sessionsMap = new HashMap();
	  for (int i = 0; i < list.size(); ++i) {
	    Map mmap = (Map)list.get(i);
	    SessionInfo sessionInfo = getSession((String)mmap.get("sessionid"));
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
	      if (messageInfo.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW) {
	        client.messageReceived(messageInfo, sessionInfo);
	        if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_TTS || messageInfo.getType() == MessageInfo.MESSAGE_TYPE_COMMAND) {
	          messageInfo.setStatus(MessageInfo.MESSAGE_INCOMING);
	        }
	        if (messageInfo.getType() != MessageInfo.MESSAGE_TYPE_CALL && messageInfo.getType() != MessageInfo.MESSAGE_TYPE_EMAIL) {
	          delivered.add(messageInfo);
	        }
	      }
	      else if (messageInfo.getStatus() == MessageInfo.MESSAGE_CALL_INCOMING) {
	        if (messageInfo.getContent().contains("\"duration\":0")) {
	          messageInfo.setStatus(MessageInfo.MESSAGE_CALL_MISSED_NEW);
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
	    saveSessionMessages(sessionInfo, messages);
	  }
	}

	/**
	 * Handles one pushed message. If addMessage accepts it as new, a new incoming one is reported
	 * and, unless it is TTS, command, call or email, gets a delivery report; then it is saved and
	 * objects scheduled. A command containing "#yourphoto$" is passed on even when not new
	 * incoming. A repeat only refreshes the stored copy.
	 */
	private void processMessage(Map map) {
	  SessionInfo sessionInfo = getSession((String)map.get("sessionid"));
	  if (sessionInfo != null && sessionInfo.getStatus() != 5) {
	    MessageInfo messageInfo = getMessageInfo(map, sessionInfo);
	    int status = messageInfo.getStatus();
	    // An incoming call whose content has "duration":0 is reported as a new missed call before
	    // it is added.
	    if (status == MessageInfo.MESSAGE_CALL_INCOMING) {
	      if (messageInfo.getContent().contains("\"duration\":0")) {
	        messageInfo.setStatus(MessageInfo.MESSAGE_CALL_MISSED_NEW);
	        client.messageReceived(messageInfo, sessionInfo);
	      }
	    }
	    if (sessionInfo.addMessage(messageInfo)) {
	      if (status == MessageInfo.MESSAGE_INCOMING_NEW) {
	        client.messageReceived(messageInfo, sessionInfo);

	        // send delivery report
	        if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_TTS || messageInfo.getType() == MessageInfo.MESSAGE_TYPE_COMMAND) {
	          messageInfo.setStatus(MessageInfo.MESSAGE_INCOMING);
	        }
	        if (messageInfo.getType() != MessageInfo.MESSAGE_TYPE_CALL && messageInfo.getType() != MessageInfo.MESSAGE_TYPE_EMAIL) {
	          if (messageInfo.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW) {
	            try {
	              sendDeliveryReport(sessionInfo, messageInfo);
	            }
	            catch (Exception e) {
	              toLog(sessionInfo + " sendDeliveryReport: " + e.toString());
	            }
	          }
	        }
	      }
	      else if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_COMMAND && messageInfo.getContent().contains("#yourphoto$")) {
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

	/**
	 * Commands use a throwaway session that is never stored.
	 */
	private void processCommand(Map map) {
	  SessionInfo sessionInfo = new SessionInfo();
	  MessageInfo messageInfo = getMessageInfo(map, sessionInfo);
	  client.messageReceived(messageInfo, sessionInfo);
	}

	/**
	 * Conference notices hold comma-separated user ids and are rewritten into display names while
	 * the session's parties are updated. A removal naming this user sets status 4 and shows the
	 * user's own name, and the sender among them means they left. Ids not in contacts are cached.
	 */
	private void checkUpdateContent(SessionInfo sessionInfo, MessageInfo messageInfo) {
	  if (messageInfo instanceof FileInfo) {
	    checkNeedLoadFile((FileInfo)messageInfo, sessionInfo);
	  }
	  else if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_CONTACT) {
	    // nothing to update
	  }
	  else if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_CONF_REMOVE) {
	    String content = "";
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
	    messageInfo.setContent(content, MessageInfo.MESSAGE_TYPE_CONF_REMOVE);
	  }
	  else if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_CONF_ADD) {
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
	    messageInfo.setContent(content, MessageInfo.MESSAGE_TYPE_CONF_ADD);
	  }
	  else if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_CONF_CHANGE) {
	    String content = messageInfo.getContent();
	    // Content looks like "added:u1 removed:u2": n = 0 + 6 = 6 and m = 8, so substring(17) is
	    // "u2" and substring(6, 8) is "u1". Removals are handled first, and either list naming
	    // this user collapses the notice into a plain add or remove showing the user's own name.
	    int n = content.indexOf("added:") + 6;
	    int m = content.indexOf(" removed:");

	    String[] parties = content.substring(m + 9).split(",");
	    String removed = "";
	    for (int i = 0; i < parties.length; ++i) {
	      if (parties[i].equals(getUserId())) { // myself
	        messageInfo.setContent(myInfo.getName(), MessageInfo.MESSAGE_TYPE_CONF_REMOVE);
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
	        messageInfo.setContent(myInfo.getName(), MessageInfo.MESSAGE_TYPE_CONF_ADD);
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

	    messageInfo.setContent("added:" + added + " removed:" + removed, MessageInfo.MESSAGE_TYPE_CONF_CHANGE);
	  }
	}

	/**
	 * Starts a download only for new incoming file messages not yet loaded whose filename has an
	 * extension. Sounds go to the audio or files folder and play when done if the session
	 * auto-plays; images go to the images folder with ".jpg" appended when "preview" is on or
	 * unset; videos go to the video folder. Each target must resolve inside its folder or nothing
	 * loads.
	 */
	private void checkNeedLoadFile(FileInfo fileInfo, SessionInfo sessionInfo) {

	  // load file if needed
	  if (fileInfo.isLoaded() || fileInfo.getStatus() != MessageInfo.MESSAGE_INCOMING_NEW) {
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
	    File dir = fileInfo.getType() == MessageInfo.MESSAGE_TYPE_AUDIO ? client.getAudioDir() : client.getFilesDir();
	    File file = new File(dir, fileInfo.getFilename());
	    if (!isInsideDir(dir, file)) {
	      return;
	    }
	    fileInfo.setLoading(true);
	    loadFile(file, fileInfo);
	  }
	  else if (fileInfo.isImage()) {
	    Boolean b = (Boolean)localProperties.get("preview");
	    if (b == null || b) { // default true
	      // check global sharedocs option
	      Boolean share = (Boolean)localProperties.get("sharedocs");
	      File dir = client.getImagesDir();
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

	/**
	 * Canonical-path prefix test with a trailing separator, so "/a/bc" does not count as inside
	 * "/a/b". A null folder means the working folder, and an IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
	  try {
	    String base = (dir != null ? dir : new File("")).getCanonicalPath();
	    if (!base.endsWith(File.separator)) {
	      base += File.separator;
	    }
	    return file.getCanonicalPath().startsWith(base);
	  }
	  catch (IOException e) {
	    return false;
	  }
	}

    /**
     * Adds a pushed call to its history, creating the history when needed. Its contact is searched
     * by id, then by contact id or number, then by phone number, and last fetched from the server
     * by global id. If that fetch fails, a local contact with the number as "Phone" is used.
     * Status 12 raises the lost count by one. The client is notified, and the file rewritten when
     * save is set.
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
        CallHistory callHistory = callsHistory.get(contactid);
        if (callHistory == null) {
            callHistory = new CallHistory(contactid, timestamp);
            ContactInfo contactInfo = contactid != null ? findContactById(contactid) : null;
            if (contactInfo == null)
                contactInfo = getContact(number);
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
        if (status == 12) {
            callHistory.setLost(callHistory.getLost() + 1);
        }
        client.callReportReceived(callHistory);
        if (save) {
            saveCallsHistory(callHistory);
        }
        return callHistory;
    }

    /**
     * Without a known session id, sessions are tried until one reports messages it marked read;
     * that session's file is updated and the client notified.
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
     * The first session that recognizes the delivery, as one message or a non-empty list, has its
     * file updated and the search stops.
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
     * The id may be one id or a list. A known session id goes straight to that session; otherwise
     * sessions are searched until one updates something. Updated messages with bit 0x20 set, or a
     * code of exactly 128, are also reported as queue changes, and the changes are written to the
     * session file.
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
     * A string id removes one message from the first session holding it. A list removes its ids
     * wherever found, and no id clears the named session and deletes its file.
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
                // Walking the list backwards lets found ids be removed from it without shifting
                // ids not yet checked; later sessions then skip them, and the caller's list
                // shrinks.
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
                removeSessionMessages(session, removed);
            }
        } else {
            String sessionid = (String) map.get("sessionid");
            SessionInfo session = sessions.get(sessionid);
            session.removeAllMessages();
            new File(filedir, session.getSessionId()).delete();
        }
    }

    /**
     * Only known sessions react; a missing "typing" flag counts as typing.
     */
    private void messageTyped(Map map) {
        String userid = (String) map.get("userid");
        String sessionid = (String) map.get("sessionid");
        SessionInfo session = sessions.get(sessionid);
        if (session != null) {
            Boolean state = (Boolean) map.get("typing");
            if (state == null) {
                state = true;
            }
            session.messageTyped(userid, state);
        }
    }

    /**
     * The user's own id or this terminal's id means the event is about the user. A different
     * terminal of the same user reports an assistant state; this terminal updates myInfo and the
     * client. Anything else is a contact's presence.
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

    /**
     * Only states up to 5 update the profile; a present note is applied with it.
     */
    protected void myStateChanged(Map map) {
        Integer state = (Integer) map.get("state");
        if (state <= 5) {
            String note = (String) map.get("note");
            if (note != null) {
                myInfo.setNote(note);
            }
            myInfo.setState(state);
        }
    }

    /**
     * Builds a session from a server map without caching it. Parties other than this user are
     * resolved, unknown ones are added as contacts, and a party with status 3 sets the session to
     * status 5. Without parties, the group named by the dialog id lends its members and learns the
     * session id. "time" wins over "created" for the last update time.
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
        if (parties != null && !parties.isEmpty()) {
            for (int j = 0; j < parties.size(); j++) {
                String uid = (String) parties.get(j);
                if (!uid.equals(getUserId())) {
                    ContactInfo contact = getContact(uid);
                    if (contact != null) {
                        if (contact.getStatus() == 3) {
                            sessionInfo.setStatus(5);
                        }
                    } else {
                        contact = addContact(uid);
                        if (contact.getLocalId() != null) {
                            contact.setState(4);
                        }
                    }
                    sessionInfo.addParty(contact);
                }
            }
        } else if (dialogid != null) {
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
        Long imgdate = (Long) map.get("imgdate");
        if (imgdate == null) {
            imgdate = 0L;
        }
        sessionInfo.setImageTimestamp(imgdate);
        String imgfile = (String) map.get("imgfile");
        if (imgfile != null && imgfile.length() > 0) {
            sessionInfo.setImageId(imgfile);
            File file = new File(client.getAvatarsDir(), sessionId);
            loadFile(imgfile, file, sessionInfo);
        }
        return sessionInfo;
    }

    /**
     * The user id comes from "userid" or "oid". The state comes from "state", else "enabled" gives
     * 1 or 0. An unknown user is created only from an "ext" entry, cached under it and added to
     * Telephones. State -1 removes a known contact. Otherwise state, time (server now when "stime"
     * is missing), note and image stamp are applied, and state 0 clears "location".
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
            contacts.remove(user);
        } else {
            contact.setState(state);
            contact.setStateTime(stime != null ? stime.longValue() : getServerTime());
            if (note != null) {
                contact.setNote(note);
            }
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
     * Linear scans over contacts.values(); a contact stored under several keys may be visited more
     * than once, and the first match is returned.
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
     * Never returns null: after local lookups it creates a contact for the id and tries to fetch
     * its details from the server.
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
     * Tries the number as a key, then with the profile's "branch" prefix, then as a phone number,
     * then the client's address book, and last a new contact with the number as "phone". The last
     * two are filled from the server and cached, unless the server reports a user id already
     * cached, in which case that contact is returned.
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
            contact = ContactInfo.createContact(null);
            contact.addCustomDetail("phone", number);
        }
        try {
            getContactInfo(contact);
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
     * Returns the bare contact even when fetching its details fails; in that case it is not
     * cached.
     */
    private ContactInfo addContact(String uid) {
        ContactInfo contact = new ContactInfo(uid);
        try { // try to get custom details
            getContactInfo(contact);
            ContactInfo c = contacts.get(contact.getUserId());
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
     * Looks at the user's own profile, then the map, user ids, session parties and call history
     * parties; it never asks the server.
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
     * Unknown users become bare contacts that are not cached.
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
     * Syncs address-book contacts by local id. With exportContacts on, contacts already cached are
     * skipped. Otherwise they are merged and queued for export when their hash changed. New
     * contacts are cached and queued. Image uploads happen only for new contacts that have an
     * image file, in export mode, and only when something was exported.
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
            if (!forUpload.isEmpty()) {
                uploadIcons(forUpload);
            }
        }
    }

    /**
     * Uploads on one thread, one contact after another; each failure is logged and the rest
     * continue.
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
     * The user's own profile goes out as setUserInfo, and a contact with a global id as
     * updateContact. Otherwise it is created when no cached contact has its user id, or updated
     * with the cached one's global id and put in its place. withImage uploads the image or, for
     * the user's own profile without an image, deletes the avatar.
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

    /**
     * Duplicates by user id are merged; the result is not added to the cache.
     */
    protected Collection<ContactInfo> importContacts(String serviceid) throws Exception {
        Map params = new HashMap();
        params.put("service_id", serviceid);
        List list = (List) sendCommand("importContacts", params);
        HashMap contacts = new HashMap();
        for (int i = 0; i < list.size(); i++) {
            ContactInfo contact = new ContactInfo((Map) list.get(i));
            contacts.put(contact.getUserId(), contact);
        }
        return contacts.values();
    }

    /**
     * Matches the start of the party number or name, ignoring case; an empty prefix returns
     * everything, sorted.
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
     * Contacts without a name are skipped. A prefix matches the start of the name or of any later
     * word, and the set removes repeats caused by several keys.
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

    /**
     * Skips status 10 sessions. With a prefix, it also offers detached one-party sessions for
     * matching contacts who have no matching one-party session already.
     */
    public List getSessions(String prefix) {
        prefix = prefix.toLowerCase();
        List al = new ArrayList();
        Set c = new HashSet();
        Iterator<SessionInfo> it = sessionsIterator();
        SessionInfo session;
        while (it.hasNext()) {
            session = it.next();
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

	/**
	 * Copies the collection into a new list in iteration order, so callers can iterate while the
	 * map changes.
	 */
	private List getSorted(Collection collection)
	{
		List list = new ArrayList();
		Iterator itr = collection.iterator();
		while(itr.hasNext())
		{
			list.add(itr.next());
		}
		return list;
	}
	
	/**
	 * A reply without "contactid" means there is nothing to do. Otherwise the contact gets its id,
	 * its user status (default 1) and status (default 2, which places it in WaitingForAuth), and
	 * is cached. With a message id, the invitation text appears as a message in the session, which
	 * is created if unknown.
	 */
	public void inviteContact(ContactInfo contact, String text)
		throws Exception
	{
		Map params = new HashMap();
		params.put("userid", contact.getUserId());
		params.put("destname", contact.getName());
		params.put("origname", getOwner().getName());
		if(text != null) params.put("message", text);
		Map result = (Map)sendCommand("inviteContact", params);
		String contactid = (String)result.get("contactid");
		if(contactid == null) return;
		String sessionid = (String)result.get("sessionid");
		String messageid = (String)result.get("messageid");
		if(text == null) text = (String)result.get("text");
		Integer status = (Integer)result.get("status");
		if(status == null) status = 2;
		Integer ustatus = (Integer)result.get("ustatus");
		if(ustatus == null) ustatus = 1;
		contact.setGlobalId(contactid);
		contact.setUserStatus(ustatus);
		contact.setStatus(status);
		try { getGroup("NoAuth").remove(contact); } catch(Exception e) {}
		try { if(status.intValue() == 2) getGroup("WaitingForAuth").add(contact); } catch(Exception e) {}
		addContact(contact);
		getGroup("NoAuth").remove(contact);
		if(status.intValue() == 2) getGroup("WaitingForAuth").add(contact);
		contactStatusChanged(contact);
		if(messageid != null)
		{
			Long created = (Long)result.get("created");
			if(created == null) created = getServerTime();
			Long expired = (Long)result.get("expired");
			SessionInfo sessionInfo = sessions.get(sessionid);
			if(sessionInfo == null)
			{
				sessionInfo = new SessionInfo();
				sessionInfo.setSessionId(sessionid);
				sessionInfo.setDialogId((String)result.get("dialogid"));
				sessionInfo.setStatus(0);
				sessionInfo.addParty(contact);
				sessionInfo.setCreated(created.longValue());
				sessions.put(sessionInfo.getSessionId(), sessionInfo);
				client.sessionCreated(sessionInfo);
			}
			MessageInfo messageInfo = new MessageInfo(messageid, getUserId(), text,
				1, 3, created.longValue());
			if(expired != null) messageInfo.setExpired(expired);
			sessionInfo.addMessage(messageInfo);
			client.messageReceived(messageInfo, sessionInfo);
		}
	}
	
	/**
	 * The contact is cached with status 2 and moved from NoAuth to WaitingForAuth; missing groups
	 * are ignored.
	 */
	public void sendContactRequest(ContactInfo contact, String text)
		throws Exception
	{
		Map params = new HashMap();
		params.put("userid", contact.getUserId());
		params.put("destname", contact.getName());
		params.put("origname", getOwner().getName());
		params.put("message", text);
		sendIndication("contactRequest", params);
		contacts.put(contact.getUserId(), contact);
		contact.setStatus(2);
		try
		{
			getGroup("NoAuth").remove(contact);
			getGroup("WaitingForAuth").add(contact);
		}
		catch(Exception e) {}
		contactStatusChanged(contact);
	}
	
	/**
	 * The reply refreshes the contact, which gets status 4 and leaves AuthRequest. A matching
	 * session shows the reply message.
	 */
	protected void sendContactAccept(String userid, String text)
		throws Exception
	{
		Map params = new HashMap();
		params.put("userid", userid);
		params.put("message", text);
		Map map = (Map)sendCommand("contactAccept", params);
		ContactInfo contact = getContact(userid);
		if(contact != null)
		{
			contact.setStatus(4);
			getGroup("AuthRequest").remove(contact);
			contact.updateProperties(map);
			if(contacts.containsKey(userid)) contactStatusChanged(contact);
			else addContact(contact);
		}
		else
		{
			contact = new ContactInfo(map);
			addContact(contact);
		}
		contact.setNumber(userid);
		SessionInfo sessionInfo = sessions.get(map.get("sessionid"));
		if(sessionInfo != null)
		{
			String messageid = (String)map.get("messageid");
			if(text == null) text = (String)map.get("message");
			MessageInfo messageInfo = new MessageInfo(messageid, getUserId(), text,
				1, 3, System.currentTimeMillis());
			sessionInfo.addMessage(messageInfo);
			client.messageReceived(messageInfo, sessionInfo);
		}
	}
	
	/**
	 * A cached contact gets status 3 and leaves AuthRequest.
	 */
	protected void sendContactReject(String userid)
		throws Exception
	{
		Map params = new HashMap();
		params.put("userid", userid);
		sendIndication("contactReject", params);
		ContactInfo contact = contacts.get(userid);
		if(contact != null)
		{
			contact.setStatus(3);
			getGroup("AuthRequest").remove(contact);
			contactStatusChanged(contact);
		}
	}
	
	/**
	 * A requester marked 3 is rejected and one at 4 or above is accepted automatically. Others get
	 * status 1 and join AuthRequest, and the request text appears as an incoming message in its
	 * session, which is created if unknown.
	 */
	private void contactRequested(Map params)
	{
		String userid = (String)params.get("userid");
		ContactInfo contact = contacts.get(userid);
		if(contact == null)
		{
			contact = getContact(userid);
			if(contact == null) contact = new ContactInfo(userid);
			contact.setGlobalId((String)params.get("id"));
			contacts.put(userid, contact);
		}
		contact.updateProperties(params);
		if(contact.getStatus() == 3)
		{
			try { sendContactReject(userid); } catch(Exception e) {}
			return;
		}
		if(contact.getStatus() >= 4)
		{
			try { sendContactAccept(userid, null); } catch(Exception e) {}
			return;
		}
		contact.setStatus(1);
		getGroup("AuthRequest").add(contact);
		loadAvatar(contact);
		String mid = (String)params.get("messageid");
		String message = (String)params.get("message");
		long time = ((Long)params.get("time")).longValue();
		String sessionid = (String)params.get("sessionid");
		SessionInfo sessionInfo = sessions.get(sessionid);
		if(sessionInfo == null)
		{
			sessionInfo = new SessionInfo();
			sessionInfo.setSessionId(sessionid);
			sessionInfo.setDialogId((String)params.get("dialogid"));
			sessionInfo.setStatus(0);
			sessionInfo.addParty(contact);
			sessionInfo.setCreated(time);
			sessionInfo.setLastUpdated(time);
			String name = (String)params.get("name");
			if(name == null || name.length() == 0) name = contact.toString();
			sessionInfo.setName(name);
			sessions.put(sessionid, sessionInfo);
			client.sessionCreated(sessionInfo);
		}
		MessageInfo messageInfo = new MessageInfo(mid, userid, message,
			1, 1, time);
		Integer lifetime = (Integer)params.get("lifetime");
		if(lifetime != null && lifetime.intValue() > 0) messageInfo.setLifetime(lifetime.intValue());
		sessionInfo.addMessage(messageInfo);
		client.contactAdded(contact);
		client.messageReceived(messageInfo, sessionInfo);
		saveSessionMessage(sessionInfo, messageInfo);
	}
	
	/**
	 * Unknown users are ignored; an "Authorized" group is created on first use.
	 */
	private void contactAccepted(Map map)
	{
		String userid = (String)map.get("userid");
		ContactInfo contact = contacts.get(userid);
		if(contact == null) return;
		contact.setNumber(userid);
		contact.setStatus(4);
		Integer state = (Integer)map.get("state");
		contact.setState(state);
		String id = (String)map.get("contactid");
		if(id != null) contact.setGlobalId(id);
		
		getGroup("WaitingForAuth").remove(contact);
		ContactGroup group = getGroup("Authorized");
		if(group == null)
		{
			group = new ContactGroup("Authorized");
			addGroup(group);
		}
		group.add(contact);
		contactStatusChanged(contact);
	}
	
	/**
	 * The contact gets status -1 and state 0 and is moved from every group into NoAuth.
	 */
	private void contactRejected(Map map)
	{
		String userid = (String)map.get("userid");
		ContactInfo contact = contacts.get(userid);
		if(contact == null) return;
		contact.setStatus(-1);
		contact.setState(0);
		removeFromGroups(contact);
		getGroup("NoAuth").add(contact);
		contactStatusChanged(contact);
	}
	
	private void contactCreated(Map map)
	{
		ContactInfo contactInfo = buildContactInfo(map);
		loadAvatar(contactInfo);
		client.contactAdded(contactInfo);
		saveObjects();
	}
	
	/**
	 * Finds the contact by user id, then by "extid", then by global id, storing it under the user
	 * id when found another way. Updates for unknown contacts are ignored.
	 */
	private void contactUpdated(Map map)
	{
		String id = (String)map.get("id");
		String userid = (String)map.get("userid");
		ContactInfo contact = contacts.get(userid);
		if(contact == null)
		{
			contact = contacts.get(map.get("extid"));
			if(contact != null && userid != null)
			{
				contact.setUserId(userid);
				contacts.put(userid, contact);
			}
		}
		if(contact == null)
		{
			contact = findContactById(id);
			if(contact == null) return;
			if(userid != null)
			{
				contact.setUserId(userid);
				contacts.put(userid, contact);
			}
		}
		if(id != null) contact.setGlobalId(id);
		contact.updateProperties(map);
		loadAvatar(contact);
		contactStatusChanged(contact);
	}
	
	private void contactDeleted(Map map)
	{
		removeContact((String)map.get("userid"));
	}
	
	protected void addContact(ContactInfo contact)
	{
		contacts.put(contact.getUserId(), contact);
		client.contactAdded(contact);
	}
	
	protected void addGroup(ContactGroup group)
	{
		groups.add(group);
		client.groupAdded(group);
	}
	
	/**
	 * Removes both map keys, every group membership and the first one-to-one session with the
	 * contact, then saves and notifies.
	 */
	protected void removeContact(ContactInfo contact)
	{
		contacts.remove(contact.getUserId());
		contacts.remove(contact.getLocalId());
		removeFromGroups(contact);
		removeSession(contact);
		saveObjects();
		client.contactRemoved(contact);
	}
	
	protected void removeContact(String oid)
	{
		ContactInfo contact = contacts.get(oid);
		if(contact != null) removeContact(contact);
	}
	
	protected void removeGroup(String groupid)
	{
		for(int i = 0; i < groups.size(); i++)
		{
			ContactGroup group = groups.get(i);
			if(group.getId().equals(groupid))
			{
				groups.remove(i);
				client.groupRemoved(group);
				break;
			}
		}
	}
	
	protected ContactGroup getGroup(String groupid)
	{
		if(groupid == null) return null;
		for(int i = 0; i < groups.size(); i++)
		{
			ContactGroup group = groups.get(i);
			if(group.getId().equals(groupid)) return group;
		}
		return null;
	}
	
	private void removeFromGroups(ContactInfo contact)
	{
		for(int i = 0; i < groups.size(); i++)
		{
			ContactGroup group = groups.get(i);
			group.remove(contact);
		}
	}
	
	/**
	 * Deletes only the first session with status 0 or below that has the contact as a party.
	 */
	private void removeSession(ContactInfo contact)
	{
		Iterator itr = sessionsIterator();
		while(itr.hasNext())
		{
			SessionInfo session = (SessionInfo)itr.next();
			if(session.getStatus() <= 0)
			{
				if(session.getParty(contact.getUserId()) != null)
				{
					sessionDeleted(session.getSessionId());
					break;
				}
			}
		}
	}
	
	/**
	 * Remote wipe for this terminal, or for every terminal when no termid is given: unregisters,
	 * deletes local data and exits the JVM.
	 */
	private void terminate(Map map)
	{
		String termid = (String)map.get("termid");
		toLog("terminate " + map + " tid=" + client.getTerminalId());
		if(termid == null || termid.equals(client.getTerminalId()))
		{
			unregister();
			clear();
			System.exit(0);
		}
	}
	
	protected void setLocation(double latitude, double longitude)
		throws Exception
	{
		Map prms = new HashMap();
		// A value of -1.0 leaves that coordinate out.
		if(latitude != -1.0) prms.put("latitude", new Double(latitude));
		if(longitude != -1.0) prms.put("longitude", new Double(longitude));
		prms.put("termid", client.getTerminalId());
		sendIndication("setLocation", prms);
	}
	
	/**
	 * As in findContacts: known users are refreshed and returned as cached objects, while others
	 * get state 4 and status 0 and are not cached.
	 */
	protected List<ContactInfo> findNearbyUsers(double latitude, double longitude,
		int skip, int limit, int gender)
		throws Exception
	{
		List<ContactInfo> retval = new Vector<ContactInfo>();
		Map params = new HashMap();
		params.put("termid", client.getTerminalId());
		if(skip != -1) params.put("skip", new Integer(skip));
		if(limit > 0) params.put("limit", new Integer(limit));
		if(gender != -1) params.put("gender", new Integer(gender));
		if(latitude != -1.0) params.put("latitude", new Double(latitude));
		if(longitude != -1.0) params.put("longitude", new Double(longitude));
		List list = (List)sendCommand("findUsers", params);
		for(int i = 0; i < list.size(); i++)
		{
			ContactInfo contact = new ContactInfo((Map)list.get(i));
			ContactInfo foundContact = contacts.get(contact.getUserId());
			if(foundContact == null) foundContact = findContactByUserId(contact.getUserId());
			if(foundContact != null)
			{
			    foundContact.updateProperties(contact.getProperties());
				retval.add(foundContact);
				loadAvatar(foundContact);
			}
			else
			{
				contact.setState(4);
				contact.setStatus(0);
				retval.add(contact);
				loadAvatar(contact);
			}
		}
		return retval;
	}
	
	/**
	 * Group sessions start a conference call on the session id; other sessions call each party in
	 * turn.
	 */
	protected void makeCall(SessionInfo sessionInfo, boolean video)
	{
		if(sessionInfo.isGroup()) makeConferenceCall(sessionInfo.getSessionId(), video);
		else
		{
			Iterator itr = sessionInfo.getParties().iterator();
			while(itr.hasNext()) makeCall((ContactInfo)itr.next(), video);
		}
	}
	
	/**
	 * Channels get status 10 and their user id as number; they are not cached.
	 */
	protected List<ContactInfo> getChannels(int skip, int limit)
	    throws Exception
	{
	    List<ContactInfo> retval = new Vector<ContactInfo>();
	    Map params = new HashMap();
	    if(skip != -1) params.put("skip", new Integer(skip));
	    if(limit > 0) params.put("limit", new Integer(limit));
	    List list = (List)sendCommand("getChannels", params);
	    for(int i = 0; i < list.size(); i++)
	    {
	        ContactInfo channel = new ContactInfo((Map)list.get(i));
	        channel.setNumber(channel.getUserId());
	        channel.setStatus(10);
	        retval.add(channel);
	        loadAvatar(channel);
	    }
	    return retval;
	}
	
	protected List getComments(String postid)
	    throws Exception
	{
	    Map params = new HashMap();
	    params.put("postid", postid);	
	    return (List)sendCommand("getComments", params);
	}
	
	/**
	 * Terminal types 2 and above set autoanswer mode 2; lower types set 0.
	 */
	private void setTerminalType(int type)
		throws Exception
	{
		Map prms = new HashMap();
		prms.put("type", new Integer(type));
		prms.put("termid", client.getTerminalId());
		sendIndication("setTerminalType", prms);
		server.setAutoanswerMode(type >= 2 ? 2 : 0);
	}
	
	protected void setDeviceToken(String svcid, String token, int type)
		throws Exception
	{
		Map prms = new HashMap();
		prms.put("service", svcid);
		prms.put("termid", client.getTerminalId());
		prms.put("token", token);
		prms.put("type", new Integer(type));
		sendIndication("setDeviceToken", prms);
	}
	
	/**
	 * HMAC-SHA256 of the password, keyed by the terminal id in UTF-8 and Base64-encoded, so the
	 * same password gives a different hash on another terminal. pass.getBytes uses the platform
	 * charset.
	 */
	public String hash(String pass)
		throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		SecretKeySpec key = new SecretKeySpec(client.getTerminalId().getBytes("UTF-8"), "HmacSHA256");
		mac.init(key);
		mac.update(pass.getBytes());
		byte[] hash = new byte[32];
		mac.doFinal(hash, 0);
		return Utils.encodeBase64String(hash);
	}
	
	public PhoneDevice getDevice()
	{
		return server.getDevice();
	}
	
	/**
	 * Logs the message followed by one line per stack frame.
	 */
	public void toLog(Throwable e)
	{
		String message = e.getLocalizedMessage();
		StackTraceElement[] ste = e.getStackTrace();
		for(int i = 0; i < ste.length; i++) message += "\n" + ste[i].toString();
		toLog(message);
	}
	
	/**
	 * Synchronized so concurrent log calls and the size check do not interleave; past LOG_SIZE
	 * bytes, and only when fully online, the log is rotated and uploaded.
	 */
	public synchronized void toLog(String text)
	{
		ResourceStore.toLog(text);
		if(ResourceStore.LOG_FILE.length() > LOG_SIZE && online && startedOnline) sendLog();
	}
	
	/**
	 * Renames the log with a millisecond suffix so new entries start a fresh file, uploads it as
	 * bugreport/<userid>-<termid>.txt on a thread, and deletes the copy whether or not the upload
	 * worked.
	 */
	public void sendLog()
	{
		File file = ResourceStore.LOG_FILE;
		final File tmp = new File(file.getAbsolutePath() + "." + System.currentTimeMillis());
		file.renameTo(tmp);
		new Thread()
		{
			public void run()
			{
				String resource = "bugreport/" + getUserId() + "-" + client.getTerminalId() + ".txt";
				try
				{
					fileLoader.putFile(resource, tmp, null);
					toLog("sendLog " + tmp.length() + " bytes");
				}
				catch(Exception e)
				{
					toLog("sendLog: " + e);
				}
				tmp.delete();
			}
		}.start();
	}
	
	/**
	 * Lists server files whose local copy in binDir is missing or older than the server date; only
	 * the last path element is used locally. Any OS name containing "windows" is sent as
	 * "windows".
	 */
	public List<String> checkUpdates(File binDir)
		throws Exception
	{
		String os = System.getProperty("os.name").toLowerCase();
		if(os.indexOf("windows") != -1) os = "windows";
		String arch = System.getProperty("os.arch").toLowerCase();
		List<String> retval = new Vector<String>();
		Map params = new HashMap();
		params.put("os", os);
		params.put("arch", arch);
		List list = (List)sendCommand("checkUpdates", params);
		for(int i = 0; i < list.size(); i++)
		{
			Map map = (Map)list.get(i);
			String filename = (String)map.get("file");
			long lastModified = ((Long)map.get("date")).longValue();
			File file = new File(binDir, new File(filename).getName());
			if(!file.exists() || file.lastModified() < lastModified)
			{
				retval.add(filename);
				toLog("checkUpdates: file=" + filename + " date=" + lastModified +
					" localModified=" + file.lastModified());
			}
		}
		return retval;
	}
	
	/**
	 * Downloads each update to a temp file, moves the old binary aside and renames the new one in.
	 * When that rename fails, it copies the bytes instead and restores the backup if no file is
	 * left. Each file gets the server time as modification time, so checkUpdates sees it as
	 * current. If anything changed it unregisters, starts execname from the working folder and
	 * exits; any error stops the remaining updates.
	 */
	public void loadUpdates(List<String> updates, File binDir, String execname)
	{
		toLog("loadUpdates: " + updates);
		String os = System.getProperty("os.name").toLowerCase();
		if(os.indexOf("windows") != -1) os = "windows";
		try
		{
			boolean restart = false;
			String path = "updates/";
			for(int i = 0; i < updates.size(); i++)
			{
				String filename = updates.get(i);
				File file = new File(filename);
				File tmp = File.createTempFile("xxx", ".tmp");
				int status = getFile(path + filename, tmp);
				if(status != 200) throw new Exception("Error status=" + status);
				
				file = new File(binDir, file.getName());
				File bak = File.createTempFile("xxx", ".bak");
				if(file.exists() && !file.renameTo(bak))
				{
					ResourceStore.error("Could not rename " + file + " to " + bak);
				}
				if(tmp.renameTo(file))
				{
				    Thread.sleep(3000);
				    bak.delete();
				    restart = true;
				}
				else
				{
				    FileOutputStream fos = null;
				    try
				    {
				        FileInputStream fis = new FileInputStream(tmp);
					    byte[] data = new byte[fis.available()];
					    fis.read(data);
					    fis.close();
					    fos = new FileOutputStream(file);
					    fos.write(data);
					    fos.close();
					    restart = true;
				    }
				    catch(Exception e)
				    {
				        ResourceStore.error(e.toString());
				        if(fos != null) fos.close();
				    }
				    if(!file.exists() && bak.exists()) bak.renameTo(file);
				    tmp.delete();
				}
				file.setLastModified(getServerTime());
				toLog("Save " + file + " lastModified=" + file.lastModified());
			}
			if(restart)
			{
				unregister();
				if(os.equals("windows"))
				{
					File bindir = new File(System.getProperty("user.dir"), "bin");
					Utils.setWindowsAllPermissions(bindir);
				}
				Runtime run = Runtime.getRuntime();
				String[] command = new String[3];
				if(os.indexOf("windows") != -1)
				{
					command[0] = "cmd";
					command[1] = "/c";
					command[2] = "\"" + System.getProperty("user.dir") + "\\" + execname + ".exe\"";
				}
				else
				{
					command[0] = "/bin/sh";
					command[1] = "-c";
					command[2] = "\"" + System.getProperty("user.dir") + "/" + execname + "\"";
				}
				toLog("Restart path=" + command[2]);
				try { run.exec(command); } catch(Throwable t) { toLog(t.toString()); }
				System.exit(0);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the low 7 bits are used, so 144 (0x90) maps like 16 to NoAnswer; causes not listed give
	 * CommunicationError.
	 */
	public static String getCauseDescription(int cause)
	{
		switch(cause & 0x7F)
		{
			case 1: return "UserAbsent";
			case 16: return "NoAnswer";
			case 17: return "UserBusy";
			case 20: return "SubscriberAbsent";
			case 21: return "CallRejected";
			case 22:
			case 23: return "NumberChanged";
			case 27: return "DestinationOutOfOrder";
			case 28: return "InvalidNumberFormat";
			case 2:
			case 3: return "NoRouteToDestination";
			case 31: return "UserAbsent";
			case 34: return "NoChannelAvailable";
			case 63: return "ServiceNotAvailable";
			case 19: return "NoAnswer";
			case 55: return "UserBusy";
			default: return "CommunicationError";
		}
	}
	
	public int getLoadingFilesCount()
	{
		return fileLoader.getLoadingFilesCount();
	}
	
	/**
	 * Iterates the live map, so the caller must not change contacts while iterating.
	 */
	public Iterator<ContactInfo> getContactInfos()
	{
	    return contacts.values().iterator();
	}
	
	public Iterator<SessionInfo> getSessionInfos()
	{
	    return sessions.values().iterator();
	}
	
	// A "#" prefix on a single-party session matches the contact's tags; otherwise the session name is searched
	private boolean isNeedAdding(SessionInfo sessionInfo, String prefix)
    {
        // An empty prefix matches every session.
        if(!prefix.isEmpty())
        {
            // Multi-party sessions match a "#" prefix against their name text instead of tags.
            if(prefix.startsWith("#") && sessionInfo.getParties().size() > 1)
            {                
                return sessionInfo.toString().toLowerCase().contains(prefix.toLowerCase());
            }
            else
            {
                if(prefix.startsWith("#"))
                {
                    // A tag matches when "#" plus the tag starts with the prefix, ignoring case:
                    // "#wo" finds a contact tagged "work".
                    ContactInfo contact = sessionInfo.getParties().get(0);
                    if(contact.getTags()!=null && !contact.getTags().isEmpty())
                    for(String tag : contact.getTags())
                    {
                        if(("#" + tag).toLowerCase().startsWith(prefix.toLowerCase())) return true;
                    }    
                    return false;
                }
                else
                {
                    return sessionInfo.toString().toLowerCase().contains(prefix.toLowerCase());
                }
            }
        }
        return true;
    }

}
