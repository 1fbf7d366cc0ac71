package com.hihonor.nearbysdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the link between the nearby SDK's NearbyAdapter and the nearby service: authentication
 * and the access point's state. The AuthListener is a plain interface, so this link works in-process only.
 */
public interface INearbyAdapter extends IInterface {
    int registerAuthentification(int type, AuthListener listener) throws RemoteException;

    long startAuthentification(NearbyDevice device, int type) throws RemoteException;

    boolean getApBusiness() throws RemoteException;

    /** The Binder side; in-process (app and service share one process here), asInterface answers the local object. */
    abstract class Stub extends Binder implements INearbyAdapter {
        private static final String DESCRIPTOR = "com.hihonor.nearbysdk.INearbyAdapter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INearbyAdapter asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof INearbyAdapter ? (INearbyAdapter) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
