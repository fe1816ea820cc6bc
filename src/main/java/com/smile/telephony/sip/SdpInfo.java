/*
 * Parses SDP into session fields and one audio or T.38 stream, with its port, capabilities,
 * dynamic payload types and per-codec fmtp parameters, and keeps the first video section as raw
 * text; encode writes SDP back from the same fields. The copy constructor goes through encode and
 * parse, so a copy holds only what encode writes and parse reads back. getCodecParameters creates
 * parameter maps on demand and returns them live, and encode reads them in capability order. Video
 * text uses CRLF line ends: setVideo replaces it, and getVideoCapabilities, getVideoPort and
 * getVideoMode parse it again on each call.
 */
package com.smile.telephony.sip;

import com.smile.telephony.video.VideoCapability;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Session description (RFC 4566) of a call as SipPort offers and answers it: one audio stream or
 * one T.38 image stream. Capabilities are static payload types ("0", "4", "8", "18"), internal
 * codec ids of dynamic codecs ("110", whose payload type is kept apart) or "t38". A video
 * description is kept as text; setVideo writes it and getVideoCapabilities reads its codecs.
 */
public class SdpInfo {
    /** capability, internal codec id, rtpmap */
    private static final String[][] CODECS = {
        {"0", "9", "PCMU/8000"}, {"4", "1", "G723/8000"}, {"8", "5", "PCMA/8000"},
        {"18", "12", "G729/8000"}, {"110", "110", "opus/48000/2"}
    };
    /**
     * The index into this array is the audioMode value, and setVideo uses the same indexes; encode
     * and setVideo write a direction only when the index is above 0, so sendrecv is the default.
     */
    private static final String[] MODES = {"sendrecv", "sendonly", "recvonly", "inactive"};

    private String sessionName = "-";
    private String userName = "-";
    /**
     * Both values start at the current time in milliseconds; parse replaces them from the o= line.
     */
    private long sessionId = System.currentTimeMillis();
    private long version = sessionId;
    private String originAddress;
    private String phone;
    private String host;
    private int port;
    private int bandwidth;
    private int packetTime;
    private int audioMode;
    private boolean dtmfRelay;
    private String dtmfPayload = "101";
    private boolean transferredTCF;
    private Vector capabilities = new Vector();
    private Vector crypto;
    /** capability -> dynamic payload type */
    private HashMap payloadTypes = new HashMap();
    /** internal codec id -> fmtp parameters */
    private HashMap parameters = new HashMap();
    /** video media description, lines as received */
    private String video;

    /**
     * @param origin ends with the origin address, e.g. "IN IP4 10.0.0.1"
     */
    public SdpInfo(String sessionName, String userName, String origin) {
        this.sessionName = sessionName;
        if (userName != null)
            this.userName = userName;
        originAddress = origin.substring(origin.lastIndexOf(' ') + 1);
    }

    /**
     * A copy with the same origin and the next session version
     */
    public SdpInfo(SdpInfo sdp) {
        try {
            // A capability without a CODECS row is written with no rtpmap; parse then drops it
            // unless it is a static number in CODECS, so such capabilities are lost in the copy.
            // Any parse failure is rethrown unchecked.
            parse(sdp.encode());
        } catch (Exception e) {
            throw new IllegalArgumentException(e.toString());
        }
        // The parse above read the source's version, so this sets it one higher.
        version = sdp.version + 1;
    }

    public SdpInfo(byte[] sdp) throws Exception {
        parse(sdp);
    }

    /**
     * Returns the CODECS row for a capability, or null for "t38" and unknown ones.
     */
    private static String[] codec(String capability) {
        for (int i = 0; i < CODECS.length; i++)
            if (CODECS[i][0].equals(capability))
                return CODECS[i];
        return null;
    }

