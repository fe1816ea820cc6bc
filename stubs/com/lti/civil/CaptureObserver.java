/*
 * Stand-in for the camera-capture library com.lti.civil: the members this project calls, backed by
 * one test camera that draws a moving RGB24 test picture (see CaptureStream).
 */
package com.lti.civil;

public interface CaptureObserver
{
    /** A picture in the stream's format, RGB24 rows of width*3 bytes. */
    public void onNewImage(CaptureStream stream, byte[] rgb24);
}
