/*
 * Defines a Binder service with a single registerListener call. asInterface returns the local
 * implementation when the binder lives in this process, and otherwise wraps the binder in a proxy
 * that marshals the call into a parcel. If the remote transaction reports failure, the proxy hands
 * the call to a static default implementation, when one is set.
 */
package app.mibelor.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ExtScreenNotSupportService extends IInterface {
    void registerListener(Bundle bundle, ExtScreenNotSupportListener listener) throws RemoteException;

    abstract class ServiceStub extends Binder implements ExtScreenNotSupportService {
        private static final String sDescripter = "com.hihonor.foldscreen.IExtScreenNotSupportService";

        private static class ServiceProxy implements ExtScreenNotSupportService {
            public static ExtScreenNotSupportService sDefaultImpl;
            private IBinder remote;

            ServiceProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public void registerListener(Bundle bundle, ExtScreenNotSupportListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    // The token goes first so that the receiving side's enforceInterface check
                    // matches.
                    data.writeInterfaceToken(sDescripter);
                    // The bundle is written as a presence flag, 1 or 0, followed by its contents
                    // only when present. A reader must consume the fields in this order.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A null listener is sent as a null binder.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Flag 1 is FLAG_ONEWAY, so the call does not wait for a reply and no reply
                    // parcel is passed. Delegation happens only when transact returns false and a
                    // default implementation exists.
                    if (this.remote.transact(1, data, null, 1) || getDefaultImpl() == null) {
                        return;
                    }
                    getDefaultImpl().registerListener(bundle, listener);
                } finally {
                    // Recycling in finally returns the parcel to the pool even if the transaction
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }

        public static ExtScreenNotSupportService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // This is non-null only when the binder is a local object attached under the same
            // descriptor.
            IInterface localInterface = binder.queryLocalInterface(sDescripter);
            if (localInterface != null && (localInterface instanceof ExtScreenNotSupportService)) {
                return (ExtScreenNotSupportService) localInterface;
            }
            return new ServiceProxy(binder);
        }

        public static ExtScreenNotSupportService getDefaultImpl() {
            return ServiceProxy.sDefaultImpl;
        }
    }
}
