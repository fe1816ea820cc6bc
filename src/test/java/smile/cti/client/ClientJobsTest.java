/*
 * Runs the jobs of a signed-in ClientConnector against a PbxServer in the same JVM, with one
 * client and one server shared by every test. signIn starts the server on a free port with the key
 * store file target/pbx-stub.jks and makes the JVM trust that same file. It then signs in as 1003
 * with a WavFileAudioSystem under target/jobs, and stop closes both afterwards. The tests cover
 * file transfer, the cache fallback, activities, groups, SIP accounts, message history, state and
 * archive marks, contacts, calls, conferences, sign-out, billing and properties. Many checks poll
 * every 100 ms for up to about 10 seconds, because the client applies server updates later than
 * the call that caused them.
 */
package smile.cti.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import smile.example.EndToEndTest;
import smile.stubs.WavFileAudioSystem;
import smile.stubs.server.PbxServer;
import smile.util.ConnectionInfo;

/**
 * The jobs a UI runs through ClientConnector once signed in, against the server stand-in in this
 * JVM (one client per JVM: the SIP device is static).
 */
public class ClientJobsTest
{
    /**
     * Set once in signIn and shared by every test, so server-side data created by one test is
     * visible to the others.
     */
    private static PbxServer server;
    private static ClientConnector client;
    /**
     * Working folder for the audio system and for the files that the tests write and download.
     */
    private static File dir = new File("target/jobs");

    @BeforeClass
    public static void signIn() throws Exception
    {
        dir.mkdirs();
        server = new PbxServer(new File("stubs/smile/stubs/server/users.txt"));
        // Port 0 lets the server choose a free port, which is read back with getPort.
        server.start(0, new File("target/pbx-stub.jks"));
        // Set before the client connects, so its SSL connection accepts the certificate from the
        // same key store file.
        System.setProperty("javax.net.ssl.trustStore", "target/pbx-stub.jks");
        client = new ClientConnector(ClientConnector.PBX_MODE, new WavFileAudioSystem(dir, null));
        client.setServerAddress("127.0.0.1:" + server.getPort());
        // null gives no proxy, and false leaves the password unsaved, the flag that IvieSignInTest
        // sets to true.
        client.signIn("1003", "secret1003".toCharArray(), null, false);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // The client is closed first, while the server is still running.
        client.onExit();
        server.stop();
    }

