/*
 * Runs pairs of SipEndpoint instances, and small scripted peers on raw sockets, over loopback. The
 * tests cover calls, transfer, redundancy re-INVITE, MESSAGE with its responses and timeouts,
 * registration through a redirect and a proxy challenge, default-port routing, NOTIFY tags and SIP
 * over secure WebSocket. Listener turns the endpoint's callbacks into text events, which tests
 * wait for with a deadline. call() brings up a call between two endpoints and returns both ports
 * for the call-based tests to drive. Registrar and WssPeer read requests, record them and reply
 * with answer(), which echoes the request's dialog headers.
 */
package com.smile.telephony.sip;

import static org.junit.Assert.*;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.CallInfo;
import com.smile.telephony.DeviceListener;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.stack.WSMessageProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

import smile.util.MimeMessage;
import smile.web.client.SocketChannelTest;

/**
 * SIP endpoints talking on loopback through the whole stack: a call with audio, DTMF and BYE, a
 * transfer and a lost target called again, SIP MESSAGE and its timeout over UDP, registration, a
 * phone on the standard port, and MESSAGE over secure WebSocket to a trusted peer.
 */
public class SipEndpointTest {

    /** What an endpoint reports to its listener, as text */
    static class Listener implements DeviceListener {
        /**
         * Event strings are kept in arrival order; add and await both hold this object's monitor.
         */
        Vector events = new Vector();

        synchronized void add(String event) {
            events.add(event);
            // Wakes any waiting await so it rechecks at once instead of sitting out its 100 ms
            // slice.
            notifyAll();
        }

        synchronized boolean await(String event, long ms) throws InterruptedException {
            // Waits in slices of at most 100 ms until the event is present or the deadline passes.
            // The final check reports the state at exit, so an event that arrives at the last
            // moment still counts.
            for (long end = System.currentTimeMillis() + ms; !events.contains(event) && System.currentTimeMillis() < end; )
                wait(100);
            return events.contains(event);
        }

        public void incomingCallPresent() {
            add("call");
        }

        public void incomingCallRemoteAnswer() {}

        public void incomingCallLost(CallInfo info) {}

        public int processMessage(MimeMessage message) {
            add("message " + message.getSender() + " " + new String((byte[])message.getContent()));
            // Every MESSAGE is accepted with status 200.
            return 200;
        }

        public boolean processResponse(String id, int status) {
            add("response " + id + " " + status);
            return true;
        }

        public boolean processTimeout(String id) {
            add("timeout " + id);
            return true;
        }

        public void onRegistrationFound(String key) {}

        public boolean onRegistrationLost(String key) {
            return true;
        }
    }

    /** 1 s of a 1 kHz tone, 8 kHz 16-bit little-endian PCM */
    static byte[] tone() {
        // 8000 samples at 8 kHz is exactly 1 s, at two bytes per sample.
        byte[] pcm = new byte[16000];
        for (int i = 0; i < 8000; i++) {
            // 1 kHz at 8 kHz is 8 samples per cycle with a peak of 8000. For i = 2 the sample is
            // 8000 (0x1F40), stored as 0x40 then 0x1F.
            int s = (int)(8000 * Math.sin(2 * Math.PI * 1000 * i / 8000.0));
            pcm[2 * i] = (byte)s;
            pcm[2 * i + 1] = (byte)(s >> 8);
        }
        return pcm;
    }

    /** Number of mu-law bytes that are not silence (0xFF, 0x7F) */
    static int sound(byte[] ulaw) {
        int n = 0;
        for (int i = 0; i < ulaw.length; i++)
            if ((ulaw[i] & 0x7F) != 0x7F)
                n++;
        return n;
    }

