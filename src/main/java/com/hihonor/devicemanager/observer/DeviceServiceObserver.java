package com.hihonor.devicemanager.observer;

import com.hihonor.devicemanager.Event;
import com.hihonor.devicemanager.Property;

import java.util.List;

/**
 * Told of the property and event changes of one service of a device.
 */
public interface DeviceServiceObserver {
    void onPropertyChanged(String nodeId, String serviceId, List<Property> properties);

    void onEventChanged(String nodeId, String serviceId, List<Event> events);
}
