/*
 * Defines a Binder callback channel with eight notifications about nearby devices, transfers, an
 * enable status and an avatar, together with both ends of its transport. WidgetCallbackProxy turns
 * each call into a Parcel and sends it with a transaction code from 1 to 8. The Parcel holds the
 * interface descriptor, a null marker with the device fields, and any int arguments.
 * WidgetCallbackStub.onTransact reads the code and fields back in the same order and calls the
 * matching abstract method on the receiving object. asInterface decides which end a caller gets.
 * Codes and field order are shared by both ends, so a change must be made on both sides together.
 */
package com.hihonor.android.elnedor.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.android.elnedor.common.NearByDeviceEx;

public interface IWidgetCallback extends IInterface {
    void onDeviceDisappeared(NearByDeviceEx nearByDevice) throws RemoteException;

    void onDeviceDisconnect(NearByDeviceEx nearByDevice) throws RemoteException;

    void onDeviceFound(NearByDeviceEx nearByDevice) throws RemoteException;

    void onEnableStatusChanged() throws RemoteException;

    void onMagicRingAvatarUpdate() throws RemoteException;

    void onMagicRingDevOffline(NearByDeviceEx nearByDevice) throws RemoteException;

    void onMagicRingDevOnline(NearByDeviceEx nearByDevice) throws RemoteException;

    /**
     * The proxy writes the two ints after the device, first as transState and second as state, and
     * the stub reads them back in that same order.
     */
    void onTransStateChange(NearByDeviceEx nearByDevice, int i, int i2) throws RemoteException;

