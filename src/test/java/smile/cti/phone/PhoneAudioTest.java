/*
 * Drives PhoneDevice and AudioDevice against WavFileAudioSystem, a sound device working in a
 * folder whose speaker output is read back from speaker.wav there. Each test compares bytes read
 * with pcm against what was fed in. The cases are a call's audio in both directions, the speaker
 * switching inputs after a stalled stream, answering-machine recordings in a messages folder,
 * forwarding, and running an application on new call info. Waits poll file lengths, sizes or line
 * states under a time limit instead of waiting on events.
 */
package smile.cti.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import smile.cti.phone.audio.AudioDevice;
import smile.stubs.WavFileAudioSystem;

public class PhoneAudioTest
{
    /**
     * Reads a whole WAV into memory through AudioDevice.openWav, in 4096-byte chunks until read
     * returns -1. The speaker checks compare its result with the file length minus a 44-byte
     * header, so the tests expect it to return only the sample bytes.
     */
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
        // The first resource is the line that makeCall puts the call on, so playback and recording
        // below target the active call.
        PhoneLine line = (PhoneLine)device.getResources()[0];
        device.makeCall("100");

        byte[] far = pcm("sounds/ringin.wav");
        byte[] mic = pcm("sounds/dindon.wav");
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        device.startPlayback(new ByteArrayInputStream(far), line);
        device.startRecord(sent, line);

        File speaker = new File(dir, "speaker.wav");
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s until the speaker file holds the 44-byte header plus every far-end
        // byte and the line has sent at least the whole capture file; a 16000-byte far array needs
        // a 16044-byte speaker file.
        while (System.currentTimeMillis() < end && (speaker.length() < 44 + far.length || sent.size() < mic.length))
            Thread.sleep(50);
        device.stopRecord(line);
        // Gives the recording side time to stop before sent is read.
        Thread.sleep(100);

        assertArrayEquals(far, pcm(speaker.getPath()));
        byte[] got = sent.toByteArray();
        // Recording goes on after the capture file ends, so sent may be longer than mic; only its
        // first mic.length bytes must match, and every later byte must be zero.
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
        // Holds only the first 128 bytes of the beep, and read returns 0 instead of -1 at the end,
        // so the stream never ends but stops giving data part way into a block.
        ByteArrayInputStream stalled = new ByteArrayInputStream(Arrays.copyOf(tone, 128)) {
            public synchronized int read(byte[] b, int off, int len)
            {
                return Math.max(0, super.read(b, off, len));
            }
        };
        audio.setInputStream(stalled);
        // Switches input only once the device has read all 128 bytes.
        while (stalled.available() > 0)
            Thread.sleep(10);
        audio.setInputStream(new ByteArrayInputStream(tone));

