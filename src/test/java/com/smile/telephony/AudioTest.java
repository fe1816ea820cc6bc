/*
 * Round-trip audio tests: a 1 kHz tone through each codec, a two-tone mix through codec 110 packet
 * by packet, a codec 9 WAV image written, parsed and decoded, and three PCM streams mixed. Decoded
 * PCM is checked with assertClose, which searches for the codec's delay and bounds the gain.
 */
package com.smile.telephony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.audio.MixedInputStream;
import com.smile.telephony.codec.ConvertedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class AudioTest
{
    /** One second of a 1 kHz tone, 16-bit little-endian PCM at 8 kHz. */
    static byte[] tone(int amplitude)
    {
        // 8000 samples of two bytes each: one second at 8 kHz.
        byte[] b = new byte[16000];
        for (int i = 0; i < 8000; i++) {
            // A period of 8 samples at 8 kHz is 1 kHz; amplitude 8000 leaves headroom under 32767.
            int s = (int) Math.round(amplitude * Math.sin(2 * Math.PI * i / 8));
            // Low byte first; the casts keep the low 8 bits, so s = -1000 gives 0x18 then 0xfc.
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        return b;
    }

    static byte[] readAll(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[160];
        // read may return fewer than 160 bytes, so only n are written.
        for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    static int sample(byte[] b, int i)
    {
        // Masking stops the low byte sign-extending and the short cast restores the sign: 0x18,
        // 0xfc gives 0xfc18, which is -1000.
        return (short) (b[2 * i] & 0xff | b[2 * i + 1] << 8);
    }

    /** Best normalized correlation of out with in over the codec's delay (up to 50 ms). */
    static void assertClose(String what, byte[] in, byte[] out)
    {
        double best = 0, ein = 0, eout = 0;
        // Lags of 0 to 400 samples cover 0 to 50 ms at 8 kHz.
        for (int lag = 0; lag <= 400; lag++) {
            double c = 0, e = 0;
            // Samples 800 to 4799 (0.1 s to 0.6 s) skip the codec's start-up.
            for (int k = 800; k < 4800; k++) {
                c += sample(in, k) * (double) sample(out, k + lag);
                e += sample(out, k + lag) * (double) sample(out, k + lag);
            }
            // Dividing by the output's energy scores shape, not loudness; the +1 keeps silent
            // output from dividing by zero. eout is kept for the winning lag.
            if (c / Math.sqrt(e + 1) > best) { best = c / Math.sqrt(e + 1); eout = e; }
        }
        for (int k = 800; k < 4800; k++) ein += sample(in, k) * (double) sample(in, k);
        // corr is the cosine of the two windows, at most 1.
        double corr = best / Math.sqrt(ein);
        // Ratio of RMS levels; 0.5 to 2 allows about 6 dB either way.
        double gain = Math.sqrt(eout / ein);
        assertTrue(what + " correlation " + corr, corr > 0.9);
        assertTrue(what + " gain " + gain, gain > 0.5 && gain < 2);
    }

    @Test
    public void toneComesBackThroughEachCodec() throws Exception
    {
        byte[] tone = tone(8000);
        AudioConverter converter = new AudioConverter();
        // codec id and the bytes of one RTP packet (20 ms, or one 30 ms frame of G.723.1)
        int[][] codecs = { { 9, 160 }, { 5, 160 }, { 12, 20 }, { 1, 24 }, { 110, 30 } };
        for (int[] c : codecs) {
            AudioCodec codec = AudioCodec.getAudioCodec(c[0]);
            ConvertedInputStream enc = converter.getInputStream(new ByteArrayInputStream(tone),
                AudioCodec.PCM16LINEAR, new AudioCodec[] { codec });
            assertNotNull(codec + " encoder", enc);
            byte[] coded = readAll(enc);
            enc.close();
            // The encoder must emit whole packets only.
            assertEquals(codec + " packets", 0, coded.length % c[1]);
            // The decoder has no source stream; it is driven only through convert, and so freed
            // with release.
            ConvertedInputStream dec = converter.getInputStream(null, codec,
                new AudioCodec[] { AudioCodec.PCM16LINEAR });
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            for (int off = 0; off < coded.length; off += c[1]) pcm.write(dec.convert(coded, off, c[1]));
            dec.release();
            assertClose(codec.toString(), tone, pcm.toByteArray());
        }
    }

    /** RTP packets, converted one at a time, carry a conference's steady loud mix of two tones. */
    @Test
    public void opusPacketsCarryAMixOfTwoTones() throws Exception
    {
        byte[] mix = new byte[16000];
        for (int i = 0; i < 8000; i++) {
            // Two tones of amplitude 8000 peak below 16000, under the 16-bit limit.
            int s = (int) (8000 * Math.sin(2 * Math.PI * 1500 * i / 8000) + 8000 * Math.sin(2 * Math.PI * 700 * i / 8000));
            mix[2 * i] = (byte) s;
            mix[2 * i + 1] = (byte) (s >> 8);
        }
        AudioConverter converter = new AudioConverter();
        AudioCodec opus = AudioCodec.getAudioCodec(110);
        ConvertedInputStream enc = converter.getInputStream(null, AudioCodec.PCM16LINEAR, new AudioCodec[] { opus });
        ConvertedInputStream dec = converter.getInputStream(null, opus, new AudioCodec[] { AudioCodec.PCM16LINEAR });
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // 320 bytes is 160 samples, 20 ms; the 16000 bytes make 50 packets.
        for (int off = 0; off < mix.length; off += 320) {
            byte[] packet = enc.convert(mix, off, 320);
            pcm.write(dec.convert(packet, 0, packet.length));
        }
        enc.release();
        dec.release();
        assertClose("two tones", mix, pcm.toByteArray());
    }

    @Test
    public void wavImageParsesBackAndConverts() throws Exception
    {
        byte[] tone = tone(8000);
        ConvertedInputStream mulaw = new AudioConverter().getInputStream(new ByteArrayInputStream(tone),
            AudioCodec.PCM16LINEAR, new AudioCodec[] { AudioCodec.getAudioCodec(9) });
        byte[] data = readAll(mulaw);
        mulaw.release();
        WavAudioFormat format = AudioCodec.getWavAudioFormat(AudioCodec.getAudioCodec(9));
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        image.write(new wavFormatHeader(format).toByteArray());
        image.write(data);
        byte[] wav = image.toByteArray();
        // The header was written before the data length was known; after updateHeader the first 44
        // bytes must equal a header carrying data.length, as checked below.
        wavFormatHeader.updateHeader(wav);

        wavFormatHeader hdr = new wavFormatHeader();
        // The returned stream starts at the audio data, which the converter decodes below.
        InputStream in = new WaveParser().parseWavHeader(new ByteArrayInputStream(wav), hdr);
        assertEquals(format, hdr.getAudioFormat());
        wavFormatHeader expected = new wavFormatHeader(format);
        expected.setDataLength(data.length);
        assertArrayEquals(expected.toByteArray(), hdr.toByteArray());
        assertArrayEquals(expected.toByteArray(), java.util.Arrays.copyOf(wav, 44));

        InputStream pcm = new AudioConverter().getInputStream(in, hdr.getAudioFormat(),
            new WavAudioFormat[] { WavAudioFormat.PCM_LINEAR16 });
        assertClose("mu-law WAV", tone, readAll(pcm));
    }

    @Test
    public void mixSumsClipsAndEndsWithFirstStream() throws Exception
    {
        // The streams last 1600, 3200 and 400 samples.
        byte[] first = new byte[3200], second = new byte[6400];
        for (int i = 0; i < 1600; i++) {
            // First 800 samples sum to 1000+2000=3000; the rest to -35000, which clips to -32768.
            int a = i < 800 ? 1000 : -30000, b = i < 800 ? 2000 : -5000;
            first[2 * i] = (byte) a;
            first[2 * i + 1] = (byte) (a >> 8);
            second[2 * i] = (byte) b;
            second[2 * i + 1] = (byte) (b >> 8);
        }
        byte[] third = new byte[800];
        // Each third-stream sample is 0x7f00 = 32512, so sample 0 sums to 35512 and clips to
        // 32767.
        for (int i = 0; i < 400; i++) third[2 * i + 1] = (byte) 0x7f;
        MixedInputStream mix = new MixedInputStream();
        mix.addInputStream(new ByteArrayInputStream(first));
        mix.addInputStream(new ByteArrayInputStream(second));
        mix.addInputStream(new ByteArrayInputStream(third));
        byte[] out = readAll(mix);
        // 3200 bytes is the first stream's length: the longer second one is cut off, the ended
        // third one does not stop the mix.
        assertEquals(3200, out.length);
        assertEquals(32767, sample(out, 0));
        // Sample 400 is past the third stream's end, leaving 1000+2000.
        assertEquals(3000, sample(out, 400));
        assertEquals(-32768, sample(out, 900));
    }
}
