package com.smile.telephony.codec.video;

import com.smile.telephony.video.VideoCapability;

import java.io.ByteArrayOutputStream;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swscale.*;

/**
 * A video encoder or decoder on FFmpeg working on whole frames: the encoder takes a raw picture in
 * the "pixel_format" given and returns one access unit (Annex B for H.264); the decoder takes one
 * access unit and returns the picture scaled to setImageFmt, in the "pixel_format" given.
 */
public abstract class Codec
{
    /** FFmpeg's sws_flags names, by bit. */
    private static final String[] RESIZE = {"fast_bilinear", "bilinear", "bicubic", "experimental",
        "neighbor", "area", "bicublin", "gauss", "sinc", "lanczos", "spline"};
    /**
     * -11 is AVERROR(EAGAIN) where EAGAIN is 11; the two flags are the bits of FFmpeg's
     * AV_FRAME_FLAG_CORRUPT and AV_FRAME_FLAG_KEY.
     */
    private static final int EAGAIN = -11, FRAME_CORRUPT = 1, FRAME_KEY = 2;

    static
    {
        // The log level is global to FFmpeg, so this applies to every FFmpeg user in the process
        // once the class loads.
        av_log_set_level(AV_LOG_ERROR);
    }

    protected boolean encoder;
    protected int width, height;
    protected int bitrate = 256000, frameRate = 30, keyRate = 60;
    private VideoCapability cap;
    private int outWidth, outHeight;
    private String pixfmt;
    private int swsFlags = SWS_BICUBIC;
    /**
     * Volatile because setKey is not synchronized and may be called while another thread is in
     * process.
     */
    private volatile boolean key;
    private boolean error, corrupted, noReference, gotKey;
    private float aspect;
    private long pts;

    private AVCodecContext ctx;
    private AVFrame frame;
    private AVPacket pkt;
    private SwsContext sws;
    private BytePointer buf;
    /**
     * Reused for every frame; av_image_fill_arrays writes up to four planes and strides.
     */
    private PointerPointer planes = new PointerPointer(4);
    private IntPointer strides = new IntPointer(4);

    /**
     * @return an H264 or H263 codec for the capability, set for encoding or decoding
     */
    public static Codec getCodec(VideoCapability cap, boolean encoder)
    {
        // A null codec becomes "NULL" and so ends in the IllegalArgumentException.
        String name = String.valueOf(cap.getCodec()).toUpperCase();
        Codec c;
        if (name.startsWith("H264"))
            c = new H264();
        else if (name.startsWith("H263"))
            c = new H263();
        else
            throw new IllegalArgumentException("No video codec "+name);
        c.cap = cap;
        c.setDirection(encoder);
        return c;
    }

    /** @return the FFmpeg codec name for the direction */
    protected abstract String getName(boolean encoder);

    /** Sets the codec-specific options of an encoder before it opens. */
    protected void configure(AVCodecContext ctx)
    {
    }

    public VideoCapability getVideoCapability()
    {
        return cap;
    }

    public void setDirection(boolean encoder)
    {
        this.encoder = encoder;
    }

    public void setFrameSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * "pixel_format": the encoder's input or the decoder's output format (FFmpeg names, any case),
     * taking effect at the next frame; "resize_method": an FFmpeg sws_flags name.
     */
    public synchronized void setParam(String name, String value)
    {
        if (value == null)
            return;
        // Upper-cased and interned, so the value can be compared by reference like the literals of
        // getPixelFormat.
        if (name.equals("pixel_format"))
            pixfmt = value.toUpperCase().intern();
        else if (name.equals("resize_method"))
        {
            // Case-sensitive; bit i gives flag 1 << i, so "bicubic" is 4, SWS_BICUBIC. An unknown
            // name leaves the flags as they are.
            for (int i = 0; i < RESIZE.length; i++)
                if (RESIZE[i].equals(value))
                    swsFlags = 1 << i;
        }
    }

    public void setBitRate(int bps)
    {
        bitrate = bps;
    }

    public int getBitRate()
    {
        return bitrate;
    }

    public void setFrameRate(int fps)
    {
        // Non-positive rates are ignored, as frameRate becomes the time base denominator.
        if (fps > 0)
            frameRate = fps;
    }

