/*
 * A binder interface for callbacks, written in the shape of generated AIDL code. The stub unpacks
 * incoming transactions in this process and calls its abstract methods. The private proxy packs
 * the arguments into a Parcel and sends them to a remote binder. asInterface picks which of the
 * two a caller gets. Both sides must agree on the codes 1 to 6, which follow the order the methods
 * are declared in, and on the order of arguments inside each Parcel. Every proxy call passes flags
 * 0, so the caller waits for the reply even when the method returns void.
 */
package app.onetouch.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The share service's calls back to the one-touch client: which senders it takes, session and
 * transfer states, link feedback and the sender's profile picture.
 */
public interface OneTouchWidgetCallback extends IInterface {
    /**
     * The proxy writes this string as the interface token, and onTransact checks it with
     * enforceInterface, so both sides must hold the same value.
     */
    String DESCRIPTOR = "app.onetouch.ipc.OneTouchWidgetCallback";

    boolean isPackageAllowed(String summary, String shareProtocol, int deviceType) throws RemoteException;

    boolean isPackageBlocked(String summary, String shareProtocol, int deviceType) throws RemoteException;

    void onWidgetUpdated(String target, int state, int transferFileLength, Bundle extras) throws RemoteException;

    void onWidgetSizeChanged(int removeSession, int virtualIdentifier) throws RemoteException;

    void onWidgetDataChanged(Bundle extras) throws RemoteException;

    void onWidgetClicked(String summary, int state, int progress) throws RemoteException;

    public static abstract class OneTouchWidgetCallbackStub extends Binder implements OneTouchWidgetCallback {
        private static class OneTouchWidgetCallbackProxy implements OneTouchWidgetCallback {
            private IBinder mRemote;

            OneTouchWidgetCallbackProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Sends the transaction and rethrows any exception the remote side wrote. The data
             * parcel is recycled on every path. The reply is recycled here only on failure;
             * otherwise it is returned, and the caller must read it and then recycle it.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    this.mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            /**
             * Codes 1 and 2 take the same three arguments in the same order, so both of them share
             * this packing.
             */
            private boolean askDevice(int code, String summary, String shareProtocol, int deviceType)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(summary);
                data.writeString(shareProtocol);
                data.writeInt(deviceType);
                Parcel reply = call(code, data);
                // A nonzero int decodes as true, matching the stub's writeInt(allowed ? 1 : 0).
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public boolean isPackageAllowed(String summary, String shareProtocol, int deviceType) throws RemoteException {
                return askDevice(1, summary, shareProtocol, deviceType);
            }

            @Override
            public boolean isPackageBlocked(String summary, String shareProtocol, int deviceType) throws RemoteException {
                return askDevice(2, summary, shareProtocol, deviceType);
            }

            @Override
            public void onWidgetUpdated(String target, int state, int transferFileLength, Bundle extras)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(target);
                data.writeInt(state);
                data.writeInt(transferFileLength);
                data.writeBundle(extras);
                // A void call still reads the reply through call, so an exception thrown on the
                // remote side reaches the caller. The reply is then recycled.
                call(3, data).recycle();
            }

            @Override
            public void onWidgetSizeChanged(int removeSession, int virtualIdentifier) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(removeSession);
                data.writeInt(virtualIdentifier);
                call(4, data).recycle();
            }

            @Override
            public void onWidgetDataChanged(Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeBundle(extras);
                call(5, data).recycle();
            }

            @Override
            public void onWidgetClicked(String summary, int state, int progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(summary);
                data.writeInt(state);
                data.writeInt(progress);
                call(6, data).recycle();
            }
        }

        public OneTouchWidgetCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in the same process returns the stub object itself,
         * so its calls skip parceling. Any other binder is wrapped in a proxy.
         */
        public static OneTouchWidgetCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof OneTouchWidgetCallback) {
                return (OneTouchWidgetCallback) iin;
            }
            return new OneTouchWidgetCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // A descriptor query is answered before the token check, because that transaction
            // carries no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..6 go to Binder's own handling instead of the switch below.
            if (code < 1 || code > 6) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads the interface token and throws SecurityException if it does not match
            // DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    // The reads must follow the proxy's write order, which is string, string, int.
                    boolean allowed = isPackageAllowed(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(allowed ? 1 : 0);
                    return true;
                case 2:
                    boolean blocked = isPackageBlocked(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(blocked ? 1 : 0);
                    return true;
                case 3:
                    onWidgetUpdated(data.readString(), data.readInt(), data.readInt(),
                            data.readBundle(getClass().getClassLoader()));
                    break;
                case 4:
                    onWidgetSizeChanged(data.readInt(), data.readInt());
                    break;
                case 5:
                    onWidgetDataChanged(data.readBundle(getClass().getClassLoader()));
                    break;
                // Only code 6 reaches this branch, because the range check above has already
                // filtered the codes.
                default:
                    onWidgetClicked(data.readString(), data.readInt(), data.readInt());
                    break;
            }
            // The void cases write an empty exception header, so the proxy's readException
            // succeeds.
            reply.writeNoException();
            return true;
        }
    }
}
