package com.hihonor.devicemanager.observer;

import com.hihonor.devicemanager.OnlineType;

import java.util.List;

/**
 * Told when one device comes online, goes offline, changes its online types or unregisters.
 */
public interface DeviceOnlineStatusObserver {
    void onDeviceOnline(String nodeId);

    void onDeviceOffline(String nodeId);

    void onDeviceOnlineTypeChanged(String nodeId, List<OnlineType> onlineTypes);

    void onDeviceUnregistered(String nodeId, String productNodeId);
}
