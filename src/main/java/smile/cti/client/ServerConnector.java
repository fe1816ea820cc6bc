package smile.cti.client;

import java.util.Map;

import smile.cti.phone.PhoneManager;
import smile.util.ConnectionInfo;

/**
 * base class for connection to server
 */
public abstract class ServerConnector extends PhoneManager 
{
    /**
     * Local port and transport are fixed for every connector; register always sets this transport
     * on the connection info.
     */
    final static int   LOCALPORT = 59600;
    final static String TRANSPORT = "WSS";

    /**
     * Used when register gets a null or empty server address.
     */
    final static String DEFAULT_SERVER = "localhost";

    private ServiceManager client;
    private boolean registered;

    public ServerConnector(ServiceManager client) throws Exception
    {
        super(client);
        this.client = client;
    }

    public void register(String server, String username, char[] passw, 
        String proxy, String devinfo) throws Exception
    {
        toLog("register to " + server + " registered=" + registered);

        // A second register first drops the current registration, so only one is active at a time.
        if (registered) unregister(false);

        if (server == null || server.length() == 0)
            server = DEFAULT_SERVER;

        server.indexOf(':');

        ConnectionInfo connInfo = new ConnectionInfo();
        connInfo.setProductName(devinfo);
        // Registration expiry is fixed at 600, and noretry is set to true, for every server.
        connInfo.setParameter("sip.reg_expires", 600);
        connInfo.setTransport(TRANSPORT);
        connInfo.setParameter("sip.noretry", "true");

        connInfo.setServer(server);
        connInfo.setAuthName(username);
        // The char array is copied into a String here; clearing the caller's array afterwards does
        // not clear this copy.
        connInfo.setPassword(new String(passw));
        if (proxy != null && proxy.length() > 0)
            connInfo.setProxy(proxy);

        connect(connInfo);
    }

    /**
     * connect to server using specified transport
     */
    public void connect(ConnectionInfo connInfo) throws Exception
    {
        super.register(connInfo);
    }

    /**
     * send command to server
     * @param cmd - command
     * @param params - parameters
     * @return result of command
     */
    public abstract Object sendCommand(String cmd, Map params) throws Exception;

    public abstract void sendIndication(String cmd, Map params) throws Exception;

    /**
     * process command from server
     * @param cmd - command
     * @param params - parameters
     */
    protected void processCommand(String cmd, Map params)
    {
        client.processCommand(cmd, params);
    }

    /**
     * called when connection to server is lost
     */
    public void connectionLost()
    {
        // The flag is cleared before the base class handles the loss, so a register call made from
        // that handling sees no active registration.
        registered = false;
        super.connectionLost();
    }

    public void connectionSet()
    {
        // Marks the connector as registered; the next register call will unregister first.
        registered = true;
    }

    /**
     * out trace to console or log file
     * @param text - text
     */
    public void toLog(String text)
    {
        if (client != null)
            client.toLog(text);
    }

}
