/*
 * Client side of a binder interface with one call that requests account information and delivers
 * results to an HnIdCallback. asInterface returns the local implementation when the binder lives
 * in the same process; otherwise it wraps the binder in a proxy. The proxy writes the arguments
 * into a parcel in a fixed order and sends them as transaction 1. If the remote side does not
 * handle the call, the proxy hands it to a static default implementation when one is set.
 */
package cloud.jallevan;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CloudAccountService extends IInterface
{
    void requestAccountInfo(String request, Bundle bundle, HnIdCallback hnIdCallback) throws RemoteException;

    public static abstract class CloudAccountStub extends Binder implements CloudAccountService {

        /**
         * Used when the binder lives in another process. Every call becomes a parcel transaction
         * on the remote binder.
         */
        private static class CloudAccountProxy implements CloudAccountService {
            public static CloudAccountService defaultImpl;
            private IBinder remote;

            CloudAccountProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void requestAccountInfo(String request, Bundle bundle, HnIdCallback hnIdCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.cloudservice.ICloudAccount");
                    data.writeString(request);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(hnIdCallback != null ? hnIdCallback.asBinder() : null);
                    // When transact reports the call was not handled and a default implementation
                    // exists, the call goes to it instead. Otherwise any exception recorded in the
                    // reply is rethrown here.
                    if (this.remote.transact(1, data, reply, 0) || CloudAccountStub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    CloudAccountStub.getDefaultImpl().requestAccountInfo(request, bundle, hnIdCallback);
                } finally {
                    // Both parcels come from a pool and go back in finally, even when the call
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static CloudAccountService getDefaultImpl() {
            return CloudAccountProxy.defaultImpl;
        }

        /**
         * Returns null for a null binder. The local-interface check avoids parcel marshalling when
         * the service is in the same process.
         */
        public static CloudAccountService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.hihonor.cloudservice.ICloudAccount");
            if (localInterface != null && (localInterface instanceof CloudAccountService)) {
                return (CloudAccountService) localInterface;
            }
            return new CloudAccountProxy(binder);
        }
    }
}
