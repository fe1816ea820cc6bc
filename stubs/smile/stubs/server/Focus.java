/*
 * Stand-in for the PBX/UC server (see README, "Stand-ins"): its conference focus. Each party of a
 * conference sends PCMU RTP to a socket of its own here and gets, every 20 ms, the sum of what
 * the others said.
 */
package smile.stubs.server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * One conference: its parties (legs of the PBX) with their sockets, and the mixing thread.
 * Audio only, PCMU; a muted party (microphone off, or a monitor) is not heard.
 */
class Focus implements Runnable
{
    final String id;
    /** A focus of a call barged in on or monitored: it ends with the call. */
    final boolean call;
    private final List members = new ArrayList();
    private final Random random = new Random();
    private Thread thread;

    Focus(String id, boolean call)
    {
        this.id = id;
        this.call = call;
    }

    /** A party: its socket here, where it listens, what it said and not yet mixed. */
    class Member implements Runnable
    {
        final Pbx.Leg leg;
        final DatagramSocket socket;
        InetSocketAddress to;
        boolean muted;
        private final short[] fifo = new short[1600];
        private int size, seq = random.nextInt(65536), ssrc = random.nextInt();
        private long ts = random.nextInt() & 0xffffffffL;

        Member(Pbx.Leg leg) throws Exception
        {
            this.leg = leg;
            socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(this, "focus " + id);
            t.setDaemon(true);
            t.start();
        }

        /** Takes PCMU packets in; the oldest samples go when more than 200 ms wait. */
        public void run()
        {
            byte[] b = new byte[2048];
            DatagramPacket p = new DatagramPacket(b, b.length);
            while (!socket.isClosed())
                try
                {
                    socket.receive(p);
                    int off = 12 + 4 * (b[0] & 0x0f);
                    if ((b[0] & 0x10) != 0)
                        off += 4 + 4 * ((b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff);
                    if ((b[1] & 0x7f) != 0 || off >= p.getLength())
                        continue;
                    synchronized (this)
                    {
                        for (int i = off; i < p.getLength(); i++)
                        {
                            if (size == fifo.length)
                                System.arraycopy(fifo, 1, fifo, 0, --size);
                            fifo[size++] = ulaw(b[i]);
                        }
                    }
                }
                catch (Exception e)
                {
                }
        }

        /** 20 ms of what the party said, silence where it said nothing. */
        synchronized short[] take()
        {
            short[] s = new short[160];
            int n = Math.min(160, size);
            System.arraycopy(fifo, 0, s, 0, n);
            System.arraycopy(fifo, n, fifo, 0, size -= n);
            return s;
        }

        void send(int[] pcm)
        {
            if (to == null)
                return;
            byte[] b = new byte[12 + 160];
            b[0] = (byte) 0x80;
            b[2] = (byte) (seq >> 8);
            b[3] = (byte) seq++;
            for (int i = 0; i < 4; i++)
            {
                b[4 + i] = (byte) (ts >> 24 - 8 * i);
                b[8 + i] = (byte) (ssrc >> 24 - 8 * i);
            }
            ts += 160;
            for (int i = 0; i < 160; i++)
                b[12 + i] = ulaw(pcm[i]);
            try
            {
                socket.send(new DatagramPacket(b, b.length, to));
            }
            catch (Exception e)
            {
            }
        }

        /** The party's SDP names where it listens. */
        void setRemote(String sdp)
        {
            if (sdp == null)
                return;
            String host = sdp.replaceFirst("(?s).*\\bc=IN IP4 (\\S+).*", "$1");
            String port = sdp.replaceFirst("(?s).*\\bm=audio (\\d+).*", "$1");
            if (!host.equals(sdp) && !port.equals(sdp))
                to = new InetSocketAddress(host, Integer.parseInt(port));
        }

        /** SDP of this party's socket: PCMU and telephone events, no video. */
        String sdp()
        {
            return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=conference\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
                + socket.getLocalPort() + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n"
                + "a=fmtp:101 0-15\r\na=ptime:20\r\na=sendrecv\r\n";
        }
    }

