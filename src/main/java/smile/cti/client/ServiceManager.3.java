package smile.cti.client;
import java.io.File;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import smile.cti.phone.PhoneDevice;
import smile.cti.phone.video.DisplayPane;
import smile.util.ConnectionInfo;
import smile.util.ResourceStore;
import smile.util.Utils;

public abstract class ServiceManager {

	public static final SimpleDateFormat DAYTIME_FORMAT = new SimpleDateFormat("HH:mm");

	protected ClientConnector client;
	protected ServerConnector server;
	protected FileLoader fileLoader;
	
	private Map localProperties;
	private Map serviceProperties;
	private ContactInfo myInfo;
	private File homedir;
	private Map timerTasks;

	private Map<String,ContactInfo> contacts;
	private Map<String,SessionInfo> sessions;
	private Map<String,CallHistory> callsHistory;

	private boolean nolocalStorage;
	private boolean online;
	
	private TimerTask saveTask;
        public static final String NAME_AVATAR = "$AVATAR$";
		
    protected SessionInfo findSessionByDialogId(String dialogid){
        Iterator<SessionInfo> itr = sessionsIterator();
        while(itr.hasNext()){
            SessionInfo session = itr.next();
            if(dialogid.equals(session.getDialogId()))
                return session;
        }
        // The session was not found among the local sessions, so it is requested from the server
        // and cached by its session id. Any failure is logged and returns null. Calling this with
        // a null dialogid throws in the loop above.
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

	protected void removeMessageInfo(String id){
		for(SessionInfo sessionInfo : sessions.values()){
			MessageInfo messageInfo = sessionInfo.removeMessage(id);
			if(messageInfo != null){
				removeSessionMessage(sessionInfo, messageInfo);
				return;
			}
		}
	}

	protected CallHistory getCallHistory(String number){
		for(CallHistory callHistory : callsHistory.values()){
			if(callHistory.getPartyNumber().equals(number))
				return callHistory;
		}
		return null;
	}

	protected SessionInfo findSession(Collection<ContactInfo> contacts){
		for(Iterator<SessionInfo> it = sessionsIterator(); it.hasNext(); ){
			SessionInfo session = it.next();
			if(session.equalsContacts(contacts))
				return session;
		}
		return null;
	}

	protected SessionInfo findSession(ContactInfo contact){
		for(Iterator<SessionInfo> it = sessionsIterator(); it.hasNext(); ){
			SessionInfo session = it.next();
			int status = session.getStatus();
			// Only sessions whose status is 0 or below are considered, and only one-to-one
			// sessions with exactly this contact match.
			if(status > 0)
				continue;
			List<ContactInfo> parties = session.getParties();
			if(parties.size() == 1 && contact.equals(parties.get(0)))
				return session;
		}
		return null;
	}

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

    public void sendFile(final String resourceName, final FileInfo fileInfo){
        // The upload runs on its own thread. Success marks the file loaded, and any exception
        // cancels it with the exception's message.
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

    public int putContactImage(ContactInfo contact) throws Exception {
        // The owner's own image is uploaded under NAME_AVATAR, and every other contact's image
        // under its global id.
        return putFile(contact.equals(myInfo) ? NAME_AVATAR : contact.getGlobalId(), contact.getImageFile());
    }
    
    public void deleteAvatar() throws Exception {
        deleteFile(getUserId()+"-"+NAME_AVATAR);
    }
    
    public void deleteFile(String fileid) throws Exception {
        Map prms = new HashMap();
        prms.put("id", fileid);
        server.sendIndication("deleteFile", prms);
    }

    public void deleteFiles() throws Exception {
        server.sendIndication("deleteFiles", new HashMap());
    }

    public void deleteCallHistory(String contactid) throws Exception {
		Map map = new HashMap();
		map.put("contactid", contactid);
        server.sendIndication("deleteCallHistory", map);
        // The local history is dropped only after the indication has been sent without throwing.
        callsHistory.remove(contactid);
    }

    public void setOwnerProperties(Map options) throws Exception {
        myInfo.setProperty("features", options);
        sendIndication("setProfile", myInfo.getProperties());
    }

    public Map getOwnerProperties() {
        return myInfo.getPropertiesMap("features");
    }    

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

	protected void makeCall(ContactInfo contact, boolean video){
        // Contacts that are not users, and whose status is not 10, are dialled through
        // makeCall(String, boolean) by number. All others go straight to the server.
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

	public void makePushCall(SessionInfo session){
        // The session id is prefixed with "wss:P" to form the target of the push call.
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
	
	public Object getServiceProperty(String key){
		return serviceProperties.get(key);
	}

	public void setDeviceProperties() throws Exception {
        server.setDeviceProperties(localProperties);
	}

	public Map getProperties(){
		return localProperties;
	}

	public Object getProperty(String key){
		return localProperties.get(key);
	}
	
	public void setProperty(String key, Object value) throws Exception {
	    setProperty(key, value, false);
	}
	
	public void setProperty(String key, Object value, boolean save) throws Exception {
		// The value is stored before checkPropertyAction runs, so the handlers there read the new
		// value. The previous value is kept so that "sharedocs" acts only when it actually
		// changes.
		Object oldvalue = localProperties.put(key, value);
		checkPropertyAction(key, value);

		if(key.equals("showstatus")){
			// A Boolean true maps to state 1 and false to state 4. A value of another type makes
			// this cast throw after the property has already been stored.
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
			if(nolocalStorage)
				clear();
		} else if(key.equals("sharedocs") && !value.equals(oldvalue)){
			setShareDocs(((Boolean)value).booleanValue());
		}
		
		// Without save the change lives only in memory until the next saveProperties call.
		if(save)
			saveProperties();
	}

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

	private void setShareDocs(boolean b){
		// Nothing happens when the files and documents directories are the same. When sharing is
		// turned off, documents are moved into the files directory by rename, and rename failures
		// are ignored.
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
	
	public void saveProperties(){
		File file = new File(homedir, "properties.ser");
		try {
			saveObject(file, localProperties);
			// setWritable(true, true) makes the saved file writable by the owner only.
			file.setWritable(true, true);
		} catch(Exception e){
			toLog("saveProperties - "+e.getLocalizedMessage());
		}
	}

	public void loadProperties(){
		try {
			localProperties = (Map)loadObject(new File(homedir, "properties.ser"));
			toLog("homedir="+homedir);
			toLog("localProperties="+localProperties);
			// Each loaded property is replayed through checkPropertyAction to restore the derived
			// state: autoanswer timers, nolocalStorage and the autoanswer mode. The
			// device-specific branches of setProperty are not replayed here.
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
	
	public void onExit(final boolean unreg){
		// For an unregistering sign-out, the "signout" flag is saved first. Then any pending
		// saveTask is cancelled before saveObjects_ so the two do not overlap. Unregistering
		// happens only after that, and the file loader's username is cleared last.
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
				// This one-second pause gives the unregister and save time before exit. An
				// interrupt simply ends the wait early.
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

	public ContactInfo getUserInfo(boolean reload){
		if(reload || myInfo == null){
			try {
				// A fresh profile replaces myInfo only after it builds without error. The old
				// image file and "trunks" are carried over because the profile does not supply
				// them. On failure the previous myInfo is returned, which may be null.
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

    public String getConsentLink(ContactInfo contact, String profileid) {
        return "https://"+localProperties.get("server")+"/public/consent.html?basis=2&profileid="+profileid+"&customerid="+contact.getUserId()+"&userid="+getUserId();
    }
    
    public void uploadCustomerConsent(ContactInfo contact, int basis, File file) throws Exception {
        Map params = new HashMap();
        params.put("customerid", contact.getUserId());
        params.put("basis", basis);
        params.put("file", file);
        fileLoader.postFile("setCustomerConsent", params);
        getContactInfo(contact);
    }
        
    public File downloadCustomerConsent(ContactInfo contact) throws Exception {
        String resource = "consent?customerid="+contact.getUserId();
        File tmp = File.createTempFile("aaa", "xxx");
        Map map = new HashMap();
        fileLoader.getFile(resource, tmp, null, map);
        String filename = (String)map.get("filename");
        // No filename in the response headers means no consent document, and the temp file stays
        // as it is.
        if(filename == null)
            return null;
        // Only the last path element of the server-supplied filename is used. The canonical-path
        // check keeps the result inside the temp file's directory, and an empty name returns null.
        String name = new File(filename).getName();
        File dir = tmp.getParentFile();
        File file = new File(dir, name);
        if(name.length() == 0 || !dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
            return null;
        tmp.renameTo(file);
        return file;
    }
    
	public void setTrunk(ConnectionInfo connectionInfo) throws Exception {
		Vector trunkInfo = (Vector)localProperties.get("TRUNKS");
		if(trunkInfo == null){
			trunkInfo = new Vector();
			localProperties.put("TRUNKS", trunkInfo);
		}
		// Trunks are matched by ConnectionInfo.equals, so an equal entry is replaced in place
		// rather than added twice. The list is saved before the server is told.
		int n = trunkInfo.indexOf(connectionInfo);
		if(n == -1)
			trunkInfo.add(connectionInfo);
		else
			trunkInfo.set(n, connectionInfo);
		saveProperties();
		server.setTrunk(connectionInfo, true);
	}

	public void removeTrunk(ConnectionInfo connectionInfo) throws Exception {
		// The server removal comes first. If it throws, the stored list stays unchanged.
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
		// A fresh empty Vector is returned when no trunks are stored. Adding to it does not store
		// anything.
		return new Vector();
	}

	private void setAllowAutoanswer(){
		Boolean on = (Boolean)localProperties.get("Autoanswer");
		// A missing "Autoanswer" flag counts as enabled here and in MyTimerTask.
		if(on == null)
			on = true;
		if(on.booleanValue()){
			Object time1 = localProperties.get("Autoanswer On");
			Object time2 = localProperties.get("Autoanswer Off");
			// String values are "HH:mm" with two-digit hours and minutes, so plain string
			// comparison orders them like times. Number values are compared against the current
			// time run through format and parse in the same way, so they must be in that same
			// base.
			if(time1 instanceof String){
				String time = DAYTIME_FORMAT.format(new Date());
				String timeon = (String)time1;
				String timeoff = (String)time2;
				// If off is later than on, the window lies within one day. Otherwise it wraps past
				// midnight: with on 22:00 and off 06:00, 23:15 and 05:00 are inside and 12:00 is
				// outside. Both ends are exclusive, so at exactly 22:00 the result is off.
				if(timeoff.compareTo(timeon) > 0)
					on = time.compareTo(timeon) > 0 && time.compareTo(timeoff) < 0;
				else //timeon > timeoff
					on = time.compareTo(timeon) > 0 || time.compareTo(timeoff) < 0;
			} else if(time1 instanceof Number){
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
		// The mode is always pushed to the server, as 1 or 0, even when no time window is set.
		server.setAutoanswerMode(on.booleanValue() ? 1 : 0);
	}

	protected void setAllowAutoanswer(boolean b){
		server.setAutoanswerMode(b ? 1 : 0);
	}

	private void setTimerTask(String key, Object value){
		TimerTask task = (TimerTask)timerTasks.remove(key);
		if(task != null)
			task.cancel();
		// Any task already scheduled under this key is cancelled first, so each of "Autoanswer On"
		// and "Autoanswer Off" has at most one live task. A null value only cancels and schedules
		// nothing.
		if(value != null){
			try {
				task = new MyTimerTask(key);
				long time;
				if(value instanceof Number)
					time = ((Number)value).longValue();
				else
					time = DAYTIME_FORMAT.parse((String)value).getTime();
				// The current time goes through format and then parse, so it lands on the same
				// base day as the parsed target. Only the time of day then counts in the
				// difference.
				long now = DAYTIME_FORMAT.parse(DAYTIME_FORMAT.format(new Date())).getTime();
				long diff = time - now;
				// A target time already past today moves to tomorrow. For example, a target of
				// 07:30 at 21:00 gives a diff of -13.5 h, plus 24 h is 10.5 h.
				if(diff < 0)
					diff += 24 * 60 * 60 * 1000;
				// The task first runs after diff milliseconds and then repeats every 24 hours on
				// the shared timer.
				Utils.getTimer().schedule(task, diff, 24 * 60 * 60 * 1000);
				timerTasks.put(key, task);
			} catch(ParseException e){
				localProperties.remove(key);
				throw new IllegalArgumentException(e.getLocalizedMessage());
			}
		}
	}

	class MyTimerTask extends TimerTask {
		private String key;

		MyTimerTask(String key){
			this.key = key;
		}

		@Override
		public void run(){
			// "Autoanswer On" switches auto-answer on only while the "Autoanswer" flag is unset or
			// true. "Autoanswer Off" always switches it off.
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
	
}
