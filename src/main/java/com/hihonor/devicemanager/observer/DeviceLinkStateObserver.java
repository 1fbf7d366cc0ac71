package com.hihonor.devicemanager.observer;

import com.hihonor.devicemanager.LinkState;

/**
 * Told when the link state of a device changes.
 */
public interface DeviceLinkStateObserver {
    void onDeviceLinkStateUpdate(String nodeId, LinkState linkState);
}
