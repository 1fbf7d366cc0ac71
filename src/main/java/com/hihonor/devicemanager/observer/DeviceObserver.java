package com.hihonor.devicemanager.observer;

/**
 * Told when a device comes online, goes offline, registers, unregisters or changes.
 */
public interface DeviceObserver {
    void onDeviceOnline(String nodeId, String cloudId);

    void onDeviceOffline(String nodeId, String cloudId);

    void onDeviceRegistered(String cloudId, String registerId);

    void onDeviceUnregistered(String nodeId, String cloudId);

    void onDeviceUpdated(String nodeId, String cloudId);
}
