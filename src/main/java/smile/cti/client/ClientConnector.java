/*
 * Gives a client UI one entry point to the messaging, calling, conference, contact, file and
 * account services. The constructor picks one ServiceManager implementation from the mode. Almost
 * every public method then forwards its arguments to that object, sometimes adding the stored
 * server address, terminal id or a per-type local directory on the way. Events flow the other way
 * through the protected notification methods: each passes the event to the registered
 * ClientEventListener if there is one, and otherwise drops it. A few calls run on a new thread so
 * the caller does not wait. Set the server address before any call that reads it.
 */
package smile.cti.client;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import smile.cti.phone.PhoneDevice;
import smile.cti.phone.audio.AudioSystem;
import smile.cti.phone.video.DisplayPane;
import smile.util.ConnectionInfo;
import smile.util.Utils;

public class ClientConnector {
    /**
     * Only IVIE_MODE is tested in the constructor, so SIP_TV_MODE, PBX_MODE and any other int all
     * select the PBX service manager and the Smile UC Client title.
     */
    public static final int SIP_TV_MODE = 0;
    public static final int IVIE_MODE = 1; 
    public static final int PBX_MODE = 2; 
    
    /**
     * These sign-in state values are not read anywhere in this class; their meaning comes from the
     * code that compares against them.
     */
    public static final int NEED_SIGNUP = 0; 
    public static final int NEED_SIGNIN = 1; 
    public static final int SIGNED_IN = 2;
    
    /**
     * This address is read by codeRequest, resetPassword, findLogin, signUp, both public signIn
     * forms and init. It stays null until setServerAddress is called.
     */
    private String serverAddress;
    private String productTitle;
    /**
     * This id is filled lazily by getTerminalId when it is still null, and setTerminalId overrides
     * it. getProductTitle, deleteDevice() and setState read the field directly rather than through
     * getTerminalId.
     */
    private String terminalId;
    /**
     * Set by setDeviceInfo. It is appended to the product title and returned by getTerminalInfo.
     */
    private String terminalInfo;
    private String countryCode;
   
    /**
     * Receives every UI notification and may be null. In that case each notification method does
     * nothing, and findContact returns null.
     */
    private ClientEventListener uiClient;
    /**
     * Assigned once in the constructor and never reassigned; every delegating method relies on it.
     */
    private ServiceManager service;
    /**
     * This is the root of the local file cache. Every per-type directory field starts out equal to
     * it, and each getter falls back to it when its own field has been set to null.
     */
    private File cache_dir; 
    private File files_dir; 
    private File audio_dir; 
    private File video_dir; 
    private File images_dir; 
    private File avatars_dir; 
    private File docs_dir;

    /**
     * Values for the type argument of getBillingInfo, which stores the chosen one under the method
     * key of the request map.
     */
    public static final String BILLING_BALANCE = "AccountBalance";
    public static final String BILLING_HISTORY = "AccountHistory";
    public static final String BILLING_PAYMENTS = "AccountPayments";
    public static final String BILLING_TARIFFS = "AccountTariffs";

    /**
     * Runs the mode constructor first, so the service exists before initAudio hands it the audio
     * system.
     */
    public ClientConnector(int mode, AudioSystem audio) throws Exception {
        this(mode);
        initAudio(audio);
    }

    /**
     * Chooses the product title and service manager from the mode, then prepares a cache folder
     * named cache under the service's home directory.
     */
    public ClientConnector(int mode) throws Exception {
        if(mode == IVIE_MODE){
            productTitle = "iVie";
            service = new IvieServiceManager(this); 
        } else{
            productTitle = "Smile UC Client";
            service = new PbxServiceManager(this);
        }
        
        // mkdir creates only the last level and its result is not checked. The home directory
        // returned by the service must therefore already exist for the cache folder to be created.
        cache_dir = new File(service.getHomeDir(), "cache");
        if(!cache_dir.exists()){
            cache_dir.mkdir();
        }
        
        // All six per-type directories start as the same cache folder. Files, audio, video,
        // images, avatars and documents share one place until the setters point them elsewhere.
        files_dir = cache_dir;
        audio_dir = cache_dir;
        video_dir = cache_dir;
        images_dir = cache_dir;
        avatars_dir = cache_dir;
        docs_dir = cache_dir;        
    }

    /**
     * Hands the audio system to the service. The two-argument constructor calls this; with the
     * one-argument constructor, the caller calls it when ready.
     */
    public void initAudio(AudioSystem audio) {
        service.setAudioDevice(audio);
    }

    public File getCacheDir() {
        return cache_dir;
    }

    /**
     * Each per-type getter returns its own folder, or the current cache_dir if that folder was set
     * to null. Clearing a folder with null therefore makes it follow later setCacheDir calls.
     */
    protected File getFilesDir() {
        return (files_dir != null) ? files_dir : cache_dir;
    }

    protected File getVideoDir() {
        return (video_dir != null) ? video_dir : cache_dir;
    }

    protected File getAudioDir() {
        return (audio_dir != null) ? audio_dir : cache_dir;
    }

    protected File getImagesDir() {
        return (images_dir != null) ? images_dir : cache_dir;
    }

    protected File getAvatarsDir() {
        return (avatars_dir != null) ? avatars_dir : cache_dir;
    }

    protected File getDocumentsDir() {
        return (docs_dir != null) ? docs_dir : cache_dir;
    } 

    /**
     * Changes only the fallback. The per-type fields still hold the folder chosen in the
     * constructor, so files keep going there unless those fields are reset too, or set to null so
     * they follow this one.
     */
    public void setCacheDir(File dir) {
        cache_dir = dir;
    }

    public void setFilesDir(File dir) {
        files_dir = dir;
    }

    public void setVideoDir(File dir) {
        video_dir = dir;
    }
    
    public void setAudioDir(File dir) {
        audio_dir = dir;
    }
  
    public void setImagesDir(File dir) {
        images_dir = dir;
    }
  
    public void setAvatarsDir(File dir) {
        avatars_dir = dir;
    }
  
    public void setDocumentsDir(File dir) {
        docs_dir = dir;
    }
    
    /**
     * The path is handed to the service unchanged; this class keeps no copy of it.
     */
    public void setSystemSoundsDir(String path) {
        service.setSystemSoundsDir(path);
    }
    
    public String getServerAddress() {
        return serverAddress;
    }
    
    /**
     * Stored only. The next sign-in, sign-up, code request or password reset sends it to the
     * service.
     */
    public void setServerAddress(String address) {
        serverAddress = address;
    }

    /**
     * Replaces any earlier listener. Events raised while no listener is set are not replayed
     * later.
     */
    public void setClientEventListener(ClientEventListener listener) {
        uiClient = listener;
    }

    public ClientEventListener getClientEventListener() {
        return uiClient;
    }
    
    /**
     * Concatenates title, terminal id and device info. For example, iVie with id abc and info
     * desktop gives "iVie (abc) desktop". A field never set shows as the text null, since Java
     * string concatenation prints null that way.
     */
    public String getProductTitle(){
        return productTitle + " ("+ terminalId + ") " + terminalInfo;
    }
    
    public void setDeviceInfo(String info){
        terminalInfo = info;
    } 
    
    public void setTerminalId(String id) {
        terminalId = id;
    }
    
     public void setCountryCode(String code) {
        countryCode = code;
    }
    
    public List<Map> getDevices() throws Exception {
       return service.getDevices();
    }