    private void parse(byte[] sdp) throws Exception {
        int section = 0; // 0 session, 1 audio or image, 2 video, 3 other
        Vector formats = new Vector();
        HashMap rtpmap = new HashMap();
        HashMap fmtp = new HashMap();
        StringTokenizer st = new StringTokenizer(new String(sdp, StandardCharsets.UTF_8), "\r\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken().trim();
            // Lines that do not have the "x=" form are skipped; trimming first lets leading spaces
            // through.
            if (line.length() < 2 || line.charAt(1) != '=')
                continue;
            String value = line.substring(2).trim();
            String[] f = value.split(" +");
            char type = line.charAt(0);
            if (type == 'm') {
                // Each m-line starts out as an ignored section, so its attributes are dropped
                // unless a branch below chooses it.
                section = 3;
                // Only the first video m-line is kept; later ones fall into section 3.
                if (f[0].equals("video") && video == null) {
                    section = 2;
                    video = "";
                } else if ((f[0].equals("audio") || f[0].equals("image")) && formats.isEmpty() &&
                           capabilities.isEmpty() && !f[1].equals("0")) {
                    // A stream is chosen only if none was chosen before and its port is not 0.
                    // With "m=audio 0 RTP/AVP 0" followed by "m=audio 4000 RTP/AVP 8", the second
                    // one is used and port becomes 4000.
                    section = 1;
                    port = Integer.parseInt(f[1]);
                    // Formats begin after the media, port and protocol fields; an image line adds
                    // only "t38", straight to capabilities.
                    for (int i = 3; i < f.length; i++)
                        if (f[0].equals("audio"))
                            formats.add(f[i]);
                        else if (f[i].equals("t38"))
                            capabilities.add("t38");
                }
            }
            // The m-line itself is appended as well, so the kept text starts with it.
            if (section == 2)
                video += line + "\r\n";
            // Only session-level lines and the chosen stream's lines reach the fields below.
            if (section > 1)
                continue;
            // The fields are user, session id, version, network type, address type and address, so
            // f[5] is the address.
            if (type == 'o' && f.length > 5) {
                userName = f[0];
                sessionId = Long.parseLong(f[1]);
                version = Long.parseLong(f[2]);
                originAddress = f[5];
            } else if (type == 's')
                sessionName = value;
            else if (type == 'p')
                phone = value;
            else if (type == 'c')
                host = f[f.length - 1].equals("0.0.0.0") ? null : f[f.length - 1];
            else if (type == 'b')
                bandwidth = Integer.parseInt(value.substring(value.indexOf(':') + 1));
            else if (type == 'a') {
                // With no colon, n is -1, so for "a=sendonly" both name and arg are "sendonly".
                int n = value.indexOf(':');
                String name = (n == -1 ? value : value.substring(0, n)).toLowerCase();
                String arg = value.substring(n + 1).trim();
                // rtpmap and fmtp are keyed by the payload type before the first space: "96
                // opus/48000/2" maps "96" to "opus/48000/2".
                n = arg.indexOf(' ');
                if (name.equals("rtpmap") && n != -1)
                    rtpmap.put(arg.substring(0, n), arg.substring(n + 1).trim());
                else if (name.equals("fmtp") && n != -1)
                    fmtp.put(arg.substring(0, n), arg.substring(n + 1).trim());
                else if (name.equals("ptime"))
                    packetTime = Integer.parseInt(arg);
                else if (name.equals("crypto")) {
                    if (crypto == null)
                        crypto = new Vector();
                    crypto.add(arg);
                } else if (name.equals("t38faxratemanagement"))
                    transferredTCF = arg.equalsIgnoreCase("transferredTCF");
                // If several direction attributes are present, the last one sets audioMode.
                for (int i = 0; i < MODES.length; i++)
                    if (name.equals(MODES[i]))
                        audioMode = i;
            }
        }
        // Static payload types are known by number, dynamic ones by their rtpmap
        for (int i = 0; i < formats.size(); i++) {
            String pt = (String)formats.get(i);
            String name = (String)rtpmap.get(pt);
            // telephone-event turns on dtmfRelay and records its payload type instead of adding a
            // capability.
            if (name != null && name.toLowerCase().startsWith("telephone-event/")) {
                dtmfRelay = true;
                dtmfPayload = pt;
                continue;
            }
            String[] codec = null;
            for (int j = 0; j < CODECS.length; j++)
                if (Integer.parseInt(pt) < 96 ? CODECS[j][0].equals(pt) : CODECS[j][2].equalsIgnoreCase(name))
                    codec = CODECS[j];
            if (codec == null)
                continue;
            capabilities.add(codec[0]);
            // A payload type is stored only when it differs from the capability, so "110" sent as
            // 110 needs no entry.
            if (!codec[0].equals(pt))
                payloadTypes.put(codec[0], pt);
            String p = (String)fmtp.get(pt);
            // "minptime=10;useinbandfec=1" gives minptime=10 and useinbandfec=1 under internal id
            // "110"; a bare name is stored with a null value.
            for (StringTokenizer ps = new StringTokenizer(p != null ? p : "", ";"); ps.hasMoreTokens(); ) {
                String s = ps.nextToken().trim();
                int n = s.indexOf('=');
                getCodecParameters(codec[1]).put(n == -1 ? s : s.substring(0, n), n == -1 ? null : s.substring(n + 1));
            }
        }
    }

