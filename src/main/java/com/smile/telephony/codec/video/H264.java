package com.smile.telephony.codec.video;

import com.smile.telephony.video.VideoCapability;

import java.util.Vector;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * H.264: encoder libopenh264, decoder h264; with the level limits of H.264 Annex A (Table A-1).
 */
public class H264 extends Codec
{
    /** level_idc; 27 stands for level 1b (level_idc 11 with constraint_set3, or 9). */
    private static final int[] LEVEL = {10, 27, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52};
    /** MaxMBPS, macroblocks per second */
    private static final int[] MAX_MBPS = {1485, 1485, 3000, 6000, 11880, 11880, 19800, 20250, 40500,
        108000, 216000, 245760, 245760, 522240, 589824, 983040, 2073600};
    /** MaxFS, macroblocks per frame */
    private static final int[] MAX_FS = {99, 99, 396, 396, 396, 396, 792, 1620, 1620, 3600, 5120,
        8192, 8192, 8704, 22080, 36864, 36864};
    /** MaxBR, kbit/s (VCL, Baseline/Main) */
    private static final int[] MAX_BR = {64, 128, 192, 384, 768, 2000, 4000, 4000, 10000, 14000,
        20000, 20000, 50000, 50000, 135000, 240000, 240000};

    /**
     * Defaults: Baseline profile, level 3.0.
     */
    private int profile = 66, level = 30;

    protected String getName(boolean encoder)
    {
        return encoder ? "libopenh264" : "h264";
    }

    /** @return the row of the tables: the level itself, or the highest one below it */
    private static int row(int level)
    {
        // 27 and 9 both mean level 1b, row 1.
        if (level == 27 || level == 9)
            return 1;
        // Starts at 2 since row 1 (level 1b) breaks the ascending order; e.g. 35 gives the row of
        // 32, and any level below 11 but 9 the row of level 1.
        int r = 0;
        for (int i = 2; i < LEVEL.length; i++)
            if (LEVEL[i] <= level)
                r = i;
        return r;
    }

    /** @return macroblocks in a "WxH" frame, 0 when it does not parse */
    private static int macroblocks(String format)
    {
        try
        {
            int n = format.indexOf('x');
            // Rounds each side up to 16 pixels: "352x288" is 22*18 = 396, "176x144" is 11*9 = 99.
            // A missing 'x' or number throws and gives 0.
            return ((Integer.parseInt(format.substring(0, n))+15)/16)*((Integer.parseInt(format.substring(n+1))+15)/16);
        }
        catch (RuntimeException e)
        {
            return 0;
        }
    }

    /** @return the largest VideoCapability format index whose frame size the level allows */
    public static int getMaxFormatIndex(int level)
    {
        int maxfs = MAX_FS[row(level)], i = VideoCapability.FORMATS.length-1;
        // Index 0 is returned even when it too exceeds MaxFS; formats that do not parse count 0
        // macroblocks and pass.
        while (i > 0 && macroblocks(VideoCapability.FORMATS[i]) > maxfs)
            i--;
        return i;
    }

    /** @return the landscape "WxH" formats the level allows, largest first */
    public static Vector getSupportedFormats(int level)
    {
        Vector v = new Vector();
        for (int i = getMaxFormatIndex(level); i >= 0; i--)
            v.add(VideoCapability.FORMATS[i]);
        return v;
    }

    /** @return the level's maximum bit rate in bit/s */
    public static int getMaxBr(int level)
    {
        // E.g. level 30: 10000 kbit/s, so 10000000 bit/s.
        return MAX_BR[row(level)]*1000;
    }

    /** @return the highest frame rate of the format at the level, 0 when the level does not allow the size */
    public static int getMaxFr(String format, int level)
    {
        int r = row(level), mbs = macroblocks(format);
        // Integer division: CIF (396 macroblocks) at level 30 gives 40500/396 = 102, at level 12
        // gives 6000/396 = 15.
        return mbs == 0 || mbs > MAX_FS[r] ? 0 : MAX_MBPS[r]/mbs;
    }

    /**
     * @param profile_idc 66 baseline (the encoder writes constrained baseline), 77 main, 100 high
     * @param profile_iop the constraint flags of profile-level-id
     */
    public void setProfile(int profile_idc, int profile_iop)
    {
        profile = profile_idc;
    }

    public void setLevel(int level_idc)
    {
        level = level_idc;
    }

    protected void configure(AVCodecContext ctx)
    {
        // Any profile but 100 and 77 becomes constrained baseline.
        ctx.profile(profile == 100 ? AV_PROFILE_H264_HIGH : profile == 77 ? AV_PROFILE_H264_MAIN : AV_PROFILE_H264_CONSTRAINED_BASELINE);
        // Level 1b is given to the encoder as 9.
        ctx.level(level == 27 ? 9 : level);
        // An option of libopenh264 itself, set on its private data; configure runs before
        // avcodec_open2 reads it.
        av_opt_set(ctx.priv_data(), "rc_mode", "bitrate", 0);
    }
}
