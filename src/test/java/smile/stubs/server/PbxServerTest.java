/*
 * Starts one PbxServer on a free loopback port with a keystore file, then builds an HttpClient
 * whose TLS trust comes from that same keystore, so both tests can reach the server over wss and
 * https. The SIP test sends raw REGISTER text over a WebSocket and reads replies from a queue the
 * listener fills, doing the 401 challenge and digest answer in register. The command test POSTs
 * JSON to /command and reads the JSON reply. Both tests rely on the static server and http that
 * start sets up once for the class.
 */
package smile.stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.smile.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.smile.telephony.sip.header.WWWAuthenticateHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Response;

/**
 * The stand-in on a free loopback port, spoken to at the wire level, trusting its keystore.
 */
public class PbxServerTest
{
    /**
     * Shared by every test: start creates it and stop shuts it down, once per class.
     */
    private static PbxServer server;
    private static HttpClient http;

    @BeforeClass
    public static void start() throws Exception
    {
        File keystore = new File("target/pbx-stub.jks");
        server = new PbxServer(new File("stubs/smile/stubs/server/users.txt"));
        // Port 0 lets the system pick a free port, and getPort reports it for every URI below. The
        // keystore is read only after this call.
        server.start(0, keystore);
        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream in = new FileInputStream(keystore);
        // A null password makes KeyStore.load skip the integrity check, so only the certificates
        // are needed here.
        ks.load(in, null);
        in.close();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // There are no key managers, so the client shows no certificate. The trust managers accept
        // a server chain only if it is found in the loaded keystore.
        ssl.init(null, tmf.getTrustManagers(), null);
        http = HttpClient.newBuilder().sslContext(ssl).build();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    @Test
    public void registerAnswersWrongPasswordForbiddenAndRightOneOk() throws Exception
    {
        // The listener runs on the client's threads and puts each whole text message here. The
        // test thread takes them off with timed polls.
        final BlockingQueue frames = new LinkedBlockingQueue();
        WebSocket ws = http.newWebSocketBuilder().subprotocols("sip.smile-soft.com")
            .buildAsync(URI.create("wss://127.0.0.1:" + server.getPort() + "/"), new WebSocket.Listener() {
                // Collects the fragments of one message until the last one arrives.
                StringBuffer text = new StringBuffer();

                public CompletionStage onText(WebSocket ws, CharSequence data, boolean last)
                {
                    text.append(data);
                    if (last)
                    {
                        frames.add(text.toString());
                        text = new StringBuffer();
                    }
                    // The WebSocket delivers only as many messages as have been requested. Without
                    // this, the second reply would never arrive and the poll would time out.
                    ws.request(1);
                    return null;
                }
            }).get(10, TimeUnit.SECONDS);
        // Each call uses two CSeq numbers (1 then 2, later 3 then 4), so CSeq keeps rising within
        // the single Call-ID reg1.
        assertEquals("Forbidden", register(ws, frames, 1, "wrong").getReasonPhrase());
        Response ok = register(ws, frames, 3, "secret1001");
        assertEquals(200, ok.getStatusCode());
        assertTrue(ok.getHeader("Contact").getValue().contains("sip:1001@127.0.0.1:5999"));
    }

    /** A REGISTER, its 401 challenge, and the REGISTER with the digest of password. */
    private static Response register(WebSocket ws, BlockingQueue frames, int cseq, String password) throws Exception
    {
        // The same string is both the Request-URI and the digest uri, and the two must match for
        // the server's check.
        String uri = "sip:127.0.0.1:" + server.getPort() + ";transport=WSS";
        // The branch and tag come from cseq, so each call starts a new transaction. Content-Length
        // is left off so that an Authorization header can be added before the blank line.
        String request = "REGISTER " + uri + " SIP/2.0\r\nVia: SIP/2.0/WSS 127.0.0.1:5999;branch=z9hG4bK" + cseq
            + "\r\nMax-Forwards: 70\r\nFrom: <sip:1001@127.0.0.1>;tag=" + cseq + "\r\nTo: <sip:1001@127.0.0.1>"
            + "\r\nCall-ID: reg1\r\nCSeq: " + cseq + " REGISTER\r\nContact: <sip:1001@127.0.0.1:5999;transport=WSS>"
            + "\r\nExpires: 600\r\n";
        ws.sendText(request + "Content-Length: 0\r\n\r\n", true).get();
        // Waits up to 10 seconds for the challenge frame.
        Response challenge = (Response) Message.parseMessage((String) frames.poll(10, TimeUnit.SECONDS));
        assertEquals(401, challenge.getStatusCode());
        WWWAuthenticateHeader auth = (WWWAuthenticateHeader) challenge.getHeader("WWW-Authenticate");
        // HA1 = MD5(username:realm:password), with user 1001 as in the From header.
        String ha1 = md5("1001:" + auth.getRealm() + ":" + password);
        // With qop=auth the answer is MD5(HA1:nonce:nc:cnonce:qop:HA2), where HA2 =
        // MD5(REGISTER:uri). nc 00000001 and cnonce c1 must match the values sent in the header
        // below.
        String response = md5(ha1 + ":" + auth.getNonce() + ":00000001:c1:auth:" + md5("REGISTER:" + uri));
        // Raises the CSeq, for example from 1 to 2, and adds the credentials after Expires.
        request = request.replace("CSeq: " + cseq, "CSeq: " + (cseq + 1)) + "Authorization: Digest username=\"1001\", realm=\""
            + auth.getRealm() + "\", nonce=\"" + auth.getNonce() + "\", uri=\"" + uri + "\", response=\"" + response
            + "\", algorithm=MD5, qop=auth, cnonce=\"c1\", nc=00000001\r\n";
        ws.sendText(request + "Content-Length: 0\r\n\r\n", true).get();
        return (Response) Message.parseMessage((String) frames.poll(10, TimeUnit.SECONDS));
    }

    private static String md5(String s) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        // Masking with 0xff stops sign extension: byte -1 gives "ff", not "ffffffff". %02x keeps a
        // leading zero, so the result is 32 lowercase hex digits.
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    @Test
    public void preLoginCommandReturnsMapOrError() throws Exception
    {
        HttpResponse found = command("{\"method\":\"findLogin\",\"params\":{\"login\":\"1002\"}}");
        assertEquals(200, found.statusCode());
        assertEquals("Bob Baker", new JSONObject((String) found.body()).getMap().get("name"));
        HttpResponse missing = command("{\"method\":\"findLogin\",\"params\":{\"login\":\"9999\"}}");
        // An unknown login gets status 400 and a body whose error object has message NotFound.
        assertEquals(400, missing.statusCode());
        Map error = (Map) new JSONObject((String) missing.body()).getMap().get("error");
        assertEquals("NotFound", error.get("message"));
    }

    private static HttpResponse command(String body) throws Exception
    {
        return http.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + server.getPort() + "/command"))
            .POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json").build(),
            HttpResponse.BodyHandlers.ofString());
    }
}
