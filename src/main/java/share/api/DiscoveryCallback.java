/*
 * Carries device discovery events across a Binder boundary. The proxy flattens the device info and
 * the bundle into a Parcel, each behind a presence flag, and sends transaction 1 or 2. On the
 * receiving side the stub checks the interface token, rebuilds both values and dispatches to the
 * subclass's onDeviceFound or onDeviceLost. asInterface chooses between the local object and a new
 * proxy, so callers use the same interface whether the callback lives in this process or in
 * another one.
 */
package share.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback for devices appearing (transaction 1) and disappearing (transaction 2); the
 * ShareDeviceInfo and the Bundle may each be null.
 */
public interface DiscoveryCallback extends IInterface {
    void onDeviceFound(ShareDeviceInfo deviceInfo, Bundle data) throws RemoteException;

    void onDeviceLost(ShareDeviceInfo deviceInfo, Bundle data) throws RemoteException;

    abstract class DiscoveryCallbackStub extends Binder implements DiscoveryCallback {
        public DiscoveryCallbackStub() {
            // Attaching this object under the descriptor lets queryLocalInterface in asInterface
            // return it directly to same-process callers. The same string is the token that each
            // proxy call writes and that enforceInterface checks.
            attachInterface(this, "com.hihonor.android.elnedor.shareapi.DiscoveryCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Turns the service's transactions (1 found, 2 lost) into the calls, reading what the proxy
         * below writes.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.hihonor.android.elnedor.shareapi.DiscoveryCallback");
                    return true;
                case 1:
                case 2:
                    // enforceInterface throws when the parcel's token differs from the descriptor,
                    // so only data written for this interface gets past this point.
                    data.enforceInterface("com.hihonor.android.elnedor.shareapi.DiscoveryCallback");
                    // Each value is preceded by an int flag: 0 means null and nothing follows, and
                    // any other value means the object body follows. The reads must keep the
                    // proxy's write order, device first and then bundle.
                    ShareDeviceInfo deviceInfo =
                        data.readInt() != 0 ? ShareDeviceInfo.CREATOR.createFromParcel(data) : null;
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    if (code == 1) {
                        onDeviceFound(deviceInfo, bundle);
                    } else {
                        onDeviceLost(deviceInfo, bundle);
                    }
                    // Writes the success header that the proxy's readException consumes before
                    // returning.
                    reply.writeNoException();
                    return true;
                default: return super.onTransact(code, data, reply, flags);
            }
        }

        public static DiscoveryCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }

            IInterface iInterface = iBinder.queryLocalInterface("com.hihonor.android.elnedor.shareapi.DiscoveryCallback");
            // queryLocalInterface returns the attached object only when the binder belongs to this
            // process. Otherwise a proxy wraps the binder and marshals every call.
            if (iInterface != null && iInterface instanceof DiscoveryCallback) {
                return (DiscoveryCallback) iInterface;
            } else {
                return new DiscoveryCallbackProxy(iBinder);
            }
        }

        /**
         * Returns the fallback that proxies call when transact reports the code as not handled. It
         * is a static field shared by all proxies and is null until assigned.
         */
        public static DiscoveryCallback getDefaultImpl() {
            return DiscoveryCallbackProxy.sDefaultImpl;
        }

        private static class DiscoveryCallbackProxy implements DiscoveryCallback {
            private IBinder remote;
            public static DiscoveryCallback sDefaultImpl;

            DiscoveryCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public void onDeviceFound(ShareDeviceInfo deviceInfo, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.android.elnedor.shareapi.DiscoveryCallback");
                    if (deviceInfo != null) {
                        _data.writeInt(1);
                        deviceInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A false result from transact means the remote did not handle the code. Only
                    // then, and only if a fallback exists, is the call replayed on it; otherwise
                    // readException rethrows any exception the remote side wrote.
                    if (remote.transact(1, _data, _reply, 0) || DiscoveryCallbackStub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    DiscoveryCallbackStub.getDefaultImpl().onDeviceFound(deviceInfo, data);
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onDeviceLost(ShareDeviceInfo deviceInfo, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.android.elnedor.shareapi.DiscoveryCallback");
                    if (deviceInfo != null) {
                        _data.writeInt(1);
                        deviceInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (remote.transact(2, _data, _reply, 0) || DiscoveryCallbackStub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        DiscoveryCallbackStub.getDefaultImpl().onDeviceLost(deviceInfo, data);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
