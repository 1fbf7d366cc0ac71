package com.hihonor.devicemanager.observer;

import com.hihonor.devicemanager.Event;
import com.hihonor.devicemanager.Property;

import java.util.List;
import java.util.Map;

/**
 * Told of the property and event changes of a device, by service id.
 */
public interface DeviceProfileObserver {
    void onDevicePropertyChanged(String nodeId, Map<String, List<Property>> properties);

    void onDeviceEventChanged(String nodeId, Map<String, List<Event>> events);
}
