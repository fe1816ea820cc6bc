package smile.cti.client;

import java.io.IOException;
import java.util.Map;

import smile.web.client.ClientWebSocket;
import smile.web.client.WebSocketListener;

/**
 * create connection thread via ws to server
 */
public class WebSocketConnector extends ServerConnector
    implements WebSocketListener, Runnable
{
    private ClientWebSocket webSocket;

    private String url;
    private String user;
    private String passw;
    private String proxy;

    public WebSocketConnector(ServiceManager client) throws Exception
    {
        super(client);
        // The ping thread starts in the constructor and loops forever; each connector made keeps
        // one daemon thread alive.
        Thread pinger = new Thread(this);
        pinger.setDaemon(true);
        pinger.start();
    }

//--------------------------------------------------------------------------
    /**
     * register on server
     * @param server - server address
     * @param username - user name
     * @param passw - password
     * @param proxy - proxy
     * @param devinfo - device info
     */
    @Override
    public synchronized void register(String server, String username, 
        char[] passw, String proxy, String devinfo) throws Exception
    {
        // The URL is built from the raw server argument, before the base class swaps a null or
        // empty server for the default.
        this.url = "WSS://" + server;
        this.user = username;
        this.passw = new String(passw);
        this.proxy = proxy;
        super.register(server, username, passw, proxy, devinfo);
        // Waits up to 3 seconds for connectionSet to notify; after the timeout register returns
        // even if no connection was set.
        wait(3000);
    }

    private void openSocket() throws Exception
    {
        // Any earlier socket is closed before a new one is made; close errors are ignored so the
        // reopen still happens.
        if (webSocket != null)
        {
            try 
            {
                webSocket.close();
            }
            catch (Exception e) {}
        }
        webSocket = new ClientWebSocket(url, user, passw, proxy, this);
    }

    /**
     * send command to server
     * @param method - command
     * @param params - parameters
     * @return command results
     */
    @Override
    public Object sendCommand(String method, Map params) throws Exception
    {
        if (webSocket == null) openSocket();
        try
        {
            return webSocket.sendCommand(method, params);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // After a send fails the socket is dropped and reopened, and the send is retried once;
            // a second failure goes to the caller.
            connectionLost(); openSocket();
            return webSocket.sendCommand(method, params);
        }
    }

    /**
     * send indication to server
     * @param method - command
     * @param params - parameters
     */
    @Override
    public void sendIndication(String method, Map params) throws Exception
    {
        if (webSocket == null) openSocket();
        try
        {
            webSocket.sendIndication(method, params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Same single retry as sendCommand: reopen, then resend once.
            connectionLost(); openSocket();
            webSocket.sendIndication(method, params);
        }
    }

    /**
     * call method from listener
     * @param method method name
     * @param params parameters
     */
    public void processCommand(String method, Map params)
    {
        super.processCommand(method, params);
    }

    /**
     * listener - connection lost
     */
    public void connectionLost()
    {
        super.connectionLost();
        try 
        {
            webSocket.close();
        }
        catch (Exception e) {}
        webSocket = null;
    }

    /**
     * Synchronized so notify can wake the thread blocked in register's wait.
     */
    public synchronized void connectionSet()
    {
        super.connectionSet();
        try 
        {
            openSocket();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Notifies even when opening the socket failed, so register stops waiting at once either
        // way.
        notify();
    }

    /**
     * sending pings to server
     */
    public void run()
    {
        for (;;) 
        {
            try 
            {
                // Pings every 30 seconds, only while a socket exists.
                Thread.sleep(30000);
            }
            catch (InterruptedException ie) {}
            ClientWebSocket ws = webSocket;
            if (ws != null)
                ws.sendPing("!");
        }
    }

}
