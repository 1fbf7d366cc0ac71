/*
 * A binder interface for the share service, written in the same stub and proxy shape as
 * OneTouchWidgetCallback, using codes 1 to 7 in the order the methods are declared.
 * registerCallback sends a callback binder that the service can later call through.
 * hasWidgetForPackage and setThumbnail return a boolean, encoded as a nonzero int; the other
 * methods return nothing. In the proxy, start, call and callForBoolean handle the token, the
 * transaction and the reply for each method, so every method only writes its own arguments.
 */
package app.onetouch.ipc;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The share service's binder for the one-touch client: callback registration, busy check, sends,
 * receiver configuration and the thumbnail of the file being sent.
 */
public interface OneTouchWidgetService extends IInterface {
    /**
     * The proxy writes this as the token in start, and onTransact checks it with enforceInterface.
     */
    String DESCRIPTOR = "app.onetouch.ipc.OneTouchWidgetService";

    void registerCallback(OneTouchWidgetCallback cb) throws RemoteException;

    void unregisterCallback(OneTouchWidgetCallback cb) throws RemoteException;

    boolean hasWidgetForPackage(String packageName) throws RemoteException;

    void updateWidget(Bundle devBundle, List<Uri> uris, String strText, Bundle otBundle) throws RemoteException;

    void removeWidget(String packageName) throws RemoteException;

    void applyConfig(Bundle config) throws RemoteException;

    boolean setThumbnail(byte[] thumbnail) throws RemoteException;

    public static abstract class OneTouchWidgetServiceStub extends Binder implements OneTouchWidgetService {
        private static class OneTouchWidgetServiceProxy implements OneTouchWidgetService {
            private IBinder mRemote;

            OneTouchWidgetServiceProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * The data parcel is always recycled. The reply comes back to the caller, who must
             * recycle it, unless the call fails, in which case it is recycled here.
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

            private boolean callForBoolean(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public void registerCallback(OneTouchWidgetCallback cb) throws RemoteException {
                Parcel data = start();
                // A null callback is sent as a null binder. The stub's asInterface then turns it
                // back into null.
                data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                call(1, data).recycle();
            }

            @Override
            public void unregisterCallback(OneTouchWidgetCallback cb) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                call(2, data).recycle();
            }

            @Override
            public boolean hasWidgetForPackage(String packageName) throws RemoteException {
                Parcel data = start();
                data.writeString(packageName);
                return callForBoolean(3, data);
            }

            @Override
            public void updateWidget(Bundle devBundle, List<Uri> uris, String strText, Bundle otBundle)
                    throws RemoteException {
                Parcel data = start();
                data.writeBundle(devBundle);
                // writeTypedList writes a count and then each Uri, or -1 for a null list. The stub
                // reads these back with createTypedArrayList, which turns -1 back into null.
                data.writeTypedList(uris);
                data.writeString(strText);
                data.writeBundle(otBundle);
                call(4, data).recycle();
            }

            @Override
            public void removeWidget(String packageName) throws RemoteException {
                Parcel data = start();
                data.writeString(packageName);
                call(5, data).recycle();
            }

            @Override
            public void applyConfig(Bundle config) throws RemoteException {
                Parcel data = start();
                data.writeBundle(config);
                call(6, data).recycle();
            }

            @Override
            public boolean setThumbnail(byte[] thumbnail) throws RemoteException {
                Parcel data = start();
                // A null array is written as length -1, and createByteArray on the stub side turns
                // that back into null.
                data.writeByteArray(thumbnail);
                return callForBoolean(7, data);
            }
        }

        public OneTouchWidgetServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OneTouchWidgetService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof OneTouchWidgetService) {
                return (OneTouchWidgetService) iin;
            }
            return new OneTouchWidgetServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..7 fall to Binder's own handling.
            if (code < 1 || code > 7) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            ClassLoader loader = getClass().getClassLoader();
            switch (code) {
                case 1:
                    // The incoming binder is wrapped as a callback. A caller in the same process
                    // gets its own stub object back rather than a proxy.
                    registerCallback(OneTouchWidgetCallback.OneTouchWidgetCallbackStub.asInterface(data.readStrongBinder()));
                    break;
                case 2:
                    unregisterCallback(OneTouchWidgetCallback.OneTouchWidgetCallbackStub.asInterface(data.readStrongBinder()));
                    break;
                case 3:
                    boolean busy = hasWidgetForPackage(data.readString());
                    reply.writeNoException();
                    reply.writeInt(busy ? 1 : 0);
                    return true;
                case 4:
                    // Reads follow the proxy's write order: the device bundle, the Uri list, the
                    // text, and then the second bundle. Java evaluates arguments from left to
                    // right, so the two inline reads keep that order.
                    Bundle devBundle = data.readBundle(loader);
                    List<Uri> uris = data.createTypedArrayList(Uri.CREATOR);
                    updateWidget(devBundle, uris, data.readString(), data.readBundle(loader));
                    break;
                case 5:
                    removeWidget(data.readString());
                    break;
                case 6:
                    applyConfig(data.readBundle(loader));
                    break;
                // Only code 7 reaches this branch.
                default:
                    boolean set = setThumbnail(data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(set ? 1 : 0);
                    return true;
            }
            // The void cases send an empty exception header, so the proxy's readException passes.
            reply.writeNoException();
            return true;
        }
    }
}
