/*
 * Stand-in for the PBX/UC server (see README, "Stand-ins"): its call control. Every call passes
 * through here as a back-to-back user agent: each client talks to this server in a dialog of its
 * own (a leg), and the SDP of one leg is handed to the other untouched, so RTP flows directly
 * between the clients. Where a call changes parties the server re-INVITEs the legs: hold and
 * resume by the hook flash, blind and attended transfer, pickup and push calls. Conferences,
 * barge-in and monitoring are answered from a focus that mixes the parties' audio.
 */
package smile.stubs.server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderFactory;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

/**
 * The PBX of PBX mode. A client signals and the PBX acts and reports back: the hook flash (INFO
 * "Signal=!") holds the far end and is answered "Signal=h", the next flash resumes ("Signal=~"),
 * a flash followed by digits and a closing flash calls the number on the transferor's leg, and the
 * held party talks with it once the transferor hangs up; REFER with Replaces joins the far ends of
 * a client's two calls. Users hear of their lines in {@code state} events (dialed, alerted,
 * connected, disconnected) and of the others' call state (6 dialling, 7 ringing, 8 connected).
 */
class Pbx
{
    /** Branches of this server's own requests start so. */
    static final String BRANCH = "z9hG4bKp";
    private static final HeaderFactory headers = new HeaderFactory();

    private final PbxServer server;
    private final Map legs = Collections.synchronizedMap(new HashMap());    // Call-ID -> Leg
    private final Map waiting = Collections.synchronizedMap(new HashMap()); // branch -> queue of its responses
    private final Map rooms = Collections.synchronizedMap(new HashMap());   // conference id -> Focus
    /** Changes of parties run one after another, apart from the network's threads. */
    private final ExecutorService control = Executors.newSingleThreadExecutor();
    private final Random random = new Random();
    private DatagramSocket sink;

    Pbx(PbxServer server)
    {
        this.server = server;
    }

    /** One dialog between this server and a client. */
    class Leg
    {
        final SipProxy.Peer peer;
        final String user, callId, tag, local, remote;
        final boolean incoming;
        String remoteTag, target, agent, sdp, party, call;
        String assists;             // the user an initCall placed this leg for
        Request invite;             // the client's INVITE while unanswered
        String inviteBranch;
        int cseq, inviteCseq;
        boolean answered, alerted, ended, flash;
        Leg other, parked, caller;  // talks with, holds, is rung for
        Leg heir;                   // takes the answer of a transfer whose transferor hung up
        Focus focus;                // the conference it is in
        List forks = new ArrayList();
        StringBuffer digits = new StringBuffer();

        /** The leg of a client's INVITE. */
        Leg(SipProxy.Peer peer, Request rq)
        {
            this.peer = peer;
            user = SipProxy.user(rq.getFrom().getAddress().getURI());
            callId = rq.getCallId();
            tag = Integer.toHexString(random.nextInt());
            local = "<" + rq.getTo().getAddress().getURI() + ">";
            remote = "<" + rq.getFrom().getAddress().getURI() + ">";
            remoteTag = rq.getFrom().getTag();
            Header contact = rq.getHeader("Contact");
            target = contact != null ? ((ContactHeader) contact).getAddress().getURI().toString() : remote;
            incoming = true;
            invite = rq;
            call = callId;
            update(rq);
        }

        /** A leg this server calls a user's client on, as from caller. */
        Leg(SipProxy.Peer peer, String user, String caller)
        {
            this.peer = peer;
            this.user = user;
            callId = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
            tag = Integer.toHexString(random.nextInt());
            local = "<sip:" + caller + "@127.0.0.1:" + server.getPort() + ">";
            remote = "<sip:" + user + "@127.0.0.1:" + server.getPort() + ">";
            target = String.valueOf(peer.contacts.get(user));
            incoming = false;
            party = caller;
        }

        /** Takes the client's SDP and User-Agent from a message of it. */
        void update(Message m)
        {
            if (m.getContentBytes() != null && m.getContentBytes().length > 0)
                sdp = new String(m.getContentBytes(), StandardCharsets.UTF_8);
            Header ua = m.getHeader("User-Agent");
            if (ua == null)
                ua = m.getHeader("Server");
            if (ua != null)
                agent = ua.getValue();
        }
    }

    /** A new INVITE, or a request in the dialog of a leg. */
    boolean owns(Request rq)
    {
        return rq.getMethod().equals("INVITE") && rq.getTo().getTag() == null || legs.containsKey(rq.getCallId());
    }

