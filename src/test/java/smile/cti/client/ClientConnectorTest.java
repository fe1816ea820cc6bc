/*
 * Checks ClientConnector behaviour that needs no server. Each of the two modes must build a phone
 * device and lines, and a sign-in to a closed port must fail without leaving non-daemon threads
 * behind. Call history and message entries must compare and hash consistently. A session's icon
 * load error must be reported as its own event, and a phone detail stored as a map must be matched
 * by its number even when written with spaces.
 */
package smile.cti.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ClientConnectorTest
{
    /**
     * Every test that loops over modes runs once with each of these two.
     */
    private static final int[] MODES = {ClientConnector.PBX_MODE, ClientConnector.IVIE_MODE};

    @Test
    public void eachModeBuildsItsPhone() throws Exception
    {
        for (int i = 0; i < MODES.length; i++)
        {
            ClientConnector client = new ClientConnector(MODES[i]);
            assertNotNull(client.getPhoneDevice());
            assertFalse(client.getLines().isEmpty());
        }
    }

    @Test(timeout = 180000)
    public void signInWhereNothingListensFailsAndLeavesNoThread() throws Exception
    {
        // Binding port 0 and closing the socket at once yields a loopback port with nothing
        // listening, so the sign-in cannot connect.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String address = "127.0.0.1:" + socket.getLocalPort();
        socket.close();
        for (int i = 0; i < MODES.length; i++)
        {
            ClientConnector client = new ClientConnector(MODES[i]);
            client.setServerAddress(address);
            // Threads alive before the sign-in are excluded, so only threads started by it are
            // counted.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            try
            {
                // Expected to fail with the message NotConnected.
                client.signIn("alice", "secret".toCharArray(), null, false);
                fail("signed in without a server");
            }
            catch (Exception e)
            {
                assertEquals("NotConnected", e.getMessage());
            }
            List<Thread> left = new ArrayList<Thread>();
            // Polls every 100 ms for up to 10 seconds, because started threads may need a moment
            // to end after the failure. Daemon threads are not counted.
            for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(100))
            {
                left.clear();
                for (Iterator<Thread> it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext(); )
                {
                    Thread t = it.next();
                    if (!before.contains(t) && t.isAlive() && !t.isDaemon())
                        left.add(t);
                }
                if (left.isEmpty() || System.currentTimeMillis() > end)
                    break;
            }
            assertTrue("threads left: " + left, left.isEmpty());
        }
    }

    @Test
    public void entriesOfTheSameTimeCompareEqualBothWays()
    {
        CallHistory a = new CallHistory("1001", 1000), b = new CallHistory("1002", 1000);
        // Entries of the same time but different numbers or ids must give opposite results in the
        // two directions, so their sum is zero.
        assertEquals(0, a.compareTo(b) + b.compareTo(a));
        MessageInfo m = new MessageInfo("m1", "1001", "hi", 1, 0, 1000), n = new MessageInfo("m2", "1001", "ho", 1, 0, 1000);
        assertEquals(0, m.compareTo(n) + n.compareTo(m));
    }

    @Test
    public void messagesOfOneIdAreOneInAHashSet()
    {
        Set<MessageInfo> set = new HashSet<MessageInfo>();
        set.add(new MessageInfo("m1", "1001", "hi", 1, 0, 1000));
        // This entry has the same id, number and text and differs only in the last two constructor
        // arguments, which must not affect equals or hashCode.
        set.add(new MessageInfo("m1", "1001", "hi", 1, 3, 2000));
        assertEquals(1, set.size());
    }

    @Test
    public void sessionIconErrorIsNotAStatusChange()
    {
        final List<Integer> events = new ArrayList<Integer>();
        SessionInfo session = new SessionInfo();
        session.addSessionEventListener(new SessionEventListener()
        {
            public void sessionEvent(int event, SessionInfo s) { events.add(event); }
            public void messagesLoaded(List<MessageInfo> messages, SessionInfo s) {}
            public void messageReceived(MessageInfo msg, SessionInfo s) {}
            public void messageUpdated(MessageInfo msg, SessionInfo s) {}
            public void messageRemoved(MessageInfo msg, SessionInfo s) {}
            public void imageUploaded(String name) {}
        });
        // imageErrorLoad must fire exactly one event, ERROR_ICON_LOAD, and no status change.
        session.imageErrorLoad();
        assertEquals(Collections.singletonList(SessionEventListener.ERROR_ICON_LOAD), events);
        assertFalse(events.contains(SessionEventListener.SESSION_STATUS_CHANGED));
    }

    @Test
    public void phoneDetailGivenAsAMapIsMatchedByItsNumber()
    {
        // The source carries the mobile number as a map under the key value rather than as a
        // string.
        ContactInfo source = ContactInfo.createContact(null);
        Map number = new HashMap();
        number.put("value", "+49 151 1234 5678");
        source.addCustomDetail(ContactInfo.MOBILE, number);
        ContactInfo contact = ContactInfo.createContact(null);
        contact.updateCustomDetails(source);
        // The stored number has spaces and the query has none, so the match must ignore spaces.
        assertTrue(contact.hasPhoneNumber("+4915112345678"));
    }
}
