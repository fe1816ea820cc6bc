package smile.cti.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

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
    private static final File DIR = new File("target/saved");

    @Test(timeout = 120000)
    public void errorAnswerKeepsTheClientOnlineAndTheSavedPasswordSignsInAtTheNextStart() throws Exception
    {
        DIR.mkdirs();
        new File(DIR, ".m1/properties.ser").delete();
        PbxServer server = new PbxServer(new File("stubs/smile/stubs/server/users.txt"));
        server.start(0, new File("target/pbx-stub.jks"));
        System.setProperty("javax.net.ssl.trustStore", "target/pbx-stub.jks");
        System.setProperty("user.home", DIR.getPath());
        ClientConnector client = new ClientConnector(ClientConnector.IVIE_MODE, new WavFileAudioSystem(DIR, null));
        client.setServerAddress("127.0.0.1:" + server.getPort());
        client.signIn("1002", "secret1002".toCharArray(), null, true);
        try
        {
            client.mergeContacts(client.getContact("nobody"), client.getContact("none"));
            fail("merged unknown contacts");
        }
        catch (Exception e)
        {
            assertEquals("NotFound", e.getMessage());
        }
        assertEquals("unpaid", client.getBillingInfo(ClientConnector.BILLING_BALANCE, null));
        client.onExit(false);

        Process next = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Djavax.net.ssl.trustStore=target/pbx-stub.jks", "-Duser.home=" + DIR.getPath(),
            IvieSignInTest.class.getName()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("initOk"))
            ;
        next.destroy();
        server.stop();
        assertEquals("initOk 1002", line);
    }

    /**
     * The next start: init() with nothing but what the last sign-in stored.
     */
    public static void main(String[] args) throws Exception
    {
        new ClientConnector(ClientConnector.IVIE_MODE, new WavFileAudioSystem(DIR, null))
        {
            protected void initOk()
            {
                System.out.println("initOk " + getUserId());
            }
        }.init();
        Thread.sleep(30000);
        System.exit(0);
    }
}
