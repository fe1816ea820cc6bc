package smile.cti.client;

import java.util.List;
import java.util.Map;

/**
 * The iVie service: commands as JSON-RPC over a WebSocket, conferences mixed on the client, and
 * contacts sorted into the authorisation groups of the contact-request flows.
 */
public class IvieServiceManager extends ServiceManager {

    /**
     * Built-in groups, in this order, head the group list.
     */
    private static final String[] GROUPS = {ContactGroup.Authorized, ContactGroup.NoAuth,
        ContactGroup.WaitingForAuth, ContactGroup.AuthRequest, ContactGroup.BlackList,
        ContactGroup.WhiteList, ContactGroup.Favorites};

    public IvieServiceManager(ClientConnector client) throws Exception {
        super(client);
        // Read by PhoneManager's constructor, so it is set before the connector is made.
        localConfmode = true;
        // The connector is created only after localConfmode is set.
        setServerConnector(new WebSocketConnector(this));
        toLog("IvieServiceManager created");
    }

    /**
     * Files are transferred under the user id, as uploads are stored under it.
     */
    protected void initProfile(Map map) {
        super.initProfile(map);
        fileLoader.setUsername(getUserId());
    }

    /**
     * The built-in groups, then the server's. Authorized is among them, so contactAccepted finds it
     * rather than adding a new one.
     */
    protected void initGroups(List list) {
        List<ContactGroup> groups = getGroups();
        // Clearing first keeps repeated calls from adding the built-in groups twice.
        groups.clear();
        for (int i = 0; i < GROUPS.length; i++) {
            ContactGroup group = new ContactGroup(GROUPS[i]);
            group.setPermanent(true);
            groups.add(group);
        }
        for (int i = 0; i < list.size(); i++)
            groups.add(new ContactGroup((Map) list.get(i)));
    }
}