        File speaker = new File(dir, "speaker.wav");
        // copyOf sizes the array to 128 + tone.length and keeps the stalled bytes in front;
        // arraycopy then puts the full tone after them.
        byte[] expected = Arrays.copyOf(tone, 128 + tone.length);
        System.arraycopy(tone, 0, expected, 128, tone.length);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && speaker.length() < 44 + expected.length)
            Thread.sleep(50);
        assertArrayEquals(expected, pcm(speaker.getPath()));
    }

    /** A phone with one line, its sound device in the folder, its answering machine's files in folder/messages. */
    private static PhoneDevice phone(File dir)
    {
        File messages = new File(dir, "messages");
        messages.mkdirs();
        // Old messages are deleted so that recorded, which demands exactly one file, sees only
        // this test's message.
        for (File f : messages.listFiles())
            f.delete();
        PhoneDevice device = new PhoneDevice();
        device.setAudioDevice(new WavFileAudioSystem(dir, null));
        device.setMessagesDir(messages);
        device.startBoard("", new byte[1]);
        device.getResources();
        return device;
    }

    /** What the answering machine on the line recorded, once it has hung up. */
    private static byte[] recorded(PhoneLine line, File dir) throws Exception
    {
        // Polls for up to 100 × 50 ms = 5 s for the line's state to reach 7, then requires exactly
        // one message file and returns its samples.
        for (int i = 0; i < 100 && line.getState() != 7; i++)
            Thread.sleep(50);
        File[] files = new File(dir, "messages").listFiles();
        assertEquals(1, files.length);
        return pcm(files[0].getPath());
    }

    /** A caller's audio that arrives in pieces shorter than a block is recorded as it came. */
    @Test
    public void answeringMachineRecordsShortReadsAsTheyCome() throws Exception
    {
        File dir = new File("target/ansm");
        PhoneDevice device = phone(dir);
        PhoneLine line = (PhoneLine)device.getLineChannels().get(0);
        line.makeCall("100", 60, null);
        device.answerMachine(line.getName(), false, 5000);
        byte[] voice = Arrays.copyOf(pcm("sounds/dindon.wav"), 1000);
        // Each read is capped at 100 bytes, so the 1000 voice bytes reach the line in ten short
        // reads; the message must still equal them byte for byte.
        device.startPlayback(new ByteArrayInputStream(voice) {
            public synchronized int read(byte[] b, int off, int len)
            {
                return super.read(b, off, Math.min(len, 100));
            }
        }, line);
        device.startRecord(new ByteArrayOutputStream(), line);
        assertArrayEquals(voice, recorded(line, dir));
    }

    /** The answering machine started on a line put on hold as it rang takes its call. */
    @Test
    public void answeringMachineTakesOverAHeldLine() throws Exception
    {
        File dir = new File("target/ansmhold");
        PhoneDevice device = phone(dir);
        PhoneLine line = (PhoneLine)device.getLineChannels().get(0);
        line.makeCall("100", 60, null);
        // The line is held and its audio started before answerMachine is called, so the machine
        // must take over a call that already has playback and recording.
        device.answerOnHold(line.getName());
        byte[] voice = Arrays.copyOf(pcm("sounds/dindon.wav"), 1600);
        device.startPlayback(new ByteArrayInputStream(voice), line);
        device.startRecord(new ByteArrayOutputStream(), line);
        device.answerMachine(line.getName(), false, 5000);
        assertArrayEquals(voice, recorded(line, dir));
    }

    /** A line whose call was forwarded takes the next call. */
    @Test
    public void forwardedLineTakesTheNextCall() throws Exception
    {
        PhoneDevice device = phone(new File("target/forward"));
        PhoneLine line = (PhoneLine)device.getLineChannels().get(0);
        line.makeCall("100", 60, null);
        device.forwardCall(line.getName(), "200");
        // Ends the forwarded call with the line's own disconnect cause; a second makeCall on the
        // same line must then report ALERTED.
        line.dropCall(line.getDisconnectCause());
        assertEquals("ALERTED", line.makeCall("100", 60, null));
    }

    /** The application set to run on a call, with no parameters, is run. */
    @Test
    public void applicationWithoutParametersRunsOnACall() throws Exception
    {
        File dir = new File("target/runapp");
        dir.mkdirs();
        File ran = new File(dir, "ran"), app = new File(dir, "app.sh");
        // ran is deleted first, so its existence afterwards shows a run caused by this test; the
        // script only touches it.
        ran.delete();
        Files.write(app.toPath(), ("#!/bin/sh\ntouch " + ran.getAbsolutePath() + "\n").getBytes("UTF-8"));
        app.setExecutable(true);
        Lines lines = new Lines(new PhoneDevice());
        Map settings = new HashMap();
        settings.put(Lines.RUN_APPLICATION, Boolean.TRUE);
        settings.put(Lines.RUN_APPLICATION_FILE, app.getAbsolutePath());
        lines.setProperties(settings);
        // The call info triggers the run, polled for up to 50 × 100 ms = 5 s.
        lines.setCallInfo("100;to=200;id=1", "1003", "secret");
        for (int i = 0; i < 50 && !ran.exists(); i++)
            Thread.sleep(100);
        assertTrue(ran.exists());
    }
}