    /** Alice on endpoint a calls Bob on endpoint b (PCMU 20 ms, DTMF by INFO); Bob answers: their ports */
    static SipPort[] call(SipEndpoint a, SipEndpoint b) throws Exception {
        Listener la = new Listener();
        final Listener lb = new Listener();
        a.setDeviceListener(la);
        b.setDeviceListener(lb);
        final SipPort pa = a.createPort("udp0"), pb = b.createPort("udp0");
        Hashtable props = new Hashtable();
        props.put("H323_CAPABILITIES", new int[] {0x0902}); // PCMU, 20 ms
        props.put("H323_PARAMETERS", new int[] {1, 60, 5000, 15000, 5000, 0x1000, 0, 0}); // DTMF by INFO
        assertTrue(pa.open() && pb.open());
        pa.setEndpointProperties(props);
        pb.setEndpointProperties(props);
        // This origin number is what Bob's port must report as the calling number at the end.
        pa.setOriginNumber("alice");
        final boolean[] answered = new boolean[1];
        // Bob answers on his own thread while Alice's makeCall and progressCall run on the test
        // thread. He waits for the incoming-call event, then calls waitCall, proceed, acceptCall
        // and answerCall in order, each of which must succeed before the next.
        Thread answer = new Thread() {
            public void run() {
                try {
                    lb.await("call", 5000);
                    if (pb.waitCall(0) == 1 && pb.proceed() && pb.acceptCall(1) == 1)
                        answered[0] = pb.answerCall(0);
                } catch (InterruptedException e) {}
            }
        };
        answer.start();
        // A call first reported ALERTED is followed by progressCall; either way it must end as
        // VOICE.
        String result = pa.makeCall("bob@127.0.0.1:" + b.getListenerPort(), 10, null);
        if ("ALERTED".equals(result))
            result = pa.progressCall(10);
        assertEquals("VOICE", result);
        // Joining the answer thread before checking answered ensures its result has been recorded.
        answer.join(5000);
        assertTrue(answered[0]);
        assertEquals("alice", pb.getCallingNumber());
        return new SipPort[] {pa, pb};
    }

    @Test
    public void callCarriesAudioBothWaysAndDtmfUntilBye() throws Exception {
        SipEndpoint a = new SipEndpoint("UDP"), b = new SipEndpoint("UDP");
        try {
            final SipPort[] ports = call(a, b);
            SipPort pa = ports[0], pb = ports[1];

            // PCMU both ways: each side plays a tone and records what the other one sends
            final AudioCodec pcmu = AudioCodec.getAudioCodec(9);
            final WavAudioFormat ulaw = AudioCodec.getWavAudioFormat(pcmu);
            final ByteArrayOutputStream[] heard = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
            Thread[] media = new Thread[4];
            // Each port starts playback and recording with PCMU, then gets one thread playing the
            // 1 s tone and one recording into its own buffer, so both directions run at the same
            // time.
            for (int i = 0; i < 2; i++) {
                final int n = i;
                assertTrue(ports[n].startPlayback(pcmu) && ports[n].startRecord(pcmu));
                media[2 * n] = new Thread() {
                    public void run() {
                        ports[n].play(new ByteArrayInputStream(tone()), null, 2, WavAudioFormat.PCM_LINEAR16);
                    }
                };
                media[2 * n + 1] = new Thread() {
                    public void run() {
                        // Recorded audio is kept as mu-law, the form that sound() counts.
                        ports[n].record(heard[n], null, 0, 2, ulaw);
                    }
                };
            }
            for (int i = 0; i < 4; i++)
                media[i].start();
            for (int i = 0; i < 4; i++)
                media[i].join(5000);
            // At 8 kHz mu-law is one byte per sample, so more than 4000 non-silent bytes is over
            // half a second of sound.
            assertTrue("B heard " + sound(heard[1].toByteArray()), sound(heard[1].toByteArray()) > 4000);
            assertTrue("A heard " + sound(heard[0].toByteArray()), sound(heard[0].toByteArray()) > 4000);

            // DTMF goes by INFO under the call's parameters, and the digit must reach Bob as
            // signal '5'.
            pa.sendDigits("5");
            assertEquals('5', pb.retriveSignal(3000));

            pa.dropCall(16);
            long end = System.currentTimeMillis() + 3000;
            while (!pb.isCallDisconnected() && System.currentTimeMillis() < end)
                Thread.sleep(50);
            assertTrue(pb.isCallDisconnected());
            assertEquals('\u001d', pb.retriveSignal(100));
        } finally {
            a.dispose();
            b.dispose();
        }
    }

    @Test
    public void joinWaitsPastTheTargetsTryingForItsOk() throws Exception {
        SipEndpoint a = new SipEndpoint("UDP"), b = new SipEndpoint("UDP");
        try {
            final SipPort[] ports = call(a, b);
            Thread target = new Thread() { // Bob takes the REFER: "100 Trying", then "200 OK"
                public void run() {
                    try {
                        if (ports[1].retriveSignal(5) != '\u001a') {
                            ports[1].sendDigits("h");
                            Thread.sleep(500);
                            ports[1].sendDigits("$");
                        }
                    } catch (InterruptedException e) {}
                }
            };
            target.start();
            // Alice's port is passed as both sides of the join.
            assertTrue(ports[0].joinCall(ports[0]));
        } finally {
            a.dispose();
            b.dispose();
        }
    }

