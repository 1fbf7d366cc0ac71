/*
 * Defines a one-method binder callback that reports a device info change as an int result plus an
 * optional printer info object. A remote binder is wrapped by Stub.asInterface in a Proxy. The
 * Proxy parcels the result, then a presence flag, then the printer info. On the receiving side,
 * Stub.onTransact reads them back in that order and calls onDeviceInfoChange. A static default
 * implementation, stored at most once, takes over calls whose transact returns false.
 */
package com.hihonor.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Tracked信息变更回调接口
 */
public interface ITrackedDeviceInfoChange extends IInterface {
    void onDeviceInfoChange(int result, HwPrinterInfo printerInfo) throws RemoteException;

    /**
     * Receiving side: a subclass implements onDeviceInfoChange. The constructor registers the
     * object under the descriptor so same-process lookups find it.
     */
    abstract class Stub extends Binder implements ITrackedDeviceInfoChange {
        static final int TRANSACTION_onDeviceInfoChange = 1;

        private static final String DESCRIPTOR = "com.hihonor.print.ITrackedDeviceInfoChange";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out. A binder from this process yields the local object; any other
         * binder is wrapped in a new Proxy.
         */
        public static ITrackedDeviceInfoChange asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof ITrackedDeviceInfoChange)) {
                return (ITrackedDeviceInfoChange) iin;
            }
            return new Proxy(obj);
        }

        public static ITrackedDeviceInfoChange getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Stores the fallback only when none is set yet and the argument is non-null; every other
         * call returns false.
         */
        public static boolean setDefaultImpl(ITrackedDeviceInfoChange impl) {
            if (Proxy.sDefaultImpl == null && (impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Any code other than the single method code is either the descriptor query or handed
            // to Binder's own handling.
            if (code != TRANSACTION_onDeviceInfoChange) {
                 if (code == INTERFACE_TRANSACTION) {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a parcel with the wrong interface token. It then reads fields in the order
            // Proxy writes them: the result int, a presence flag, and the printer info only when
            // that flag is non-zero.
            data.enforceInterface(DESCRIPTOR);
            int _arg0 = data.readInt();
            HwPrinterInfo _arg1;
            if (data.readInt() != 0) {
                _arg1 = HwPrinterInfo.CREATOR.createFromParcel(data);
            } else {
                _arg1 = null;
            }
            onDeviceInfoChange(_arg0, _arg1);
            reply.writeNoException();
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ITrackedDeviceInfoChange {
            public static ITrackedDeviceInfoChange sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onDeviceInfoChange(int result, HwPrinterInfo printerInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    if (printerInfo != null) {
                        _data.writeInt(1);
                        printerInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A synchronous call. If it returns false and a default implementation exists,
                    // that implementation gets the same arguments and the reply is not checked.
                    boolean _status = mRemote.transact(TRANSACTION_onDeviceInfoChange, _data, _reply, 0);
                    if (!_status && (ITrackedDeviceInfoChange.Stub.getDefaultImpl() != null)) {
                        ITrackedDeviceInfoChange.Stub.getDefaultImpl().onDeviceInfoChange(result, printerInfo);
                        return;
                    }
                    _reply.readException();
                } finally {
                    // Recycled on every path, including the fallback return and exceptions.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }

    /**
     * Does nothing on a change, and asBinder returns null.
     */
    class Default implements ITrackedDeviceInfoChange {
        @Override
        public void onDeviceInfoChange(int result, HwPrinterInfo printerInfo) throws RemoteException {
            // 空方法体，保留占位
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
