package com.smile.telephony.video;

import java.util.Vector;

/**
 * The video side of a port, called by the RTP layer. The "receiver" is the local capture whose
 * encoded frames the RTP layer sends; the "transmitter" shows the frames the RTP layer received.
 */
public interface VideoResource
{
    /** @return -1 no video, 0 send and receive, 1 send only, 2 receive only */
    public int getVideoMode();

    /** @return the VideoCapability elements offered */
    public Vector getVideoCapabilities();

    /** Starts the camera encoder; it puts its encoded frames into out, for the RTP layer to send. */
    public void startReceiver(Object ssrc, VideoCapability cap, FrameBuffer out);

    /** Starts decoding and display of the frames the RTP layer puts into in. */
    public void startTransmitter(Object ssrc, VideoCapability cap, FrameBuffer in);

    /**
     * Stops the camera encoder that startReceiver started for this ssrc.
     */
    public void stopReceiver(Object ssrc);

    /**
     * Stops the decoding and display that startTransmitter started for this ssrc.
     */
    public void stopTransmitter(Object ssrc);

    /**
     * Adapts the encoder to a target rate (from RTCP feedback).
     * @param rate the target bit rate in bit/s (not a frame rate)
     * @return the effective bit rate, or -1 when nothing changed
     */
    public double adjustRate(Object ssrc, int percentLoss, int meanJitter, double rate);

    /** A full intra request: the next frame sent is a key frame. */
    public void keyFrameRequest(Object ssrc, int fbfmt, int scount);
}