    @Test
    public void lostTargetIsCalledAtItsRedundancyAddress() throws Exception {
        SipEndpoint a = new SipEndpoint("UDP"), b = new SipEndpoint("UDP");
        // Carol is a bare UDP socket on an ephemeral loopback port that only receives.
        DatagramSocket carol = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        try {
            SipPort[] ports = call(a, b);
            String target = "sip:carol@127.0.0.1:" + carol.getLocalPort();
            // Alice sends Bob application data under smile-redundancy-info that holds an INVITE
            // for Carol. The one-second sleep gives it time to reach Bob before his target is
            // declared lost.
            ports[0].sendApplicationData("smile-redundancy-info", "INVITE " + target + " SIP/2.0\r\n" +
                "Call-ID: rebuilt\r\nFrom: <sip:bob@127.0.0.1>;tag=1\r\nTo: <" + target + ">\r\nCSeq: 1 INVITE\r\n\r\n");
            Thread.sleep(1000);
            // Once his target is lost, Bob must send Carol an INVITE to the URI from that data,
            // carrying an SDP audio description.
            ports[1].onTargetLost();
            carol.setSoTimeout(5000);
            DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
            carol.receive(p);
            String invite = new String(p.getData(), 0, p.getLength(), "UTF-8");
            assertTrue(invite, invite.startsWith("INVITE " + target + " SIP/2.0\r\n"));
            assertTrue(invite, invite.contains("\r\nm=audio "));
        } finally {
            a.dispose();
            b.dispose();
            carol.close();
        }
    }

    @Test
    public void messageIsAnsweredAndTimesOutAtDeadAddress() throws Exception {
        SipEndpoint a = new SipEndpoint("UDP"), b = new SipEndpoint("UDP");
        try {
            Listener la = new Listener(), lb = new Listener();
            a.setDeviceListener(la);
            b.setDeviceListener(lb);
            byte[] text = "hello".getBytes("UTF-8");
            // sendMessage returns the id that the later response or timeout event names.
            String id = a.sendMessage(null, "bob@127.0.0.1:" + b.getListenerPort(), "alice", text, text.length, "text", "plain");
            assertTrue(lb.await("message alice hello", 5000));
            assertTrue(la.await("response " + id + " 200", 5000));

            // Binding an ephemeral port and closing it yields a loopback port with most likely no
            // listener, so the second MESSAGE gets no reply.
            DatagramSocket dead = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            int port = dead.getLocalPort();
            dead.close();
            id = a.sendMessage(null, "bob@127.0.0.1:" + port, "alice", text, text.length, "text", "plain");
            // The 40 s wait exceeds the 32 s that RFC 3261 sets as the default timeout of a
            // non-INVITE client transaction over UDP.
            assertTrue(la.await("timeout " + id, 40000));
        } finally {
            a.dispose();
            b.dispose();
        }
    }

    /** A SIP peer on UDP that answers each request with the next of its replies and keeps the requests */
    static class Registrar extends Thread {
        /**
         * Bound to an ephemeral loopback port: tests read its number to address the registrar and
         * close it when done.
         */
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        /**
         * Set before start; run answers exactly replies.length requests, the i-th with replies[i].
         */
        String[] replies;
        Vector requests = new Vector();

        Registrar() throws Exception {
            setDaemon(true);
        }

        public void run() {
            // Any exception, including one from the socket being closed in a test's cleanup, ends
            // the thread quietly.
            try {
                for (int i = 0; i < replies.length; i++) {
                    DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
                    socket.receive(p);
                    String request = new String(p.getData(), 0, p.getLength(), "UTF-8");
                    requests.add(request);
                    byte[] b = answer(request, replies[i]).getBytes("UTF-8");
                    // Each reply goes to the request's source address, so the endpoint's own port
                    // receives it.
                    socket.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                }
            } catch (Exception e) {}
        }
    }

