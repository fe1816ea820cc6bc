package com.smile.telephony.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.restcomm.media.codec.g729.Bits;
import org.restcomm.media.codec.g729.CodLD8K;
import org.restcomm.media.codec.g729.PreProc;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swresample.*;

/**
 * Converts audio through 16-bit signed little-endian PCM, 8 kHz mono: coded input is decoded and
 * resampled to it (the Opus decoder gives 48 kHz), then PCM is encoded frame by frame into the
 * target codec (FFmpeg; G.729 by the served G.729 encoder). Reading converts what is read from the
 * underlying stream; convert() converts one packet or block at a time.
 */
public class ConvertedInputStream extends InputStream {

	private InputStream in;
	private int block;			// bytes read from in per conversion
	private AVCodecContext decoder, encoder;
	private AVFrame frame = av_frame_alloc(), decoded = av_frame_alloc(), resampled = av_frame_alloc();
	private SwrContext resampler = swr_alloc();
	private AVPacket packet = av_packet_alloc();
	private CodLD8K g729;
	private PreProc preProc;
	private byte[] pcm;			// PCM waiting for a whole encoder frame
	private int pcmLength;
	private long pts;
	private byte[] buf = new byte[0];
	private int pos;

	/**
	 * decoder, encoder: FFmpeg codec names, null for PCM ("g729" encodes with the served encoder);
	 * samples: of one encoder frame unless the encoder fixes it; bitrate: of the encoder.
	 */
	public ConvertedInputStream(InputStream in, int block, String decoder, String encoder, int samples, int bitrate) throws IOException {
		this.in = in;
		this.block = block;
		try {
			// A null decoder means the input is already PCM.
			if (decoder != null) this.decoder = open(decoder, false, 0, false);
			if ("g729".equals(encoder)) {
				g729 = new CodLD8K();
				g729.init_coder_ld8k();
				preProc = new PreProc();
				preProc.init_pre_process();
			} else if (encoder != null) {
				// Constant bitrate only when reading a stream; convert() alone keeps variable
				// rate, as open explains.
				this.encoder = open(encoder, true, bitrate, in != null);
				// A fixed encoder frame size overrides samples, and pcm below is sized from it:
				// 160 samples give a 320-byte buffer.
				if (this.encoder.frame_size() > 0) samples = this.encoder.frame_size();
				frame.nb_samples(samples);
				pcmFrame(frame);
				check(av_frame_get_buffer(frame, 0), "frame");
			}
		} catch (LinkageError e) {
			release();
			throw new IOException("codec not available: "+e);
		} catch (IOException e) {
			release();
			throw e;
		}
		// The G.729 encode reads exactly 80 samples, so samples must be 80 there.
		pcm = new byte[samples*2];
	}

	/**
	 * constant: Opus packets of constant size, for a stream, which keeps no packet boundaries.
	 * convert() gives each packet apart: there Opus keeps libopus' variable rate, as at its hard
	 * constant rate a steady loud mix of tones (a conference's) decodes clipped.
	 */
	private static AVCodecContext open(String name, boolean encode, int bitrate, boolean constant) throws IOException {
		AVCodec codec = encode ? avcodec_find_encoder_by_name(name) : avcodec_find_decoder_by_name(name);
		if (codec == null) throw new IOException("no codec "+name);
		AVCodecContext c = avcodec_alloc_context3(codec);
		c.sample_rate(8000);
		c.sample_fmt(AV_SAMPLE_FMT_S16);
		c.bit_rate(bitrate);
		av_channel_layout_default(c.ch_layout(), 1);
		// Wraps a null dictionary; av_dict_set allocates one when needed, and av_dict_free frees
		// it.
		AVDictionary options = new AVDictionary(null);
		if (constant) av_dict_set(options, "vbr", "off", 0);
		int r = avcodec_open2(c, codec, options);
		av_dict_free(options);
		// Freed before check throws, so a failed open keeps no context.
		if (r < 0) avcodec_free_context(c);
		check(r, name);
		return c;
	}

	private static void pcmFrame(AVFrame f) {
		f.format(AV_SAMPLE_FMT_S16);
		f.sample_rate(8000);
		av_channel_layout_default(f.ch_layout(), 1);
	}

	private static void check(int r, String what) throws IOException {
		if (r < 0) throw new IOException(what+": FFmpeg error "+r);
	}

