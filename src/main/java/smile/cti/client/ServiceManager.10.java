package smile.cti.client;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import smile.cti.phone.PhoneDevice;
import smile.util.ResourceStore;
import smile.util.Utils;

public abstract class ServiceManager
{
	protected ClientConnector client;
	protected ServerConnector server;
	protected FileLoader fileLoader;
	
	private Map<String, ContactInfo> contacts;
	private Map<String, SessionInfo> sessions;
	private List<ContactGroup> groups;
	private boolean startedOnline;
	private boolean online;
	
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
		try { getGroup("WaitingForAuth").add(contact); } catch(Exception e) {}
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
			groups.set(0, group);
		}
		group.add(contact);
		contactStatusChanged(contact);
	}
	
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
			ContactGroup group = (ContactGroup)groups.get(i);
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
			ContactGroup group = (ContactGroup)groups.get(i);
			if(group.getId().equals(groupid)) return group;
		}
		return null;
	}
	
	private void removeFromGroups(ContactInfo contact)
	{
		for(int i = 0; i < groups.size(); i++)
		{
			ContactGroup group = (ContactGroup)groups.get(i);
			group.remove(contact);
		}
	}
	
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
		if(latitude != -1.0) prms.put("latitude", new Double(latitude));
		if(longitude != -1.0) prms.put("longitude", new Double(longitude));
		prms.put("termid", client.getTerminalId());
		sendIndication("setLocation", prms);
	}
	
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
			ContactInfo foundContact = (ContactInfo)contacts.get(contact.getUserId());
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
	
	protected void makeCall(SessionInfo sessionInfo, boolean video)
	{
		if(sessionInfo.isGroup()) makeConferenceCall(sessionInfo.getSessionId(), video);
		else
		{
			Iterator itr = sessionInfo.getParties().iterator();
			while(itr.hasNext()) makeCall((ContactInfo)itr.next(), video);
		}
	}
	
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
	
	public void toLog(Throwable e)
	{
		String message = e.getLocalizedMessage();
		StackTraceElement[] ste = e.getStackTrace();
		for(int i = 0; i < ste.length; i++) message += "\n" + ste[i].toString();
		toLog(message);
	}
	
	public synchronized void toLog(String text)
	{
		ResourceStore.toLog(text);
		if(ResourceStore.LOG_FILE.length() > 10000 && online && startedOnline) sendLog();
	}
	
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
				String[] url = new String[3];
				if(os.indexOf("windows") != -1)
				{
					url[0] = "cmd";
					url[1] = "/c";
					url[2] = "\"" + System.getProperty("user.dir") + "\\" + execname + ".exe\"";
				}
				else
				{
					url[0] = "/bin/sh";
					url[1] = "-c";
					url[2] = "\"" + System.getProperty("user.dir") + "/" + execname + "\"";
				}
				toLog("Restart path=" + url[2]);
				try { run.exec(url); } catch(Throwable t) { toLog(t.toString()); }
				System.exit(0);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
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
        if(!prefix.isEmpty())
        {
            if(prefix.startsWith("#") && sessionInfo.getParties().size() > 1)
            {                
                return sessionInfo.toString().toLowerCase().contains(prefix.toLowerCase());
            }
            else
            {
                if(prefix.startsWith("#"))
                {
                    ContactInfo contact = (ContactInfo)sessionInfo.getParties().get(0);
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