    /**
     * Removes this terminal by passing the stored terminalId field to deleteUser. The overload
     * below removes any other terminal by id.
     */
    public void deleteDevice() throws Exception {
        service.deleteUser(terminalId);
    }
    
    public void deleteDevice(String termid) throws Exception {
        service.deleteUser(termid);
    }
    
    /**
     * Passes null instead of a terminal id to the same service call the device deletion uses. What
     * null means there is decided by the service.
     */
    public void deleteUser() throws Exception {
        service.deleteUser(null);
    }
    
    public String getUserId() {
        return service.getUserId();
    } 

    /**
     * Defaults to reload=true, so the no-argument form asks the service to reload the user info.
     */
    public ContactInfo getUserInfo() {
        return getUserInfo(true);
    } 
    
    public ContactInfo getUserInfo(boolean reload) {
        return service.getUserInfo(reload);
    } 
    
    public List<LineInfo> getLines() {
        return service.getLines();
    } 
    
    public List<ContactGroup> getGroups() {
        return service.getGroups();
    } 
    
    /**
     * Same as getContacts(prefix) with an empty prefix; what an empty prefix matches is up to the
     * service. getSessions() below uses the same pattern.
     */
    public List<ContactInfo> getContacts() {
        return service.getContacts("");
    } 
    
    public List getContacts(String prefix) {
        return service.getContacts(prefix);
    } 
    
    public List<SessionInfo> getSessions() {
        return service.getSessions("");
    } 
    
    public List getSessions(String prefix) {
        return service.getSessions(prefix);
    } 
    
    public List<CallHistory> getCallsHistory() {
        return service.getCallsHistory();
    }
    
    public Object getServiceProperty(String key) {
        return service.getServiceProperty(key);
    } 
    
    public Map getProperties() {
        return service.getProperties();
    }
    
    public Object getProperty(String key) {
        return service.getProperty(key);
    }
    
    /**
     * Passes true as the third argument. setProperties instead passes false for each key and then
     * pushes and saves once at the end.
     */
    public void setProperty(String key, Object value) throws Exception {
        service.setProperty(key, value, true);
    }
    
    /**
     * Applies each entry separately. An entry whose setProperty throws is skipped and the rest
     * still apply. Keys must be Strings: the cast sits outside the try, so a non-String key throws
     * ClassCastException and stops the whole call before anything is saved.
     */
    public void setProperties(Map properties) throws Exception {
        Iterator it = properties.keySet().iterator();
        while(it.hasNext()){
            String key = (String) it.next();
            try{
                service.setProperty(key, properties.get(key), false);
            } catch(Exception x){}
        }
        // Runs after the loop, so the device properties are pushed and saved once for the whole
        // map, even if some entries failed.
        service.setDeviceProperties();
        service.saveProperties();
    }
    
    /**
     * Options go to the owner-properties store, which is separate from the device properties
     * handled by setProperty and setProperties.
     */
    public void setOptions(Map options) throws Exception{
        service.setOwnerProperties(options);
    }
    
    public Map getOptions(){
        return service.getOwnerProperties();
    }

    public void setAssistentPhone(String number) throws Exception {
        service.setAssistentPhone(number);
    }
    
    /**
     * Only contacts for which isLocal() is false are filled in by the service; local contacts are
     * left untouched.
     */
    public void getContactInfo(ContactInfo contact) throws Exception {
        if(!contact.isLocal()) service.getContactInfo(contact);
    }
    
    public ContactInfo getContactInfo(String userid) {
        return service.getContactInfo(userid);
    }

    public ContactInfo getContact(String contactid, String ownerid) throws Exception {
        return service.getContact(contactid, ownerid);
    }

    public void changePassword(String oldpass, String newpass) throws Exception{
        service.changePassword(oldpass, newpass);
    }
    
    public void updateUserInfo(Map properties) throws Exception {
        service.updatePersonalInfo(properties);
    }

    /**
     * codeRequest, resetPassword, findLogin and signUp all pass the stored serverAddress along
     * with their arguments and return the service's map unchanged.
     */
    public Map codeRequest(Map params) throws Exception {
        return service.codeRequest(serverAddress, params);
    }

    public Map resetPassword(Map params) throws Exception {
        return service.resetPassword(serverAddress, params);
    }

    public void addUserContact(Map params) throws Exception{
        service.addUserContact(params);
    }

    public void updateUserContact(Map params) throws Exception{
        service.updateUserContact(params);
    }

    public void removeUserContact(Map params) throws Exception{
        service.removeUserContact(params);
    }

    public Map findLogin(String login) throws Exception {
        return service.findLogin(serverAddress, login);
    }

    public Map signUp(Map params) throws Exception {
        return service.signUp(serverAddress, params);
    }

    /**
     * Uses the stored address and no credentials, and returns the boolean that the service's
     * single-argument signIn gives back.
     */
    public boolean signIn() throws Exception {
        return service.signIn(serverAddress);
    }

    /**
     * Goes through the protected overload with the stored address. A subclass that overrides that
     * overload therefore changes this path too.
     */
    public void signIn(String login, char[] password, String proxy, boolean save) throws Exception{
       signIn(serverAddress, login, password, proxy, save);
    }
    
    protected void signIn(String address, String login, char[] password, String proxy, boolean save) throws Exception {
        service.signIn(address, login, password, proxy, save);
    }
    
    /**
     * Passes true to the service's signOut. onExit() below likewise passes true unless the caller
     * chooses otherwise.
     */
    public void signOut() {
        service.signOut(true);
    }
 
    public void onExit(boolean unreg){
        service.onExit(unreg);
    }
    
    public void onExit(){
        service.onExit(true);
    }
    
    public void reconnect() {
        service.reconnect();
    }
    
    /**
     * Sends the terminalId field as it is, not through getTerminalId. It is null here if neither
     * setTerminalId nor getTerminalId has run yet.
     */
    public void setState(int state, String note) throws Exception {
        service.sendState(state, note, terminalId);
    }
    
    /**
     * Unlike signIn(), this uses the service's signIn overload with a boolean flag set to true and
     * returns the int it produces.
     */
    public int init() throws Exception{
        return service.signIn(serverAddress, true);
    }

    /**
     * A till of 0 is handed to the loader unchanged; how 0 is read is up to the service's
     * loadMessages.
     */
    public void loadPreviousMessages(SessionInfo session) {
        loadPreviousMessages(session, 0);
    }
    
    /**
     * Returns immediately. A session without an id is ignored; otherwise each call starts a new
     * thread running loadMessages, so no result comes back through this method.
     */
    public void loadPreviousMessages(SessionInfo session, long till) {
        if(session.getSessionId() == null) return;
        // session and till are captured by the anonymous Thread. Java requires them to be
        // effectively final, so they must not be reassigned in this method.
        Thread mloader = new Thread(){
        public void run(){
                service.loadMessages(session, till);
            }       
        };
        mloader.start();
    }
  
    public List<MessageInfo> findMessages(SessionInfo session, Map prms) throws Exception {
          return service.findMessages(session, prms);
    }

    public SessionInfo getSession(ContactInfo contactInfo) throws Exception {
        return service.getSession(contactInfo);
    }
    
    public SessionInfo getSession(Collection<ContactInfo> contacts) throws Exception{
        return service.getSession(contacts);
    }
    
    public SessionInfo getSession(ContactGroup group){
        return service.getSession(group);
    }
  
    public SessionInfo getSession(String id) {
        return service.getSession(id);
    }
  
