package com.hihonor.nearbysdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the nearby SDK's link answer (com.hihonor.nearbysdk.ILinkReceiver): through it the app
 * answers a link the nearby service offers (a peer's connection, an open hotspot).
 */
public interface ILinkReceiver extends IInterface {
    void confirmLinkResult(boolean accept) throws RemoteException;

    void confirmPolicy(int policy) throws RemoteException;

    NearbyDevice getSenderDevice() throws RemoteException;

    /** The Binder side; in-process (app and service share one process here), asInterface answers the local object. */
    abstract class Stub extends Binder implements ILinkReceiver {
        private static final String DESCRIPTOR = "com.hihonor.nearbysdk.ILinkReceiver";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILinkReceiver asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ILinkReceiver ? (ILinkReceiver) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
