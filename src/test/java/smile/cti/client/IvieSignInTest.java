/*
 * Exercises ClientConnector in IVIE_MODE against a PbxServer in this JVM. The first test signs
 * 1002 in with the save flag set and expects a server error to surface as the exception message
 * NotFound while billing still answers. It then exits and launches this class's main in a new JVM
 * with the same user.home and trust store, reading its output until initOk reports the user id.
 * The second test runs a small CONNECT proxy on loopback, signs 1004 in through it and expects two
 * tunnels to be open. pipe copies one direction of a tunnel on a daemon thread.
 */
package smile.cti.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import smile.stubs.WavFileAudioSystem;
import smile.stubs.server.PbxServer;

/**
 * An iVie-mode session against the server stand-in: signed in with the password saved, a command
 * the server answers with an error, then the next start of the client in a JVM of its own (the SIP
 * device is static) signing in by itself.
 */
public class IvieSignInTest
{
    /**
     * Serves as user.home for both JVMs, so the second JVM reads what the first run saved.
     */
    private static final File DIR = new File("target/saved");

    @Test(timeout = 120000)
    public void errorAnswerKeepsTheClientOnlineAndTheSavedPasswordSignsInAtTheNextStart() throws Exception
    {
        DIR.mkdirs();
        // Removes properties.ser under .m1 left by an earlier run, so the next start can only use
        // what this run saves.
        new File(DIR, ".m1/properties.ser").delete();
        PbxServer server = new PbxServer(new File("stubs/smile/stubs/server/users.txt"));
        server.start(0, new File("target/pbx-stub.jks"));
        System.setProperty("javax.net.ssl.trustStore", "target/pbx-stub.jks");
        // Set before the client is built, so the client's saved data goes under DIR.
        System.setProperty("user.home", DIR.getPath());
        ClientConnector client = new ClientConnector(ClientConnector.IVIE_MODE, new WavFileAudioSystem(DIR, null));
        client.setServerAddress("127.0.0.1:" + server.getPort());
        // true asks the client to save the password, which the child JVM's sign-in depends on.
        client.signIn("1002", "secret1002".toCharArray(), null, true);
        try
        {
            // Merging two unknown contacts makes the server answer with an error, expected here as
            // an exception with the message NotFound.
            client.mergeContacts(client.getContact("nobody"), client.getContact("none"));
            fail("merged unknown contacts");
        }
        catch (Exception e)
        {
            assertEquals("NotFound", e.getMessage());
        }
        // This must still be answered, which shows that the error answer did not end the session.
        assertEquals("unpaid", client.getBillingInfo(ClientConnector.BILLING_BALANCE, null));
        client.onExit(false);

        // The child gets the same class path, trust store and user.home and runs this class's
        // main. The error stream is merged, so a single reader sees all output.
        Process next = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Djavax.net.ssl.trustStore=target/pbx-stub.jks", "-Duser.home=" + DIR.getPath(),
            IvieSignInTest.class.getName()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream()));
        String line;
        // Reads until a line starts with initOk or the output ends. In the second case line is
        // null and the assertion fails.
        while ((line = out.readLine()) != null && !line.startsWith("initOk"))
            ;
        // Stops the child, which would otherwise sleep in main for up to 30 seconds.
        next.destroy();
        server.stop();
        assertEquals("initOk 1002", line);
    }

    /**
     * The WebSocket of the commands goes through the HTTP proxy given at sign-in, as SIP's does:
     * two tunnels of the proxy stay open (the file loader's close after each transfer).
     */
    @Test(timeout = 120000)
    public void commandSocketGoesThroughTheProxyGiven() throws Exception
    {
        final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Counts tunnels open at the same time. It is raised when a CONNECT is answered, lowered
        // when the server-to-client copy ends, and guarded by synchronizing on the array.
        final int[] open = new int[1];
        Thread accept = new Thread()
        {
            public void run()
            {
                try
                {
                    for (;;)
                    {
                        Socket s = proxy.accept();
                        InputStream in = s.getInputStream();
                        // Reads the request head one byte at a time up to the blank line, so no
                        // tunnel bytes past it are consumed.
                        String head = "";
                        while (!head.endsWith("\r\n\r\n"))
                            head += (char) in.read();
                        String[] to = head.split(" ")[1].split(":");
                        Socket o = new Socket(to[0], Integer.parseInt(to[1]));
                        s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                        synchronized (open) { open[0]++; }
                        // The client-to-server copy gets null, so each tunnel lowers the count
                        // only once.
                        pipe(in, o.getOutputStream(), null);
                        pipe(o.getInputStream(), s.getOutputStream(), open);
                    }
                }
                catch (Exception e) {}
            }
        };
        accept.setDaemon(true);
        accept.start();
        PbxServer server = new PbxServer(new File("stubs/smile/stubs/server/users.txt"));
        server.start(0, new File("target/pbx-stub.jks"));
        System.setProperty("javax.net.ssl.trustStore", "target/pbx-stub.jks");
        ClientConnector client = new ClientConnector(ClientConnector.IVIE_MODE, new WavFileAudioSystem(DIR, null));
        client.setServerAddress("127.0.0.1:" + server.getPort());
        // The fourth argument is the proxy address that both the command socket and SIP use.
        client.signIn("1004", "secret1004".toCharArray(), "127.0.0.1:" + proxy.getLocalPort(), false);
        assertEquals("unpaid", client.getBillingInfo(ClientConnector.BILLING_BALANCE, null));
        // Polls for up to 5 seconds, since tunnels open and close on other threads. The final
        // check reads the count under the lock.
        for (int i = 0; i < 50 && open[0] != 2; i++)
            Thread.sleep(100);
        synchronized (open) { assertEquals(2, open[0]); }
        client.onExit(false);
        server.stop();
        proxy.close();
    }

    /** Copies in to out until either ends, then closes out; counts the tunnel closed in open. */
    private static void pipe(final InputStream in, final OutputStream out, final int[] open)
    {
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    byte[] b = new byte[8192];
                    // Copies until read returns -1 at end of stream or throws, then closes out so
                    // the far side sees the end.
                    for (int n; (n = in.read(b)) > 0; )
                        out.write(b, 0, n);
                }
                catch (Exception e) {}
                try
                {
                    out.close();
                }
                catch (Exception e) {}
                // Only the server-to-client pipe carries the counter.
                if (open != null)
                    synchronized (open) { open[0]--; }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * The next start: init() with nothing but what the last sign-in stored.
     */
    public static void main(String[] args) throws Exception
    {
        // The anonymous subclass overrides initOk to print the user id that the parent test waits
        // for.
        new ClientConnector(ClientConnector.IVIE_MODE, new WavFileAudioSystem(DIR, null))
        {
            protected void initOk()
            {
                System.out.println("initOk " + getUserId());
            }
        }.init();
        // Keeps the JVM alive long enough for init to finish and print, then exits even if other
        // threads are still running.
        Thread.sleep(30000);
        System.exit(0);
    }
}
