package com.hihonor.devicemanager.observer;

/**
 * Told when the service has its device list ready.
 */
public interface DeviceListReadyObserver {
    void onDeviceListReady();
}
