/*
 * Defines the callbacks the client uses to report contact, group, session, message, file,
 * call-report and connection-state events to the application. findContact lets the client ask the
 * listener to resolve a user id to a ContactInfo. The int codes label data-load and state events.
 */
package smile.cti.client;

import java.util.Map;

public interface ClientEventListener {
	/**
	 * Distinct int codes with the value 5 skipped, so code that switches on them must not assume a
	 * contiguous range.
	 */
	static final int SESSION_LOADED      = 0;
	static final int MESSAGES_LOADED     = 1;
	static final int CALLHISTORY_LOADED  = 2;
	static final int CONTACTS_LOADED     = 3;
	static final int AVATARS_LOADED      = 4;
	static final int INITIATED_OFFLINE   = 6;
	static final int INITIATED_ONLINE    = 7;
	static final int NOT_CONNECTED       = 8;
	static final int ICON_UPLOADED       = 9;
	static final int SIGNIN_INITIATED_ONLINE   = 10;
	static final int FILE_UPLOADING   = 11;
	static final int FILE_UPLOADED   = 12;
  
	/**
	 * The only method that returns a value; implementations may return null when no contact
	 * matches uid.
	 */
	public ContactInfo findContact(String uid);

	public void contactAdded(ContactInfo c);
	public void contactRemoved(ContactInfo c);
	public void contactStatusChanged(ContactInfo c);
	public void contactImageChanged(ContactInfo c);

	public void groupAdded(ContactGroup c);
	public void groupRemoved(ContactGroup c);

	public void stateChanged(int state);
	public void assistantStateChanged(int state);

	public void sessionCreated(SessionInfo sessionInfo);
	public void sessionUpdated(SessionInfo sessionInfo);

	public void messageReceived(MessageInfo message, SessionInfo session);
	public void messageQueueUpdated(MessageInfo message);

	public void fileLoaded(FileInfo file);
	public void sessionDeleted(SessionInfo session);
	public void callReportReceived(CallHistory callInfo);
	public void initOk();
	public void initError(String msg);
    public void commandReceived(String cmd, Map params);
	public void dataLoaded(int kind);
}
