/*
 * Defines a binder callback for share events: a device added, removed, finished or refreshed, a
 * send started or updated, and a finish status carrying three flags. Stub receives transactions
 * and unpacks each parcel into a call on its own implementation, and Proxy2 does the reverse by
 * packing arguments for a remote binder. asInterface returns the local object for an in-process
 * binder and a Proxy2 otherwise. Both sides must agree on the interface token, on each method's
 * transaction code and on the argument order. Every parcelable argument is preceded by a presence
 * flag.
 */
package com.hihonor.android.elnedor.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.SendBean;

/** Callback interface */
public interface ShareActionCallback extends IInterface {
    /**
     * Carried as transaction code 2.
     */
    void onDeviceAdded(NearByDeviceEx deviceEx) throws RemoteException;

    /**
     * Carried as transaction code 3, with the device written before the send bean.
     */
    void onSendUpdated(NearByDeviceEx deviceEx, SendBean sendBean) throws RemoteException;

    /**
     * Carried as transaction code 1, with the device written before the send bean.
     */
    void onSendStarted(NearByDeviceEx deviceEx, SendBean sendBean) throws RemoteException;

    /** Local-side IBinder implementation */
    abstract class Stub extends Binder implements ShareActionCallback {
        /**
         * attachInterface records this object under the token, so queryLocalInterface returns it
         * to callers in the same process.
         */
        public Stub() {
            attachInterface(this, "com.hihonor.android.elnedor.ui.IShareActionCallBack");
        }

