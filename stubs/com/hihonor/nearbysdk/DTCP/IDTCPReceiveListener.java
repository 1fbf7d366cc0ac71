package com.hihonor.nearbysdk.DTCP;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.hihonor.nearbysdk.DTCP.fileinfo.BaseShareInfo;

/**
 * Stand-in for the nearby SDK's receive listener (registered with IDTCPService.registerReceivelistener):
 * the nearby service hands the app each incoming share.
 */
public interface IDTCPReceiveListener extends IInterface {
    void onReceive2(BaseShareInfo shareInfo, IDTCPReceiver receiver) throws RemoteException;

    void onReceiveCancel(IDTCPReceiver receiver) throws RemoteException;

    void onErrorBeforeConfirm(IDTCPReceiver receiver, int error) throws RemoteException;

    void onProfilePictureReceive(byte[] picture) throws RemoteException;

    /** The Binder side; in-process (app and service share one process here), asInterface answers the local object. */
    abstract class Stub extends Binder implements IDTCPReceiveListener {
        private static final String DESCRIPTOR = "com.hihonor.nearbysdk.DTCP.IDTCPReceiveListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDTCPReceiveListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDTCPReceiveListener ? (IDTCPReceiveListener) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