    public void loadHistory(CallHistory callHistory, int limit) throws Exception {
        service.loadHistory(callHistory, limit);
    }

    public long getLocalTime(long timestamp) {
        return service.getLocalTime(timestamp);
    }

    public long getServerTime() {
        return service.getServerTime();
    }

    public long getLocalTimeOffset() {
        return service.getLocalTimeOffset();
    }

    public void setRecordingState(boolean rec) throws Exception {
        service.sendRecordingStateRequest(rec);
    }

    public void setContacts(Collection<ContactInfo> contactList, int mode) throws Exception {
        service.setContacts(contactList, mode);
    }
    
    public void setContactInfo(ContactInfo contact, boolean withImage) throws Exception {
        service.setContactInfo(contact, withImage);
    }
    
    /**
     * Deletes the session found for this contact alone before deleting the contact. If
     * deleteSession throws, the exception propagates and the contact is not deleted.
     */
    public void deleteContact(ContactInfo contact) throws Exception{
        List list = new Vector();
        list.add(contact);
        SessionInfo session = service.findSession(list); 
        if(session != null) deleteSession(session);     
        service.deleteContact(contact);
    }

    /**
     * Blocks first, then closes (without deleting) any session found for a one-element list
     * holding just this contact.
     */
    public void blockContact(ContactInfo contact) throws Exception{
        service.blockContact(contact);
        List list = new Vector();
        list.add(contact);
        SessionInfo session = service.findSession(list); 
        if(session != null) closeSession(session);
    } 

    /**
     * Tries to reopen the existing session for this contact. If none is found, or openSession
     * throws (the error is logged), a new unnamed session with this contact alone is created
     * instead.
     */
    public void unblockContact(ContactInfo contact) throws Exception{
        service.unblockContact(contact);
        List list = new Vector();
        list.add(contact);
        SessionInfo session = service.findSession(list);        
        if(session != null){
            try{
                service.openSession(session);
                return;
            } catch(Exception x){
                service.toLog("openSession " + session + " - " + x);
            }
        }
        createSession(list, null);
    }
    

    /**
     * The map of search criteria is passed through untouched; findContacts(String) further down
     * builds its search differently.
     */
    public List<ContactInfo> findContacts(Map prms) throws Exception{
        return service.findContacts(prms);
    }

    public List<ContactInfo> findContactsByTag(String text){
        return service.findContactsByTag(text);
    }
 
    /**
     * Never returns null: an id the service does not resolve yields a new ContactInfo built from
     * the id alone.
     */
    public ContactInfo getContact(String userid) {
        ContactInfo contactInfo = service.getContact(userid);

        if (contactInfo == null) {
            contactInfo = new ContactInfo(userid);
        }

        return contactInfo;
    }

    public List<String> getTags() {
        return service.getTags();
    }
    
    /**
     * The category int is passed through as is; its values are defined by the service.
     */
    public List<String> getActivitySubjects(int category) {
        return service.getActivitySubjects(category);
    }
    
    public void getActivities(ContactInfo contactInfo) throws Exception {
        service.getActivities(contactInfo);
    }

    public void createActivity(ContactInfo contactInfo, String type, String comment,
            long timedue) throws Exception {
        service.createActivity(contactInfo, type, comment, timedue);
    }
    
    /**
     * Activities of type inbound, outbound or missed are call records and go to updateCallInfo.
     * Any other type is updated as a plain activity with the close flag false. The type must be
     * non-null, since equals is called on it.
     */
    public void updateActivity(Activity activity) throws Exception {
        String type = activity.getType();
        if (type.equals("inbound")
                || type.equals("outbound")
                || type.equals("missed")) {
            service.updateCallInfo(activity);
        } else {
            service.updateActivity(activity, false);
        }
    }

    /**
     * Same service call as the non-call branch of updateActivity, but with the close flag set to
     * true.
     */
    public void closeActivity(Activity activity) throws Exception {
        service.updateActivity(activity, true);
    }

    public ContactGroup getGroup(String id){
        return service.getGroup(id);
    }
    
    /**
     * Members are passed as given. The image upload path is only in updateGroup, not here.
     */
    public ContactGroup createGroup(String name, Collection<ContactInfo> members) throws Exception{
        return service.createGroup(name, members);
    }

    /**
     * Builds the new member set by adding to added every current member not in removed. The added
     * set itself is modified and then passed on. Example: members {A,B,C}, added {D}, removed {B}
     * gives {D,A,C}. A current member also listed in added appears once, because the result is a
     * Set.
     */
    public void updateGroup(ContactGroup group,
            Set<ContactInfo> added,
            Set<ContactInfo> removed, boolean withImage) throws Exception {
        Set<ContactInfo> members = added;
        Iterator<ContactInfo> it = group.getMembers().iterator();
        while (it.hasNext()) {
            ContactInfo contact = it.next();
            if (!removed.contains(contact)) {
                members.add(contact);
            }
        }

        updateGroup(group, members, withImage);
    }

    /**
     * Membership is sent first. The image is uploaded only when withImage is true and the group
     * has both an image file and an id; the id is used as the resource name for putFile.
     */
    public void updateGroup(ContactGroup group,
            Collection<ContactInfo> members,
            boolean withImage) throws Exception {
        service.updateGroup(group, members);
        if (withImage
                && group.getImageFile() != null
                && group.getId() != null) {
            service.putFile(group.getId(), group.getImageFile());
        }
    }
    
    public void deleteGroup(ContactGroup group) throws Exception {
        service.deleteGroup(group);
    }

    public void updateContactStatus(ContactInfo contact, int status) throws Exception{
        service.updateContactStatus(contact, status);
    }
    
    /**
     * Every notification method below follows one pattern: forward to uiClient when it is set,
     * otherwise drop the event. Nothing is queued for a listener that registers later.
     */
    protected void initOk() {
        if (uiClient != null) {
            uiClient.initOk();
        }
    }

    protected void initError(String description) {
        if (uiClient != null) {
            uiClient.initError(description);
        }
    }
    
    protected void commandReceived(String command, Map parameters) {
        if (uiClient != null) {
            uiClient.commandReceived(command, parameters);
        }
    }
    
    protected void contactAdded(ContactInfo contact){
        if (uiClient != null) {
            uiClient.contactAdded(contact);
        }
    }
    
    protected void contactStatusChanged(ContactInfo contact){
        if (uiClient != null) {
            uiClient.contactStatusChanged(contact);
        }
    }
    
    protected void contactImageChanged(ContactInfo contact){
        if (uiClient != null) {
            uiClient.contactImageChanged(contact);
        }
    }

    protected void stateChanged(int state){
        if (uiClient != null) {
            uiClient.stateChanged(state);
        }
    }
    
    protected void assistantStateChanged(int state){
        if (uiClient != null) {
            uiClient.assistantStateChanged(state);
        }
    }

    protected void sessionCreated(SessionInfo sessionInfo){
        if (uiClient != null) {
            uiClient.sessionCreated(sessionInfo);
        }
    }

    protected void sessionUpdated(SessionInfo sessionInfo){
        if (uiClient != null) {
            uiClient.sessionUpdated(sessionInfo);
        }
    }
    
    /**
     * Also prints the message content and the listener to standard error before forwarding.
     * messageInfo must be non-null, since getContent is called before the listener check.
     */
    protected void messageReceived(MessageInfo messageInfo, SessionInfo sessionInfo){
        System.err.println("messageReceived messageInfo="+messageInfo.getContent()
                +" uiClient="+uiClient);
        if (uiClient != null) {
            uiClient.messageReceived(messageInfo, sessionInfo);
        }
    }
    
