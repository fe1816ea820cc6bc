/*
 * Stand-in for the PBX/UC server (see README, "Stand-ins"): one process on loopback, one TLS port
 * for SIP over secure WebSocket, the JSON-RPC WebSocket and the HTTPS requests of FileLoader.
 */
package smile.stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MultiPart;
import org.eclipse.jetty.http.MultiPartConfig;
import org.eclipse.jetty.http.MultiPartFormData;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.ServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.ServerUpgradeResponse;
import org.eclipse.jetty.websocket.server.ServerWebSocketContainer;
import org.eclipse.jetty.websocket.server.WebSocketCreator;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.json.smile.JSONObject;

/**
 * Usage: {@code PbxServer <port> [users file] [keystore] [records folder] [updates folder]}. The
 * users file has one {@code userid:password:name} per line; the keystore (JKS, password
 * {@link #STOREPASS}) is made with keytool on first start and serves the clients as their
 * {@code javax.net.ssl.trustStore}; the files of the two folders are served as
 * {@code records/<name>} and {@code updates/<name>}.
 */
public class PbxServer
{
    static final String REALM = "smile";
    static final String STOREPASS = "changeit";

    final UcService service = new UcService(this);
    final SipProxy sip = new SipProxy(this);
    final Pbx pbx = new Pbx(this);
    private final Map rpc = Collections.synchronizedMap(new HashMap()); // userid -> JSON-RPC session
    private Server jetty;
    private int port;
    File records = new File("target/records"), updates = new File("target/updates");

    public static void main(String[] args) throws Exception
    {
        PbxServer server = new PbxServer(new File(args.length > 1 ? args[1] : "stubs/smile/stubs/server/users.txt"));
        if (args.length > 3)
            server.records = new File(args[3]);
        if (args.length > 4)
            server.updates = new File(args[4]);
        server.start(Integer.parseInt(args[0]), new File(args.length > 2 ? args[2] : "target/pbx-stub.jks"));
        System.out.println("PBX stand-in on 127.0.0.1:" + server.getPort());
        server.jetty.join();
    }

    public PbxServer(File users) throws IOException
    {
        BufferedReader in = new BufferedReader(new FileReader(users));
        for (String line; (line = in.readLine()) != null; )
        {
            String[] f = line.trim().split(":", 3);
            if (f.length == 3 && !f[0].startsWith("#"))
                service.addUser(f[0], f[1], f[2]);
        }
        in.close();
    }

