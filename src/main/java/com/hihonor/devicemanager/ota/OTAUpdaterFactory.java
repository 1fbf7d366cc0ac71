/*
 * Caches one OTAUpdater per node id so repeated requests for the same device share one updater;
 * both methods lock on the factory, and clearOtaUpdaters drops every cached updater so the next
 * request for a node builds a fresh one.
 */
package com.hihonor.devicemanager.ota;

import com.hihonor.devicemanager.DeviceManager;
import com.hihonor.devicemanager.OTAUpdater;
import com.hihonor.devicemanager.device.DeviceWatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one OTAUpdater per device node id until the manager disconnects.
 */
public class OTAUpdaterFactory {
    private final Map<String, OTAUpdater> otaUpdaters = new HashMap<>();

    public synchronized OTAUpdater getOtaUpdater(String nodeId, DeviceWatcher watcher, DeviceManager manager) {
        return otaUpdaters.computeIfAbsent(nodeId, id -> new OTAUpdater(id, watcher, manager));
    }

    public synchronized void clearOtaUpdaters() {
        otaUpdaters.clear();
    }
}