    void request(SipProxy.Peer from, final Request rq)
    {
        String method = rq.getMethod();
        final Leg leg = (Leg) legs.get(rq.getCallId());
        if (leg == null)
        {
            final Leg a = new Leg(from, rq);
            legs.put(a.callId, a);
            respond(a, rq, 100, null);
            start(new Runnable() {
                public void run()
                {
                    route(a, SipProxy.user(rq.getRequestURI()));
                }
            });
        }
        else if (method.equals("ACK"))
            leg.update(rq);
        else if (method.equals("CANCEL"))
        {
            respond(leg, rq, 200, null);
            cancel(leg);
        }
        else if (method.equals("BYE"))
        {
            respond(leg, rq, 200, null);
            if (!leg.ended)
                run(new Runnable() {
                    public void run()
                    {
                        hangup(leg);
                    }
                });
        }
        else if (method.equals("INFO") && contentType(rq).equals("application/dtmf-relay") && !leg.ended)
        {
            respond(leg, rq, 200, null);
            String text = new String(rq.getContentBytes(), StandardCharsets.UTF_8);
            int n = text.indexOf("Signal=");
            if (n != -1 && text.length() > n + 7)
                digit(leg, text.charAt(n + 7), text);
        }
        else if (method.equals("REFER"))
            refer(leg, rq);
        else if (method.equals("INFO") && leg.focus != null)
            respond(leg, rq, 200, contentType(rq).equals("application/media_control+xml")
                ? leg.focus.control(new String(rq.getContentBytes(), StandardCharsets.UTF_8)) : null, contentType(rq));
        else if ((method.equals("INVITE") || method.equals("UPDATE") || method.equals("INFO")) && !leg.ended)
        {
            if (!method.equals("INFO"))
                leg.update(rq);
            start(new Runnable() {
                public void run()
                {
                    relay(leg, rq);
                }
            });
        }
        else
            respond(leg, rq, leg.ended ? 481 : 200, null);
    }

    /** A connection closed: its calls are hung up. */
    void closed(SipProxy.Peer peer)
    {
        for (Iterator it = new ArrayList(legs.values()).iterator(); it.hasNext(); )
        {
            final Leg leg = (Leg) it.next();
            if (leg.peer == peer && !leg.ended)
                run(new Runnable() {
                    public void run()
                    {
                        hangup(leg);
                    }
                });
        }
    }

    /** A response to a request of this server. */
    void response(Response rs)
    {
        if ("CANCEL".equals(rs.getCSeq().getMethod()))
            return; // the INVITE's 487 follows in the same branch
        String branch = ((ViaHeader) rs.getHeader("Via")).getBranch();
        BlockingQueue q = (BlockingQueue) (rs.getStatusCode() >= 200 ? waiting.remove(branch) : waiting.get(branch));
        if (q != null)
            q.add(rs);
    }

    // ------------------------------------------------------------------ calls

    /** Finds what a client dialled and rings it; what it cannot reach gets an error. */
    private void route(Leg a, String dialed)
    {
        dialed = server.service.route(a.user, dialed);
        if (dialed == null || dialed.equals("503"))
        {
            fail(a, dialed == null ? 404 : 503);
            return;
        }
        if (dialed.startsWith("PICKUP*"))
        {
            pickup(a, dialed.substring(7));
            return;
        }
        if (dialed.startsWith("OVERRIDE**") || dialed.startsWith("MONITOR**"))
        {
            bargein(a, dialed.substring(dialed.indexOf("**") + 2), dialed.startsWith("MONITOR"));
            return;
        }
        String conf = dialed.startsWith("CONFERENCE*") || dialed.startsWith("VIDEOCONFERENCE*")
            ? dialed.substring(dialed.indexOf('*') + 1) : null;
        if (conf != null && !rooms.containsKey(conf) && !server.service.hasConference(conf))
        {
            fail(a, 404);
            return;
        }
        boolean push = dialed.startsWith("P");
        List users = server.service.sessionParties(push ? dialed.substring(1) : conf != null ? null : dialed, a.user);
        if (conf != null || users != null && !push)
        {
            join(a, conf != null ? conf : dialed, users);
            return;
        }
        if (users == null)
        {
            if (server.service.password(dialed) == null)
            {
                fail(a, 404);
                return;
            }
            users = Collections.singletonList(dialed);
            a.party = dialed;
            lineState(a, "dialed");
        }
        server.service.callStarted(a.callId, a.user, (String) users.get(0));
        ring(a, users, a.user);
    }

