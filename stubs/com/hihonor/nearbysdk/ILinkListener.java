package com.hihonor.nearbysdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the nearby SDK's link listener (com.hihonor.nearbysdk.ILinkListener): the nearby service
 * reports links and its hotspot.
 */
public interface ILinkListener extends IInterface {
    void onBleConnected(String udid, ILinkReceiver receiver) throws RemoteException;

    void onConnectFailure(NearbyDevice device, int reason) throws RemoteException;

    void onConnectSuccess(NearbyDevice device, int confirmTime, Bundle info) throws RemoteException;

    void onDisconnect(NearbyDevice device, int reason) throws RemoteException;

    void onHotspotExist(ILinkReceiver receiver) throws RemoteException;

    void onHotspotStartFail(int reason) throws RemoteException;

    void onHotspotStarted(ConnectInfo connectInfo) throws RemoteException;

    void onHotspotStopped() throws RemoteException;

    void onSessionIdCreated(NearbyDevice device, String sessionId, Bundle info) throws RemoteException;

    void onStaConnected(String sessionId) throws RemoteException;

    /** The Binder side; in-process (app and service share one process here), asInterface answers the local object. */
    abstract class Stub extends Binder implements ILinkListener {
        private static final String DESCRIPTOR = "com.hihonor.nearbysdk.ILinkListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILinkListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process yields null in this stub, unlike AIDL-generated code,
            // which wraps it in a proxy; without onTransact, remote calls are not dispatched
            // either.
            return local instanceof ILinkListener ? (ILinkListener) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
