/*
 * Stand-in for the camera-capture library com.lti.civil: the members this project calls, backed by
 * one test camera that draws a moving RGB24 test picture (see CaptureStream).
 */
package com.lti.civil;

import java.util.ArrayList;
import java.util.List;

/** Lists the one test camera and opens streams on it. */
public class CaptureSystem
{
    private static final CaptureDeviceInfo CAMERA = new CaptureDeviceInfo("test0", "Test camera");
    private boolean ready;

    public void init() throws CaptureException
    {
        ready = true;
    }

    public List<CaptureDeviceInfo> getCaptureDeviceInfoList() throws CaptureException
    {
        if (!ready)
            throw new CaptureException("Capture system not initialized");
        List<CaptureDeviceInfo> list = new ArrayList<CaptureDeviceInfo>();
        list.add(CAMERA);
        return list;
    }

    public CaptureStream openCaptureStream(CaptureDeviceInfo info) throws CaptureException
    {
        if (!ready || !CAMERA.equals(info))
            throw new CaptureException("No capture device "+info);
        return new CaptureStream();
    }

    public void dispose()
    {
        ready = false;
    }
}
