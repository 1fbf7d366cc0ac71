/*
 * Declares the service side of the sharing API over Binder: registering a discovery callback,
 * querying a status value and sending content to a device, each returning an int. The stub handles
 * codes 1, 2 and 3 by rebuilding the arguments from the parcel, calling the subclass's
 * implementation and writing the int result after the no-exception header. Callback arguments
 * arrive as binders and are wrapped with the callback stubs' asInterface, so the service calls
 * them as DiscoveryCallback or SendCallback objects.
 */
package share.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface WidgetServiceBinder extends IInterface {
    int registerCallback(DiscoveryCallback callback, Bundle bundle) throws RemoteException;

    int queryStatus(Bundle bundle) throws RemoteException;

    int send(ShareDeviceInfo deviceInfo, SendInfo sendInfo, SendCallback callback, Bundle bundle)
        throws RemoteException;

    abstract class WidgetServiceBinderStub extends Binder implements WidgetServiceBinder {
        public WidgetServiceBinderStub() {
            attachInterface(this, "com.hihonor.android.elnedor.shareapi.IHnShareWidgetServiceBinder");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int result;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.hihonor.android.elnedor.shareapi.IHnShareWidgetServiceBinder");
                    return true;
                case 1:
                    data.enforceInterface("com.hihonor.android.elnedor.shareapi.IHnShareWidgetServiceBinder");
                    // Java evaluates arguments left to right, so the callback binder is read
                    // before the bundle flag, which fixes the order a caller must write them in. A
                    // null binder yields a null callback.
                    result = registerCallback(DiscoveryCallback.DiscoveryCallbackStub.asInterface(data.readStrongBinder()),
                        data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    // The result goes after writeNoException because the caller reads the
                    // exception header first and then the int.
                    reply.writeInt(result);
                    return true;
                case 2:
                    data.enforceInterface("com.hihonor.android.elnedor.shareapi.IHnShareWidgetServiceBinder");
                    result = queryStatus(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 3:
                    data.enforceInterface("com.hihonor.android.elnedor.shareapi.IHnShareWidgetServiceBinder");
                    // Read order: ShareDeviceInfo flag and body, SendInfo flag and body, callback
                    // binder, Bundle flag and body.
                    result = send(data.readInt() != 0 ? ShareDeviceInfo.CREATOR.createFromParcel(data) : null,
                        data.readInt() != 0 ? SendInfo.CREATOR.createFromParcel(data) : null,
                        SendCallback.SendCallbackStub.asInterface(data.readStrongBinder()),
                        data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                // Unknown codes fall through to Binder's handling, which returns false for codes
                // it does not recognise.
                default: return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
