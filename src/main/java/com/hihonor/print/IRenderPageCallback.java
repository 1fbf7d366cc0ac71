/*
 * Defines a binder callback through which a page render reports either an int failure code or a
 * ParcelFileDescriptor. A caller in another process wraps the received IBinder with
 * Stub.asInterface and gets a Proxy, which flattens each call into a Parcel. The receiving side
 * extends Stub, whose onTransact reads that Parcel back and calls the matching method. The codes
 * Proxy sends and the cases onTransact handles must stay paired. Default supplies do-nothing
 * methods.
 */
package com.hihonor.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Callback interface for rendering a page.
 */
public interface IRenderPageCallback extends IInterface {
    void onFailure(int errorCode) throws RemoteException;

    void onSuccess(ParcelFileDescriptor destination) throws RemoteException;

    /**
     * Receiving side: a subclass implements both methods. The constructor registers the object
     * under the descriptor, so asInterface in the same process returns it directly instead of
     * wrapping it.
     */
    abstract class Stub extends Binder implements IRenderPageCallback {
        /**
         * Codes 2 and 1 also appear as the literals in the onTransact switch, so renumbering them
         * means changing both places.
         */
        static final int TRANSACTION_onFailure = 2;

        static final int TRANSACTION_onSuccess = 1;

        private static final String DESCRIPTOR = "com.hihonor.print.IRenderPageCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When the binder lives in this process, it returns the
         * local object. Otherwise it returns a new Proxy that sends each call across processes.
         */
        public static IRenderPageCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IRenderPageCallback)) {
                return (IRenderPageCallback) iin;
            }
            return new IRenderPageCallback.Stub.Proxy(obj);
        }

        public static IRenderPageCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Keeps only the first non-null implementation. A null argument, or any call after one has
         * been stored, returns false and changes nothing.
         */
        public static boolean setDefaultImpl(IRenderPageCallback impl) {
            if ((Proxy.sDefaultImpl == null) && (impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Rejects a parcel whose interface token does not match, before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    ParcelFileDescriptor _arg0;
                    // A leading int says whether a descriptor follows. 0 means the caller passed
                    // null; any other value means a parceled descriptor comes next.
                    if (data.readInt() != 0) {
                        _arg0 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    onSuccess(_arg0);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onFailure(data.readInt());
                    reply.writeNoException();
                    return true;
                // Answers the framework's descriptor query; no interface token is checked here.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Sending side: each method writes the token and arguments, transacts, and recycles both
         * parcels.
         */
        private static class Proxy implements IRenderPageCallback {
            /**
             * Shared fallback for every Proxy, set through Stub.setDefaultImpl.
             */
            public static IRenderPageCallback sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onFailure(final int errorCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errorCode);
                    // Flag 0 makes a two-way call that waits for the reply. If transact returns
                    // false and a default implementation is set, the call goes to that
                    // implementation instead and readException is skipped.
                    boolean _status = mRemote.transact(IRenderPageCallback.Stub.TRANSACTION_onFailure, _data, _reply, 0);
                    if (!_status && (IRenderPageCallback.Stub.getDefaultImpl() != null)) {
                        IRenderPageCallback.Stub.getDefaultImpl().onFailure(errorCode);
                        return;
                    }
                    // Rethrows any exception the remote onTransact wrote into the reply; a normal
                    // reply carries none.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool on every path, including the early return
                    // and a thrown exception.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSuccess(final ParcelFileDescriptor destination) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and then the descriptor, or only 0 for null, matching what
                    // onTransact reads for code 1.
                    if (destination != null) {
                        _data.writeInt(1);
                        destination.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(IRenderPageCallback.Stub.TRANSACTION_onSuccess, _data, _reply, 0);
                    if (!_status && (IRenderPageCallback.Stub.getDefaultImpl() != null)) {
                        IRenderPageCallback.Stub.getDefaultImpl().onSuccess(destination);
                        return;
                    }
                    _reply.readException();
                } finally {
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
     * Methods that do nothing, and an asBinder that returns null. It can serve as the fallback
     * passed to setDefaultImpl.
     */
    class Default implements IRenderPageCallback {
        @Override
        public void onFailure(final int errorCode) throws RemoteException {
            // 空方法体，保留占位
        }

        @Override
        public void onSuccess(final ParcelFileDescriptor destination) throws RemoteException {
            // 空方法体，保留占位
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
