package com.smile.telephony.video;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * RTP payloads of encoded video frames: H.264 by RFC 6184 (single NAL unit packets and FU-A, from
 * and to Annex B access units) and H.263 by RFC 4629 (two-byte header, P bit at a picture start).
 * One instance per direction and stream.
 */
public class VideoPacketizer
{
    /**
     * The Annex B start code put before each received NAL unit.
     */
    private static final byte[] START = {0, 0, 0, 1};

    private boolean h264;
    private int maxPayload;
    private ByteArrayOutputStream frame = new ByteArrayOutputStream();
    /**
     * -1: no frame being assembled, and no packet received yet.
     */
    private long timestamp = -1;
    private int nextSeq = -1;
    private boolean broken, waitKey;

    /**
     * @param cap the stream's codec ("H264" or an "H263" kind)
     * @param maxPayload the largest payload to send, in bytes
     */
    public VideoPacketizer(VideoCapability cap, int maxPayload)
    {
        // String.valueOf turns a null codec into "null", which is treated as H.263.
        h264 = String.valueOf(cap.getCodec()).toUpperCase().startsWith("H264");
        this.maxPayload = maxPayload;
    }

    /**
     * @return the RTP payloads (byte[]) of an encoded frame, in order; all take the frame's
     * timestamp and the last one takes the marker bit
     */
    public Vector packetize(Frame f)
    {
        Vector v = new Vector();
        byte[] d = f.getData();
        if (h264)
        {
            // s is the first byte of a NAL unit after its start code; e is its end without
            // trailing zeros.
            int s = next(d, 0), e;
            for (; s < d.length; s = next(d, e))
            {
                e = end(d, s);
                if (e-s <= maxPayload)
                    v.add(copy(null, d, s, e-s));
                else
                {
                    // FU-A: indicator (F, NRI, type 28), header (S, E, type), no NAL header byte
                    for (int p = s+1; p < e; p += maxPayload-2)
                    {
                        int n = Math.min(maxPayload-2, e-p);
                        // The indicator keeps F and NRI (0xE0) of the NAL header. S (0x80) marks
                        // the first fragment, E (0x40) the last.
                        byte[] b = copy(new byte[] {(byte) (d[s]&0xE0|28),
                            (byte) ((p == s+1 ? 0x80 : 0)|(p+n == e ? 0x40 : 0)|d[s]&0x1F)}, d, p, n);
                        v.add(b);
                    }
                }
            }
        }
        else
        {
            // a picture start code loses its two zero bytes to the P bit
            boolean psc = d.length > 2 && d[0] == 0 && d[1] == 0;
            // maxPayload must exceed 2, or the step is 0 and the loop never ends.
            for (int p = psc ? 2 : 0; p < d.length; p += maxPayload-2)
                v.add(copy(new byte[] {(byte) (psc && p == 2 ? 4 : 0), 0}, d, p, Math.min(maxPayload-2, d.length-p)));
        }
        return v;
    }