    /**
     * Base class for the receiving end: a subclass supplies the eight callbacks, and incoming
     * remote transactions reach them through onTransact.
     */
    public static abstract class WidgetCallbackStub extends Binder implements IWidgetCallback {
        /**
         * Sending end, used when the binder is not a local stub. Every method blocks because
         * transact is given flags 0, so the caller waits until the receiver's method has returned.
         */
        private static class WidgetCallbackProxy implements IWidgetCallback {
            /**
             * Fallback target read through getDefaultImpl; a proxy method hands its call to it
             * only when transact returns false.
             */
            public static IWidgetCallback sDefaultImpl;
            /**
             * Binder that every transaction of this proxy is sent to; asBinder also returns it.
             */
            private IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            WidgetCallbackProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // com.hihonor.android.elnedor.ui.IWidgetCallback
            public void onDeviceFound(NearByDeviceEx device) throws RemoteException {
                // Both parcels come from the shared pool and go back in the finally block, even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.android.elnedor.ui.IWidgetCallback");
                    // Null marker: 1 followed by the device's own fields, or a lone 0 for null.
                    // The stub reads this int first and passes null to its callback when it is 0.
                    if (device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 1 selects onDeviceFound in the stub. When transact returns false and
                    // getDefaultImpl is non-null, the call goes to that object instead; otherwise
                    // readException rethrows any exception the receiver recorded in the reply.
                    if (this.mRemote.transact(1, data, reply, 0) || WidgetCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        WidgetCallbackStub.getDefaultImpl().onDeviceFound(device);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.hihonor.android.elnedor.ui.IWidgetCallback
            public void onDeviceDisappeared(NearByDeviceEx device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.android.elnedor.ui.IWidgetCallback");
                    if (device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 2 selects onDeviceDisappeared; the device is marshalled exactly as in
                    // onDeviceFound.
                    if (this.mRemote.transact(2, data, reply, 0) || WidgetCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        WidgetCallbackStub.getDefaultImpl().onDeviceDisappeared(device);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.hihonor.android.elnedor.ui.IWidgetCallback
            public void onTransStateChange(NearByDeviceEx device, int transState, int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.android.elnedor.ui.IWidgetCallback");
                    if (device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // These ints must follow the device block; putting them before it would make
                    // the stub read the first int as the null marker.
                    data.writeInt(transState);
                    data.writeInt(state);
                    // Code 3; the stub unpacks the device and then reads the two ints.
                    if (this.mRemote.transact(3, data, reply, 0) || WidgetCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        WidgetCallbackStub.getDefaultImpl().onTransStateChange(device, transState, state);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.hihonor.android.elnedor.ui.IWidgetCallback
            public void onEnableStatusChanged() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.android.elnedor.ui.IWidgetCallback");
                    // Code 4 carries no arguments, so the parcel holds only the descriptor token.
                    if (this.mRemote.transact(4, data, reply, 0) || WidgetCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        WidgetCallbackStub.getDefaultImpl().onEnableStatusChanged();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.hihonor.android.elnedor.ui.IWidgetCallback
            public void onMagicRingDevOnline(NearByDeviceEx device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.android.elnedor.ui.IWidgetCallback");
                    if (device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 5 maps to onMagicRingDevOnline on the receiving end.
                    if (this.mRemote.transact(5, data, reply, 0) || WidgetCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        WidgetCallbackStub.getDefaultImpl().onMagicRingDevOnline(device);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.hihonor.android.elnedor.ui.IWidgetCallback
            public void onMagicRingDevOffline(NearByDeviceEx device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.android.elnedor.ui.IWidgetCallback");
                    if (device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 6 maps to onMagicRingDevOffline.
                    if (this.mRemote.transact(6, data, reply, 0) || WidgetCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        WidgetCallbackStub.getDefaultImpl().onMagicRingDevOffline(device);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.hihonor.android.elnedor.ui.IWidgetCallback
            public void onMagicRingAvatarUpdate() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.android.elnedor.ui.IWidgetCallback");
                    // Code 7 carries no arguments, like code 4.
                    if (this.mRemote.transact(7, data, reply, 0) || WidgetCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        WidgetCallbackStub.getDefaultImpl().onMagicRingAvatarUpdate();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.hihonor.android.elnedor.ui.IWidgetCallback
            public void onDeviceDisconnect(NearByDeviceEx device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.android.elnedor.ui.IWidgetCallback");
                    if (device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 8 maps to onDeviceDisconnect and is the highest code the stub's switch
                    // recognises.
                    if (this.mRemote.transact(8, data, reply, 0) || WidgetCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        WidgetCallbackStub.getDefaultImpl().onDeviceDisconnect(device);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Registers this object under the descriptor, so that queryLocalInterface in asInterface
         * finds it when caller and receiver share a process.
         */
        public WidgetCallbackStub() {
            attachInterface(this, "com.hihonor.android.elnedor.ui.IWidgetCallback");
        }

        /**
         * Returns the proxy's static fallback, which the proxy methods consult after a transact
         * returns false.
         */
        public static IWidgetCallback getDefaultImpl() {
            return WidgetCallbackProxy.sDefaultImpl;
        }

        /**
         * A null binder gives null. A binder whose local interface is an IWidgetCallback yields
         * that object itself, so calls run directly without parceling. Any other binder is wrapped
         * in a new WidgetCallbackProxy.
         */
        public static IWidgetCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.hihonor.android.elnedor.ui.IWidgetCallback");
            if (iin != null && (iin instanceof IWidgetCallback)) {
                return (IWidgetCallback) iin;
            }
            return new WidgetCallbackProxy(obj);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Stays null unless the incoming marker int is nonzero; every case returns, so the
            // value never carries over between calls.
            NearByDeviceEx nearByDeviceEx = null;
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        data.enforceInterface("com.hihonor.android.elnedor.ui.IWidgetCallback");
                        if (data.readInt() != 0) {
                            nearByDeviceEx = NearByDeviceEx.CREATOR.createFromParcel(data);
                        }
                        onDeviceFound(nearByDeviceEx);
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface("com.hihonor.android.elnedor.ui.IWidgetCallback");
                        if (data.readInt() != 0) {
                            nearByDeviceEx = NearByDeviceEx.CREATOR.createFromParcel(data);
                        }
                        onDeviceDisappeared(nearByDeviceEx);
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface("com.hihonor.android.elnedor.ui.IWidgetCallback");
                        if (data.readInt() != 0) {
                            nearByDeviceEx = NearByDeviceEx.CREATOR.createFromParcel(data);
                        }
                        // Java evaluates arguments left to right, so the first readInt becomes the
                        // second parameter (the proxy's transState) and the second becomes the
                        // third.
                        onTransStateChange(nearByDeviceEx, data.readInt(), data.readInt());
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface("com.hihonor.android.elnedor.ui.IWidgetCallback");
                        onEnableStatusChanged();
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface("com.hihonor.android.elnedor.ui.IWidgetCallback");
                        if (data.readInt() != 0) {
                            nearByDeviceEx = NearByDeviceEx.CREATOR.createFromParcel(data);
                        }
                        onMagicRingDevOnline(nearByDeviceEx);
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface("com.hihonor.android.elnedor.ui.IWidgetCallback");
                        if (data.readInt() != 0) {
                            nearByDeviceEx = NearByDeviceEx.CREATOR.createFromParcel(data);
                        }
                        onMagicRingDevOffline(nearByDeviceEx);
                        reply.writeNoException();
                        return true;
                    case 7:
                        data.enforceInterface("com.hihonor.android.elnedor.ui.IWidgetCallback");
                        onMagicRingAvatarUpdate();
                        reply.writeNoException();
                        return true;
                    case 8:
                        data.enforceInterface("com.hihonor.android.elnedor.ui.IWidgetCallback");
                        if (data.readInt() != 0) {
                            nearByDeviceEx = NearByDeviceEx.CREATOR.createFromParcel(data);
                        }
                        onDeviceDisconnect(nearByDeviceEx);
                        reply.writeNoException();
                        return true;
                    default:
                        // Codes outside 1 to 8 go to Binder's own handling.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                // This code is handled apart from the switch: the stub replies with its descriptor
                // string only, with no exception header and no token check.
                reply.writeString("com.hihonor.android.elnedor.ui.IWidgetCallback");
                return true;
            }
        }
    }
}
