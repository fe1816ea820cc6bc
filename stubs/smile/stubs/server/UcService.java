/*
 * Stand-in for the PBX/UC server (see README, "Stand-ins"): the JSON-RPC commands the client sends
 * (over SIP MESSAGE, the JSON-RPC WebSocket or pre-login HTTPS) and the events it pushes, on
 * in-memory data.
 */
package smile.stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.smile.JSONObject;

/**
 * Users, contacts, sessions and messages, files, calls, conferences, activities, SIP accounts and
 * channels of one server run. Every entry point is synchronized; errors are thrown as exceptions
 * whose message is the error text the client reads.
 */
class UcService
{
    static final String GROUP = "users";
    private static final Pattern ACCOUNT = Pattern.compile("TRUNK([^*]+)\\*(.+)|(.+)_([^_]+)");
    private static final Pattern HERE = Pattern.compile("(sips?:)?(127\\.0\\.0\\.1|localhost)(:(\\d+))?(;.*)?");

    private final PbxServer server;
    private final Map users = new LinkedHashMap();      // userid -> user
    private final Map sessions = new LinkedHashMap();   // id -> session (with its "messages")
    private final Map messages = new HashMap();         // id -> message
    private final Map files = new LinkedHashMap();      // key -> Object[] {byte[], name, Long time}
    private final Map calls = new HashMap();            // Call-ID -> call in progress
    private final List callLog = new ArrayList();       // one record per user and call
    private final Map confs = new LinkedHashMap();
    private final List activities = new ArrayList();
    private final List channels = new ArrayList();
    private final Map codes = new HashMap();            // login -> sign-up / reset request
    private final Map terminals = new WeakHashMap();    // connection -> termid of its loadObjects
    private final Random random = new Random();

    UcService(PbxServer server)
    {
        this.server = server;
    }

    synchronized void addUser(String userid, String password, String name)
    {
        Map u = map("userid", userid, "password", password, "name", name, "state", 0,
            "stime", now());
        for (String k : new String[] {"profile", "info", "contacts", "devices", "custom"})
            u.put(k, new HashMap());
        for (String k : new String[] {"logins", "sip", "exported"})
            u.put(k, new ArrayList());
        users.put(userid, u);
    }

    synchronized String password(String userid)
    {
        Map u = (Map) users.get(userid);
        return u == null ? null : (String) u.get("password");
    }

    /** The SIP password: the user's own or the one getSIPCredentials handed out. */
    synchronized boolean checkPassword(String userid, String pass)
    {
        Map u = (Map) users.get(userid);
        return u != null && pass != null && (pass.equals(u.get("password")) || pass.equals(u.get("sippass")));
    }

    synchronized String sipPassword(String userid)
    {
        Map u = (Map) users.get(userid);
        return u == null ? null : (String) u.get("sippass");
    }

    /** Registration found or lost: presence 1 or 0 to the other users. */
    synchronized void online(String userid, boolean on)
    {
        Map u = (Map) users.get(userid);
        if (u != null && (((Integer) u.get("state")).intValue() != 0) != on)
            setState(u, on ? 1 : 0, null);
    }

    private void setState(Map u, int state, String note)
    {
        u.put("state", state);
        u.put("stime", now());
        if (note != null)
            u.put("note", note);
        pushOthers(null, "state", stateMap(u)); // the user's own client takes its state from it too
    }

    /**
     * The user a call of caller to a dialled user part goes to: "TRUNK&lt;oid&gt;*&lt;number&gt;" and
     * "&lt;number&gt;_&lt;oid&gt;" go through the caller's SIP account oid, to the number's user when
     * the account's server is this stand-in, else to "503"; any other user part is the user.
     */
    synchronized String route(String caller, String dialled)
    {
        Matcher m = ACCOUNT.matcher(dialled != null ? dialled : "");
        Map u = (Map) users.get(caller);
        if (!m.matches() || u == null)
            return dialled;
        Map acc = byKey((List) u.get("sip"), "oid", m.group(1) != null ? m.group(1) : m.group(4));
        if (acc == null)
            return dialled;
        Matcher h = HERE.matcher(String.valueOf(acc.get("server")));
        return h.matches() && Integer.parseInt(h.group(4) != null ? h.group(4) : "443") == server.getPort()
            ? m.group(1) != null ? m.group(2) : m.group(3) : "503";
    }

    // ------------------------------------------------------------------ calls seen by the proxy

    synchronized void callStarted(String callId, String from, String to)
    {
        if (!calls.containsKey(callId) && users.containsKey(from) && users.containsKey(to))
            calls.put(callId, map("from", from, "to", to, "time", now()));
    }

    synchronized void callAnswered(String callId)
    {
        Map c = (Map) calls.get(callId);
        if (c != null && c.get("answered") == null)
            c.put("answered", now());
    }

    /** The peer of a user's call in progress, or null. */
    synchronized String callPeer(String userid)
    {
        for (Iterator it = calls.values().iterator(); it.hasNext(); )
        {
            Map c = (Map) it.next();
            if (userid.equals(c.get("from")))
                return (String) c.get("to");
            if (userid.equals(c.get("to")))
                return (String) c.get("from");
        }
        return null;
    }

    /**
     * Ends a call by BYE, or a call not answered by a failure: a call report to both sides (5
     * incoming, 6 outgoing, 12 missed).
     */
    synchronized void callEnded(String callId, int cause, boolean bye)
    {
        Map c = (Map) calls.get(callId);
        if (c == null || !bye && c.get("answered") != null)
            return;
        calls.remove(callId);
        Long answered = (Long) c.get("answered");
        int dur = answered == null ? 0 : (int) ((System.currentTimeMillis() - answered) / 1000);
        String from = (String) c.get("from"), to = (String) c.get("to");
        callReport(from, to, map("id", callId, "time", c.get("time"), "status", 6, "cause", cause, "dur", dur));
        callReport(to, from, map("id", callId, "time", c.get("time"), "status", answered != null ? 5 : 12,
            "cause", cause, "dur", dur));
    }

    /**
     * A line of a user's call changed (list dialed, alerted, connected or disconnected): a state
     * event with the user's call state (0: none, the presence stands) to every user; ext is the
     * phone of the line, another than the user's for a call placed by initCall.
     */
    synchronized void lineState(String userid, String ext, int state, String list, String line, String party)
    {
        Map u = (Map) users.get(userid);
        if (u == null)
            return;
        Map ev = stateMap(u);
        if (state != 0)
            ev.put("state", state);
        ev.put("ext", ext);
        ev.put(list, Collections.singletonList(map("line", line, "party", party)));
        for (Iterator it = users.keySet().iterator(); it.hasNext(); )
            server.push((String) it.next(), "state", ev);
    }

    synchronized boolean hasConference(String id)
    {
        return confs.containsKey(id);
    }

