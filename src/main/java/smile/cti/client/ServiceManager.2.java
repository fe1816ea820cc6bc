package smile.cti.client;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import smile.cti.phone.LinePane;
import smile.util.ConnectionInfo;

public abstract class ServiceManager {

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

    public LinePane createLinePane(String line) {
        LineInfo linf = new LineInfo(line);
        lines.add(linf);
        return linf;
    }

    public boolean getLocalConferenceMode() {
        return localConfmode;
    }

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
    private long deltaTime;
    private long lastSavedTime;
    private long lastRegistrationTime;
    private Map<String, ContactInfo> contacts;
    private Map<String, SessionInfo> sessions;
    private Map<String, CallHistory> callsHistory;
    private List<ContactGroup> groups;
    private boolean nolocalStorage;
    private boolean startingOnline;
    private boolean startedOnline;
    private boolean online;

    protected List<LineInfo> getLines() {
        return lines;
    }

    protected long getLocalTime(long time) {
        return time + deltaTime;
    }

    protected long getLocalTimeOffset() {
        return deltaTime;
    }

    protected long getServerTime() {
        return System.currentTimeMillis() - deltaTime;
    }

    public void connectionSet() {
        server.connectionSet();
        online = true;
        lastRegistrationTime = System.currentTimeMillis();
        toLog("connectionSet lastSavedTime=" + lastSavedTime + " startedOnline=" + startedOnline);
        // A reconnect after a full online start only fetches the events since the last save. If
        // that fails, the code forces another reconnect.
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

    public void connectionLost() {
        online = false;

        // State 0 marks this user offline; initOnline sets it back to 1.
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

    public void unregister() {
        server.unregister(true);
    }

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

    public void clear() {
        File[] files;
        int c = 0;
        // listFiles returns null when the directory is missing or unreadable, hence the checks.
        // The count c covers only files that were actually deleted.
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

    public Map findLogin(String serverAddress, String login) throws Exception {
        Map prms = new HashMap();
        prms.put("login", login);
        return sendCommand(serverAddress, "findLogin", prms);
    }


    public Map signUp(String serverAddress, Map map) throws Exception {
        if(userlogin != null)
            signOut(false);
        // The presence of "code" or "callback" selects completing a registration; otherwise a new
        // request is sent with terminal id, device info and language.
        String method = (map.containsKey("code") || map.containsKey("callback")) ? "registrationComplete" : "registrationRequest";

        if (method.equals("registrationRequest")) {
            map.put("termid", client.getTerminalId());
            map.put("devinfo", client.getTerminalInfo());
            map.put("language", Locale.getDefault().getLanguage());
        }
        map.put("country", Locale.getDefault().getCountry());
        toLog("signUp method=" + method + " params=" + map);
        Map result = sendCommand(serverAddress, method, map);
        // The terminal password is taken out of the result before it is logged and returned, and
        // is stored locally instead.
        String termpass = (String) result.remove("termpass");
        if (termpass != null) {
            localProperties.put("termpass", termpass.toCharArray());
            saveProperties();
        }
        Integer code = (Integer) result.get("code");
        // A profile is built only when the result code is 0.
        if (code != null && code.intValue() == 0)
            myInfo = new ContactInfo(result, true);
        toLog("signUp result=" + result);
        return result;
    }

    public Map codeRequest(String serverAddress, Map map) throws Exception {
        return sendCommand(serverAddress, "codeRequest", map);
    }

    public Map resetPassword(String serverAddress, Map map) throws Exception {
        return sendCommand(serverAddress, "resetPassword", map);
    }

    public boolean signIn(String serverAddress) throws Exception {
        return signIn(serverAddress, false) == 2;
    }

    // Returns 0 when no server or login is stored, 1 when a password is needed,
    // 2 when signed in and 3 when signing in goes on in the background.
    public int signIn(String serverAddress, boolean async) throws Exception {
        if (server.isConnecting())
            return 3;
        long lastreg = (System.currentTimeMillis() - lastRegistrationTime);

        toLog("signIn online=" + online + " lastreg=" + lastreg + " lastRegistrationTime=" + lastRegistrationTime + " async=" + async);
        // A registration less than 30 seconds old while online counts as signed in, so repeated
        // calls within that window return 2 without contacting the server.
        if (online && lastreg < 30000)
            return 2;

        if (serverAddress == null)
            serverAddress = (String) localProperties.get("server");
        if (serverAddress == null)
            return 0;
        String login;
        char[] password;
        // A stored terminal password takes precedence: the terminal id becomes the login and the
        // saved user password is ignored.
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
        Boolean signout = (Boolean) localProperties.get("signout");
        toLog("signIn login=" + login + " password=" + (password != null ? "***" : null) + " signout=" + signout);
        // A stored sign-out flag is consumed here, so the next call after an explicit sign-out
        // asks for a password once (returns 1) and later calls proceed normally.
        if (signout != null) {
            localProperties.remove("signout");
            return 1;
        }
        userlogin = (String) localProperties.get("login");
        if (userlogin == null)
            userlogin = login;
        setUserDir(serverAddress, userlogin);
        String proxy = (String) localProperties.get("proxy");
        {
            // Async first start: local credentials are checked and local objects loaded before
            // returning 3, while a high-priority thread registers with the server and a second
            // thread starts the local load about 100 ms later.
            if (async && !startedOnline) {
                // Offline credential check; a mismatch fails right away instead of waiting for the
                // server.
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
                                    client.getClientEventListener().dataLoaded(6);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            // Marks a pending online start so that a later connectionSet runs
                            // initOnline in the background.
                            if (!startedOnline)
                                startingOnline = true;
                            client.initError(e.getMessage());

                        }
                    }
                };
                reg.setPriority(Thread.MAX_PRIORITY);
                reg.start();
                try {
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
                // Already initialised online earlier, so re-registering is enough and no objects
                // need reloading.
                if (startedOnline)
                    return 2;
                if (async)
                {
                    new Thread() {
                        public void run() {
                            try {
                                loadObjects();
                                initOnline();
                                if (client.getClientEventListener() != null)
                                    client.getClientEventListener().dataLoaded(7);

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
                    loadObjects();

                    try {
                        initOnline();
                        if (client.getClientEventListener() != null)
                            client.getClientEventListener().dataLoaded(7);
                        return 2;
                    } catch (Exception e) {
                        toLog(e);
                        unregister();
                        if (!startedOnline)
                            startingOnline = true;
                        // Without local storage, or on a NullPointerException, there is no offline
                        // fallback, so the error surfaces; otherwise the code falls through to the
                        // offline sign-in below.
                        if (e instanceof NullPointerException || nolocalStorage)
                            throw new Exception("CommunicationError");
                    }
                }
            }
            // Offline fallback: succeeds only when the credentials match the locally stored ones.
            if (signIn(login, password)) {
                loadObjects();
                initOffline();

                if (client.getClientEventListener() != null)
                    client.getClientEventListener().dataLoaded(6);

                return 2;
            }
        }

        // Reached when both online and offline sign-in fail.
        throw new Exception("NotConnected");
    }


    public boolean signIn(String serverAddress, String username, char[] password, String proxy, boolean save) throws Exception {
        if (serverAddress == null)
            throw new Exception("InvalidServer");
        toLog("--------------------------- sart signIn 3-----------------");
        // Same user already online: no work. A different or offline user is signed out first,
        // which also drops that user's saved credentials.
        if (userlogin != null) {
            if (userlogin.equals(username) && online)
                return true;
            signOut(false);
        }
        userlogin = username;
        setUserDir(serverAddress, userlogin);
        String login = username;
        char[] termpass = (char[]) localProperties.get("termpass");
        // When the given password is the stored terminal password for the stored login, the server
        // registration uses the terminal id as the login.
        if (termpass != null && (new String(termpass)).equals(new String(password)) && username.equals(localProperties.get("login")))
            login = client.getTerminalId();
        toLog("--------------------------- sart loadObjects()-----------------");
        loadObjects();
        toLog("signIn login=" + login + " pass=" + password);
        String err = "NotConnected";
        if (signIn(serverAddress, login, password, proxy)) {
            saveCredentials(serverAddress, username, password, proxy, save);
            try {
                initOnline();
                if (client.getClientEventListener() != null)
                    client.getClientEventListener().dataLoaded(10);
                return true;
            } catch (Exception e) {
                toLog(e);
                unregister();
                err = "CommunicationError";
            }
        }
        if (signIn(login, password)) {
            saveCredentials(serverAddress, username, password, proxy, save);
            initOffline();
            return false;
        }
        // err is "CommunicationError" only when registration succeeded but loading objects failed;
        // otherwise it is "NotConnected".
        throw new Exception(err);
    }

    private boolean signIn(String serverAddress, String login, char[] password, String proxy) throws Exception {
        try {
            toLog("signIn serverAddress =" + serverAddress);
            server.register(serverAddress, login, password, proxy, client.getProductTitle());
            toLog("signIn serverAddress =" + serverAddress + " done");
            return true;
        } catch (Exception e) {
            toLog("signIn: " + e);
            // Only these failures are rethrown; any other error returns false so callers can fall
            // back to offline sign-in.
            if (nolocalStorage || "Forbidden".equals(e.getMessage()) || "Unauthorized".equals(e.getMessage()))
                throw e;
        }
        return false;
    }

    private boolean signIn(String login, char[] password) {
        char[] pass = (char[]) localProperties.get("termpass");
        if (pass != null) {
            // With a terminal password, only the terminal id together with that password is
            // accepted.
            return login.equals(client.getTerminalId()) && (String.valueOf(password)).equals(String.valueOf(pass));
        } else {
            pass = (char[]) localProperties.get("password");
            if (pass != null && login.equals(localProperties.get("login")) &&
                    (String.valueOf(password)).equals(String.valueOf(pass)))
                return true;
            // Fallback for other logins: compares against a hash of the password saved by
            // saveCredentials, keyed by login.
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

    private void loadProfile() throws Exception {
        Map params = new HashMap();
        params.put("termid", client.getTerminalId());
        params.put("devinfo", client.getTerminalInfo());
        initProfile(getProfile(params));
    }

    protected void initProfile(Map profile) {
        String termpass = (String) profile.remove("termpass");
        if (termpass != null) {
            localProperties.put("termpass", termpass.toCharArray());
            ConnectionInfo connectionInfo = server.getConnectionInfo();
            // The new terminal password is applied to the live registration and the file loader
            // only when the current session authenticates as this terminal.
            if (connectionInfo.getAuthName().equals(client.getTerminalId())) {
                server.setRegistrationPassword(termpass);
                fileLoader.setPassword(termpass);
            }
            saveProperties();
            toLog("registered termid=" + client.getTerminalId());
        }
        ContactInfo newinfo = new ContactInfo(profile, true);
        // Keeps the local image file and trunks from the previous profile, because the incoming
        // profile map replaces the object.
        if (myInfo != null) {
            newinfo.setImageFile(myInfo.getImageFile());
            newinfo.setProperty("trunks", myInfo.getProperty("trunks"));
        }
        myInfo = newinfo;
        toLog("initProfile termid=" + client.getTerminalId() + " status=" + myInfo.getStatus());
    }

    protected void initObjects(Map map) {
        Long serverTime = (Long) map.get("systime");
        toLog("--------------------------- sart initObjects()-----------------");

        // deltaTime is local time minus server time; for example local 10,000 and server 9,000
        // give 1,000. getLocalTime adds it and getServerTime subtracts it.
        if (serverTime != null)
            deltaTime = System.currentTimeMillis() - serverTime.longValue();
        Boolean b = (Boolean) localProperties.get("showstatus");
        // Profile is initialised before trunks are set below, so myInfo is not null there.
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


    protected void initOnline() throws Exception {
        toLog("initOnline");
        // Captured before saveObjects_ can advance lastSavedTime, so the background load asks for
        // changes since the previous save. A value of 0 requests a full load with no "since".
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
        // Order matters: the flags change only after objects are loaded and saved, so a failure
        // leaves startedOnline false and allows a retry.
        startingOnline = false;
        startedOnline = true;
        myInfo.setState((byte) 1);

        new Thread(new Runnable() {
            public void run() {
                initLoad(since, true);
            }
        }).start();
        toLog("initOnline OK");


    }

    protected void initOffline() {
        // Local data is loaded synchronously before the background online retry starts.
        initLoad(0, false);

        if (myInfo != null)
            myInfo.setState((byte) 0);
        // keep retrying to go online in the background
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Single delayed attempt; if it fails, the exception is only printed and there
                    // is no further retry from here.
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


    public void signOut(boolean unreg) {
        removeCredentials();
        // Credentials are removed before exiting, so a following signIn finds no stored login and
        // returns 0 or 1.
        onExit(unreg);
        startedOnline = false;
    }


    public void saveCredentials(String server, String login, char[] password, String proxy, boolean save) {

        localProperties.put("server", server);
        localProperties.put("proxy", proxy);
        localProperties.put("login", login);
        localProperties.put("savepass", Boolean.valueOf(save));
        localProperties.remove("signout");
        Map map = (Map) localProperties.get("passwords");
        if (map == null) {
            map = new HashMap();
            localProperties.put("passwords", map);
        }

        try {
            // The hash is keyed by userlogin, not by the login argument, so userlogin must already
            // be set.
            map.put(userlogin, hash(new String(password)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        saveProperties();
    }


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

    protected List<CallHistory> getCallsHistory() {
        List al = new ArrayList();
        for (Iterator it = callsHistory.values().iterator(); it.hasNext(); )
            al.add((CallHistory) it.next());
        Collections.sort(al);
        return al;
    }

    public SessionInfo getSessionInfo(String id) {
        return (SessionInfo) sessions.get(id);
    }

    public SessionInfo getSession(ContactGroup group) {
        SessionInfo session = null;
        String sessionid = group.getSessionId();
        if (sessionid != null)
            session = (SessionInfo) sessions.get(sessionid);
        if (session == null)
            try {
                // Permanent groups load a group session and others a plain session. The result is
                // stored under the id that the session reports.
                Map map = group.isPermanent() ? loadGroupSession(group.getId()) : loadSession(group.getId());
                session = createSession(map);
                sessions.put(session.getSessionId(), session);
                client.sessionCreated(session);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        return session;
    }

    protected SessionInfo getSession(String id) {
        SessionInfo session = (SessionInfo) sessions.get(id);

        if (session == null)
            try {
                // A null id is turned into an exception so nothing is loaded or cached, and null
                // is returned.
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

    protected SessionInfo getSessionByPhoneNumber(String number) {
        SessionInfo session = null;
        // "CHANNEL" is 7 characters; the rest is the contact key. This builds a throwaway session
        // with status 10 that is not stored in sessions.
        if (number.startsWith("CHANNEL")) {
            number = number.substring(7);
            ContactInfo contact = contacts.get(number);
            if (contact != null)
                try {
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
        // Identifiers longer than 18 characters are taken as session or dialog ids, with an
        // optional leading "P" removed.
        if (number.length() > 18) {
            if (number.startsWith("P"))
                number = number.substring(1);
            session = (SessionInfo) sessions.get(number);
            if (session == null)
                session = findSessionByDialogId(number);
        }
        if (session == null) {
            ContactInfo contact = findContactInfo(number);
            session = findSession(contact);
            if (session == null) {
                // A contact with state -1 gets a session created with status -3, otherwise 0. If
                // creation fails, a bare session holding only that contact is returned.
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

}
