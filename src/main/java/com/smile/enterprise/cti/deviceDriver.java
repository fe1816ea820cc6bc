package com.smile.enterprise.cti;

/**
 * Marker type of the device drivers that ResourceStore.getDeviceDriver caches.
 */
public interface deviceDriver
{
}