    @Test
    public void registrationFollowsAUserlessRedirectAndAProxyChallenge() throws Exception {
        Registrar registrar = new Registrar();
        String server = "127.0.0.1:" + registrar.socket.getLocalPort();
        // The 302 gives a Contact with host and port but no user, the 407 demands Basic proxy
        // credentials, and the 200 completes registration; the endpoint has to pass through all
        // three.
        registrar.replies = new String[] {"302 Moved Temporarily\r\nContact: <sip:" + server + ">",
            "407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"", "200 OK"};
        registrar.start();
        SipEndpoint a = new SipEndpoint("UDP");
        try {
            a.register(server, "alice", "alice", "secret", 60, null, null, null, null, true, false, true);
            // The last request recorded is the one answered 200. Its Contact must carry user
            // alice, and its Proxy-Authorization must carry Basic credentials built from user and
            // password.
            String last = (String)registrar.requests.lastElement();
            assertTrue(last, last.matches("(?s).*\r\nContact: [^\r]*sip:alice@.*"));
            assertTrue(last, last.contains("\r\nProxy-Authorization: Basic " +
                Base64.getEncoder().encodeToString("alice:secret".getBytes("UTF-8")) + "\r\n"));
        } finally {
            // Cancelling names the same user and server as the registration, passed under these
            // property keys.
            Hashtable props = new Hashtable();
            props.put("h323.gk_login", "alice");
            props.put("h323.gatekeeper", server);
            a.cancelRegistration(props);
            a.dispose();
            registrar.socket.close();
        }
    }

    /** A phone on the standard SIP port of a host of its own */
    static final String PHONE = "127.0.0.31";

    @Test
    public void tcpRequestWithoutPortGoesToTheSipPort() throws Exception {
        // Binding 5060 on a loopback address of its own keeps the phone apart from sockets bound
        // on 127.0.0.1.
        ServerSocket phone = new ServerSocket(5060, 5, InetAddress.getByName(PHONE));
        SipEndpoint a = new SipEndpoint("TCP");
        try {
            phone.setSoTimeout(5000);
            byte[] text = "hello".getBytes("UTF-8");
            // The destination has no port, so the TCP connection must reach SIP's default port
            // 5060, and the request line carries transport=TCP.
            a.sendMessage(null, "bob@" + PHONE, "alice", text, text.length, "text", "plain");
            try (Socket s = phone.accept()) {
                assertEquals("MESSAGE sip:bob@" + PHONE + ";transport=TCP SIP/2.0", WssPeer.readLine(s.getInputStream()));
            }
        } finally {
            a.dispose();
            phone.close();
        }
    }

    @Test
    public void notifyOutsideADialogCarriesOnlyAFromTag() throws Exception {
        // The phone listens on UDP port 5060 of PHONE, the host named in the INVITE's Via and
        // From.
        DatagramSocket phone = new DatagramSocket(5060, InetAddress.getByName(PHONE));
        SipEndpoint a = new SipEndpoint("UDP");
        try {
            // An INVITE as the phone would send it, with a From tag but no To tag, is wrapped as
            // an incoming call for sendNotify.
            Request invite = (Request)Message.parseMessage("INVITE sip:alice@127.0.0.1 SIP/2.0\r\n" +
                "Via: SIP/2.0/UDP " + PHONE + ";branch=z9hG4bK1\r\nFrom: <sip:spa@" + PHONE + ">;tag=1\r\n" +
                "To: <sip:alice@127.0.0.1>\r\nCall-ID: 1\r\nCSeq: 1 INVITE\r\n\r\n");
            a.sendNotify(new SipCall(invite, null, SipCall.INCOMING, null), "x-spa-cti", "<spa-control/>",
                "application", "x-spa-control");
            phone.setSoTimeout(5000);
            DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
            phone.receive(p);
            String notify = new String(p.getData(), 0, p.getLength(), "UTF-8");
            // The NOTIFY's To header must carry no parameters at all, and From must end in a
            // hexadecimal tag.
            assertTrue(notify, notify.matches("(?s).*\r\nTo: [^\r;]*\r\n.*"));
            assertTrue(notify, notify.matches("(?s).*\r\nFrom: [^\r]*;tag=[0-9a-f]+\r\n.*"));
        } finally {
            a.dispose();
            phone.close();
        }
    }

    /** The response to a SIP request: the given status and headers, then its Via, From, To (tagged), Call-ID and CSeq */
    static String answer(String request, String reply) {
        // Example: for reply 200 OK and request header To: <sip:bob@h>, the response starts
        // SIP/2.0 200 OK, copies the Via, From, Call-ID and CSeq lines as they are, and gets To:
        // <sip:bob@h>;tag=peer.
        String response = "SIP/2.0 " + reply + "\r\n";
        // Header names are matched with exactly one space after the colon; any other spelling is
        // not copied.
        for (String h : request.split("\r\n"))
            if (h.matches("(Via|From|Call-ID|CSeq): .*"))
                response += h + "\r\n";
            else if (h.startsWith("To: "))
                response += h + ";tag=peer\r\n";
        // There is no body, so Content-Length 0 and the blank line end the message.
        return response + "Content-Length: 0\r\n\r\n";
    }

    /** A WebSocket server over TLS that answers each SIP request 200 and keeps the last one */
    static class WssPeer extends Thread {
        ServerSocket server;
        String protocol, request;

        /**
         * Loads the PKCS12 key store with password secret, opens a TLS server socket on an
         * ephemeral loopback port and starts serving, so the port is usable as soon as the
         * constructor returns.
         */
        WssPeer(File keyStore) throws Exception {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new FileInputStream(keyStore), "secret".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "secret".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            server = context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            setDaemon(true);
            start();
        }

        public void run() {
            // Serves one connection at a time until the server socket is closed. An error on a
            // connection drops only that connection.
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    String head = "", line;
                    // Reads the HTTP upgrade request headers up to the empty line.
                    while ((line = readLine(in)).length() > 0)
                        head += line + "\n";
                    String key = head.replaceAll("(?s).*Sec-WebSocket-Key: (\\S+).*", "$1");
                    protocol = head.replaceAll("(?s).*Sec-WebSocket-Protocol: (\\S+).*", "$1");
                    // The accept value follows RFC 6455: Base64 of the SHA-1 of the client key
                    // with the fixed GUID appended. The requested subprotocol is echoed back, and
                    // the test later checks it.
                    out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                        "Sec-WebSocket-Protocol: " + protocol + "\r\nSec-WebSocket-Accept: " +
                        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                            (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes())) + "\r\n\r\n").getBytes());
                    while (true) {
                        // The mask bit is dropped from the length byte, and end of stream or a
                        // close frame (opcode 8) ends the connection.
                        int b0 = in.read(), len = in.read() & 0x7F;
                        if (b0 < 0 || (b0 & 0x0F) == 8)
                            break;
                        // 126 means a 16-bit length follows; only lengths up to 65535 are read.
                        if (len == 126)
                            len = in.readUnsignedShort();
                        byte[] mask = new byte[4], data = new byte[len];
                        in.readFully(mask);
                        in.readFully(data);
                        // Client frames are masked: byte i is XORed with mask byte i mod 4.
                        for (int i = 0; i < len; i++)
                            data[i] ^= mask[i & 3];
                        request = new String(data, "UTF-8");
                        byte[] frame = answer(request, "200 OK").getBytes("UTF-8");
                        // Each reply is one unmasked final text frame (0x81) that always uses the
                        // 16-bit length form; a 300-byte response gets the header 0x81 126 0x01
                        // 0x2C.
                        out.write(new byte[] {(byte)0x81, 126, (byte)(frame.length >> 8), (byte)frame.length});
                        out.write(frame);
                    }
                } catch (Exception e) {}
            }
        }

        static String readLine(InputStream in) throws Exception {
            String line = "";
            // Reads byte by byte so nothing past the line is consumed, leaving the WebSocket
            // frames after the HTTP header intact. CR is dropped, and end of stream before LF
            // throws EOFException.
            for (int c; (c = in.read()) != '\n'; )
                if (c < 0)
                    throw new java.io.EOFException();
                else if (c != '\r')
                    line += (char)c;
            return line;
        }
    }

    @Test
    public void messageOverWssIsAnswered() throws Exception {
        File dir = new File("target/wss-peer");
        dir.mkdirs();
        File keys = new File(dir, "peer.p12"), trust = new File(dir, "trust.p12");
        // The two files then serve as the peer's key store and as the client's trust store.
        SocketChannelTest.selfSigned(keys, trust);
        WssPeer peer = new WssPeer(keys);
        SipEndpoint a = new SipEndpoint("WSS");
        try {
            Listener la = new Listener();
            a.setDeviceListener(la);
            byte[] text = "{\"method\":\"ping\"}".getBytes("UTF-8");
            String dest = "SERVER@127.0.0.1:" + peer.server.getLocalPort();
            // The trust settings are JVM-wide system properties, set before the send and cleared
            // again in finally.
            System.setProperty("javax.net.ssl.trustStore", trust.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "secret");
            String id = a.sendMessage(null, dest, "alice", text, text.length, "application", "json");
            assertTrue(la.await("response " + id + " 200", 5000));
            // The request URI keeps the uppercase user and adds transport=WSS, and the body
            // follows the blank line unchanged.
            assertTrue(peer.request, peer.request.startsWith("MESSAGE sip:" + dest + ";transport=WSS SIP/2.0\r\n"));
            assertTrue(peer.request.endsWith("\r\n\r\n{\"method\":\"ping\"}"));
            assertEquals(WSMessageProcessor.PROTOCOL_SIP, peer.protocol);
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            a.dispose();
            peer.server.close();
        }
    }
}
