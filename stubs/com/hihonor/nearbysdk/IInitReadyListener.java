package com.hihonor.nearbysdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the nearby SDK's init listener (com.hihonor.nearbysdk.IInitReadyListener): the nearby
 * service is ready to take listeners.
 */
public interface IInitReadyListener extends IInterface {
    void onInitReady() throws RemoteException;

    /** The Binder side; in-process (app and service share one process here), asInterface answers the local object. */
    abstract class Stub extends Binder implements IInitReadyListener {
        private static final String DESCRIPTOR = "com.hihonor.nearbysdk.IInitReadyListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInitReadyListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInitReadyListener ? (IInitReadyListener) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