    /**
     * Calls the users' clients from leg a with a's SDP; the first to answer talks with a, the
     * others are cancelled. A client's INVITE on a gets the answer or the last failure; a leg that
     * already talks (a transfer) is re-INVITEd with the answer's SDP, or back to its held party.
     */
    private void ring(Leg a, List users, String caller)
    {
        BlockingQueue q = new LinkedBlockingQueue();
        for (Iterator it = users.iterator(); it.hasNext(); )
        {
            String user = (String) it.next();
            SipProxy.Peer peer = server.sip.peer(user);
            if (peer == null || user.equals(a.user))
                continue;
            Leg b = new Leg(peer, user, caller);
            b.caller = a;
            b.call = a.call;
            legs.put(b.callId, b);
            a.forks.add(b);
            send(b, "INVITE", a.sdp, q);
        }
        if (a.forks.isEmpty())
        {
            failed(a, 480);
            return;
        }
        Leg winner = null;
        int last = 480;
        while (!a.forks.isEmpty())
        {
            Response rs = poll(q, 180);
            if (rs == null)
            {
                cancel(a);
                break;
            }
            Leg b = (Leg) legs.get(rs.getCallId());
            int code = rs.getStatusCode();
            if (code < 200)
            {
                if (code > 100 && !b.alerted)
                {
                    b.alerted = true;
                    if (a.invite != null)
                        respond(a, a.invite, 180, null);
                    lineState(b, "alerted");
                }
                continue;
            }
            a.forks.remove(b);
            b.remoteTag = rs.getTo().getTag();
            ack(b, rs);
            if (code >= 300)
            {
                end(b);
                last = code;
                continue;
            }
            b.update(rs);
            Header contact = rs.getHeader("Contact");
            if (contact != null)
                b.target = ((ContactHeader) contact).getAddress().getURI().toString();
            b.answered = true;
            Leg from = a.ended ? a.heir : a;
            if (winner != null || from == null || from.ended || b.ended) // another answered, the caller gave up, or a pickup took it
            {
                end(b);
                send(b, "BYE", null, null);
                continue;
            }
            winner = b;
            cancelForks(a);
            answered(from, b);
        }
        if (winner == null)
            failed(a, last);
    }

    /** b answered the call of a: they talk. */
    private void answered(final Leg a, final Leg b)
    {
        a.party = b.user;
        b.party = a.user;
        if (a.invite != null)
        {
            respond(a, a.invite, 200, b.sdp);
            a.invite = null;
            a.answered = true;
            a.other = b;
            b.other = a;
            server.service.callAnswered(a.call);
        }
        else
            run(new Runnable() { // a transfer: the transferor, or its held party, hears the new party
                public void run()
                {
                    connect(a, b);
                    if (a.parked != null)
                        info(a, "~");
                }
            });
        lineState(a, "connected");
        lineState(b, "connected");
    }

    /**
     * Nobody answered a: a client's INVITE gets the code, a transferor goes back to its held
     * party, the held party of a transferor gone is hung up.
     */
    private void failed(final Leg a, int code)
    {
        if (a.invite != null)
        {
            fail(a, code);
            server.service.callEnded(a.call, SipProxy.cause(code), false);
        }
        else if (a.ended && a.heir != null)
            bye(a.heir);
        else if (a.parked != null && !a.ended)
            run(new Runnable() {
                public void run()
                {
                    resume(a);
                }
            });
    }

    private void fail(Leg a, int code)
    {
        if (a.invite != null)
            respond(a, a.invite, code, null);
        a.invite = null;
        end(a);
    }

    /** The caller gave up before an answer: its INVITE gets 487, the legs rung for it are cancelled. */
    private void cancel(Leg a)
    {
        if (a.invite != null)
        {
            fail(a, 487);
            server.service.callEnded(a.call, 16, false);
        }
        cancelForks(a);
    }

    private void cancelForks(Leg a)
    {
        for (Iterator it = new ArrayList(a.forks).iterator(); it.hasNext(); )
        {
            Leg b = (Leg) it.next();
            send(b, "CANCEL", null, null, null, b.inviteBranch);
        }
    }

