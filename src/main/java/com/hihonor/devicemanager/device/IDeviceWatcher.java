/*
 * Defines a binder interface with one call, onNotify, that carries a DeviceChangeNotification
 * across processes. Stub receives the call: onTransact checks the code and interface token,
 * unpacks the notification and passes it to the subclass's onNotify. Proxy sends the call by
 * packing the same token and notification into a Parcel and transacting on the remote binder.
 * asInterface picks between the two, so a caller in the same process calls the object directly
 * with no parceling.
 */
package com.hihonor.devicemanager.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.devicemanager.notification.DeviceChangeNotification;

/**
 * A client's watcher, which the device manager service tells of device changes.
 */
public interface IDeviceWatcher extends IInterface {
    /**
     * Proxy writes this token and Stub checks it with enforceInterface, so both ends must use the
     * same string.
     */
    String DESCRIPTOR = "com.hihonor.devicemanager.device.IDeviceWatcher";

    void onNotify(DeviceChangeNotification notification) throws RemoteException;

    /**
     * The service side: extend it and hand it to the client as the binder.
     */
    abstract class Stub extends Binder implements IDeviceWatcher {
        /**
         * This is the only call code, so a second method would need its own code and a wider range
         * check in onTransact.
         */
        static final int TRANSACTION_onNotify = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
            // object when the binder is local.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object itself when the binder lives in this process, otherwise a Proxy that
         * transacts with it.
         */
        public static IDeviceWatcher asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDeviceWatcher) {
                return (IDeviceWatcher) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any code other than the single call code goes to Binder's default handling before
            // the token check, so FIRST_CALL_TRANSACTION + 1 is never treated as onNotify.
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 0) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onNotify: {
                    // The leading int mirrors writeTyped: 0 means the sender passed null and no
                    // object bytes follow.
                    DeviceChangeNotification notification = data.readInt() != 0 ? DeviceChangeNotification.CREATOR.createFromParcel(data) : null;
                    onNotify(notification);
                    // This writes the empty exception header that Proxy's readException reads
                    // first.
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * int 1 and the object, or int 0 alone for null.
         */
        static void writeTyped(Parcel parcel, android.os.Parcelable value) {
            if (value == null) {
                parcel.writeInt(0);
                return;
            }
            parcel.writeInt(1);
            value.writeToParcel(parcel, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }

        private static class Proxy implements IDeviceWatcher {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onNotify(DeviceChangeNotification notification) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, notification);
                    // Flags 0 make the call blocking, so the thread waits until the receiving
                    // onTransact returns.
                    remote.transact(TRANSACTION_onNotify, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
