/*
 * Stand-in for the camera-capture library com.lti.civil: the members this project calls, backed by
 * one test camera that draws a moving RGB24 test picture (see CaptureStream).
 */
package com.lti.civil;

public class DefaultCaptureSystemFactory implements CaptureSystemFactory
{
    public static CaptureSystemFactory instance()
    {
        return new DefaultCaptureSystemFactory();
    }

    public CaptureSystem createCaptureSystem()
    {
        return new CaptureSystem();
    }
}
