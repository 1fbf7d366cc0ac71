package com.hihonor.android.elnedor.hnsync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the callback interface of the phone's Samba daemon (hnsyncd): server start and stop,
 * computers connecting, failing to log in, going idle and changing files.
 */
public interface IHnSyncCallback extends IInterface {
    int onSambaDeviceActive(DeviceInfo deviceInfo);

    int onSambaDeviceConnect(DeviceInfo deviceInfo);

    int onSambaDeviceConnectFail(DeviceInfo deviceInfo, int failType);

    int onSambaDeviceDisconnect(DeviceInfo deviceInfo);

    int onSambaDeviceFileOperation(FileOperationInfo fileOperationInfo);

    int onSambaDeviceInactive(int inactiveType, DeviceInfo deviceInfo);

    int onSambaServerStart(int retCode);

    int onSambaServerStop(int retCode);

    /** The Binder side of the callback, in-process. */
    abstract class CallbackStub extends Binder implements IHnSyncCallback {
        public CallbackStub() {
            attachInterface(this, IHnSyncCallback.class.getCanonicalName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
