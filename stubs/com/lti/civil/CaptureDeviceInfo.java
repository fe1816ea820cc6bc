/*
 * Stand-in for the camera-capture library com.lti.civil: the members this project calls, backed by
 * one test camera that draws a moving RGB24 test picture (see CaptureStream).
 */
package com.lti.civil;

public class CaptureDeviceInfo
{
    private String id, description;

    public CaptureDeviceInfo(String id, String description)
    {
        this.id = id;
        this.description = description;
    }

    public String getDeviceID()
    {
        return id;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean equals(Object o)
    {
        return o instanceof CaptureDeviceInfo && id.equals(((CaptureDeviceInfo) o).id);
    }

    public int hashCode()
    {
        return id.hashCode();
    }

    public String toString()
    {
        return description;
    }
}
