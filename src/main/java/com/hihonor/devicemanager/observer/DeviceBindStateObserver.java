package com.hihonor.devicemanager.observer;

/**
 * Told when a device is bound or unbound.
 */
public interface DeviceBindStateObserver {
    void onDeviceBind(String udid, String extra);

    void onDeviceUnBind(String udid, String extra);
}
