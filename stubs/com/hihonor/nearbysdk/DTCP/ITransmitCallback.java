package com.hihonor.nearbysdk.DTCP;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.hihonor.nearbysdk.NearbyDevice;
import com.hihonor.nearbysdk.NearbyRecvBean;

/**
 * Stand-in for the nearby SDK's transfer callback (com.hihonor.nearbysdk.DTCP.ITransmitCallback): the
 * progress and end of one send or receive.
 */
public interface ITransmitCallback extends IInterface {
    void onTotalFileLength(long length) throws RemoteException;

    void onProgress(int percent) throws RemoteException;

    void onSuccess(String[] files) throws RemoteException;

    void onError(int errorCode, int originErrorCode) throws RemoteException;

    void onStatus(int status) throws RemoteException;

    void onSpeed(int bytesPerSecond) throws RemoteException;

    void onRecvSuccess(NearbyRecvBean recvBean) throws RemoteException;

    void onHwIDHeadImageReceive(NearbyDevice device, byte[] image) throws RemoteException;

    void onImportStarted() throws RemoteException;

    void onImportProgress(int percent) throws RemoteException;

    /** The Binder side; in-process (app and service share one process here), asInterface answers the local object. */
    abstract class Stub extends Binder implements ITransmitCallback {
        private static final String DESCRIPTOR = "com.hihonor.nearbysdk.DTCP.ITransmitCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITransmitCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process yields null in this stub, unlike AIDL-generated code,
            // which wraps it in a proxy; without onTransact, remote calls are not dispatched
            // either.
            return local instanceof ITransmitCallback ? (ITransmitCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
