package com.hihonor.devicemanager.observer;

/**
 * Told when the account login of the device is ready.
 */
public interface DeviceAccountLoginReadyObserver {
    void onDeviceAccountLoginReady();
}
