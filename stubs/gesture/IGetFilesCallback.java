/*
 * Binder plumbing for one callback: the Proxy writes the interface token, the result code, then a
 * flag of 1 or 0 for whether a bundle follows, and sends transaction 1. Stub.onTransact reads them
 * in that order and calls onGetFilesFinished. asInterface hands back the local object where the
 * binder lives in this process.
 */
package gesture;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the collect center's AIDL callback: the files-request service answers with a result
 * code and a bundle of the foreground app's current files.
 */
public interface IGetFilesCallback extends IInterface {
    void onGetFilesFinished(int resultCode, Bundle bundle) throws RemoteException;

    public static abstract class Stub extends Binder implements IGetFilesCallback {
        private static final String DESCRIPTOR = "gesture.IGetFilesCallback";

        private static class Proxy implements IGetFilesCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onGetFilesFinished(int resultCode, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(resultCode);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IGetFilesCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IGetFilesCallback)) {
                return (IGetFilesCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int resultCode = data.readInt();
            Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            onGetFilesFinished(resultCode, bundle);
            reply.writeNoException();
            return true;
        }
    }
}
