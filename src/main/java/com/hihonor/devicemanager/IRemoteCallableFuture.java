/*
 * Lets one process hand a single ParcelableObject result to another over binder: innerSet delivers
 * a value and innerGet reads it back. Stub turns incoming transactions into calls on a local
 * implementation, while Proxy packs the same calls into parcels and sends them through the remote
 * IBinder. Both sides must use the same transaction codes and the same order of writes and reads.
 * _Parcel puts an int marker before each object so that null survives the trip, and Default gives
 * empty answers.
 */
package com.hihonor.devicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.hihonor.devicemanager.parcelabledata.ParcelableObject;

public interface IRemoteCallableFuture extends IInterface {
    String DESCRIPTOR = "com.hihonor.devicemanager.IRemoteCallableFuture";

    ParcelableObject innerGet() throws RemoteException;

    void innerSet(ParcelableObject parcelableObject) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteCallableFuture {
        /**
         * Codes start at FIRST_CALL_TRANSACTION, so innerGet takes that value and innerSet the
         * next one; Stub and Proxy must agree on both.
         */
        static final int TRANSACTION_innerGet = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_innerSet = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Registering the descriptor lets queryLocalInterface find this object, so callers in the
         * same process get it directly instead of through a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process and
         * implements the interface, and otherwise a Proxy that forwards each call over the binder.
         */
        public static IRemoteCallableFuture asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IRemoteCallableFuture)) ? new Proxy(iBinder) : (IRemoteCallableFuture) queryLocalInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Only codes in the user call range carry an interface token, so system codes skip the
            // check; a token that differs from DESCRIPTOR makes enforceInterface throw.
            if (i >= IBinder.FIRST_CALL_TRANSACTION && i <= IBinder.LAST_CALL_TRANSACTION) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            // For this one code the reply holds only the descriptor string, with no exception
            // header before it.
            if (i != 1598968902) {
                if (i == TRANSACTION_innerGet) {
                    ParcelableObject innerGet = innerGet();
                    parcel2.writeNoException();
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the object as a
                    // return value.
                    _Parcel.writeTypedObject(parcel2, innerGet, 1);
                    return true;
                } else if (i != TRANSACTION_innerSet) {
                    return super.onTransact(i, parcel, parcel2, i2);
                } else {
                    // A 0 marker yields null, which is passed on to innerSet as is.
                    innerSet((ParcelableObject) _Parcel.readTypedObject(parcel, ParcelableObject.CREATOR));
                    parcel2.writeNoException();
                    return true;
                }
            } else {
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
        }

        private static class Proxy implements IRemoteCallableFuture {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // com.hihonor.devicemanager.IRemoteCallableFuture
            public ParcelableObject innerGet() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flag 0 makes the call synchronous, so the reply is filled when transact
                    // returns; readException rethrows any exception written by the other side
                    // before the result is read.
                    this.remote.transact(Stub.TRANSACTION_innerGet, obtain, obtain2, 0);
                    obtain2.readException();
                    return (ParcelableObject) _Parcel.readTypedObject(obtain2, ParcelableObject.CREATOR);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.hihonor.devicemanager.IRemoteCallableFuture
            public void innerSet(ParcelableObject parcelableObject) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    _Parcel.writeTypedObject(obtain, parcelableObject, 0);
                    this.remote.transact(Stub.TRANSACTION_innerSet, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }

    class _Parcel {
        /**
         * A nonzero int means a body follows and the creator builds it; zero means null.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        /**
         * Writes 1 and then the object, or only 0 for null, so the reader always knows whether a
         * body follows.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T t, int i) {
            if (t != null) {
                parcel.writeInt(1);
                t.writeToParcel(parcel, i);
                return;
            }
            parcel.writeInt(0);
        }
    }

    class Default implements IRemoteCallableFuture {
        @Override // com.hihonor.devicemanager.IRemoteCallableFuture
        public ParcelableObject innerGet() throws RemoteException {
            return null;
        }

        @Override // com.hihonor.devicemanager.IRemoteCallableFuture
        public void innerSet(ParcelableObject parcelableObject) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
