package com.hihonor.devicemanager.observer;

/**
 * Told when a device becomes active or inactive.
 */
public interface DeviceActiveStateObserver {
    void onDeviceActiveStateChanged(String nodeId, int isActive);
}