	/**
	 * Converts one packet of coded input (e.g. an RTP payload) or one block of PCM input and
	 * returns what it gives. PCM short of a whole encoder frame waits for the next call.
	 */
	public byte[] convert(byte[] data, int off, int len) throws IOException {
		if (decoder != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			check(av_new_packet(packet, len), "packet");
			packet.data().put(data, off, len);
			int r = avcodec_send_packet(decoder, packet);
			// Unreferenced before the check, so a failed send doesn't keep the packet buffer.
			av_packet_unref(packet);
			check(r, "decode");
			// Drains every frame the packet produced; a negative result means the decoder needs
			// more input.
			while (avcodec_receive_frame(decoder, decoded) >= 0) {
				// resampled is unreferenced each pass, so its format is set again before
				// swr_convert_frame allocates its buffer.
				pcmFrame(resampled);
				check(swr_convert_frame(resampler, resampled, decoded), "resample");
				byte[] b = new byte[resampled.nb_samples()*2];
				resampled.data(0).get(b);
				av_frame_unref(resampled);
				out.write(b);
			}
			data = out.toByteArray();
			off = 0;
			len = data.length;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With no encoder, PCM passes through unchanged, without frame buffering.
		if (encoder == null && g729 == null) {
			out.write(data, off, len);
			return out.toByteArray();
		}
		while (len > 0) {
			// Tops up the pending frame; a part-full frame carries to the next call. With pcm 320
			// bytes holding 200 and 300 more in, 120 complete it and 180 wait.
			int n = Math.min(len, pcm.length-pcmLength);
			System.arraycopy(data, off, pcm, pcmLength, n);
			pcmLength += n;
			off += n;
			len -= n;
			if (pcmLength == pcm.length) {
				encode(out);
				pcmLength = 0;
			}
		}
		return out.toByteArray();
	}

	private void encode(ByteArrayOutputStream out) throws IOException {
		if (g729 != null) {
			float[] speech = new float[80];
			// Little-endian bytes become signed sample values, as floats for the G.729 coder.
			for (int i=0; i<80; i++) speech[i] = (short)(pcm[2*i]&0xff | pcm[2*i+1]<<8);
			preProc.pre_process(speech, 80);
			g729.loadSpeech(speech);
			int[] prm = new int[11];
			g729.coder_ld8k(prm, 0);
			short[] serial = new short[82];
			Bits.prm2bits_ld8k(prm, serial);
			out.write(Bits.toRealBits(serial));
			return;
		}
		// The encoder may still reference the previous frame's buffer, so it is made writable
		// before being overwritten.
		check(av_frame_make_writable(frame), "frame");
		frame.data(0).put(pcm, 0, pcm.length);
		frame.pts(pts);
		// pts counts samples: 320 bytes move it on by 160.
		pts += pcm.length/2;
		check(avcodec_send_frame(encoder, frame), "encode");
		// One frame may yield no packet yet, or several; all that are ready are drained.
		while (avcodec_receive_packet(encoder, packet) >= 0) {
			byte[] b = new byte[packet.size()];
			packet.data().get(b);
			av_packet_unref(packet);
			out.write(b);
		}
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) == 1 ? b[0]&0xff : -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		// Loops because a block can convert to nothing, as with PCM short of a frame or a decoder
		// wanting more input.
		while (pos == buf.length) {
			byte[] data = new byte[block];
			int n = 0, r;
			while (n < block && (r = in.read(data, n, block-n)) > 0) n += r;
			if (n == 0) return -1;
			buf = convert(data, 0, n);
			pos = 0;
		}
		int n = Math.min(len, buf.length-pos);
		System.arraycopy(buf, pos, b, off, n);
		pos += n;
		return n;
	}

	/**
	 * Frees the native codecs.
	 */
	public void release() {
		if (decoder != null) avcodec_free_context(decoder);
		if (encoder != null) avcodec_free_context(encoder);
		// Nulled so a second release doesn't free the contexts again.
		decoder = encoder = null;
		av_frame_free(frame);
		av_frame_free(decoded);
		av_frame_free(resampled);
		swr_free(resampler);
		av_packet_free(packet);
	}

	public void close() throws IOException {
		release();
		// in is null when the object only serves convert().
		if (in != null) in.close();
	}
}
