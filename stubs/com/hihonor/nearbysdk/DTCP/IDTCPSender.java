package com.hihonor.nearbysdk.DTCP;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the nearby SDK's handle of one outgoing transfer (com.hihonor.nearbysdk.DTCP.IDTCPSender).
 */
public interface IDTCPSender extends IInterface {
    void cancelSend() throws RemoteException;

    /** The Binder side; in-process (app and service share one process here), asInterface answers the local object. */
    abstract class Stub extends Binder implements IDTCPSender {
        private static final String DESCRIPTOR = "com.hihonor.nearbysdk.DTCP.IDTCPSender";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDTCPSender asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDTCPSender ? (IDTCPSender) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