    /** @param frames the distance between key frames */
    public void setKeyRate(int frames)
    {
        keyRate = frames;
    }

    /** Makes the next frame encoded a key frame. */
    public void setKey()
    {
        key = true;
    }

    public synchronized boolean open_codec()
    {
        AVCodec c = encoder ? avcodec_find_encoder_by_name(getName(true)) : avcodec_find_decoder_by_name(getName(false));
        if (c == null)
            return false;
        ctx = avcodec_alloc_context3(c);
        if (encoder)
        {
            // One time base unit per frame, so pts counting up by one per frame matches it; no
            // B-frames keeps packets in input order.
            ctx.width(width).height(height).pix_fmt(AV_PIX_FMT_YUV420P).time_base(av_make_q(1, frameRate))
                .framerate(av_make_q(frameRate, 1)).bit_rate(bitrate).gop_size(keyRate).max_b_frames(0);
            // Runs after the generic settings so a subclass can override them, and before
            // avcodec_open2, which reads them.
            configure(ctx);
        }
        else
            ctx.flags(ctx.flags() | AV_CODEC_FLAG_LOW_DELAY);
        if (avcodec_open2(ctx, c, (AVDictionary) null) < 0)
        {
            // Frees the context; frame and packet are not allocated yet.
            close_codec();
            return false;
        }
        frame = av_frame_alloc();
        pkt = av_packet_alloc();
        if (encoder)
        {
            // The encoder frame owns a YUV420P buffer of the frame size that swscale fills for
            // every picture.
            frame.format(AV_PIX_FMT_YUV420P).width(width).height(height);
            av_frame_get_buffer(frame, 0);
        }
        // Timestamps and the key-frame state restart with each open.
        pts = 0;
        gotKey = false;
        return true;
    }

    public synchronized void close_codec()
    {
        if (ctx != null)
            avcodec_free_context(ctx);
        if (frame != null)
            av_frame_free(frame);
        if (pkt != null)
            av_packet_free(pkt);
        if (sws != null)
            sws_freeContext(sws);
        if (buf != null)
            buf.close();
        ctx = null;
        frame = null;
        pkt = null;
        sws = null;
        buf = null;
    }

    /**
     * Encodes one picture of the frame size in the input pixel format.
     * @return the encoded frame, or null when the encoder gave nothing
     */
    public synchronized byte[] process(byte[] image)
    {
        if (ctx == null || !encoder || image == null)
            return null;
        int fmt = av_get_pix_fmt(getPixelFormat().toLowerCase());
        // Align 1, so no padding: RGB24 at 352x288 is 352*288*3 = 304128 bytes. An unknown format
        // gives a negative size and so null; bytes of image past size are ignored.
        int size = av_image_get_buffer_size(fmt, width, height, 1);
        if (size <= 0 || image.length < size)
            return null;
        buffer(size).put(image, 0, size);
        av_image_fill_arrays(planes, strides, buf, fmt, width, height, 1);
        sws = sws_getCachedContext(sws, width, height, fmt, width, height, AV_PIX_FMT_YUV420P, swsFlags, null, null, (DoublePointer) null);
        // The encoder may still hold a reference to the last buffer; this gives the frame its own
        // before it is overwritten.
        av_frame_make_writable(frame);
        sws_scale(sws, planes, strides, 0, height, frame.data(), frame.linesize());
        // pts advances even when the send below fails.
        frame.pts(pts++);
        // AV_PICTURE_TYPE_I forces a key frame; NONE lets the encoder decide.
        frame.pict_type(key ? AV_PICTURE_TYPE_I : AV_PICTURE_TYPE_NONE);
        key = false;
        if (avcodec_send_frame(ctx, frame) < 0)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Drains every packet ready and joins them; ends when the encoder wants more input.
        while (avcodec_receive_packet(ctx, pkt) >= 0)
        {
            byte[] b = new byte[pkt.size()];
            pkt.data().get(b);
            out.write(b, 0, b.length);
            av_packet_unref(pkt);
        }
        return out.size() > 0 ? out.toByteArray() : null;
    }

