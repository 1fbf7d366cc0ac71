package com.hihonor.nearbysdk.DTCP;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.hihonor.nearbysdk.IInitReadyListener;
import com.hihonor.nearbysdk.ILinkListener;
import com.hihonor.nearbysdk.IPublishListener;
import com.hihonor.nearbysdk.NearbyDevice;
import com.hihonor.nearbysdk.NearbySendBean;

/**
 * Stand-in for the nearby SDK's transfer service interface (com.hihonor.nearbysdk.DTCP.IDTCPService),
 * bound in package com.hihonor.nearby with action com.hihonor.nearby.DTCP.DTCPService.
 */
public interface IDTCPService extends IInterface {
    int publish(IPublishListener listener) throws RemoteException;

    int unPublish(IPublishListener listener) throws RemoteException;

    int registerInitListener(IInitReadyListener listener) throws RemoteException;

    int registerLinkListener(ILinkListener listener) throws RemoteException;

    int unRegisterLinkListener(ILinkListener listener) throws RemoteException;

    int registerReceivelistener(IDTCPReceiveListener listener) throws RemoteException;

    int unRegisterReceivelistener(IDTCPReceiveListener listener) throws RemoteException;

    IDTCPSender sendFile(NearbyDevice device, int timeout, Uri[] uris, ITransmitCallback callback)
            throws RemoteException;

    IDTCPSender sendMassiveFile(NearbyDevice device, int timeout, NearbySendBean sendBean, ITransmitCallback callback)
            throws RemoteException;

    IDTCPSender sendText(NearbyDevice device, int timeout, String text, ITransmitCallback callback)
            throws RemoteException;

    boolean setThumbnail(byte[] thumbnail) throws RemoteException;

    int openHotspot() throws RemoteException;

    int closeHotspot() throws RemoteException;

    boolean disconnectDevice(NearbyDevice device) throws RemoteException;

    void commCommand(Bundle command) throws RemoteException;

    /** The Binder side; in-process (app and service share one process here), asInterface answers the local object. */
    abstract class Stub extends Binder implements IDTCPService {
        private static final String DESCRIPTOR = "com.hihonor.nearbysdk.DTCP.IDTCPService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDTCPService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process yields null here, unlike AIDL-generated stubs, whose
            // asInterface wraps it in a proxy; this Stub also has no onTransact, so calls arriving
            // from another process never reach the methods above.
            return local instanceof IDTCPService ? (IDTCPService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