    private static String in(String address) {
        // Any colon is taken to mean an IPv6 address.
        return (address.indexOf(':') != -1 ? "IN IP6 " : "IN IP4 ") + address;
    }

    public byte[] encode() {
        StringBuffer sb = new StringBuffer("v=0\r\no=").append(userName).append(' ').append(sessionId)
            .append(' ').append(version).append(' ').append(in(originAddress != null ? originAddress : host))
            .append("\r\ns=").append(sessionName).append("\r\n");
        if (phone != null)
            sb.append("p=").append(phone).append("\r\n");
        sb.append("c=").append(in(host != null ? host : "0.0.0.0")).append("\r\n");
        if (bandwidth > 0)
            sb.append("b=AS:").append(bandwidth).append("\r\n");
        sb.append("t=0 0\r\n");
        boolean t38 = capabilities.contains("t38");
        // The audio m-line is left out only when t38 is the only capability; with no capabilities
        // it is still written, listing only the DTMF type if there is one.
        if (!t38 || capabilities.size() > 1) {
            sb.append("m=audio ").append(port).append(crypto != null ? " RTP/SAVP" : " RTP/AVP");
            StringBuffer attrs = new StringBuffer();
            for (int i = 0; i < capabilities.size(); i++) {
                String cap = (String)capabilities.get(i);
                // A capability without a CODECS row is listed in the m-line but gets no rtpmap or
                // fmtp.
                String pt = getCapabilityPayloadType(cap);
                String[] codec = codec(cap);
                if (cap.equals("t38"))
                    continue;
                sb.append(' ').append(pt);
                if (codec == null)
                    continue;
                attrs.append("a=rtpmap:").append(pt).append(' ').append(codec[2]).append("\r\n");
                Map p = (Map)parameters.get(codec[1]);
                if (p == null || p.isEmpty())
                    continue;
                attrs.append("a=fmtp:").append(pt);
                // The first parameter follows a space and later ones a ';', for example "a=fmtp:18
                // annexb=no"; a null value is written as the bare name.
                char c = ' ';
                for (Iterator it = p.entrySet().iterator(); it.hasNext(); c = ';') {
                    Map.Entry e = (Map.Entry)it.next();
                    attrs.append(c).append(e.getKey()).append(e.getValue() != null ? "=" + e.getValue() : "");
                }
                attrs.append("\r\n");
            }
            // The telephone-event format always comes last in the list and always carries events
            // 0-15.
            if (dtmfRelay) {
                sb.append(' ').append(dtmfPayload);
                attrs.append("a=rtpmap:").append(dtmfPayload).append(" telephone-event/8000\r\na=fmtp:")
                    .append(dtmfPayload).append(" 0-15\r\n");
            }
            // The attributes are collected separately so they follow the finished m-line.
            sb.append("\r\n").append(attrs);
            if (packetTime > 0)
                sb.append("a=ptime:").append(packetTime).append("\r\n");
            for (int i = 0; crypto != null && i < crypto.size(); i++)
                sb.append("a=crypto:").append(crypto.get(i)).append("\r\n");
            if (audioMode != 0)
                sb.append("a=").append(MODES[audioMode]).append("\r\n");
        }
        // The image stream uses the same port field as audio.
        if (t38)
            sb.append("m=image ").append(port).append(" udptl t38\r\na=T38FaxVersion:0\r\na=T38FaxRateManagement:")
                .append(transferredTCF ? "transferredTCF" : "localTCF").append("\r\n");
        // The video text is appended exactly as it is stored, after all the other media.
        if (video != null)
            sb.append(video);
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String toString() {
        return new String(encode(), StandardCharsets.UTF_8);
    }

    /**
     * Connection address; null means hold (no address or 0.0.0.0)
     */
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Port of the audio (or image) stream
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getOriginAddress() {
        return originAddress;
    }

    public void setOriginAddress(String address) {
        originAddress = address;
    }

    /**
     * Application-specific bandwidth (b=AS)
     */
    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Vector getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(Vector capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * The payload type of a dynamic codec, else the capability itself
     */
    public String getCapabilityPayloadType(String capability) {
        // For example "110" gives its stored dynamic type such as "96", and "0" gives "0".
        String pt = (String)payloadTypes.get(capability);
        return pt != null ? pt : capability;
    }

    public void setCapabilityPayloadType(String capability, String payloadType) {
        payloadTypes.put(capability, payloadType);
    }

    /**
     * The fmtp parameters of a codec, by internal codec id (never null)
     */
    public HashMap getCodecParameters(String codecId) {
        // LinkedHashMap keeps insertion order, so encode writes fmtp parameters in the order they
        // were parsed or set. Callers change the stored map directly.
        HashMap p = (HashMap)parameters.get(codecId);
        if (p == null)
            parameters.put(codecId, p = new LinkedHashMap());
        return p;
    }

    public void setCodecParameter(String codecId, String name, String value) {
        getCodecParameters(codecId).put(name, value);
    }

    /**
     * Silence suppression of G.729 (annexb) and G.723.1 (annexa), on unless "no"; off for
     * other payload types.
     */
    public boolean getSilenceSuppression(int payloadType) {
        // Type 18 reads "annexb" of codec id "12" and type 4 reads "annexa" of id "1"; a missing
        // value or anything but "no" counts as on.
        String annex = payloadType == 18 ? "annexb" : payloadType == 4 ? "annexa" : null;
        return annex != null && !"no".equals(getCodecParameters(codec(String.valueOf(payloadType))[1]).get(annex));
    }

    public void setSilenceSuppression(int payloadType, boolean on) {
        String annex = payloadType == 18 ? "annexb" : payloadType == 4 ? "annexa" : null;
        if (annex != null)
            setCodecParameter(codec(String.valueOf(payloadType))[1], annex, on ? "yes" : "no");
    }

    /**
     * Packet time in ms, 0 when not given
     */
    public int getPacketTime() {
        return packetTime;
    }

    public void setPacketTime(int ms) {
        packetTime = ms;
    }

    /**
     * Offers telephone-event (RFC 4733)
     */
    public void setDtmfRelay(boolean on) {
        dtmfRelay = on;
    }

    /**
     * The crypto attributes (the text after "a=crypto:"), null when there are none
     */
    public Vector getCrypto() {
        return crypto;
    }

    public void setCrypto(Vector crypto) {
        this.crypto = crypto;
    }

    /**
     * T.38 rate management: true for transferredTCF, false for localTCF
     */
    public boolean getFaxTrasferredTCF() {
        return transferredTCF;
    }

    public void setFaxTrasferredTCF(boolean transferred) {
        transferredTCF = transferred;
    }

    /**
     * 0 sendrecv, 1 sendonly, 2 recvonly, 3 inactive
     */
    public int getAudioMode() {
        return audioMode;
    }

    /**
     * Describes the video stream: its codecs (VideoCapability elements, with rtpmap, fmtp, b=AS of
     * the highest rate, and PLI and FIR feedback), direction (as getVideoMode) and port; port 0
     * refuses it, naming the first payload type; null caps for no video.
     */
    public void setVideo(Vector caps, int mode, int port) {
        // Clearing first means null or empty caps removes the video section from encode.
        video = null;
        if (caps == null || caps.isEmpty())
            return;
        StringBuffer sb = new StringBuffer("m=video ").append(port).append(" RTP/AVP"), attrs = new StringBuffer();
        int rate = 0;
        // With port 0 only the first capability is listed, and its attributes are built but never
        // written.
        for (int i = 0; i < (port > 0 ? caps.size() : 1); i++) {
            VideoCapability c = (VideoCapability)caps.get(i);
            sb.append(' ').append(c.getCodecType());
            rate = Math.max(rate, c.getMaxBitrate());
            attrs.append("a=rtpmap:").append(c.getCodecType()).append(' ').append(c.getCodec()).append("/90000\r\n");
            StringBuffer fmtp = new StringBuffer();
            for (Iterator it = c.getParameters().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry)it.next();
                // Entries are joined with ';', and an empty value is written as the bare name,
                // which getVideoCapabilities reads back as "".
                fmtp.append(fmtp.length() > 0 ? ";" : "").append(e.getKey())
                    .append(e.getValue().toString().length() > 0 ? "=" + e.getValue() : "");
            }
            if (fmtp.length() > 0)
                attrs.append("a=fmtp:").append(c.getCodecType()).append(' ').append(fmtp).append("\r\n");
        }
        sb.append("\r\n");
        if (port > 0) {
            if (rate > 0)
                sb.append("b=AS:").append(rate / 1000).append("\r\n");
            // Both feedback lines apply to every payload type through the '*' wildcard.
            sb.append(attrs).append("a=rtcp-fb:* nack pli\r\na=rtcp-fb:* ccm fir\r\n");
            if (mode > 0)
                sb.append("a=").append(MODES[mode]).append("\r\n");
        }
        video = sb.toString();
    }

    /**
     * The codecs of the video stream that have an rtpmap, in its order, with their fmtp parameters
     * and its b=AS as their highest rate; null without a video line
     */
    public Vector getVideoCapabilities() {
        if (video == null)
            return null;
        // lines[0] is the m-line, so f[3] onward are the payload types.
        String[] lines = video.split("\r\n"), f = lines[0].split(" +");
        Hashtable names = new Hashtable(), fmtp = new Hashtable();
        int rate = 0;
        for (int i = 1; i < lines.length; i++) {
            // n > c requires the colon to come before the first space: "a=rtpmap:96 H264/90000"
            // maps "96" to "H264/90000".
            int n = lines[i].indexOf(' '), c = lines[i].indexOf(':');
            if (lines[i].startsWith("b=AS:"))
                rate = 1000 * Integer.parseInt(lines[i].substring(5).trim());
            else if (n > c && (lines[i].startsWith("a=rtpmap:") || lines[i].startsWith("a=fmtp:")))
                (lines[i].charAt(2) == 'r' ? names : fmtp).put(lines[i].substring(c + 1, n), lines[i].substring(n + 1).trim());
        }
        Vector v = new Vector();
        for (int i = 3; i < f.length; i++) {
            String name = (String)names.get(f[i]), p = (String)fmtp.get(f[i]);
            // Payload types without an rtpmap, static ones included, are skipped.
            if (name == null)
                continue;
            Hashtable params = new Hashtable();
            for (StringTokenizer ps = new StringTokenizer(p != null ? p : "", ";"); ps.hasMoreTokens(); ) {
                String s = ps.nextToken().trim();
                int n = s.indexOf('=');
                if (s.length() > 0)
                    params.put(n == -1 ? s : s.substring(0, n), n == -1 ? "" : s.substring(n + 1));
            }
            // The name stops at the first '/': "H264/90000" becomes "H264".
            v.add(new VideoCapability(name.substring(0, name.indexOf('/') != -1 ? name.indexOf('/') : name.length()),
                Integer.parseInt(f[i]), rate, params));
        }
        return v;
    }

    /**
     * Port of the video stream, 0 without one
     */
    public int getVideoPort() {
        // The second space-separated token of the m-line: "m=video 5004 RTP/AVP 96" gives 5004.
        return video != null ? Integer.parseInt(video.split(" +")[1]) : 0;
    }

    /**
     * -1 without video (or with port 0), else as getAudioMode for the video stream
     */
    public int getVideoMode() {
        if (video == null || video.startsWith("m=video 0 "))
            return -1;
        // This is a plain substring search of the whole text, checked in the order sendonly,
        // recvonly, inactive; with none found the result is 0, sendrecv.
        for (int i = 1; i < MODES.length; i++)
            if (video.indexOf("a=" + MODES[i]) != -1)
                return i;
        return 0;
    }
}
