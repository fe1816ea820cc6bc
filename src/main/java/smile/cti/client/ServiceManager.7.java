package smile.cti.client;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import smile.util.ResourceStore;
import smile.util.Utils;

public abstract class ServiceManager {
	protected ClientConnector client;

	protected ServerConnector server;

	private List<LineInfo> lines;

	private Map localProperties;

	private ContactInfo myInfo;

	private File filedir;

	private int messagesByRequest = 15;

	private Map<String, ContactInfo> contacts;

	private Map<String, SessionInfo> sessions;

	private boolean startedOnline;

	private boolean online;

	protected void conferenceCreated(LineInfo line,boolean video) {
		try {
			String userid = getUserId();
			List parties=new Vector();
			// The user's own id is always the first party, before the line's contacts.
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

	protected void setRecordingIndication(Map parameters) {
		Boolean state=(Boolean)parameters.get("rec");
		String party=(String)parameters.get("party");
		for (int i = 0; i < lines.size(); i++) {
			LineInfo line=lines.get(i);
			Iterator<ContactInfo> it=line.getContacts().iterator();
			while (it.hasNext()) {
				ContactInfo contact=it.next();
				// A line matches when any of its contacts has the party as user id or number. The
				// break ends only the contact loop, so several lines can be updated.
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

	public void makeCall(String number,boolean video) {
		if (number.length()==0)
			return;
		// Numbers containing "@" or "CHANNEL" go to the server unchanged. Plain numbers are
		// normalized with a country code.
		if (!number.contains("@")&&!number.contains("CHANNEL")) {
			List trunks=(List)myInfo.getProperty("trunks");
			// The first account trunk is used only when no service trunk is configured. The call
			// is then addressed as "TRUNK" + oid + "*" + number, using the trunk's own country
			// when it has one.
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

	public void makeCall(String number,String trunk,boolean video) {
		if (number.length()==0)
			return;
		// Naming the service trunk dials the normalized number directly. For any other name, a
		// name not found among the account trunks places no call.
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

	public List getTrunks(String number) {
		return getSIPTrunks();
	}

	public String getDefaultSIPTrunk() {
		String def=null;
		if (myInfo!=null) {
			List trunks=(List)myInfo.getProperty("trunks");
			if (trunks!=null) {
				// If several trunks carry the default flag, the last one in the list wins. Without
				// any, the locally stored service trunk name is returned.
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

	public void setDefaultSIPTrunk(String deftrunk) {
		List trunks=(List)myInfo.getProperty("trunks");
		if (trunks == null)
			return;
		for (int i=0;i<trunks.size();i++) {
			Map trunk=(Map)trunks.get(i);
			// Sets the flag on the named trunk and clears it on all others, keeping at most one
			// default.
			if (deftrunk.equals(trunk.get("name")))
				trunk.put("default",true);
			else
				trunk.remove("default");
		}
		saveObjects();
	}

	public List getSIPTrunks() {
		// The service trunk is listed first, then only account trunks whose state is 1.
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

	public List getSIPAccounts() throws Exception {
		Map params=new HashMap();
		Object object=sendCommand("getSIPAccounts", params);
		myInfo.setProperty("trunks", object);
		return (List)myInfo.getProperty("trunks");
	}

	public Map setSIPAccount(Map params) throws Exception {
		Map map=(Map)sendCommand("setSIPAccount", params);
		if (map==null)
			throw new Exception("CommunicationError");
		Integer state=(Integer)map.get("state");
		// A missing state or -1 means the server refused; its description becomes the exception
		// message. On success the caller's map itself gains oid and state and is stored as a trunk
		// entry.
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

	public void setSIPAccountState(String id,int state) throws Exception {
		Map prms=new HashMap();
		prms.put("oid",id);
		// Any non-zero state is sent as enabled, while the local entry keeps the exact number.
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

	public List getEmailChannels() {
		List result=new Vector();
		// Offline the result holds only the user's own address. Online it is added only if no
		// server channel has the same profileid, compared ignoring case.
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

	public String setEmailChannel(Map map) throws Exception {
		Map params=new HashMap();
		params.put("type","Email");
		params.put("name",map.get("name"));
		params.put("profileid",map.get("username"));
		params.put("enabled",map.get("enabled"));
		params.put("properties",map);
		String oid=(String)sendCommand("setChannel",params);
		return oid;
	}

	public void deleteEmailChannel(String oid) throws Exception {
		Map params=new HashMap();
		params.put("oid",oid);
		sendCommand("deleteChannel", params);
	}

	public void setEmailSignature(String address,String signature) {
		Map signatures=(Map)myInfo.getProperty("email_signatures");
		if (signatures==null) {
			signatures=new HashMap();
			myInfo.setProperty("email_signatures",signatures);
		}
		// The signature is saved locally before the server is told, so a failed send keeps the
		// local value and is only logged.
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

	public void mailRead(EmailInfo emailInfo,SessionInfo sessionInfo) {
		String sessionid=emailInfo.getSessionId();
		// An email carrying its own session id is attributed to that session from the map,
		// overriding the passed one.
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

	public void markSpam(MessageInfo message) throws Exception {
		// The local status changes before sending, so a failed send leaves the message marked
		// locally.
		message.setStatus(2);
		Map map=new HashMap();
		map.put("messageid",message.getId());
		sendIndication("markSpam",map);
	}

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

	public Object loadObject(File file) throws Exception {
		FileInputStream fis=new FileInputStream(file);
		// The whole file is read into one array sized from its length before deserializing.
		byte b[]=new byte[(int)file.length()];
		fis.read(b);
		fis.close();
		ObjectInputStream ois=new ObjectInputStream(new ByteArrayInputStream(b));
		Object obj=ois.readObject();
		ois.close();
		return obj;
	}

	public void saveObject(File file,Object obj) throws Exception {
		// The object is serialized into memory while holding its lock, then written. A
		// serialization failure therefore never opens or truncates the file.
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

	public Object loadObject(String name) throws Exception {
		return loadObject(new File(filedir, name));
	}

	public void saveObject(String name,Object obj) throws Exception {
		saveObject(new File(filedir, name),obj);
	}

	private void initLoad(long since,boolean fromServer) {
		toLog("initLoad since="+since+" fromServer="+fromServer);
		// First pass seeds every session with up to 20 newest stored messages and a non-empty
		// cached avatar file. The server catch-up after it may add sessions, so the list is sorted
		// again before loading avatars.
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
		// A time bound loads everything back to it; with till 0 a single page of
		// `messagesByRequest` messages is loaded.
		int limit=(till>0?Integer.MAX_VALUE:messagesByRequest);
		loadMessages(sessionInfo, limit, till);
	}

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
		long since=System.currentTimeMillis();
		List<MessageInfo> stored=loadSessionMessages(sessionInfo);
		if (stored!=null&&stored.size()>0) {
			try {
				List<MessageInfo> messages=new Vector<MessageInfo>();
				long now=System.currentTimeMillis();
				// Startup pass: take up to `limit` of the newest stored messages. Type 14 and
				// expired ones are skipped. The server is never asked here; `limit` is set to 0
				// and `since` to the newest accepted time.
				if (checknew) {
					int i = stored.size();
					int j = Math.max(i - limit, 0);
					for (i--;i>=j;i--) {
						MessageInfo message=stored.get(i);
						if (message.getType()!=14) {
							// Remaining lifetime comes from the expiry time, so a message stored
							// with 60s left and reloaded 45s later gets 15s. Messages without a
							// lifetime keep 0.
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
					// `since` takes the last stored element, not the last one added, so skipped
					// expired messages still advance it.
					since=stored.get(stored.size()-1).getAcceptedTime();
					limit=0;
				} else {
					//from tail to head
					MessageInfo firstMessage=sessionInfo.getFirstMessage();
					if (firstMessage!=null) {
						// Local history only helps when the oldest stored message is older than
						// what is already shown. Otherwise paging goes straight to the server from
						// the first shown time.
						if (firstMessage.getTime()>stored.get(0).getTime()) {
							int i=stored.size();
							// Finds the first stored index, counting from the end, that is older
							// than the shown first message. The walk below starts just before it.
							for (;i>0;i--) {
								if (firstMessage.getTime()>
									stored.get(i-1).getTime())
									break;
							}
							for (i--;i>=0;i--) {
								MessageInfo message=stored.get(i);
								if (message.getType()!=14) {
									// `till` is a lower time bound: anything older ends the page.
									// With till 0 the page ends after `limit` messages instead.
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
							// Stopping with stored messages still left means local storage
							// satisfied the page, so the server is not queried. Only reaching the
							// head of the stored list falls through.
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
		// Only paging requests may reach the server, and only when the client both started online
		// and is online now. A page that adds nothing is reported to the session.
		if (!checknew) {
			if (startedOnline&&online)
				loaded=loadMessages(sessionInfo,since,till,limit);
			if (loaded==0)
				sessionInfo.messageNotLoaded();
		}
	}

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
		// The server is asked for messages older than both `since` and the first loaded message.
		// Its reply is reversed, newest first, ahead of local matches.
		if (firstMessage!=null&&ts>firstMessage.getTime())
			ts=firstMessage.getTime();
		if (online) {
			prms.put("sessionid",sessionInfo.getSessionId());
			prms.put("since",ts);
			prms.put("limit",messagesByRequest);
			List<Map> mess=getMessages(prms);
			for (int i=mess.size()-1;i>=0;i--) {
				MessageInfo message=getMessageInfo(mess.get(i),sessionInfo);
				list.add(message);
			}
		}
		List<MessageInfo> messages=sessionInfo.getMessages();
		for (int i=0;i<messages.size();i++) {
			MessageInfo messageInfo=messages.get(i);
			if (messageInfo.getTime()<(since)) {
				// Only one local filter applies, in the order find, type, orig, code. With none
				// given, no loaded messages are added.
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

	private MessageInfo getMessageInfo(Map map,SessionInfo sessionInfo) {
		Number n;
		List l;
		Integer status=(Integer)map.get("event");
		// An "event" value takes precedence over "status"; "mid" is used when "id" is missing, and
		// a null sender becomes "".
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
			case 5:
				// Type 5 builds an email, which is also handled as a file for its length. Types 2,
				// 6, 7 and 13 are files and 17 is a menu.
				messageInfo=new EmailInfo(id,orig,content,type,status,time);
				n=(Number)map.get("length");
				if (n!=null)
					((FileInfo)messageInfo).setFileLength(n.longValue());
				break;
			case 2:
			case 6:
			case 7:
			case 13:
				messageInfo=new FileInfo(id,orig,content,type,status,time);
				n=(Number)map.get("length");
				if (n!=null)
					((FileInfo)messageInfo).setFileLength(n.longValue());
				break;
			case 17:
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
		// Content checks are skipped only for files the user sent. Channel ids are recorded only
		// for messages from others.
		if (!orig.equals(getUserId())||!(messageInfo instanceof FileInfo))
			checkUpdateContent(sessionInfo,messageInfo);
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
}
