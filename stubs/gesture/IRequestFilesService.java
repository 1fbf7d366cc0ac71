/*
 * Binder plumbing for one request: the Proxy writes the token, a presence flag with the optional
 * request bundle, then the callback's binder, as transaction 1. Stub.onTransact reads them in that
 * order and wraps the binder through IGetFilesCallback.Stub.asInterface, so getCurrentFiles may
 * get a proxy or the local callback object.
 */
package gesture;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the collect center's AIDL files-request service: asked with the foreground app's
 * package and activity, it answers through the callback with the files that app shows.
 */
public interface IRequestFilesService extends IInterface {
    void getCurrentFiles(Bundle request, IGetFilesCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements IRequestFilesService {
        private static final String DESCRIPTOR = "gesture.IRequestFilesService";

        private static class Proxy implements IRequestFilesService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void getCurrentFiles(Bundle request, IGetFilesCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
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

        public static IRequestFilesService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IRequestFilesService)) {
                return (IRequestFilesService) iin;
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
            Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            getCurrentFiles(request, IGetFilesCallback.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            return true;
        }
    }
}
