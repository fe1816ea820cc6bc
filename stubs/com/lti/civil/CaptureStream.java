/*
 * Stand-in for the camera-capture library com.lti.civil: the members this project calls, backed by
 * one test camera that draws a moving RGB24 test picture (see CaptureStream).
 */
package com.lti.civil;

import java.util.ArrayList;
import java.util.List;

/**
 * The test camera's stream: while started, a thread delivers a picture at the format's rate:
 * eight colour bars (white, yellow, cyan, green, magenta, red, blue, black) over the top two
 * thirds, and a white square moving across a grey band below.
 */
public class CaptureStream implements Runnable
{
    /** The bar colours, RGB. */
    public static final int[] BARS = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000};

    private VideoFormat format;
    private CaptureObserver observer;
    private Thread thread;
    private volatile boolean running;
    private int count;

    public void setObserver(CaptureObserver observer)
    {
        this.observer = observer;
    }

    public List<VideoFormat> enumVideoFormats() throws CaptureException
    {
        List<VideoFormat> list = new ArrayList<VideoFormat>();
        list.add(new VideoFormat(640, 480, 30));
        list.add(new VideoFormat(640, 480, 15));
        list.add(new VideoFormat(352, 288, 30));
        list.add(new VideoFormat(320, 240, 30));
        list.add(new VideoFormat(176, 144, 30));
        list.add(new VideoFormat(1280, 720, 30));
        return list;
    }

    public VideoFormat getVideoFormat() throws CaptureException
    {
        if (format == null)
            format = enumVideoFormats().get(0);
        return format;
    }

    public void setVideoFormat(VideoFormat format) throws CaptureException
    {
        this.format = format;
    }

    public synchronized void start() throws CaptureException
    {
        if (running)
            return;
        getVideoFormat();
        running = true;
        thread = new Thread(this, "Test camera");
        thread.start();
    }

    public synchronized void stop() throws CaptureException
    {
        running = false;
        if (thread != null && thread != Thread.currentThread())
        {
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
            }
        }
        thread = null;
    }

    public void dispose() throws CaptureException
    {
        stop();
    }

    public void run()
    {
        VideoFormat f = format;
        long period = (long) (1000/f.getFPS()), next = System.currentTimeMillis();
        while (running)
        {
            if (observer != null)
                observer.onNewImage(this, picture(f.getWidth(), f.getHeight(), count++));
            next += period;
            long s = next-System.currentTimeMillis();
            try
            {
                if (s > 0)
                    Thread.sleep(s);
            }
            catch (InterruptedException e)
            {
                break;
            }
        }
    }

    private static byte[] picture(int w, int h, int n)
    {
        byte[] b = new byte[w*h*3];
        int side = h/6, x0 = n*4%(w-side), y0 = h*2/3+(h/3-side)/2;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
            {
                int c = y < h*2/3 ? BARS[x*8/w] : x >= x0 && x < x0+side && y >= y0 && y < y0+side ? 0xFFFFFF : 0x808080;
                int i = (y*w+x)*3;
                b[i] = (byte) (c >> 16);
                b[i+1] = (byte) (c >> 8);
                b[i+2] = (byte) c;
            }
        return b;
    }
}