    protected void messageQueueUpdated(MessageInfo messageInfo){
        if (uiClient != null) {
            uiClient.messageQueueUpdated(messageInfo);
        }        
    }
    
    protected void callReportReceived(CallHistory callHistory){
         if (uiClient != null) {
            uiClient.callReportReceived(callHistory);
        }       
    }

    protected void fileLoaded(FileInfo fileInfo){
         if (uiClient != null) {
            uiClient.fileLoaded(fileInfo);
        }       
    }
    
    protected void groupAdded(ContactGroup group){
        if (uiClient != null) {
            uiClient.groupAdded(group);
        }
    }
    
    protected void contactRemoved(ContactInfo contact){
        if (uiClient != null) {
            uiClient.contactRemoved(contact);
        }        
    }
    
    protected void groupRemoved(ContactGroup group){
        if (uiClient != null) {
            uiClient.groupRemoved(group);
        }        
    }
    
    protected void sessionDeleted(SessionInfo session){
        if (uiClient != null) {
            uiClient.sessionDeleted(session);
        }        
    }
    
    /**
     * Resolving a number to a contact is left to the UI side; the result is null when no listener
     * is registered.
     */
    protected ContactInfo findContact(String number){
       return (uiClient != null) ? uiClient.findContact(number) : null;
    }
  
    /**
     * Text starting with # is a tag search and is passed on with the # still included. Any other
     * text becomes a paged search with skip -1 and limit 0, whose meaning is up to the service.
     * text must be non-null.
     */
    public List<ContactInfo> findContacts(String text) throws Exception{
        if (text.startsWith("#")){
            return findContactsByTag(text);
        } else {
            return findContacts(text, -1, 0);
        }
    }
    
    public List<ContactInfo> findContacts(String text, int skip, int limit) throws Exception{
        return service.findContacts(text, skip, limit);
    }

    public void inviteContact(ContactInfo contact, String text) throws Exception {
        service.inviteContact(contact, text);
    }
            
    public void sendContactRequest(ContactInfo contact, String text) throws Exception{
        service.sendContactRequest(contact, text);
    }
        
    public void sendContactAccept(String userid, String text) throws Exception{
        service.sendContactAccept(userid, text);
    }
    
    public void sendContactReject(String userid) throws Exception{
        service.sendContactReject(userid);
    }
    
    /**
     * Maps destroy to the -1 code and sends no mentions.
     */
    public void sendMessage(String text, SessionInfo session, boolean destroy){
        sendMessage(text, session, destroy ? -1 : 0, null);
    }

    // a code of -1 marks the message as self-destructing
    public void sendMessage(String text, SessionInfo session, int code, Collection mentions){
        MessageInfo messageInfo = new MessageInfo();       
        messageInfo.setContent(text, MessageInfo.MESSAGE_TYPE_TEXT);
        if(text.indexOf("://") != -1 || text.indexOf("www.") != -1){
            code = code | MessageInfo.MESSAGE_ATTRIBUTE_LINK;
        }
        // Only positive codes are stored on the message. 0 and the -1 marker are not set, so
        // self-destruction is carried only by the boolean passed to the service.
        if(code > 0) messageInfo.setCode(code);
        messageInfo.setMentions(mentions);
        service.sendMessage(messageInfo, session, code == -1);
    }
    
    /**
     * For a prepared message, self-destruction follows the session: a positive message lifetime
     * sends it as self-destructing.
     */
    public void sendMessage(MessageInfo messageInfo, SessionInfo sessionInfo){
        service.sendMessage(messageInfo, sessionInfo, sessionInfo.getMessageLifetime() > 0);
    }

    /**
     * Looks up the contact's session through getSession and applies the same lifetime rule.
     * getSession must return a non-null session, since its lifetime is read.
     */
    public void sendMessage(MessageInfo messageInfo, ContactInfo contactInfo) throws Exception{
        SessionInfo session = getSession(contactInfo);
        service.sendMessage(messageInfo, session, session.getMessageLifetime() > 0);
    }

    /**
     * Turns a positive session lifetime into the -1 code, so the text goes through the main
     * sendMessage with its link detection.
     */
    public void sendMessage(String text, ContactInfo contact) throws Exception{
        SessionInfo session = getSession(contact);
        sendMessage(text, session, session.getMessageLifetime() > 0 ? -1 : 0, null);
    }

    /**
     * Uses the same link detection as sendMessage, but with the ad message type and a code
     * starting at 0. The message is never sent as self-destructing.
     */
    public void sendAdminMessage(String text, SessionInfo session){
        MessageInfo messageInfo = new MessageInfo();       
        messageInfo.setContent(text, MessageInfo.MESSAGE_TYPE_AD);
        int code = 0; 
        if(text.contains("://") || text.contains("www.")) code = code | MessageInfo.MESSAGE_ATTRIBUTE_LINK;
        if(code > 0) messageInfo.setCode(code);
        service.sendMessage(messageInfo, session, false);
    }
    
    public void sendContact(ContactInfo contact, SessionInfo session, int code) throws Exception{
        service.sendContact(contact, session, code);
    }
    
    /**
     * Uploads under the fixed resource name $AVATAR$ through the listener-based sendFile overload.
     */
    public void sendAvatar(File file, FileTransferListener listener) {
        sendFile("$AVATAR$", file, listener);
    }  

    /**
     * Uploads synchronously and reads the returned status. 200 marks the FileInfo loaded; any
     * other value cancels it with a text such as "Error 404". The listener is registered on that
     * FileInfo before the upload.
     */
    public void sendFile(File file, FileTransferListener listener) throws Exception {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFile(file);
        fileInfo.addTransfrerListener(listener);
        int status = service.putFile(fileInfo);
        if (status == 200)
            fileInfo.setLoaded();
        else
            fileInfo.cancel("Error " + status);
    }
    