    /** The parties of a session but user, or null if there is no such session. */
    synchronized List sessionParties(String sessionid, String user)
    {
        Map s = (Map) sessions.get(sessionid);
        if (s == null)
            return null;
        List list = new ArrayList(parties(s));
        list.remove(user);
        return list;
    }

    private void callReport(String userid, String party, Map r)
    {
        r.put("owner", userid);
        r.put("contactid", party);
        r.put("number", party);
        callLog.add(r);
        server.push(userid, "callReport", (Map) view(r));
    }

    // ------------------------------------------------------------------ files (HTTPS)

    synchronized void putFile(String userid, String resource, byte[] data)
    {
        String name = resource.replaceFirst("\\?.*", "");
        files.put(userid + "-" + resource, new Object[] {data, name.substring(name.lastIndexOf('/') + 1), now()});
        if (resource.equals("$AVATAR$"))
            avatarChanged(userid);
    }

    private void avatarChanged(String userid)
    {
        Long now = now();
        ((Map) users.get(userid)).put("imgdate", now);
        pushOthers(userid, "imageChanged", map("userid", userid, "imgdate", now));
    }

    /**
     * {byte[], name} of a stored file, of a file of the records or updates folder, or the JPEG
     * preview "&lt;resource&gt;.jpg" of a stored image; else null.
     */
    synchronized Object[] getFile(String resource) throws Exception
    {
        if (resource.startsWith("$AVATAR$?userid="))
            resource = resource.substring(16) + "-$AVATAR$";
        String[] dir = resource.split("/", 2);
        if (dir.length == 2 && (dir[0].equals("records") || dir[0].equals("updates")))
        {
            File f = new File(dir[0].equals("records") ? server.records : server.updates, dir[1]);
            return dir[1].contains("/") || !f.isFile() ? null : new Object[] {Files.readAllBytes(f.toPath()), f.getName()};
        }
        Object[] f = (Object[]) files.get(resource);
        Object[] image = resource.endsWith(".jpg") ? (Object[]) files.get(resource.substring(0, resource.length() - 4)) : null;
        return f != null || image == null ? f : preview(image);
    }

