package com.hihonor.android.elnedor.hnsync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the binder interface of the phone's Samba daemon (hnsyncd, service "hnsync"): the app
 * pushes the share configuration, the login and the soft links and starts or stops the server.
 */
public interface IHnSyncService extends IInterface {
    void registerCallback(IHnSyncCallback callback) throws RemoteException;

    void setSambaConfig(SambaConfig config) throws RemoteException;

    void setUserInfo(UserInfo userInfo) throws RemoteException;

    void setUserOldPwd(String oldPassword) throws RemoteException;

    void clearSoftLinkDirs(LinkDirectory[] links) throws RemoteException;

    void setSoftLinkDirs(LinkDirectory[] links) throws RemoteException;

    void startSambaServer() throws RemoteException;

    void stopSambaServer() throws RemoteException;

    /** The Binder side; in-process (app and daemon share one process here), asInterface answers the local object. */
    abstract class ServiceStub extends Binder implements IHnSyncService {
        static final String DESCRIPTOR = IHnSyncService.class.getCanonicalName();

        public ServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHnSyncService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IHnSyncService ? (IHnSyncService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
