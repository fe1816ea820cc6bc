/*
 * Stand-in for the camera-capture library com.lti.civil: the members this project calls, backed by
 * one test camera that draws a moving RGB24 test picture (see CaptureStream).
 */
package com.lti.civil;

public class VideoFormat
{
    private int width, height;
    private float fps;

    public VideoFormat(int width, int height, float fps)
    {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public float getFPS()
    {
        return fps;
    }

    /** @return the pixel format of the pictures, always "RGB24" here */
    public String getType()
    {
        return "RGB24";
    }

    public String toString()
    {
        return width+"x"+height+" "+getType()+" "+fps+"fps";
    }
}
