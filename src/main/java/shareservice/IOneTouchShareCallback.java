/*
 * Binder interface through which the service reports back to a client. The Proxy in the service's
 * process turns each method into a transaction code with a parcel, and the client's
 * Stub.onTransact decodes that parcel and calls its own method. Both sides must agree on the codes
 * (1 state change, 2 data) and on the argument sequence.
 */
package shareservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The one-touch service's calls back to a third-party app that activated sharing.
 */
public interface IOneTouchShareCallback extends IInterface {
    /**
     * Interface token written first in every request and checked on arrival; both sides must use
     * the same string.
     */
    String DESCRIPTOR = "shareservice.IOneTouchShareCallback";

    void onStateChanged(int index, int state, String deviceInfo) throws RemoteException;

    void onDataReceived(int index, String data) throws RemoteException;

    abstract class Stub extends Binder implements IOneTouchShareCallback {
        private static class Proxy implements IOneTouchShareCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Flags 0 make the transaction synchronous, and readException rethrows any exception
             * the other side wrote into the reply. The finally block recycles both parcels, so
             * callers must not touch data afterwards.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStateChanged(int index, int state, String deviceInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(index);
                data.writeInt(state);
                data.writeString(deviceInfo);
                call(1, data);
            }

            @Override
            public void onDataReceived(int index, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(index);
                data.writeString(text);
                call(2, data);
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process, the binder's local object is returned directly with no parceling.
         * Across processes, a Proxy wraps it. A null binder gives null.
         */
        public static IOneTouchShareCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IOneTouchShareCallback) {
                return (IOneTouchShareCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The framework's interface query is answered with the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1:
                    // enforceInterface throws if the token does not match DESCRIPTOR, so a caller
                    // using another interface is rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates the arguments left to right, so the reads run as index,
                    // state, deviceInfo, the same sequence the Proxy wrote them.
                    onStateChanged(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onDataReceived(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