        /**
         * A null binder gives null. A binder whose local interface is this type is returned
         * directly, so calls skip parceling; any other binder is wrapped in a Proxy2.
         */
        public static ShareActionCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface iInterfaces = binder.queryLocalInterface("com.hihonor.android.elnedor.ui.IShareActionCallBack");
            if (iInterfaces == null || !(iInterfaces instanceof ShareActionCallback)) {
                return new Proxy2(binder);
            }
            return (ShareActionCallback) iInterfaces;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, reads the arguments in the order Proxy2 wrote them, calls
         * the method and writes an empty exception header into the reply. A parcelable is read
         * only when its leading int is nonzero; otherwise the argument is null.
         */
        @Override
        public boolean onTransact(int code, Parcel parcelData, Parcel parcelReply, int flags)
                throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface rejects a parcel whose leading token does not match this
                    // interface.
                    parcelData.enforceInterface("com.hihonor.android.elnedor.ui.IShareActionCallBack");
                    NearByDeviceEx deviceEx;
                    if (parcelData.readInt() != 0) {
                        deviceEx = NearByDeviceEx.CREATOR.createFromParcel(parcelData);
                    } else {
                        deviceEx = null;
                    }
                    SendBean bean;
                    if (parcelData.readInt() != 0) {
                        bean = SendBean.CREATOR.createFromParcel(parcelData);
                    } else {
                        bean = null;
                    }
                    onSendStarted(deviceEx, bean);
                    parcelReply.writeNoException();
                    return true;
                case 2:
                    parcelData.enforceInterface("com.hihonor.android.elnedor.ui.IShareActionCallBack");
                    NearByDeviceEx deviceEx2;
                    if (parcelData.readInt() != 0) {
                        deviceEx2 = NearByDeviceEx.CREATOR.createFromParcel(parcelData);
                    } else {
                        deviceEx2 = null;
                    }
                    onDeviceAdded(deviceEx2);
                    parcelReply.writeNoException();
                    return true;
                case 3:
                    parcelData.enforceInterface("com.hihonor.android.elnedor.ui.IShareActionCallBack");
                    NearByDeviceEx deviceEx3;
                    if (parcelData.readInt() != 0) {
                        deviceEx3 = NearByDeviceEx.CREATOR.createFromParcel(parcelData);
                    } else {
                        deviceEx3 = null;
                    }
                    SendBean sendBean;
                    if (parcelData.readInt() != 0) {
                        sendBean = SendBean.CREATOR.createFromParcel(parcelData);
                    } else {
                        sendBean = null;
                    }
                    onSendUpdated(deviceEx3, sendBean);
                    parcelReply.writeNoException();
                    return true;
                case 4:
                    parcelData.enforceInterface("com.hihonor.android.elnedor.ui.IShareActionCallBack");
                    // Java evaluates arguments left to right, so the three ints are read in the
                    // order the proxy wrote first, second and third; any nonzero value reads as
                    // true.
                    onFinishStatusChanged(parcelData.readInt() != 0,
                            parcelData.readInt() != 0,
                            parcelData.readInt() != 0);
                    parcelReply.writeNoException();
                    return true;
                case 5:
                    parcelData.enforceInterface("com.hihonor.android.elnedor.ui.IShareActionCallBack");
                    NearByDeviceEx deviceEx4;
                    if (parcelData.readInt() != 0) {
                        deviceEx4 = NearByDeviceEx.CREATOR.createFromParcel(parcelData);
                    } else {
                        deviceEx4 = null;
                    }
                    onDeviceRemoved(deviceEx4);
                    parcelReply.writeNoException();
                    return true;
                case 6:
                    parcelData.enforceInterface("com.hihonor.android.elnedor.ui.IShareActionCallBack");
                    NearByDeviceEx deviceEx5;
                    if (parcelData.readInt() != 0) {
                        deviceEx5 = NearByDeviceEx.CREATOR.createFromParcel(parcelData);
                    } else {
                        deviceEx5 = null;
                    }
                    onDeviceFinished(deviceEx5);
                    parcelReply.writeNoException();
                    return true;
                case 7:
                    parcelData.enforceInterface("com.hihonor.android.elnedor.ui.IShareActionCallBack");
                    NearByDeviceEx deviceEx6;
                    if (parcelData.readInt() != 0) {
                        deviceEx6 = NearByDeviceEx.CREATOR.createFromParcel(parcelData);
                    } else {
                        deviceEx6 = null;
                    }
                    onDeviceRefreshed(deviceEx6);
                    parcelReply.writeNoException();
                    return true;
                // Answers a descriptor query by writing the token string, without calling any
                // method.
                case 1598968902:
                    parcelReply.writeString("com.hihonor.android.elnedor.ui.IShareActionCallBack");
                    return true;
                // Unknown codes go to Binder's own handling.
                default:
                    return super.onTransact(code, parcelData, parcelReply, flags);
            }
        }

        /**
         * Fallback that Proxy2 uses when transact returns false; it stays null until something
         * assigns Proxy2.defaultImpl.
         */
        public static ShareActionCallback getDefaultImpl() {
            return Proxy2.defaultImpl;
        }

        /** Remote-side agent implementation */
        private static class Proxy2 implements ShareActionCallback {
            /**
             * The binder every call is sent to; asBinder returns it unchanged.
             */
            private IBinder remote;

            Proxy2(IBinder iBinder) {
                remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes the token, then each argument as a presence int, 1 or 0, followed by the
             * parcelable when present, and sends code 1 with flags 0, which makes the call wait
             * for the reply.
             */
            @Override
            public void onSendStarted(NearByDeviceEx deviceEx, SendBean sendBean)
                    throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.hihonor.android.elnedor.ui.IShareActionCallBack");
                    if (deviceEx != null) {
                        parcel.writeInt(1);
                        deviceEx.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    if (sendBean != null) {
                        parcel.writeInt(1);
                        sendBean.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    // If transact returns false and a default implementation exists, the call goes
                    // to it locally. Otherwise readException rethrows any exception the remote
                    // side wrote into the reply.
                    if (remote.transact(1, parcel, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();

                    } else {
                        Stub.getDefaultImpl().onSendStarted(deviceEx, sendBean);
                    }
                } finally {
                    // Both parcels return to the pool in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void onDeviceAdded(NearByDeviceEx deviceEx) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.hihonor.android.elnedor.ui.IShareActionCallBack");
                    if (deviceEx != null) {
                        parcel.writeInt(1);
                        deviceEx.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    if (remote.transact(2, parcel, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();

                    } else {
                        Stub.getDefaultImpl().onDeviceAdded(deviceEx);
                    }
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void onSendUpdated(NearByDeviceEx deviceEx, SendBean sendBean)
                    throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.hihonor.android.elnedor.ui.IShareActionCallBack");
                    if (deviceEx != null) {
                        parcel.writeInt(1);
                        deviceEx.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    if (sendBean != null) {
                        parcel.writeInt(1);
                        sendBean.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    if (remote.transact(3, parcel, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onSendUpdated(deviceEx, sendBean);
                    }
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void onFinishStatusChanged(boolean first, boolean second, boolean third)
                    throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.hihonor.android.elnedor.ui.IShareActionCallBack");
                    parcel.writeInt(first ? 1 : 0);
                    parcel.writeInt(second ? 1 : 0);
                    parcel.writeInt(third ? 1 : 0);
                    if (remote.transact(4, parcel, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();

                    } else {
                        Stub.getDefaultImpl().onFinishStatusChanged(first, second, third);
                    }
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void onDeviceRemoved(NearByDeviceEx deviceEx) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.hihonor.android.elnedor.ui.IShareActionCallBack");
                    if (deviceEx != null) {
                        parcel.writeInt(1);
                        deviceEx.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    if (remote.transact(5, parcel, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();

                    } else {
                        Stub.getDefaultImpl().onDeviceRemoved(deviceEx);
                    }
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void onDeviceFinished(NearByDeviceEx deviceEx) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.hihonor.android.elnedor.ui.IShareActionCallBack");
                    if (deviceEx != null) {
                        parcel.writeInt(1);
                        deviceEx.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    if (remote.transact(6, parcel, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();

                    } else {
                        Stub.getDefaultImpl().onDeviceFinished(deviceEx);
                    }
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void onDeviceRefreshed(NearByDeviceEx deviceEx) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.hihonor.android.elnedor.ui.IShareActionCallBack");
                    if (deviceEx != null) {
                        parcel.writeInt(1);
                        deviceEx.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    if (remote.transact(7, parcel, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();

                    } else {
                        Stub.getDefaultImpl().onDeviceRefreshed(deviceEx);
                    }
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Shared static fallback read through Stub.getDefaultImpl; nothing in this interface
             * assigns it.
             */
            public static ShareActionCallback defaultImpl;
        }
    }

    /**
     * Carried as transaction code 4, with three booleans sent as ints.
     */
    void onFinishStatusChanged(boolean first, boolean second, boolean third) throws RemoteException;

    /**
     * Carried as transaction code 5.
     */
    void onDeviceRemoved(NearByDeviceEx deviceEx) throws RemoteException;

    /**
     * Carried as transaction code 6.
     */
    void onDeviceFinished(NearByDeviceEx deviceEx) throws RemoteException;

    /**
     * Carried as transaction code 7.
     */
    void onDeviceRefreshed(NearByDeviceEx deviceEx) throws RemoteException;
}
