package com.hihonor.devicemanager.device.filter;

import com.hihonor.devicemanager.Device;

import java.util.List;

/**
 * A criterion of a device filter: it picks the matching devices of a list and travels as bytes.
 */
public interface Selectable<T> {
    Selectable deserialize(byte[] bytes);

    List<Device> select(List<Device> devices);

    byte[] serialize();
}