    /**
     * Adds a received payload to the frame being assembled.
     * @param seq the RTP sequence number
     * @return the completed frame (key frames marked), at the marker bit; null before it, and for
     * a frame missing a packet and the frames after it up to the next key frame
     */
    public Frame depacketize(byte[] b, int off, int len, int seq, boolean marker, long timestamp)
    {
        if (timestamp != this.timestamp)
        {
            // a frame left without its marker is lost
            if (this.timestamp != -1)
                waitKey = true;
            frame.reset();
            // A gap before the first packet may hide lost packets of this frame.
            broken = nextSeq >= 0 && seq != nextSeq;
            this.timestamp = timestamp;
        }
        else if (seq != nextSeq)
            broken = true;
        // Wraps at 16 bits: 65535 is followed by 0.
        nextSeq = (seq+1)&0xFFFF;
        if (h264)
        {
            int type = b[off]&0x1F;
            // Types 1–23 are single NAL unit packets. Anything else but FU-A (such as STAP-A, 24)
            // breaks the frame.
            if (type > 0 && type < 24)
            {
                frame.write(START, 0, 4);
                frame.write(b, off, len);
            }
            else if (type == 28 && len > 2)
            {
                // On the first fragment the NAL header is rebuilt from the indicator's F and NRI
                // and the FU header's type.
                if ((b[off+1]&0x80) != 0)
                {
                    frame.write(START, 0, 4);
                    frame.write(b[off]&0xE0|b[off+1]&0x1F);
                }
                // Later fragments are appended as they come; the sequence checks catch any gap.
                frame.write(b, off+2, len-2);
            }
            else
                broken = true;
        }
        else if (len >= 2)
        {
            // skip the header, the VRC byte (V) and the extra picture header (PLEN)
            int skip = 2+((b[off]&2) != 0 ? 1 : 0)+((b[off]&1) << 5 | (b[off+1]&0xF8) >> 3);
            if ((b[off]&4) != 0)
            {
                // The P bit gives back the two zero bytes the sender removed from the start code.
                frame.write(0);
                frame.write(0);
            }
            if (skip < len)
                frame.write(b, off+skip, len-skip);
        }
        if (!marker)
            return null;
        // Reset, so the next packet starts a new frame even with the same timestamp, without
        // waiting for a key frame.
        this.timestamp = -1;
        byte[] d = frame.toByteArray();
        frame.reset();
        boolean key = isKey(d);
        // Only an intact key frame ends the wait for one.
        if (broken)
            waitKey = true;
        else if (key)
            waitKey = false;
        if (broken || waitKey || d.length == 0)
            return null;
        Frame f = new Frame(d, timestamp);
        if (key)
            f.setKey();
        return f;
    }

    /** @return true for an H.264 access unit holding an IDR slice, or an H.263 I picture */
    private boolean isKey(byte[] d)
    {
        if (h264)
        {
            // NAL unit type 5 is an IDR slice.
            for (int s = next(d, 0); s < d.length; s = next(d, s))
                if ((d[s]&0x1F) == 5)
                    return true;
            return false;
        }
        // after PSC (22 bits) and TR (8): PTYPE; source format 7 is PLUSPTYPE, whose picture type
        // follows UFEP (3 bits) and, when UFEP is 1, OPPTYPE (18 bits)
        if (d.length < 8 || d[0] != 0 || d[1] != 0 || (d[2]&0xFC) != 0x80)
            return false;
        int format = bits(d, 35, 3);
        if (format != 7)
            return bits(d, 38, 1) == 0;
        return bits(d, bits(d, 38, 3) == 1 ? 59 : 41, 3) == 0;
    }

    private static int bits(byte[] d, int pos, int n)
    {
        int v = 0;
        for (int i = pos; i < pos+n; i++)
            v = v << 1 | (d[i >> 3] >> (7-(i&7)))&1;
        return v;
    }

    /** @return the first byte of the NAL unit after a start code at or after i, or d.length */
    private static int next(byte[] d, int i)
    {
        // Also finds a four-byte start code 00 00 00 01 through its last three bytes.
        for (; i+2 < d.length; i++)
            if (d[i] == 0 && d[i+1] == 0 && d[i+2] == 1)
                return i+3;
        return d.length;
    }

    /** @return the end of the NAL unit starting at s: the next start code or d.length */
    private static int end(byte[] d, int s)
    {
        int n = next(d, s);
        if (n == d.length)
            return n;
        n -= 3;
        // Trims the extra zero of a four-byte start code and any trailing zeros. For example, AB
        // 00 00 00 01 ends the unit right after AB.
        while (n > s && d[n-1] == 0)
            n--;
        return n;
    }

    private static byte[] copy(byte[] head, byte[] d, int off, int len)
    {
        // head is put before the copied bytes; null adds nothing.
        int h = head != null ? head.length : 0;
        byte[] b = new byte[h+len];
        if (head != null)
            System.arraycopy(head, 0, b, 0, h);
        System.arraycopy(d, off, b, h, len);
        return b;
    }
}
