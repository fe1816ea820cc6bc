/*
 * Holds one conversation: its parties, a time-ordered list of messages, named properties and a
 * session status, and reports every change to registered listeners. Incoming messages pass through
 * addMessage or addMessages into insertMessage, which drops, merges, deletes or places each one by
 * time before listeners hear of it. Receipt, read and update events from a Map find messages by
 * id, change their status or content, and return the messages they touched. The session listens to
 * each party contact and passes contact events on as session events, and it passes file transfer
 * events on to its own file listeners. Typing indicators are short-lived placeholder messages that
 * a timer removes.
 */
package smile.cti.client;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * Represents info about chat session or conversation (dialog) between two or more parties.
 *
 */
public class SessionInfo implements Comparable, Serializable, Cloneable, ContactEventListener, FileTransferListener {

    static final long serialVersionUID = 4235834605436340253L;

    /**
     * Chat session statuses
     */
    public static final int SESSION_STATUS_EXT_CHANNEL = -6;
    public static final int SESSION_STATUS_EXT_REQUEST = -5;
    public static final int SESSION_STATUS_EXT_CHAT = -4;
    public static final int SESSION_STATUS_EXT = -3;
    public static final int SESSION_STATUS_ADS = -2;
    public static final int SESSION_STATUS_SYSTEM = -1;
    public static final int SESSION_STATUS_CLIENT = 0;
    public static final int SESSION_STATUS_MASTER = 1;
    public static final int SESSION_STATUS_GROUP_CLIENT = 2;
    public static final int SESSION_STATUS_GROUP_MASTER = 3;
    /**
     * REMOVED works as a threshold: isNotificationEnabled requires a raw status below it, and
     * isGroup counts statuses 1 to 3 as group sessions whatever the party count.
     */
    public static final int SESSION_STATUS_REMOVED = 4;
    public static final int SESSION_STATUS_LEFT = 5;
    public static final int SESSION_STATUS_NOTAUTH = 6;
    public static final int SESSION_STATUS_DELETED = 10;

    /**
     * Type of message dialog.
     */
    public static final int DIALOG_TYPE_PRIVATE = 0;
    public static final int DIALOG_TYPE_CHANNEL = 1;
    public static final int DIALOG_TYPE_PUBLIC = 2;
    public static final int DIALOG_TYPE_GROUP = 3;
    public static final int DIALOG_TYPE_BRANCH = 4;
    public static final int DIALOG_TYPE_BRANCH_GROUP = 5;

    /**
     * Event types for conversation
     */
    public static final int EVENT_CONFERENCE_ADD = 1;
    public static final int EVENT_CONFERENCE_REMOVE = 2;
    public static final int EVENT_CONFERENCE_DROPPED = 3;

    public static final int MESSAGE_GROUP_MODE_1 = 1;
    public static final int MESSAGE_GROUP_MODE_2 = 2;

    /**
     * Keys into the properties map; the NODISTURB, NOSOUND and AUTOPLAY values are cast to Boolean
     * when read.
     */
    public static final String NODISTURB = "nodisturb";
    public static final String BLOCKED = "blocked";
    public static final String PUSH = "push";
    public static final String AUTOPLAY = "autoplay";
    public static final String ALLOWGEO = "allowgeo";
    public static final String NOSOUND = "nosound";

    private String sessionid;
    private String dialogid;

    private String name = "";
    private File imageFile;
    /**
     * Starts at -1, which equals SESSION_STATUS_SYSTEM until setStatus or removeParty changes it;
     * getStatus may report a derived value instead of this raw one.
     */
    private int status = -1;
    private int msgLifetime = -1;

    private long created;
    private long lastUpdated;
    private String createdby;
    private String description;
    private String subject;
    private String imageid;
    private long imgdate = -1;
    /**
     * Dialog type defaults to 0, DIALOG_TYPE_PRIVATE; isChannel, isPublic and canChat test it.
     */
    private int type;

    private List<String> admins = new Vector<String>();
    private Map properties = new HashMap();
    private List<ContactInfo> parties = new Vector<ContactInfo>();

    /**
     * Kept in ascending time order by insertMessage, so index 0 is the oldest and the end the
     * newest; getLastMessage, hasNewMessage and compareTo rely on that order.
     */
    private transient List<MessageInfo> messages = new Vector<MessageInfo>();
    private transient Set<SessionEventListener> listeners = new HashSet<SessionEventListener>();
    private transient Set<FileTransferListener> filelisteners = new HashSet<FileTransferListener>();
    private transient Set<ConferenceEventListener> conflisteners = new HashSet<ConferenceEventListener>();

    /**
     * Transient primitives come back as 0 or false after deserialization, because readObject does
     * not restore them.
     */
    private transient int conferenceState;

    /**
     * Counters stored through setTotalCount, setNewCount and setMissedCount rather than computed
     * from the loaded messages; total acts as a floor in getMessagesCount.
     */
    private transient int total;
    private transient int nm;
    private transient int mc;
    private transient boolean read;
    /**
     * Unlike the counters above this field is not transient, so it survives serialization.
     */
    private long lastMessageTime;

    /**
     * Default deserialization leaves the transient collections null, so they are rebuilt empty
     * here; without this, the first add or notify call would throw a NullPointerException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        messages = new Vector<MessageInfo>();
        listeners = new HashSet<SessionEventListener>();
        filelisteners = new HashSet<FileTransferListener>();
        conflisteners = new HashSet<ConferenceEventListener>();
    }

    /**
     * Object.clone is shallow: the copy shares the same parties, messages, properties and listener
     * collections with the original, so a change through one shows in the other.
     */
    @Override
    public SessionInfo clone() throws CloneNotSupportedException {
        return (SessionInfo) super.clone();
    }

