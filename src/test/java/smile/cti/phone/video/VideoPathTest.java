/*
 * Feeds camera frames, taken from the buffer given to startReceiver, through a VideoPacketizer
 * into payloads of a 1200 size limit and back, then into the buffer given to startTransmitter for
 * decoding and display on a PngDisplayPane. run checks frames byte for byte, the key-frame pattern
 * before and after a key frame request, the shown size and the camera's colour bars for each
 * codec. The other tests use FrameBuffer alone or the device: repeated receiver start and stop, a
 * decoder that throws, and frame order kept across a decoder change. Line stands in for a phone
 * line and forwards every call to VideoDevice with itself as the resource.
 */
package smile.cti.phone.video;

import com.lti.civil.CaptureStream;
import com.smile.telephony.codec.video.H264;
import com.smile.telephony.video.Frame;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoPacketizer;
import com.smile.telephony.video.VideoResource;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

import smile.stubs.PngDisplayPane;

import static org.junit.Assert.*;

/**
 * A picture of the stand-in camera goes through CaptureChannel's encoder, RTP payloads and back,
 * FrameBuffer's decoder and VideoDevice's painter to the display, for each default codec.
 */
public class VideoPathTest
{
    @Test
    public void h264CameraToDisplay() throws Exception
    {
        // Each codec has its own expected display size; H264 is checked at 640 × 480.
        run("H264", 640, 480);
    }

    @Test
    public void h263CameraToDisplay() throws Exception
    {
        // H263-1998 is checked at 352 × 288.
        run("H263-1998", 352, 288);
    }

    private void run(String codec, int width, int height) throws Exception
    {
        VideoDevice device = new VideoDevice();
        PngDisplayPane pane = new PngDisplayPane();
        device.setDisplayChannel(pane);
        device.setVideoMode(0);
        VideoCapability cap = null;
        // Takes the capability whose codec name matches; with no match cap stays null.
        for (Object o : device.getVideoCapabilities())
            if (((VideoCapability) o).getCodec().equals(codec))
                cap = (VideoCapability) o;
        Line line = new Line(device);
        FrameBuffer out = new FrameBuffer(), in = new FrameBuffer();
        device.setCapturing(true);
        line.startReceiver(null, cap, out);
        line.startTransmitter(null, cap, in);
        // one encoder, also when the codec's frame size restarts the capture
        int encoders = 0;
        // Counts live EncoderThread instances across the whole JVM, so a leftover encoder from a
        // capture restart would raise the count above 1.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof CaptureChannel.EncoderThread)
                encoders++;
        assertEquals(1, encoders);

        VideoPacketizer tx = new VideoPacketizer(cap, 1200), rx = new VideoPacketizer(cap, 1200);
        // requested and answered stay -1 until the key frame request is sent and a key frame
        // arrives after it.
        int seq = 0, received = 0, fragmented = 0, requested = -1, answered = -1;
        long end = System.currentTimeMillis()+20000;
        try
        {
            // Runs until the pane has shown 5 frames and a requested key frame has come, or 20 s
            // pass.
            while ((pane.getFrames() < 5 || answered < 0) && System.currentTimeMillis() < end)
            {
                Frame f = out.get();
                if (f == null)
                {
                    Thread.sleep(5);
                    continue;
                }
                Vector payloads = tx.packetize(f);
                if (payloads.size() > 1)
                    fragmented++;
                for (int i = 0; i < payloads.size(); i++)
                {
                    byte[] b = (byte[]) payloads.get(i);
                    // Sequence numbers wrap at 16 bits, and the marker flag is set only on a
                    // frame's last payload; depacketize returns null until a frame is complete.
                    Frame r = rx.depacketize(b, 0, b.length, seq++ & 0xFFFF, i == payloads.size()-1, f.getTimestamp());
                    if (r == null)
                        continue;
                    assertArrayEquals(f.getData(), r.getData());
                    // the first frame is a key frame, the next ones are not until one is asked for
                    if (received == 0 || requested < 0)
                        assertEquals("frame "+received, received == 0, r.isKey());
                    else if (r.isKey() && answered < 0)
                        answered = received;
                    in.put(r);
                    received++;
                }
                // After the 10th received frame a key frame is asked for once; it must come within
                // 5 frames, at received index 15 at most.
                if (received == 10 && requested < 0)
                {
                    requested = received;
                    line.keyFrameRequest(null, 0, 0);
                }
            }
        }
        finally
        {
            // Runs even when an assertion fails, so the encoder and decoder threads do not outlive
            // the test.
            line.stopTransmitter(null);
            line.stopReceiver(null);
            device.setCapturing(false);
        }
        assertTrue("key frame asked at "+requested+" came at "+answered, answered > 0 && answered <= requested+5);
        assertTrue(fragmented > 0);
        assertTrue(pane.getFrames() >= 5);
        assertEquals(width, pane.getWidth());
        assertEquals(height, pane.getHeight());
        // the colour bars of the camera picture come through (the moving square is below them)
        BufferedImage img = pane.getImage();
        for (int i = 0; i < 8; i++)
        {
            // Samples the middle of each of 8 equal-width bars at a third of the height, for 640 ×
            // 480 at x = 40, y = 160 for bar 0, and allows each 8-bit channel to differ by 40.
            int rgb = img.getRGB(width*(2*i+1)/16, height/3), want = CaptureStream.BARS[i];
            for (int s = 0; s < 24; s += 8)
                assertEquals("bar "+i, want >> s & 0xFF, rgb >> s & 0xFF, 40);
        }
    }