    /**
     * A client hung up. A transferor that holds one party and talks with another leaves the two
     * talking; a party that talks with a transferor gives it back its held party; a party of a
     * call's focus leaves the others talking while two remain; everybody else of the call is hung up.
     */
    private void hangup(Leg x)
    {
        Leg y = x.other, p = x.parked;
        Focus f = x.focus;
        if (f != null && f.call && (y != null || f.legs().size() <= 2))
            for (Iterator it = f.legs().iterator(); it.hasNext(); ) // the call barged in on, or a party left alone, ends
            {
                Leg l = (Leg) it.next();
                if (l != x)
                    bye(l);
            }
        if (y == null && p != null && !x.forks.isEmpty())
        {
            x.heir = p; // a transfer still ringing goes on for the held party
            p = null;
        }
        else
            cancelForks(x);
        end(x);
        server.service.callEnded(x.call, 16, true);
        if (f != null && f.call)
            parties(f);
        if (y != null && p != null)
        {
            connect(p, y);
            lineState(p, "connected");
            lineState(y, "connected");
        }
        else if (y != null && y.parked != null)
            resume(y);
        else
        {
            if (y != null)
                bye(y);
            if (p != null)
                bye(p);
        }
        for (Iterator it = new ArrayList(legs.values()).iterator(); it.hasNext(); )
        {
            Leg l = (Leg) it.next();
            if (l.parked == x)
            {
                l.parked = null;
                if (l.other == null)
                    bye(l);
            }
        }
    }

    /** Ends a leg: it talks with nobody any more, and its user hears of it. */
    private void end(Leg x)
    {
        if (x.ended)
            return;
        x.ended = true;
        if (x.focus != null)
        {
            x.focus.remove(x);
            if (x.focus.legs().isEmpty() && rooms.values().remove(x.focus) && x.focus.call && server.service.hasConference(x.focus.id))
                server.call(x.user, UcService.map("method", "conferenceClose", "params", UcService.map("id", x.focus.id)), null);
        }
        if (x.other != null && x.other.other == x)
            x.other.other = null;
        x.other = null;
        x.parked = null;
        if (x.party != null)
            lineState(x, "disconnected");
    }

    /** Hangs up a leg; one this server still rings is cancelled. */
    private void bye(Leg x)
    {
        if (!x.ended)
        {
            end(x);
            if (x.answered || x.incoming)
                send(x, "BYE", null, null);
            else
                send(x, "CANCEL", null, null, null, x.inviteBranch);
        }
    }

    // ------------------------------------------------------------------ the hook flash

    /**
     * A digit of a client. A flash holds the far end; the next flash resumes, or, after digits,
     * calls them on this leg. Other digits go on to the far end as they came.
     */
    private void digit(final Leg b, char c, final String text)
    {
        if (c == '!')
            run(new Runnable() {
                public void run()
                {
                    flash(b);
                }
            });
        else if (b.focus != null)
            return;
        else if (b.flash)
        {
            if (Character.isDigit(c) || c == '*' || c == '#')
                b.digits.append(c);
        }
        else if (b.other != null)
            start(new Runnable() {
                public void run()
                {
                    transact(b.other, "INFO", "application/dtmf-relay", text);
                }
            });
    }

    private void flash(final Leg b)
    {
        if (!b.flash)
        {
            Leg a = b.other;
            if (a == null || b.parked != null)
                return;
            b.flash = true;
            b.digits.setLength(0);
            b.parked = a;
            b.other = null;
            a.other = null;
            offer(a, holdSdp());
            offer(b, holdSdp());
            // Transfer digits follow a flash at once; only a plain hold is answered.
            start(new Runnable() {
                public void run()
                {
                    sleep(1000);
                    if (b.flash && b.digits.length() == 0 && !b.ended)
                        info(b, "h");
                }
            });
        }
        else if (b.digits.length() == 0)
            resume(b);
        else
        {
            final String number = b.digits.toString();
            b.flash = false;
            b.digits.setLength(0);
            start(new Runnable() {
                public void run()
                {
                    if (server.sip.peer(number) == null)
                        failed(b, 404);
                    else
                        ring(b, Collections.singletonList(number), b.user);
                }
            });
        }
    }

    /** A leg talks again with the party it holds. */
    private void resume(Leg b)
    {
        b.flash = false;
        Leg a = b.parked;
        b.parked = null;
        if (a != null && !a.ended)
            connect(b, a);
        info(b, "~");
    }