    /**
     * <p>add listener</p>
     * @param listener SessionEventListener
     */
    public synchronized void addSessionEventListener(SessionEventListener listener) {
        // A HashSet ignores a second registration of the same listener; the method is synchronized
        // on this, the same lock the notify methods hold while iterating.
        listeners.add(listener);
    }

    /**
     * <p>remove listener</p>
     * @param listener SessionEventListener
     */
    public synchronized void removeSessionEventListener(SessionEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Each notify method calls every session listener in turn under the instance lock; an
     * exception from one listener is logged and the loop goes on to the rest.
     */
    private synchronized void notifySessionListeners(int event) {
        for (Iterator<SessionEventListener> it = listeners.iterator(); it.hasNext();) {
            try {
                it.next().sessionEvent(event, this);
            } catch (Exception e) {
                ResourceStore.error(this + ": sessionEvent " + event, e);
            }
        }
    }

    private synchronized void notifyMessagesLoaded(List<MessageInfo> messages) {
        for (Iterator<SessionEventListener> it = listeners.iterator(); it.hasNext();) {
            try {
                it.next().messagesLoaded(messages, this);
            } catch (Exception e) {
                ResourceStore.error(this + ": messagesLoaded " + messages.size(), e);
            }
        }
    }

    private synchronized void notifyMessageReceived(MessageInfo messageInfo) {
        for (Iterator<SessionEventListener> it = listeners.iterator(); it.hasNext();) {
            try {
                it.next().messageReceived(messageInfo, this);
            } catch (Exception e) {
                ResourceStore.error(this + ": messageReceived " + messageInfo, e);
            }
        }
    }

    private synchronized void notifyMessageRemoved(MessageInfo messageInfo) {
        for (Iterator<SessionEventListener> it = listeners.iterator(); it.hasNext();) {
            try {
                it.next().messageRemoved(messageInfo, this);
            } catch (Exception e) {
                ResourceStore.error(this + ": messageRemoved " + messageInfo, e);
            }
        }
    }

    /**
     * Protected, unlike the other notifiers, so that code outside this class can announce an
     * in-place change to a message.
     */
    protected synchronized void notifyMessageUpdated(MessageInfo messageInfo) {
        for (Iterator<SessionEventListener> it = listeners.iterator(); it.hasNext();) {
            try {
                it.next().messageUpdated(messageInfo, this);
            } catch (Exception e) {
                ResourceStore.error(this + ": messageUpdated " + messageInfo, e);
            }
        }
    }

    public void addConferenceListener(ConferenceEventListener listener) {
        // Conference listeners are kept apart from session listeners and are called only from
        // setConferenceState(Map) and processConferenceUpdate.
        conflisteners.add(listener);
    }

    public void removeConferenceListener(ConferenceEventListener listener) {
        conflisteners.remove(listener);
    }

    public int getConferenceState() {
        return conferenceState;
    }

    /**
     * Any change of conference state is reported to session listeners as SESSION_STATUS_CHANGED.
     */
    protected void setConferenceState(int s) {
        conferenceState = s;
        notifySessionListeners(SessionEventListener.SESSION_STATUS_CHANGED);
    }

    protected void setConferenceState(Map map) {
        // The map must hold a Boolean under "video" and a List of user ids under "parties"; a
        // missing "video" key makes the unboxing below throw.
        Boolean video = (Boolean) map.get("video");
        List list = (List) map.get("parties");

        // A video conference is stored as state 2 and an audio one as state 1.
        setConferenceState(video.booleanValue() ? 2 : 1);

        for (Iterator<ContactInfo> itr = parties.iterator(); itr.hasNext();) {
            Object object = itr.next();
            if (object instanceof ContactInfo) {
                ContactInfo contactInfo = (ContactInfo) object;
                // A party whose user id is in the conference list gets state 1 and every other
                // party gets 0; every conference listener is then told about each party, so two
                // parties and three listeners give six stateChanged calls.
                int state = list.contains(contactInfo.getUserId()) ? 1 : 0;
                contactInfo.setConferenceState(state);
                for (Iterator<ConferenceEventListener> it = conflisteners.iterator(); it.hasNext();) {
                    try {
                        it.next().stateChanged(state);
                    } catch (Exception e) {
                    };
                }
            }
        }
    }

    protected void processConferenceUpdate(Map params) {
        // "number" is required; "status" and "state" are optional, and each one present is applied
        // and announced separately.
        String party = (String) params.get("number");
        String status = (String) params.get("status");
        Integer state = (Integer) params.get("state");

        for (Iterator<ContactInfo> itr = parties.iterator(); itr.hasNext();) {
            ContactInfo contactInfo = itr.next();
            // Parties are matched by phone number here, not by user id as in setConferenceState.
            if (party.equals(contactInfo.getNumber())) {
                if (status != null) {
                    contactInfo.setConferenceStatus(status);
                    for (Iterator<ConferenceEventListener> it = conflisteners.iterator(); it.hasNext();) {
                        try {
                            it.next().partyStatusChanged(party, status);
                        } catch (Exception e) {
                        };
                    }
                }
                if (state != null) {
                    contactInfo.setConferenceState(state);
                    for (Iterator<ConferenceEventListener> it = conflisteners.iterator(); it.hasNext();) {
                        try {
                            it.next().stateChanged(state);
                        } catch (Exception e) {
                        };
                    }
                }
                // Only the first party with the number is updated.
                break;
            }
        }
    }

    protected List<MessageInfo> addMessages(List<MessageInfo> list) {
        // Collects just the messages insertMessage actually added, so duplicates, updates and
        // deletions never appear in the loaded batch.
        List<MessageInfo> inserted = new Vector<MessageInfo>();

        for (int i = 0; i < list.size(); i++) {
            MessageInfo message = list.get(i);
            if (insertMessage(message) != -1) {
                inserted.add(message);
            }
        }

        // Listeners get one batch event; when nothing new was added, MESSAGES_NOT_LOADED is fired
        // instead.
        if (!inserted.isEmpty()) {
            notifyMessagesLoaded(inserted);
        } else {
            messageNotLoaded();
        }
        return inserted;
    }

    protected boolean addMessage(MessageInfo messageInfo) {
        // Returns false when the message merged into an existing one, was a deletion, or was empty
        // text; in those cases insertMessage has already sent any update or removal event.
        int position = insertMessage(messageInfo);

        if (position == -1) {
            return false;
        }

        notifyMessageReceived(messageInfo);

        // When the message right before the new one is a typing indicator from the same sender, it
        // is replaced by the real message. A message inserted at index 0 has no predecessor to
        // check.
        if (position > 0) {
            MessageInfo info = messages.get(position - 1);
            if (info.getType() == MessageInfo.MESSAGE_TYPE_TYPING) {
                if (messageInfo.getSenderId().equals(info.getSenderId())) {
                    messages.remove(position - 1);
                    notifyMessageRemoved(info);
                }
            }
        }
        return true;
    }

    private int insertMessage(MessageInfo messageInfo) {
        // Text messages with null content are dropped without any event.
        if ((messageInfo.getContent() == null) && (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_TEXT)) {
            return -1;
        }

        int j = 0;
        // Walks from the newest message back over the whole list, so a duplicate is found wherever
        // it sits, even after the insertion point is known.
        for (int i = messages.size(); i > 0; i--) {
            MessageInfo message = messages.get(i - 1);

            // A known message is either removed, when the incoming copy is marked deleted, or
            // merged into the stored object; either way it is not inserted again and -1 is
            // returned.
            if (message.equals(messageInfo)) {
                if (messageInfo.getStatus() == MessageInfo.MESSAGE_DELETED) {
                    messages.remove(i - 1);
                    notifyMessageRemoved(message);
                } else {
                    message.update(messageInfo);
                    notifyMessageUpdated(message);
                }
                return -1;
            } else if ((j == 0) && (messageInfo.getTime() > message.getTime())) {
                j = i;
                // Only the message directly before the insertion point loses its menu buttons.
                if (message instanceof MenuInfo) { // remove menu buttons from previous request
                    ((MenuInfo) message).removeMenu();
                    notifyMessageUpdated(message);
                }
            }
        }

        // A deletion for a message that is not loaded has nothing to remove and is ignored.
        if (messageInfo.getStatus() == MessageInfo.MESSAGE_DELETED) {
            return -1;
        }

        // lastUpdated only moves forward, so loading older history does not pull it back.
        messages.add(j, messageInfo);
        if (messageInfo.getTime() > lastUpdated) {
            setLastUpdated(messageInfo.getTime());
        }

        // expiring messages are removed once their lifetime has passed
        if (messageInfo.getLifetime() > 0L) {
            final MessageInfo msg = messageInfo;
            // The lifetime is in seconds, so a lifetime of 30 schedules removal after 30000 ms on
            // the shared timer.
            Utils.getTimer().schedule(new TimerTask() {
                @Override
                public void run() {
                    messages.remove(msg);
                    notifyMessageRemoved(msg);
                }
            }, messageInfo.getLifetime() * 1000L);
        }
        // A non-negative result is the index the message now has; 0 is a valid position at the
        // front.
        return j;
    }

    public int getNewMessagesCount() {
        // Counts unread incoming messages and new missed calls among the loaded messages only,
        // unlike the stored getNewCount value.
        int n = 0;
        for (int i = messages.size() - 1; i >= 0; i--) {
            int status = messages.get(i).getStatus();
            if (status == MessageInfo.MESSAGE_INCOMING_NEW || status == MessageInfo.MESSAGE_CALL_MISSED_NEW) {
                n++;
            }
        }
        return n;
    }

    public int getMessagesCount() {
        // With 20 messages loaded and a total of 150, it reports 150; before any total is set it
        // falls back to the loaded size.
        return Math.max(messages.size(), total);
    }

    protected void addParty(ContactInfo contactInfo) {
        // Parties are compared with ContactInfo.equals, so a duplicate is never added twice.
        for (int i = 0; i < parties.size(); i++) {
            if (contactInfo.equals(parties.get(i))) {
                // Adding back the only party of a session marked REMOVED sets it to CLIENT again
                // through setStatus, which notifies listeners.
                if (parties.size() == 1 && status == SESSION_STATUS_REMOVED) {
                    setStatus(SESSION_STATUS_CLIENT);
                }
                return;
            }
        }

        // The session registers itself on the new contact so that contact events turn into session
        // events.
        parties.add(contactInfo);
        contactInfo.addListener(this);
        notifySessionListeners(SessionEventListener.PARTIES_LIST_CHANGED);
    }

    protected ContactInfo removeParty(String userId) {
        // Returns the removed contact, or null when no party has the id or when the match was the
        // only party.
        ContactInfo party = null;

        for (int i = 0; i < parties.size(); i++) {
            if (userId.equals(parties.get(i).getUserId())) {
                // The last party is never taken out of the list; the session is marked REMOVED
                // instead, so there is always a party for getStatus and toString.
                if (parties.size() > 1) {
                    party = parties.remove(i);
                    party.removeListener(this);
                    notifySessionListeners(SessionEventListener.PARTIES_LIST_CHANGED);
                } else {
                    // Assigned directly rather than through setStatus, with the same status change
                    // event sent on the next line.
                    status = SESSION_STATUS_REMOVED;
                    notifySessionListeners(SessionEventListener.SESSION_STATUS_CHANGED);
                }
                break;
            }
        }
        return party;
    }

    public ContactInfo getParty(String userId) {
        // Linear search by user id; null when no party matches.
        for (int i = 0; i < parties.size(); i++) {
            ContactInfo contactInfo = parties.get(i);
            if (userId.equals(contactInfo.getUserId())) {
                return contactInfo;
            }
        }
        return null;
    }

    /**
     * @param time message lifetime
     */
    public void setMessageLifetime(int time) {
        msgLifetime = time;
    }

    /**
     * @return message lifetime
     */
    public int getMessageLifetime() {
        return msgLifetime;
    }

    public String getName() {
        return name;
    }

    public String getCreatedBy() {
        return createdby;
    }

    public String getDescription() {
        return description;
    }

    public String getSubject() {
        return subject;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public List<ContactInfo> getParties() {
        return parties;
    }

    public List<MessageInfo> getMessages() {
        return messages;
    }

    protected void setMessages(List<MessageInfo> list) {
        // The list is used as given, with no sorting, while insertMessage and the getLast methods
        // assume ascending time order.
        messages = list;
    }

    public MessageInfo getFirstMessage() {
        if (messages.size() == 0) {
            return null;
        }
        return messages.get(0);
    }

    public MessageInfo getLastMessage() {
        if (messages.size() == 0) {
            return null;
        }
        return messages.get(messages.size() - 1);
    }

    public MessageInfo getLastChatMessage() {
        // Walks back from the newest message and returns the first text or file message, skipping
        // typing indicators, calls and other types.
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageInfo m = messages.get(i);
            switch (m.getType()) {
                case MessageInfo.MESSAGE_TYPE_TEXT:
                case MessageInfo.MESSAGE_TYPE_FILE:
                    return m;
                default:
            }
        }
        return null;
    }

    public MessageInfo getLastMessage(int type) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageInfo m = messages.get(i);
            if (m.getType() == type) {
                return m;
            }
        }
        return null;
    }

    public MessageInfo getLastEmail() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageInfo m = messages.get(i);
            if (m.getType() == MessageInfo.MESSAGE_TYPE_EMAIL) {
                return m;
            }
        }
        return null;
    }

    public MessageInfo getLastCall() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageInfo m = messages.get(i);
            if (m.getType() == MessageInfo.MESSAGE_TYPE_CALL) {
                return m;
            }
        }
        return null;
    }

    /**
     * @return session id
     */
    public String getSessionId() {
        return sessionid;
    }

    /**
     * <p>Get status of session</p>
     * @return status see {@link #SESSION_STATUS_SYSTEM SESSION_STATUS_* in SessionInfo }
     */
    public int getStatus() {
        // Only a one-party session with raw status CLIENT is derived from its contact: a contact
        // status of 3 reports LEFT, one below 3 reports NOTAUTH, and higher values keep CLIENT.
        // The local variable hides the field inside this block.
        if (status == SESSION_STATUS_CLIENT && parties.size() == 1) {
            int status = parties.get(0).getStatus();
            if (status == 3) {
                return SESSION_STATUS_LEFT;
            } else if (status < 3) {
                return SESSION_STATUS_NOTAUTH;
            }
        }
        return status;
    }

    /**
     * <p>Retrieve property by its key</p>
     * @param key String
     * @return Object value of the property
     */
    public Object getProperty(String key) {
        // Values come from the raw map, so callers cast them; getProperty(NODISTURB) is expected
        // to hold a Boolean.
        return properties.get(key);
    }

    /**
     * <p>Set property of session</p>
     * @param key String
     * @param value Object
     */
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Map getProperties() {
        return properties;
    }

    public void setProperties(Map map) {
        // Replaces the whole map by reference, so keys from the old map are not kept.
        properties = map;
    }

    protected void setCreatedBy(String str) {
        createdby = str;
    }

    public void setDescription(String str) {
        description = str;
    }

    public void setSubject(String str) {
        subject = str;
    }

    protected void messageTyped(String userid, boolean state) {
        // Looks for an existing typing indicator from this user and returns after the first one
        // found, whatever the state.
        for (int i = 0; i < messages.size(); i++) {
            final MessageInfo messageInfo = messages.get(i);

            if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_TYPING) {
                if (messageInfo.getSenderId().equals(userid)) {
                    TimerTask task = messageInfo.getExpiredTask();
                    // Any pending expiry is cancelled first, so each update, or the removal below,
                    // starts from a clean timer.
                    if (task != null) {
                        task.cancel();
                    }
                    if (!state) {
                        messages.remove(i);
                        notifyMessageRemoved(messageInfo);
                    } else {
                        String s = messageInfo.getContent();
                        // The dots grow by one per typing event and then start over: ".." to "..."
                        // to "...." to "....." to "......", then back to "..".
                        if (s.length() > 5) {
                            s = "..";
                        } else {
                            s = s + ".";
                        }
                        messageInfo.setContent(s, MessageInfo.MESSAGE_TYPE_TYPING);

                        final String mid = messageInfo.getId();
                        task = new TimerTask() {
                            public void run() {
                                removeMessage(mid);
                            }
                        };
                        messageInfo.setExpiredTask(task);
                        // Without another typing event within 7 seconds the indicator removes
                        // itself through removeMessage.
                        Utils.getTimer().schedule(task, 7000);
                    }
                    return;
                }
            }
        }

        // A stop event for a user with no indicator does nothing; a start event creates one with a
        // new id and the current time.
        if (state) {
            final String mid = Utils.createCallId();
            final MessageInfo messageInfo = new MessageInfo();
            messageInfo.setId(mid);
            messageInfo.setTime(System.currentTimeMillis());
            messageInfo.setSenderId(userid);
            messageInfo.setContent("..", MessageInfo.MESSAGE_TYPE_TYPING);
            // Appended at the end rather than placed through insertMessage, so it is never checked
            // for duplicates and is treated as the newest message.
            messages.add(messageInfo);
            notifyMessageReceived(messageInfo);

            TimerTask task = new TimerTask() {
                public void run() {
                    removeMessage(mid);
                }
            };
            messageInfo.setExpiredTask(task);
            Utils.getTimer().schedule(task, 7000);
        }
    }

    protected List messageRead(Map map) {
        // The map must hold a Number under "time"; "messageid" is optional and chooses between
        // marking one message and marking all outgoing ones.
        long time = ((Number) map.get("time")).longValue();
        String messageid = (String) map.get("messageid");
        List mess = new Vector();

        for (int i = 0; i < messages.size(); i++) {
            MessageInfo messageInfo = messages.get(i);
            int status = messageInfo.getStatus();
            if (messageid != null) {
                if (messageid.equals(messageInfo.getId())) {
                    // The named message is moved to a read status according to its direction and
                    // added to the result even when its status was already final.
                    if (status == MessageInfo.MESSAGE_OUTGOING || status == MessageInfo.MESSAGE_OUTGOING_NEW) {
                        messageInfo.setStatus(MessageInfo.MESSAGE_OUTGOING_READ);
                        messageInfo.setDeliveryTime(time);
                        notifyMessageUpdated(messageInfo);
                    } else if (messageInfo.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW) {
                        messageInfo.setStatus(MessageInfo.MESSAGE_INCOMING);
                        messageInfo.setDeliveryTime(time);
                        notifyMessageUpdated(messageInfo);
                    } else if (messageInfo.getStatus() == MessageInfo.MESSAGE_CALL_MISSED_NEW) {
                        messageInfo.setStatus(MessageInfo.MESSAGE_CALL_INCOMING);
                    }
                    mess.add(messageInfo);
                    return mess;
                }
            } else {
                // Without an id, every outgoing message that is not yet read becomes OUTGOING_READ
                // and only those are returned.
                if (status == MessageInfo.MESSAGE_OUTGOING || status == MessageInfo.MESSAGE_OUTGOING_NEW) {
                    messageInfo.setStatus(MessageInfo.MESSAGE_OUTGOING_READ);
                    messageInfo.setDeliveryTime(time);
                    notifyMessageUpdated(messageInfo);
                    mess.add(messageInfo);
                }
            }
        }
        return mess;
    }

    protected Object messageDelivered(Map map) {
        // "messageid" may be a single id or a List of ids; the return type follows it, a
        // MessageInfo or a List.
        Number time = (Number) map.get("time");
        Object object = map.get("messageid");
        if (object instanceof List) {
            return messageDelivered((List) object, time.longValue());
        }
        return messageDelivered((String) object, time.longValue());
    }

    private MessageInfo messageDelivered(String messageid, long time) {
        for (int i = 0; i < messages.size(); i++) {
            MessageInfo messageInfo = messages.get(i);
            if (messageid.equals(messageInfo.getId())) {
                // Only OUTGOING moves to OUTGOING_NEW, so a receipt for a message already read
                // leaves it as it is; the message is returned either way, and null when the id is
                // unknown.
                if (messageInfo.getStatus() == MessageInfo.MESSAGE_OUTGOING) {
                    messageInfo.setStatus(MessageInfo.MESSAGE_OUTGOING_NEW);
                    messageInfo.setDeliveryTime(time);
                    notifyMessageUpdated(messageInfo);
                }
                return messageInfo;
            }
        }
        return null;
    }

    private List messageDelivered(List messageids, long time) {
        List mess = new Vector();
        for (int i = 0; i < messages.size(); i++) {
            MessageInfo messageInfo = messages.get(i);
            if (messageids.contains(messageInfo.getId())) {
                // Unlike the single-id form, only messages whose status actually changed are
                // returned.
                if (messageInfo.getStatus() == MessageInfo.MESSAGE_OUTGOING) {
                    messageInfo.setStatus(MessageInfo.MESSAGE_OUTGOING_NEW);
                    messageInfo.setDeliveryTime(time);
                    notifyMessageUpdated(messageInfo);
                    mess.add(messageInfo);
                }
            }
        }
        return mess;
    }

    protected MessageInfo messageUpdated(Map map, String messageid) {
        // Applies the update to the first message with the id and returns it, or null when it is
        // not loaded.
        for (int i = 0; i < messages.size(); i++) {
            MessageInfo messageInfo = messages.get(i);
            if (messageid.equals(messageInfo.getId())) {
                updateMessage(messageInfo, map);
                return messageInfo;
            }
        }
        return null;
    }

    protected List messageUpdated(Map map, List mids) {
        // Every loaded message whose id is in the list gets the same update; ids that are not
        // loaded are skipped.
        List mess = new Vector();
        for (int i = 0; i < messages.size(); i++) {
            MessageInfo messageInfo = messages.get(i);
            if (mids.contains(messageInfo.getId())) {
                updateMessage(messageInfo, map);
                mess.add(messageInfo);
            }
        }
        return mess;
    }

    protected List setRead(long time) {
        // Marks unread incoming messages, except email and ad messages, and new missed calls as
        // seen, with no listener events; returns those changed.
        List mess = new Vector();

        for (int i = 0; i < messages.size(); i++) {
            MessageInfo messageInfo = messages.get(i);
            if (messageInfo.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW && messageInfo.getType() != MessageInfo.MESSAGE_TYPE_EMAIL
                    && messageInfo.getType() != MessageInfo.MESSAGE_TYPE_AD) {
                messageInfo.setStatus(MessageInfo.MESSAGE_INCOMING);
                messageInfo.setDeliveryTime(time);
                mess.add(messageInfo);
            } else if (messageInfo.getStatus() == MessageInfo.MESSAGE_CALL_MISSED_NEW) {
                messageInfo.setStatus(MessageInfo.MESSAGE_CALL_INCOMING);
                mess.add(messageInfo);
            }
        }
        // The read flag is raised only when something changed and stays raised until readSent
        // clears it.
        if (mess.size() > 0) {
            read = true;
        }
        return mess;
    }

    protected void readSent() {
        read = false;
    }

    protected boolean hasRead() {
        return read;
    }

    private void updateMessage(MessageInfo messageInfo, Map map) {
        // Every key is optional; content without "type" is stored as text.
        String content = (String) map.get("content");
        if (content != null) {
            Integer type = (Integer) map.get("type");
            if (type == null) {
                type = MessageInfo.MESSAGE_TYPE_TEXT;
            }
            // Any non-null value under "append" adds the new content after the existing content
            // instead of replacing it.
            if (map.get("append") != null) {
                content = messageInfo.getContent() + content;
            }
            messageInfo.setContent(content, type.intValue());
        }

        Integer code = (Integer) map.get("code");
        if (code != null) {
            // The ARC attribute is ORed into the existing code to keep the other bits; any other
            // code replaces the existing one.
            if (code == MessageInfo.MESSAGE_ATTRIBUTE_ARC) {
                code = Integer.valueOf(code | messageInfo.getCode());
            }
            messageInfo.setCode(code);
        }

        Integer status = (Integer) map.get("status");
        if (status != null) {
            messageInfo.setStatus(status.intValue());
        }

        List dest = (List) map.get("dest");
        if (dest != null) {
            messageInfo.setRecepients(dest);
        }

        List mentions = (List) map.get("mentions");
        if (mentions != null) {
            messageInfo.setMentions(mentions);
        }

        // Listeners are told of an update even when the map held none of the keys.
        notifyMessageUpdated(messageInfo);
    }

    protected MessageInfo removeMessage(String messageId) {
        // Removes the first message with the id and returns it, or null when none matches.
        for (int i = 0; i < messages.size(); i++) {
            if (messageId.equals(messages.get(i).getId())) {
                MessageInfo messageInfo = messages.remove(i);
                // Only audio messages that carry a FileInfo have their local file deleted here.
                if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_AUDIO && messageInfo instanceof FileInfo) {
                    File file = ((FileInfo) messageInfo).getFile();
                    if (file != null) {
                        file.delete();
                    }
                }
                notifyMessageRemoved(messageInfo);
                return messageInfo;
            }
        }
        return null;
    }

    protected void removeAllMessages() {
        // Unlike removeMessage, this deletes the local file of every FileInfo message, whatever
        // its type, before clearing the list.
        for (int i = 0; i < messages.size(); i++) {
            MessageInfo messageInfo = messages.get(i);
            if (messageInfo instanceof FileInfo && ((FileInfo) messageInfo).getFile() != null) {
                ((FileInfo) messageInfo).getFile().delete();
            }
        }
        messages.clear();
        notifySessionListeners(SessionEventListener.ALL_MESSAGES_REMOVED);
    }

    protected boolean containsMessage(MessageInfo messageInfo) {
        return messages.contains(messageInfo);
    }

    public MessageInfo getMessage(String id) {
        // Searches from the newest message back, since recent ids are looked up most often; null
        // when the id is not loaded.
        for (int i = messages.size(); i > 0; i--) {
            MessageInfo message = messages.get(i - 1);
            if (id.equals(message.getId())) {
                return message;
            }
        }
        return null;
    }

    public void setName(String s) {
        // A rename is reported as PARTY_NAME_CHANGED, the same event a contact data change
        // produces.
        name = s;
        notifySessionListeners(SessionEventListener.PARTY_NAME_CHANGED);
    }

    public void setParties(List<ContactInfo> list) {
        // Unregisters from the old contacts before the list is replaced and registers on every new
        // one, so only current parties forward events; the list is stored by reference.
        for (int i = 0; i < parties.size(); i++) {
            ContactInfo contactInfo = parties.get(i);
            contactInfo.removeListener(this);
        }
        parties = list;
        for (int i = 0; i < parties.size(); i++) {
            ContactInfo contactInfo = parties.get(i);
            contactInfo.addListener(this);
        }
        notifySessionListeners(SessionEventListener.PARTIES_LIST_CHANGED);
    }

    protected void setLastUpdated(long l) {
        lastUpdated = l;
    }

    protected void setSessionId(String id) {
        sessionid = id;
    }

    protected void setDialogId(String id) {
        dialogid = id;
    }

    protected String getDialogId() {
        return dialogid;
    }

    public void setStatus(int s) {
        // Every status change, even to the same value, notifies listeners.
        status = s;
        notifySessionListeners(SessionEventListener.SESSION_STATUS_CHANGED);
    }

    @Override
    public String toString() {
        // Without a name, the parties list is shown without its brackets, so "[Anna, Ben]" becomes
        // "Anna, Ben".
        if (name != null && name.length() > 0) {
            return name;
        }
        String str = parties.toString();
        return str.substring(1, str.length() - 1);
    }

    public int compareTo(Object object) {
        // Orders by the time of the last message, newest first, with sessions lacking messages at
        // the end: last messages at 200 and 100 give -1, so the first session sorts ahead. Other
        // objects are compared by display name, ignoring case.
        if (object instanceof SessionInfo) {
            if (getLastMessage() == null && ((SessionInfo) object).getLastMessage() == null) {
                return 0;
            } else if (getLastMessage() == null && ((SessionInfo) object).getLastMessage() != null) {
                return 1;
            } else if (getLastMessage() != null && ((SessionInfo) object).getLastMessage() == null) {
                return -1;
            }
            if (getLastMessage().getTime() < ((SessionInfo) object).getLastMessage().getTime()) {
                return 1;
            }
            if (getLastMessage().getTime() > ((SessionInfo) object).getLastMessage().getTime()) {
                return -1;
            }
            return 0;
        }
        return toString().compareToIgnoreCase(object.toString());
    }

    @Override
    public boolean equals(Object object) {
        // Equality rests on the session id alone, and a session without an id equals nothing.
        if (!(object instanceof SessionInfo)) {
            return false;
        }
        return sessionid != null && sessionid.equals(((SessionInfo) object).getSessionId());
    }

    public boolean equalsContacts(Collection<ContactInfo> contacts) {
        // Checks containment both ways, so order and repeated contacts make no difference.
        for (Iterator<ContactInfo> it = contacts.iterator(); it.hasNext();) {
            ContactInfo next = it.next();
            if (!parties.contains(next)) {
                return false;
            }
        }
        for (int i = 0; i < parties.size(); i++) {
            if (!contacts.contains(parties.get(i))) {
                return false;
            }
        }

        return true;
    }

    public boolean matches(List<String> numbers) {
        // True only when every party matches the numbers; a session with no parties matches any
        // list.
        for (int i = 0; i < parties.size(); i++) {
            if (!parties.get(i).matches(numbers)) {
                return false;
            }
        }
        return true;
    }

    public int getPartyState() {
        // Returns 0 for no parties, the shared state when all parties agree, and -1 as soon as one
        // differs.
        if (parties.isEmpty()) {
            return 0;
        }
        int state = parties.get(0).getState();
        for (int i = 1; i < parties.size(); i++) {
            if (parties.get(i).getState() != state) {
                state = -1;
                break;
            }
        }
        return state;
    }

    public boolean isExternal() {
        // True only for a single party whose state is STATE_UNDEFINED.
        return parties.size() == 1 && parties.get(0).getState() == ContactInfo.STATE_UNDEFINED;
    }

    protected void messageNotLoaded() {
        notifySessionListeners(SessionEventListener.MESSAGES_NOT_LOADED);
    }

    /**
     * The ContactEventListener callbacks turn a party change into the matching session event; the
     * contact argument is not passed on.
     */
    public void statusChanged(ContactInfo contact) {
        notifySessionListeners(SessionEventListener.SESSION_STATUS_CHANGED);
    }

    public void stateChanged(ContactInfo contact) {
        notifySessionListeners(SessionEventListener.PARTY_STATE_CHANGED);
    }

    public void imageLoaded(ContactInfo contact) {
        notifySessionListeners(SessionEventListener.PARTY_ICON_LOADED);
    }

    public void dataChanged(ContactInfo contact) {
        notifySessionListeners(SessionEventListener.PARTY_NAME_CHANGED);
    }

    public boolean isNotificationEnabled() {
        // Uses the raw status field, not getStatus, and notifies unless the status is at or above
        // REMOVED or NODISTURB is true.
        Boolean nodisturb = (Boolean) getProperty(NODISTURB);
        return status < SESSION_STATUS_REMOVED && (nodisturb == null || !nodisturb.booleanValue());
    }

    public boolean isNotificationSoundEnabled() {
        Boolean nosound = (Boolean) getProperty(NOSOUND);
        return nosound == null || !nosound.booleanValue();
    }

    public boolean canMakeVideoCall() {
        // Needs a private-style dialog with status CLIENT or GROUP_MASTER and every party able to
        // take video; a session with no parties passes.
        if (!isChannel() && !isPublic() && (status == SESSION_STATUS_CLIENT || status == SESSION_STATUS_GROUP_MASTER)) {
            for (Iterator<ContactInfo> it = parties.iterator(); it.hasNext();) {
                if (!(it.next()).canReceiveVideoCalls()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public boolean canMakeCall() {
        // One party able to take calls is enough, unlike canMakeVideoCall, which needs all.
        if (isChannel() || isPublic() || status == SESSION_STATUS_EXT_CHANNEL) {
            return false;
        }
        for (Iterator<ContactInfo> it = parties.iterator(); it.hasNext();) {
            if (it.next().canReceiveCalls()) {
                return true;
            }
        }
        return false;
    }

    public boolean canChat() {
        // A public dialog with status 1 to 3 may always chat, before any party check.
        if (type == DIALOG_TYPE_PUBLIC && (status > 0 && status < 4)) {
            return true;
        }

        if (status == SESSION_STATUS_EXT || status == SESSION_STATUS_EXT_CHANNEL || parties.isEmpty()) {
            return false;
        }

        // For an external request, only a first message of text or comment type allows replies;
        // this reads messages.get(0), so it expects at least one loaded message.
        if (status == SESSION_STATUS_EXT_REQUEST) {
            int type = messages.get(0).getType();
            return type == MessageInfo.MESSAGE_TYPE_TEXT || type == MessageInfo.MESSAGE_TYPE_COMMENT;
        } else if (status == SESSION_STATUS_CLIENT) {
            ContactInfo contact = parties.get(0);
            if (!contact.canReceiveMessages()) {
                return false;
            }
        }
        return true;
    }

    public boolean canMail() {
        if (parties.isEmpty()) {
            return false;
        }
        // Mail is offered only for EXT and EXT_CHAT sessions, and only when the first party has an
        // email address.
        if (status == SESSION_STATUS_EXT || status == SESSION_STATUS_EXT_CHAT) {
            return parties.get(0).hasEmail();
        }
        return false;
    }

    /**
     * @return <CODE>File</CODE> image file for party of session
     */
    public File getImageFile() {
        return imageFile;
    }

    public void setImageFile(File file) {
        imageFile = file;
        // For one-party sessions with a negative status the image is also stored on the contact.
        if (parties.size() == 1 && status < 0) {
            parties.get(0).setImageFile(file);
        }
        notifySessionListeners(SessionEventListener.PARTY_ICON_LOADED);
    }

    public void addFileTransferListener(FileTransferListener listener) {
        // Registered here, these listeners receive the transfer events this session gets as a
        // FileTransferListener.
        filelisteners.add(listener);
    }

    public void removeFileTransferListener(FileTransferListener listener) {
        filelisteners.remove(listener);
    }

    public List<String> getAdmins() {
        return admins;
    }

    public void setAdmins(List<String> list) {
        admins = list;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long time) {
        created = time;
    }

    public boolean isGroup() {
        // Status 1 to 3 always counts as a group; 4 and above only with more than one party, so
        // LEFT with two parties is true and with one is false.
        return status > 0 && (status < SESSION_STATUS_REMOVED || parties.size() > 1);
    }

    public boolean hasNewMessage() {
        if (messages.isEmpty()) {
            return false;
        }
        // Looks only at the newest message, so an unread message followed by a read one reports
        // false.
        int lastMessageStatus = getLastMessage().getStatus();
        return lastMessageStatus == MessageInfo.MESSAGE_INCOMING_NEW || lastMessageStatus == MessageInfo.MESSAGE_CALL_MISSED_NEW;
    }

    protected boolean isEmpty() {
        return messages.isEmpty();
    }

    protected void setImageTimestamp(long ts) {
        imgdate = ts;
    }

    protected long getImageTimestamp() {
        return imgdate;
    }

    protected void setImageId(String id) {
        imageid = id;
    }

    protected String getImageId() {
        return imageid;
    }

    protected void setTotalCount(int c) {
        total = c;
    }

    public int getTotalCount() {
        return total;
    }

    protected void setNewCount(int c) {
        nm = c;
    }

    public int getNewCount() {
        return nm;
    }

    protected void setMissedCount(int c) {
        mc = c;
    }

    public int getMissedCount() {
        return mc;
    }

    protected void setDialogType(int c) {
        type = c;
    }

    public int getDialogType() {
        return type;
    }

    public boolean isChannel() {
        return type == DIALOG_TYPE_CHANNEL;
    }

    public boolean isPublic() {
        // Both PUBLIC and GROUP dialog types count as public.
        return type == DIALOG_TYPE_PUBLIC || type == DIALOG_TYPE_GROUP;
    }

    public boolean isAutoPlayback() {
        // An AUTOPLAY property, which must be a Boolean, takes priority; without one, playback is
        // automatic only for SYSTEM sessions.
        Object b = getProperty("autoplay");
        if (b == null) {
            b = status == SessionInfo.SESSION_STATUS_SYSTEM;
        }
        return (Boolean) b;
    }

    public String getPostId() {
        // A "postid" property takes priority; otherwise the value is parsed out of a first comment
        // message.
        String postid = (String) properties.get("postid");
        if (postid != null) {
            return postid;
        }
        return getCommentParameter("postid");
    }

    public String getPostLink() {
        String postid = (String) properties.get("post");
        if (postid != null) {
            return postid;
        }
        return getCommentParameter("post");
    }

    // reads a string value for the key from the JSON content of the first message
    private String getCommentParameter(String key) {
        if (!messages.isEmpty() && messages.get(0).getType() == MessageInfo.MESSAGE_TYPE_COMMENT) {
            String content = messages.get(0).getContent();
            // Plain text search for "key":" with no JSON parsing, so escaped quotes inside a value
            // end it early.
            int p = content.indexOf("\"" + key + "\":\"");
            if (p == -1) {
                return null;
            }
            // Skips the key plus its two quotes, the colon and the opening quote: for
            // {"postid":"abc"} the match is at 1, p becomes 11 and "abc" is returned.
            p += key.length() + 4;
            return content.substring(p, content.indexOf('"', p));
        }
        return null;
    }

    public void transferStarted(final FileInfo fileInfo) {
        // The three transfer relays call every file listener directly, without a lock or try
        // block, so an exception stops the remaining listeners and reaches the caller.
        for (Iterator<FileTransferListener> it = filelisteners.iterator(); it.hasNext();) {
            FileTransferListener l = it.next();
            l.transferStarted(fileInfo);
        }
    }

    public void transferProgress(final FileInfo fileInfo) {
        for (Iterator<FileTransferListener> it = filelisteners.iterator(); it.hasNext();) {
            FileTransferListener l = it.next();
            l.transferProgress(fileInfo);
        }
    }

    public void transferEnded(final FileInfo fileInfo) {
        for (Iterator<FileTransferListener> it = filelisteners.iterator(); it.hasNext();) {
            FileTransferListener l = it.next();
            l.transferEnded(fileInfo);
        }
    }

    public void imageUploaded(String userid) {
    }

    public void sessionIconUploaded() {
        // Passes the session id, not a user id, to each listener's imageUploaded, without the lock
        // or exception handling the notify methods use.
        for (Iterator<SessionEventListener> it = listeners.iterator(); it.hasNext();) {
            it.next().imageUploaded(sessionid);
        }
    }

    public void imageErrorLoad() {
        notifySessionListeners(SessionEventListener.ERROR_ICON_LOAD);
    }

    public void imageErrorLoad(ContactInfo contact) {
    }

    /**
     * Returns the live set, so changes through it affect which listeners are notified.
     */
    public Set<SessionEventListener> getListeners() {
        return listeners;
    }

    public Set<FileTransferListener> getFileListeners() {
        return filelisteners;
    }

    public void setLastMessageTime(long time) {
        // Set only through this setter and never updated by insertMessage, so it can differ from
        // the time of getLastMessage.
        lastMessageTime = time;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }
}
