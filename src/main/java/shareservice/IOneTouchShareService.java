/*
 * Binder interface through which a client drives the service: activate, deactivate and share map
 * to codes 1, 2 and 3. The Proxy writes the token and the arguments, transacts, then reads an
 * exception marker and an int result. The service's Stub.onTransact reads the same arguments in
 * the same sequence, calls its own method, and writes the reply in the shape the Proxy expects.
 */
package shareservice;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import sharemodel.ShareRequest;

/**
 * The one-touch service's binder for third-party apps: activate sharing with a callback, share a
 * request, deactivate. Each call answers a result code, 0 on success.
 */
public interface IOneTouchShareService extends IInterface {
    String DESCRIPTOR = "shareservice.IOneTouchShareService";

    int activate(int shareMode, String packageName, IOneTouchShareCallback callback, Bundle extra, String version)
            throws RemoteException;

    int deactivate() throws RemoteException;

    int share(ShareRequest request) throws RemoteException;

    abstract class Stub extends Binder implements IOneTouchShareService {
        private static class Proxy implements IOneTouchShareService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Unlike the callback interface, each reply here carries one int after the exception
             * marker. That int is what activate, deactivate and share return. Both parcels are
             * recycled whatever happens.
             */
            private int call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int activate(int shareMode, String packageName, IOneTouchShareCallback callback, Bundle extra,
                    String version) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(shareMode);
                data.writeString(packageName);
                // A null callback is sent as a null binder; on arrival, Stub.asInterface turns it
                // back into null.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                data.writeBundle(extra);
                data.writeString(version);
                return call(1, data);
            }

            @Override
            public int deactivate() throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return call(2, data);
            }

            @Override
            public int share(ShareRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // writeTypedObject writes a presence marker before the object, so a null request
                // arrives as null through readTypedObject.
                data.writeTypedObject(request, 0);
                return call(3, data);
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A same-process binder returns its local object directly; any other binder is wrapped in
         * a Proxy, and null gives null.
         */
        public static IOneTouchShareService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IOneTouchShareService) {
                return (IOneTouchShareService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int result;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // The arguments are read left to right, matching the Proxy's write sequence:
                    // mode, package name, callback binder (wrapped as a callback Proxy), extra
                    // bundle, version.
                    result = activate(data.readInt(), data.readString(),
                            IOneTouchShareCallback.Stub.asInterface(data.readStrongBinder()),
                            data.readBundle(getClass().getClassLoader()), data.readString());
                    break;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    result = deactivate();
                    break;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    // Pairs with the Proxy's writeTypedObject: the presence marker is read first,
                    // then ShareRequest.CREATOR rebuilds the request.
                    result = share(data.readTypedObject(ShareRequest.CREATOR));
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // All three codes end here: the no-exception marker and then the result, the two items
            // Proxy.call reads in that sequence.
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }
    }
}