    /** A new party; the mixing starts with the first. */
    synchronized Member add(Pbx.Leg leg)
    {
        try
        {
            Member m = new Member(leg);
            members.add(m);
            if (thread == null)
            {
                thread = new Thread(this, "focus " + id);
                thread.setDaemon(true);
                thread.start();
            }
            return m;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    synchronized void remove(Pbx.Leg leg)
    {
        Member m = member(leg);
        if (m != null)
        {
            members.remove(m);
            m.socket.close();
        }
    }

    synchronized Member member(Pbx.Leg leg)
    {
        for (int i = 0; i < members.size(); i++)
            if (((Member) members.get(i)).leg == leg)
                return (Member) members.get(i);
        return null;
    }

    synchronized List legs()
    {
        List list = new ArrayList();
        for (int i = 0; i < members.size(); i++)
            list.add(((Member) members.get(i)).leg);
        return list;
    }

    /** Every 20 ms each party gets the sum of the others that are heard. */
    public void run()
    {
        for (long next = System.currentTimeMillis(); ; next += 20)
        {
            Member[] ms;
            synchronized (this)
            {
                if (members.isEmpty())
                {
                    thread = null;
                    return;
                }
                ms = (Member[]) members.toArray(new Member[members.size()]);
            }
            short[][] in = new short[ms.length][];
            int[] sum = new int[160];
            for (int p = 0; p < ms.length; p++)
            {
                in[p] = ms[p].take();
                for (int i = 0; i < 160 && !ms[p].muted; i++)
                    sum[i] += in[p][i];
            }
            for (int p = 0; p < ms.length; p++)
            {
                int[] out = new int[160];
                for (int i = 0; i < 160; i++)
                    out[i] = sum[i] - (ms[p].muted ? 0 : in[p][i]);
                ms[p].send(out);
            }
            long d = next + 20 - System.currentTimeMillis();
            if (d > 0)
                try
                {
                    Thread.sleep(d);
                }
                catch (InterruptedException e)
                {
                }
        }
    }

    /**
     * Answers a conference_control request as a client's own mixer does: microphone_on /
     * microphone_off of a party (by number) and get_actions give 0, anything else -1.
     */
    String control(String xml)
    {
        int value = xml.indexOf("<get_actions>") != -1 ? 0 : -1;
        String user = tag(xml, "microphone_off");
        boolean off = user != null;
        if (!off)
            user = tag(xml, "microphone_on");
        synchronized (this)
        {
            for (int i = 0; user != null && i < members.size(); i++)
            {
                Member m = (Member) members.get(i);
                if (user.equals(m.leg.user))
                {
                    m.muted = off;
                    value = 0;
                }
            }
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?><conference_control><return_value>" + value
            + "</return_value></conference_control>";
    }

    private static String tag(String xml, String name)
    {
        int n = xml.indexOf("<" + name + ">"), m = xml.indexOf("</" + name + ">");
        return n != -1 && m > n ? xml.substring(n + name.length() + 2, m).trim() : null;
    }

    /** G.711 mu-law to 16-bit linear. */
    static short ulaw(byte u)
    {
        int v = ~u & 0xff, t = ((v & 0x0f) << 3) + 0x84 << ((v & 0x70) >> 4);
        return (short) ((v & 0x80) != 0 ? 0x84 - t : t - 0x84);
    }

    /** 16-bit linear (clipped) to G.711 mu-law. */
    static byte ulaw(int pcm)
    {
        int sign = pcm < 0 ? 0x80 : 0;
        int v = Math.min(Math.abs(pcm), 32635) + 0x84, exp = 7;
        for (int mask = 0x4000; (v & mask) == 0 && exp > 0; mask >>= 1)
            exp--;
        return (byte) ~(sign | exp << 4 | v >> exp + 3 & 0x0f);
    }
}
