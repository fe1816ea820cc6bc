package smile.cti.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

import smile.cti.phone.audio.AudioDevice;
import smile.stubs.WavFileAudioSystem;

public class PhoneAudioTest
{
    private static byte[] pcm(String wav) throws Exception
    {
        InputStream in = AudioDevice.openWav(wav);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; )
            bos.write(b, 0, n);
        in.close();
        return bos.toByteArray();
    }

    /** The active line's far-end audio reaches the speaker file; the capture file reaches the line. */
    @Test
    public void lineAudioGoesThroughTheSoundDevice() throws Exception
    {
        File dir = new File("target/phoneaudio");
        dir.mkdirs();
        PhoneDevice device = new PhoneDevice();
        device.setAudioDevice(new WavFileAudioSystem(dir, "sounds/dindon.wav"));
        device.startBoard("", new byte[1]);
        PhoneLine line = (PhoneLine)device.getResources()[0];
        device.makeCall("100");

        byte[] far = pcm("sounds/ringin.wav");
        byte[] mic = pcm("sounds/dindon.wav");
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        device.startPlayback(new ByteArrayInputStream(far), line);
        device.startRecord(sent, line);

        File speaker = new File(dir, "speaker.wav");
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && (speaker.length() < 44 + far.length || sent.size() < mic.length))
            Thread.sleep(50);
        device.stopRecord(line);
        Thread.sleep(100);

        assertArrayEquals(far, pcm(speaker.getPath()));
        byte[] got = sent.toByteArray();
        assertArrayEquals(mic, Arrays.copyOf(got, mic.length));
        for (int i = mic.length; i < got.length; i++)
            assertTrue("silence after the capture file", got[i] == 0);
    }

    /** A stream that stops in the middle of a block does not keep the speaker from the next input. */
    @Test
    public void speakerFollowsANewInputAfterAStreamStopsInABlock() throws Exception
    {
        File dir = new File("target/audiodevice");
        dir.mkdirs();
        AudioDevice audio = new AudioDevice(new WavFileAudioSystem(dir, null));
        byte[] tone = pcm("sounds/beep.wav");
        ByteArrayInputStream stalled = new ByteArrayInputStream(Arrays.copyOf(tone, 128)) {
            public synchronized int read(byte[] b, int off, int len)
            {
                return Math.max(0, super.read(b, off, len));
            }
        };
        audio.setInputStream(stalled);
        while (stalled.available() > 0)
            Thread.sleep(10);
        audio.setInputStream(new ByteArrayInputStream(tone));

        File speaker = new File(dir, "speaker.wav");
        byte[] expected = Arrays.copyOf(tone, 128 + tone.length);
        System.arraycopy(tone, 0, expected, 128, tone.length);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && speaker.length() < 44 + expected.length)
            Thread.sleep(50);
        assertArrayEquals(expected, pcm(speaker.getPath()));
    }
}
