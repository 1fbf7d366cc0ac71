package com.hihonor.devicemanager.observer;

import com.hihonor.devicemanager.Property;

/**
 * Told when one property of a device, watched by its cloud id, changes.
 */
public interface DevicePropertyObserverOther {
    void onPropertyChanged(String cloudId, String serviceId, Property property);
}
