package com.hihonor.devicemanager;

import com.hihonor.devicemanager.device.DeviceWatcher;

/**
 * OTA upgrades of one device, through the manager and its watcher.
 */
public class OTAUpdater {
    private final String nodeId;

    private final DeviceWatcher watcher;

    private final DeviceManager manager;

    public OTAUpdater(String nodeId, DeviceWatcher watcher, DeviceManager manager) {
        this.nodeId = nodeId;
        this.watcher = watcher;
        this.manager = manager;
    }
}
