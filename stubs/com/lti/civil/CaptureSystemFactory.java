/*
 * Stand-in for the camera-capture library com.lti.civil: the members this project calls, backed by
 * one test camera that draws a moving RGB24 test picture (see CaptureStream).
 */
package com.lti.civil;

public interface CaptureSystemFactory
{
    public CaptureSystem createCaptureSystem() throws CaptureException;
}
