package smile.cti.client;

import java.util.List;

public interface SessionEventListener
{
    public static final int
        PARTIES_LIST_CHANGED = 1,
        PARTY_STATE_CHANGED  = 2,
        PARTY_ICON_LOADED    = 3,
        PARTY_NAME_CHANGED   = 4,
        SESSION_STATUS_CHANGED = 5,
        MESSAGES_NOT_LOADED  = 6,
        ALL_MESSAGES_REMOVED = 7,
        ERROR_ICON_LOAD      = 8;

    /**
     * session event received
     * @param event - event id
     * @param session - session object
     */
    public void sessionEvent(int event, SessionInfo session);

    /**
     * messages of the session loaded
     * @param messages - list of loaded message objects
     * @param session - session info
     */
    public void messagesLoaded(List<MessageInfo> messages, SessionInfo session);

    /**
     * recieve new message
     */
    public void messageReceived(MessageInfo msg, SessionInfo session);

    /**
     * change message info
     */
    public void messageUpdated(MessageInfo msg, SessionInfo session);

    /**
     * remove message
     */
    public void messageRemoved(MessageInfo msg, SessionInfo session);

    /**
     * Called with the name of an uploaded image; carries no session.
     */
    public void imageUploaded(String name);
}
