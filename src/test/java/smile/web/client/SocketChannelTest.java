/*
 * Makes a self-signed certificate with the JDK's keytool and serves it from a TLS echo socket on
 * loopback. It checks that SocketChannel fails the handshake under default trust, then connects
 * and echoes once the javax.net.ssl.trustStore properties name the generated store. A second test
 * answers as an HTTP proxy and records the CONNECT line that SocketChannel sends for a ws URL with
 * no port.
 */
package smile.web.client;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

/**
 * TLS through SocketChannel is trusted as the JVM's default trust says: a self-signed server
 * certificate only once it is in the store named by javax.net.ssl.trustStore.
 */
public class SocketChannelTest {

    /**
     * Makes a self-signed key pair for localhost in keys and a store trusting it in trust
     * (PKCS12, password "secret").
     */
    public static void selfSigned(File keys, File trust) throws Exception {
        // The exported certificate is kept next to the key store, with .cer added to its name.
        File cert = new File(keys.getPath() + ".cer");
        // Old stores are removed first, since -genkeypair fails if the alias already exists.
        keys.delete();
        trust.delete();
        keytool("-genkeypair -alias server -keyalg RSA -keysize 2048 -dname CN=localhost -validity 2" +
            " -storetype PKCS12 -keystore " + keys + " -storepass secret -keypass secret");
        keytool("-exportcert -alias server -keystore " + keys + " -storepass secret -file " + cert);
        keytool("-importcert -noprompt -alias server -file " + cert + " -storetype PKCS12 -keystore " + trust + " -storepass secret");
    }

    private static void keytool(String args) throws Exception {
        // Arguments are split on single spaces, so none of these paths may contain a space.
        Process p = new ProcessBuilder((System.getProperty("java.home") + "/bin/keytool " + args).split(" "))
            .redirectErrorStream(true).start();
        // Drains the merged output so the process cannot block on a full pipe before waitFor.
        p.getInputStream().readAllBytes();
        // A nonzero exit fails the test, with the command's arguments as the message.
        assertEquals(args, 0, p.waitFor());
    }

    @Test
    public void tlsNeedsTheServerCertificateInTheTrustStore() throws Exception {
        File dir = new File("target/tls-server");
        dir.mkdirs();
        File keys = new File(dir, "server.p12"), trust = new File(dir, "trust.p12");
        selfSigned(keys, trust);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(keys), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // No trust managers are given, so this server asks nothing of its clients.
        context.init(kmf.getKeyManagers(), null, null);
        final ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread() {
            public void run() {
                // After server.close, accept throws. The catch swallows the exception and the loop
                // ends.
                while (!server.isClosed()) {
                    try (Socket s = server.accept()) {
                        InputStream in = s.getInputStream();
                        for (int c; (c = in.read()) != -1; )
                            s.getOutputStream().write(c);
                    } catch (Exception e) {}
                }
            }
        };
        // A daemon thread cannot keep the JVM alive if the socket is never closed.
        echo.setDaemon(true);
        echo.start();
        // The third argument is null, so no proxy is used.
        HttpRequest request = new HttpRequest("GET", "https://127.0.0.1:" + server.getLocalPort() + "/", null);
        try {
            try {
                // Default trust does not hold the self-signed certificate, so construction must
                // fail in the handshake.
                new SocketChannel(request);
                fail("untrusted certificate accepted");
            } catch (SSLHandshakeException e) {}
            // These are set only after the failing attempt, so that attempt sees default trust.
            System.setProperty("javax.net.ssl.trustStore", trust.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "secret");
            SocketChannel channel = new SocketChannel(request);
            channel.write("ping".getBytes());
            byte[] answer = new byte[4];
            // A read may return fewer bytes than asked, so this loops until all four have arrived.
            for (int n = 0; n < 4; )
                n += channel.read(answer, n, 4 - n);
            assertEquals("ping", new String(answer));
            // An https URL reports the protocol as wss.
            assertEquals("wss", channel.getProtocol());
            channel.close();
        } finally {
            // Cleared in finally so that other tests get default trust again.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            server.close();
        }
    }

    @Test
    public void proxyTunnelToAHostWithoutPortNamesTheDefaultPort() throws Exception {
        final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // An array, so the thread can hand the line back to the test.
        final String[] connect = new String[1];
        Thread answer = new Thread() {
            public void run() {
                try (Socket s = proxy.accept()) {
                    connect[0] = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    // A bare 200 reply is enough to complete the tunnel setup.
                    s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                } catch (Exception e) {}
            }
        };
        answer.start();
        try {
            // The URL has no port. The third argument sends the connection through the local
            // proxy.
            new SocketChannel(new HttpRequest("GET", "ws://example.org/", "127.0.0.1:" + proxy.getLocalPort())).close();
            // Joining makes sure connect[0] has been written, and is visible to this thread,
            // before the assert.
            answer.join();
            // With no port in a ws URL, the CONNECT line names port 80.
            assertEquals("CONNECT example.org:80 HTTP/1.1", connect[0]);
        } finally {
            proxy.close();
        }
    }
}
