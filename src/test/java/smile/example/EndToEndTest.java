package smile.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.wavFormatHeader;

import smile.stubs.server.PbxServer;

/**
 * The server stand-in in this JVM, each client an example program in its own JVM, driven through
 * its console as a user would; what each prints goes to target/e2e/<port>/<login>.log.
 */
public class EndToEndTest
{
    private static final File DIR = new File("target/e2e");
    private static PbxServer server;
    /**
     * Signed in once and shared by every test. Each test therefore hangs up its calls and awaits
     * the lines back at 0 before it ends.
     */
    private static Client alice, bob, carol, dan;

    @BeforeClass
    public static void start() throws Exception
    {
        DIR.mkdirs();
        server = new PbxServer(new File("stubs/smile/stubs/server/users.txt"));
        // Port 0; the clients read the actual port back from getPort.
        server.start(0, new File("target/pbx-stub.jks"));
        // Alice sends a 1700 Hz tone and Carol 1100 Hz. The tests take 425 Hz as what Bob and Dan
        // send, having no capture file.
        alice = new Client(server.getPort(), "1001", "secret1001", tone(1700));
        bob = new Client(server.getPort(), "1002", "secret1002", null);
        // Carol and Dan run in ivie mode.
        carol = new Client(server.getPort(), "1003", "secret1003", tone(1100), "ivie");
        dan = new Client(server.getPort(), "1004", "secret1004", null, "ivie");
        alice.await("SIGNED IN");
        bob.await("SIGNED IN");
        carol.await("SIGNED IN");
        dan.await("SIGNED IN");
    }

