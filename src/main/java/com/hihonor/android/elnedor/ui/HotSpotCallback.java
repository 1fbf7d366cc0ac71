/*
 * Defines the one-way callback that a service uses to report hotspot events to its clients, with a
 * Stub for the receiving end and a Proxy for the sending end. A sender gets a HotSpotCallback from
 * Stub.asInterface. Across processes, each Proxy method writes the interface token and its
 * arguments into a fresh Parcel and transacts with FLAG_ONEWAY. Stub.onTransact checks the token,
 * reads the arguments back in the same order and calls the matching abstract method, which the
 * receiver implements. Every method is void, so no data ever flows back to the sender.
 */
package com.hihonor.android.elnedor.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.android.elnedor.common.NearByDeviceEx;

/**
 * Hotspot (iOS share) events from WidgetService to its clients. Codes: onHotspotStarted 1,
 * onHotspotStopped 2, onHotspotStartFail 3, onStateChanged 4, onWifiEnabled 5, onDeviceConnected 6,
 * onStaConnected 7, onClientInfo 8, onError 9. All calls are one-way.
 */
public interface HotSpotCallback extends IInterface {
    String DESCRIPTOR = "com.hihonor.android.elnedor.ui.HotSpotCallback";

    void onHotspotStarted(String qrInfo) throws RemoteException;

    void onHotspotStopped() throws RemoteException;

    void onHotspotStartFail(int errorCode) throws RemoteException;

    void onStateChanged(int state) throws RemoteException;

    void onWifiEnabled(boolean isEnabled) throws RemoteException;

    void onDeviceConnected(NearByDeviceEx device) throws RemoteException;

    void onStaConnected(String nodeId) throws RemoteException;

    void onClientInfo(String connectId) throws RemoteException;

    void onError(int status) throws RemoteException;

    /**
     * Receiving end: a client subclasses Stub, implements the callbacks and hands its binder to
     * the service; attachInterface records this object so queryLocalInterface can find it within
     * the same process.
     */
    abstract class Stub extends Binder implements HotSpotCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When the binder lives in this process it returns the
         * local object itself, and calls then run directly with no parceling; otherwise it returns
         * a Proxy that marshals each call.
         */
        public static HotSpotCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof HotSpotCallback) {
                return (HotSpotCallback) iin;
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
            // Any code outside 1..9, such as 42, goes to Binder's default handling, so the default
            // branch of the switch below only ever sees code 9.
            if (code < 1 || code > 9) {
                return super.onTransact(code, data, reply, flags);
            }
            // Codes 1 through 9 must start with the token that Proxy.start writes;
            // enforceInterface throws a SecurityException on a mismatch.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    onHotspotStarted(data.readString());
                    break;
                case 2:
                    onHotspotStopped();
                    break;
                case 3:
                    onHotspotStartFail(data.readInt());
                    break;
                case 4:
                    onStateChanged(data.readInt());
                    break;
                case 5:
                    // A boolean travels as an int; any non-zero value counts as true, which
                    // matches the 1 or 0 the Proxy writes.
                    onWifiEnabled(data.readInt() != 0);
                    break;
                case 6:
                    // A leading int says whether a device follows: 0 yields null without reading
                    // further, and otherwise CREATOR reads the device's fields in the order
                    // writeToParcel wrote them.
                    onDeviceConnected(data.readInt() != 0 ? NearByDeviceEx.CREATOR.createFromParcel(data) : null);
                    break;
                case 7:
                    onStaConnected(data.readString());
                    break;
                case 8:
                    onClientInfo(data.readString());
                    break;
                default:
                    onError(data.readInt());
                    break;
            }
            // Nothing is written to reply, because the Proxy sends every code one-way and waits
            // for no answer.
            return true;
        }

        /**
         * Sending end, used when the callback object lives in another process; each method becomes
         * exactly one transaction on the held binder.
         */
        private static class Proxy implements HotSpotCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * FLAG_ONEWAY makes transact return without waiting for the receiver and without a
             * reply parcel. The finally block recycles the data parcel even when transact throws,
             * so callers must not touch it after this call.
             */
            private void send(int code, Parcel data) throws RemoteException {
                try {
                    remote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onHotspotStarted(String qrInfo) throws RemoteException {
                Parcel data = start();
                data.writeString(qrInfo);
                send(1, data);
            }

            @Override
            public void onHotspotStopped() throws RemoteException {
                send(2, start());
            }

            @Override
            public void onHotspotStartFail(int errorCode) throws RemoteException {
                Parcel data = start();
                data.writeInt(errorCode);
                send(3, data);
            }

            @Override
            public void onStateChanged(int state) throws RemoteException {
                Parcel data = start();
                data.writeInt(state);
                send(4, data);
            }

            @Override
            public void onWifiEnabled(boolean isEnabled) throws RemoteException {
                Parcel data = start();
                data.writeInt(isEnabled ? 1 : 0);
                send(5, data);
            }

            @Override
            public void onDeviceConnected(NearByDeviceEx device) throws RemoteException {
                Parcel data = start();
                if (device != null) {
                    data.writeInt(1);
                    device.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                send(6, data);
            }

            @Override
            public void onStaConnected(String nodeId) throws RemoteException {
                Parcel data = start();
                data.writeString(nodeId);
                send(7, data);
            }

            @Override
            public void onClientInfo(String connectId) throws RemoteException {
                Parcel data = start();
                data.writeString(connectId);
                send(8, data);
            }

            @Override
            public void onError(int status) throws RemoteException {
                Parcel data = start();
                data.writeInt(status);
                send(9, data);
            }
        }
    }
}