    /**
     * Decodes one encoded frame.
     * @return the picture, empty when the decoder gave none yet, null on an error
     */
    public synchronized byte[] process(byte[] data, int len)
    {
        // The flags describe only this call.
        error = corrupted = noReference = false;
        // A negative len fails here and counts as an error.
        if (ctx == null || encoder || av_new_packet(pkt, len) < 0)
        {
            error = true;
            return null;
        }
        // data must hold at least len bytes.
        pkt.data().put(data, 0, len);
        int r = avcodec_send_packet(ctx, pkt);
        // avcodec_send_packet keeps its own reference, so the packet can be reused at once.
        av_packet_unref(pkt);
        byte[] image = new byte[0];
        // The r >= 0 guard skips receiving when sending failed; with several frames ready only the
        // last is returned.
        while (r >= 0 && (r = avcodec_receive_frame(ctx, frame)) >= 0)
        {
            width = frame.width();
            height = frame.height();
            AVRational sar = frame.sample_aspect_ratio();
            // Shape as shown, not as coded: 352x288 with SAR 12:11 gives 1.222*1.091 = 1.333; an
            // unset SAR counts as 1.
            aspect = (float) width/height*(sar.num() > 0 && sar.den() > 0 ? (float) sar.num()/sar.den() : 1);
            if ((frame.flags() & FRAME_KEY) != 0)
                gotKey = true;
            // Stays true for every frame until a key frame has been decoded since open_codec.
            noReference = !gotKey;
            corrupted = (frame.flags() & FRAME_CORRUPT) != 0 || frame.decode_error_flags() != 0;
            image = scale();
            av_frame_unref(frame);
        }
        // EAGAIN and EOF are the normal ends, also when the send itself returned EAGAIN; any other
        // code is an error.
        if (r != EAGAIN && r != AVERROR_EOF)
        {
            error = true;
            return null;
        }
        return image;
    }

    private byte[] scale()
    {
        int ow = getOutWidth(), oh = getOutHeight();
        int fmt = av_get_pix_fmt(getPixelFormat().toLowerCase());
        int size = av_image_get_buffer_size(fmt, ow, oh, 1);
        av_image_fill_arrays(planes, strides, buffer(size), fmt, ow, oh, 1);
        // Source is the frame's own format at the coded size; the cached context is rebuilt only
        // when formats, sizes or flags change.
        sws = sws_getCachedContext(sws, width, height, frame.format(), ow, oh, fmt, swsFlags, null, null, (DoublePointer) null);
        sws_scale(sws, frame.data(), frame.linesize(), 0, height, planes, strides);
        byte[] b = new byte[size];
        buf.position(0).get(b);
        return b;
    }

    private BytePointer buffer(int size)
    {
        // Grows only, discarding the contents; every return starts at position 0.
        if (buf == null || buf.capacity() < size)
        {
            if (buf != null)
                buf.close();
            buf = new BytePointer(size);
        }
        return buf.position(0);
    }

    public boolean isNoReference()
    {
        return noReference;
    }

    public boolean isError()
    {
        return error;
    }

    public boolean isCorruptedFrame()
    {
        return corrupted;
    }

    /** @return the coded width */
    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /** @return the width of the decoded pictures returned */
    public int getOutWidth()
    {
        // Made even, e.g. a coded width of 175 gives 174.
        return outWidth > 0 ? outWidth : width & ~1;
    }

    public int getOutHeight()
    {
        return outHeight > 0 ? outHeight : height & ~1;
    }

    /**
     * @return the decoder's output (or the encoder's input) format; "RGBA" and "RGB24" are the
     * literal strings, as FrameBuffer compares them by reference
     */
    public String getPixelFormat()
    {
        return pixfmt != null ? pixfmt : encoder ? "RGB24" : "YUV420P";
    }

    /** Sets the size (made even) and the format (unless null) of the decoded pictures. */
    public synchronized void setImageFmt(int width, int height, String pixfmt)
    {
        // Zero or negative falls back to the coded size, made even.
        outWidth = width & ~1;
        outHeight = height & ~1;
        // A null format keeps the current one.
        setParam("pixel_format", pixfmt);
    }

    /** @return width/height of the decoded picture shown, 0 before the first one */
    public float getAspectRatio()
    {
        return aspect;
    }

    public String toString()
    {
        return getName(encoder);
    }
}