    /**
     * REFER with Replaces on one of a client's calls, naming its other call: the far ends of the
     * two and the client, on the referring call, talk in a focus, a conference of the server of
     * the client's (or the focus the referring call is in); the client hangs up the other.
     */
    private void refer(final Leg x, Request rq)
    {
        Header refer = rq.getHeader("Refer-To");
        String to = refer == null ? "" : refer.getValue();
        int n = to.indexOf("Replaces=");
        final Leg y = n == -1 ? null : (Leg) legs.get(decode(to.substring(n + 9).replaceFirst("[;>].*", "")));
        final Leg a = x.other != null ? x.other : x.parked;
        final Leg c = y == null ? null : y.other != null ? y.other : y.parked;
        if (a == null && x.focus == null || c == null || a == c)
        {
            respond(x, rq, a == null || y == null ? 481 : 488, null);
            return;
        }
        respond(x, rq, 202, null);
        run(new Runnable() {
            public void run()
            {
                transact(x, "NOTIFY", "message/sipfrag;version=2.0", "SIP/2.0 200 OK\r\n");
                x.other = x.parked = y.other = y.parked = c.other = null;
                x.flash = y.flash = false;
                if (a == null) // the referring call is in a focus already: the other's party joins it
                {
                    enter(x.focus, c);
                    parties(x.focus);
                    return;
                }
                a.other = null;
                Focus f = new Focus(x.callId, true);
                rooms.put(f.id, f);
                enter(f, a);
                enter(f, c);
                enter(f, x);
                parties(f);
                server.call(x.user, UcService.map("method", "conferenceCreated", "params", UcService.map("id", f.id,
                    "parties", Arrays.asList(new String[] {x.user, c.user, a.user}))), null);
            }
        });
    }

    /** %XX escapes of a Replaces header value. */
    private static String decode(String s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == '%' && i + 2 < s.length())
            {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else
                sb.append(s.charAt(i));
        return sb.toString();
    }

    // ------------------------------------------------------------------ pickup

    /** Takes a call that rings at number: the ringing stops there and the caller talks with p. */
    private void pickup(Leg p, String number)
    {
        Leg b = null;
        for (Iterator it = new ArrayList(legs.values()).iterator(); it.hasNext(); )
        {
            Leg l = (Leg) it.next();
            if (number.equals(l.user) && !l.incoming && !l.answered && !l.ended && l.caller != null && l.caller.invite != null)
                b = l;
        }
        if (b == null)
        {
            fail(p, 404);
            return;
        }
        Leg a = b.caller;
        a.forks.remove(b);
        send(b, "CANCEL", null, null, null, b.inviteBranch);
        end(b);
        respond(p, p.invite, 200, a.sdp);
        p.invite = null;
        p.answered = true;
        p.call = a.call;
        p.party = a.user;
        answered(a, p);
    }

    // ------------------------------------------------------------------ conferences

    /**
     * A client joins a conference of the focus (made on first use); a call to a group session
     * makes it a conference of the server and calls the session's other signed-in members in.
     */
    private void join(Leg a, String id, List users)
    {
        Focus f;
        synchronized (rooms)
        {
            f = (Focus) rooms.get(id);
            if (f == null)
                rooms.put(id, f = new Focus(id, false));
        }
        if (users != null && !server.service.hasConference(id))
        {
            List parties = new ArrayList(users);
            parties.add(0, a.user);
            server.call(a.user, UcService.map("method", "conferenceCreated", "params", UcService.map("id", id, "parties", parties)), null);
        }
        answer(a, f, "CONFERENCE*" + id);
        for (Iterator it = users == null ? Collections.EMPTY_LIST.iterator() : users.iterator(); it.hasNext(); )
            callIn(f, (String) it.next());
    }

    /** Answers a client's INVITE from a new party of the focus. */
    private void answer(Leg a, Focus f, String party)
    {
        Focus.Member m = f.add(a);
        m.setRemote(a.sdp);
        a.focus = f;
        a.party = party;
        respond(a, a.invite, 200, m.sdp());
        a.invite = null;
        a.answered = true;
        lineState(a, "connected");
    }

    /** The focus calls a signed-in user into its conference. */
    private void callIn(final Focus f, final String user)
    {
        final SipProxy.Peer peer = server.sip.peer(user);
        if (peer == null)
            return;
        start(new Runnable() {
            public void run()
            {
                dial(f, new Leg(peer, user, "CONFERENCE*" + f.id));
            }
        });
    }

    /** Calls leg b from the focus; true once it answered. */
    private boolean dial(Focus f, Leg b)
    {
        Focus.Member m = f.add(b);
        b.focus = f;
        legs.put(b.callId, b);
        BlockingQueue q = new LinkedBlockingQueue();
        send(b, "INVITE", m.sdp(), q);
        Response rs;
        do
            rs = poll(q, 120);
        while (rs != null && rs.getStatusCode() < 200);
        if (rs == null)
            send(b, "CANCEL", null, null, null, b.inviteBranch);
        else
        {
            b.remoteTag = rs.getTo().getTag();
            b.answered = rs.getStatusCode() < 300;
            ack(b, rs);
        }
        if (rs == null || !b.answered || b.ended)
        {
            end(b);
            if (b.answered)
                send(b, "BYE", null, null);
            return false;
        }
        b.update(rs);
        m.setRemote(b.sdp);
        lineState(b, "connected");
        if (f.call)
            parties(f);
        return true;
    }

