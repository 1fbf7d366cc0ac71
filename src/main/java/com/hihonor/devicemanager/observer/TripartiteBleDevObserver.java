package com.hihonor.devicemanager.observer;

import com.hihonor.devicemanager.Characteristic;

/**
 * Told of the bytes a BLE device sends on a notify or indicate characteristic.
 */
public interface TripartiteBleDevObserver {
    void onBytesReceived(String nodeId, String serviceId, Characteristic characteristic, byte[] data);
}
