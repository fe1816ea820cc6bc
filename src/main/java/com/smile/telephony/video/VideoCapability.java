package com.smile.telephony.video;

import com.smile.telephony.codec.video.H264;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One video codec offered or accepted for a call: its SDP name, RTP payload type, highest bit rate
 * and fmtp parameters; with the table of frame sizes the capture and the codecs work with.
 */
public class VideoCapability
{
    /**
     * Frame sizes by format index, landscape, growing in size. At most 32 entries: a TSTR-like
     * index is mirrored as 31-index (CaptureChannel.adjustFormat).
     */
    public static final String[] FORMATS = {"128x96", "160x120", "176x144", "320x180", "320x240",
        "352x288", "424x240", "480x360", "640x360", "640x480", "704x576", "800x600", "960x540",
        "1024x576", "1024x768", "1280x720", "1280x960", "1280x1024", "1600x900", "1600x1200",
        "1920x1080"};
    /** The same sizes in portrait orientation. */
    public static final String[] FORMATS_P = new String[FORMATS.length];

    static
    {
        for (int i = 0; i < FORMATS.length; i++)
        {
            int n = FORMATS[i].indexOf('x');
            // For example, "320x240" becomes "240x320", at the same index.
            FORMATS_P[i] = FORMATS[i].substring(n+1)+"x"+FORMATS[i].substring(0, n);
        }
    }

    private String codec;
    private int type;
    private int maxBitrate;
    private Hashtable parameters;

    /**
     * @param codec the SDP encoding name, "H264" or "H263-1998"
     * @param type the RTP payload type
     * @param maxBitrate the highest bit rate in bit/s
     * @param parameters the fmtp parameters, String values by name (may be null)
     */
    public VideoCapability(String codec, int type, int maxBitrate, Hashtable parameters)
    {
        this.codec = codec;
        this.type = type;
        this.maxBitrate = maxBitrate;
        // An empty table, so getParameter and getMaxFormatIndex never meet a null.
        this.parameters = parameters != null ? parameters : new Hashtable();
    }

    /**
     * The capabilities offered when the user gives none: H.264 baseline level 3.1 with
     * packetization mode 1 first, then H.263 (RFC 4629) at CIF and QCIF.
     */
    public static Vector getDefaultCapabilities()
    {
        Vector v = new Vector();
        Hashtable p = new Hashtable();
        // The last byte, 0x1f, is level 31, the same level passed to getMaxBr.
        p.put("profile-level-id", "42e01f");
        p.put("packetization-mode", "1");
        // 96 and 97 are dynamic RTP payload types.
        v.add(new VideoCapability("H264", 96, H264.getMaxBr(31), p));
        p = new Hashtable();
        p.put("CIF", "1");
        p.put("QCIF", "1");
        v.add(new VideoCapability("H263-1998", 97, 2048000, p));
        return v;
    }

    /**
     * @return the index of a "WxH" size in FORMATS or FORMATS_P, -1 when unknown
     */
    public static int getFormatIndex(String format)
    {
        for (int i = 0; i < FORMATS.length; i++)
            if (FORMATS[i].equals(format) || FORMATS_P[i].equals(format))
                return i;
        return -1;
    }

    public String getCodec()
    {
        return codec;
    }

    /** @return the RTP payload type */
    public int getCodecType()
    {
        return type;
    }

    public Object getParameter(String name)
    {
        return parameters.get(name);
    }

    /** @return the fmtp parameters, for the SDP */
    public Hashtable getParameters()
    {
        return parameters;
    }

    public int getMaxBitrate()
    {
        return maxBitrate;
    }

    /**
     * The largest format index worth sending at a bit rate: about 1.5 bit/s per pixel (640x480 at
     * 512 kbit/s, 1280x720 at 1.5 Mbit/s); H.263 stops at CIF, or QCIF when only QCIF is offered.
     */
    public int getMaxFormatIndex(double bitrate)
    {
        int max = FORMATS.length-1;
        // H.263 is limited to QCIF only when QCIF is offered without CIF.
        if (codec.startsWith("H263"))
            max = getFormatIndex("1".equals(parameters.get("QCIF")) && !"1".equals(parameters.get("CIF")) ?
                "176x144" : "352x288");
        int i = max;
        // Relies on FORMATS growing in pixel count. It stops at 0, so index 0 comes back even
        // below 128·96·1.5 = 18432 bit/s.
        for (; i > 0; i--)
        {
            int n = FORMATS[i].indexOf('x');
            // For example, at 512000 bit/s: 704x576 needs 608256 and fails, 640x480 needs 460800
            // and passes, giving index 9.
            if (Integer.parseInt(FORMATS[i].substring(0, n))*Integer.parseInt(FORMATS[i].substring(n+1))*1.5 <= bitrate)
                break;
        }
        return i;
    }

    public String toString()
    {
        return codec+"/"+type+" "+parameters;
    }
}