    @Test
    public void fileUploadedIsDownloadedAgain() throws Exception
    {
        File file = new File(dir, "note.txt");
        byte[] data = "a note for the server".getBytes("UTF-8");
        Files.write(file.toPath(), data);
        // This form of sendFile returns a status, and 200 is expected on success.
        assertEquals(200, client.sendFile("note.txt", file));

        // The download target carries the user id before the file name. Deleting it first ensures
        // that the bytes compared below come from this download.
        File copy = new File(dir, "1003-note.txt");
        copy.delete();
        Ended ended = new Ended();
        // await blocks until transferEnded is called or 10 seconds pass.
        client.getFile(copy, ended);
        assertTrue(ended.await().isLoaded());
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void fileSentWithAListenerEndsAndIsSharedByItsStoredName() throws Exception
    {
        File file = new File(dir, "photo.png");
        byte[] data = "not quite a picture".getBytes("UTF-8");
        Files.write(file.toPath(), data);
        Ended sent = new Ended();
        // This form reports the end of the transfer through the listener instead of returning a
        // status.
        client.sendFile(file, sent);
        assertTrue(sent.await().isLoaded());

        SessionInfo session = client.getSession(client.getContact("1001"));
        // Sharing the FileInfo in the session with 1001 makes it the session's last message.
        // getFile then fetches it under the name photo.png of 1003.
        client.shareFile(new FileInfo("m1", "1003", "photo.png", 2, 3, 0), session);
        FileInfo shared = (FileInfo) session.getLastMessage();
        Ended got = new Ended();
        // This form of getFile takes no listener, so the listener is attached to the FileInfo
        // beforehand.
        shared.addTransfrerListener(got);
        client.getFile(shared);
        assertTrue(got.await().isLoaded());
        assertArrayEquals(data, Files.readAllBytes(shared.getFile().toPath()));
    }

    @Test
    public void recordAndFileOfATypeWithoutItsFolderLandInTheCache() throws Exception
    {
        new File("target/records").mkdirs();
        // The record call-1.wav is written under target/records before it is requested by that
        // name.
        Files.write(new File("target/records/call-1.wav").toPath(), "a record".getBytes("UTF-8"));
        File memo = new File(dir, "memo.txt");
        Files.write(memo.toPath(), "a memo".getBytes("UTF-8"));
        assertEquals(200, client.sendFile("memo.txt", memo));
        // With the audio and documents folders set to null, both the record and the file must land
        // in getCacheDir().
        client.setAudioDir(null);
        client.setDocumentsDir(null);
        try
        {
            Ended record = new Ended();
            client.getRecord("call-1.wav", record);
            // The record keeps its plain name in the cache.
            assertEquals(new File(client.getCacheDir(), "call-1.wav"), record.await().getFile());
            FileInfo file = new FileInfo("m9", "1003", "memo.txt", 2, 3, 0);
            Ended got = new Ended();
            file.addTransfrerListener(got);
            client.getFile(file);
            // The document gets the owner's id prefixed, 1003-memo.txt, unlike the record.
            assertEquals(new File(client.getCacheDir(), "1003-memo.txt"), got.await().getFile());
        }
        finally
        {
            // Both folders are set back to the cache folder rather than to any earlier value.
            client.setAudioDir(client.getCacheDir());
            client.setDocumentsDir(client.getCacheDir());
        }
    }

    @Test
    public void activityKeepsItsTypeThroughListUpdateAndClose() throws Exception
    {
        ContactInfo alice = client.getContact("1001");
        // Created, then read back through getActivities, which fills the contact's list. The type
        // must survive each step.
        client.createActivity(alice, "task", "call back", 0);
        client.getActivities(alice);
        Activity activity = alice.getActivities().get(0);
        assertEquals("task", activity.getType());
        activity.setComment("called back");
        // Update and close only have to complete without an exception, and no state is checked
        // after them.
        client.updateActivity(activity);
        client.closeActivity(activity);
    }

    @Test
    public void groupIsCreatedWithItsSessionAndDeleted() throws Exception
    {
        ContactInfo alice = client.getContact("1001");
        // createGroup returns the group and also opens a session under its id, which
        // getSession(id) must find.
        ContactGroup group = client.createGroup("friends", Collections.singletonList(alice));
        assertTrue(client.getGroups().contains(group));
        assertNotNull(client.getSession(group.getId()));
        client.deleteGroup(group);
        assertFalse(client.getGroups().contains(group));
    }

    @Test
    public void sipAccountIsStoredAndDeleted() throws Exception
    {
        Map account = new HashMap();
        account.put("name", "provider");
        account.put("server", "sip.example.org");
        account.put("login", "me");
        account.put("password", "pw");
        // setSIPAccount returns the stored account as a map that carries the oid.
        String oid = (String) client.setSIPAccount(account).get("oid");
        assertNotNull(oid);
        List accounts = client.getSIPAccounts();
        // Exactly one account is expected, so every test that stores an account must delete it
        // again.
        assertEquals(1, accounts.size());
        assertEquals(oid, ((Map) accounts.get(0)).get("oid"));
        client.deleteSIPAccount(oid);
        assertTrue(client.getSIPAccounts().isEmpty());
    }

    @Test
    public void historyIsSearchedAndPagedBackFromTheServer() throws Exception
    {
        SessionInfo s = group("apple pie", "banana", "apple tart");
        // A copy is iterated because removing messages changes the session's list.
        for (MessageInfo m : new ArrayList<MessageInfo>(s.getMessages()))
            client.removeMessageInfo(m.getId()); // as for a member added after they were sent
        Map find = new HashMap();
        find.put("find", "APPLE");
        // The search is case-insensitive: APPLE matches two of the three texts.
        assertEquals(2, client.findMessages(s, find).size());
        // Loading runs in the background, so the loop waits up to 10 seconds for the three removed
        // messages to come back.
        client.loadPreviousMessages(s);
        for (int i = 0; i < 100 && s.getMessages().size() < 3; i++)
            Thread.sleep(100);
        assertEquals(3, s.getMessages().size());
    }

    @Test
    public void ownStateAndOwnArchiveMarkReachTheUser() throws Exception
    {
        client.setState(3, "in a meeting");
        SessionInfo s = group("keep this");
        MessageInfo m = s.getMessages().get(0);
        // The mark 128 and the state 3 both arrive later, so the loop below waits for both.
        client.markMessages(s, Collections.singletonList(m), 128);
        // Both getUserInfo(false) and getArcMessages(null) are checked on each round, since either
        // update may arrive first.
        for (int i = 0; i < 100 && (client.getUserInfo(false).getState() != 3 || !client.getArcMessages(null).contains(m)); i++)
            Thread.sleep(100);
        assertEquals(3, client.getUserInfo(false).getState());
        assertTrue(client.getArcMessages(null).contains(m));
    }

    @Test
    public void personalContactIsCreatedOnceAndDeleted() throws Exception
    {
        ContactInfo zed = ContactInfo.createContact(null);
        zed.setName("Zed Zimmer");
        // false creates the contact, which shows up in getContacts only after the server answers.
        client.setContactInfo(zed, false);
        for (int i = 0; i < 100 && !client.getContacts().contains(zed); i++)
            Thread.sleep(100);
        assertTrue(client.getContacts().contains(zed));
        // The contact is saved a second time before deletion. Afterwards, no entry equal to zed
        // may remain in getContacts.
        client.setContactInfo(zed, false);
        client.deleteContact(zed);
        for (int i = 0; i < 100 && client.getContacts().contains(zed); i++)
            Thread.sleep(100);
        assertFalse(client.getContacts().contains(zed));
    }

    @Test
    public void callThroughAnAccountHereReachesItsNumberAndATrunkKeepsTheUser() throws Exception
    {
        // A second client for 1001, from EndToEndTest, runs alongside and reports events as text
        // lines that await matches.
        EndToEndTest.Client alice = new EndToEndTest.Client(server.getPort(), "1001", "secret1001", null);
        alice.await("SIGNED IN");
        Map account = new HashMap();
        account.put("name", "here");
        // The account points back at this same server, so a call through it reaches the 1001
        // client here.
        account.put("server", "127.0.0.1:" + server.getPort());
        String oid = (String) client.setSIPAccount(account).get("oid");
        client.getTrunks("1001");
        client.makeCall("1001", "here"); // dials 1001_<oid>
        // Waits until the 1001 client prints this line event, which names 1003.
        alice.await("LINE line1 2 1003");
        // Every line not in state 0 is dropped before the account is deleted.
        for (LineInfo line : client.getLines())
            if (line.getState() != 0)
                client.dropCall(line);
        alice.quit();
        client.deleteSIPAccount(oid);

        // WSS trunk to the same server with the credentials of 1004, enabled at once.
        ConnectionInfo trunk = new ConnectionInfo();
        trunk.setTransport("WSS");
        trunk.setServer("127.0.0.1:" + server.getPort());
        trunk.setAuthName("1004");
        trunk.setPassword("secret1004");
        trunk.setEnabled(true);
        client.setTrunk(trunk); // over the same connection
        // The client's own SIP credentials must stay those of 1003, not the trunk's 1004.
        assertEquals("1003", client.getSIPCredentials(false).get("username"));
    }

    @Test
    public void videoSelectorConferenceLineIsInTheConference() throws Exception
    {
        // The server sends 1003 a conferenceCreated command for 1003 and 1001, and the result of
        // that call is used as the conference id.
        Map cmd = new HashMap();
        cmd.put("method", "conferenceCreated");
        cmd.put("params", Collections.singletonMap("parties", Arrays.asList("1003", "1001")));
        cmd.put("id", 1);
        String id = (String) server.call("1003", cmd, null).get("result");
        // Returns the name of the line it opens, which is then looked up among getLines.
        String name = client.startSelectorConference(id, true);
        LineInfo line = null;
        for (LineInfo l : client.getLines())
            if (l.getName().equals(name))
                line = l;
        // The line must reach state 5 within about 10 seconds.
        for (int i = 0; i < 100 && line.getState() != 5; i++)
            Thread.sleep(100);
        assertEquals(5, line.getState());
        client.dropCall(line);
        // Waits for the line to return to state 0 but asserts nothing.
        for (int i = 0; i < 100 && line.getState() != 0; i++)
            Thread.sleep(100);
    }

    @Test
    public void signOutTakesTheUserOfflineForTheOthers() throws Exception
    {
        EndToEndTest.Client bob = new EndToEndTest.Client(server.getPort(), "1002", "secret1002", null);
        bob.await("SIGNED IN");
        ContactInfo contact = client.getContact("1002");
        // Waits for contact 1002 to show state 1, but the sign-out is sent whether or not that
        // happens.
        for (int i = 0; i < 100 && contact.getState() != 1; i++)
            Thread.sleep(100);
        bob.send("signout");
        for (int i = 0; i < 100 && contact.getState() != 0; i++)
            Thread.sleep(100);
        // Only the drop back to state 0 after 1002's sign-out is asserted.
        assertEquals(0, contact.getState());
        bob.quit();
    }

    /**
     * A group of the user with 1001 and 1002 and the user's messages in it, each answered by the
     * server.
     */
    private static SessionInfo group(String... texts) throws Exception
    {
        List<ContactInfo> members = new ArrayList<ContactInfo>();
        members.add(client.getContact("1001"));
        members.add(client.getContact("1002"));
        // Each call creates a new group named team and returns its session.
        SessionInfo s = client.getSession(client.createGroup("team", members).getId());
        for (String text : texts)
            client.sendMessage(text, s, false);
        // Waits until sent reports every text as answered and counted.
        for (int i = 0; i < 100 && !sent(s, texts.length); i++)
            Thread.sleep(100);
        assertTrue(sent(s, texts.length));
        return s;
    }

    /**
     * True once no message in the session has a negative status and exactly n messages are
     * present, so a group with earlier messages fails it.
     */
    private static boolean sent(SessionInfo s, int n)
    {
        for (MessageInfo m : s.getMessages())
            if (m.getStatus() < 0)
                return false;
        return s.getMessages().size() == n;
    }

    @Test
    public void billingAnswersUnpaid() throws Exception
    {
        // BILLING_BALANCE with a null argument must answer unpaid.
        assertEquals("unpaid", client.getBillingInfo(ClientConnector.BILLING_BALANCE, null));
    }

    @Test
    public void autoanswerOnTimeIsSetBeforeAnOffTime() throws Exception
    {
        // Read back at once, then cleared with null so the setting does not outlast the test.
        client.setProperty("Autoanswer On", "08:00");
        assertEquals("08:00", client.getProperty("Autoanswer On"));
        client.setProperty("Autoanswer On", null);
    }

    /**
     * Waits for the end of a transfer.
     */
    static class Ended implements FileTransferListener
    {
        /**
         * Set by transferEnded and read by await, both under the same lock.
         */
        private FileInfo ended;

        public void transferStarted(FileInfo f) {}
        public void transferProgress(FileInfo f) {}

        public synchronized void transferEnded(FileInfo f)
        {
            ended = f;
            // notify wakes an await that is already waiting. If the end comes first, await finds
            // ended set and skips the wait.
            notify();
        }

        synchronized FileInfo await() throws Exception
        {
            // Waits once for up to 10 seconds. If the end has not come by then, ended is still
            // null and the assertion fails.
            if (ended == null)
                wait(10000);
            assertNotNull("transfer not ended", ended);
            return ended;
        }
    }
}
