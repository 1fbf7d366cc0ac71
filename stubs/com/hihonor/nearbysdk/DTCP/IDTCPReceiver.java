package com.hihonor.nearbysdk.DTCP;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.hihonor.nearbysdk.NearbyDevice;

/**
 * Stand-in for the nearby SDK's handle of one incoming share (com.hihonor.nearbysdk.DTCP.IDTCPReceiver):
 * the app accepts it into a folder, rejects it or cancels it.
 */
public interface IDTCPReceiver extends IInterface {
    NearbyDevice getSenderDevice() throws RemoteException;

    void confirm(String saveDir, ITransmitCallback callback) throws RemoteException;

    void reject() throws RemoteException;

    void cancelReceive() throws RemoteException;

    /** The Binder side; in-process (app and service share one process here), asInterface answers the local object. */
    abstract class Stub extends Binder implements IDTCPReceiver {
        private static final String DESCRIPTOR = "com.hihonor.nearbysdk.DTCP.IDTCPReceiver";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDTCPReceiver asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDTCPReceiver ? (IDTCPReceiver) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
