package com.hihonor.nearbysdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the nearby SDK's publish listener (com.hihonor.nearbysdk.IPublishListener): the nearby
 * service reports the peers it sees while the app publishes.
 */
public interface IPublishListener extends IInterface {
    void onDeviceFound(NearbyDevice device) throws RemoteException;

    void onDeviceLost(NearbyDevice device) throws RemoteException;

    void onLocalDeviceChange(int status) throws RemoteException;

    void onStatusChanged(int status) throws RemoteException;

    /** The Binder side; in-process (app and service share one process here), asInterface answers the local object. */
    abstract class Stub extends Binder implements IPublishListener {
        private static final String DESCRIPTOR = "com.hihonor.nearbysdk.IPublishListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPublishListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPublishListener ? (IPublishListener) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