    /**
     * initCall of a user with a follow-me phone: the focus calls the phone, shown the number, and
     * once it answers the number; the user follows the phone's leg in state events.
     */
    void initCall(final String user, final String phone, final String number)
    {
        final SipProxy.Peer p = phone == null ? null : server.sip.peer(phone), q = server.sip.peer(number);
        if (p == null || q == null)
            return;
        start(new Runnable() {
            public void run()
            {
                Focus f = new Focus(Long.toHexString(random.nextLong()), true);
                rooms.put(f.id, f);
                Leg a = new Leg(p, phone, number);
                a.assists = user;
                if (dial(f, a) && !dial(f, new Leg(q, number, user)))
                    bye(a);
            }
        });
    }

    /**
     * dropCall of a user's line (line null: any call of the user, dropConnectedParty): the party
     * of that call (party null: the line's own leg) is hung up as by a BYE of its own.
     */
    void drop(final String user, final String line, final String party)
    {
        run(new Runnable() {
            public void run()
            {
                for (Iterator it = new ArrayList(legs.values()).iterator(); it.hasNext(); )
                {
                    Leg l = (Leg) it.next();
                    if (l.ended || !l.answered || !(l.user.equals(user) || user.equals(l.assists)) || line != null && !line.equals(l.callId))
                        continue;
                    List ps = party == null ? Collections.singletonList(l) : l.focus != null ? l.focus.legs() : Collections.singletonList(l.other);
                    for (Iterator i = ps.iterator(); i.hasNext(); )
                    {
                        Leg d = (Leg) i.next();
                        if (d != null && !d.ended && (party == null || party.equals(d.user)))
                        {
                            send(d, "BYE", null, null);
                            hangup(d);
                        }
                    }
                }
            }
        });
    }

    /** A conference of the server gained (1) or lost (2) a party: the focus calls it in or hangs it up. */
    void conferenceParty(String id, String user, int event)
    {
        Focus f = (Focus) rooms.get(id);
        if (f == null)
            return;
        if (event == 1)
            callIn(f, user);
        else
            conferenceClosed(id, user);
    }

    /** Hangs up the parties of a conference of the focus, or the one user. */
    void conferenceClosed(String id, String user)
    {
        Focus f = (Focus) rooms.get(id);
        for (Iterator it = f == null ? Collections.EMPTY_LIST.iterator() : f.legs().iterator(); it.hasNext(); )
        {
            Leg l = (Leg) it.next();
            if (user == null || user.equals(l.user))
                bye(l);
        }
        if (f != null && f.call)
            parties(f);
    }

    /**
     * Barge-in and monitoring: the call of the number moves into a focus of its own, and the
     * client dialling is answered from it; a monitor hears both and is not heard.
     */
    private void bargein(final Leg a, String number, final boolean monitor)
    {
        Leg t = null;
        for (Iterator it = new ArrayList(legs.values()).iterator(); it.hasNext(); )
        {
            Leg l = (Leg) it.next();
            if (number.equals(l.user) && l.answered && !l.ended && (l.other != null || l.focus != null))
                t = l;
        }
        if (t == null)
        {
            fail(a, 404);
            return;
        }
        final Leg target = t;
        final Focus f = t.focus != null ? t.focus : new Focus(a.callId, true);
        rooms.put(f.id, f);
        run(new Runnable() {
            public void run()
            {
                if (target.focus == null)
                {
                    enter(f, target.other);
                    enter(f, target);
                }
                answer(a, f, target.user);
                f.member(a).muted = monitor;
                parties(f);
            }
        });
    }

    /** A leg that talks moves into the focus. */
    private void enter(Focus f, Leg l)
    {
        Focus.Member m = f.add(l);
        l.focus = f;
        m.setRemote(offer(l, m.sdp()));
    }

