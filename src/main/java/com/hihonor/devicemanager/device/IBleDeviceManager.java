package com.hihonor.devicemanager.device;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The BLE device manager service, as far as a watcher uses it: adding and removing a watcher.
 */
public interface IBleDeviceManager extends IInterface {
    void watchDevice(DeviceWatchRequest request) throws RemoteException;

    void unwatchDevice(DeviceUnwatchRequest request) throws RemoteException;
}
