package com.hihonor.devicemanager.observer;

import com.hihonor.devicemanager.Property;

/**
 * Told when one property of a device service changes.
 */
public interface DevicePropertyObserver {
    void onChanged(String nodeId, String serviceId, Property property);
}