    /** Each party of a focus hears whom it talks with: the others heard, comma-separated. */
    private void parties(Focus f)
    {
        List ls = f.legs();
        for (Iterator it = ls.iterator(); it.hasNext(); )
        {
            Leg l = (Leg) it.next();
            StringBuffer sb = new StringBuffer();
            for (Iterator i = ls.iterator(); i.hasNext(); )
            {
                Leg o = (Leg) i.next();
                if (o != l && !f.member(o).muted)
                    sb.append(sb.length() > 0 ? "," : "").append(o.user);
            }
            if (sb.length() > 0 && !sb.toString().equals(l.party)) // one alone keeps its party
            {
                l.party = sb.toString();
                lineState(l, "connected");
            }
        }
    }

    // ------------------------------------------------------------------ media

    /** Two legs talk: x gets y's SDP, y gets x's answer. */
    private void connect(Leg x, Leg y)
    {
        x.other = y;
        y.other = x;
        x.party = y.user;
        y.party = x.user;
        String sdp = offer(x, y.sdp);
        if (sdp != null)
            offer(y, sdp);
    }

    /** A re-INVITE with the SDP; the client's answer, or null. */
    private String offer(Leg leg, String sdp)
    {
        Response rs = transact(leg, "INVITE", "application/sdp", sdp);
        if (rs == null || rs.getStatusCode() != 200)
            return null;
        leg.update(rs);
        return leg.sdp;
    }

