package smile.cti.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ClientConnectorTest
{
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
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String address = "127.0.0.1:" + socket.getLocalPort();
        socket.close();
        for (int i = 0; i < MODES.length; i++)
        {
            ClientConnector client = new ClientConnector(MODES[i]);
            client.setServerAddress(address);
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            try
            {
                client.signIn("alice", "secret".toCharArray(), null, false);
                fail("signed in without a server");
            }
            catch (Exception e)
            {
                assertEquals("NotConnected", e.getMessage());
            }
            List<Thread> left = new ArrayList<Thread>();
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
}
