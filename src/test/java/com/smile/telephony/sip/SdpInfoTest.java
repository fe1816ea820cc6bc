/*
 * Parses SDP text into SdpInfo, reads back codecs, format parameters, address, packet time, crypto
 * and stream directions, and checks that encoding returns the same text. The first test works from
 * a fixed offer that has a dynamic payload type and an extra video stream, then derives an answer
 * from it. The second builds an offer through setters and parses its encoding.
 */
package com.smile.telephony.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class SdpInfoTest
{
    /**
     * Audio is offered as RTP/SAVP with static types 0 and 18, dynamic 111 for opus and 101 for
     * telephone events, plus a crypto line and sendonly. Video is a recvonly H.264 stream on its
     * own port.
     */
    static final String OFFER = "v=0\r\n"
        + "o=bob 2890844526 2890844527 IN IP4 10.0.0.7\r\n"
        + "s=SIP Call\r\n"
        + "c=IN IP4 10.0.0.7\r\n"
        + "b=AS:64\r\n"
        + "t=0 0\r\n"
        + "m=audio 49170 RTP/SAVP 0 111 18 101\r\n"
        + "a=rtpmap:0 PCMU/8000\r\n"
        + "a=rtpmap:111 opus/48000/2\r\n"
        + "a=fmtp:111 minptime=10;useinbandfec=1\r\n"
        + "a=rtpmap:18 G729/8000\r\n"
        + "a=fmtp:18 annexb=no\r\n"
        + "a=rtpmap:101 telephone-event/8000\r\n"
        + "a=fmtp:101 0-15\r\n"
        + "a=ptime:20\r\n"
        + "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:PS1uQCVeeCFCanVmcjkpPywjNWhcYD0mXXtxaVBR\r\n"
        + "a=sendonly\r\n"
        + "m=video 49172 RTP/AVP 99\r\n"
        + "a=rtpmap:99 H264/90000\r\n"
        + "a=fmtp:99 profile-level-id=42e01f;packetization-mode=1\r\n"
        + "a=recvonly\r\n";

    @Test
    public void offerWithDynamicPayloadTypeIsReadAndWrittenBack() throws Exception
    {
        SdpInfo sdp = new SdpInfo(OFFER.getBytes());
        Vector caps = sdp.getCapabilities();
        // The capability list holds 110 in place of the dynamic 111 and leaves out 101, the
        // telephone-event type. getCapabilityPayloadType maps 110 back to 111, while a static type
        // such as 18 maps to itself.
        assertEquals("[0, 110, 18]", caps.toString());
        assertEquals("111", sdp.getCapabilityPayloadType("110"));
        assertEquals("18", sdp.getCapabilityPayloadType("18"));
        // Format parameters are keyed by capability, so the fmtp line for 111 is read under 110.
        assertEquals("10", sdp.getCodecParameters("110").get("minptime"));
        assertEquals("1", sdp.getCodecParameters("110").get("useinbandfec"));
        // annexb=no on G.729 reads as silence suppression off.
        assertFalse(sdp.getSilenceSuppression(18));
        assertEquals("10.0.0.7", sdp.getHost());
        assertEquals(49170, sdp.getPort());
        assertEquals(20, sdp.getPacketTime());
        assertEquals(1, sdp.getCrypto().size());
        // Sendonly audio reads as mode 1 and recvonly video as mode 2.
        assertEquals(1, sdp.getAudioMode());
        assertEquals(2, sdp.getVideoMode());

        // written back: same streams, codecs, parameters and video description
        String text = new String(sdp.encode());
        assertTrue(text, text.contains("m=audio 49170 RTP/SAVP 0 111 18 101\r\n"));
        assertTrue(text, text.contains("a=fmtp:111 minptime=10;useinbandfec=1\r\n"));
        assertTrue(text, text.contains("a=fmtp:18 annexb=no\r\n"));
        assertTrue(text, text.contains("a=rtpmap:101 telephone-event/8000\r\n"));
        assertTrue(text, text.contains("b=AS:64\r\n"));
        // The video section comes back verbatim, from its m= line to the end of the text.
        assertTrue(text, text.endsWith(OFFER.substring(OFFER.indexOf("m=video"))));
        // Encoding is stable: parsing its own output and encoding again gives identical text.
        assertEquals(text, new String(new SdpInfo(sdp.encode()).encode()));

        // an answer copied from it keeps the origin with the next version; no host means hold
        SdpInfo answer = new SdpInfo(sdp);
        answer.setHost(null);
        answer = new SdpInfo(answer.encode());
        assertTrue(answer.toString().startsWith("v=0\r\no=bob 2890844526 2890844528 IN IP4 10.0.0.7\r\n"));
        assertNull(answer.getHost());
    }

    @Test
    public void offerBuiltAsSipPortBuildsItIsReadBack() throws Exception
    {
        // The arguments are the session name, the user and the network and address part of the
        // origin line.
        SdpInfo sdp = new SdpInfo("SIP Call", "alice", "IN IP4 10.0.0.5");
        sdp.setHost("10.0.0.5");
        sdp.setPort(4000);
        Vector caps = new Vector();
        caps.add("110");
        caps.add("4");
        sdp.setCodecParameter("110", "maxaveragebitrate", "20000");
        // Mapping capability 110 to payload 110 keeps 110 as the number written on the wire, as
        // the read-back shows.
        sdp.setCapabilityPayloadType("110", "110");
        sdp.setSilenceSuppression(4, true);
        // The m line lists codecs in this list's order.
        sdp.setCapabilities(caps);
        sdp.setPacketTime(20);
        // DTMF relay appends type 101 after the codecs. With the profile RTP/AVP, this gives
        // m=audio 4000 RTP/AVP 110 4 101.
        sdp.setDtmfRelay(true);
        SdpInfo read = new SdpInfo(sdp.encode());
        assertEquals("[110, 4]", read.getCapabilities().toString());
        assertEquals("110", read.getCapabilityPayloadType("110"));
        assertEquals("20000", read.getCodecParameters("110").get("maxaveragebitrate"));
        assertTrue(read.getSilenceSuppression(4));
        // The origin address comes from the constructor's address string.
        assertEquals("10.0.0.5", read.getOriginAddress());
        // With no video stream the video mode is -1, and with no crypto lines getCrypto returns
        // null rather than an empty list.
        assertEquals(-1, read.getVideoMode());
        assertNull(read.getCrypto());
        assertTrue(read.toString(), read.toString().contains("m=audio 4000 RTP/AVP 110 4 101\r\n"));
    }
}