    /**
     * SDP of the hold sink: a socket of this server that takes RTP and sends none, so the parties
     * of a held call hear nothing of each other.
     */
    private synchronized String holdSdp()
    {
        if (sink == null)
            try
            {
                sink = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
                start(new Runnable() {
                    public void run()
                    {
                        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                        while (!sink.isClosed())
                            try
                            {
                                sink.receive(p);
                            }
                            catch (Exception e)
                            {
                            }
                    }
                });
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + sink.getLocalPort()
            + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\n";
    }

    /**
     * A client's re-INVITE, UPDATE or INFO goes on to the far end, and the far end's answer comes
     * back; a held leg gets the sink's SDP.
     */
    private void relay(Leg x, Request rq)
    {
        Leg y = x.other;
        String method = rq.getMethod();
        Focus.Member m = x.focus == null ? null : x.focus.member(x);
        if (m != null)
        {
            boolean pcmu = method.equals("INFO") || x.sdp.matches("(?s).*m=audio \\d+ RTP/AVP( \\d+)* 0\\b.*");
            if (pcmu)
                m.setRemote(x.sdp);
            respond(x, rq, pcmu ? 200 : 488, method.equals("INFO") || !pcmu ? null : m.sdp());
            return;
        }
        if (y == null || !y.answered)
        {
            respond(x, rq, 200, method.equals("INFO") ? null : holdSdp());
            return;
        }
        Response rs = transact(y, method.equals("UPDATE") ? "INVITE" : method, contentType(rq),
            rq.getContentBytes() == null ? null : new String(rq.getContentBytes(), StandardCharsets.UTF_8));
        if (rs != null && !method.equals("INFO"))
            y.update(rs);
        String body = rs == null || rs.getContentBytes() == null ? null : new String(rs.getContentBytes(), StandardCharsets.UTF_8);
        respond(x, rq, rs == null ? 408 : rs.getStatusCode(), body, rs == null ? null : contentType(rs));
    }

    private void info(Leg leg, String signal)
    {
        transact(leg, "INFO", "application/dtmf-relay", "Signal=" + signal + "\r\n");
    }

    // ------------------------------------------------------------------ messages

    /** Tells a leg's user of its line (list dialed, alerted, connected or disconnected) and everybody of its call state. */
    private void lineState(Leg leg, String list)
    {
        int state = 0;
        synchronized (legs)
        {
            for (Iterator it = legs.values().iterator(); it.hasNext(); )
            {
                Leg l = (Leg) it.next();
                if (!l.ended && l.user.equals(leg.user))
                    state = Math.max(state, l.answered ? 8 : l.incoming ? 6 : 7);
            }
        }
        server.service.lineState(leg.user, leg.user, state, list, leg.callId, leg.party);
        if (leg.assists != null)
            server.service.lineState(leg.assists, leg.user, state, list, leg.callId, leg.party);
    }

    /** A request of this server on a leg and its final response (an INVITE's acknowledged), or null after 10 s. */
    private Response transact(Leg leg, String method, String type, String body)
    {
        BlockingQueue q = new LinkedBlockingQueue();
        if (!send(leg, method, type, body, q, null))
            return null;
        Response rs;
        do
            rs = poll(q, 10);
        while (rs != null && rs.getStatusCode() < 200);
        if (rs != null && method.equals("INVITE"))
            ack(leg, rs);
        return rs;
    }

    private boolean send(Leg leg, String method, String sdp, BlockingQueue q)
    {
        return send(leg, method, sdp == null ? null : "application/sdp", sdp, q, null);
    }

    /**
     * Sends a request of this server on a leg, in a new transaction or (CANCEL, the ACK of a
     * failure) in the INVITE's branch; its responses go to q.
     */
    private synchronized boolean send(Leg leg, String method, String type, String body, BlockingQueue q, String branch)
    {
        if (branch == null)
            branch = BRANCH + Long.toHexString(random.nextLong());
        int cseq = method.equals("CANCEL") || method.equals("ACK") ? leg.inviteCseq : ++leg.cseq;
        if (method.equals("INVITE"))
        {
            leg.inviteBranch = branch;
            leg.inviteCseq = cseq;
        }
        Leg partner = leg.other != null ? leg.other : leg.caller != null ? leg.caller : leg;
        StringBuffer m = new StringBuffer(method + " " + leg.target + " SIP/2.0\r\nVia: SIP/2.0/WSS 127.0.0.1:"
            + server.getPort() + ";branch=" + branch + "\r\nMax-Forwards: 70\r\nFrom: " + leg.local + ";tag=" + leg.tag
            + "\r\nTo: " + leg.remote + (leg.remoteTag != null && !method.equals("CANCEL") ? ";tag=" + leg.remoteTag : "")
            + "\r\nCall-ID: " + leg.callId + "\r\nCSeq: " + cseq + " " + method + "\r\nContact: <" + contact() + ">\r\n");
        if (partner.agent != null)
            m.append("User-Agent: " + partner.agent + "\r\n");
        if (method.equals("NOTIFY"))
            m.append("Event: refer\r\nSubscription-State: terminated;reason=noresource\r\n");
        if (body != null)
            m.append("Content-Type: " + type + "\r\n");
        m.append("\r\n");
        if (body != null)
            m.append(body);
        try
        {
            Message rq = Message.parseMessage(m.toString());
            if (q != null)
                waiting.put(branch, q);
            leg.peer.send(rq);
            return true;
        }
        catch (Exception e)
        {
            System.out.println("PBX " + method + " to " + leg.user + ": " + e);
            return false;
        }
    }

    /** The ACK of a response to this server's INVITE. */
    private void ack(Leg leg, Response rs)
    {
        if (rs.getStatusCode() >= 200 && "INVITE".equals(rs.getCSeq().getMethod()))
            send(leg, "ACK", null, null, null, rs.getStatusCode() < 300 ? null : leg.inviteBranch);
    }

    private void respond(Leg leg, Request rq, int code, String sdp)
    {
        respond(leg, rq, code, sdp, "application/sdp");
    }

    /** This server's response to a client's request on a leg; an INVITE's answer names this server as Contact. */
    private void respond(Leg leg, Request rq, int code, String body, String type)
    {
        try
        {
            if (rq.getTo().getTag() == null && code > 100)
                rq.getTo().setTag(leg.tag);
            Response rs;
            if (body == null)
                rs = rq.createResponse(code);
            else
            {
                String[] t = type.split("/", 2);
                rs = rq.createResponse(code, headers.createContentTypeHeader(t[0], t[1]), body.getBytes(StandardCharsets.UTF_8));
            }
            if (rq.getMethod().equals("INVITE") && code > 100 && code < 300)
            {
                rs.addHeader(headers.createHeader("Contact", "<" + contact() + ">"));
                Leg partner = leg.other != null ? leg.other : (Leg) (leg.forks.isEmpty() ? leg : leg.forks.get(0));
                if (partner.agent != null)
                    rs.addHeader(headers.createHeader("User-Agent", partner.agent));
            }
            leg.peer.send(rs);
        }
        catch (Exception e)
        {
            System.out.println("PBX " + code + " to " + leg.user + ": " + e);
        }
    }

    private String contact()
    {
        return "sip:127.0.0.1:" + server.getPort() + ";transport=WSS";
    }

    private static String contentType(Message m)
    {
        ContentTypeHeader t = (ContentTypeHeader) m.getHeader("Content-Type");
        return t == null ? "application/sdp" : t.getContentType() + "/" + t.getContentSubType();
    }

    private static Response poll(BlockingQueue q, int seconds)
    {
        try
        {
            return (Response) q.poll(seconds, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            return null;
        }
    }

    private static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }

    /** Runs a change of parties after the ones before it. */
    private void run(Runnable r)
    {
        control.execute(r);
    }

    private static void start(Runnable r)
    {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