    /** A JPEG of an image scaled to fit 320x320, or null when the data is no image. */
    private static Object[] preview(Object[] image) throws Exception
    {
        BufferedImage in = ImageIO.read(new ByteArrayInputStream((byte[]) image[0]));
        if (in == null)
            return null;
        double k = Math.min(1, 320.0 / Math.max(in.getWidth(), in.getHeight()));
        int w = Math.max(1, (int) (in.getWidth() * k)), h = Math.max(1, (int) (in.getHeight() * k));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.createGraphics().drawImage(in.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", jpeg);
        return new Object[] {jpeg.toByteArray(), image[1] + ".jpg"};
    }

    synchronized Map postFile(String userid, String method, Map p) throws Exception
    {
        if (!method.equals("setCustomerConsent"))
            throw new Exception("UnknownMethod");
        Object[] f = (Object[]) p.get("file");
        String customer = (String) p.get("customerid");
        if (f == null || customer == null)
            throw new Exception("InvalidParameters");
        files.put("consent?customerid=" + customer, new Object[] {f[0], f[1], now()});
        personal(userid, customer).put("consent", p.get("basis"));
        return map("customerid", customer, "basis", p.get("basis"), "file", f[1]);
    }

    // ------------------------------------------------------------------ pre-login commands

    synchronized Map preLogin(String method, Map p) throws Exception
    {
        String login = (String) p.get("login");
        if (login == null)
            throw new Exception("InvalidLogin");
        Map u = (Map) users.get(login);
        Map req = (Map) codes.get(login);
        if (method.equals("findLogin"))
        {
            if (u == null)
                throw new Exception("NotFound");
            return map("userid", login, "name", u.get("name"));
        }
        if (method.equals("registrationRequest") || method.equals("codeRequest"))
        {
            if (method.equals("registrationRequest") ? u != null : u == null && req == null)
                throw new Exception(u != null ? "AlreadyExists" : "NotFound");
            req = new HashMap(p);
            req.put("code", String.valueOf(1000 + random.nextInt(9000)));
            codes.put(login, req);
            // The code would go out by SMS or e-mail; the stand-in prints it.
            System.out.println("code for " + login + ": " + req.get("code"));
            return map("login", login, "sent", Boolean.TRUE);
        }
        if (req == null || !String.valueOf(p.get("code")).equals(req.get("code")))
            throw new Exception("InvalidCode");
        codes.remove(login);
        String pass = (String) p.get("password");
        if (method.equals("resetPassword"))
        {
            if (u == null || pass == null)
                throw new Exception("InvalidParameters");
            u.put("password", pass);
            return map("code", 0, "userid", login);
        }
        if (!method.equals("registrationComplete") || u != null)
            throw new Exception(u != null ? "AlreadyExists" : "UnknownMethod");
        int n = 1000;
        for (Iterator it = users.keySet().iterator(); it.hasNext(); )
            try
            {
                n = Math.max(n, Integer.parseInt((String) it.next()));
            }
            catch (NumberFormatException e) {}
        String userid = String.valueOf(n + 1);
        if (pass == null)
            pass = Long.toHexString(random.nextLong());
        String name = (String) (req.get("name") != null ? req.get("name") : login);
        addUser(userid, pass, name);
        for (Iterator it = users.keySet().iterator(); it.hasNext(); )
        {
            String other = (String) it.next();
            if (!other.equals(userid))
                server.push(other, "contactCreated", contact((Map) users.get(userid), other));
        }
        Map r = profile(userid);
        r.put("code", 0);
        r.put("password", pass);
        return r;
    }

    // ------------------------------------------------------------------ JSON-RPC

    /**
     * One command or indication of a signed-in user; returns its result (never null).
     */
    synchronized Object call(String user, String method, Map p, Object connection) throws Exception
    {
        Map u = (Map) users.get(user);
        if (u == null)
            throw new Exception("Unauthorized");
        if (p == null)
            p = new HashMap();
        Long now = now();
        String sid = (String) p.get("sessionid");
        switch (method)
        {
        // sign-in, profile, terminal, presence
        case "loadObjects":
            terminals.put(connection, p.get("termid"));
            device(u, p).putAll(p);
            List contacts = new ArrayList();
            for (Iterator it = users.values().iterator(); it.hasNext(); )
            {
                Map o = (Map) it.next();
                if (o != u)
                    contacts.add(contact(o, user));
            }
            for (Iterator it = ((Map) u.get("contacts")).values().iterator(); it.hasNext(); )
            {
                Map c = (Map) it.next();
                if (!users.containsKey(c.get("userid")))
                    contacts.add(new HashMap(c));
            }
            List list = new ArrayList();
            for (Iterator it = sessions.values().iterator(); it.hasNext(); )
            {
                Map s = (Map) it.next();
                if (parties(s).contains(user))
                    list.add(sessionView(s, user));
            }
            Map hist = new LinkedHashMap();
            for (Iterator it = records(user, null).iterator(); it.hasNext(); )
            {
                Map r = (Map) it.next();
                Map c = (Map) hist.get(r.get("contactid"));
                if (c == null)
                    hist.put(r.get("contactid"), c = map("contactid", r.get("contactid"), "number",
                        r.get("number"), "time", r.get("time"), "lost", 0));
                if (((Integer) r.get("status")).intValue() == 12)
                    c.put("lost", ((Integer) c.get("lost")).intValue() + 1);
            }
            return map("profile", profile(user), "groups", Collections.singletonList(group()), "contacts",
                contacts, "sessions", list, "systime", now, "calls", new ArrayList(hist.values()),
                "confs", confList(user, true), "trunks", view(u.get("sip")));
        case "getEvents":
            long since = num(p.get("since"));
            List states = new ArrayList(), msgs = new ArrayList(), ss = new ArrayList();
            for (Iterator it = users.values().iterator(); it.hasNext(); )
            {
                Map o = (Map) it.next();
                if (o != u && ((Long) o.get("stime")).longValue() > since)
                    states.add(stateMap(o));
            }
            for (Iterator it = sessions.values().iterator(); it.hasNext(); )
            {
                Map s = (Map) it.next();
                if (!parties(s).contains(user))
                    continue;
                if (num(s.get("created")) > since)
                    ss.add(sessionView(s, user));
                for (Iterator mi = visible(s, user).iterator(); mi.hasNext(); )
                {
                    Map m = (Map) mi.next();
                    if (num(m.get("time")) > since)
                        msgs.add(messageView(m, user));
                }
            }
            return map("states", states, "messages", msgs, "sessions", ss, "contacts", new ArrayList(),
                "confs", confList(user, true));
        case "getProfile":
            return profile(user);
        case "setState":
            int state = ((Number) p.get("state")).intValue();
            setState(u, state, (String) p.get("note"));
            return state;
        case "setProfile":
        case "setUserProperties":
            ((Map) u.get("profile")).putAll(p);
            return p;
        case "setUserInfo":
            ((Map) u.get("info")).putAll(p);
            return p;
        case "setUserPassword":
            if (!String.valueOf(p.get("oldpass")).equals(u.get("password")) || p.get("password") == null)
                throw new Exception("Forbidden");
            u.put("password", p.get("password"));
            return Boolean.TRUE;
        case "getUserInfo":
            return new HashMap((Map) user(p.get("userid")).get("info"));
        case "getDevices":
            return view(new ArrayList(((Map) u.get("devices")).values()));
        case "deleteUser":
            if (p.get("termid") != null)
                return ((Map) u.get("devices")).remove(p.get("termid")) != null;
            users.remove(user);
            for (Iterator it = users.keySet().iterator(); it.hasNext(); )
                server.push((String) it.next(), "objectDeleted", map("kind", "user", "userid", user));
            return Boolean.TRUE;
        case "deviceInfo":
        case "setTerminalType":
        case "setDeviceToken":
        case "setLocation":
            if (p.get("termid") == null)
                p.put("termid", terminals.get(connection));
            device(u, p).putAll(p);
            return p;
        case "checkUpdates":
            list = new ArrayList();
            File[] updates = server.updates.listFiles();
            for (int i = 0; updates != null && i < updates.length; i++)
                if (updates[i].isFile())
                    list.add(map("file", updates[i].getName(), "date", updates[i].lastModified()));
            return list;
        case "customExtension":
            ((Map) u.get("custom")).putAll(p);
            return new HashMap((Map) u.get("custom"));

        // contacts
        case "getContact":
            Map c = findContact(user, p);
            if (c == null && p.get("extid") != null)
                c = createContact(u, p);
            return c == null ? new HashMap() : c;
        case "findUsers":
            if (p.get("latitude") != null)
            {
                double lat = ((Number) p.get("latitude")).doubleValue();
                double lon = p.get("longitude") == null ? 0 : ((Number) p.get("longitude")).doubleValue();
                list = new ArrayList();
                for (Iterator it = users.values().iterator(); it.hasNext(); )
                {
                    Map o = (Map) it.next();
                    Map at = located(o);
                    if (o != u && at != null && (p.get("gender") == null || num(p.get("gender")) == num(((Map) o.get("info")).get("Gender"))))
                    {
                        c = contact(o, user);
                        c.put("distance", distance(lat, lon, ((Number) at.get("latitude")).doubleValue(),
                            ((Number) at.get("longitude")).doubleValue()));
                        list.add(c);
                    }
                }
                Collections.sort(list, new Comparator() {
                    public int compare(Object a, Object b)
                    {
                        return Double.compare((Double) ((Map) a).get("distance"), (Double) ((Map) b).get("distance"));
                    }
                });
                return page(list, p);
            }
            // without a position: every user, as findContact
        case "findContact":
        case "findContacts":
            list = new ArrayList();
            String text = String.valueOf(p.get("user")).toLowerCase();
            List tags = list(p.get("tags"));
            for (Iterator it = users.values().iterator(); it.hasNext(); )
            {
                Map o = (Map) it.next();
                List otags = list(((Map) o.get("profile")).get("tags"));
                if (o != u && (method.equals("findUsers")
                    || method.equals("findContact") && (o.get("userid") + " " + o.get("name")).toLowerCase().contains(text)
                    || method.equals("findContacts") && !Collections.disjoint(tags, otags)))
                    list.add(contact(o, user));
            }
            return page(list, p);
        case "createContact":
            return createContact(u, p).get("id");
        case "updateContact":
        case "updateContactInfo":
            c = findPersonal(u, p);
            if (c == null)
                c = personal(user, (String) (p.get("userid") != null ? p.get("userid") : p.get("id")));
            c.putAll(p);
            return Boolean.TRUE;
        case "deleteContact":
            c = findPersonal(u, p);
            if (c == null || !((Map) u.get("contacts")).values().remove(c))
                return Boolean.FALSE;
            server.push(user, "contactDeleted", map("userid", c.get("userid")));
            return Boolean.TRUE;
        case "exportContacts":
            for (Iterator it = list(p.get("list")).iterator(); it.hasNext(); )
            {
                Map e = (Map) it.next();
                ((List) u.get("exported")).add(e);
            }
            return Boolean.TRUE;
        case "importContacts":
            return view(u.get("exported"));
        case "mergeContacts":
            Map c1 = findPersonal(u, map("id", p.get("cid1"))), c2 = findPersonal(u, map("id", p.get("cid2")));
            if (c1 == null || c2 == null)
                throw new Exception("NotFound");
            for (Iterator it = c2.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry e = (Map.Entry) it.next();
                if (!c1.containsKey(e.getKey()))
                    c1.put(e.getKey(), e.getValue());
            }
            ((Map) u.get("contacts")).values().remove(c2);
            return new HashMap(c1);
        case "inviteContact":
        case "contactRequest":
            String to = (String) user(p.get("userid")).get("userid");
            personal(user, to).put("status", 2);
            personal(to, user).put("status", 1);
            Map ev = contact(u, to);
            ev.put("message", p.get("message"));
            ev.put("name", p.get("origname") != null ? p.get("origname") : u.get("name"));
            ev.put("time", now);
            if (method.equals("contactRequest"))
            {
                server.push(to, "contactRequested", ev);
                return Boolean.TRUE;
            }
            Map s = oneToOne(user, to);
            Map r = map("contactid", to, "sessionid", s.get("id"), "status", 2, "ustatus", 1, "created", now);
            if (p.get("message") != null)
            {
                Map m = addMessage(s, user, map("id", newId(), "type", 1, "content", p.get("message")));
                r.put("messageid", m.get("id"));
                r.put("text", m.get("content"));
                ev.put("messageid", m.get("id"));
            }
            ev.put("sessionid", s.get("id"));
            server.push(to, "contactRequested", ev);
            return r;
        case "contactAccept":
        case "contactReject":
            Map from = user(p.get("userid"));
            String fid = (String) from.get("userid");
            boolean accept = method.equals("contactAccept");
            personal(user, fid).put("status", accept ? 4 : 3);
            personal(fid, user).put("status", accept ? 4 : 3);
            if (!accept)
            {
                server.push(fid, "contactRejected", map("userid", user));
                return Boolean.TRUE;
            }
            server.push(fid, "contactAccepted", map("userid", user, "state", u.get("state"), "contactid", user));
            r = contact(from, user);
            s = oneToOne(user, fid);
            r.put("sessionid", s.get("id"));
            if (p.get("message") != null)
            {
                r.put("messageid", addMessage(s, user, map("id", newId(), "type", 1, "content", p.get("message"))).get("id"));
                r.put("message", p.get("message"));
            }
            return r;
        case "addUserContact":
        case "updateUserContact":
        case "removeUserContact":
            List logins = (List) u.get("logins");
            Object key = p.get("id") != null ? p.get("id") : p.get("value");
            Map old = null;
            for (Iterator it = logins.iterator(); it.hasNext(); )
            {
                Map e = (Map) it.next();
                if (key != null && (key.equals(e.get("id")) || key.equals(e.get("value"))))
                    old = e;
            }
            if (method.equals("addUserContact"))
            {
                if (old != null)
                    return map("code", 1, "message", "AlreadyExists");
                logins.add(new HashMap(p));
                return map("code", 0, "message", "OK");
            }
            logins.remove(old);
            if (method.equals("updateUserContact"))
                logins.add(new HashMap(p));
            return Boolean.TRUE;
        case "getTags":
            List all = new ArrayList();
            for (Iterator it = users.values().iterator(); it.hasNext(); )
                for (Iterator ti = list(((Map) ((Map) it.next()).get("profile")).get("tags")).iterator(); ti.hasNext(); )
                {
                    Object t = ti.next();
                    if (!all.contains(t))
                        all.add(t);
                }
            return all;
        case "getChannels":
            list = new ArrayList();
            for (Iterator it = channels.iterator(); it.hasNext(); )
            {
                Map ch = (Map) it.next();
                if (p.get("type") != null ? p.get("type").equals(ch.get("type"))
                    && (user.equals(ch.get("owner")) || !Boolean.TRUE.equals(ch.get("private"))) : !"Email".equals(ch.get("type")))
                    list.add(new HashMap(ch));
            }
            return page(list, p);
        case "setChannel":
            Map ch = null;
            for (Iterator it = channels.iterator(); it.hasNext(); )
            {
                Map e = (Map) it.next();
                if (e.get("profileid") != null && e.get("profileid").equals(p.get("profileid")) && user.equals(e.get("owner")))
                    ch = e;
            }
            if (ch == null)
                channels.add(ch = map("oid", newId(), "owner", user, "userid", null));
            ch.putAll(p);
            ch.put("userid", ch.get("oid"));
            ch.put("kind", "channel");
            return ch.get("oid");
        case "deleteChannel":
            return channels.remove(byKey(channels, "oid", p.get("oid")));

        // groups and sessions
        case "createGroup":
        case "createSession":
        case "createPublic":
            List members = list(p.get(method.equals("createGroup") ? "members" : "parties"));
            if (!method.equals("createPublic") && members.size() == 1 && !members.contains(user) && p.get("name") == null)
                return sessionView(oneToOne(user, (String) members.get(0)), user);
            s = newSession(user, members, method.equals("createPublic") ? 3 : members.size() > 1 ? 3 : 0);
            s.putAll(map("name", p.get("name"), "description", p.get("description"), "imgfile", p.get("image")));
            if (method.equals("createPublic"))
                s.put("type", 2);
            if (!method.equals("createSession") || members.size() > 1)
                s.put("dialogid", s.get("id"));
            return sessionView(s, user);
        case "updateGroup":
        case "updateSession":
            s = session(method.equals("updateGroup") ? p.get("id") : sid);
            List ps = parties(s);
            int event = p.get("event") == null ? 0 : ((Number) p.get("event")).intValue();
            List changed = new ArrayList(ps);
            if (p.get("members") != null || p.get("parties") != null)
            {
                ps.clear();
                ps.addAll(list(p.get(p.get("members") != null ? "members" : "parties")));
                if (!ps.contains(user))
                    ps.add(user);
            }
            for (Iterator it = list(p.get("add")).iterator(); it.hasNext(); )
            {
                Object a = it.next();
                if (!ps.contains(a))
                    ps.add(a);
            }
            ps.removeAll(list(p.get("remove")));
            for (String k : new String[] {"name", "description", "subject", "properties", "admins"})
                if (p.get(k) != null)
                    s.put(k, p.get(k));
            if (p.get("image") != null)
            {
                s.put("imgfile", p.get("image"));
                s.put("imgdate", now);
            }
            changed.addAll(ps);
            changed.remove(user);
            for (Iterator it = new ArrayList(new java.util.LinkedHashSet(changed)).iterator(); it.hasNext(); )
            {
                String o = (String) it.next();
                server.push(o, "sessionUpdated", sessionView(s, o));
            }
            return sessionView(s, user);
        case "deleteGroup":
        case "deletePublic":
            s = session(method.equals("deleteGroup") ? p.get("id") : p.get("dialogid"));
            sessions.remove(s.get("id"));
            for (Iterator it = parties(s).iterator(); it.hasNext(); )
            {
                String o = (String) it.next();
                if (!o.equals(user))
                    server.push(o, "sessionDeleted", map("id", s.get("id")));
            }
            return Boolean.TRUE;
        case "getSession":
            Object id = sid != null ? sid : p.get("groupid") != null ? p.get("groupid") : p.get("dialogid");
            return sessionView(session(id), user);
        case "openSession":
            s = session(sid);
            if (!parties(s).contains(user))
            {
                parties(s).add(user);
                for (Iterator it = parties(s).iterator(); it.hasNext(); )
                {
                    String o = (String) it.next();
                    if (!o.equals(user))
                        server.push(o, "sessionUpdated", sessionView(s, o));
                }
            }
            return sessionView(s, user);
        case "closeSession":
            s = session(sid);
            if (((Integer) s.get("status")).intValue() == 3 || Boolean.TRUE.equals(p.get("delete")))
            {
                parties(s).remove(user);
                for (Iterator it = parties(s).iterator(); it.hasNext(); )
                {
                    String o = (String) it.next();
                    server.push(o, "sessionUpdated", sessionView(s, o));
                }
            }
            return Boolean.TRUE;
        case "getPublicSessions":
            list = new ArrayList();
            for (Iterator it = sessions.values().iterator(); it.hasNext(); )
            {
                s = (Map) it.next();
                if (Integer.valueOf(2).equals(s.get("type")))
                    list.add(sessionView(s, user));
            }
            return list;
        case "setPublicStatus":
            s = session(p.get("id"));
            ps = parties(s);
            ps.remove(user);
            if (Boolean.TRUE.equals(p.get("signed")))
                ps.add(user);
            return Boolean.TRUE;
        case "getPublicMembers":
            return new ArrayList(parties(session(p.get("dialogid"))));
        case "transferSession":
            s = session(sid);
            String target = (String) user(p.get("userid")).get("userid");
            parties(s).remove(user);
            if (!parties(s).contains(target))
                parties(s).add(target);
            server.push(target, "sessionUpdated", sessionView(s, target));
            return Boolean.TRUE;
        case "acceptChatRequest":
            // a message of code 32 is a chat request; code 16 marks it accepted
            Map m = (Map) messages.get(p.get("id"));
            if (m == null || (num(m.get("code")) & 48) != 32 || user.equals(m.get("orig")))
                return new HashMap();
            m.put("code", (int) num(m.get("code")) | 16);
            String orig = (String) m.get("orig");
            s = oneToOne(user, orig);
            if (!((List) s.get("messages")).contains(m))
                ((List) s.get("messages")).add(m);
            server.push(orig, "sessionUpdated", sessionView(s, orig));
            r = sessionView(s, user);
            list = new ArrayList();
            for (Iterator it = visible(s, user).iterator(); it.hasNext(); )
                list.add(((Map) it.next()).get("id"));
            r.put("messages", list);
            return r;

        // messages
        case "sendMessage_":
            s = session(sid);
            if (!parties(s).contains(user))
                throw new Exception("InvalidSession");
            if (((Integer) s.get("status")).intValue() == 5)
                throw new Exception("ChatClosed");
            return addMessage(s, user, p).get("id");
        case "getMessages":
        case "getComments":
            // limit > 0 pages back: older than since, newer than till; else forward from since
            long after = num(p.get("since")), till = num(p.get("till"));
            int limit = p.get("limit") == null ? 0 : ((Number) p.get("limit")).intValue();
            Object gid = p.get("groupid");
            list = new ArrayList();
            for (Iterator it = sessions.values().iterator(); it.hasNext(); )
            {
                s = (Map) it.next();
                if (!parties(s).contains(user) && !method.equals("getComments")
                    || sid != null && !sid.equals(s.get("id")) && !s.get("id").equals(gid))
                    continue;
                for (Iterator mi = visible(s, user).iterator(); mi.hasNext(); )
                {
                    m = (Map) mi.next();
                    long t = num(m.get("time"));
                    if (method.equals("getComments") ? String.valueOf(p.get("postid")).equals(m.get("subjid"))
                        : (limit > 0 ? t < after && t > till : t > after && (till == 0 || t < till)) && matches(m, p))
                        list.add(messageView(m, user));
                }
            }
            return limit > 0 && list.size() > limit ? new ArrayList(list.subList(list.size() - limit, list.size())) : list;
        case "messageDelivered":
        case "messageRead":
        case "mailRead":
            boolean read = !method.equals("messageDelivered");
            List ids = list(p.get(method.equals("messageRead") ? "messages" : "messageid"));
            if (ids.isEmpty() && sid != null)
                for (Iterator it = visible(session(sid), user).iterator(); it.hasNext(); )
                    ids.add(((Map) it.next()).get("id"));
            for (Iterator it = ids.iterator(); it.hasNext(); )
            {
                m = (Map) messages.get(it.next());
                if (m == null || user.equals(m.get("orig")))
                    continue;
                Map seen = (Map) m.get(read ? "read" : "delivered");
                if (seen.containsKey(user))
                    continue;
                seen.put(user, now);
                if (!read && ((Map) m.get("delivered")).size() == 1)
                    server.push((String) m.get("orig"), "delivery", map("messageid", m.get("id"),
                        "sessionid", m.get("sessionid"), "time", now));
                if (read && ((Map) m.get("read")).size() == 1)
                    server.push((String) m.get("orig"), "read", map("messageid", m.get("id"),
                        "sessionid", m.get("sessionid"), "time", now));
            }
            return Boolean.TRUE;
        case "messageTyped":
            s = session(sid);
            for (Iterator it = parties(s).iterator(); it.hasNext(); )
            {
                String o = (String) it.next();
                if (!o.equals(user))
                    server.push(o, "typing", map("userid", user, "sessionid", sid, "typing", p.get("typing")));
            }
            return Boolean.TRUE;
        case "updateMessage":
        case "markMessages":
        case "markSpam":
            ids = list(p.get(method.equals("updateMessage") ? "id" : method.equals("markSpam") ? "messageid" : "messages"));
            if (ids.isEmpty() && sid != null)
                for (Iterator it = visible(session(sid), user).iterator(); it.hasNext(); )
                    ids.add(((Map) it.next()).get("id"));
            for (Iterator it = ids.iterator(); it.hasNext(); )
            {
                m = (Map) messages.get(it.next());
                if (m == null)
                    continue;
                if (method.equals("markSpam"))
                    m.put("code", ((Number) m.get("code")).intValue() | 64);
                else if (p.get("code") != null)
                    m.put("code", p.get("code"));
                if (p.get("content") != null && user.equals(m.get("orig")))
                    m.put("content", p.get("content"));
                // marks go to the marker's own client too
                pushParties(method.equals("markMessages") ? null : user, (Map) sessions.get(m.get("sessionid")), "messageUpdated",
                    map("id", m.get("id"), "sessionid", m.get("sessionid"), "content", m.get("content"), "code", m.get("code")));
            }
            return Boolean.TRUE;
        case "deleteMessage":
            m = (Map) messages.get(p.get("id"));
            if (m == null || !user.equals(m.get("orig")))
                throw new Exception("NotFound");
            messages.remove(m.get("id"));
            s = (Map) sessions.get(m.get("sessionid"));
            ((List) s.get("messages")).remove(m);
            pushParties(user, s, "messageDeleted", map("id", m.get("id"), "sessionid", s.get("id")));
            return Boolean.TRUE;
        case "deleteMessages":
        case "removeMessages":
            s = session(sid);
            ids = list(p.get("messages"));
            for (Iterator it = visible(s, user).iterator(); it.hasNext(); )
            {
                m = (Map) it.next();
                if (ids.isEmpty() || ids.contains(m.get("id")))
                    ((List) m.get("removed")).add(user);
            }
            return Boolean.TRUE;
        case "getMessageStatus":
            m = (Map) messages.get(p.get("messageid"));
            if (m == null)
                throw new Exception("NotFound");
            list = new ArrayList();
            for (Iterator it = ((Map) m.get("delivered")).entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry e = (Map.Entry) it.next();
                list.add(map("userid", e.getKey(), "delivered", e.getValue()));
            }
            return list;

        // files
        case "getFiles":
            String owner = (String) p.get("userid");
            list = new ArrayList();
            List filters = list(p.get("filters"));
            for (Iterator it = files.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry e = (Map.Entry) it.next();
                String k = (String) e.getKey();
                int dash = k.indexOf('-');
                boolean match = filters.isEmpty();
                for (Iterator fi = filters.iterator(); fi.hasNext(); )
                    match |= k.toLowerCase().endsWith(((String) fi.next()).replace("*", "").toLowerCase());
                if (dash > 0 && users.containsKey(k.substring(0, dash)) && match
                    && ("*".equals(owner) || k.startsWith(owner + "-")))
                {
                    Object[] f = (Object[]) e.getValue();
                    list.add(map("id", k.substring(dash + 1), "owner", k.substring(0, dash), "size",
                        (long) ((byte[]) f[0]).length, "time", f[2]));
                }
            }
            return list;
        case "deleteFile":
            String fileid = String.valueOf(p.get("id"));
            if (!fileid.startsWith(user + "-") || files.remove(fileid) == null)
                return Boolean.FALSE;
            if (fileid.equals(user + "-$AVATAR$"))
                avatarChanged(user);
            return Boolean.TRUE;
        case "deleteFiles":
            for (Iterator it = files.keySet().iterator(); it.hasNext(); )
                if (((String) it.next()).startsWith(user + "-"))
                    it.remove();
            return Boolean.TRUE;

        // calls, recording, conferences
        case "getCalls":
            long before = p.get("since") == null || num(p.get("since")) == 0 ? Long.MAX_VALUE : num(p.get("since"));
            list = new ArrayList();
            List recs = records(user, (String) p.get("contactid"));
            for (int i = recs.size() - 1; i >= 0; i--)
                if (num(((Map) recs.get(i)).get("time")) < before)
                    list.add(view(recs.get(i)));
            limit = p.get("limit") == null ? 0 : ((Number) p.get("limit")).intValue();
            return limit > 0 && list.size() > limit ? new ArrayList(list.subList(0, limit)) : list;
        case "deleteCallHistory":
            callLog.removeAll(records(user, (String) p.get("contactid")));
            return Boolean.TRUE;
        case "setRecordingState":
            String peer = callPeer(user);
            if (peer == null)
                throw new Exception("NoCall");
            server.push(peer, "voiceRecording", map("rec", p.get("rec"), "party", user));
            return Boolean.TRUE;
        case "sendCallInfo":
            server.push((String) user(p.get("userid")).get("userid"), "callinfo", map("activity", p.get("callinfo")));
            return Boolean.TRUE;
        case "getConferenceCalls":
            return confList(user, false);
        case "dropCall":
        case "dropConnectedParty":
            server.pbx.drop(user, (String) p.get("line"), (String) p.get("party"));
            return Boolean.TRUE;
        case "initCall":
            server.pbx.initCall(user, (String) ((Map) u.get("profile")).get("followme"), (String) p.get("number"));
            return Boolean.TRUE;
        case "conferenceCreated":
            Map conf = map("id", p.get("id") != null ? p.get("id") : newId(), "owner", user, "parties", new ArrayList(list(p.get("parties"))),
                "media", p.get("media"), "video", Integer.valueOf(1).equals(p.get("media")), "timecode", now,
                "uptime", now, "state", 1, "speakers", new ArrayList());
            confs.put(conf.get("id"), conf);
            pushConf(user, conf, "conferenceCreated", map("id", conf.get("id"), "owner", user, "parties", conf.get("parties")));
            return conf.get("id");
        case "conferenceDeleted":
        case "conferenceClose":
            conf = conf(p);
            confs.remove(conf.get("id"));
            pushConf(user, conf, "conferenceDeleted", map("id", conf.get("id"), "owner", conf.get("owner")));
            server.pbx.conferenceClosed((String) conf.get("id"), null);
            return Boolean.TRUE;
        case "conferenceUpdated":
        case "conferenceAddParty":
        case "conferenceDropParty":
            conf = conf(p);
            Object party = p.get("party");
            event = method.equals("conferenceAddParty") ? 1 : method.equals("conferenceDropParty") ? 2
                : ((Number) p.get("event")).intValue();
            ps = (List) conf.get("parties");
            ps.remove(party);
            if (event == 1)
                ps.add(party);
            pushConf(user, conf, "conferenceUpdated", map("id", conf.get("id"), "party", party, "event", event));
            server.pbx.conferenceParty((String) conf.get("id"), (String) party, event);
            return Boolean.TRUE;
        case "conferenceUpdateRequest":
            conf = conf(p);
            server.push((String) conf.get("owner"), "conferenceUpdateRequest", map("id", conf.get("id"), "user", user,
                "party", p.get("party"), "action", p.get("action")));
            return Boolean.TRUE;
        case "conferenceSetSpeaker":
        case "conferenceAddSpeaker":
        case "conferenceRemoveSpeaker":
            List speakers = (List) conf(p).get("speakers");
            if (!method.equals("conferenceAddSpeaker"))
                speakers.clear();
            if (!method.equals("conferenceRemoveSpeaker"))
                speakers.add(p.get("party"));
            else
                speakers.remove(p.get("party"));
            return Boolean.TRUE;
        case "conferenceSetOptions":
            conf(p).putAll(p);
            return Boolean.TRUE;

        // activities
        case "getActivitySubjects":
            list = new ArrayList();
            for (Iterator it = activities.iterator(); it.hasNext(); )
            {
                Object subject = ((Map) it.next()).get("subject");
                if (subject != null && !list.contains(subject))
                    list.add(subject);
            }
            return list;
        case "getActivities":
            list = new ArrayList();
            for (Iterator it = activities.iterator(); it.hasNext(); )
            {
                Map a = (Map) it.next();
                if (String.valueOf(a.get("userid")).equals(String.valueOf(p.get("userid"))) && num(a.get("updated")) > num(p.get("since")))
                    list.add(new HashMap(a));
            }
            return list;
        case "createActivity":
        case "updateActivity":
        case "updateCallInfo":
            Map a = byKey(activities, "id", p.get(method.equals("updateCallInfo") ? "activityid" : "id"));
            if (a == null)
                activities.add(a = map("id", newId(), "activityid", null, "owner", user, "userid", p.get("userid"),
                    "timestart", now, "type", method.equals("updateCallInfo") ? 1 : 0));
            a.putAll(p);
            a.put("activityid", a.get("id"));
            a.put("updated", now);
            return map("id", a.get("id"), "timestart", a.get("timestart"));

        // SIP accounts, trunks
        case "getSIPAccounts":
        case "getTrunks":
            return view(u.get("sip"));
        case "setSIPAccount":
            List sip = (List) u.get("sip");
            Map acc = byKey(sip, "oid", p.get("oid"));
            if (acc == null)
                sip.add(acc = map("oid", newId(), "state", 1, "default", sip.isEmpty()));
            acc.putAll(p);
            return map("id", acc.get("oid"), "state", acc.get("state"), "description", acc.get("name"));
        case "setSIPAccountState":
            acc = byKey((List) u.get("sip"), "oid", p.get("oid"));
            if (acc == null)
                throw new Exception("NotFound");
            acc.put("state", Boolean.TRUE.equals(p.get("enabled")) ? 1 : 0);
            return Boolean.TRUE;
        case "deleteSIPAccount":
            return ((List) u.get("sip")).remove(byKey((List) u.get("sip"), "oid", p.get("oid")));
        case "getSIPCredentials":
            if (Boolean.TRUE.equals(p.get("reset")) || u.get("sippass") == null)
                u.put("sippass", Long.toHexString(random.nextLong()));
            return map("username", user, "password", u.get("sippass"), "realm", PbxServer.REALM,
                "server", "127.0.0.1:" + server.getPort());

        // billing: this server has no billing, so every account is unpaid
        case "billingExtension":
            return "unpaid";
        default:
            throw new Exception("NotSupported");
        }
    }

    // ------------------------------------------------------------------ helpers

    private Map user(Object userid) throws Exception
    {
        Map u = (Map) users.get(userid);
        if (u == null)
            throw new Exception("NotFound");
        return u;
    }

    private Map device(Map u, Map p)
    {
        Map devices = (Map) u.get("devices");
        Object termid = p.get("termid") != null ? p.get("termid") : "";
        Map d = (Map) devices.get(termid);
        if (d == null)
            devices.put(termid, d = new HashMap());
        return d;
    }

    private Map profile(String userid)
    {
        Map u = (Map) users.get(userid);
        Map pr = new HashMap((Map) u.get("profile"));
        pr.putAll(contact(u, userid));
        pr.remove("status");
        pr.put("info", u.get("info"));
        if (pr.get("features") == null)
            pr.put("features", new HashMap());
        return pr;
    }

    private Map group()
    {
        return map("id", GROUP, "name", "Users", "kind", "users", "members", new ArrayList(users.keySet()));
    }

    /** A user as a contact of viewer; the viewer's own record of the user gives the status. */
    private Map contact(Map u, String viewer)
    {
        String userid = (String) u.get("userid");
        Map own = (Map) ((Map) ((Map) users.get(viewer)).get("contacts")).get(userid);
        Map c = map("userid", userid, "id", userid, "name", u.get("name"), "ext", userid, "kind", "user",
            "groupid", GROUP, "status", own != null && own.get("status") != null ? own.get("status") : 4,
            "imgdate", u.get("imgdate"), "tags", ((Map) u.get("profile")).get("tags"));
        c.putAll(stateMap(u));
        return c;
    }

    private static Map stateMap(Map u)
    {
        return map("userid", u.get("userid"), "state", u.get("state"), "note", u.get("note"), "stime", u.get("stime"),
            "imgdate", u.get("imgdate"));
    }

    /** The owner's own record of a user or contact, made on first use. */
    private Map personal(String owner, String key)
    {
        Map contacts = (Map) ((Map) users.get(owner)).get("contacts");
        Map c = (Map) contacts.get(key);
        if (c == null)
            contacts.put(key, c = map("id", key, "userid", key));
        return c;
    }

    private Map findPersonal(Map u, Map p)
    {
        for (Iterator it = ((Map) u.get("contacts")).values().iterator(); it.hasNext(); )
        {
            Map c = (Map) it.next();
            for (String k : new String[] {"id", "userid", "extid"})
                if (p.get(k) != null && p.get(k).equals(c.get(k)))
                    return c;
        }
        return null;
    }

    private Map findContact(String viewer, Map p)
    {
        Map u = (Map) users.get(p.get("userid") != null ? p.get("userid") : p.get("id"));
        if (u != null)
            return contact(u, viewer);
        Map owner = (Map) users.get(p.get("owner") != null ? p.get("owner") : viewer);
        Map c = owner == null ? null : findPersonal(owner, p);
        return c == null ? null : new HashMap(c);
    }

    /** A personal contact of u, pushed to u as contactCreated. */
    private Map createContact(Map u, Map p)
    {
        String id = newId();
        Map c = new HashMap(p);
        c.put("id", id);
        if (c.get("userid") == null)
            c.put("userid", id);
        ((Map) u.get("contacts")).put(id, c);
        server.push((String) u.get("userid"), "contactCreated", new HashMap(c));
        return new HashMap(c);
    }

    /** The device of a user that told its position, or null. */
    private static Map located(Map u)
    {
        for (Iterator it = ((Map) u.get("devices")).values().iterator(); it.hasNext(); )
        {
            Map d = (Map) it.next();
            if (d.get("latitude") instanceof Number && d.get("longitude") instanceof Number)
                return d;
        }
        return null;
    }

    /** Great-circle distance in km. */
    private static double distance(double lat1, double lon1, double lat2, double lon2)
    {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
            * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    private Map newSession(String user, List members, int status)
    {
        List ps = new ArrayList(members);
        if (!ps.contains(user))
            ps.add(0, user);
        Map s = map("id", newId(), "status", status, "parties", ps, "created", now(), "createdby", user,
            "admins", new ArrayList(Collections.singletonList(user)), "messages", new ArrayList());
        sessions.put(s.get("id"), s);
        return s;
    }

    private Map oneToOne(String user, String other)
    {
        for (Iterator it = sessions.values().iterator(); it.hasNext(); )
        {
            Map s = (Map) it.next();
            List ps = parties(s);
            if (((Integer) s.get("status")).intValue() == 0 && ps.size() == 2 && ps.contains(user) && ps.contains(other))
                return s;
        }
        return newSession(user, Collections.singletonList(other), 0);
    }

    private Map session(Object id) throws Exception
    {
        Map s = (Map) sessions.get(id);
        if (s == null)
            for (Iterator it = sessions.values().iterator(); it.hasNext() && s == null; )
            {
                Map e = (Map) it.next();
                if (id != null && id.equals(e.get("dialogid")))
                    s = e;
            }
        if (s == null)
            throw new Exception("InvalidSession");
        return s;
    }

    private static List parties(Map s)
    {
        return (List) s.get("parties");
    }

    private Map sessionView(Map s, String user)
    {
        Map v = new HashMap(s);
        v.remove("messages");
        v.put("parties", new ArrayList(parties(s)));
        List ms = visible(s, user);
        int n = 0;
        for (Iterator it = ms.iterator(); it.hasNext(); )
            if (((Integer) messageView((Map) it.next(), user).get("status")).intValue() == 1)
                n++;
        v.put("count", ms.size());
        v.put("new", n);
        // No "top" message: a session fetched for a new message would hold it already, and the
        // client would then not report that message as received.
        if (!ms.isEmpty())
            v.put("time", ((Map) ms.get(ms.size() - 1)).get("time"));
        return v;
    }

    private static List visible(Map s, String user)
    {
        List list = new ArrayList();
        for (Iterator it = ((List) s.get("messages")).iterator(); it.hasNext(); )
        {
            Map m = (Map) it.next();
            if (!((List) m.get("removed")).contains(user))
                list.add(m);
        }
        return list;
    }

    /** A message as user sees it: status 0/3/4 (sent, delivered, read) or 1/2 (new, read). */
    private static Map messageView(Map m, String user)
    {
        Map v = new HashMap(m);
        Map delivered = (Map) v.remove("delivered"), read = (Map) v.remove("read");
        v.remove("removed");
        if (user.equals(m.get("orig")))
        {
            v.put("status", !read.isEmpty() ? 4 : !delivered.isEmpty() ? 3 : 0);
            if (!delivered.isEmpty())
                v.put("delivery", Collections.min(delivered.values()));
        }
        else
        {
            v.put("status", read.containsKey(user) ? 2 : 1);
            v.put("delivery", delivered.get(user));
        }
        return v;
    }

    /** Stores a message (a resend of a known id only echoes it) and pushes it to every party. */
    private Map addMessage(Map s, String user, Map p)
    {
        Map m = (Map) messages.get(p.get("id"));
        if (m == null)
        {
            m = new HashMap(p);
            m.remove("mode");
            if (m.get("content") instanceof Map) // an e-mail: its JSON as text, as clients read content
                m.put("content", new JSONObject((Map) m.get("content")).toString());
            m.putAll(map("orig", user, "time", now(), "sessionid", s.get("id"), "delivered", new HashMap(),
                "read", new HashMap(), "removed", new ArrayList()));
            if (m.get("code") == null)
                m.put("code", 0);
            messages.put(m.get("id"), m);
            ((List) s.get("messages")).add(m);
        }
        for (Iterator it = parties(s).iterator(); it.hasNext(); )
        {
            String o = (String) it.next();
            server.push(o, "message", messageView(m, o));
        }
        return m;
    }

    /** To the parties of a session but user (null: all). */
    private void pushParties(String user, Map s, String method, Map params)
    {
        for (Iterator it = parties(s).iterator(); it.hasNext(); )
        {
            String o = (String) it.next();
            if (!o.equals(user))
                server.push(o, method, params);
        }
    }

    /** To every user but user (null: all). */
    private void pushOthers(String user, String method, Map params)
    {
        for (Iterator it = users.keySet().iterator(); it.hasNext(); )
        {
            String o = (String) it.next();
            if (!o.equals(user))
                server.push(o, method, params);
        }
    }

    private List records(String user, String contactid)
    {
        List list = new ArrayList();
        for (Iterator it = callLog.iterator(); it.hasNext(); )
        {
            Map r = (Map) it.next();
            if (user.equals(r.get("owner")) && (contactid == null || contactid.equals(r.get("contactid"))))
                list.add(r);
        }
        return list;
    }

    private Map conf(Map p) throws Exception
    {
        Map c = (Map) confs.get(p.get("id") != null ? p.get("id") : p.get("confid"));
        if (c == null)
            throw new Exception("NotFound");
        return c;
    }

    private List confList(String user, boolean brief)
    {
        List list = new ArrayList();
        for (Iterator it = confs.values().iterator(); it.hasNext(); )
        {
            Map c = (Map) it.next();
            if (((List) c.get("parties")).contains(user) || user.equals(c.get("owner")))
                list.add(brief ? map("id", c.get("id"), "video", c.get("video"), "parties", c.get("parties")) : new HashMap(c));
        }
        return list;
    }

    private void pushConf(String user, Map conf, String method, Map params)
    {
        List to = new ArrayList((List) conf.get("parties"));
        to.add(conf.get("owner"));
        for (Iterator it = new java.util.LinkedHashSet(to).iterator(); it.hasNext(); )
        {
            Object o = it.next();
            if (!user.equals(o) && users.containsKey(o))
                server.push((String) o, method, params);
        }
    }

    private static Map byKey(List list, String key, Object value)
    {
        for (Iterator it = list.iterator(); it.hasNext(); )
        {
            Map e = (Map) it.next();
            if (value != null && value.equals(e.get(key)))
                return e;
        }
        return null;
    }

    /** Whether a message passes the filters given: find (in its text), type, orig, code (a bit of it). */
    private static boolean matches(Map m, Map p)
    {
        return (p.get("find") == null || String.valueOf(m.get("content")).toLowerCase().contains(String.valueOf(p.get("find")).toLowerCase()))
            && (p.get("type") == null || num(p.get("type")) == num(m.get("type")))
            && (p.get("orig") == null || p.get("orig").equals(m.get("orig")))
            && (p.get("code") == null || (num(p.get("code")) & num(m.get("code"))) != 0);
    }

    private static List page(List list, Map p)
    {
        int skip = p.get("skip") == null ? 0 : Math.min(((Number) p.get("skip")).intValue(), list.size());
        int limit = p.get("limit") == null ? list.size() : ((Number) p.get("limit")).intValue();
        return new ArrayList(list.subList(skip, Math.min(list.size(), skip + limit)));
    }

    /** A copy of a map or of a list of maps, so that a reply never shares the stored objects. */
    private static Object view(Object o)
    {
        if (o instanceof Map)
            return new HashMap((Map) o);
        List list = new ArrayList();
        for (Iterator it = ((List) o).iterator(); it.hasNext(); )
            list.add(view(it.next()));
        return list;
    }

    private static List list(Object o)
    {
        if (o instanceof List)
            return new ArrayList((List) o);
        List list = new ArrayList();
        if (o != null)
            list.add(o);
        return list;
    }

    private static long num(Object o)
    {
        return o instanceof Number ? ((Number) o).longValue() : 0L;
    }

    private static Long now()
    {
        return Long.valueOf(System.currentTimeMillis());
    }

    private static String newId()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static Map map(Object... kv)
    {
        Map m = new HashMap();
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
        return m;
    }
}