    /**
     * Unlike the overload above, this one leaves status handling to service.sendFile and inspects
     * no result here.
     */
    public void sendFile(String resourceName, File file, FileTransferListener listener) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFile(file);
        fileInfo.addTransfrerListener(listener);
        service.sendFile(resourceName, fileInfo);
    }
    
    /**
     * Returns the raw status from putFile. The sendFile(File, listener) overload treats 200 as
     * success.
     */
    public int sendFile(String resourceName, File file) throws Exception {
       return service.putFile(resourceName, file);
    }
    
    /**
     * A CloudFile is not uploaded again; only a file-link message carrying its resource name is
     * sent. Any other file is sent with its plain name as content, along with the file itself.
     */
    public void sendFile(File file, SessionInfo session, boolean destroy){
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFile(file);
        if(file instanceof CloudFile){
            fileInfo.setContent(((CloudFile)file).getResourceName(), MessageInfo.MESSAGE_TYPE_FILE_LINK);
            service.sendMessage(fileInfo, session, destroy);
        } else {
            fileInfo.setContent(file.getName(), MessageInfo.MESSAGE_TYPE_FILE);
            service.sendFile(fileInfo, session, destroy);
        }
    } 
    
    /**
     * Same as the non-cloud branch of sendFile, but the content type marks it as an audio message.
     * The file must be non-null, since its name is read.
     */
    public void sendVoiceMessage(File file, SessionInfo session, boolean destroy) throws Exception{
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFile(file);
        fileInfo.setContent(file.getName(), MessageInfo.MESSAGE_TYPE_AUDIO);
        service.sendFile(fileInfo, session, destroy);
    } 
 
    /**
     * Shares an already stored resource by name as a file-link message. It is self-destructing
     * when the session has a positive message lifetime.
     */
    public void shareFile(String resourceName, SessionInfo session){
        FileInfo fileInfo = new FileInfo();        
        fileInfo.setContent(resourceName, MessageInfo.MESSAGE_TYPE_FILE_LINK);
        service.sendMessage(fileInfo, session, session.getMessageLifetime() > 0);
    } 

    /**
     * The changes are made on the object clone() returns, not on fileInfo. The copy gets an empty
     * recipient list, code 0 and file-link content built from the original's file name.
     */
    public void shareFile(FileInfo fileInfo, SessionInfo session) throws Exception{
        FileInfo messageInfo = (FileInfo) fileInfo.clone();
        messageInfo.setRecepients(new ArrayList());
        messageInfo.setCode(0);
        messageInfo.setContent(fileInfo.getFilename(), MessageInfo.MESSAGE_TYPE_FILE_LINK);
        service.sendMessage(messageInfo, session, session.getMessageLifetime() > 0);
    }    
    
    public void sendRead(SessionInfo session){
        service.sendRead(session);
    }
    
    /**
     * The session id is read on the calling thread, and the indication is sent on a new thread.
     * Failures only print a stack trace and are never reported to the caller.
     */
    public void sendTypingIndication(SessionInfo session, boolean state){
        final String sessionid = session.getSessionId();
        Thread thread = new Thread(){
            public void run(){
                try{
                    service.sendTypingIndication(sessionid, state);
                } catch(Exception x){
                    x.printStackTrace();
                }
            }
        };
        thread.start();
    }
    
    public void updateMessage(SessionInfo session, MessageInfo message) throws Exception{
        service.updateMessage(session, message);
    }
    
    public void deleteMessage(SessionInfo session, MessageInfo message) throws Exception{
        service.deleteMessage(session, message);
    }
    
    public void deleteMessages(SessionInfo session) throws Exception{
        service.deleteMessages(session);
    }
    
    public void removeMessages(SessionInfo session, List<MessageInfo> messages) throws Exception{
        service.removeMessages(session, messages);
    }
    
    /**
     * The code int is passed through unchanged with the list of messages to mark.
     */
    public void markMessages(SessionInfo session, List<MessageInfo> messages, int code) throws Exception{
        service.markMessages(session, messages, code);
    }
    
    public Map getMessageStatus(String messageid) throws Exception{
        return service.getMessageStatus(messageid);
    }
    
    public SessionInfo createSession(Collection<ContactInfo> contacts, String name) throws Exception{
       return service.createSession(contacts, name);
    }

    /**
     * The extra status int is handed to the service. updateSession below uses status 1 when it
     * turns a one-to-one chat into a group chat.
     */
    public SessionInfo createSession(Collection<ContactInfo> contacts,  String name, int status) throws Exception{
       return service.createSession(contacts, name, status);
    }

    public SessionInfo createPublic(String name, String description, File imageFile) throws Exception{
       return service.createPublic(name, description, imageFile);
    }
    
    public List<SessionInfo> getPublicSessions() throws Exception{
       return service.getPublicSessions();
    }
    
    public List<ContactInfo> getPublicMembers(SessionInfo session) throws Exception{
       return service.getPublicMembers(session);
    }

    public void setSessionProperty(SessionInfo session, String key, Object value) throws Exception{
       service.setSessionProperty(session, key, value);
    }

    /**
     * There are three cases. With no session or no id, the session for the contacts comes from
     * getSession and no update is sent. A status-0 session with action 0 or 1 is replaced by a new
     * status-1 session. Otherwise the update is sent for the existing session. The returned
     * session may be a different object from the one passed in.
     */
    public SessionInfo updateSession(SessionInfo session, int action, Collection<ContactInfo> contacts, boolean withImage) throws Exception{
        if(session == null || session.getSessionId() == null){
            session = getSession(contacts);
        } else if(session.getStatus() == 0 && (action == 0 || action == 1)){
            // adding to or removing from a one-to-one chat turns it into a new group chat
            List<ContactInfo> list = new Vector();
            // Example: a chat with party A and contacts [B] gives [A, B]. No duplicates are
            // removed, so a contact already in the chat appears twice in the list.
            Iterator<ContactInfo> itr = session.getParties().iterator();
            while(itr.hasNext()) list.add(itr.next());
            itr = contacts.iterator();
            while(itr.hasNext()) list.add(itr.next());
            // The new session gets a null name and status 1. The old one-to-one session is not
            // changed here.
            session = service.createSession(list, null, 1);
        } else {
            service.sendSessionUpdate(session, action, contacts, withImage); 
        } 
        
        return session;
    }

    /**
     * closeSession and deleteSession differ only in the flag passed to service.closeSession: false
     * here, true for delete.
     */
    public void closeSession(SessionInfo session) throws Exception{
        service.closeSession(session, false);
    }

    public void deleteSession(SessionInfo session) throws Exception{
        service.closeSession(session, true);
    }
    
    public void openSession(SessionInfo session) throws Exception{
        service.openSession(session);
    }
    
    public void makePushCall(SessionInfo session){
        service.makePushCall(session);
    }
    
    /**
     * Only the line's name is passed on, so line must be non-null. The String overload below skips
     * that step.
     */
    public void answerCall(LineInfo line, boolean video){
        service.answerCall(line.getName(), video);
    }

    public void answerCall(String lineName, boolean video){
        service.answerCall(lineName, video);
    }
    
    public void dropCall(LineInfo line){
        service.dropCall(line);
    }

    public void dropCall(LineInfo line, String number){
        service.dropCall(line, number);
    }
    
    /**
     * The number, number-and-trunk and contact forms each have a video twin that passes true
     * instead of false.
     */
    public void makeCall(String number){
        service.makeCall(number, false);
    }

    public void makeVideoCall(String number){
        service.makeCall(number, true);
    }

    public void makeCall(String number, String trunk){
        service.makeCall(number, trunk, false);
    }

    public void makeVideoCall(String number, String trunk){
        service.makeCall(number, trunk, true);
    }

    public void makeCall(ContactInfo contactInfo){
        service.makeCall(contactInfo, false);
    }

    public void makeVideoCall(ContactInfo contactInfo){
        service.makeCall(contactInfo, true);
    }
 
    /**
     * Passes the names of both lines, so both lines must be non-null.
     */
    public void transferCall(LineInfo activeLine, LineInfo holdLine){
        service.transferCall(activeLine.getName(), holdLine.getName());
    }
    
    public void transferCall(String number, String lineName){
        service.transferCall(number, lineName);
    }

    public void transferCall(String number, LineInfo line){
        service.transferCall(number, line);
    }

    public void transferCall(LineInfo line){
        service.transferCall(line);
    }
    
    /**
     * The LineInfo forms of hold and resume pass the line name. The no-argument forms let the
     * service pick the line.
     */
    public void holdCall(LineInfo line){
        service.holdCall(line.getName());
    }

    public void holdCall(){
        service.holdCall();
    }
    
    public void resumeCall(LineInfo line){
        service.resumeCall(line.getName());
    }

    public void resumeCall(){
        service.resumeCall();
    }

    public void makeCall(SessionInfo sessionInfo, boolean video){
        service.makeCall(sessionInfo, video);
    }

    public void joinToConference(LineInfo holdLine){
        service.joinToConference(holdLine.getName());
    }

    /**
     * The number is used both as the conference argument and as the party called in
     * callToConference.
     */
    public void joinToConference(String number){
        service.callToConference(number, number);
    }

    public void dropFromConference(ContactInfo contact) throws Exception{
        service.dropFromConference(contact);
    }

    /**
     * Pickup is allowed only when the contact allows it and the service owner may pick up.
     * canBargein and canMonitor below follow the same two-sided rule. getOwner must return
     * non-null.
     */
    public boolean canPickup(ContactInfo contact){
        return contact.callPickupAllowed() && service.getOwner().canCallPickup();
    }

    public boolean canBargein(ContactInfo contact){
        return contact.callBargeinAllowed() && service.getOwner().canCallBargein();
    }

    public boolean canMonitor(ContactInfo contact){
        return contact.callMonitorAllowed() && service.getOwner().canCallMonitor();
    }

    /**
     * Runs only when the service is a PbxServiceManager; with any other service it does nothing
     * and reports nothing. callBargein and callMonitor behave the same way.
     */
    public void callPickup(ContactInfo contact){
        if(service instanceof PbxServiceManager){
            ((PbxServiceManager)service).callPickup(contact);
        }
    }

    public void callBargein(ContactInfo contact){
        if(service instanceof PbxServiceManager){
            ((PbxServiceManager)service).callBargein(contact);
        }
    }

    public void callMonitor(ContactInfo contact){
        if(service instanceof PbxServiceManager){
            ((PbxServiceManager)service).callMonitor(contact);
        }
    }
    
    public void setActiveLine(LineInfo line){
        service.setActiveLine(line.getName());
    }
    
    /**
     * Each key press is handed to processActionKey, one character per call.
     */
    public void sendDigit(char key){
        service.processActionKey(key);
    }
    
    public void setAudioPlaybackChannel(String deviceName) throws Exception{
        service.setAudioPlaybackChannel(deviceName);
    }
    
    public String getAudioPlaybackChannel(){
        return service.getAudioPlaybackChannel();
    }
    
    public void setAudioPagingChannel(String name) throws Exception{
        service.setAudioPagingChannel(name);
    }
    
    public String getAudioPagingChannel(){
        return service.getAudioPagingChannel();
    }
    
    public void setAudioCaptureChannel(String name) throws Exception{
        service.setAudioCaptureChannel(name);
    }
    
    public String getAudioCaptureChannel(){
        return service.getAudioCaptureChannel();
    }
    
    /**
     * The start second, maximum time and line name go to the service unchanged, and its boolean
     * result is returned as is.
     */
    public boolean playFile(File file, int fromSecond, int maxTime, String lineName) throws Exception{
        return service.playFile(file, fromSecond, maxTime, lineName);
    }
    
    public void playTone(String toneid){
        service.playTone(toneid);
    }

    public void stopPlay(String lineName){
        service.stopPlay(lineName);
    }
    
    public void stopPlayRing(){
        service.stopPlayRing();
    }
    
    public void startRecord(OutputStream stream){
        service.startRecord(stream);
    }
    
    public void stopRecord(){
        service.stopRecord();
    }
    
    public void startVideo(){
        service.startVideo();
    }
    
    public void stopVideo(){
        service.stopVideo();
    }
    
    public boolean isCapturing(){
        return service.isCapturing();
    }
    
    public void setCapturing(boolean mode){
        service.setCapturing(mode);
    }
    
    public void setVideoMode(int mode){
        service.setVideoMode(mode);
    }
    
    public void setMute(boolean mode){
        service.setMute(mode);
    }
    
    public boolean getMute(){
        return service.getMute();
    }
    
    public void setVAD(boolean mode){
        service.setVAD(mode);
    }
    
    /**
     * Playback, ring and record levels are floats passed straight to the service. Their range is
     * set there, not checked here.
     */
    public void setPlaybackLevel(float level){
        service.setPlaybackLevel(level);
    }
        
    public float getPlaybackLevel(){
        return service.getPlaybackLevel();
    }
    
    public float getRingLevel(){
        return service.getRingLevel();
    }
    
    public void setRingLevel(float level){
        service.setRingLevel(level);
    }

    public void setRecordLevel(float level){
        service.setRecordLevel(level);
    }
        
    public float getRecordLevel(){
        return service.getRecordLevel();
    }
    
    public void setDisplayChannel(DisplayPane display){
        service.setDisplayChannel(display);
    }
    
    public void setLocalView(DisplayPane display){
        service.setLocalView(display);
    }
    
    public List getCameraFormats(String chname){
        return service.getCameraFormats(chname);
    }
    
    public String getCaptureFormat(){
       return service.getCaptureFormat();
    }
    
    /**
     * Returns whatever string the service gives back for the chosen camera and orientation. The
     * three-argument form returns nothing.
     */
    public String setCaptureChannel(String chname, boolean landscape) throws Exception{
        return service.setCaptureChannel(chname, landscape);
    }
    
    public void setCaptureChannel(String deviceName, String format, String bitrate) throws Exception{
        service.setCaptureChannel(deviceName, format, bitrate);
    }
    
    public List getFiles(String user, String[] filters) throws Exception{
        return service.getFiles(user, filters);
    }

    public List<CallHistory> getCallsHistory(String prefix){
        return service.getCallsHistory(prefix);
    }

    public List<SessionInfo> getCalls(String filter){
        return service.getCalls(filter);
    }

    public List<SessionInfo> getExternalSessions(int type, String filter){
        return service.getExternalSessions(type, filter);
    }

    /**
     * A non-empty local copy in the audio folder is served at once, with transferEnded called on
     * the caller's thread. Otherwise records/<name> is downloaded into that same local file with
     * the listener attached. A zero-length file counts as missing. Example: a/b/call.wav is looked
     * up locally as call.wav and fetched as records/call.wav.
     */
    public void getRecord(String filename, FileTransferListener listener) 
    {
        int n = filename.lastIndexOf("/");
        // Only / is stripped here. A name with backslashes keeps them in the records/ resource
        // path, while baseName below removes them for the local file.
        if(n != -1) filename = filename.substring(n + 1);

        File file = new File(getAudioDir(), baseName(filename));

        FileInfo fileInfo = new FileInfo();

        if(file.exists() && file.length() > 0){
            fileInfo.setFile(file);
            fileInfo.setLoaded();
            listener.transferEnded(fileInfo);
        } else {
            String resource = "records/" + filename;
            fileInfo.setFileName(resource);
            fileInfo.addTransfrerListener(listener);       
            service.loadFile(resource, file, fileInfo);
        }
    } 
    
    /**
     * The service loads into the given file. The name recorded on the FileInfo is the resource
     * name for a CloudFile, otherwise just the file's own name.
     */
    public void getFile(File file, FileTransferListener listener){
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFileName((file instanceof CloudFile)
                ? ((CloudFile)file).getResourceName() : file.getName());
        fileInfo.addTransfrerListener(listener);
        service.loadFile(file, fileInfo);
    }

    /**
     * Chooses the target folder by content kind, checked in this order: image, audio, video, then
     * sound, which shares the audio folder. Anything else goes to documents. A file reporting
     * several kinds goes to the first match.
     */
    public void getFile(FileInfo fileInfo){
        File dir = getDocumentsDir();
        if(fileInfo.isImage()){
            dir = getImagesDir();
        } else if(fileInfo.isAudio()){
            dir = getAudioDir();
        } else if(fileInfo.isVideo()){
            dir = getVideoDir();
        } else if(fileInfo.isSound()){
            dir = getAudioDir();
        }
        // baseName keeps only the last path segment, so the file is written directly inside the
        // chosen folder.
        service.loadFile(new File(dir, baseName(fileInfo.getFilename())), fileInfo);
    } 

    /**
     * Returns the part after the last / or \, whichever comes later. dir\sub/a.png gives a.png and
     * x/y\b.mp3 gives b.mp3. A null name stays null, and a name ending in a separator gives an
     * empty string.
     */
    private static String baseName(String name){
        if(name == null) return null;
        int n = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return (n != -1) ? name.substring(n + 1) : name;
    }
    
    /**
     * For a CloudFile the server copy is deleted first; if that throws, the local file is kept.
     * The result of the local delete is not checked.
     */
    public void deleteFile(File file) throws Exception{
        if(file instanceof CloudFile){
            service.deleteFile(((CloudFile)file).getResourceName());
        }
        file.delete();
    }
    
    /**
     * Passes true as the second argument for contacts. The session overload passes no flag and may
     * throw.
     */
    public void loadAvatar(ContactInfo contact) {
        service.loadAvatar(contact, true);
    }
    
    public void loadAvatar(SessionInfo session) throws Exception{
        service.loadAvatar(session);
    }
    
    public void deleteAvatar() throws Exception{
        service.deleteAvatar();
    }
    
    public void deleteFiles() throws Exception{
        service.deleteFiles();
    }
    
    public void deleteCallHistory(String contactid) throws Exception{
        service.deleteCallHistory(contactid);
    }
    
    public SessionInfo getSessionInfo(String id) {
        return service.getSessionInfo(id);
    }
  
    public SessionInfo getSessionInfoByMessageId(String id) {
        return service.getSessionInfoByMessageId(id);
    }
    
    public MessageInfo getMessageInfo(String id) {
        return service.getMessageInfo(id);
    }

    public void removeMessageInfo(String id) {
        service.removeMessageInfo(id);
    }
    
    /**
     * The comment map is handed to the service, which chooses the session for that post.
     */
    public SessionInfo getPostSession(Map commentInfo){
        return service.getPostSession(commentInfo);
    }
    
    public SessionInfo getSession(ContactInfo contact, Activity activity){
        return service.getSession(contact, activity);
    }
    
    public List<MessageInfo> getMessageQueue(String filter){
        return service.getMessageQueue(filter);
    }
  
    public SessionInfo getChatRequest(MessageInfo message) throws Exception{
        return service.getChatRequest(message);
    }
    
    /**
     * getChatRequest only looks up the session for a request message; acceptChatRequest goes
     * through the service's accept path and returns its session.
     */
    public SessionInfo acceptChatRequest(MessageInfo message) throws Exception{
        return service.acceptChatRequest(message);
    }
  
    public void transferSession(SessionInfo sessionInfo, ContactInfo contactInfo) 
            throws Exception{
        service.transferSession(sessionInfo, contactInfo); 
    }
    
    /**
     * All address fields, bodies and attachments are passed unchanged, together with the listener
     * for attachment transfers.
     */
    public SessionInfo sendMail(SessionInfo session, String to, 
            String cc, String bcc, String from, String subject,  
            String text, String html, List<File> attachments,
            FileTransferListener listener)throws Exception
    {
        return service.sendMail(session, to, cc, bcc, from, subject, text, html, attachments, listener);
    }
    
    public CallHistory getCallHistory(String number){
        return service.getCallHistory(number);
    }
    
    public List<CallHistory> getConferenceCalls() throws Exception{
        return service.getConferenceCalls();
    }
    
    /**
     * Returns the string the service produces when it starts the conference for the given id.
     */
    public String startSelectorConference(String confid, boolean video){
        return service.startSelectorConference(confid, video);
    }

    public void conferenceAddParty(String confid, String userid) throws Exception{
        service.conferenceAddParty(confid, userid);
    }

    public void conferenceDropParty(String confid, String userid) throws Exception{
        service.conferenceDropParty(confid, userid);
    }

    public void conferenceSetSpeaker(String confid, String userid) throws Exception{
        service.conferenceSetSpeaker(confid, userid);
    }

    public void conferenceAddSpeaker(String confid, String userid) throws Exception{
        service.conferenceAddSpeaker(confid, userid);
    }

    public void conferenceRemoveSpeaker(String confid, String userid) throws Exception{
        service.conferenceRemoveSpeaker(confid, userid);
    }

    public void conferenceClose(String confid) throws Exception{
        service.conferenceClose(confid);
    }
    
    public void conferenceSetOptions(Map map) throws Exception{
        service.conferenceSetOptions(map);
    }
    
    /**
     * The speaker, mode and layout setters below work on a call line named by lineName. The
     * conference* methods above work by conference id.
     */
    public void addConferenceSpeaker(String user, String lineName){
        service.addConferenceSpeaker(user, lineName);
    } 
    
    public void removeConferenceSpeaker(String user, String lineName){
        service.removeConferenceSpeaker(user, lineName);
    }
    
    public void setConferenceMainSpeaker(String user, String lineName){
        service.setConferenceMainSpeaker(user, lineName);
    }

    public void setConferenceSpeakersMode(int mode, String lineName){
        service.setConferenceSpeakersMode(mode, lineName);
    }
    
    public void setConferencePromptMode(int mode, String lineName){
        service.setConferencePromptMode(mode, lineName);
    }
    
    public void setConferenceLayoutMode(int mode, String lineName){
        service.setConferenceLayoutMode(mode, lineName);
    }
    
    public void setConferenceViewMode(int mode, String lineName){
        service.setConferenceViewMode(mode, lineName);
    }
    
    public void setConferenceLayout(int mode, String lineName){
        service.setConferenceLayout(mode, lineName);
    }
    
    /**
     * The x and y values are passed unchanged with the line name, and the int returned comes
     * straight from the service.
     */
    public int getConferenceControlActions(int x, int y, String lineName){
        return service.getConferenceControlActions(x, y, lineName);
    }

    public void setConferenceControl(int controlCode, String lineName){
        service.setConferenceControl(controlCode, lineName);
    }

    public void setConferenceBitrate(int mode, String lineName){
        service.setConferenceBitrate(mode, lineName);
    }

    /**
     * Passed to the service's sendConferenceUpdateRequest with the conference id and number
     * unchanged.
     */
    public void conferenceUpdateRequest(String confid, String number) throws Exception{
        service.sendConferenceUpdateRequest(confid, number);
    }
    
    /**
     * The action text goes to processActionCommand together with the line it acts on.
     */
    public void sendLineControl(String lineName, String actionCommand){
        service.processActionCommand(lineName, actionCommand);
    }
    
    public List getTrunks(){
        return service.getTrunks();
    }

    public void setTrunk(ConnectionInfo  connectionInfo) throws Exception{
        service.setTrunk(connectionInfo);
    }

    public void removeTrunk(ConnectionInfo  connectionInfo) throws Exception{
        service.removeTrunk(connectionInfo);
    }
    
    public List getTrunks(String number){
        return service.getTrunks(number);
    }
    
    /**
     * The same as makeCall(number, trunk): an audio call, not video.
     */
    public void makeSIPCall(String number, String trunk){
        makeCall(number, trunk);
    }
    
    public String getDefaultSIPTrunk(){
        return service.getDefaultSIPTrunk();
    }
    
    public void setDefaultSIPTrunk(String deftrunk){
        service.setDefaultSIPTrunk(deftrunk);
    }
    
    public List<String> getSIPTrunks(){
        return service.getSIPTrunks();
    }
    
    public List<Map> getSIPAccounts() throws Exception{
        return service.getSIPAccounts();
    }
    
    public Map setSIPAccount(Map params) throws Exception{
        return service.setSIPAccount(params);
    }

    public void setSIPAccountState(String id, int state) throws Exception{
        service.setSIPAccountState(id, state);
    }
    
    public void deleteSIPAccount(String id) throws Exception{
        service.deleteSIPAccount(id);
    }
    
    /**
     * The flag asks the service to reset the password while returning the credential map.
     */
    public Map getSIPCredentials(boolean resetPassword) throws Exception{
        return service.getSIPCredentials(resetPassword);
    }
    
    public List getEmailChannels(){
        return service.getEmailChannels();
    }

    public String setEmailChannel(Map map) throws Exception{
        return service.setEmailChannel(map);
    }
    
    public void deleteEmailChannel(String oid) throws Exception{
        service.deleteEmailChannel(oid);
    }
    
    public void setEmailSignature(String address, String signature){
        service.setEmailSignature(address, signature);
    }
    
    public String getEmailSignature(String address){
        return service.getEmailSignature(address);
    }
    
    /**
     * Runs on a new thread and returns at once; failures are only written to the service log.
     */
    public void saveMessage(final MessageInfo messageInfo, final SessionInfo sessionInfo){
        new Thread(){
        public void run(){
                try{
                    service.saveMessage(messageInfo, sessionInfo);
                } catch(Exception x){
                    service.toLog("saveMessage - " + x);
                }
            }       
        }.start();
    }
    
    public SessionInfo sendMail(SessionInfo session, EmailInfo emailInfo) throws Exception{
        return service.sendMail(session, emailInfo);
    }
    
    /**
     * Runs on a new thread. Exceptions are not caught here, so an unchecked one ends only that
     * thread and never reaches the caller.
     */
    public void mailRead(final EmailInfo emailInfo, final SessionInfo sessionInfo){
        new Thread(){
        public void run(){
                service.mailRead(emailInfo, sessionInfo);
            }
        }.start();
    }
    
    public void adRead(MessageInfo messageInfo, SessionInfo sessionInfo) throws Exception{
        service.adRead(messageInfo, sessionInfo);
    }
    
    public void markSpam(MessageInfo messageInfo) throws Exception{
        service.markSpam(messageInfo);
    }
    
    public List<MessageInfo> getArcMessages(String filter){
        return service.getArcMessages(filter);
    }
    
    public List<SessionInfo> getChannelSessions(String filter){
        return service.getChannelSessions(filter);
    }
    
    public void sendSMS(SessionInfo sessionInfo, String number, String text, String trunk){
       service.sendSMS(sessionInfo, number, text, trunk);
    }
    
    /**
     * Adds method=type to the map. A caller's map is changed in place, and a null map is replaced
     * by a new HashMap. For example, BILLING_BALANCE puts method=AccountBalance into the request.
     */
    public Object getBillingInfo(String type, Map params) throws Exception{
        Map prms = params; 
        if(prms == null) prms = new HashMap();
        prms.put("method", type);
        return service.getBillingInfo(prms);
    }

    public void sendDeviceInfo(Map params) throws Exception{
        service.sendDeviceInfo(params);
    }

    public Object getCustomInfo(Map params) throws Exception{
        return service.getCustomInfo(params);
    }

    public void sendCustomInfo(Map params) throws Exception{
        service.sendCustomInfo(params);
    }

    /**
     * Errors are logged instead of thrown, so the caller is never told that the location update
     * failed.
     */
    public void setLocation(double latitude, double longitude){
        try{
            service.setLocation(latitude, longitude);
        } catch(Exception x){
            service.toLog("setLocation " + x);
        }
    }
    
    /**
     * Service id, token and type are forwarded unchanged; failures propagate to the caller.
     */
    public void setDeviceToken(String svcid, String token, int type) throws Exception {
        service.setDeviceToken(svcid, token, type);
    }

    /**
     * Paging and the gender filter are passed through as given, with no range checks here.
     */
    public List<ContactInfo> findNearbyUsers(double latitude, double longitude, int skip, int limit, int gender) throws Exception{
        return service.findNearbyUsers(latitude, longitude, skip, limit, gender);
    }

    public List<ContactInfo> getChannels(int skip, int limit) throws Exception{
        return service.getChannels(skip, limit);
    }
    
    public List getComments(String postid) throws Exception{
      return service.getComments(postid);
    }
    
    public Map getNewMessagesCount(){
        return service.getNewMessagesCount();
    }
    
    protected String getTerminalInfo(){
        return terminalInfo;
    } 
    
    /**
     * Generates an id from Utils the first time it is needed and stores it, so later calls return
     * the same value unless setTerminalId replaces it.
     */
    protected String getTerminalId() {
        if(terminalId == null){
            terminalId = Utils.getTerminalId();
        }
        return terminalId;
    }
    
    protected String getCountryCode() {
        return countryCode;
    }    
    
    /**
     * Returns the service's link string for this contact and profile. The upload and download
     * calls below move the consent file itself.
     */
    public String getConsentLink(ContactInfo contact, String profileid) {
        return service.getConsentLink(contact, profileid);
    }
    
    public void uploadCustomerConsent(ContactInfo contact, int basis, File file) throws Exception{
        service.uploadCustomerConsent(contact, basis, file);
    }
    
    public File downloadCustomerConsent(ContactInfo contact) throws Exception{
        return service.downloadCustomerConsent(contact);
    }
    
    public void sendLog(){
        service.sendLog();
    }
    
    public PhoneDevice getPhoneDevice(){
        return service.getDevice();
    }
    
    public Collection<ContactInfo> importContacts(String serviceid) throws Exception{
        return service.importContacts(serviceid);
    }
    
    public Map mergeContacts(ContactInfo contact1, ContactInfo contact2) throws Exception{
        return service.mergeContacts(contact1, contact2);
    }
    
    /**
     * checkUpdates returns the names the service finds for binDir. Those names are meant for
     * loadUpdates, which also gets the executable name.
     */
    public List<String> checkUpdates(File binDir) throws Exception{
        return service.checkUpdates(binDir);
    }
    
    public void loadUpdates(List<String> updates, File binDir, String execname){
        service.loadUpdates(updates, binDir, execname);
    }
    
    /**
     * loadObject and saveObject pass the name and object through to the service's storage.
     */
    public Object loadObject(String name) throws Exception{
        return service.loadObject(name);
    }
    
    public void saveObject(String name, Object obj) throws Exception{
        service.saveObject(name, obj);
    }
 
    public void clear(){
        service.clear();
    }
     
    /**
     * The count comes from the service; no file transfers are tracked in this class.
     */
    public int getLoadingFilesCount(){
        return service.getLoadingFilesCount();
    } 
    
    public Iterator getSessionInfos(){
        return service.getSessionInfos();
    }
    
    /**
     * Despite the name, this returns the service's contact iterator, not the info of a single
     * contact.
     */
    public Iterator getContactInfo(){
        return service.getContactInfos();
    }
    
    /**
     * Public, unlike the other notification methods, but it follows the same rule of dropping the
     * event when no listener is set.
     */
    public void dataLoaded(int mode){
        if(uiClient != null) {
            uiClient.dataLoaded(mode);
        }
    }
}
