/*
 * Stand-in for the PBX/UC server (see README, "Stand-ins"): its SIP side over secure WebSocket, a
 * registrar with digest authentication and a proxy between the registered users.
 */
package smile.stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.websocket.api.Session;

import com.smile.telephony.sip.address.AddressFactory;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderFactory;
import com.smile.telephony.sip.header.RouteHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

/**
 * REGISTER binds a user to the WebSocket it came on (Basic credentials up front, else a digest
 * challenge; a wrong password gets 403 Forbidden); one connection may carry several users (a
 * client's trunks), and an unregister on it or its close ends their bindings. Other requests go
 * to the connection of the Request-URI's user with this proxy's Via on top (its branch names the
 * connection the request came from, so responses find their way back) and a Record-Route on
 * INVITE, so in-dialog requests come through here too; bodies pass untouched. MESSAGEs to user
 * SERVER are the client's JSON-RPC commands.
 */
public class SipProxy
{
    static final String SERVICE = "SERVER";
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)");
    private static final AddressFactory addresses = new AddressFactory();
    private static final HeaderFactory headers = new HeaderFactory();

    private final PbxServer server;
    private final Map peers = Collections.synchronizedMap(new HashMap());    // id -> Peer
    private final Map bindings = Collections.synchronizedMap(new HashMap()); // userid -> Peer
    private final Set nonces = Collections.synchronizedSet(new HashSet());
    private final Random random = new Random();
    private int lastId;

    SipProxy(PbxServer server)
    {
        this.server = server;
    }

    /** One SIP WebSocket connection; each successful REGISTER on it binds a user to a contact. */
    public class Peer extends Session.Listener.AbstractAutoDemanding
    {
        final String id;
        final Map contacts = Collections.synchronizedMap(new LinkedHashMap()); // userid -> SipURI

        Peer()
        {
            synchronized (SipProxy.this)
            {
                id = String.valueOf(++lastId);
            }
            peers.put(id, this);
        }

        public void onWebSocketText(String text)
        {
            try
            {
                Message m = Message.parseMessage(text);
                if (m instanceof Request)
                    request(this, (Request) m);
                else
                    response((Response) m);
            }
            catch (Exception e)
            {
                System.out.println("SIP: " + e + "\n" + text);
            }
        }

        public void onWebSocketClose(int code, String reason)
        {
            peers.remove(id);
            List users;
            synchronized (contacts)
            {
                users = new ArrayList(contacts.keySet());
            }
            for (Iterator it = users.iterator(); it.hasNext(); )
                unbind(this, (String) it.next());
            server.pbx.closed(this);
        }

        void send(Message m)
        {
            PbxServer.send(getSession(), new String(m.encodeAsBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Ends a user's registration on a connection: state 0 to the others. */
    private void unbind(Peer peer, String user)
    {
        peer.contacts.remove(user);
        if (bindings.remove(user, peer))
            server.service.online(user, false);
    }

    private void request(Peer from, Request rq) throws Exception
    {
        String method = rq.getMethod();
        String user = user(rq.getRequestURI());
        if (method.equals("REGISTER"))
            register(from, rq);
        else if (method.equals("MESSAGE") && SERVICE.equals(user))
            command(from, rq);
        else if (from.contacts.isEmpty() && !method.equals("ACK"))
            from.send(answer(rq, 403));
        else if (server.pbx.owns(rq))
            server.pbx.request(from, rq);
        else
        {
            String caller = user(rq.getFrom().getAddress().getURI());
            user = server.service.route(caller, user);
            Peer to = (Peer) bindings.get(user);
            if (to == null)
            {
                if (!method.equals("ACK"))
                    from.send(answer(rq, user == null && method.equals("OPTIONS") ? 200 : "503".equals(user) ? 503
                        : server.service.password(user) != null ? 480 : 404));
                return;
            }
            List routes = list(rq, "Route");
            if (!routes.isEmpty() && isMe(((RouteHeader) routes.get(0)).getAddress().getURI()))
                routes.remove(0);
            replace(rq, "Route", routes);
            if (rq.getTo().getTag() == null)
                rq.setRequestURI((SipURI) to.contacts.get(user));
            List vias = list(rq, "Via");
            String branch = ((ViaHeader) vias.get(0)).getBranch();
            vias.add(0, headers.createViaHeader("127.0.0.1", server.getPort(), "WSS",
                "z9hG4bK" + from.id + "." + (branch != null ? branch.replaceFirst("^z9hG4bK", "") : rq.getCallId().hashCode())));
            replace(rq, "Via", vias);
            to.send(rq);
        }
    }

    /** Pops this proxy's Via and sends the response to the connection its branch names. */
    private void response(Response rs) throws Exception
    {
        List vias = list(rs, "Via");
        String branch = ((ViaHeader) vias.remove(0)).getBranch();
        if (branch.startsWith(Pbx.BRANCH))
            server.pbx.response(rs);
        if (vias.isEmpty())
            return; // the answer to a request of the server
        Peer to = (Peer) peers.get(branch.substring(7, branch.indexOf('.')));
        replace(rs, "Via", vias);
        if (to != null)
            to.send(rs);
    }

    /** The cause of a call that failed with a SIP code. */
    static int cause(int code)
    {
        switch (code)
        {
        case 404: return 1;
        case 480: return 20;
        case 486: case 600: return 17;
        case 603: return 21;
        case 408: return 19;
        default: return 16;
        }
    }

    /**
     * Registrar: Basic credentials or a digest answer to our challenge; none gets a challenge,
     * wrong ones 403 Forbidden. An unregister on the connection the user is registered on needs
     * none.
     */
    private void register(Peer from, Request rq) throws Exception
    {
        String user = user(rq.getTo().getAddress().getURI());
        Header auth = rq.getHeader("Authorization");
        String value = auth == null ? "" : auth.getValue();
        Header expires = rq.getHeader("Expires");
        int ttl = expires != null ? Integer.parseInt(expires.getValue().trim()) : 600;
        ListIterator contacts = rq.getHeaders("Contact");
        Header contact = contacts.hasNext() ? (Header) contacts.next() : null;
        if (contact != null && contact.getValue().contains(";expires="))
            ttl = Integer.parseInt(contact.getValue().replaceFirst(".*;expires=(\\d+).*", "$1"));
        Response rs;
        if (ttl == 0 && from.contacts.containsKey(user))
            rs = answer(rq, 200);
        else if (value.startsWith("Basic "))
        {
            String[] up = new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            rs = answer(rq, up.length == 2 && up[0].equals(user) && server.service.checkPassword(user, up[1]) ? 200 : 403);
        }
        else if (value.startsWith("Digest "))
        {
            Map p = new HashMap();
            for (Matcher m = PARAM.matcher(value.substring(7)); m.find(); )
                p.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
            boolean ok = user.equals(p.get("username")) && nonces.contains(p.get("nonce"))
                && (digest(p, rq, server.service.password(user)) || digest(p, rq, server.service.sipPassword(user)));
            rs = answer(rq, ok ? 200 : 403);
        }
        else
        {
            String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
            nonces.add(nonce);
            rs = answer(rq, 401);
            rs.addHeader(headers.createHeader("WWW-Authenticate", "Digest realm=\"" + PbxServer.REALM + "\", nonce=\""
                + nonce + "\", qop=\"auth\", algorithm=MD5"));
        }
        if (rs.getStatusCode() == 200)
        {
            if (ttl == 0)
                unbind(from, user);
            else if (contact != null)
            {
                SipURI uri = (SipURI) ((ContactHeader) contact).getAddress().getURI();
                from.contacts.put(user, uri);
                Peer old = (Peer) bindings.put(user, from);
                if (old != null && old != from)
                    old.contacts.remove(user);
                rs.addHeader(headers.createHeader("Contact", "<" + uri + ">;expires=" + ttl));
                rs.addHeader(headers.createExpiresHeader(ttl));
            }
        }
        from.send(rs);
        if (rs.getStatusCode() == 200 && ttl > 0 && contact != null)
            server.service.online(user, true); // after the answer: the user's own client hears its state too
    }

    /** RFC 2617 digest with or without qop=auth. */
    private static boolean digest(Map p, Request rq, String password) throws Exception
    {
        if (password == null)
            return false;
        String ha1 = md5(p.get("username") + ":" + p.get("realm") + ":" + password);
        String ha2 = md5(rq.getMethod() + ":" + p.get("uri"));
        String expected = p.get("qop") != null
            ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
            : md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
        return expected.equals(p.get("response"));
    }

    private static String md5(String s) throws Exception
    {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < d.length; i++)
            sb.append(String.format("%02x", d[i] & 0xff));
        return sb.toString();
    }

    /**
     * A JSON-RPC command or indication in a MESSAGE to SERVER of a user registered on the
     * connection (its From): 200 first, then the reply as a MESSAGE.
     */
    private void command(Peer from, Request rq) throws Exception
    {
        String user = user(rq.getFrom().getAddress().getURI());
        if (!from.contacts.containsKey(user))
        {
            from.send(answer(rq, 403));
            return;
        }
        byte[] body = rq.getContentBytes();
        Map cmd;
        try
        {
            cmd = PbxServer.json(new String(body != null ? body : new byte[0], StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            from.send(answer(rq, 400));
            return;
        }
        from.send(answer(rq, 200));
        Map reply = server.call(user, cmd, from);
        if (reply != null)
            sendMessage(user, new org.json.smile.JSONObject(reply).toString());
    }

    /** The connection a user is registered on, or null. */
    Peer peer(String user)
    {
        return (Peer) bindings.get(user);
    }

    /** A MESSAGE from SERVER to a registered user, carrying JSON. */
    void sendMessage(String user, String json)
    {
        Peer to = (Peer) bindings.get(user);
        SipURI contact = to == null ? null : (SipURI) to.contacts.get(user);
        if (contact == null)
            return;
        try
        {
            SipURI host = addresses.createSipURI(null, "127.0.0.1");
            host.setPort(server.getPort());
            SipURI fromUri = addresses.createSipURI(SERVICE, "127.0.0.1");
            fromUri.setPort(server.getPort());
            SipURI toUri = addresses.createSipURI(user, "127.0.0.1");
            toUri.setPort(server.getPort());
            List via = new ArrayList();
            via.add(headers.createViaHeader("127.0.0.1", server.getPort(), "WSS", "z9hG4bKs" + Long.toHexString(random.nextLong())));
            Request rq = new Request(contact, "MESSAGE", headers.createCallIdHeader(Long.toHexString(random.nextLong())
                + Long.toHexString(System.nanoTime())), headers.createCSeqHeader(1, "MESSAGE"),
                headers.createFromHeader(addresses.createAddress(fromUri), Integer.toHexString(random.nextInt())),
                headers.createToHeader(addresses.createAddress(toUri), null), via, headers.createMaxForwardsHeader(70));
            rq.setContentType(headers.createContentTypeHeader("application", "json"));
            rq.setContent(json.getBytes(StandardCharsets.UTF_8));
            to.send(rq);
        }
        catch (Exception e)
        {
            System.out.println("SIP MESSAGE to " + user + ": " + e);
        }
    }

    /** A response of this server, with a To tag. */
    private static Response answer(Request rq, int code) throws Exception
    {
        if (rq.getTo().getTag() == null && code > 100)
            rq.getTo().setTag(Integer.toHexString(rq.getCallId().hashCode()));
        return rq.createResponse(code);
    }

    private boolean isMe(URI uri)
    {
        return uri instanceof SipURI && ((SipURI) uri).getUser() == null && ((SipURI) uri).getPort() == server.getPort()
            && (((SipURI) uri).getHost().equals("127.0.0.1") || ((SipURI) uri).getHost().equals("localhost"));
    }

    static String user(URI uri)
    {
        return uri instanceof SipURI ? ((SipURI) uri).getUser() : null;
    }

    private static List list(Message m, String name)
    {
        List list = new ArrayList();
        for (ListIterator it = m.getHeaders(name); it.hasNext(); )
            list.add(it.next());
        return list;
    }

    /** Replaces all headers of a name by the list, in its order. */
    private static void replace(Message m, String name, List list)
    {
        m.removeHeader(name);
        for (Iterator it = list.iterator(); it.hasNext(); )
            m.addHeader((Header) it.next());
    }
}