    /** A 60 s WAV file of a tone, 16-bit PCM at 8 kHz. */
    private static String tone(int f) throws Exception
    {
        File tone = new File(DIR, "tone" + f + ".wav");
        // 8000 samples/s × 2 bytes × 60 s = 960000 bytes.
        byte[] pcm = new byte[8000 * 2 * 60];
        for (int i = 0; i < pcm.length / 2; i++)
        {
            // Amplitude 8000 of the 32767 a 16-bit sample allows, stored low byte first.
            int s = (int) (8000 * Math.sin(2 * Math.PI * f * i / 8000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        wavFormatHeader header = new wavFormatHeader(WavAudioFormat.PCM_LINEAR16);
        header.setDataLength(pcm.length);
        FileOutputStream out = new FileOutputStream(tone);
        out.write(header.toByteArray());
        out.write(pcm);
        out.close();
        return tone.getPath();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        alice.quit();
        bob.quit();
        carol.quit();
        dan.quit();
        server.stop();
    }

    @Test
    public void wrongPasswordIsForbidden() throws Exception
    {
        // Bob's login with a wrong password, in a JVM of its own.
        Client eve = new Client(server.getPort(), "1002", "wrong", null);
        eve.await("SIGNIN FAILED Forbidden");
        eve.quit();
    }

    @Test
    public void chatMessageIsReceivedAndItsDeliveryComesBack() throws Exception
    {
        alice.send("msg 1002 hello bob");
        bob.await("EVENT messageReceived 1001 hello bob");
        alice.await("SESSION messageUpdated hello bob status 3");
    }

    @Test
    public void presenceStateReachesTheOtherUser() throws Exception
    {
        alice.send("state 4");
        // Gives the new state a second before Bob asks for his contacts.
        Thread.sleep(1000);
        bob.send("contacts");
        // The trailing space keeps state 4 from matching a longer value, as await only compares
        // the start.
        bob.await("CONTACT 1001 4 ");
    }

    @Test
    public void callCarriesTheCallersAudioAndHangupEndsBothLines() throws Exception
    {
        aliceCallsBob();
        assertTrue("no 1700 Hz tone at the callee", hears(bob, 1700));
        alice.send("hangup");
        alice.await("LINE line1 0");
        bob.await("LINE line1 0");
    }

    /** The client's line rings with a call from the number, and it answers. */
    private static void answers(Client c, String from) throws Exception
    {
        c.await("LINE line1 2 " + from);
        Thread.sleep(1000); // the line is shown ringing before the phone line is seized: let it ring
        c.send("answer");
    }

    /** Alice calls Bob, and he answers: both lines talk. */
    private static void aliceCallsBob() throws Exception
    {
        alice.send("call 1002");
        answers(bob, "1001");
        alice.await("LINE line1 3");
        bob.await("LINE line1 3");
    }

    @Test
    public void pbxHoldSilencesBothPartiesAndResumeBringsThemBack() throws Exception
    {
        aliceCallsBob();
        bob.send("hold");
        bob.await("LINE line1 4");
        Thread.sleep(2000); // the PBX holds both and answers "h"
        assertFalse("the held party is heard", hears(bob, 1700));
        assertFalse("the holder is heard", hears(alice, 425));
        bob.send("resume");
        bob.await("LINE line1 9");
        assertTrue("the resumed party is not heard", hears(bob, 1700));
        assertTrue("the resuming party is not heard", hears(alice, 425));
        alice.send("hangup");
        alice.await("LINE line1 0");
        bob.await("LINE line1 0");
    }

    @Test
    public void pbxTransferLeavesTheHeldPartyTalkingWithTheNewOne() throws Exception
    {
        aliceCallsBob();
        bob.send("transfer 1003");
        answers(carol, "1002");
        bob.await("LINE line1 9 1003");
        bob.send("hangup");
        bob.await("LINE line1 0");
        assertTrue("the transferred party does not hear the new one", hears(alice, 1100));
        assertTrue("the new party does not hear the transferred one", hears(carol, 1700));
        alice.send("hangup");
        alice.await("LINE line1 0");
        carol.await("LINE line1 0");
    }

    @Test
    public void pbxDropCallOfALineAndItsPartyEndsBothLines() throws Exception
    {
        aliceCallsBob();
        alice.send("hangup 1002");
        // await consumes every line up to its match. Each client's lines must therefore be awaited
        // in the order they are printed: here 8, then 0.
        alice.await("LINE line1 8");
        bob.await("LINE line1 8");
        alice.await("LINE line1 0");
        bob.await("LINE line1 0");
    }

    /**
     * Alice holds Bob, calls Carol and joins the two lines: each of the three hears the other two;
     * when Alice drops Carol, Alice and Bob go on talking.
     */
    @Test
    public void pbxThreeWayConferenceAndDroppingAParty() throws Exception
    {
        aliceCallsBob();
        alice.send("hold");
        alice.await("LINE line1 4");
        Thread.sleep(2000); // the PBX holds both and answers "h"
        alice.send("call 1003");
        answers(carol, "1001");
        alice.await("LINE line2 3");
        alice.send("join line1");
        alice.await("LINE line2 5");
        alice.await("LINE line1 0");
        eachHearsTheOtherTwo();
        alice.send("drop 1003");
        carol.await("LINE line1 0");
        assertTrue("A does not hear B after C left", hears(alice, 425));
        assertTrue("B does not hear A after C left", hears(bob, 1700));
        alice.send("hangup");
        alice.await("LINE line2 0");
        bob.await("LINE line1 0");
    }

    /**
     * Alice talks with Bob and calls Carol into the call, joined as she answers; Bob, dropped,
     * is called in again the same way: each time each of the three hears the other two.
     */
    @Test
    public void pbxCallsJoinedAsTheyConnect() throws Exception
    {
        aliceCallsBob();
        alice.send("join 1003");
        answers(carol, "1001");
        alice.await("LINE line2 0");
        eachHearsTheOtherTwo();
        alice.send("drop 1002");
        bob.await("LINE line1 0");
        alice.send("join 1002");
        answers(bob, "1001");
        alice.await("LINE line2 0");
        eachHearsTheOtherTwo();
        alice.send("hangup");
        alice.await("LINE line1 0");
        bob.send("hangup");
        bob.await("LINE line1 0");
        carol.await("LINE line1 0");
    }

    /** With Dan as her assistant phone, Alice's call rings him, then Bob; her hangup ends both. */
    @Test
    public void pbxAssistantPhoneCallEndsWithTheCallersHangup() throws Exception
    {
        alice.send("assist 1004");
        alice.send("call 1002");
        // The assistant phone rings first, shown with the callee's number.
        answers(dan, "1002");
        answers(bob, "1001");
        alice.await("LINE line1 3");
        assertTrue("the assistant phone does not hear the callee", hears(dan, 425));
        alice.send("hangup");
        alice.send("assist");
        dan.await("LINE line1 0");
        bob.await("LINE line1 0");
        alice.await("LINE line1 0");
    }

    @Test
    public void callCancelledWhileRingingFreesTheCalleesLine() throws Exception
    {
        alice.send("call 1002");
        bob.await("LINE line1 2 1001");
        alice.send("hangup");
        alice.await("LINE line1 0");
        bob.await("LINE line1 8");
        bob.await("LINE line1 0");
    }

    @Test
    public void ivieChatAndHoldOfTheLocalSwitch() throws Exception
    {
        carol.send("msg 1004 hello dan");
        dan.await("EVENT messageReceived 1003 hello dan");

        carol.send("call 1004");
        answers(dan, "1003");
        carol.await("LINE line1 3");
        carol.send("hold");
        carol.await("LINE line1 4");
        Thread.sleep(1000); // the line shows hold before the local switch has put the call on hold
        carol.send("resume");
        carol.await("LINE line1 9");
        carol.send("hangup");
        carol.await("LINE line1 0");
        dan.await("LINE line1 0");
    }

    @Test
    public void selectorConferenceLetsEachPartyHearTheOtherTwo() throws Exception
    {
        // The conference is created on the server for the three logins. Its result is the id each
        // then dials as CONFERENCE*id.
        Map params = Collections.singletonMap("parties", Arrays.asList(new String[] {"1001", "1002", "1003"}));
        Map cmd = new HashMap();
        cmd.put("method", "conferenceCreated");
        cmd.put("params", params);
        cmd.put("id", 1);
        String id = (String) server.call("1001", cmd, null).get("result");
        for (Client c : new Client[] {alice, bob, carol})
        {
            c.send("call CONFERENCE*" + id);
            c.await("LINE line1 5");
        }
        eachHearsTheOtherTwo();
        for (Client c : new Client[] {alice, bob, carol})
        {
            c.send("hangup");
            c.await("LINE line1 0");
        }
    }

    /**
     * Alice calls Carol (iVie), who transfers her to Dan, first blind, then after a call of her own
     * to Dan on her second line; Carol's lines end, Alice and Dan hear each other until one hangs up.
     */
    @Test
    public void ivieLocalSwitchTransfersBlindAndAttended() throws Exception
    {
        alice.send("call 1003");
        answers(carol, "1001");
        carol.await("LINE line1 3");
        carol.send("transfer 1004");
        // An empty caller matches any number after "LINE line1 2 ", so the caller shown after a
        // transfer is not checked.
        answers(dan, "");
        carol.await("LINE line1 0");
        assertTrue("blind: no 1700 Hz tone at C", hears(dan, 1700));
        assertTrue("blind: no 425 Hz tone at A", hears(alice, 425));
        alice.send("hangup");
        dan.await("LINE line1 0");

        alice.send("call 1003");
        answers(carol, "1001");
        carol.await("LINE line1 3");
        carol.send("call 1004");
        answers(dan, "");
        carol.await("LINE line2 3");
        carol.send("transfer line2"); // a line name as the number: the call on that line takes the held one
        carol.await("LINE line1 0");
        carol.await("LINE line2 0");
        assertTrue("attended: no 1700 Hz tone at C", hears(dan, 1700));
        assertTrue("attended: no 425 Hz tone at A", hears(alice, 425));
        alice.send("hangup");
        dan.await("LINE line1 0");
    }

    /**
     * Carol (iVie) holds Dan, calls Alice and joins the held line into her local conference: each
     * of the three hears the other two; Dan, dropped and called in again, hears both.
     */
    @Test
    public void ivieLocalConferenceOfTheHeldLineAndACallJoinedByNumber() throws Exception
    {
        carol.send("call 1004");
        answers(dan, "1003");
        carol.await("LINE line1 3");
        carol.send("hold");
        carol.await("LINE line1 4");
        Thread.sleep(1000); // the line shows hold before the local switch has put the call on hold
        carol.send("call 1001");
        answers(alice, "1003");
        carol.await("LINE line2 3");
        carol.send("join line1");
        carol.await("LINE line2 5");
        carol.await("LINE line1 0");
        assertTrue("C does not hear D", hears(carol, 425));
        assertTrue("C does not hear A", hears(carol, 1700));
        assertTrue("D does not hear C", hears(dan, 1100));
        assertTrue("D does not hear A", hears(dan, 1700));
        assertTrue("A does not hear C", hears(alice, 1100));
        assertTrue("A does not hear D", hears(alice, 425));
        carol.send("drop 1004");
        dan.await("LINE line1 0");
        carol.send("join 1004");
        answers(dan, "1003");
        carol.await("LINE line1 0");
        assertTrue("D called in does not hear C", hears(dan, 1100));
        assertTrue("D called in does not hear A", hears(dan, 1700));
        carol.send("hangup");
        carol.await("LINE line2 0");
        alice.await("LINE line1 0");
        dan.await("LINE line1 0");
    }

    /** Alice, Bob and Carol each hear the other two. */
    private static void eachHearsTheOtherTwo() throws Exception
    {
        assertTrue("A does not hear B", hears(alice, 425));
        assertTrue("A does not hear C", hears(alice, 1100));
        assertTrue("B does not hear A", hears(bob, 1700));
        assertTrue("B does not hear C", hears(bob, 1100));
        assertTrue("C does not hear A", hears(carol, 1700));
        assertTrue("C does not hear B", hears(carol, 425));
    }

    /**
     * Whether the client's speaker plays in the next second and a half, and mostly the tone.
     */
    private static boolean hears(Client c, double f) throws Exception
    {
        File speaker = new File(c.audio, "speaker.wav");
        // Skips 4000 bytes (0.25 s of 16-bit audio at 8 kHz) past the current end of the file. It
        // then needs 8000 more (0.5 s) within 1.5 s; a shorter file gives false.
        long from = speaker.length() + 4000;
        Thread.sleep(1500);
        RandomAccessFile wav = new RandomAccessFile(speaker, "r");
        byte[] b = new byte[(int) Math.max(0, Math.min(8000, wav.length() - from))];
        wav.seek(from);
        wav.readFully(b);
        wav.close();
        // The tone must be over 5 times as strong as 1300 Hz, which none of the tones in these
        // tests uses.
        return b.length == 8000 && level(b, f) > 5 * level(b, 1300);
    }

    /**
     * Goertzel magnitude of one frequency in 16-bit PCM at 8 kHz.
     */
    private static double level(byte[] b, double f)
    {
        // k = 2·cos(2πf/8000); at f = 2000 Hz, k is 0. The magnitude comes from the last two
        // states as sqrt(s1² + s2² − k·s1·s2).
        double k = 2 * Math.cos(2 * Math.PI * f / 8000), s1 = 0, s2 = 0;
        for (int i = 0; i + 1 < b.length; i += 2)
        {
            // A little-endian signed sample: the low byte is masked, and the high byte keeps its
            // sign through the shift.
            double s = (short) ((b[i] & 0xff) | b[i + 1] << 8) + k * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        return Math.sqrt(s1 * s1 + s2 * s2 - k * s1 * s2);
    }

    /** The example of a user in its own JVM against the stand-in on a port; also for other tests. */
    public static class Client implements Runnable
    {
        final File audio;
        private final Process process;
        private final PrintWriter in, log;
        private final Vector lines = new Vector();

        /**
         * The mode words are appended after the password. The capture file goes in at index 1,
         * right after the java executable, so it is a JVM option.
         */
        public Client(int port, String login, String password, String capture, String... mode) throws Exception
        {
            File home = new File(DIR, port + "/" + login); // new for each server: its data are in memory only
            home.mkdirs();
            audio = new File(home, "audio");
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Djavax.net.ssl.trustStore=target/pbx-stub.jks", "-Duser.home=" + home.getPath(),
                "-Daudio.dir=" + audio.getPath(), "smile.example.ConsoleClient",
                "127.0.0.1:" + port, login, password);
            pb.command().addAll(java.util.Arrays.asList(mode));
            if (capture != null)
                pb.command().add(1, "-Daudio.capture=" + capture);
            // Standard error is merged so that the log and await see both.
            process = pb.redirectErrorStream(true).start();
            // Appends to the client's log, flushing each line.
            log = new PrintWriter(new FileOutputStream(new File(DIR, port + "/" + login + ".log"), true), true);
            in = new PrintWriter(process.getOutputStream(), true);
            new Thread(this).start();
        }

        public void run()
        {
            try
            {
                BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Ends when the process closes its output; a failed read ends it silently.
                for (String line; (line = out.readLine()) != null; )
                {
                    log.println(line);
                    synchronized (lines)
                    {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        public void send(String command)
        {
            in.println(command);
        }

        /**
         * Waits up to 30 s for an output line that starts with the text, and consumes the lines
         * up to it.
         */
        public String await(String text) throws Exception
        {
            // Lines are removed as they are scanned, so nothing printed before the match can be
            // awaited later. The wait wakes at least every 500 ms to check the 30 s limit.
            long end = System.currentTimeMillis() + 30000;
            synchronized (lines)
            {
                while (System.currentTimeMillis() < end)
                {
                    while (!lines.isEmpty())
                    {
                        String line = (String) lines.remove(0);
                        if (line.startsWith(text))
                            return line;
                    }
                    lines.wait(500);
                }
            }
            // Always fails, with the awaited text in the message.
            assertNotNull("no \"" + text + "\"", null);
            return null;
        }

        public void quit() throws Exception
        {
            send("quit");
            // Standard input is closed after quit. The process gets 10 s to exit before it is
            // killed.
            process.getOutputStream().close();
            if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS))
                process.destroyForcibly();
        }
    }
}