    /**
     * The timeout turns a hang from stopping a receiver just after starting it into a failure.
     */
    @Test(timeout = 20000)
    public void receiverStoppedAsItStarts() throws Exception
    {
        VideoDevice device = new VideoDevice();
        device.setVideoMode(0);
        VideoCapability cap = (VideoCapability) device.getVideoCapabilities().get(0);
        Line line = new Line(device);
        device.setCapturing(true);
        try
        {
            for (int i = 0; i < 5; i++)
            {
                line.startReceiver(null, cap, new FrameBuffer());
                line.stopReceiver(null);
            }
        }
        finally
        {
            device.setCapturing(false);
        }
    }

    @Test
    public void frameTheDecoderFailsOnIsNotShown() throws Exception
    {
        FrameBuffer in = new FrameBuffer();
        // The decoder throws on every frame it is given.
        in.setDecoder(new H264()
        {
            public byte[] process(byte[] data, int len)
            {
                throw new IllegalStateException("broken stream");
            }
        });
        Frame f = new Frame(new byte[] {0, 0, 0, 1, 0x65, 1, 2, 3}, 0);
        f.setKey();
        in.put(f);
        // Waits until the decoder has taken the frame, then 100 ms more, after which no decoded
        // frame may be waiting.
        while (in.getDecodedBytes() == 0)
            Thread.sleep(5);
        Thread.sleep(100);
        assertNull(in.get());
        // the decoder now waits for a key frame
        assertFalse(in.put(new Frame(new byte[] {0, 0, 0, 1, 0x41, 1, 2, 3}, 3000)));
        in.dispose();
    }

    @Test
    public void decodedFramesWaitingKeepTheirPictures() throws Exception
    {
        FrameBuffer in = new FrameBuffer();
        Echo decoder = new Echo();
        in.setDecoder(new Echo());
        // Both decoders are set before any frame, so every frame runs through the second one, on a
        // single thread.
        in.setDecoder(decoder); // a new decoder takes over from the first one's thread
        for (int i = 1; i <= 20; i++)
        {
            // The first byte numbers the frame; 2 ms between puts against 5 ms per decode lets
            // frames queue up.
            in.put(new Frame(new byte[] {(byte) i, 0, 0, 0}, i*1000));
            Thread.sleep(2);
        }
        while (in.getDecodedFrames() < 20)
            Thread.sleep(5);
        // With the decoder removed, the 20 frames already decoded must still come out in order
        // with their own data.
        in.setDecoder(null);
        for (int i = 1; i <= 20; i++)
            assertEquals(i, in.get().getData()[0]);
        assertEquals(1, decoder.threads.size());
    }

    /** A decoder that gives back what it is given, noting the threads it runs on. */
    static class Echo extends H264
    {
        /**
         * Synchronized, since process may run on different threads.
         */
        Set threads = Collections.synchronizedSet(new HashSet());

        public byte[] process(byte[] data, int len)
        {
            threads.add(Thread.currentThread());
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
            }
            return data;
        }
    }

    /** The line's video side, as PhoneLine passes it to the device. */
    static class Line implements VideoResource
    {
        /**
         * Every method passes this Line to the device; the ssrc arguments are ignored.
         */
        VideoDevice device;

        Line(VideoDevice device)
        {
            this.device = device;
        }

        public int getVideoMode()
        {
            return device.getVideoMode();
        }

        public Vector getVideoCapabilities()
        {
            return device.getVideoCapabilities();
        }

        public void startReceiver(Object ssrc, VideoCapability cap, FrameBuffer out)
        {
            device.startReceiver(this, cap, out);
        }

        public void startTransmitter(Object ssrc, VideoCapability cap, FrameBuffer in)
        {
            device.startTransmitter(this, cap, in);
        }

        public void stopReceiver(Object ssrc)
        {
            device.stopReceiver(this);
        }

        public void stopTransmitter(Object ssrc)
        {
            device.stopTransmitter(this);
        }

        public double adjustRate(Object ssrc, int percentLoss, int meanJitter, double rate)
        {
            // Loss and jitter are dropped; only the rate reaches the device.
            return device.adjustRate(this, rate);
        }

        public void keyFrameRequest(Object ssrc, int fbfmt, int scount)
        {
            // The feedback format and count are not passed on.
            device.keyFrameRequest();
        }
    }
}