    /** Starts on 127.0.0.1:port (0 picks a free port); makes the keystore first if it is absent. */
    public void start(int port, File keystore) throws Exception
    {
        if (!keystore.exists())
        {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore.getPath(), "-storetype", "JKS", "-storepass", STOREPASS, "-keypass", STOREPASS,
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start();
            if (p.waitFor() != 0)
                throw new IOException("keytool failed");
        }
        jetty = new Server();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keystore.getPath());
        ssl.setKeyStoreType("JKS");
        ssl.setKeyStorePassword(STOREPASS);
        HttpConfiguration http = new HttpConfiguration();
        SecureRequestCustomizer secure = new SecureRequestCustomizer();
        secure.setSniHostCheck(false);
        http.addCustomizer(secure);
        org.eclipse.jetty.server.ServerConnector connector =
            new org.eclipse.jetty.server.ServerConnector(jetty, ssl, new HttpConnectionFactory(http));
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        connector.setIdleTimeout(3600000);
        jetty.addConnector(connector);
        WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(jetty, new Consumer<ServerWebSocketContainer>() {
            public void accept(ServerWebSocketContainer container)
            {
                container.setIdleTimeout(Duration.ofHours(1));
                container.addMapping("/", new WebSocketCreator() {
                    public Object createWebSocket(ServerUpgradeRequest rq, ServerUpgradeResponse rs, Callback cb)
                    {
                        return upgrade(rq, rs, cb);
                    }
                });
            }
        });
        ws.setHandler(new Handler.Abstract() {
            public boolean handle(Request rq, Response rs, Callback cb) throws Exception
            {
                http(rq, rs, cb);
                return true;
            }
        });
        jetty.setHandler(ws);
        jetty.start();
        this.port = connector.getLocalPort();
    }

    public void stop() throws Exception
    {
        jetty.stop();
    }

    public int getPort()
    {
        return port;
    }

    /**
     * SIP WebSocket for the subprotocols of the SIP stack, else the JSON-RPC WebSocket of a user
     * named by Basic credentials.
     */
    private Object upgrade(ServerUpgradeRequest rq, ServerUpgradeResponse rs, Callback cb)
    {
        for (String p : new String[] {"sip.smile-soft.com", "sip"})
            if (rq.hasSubProtocol(p))
            {
                rs.setAcceptedSubProtocol(p);
                return sip.new Peer();
            }
        String user = user(rq);
        if (user == null)
        {
            unauthorized(rq, rs, cb);
            return null;
        }
        return new RpcSocket(user);
    }

    /** The user of valid Basic credentials, or null. */
    private String user(Request rq)
    {
        String auth = rq.getHeaders().get(HttpHeader.AUTHORIZATION);
        if (auth == null || !auth.startsWith("Basic "))
            return null;
        String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return up.length == 2 && service.checkPassword(up[0], up[1]) ? up[0] : null;
    }

    private static void unauthorized(Request rq, Response rs, Callback cb)
    {
        rs.getHeaders().put(HttpHeader.WWW_AUTHENTICATE, "Basic realm=\"" + REALM + "\"");
        Response.writeError(rq, rs, cb, 401);
    }

    /**
     * FileLoader's HTTPS: POST /command (pre-login, no credentials), POST /command/&lt;method&gt;
     * (multipart), PUT and GET /&lt;resource&gt;.
     */
    private void http(Request rq, Response rs, Callback cb) throws Exception
    {
        String query = rq.getHttpURI().getQuery();
        String resource = rq.getHttpURI().getDecodedPath().substring(1)
            + (query != null ? "?" + URLDecoder.decode(query, "UTF-8") : "");
        String method = rq.getMethod();
        if (method.equals("POST") && resource.equals("command"))
        {
            try
            {
                Map cmd = json(Content.Source.asString(rq, StandardCharsets.UTF_8));
                Map params = (Map) cmd.get("params");
                reply(rs, cb, 200, service.preLogin((String) cmd.get("method"), params != null ? params : new HashMap()));
            }
            catch (Exception e)
            {
                reply(rs, cb, 400, error(e));
            }
            return;
        }
        String user = user(rq);
        if (user == null)
            unauthorized(rq, rs, cb);
        else if (method.equals("POST") && resource.startsWith("command/"))
        {
            Map params = new HashMap();
            try
            {
                MultiPartFormData.Parts parts = MultiPartFormData.getParts(rq, rq, rq.getHeaders().get(HttpHeader.CONTENT_TYPE),
                    new MultiPartConfig.Builder().maxMemoryPartSize(1 << 26).build());
                for (Iterator it = parts.iterator(); it.hasNext(); )
                {
                    MultiPart.Part part = (MultiPart.Part) it.next();
                    if (part.getFileName() == null)
                        params.put(part.getName(), part.getContentAsString(StandardCharsets.UTF_8));
                    else
                        params.put(part.getName(), new Object[] {bytes(part.getContentSource()), part.getFileName()});
                }
                reply(rs, cb, 200, service.postFile(user, resource.substring(8), params));
            }
            catch (Exception e)
            {
                reply(rs, cb, 400, error(e));
            }
        }
        else if (method.equals("PUT"))
        {
            service.putFile(user, resource, bytes(rq));
            rs.setStatus(200);
            cb.succeeded();
        }
        else if (method.equals("GET"))
        {
            Object[] file = service.getFile(resource);
            if (file == null)
                Response.writeError(rq, rs, cb, 404);
            else
            {
                rs.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/octet-stream");
                rs.getHeaders().put(HttpHeader.CONTENT_DISPOSITION, "attachment; filename=\"" + file[1] + "\"");
                rs.write(true, ByteBuffer.wrap((byte[]) file[0]), cb);
            }
        }
        else
            Response.writeError(rq, rs, cb, 405);
    }

    private static byte[] bytes(Content.Source source) throws IOException
    {
        ByteBuffer b = Content.Source.asByteBuffer(source);
        byte[] data = new byte[b.remaining()];
        b.get(data);
        return data;
    }

    private static void reply(Response rs, Callback cb, int status, Map body)
    {
        rs.setStatus(status);
        rs.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json; charset=UTF-8");
        rs.write(true, ByteBuffer.wrap(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8)), cb);
    }

    static Map json(String text) throws Exception
    {
        return new JSONObject(text).getMap();
    }

    static Map error(Exception e)
    {
        return Collections.singletonMap("error", Collections.singletonMap("message", String.valueOf(e.getMessage())));
    }

    /**
     * A JSON-RPC command {"method","params","id"} or indication (no id) of a user on a connection;
     * the reply {"id","result"} or {"id","error"}, or null for an indication.
     */
    public Map call(String user, Map cmd, Object connection)
    {
        Object id = cmd.get("id");
        Map reply = new HashMap();
        try
        {
            Object result = service.call(user, (String) cmd.get("method"), (Map) cmd.get("params"), connection);
            reply.put("result", result);
        }
        catch (Exception e)
        {
            reply.putAll(error(e));
            System.out.println(user + " " + cmd.get("method") + ": " + e.getMessage());
        }
        if (id == null)
            return null;
        reply.put("id", id);
        return reply;
    }

    /** Sends an event {"method","params"}: on the user's JSON-RPC WebSocket, else as a SIP MESSAGE. */
    void push(String user, String method, Map params)
    {
        Map event = new HashMap();
        event.put("method", method);
        event.put("params", params);
        String text = new JSONObject(event).toString();
        Session s = (Session) rpc.get(user);
        if (s != null)
            send(s, text);
        else
            sip.sendMessage(user, text);
    }

    /** One text frame at a time per session, waiting for it to be written. */
    static void send(Session s, String text)
    {
        synchronized (s)
        {
            org.eclipse.jetty.websocket.api.Callback.Completable done = new org.eclipse.jetty.websocket.api.Callback.Completable();
            s.sendText(text, done);
            try
            {
                done.get(10, TimeUnit.SECONDS);
            }
            catch (Exception e)
            {
                System.out.println("send failed: " + e);
            }
        }
    }

    /** The JSON-RPC WebSocket of one user. */
    public class RpcSocket extends Session.Listener.AbstractAutoDemanding
    {
        private final String user;

        RpcSocket(String user)
        {
            this.user = user;
        }

        public void onWebSocketOpen(Session session)
        {
            super.onWebSocketOpen(session);
            rpc.put(user, session);
        }

        public void onWebSocketText(String text)
        {
            try
            {
                Map reply = call(user, json(text), this);
                if (reply != null)
                    send(getSession(), new JSONObject(reply).toString());
            }
            catch (Exception e)
            {
                System.out.println(user + ": " + e + ": " + text);
            }
        }

        public void onWebSocketClose(int code, String reason)
        {
            rpc.values().remove(getSession());
        }
    }
}
